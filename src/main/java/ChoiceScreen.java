/*
 * Sets up the car-choice dialog, draws a black strip under it while visible, and adds one extra
 * state transition. Opponent ids are drawn randomly before a level, distinct from each other and
 * from the player's car.
 */
import javax.microedition.lcdui.Graphics;

public final class ChoiceScreen extends GameDialog {
   private boolean hidden = false;

   public ChoiceScreen(MainCanvas canvas) {
      super(canvas);
      this.hintsEnabled = false;
   }

   // Picks distinct random opponent cars that also differ from the player's car.
   public final void loadLevelData() {
      this.reversedTrack = false;
      this.opponentIds = new int[this.opponentCount];

      // Redraws until the id differs from the player's and all earlier picks. With ids 0 to 3 and
      // the player's id excluded, the loop ends only for at most three opponents.
      for(int round = 0; round < this.opponentCount; ++round) {
         boolean unique;
         do {
            unique = true;
            this.opponentIds[round] = KORa.rand.nextInt(4);
            if(this.opponentIds[round] == this.selectedCarIndex) {
               unique = false;
            } else {
               for(int previous = 0; previous < round; ++previous) {
                  if(this.opponentIds[round] == this.opponentIds[previous]) {
                     unique = false;
                  }
               }
            }
         } while(!unique);
      }

   }

   public final void render(Graphics g) {
      // Drawn before the base dialog so the dialog paints over it. The strip is 25 pixels tall,
      // ends at offsetY, and spans offsetX pixels.
      if(!this.hidden && this.state <= 21) {
         g.setColor(0);
         g.fillRect(0, UiResources.offsetY - 25, UiResources.offsetX, 25);
      }

      super.render(g);
   }

   public final void onCommand(int command) {
      // In state 22 any command jumps to state 24 and skips the base handling.
      if(this.state == 22) {
         this.state = 24;
      } else {
         super.onCommand(command);
      }
   }

   public final void hide() {
      // Nothing shown ever clears this, so the strip stays hidden from then on.
      this.hidden = true;
   }
}
