import javax.microedition.lcdui.Graphics;

public final class ChoiceScreen extends GameDialog {
   private boolean hidden = false;

   public ChoiceScreen(MainCanvas canvas) {
      super(canvas);
      this.useOffscreen = false;
   }

   // Picks distinct random choices that also differ from the current level.
   public final void loadLevelData() {
      this.choices = new int[this.roundCount];

      for(int round = 0; round < this.roundCount; ++round) {
         boolean unique;
         do {
            unique = true;
            this.choices[round] = KORa.rand.nextInt(4);
            if(this.choices[round] == this.level) {
               unique = false;
            } else {
               for(int previous = 0; previous < round; ++previous) {
                  if(this.choices[round] == this.choices[previous]) {
                     unique = false;
                  }
               }
            }
         } while(!unique);
      }

   }

   public final void render(Graphics g) {
      if(!this.hidden && this.stage <= 21) {
         g.setColor(0);
         g.fillRect(0, UiResources.offsetY - 25, UiResources.offsetX, 25);
      }

      super.render(g);
   }

   public final void onCommand(int command) {
      if(this.stage == 22) {
         this.stage = 24;
      } else {
         super.onCommand(command);
      }
   }

   public final void hide() {
      this.hidden = true;
   }
}
