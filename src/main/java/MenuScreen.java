/*
 * Splash screen that resets its timer and loads its logo image on start. Skipping goes straight to
 * the owner's menu.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class MenuScreen extends SplashScreen {
   public MenuScreen(MainCanvas canvas) {
      super(canvas);
      this.onStart();
   }

   public final void onStart() {
      this.elapsed = 0.0F;

      try {
         this.logoImage = Image.createImage(ResourceArchive.open("/images/nl.jpg"));
      } catch (IOException e) {
      }

   }

   public final void skipIntro() {
      this.owner.initMenu();
   }
}
