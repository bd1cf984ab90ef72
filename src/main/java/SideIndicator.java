/*
 * HUD variant that draws only the maxCount number and two values, with no counters or popup. Each
 * drawing method and layout position is chosen by the screen rotation index, and only indexes 0, 1
 * and 3 are handled; any other index draws nothing here. layout must run first, because
 * paintValues offsets from the origin it sets.
 */
import javax.microedition.lcdui.Graphics;

public final class SideIndicator extends GameHud {
   public SideIndicator(int width, int height) {
      super(width, height);
   }

   protected final void paintExtra(Graphics g) {
      if(GameSettings.getActiveRotationIndex() == 0) {
         // Positive counts use the normal font and negative counts are shown as their absolute
         // value in red. Zero draws nothing.
         if(this.maxCount > 0) {
            // Right-aligned 45 pixels from the edge: a clip width of 176 and a number 20 wide give
            // x = 111.
            UiResources.inputFont.drawNumber(g, this.maxCount, g.getClipWidth() - UiResources.inputFont.numberWidth(this.maxCount) - 45, 10);
         } else if(this.maxCount < 0) {
            UiResources.inputFontRed.drawNumber(g, -this.maxCount, g.getClipWidth() - UiResources.inputFontRed.numberWidth(-this.maxCount) - 45, 10);
         }
      } else if(GameSettings.getActiveRotationIndex() == 1) {
         if(this.maxCount > 0) {
            // Here the number's width is subtracted from the clip height instead of the width, so
            // it is placed along the right edge near the bottom.
            UiResources.inputFont.drawNumber(g, this.maxCount, g.getClipWidth() - 10, g.getClipHeight() - UiResources.inputFont.numberWidth(this.maxCount) - 10);
         } else if(this.maxCount < 0) {
            UiResources.inputFontRed.drawNumber(g, -this.maxCount, g.getClipWidth() - 10, g.getClipHeight() - UiResources.inputFontRed.numberWidth(-this.maxCount) - 10);
         }
      } else if(GameSettings.getActiveRotationIndex() == 3) {
         if(this.maxCount > 0) {
            // The width is added to y, which mirrors the rotation 1 placement at the top-left.
            UiResources.inputFont.drawNumber(g, this.maxCount, 10, 10 + UiResources.inputFont.numberWidth(this.maxCount));
         } else if(this.maxCount < 0) {
            UiResources.inputFontRed.drawNumber(g, -this.maxCount, 10, 10 + UiResources.inputFontRed.numberWidth(-this.maxCount));
         }
      }

   }

   protected final void paintCounters(Graphics g) {
   }

   protected final void paintPopup(Graphics g) {
   }

   public final void layout() {
      super.layout();
      // The origin moves to a different corner for each rotation so the values panel stays in the
      // same place relative to the player's view.
      if(GameSettings.getActiveRotationIndex() == 0) {
         this.originX = 5;
         this.originY = 30;
      } else if(GameSettings.getActiveRotationIndex() == 1) {
         this.originX = this.screenWidth - 30;
         this.originY = 5;
      } else if(GameSettings.getActiveRotationIndex() == 3) {
         this.originX = 30;
         this.originY = this.screenHeight - 5;
      }

   }

   protected final void paintValues(Graphics g) {
      if(GameSettings.getActiveRotationIndex() == 0) {
         UiResources.numberFont.drawNumber(g, this.firstValue, this.originX + 7, this.originY + 5);
         // The second value is drawn only at difficulty 2. It sits 10 pixels further along the
         // direction that each rotation treats as down.
         if(GameSettings.difficulty == 2) {
            UiResources.numberFontTinted.drawNumber(g, this.secondValue, this.originX + 7, this.originY + 15);
         }
      } else if(GameSettings.getActiveRotationIndex() == 1) {
         UiResources.numberFont.drawNumber(g, this.firstValue, this.originX - 5, this.originY + 7);
         if(GameSettings.difficulty == 2) {
            UiResources.numberFontTinted.drawNumber(g, this.secondValue, this.originX - 15, this.originY + 7);
         }
      } else if(GameSettings.getActiveRotationIndex() == 3) {
         UiResources.numberFont.drawNumber(g, this.firstValue, this.originX + 5, this.originY - 7);
         if(GameSettings.difficulty == 2) {
            UiResources.numberFontTinted.drawNumber(g, this.secondValue, this.originX + 15, this.originY - 7);
         }
      }

   }
}
