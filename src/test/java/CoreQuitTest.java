import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CoreQuitTest {
    /** Job 14: Quit on the title ends the game loop, which calls KORa.die, which runs ShutdownTask. */
    @Test
    public void quitOnTheTitleEndsTheMidlet() {
        CoreUi.startAfterWizard();
        int before = CoreUi.destroyed;
        // Quit sits on the title carousel, reached with RIGHT; KORa.die and ShutdownTask each add
        // one count.
        CoreUi.choose(3, CoreUi.RIGHT);
        assertTrue("KORa.die and its ShutdownTask", CoreUi.destroyedAtLeast(before + 2));
    }
}
