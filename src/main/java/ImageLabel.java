/*
 * Draws a wrapped text label with an icon placed either before or after the text, and positions
 * the icon itself for three screen rotations. paintAt reads the icon's size unconditionally, so
 * setIcon must have been called before painting. Width is found by wrapping the text into the
 * parent width minus the icon and gap, then adding those back.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageLabel extends WrappedLabel {
   private Image icon = null;
   private int iconGap = 0;
   private byte iconAlign = 0;

   public ImageLabel(Widget owner, int x, int y, int textId, BitmapFont font) {
      super(owner, 0, 0, textId, font);
   }

   public final void setIcon(Image image, int gap, byte align) {
      this.icon = image;
      this.iconGap = gap;
      this.iconAlign = align;
   }

   public final int getWidth2() {
      // With a 12-pixel icon, a 4-pixel gap and a parent width of 100, the text wraps in 84 and
      // the result is its wrapped width plus 16.
      return this.icon == null?this.getWrappedWidth(this.parent.getWidth2()):this.getWrappedWidth(this.parent.getWidth2() - (this.iconGap + this.icon.getWidth())) + this.iconGap + this.icon.getWidth();
   }

   public final void paintAt(Graphics g, int x, int y, int width) {
      this.layout();
      // Align 0 puts the icon at the left and shifts the text right by icon width plus gap; any
      // other value draws the text first and puts the icon after it.
      if(this.iconAlign == 0) {
         super.paintAt(g, x + this.icon.getWidth() + this.iconGap, y, width - (this.icon.getWidth() + this.iconGap));
         if(GameSettings.getActiveRotationIndex() == 0) {
            // The icon is centred on the label height and raised one pixel; anchor 20 is TOP|LEFT.
            g.drawImage(this.icon, x + this.getX(), y + this.getY() + (this.getHeight() - this.icon.getHeight()) / 2 - 1, 20);
         } else if(GameSettings.getActiveRotationIndex() == 1) {
            // For rotation 1 the label's vertical position is mirrored from UiResources.offsetX to
            // become screen x, and its x becomes screen y; anchor 24 is TOP|RIGHT.
            g.drawImage(this.icon, UiResources.offsetX - (y + this.getY() + (this.getHeight() - this.icon.getHeight()) / 2 - 1), x + this.getX(), 24);
         } else if(GameSettings.getActiveRotationIndex() == 3) {
            // For rotation 3 the axes swap the other way, with x measured back from the clip
            // height; anchor 36 is BOTTOM|LEFT.
            g.drawImage(this.icon, y + this.getY() + (this.getHeight() - this.icon.getHeight()) / 2 - 1, g.getClipHeight() - (x + this.getX()), 36);
         }
      } else {
         super.paintAt(g, x, y, width - (this.icon.getWidth() + this.iconGap));
         // the icon follows the text as wrapped in the width it was drawn in
         int textWidth = this.getWrappedWidth(width - (this.icon.getWidth() + this.iconGap)) + this.iconGap;
         if(GameSettings.getActiveRotationIndex() == 0) {
            g.drawImage(this.icon, x + this.getX() + textWidth, y + this.getY() + (this.getHeight() - this.icon.getHeight()) / 2 - 1, 20);
         } else if(GameSettings.getActiveRotationIndex() == 1) {
            g.drawImage(this.icon, UiResources.offsetX - (y + this.getY() + (this.getHeight() - this.icon.getHeight()) / 2 - 1), x + this.getX() + textWidth, 24);
         } else if(GameSettings.getActiveRotationIndex() == 3) {
            g.drawImage(this.icon, y + this.getY() + (this.getHeight() - this.icon.getHeight()) / 2 - 1, g.getClipHeight() - (x + this.getX() + textWidth), 36);
         }
      }

   }

   public final boolean containsPoint(int px, int py) {
      // Hit-testing checks only the vertical band, so any x within the row counts as inside.
      return py >= this.getY() && py < this.getY() + this.getHeight();
   }
}
