/*
 * HUD variant with no warning drawing. It anchors 5 pixels from the top and 5 pixels from the
 * right or left edge, depending on rotation index 1 or 3.
 */
import javax.microedition.lcdui.Graphics;

public final class CompactIndicator extends GameHud {
   public CompactIndicator(int width, int height) {
      super(width, height);
   }

   public final void paintWarning(Graphics g) {
   }

   public final void layout() {
      super.layout();
      this.originY = 5;
      if(GameSettings.getActiveRotationIndex() == 1) {
         this.originX = this.screenWidth - 5;
      } else if(GameSettings.getActiveRotationIndex() == 3) {
         this.originX = 5;
      }

   }
}
