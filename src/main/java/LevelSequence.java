/*
 * Runs an elimination race in which the last car through each lap drops out. loadLevelData reads
 * the environment, track direction, player car, AI level and opponent count from a resource at
 * dataOffset, then draws distinct random opponent ids. updateCars counts completions per lap index
 * and, at each lap's threshold, retires the cars that are still behind, moves them to the back of
 * finishOrder and lowers the HUD counter. The static counts and remaining are shared by every
 * instance and rebuilt by loadLevelData, so it must run before updateCars. drawTimeRow shows each
 * row's gap to the leader, or a glyph for retired cars.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class LevelSequence extends GameDialog {
   /**
    * Starts at opponentCount + 1, the opponents plus the player, and drops by one for each retired
    * car.
    */
   private static int remaining = 0;
   /**
    * counts[L] is how many cars have reported completing lap index L; it has one entry per
    * opponent.
    */
   private static int[] counts = null;

   public LevelSequence() {
      this.titleTextId = 61;
      Vehicle.hardMode = false;
   }

   public LevelSequence(MainCanvas parent) {
      super(parent);
      Vehicle.hardMode = false;
   }

   @Override // GameDialog
   public final void loadLevelData() throws IOException {
      InputStream in = ResourceArchive.open(this.levelFile);
      in.skip(this.dataOffset);
      this.environment = StreamReader.readUnsignedByte(in);
      this.reversedTrack = StreamReader.readUnsignedByte(in) > 0;
      // The value -10 means the car comes from the data; otherwise the stored byte is skipped.
      if (this.selectedCarIndex == -10) {
         this.selectedCarIndex = StreamReader.readUnsignedByte(in);
      } else {
         // The byte must still be consumed so that aiLevel and opponentCount are read from the
         // right offsets.
         StreamReader.readUnsignedByte(in);
      }
      this.aiLevel = StreamReader.readUnsignedByte(in);
      this.opponentCount = StreamReader.readUnsignedByte(in);
      this.opponentIds = new int[this.opponentCount];
      // pick random levels that are neither excluded nor already in the sequence
      for (int i = 0; i < this.opponentCount; i++) {
         boolean unique;
         do {
            unique = true;
            int gap = this.aiLevel;
            // Worked range: aiLevel 1 draws raw values 0..3, which the remap turns into 0, 1, 5
            // and 2; aiLevel 3 becomes 4 and draws 3..6, which become 2, 3, 4 and 6.
            if (gap == 3) {
               gap = 4;
            }
            int level = KORa.rand.nextInt(4) + gap - 1;
            if (level == 3) {
               level = 2;
            } else if (level == 4) {
               level = 3;
            } else if (level == 5) {
               level = 4;
            } else if (level == 2) {
               level = 5;
            }
            this.opponentIds[i] = level;
            // A draw is retried if it matches the player's car or an earlier opponent, so
            // opponentCount must not exceed the distinct candidates left in the range.
            if (this.opponentIds[i] == this.selectedCarIndex) {
               unique = false;
            } else {
               for (int j = 0; j < i; j++) {
                  if (this.opponentIds[i] == this.opponentIds[j]) {
                     unique = false;
                  }
               }
            }
         } while (!unique);
      }
      counts = new int[this.opponentCount];
      this.lapsRead = this.opponentCount;
      for (int i2 = 0; i2 < this.lapsRead; i2++) {
         counts[i2] = 0;
      }
      // The extra one counts the player.
      remaining = this.opponentCount + 1;
      in.close();
   }

   @Override // GameDialog
   public final void updateCars(float dt) {
      super.updateCars(dt);
      for (int i = 0; i < this.racerCount; i++) {
         // A negative value means nothing was completed this step; a non-negative value indexes
         // counts, so it must stay below opponentCount.
         if (this.carSet.getCar(i).getLapJustCompleted() >= 0) {
            counts[this.carSet.getCar(i).getLapJustCompleted()] = counts[this.carSet.getCar(i).getLapJustCompleted()] + 1;
            // The threshold shrinks each lap. With three opponents, cars are retired once three
            // cars have finished lap 0, once two have finished lap 1 and once one has finished lap
            // 2.
            if (counts[this.carSet.getCar(i).getLapJustCompleted()] == this.opponentCount - this.carSet.getCar(i).getLapJustCompleted()) {
               // retire every car that has not passed this checkpoint yet
               for (int j = 0; j < this.racerCount; j++) {
                  // A lap count at or below L means the car has not yet passed that lap.
                  if (!this.carSet.getCar(j).isRetired() && this.carSet.getCar(j).getLapCount() <= this.carSet.getCar(i).getLapJustCompleted()) {
                     // Only opponents get a name message.
                     if (j != getPlayerIndex()) {
                        this.hud.showMessage(this.playerNames[j]);
                     }
                     this.carSet.getCar(j).retire();
                     // The first car out lands in the highest slot, for example 3 with three
                     // opponents, so finishOrder fills from the back.
                     int slot = this.opponentCount - this.carSet.getCar(i).getLapJustCompleted();
                     int racer = j;
                     // The car that held the slot takes the retired car's old place, which keeps
                     // finishOrder a permutation of the racers.
                     for (int k = 0; k < this.racerCount; k++) {
                        if (this.finishOrder[k] == racer) {
                           this.finishOrder[k] = this.finishOrder[slot];
                        }
                     }
                     this.finishOrder[slot] = racer;
                     remaining--;
                     this.hud.setCount(remaining);
                  }
               }
            }
         }
      }
   }

   @Override // GameDialog
   protected final void drawTimeRow(Graphics g, int i, int base, int margin, int rowHeight, int rowStep, int top, int extra) {
      // Rotations 0, 1 and 3 draw the same content with swapped or mirrored coordinates; any other
      // index draws nothing.
      if (GameSettings.getActiveRotationIndex() == 0) {
         // The leader row always shows a time; the other retired rows show a glyph instead.
         if (!this.carSet.getCar(this.finishOrder[i]).isRetired() || i <= 0) {
            // The gap is measured from the race time of finishOrder[0]; a retired leader in this
            // rotation shows 0.
            int timeDiff = !this.carSet.getCar(this.finishOrder[i]).isRetired() ? this.carSet.getCar(this.finishOrder[i]).getRaceTime() - this.carSet.getCar(this.finishOrder[0]).getRaceTime() : 0;
            UiResources.baseFont.drawSignedClock(g, timeDiff, base + g.getClipWidth() - margin - (rowHeight - 7) / 2 - UiResources.baseFont.signedClockWidth(timeDiff), (i * rowStep) + top + rowHeight + (rowHeight - 7) / 2);
         } else {
            UiResources.baseFont.drawBytes(g, UiResources.getKeyGlyph(97), base + g.getClipWidth() - margin - (rowHeight - 7) / 2 - UiResources.baseFont.textWidth(UiResources.getKeyGlyph(97)), (i * rowStep) + top + rowHeight + (rowHeight - 7) / 2);
         }
      } else if (GameSettings.getActiveRotationIndex() == 1) {
         if (!this.carSet.getCar(this.finishOrder[i]).isRetired() || i <= 0) {
            int timeDiff2 = this.carSet.getCar(this.finishOrder[i]).getRaceTime() - this.carSet.getCar(this.finishOrder[0]).getRaceTime();
            UiResources.baseFont.drawSignedClock(g, timeDiff2, g.getClipWidth() - ((i * rowStep) + top + rowHeight + 4), base - margin - 4 - UiResources.baseFont.signedClockWidth(timeDiff2));
         } else {
            UiResources.baseFont.drawBytes(g, UiResources.getKeyGlyph(97), g.getClipWidth() - ((i * rowStep) + top + rowHeight + 4), base - margin - 4 - UiResources.baseFont.textWidth(UiResources.getKeyGlyph(97)));
         }
      } else if (GameSettings.getActiveRotationIndex() == 3) {
         if (!this.carSet.getCar(this.finishOrder[i]).isRetired() || i <= 0) {
            int timeDiff3 = this.carSet.getCar(this.finishOrder[i]).getRaceTime() - this.carSet.getCar(this.finishOrder[0]).getRaceTime();
            UiResources.baseFont.drawSignedClock(g, timeDiff3, (i * rowStep) + top + rowHeight + 4, base + margin + 4 + UiResources.baseFont.signedClockWidth(timeDiff3));
         } else {
            UiResources.baseFont.drawBytes(g, UiResources.getKeyGlyph(97), (i * rowStep) + top + rowHeight + 4, base + margin + 4 + UiResources.baseFont.textWidth(UiResources.getKeyGlyph(97)));
         }
      }
   }

   /**
    * True when index 0 heads the finish order.
    */
   public final boolean hasWon() {
      return this.finishOrder[0] == 0;
   }

   @Override // GameDialog
   public final int newRaceRecord(int time) {
      if (!hasWon()) {
         return time;
      }
      // Keeps the smaller positive time, and a non-positive stored time counts as no record. With
      // stored 5000 and a player time of 4800 the result is 4800; with stored 0 it is the player's
      // time.
      return (time <= 0 || (getPlayerRaceTime() > 0 && getPlayerRaceTime() < time)) ? getPlayerRaceTime() : time;
   }

   @Override // GameDialog
   public final int newLapRecord(int time) {
      // The same smaller-positive rule applies to getResultTime, without requiring a win.
      return (time <= 0 || (getResultTime() > 0 && getResultTime() < time)) ? getResultTime() : time;
   }
}
