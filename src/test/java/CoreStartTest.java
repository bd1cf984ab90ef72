import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CoreStartTest {
    /** Job 1: the real MIDlet asks the licence SDK, whose stand-in refuses, so it closes without starting the game. */
    @Test
    public void theRefusedLicenceClosesTheMidlet() {
        Emu.init();
        int before = CoreUi.destroyed;
        // KORa itself, not TryKORa as in Game.start: one notifyDestroyed is expected and no canvas
        // is made.
        new KORa().startApp();
        assertTrue("closed", CoreUi.destroyedAtLeast(before + 1));
        assertNull("no game", KORa.m_pCanvas);
    }
}
