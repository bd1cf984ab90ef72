/*
 * Timer task that gates startup on a license check, reads the rotate_labels property into
 * GameSettings.promoShown, then creates the random source, display and MainCanvas and makes the
 * canvas current.
 */
import java.util.Random;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;

final class StartupTask extends TimerTask {
    private final KORa app;

    StartupTask(KORa app) {
        this.app = app;
    }

    public final void run() {
        try {
            byte licenseResult;
            // Any nonzero result destroys the app before the game is set up.
            if ((licenseResult = GameCanvas2.checkLicense(KORa.self)) != 0) {
                KORa.self.destroyApp(true);
                return;
            }
        } catch (Throwable e) {
            KORa.die();
            return;
        }

        try {
            // A missing property yields null, so compareTo throws and the flag falls back to
            // false.
            GameSettings.promoShown = app.getAppProperty("rotate_labels").compareTo("true") == 0;
        } catch (Exception e) {
            GameSettings.promoShown = false;
        }

        KORa.rand = new Random();
        KORa.m_pDisplay = Display.getDisplay(KORa.self);
        (KORa.m_pCanvas = new MainCanvas()).startGame();
        KORa.m_pCanvas.setCommandListener(KORa.self);
        KORa.m_pDisplay.setCurrent(KORa.m_pCanvas);
    }
}
