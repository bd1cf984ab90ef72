import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CoreIntroTest {
    /**
     * Job 2: on a first start (nothing saved) the intro ends in Bob's panels 0 and 4 and the first-run wizard, in its
     * order: vibration, hints, sound, player name, phone profile (whose download finds no service here, so Bob says
     * so); it ends at the title and is saved as done, so the next start goes straight to the title with its settings.
     */
    @Test
    public void firstStartRunsTheWizardAndTheNextStartSkipsIt() {
        Game.start();
        assertTrue("Bob's intro", Game.waitFor(20000, new Game.Condition() {
            public boolean holds() {
                // Two scenes are queued while panel 148 shows: Bob's panels 0 and 4.
                return SceneView.isActive() && SceneView.getQueueCount() == 2 && CoreUi.panel() == 148;
            }
        }));
        CoreUi.dismissBob();
        CoreUi.waitPanel(148);
        CoreUi.choose(150, CoreUi.DOWN);
        CoreUi.waitPanel(199);
        assertEquals("vibration off", 0, GameSettings.getVibrationLevel());
        CoreUi.choose(201, CoreUi.DOWN);
        CoreUi.waitPanel(141);
        assertEquals("hints", 1, GameSettings.getHintLevel());
        CoreUi.choose(143, CoreUi.DOWN);
        CoreUi.waitPanel(100);
        assertEquals("sound on", 1, GameSettings.getSoundVolume());
        // On the phone keypad, 5 then 6 typed once each give "jm".
        CoreUi.type('5');
        CoreUi.type('6');
        CoreUi.press(CoreUi.LEFT_SOFT);
        CoreUi.dismissBob();
        CoreUi.waitPanel(151);
        assertEquals("name", "jm", GameSettings.getPlayerName());
        CoreUi.choose(152, CoreUi.UP);
        CoreUi.dismissBob();
        CoreUi.waitPanel(0);
        // The end of the wizard is stored as premium on, the flag CampaignPlay.start sets so the
        // wizard is skipped.
        assertTrue("wizard done", GameSettings.getPremiumOn());

        // These values change in memory only; the restart must read the saved ones back.
        GameSettings.setPremiumOn(false);
        GameSettings.setVibrationLevel(1);
        GameSettings.setHintLevel(2);
        GameSettings.setSoundVolume(0);
        GameSettings.playerName = "";
        CoreUi.restart();
        CoreUi.waitPanel(0);
        // No scene is queued, so the intro did not run.
        assertTrue("no intro panels", SceneView.getQueueCount() == 0);
        assertTrue("wizard done, as saved", GameSettings.getPremiumOn());
        assertEquals("vibration, as saved", 0, GameSettings.getVibrationLevel());
        assertEquals("hints, as saved", 1, GameSettings.getHintLevel());
        assertEquals("sound, as saved", 1, GameSettings.getSoundVolume());
        assertEquals("name, as saved", "jm", GameSettings.getPlayerName());
    }
}
