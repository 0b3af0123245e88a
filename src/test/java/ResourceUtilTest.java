/*
 * Checks ResourceUtil's static loaders, decoders and drawing helpers inside the emulator that
 * EmulatorRunner starts. Most tests build a resource in memory with the put, frame and table
 * helpers, write it into target/test-classes with resource(), load it by name and assert on what
 * comes back. Drawing tests paint into blank images and compare regions through picture().
 * ResourceUtil's state is static and shared between tests, so text tests install their own glyph
 * sheet with useGlyphSheet, the clip test clears the clip it sets, and save tests begin with
 * resetOutput.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(EmulatorRunner.class)
public final class ResourceUtilTest
{
   // A point of two little-endian shorts, 3 then -5, packed by loadFrames as 0x00038005.
   private static final int POINT = 0xFFFB0003;
   // -2 then 5, packed as 0xFFFE0005: the sign of the high half is shifted out.
   private static final int NEGATIVE_POINT = 0x0005FFFE;

   // Job 1: resource bytes.

   @Test
   public void readsLittleEndianValuesAndWindows1251Strings() throws IOException {
      // The file holds int 1, then bytes 34 12 00 80, read as two little-endian shorts 0x1234 and
      // 0x8000 (-32768 signed), then a length-prefixed Windows-1251 string.
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      put(out, new int[] {1});
      out.write(new byte[] {0x34, 0x12, 0x00, (byte)0x80});
      // The string comes back with ё as е, so readString folds that letter, while Ж, № and z pass
      // through.
      put(out, "Жё№z");
      String name = resource("values.bin", out.toByteArray());

      assertEquals(out.size(), ResourceUtil.readResourceBytes(name).length);
      DataInputStream in = ResourceUtil.openStream(name);
      assertEquals(1, ResourceUtil.readLittleInt(in));
      assertEquals(0x1234, ResourceUtil.readLittleShort(in));
      assertEquals(-32768, ResourceUtil.readLittleShort(in));
      assertEquals("Же№z", ResourceUtil.readString(in));
      // Unlike readLittleShort, readShortAt takes the high byte first: FF 10 is 0xFF10, which is
      // -240 signed.
      assertEquals(-240, ResourceUtil.readShortAt(new byte[] {(byte)0xFF, 0x10}, 0));
      assertEquals(255, ResourceUtil.unsignedByte((byte)-1));
      assertEquals(127, ResourceUtil.unsignedByte((byte)127));
      // Code 168 is Ё in Windows-1251, and decodeChar gives the plain Е, matching the folding in
      // readString.
      assertEquals('Е', ResourceUtil.decodeChar(168));
   }

   @Test
   public void readsPastTheFirstBufferAndGivesNoBytesForAMissingFile() throws IOException {
      byte[] data = new byte[2500];
      // A nonzero last byte makes a read that stops early or loses data at a buffer boundary fail
      // the comparison.
      data[2499] = 7;
      assertArrayEquals(data, ResourceUtil.readResourceBytes(resource("long.bin", data)));

      assertNull(ResourceUtil.openResource("missing.bin"));
      assertNull(ResourceUtil.openResource(""));
      // A missing resource gives a null stream and an empty array rather than an exception.
      assertEquals(0, ResourceUtil.readResourceBytes("missing.bin").length);
      try {
         // openStream still returns a stream for a missing file, and it fails only on the first
         // read, with EOFException.
         ResourceUtil.readLittleInt(ResourceUtil.openStream("missing.bin"));
         fail();
      } catch (EOFException e) {
      }
   }

   // Job 2: frame tables.

   @Test
   public void loadsEachFrameTypeAndKeepsTheStreamAligned() throws IOException {
      // This builds one group named группа with seven frames, and every frame's decoded array
      // starts with its type and then the pair 10, 20.
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      put(out, new int[] {1});
      put(out, "группа");
      put(out, new int[] {7});
      frame(out, 1, "a", new int[] {});
      frame(out, 2, "b", new int[] {7});
      // Types 1 to 3 keep zero, one and two extra ints. A frame that read too many or too few
      // bytes would shift every later frame and break their asserts.
      frame(out, 3, "c", new int[] {7, 8});
      frame(out, 4, "d", new int[] {1, 3, POINT, POINT, POINT, 2, NEGATIVE_POINT, POINT});
      frame(out, 4, "e", new int[] {0, 1, POINT});
      frame(out, 5, "f", new int[] {1, 1, 9, 4, POINT, POINT, POINT, POINT, 2, POINT, POINT, 3, POINT, POINT, POINT});
      frame(out, 5, "h", new int[] {0, 0, 9, 1, POINT});
      ResourceUtil.loadFrames(resource("frames.bin", out.toByteArray()));

      Hashtable group = ResourceUtil.getFrames("группа");
      int p = 0x00038005;
      assertArrayEquals(new int[] {1, 10, 20}, (int[])group.get("a"));
      assertArrayEquals(new int[] {2, 10, 20, 7}, (int[])group.get("b"));
      assertArrayEquals(new int[] {3, 10, 20, 7, 8}, (int[])group.get("c"));
      // Frame d decodes as 0, the field 1, the counts 3 and 2, then 11. The header fills indexes 0
      // to 7 and the three points fill 8 to 10, so the second list starts at 11.
      assertArrayEquals(new int[] {4, 10, 20, 0, 1, 3, 2, 11, p, p, p, 0xFFFE0005, p}, (int[])group.get("d"));
      // When the second list is empty, its start index is -1.
      assertArrayEquals(new int[] {4, 10, 20, 0, 0, 1, 0, -1, p}, (int[])group.get("e"));
      // Frame f has lists of 4, 2 and 3 points. The first starts at 12, right after the header,
      // and the stored starts are 16 = 12 + 4 and 18 = 16 + 2.
      assertArrayEquals(new int[] {5, 10, 20, 0, 1, 1, 9, 4, 2, 3, 16, 18, p, p, p, p, p, p, p, p, p}, (int[])group.get("f"));
      assertArrayEquals(new int[] {5, 10, 20, 0, 0, 0, 9, 1, 0, 0, -1, -1, p}, (int[])group.get("h"));
      assertNull(ResourceUtil.getFrames("other"));
   }

   @Test
   public void keepsTheGroupsReadBeforeAnErrorAndNoneForAMissingFile() throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // Two groups are announced: x with no frames, then y, which claims one frame, but the file
      // ends there.
      put(out, new int[] {2});
      put(out, "x");
      put(out, new int[] {0});
      put(out, "y");
      put(out, new int[] {1});
      ResourceUtil.loadFrames(resource("cut.bin", out.toByteArray()));
      // The group read in full before the error stays, empty but present, and the cut group is
      // dropped.
      assertEquals(0, ResourceUtil.getFrames("x").size());
      assertNull(ResourceUtil.getFrames("y"));

      // After a missing file no group table is left at all, so the old x is gone and getFrames
      // throws instead of returning null.
      ResourceUtil.loadFrames("missing.bin");
      try {
         ResourceUtil.getFrames("x");
         fail();
      } catch (NullPointerException e) {
      }
   }

   // Job 3: data tables.

   @Test
   public void readsCellsAtEachBitDepthAndMinusOneOutside() throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      put(out, new int[] {1, 4});
      table(out, "bits1", new int[] {4, 3, 1, 1}, new byte[] {0x00, 0x20});
      table(out, "bits2", new int[] {4, 2, 2, 1}, new byte[] {0x00, (byte)0xB4});
      table(out, "bits3", new int[] {3, 1, 3, 1}, new byte[] {0x06, (byte)0x80});
      table(out, "bits4", new int[] {2, 1, 4, 2}, new byte[] {(byte)0xA5});
      ResourceUtil.loadDataTables(resource("tables.bin", out.toByteArray()));

      Object[] bits1 = ResourceUtil.getDataTable("bits1");
      // Cells are numbered row by row and packed from the high bit. (2, 2) is cell 10, bit 2 of
      // byte 0x20, which is 1, and (1, 2) is bit 1, which is 0.
      assertEquals(1, ResourceUtil.getPixelIndex(2, 2, bits1));
      assertEquals(0, ResourceUtil.getPixelIndex(1, 2, bits1));
      Object[] bits2 = ResourceUtil.getDataTable("bits2");
      // With two bits per cell, 0xB4 is 10 11 01 00, so cells 4 to 6 on row 1 read 2, 3 and 1.
      assertEquals(2, ResourceUtil.getPixelIndex(0, 1, bits2));
      assertEquals(3, ResourceUtil.getPixelIndex(1, 1, bits2));
      assertEquals(1, ResourceUtil.getPixelIndex(2, 1, bits2));
      Object[] bits3 = ResourceUtil.getDataTable("bits3");
      assertEquals(1, ResourceUtil.getPixelIndex(1, 0, bits3));
      // With three bits per cell, (2, 0) spans the byte boundary: the last two bits of 0x06 and
      // the first of 0x80 make 101, or 5.
      assertEquals(5, ResourceUtil.getPixelIndex(2, 0, bits3));
      Object[] bits4 = ResourceUtil.getDataTable("bits4");
      // With the fourth header value 2, (1, 1) reads the high nibble of 0xA5 and (3, 0) reads the
      // low one.
      assertEquals(10, ResourceUtil.getPixelIndex(1, 1, bits4));
      assertEquals(5, ResourceUtil.getPixelIndex(3, 0, bits4));

      // Coordinates past the table, negative ones included, give -1 instead of an exception.
      assertEquals(-1, ResourceUtil.getPixelIndex(4, 0, bits4));
      assertEquals(-1, ResourceUtil.getPixelIndex(0, 3, bits1));
      assertEquals(-1, ResourceUtil.getPixelIndex(-1, 0, bits1));
      assertNull(ResourceUtil.getDataTable("other"));
   }

   @Test
   public void decodesNoFormatButOne() throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      put(out, new int[] {2, 1});
      table(out, "t", new int[] {1, 1, 1, 1}, new byte[] {(byte)0xFF});
      ResourceUtil.loadDataTables(resource("format2.bin", out.toByteArray()));
      // A format other than 1 still loads the table, but every cell reads as -1.
      assertEquals(-1, ResourceUtil.getPixelIndex(0, 0, ResourceUtil.getDataTable("t")));
   }

   // Job 4: image sets.

   @Test
   public void registersSetsAndLoadsTheImageWhileInUse() throws IOException {
      // Acquiring needs a real PNG to decode, so the glyph sheet is copied, and it is 80 pixels
      // wide.
      resource("set.png", ResourceUtil.readResourceBytes("glyphs.png"));
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      put(out, "x");
      put(out, new int[] {2});
      put(out, "set.png");
      // There are two rects: id 2 at (1, 2, 3, 4) and id 0 at (5, 6, 7, 8). The frame array
      // therefore has max id + 1 slots, and slot 1 stays null.
      put(out, new int[] {2, 2, 1, 2, 3, 4, 0, 5, 6, 7, 8});
      put(out, "other.png");
      // Both rects use id 1, and the later one, with x 9, replaces the earlier.
      put(out, new int[] {2, 1, 0, 0, 1, 1, 1, 9, 9, 9, 9});
      String group = resource("sets.bin", out.toByteArray());
      ResourceUtil.loadImageSets(group);

      // A set is found by the name of the file that declared it plus its image name.
      SpriteSheet sheet = ResourceUtil.findImageSet(group, "set.png");
      assertEquals(3, sheet.frames.length);
      assertNull(sheet.frames[1]);
      assertEquals(4, sheet.frames[2].height);
      Rect[] other = ResourceUtil.findImageSet(group, "other.png").frames;
      assertEquals(2, other.length);
      assertEquals(9, other[1].x);
      // Registering the same set again keeps the existing sheet object.
      ResourceUtil.addImageSet(group, "set.png", new Rect[0]);
      assertSame(sheet, ResourceUtil.findImageSet(group, "set.png"));
      assertNull(ResourceUtil.findImageSet("other", "set.png"));

      assertNull(sheet.image);
      // Acquire and release count uses. The first acquire loads the image, it is kept while the
      // count stays above zero, it drops to null at zero, and the next acquire loads it anew.
      ResourceUtil.acquireImageSet(group, "set.png");
      Image image = sheet.image;
      assertEquals(80, image.getWidth());
      ResourceUtil.acquireImageSet(group, "set.png");
      assertSame(image, sheet.image);
      ResourceUtil.releaseImageSet(group, "set.png");
      assertSame(image, sheet.image);
      ResourceUtil.releaseImageSet(group, "set.png");
      assertNull(sheet.image);
      ResourceUtil.acquireImageSet(group, "set.png");
      assertNotNull(sheet.image);
      // This releases the last use, so the count is back to zero.
      ResourceUtil.releaseImageSet(group, "set.png");
   }

   @Test(expected = IllegalArgumentException.class)
   public void rejectsACutSetsFile() throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      put(out, "x");
      put(out, new int[] {1});
      // A set count with no set behind it throws IllegalArgumentException, unlike loadFrames,
      // which keeps what it read.
      ResourceUtil.loadImageSets(resource("cutsets.bin", out.toByteArray()));
   }

   // Job 5: drawing frames.

   @Test
   public void drawsAFrameCutToTheAreaAndTheSoftwareClip() {
      // A white 4 by 4 sheet, black from (2, 2): frame 0 shows one black pixel, frame 1 four.
      Image image = ResourceUtil.createBlankImage(4, 4);
      assertEquals(4, image.getHeight());
      image.getGraphics().fillRect(2, 2, 2, 2);
      SpriteSheet sheet = new SpriteSheet(image, new Rect[] {new Rect(1, 1, 2, 2), new Rect(2, 2, 2, 2)}, "g", "n");
      // The screen is larger than 176 by 220, so any cut at that area's edge shows up.
      Image screen = ResourceUtil.createBlankImage(180, 224);
      Graphics g = screen.getGraphics();

      ResourceUtil.drawFrame(g, sheet, 1, 10, 10);
      assertEquals("..../.##./.##./....", picture(screen, 9, 9, 4, 4));
      // Frame 0 drawn at (-1, -1) puts only its black sheet pixel (2, 2) on screen, at (0, 0).
      ResourceUtil.drawFrame(g, sheet, 0, -1, -1);
      assertEquals("#./..", picture(screen, 0, 0, 2, 2));
      // At (175, 219) only the frame's top-left pixel falls inside 176 by 220, though the image is
      // 180 by 224.
      ResourceUtil.drawFrame(g, sheet, 1, 175, 219);
      assertEquals(".../.#./...", picture(screen, 174, 218, 3, 3));

      // The software clip starts at x 31, so the frame's column at x 30 is cut.
      ResourceUtil.setClip(31, 30, 10, 10);
      ResourceUtil.drawFrame(g, sheet, 1, 30, 30);
      assertEquals(".#/.#", picture(screen, 30, 30, 2, 2));
      assertEquals(31, ResourceUtil.getClip().x);
      // Clearing matters beyond this test, since the clip is static state that later draws see.
      ResourceUtil.clearClip();
      assertNull(ResourceUtil.getClip());
      ResourceUtil.drawFrame(g, sheet, 1, 30, 40);
      assertEquals("##/##", picture(screen, 30, 40, 2, 2));
   }

   // Jobs 6 and 7: glyph text and wrapping.

   @Test
   public void measuresTextInBothFonts() {
      useGlyphSheet();
      // Latin A has no glyph in font 0, so it counts as the 4-pixel fallback: 2 + 4.
      assertEquals(6, ResourceUtil.textWidth("аA", 0));
      // The digit 1 is in font 1 but а is not: 2 + 4.
      assertEquals(6, ResourceUtil.textWidth("1а", 1));
      // 130 glyphs of 2 pixels give 260, which checks that a width past 255 comes back whole.
      assertEquals(260, ResourceUtil.textWidth(new String(new char[130]).replace('\0', 'а'), 0));
      // Ё maps to the е glyph and upper case maps to lower, so both cases share one frame.
      assertEquals(ResourceUtil.glyphIndex('е', 0), ResourceUtil.glyphIndex('Ё', 0));
      assertEquals(ResourceUtil.glyphIndex('я', 0), ResourceUtil.glyphIndex('Я', 0));
      // glyphIndex gives -1 for a missing glyph, though textWidth counts it as 4.
      assertEquals(-1, ResourceUtil.glyphIndex('a', 0));
      assertEquals(-1, ResourceUtil.glyphIndex('а', 1));
   }

   @Test
   public void drawsTextCentredOnTheLineWithEachFontsSpacing() {
      useGlyphSheet();
      Image screen = ResourceUtil.createBlankImage(176, 220);
      Graphics g = screen.getGraphics();
      // Line height 6 - 2 = 4, so the 6-pixel glyphs start one row above y.
      ResourceUtil.drawText(g, 10, 20, "аа", 0);
      // Font 0 glyphs sit side by side with no gap, black from x 10 to 13 on row 19.
      assertEquals("....../.####.", picture(screen, 9, 18, 6, 2));
      ResourceUtil.drawText(g, 10, 30, "11", 1);
      // Font 1 steps one pixel less than the glyph width, so two 2-pixel glyphs cover x 10 to 12.
      assertEquals(".###.", picture(screen, 9, 29, 5, 1));
      ResourceUtil.drawText(g, 10, 40, "аAа", 0);
      // A missing glyph draws nothing but still advances 4 pixels, which puts the next glyph at x
      // 16.
      assertEquals("##....#", picture(screen, 10, 39, 7, 1));
      ResourceUtil.drawTextInRect(g, 10, 50, "аа", 0, 0, 0, 11, 220);
      // The rect ends at x 11, so only the first column of the first glyph shows.
      assertEquals("#.", picture(screen, 10, 49, 2, 1));
   }

   @Test
   public void wrapsAtSpacesNewlinesPunctuationOrOverflow() {
      useGlyphSheet();
      // Each glyph counts its width plus one: 3 for a letter or '-', 5 for a space or newline,
      // which take the 4-pixel fallback.
      assertArrayEquals(new String[] {"аа аа", "аа"}, ResourceUtil.wrapText("аа аа аа", 0, 20));
      assertArrayEquals(new String[] {"а", "а"}, ResourceUtil.wrapText("а\nа", 0, 100));
      // There is no space here: аа-а fits in 12, but аа-аа needs 15, so the break falls after the
      // hyphen.
      assertArrayEquals(new String[] {"аа-", "аааа"}, ResourceUtil.wrapText("аа-аааа", 0, 12));
      // а-а and the space make exactly 14, so the break is at the space, not the earlier hyphen.
      assertArrayEquals(new String[] {"а-а", "аааа"}, ResourceUtil.wrapText("а-а аааа", 0, 14));
      // With no break character the line is cut at the overflow: three letters make 9, and a
      // fourth would make 12.
      assertArrayEquals(new String[] {"ааа", "ааа"}, ResourceUtil.wrapText("аааааа", 0, 9));
      assertArrayEquals(new String[] {""}, ResourceUtil.wrapText("", 0, 9));
      assertNull(ResourceUtil.wrapText(null, 0, 9));
   }

   // Job 8: string table.

   @Test
   public void loadsStringsByIdAndRemovesOnRequest() throws IOException {
      // Entries end at CRLF or LF, and [[ stands for a literal [, so only [1], [2] and [3] start
      // entries.
      assertEquals(3, ResourceUtil.loadStrings(utf16("strings1.txt", "[1]Один\r\n[2]Два [[x]\n[3]Три")));
      assertEquals("Один", new String(ResourceUtil.takeChars(1, false)));
      // Passing true removes the entry, so the next lookup of id 2 gives null.
      assertEquals("Два [x]", ResourceUtil.getString(2, true));
      assertNull(ResourceUtil.getString(2, false));
      assertEquals("Три", ResourceUtil.getString(3, false));
   }

   @Test
   public void keepsTheStringsBeforeABadIdAndNoneForAMissingFile() throws IOException {
      // Parsing stops at the non-numeric id [x] and keeps the one entry before it.
      assertEquals(1, ResourceUtil.loadStrings(utf16("strings2.txt", "[1]а\n[x]б")));
      assertEquals("а", ResourceUtil.getString(1, false));
      // A missing file gives 0 and also clears the strings loaded earlier.
      assertEquals(0, ResourceUtil.loadStrings("/missing.txt"));
      assertNull(ResourceUtil.getString(1, false));
   }

   // Job 9: saves.

   @Test
   public void savesAndLoadsARecord() throws IOException {
      ResourceUtil.resetOutput();
      ResourceUtil.writeInt(7);
      ResourceUtil.writeUTF("Сохранение");
      // Id 0 asks for a new record, and RMS record ids start at 1.
      int id = ResourceUtil.saveRecord("save", 0);
      assertTrue(id > 0);
      // saveRecord leaves the buffer as it is, so the second save holds 7, the string and 8, as
      // the reads below show.
      ResourceUtil.writeInt(8);
      assertEquals(id, ResourceUtil.saveRecord("save", id));

      assertTrue(ResourceUtil.loadRecord("save", id));
      assertEquals(7, ResourceUtil.readStoredInt());
      assertEquals("Сохранение", ResourceUtil.readStoredString());
      assertEquals(8, ResourceUtil.readStoredInt());
      ResourceUtil.closeInput();
      assertNull(ResourceUtil.input);
   }

   @Test
   public void padsAStoreUpToTheIdAndFailsOnAMissingStoreOrEmptyRecord() throws IOException {
      ResourceUtil.resetOutput();
      ResourceUtil.writeInt(5);
      // Saving to id 3 in a new store adds records until id 3 exists, and each filler record holds
      // a single byte 1.
      assertEquals(3, ResourceUtil.saveRecord("padded", 3));
      assertTrue(ResourceUtil.loadRecord("padded", 2));
      assertEquals(1, ResourceUtil.input.read());
      assertEquals(-1, ResourceUtil.input.read());
      assertTrue(ResourceUtil.loadRecord("padded", 3));
      assertEquals(5, ResourceUtil.readStoredInt());

      assertFalse(ResourceUtil.loadRecord("never saved", 1));
      ResourceUtil.resetOutput();
      // An empty buffer saves under a new id, but loadRecord reports false for that record.
      assertFalse(ResourceUtil.loadRecord("padded", ResourceUtil.saveRecord("padded", 0)));
   }

   // Job 10: number helpers.

   @Test
   public void interpolatesScalesClampsAndParsesLists() {
      // The result is 0 + (50 - 0) * 400 / 1000 = 20. Swapping the ends gives 50 - 20 = 30, and a
      // time past 1000 stays at the end value 50.
      assertEquals(20, ResourceUtil.interpolate(0, 50, 1000, 400));
      assertEquals(30, ResourceUtil.interpolate(50, 0, 1000, 400));
      assertEquals(50, ResourceUtil.interpolate(0, 50, 1000, 2000));
      assertEquals(19, ResourceUtil.roundMultiply(37, 50));
      assertEquals(3, ResourceUtil.clamp(5, 0, 3));
      assertEquals(0, ResourceUtil.clamp(-1, 0, 3));
      assertEquals(2, ResourceUtil.clamp(2, 0, 3));
      // Fields split on '_', and an empty field reads as 0, so _4_ gives three values and 199
      // underscores give 200 zeros.
      assertArrayEquals(new int[] {3, 12}, ResourceUtil.parseIntList("3_12"));
      assertArrayEquals(new int[] {1234, 5}, ResourceUtil.parseIntList("1234_5"));
      assertArrayEquals(new int[] {0, 4, 0}, ResourceUtil.parseIntList("_4_"));
      assertEquals(200, ResourceUtil.parseIntList(new String(new char[199]).replace('\0', '_')).length);
   }

   // Glyphs 2 pixels wide and 6 high, black, but the fallback '4' of both fonts, 4 wide.
   private static void useGlyphSheet() {
      Rect[] frames = new Rect[100];
      for(int i = 0; i < frames.length; ++i) {
         frames[i] = new Rect(0, 0, i == 35 || i == 66 ? 4 : 2, 6);
      }
      Image image = ResourceUtil.createBlankImage(4, 6);
      // The sheet is filled black, so any glyph pixel that gets drawn shows as '#'.
      image.getGraphics().fillRect(0, 0, 4, 6);
      ResourceUtil.tileSheet = new SpriteSheet(image, frames, "t", "t");
      // initGlyphOffsets runs after tileSheet is set, in the same order StartMidlet uses.
      ResourceUtil.initGlyphOffsets();
   }

   // The pixels of a region, rows split by '/': '#' for black, '.' for white.
   private static String picture(Image image, int x, int y, int width, int height) {
      int[] pixels = new int[width * height];
      // The scan length equals the region width, so row r starts at index r * width.
      image.getRGB(pixels, 0, width, x, y, width, height);
      StringBuffer text = new StringBuffer();
      for(int i = 0; i < pixels.length; ++i) {
         // Alpha is masked off, so only an RGB value of 0 counts as black.
         text.append(i > 0 && i % width == 0 ? "/" : "").append((pixels[i] & 0xFFFFFF) == 0 ? '#' : '.');
      }
      return text.toString();
   }

   private static void frame(ByteArrayOutputStream out, int type, String name, int[] rest) throws IOException {
      put(out, new int[] {type});
      put(out, name);
      put(out, new int[] {10, 20});
      put(out, rest);
   }

   private static void table(ByteArrayOutputStream out, String name, int[] header, byte[] data) throws IOException {
      put(out, name);
      put(out, header);
      put(out, new int[] {data.length});
      out.write(data);
   }

   private static void put(ByteArrayOutputStream out, int[] values) {
      for(int i = 0; i < values.length; ++i) {
         for(int shift = 0; shift < 32; shift += 8) {
            // ByteArrayOutputStream.write keeps only the low 8 bits, so shifts from 0 to 24 write
            // the int low byte first.
            out.write(values[i] >> shift);
         }
      }
   }

   // A little-endian length, then the Windows-1251 bytes.
   private static void put(ByteArrayOutputStream out, String text) throws IOException {
      byte[] data = text.getBytes("windows-1251");
      put(out, new int[] {data.length});
      out.write(data);
   }

   private static String utf16(String name, String text) throws IOException {
      // The byte order mark FEFF is written as FF FE in UTF-16LE. The leading slash gives the path
      // form that loadStrings takes, as in StartMidlet.
      return "/" + resource(name, ("\uFEFF" + text).getBytes("UTF-16LE"));
   }

   // Writes data where the emulator finds the app's resources, and returns its name.
   private static String resource(String name, byte[] data) throws IOException {
      // target/test-classes is on EmulatorRunner's app class path, so resource lookups find the
      // file by its bare name.
      FileOutputStream out = new FileOutputStream("target/test-classes/" + name);
      out.write(data);
      out.close();
      return name;
   }
}
