/*
 * Loads a level header and scales the speed-trap target by the hint level. updateCars adds one
 * trap per new checkpoint crossing, and hasWon compares the total with the target. The results are
 * drawn as three sliding bars over a background image that is built once and cached in carPreview.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Race mode 5, speed traps: each checkpoint the player crosses adds the car's speed (the HUD speed number)
// to the score; the stage is won when the score reaches the target. The online tour of kind 2 (MenuScreen2)
// races by the same rule and keeps the score.
public class Screen extends GameDialog {
   /**
    * Target score from the level data after scaling by the hint-level factor.
    */
   protected int target = 0;
   private int trapScore = 0;
   private int bestTrap = 0;
   // race time of the last trap counted: a frame the race skips still reports the crossing before it
   private int trapTime = -1;

   public Screen() {
      this.titleTextId = 207;
      Vehicle.hardMode = false;
   }

   public Screen(MainCanvas canvas) {
      super(canvas);
      Vehicle.hardMode = false;
   }

   public void loadLevelData() throws IOException {
      InputStream stream = ResourceArchive.open(this.levelFile);
      // After dataOffset the header is read as environment, reversed flag, laps, car byte and then
      // the int target.
      stream.skip(this.dataOffset);
      this.environment = StreamReader.readUnsignedByte(stream);
      this.reversedTrack = StreamReader.readUnsignedByte(stream) > 0;
      this.lapsRead = StreamReader.readUnsignedByte(stream);
      // -10 means no car is chosen yet, so the level's car is used; otherwise the byte is read
      // anyway so that the target still lines up.
      if(this.selectedCarIndex == -10) {
         this.selectedCarIndex = StreamReader.readUnsignedByte(stream);
      } else {
         StreamReader.readUnsignedByte(stream);
      }

      // Hint level 0 gives 0.85, 2 gives 0.6, and any other level gives 1.0; for example, a level
      // target of 20000 becomes 12000 at hint level 2.
      float factor = 1.0F;
      if(GameSettings.getHintLevel() == 0) {
         factor = 0.85F;
      }

      if(GameSettings.getHintLevel() == 2) {
         factor = 0.6F;
      }

      this.target = (int)(StreamReader.readInt(stream) * factor);
      this.opponentCount = 0;
      stream.close();
   }

   protected void buildHud() {
      this.hud = new SideIndicator(this.owner.getWidth(), this.owner.getHeight());
      this.hud.setMinimap(this.track.buildMinimap());

      for(int index = 0; index < this.getRacerCount(); ++index) {
         this.hud.addCar(this.carSet.getCar(index));
      }

      this.hud.setRightCount(0);
      this.hud.setRightTotal(this.getLapCount());
      this.hud.setCountdownStep((byte)0);
      this.hud.setSecondValue(this.raceRecord);
   }

   public void updateCars(float delta) {
      super.updateCars(delta);
      Vehicle car = this.carSet.getCar(0);
      // A retired car scores nothing, and the same checkpoint time is never counted twice.
      if(car.crossedCheckpoint() && !car.isRetired() && car.getCheckpointTime() != this.trapTime) {
         this.trapTime = car.getCheckpointTime();
         // The speed is scaled by 100 and truncated: 1.234 scores 123.
         int speed = (int)(100.0F * car.getMotion().getSpeed());
         this.trapScore += speed;
         if(speed > this.bestTrap) {
            this.bestTrap = speed;
         }
      }
   }

   protected int getHudValue() {
      return this.trapScore;
   }

   protected void onDrawOverlay() {
      // Negative while the score is below the target.
      this.hud.setScoreMargin(this.trapScore - this.target);
   }

   public final int getFirstValue() {
      return this.trapScore;
   }

   public final int getSecondValue() {
      return this.bestTrap;
   }

   public boolean hasWon() {
      return this.trapScore >= this.target;
   }

   public int newRaceRecord(int score) {
      return this.trapScore > score ? this.trapScore : score;
   }

   public void drawStandings(Graphics g) {
      this.drawStandings(g, 94, this.target);
   }

   // the three result bars: the first (the target here, the tour's score in MenuScreen2), the score and the best trap
   protected final void drawStandings(Graphics g, int firstLabel, int firstValue) {
      // Bars are 15/196 of the clip height, capped at 20: a height of 196 gives 15, and 320 gives
      // 24, which is capped to 20.
      int barHeight = g.getClipHeight() * 15 / 196;
      if(barHeight > 20) {
         barHeight = 20;
      }

      int top;
      // The gap is the space left after eight bar heights, divided by 7 and capped at 30; for
      // example, height 196, bar 15 and hudMargin 6 give (196-120-6)/7 = 10.
      if((top = (GameSettings.getActiveRotationIndex() == 0 ? g.getClipHeight() - (barHeight * 4 << 1) - this.hudMargin : g.getClipWidth() - (barHeight * 4 << 1)) / 7) > 30) {
         top = 30;
      }

      int rowHeight = barHeight * 2 + top;
      // Built even in rotated views, which then return without drawing; the width is the clip
      // width minus 20, so drawing at x = 10 centres it.
      if(this.carPreview == null) {
         this.carPreview = Image.createImage(g.getClipWidth() - 20, barHeight * 2);
         Graphics barGraphics;
         UiResources.drawGradient(barGraphics = this.carPreview.getGraphics(), 0, 0, g.getClipWidth() - 20, barHeight << 1, 5592405, 10066329, true);
         barGraphics.setColor(10066329);
         barGraphics.fillRect(0, barHeight, g.getClipWidth() - 20 - 1, barHeight);
         barGraphics.setColor(7829367);
         barGraphics.drawRect(0, 0, g.getClipWidth() - 20 - 1, (barHeight << 1) - 1);
      }

      if(GameSettings.getActiveRotationIndex() != 0) {
         return;
      }

      g.setColor(7829367);
      this.drawBar(g, 0, firstLabel, firstValue, 10, top, barHeight, rowHeight);
      this.drawBar(g, 1, 172, this.getFirstValue(), 10, top, barHeight, rowHeight);
      this.drawBar(g, 2, 68, this.getSecondValue(), 10, top, barHeight, rowHeight);
   }

   protected final void drawBar(Graphics g, int row, int labelId, int value, int x, int top, int barHeight, int rowHeight) {
      int rowY = top + rowHeight * row;
      // Even rows slide against slideOffset and odd rows with it.
      int slide = (int)(row % 2 == 0 ? -this.slideOffset : this.slideOffset);
      // The anchor 20 is TOP | LEFT.
      g.drawImage(this.carPreview, x, rowY, 20);
      // Both texts are right-aligned 6 px inside the bar and centred as 7 px text; the label goes
      // in the upper half and the value in the lower half.
      int labelY = row * rowHeight + top + (barHeight - 7) / 2;
      byte[] label = UiResources.getKeyGlyph(labelId);
      UiResources.baseFont.drawBytes(g, label, g.getClipWidth() - x - 6 - UiResources.baseFont.textWidth(label) + slide, labelY);
      int valueY = row * rowHeight + top + barHeight + (barHeight - 7) / 2;
      UiResources.baseFont.drawNumber(g, value, g.getClipWidth() - x - 6 - UiResources.baseFont.numberWidth(value) + slide, valueY);
   }
}
