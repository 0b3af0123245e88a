import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;

@RunWith(EmulatorRunner.class)
public final class StartMidletTest
{
   /**
    * Job 0: the MIDlet loads its strings and glyph sheet and paints string 1 as rows of glyph
    * boxes, one row per line that wrapText gives for the screen width.
    */
   @Test(timeout = 20000)
   public void startShowsTheWrappedString() throws Exception {
      StartMidlet midlet = new StartMidlet();
      midlet.startApp();
      Displayable canvas;
      while((canvas = Display.getDisplay(midlet).getCurrent()) == null) {
         Thread.sleep(10);
      }

      Image screen = ResourceUtil.createBlankImage(176, 220);
      Method paint = canvas.getClass().getDeclaredMethod("paint", new Class[] {Graphics.class});
      paint.setAccessible(true);
      paint.invoke(canvas, new Object[] {screen.getGraphics()});
      String[] lines = ResourceUtil.wrapText(ResourceUtil.getString(1, false), 0, 176);
      assertEquals(5, lines.length);
      int[] row = new int[176];
      for(int i = 0; i <= lines.length; ++i) {
         // Each line's row of 6-pixel boxes starts one pixel above its y, at 4 + i * 11; spaces
         // draw no box.
         screen.getRGB(row, 0, 176, 0, 3 + i * 11, 176, 1);
         int black = 0;
         for(int x = 0; x < row.length; ++x) {
            black += (row[x] & 0xFFFFFF) == 0 ? 1 : 0;
         }
         String line = i < lines.length ? lines[i] : "";
         assertEquals(6 * line.replace(" ", "").length(), black);
      }
   }
}
