/**
 * A rectangle of a sheet or an area: top-left corner, width and height in pixels.
 */
final class Rect
{
   int x, y, width, height;

   Rect(int x, int y, int width, int height) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
   }
}
