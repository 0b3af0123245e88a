/*
 * Static helpers and shared state for a MIDP application. Resource files are read fully into
 * memory and parsed as little-endian ints with one-byte Windows-1251 text. They fill static
 * Hashtables of frame records, bit-packed data tables, image-set rectangles and numbered strings.
 * Images and bitmap-font text are drawn through one clipping routine that trims to a target area
 * and to an optional global clip. Record-store persistence runs through shared streams: call
 * resetOutput, then the write methods, then saveRecord; or call loadRecord, then the read methods,
 * then closeInput. Text calls need tileSheet assigned and initGlyphOffsets run first.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Holds no instance state; every member is static, so loaded tables and clip settings are shared
 * by all callers.
 */
final class ResourceUtil
{
  /**
   * Reference counts keyed by image-set name alone, so sets with the same name in different groups
   * share one count.
   */
  private static Hashtable refCounts = new Hashtable(20);
  /**
   * Maps a group (the path passed to loadImageSets) to a Hashtable of set name to SpriteSheet.
   */
  private static Hashtable imageSets = new Hashtable(20);
  
  /**
   * Glyph sheet read by glyphWidth, initGlyphOffsets and drawTextInRect; it must be assigned
   * before any of them runs.
   */
  static SpriteSheet tileSheet = null;
  
  /**
   * Set by loadRecord and read by readStoredInt and readStoredString until closeInput clears it.
   */
  static  DataInputStream    input;
  static  DataOutputStream   output;
  /**
   * Collects the bytes written through output; saveRecord stores its whole contents.
   */
  static  ByteArrayOutputStream buffer;
  /**
   * Group name to a Hashtable of frame name to int[]; null until loadFrames succeeds.
   */
  private static  Hashtable frameTables;
  /**
   * Stays -1 until loadDataTables reads a header; getPixelIndex decodes only when it is 1.
   */
  private static int         dataFormat = -1;
  /**
   * Name to Object[5] of width, height, bitsPerPixel, scale and packed bytes.
   */
  private static Hashtable   dataTables;
  /**
   * Global clip applied in drawImageClipped on top of each call's area, only while clipEnabled is
   * true.
   */
  static  int clipX, clipY, clipWidth, clipHeight; 
  static  boolean clipEnabled = false;
  /**
   * Per-font line height from initGlyphOffsets, indexed by font number 0 or 1.
   */
  static byte[] glyphOffsets;
  /**
   * Integer id to char[] text, filled by loadStrings.
   */
  private static Hashtable stringTables;
  
  /**
   * Moves linearly from 'from' toward 'to' and stops at 'to' once elapsed passes duration; e.g.
   * from 10, to 30, duration 1000, elapsed 500 gives 20.
   */
  static final int interpolate(int from, int to, long duration, long elapsed) {
      int distance = Math.abs(from - to);
      // Progress is the distance per unit of duration, scaled by 10000 to keep precision in
      // integer math; for the example it is 20 * 10000 / 1000 = 200.
      int progress = (int)(distance * 10000 / duration);
      // Scales back down: 200 * 500 / 10000 = 10 steps from 'from'.
      int offset = (int)((long)progress * elapsed / 10000L);
      return offset > distance ? to : (from < to ? from + offset : from - offset);
   }

   /**
    * Takes value * percent / 100, rounded half up; e.g. 7 at 50 percent is 350 / 100 = 3.5, which
    * becomes 4.
    */
   static final int roundMultiply(int value, int percent) {
      // The extra factor of 100 and the 5000 bias give the rounding: 7 * 50 * 100 + 5000 = 40000,
      // and 40000 / 10000 = 4.
      long scaled = value * percent * 100 + 5000L;
      return (int)(scaled / 10000L);
   }
  
  /**
   * Buffers the whole resource in memory, so the stream it returns is independent of the resource
   * stream.
   */
  public static final DataInputStream openStream(String path) {
     try {
        byte[] data = readResourceBytes(path);
        return data == null?null:new DataInputStream(new ByteArrayInputStream(data));
     } catch (Exception e) {
        return null;
     }
  }
  
  // Maps a Windows-1251 code to Unicode, folding Ё/ё to Е/е.
  static final char decodeChar(int code) {
      // Codes 192 to 255 shift by a fixed 848, so 192 becomes 1040 and 255 becomes 1103; codes not
      // listed below pass through unchanged.
      if (code >= 192 && code <= 255) {
         code = code + 848;
      } else {
         switch(code) {
         default:
            break;
         case 168:
            code = 1045;
            break;
         case 184:
            code = 1077;
            break;
         case 185:
            code = 8470;
         }
      }

      return (char)code;
   }
  
   /**
    * Draws one rectangle of the sheet's image at x, y; sheet.image must already be loaded, for
    * example through acquireImageSet.
    */
   public static final void drawFrame(Graphics g, SpriteSheet sheet, int frame, int x, int y) {
      Rect rect = sheet.frames[frame];
      // Limits drawing to a fixed 176 by 220 area at the origin, plus the global clip if enabled.
      drawImageClipped(g, sheet.image, x, y, rect.x, rect.y, rect.width, rect.height, 0, 0, 176, 220);
   }
   
   /**
    * The clip stays on for every later draw until clearClip is called.
    */
   public static final void setClip(int x, int y, int width, int height) {
      clipX = x;
      clipY = y;
      clipWidth = width;
      clipHeight = height;
      clipEnabled = true;
   }

   /**
    * Returns a new Rect each call, so changing it does not change the stored clip.
    */
   public static final Rect getClip() {
      return clipEnabled?new Rect(clipX, clipY, clipWidth, clipHeight):null;
   }

   /**
    * Only turns the clip off; the stored bounds stay for getClip to ignore.
    */
   public static final void clearClip() {
      clipEnabled = false;
   }

   /**
    * Format is a little-endian length, then one byte per character decoded through decodeChar.
    */
   public static final String readString(DataInputStream in) throws IOException {
      int length = readLittleInt(in);
      char[] chars = new char[length];

      for(int i = 0; i != length; ++i) {
         int code = in.read();
         char ch = decodeChar(code);
         chars[i] = ch;
      }

      return new String(chars);
   }

   // Reads a little-endian int.
   public static final int readLittleInt(DataInputStream in) throws IOException {
      // Reverses the big-endian readInt; bytes 01 00 00 00 read as 0x01000000 and return 1.
      int value = in.readInt();
      return (value & 255) << 24 | ((value >> 8) & 255) << 16 | ((value >> 16) & 255) << 8 | ((value >> 24) & 255);
   }
   
   // Reads a little-endian short.
   public static final short readLittleShort(DataInputStream in) throws IOException {
      // Bytes 34 12 read as 0x3412 and return 0x1234.
      short value = in.readShort();
      return (short)(((value & 255) << 8) | ((value >> 8) & 255));
   }
   
   public static final Hashtable getFrames(String name) {
      return (Hashtable)frameTables.get(name);
   }
   
   /**
    * Drops any earlier tables first, so a missing file or a read error leaves frameTables null or
    * partly filled.
    */
   public static final void loadFrames(String path) {
      clearFrames();
      
      try {
         DataInputStream in = openStream(path);
         if(in != null) {
            // File layout: group count, then per group a name and frame count, then per frame its
            // type, name and two ints, followed by type-specific fields.
            int groupCount = readLittleInt(in);
            frameTables = new Hashtable(groupCount);

            for(int groupIndex = 0; groupIndex < groupCount; ++groupIndex) {
               String groupName = readString(in);
               int frameCount = readLittleInt(in);
               Hashtable group = new Hashtable(frameCount);

               for(int frameIndex = 0; frameIndex < frameCount; ++frameIndex) {
                  int type = readLittleInt(in);
                  String frameName = readString(in);
                  int[] frame = null;
                  // These two ints come right after the name for every type, before any
                  // type-specific fields, and end up at indices 1 and 2.
                  int param1 = readLittleInt(in);
                  int param2 = readLittleInt(in);
                  int firstValue;
                  // Types 1 to 3 keep their extra ints at indices 3 and 4; types 4 and 5 keep a
                  // header of counts and offsets before packed point lists.
                  switch(type) {
                  case 1:
                     frame = new int[3];
                     break;
                  case 2:
                     firstValue = readLittleInt(in);
                     frame = new int[4];
                     frame[3] = firstValue;
                     break;
                  case 3:
                     firstValue = readLittleInt(in);
                     int secondValue = readLittleInt(in);
                     frame = new int[5];
                     frame[3] = firstValue;
                     frame[4] = secondValue;
                     break;
                  // Type 4 layout: index 4 is the flag, 5 the point count, 6 the extra count, 7
                  // the start of the extra points or -1, and points begin at 8; index 3 is left 0.
                  case 4:
                     firstValue = readLittleInt(in);
                     int pointCount = readLittleInt(in);
                     int[] points = new int[pointCount];

                     for(int p = 0; p < pointCount; ++p) {
                        points[p] = packShorts(readLittleShort(in), readLittleShort(in));
                     }

                     int extraCount = 0;
                     int[] extraPoints = null;
                     if(firstValue != 0) {
                        extraCount = readLittleInt(in);
                        extraPoints = new int[extraCount];

                        for(int p = 0; p < extraCount; ++p) {
                           extraPoints[p] = packShorts(readLittleShort(in), readLittleShort(in));
                        }
                     }

                     // Example: 3 points with the flag set and 2 extra points give size 13, with
                     // the extra points starting at 11.
                     int size = 8 + pointCount;
                     if(firstValue != 0) {
                        size += extraCount;
                     }

                     frame = new int[size];
                     frame[4] = firstValue;
                     frame[5] = pointCount;
                     frame[6] = extraCount;
                     frame[7] = -1;
                     System.arraycopy(points, 0, frame, 8, pointCount);
                     if(firstValue != 0) {
                        frame[7] = 8 + pointCount;
                        System.arraycopy(extraPoints, 0, frame, frame[7], extraCount);
                     }
                     break;
                  // Type 5 layout: indices 4 and 5 are the two list flags, 6 the mode, 7 to 9 the
                  // three counts, 10 and 11 the start offsets or -1, and shape points begin at 12.
                  case 5:
                     firstValue = readLittleInt(in);
                     int secondFlag = readLittleInt(in);
                     int mode = readLittleInt(in);
                     int shapeCount = readLittleInt(in);
                     int[] shapePoints = new int[shapeCount];

                     for(int p = 0; p < shapeCount; ++p) {
                        shapePoints[p] = packShorts(readLittleShort(in), readLittleShort(in));
                     }

                     int firstCount = 0;
                     int[] firstPoints = null;
                     if(firstValue != 0) {
                        firstCount = readLittleInt(in);
                        firstPoints = new int[firstCount];

                        for(int p = 0; p < firstCount; ++p) {
                           firstPoints[p] = packShorts(readLittleShort(in), readLittleShort(in));
                        }
                     }

                     int secondCount = 0;
                     int[] secondPoints = null;
                     if(secondFlag != 0) {
                        secondCount = readLittleInt(in);
                        secondPoints = new int[secondCount];

                        for(int p = 0; p < secondCount; ++p) {
                           secondPoints[p] = packShorts(readLittleShort(in), readLittleShort(in));
                        }
                     }

                     int shapeSize = 12 + shapeCount;
                     if(firstValue != 0) {
                        shapeSize += firstCount;
                     }

                     if(secondFlag != 0) {
                        shapeSize += secondCount;
                     }

                     frame = new int[shapeSize];
                     frame[4] = firstValue;
                     frame[5] = secondFlag;
                     frame[6] = mode;
                     frame[7] = shapeCount;
                     frame[8] = firstCount;
                     frame[9] = secondCount;
                     frame[10] = -1;
                     // The lists sit back to back: shape points, then the first list, then the
                     // second, each offset advancing by the previous count.
                     int offset = 12 + shapeCount;
                     frame[11] = -1;
                     System.arraycopy(shapePoints, 0, frame, 12, shapeCount);
                     if(firstValue != 0) {
                        frame[10] = offset;
                        System.arraycopy(firstPoints, 0, frame, offset, firstCount);
                        offset += firstCount;
                     }

                     if(secondFlag != 0) {
                        frame[11] = offset;
                        System.arraycopy(secondPoints, 0, frame, offset, secondCount);
                     }
                  }

                  // Written last because each type allocates its own array above.
                  frame[0] = type;
                  frame[1] = param1;
                  frame[2] = param2;
                  // A repeated frame name within a group replaces the earlier frame.
                  group.put(frameName, frame);
               }

               frameTables.put(groupName, group);
            }

            // The stream is closed only when every read succeeds; an IOException skips this line.
            in.close();
         }
      } catch (IOException e) {
         ;
      }
   }
   
   // Packs two shorts into one int; a negative low half is stored as its magnitude with bit 15 set.
   private static int packShorts(short high, short low) {
      int packed = 0;
      packed |= high;
      packed <<= 16;
      // Example: high 2 and low -5 give 2 << 16 = 131072, then bit 15 is set and 5 is ORed in, so
      // the result is 0x28005.
      if(low < 0) {
         packed |= 32768;
         low = (short)(low * -1);
      }
      packed |= low;
      return packed;
   }
   
   public static final void clearFrames() {
      frameTables = null;
   }
   
   /**
    * Reads dataFormat and an entry count, then named entries stored as [width, height,
    * bitsPerPixel, scale, data]. dataFormat stays set if reading stops partway; any exception
    * keeps the entries already put.
    */
   public static final void loadDataTables(String path) {
      // Clears the old tables first, so a failed load leaves them null or partly filled, never
      // mixed with a previous file.
      clearDataTables();

      try {
         DataInputStream in = openStream(path);
         if(in != null) {
            dataFormat = readLittleInt(in);
            int count = readLittleInt(in);
            dataTables = new Hashtable(count);

            for(int index = 0; index < count; ++index) {
               Object[] entry = new Object[5];
               String name = readString(in);
               Integer width = new Integer(readLittleInt(in));
               Integer height = new Integer(readLittleInt(in));
               Integer bitsPerPixel = new Integer(readLittleInt(in));
               Integer scale = new Integer(readLittleInt(in));
               // The data is read one byte at a time into an array sized by the stored length.
               byte[] data = new byte[readLittleInt(in)];

               for(int i = 0; i < data.length; ++i) {
                  data[i] = in.readByte();
               }

               entry[0] = width;
               entry[1] = height;
               entry[2] = bitsPerPixel;
               entry[3] = scale;
               entry[4] = data;
               dataTables.put(name, entry);
            }
         }
      } catch (Exception e) {
         ;
      }
   }
   
   public static final void clearDataTables() {
      dataTables = null;
   }
   
   // Reads the packed value at the given position of a data table, or -1 outside it.
   public static final int getPixelIndex(int x, int y, Object[] table) {
      int width = ((Integer)table[0]).intValue();
      int height = ((Integer)table[1]).intValue();
      int bitsPerPixel = ((Integer)table[2]).intValue();
      int scale = ((Integer)table[3]).intValue();
      // scale groups scale-by-scale blocks of input coordinates into one cell; e.g. with scale 4,
      // x values 0 to 3 all map to column 0.
      int col = x / scale;
      int row = y / scale;
      byte[] data = (byte[])table[4];
      if(col >= 0 && col < width && row >= 0 && row < height) {
         // Only dataFormat 1 is decoded; any other format, or a bitsPerPixel other than 1 to 4,
         // gives -1 even inside the table.
         if(1 == dataFormat) {
            int value;
            if(1 == bitsPerPixel) {
               // One bit per cell, most significant bit first; for cell index 10 the byte is 10 >>
               // 3 = 1, the mask is 128 >> 2 = 32, and the result is shifted down by 5.
               value = 128 >> (row * width + col & 7);
               return (data[row * width + col >> 3] & value) >> (7 - ((row * width + col) & 7)) & 1;
            }

            if(2 == bitsPerPixel) {
               // Two bits per cell, four cells per byte, first cell in the top bits; cell 5 reads
               // byte 1 shifted right by (3 - 1) << 1 = 4.
               value = data[(row * width + col) * bitsPerPixel >> 3];
               return (value >> (3 - ((row * width + col) & 3) << 1)) & 3;
            }

            if(4 == bitsPerPixel) {
               value = data[(row * width + col) * bitsPerPixel >> 3];
               // Four bits per cell, with the high nibble holding the even-numbered cell.
               return (value >> (1 - ((row * width + col) & 1) << 2)) & 15;
            }

            if(3 == bitsPerPixel) {
               value = 0;

               // Three bits per cell start at bit 3n, which can cross a byte boundary, so the bits
               // are read one at a time, most significant first.
               int bitIndex = row * width + col + ((row * width + col) << 1);
               int byteIndex = bitIndex >> 3;

               for(int shift = 2; shift >= 0; --shift) {
                  value |= (data[byteIndex] & 128 >> (bitIndex & 7)) >> (7 - (bitIndex & 7)) << shift;
                  ++bitIndex;
                  if(0 == (bitIndex & 7)) {
                     ++byteIndex;
                  }
               }

               return value;
            }
         }
         
         return -1;
      } else {
         return -1;
      }
   }
   
   public static final Object[] getDataTable(String name) {
      return (Object[])dataTables.get(name);
   }
   
   public static final DataInputStream openResource(String path) {
      try {
         InputStream stream = null;
         // Adds a leading slash so getResourceAsStream resolves the path from the resource root.
         if(path.charAt(0) != '/') {
            path = "/" + path;
         }

         // A null stream or any exception returns null.
         stream = Object.class.getResourceAsStream(path);
         return stream == null?null:new DataInputStream(stream);
      } catch (Exception e) {
         return null;
      }
   }
   
   public static final byte[] readResourceBytes(String path) {
      DataInputStream in = openResource(path);
      int length = 0;
      byte[] data = new byte[0];

      try {
         while(true) {
            // Grows the buffer by 1000 bytes whenever it is full, copying what has been read so
            // far.
            if(length == data.length) {
               byte[] grown = new byte[length + 1000];
               System.arraycopy(data, 0, grown, 0, length);
               data = grown;
            }

            int read = in.read(data, length, data.length - length);
            // End of stream (-1) ends the loop. A null stream from openResource throws inside the
            // try, so the method returns an empty array, not null.
            if(read <= 0) {
               in.close();
               break;
            }

            length += read;
         }
      } catch (Exception e) {
         ;
      }

      // Trims the array to the bytes actually read.
      byte[] result = new byte[length];
      System.arraycopy(data, 0, result, 0, length);
      return result;
   }

   /**
    * Turns a signed byte into 0 to 255; e.g. -1 becomes 255.
    */
   static final int unsignedByte(byte value) {
      int result = value;
      if(value < 0) {
         result = value + 256;
      }

      return result;
   }
   
   /**
    * Registers every set in the file under the group named by this path. Any IOException surfaces
    * as an IllegalArgumentException.
    */
   static final void loadImageSets(String path) {
      try {
         DataInputStream in = openResource(path);
         // The leading string is read only to move past it.
         readString(in);
         int setCount = readLittleInt(in);
         Vector rects = new Vector(500);
         Vector ids = new Vector(500);
         int maxId = -1;

         int setIndex;
         for(setIndex = 0; setIndex != setCount; ++setIndex) {
            String name = readString(in);
            int rectCount = readLittleInt(in);

            for(int rectIndex = 0; rectIndex != rectCount; ++rectIndex) {
               int id = readLittleInt(in);
               int rectX = readLittleInt(in);
               int rectY = readLittleInt(in);
               int rectWidth = readLittleInt(in);
               int rectHeight = readLittleInt(in);
               if(id > maxId) {
                  maxId = id;
               }

               rects.addElement(new Rect(rectX, rectY, rectWidth, rectHeight));
               ids.addElement(new Integer(id));
            }

            // Frames are indexed by their stored id, not by file order, so the array is as long as
            // the largest id plus one; ids that never appear leave null entries.
            Rect[] frames = new Rect[maxId + 1];
            maxId = -1;

            for(int i = 0; i < rects.size(); ++i) {
               Rect rect = (Rect)rects.elementAt(i);
               frames[((Integer)ids.elementAt(i)).intValue()] = rect;
            }

            // The vectors and maxId are reset so the next set starts empty.
            rects.removeAllElements();
            rects.ensureCapacity(500);
            ids.removeAllElements();
            ids.ensureCapacity(500);
            // A set already present in this group keeps its old frames, because addImageSet
            // ignores duplicates.
            addImageSet(path, name, frames);
         }

         in.close();
      } catch (IOException e) {
         throw new IllegalArgumentException();
      }
   }

   /**
    * Trims a width by height rectangle at x, y to the given area and the global clip, then draws
    * it by clipping Graphics to that rectangle and offsetting the whole image so srcX, srcY falls
    * at the original x, y.
    */
   private static void drawImageClipped(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height, int areaX, int areaY, int areaWidth, int areaHeight) {
      int origY = y;
      int origX = x;
      int drawWidth = width;
      int drawHeight = height;
      
      // A rectangle that starts left of the area is cut at the area edge; e.g. x -5, width 20,
      // areaX 0 leave width 15 at x 0, and one that ends at or before the edge draws nothing.
      if(x < areaX) {
         int right = drawWidth + x;
         if(right <= areaX) {
            return;
         }
         
         drawWidth = right - areaX;
         x = areaX;
      }
      
      if(y < areaY) {
         int bottom = drawHeight + y;
         if(bottom <= areaY) {
            return;
         }
         
         drawHeight = bottom - areaY;
         y = areaY;
      }
      
      // Trims the bottom and right edges to the far side of the area.
      if(drawHeight + y >= areaHeight + areaY) {
         drawHeight = areaHeight + areaY - y;
      }
      
      if(drawWidth + x >= areaWidth + areaX) {
         drawWidth = areaWidth + areaX - x;
      }
      
      // Nothing is drawn once the start lies at or beyond the far edge of the area.
      if(x >= areaWidth + areaX) {
         ;
      } else if(y >= areaHeight + areaY) {
         ;
      } else {
         if(x < areaX) {
            drawWidth -= areaX - x;
            x = areaX;
         }
         
         if(x + drawWidth > areaX + areaWidth) {
            drawWidth -= x + drawWidth - (areaX + areaWidth);
         }
         
         if(drawWidth <= 0) {
            ;
         } else {
            if(y < areaY) {
               drawHeight -= areaY - y;
               y = areaY;
            }
            
            if(y + drawHeight > areaY + areaHeight) {
               drawHeight -= y + drawHeight - (areaY + areaHeight);
            }
            
            if(drawHeight <= 0) {
               ;
            } else {
               // The global clip narrows the area result further; it can drive the width or height
               // to zero or below, which the next check treats as nothing to draw.
               if(clipEnabled) {
                  if(x < clipX) {
                     drawWidth -= clipX - x;
                     x = clipX;
                  }
                  
                  if(y < clipY) {
                     drawHeight -= clipY - y;
                     y = clipY;
                  }
                  
                  if(x + drawWidth > clipX + clipWidth) {
                     drawWidth = clipX + clipWidth - x;
                  }
                  
                  if(y + drawHeight > clipY + clipHeight) {
                     drawHeight = clipY + clipHeight - y;
                  }
               }
               
               if(drawWidth <= 0) {
                  ;
               } else if(drawHeight <= 0) {
                  ;
               } else {
                  g.setClip(x, y, drawWidth, drawHeight);
                  // Uses the untrimmed position, so the Graphics clip alone decides which pixels
                  // appear.
                  g.drawImage(image, origX - srcX, origY - srcY, Graphics.TOP | Graphics.LEFT);
                  // Leaves the Graphics clip set to the area afterwards, not to whatever it was
                  // before the call.
                  g.setClip(areaX, areaY, areaWidth, areaHeight);
               }
            }
         }
      }
   }
   
   /**
    * Splits text into lines for maxWidth, counting each glyph as its width plus one pixel. A line
    * breaks at a newline or its last space, both dropped; with neither, just after the last '.',
    * '-', '\' or '/' that fits; with none, before the glyph that ran over, unless it is the first.
    * Null gives null; an empty string gives a one-element array holding it.
    */
   static final String[] wrapText(String text, int font, int maxWidth) {
      if(text == null) {
         return null;
      } else {
         String[] lines = new String[1];
         lines[0] = text;
         Vector parts = new Vector();
         char[] chars = text.toCharArray();
         int lineCount = 0;
         int pos = 0;

         // Each pass builds one line starting at pos and leaves pos at the first character of the
         // next line.
         while(pos < chars.length) {
            int start = pos;
            int width = 0;
            int breakAt = -1;
            int punctAt = -1;

            // Keeps adding glyphs while the width fits, so the glyph that pushes it over maxWidth
            // is counted before the loop stops.
            while(width <= maxWidth) {
               width += glyphWidth(font, chars[pos]) + 1;
               if(chars[pos] == ' ') {
                  breakAt = pos;
               } else if(".-\\/".indexOf(chars[pos]) >= 0 && width <= maxWidth) {
                  punctAt = pos;
               } else if(chars[pos] == '\n') {
                  breakAt = pos;
                  break;
               }

               ++pos;
               if(pos >= chars.length) {
                  breakAt = pos;
                  break;
               }
            }

            // Example with glyphs 4 wide and maxWidth 12: "ab cd" reaches width 15 at the space
            // (index 2), giving "ab"; the next pass hits the end of the text and gives "cd".
            int length = (breakAt >= 0 ? breakAt : (punctAt >= 0 ? punctAt + 1 : Math.max(pos - 1, start + 1))) - start;
            String line = length != 0?String.valueOf(chars, start, length):"";
            parts.addElement(line);
            pos = start + length;
            ++lineCount;
            // Skips the space or newline that ended the line; at the end of the text this moves
            // pos past the end, which also ends the loop.
            if(breakAt >= 0) {
               ++pos;
            }
         }

         // When no line was built, the text is empty and the one-element array from the start is
         // returned.
         if(lineCount > 0) {
            lines = new String[lineCount];

            for(int i = 0; i < lineCount; ++i) {
               lines[i] = (String)parts.elementAt(i);
            }
         }

         return lines;
      }
   }
   
   /**
    * Characters without a glyph are measured as the fallback character; tileSheet must be loaded.
    */
   private static int glyphWidth(int font, char ch) {
      int index = -1;
      
      if((index = glyphIndex(ch, font)) < 0) {
         index = glyphIndex(fallbackChar(font), font);
      }
      
      return tileSheet.frames[index].width;
   }
   
   /**
    * Both fonts use the same fallback, which has a glyph in each font's table.
    */
   static final char fallbackChar(int font) {
      return '4';
   }
   
   /**
    * Line height per font is the fallback glyph's height minus 2; drawTextInRect reads it, so this
    * must run after tileSheet is set and before any text is drawn.
    */
   static final void initGlyphOffsets() {
      glyphOffsets = new byte[2];
      
      for(byte font = 0; font < 2; ++font) {
         glyphOffsets[font] = (byte)(tileSheet.frames[glyphIndex(fallbackChar(font), font)].height - 2);
      }
      
   }
   
   /**
    * Returns a glyph index into tileSheet.frames for the font, or -1 when the font has no glyph.
    * Two codes are first folded onto the same targets decodeChar uses.
    */
   static final int glyphIndex(char ch, int font) {
      if(ch == 1105) {
         ch = 1077;
      } else if(ch == 1025) {
         ch = 1045;
      }
         
      byte index = -1;
      switch(font) {
      case 0:
         // Two 32-code ranges share glyph indices 0 to 31, so each code in the second range draws
         // the same glyph as its partner in the first.
         if(ch >= 1040 && ch <= 1071) {
            index = (byte)(ch - 1040);
         } else if(ch >= 1072 && ch <= 1103) {
            index = (byte)(ch - 1072);
         } else if(ch == 8470) {
            index = 53;
         } else if(ch == 35) {
            index = 51;
         } else if(ch == 36) {
            index = 54;
         } else if(ch == 60) {
            index = 59;
         } else if(ch == 62) {
            index = 60;
         } else if(ch == 124) {
            index = 46;
         } else if(ch == 95) {
            index = 47;
         } else if(ch == 162) {
            index = 79;
         } else if(ch == 163) {
            index = 80;
         } else if(ch == 64) {
            index = 56;
         } else if(ch == 164) {
            index = 82;
         } else if(ch == 169) {
            index = 83;
         } else if(ch == 59) {
            index = 43;
         } else if(ch == 58) {
            index = 42;
         } else if(ch == 44) {
            index = 44;
         } else if(ch == 46) {
            index = 45;
         } else if(ch == 43) {
            index = 46;
         } else if(ch == 45) {
            index = 47;
         } else if(ch == 8211) {
            index = 47;
         } else if(ch == 33) {
            index = 48;
         } else if(ch == 63) {
            index = 49;
         } else if(ch == 42) {
            index = 50;
         } else if(ch == 37) {
            index = 52;
         } else if(ch == 47) {
            index = 61;
         } else if(ch == 94) {
            index = 55;
         } else if(ch == 38) {
            index = 56;
         } else if(ch == 40) {
            index = 59;
         } else if(ch == 41) {
            index = 60;
         } else if(ch != 39 && ch != 768 && ch != 769 && ch != 180 && ch != 96 && ch != 900) {
            if(ch == 48) {
               index = 41;
            } else if(ch == 49) {
               index = 32;
            } else if(ch == 50) {
               index = 33;
            } else if(ch == 51) {
               index = 34;
            } else if(ch == 52) {
               index = 35;
            } else if(ch == 53) {
               index = 36;
            } else if(ch == 54) {
               index = 37;
            } else if(ch == 55) {
               index = 38;
            } else if(ch == 56) {
               index = 39;
            } else if(ch == 57) {
               index = 40;
            }
         } else {
            index = 99;
         }
         break;
      // Font 1 has only the ten digits, at indices 62 to 71; every other character gives -1.
      case 1:
         if(ch == 48) {
            index = 62;
         } else if(ch == 49) {
            index = 63;
         } else if(ch == 50) {
            index = 64;
         } else if(ch == 51) {
            index = 65;
         } else if(ch == 52) {
            index = 66;
         } else if(ch == 53) {
            index = 67;
         } else if(ch == 54) {
            index = 68;
         } else if(ch == 55) {
            index = 69;
         } else if(ch == 56) {
            index = 70;
         } else if(ch == 57) {
            index = 71;
         }
      }

      return index;
   }
   
   /**
    * Sums plain glyph widths, without the one-pixel gap wrapText adds or the one-pixel overlap
    * drawTextInRect uses for font 1.
    */
   static final int textWidth(String text, int font) {
      int width = 0;

      for(int i = 0; i < text.length(); ++i) {
         width += glyphWidth(font, text.charAt(i));
      }

      return width;
   }
   
   static final void drawText(Graphics g, int x, int y, String text, int font) {
      drawTextInRect(g, x, y, text, font, 0, 0, 176, 220);
   }
   
   /**
    * Draws left to right from x, clipped to the area; null text draws nothing.
    */
   static final void drawTextInRect(Graphics g, int x, int y, String text, int font, int areaX, int areaY, int areaWidth, int areaHeight) {
      if(text == null) {
         return;
      }
      
      Rect[] glyphs = tileSheet.frames;
      Image  image = tileSheet.image;
      int srcY = 0;
      // Each glyph is centred in this height; e.g. line height 8 and glyph height 6 place it at y
      // + 1.
      byte lineHeight = glyphOffsets[font];
      int srcX = 0;
      // Characters without a glyph advance by the fallback glyph's width and draw nothing.
      int fallbackWidth = glyphs[glyphIndex(fallbackChar(font), font)].width;
      
      for(int i = 0; i != text.length(); ++i) {
         int index = glyphIndex(text.charAt(i), font);
         if(index >= 0 && glyphs[index] != null) {
              srcX = tileSheet.frames[index].x;
              srcY = tileSheet.frames[index].y;
              int glyphHeight = glyphs[index].height;
              Rect glyph = glyphs[index];
              drawImageClipped(g, image, x, y + (lineHeight - glyph.height) / 2, srcX, srcY, glyph.width, glyphHeight, areaX, areaY, areaWidth, areaHeight);
              // Glyphs in any font but 0 overlap by one pixel.
              if(font != 0) {
                 x -= 1;
              }
              x += glyph.width;
         } else {
            x += fallbackWidth;
         }
      }
   }

   /**
    * Reads a big-endian signed short; bytes FF 10 give -256 | 16 = -240.
    */
   static final int readShortAt(byte[] data, int offset) {
      int value = data[offset] << 8;
      value |= data[offset + 1] & 255;
      return value;
   }
   
   /**
    * Returns null when either the group or the name is absent.
    */
   static final SpriteSheet findImageSet(String group, String name) {
      SpriteSheet sheet = null;
      Hashtable table;
      if((table = (Hashtable)imageSets.get(group)) != null) {
         sheet = (SpriteSheet)table.get(name);
      }

      return sheet;
   }
   
   /**
    * Creates the group table on first use. A name already in the group is left as is, which keeps
    * its count as well.
    */
   static final void addImageSet(String group, String name, Rect[] frames) {
      Hashtable table;
      if((table = (Hashtable)imageSets.get(group)) == null) {
         table = new Hashtable(20);
         imageSets.put(group, table);
      }

      if(findImageSet(group, name) == null) {
         SpriteSheet sheet = new SpriteSheet(null, frames, group, name);

         // The image is not loaded here; the count starts at 0 and acquireImageSet loads the
         // image.
         refCounts.put(name, new Integer(0));
         table.put(name, sheet);
      }
   }
   
   /**
    * Decrements the count. When the count is 1 or absent, it drops the image and resets the count
    * to 0, so the next acquire reloads it.
    */
   static final void releaseImageSet(String group, String name) {
      Hashtable table;
      SpriteSheet sheet;
      if((table = (Hashtable)imageSets.get(group)) != null && (sheet = (SpriteSheet)table.get(name)) != null) {
         Integer count;
         if((count = (Integer)refCounts.get(name)) != null && count.intValue() != 1) {
            refCounts.put(name, new Integer(count.intValue() - 1));
         } else {
            sheet.image = null;
            refCounts.put(name, new Integer(0));
         }
      }

      
   }

   /**
    * Loads the image on the first acquire only, using the set name as the image path; e.g. two
    * acquires load once and leave the count at 2, and two releases then null the image.
    */
   static final void acquireImageSet(String group, String name) {
      SpriteSheet sheet;
      if((sheet = findImageSet(group, name)) != null) {
         Integer count;
         // A missing count is treated as 0, so the image is loaded and the count becomes 1.
         if((count = (Integer)refCounts.get(name)) == null || count.intValue() == 0) {
            count = new Integer(0);
            sheet.image = loadImage(name);
         }

         refCounts.put(name, new Integer(count.intValue() + 1));
      }
   }
   
   // Retries until the image can be allocated.
   public static final Image createBlankImage(int width, int height) {
      Image image = null;
      
      while(image == null) {
         if(image == null) {
            try {
               image = Image.createImage(width, height);
            } catch (OutOfMemoryError e) {
               image = null;
            }
         }

         // A zero-sized image also counts as a failure; the loop collects garbage and waits 200 ms
         // before trying again, so the call can block indefinitely and never returns null.
         if(image == null || image.getWidth() == 0 || image.getHeight() == 0) {
            image = null;
            System.gc();
            
            try {
               Thread.sleep(200L);
            } catch (Exception e) {
               System.out.println("Failed to create img.");
            }
         }
      }
      
      return image;
   }
   
   // Retries until the image loads.
   public static final Image loadImage(String path) {
      Image image = null;
      if(path.charAt(0) != '/') {
         path = "/" + path;
      }

      while(image == null) {
         if(image == null) {
            try {
               image = Image.createImage(path);
            } catch (Exception e) {
               image = null;
            }
         }

         // A zero-sized image also counts as a failure, so this returns only a non-empty image and
         // may wait indefinitely.
         if(image == null || image.getWidth() == 0 || image.getHeight() == 0) {
            image = null;
            System.gc();

            try {
               Thread.sleep(200L);
            } catch (Exception e) {
               ;
            }
         }
      }

      return image;
   }
   
   public static final int clamp(int value, int min, int max) {
      if(value > max) {
         value = max;
      } else if(value < min) {
         value = min;
      }

      return value;
   }

   /**
    * Starts a fresh buffer; call this before writeInt or writeUTF, since bytes from earlier writes
    * otherwise stay in the next saveRecord.
    */
   public static final void resetOutput() {
      buffer = new ByteArrayOutputStream();
      output = new DataOutputStream(buffer);
   }
   
   /**
    * Stores the buffered bytes and returns the record id used, or -1 on a record-store error; the
    * store is created if missing and always closed.
    */
   public static final int saveRecord(String storeName, int recordId) {
      int result = 0;

      try {
         RecordStore store = null;

         try {
            store = RecordStore.openRecordStore(storeName, true);
            byte[] data = buffer.toByteArray();
            int newId;
            // An id below 1 appends a new record and returns the id the store assigns.
            if(recordId < 1) {
               newId = store.addRecord(data, 0, data.length);
               result = newId;
            } else {
               // Pads with one-byte filler records until the store holds recordId records; e.g. 1
               // existing record and id 3 add two fillers, then record 3 is overwritten.
               if(store.getNumRecords() < recordId) {
                  while(store.getNumRecords() < recordId) {
                     store.addRecord(new byte[] {1}, 0, 1);
                  }
               }

               store.setRecord(recordId, data, 0, data.length);
               result = recordId;
            }
         } finally {
            if(store != null) {
               store.closeRecordStore();
            }
         }
      } catch (RecordStoreException e) {
         result = -1;
      }

      return result;
   }
   
   /**
    * Safe to call more than once; close errors are ignored and the stream is dropped.
    */
   public static final void closeInput() {
      if(input != null) {
         try {
            input.close();
         } catch (IOException e) {
            ;
         }

         input = null;
      }
   }
   
   public static final void writeInt(int value) throws IOException {
      output.writeInt(value);
   }
   
   public static final void writeUTF(String value) throws IOException {
      output.writeUTF(value);
   }
   
   /**
    * Reads the next value from the record opened by loadRecord; input must not be null.
    */
   public static final int readStoredInt() throws IOException {
      return input.readInt();
   }
   
   public static final String readStoredString() throws IOException {
      return input.readUTF();
   }
   
   /**
    * Opens the store without creating it, so a missing store or record returns false; on success
    * input reads the record's bytes.
    */
   public static final boolean loadRecord(String storeName, int recordId) {
      boolean ok = true;
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore(storeName, false);
         byte[] data;
         // A record with no data returns null here and is reported as false.
         if((data = store.getRecord(recordId)) != null) {
            input = new DataInputStream(new ByteArrayInputStream(data));
         } else {
            ok = false;
         }

         if(store != null) {
            store.closeRecordStore();
         }
      } catch (RecordStoreException e) {
         ok = false;
      }

      return ok;
   }
   
   /**
    * Replaces all strings and returns how many were parsed, or 0 when the resource cannot be read.
    * The path is used as given, without openResource's leading slash.
    */
   static final int loadStrings(String path) {
      clearStrings();
      stringTables = new Hashtable();
      int count = 0;

      char[] chars;
      try {
         InputStream stream;
         chars = readUtf16(stream = Object.class.getResourceAsStream(path));
         count = parseStrings(chars);
         stream.close();
      } catch (Exception e) {
         ;
      }

      return count;
   }
   
   // Reads UTF-16LE text, skipping the two-byte byte-order mark.
   private static char[] readUtf16(InputStream in) throws IOException {
      StringBuffer text = new StringBuffer();
      in.read();
      in.read();

      int low;
      while((low = in.read()) != -1) {
         // Each char is built from a low byte followed by a high byte.
         int ch = low | in.read() << 8;
         text.append((char)ch);
      }

      return text.toString().toCharArray();
   }
   
   // Splits "[id]text" sections into the string table; "[[" escapes a literal bracket.
   private static int parseStrings(char[] chars) {
      int count = 0;
      Integer key = null;
      StringBuffer text = new StringBuffer();

      try {
         for(int i = 0; i < chars.length; ++i) {
            // A single '[' ends the current section and starts a new "[number]" key. The first
            // character after ']' goes through the append check below like any other.
            if('[' == chars[i] && '[' != chars[i + 1]) {
               if(key != null) {
                  // One trailing newline before the next key is removed, so a section ends on its
                  // last text line.
                  if(text.charAt(text.length() - 1) == '\n') {
                     text.deleteCharAt(text.length() - 1);
                  }
                  
                  stringTables.put(key, text.toString().toCharArray());
                  text = new StringBuffer();
                  key = null;
                  ++count;
               }

               int end = i + 1;

               while(end < chars.length) {
                  if(']' == chars[end]) {
                     String number = new String(chars, i + 1, end - i - 1);
                     int id = Integer.valueOf(number).intValue();
                     key = new Integer(id);
                     // Points at the first character after ']', which the shared append step below
                     // handles.
                     i = end + 1;
                     break;
                  }

                  ++end;
               }
            } else if('[' == chars[i] && '[' == chars[i + 1]) {
               ++i;
            }

            // Carriage returns are dropped everywhere, so CRLF text keeps only '\n'.
            if(chars[i] != '\r') {
               text.append(chars[i]);
            }
         }

         // The last section has no following key, so it is stored here. Example: "[1]ab\n[2]cd"
         // stores 1 as "ab" and 2 as "cd" and returns 2.
         stringTables.put(key, text.toString().toCharArray());
         ++count;
      } catch (Exception e) {
         ;
      }

      return count;
   }
   
   static final void clearStrings() {
      stringTables = null;
   }
   
   /**
    * Returns a new String copy, or null for an unknown id.
    */
   static final String getString(int id, boolean remove) {
      char[] chars;
      return (chars = takeChars(id, remove)) == null?null:new String(chars);
   }
   
   /**
    * Returns the table's own array without copying it; remove deletes the entry, so a second call
    * for that id gets null.
    */
   static final char[] takeChars(int id, boolean remove) {
      Integer key = new Integer(id);
      char[] chars = (char[])stringTables.get(key);
      if(remove) {
         stringTables.remove(key);
      }

      return chars;
   }
   
   // Parses numbers separated by '_', e.g. "3_12".
   static final int[] parseIntList(String text) {
      int count = 1;
      int[] values = null;
      char[] chars = text.toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         if(chars[i] == '_') {
            ++count;
         }
      }

      values = new int[count];
      int multiplier = 1;

      // Digits are read right to left with a growing power of ten. An empty field stays 0, and
      // characters are not checked to be digits.
      for(int i = chars.length - 1; i > -1; --i) {
         if(chars[i] != '_') {
            values[count - 1] += multiplier * (chars[i] - '0');
            multiplier *= 10;
         } else {
            multiplier = 1;
            --count;
         }
      }

      return values;
   }
}
