import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: loads the string table and the glyph sheet, then shows string 1
 * wrapped to the screen width. Public, as the MIDP host requires of a MIDlet.
 */
public final class StartMidlet extends MIDlet
{
   protected void startApp() {
      ResourceUtil.loadStrings("/strings.txt");
      ResourceUtil.loadImageSets("glyphs.dat");
      ResourceUtil.acquireImageSet("glyphs.dat", "glyphs.png");
      ResourceUtil.tileSheet = ResourceUtil.findImageSet("glyphs.dat", "glyphs.png");
      ResourceUtil.initGlyphOffsets();
      Display.getDisplay(this).setCurrent(new Canvas() {
         protected void paint(Graphics g) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, getWidth(), getHeight());
            String[] lines = ResourceUtil.wrapText(ResourceUtil.getString(1, false), 0, getWidth());

            for(int i = 0; i < lines.length; ++i) {
               ResourceUtil.drawText(g, 2, 4 + i * (ResourceUtil.glyphOffsets[0] + 4), lines[i], 0);
            }
         }
      });
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
   }
}
