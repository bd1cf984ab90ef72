import java.util.Random;

import javax.microedition.lcdui.Display;

/**
 * Starts the game behind the licence check, for tests and tries: it does what StartupTask does once the licence
 * SDK grants the licence. The licence stand-in always refuses, so the MIDlet KORa itself closes at start.
 */
public class TryKORa extends KORa {
    public void startApp() {
        self = this;
        // A second startApp, as after a pause, only pauses a running race and keeps the existing
        // canvas.
        if (m_pDisplay != null) {
            m_pCanvas.pauseIfRacing();
            return;
        }
        rand = new Random();
        m_pDisplay = Display.getDisplay(this);
        (m_pCanvas = new MainCanvas()).startGame();
        m_pCanvas.setCommandListener(this);
        m_pDisplay.setCurrent(m_pCanvas);
    }
}
