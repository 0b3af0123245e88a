import javax.microedition.lcdui.Image;

/**
 * An image set: frame rectangles indexed by id, and the image they cut, null until acquired.
 */
final class SpriteSheet
{
   Image image;
   Rect[] frames;
   String group;
   String name;

   SpriteSheet(Image image, Rect[] frames, String group, String name) {
      this.image = image;
      this.frames = frames;
      this.group = group;
      this.name = name;
   }
}
