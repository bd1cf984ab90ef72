/*
 * Runs a race against a target time. It reads track settings and a target value from a level file
 * and scales the target by the hint level. Once a finished lap shows a result time at or under the
 * target, it retires the player car. The target also feeds the HUD, the info panel and the
 * standings bars, which compare the target, the result time and a record-capped time.
 * loadLevelData must run before buildHud or any drawing, since those read target, lapsRead and
 * environment.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ResultScreen extends GameDialog {
   protected int target;
   protected int lapsChecked = 0;

   public ResultScreen() {
      this.titleTextId = 93;
      // Both constructors clear the static Vehicle.hardMode flag, so it is off whenever this mode
      // is created.
      Vehicle.hardMode = false;
   }

   public ResultScreen(MainCanvas canvas) {
      super(canvas);
      this.introDuration = 39;
      Vehicle.hardMode = false;
   }

   public void loadLevelData() throws IOException {
      InputStream stream = ResourceArchive.open(this.levelFile);
      // After skipping to dataOffset, the fields are read in a fixed order: environment, reversed
      // flag, laps, car index, then the target.
      stream.skip(this.dataOffset);
      this.environment = StreamReader.readUnsignedByte(stream);
      this.reversedTrack = StreamReader.readUnsignedByte(stream) > 0;
      this.lapsRead = StreamReader.readUnsignedByte(stream);
      // More than one lap sets a flying start; the branch for index 50 and up clears it again.
      if(this.lapsRead > 1) {
         this.flyingStart = true;
      }

      // -10 means no car was chosen, so the file's car byte is used; otherwise the byte is still
      // read so the stream stays aligned for the target.
      if(this.selectedCarIndex == -10) {
         this.selectedCarIndex = StreamReader.readUnsignedByte(stream);
      } else {
         StreamReader.readUnsignedByte(stream);
      }

      float factor = 1.0F;
      // Levels from 50 on adjust the stored target directly; earlier ones round it to whole thousands.
      if(this.selectedCarIndex >= 50) {
         this.target = StreamReader.readInt(stream);
         if(GameSettings.getHintLevel() == 0) {
            // Hint level 0 loosens the target: 10000 / 0.8 gives 12500, which is under 15000 and
            // becomes 15500, while 12000 gives exactly 15000 and gets no bonus.
            this.target = (int)(this.target / 0.8F);
            if(this.target < 15000) {
               this.target += 3000;
            }
         }

         if(GameSettings.getHintLevel() == 2) {
            // Hint level 2: 12000 / 0.85 truncates to 14117, plus 5000 is 19117, which is under
            // 20000 and so becomes 22117.
            this.target = (int)(this.target / 0.85F) + 5000;
            if(this.target < 20000) {
               this.target += 3000;
            }
         }

         this.flyingStart = false;
      } else {
         if(GameSettings.getHintLevel() == 0) {
            factor = 0.85F;
         }

         if(GameSettings.getHintLevel() == 2) {
            factor = 0.6F;
         }

         // With a stored 25300 and hint level 2: 25300 / 0.6 is about 42166.7, divided by 1000 and
         // truncated gives 42, times 1000 gives 42000. Other hint levels keep factor 1.
         this.target = (int)(StreamReader.readInt(stream) / factor / 1000.0F) * 1000;
      }

      // lapsChecked restarts at 0, so a reload does not carry an old lap count into checkBest.
      this.opponentCount = 0;
      this.lapsChecked = 0;
      stream.close();
   }

   protected final void buildHud() {
      this.hud = new HudLayer(this.owner.getWidth(), this.owner.getHeight());
      this.hud.setMinimap(this.track.buildMinimap());

      for(int index = 0; index < this.getRacerCount(); ++index) {
         this.hud.addCar(this.carSet.getCar(index));
      }

      this.hud.setRightCount(0);
      this.hud.setRightTotal(this.getLapCount());
      this.hud.setCountdownStep((byte)0);
      // The HUD's second value shows the target, and onDrawOverlay sets the same value again.
      this.hud.setSecondValue(this.target);
   }

   public final void drawResultPanel(Graphics g, Image image) {
      int panelHeight;
      // The panel height is the image height plus 19, but never less than 115; the panel is 228
      // wide and centred in the clip.
      if((panelHeight = 14 + image.getHeight() + 5) < 115) {
         panelHeight = 115;
      }

      int left = (g.getClipWidth() - 228) / 2;
      int y = (g.getClipHeight() - panelHeight) / 2;
      g.setColor(0);
      // A black rectangle offset by 2 pixels is drawn first as a shadow under the light panel and
      // its 20-pixel title strip.
      g.fillRect(left + 2, y + 2, 228, panelHeight);
      g.setColor(14540253);
      g.fillRect(left, y, 228, panelHeight);
      g.setColor(4473924);
      g.fillRect(left, y, 228, 20);
      y += 3;
      byte[] title = UiResources.getKeyGlyph(this.titleTextId);
      // The title width is measured with compactFont2 but drawn in compactLightFont2,
      // right-aligned 5 pixels from the panel edge.
      UiResources.compactLightFont2.drawBytes(g, title, left + 228 - UiResources.compactFont2.textWidth(title) - 5, y - 1);
      g.drawImage(image, left + 228 - image.getWidth() - 3 - 5, y + 25, 20);
      y += 21;
      int textX = left + 10;
      byte[] scoreLabel = UiResources.getKeyGlyph(58);
      // Every value column starts at this label's width plus 10, so all rows line up on it.
      int labelWidth = UiResources.compactFont2.textWidth(scoreLabel);
      int scoreWidth = UiResources.compactFont2.numberWidth(this.trackLength) + 1;
      UiResources.compactFont2.drawBytes(g, scoreLabel, textX, y);
      UiResources.compactFont2.drawNumber(g, this.trackLength, textX + labelWidth + 10, y);
      UiResources.compactFont2.drawBytes(g, UiResources.getKeyGlyph(59), textX + labelWidth + scoreWidth + 10, y);
      y += UiResources.compactFont2.currentRowHeight() + 5;
      byte[] carsLabel = UiResources.getKeyGlyph(57);
      UiResources.compactFont2.drawBytes(g, carsLabel, textX, y);
      UiResources.compactFont2.drawNumber(g, this.lapsRead, textX + labelWidth + 10, y);
      y += UiResources.compactFont2.currentRowHeight() + 5;
      byte[] trackLabel = UiResources.getKeyGlyph(165);
      UiResources.compactFont2.drawBytes(g, trackLabel, textX, y);
      UiResources.compactFont2.drawBytes(g, UiResources.getKeyGlyph(76 + this.environment), textX + labelWidth + 10, y);
      y += UiResources.compactFont2.currentRowHeight() + 5;
      byte[] targetLabel = UiResources.getKeyGlyph(94);
      UiResources.compactFont2.drawBytes(g, targetLabel, textX, y);
      // The target is shown divided by 1000 and truncated, so 42000 shows as 42, with text 195
      // placed 3 pixels after the number.
      int targetWidth = UiResources.compactFont2.numberWidth(this.target / 1000) + 3;
      UiResources.compactFont2.drawNumber(g, this.target / 1000, textX + labelWidth + 10, y);
      UiResources.compactFont2.drawBytes(g, UiResources.getKeyGlyph(195), textX + labelWidth + targetWidth + 10, y);
   }

   public final void drawStandings(Graphics g) {
      // The bar height is 15 per 196 pixels of the vertical screen extent, using the width when
      // rotated, and is capped at 20; a 320-high clip gives 24, which is capped to 20.
      int barHeight = 15 * g.getClipHeight() / 196;
      if(GameSettings.getRotationIndex() != 0) {
         barHeight = 15 * g.getClipWidth() / 196;
      }

      if(barHeight > 20) {
         barHeight = 20;
      }

      int top;
      // The gap is the space left after four double-height bars, minus hudMargin in rotation 0,
      // divided by 7 and capped at 30.
      if((top = (GameSettings.getRotationIndex() == 0 ? g.getClipHeight() - (barHeight * 4 << 1) - this.hudMargin : g.getClipWidth() - (barHeight * 4 << 1)) / 7) > 30) {
         top = 30;
      }

      // Each row spans a two-part bar plus one gap, and row n starts at top plus n times this.
      int rowHeight = barHeight * 2 + top;
      if(GameSettings.getRotationIndex() % 2 == 1 && (this.carPreviewBuffer == null || this.carPreviewBuffer.getWidth() < UiResources.offsetX - 20)) {
         this.carPreviewBuffer = Image.createImage(g.getClipWidth() - 20, barHeight * 2);
      }

      // carPreview caches the bar background: a gradient with the lower half filled flat, plus a
      // border. It is rebuilt only when missing or when the clip width no longer matches.
      if(this.carPreview == null || this.carPreview.getWidth() != g.getClipWidth() - 20) {
         this.carPreview = Image.createImage(g.getClipWidth() - 20, barHeight * 2);
         Graphics barGraphics;
         UiResources.drawGradient(barGraphics = this.carPreview.getGraphics(), 0, 0, g.getClipWidth() - 20, barHeight << 1, 5592405, 10066329, true);
         barGraphics.setColor(10066329);
         barGraphics.fillRect(0, barHeight, g.getClipWidth() - 20 - 1, barHeight);
         barGraphics.setColor(7829367);
         barGraphics.drawRect(0, 0, g.getClipWidth() - 20 - 1, (barHeight << 1) - 1);
      }

      g.setColor(7829367);
      this.drawBackdrop(g);
      if(GameSettings.getRotationIndex() == 0) {
         // Rows 1 to 3 show the target, the result time, and the result time capped by lapRecord.
         this.drawBar(g, 1, 94, this.target, 10, top, barHeight, rowHeight);
         this.drawBar(g, 2, 95, this.getResultTime(), 10, top, barHeight, rowHeight);
         int shown = this.getResultTime();
         // A nonzero lapRecord lower than the result replaces it in the third bar.
         if(this.lapRecord != 0 && shown > this.lapRecord) {
            shown = this.lapRecord;
         }

         this.drawBar(g, 3, 96, shown, 10, top, barHeight, rowHeight);
         return;
      }

      // Rotated layouts draw each bar into a buffer and blit it turned.
      Graphics bufferGraphics = this.carPreviewBuffer.getGraphics();
      this.drawBar(bufferGraphics, 0, 94, this.target, 0, 0, barHeight, rowHeight);
      // Transform 5 is Sprite.TRANS_ROT90. Each bar lands one rowHeight further left per row and
      // is centred vertically.
      g.drawRegion(this.carPreviewBuffer, 0, 0, this.carPreviewBuffer.getWidth(), this.carPreviewBuffer.getHeight(), 5, g.getClipWidth() - (top + rowHeight) - this.carPreviewBuffer.getHeight(), (g.getClipHeight() - this.carPreviewBuffer.getWidth()) / 2, 20);
      // One buffer is reused for every bar, so each blit must happen before the next drawBar
      // overwrites it.
      this.drawBar(bufferGraphics, 0, 95, this.getResultTime(), 0, 0, barHeight, rowHeight);
      g.drawRegion(this.carPreviewBuffer, 0, 0, this.carPreviewBuffer.getWidth(), this.carPreviewBuffer.getHeight(), 5, g.getClipWidth() - (top + (rowHeight << 1)) - this.carPreviewBuffer.getHeight(), (g.getClipHeight() - this.carPreviewBuffer.getWidth()) / 2, 20);
      int shown = this.getResultTime();
      if(this.lapRecord != 0 && shown > this.lapRecord) {
         shown = this.lapRecord;
      }

      this.drawBar(bufferGraphics, 0, 96, shown, 0, 0, barHeight, rowHeight);
      g.drawRegion(this.carPreviewBuffer, 0, 0, this.carPreviewBuffer.getWidth(), this.carPreviewBuffer.getHeight(), 5, g.getClipWidth() - (top + rowHeight * 3) - this.carPreviewBuffer.getHeight(), (g.getClipHeight() - this.carPreviewBuffer.getWidth()) / 2, 20);
   }

   private void drawBar(Graphics g, int row, int labelId, int value, int x, int top, int barHeight, int rowHeight) {
      int rowY = top + rowHeight * row;
      // Even rows slide left and odd rows slide right by slideOffset, so neighbouring bars move in
      // opposite directions.
      int slide = (int)(row % 2 == 0 ? -this.slideOffset : this.slideOffset);
      g.drawImage(this.carPreview, x, rowY, 20);
      int labelY = row * rowHeight + top + (barHeight - 7) / 2;
      byte[] label = UiResources.getKeyGlyph(labelId);
      // Label and value are right-aligned 6 pixels in from the edge past x. The label sits in the
      // top half and the clock in the bottom half, each centred for 7-pixel-high text.
      UiResources.baseFont.drawBytes(g, label, g.getClipWidth() - x - 6 - UiResources.baseFont.textWidth(label) + slide, labelY);
      int valueY = row * rowHeight + top + barHeight + (barHeight - 7) / 2;
      UiResources.baseFont.drawClock(g, (long)value, g.getClipWidth() - x - 6 - UiResources.baseFont.clockWidth((long)value) + slide, valueY);
   }

   public final boolean hasWon() {
      // A time equal to the target counts as a win.
      return this.getResultTime() <= this.target;
   }

   protected final void onDrawOverlay() {
      this.hud.setSecondValue(this.target);
   }

   public final void updateCars(float delta) {
      super.updateCars(delta);
      this.checkBest();
   }

   protected void checkBest() {
      // Acts only when the player car's lap count passes the last checked one. A win retires the
      // car; otherwise the new count is stored, so the check waits for the next lap.
      if(this.carSet.getCar(0).getLapCount() > this.lapsChecked) {
         if(this.hasWon()) {
            this.carSet.getCar(0).retire();
         } else {
            this.lapsChecked = this.carSet.getCar(0).getLapCount();
         }
      }

   }

   public int getResultTime() {
      int value;
      // Falls back to the base class's player race time while the result time is still 0.
      return (value = super.getResultTime()) == 0?super.getPlayerRaceTime():value;
   }

   public final int getPlayerRaceTime() {
      // This mode reports 0 for the player race time and for a new record.
      return 0;
   }

   public final int newRaceRecord(int time) {
      return 0;
   }
}
