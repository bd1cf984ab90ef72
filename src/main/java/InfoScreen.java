import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class InfoScreen extends SplashScreen {
   public InfoScreen(MainCanvas owner) {
      super(owner);
   }

   public final void onStart() {
      this.elapsed = 0.0F;

      try {
         this.logoImage = Image.createImage(ResourceArchive.open("/images/dv.png"));
      } catch (IOException e) {
      }

   }

   public final void skipIntro() {
      this.owner.showMenuScreen();
   }
}
