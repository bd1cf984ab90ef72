import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The player's name typed with the keypad: in the first-run wizard's name step, then changed in Options. */
public class UiNameEntryTest {
    // presses fire through Bob's panels and the wizard's menus until the condition holds
    private static boolean fireUntil(Game.Condition condition) {
        // Capped at 40 presses so a wizard that never reaches the condition fails the test rather
        // than hanging.
        for (int i = 0; i < 40 && !condition.holds(); i++) {
            Game.press(-5);
            Game.pause(300);
        }
        return condition.holds();
    }

    private static void pressUntil(int key, Game.Condition condition) {
        for (int i = 0; i < 12 && !condition.holds(); i++) {
            Game.press(key);
            Game.pause(200);
        }
        assertTrue(condition.holds());
    }

    // from the title's Options entry to the Player name field
    private static void openNameInOptions() {
        Game.press(-5);
        assertTrue(Game.waitFor(3000, new Game.Condition() {
            public boolean holds() {
                return CoreUi.menu().currentPanel == CoreUi.menu().optionsPanel;
            }
        }));
        // Text id 100 marks the Player name row; fire on it opens the text field.
        pressUntil(-2, new Game.Condition() {
            public boolean holds() {
                Widget item = CoreUi.menu().currentPanel.getSelectedItem();
                return item instanceof ToggleItem && ((ToggleItem) item).getTextId() == 100;
            }
        });
        Game.press(-5);
        assertTrue(Game.waitFor(3000, new Game.Condition() {
            public boolean holds() {
                return CoreUi.menu().currentPanel.getSelectedItem() instanceof TextItem;
            }
        }));
    }

    private static boolean playerNameIs(final String name) {
        return Game.waitFor(3000, new Game.Condition() {
            public boolean holds() {
                return name.equals(GameSettings.playerName);
            }
        });
    }

    @Test
    public void nameIsTypedInTheWizardAndChangedInOptions() {
        Game.start();
        assertTrue("title menu", Game.waitFor(20000, new Game.Condition() {
            public boolean holds() {
                return KORa.m_pCanvas.getMenuScreen() instanceof GameScreen;
            }
        }));
        assertTrue("name step", fireUntil(new Game.Condition() {
            public boolean holds() {
                return !SceneView.isActive() && CoreUi.menu().currentPanel == CoreUi.menu().introNamePanel;
            }
        }));

        // The 1100 ms pauses outlast the tap delay. '2' gives "a", three taps on '6' cycle to "o",
        // and '3' after the pause adds "d".
        Game.press('2');
        Game.pause(1100);
        Game.press('6');
        Game.press('6');
        Game.press('6');
        Game.pause(1100);
        Game.press('3');
        assertEquals("aod", CoreUi.menu().introNameField.getText());
        // -7 deletes the "d". The first fire ends editing and the second confirms the step, which
        // stores "ao".
        Game.press(-7);
        Game.press(-5);
        assertFalse(CoreUi.menu().introNameField.isEditing());
        Game.press(-5);
        assertTrue(playerNameIs("ao"));

        // past the wizard's last question (its second answer skips the phone profile) to the title
        for (int i = 0; i < 20 && (SceneView.isActive() || CoreUi.menu().currentPanel != CoreUi.menu().mainPanel); i++) {
            // Outside the name step, -2 moves to the next answer before fire, so each question
            // gets its second answer.
            if (!SceneView.isActive() && CoreUi.menu().currentPanel != CoreUi.menu().introNamePanel) {
                Game.press(-2);
            }
            Game.press(-5);
            Game.pause(300);
        }
        assertTrue("title", CoreUi.menu().currentPanel == CoreUi.menu().mainPanel);
        pressUntil(-4, new Game.Condition() {
            public boolean holds() {
                return CoreUi.menu().mainPanel.getSelectedItem() == CoreUi.menu().optionsButton;
            }
        });
        openNameInOptions();
        TextItem field = (TextItem) CoreUi.menu().currentPanel.getSelectedItem();
        assertEquals("ao", field.getText());

        // typing more, deleting it all, then the right soft key once more cancels: the name comes back
        Game.press('9');
        assertEquals("aow", field.getText());
        // "aow" has three letters, so three deletes empty it. The fourth delete on the empty field
        // cancels and restores "ao".
        for (int i = 0; i < 4; i++) {
            Game.press(-7);
        }
        assertEquals("ao", field.getText());
        assertFalse(field.isEditing());
        // the left soft key keeps what the field holds
        Game.press(-6);
        assertTrue(playerNameIs("ao"));
        assertTrue(Game.waitFor(3000, new Game.Condition() {
            public boolean holds() {
                return CoreUi.menu().currentPanel == CoreUi.menu().mainPanel;
            }
        }));

        openNameInOptions();
        Game.press('2');
        Game.press(-5);
        Game.press(-6);
        assertTrue(playerNameIs("aoa"));
    }
}
