import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CorePauseTest {
    /**
     * Job 5: in a quick race the soft key opens the pause menu over the race; Resume (1) and Back go on with the
     * race, Options (2) opens the options and comes back, Retry (48) starts the race again, Main menu (131) leaves
     * it for the title, and Quit (3) ends the MIDlet.
     */
    @Test
    public void pauseMenuResumesRestartsLeavesAndQuits() {
        CoreUi.startAfterWizard();
        startQuickRace();

        // pause() holds the left soft key until the race reports state 25, then checks that a menu
        // panel is shown over the race.
        pause();
        CoreUi.choose(1, CoreUi.DOWN);
        RaceDriver.waitState("resumed", 24);
        pause();
        CoreUi.press(CoreUi.BACK);
        RaceDriver.waitState("resumed by Back", 24);

        pause();
        CoreUi.choose(2, CoreUi.DOWN);
        CoreUi.waitPanel(2);
        CoreUi.press(CoreUi.BACK);
        CoreUi.waitPanel(0);
        // Coming back from the options leaves the race paused, so Retry is chosen from the same
        // pause menu without pausing again.
        assertTrue("still paused", RaceScreen2.state == 25);

        CoreUi.choose(48, CoreUi.DOWN);
        RaceDriver.waitState("race started again", 22);
        // Retry stops in state 22, waiting for a key like a freshly loaded race, so go() is needed
        // before the next pause.
        go();

        pause();
        CoreUi.choose(131, CoreUi.DOWN);
        CoreUi.waitPanel(0);
        assertTrue("title", CoreUi.menu() instanceof GameScreen && RaceScreen2.state == 21);

        startQuickRace();
        pause();
        // Quit counts twice: KORa.die and ShutdownTask each call notifyDestroyed.
        int before = CoreUi.destroyed;
        CoreUi.choose(3, CoreUi.DOWN);
        assertTrue("KORa.die and its ShutdownTask", CoreUi.destroyedAtLeast(before + 2));
    }

    private static void startQuickRace() {
        CoreUi.choose(132, CoreUi.RIGHT);
        CoreUi.waitPanel(113);
        CoreUi.press(CoreUi.FIRE);
        CoreUi.waitPanel(125);
        CoreUi.press(CoreUi.FIRE);
        RaceDriver.waitState("race loaded", 22);
        go();
    }

    /** Starts the race waiting for a key and waits for it to run. */
    private static void go() {
        CoreUi.hold(CoreUi.LEFT_SOFT, new Game.Condition() {
            public boolean holds() {
                // The key is held until the race leaves state 22; only then does it wait for state
                // 24.
                return RaceScreen2.state != 22;
            }
        });
        RaceDriver.waitState("racing", 24);
    }

    private static void pause() {
        CoreUi.hold(CoreUi.LEFT_SOFT, new Game.Condition() {
            public boolean holds() {
                return RaceScreen2.state == 25;
            }
        });
        CoreUi.waitPanel(0);
        // A paused race shows a MainMenu panel, never the GameScreen title menu.
        assertTrue("paused", RaceScreen2.state == 25 && !(CoreUi.menu() instanceof GameScreen));
    }
}
