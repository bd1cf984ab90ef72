/*
 * Changes the options one panel at a time with keys from the title and checks each new value in
 * GameSettings. It then writes a different value over each one in memory and restarts, so the
 * checks after the restart pass only if the values come back from storage. It ends by tapping the
 * turned screen many times and checking where each tap lands.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CoreOptionsTest {
    /**
     * Job 8: the title's options change vibration, a key binding, the player name, the hint level, the graphics
     * details, weather effects and the screen rotation; each is saved in RMS "KORa_1.1.0" and read back at the next
     * start.
     */
    @Test
    public void optionsAreSavedAndRestoredAtTheNextStart() {
        CoreUi.startAfterWizard();
        CoreUi.choose(2, CoreUi.RIGHT);
        CoreUi.waitPanel(2);

        CoreUi.choose(51, CoreUi.DOWN);
        CoreUi.waitPanel(51);
        CoreUi.change(CoreUi.LEFT);
        CoreUi.press(CoreUi.BACK);
        CoreUi.waitPanel(2);
        final int vibration = GameSettings.getVibrationLevel();
        // The exact new level is not fixed, only that it differs from 1, the value written before
        // the restart. The same level must come back afterwards.
        assertTrue("vibration changed", vibration != 1);

        CoreUi.choose(24, CoreUi.DOWN);
        CoreUi.waitPanel(24);
        // FIRE on item 30 waits for a key, and holding '7' lasts until the slot shows it bound.
        // Binding a key switches the layout to index 4.
        CoreUi.moveTo(30, CoreUi.DOWN);
        Game.press(CoreUi.FIRE);
        Game.pause(300);
        CoreUi.hold('7', new Game.Condition() {
            public boolean holds() {
                return ((CarSlot) CoreUi.selectedItem()).boundKey == '7';
            }
        });
        CoreUi.press(CoreUi.BACK);
        CoreUi.waitPanel(2);
        assertEquals("own key layout", 4, GameSettings.getLevelIndex());
        assertEquals("accelerate on 7", '7', GameSettings.getTrackValue(0));

        CoreUi.choose(100, CoreUi.DOWN);
        CoreUi.waitPanel(100);
        // Keys 9 and 4, pressed once each, give their first letters, the name "wg".
        CoreUi.type('9');
        CoreUi.type('4');
        // LEFT_SOFT confirms the name and goes back to the title panel, which is why the options
        // panel is chosen again next.
        CoreUi.hold(CoreUi.LEFT_SOFT, new Game.Condition() {
            public boolean holds() {
                return CoreUi.panel() == 0;
            }
        });
        assertEquals("name", "wg", GameSettings.getPlayerName());

        CoreUi.choose(2, CoreUi.RIGHT);
        CoreUi.waitPanel(2);
        CoreUi.choose(54, CoreUi.DOWN);
        CoreUi.waitPanel(54);
        CoreUi.moveToIndex(5);
        Game.pause(300);
        Game.press(CoreUi.DOWN);
        CoreUi.change(CoreUi.FIRE);
        CoreUi.press(CoreUi.BACK);
        CoreUi.waitPanel(2);
        final int hints = GameSettings.getHintLevel();
        // The hint level only has to differ from 2, the value written before the restart.
        assertTrue("hint level changed", hints != 2);

        CoreUi.choose(4, CoreUi.DOWN);
        CoreUi.waitPanel(4);
        CoreUi.choose(236, CoreUi.DOWN);
        CoreUi.waitPanel(236);
        // The checks below show the result: RIGHT on row 9 turns the screen (index 1), FIRE on row
        // 10 sets touchControls, and quality ends as 3.
        CoreUi.moveToIndex(9);
        CoreUi.change(CoreUi.RIGHT);
        CoreUi.moveToIndex(10);
        CoreUi.change(CoreUi.FIRE);
        CoreUi.press(CoreUi.BACK);
        CoreUi.waitPanel(4);
        assertEquals("rotated screen", 1, GameSettings.getRotationIndex());
        assertTrue("weather effects", GameSettings.touchControls);
        assertEquals("custom quality", 3, GameSettings.getQuality());
        CoreUi.press(CoreUi.BACK);
        CoreUi.waitPanel(2);

        // Each value written here differs from the one chosen above, so a match after the restart
        // proves the saved value was read back.
        GameSettings.setVibrationLevel(1);
        GameSettings.setTrackValue(0, '1');
        GameSettings.setLevelIndex(3);
        GameSettings.playerName = "";
        GameSettings.setHintLevel(2);
        GameSettings.setRotationIndex(0);
        GameSettings.touchControls = false;
        GameSettings.setQuality(2);
        CoreUi.restart();
        CoreUi.waitPanel(0);
        assertEquals("vibration", vibration, GameSettings.getVibrationLevel());
        assertEquals("own key layout", 4, GameSettings.getLevelIndex());
        assertEquals("accelerate on 7", '7', GameSettings.getTrackValue(0));
        assertEquals("name", "wg", GameSettings.getPlayerName());
        assertEquals("hint level", hints, GameSettings.getHintLevel());
        assertEquals("rotated screen", 1, GameSettings.getRotationIndex());
        assertTrue("weather effects", GameSettings.touchControls);
        assertEquals("custom quality", 3, GameSettings.getQuality());

        // on the turned screen a tap reaches the panel where the finger is, whatever the frame being drawn
        CoreUi.choose(2, CoreUi.RIGHT);
        CoreUi.waitPanel(2);
        SlidingMenu panel = CoreUi.menu().currentPanel;
        // On the turned screen, a tap 100 px from the left edge must give lastDragY of width minus
        // 100. It is repeated 100 times with pauses of 0 to 9 ms, so taps land at different
        // moments of the frame being drawn.
        for (int i = 0; i < 100; i++) {
            KORa.m_pCanvas.pointerPressed(100, 5);
            assertEquals("tap 100 px from the left edge", KORa.m_pCanvas.getWidth() - 100, Game.field(panel, "lastDragY"));
            KORa.m_pCanvas.pointerReleased(100, 5);
            Game.pause(i % 10);
        }
    }
}
