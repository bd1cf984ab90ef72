/*
 * Draws an in-race heads-up display onto an MIDP Graphics in rotation index 0, 1 or 3, and also
 * provides a static adaptive arithmetic coder for byte arrays. Game code pushes values in through
 * the setters and calls tick each frame to run down the popup and message timers. paint relays out
 * when the rotation or screen width has changed, then draws either the countdown digit or the full
 * HUD by calling the overridable paint helpers in a fixed order, restoring the clip between them.
 * layout keeps the cached images turned to the current angle by rotating them only by the change
 * since the last layout. compress and decompress share the same 257-symbol model and the same
 * renormalisation steps, so a change to one must be mirrored in the other.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameHud {
   protected int screenWidth;
   protected int screenHeight;
   protected int firstValue;
   protected int secondValue;
   private int bonus;
   private boolean blinking;
   /**
    * Multiplies time in paintWarning. At the constructor's value of 2, the blink phase changes
    * every 500 time units.
    */
   private int speedFactor;
   private Image warningImage;
   private Image sideImageA;
   private Image barImage;
   private Image knobImage;
   private Image arrowImage;
   protected int originX;
   protected int originY;
   private int barX;
   private int barY;
   protected int leftX;
   protected int leftY;
   protected int rightX;
   protected int rightY;
   private int frameX;
   private int frameY;
   /**
    * Frame index into the nine-frame bar strip. setSpeedGauge caps it at 8, so the shifted draw
    * never runs past the last frame.
    */
   private int level;
   private Image frameImage;
   /**
    * Vehicles for the minimap, stored by addCar in call order. tracks[0] also decides where the
    * minimap window is centred.
    */
   private Vehicle[] tracks;
   /**
    * Two colours per track: slot 2i holds the outline colour and slot 2i+1 holds the centre-pixel
    * colour.
    */
   private int[] trackColors;
   private int trackCount;
   private int leftCount;
   private int rightCount;
   /**
    * Below 4, paint draws only the digit 3 minus this value, so steps 0 to 3 show 3, 2, 1, 0. From
    * 4 upward it draws the full HUD. The constructor starts it at 5.
    */
   private byte countdownStep;
   private int rightTotal;
   /**
    * Angle the rotatable images are currently turned to. layout rotates by the difference from
    * this value, and paint relayouts whenever it no longer matches the active angle.
    */
   private int lastRotation;
   /**
    * Signed fill of the centre gauge, at 40 pixels per unit. The gauge block is skipped at -100 or
    * below, and nothing is filled when the value is within 0.001 of zero.
    */
   private float popupOffset;
   private Image gaugeImage;
   protected int maxCount;
   private int time;
   private int popupValue;
   private float popupTimer;
   private int count;
   private String message;
   private float messageTimer;
   private int messageWidth;
   /**
    * Width of the message text plus the key glyph drawn after it. It is used to centre the two
    * together.
    */
   private int messageBoxWidth;
   private Image leftImage;
   private Image rightImage;
   private Image touchedImage;
   private Image bpImage;
   private Image pauseImage;
   /**
    * Which touch button the highlight is aligned with: 0 left, 1 right, 2 bp, 3 pause. Any other
    * value, such as the constructor's -1, draws no highlight.
    */
   private int side;

   /**
    * Starts a 2.0 countdown that tick reduces by the elapsed time. paintPopup shows the value
    * while the countdown is above zero.
    */
   public final void setPopupValue(int value) {
      this.popupValue = value;
      this.popupTimer = 2.0F;
   }

   public final void setCount(int value) {
      this.count = value;
   }

   /**
    * Reads the screen size from UiResources and sets the anchor of each HUD group. The index-0
    * values are assigned first and only indexes 1 and 3 overwrite them, so any other index keeps
    * the upright layout. With ads enabled, the left group moves 28 pixels inward to leave room for
    * the touch buttons.
    */
   public void layout() {
      this.screenWidth = UiResources.offsetX;
      this.screenHeight = UiResources.offsetY;
      this.originX = 0;
      this.originY = 30;
      this.barX = this.screenWidth - 60;
      this.barY = this.screenHeight - 35;
      this.leftX = this.screenWidth - 43;
      if (GameSettings.getAdsEnabled()) {
         this.leftX -= 28;
         this.leftY = 5;
      } else {
         this.leftY = 3;
      }

      this.rightX = 1;
      this.rightY = 3;
      this.frameX = 5;
      this.frameY = this.screenHeight - 45;
      if (GameSettings.getActiveRotationIndex() == 1) {
         this.originX = this.screenWidth - 30;
         this.originY = 0;
         this.barY = this.screenHeight - 60;
         this.barX = 35;
         this.leftY = this.screenHeight - 43;
         if (GameSettings.getAdsEnabled()) {
            this.leftY -= 28;
            this.leftX = this.screenWidth - 5;
         } else {
            this.leftX = this.screenWidth - 3;
         }

         this.rightY = 1;
         this.rightX = this.screenWidth - 3;
         this.frameY = 5;
         this.frameX = 45;
      } else if (GameSettings.getActiveRotationIndex() == 3) {
         this.originX = 30;
         this.originY = this.screenHeight;
         this.barY = 60;
         this.barX = this.screenWidth - 35;
         this.leftY = 43;
         this.leftX = 3;
         this.rightY = this.screenHeight - 1;
         this.rightX = 3;
         this.frameY = this.screenHeight - 10;
         this.frameX = this.screenWidth - 45;
      }

      // Each image is turned by the change in angle, normalised to 0..359. For example, going from
      // 90 back to 0 gives (0 - 90 + 360) % 360 = 270. Images that are still null are skipped.
      try {
         this.warningImage = UiResources.rotateImage(this.warningImage, (GameSettings.getActiveRotationAngle() - this.lastRotation + 360) % 360);
         this.sideImageA = UiResources.rotateImage(this.sideImageA, (GameSettings.getActiveRotationAngle() - this.lastRotation + 360) % 360);
         this.barImage = UiResources.rotateImage(this.barImage, (GameSettings.getActiveRotationAngle() - this.lastRotation + 360) % 360);
         this.knobImage = UiResources.rotateImage(this.knobImage, (GameSettings.getActiveRotationAngle() - this.lastRotation + 360) % 360);
         this.arrowImage = UiResources.rotateImage(this.arrowImage, (GameSettings.getActiveRotationAngle() - this.lastRotation + 360) % 360);
         if (this.frameImage != null) {
            this.frameImage = UiResources.rotateImage(this.frameImage, (GameSettings.getActiveRotationAngle() - this.lastRotation + 360) % 360);
         }

         if (this.gaugeImage != null) {
            this.gaugeImage = UiResources.rotateImage(this.gaugeImage, (GameSettings.getActiveRotationAngle() - this.lastRotation + 360) % 360);
         }

         if (this.leftImage != null) {
            this.leftImage = UiResources.rotateImage(this.leftImage, (GameSettings.getActiveRotationAngle() - this.lastRotation + 360) % 360);
         }

         if (this.rightImage != null) {
            this.rightImage = UiResources.rotateImage(this.rightImage, (GameSettings.getActiveRotationAngle() - this.lastRotation + 360) % 360);
         }

         if (this.bpImage != null) {
            this.bpImage = UiResources.rotateImage(this.bpImage, (GameSettings.getActiveRotationAngle() - this.lastRotation + 360) % 360);
         }

         if (this.pauseImage != null) {
            this.pauseImage = UiResources.rotateImage(this.pauseImage, (GameSettings.getActiveRotationAngle() - this.lastRotation + 360) % 360);
         }

         // This is recorded only after every rotation above succeeded. If one throws, the
         // exception is swallowed, lastRotation keeps its old value, and paint calls layout again
         // on the next frame.
         this.lastRotation = GameSettings.getActiveRotationAngle();
      } catch (Exception e) {
      }

   }

   /**
    * Loads the image on first use and caches it. On failure it prints the stack trace and returns
    * null, and the field stays null so a later call retries the load. getBpImage, getLeftImage,
    * getRightImage and getTouchedImage work the same way.
    */
   private Image getPauseImage() {
      if (this.pauseImage == null) {
         try {
            this.pauseImage = Image.createImage(ResourceArchive.open("/images/pause.png"));
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      return this.pauseImage;
   }

   private Image getBpImage() {
      if (this.bpImage == null) {
         try {
            this.bpImage = Image.createImage(ResourceArchive.open("/images/bp.png"));
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      return this.bpImage;
   }

   private Image getLeftImage() {
      if (this.leftImage == null) {
         try {
            this.leftImage = Image.createImage(ResourceArchive.open("/images/left.png"));
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      return this.leftImage;
   }

   private Image getRightImage() {
      if (this.rightImage == null) {
         try {
            this.rightImage = Image.createImage(ResourceArchive.open("/images/right.png"));
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      return this.rightImage;
   }

   /**
    * The arrays are created only when trackCount is 0, sized for six vehicles and their twelve
    * colours, so at most six vehicles fit. Each call also increments count, the total shown by
    * paintCounters, on top of any value set through setCount.
    */
   public final void addCar(Vehicle vehicle) {
      if (this.trackCount == 0) {
         this.tracks = new Vehicle[6];
         this.trackColors = new int[12];
      }

      this.tracks[this.trackCount] = vehicle;
      this.trackColors[2 * this.trackCount] = vehicle.getColorDark();
      this.trackColors[2 * this.trackCount + 1] = vehicle.getColorBright();
      ++this.trackCount;
      ++this.count;
   }

   /**
    * The incoming image is turned by the full active angle, whereas layout applies only the change
    * since the last rotation. If the rotation throws, the unrotated image is kept.
    */
   public final void setMinimap(Image image) {
      this.frameImage = image;

      try {
         this.frameImage = UiResources.rotateImage(this.frameImage, GameSettings.getActiveRotationAngle());
      } catch (Exception e) {
      }

   }

   public final void setFirstValue(int value) {
      this.firstValue = value;
   }

   public final void setTime(int value) {
      this.time = value;
   }

   public final void setSecondValue(int value) {
      this.secondValue = value;
   }

   public final void setPressedButton(int value) {
      this.side = value;
   }

   public final void setBlinking(boolean value) {
      this.blinking = value;
   }

   public final void setSpeed(int value) {
      this.bonus = value;
   }

   public final void setSpeedGauge(int value) {
      this.level = value;
      if (this.level > 8) {
         this.level = 8;
      }

   }

   public final void setCarsAhead(int value) {
      this.leftCount = value;
   }

   public final void setCountdownStep(byte value) {
      this.countdownStep = value;
   }

   /**
    * Draws firstValue as a clock near the origin anchor. Only at difficulty 2 it also draws
    * secondValue, ten pixels further across. It is protected so a subclass can move or replace the
    * values. Rotation index 2 draws nothing here.
    */
   protected void paintValues(Graphics graphics) {
      if (GameSettings.getActiveRotationIndex() == 0) {
         UiResources.numberFont.drawClock(graphics, this.firstValue, this.originX + 7, this.originY + 5);
         if (GameSettings.difficulty == 2) {
            UiResources.numberFontTinted.drawClock(graphics, this.secondValue, this.originX + 7, this.originY + 15);
         }
      } else if (GameSettings.getActiveRotationIndex() == 1) {
         UiResources.numberFont.drawClock(graphics, this.firstValue, this.originX - 5, this.originY + 7);
         if (GameSettings.difficulty == 2) {
            UiResources.numberFontTinted.drawClock(graphics, this.secondValue, this.originX - 15, this.originY + 7);
         }
      } else if (GameSettings.getActiveRotationIndex() == 3) {
         UiResources.numberFont.drawClock(graphics, this.firstValue, this.originX + 5, this.originY - 7);
         if (GameSettings.difficulty == 2) {
            UiResources.numberFontTinted.drawClock(graphics, this.secondValue, this.originX + 15, this.originY - 7);
         }
      }

   }

   /**
    * Draws leftCount plus one right-aligned so that its right edge sits at leftX + 17; for
    * example, a number 8 pixels wide starts at leftX + 9. The running count follows it, then two
    * slices of the arrow image cut out with setClip. The clips are left set, which is why paint
    * restores the clip right after this call.
    */
   protected void paintCounters(Graphics graphics) {
      if (GameSettings.getActiveRotationIndex() == 0) {
         UiResources.inputFont.drawNumber(graphics, this.leftCount + 1, this.leftX + 7 + 10 - UiResources.inputFont.numberWidth(this.leftCount + 1), this.leftY + 4);
         UiResources.snFont.drawNumber(graphics, this.count, this.leftX + 23, this.leftY + 5);
         graphics.setClip(this.leftX + 20, this.leftY + 5, 5, 7);
         // In MIDP Graphics, anchor 20 is TOP|LEFT, 24 is TOP|RIGHT, 36 is BOTTOM|LEFT and 40 is
         // BOTTOM|RIGHT. Each rotation picks the corner its coordinates are measured from.
         graphics.drawImage(this.arrowImage, this.leftX + 20, this.leftY + 5, 20);
         graphics.setClip(this.leftX + 16, this.leftY + 13, 20, 7);
         // The image is placed 24 pixels before its clip starts, so the window shows the part of
         // the strip from 24 pixels in, not the same slice as the first draw.
         graphics.drawImage(this.arrowImage, this.leftX - 8, this.leftY + 13, 20);
      } else if (GameSettings.getActiveRotationIndex() == 1) {
         UiResources.lineSprite.drawNumber(graphics, this.leftCount + 1, this.leftX - 5, this.leftY + 7);
         UiResources.snFont.drawNumber(graphics, this.count, this.leftX - 5, this.leftY + 23);
         graphics.setClip(this.leftX - 5 - 7, this.leftY + 20, 7, 5);
         graphics.drawImage(this.arrowImage, this.leftX - 5, this.leftY + 20, 24);
         graphics.setClip(this.leftX - 13 - 7, this.leftY + 16, 7, 20);
         graphics.drawImage(this.arrowImage, this.leftX - 13, this.leftY - 8, 24);
      } else if (GameSettings.getActiveRotationIndex() == 3) {
         UiResources.lineSprite.drawNumber(graphics, this.leftCount + 1, this.leftX + 5, this.leftY - 7);
         UiResources.snFont.drawNumber(graphics, this.count, this.leftX + 5, this.leftY - 23);
         graphics.setClip(this.leftX + 5, this.leftY - 20 - 5 + 2, 7, 5);
         graphics.drawImage(this.arrowImage, this.leftX + 5, this.leftY - 20 + 2, 36);
         graphics.setClip(this.leftX + 13, this.leftY - 16 - 20, 7, 20);
         graphics.drawImage(this.arrowImage, this.leftX + 13, this.leftY + 8, 36);
      }

   }

   /**
    * Values above 9 use the red font and all others the green one. Upright, the value is centred
    * across the screen at a quarter of the clip height; for example, a value 30 pixels wide on a
    * 240-wide screen starts at x = 105.
    */
   protected void paintPopup(Graphics graphics) {
      if (this.popupTimer > 0.0F) {
         if (GameSettings.getActiveRotationIndex() == 0) {
            (this.popupValue > 9 ? UiResources.inputFontRed : UiResources.inputFontGreen).drawSignedClock(graphics, (long)this.popupValue, (this.screenWidth - UiResources.inputFont.signedClockWidth((long)this.popupValue)) / 2, graphics.getClipHeight() / 4);
         } else if (GameSettings.getActiveRotationIndex() == 1) {
            (this.popupValue > 9 ? UiResources.inputFontRed : UiResources.inputFontGreen).drawSignedClock(graphics, (long)this.popupValue, 3 * graphics.getClipWidth() / 4, (graphics.getClipHeight() - UiResources.inputFont.signedClockWidth((long)this.popupValue)) / 2);
         } else if (GameSettings.getActiveRotationIndex() == 3) {
            (this.popupValue > 9 ? UiResources.inputFontRed : UiResources.inputFontGreen).drawSignedClock(graphics, (long)this.popupValue, 1 * graphics.getClipWidth() / 4, (graphics.getClipHeight() + UiResources.inputFont.signedClockWidth((long)this.popupValue)) / 2);
         }
      }

   }

   /**
    * popupTimer stops once it reaches zero or below, but messageTimer keeps falling below zero.
    * Both are only ever tested against zero in paint.
    */
   public final void tick(float elapsed) {
      if (this.popupTimer > 0.0F) {
         this.popupTimer -= elapsed;
      }

      this.messageTimer -= elapsed;
   }

   public void paintWarning(Graphics graphics) {
      // Example: time 1200 gives 1200 * 2 / 1000 = 2, an even phase, so the warning is drawn. Time
      // 1600 gives 3, which is odd, so it is hidden.
      int blinkPhase = this.time * this.speedFactor / 1000 % 60;
      if (GameSettings.getActiveRotationIndex() == 0) {
         if (this.blinking && this.warningImage != null && blinkPhase % 2 == 0) {
            graphics.drawImage(this.warningImage, (this.screenWidth - this.warningImage.getWidth()) / 2, 5, 20);
         }

         // Mirrors paintCounters for the right-hand group, using rightCount plus one and
         // rightTotal. Its clips are likewise left set for paint to restore.
         UiResources.inputFont.drawNumber(graphics, this.rightCount + 1, this.rightX + 7 + 10 - UiResources.inputFont.numberWidth(this.rightCount + 1), this.rightY + 4);
         UiResources.snFont.drawNumber(graphics, this.rightTotal, this.rightX + 23, this.rightY + 5);
         graphics.setClip(this.rightX + 20, this.rightY + 5, 5, 7);
         graphics.drawImage(this.arrowImage, this.rightX + 20, this.rightY + 5, 20);
         graphics.setClip(this.rightX + 16, this.rightY + 13, 19, 7);
         graphics.drawImage(this.arrowImage, this.rightX + 11, this.rightY + 13, 20);
      } else if (GameSettings.getActiveRotationIndex() == 1) {
         if (this.blinking && this.warningImage != null && blinkPhase % 2 == 0) {
            graphics.drawImage(this.warningImage, this.screenWidth - 5, (this.screenHeight - this.warningImage.getHeight()) / 2, 24);
         }

         UiResources.lineSprite.drawNumber(graphics, this.rightCount + 1, this.rightX - 5, this.rightY + 7);
         UiResources.snFont.drawNumber(graphics, this.rightTotal, this.rightX - 5, this.rightY + 23);
         graphics.setClip(this.rightX - 5 - 7, this.rightY + 20, 7, 5);
         graphics.drawImage(this.arrowImage, this.rightX - 5, this.rightY + 20, 24);
         graphics.setClip(this.rightX - 13 - 7, this.rightY + 16, 7, 19);
         graphics.drawImage(this.arrowImage, this.rightX - 13, this.rightY + 11, 24);
      } else {
         if (this.blinking && this.warningImage != null && blinkPhase % 2 == 0) {
            graphics.drawImage(this.warningImage, 5, (this.screenHeight + this.warningImage.getHeight()) / 2, 36);
         }

         UiResources.lineSprite.drawNumber(graphics, this.rightCount + 1, this.rightX + 5, this.rightY - 7);
         UiResources.snFont.drawNumber(graphics, this.rightTotal, this.rightX + 5, this.rightY - 23);
         graphics.setClip(this.rightX + 5, this.rightY - 20 - 5 + 1, 7, 5);
         graphics.drawImage(this.arrowImage, this.rightX + 5, this.rightY - 20 + 1, 36);
         graphics.setClip(this.rightX + 13, this.rightY - 16 - 19, 7, 19);
         graphics.drawImage(this.arrowImage, this.rightX + 13, this.rightY - 11, 36);
      }

   }

   /**
    * Called once per frame. The whole HUD except the countdown digit sits inside the branch that
    * runs only when difficulty is not 0.
    */
   public final void paint(Graphics graphics) {
      // The width is compared as well as the angle, so a change in screen size also triggers a
      // fresh layout.
      if (this.lastRotation != GameSettings.getActiveRotationAngle() || UiResources.offsetX != this.screenWidth) {
         this.layout();
      }

      if (this.countdownStep < 4) {
         String digit = String.valueOf(3 - this.countdownStep);
         if (GameSettings.getActiveRotationIndex() == 0) {
            UiResources.smallFont.drawString(graphics, digit, (UiResources.offsetX - UiResources.smallFont.stringWidth(digit)) / 2, UiResources.offsetY / 3);
         } else if (GameSettings.getActiveRotationIndex() == 1) {
            UiResources.smallFont.drawString(graphics, digit, 2 * UiResources.offsetX / 3, (UiResources.offsetY - UiResources.smallFont.stringWidth(digit)) / 2);
         } else {
            UiResources.smallFont.drawString(graphics, digit, UiResources.offsetX / 3, (UiResources.offsetY + UiResources.smallFont.stringWidth(digit)) / 2);
         }
      } else if (GameSettings.difficulty != 0) {
         // The caller's clip is saved here because several steps below narrow it, and it is
         // restored between them.
         int clipX = graphics.getClipX();
         int clipY = graphics.getClipY();
         int clipWidth = graphics.getClipWidth();
         int clipHeight = graphics.getClipHeight();
         if (this.popupOffset > -100.0F) {
            // Built once as an 80 by 6 strip of four 20-pixel gradients that run from the outer
            // colour to the middle colour and back, mirrored about the centre. It is then rotated
            // to the current angle.
            if (this.gaugeImage == null) {
               this.gaugeImage = Image.createImage(80, 6);
               Graphics gaugeGraphics;
               UiResources.drawGradient(gaugeGraphics = this.gaugeImage.getGraphics(), 0, 0, 20, 6, 13631488, 15790080, false);
               UiResources.drawGradient(gaugeGraphics, 20, 0, 20, 6, 15790080, 6472704, false);
               UiResources.drawGradient(gaugeGraphics, 40, 0, 20, 6, 6472704, 15790080, false);
               UiResources.drawGradient(gaugeGraphics, 60, 0, 20, 6, 15790080, 13631488, false);
               this.gaugeImage = UiResources.rotateImage(this.gaugeImage, GameSettings.getActiveRotationAngle());
            }

            // Centres the 80-pixel gauge along the long edge; for example, a 240-wide upright
            // screen gives (240 - 80) / 2 = 80.
            int gaugeStart = ((GameSettings.getActiveRotationIndex() == 0 ? UiResources.offsetX : UiResources.offsetY) - 80) / 2;
            graphics.setColor(0);
            if (GameSettings.getActiveRotationIndex() == 0) {
               graphics.drawRect(gaugeStart - 1, 5, 81, 7);
            } else if (GameSettings.getActiveRotationIndex() == 1) {
               graphics.drawRect(UiResources.offsetX - 5 - 6 - 2, gaugeStart - 1, 7, 81);
            } else if (GameSettings.getActiveRotationIndex() == 3) {
               graphics.drawRect(5, UiResources.offsetY - (gaugeStart + 80 + 1), 7, 81);
            }

            // Negative offsets fill from the centre toward the right in the upright layout, and
            // positive ones fill toward the left. For example, -0.5 gives a 20-pixel clip starting
            // at gaugeStart + 40. The image is then drawn whole, and only the clipped part
            // appears.
            if (!(Math.abs(this.popupOffset) < 0.001F)) {
               if (this.popupOffset < 0.0F) {
                  if (GameSettings.getActiveRotationIndex() == 0) {
                     graphics.setClip(gaugeStart + 40, 6, (int)(40.0F * -this.popupOffset), 6);
                  } else if (GameSettings.getActiveRotationIndex() == 1) {
                     graphics.setClip(UiResources.offsetX - 6 - 6, gaugeStart + 40, 6, (int)(40.0F * -this.popupOffset));
                  } else if (GameSettings.getActiveRotationIndex() == 3) {
                     graphics.setClip(6, UiResources.offsetY - (gaugeStart + 40 + (int)(40.0F * -this.popupOffset)), 6, (int)(40.0F * -this.popupOffset));
                  }
               } else {
                  int fillLength = (int)(40.0F * this.popupOffset);
                  if (GameSettings.getActiveRotationIndex() == 0) {
                     graphics.setClip(gaugeStart + 40 - fillLength, 6, fillLength, 6);
                  } else if (GameSettings.getActiveRotationIndex() == 1) {
                     graphics.setClip(UiResources.offsetX - 6 - 6, gaugeStart + 40 - fillLength, 6, fillLength);
                  } else if (GameSettings.getActiveRotationIndex() == 3) {
                     graphics.setClip(6, UiResources.offsetY - (gaugeStart + 40), 6, fillLength);
                  }
               }

               if (GameSettings.getActiveRotationIndex() == 0) {
                  graphics.drawImage(this.gaugeImage, gaugeStart, 6, 20);
               } else if (GameSettings.getActiveRotationIndex() == 1) {
                  graphics.drawImage(this.gaugeImage, UiResources.offsetX - 6, gaugeStart, 24);
               } else if (GameSettings.getActiveRotationIndex() == 3) {
                  graphics.drawImage(this.gaugeImage, 6, UiResources.offsetY - gaugeStart, 36);
               }

               // Resets to the full screen rather than to the saved clip. The saved clip is
               // applied again after paintCounters.
               graphics.setClip(0, 0, UiResources.offsetX, UiResources.offsetY);
            }
         }

         if (GameSettings.getAdsEnabled()) {
            if (GameSettings.getActiveRotationIndex() == 0) {
               // The highlight is drawn before the buttons so they sit on top of it. It is centred
               // on its button by offsetting by half the size difference between the two images.
               if (this.side == 0) {
                  graphics.drawImage(this.getTouchedImage(), 8 - (this.getTouchedImage().getWidth() - this.getLeftImage().getWidth()) / 2, (UiResources.offsetY - this.getTouchedImage().getHeight()) / 2, 20);
               } else if (this.side == 1) {
                  graphics.drawImage(this.getTouchedImage(), UiResources.offsetX - (8 - (this.getTouchedImage().getWidth() - this.getLeftImage().getWidth()) / 2), (UiResources.offsetY - this.getTouchedImage().getHeight()) / 2, 24);
               } else if (this.side == 2) {
                  graphics.drawImage(this.getTouchedImage(), (UiResources.offsetX - this.getTouchedImage().getWidth()) / 2, UiResources.offsetY - 40 - (this.getTouchedImage().getHeight() - this.getBpImage().getHeight()) / 2, 20);
               } else if (this.side == 3) {
                  graphics.drawImage(this.getTouchedImage(), UiResources.offsetX - this.getPauseImage().getWidth() - 6 - (this.getTouchedImage().getWidth() - this.getPauseImage().getWidth()) / 2, 6 - (this.getTouchedImage().getHeight() - this.getPauseImage().getHeight()) / 2, 20);
               }

               graphics.drawImage(this.getLeftImage(), 8, (UiResources.offsetY - this.getLeftImage().getHeight()) / 2, 20);
               graphics.drawImage(this.getRightImage(), UiResources.offsetX - 8, (UiResources.offsetY - this.getRightImage().getHeight()) / 2, 24);
               graphics.drawImage(this.getBpImage(), (UiResources.offsetX - this.getBpImage().getWidth()) / 2, UiResources.offsetY - 40, 20);
               graphics.drawImage(this.getPauseImage(), UiResources.offsetX - this.getPauseImage().getWidth() - 6, 6, 20);
            } else {
               if (this.side == 0) {
                  graphics.drawImage(this.getTouchedImage(), (UiResources.offsetX - this.getTouchedImage().getHeight()) / 2, 8 - (this.getTouchedImage().getWidth() - this.getLeftImage().getWidth()) / 2, 20);
               } else if (this.side == 1) {
                  graphics.drawImage(this.getTouchedImage(), (UiResources.offsetX - this.getTouchedImage().getHeight()) / 2, UiResources.offsetY - (8 - (this.getTouchedImage().getWidth() - this.getLeftImage().getWidth()) / 2), 36);
               } else if (this.side == 2) {
                  graphics.drawImage(this.getTouchedImage(), 40 + (this.getTouchedImage().getWidth() - this.getBpImage().getWidth()) / 2, (UiResources.offsetY - this.getTouchedImage().getHeight()) / 2, 24);
               } else if (this.side == 3) {
                  graphics.drawImage(this.getTouchedImage(), UiResources.offsetX - 6 + (this.getTouchedImage().getWidth() - this.getPauseImage().getWidth()) / 2, UiResources.offsetY - 6 + (this.getTouchedImage().getHeight() - this.getPauseImage().getHeight()) / 2, 40);
               }

               graphics.drawImage(this.getLeftImage(), (UiResources.offsetX - this.getLeftImage().getHeight()) / 2, 8, 20);
               graphics.drawImage(this.getRightImage(), (UiResources.offsetX - this.getRightImage().getHeight()) / 2, UiResources.offsetY - 8, 36);
               graphics.drawImage(this.getBpImage(), 40, (UiResources.offsetY - this.getBpImage().getHeight()) / 2, 24);
               graphics.drawImage(this.getPauseImage(), UiResources.offsetX - 6, UiResources.offsetY - 6, 40);
            }
         }

         // Order matters: values, the paintExtra hook and the counters draw first, then the clip
         // is restored before paintWarning and again after it, because both counter painters leave
         // narrowed clips behind.
         this.paintValues(graphics);
         this.paintExtra(graphics);
         this.paintCounters(graphics);
         graphics.setClip(clipX, clipY, clipWidth, clipHeight);
         this.paintWarning(graphics);
         graphics.setClip(clipX, clipY, clipWidth, clipHeight);
         if (GameSettings.difficulty == 2) {
            int barClipX = graphics.getClipX();
            int barClipY = graphics.getClipY();
            int barClipWidth = graphics.getClipWidth();
            int barClipHeight = graphics.getClipHeight();
            // the bar image is a strip of 9 frames; the level picks one
            if (GameSettings.getActiveRotationIndex() == 0) {
               // The clip is one frame wide and the strip is shifted left by level frames. For
               // example, a 180-wide strip has 20-pixel frames, so level 3 draws the image at barX
               // - 60 and frame 3 shows.
               graphics.setClip(this.barX, this.barY, this.barImage.getWidth() / 9, this.barImage.getHeight());
               graphics.drawImage(this.barImage, this.barX - this.level * this.barImage.getWidth() / 9, this.barY, 20);
               graphics.setClip(barClipX, barClipY, barClipWidth, barClipHeight);
               graphics.drawImage(this.knobImage, this.barX + 12, this.barY + 9, 20);
            } else if (GameSettings.getActiveRotationIndex() == 1) {
               graphics.setClip(this.barX - this.barImage.getWidth(), this.barY, this.barImage.getWidth(), this.barImage.getHeight() / 9);
               graphics.drawImage(this.barImage, this.barX, this.barY - this.level * this.barImage.getHeight() / 9, 24);
               graphics.setClip(barClipX, barClipY, barClipWidth, barClipHeight);
               graphics.drawImage(this.knobImage, this.barX - 9, this.barY + 12, 24);
            } else {
               graphics.setClip(this.barX, this.barY - this.barImage.getHeight() / 9, this.barImage.getWidth(), this.barImage.getHeight() / 9);
               graphics.drawImage(this.barImage, this.barX, this.barY + this.level * this.barImage.getHeight() / 9, 36);
               graphics.setClip(barClipX, barClipY, barClipWidth, barClipHeight);
               graphics.drawImage(this.knobImage, this.barX + 9, this.barY - 12, 36);
            }

            // The bonus number is right-aligned so that it ends one pixel before barX + 40 in the
            // upright layout.
            if (GameSettings.getActiveRotationIndex() == 0) {
               UiResources.symbolSprite.drawNumber(graphics, this.bonus, 40 + this.barX - UiResources.symbolSprite.numberWidth(this.bonus) - 1, this.barY + 12 - 1);
            } else if (GameSettings.getActiveRotationIndex() == 1) {
               UiResources.symbolSprite.drawNumber(graphics, this.bonus, -12 + this.barX - 1, this.barY + 40 - UiResources.symbolSprite.numberWidth(this.bonus) - 1);
            } else {
               UiResources.symbolSprite.drawNumber(graphics, this.bonus, 12 + this.barX - 1, this.barY - 40 + UiResources.symbolSprite.numberWidth(this.bonus) - 1);
            }
         }

         // minimap: a 32x32 window onto the frame image, centred on the first track where possible
         if (this.frameImage != null && GameSettings.difficulty == 2) {
            int mapWidth = this.frameImage.getWidth();
            int mapHeight = this.frameImage.getHeight();
            // The frame image has already been rotated, so in the rotated layouts its width and
            // height are swapped back to map terms.
            if (GameSettings.getActiveRotationIndex() != 0) {
               mapWidth = mapHeight;
               mapHeight = this.frameImage.getWidth();
            }

            // The first track's map pixel (3 pixels per unit) is subtracted from the map centre.
            // For example, on a 96-wide map a track at pixel 10 gives -(10 - 48) = 38.
            int scrollX = -((int)(3.0F * (this.tracks[0].getMotion().getPositionX() / Prop.unitHeight + 0.5F)) - mapWidth / 2);
            int scrollY = -((int)(3.0F * (this.tracks[0].getMotion().getPositionY() / Prop.unitHeight + 0.5F)) - mapHeight / 2);
            // Clamps the scroll so the 32-pixel window stays inside the map. Continuing the
            // example, 48 - 38 = 10 is under 16, so scrollX becomes 48 - 16 = 32; maps no wider
            // than 32 are not scrolled.
            if (mapWidth <= 32) {
               scrollX = 0;
            } else if (mapWidth / 2 - Math.abs(scrollX) < 16) {
               scrollX = (scrollX < 0 ? -1 : 1) * (mapWidth / 2 - 16);
            }

            if (mapHeight < 32) {
               scrollY = 0;
            } else if (mapHeight / 2 - Math.abs(scrollY) < 16) {
               scrollY = (scrollY < 0 ? -1 : 1) * (mapHeight / 2 - 16);
            }

            // Turns the scroll into an image offset. A scroll of 32 gives shift 0, showing the
            // map's left edge, and a centred track gives -32, showing pixels 32 to 63.
            int shiftX = scrollX - (mapWidth / 2 - 16);
            int shiftY = scrollY - (mapHeight / 2 - 16);
            if (GameSettings.getActiveRotationIndex() == 0) {
               graphics.setColor(5131854);
               graphics.fillRect(this.frameX - 1, this.frameY - 1, 34, 34);
               graphics.setColor(0);
               graphics.drawRect(this.frameX - 2, this.frameY - 2, 35, 35);
               graphics.setClip(this.frameX, this.frameY, 32, 32);
            } else if (GameSettings.getActiveRotationIndex() == 1) {
               graphics.setColor(5131854);
               graphics.fillRect(this.frameX - 1 - 32 + 1, this.frameY - 1, 34, 34);
               graphics.setColor(0);
               graphics.drawRect(this.frameX - 2 - 32 + 1, this.frameY - 2, 35, 35);
               graphics.setClip(this.frameX - 32, this.frameY, 32, 32);
               // In rotated layouts the shift vector is turned a quarter turn to match the rotated
               // image; index 1 and index 3 turn it in opposite directions.
               int swap = shiftX;
               shiftX = -shiftY;
               shiftY = swap;
            } else {
               graphics.setColor(5131854);
               graphics.fillRect(this.frameX - 1, this.frameY - 1 - 32 + 2, 34, 34);
               graphics.setColor(0);
               graphics.drawRect(this.frameX - 2, this.frameY - 2 - 32 + 2, 35, 35);
               graphics.setClip(this.frameX, this.frameY - 32, 32, 32);
               int swap = shiftX;
               shiftX = shiftY;
               shiftY = -swap;
            }

            // In index 1 the image is pulled left by its width, and in index 3 up by its height,
            // because frameX and frameY mark the far edge of the window in those layouts.
            graphics.drawImage(this.frameImage, this.frameX + shiftX - (GameSettings.getActiveRotationIndex() == 1 ? this.frameImage.getWidth() : 0), this.frameY + shiftY - (GameSettings.getActiveRotationIndex() == 3 ? this.frameImage.getHeight() : 0), 20);

            // Iterates from the last track down, so tracks[0] is drawn last and appears on top.
            for(int index = this.trackCount - 1; index >= 0; --index) {
               // Adding 0.5 places the marker at the middle of the unit cell before the value is
               // split into whole cells and a fraction.
               float posX = this.tracks[index].getMotion().getPositionX() / Prop.unitHeight + 0.5F;
               float posY = this.tracks[index].getMotion().getPositionY() / Prop.unitHeight + 0.5F;
               int cellX = (int)posX;
               int cellY = (int)posY;
               float fracX = posX - (float)cellX;
               float fracY = posY - (float)cellY;
               // In the upright formulas this increment is cancelled by the - 3, so a position of
               // 4.4 maps to 4 * 3 + (int)(0.4 * 3) = 13 pixels plus the shift.
               ++cellX;
               int baseX = this.frameX;
               int baseY = this.frameY;
               if (GameSettings.getActiveRotationIndex() == 1) {
                  baseY -= 2;
                  ++baseX;
               }

               if (GameSettings.getActiveRotationIndex() == 3) {
                  ++baseX;
                  baseY += 4;
               }

               // drawRect with size 2 outlines a 3 by 3 square, and the fillRect below sets its
               // centre pixel, so each vehicle shows as a bright dot inside a dark ring.
               graphics.setColor(this.trackColors[index * 2]);
               if (GameSettings.getActiveRotationIndex() == 0) {
                  graphics.drawRect(baseX + cellX * 3 + (int)(fracX * 3.0F) - 1 + shiftX - 3, baseY + cellY * 3 + (int)(fracY * 3.0F) - 1 + shiftY, 2, 2);
               } else if (GameSettings.getActiveRotationIndex() == 1) {
                  graphics.drawRect(baseX - (cellY * 3 + (int)(fracY * 3.0F) - 1) - 3 + shiftX - 1, baseY + (cellX * 3 + (int)(fracX * 3.0F) - 1) + shiftY - 1, 2, 2);
               } else {
                  graphics.drawRect(baseX + cellY * 3 + (int)(fracY * 3.0F) - 1 + shiftX - 1, baseY - (cellX * 3 + (int)(fracX * 3.0F) - 1) - 3 + shiftY - 1, 2, 2);
               }

               graphics.setColor(this.trackColors[index * 2 + 1]);
               if (GameSettings.getActiveRotationIndex() == 0) {
                  graphics.fillRect(baseX + cellX * 3 + (int)(fracX * 3.0F) + shiftX - 3, baseY + cellY * 3 + (int)(fracY * 3.0F) + shiftY, 1, 1);
               } else if (GameSettings.getActiveRotationIndex() == 1) {
                  graphics.fillRect(baseX - (cellY * 3 + (int)(fracY * 3.0F)) - 1 + shiftX - 1, baseY + (cellX * 3 + (int)(fracX * 3.0F)) + shiftY - 1, 1, 1);
               } else {
                  graphics.fillRect(baseX + cellY * 3 + (int)(fracY * 3.0F) + shiftX - 1, baseY - (cellX * 3 + (int)(fracX * 3.0F)) - 1 + shiftY - 1, 1, 1);
               }
            }

            graphics.setClip(0, 0, UiResources.offsetX, UiResources.offsetY);
         }

         this.paintPopup(graphics);
         // The message and its trailing key glyph are centred together using messageBoxWidth, and
         // they show until tick drives messageTimer to zero.
         if (this.messageTimer > 0.0F) {
            if (GameSettings.getActiveRotationIndex() == 0) {
               UiResources.font2.drawString(graphics, this.message, (graphics.getClipWidth() - this.messageBoxWidth) / 2, 11);
               UiResources.font2.drawBytes(graphics, UiResources.getKeyGlyph(198), (graphics.getClipWidth() - this.messageBoxWidth) / 2 + this.messageWidth, 11);
            } else if (GameSettings.getActiveRotationIndex() == 1) {
               UiResources.baseFont.drawString(graphics, this.message, graphics.getClipWidth() - 11, (graphics.getClipHeight() - this.messageBoxWidth) / 2);
               UiResources.baseFont.drawBytes(graphics, UiResources.getKeyGlyph(198), graphics.getClipWidth() - 11, (graphics.getClipHeight() - this.messageBoxWidth) / 2 + this.messageWidth);
            } else if (GameSettings.getActiveRotationIndex() == 3) {
               UiResources.baseFont.drawString(graphics, this.message, 11, graphics.getClipHeight() - (graphics.getClipHeight() - this.messageBoxWidth) / 2);
               UiResources.baseFont.drawBytes(graphics, UiResources.getKeyGlyph(198), 11, graphics.getClipHeight() - ((graphics.getClipHeight() - this.messageBoxWidth) / 2 + this.messageWidth));
            }
         }

      }
   }

   private Image getTouchedImage() {
      if (this.touchedImage == null) {
         try {
            this.touchedImage = Image.createImage(ResourceArchive.open("/images/touched.png"));
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      return this.touchedImage;
   }

   public final void setRightCount(int value) {
      this.rightCount = value;
   }

   public final void setRightTotal(int value) {
      this.rightTotal = value;
   }

   public final void setScoreMargin(int value) {
      this.maxCount = value;
   }

   protected void paintExtra(Graphics graphics) {
   }

   /**
    * A space is appended before measuring. messageWidth marks where the key glyph starts and
    * messageBoxWidth spans both, and both are measured with font2. The message then shows for 2.0
    * units of tick time.
    */
   public final void showMessage(String text) {
      this.message = text + " ";
      this.messageWidth = UiResources.font2.stringWidth(this.message);
      this.messageBoxWidth = this.messageWidth + UiResources.font2.textWidth(UiResources.getKeyGlyph(198));
      this.messageTimer = 2.0F;
   }

   // adaptive arithmetic coder over bytes with a 23-bit range and an end-of-stream symbol
   public static byte[] compress(byte[] data) {
      // The model has 257 symbols: bytes 0 to 255, plus 256 as the end-of-stream marker. Each
      // starts at count 1 so every symbol always has a non-empty slot, and decompress must start
      // from the same table.
      BitWriter writer = new BitWriter();
      int low = 0;
      // high = 2^23 - 1. Below, 4194304 is half the range, 2097152 a quarter and 6291456 three
      // quarters.
      int high = 8388607;
      // Counts underflow bits still owed. Each is written later as the opposite of the next bit
      // that gets decided.
      int pending = 0;
      int symbol = 0;
      int[] frequencies = new int[257];

      for(int k = 0; k < 257; ++k) {
         frequencies[k] = 1;
      }

      int total = 257;

      try {
         // Runs one iteration past the data to code the end symbol.
         for(int pos = 0; pos < data.length + 1; ++pos) {
            int rangeStart;
            int rangeEnd;
            if (pos == data.length) {
               // The end symbol takes the last slot of the cumulative table with width 1, because
               // the loop only ever increments counts 0 to 255.
               rangeStart = total - 1;
               rangeEnd = total;
            } else {
               symbol = data[pos] & 255;
               rangeStart = 0;

               // Sums the counts of all smaller byte values, a linear scan of up to 255 entries
               // for each byte.
               for(int k = 0; k < symbol; ++k) {
                  rangeStart += frequencies[k];
               }

               rangeEnd = rangeStart + frequencies[symbol];
            }

            // Example for a first byte of 65: step = 8388608 / 257 = 32640, so high = 32640 * 66 -
            // 1 = 2154239 and low = 32640 * 65 = 2121600. The step stays at least 1 only while
            // total stays below the range, which the quarter-range floor after renormalisation
            // bounds at about two million.
            int step = (high - low + 1) / total;
            high = low + step * rangeEnd - 1;
            low += step * rangeStart;

            // While both ends share their top bit, that bit is settled: it is written, followed by
            // any pending opposite bits, and both ends are doubled. In the example, high is under
            // half, so a 0 is written first.
            while(high < 4194304 || low >= 4194304) {
               if (high < 4194304) {
                  writer.writeBit((byte)0);
                  low <<= 1;
                  high = (high << 1) + 1;

                  for(; pending > 0; --pending) {
                     writer.writeBit((byte)1);
                  }
               } else if (low >= 4194304) {
                  writer.writeBit((byte)1);
                  low = low - 4194304 << 1;
                  high = (high - 4194304 << 1) + 1;

                  for(; pending > 0; --pending) {
                     writer.writeBit((byte)0);
                  }
               }
            }

            // When the interval straddles the middle but lies inside the centre half, it is
            // expanded about the centre and the undecided bit is counted in pending.
            while(2097152 <= low && high < 6291456) {
               ++pending;
               low = low - 2097152 << 1;
               high = (high - 2097152 << 1) + 1;
            }

            // On the end-of-stream pass, symbol still holds the previous byte, or 0 for empty
            // input. This update then has no effect on the output because the loop ends.
            ++frequencies[symbol];
            ++total;
         }

         // If low is under a quarter, a 0 and then pending + 1 ones mark a point inside the final
         // interval. Otherwise a single 1 is written.
         if (low < 2097152) {
            writer.writeBit((byte)0);

            for(int k = 0; k < pending + 1; ++k) {
               writer.writeBit((byte)1);
            }
         } else {
            writer.writeBit((byte)1);
         }

         // Pads with zero bits until the writer's bitCount returns to zero.
         while(writer.bitCount != 0) {
            writer.writeBit((byte)0);
         }

         writer.out.flush();
      } catch (IOException e) {
         // An IOException from the writer's stream makes the whole result null rather than a
         // partial array.
         return null;
      }

      return writer.toByteArray();
   }

   /**
    * Mirrors compress step by step with the same model and thresholds. A null or empty input
    * returns an empty array. Output stops at the decoded end symbol.
    */
   public static byte[] decompress(byte[] data) {
      if (data != null && data.length != 0) {
         ByteArrayOutputStream output = new ByteArrayOutputStream();
         int[] frequencies = new int[257];

         for(int k = 0; k < 257; ++k) {
            frequencies[k] = 1;
         }

         int total = 257;
         int low = 0;
         int high = 8388607;
         int code = 0;
         BitReader reader = new BitReader(data);

         // Fills code with the first 23 bits, the same width as the range.
         for(int k = 0; k < 23; ++k) {
            code = code * 2 + reader.readBit();
         }

         while(true) {
            int step = (high - low + 1) / total;
            // target is the scaled count where code falls. The scan below finds the symbol whose
            // cumulative slot [rangeStart, rangeStart + count) contains it.
            int target = (code - low) / step;
            int rangeStart = 0;
            int symbol = 0;

            while(symbol < 256 && rangeStart + frequencies[symbol] <= target) {
               rangeStart += frequencies[symbol];
               ++symbol;
            }

            // The scan stops at 256 without testing its count, so reaching 256 means target lies
            // in the last slot, the end symbol.
            if (symbol == 256) {
               return output.toByteArray();
            }

            output.write(symbol);
            high = low + step * (rangeStart + frequencies[symbol]) - 1;
            low += step * rangeStart;

            // Applies the same shifts as the encoder to low and high, and each shift pulls one new
            // bit into the bottom of code so the three stay aligned.
            while(high < 4194304 || low >= 4194304) {
               if (high < 4194304) {
                  low <<= 1;
                  high = (high << 1) + 1;
                  code *= 2;
               } else if (low >= 4194304) {
                  low = 2 * (low - 4194304);
                  high = 2 * (high - 4194304) + 1;
                  code = 2 * (code - 4194304);
               }

               code += reader.readBit();
            }

            // Matches the encoder's pending case. code is moved about the centre together with low
            // and high.
            while(2097152 <= low && high < 6291456) {
               low = 2 * (low - 2097152);
               high = 2 * (high - 2097152) + 1;
               code = 2 * (code - 2097152) + reader.readBit();
            }

            // The same update the encoder makes after each byte, which keeps both models in step.
            ++frequencies[symbol];
            ++total;
         }
      } else {
         return new byte[0];
      }
   }

   /**
    * Sets every field explicitly, loads the five required images, and runs layout.
    */
   public GameHud(int width, int height) {
      this.screenWidth = 0;
      this.screenHeight = 0;
      this.firstValue = 0;
      this.secondValue = 0;
      this.bonus = 0;
      this.blinking = false;
      this.speedFactor = 2;
      this.warningImage = null;
      this.sideImageA = null;
      this.barImage = null;
      this.knobImage = null;
      this.arrowImage = null;
      this.originX = 0;
      this.originY = 0;
      this.barX = 0;
      this.barY = 0;
      this.leftX = 0;
      this.leftY = 0;
      this.rightX = 0;
      this.rightY = 0;
      this.frameX = 0;
      this.frameY = 0;
      this.level = 0;
      int[][] curveOffsets = new int[][]{{0, 17}, {4, 9}, {11, 3}, {20, 0}, {32, 0}, {41, 3}, {48, 9}, {52, 17}};
      this.frameImage = null;
      this.tracks = null;
      this.trackColors = null;
      this.trackCount = 0;
      this.leftCount = 0;
      this.rightCount = 0;
      this.countdownStep = 5;
      this.rightTotal = 0;
      this.lastRotation = 0;
      this.popupOffset = -100.0F;
      this.gaugeImage = null;
      this.maxCount = 0;
      this.time = 0;
      this.popupValue = 0;
      this.popupTimer = 0.0F;
      this.count = 0;
      this.message = "";
      this.messageTimer = 0.0F;
      this.messageWidth = 0;
      this.messageBoxWidth = 0;
      this.leftImage = null;
      this.rightImage = null;
      this.touchedImage = null;
      this.bpImage = null;
      this.pauseImage = null;
      this.side = -1;
      this.screenWidth = width;
      this.screenHeight = height;

      // If one of the required images fails to load, the ones after it stay null. The exception is
      // swallowed.
      try {
         this.warningImage = Image.createImage(ResourceArchive.open("/images/ww.png"));
         this.sideImageA = Image.createImage(ResourceArchive.open("/images/f.png"));
         this.barImage = Image.createImage(ResourceArchive.open("/images/v.png"));
         this.knobImage = Image.createImage(ResourceArchive.open("/images/s.png"));
         this.arrowImage = Image.createImage(ResourceArchive.open("/images/l.png"));
         // With ads enabled, the touch-button images are loaded now rather than on first paint.
         if (GameSettings.getAdsEnabled()) {
            this.getLeftImage();
            this.getRightImage();
            this.getBpImage();
            this.getPauseImage();
            this.getTouchedImage();
         }
      } catch (Exception e) {
      }

      // layout replaces the width and height passed in with UiResources.offsetX and offsetY.
      this.layout();
   }

   /**
    * Loads nothing and does not call layout. All fields keep Java defaults, so countdownStep is 0
    * rather than 5 and side is 0 rather than -1.
    */
   public GameHud() {
   }
}
