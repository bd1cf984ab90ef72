/*
 * Splash screen that zeroes its elapsed time and loads the logo image from the resource archive
 * when it starts, and opens the menu screen when skipped.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class InfoScreen extends SplashScreen {
   public InfoScreen(MainCanvas owner) {
      super(owner);
   }

   public final void onStart() {
      this.elapsed = 0.0F;

      try {
         InputStream stream = ResourceArchive.open("/images/dv.png");
         this.logoImage = Image.createImage(stream);
         stream.close();
      } catch (IOException e) {
      }

   }

   public final void skipIntro() {
      this.owner.showMenuScreen();
   }
}
