import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * Drives the game's menus (MainMenu and GameScreen panels) in the core tests: panels are known by the text id of
 * their title, entries by their text id. Keys are held until the game has taken them, so a busy machine does not
 * lose a press.
 */
final class CoreUi {
    /**
     * Key codes as the canvas receives them: negative for the soft keys and the navigation keys.
     */
    static final int FIRE = -5, LEFT_SOFT = -6, BACK = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /** notifyDestroyed calls seen so far (KORa.die and ShutdownTask each make one), which MicroEmulator logs. */
    static volatile int destroyed = 0;

    static {
        // Counts notifyDestroyed from any thread; volatile so the waiting test thread sees each
        // increment.
        Logger.addAppender(new LoggerAppender() {
            public void append(LoggingEvent event) {
                if ("notifyDestroyed".equals(event.getMessage())) {
                    destroyed++;
                }
            }
        });
    }

    private CoreUi() {
    }

    static boolean destroyedAtLeast(final int count) {
        // Waits up to 5 s; false when fewer calls came, which the caller asserts.
        return Game.waitFor(5000, new Game.Condition() {
            public boolean holds() {
                return destroyed >= count;
            }
        });
    }

    static MainMenu menu() {
        GameObject screen = KORa.m_pCanvas.getMenuScreen();
        // null while the canvas shows something other than a MainMenu, such as the race itself.
        return screen instanceof MainMenu ? (MainMenu) screen : null;
    }

    static int id(Widget w) {
        if (w instanceof WrappedLabel) {
            return ((WrappedLabel) w).getTextId();
        }
        if (w instanceof OptionSelector) {
            return ((OptionSelector) w).titleItem.getTextId();
        }
        // Widgets without a text id give -1, so they do not match an id asked for.
        return -1;
    }

    /** Title text id of the panel shown, -1 while none is settled. */
    static int panel() {
        MainMenu m = menu();
        // A pending panel means a change is under way; -1 keeps waitPanel from settling on the
        // panel being left.
        if (m == null || m.currentPanel == null || m.pendingPanel != null) {
            return -1;
        }
        // The first item of a panel is its title.
        return id(m.currentPanel.items[0]);
    }

    static Widget selectedItem() {
        MainMenu m = menu();
        return m == null || m.currentPanel == null ? null : m.currentPanel.getSelectedItem();
    }

    static int selected() {
        Widget w = selectedItem();
        return w == null ? -1 : id(w);
    }

    static void waitPanel(final int title) {
        assertTrue("panel " + title + " (shown: " + panel() + ")", Game.waitFor(15000, new Game.Condition() {
            public boolean holds() {
                // A panel under an active SceneView does not count as shown.
                return panel() == title && !SceneView.isActive();
            }
        }));
        Game.pause(200);
    }

    /** Presses the key and keeps it down until the condition holds (or 3 s), then releases it. */
    static void hold(int key, Game.Condition done) {
        KORa.m_pCanvas.keyPressed(key);
        // The result is ignored: after 3 s the key is released anyway, and callers check the
        // outcome themselves.
        Game.waitFor(3000, done);
        Game.pause(30);
        KORa.m_pCanvas.keyReleased(key);
        Game.pause(150);
    }

    /** Types the key into the selected text field: holds it until the field has one more character. */
    static void type(char key) {
        final TextItem field = (TextItem) selectedItem();
        final int length = field.getLength();
        hold(key, new Game.Condition() {
            public boolean holds() {
                return field.getLength() > length;
            }
        });
    }

    /** Presses the key until the menu has taken it. */
    static void press(final int key) {
        hold(key, new Game.Condition() {
            public boolean holds() {
                MainMenu m = menu();
                // The menu still holding this key as pendingKey means it has not taken it; no menu
                // at all also ends the hold.
                return m == null || m.pendingKey != key;
            }
        });
    }

    /** Moves the selection with the key (turning back at the end of a panel) until the entry is selected. */
    static void moveTo(int textId, int key) {
        // At most 30 moves; the assert below reports an entry that was never reached.
        for (int i = 0; i < 30 && selected() != textId; i++) {
            final Widget before = selectedItem();
            hold(key, new Game.Condition() {
                public boolean holds() {
                    return selectedItem() != before;
                }
            });
            // No change means the selection stopped at an end of the panel, so UP and DOWN swap;
            // other keys are kept.
            if (selectedItem() == before) {
                key = key == DOWN ? UP : key == UP ? DOWN : key;
            }
        }
        assertEquals("entry", textId, selected());
    }

    static void choose(int textId, int key) {
        moveTo(textId, key);
        press(FIRE);
    }

    /** Moves down to the entry at the index of the shown panel. */
    static Widget moveToIndex(int index) {
        // Only moves down; an index above the selected one is never reached, and the assert then
        // fails.
        for (int i = 0; i < 30 && menu().currentPanel.getSelectedIndex() < index; i++) {
            final Widget before = selectedItem();
            hold(DOWN, new Game.Condition() {
                public boolean holds() {
                    return selectedItem() != before;
                }
            });
        }
        assertEquals("index", index, menu().currentPanel.getSelectedIndex());
        return selectedItem();
    }

    /** Presses the key on the selected option until its value changes. */
    static void change(int key) {
        final String before = value(selectedItem());
        hold(key, new Game.Condition() {
            public boolean holds() {
                return !value(selectedItem()).equals(before);
            }
        });
        assertTrue("option changed", !value(selectedItem()).equals(before));
    }

    static String value(Widget w) {
        if (w instanceof OptionSelector) {
            // Values are compared as strings, so every widget kind fits one equality check.
            return "" + ((OptionSelector) w).selectedIndex;
        }
        if (w instanceof ToggleItem2) {
            return "" + ((ToggleItem2) w).isChecked();
        }
        if (w instanceof ChoiceMenu) {
            return "" + ((ChoiceMenu) w).getSelected();
        }
        if (w instanceof CarSlot) {
            return "" + ((CarSlot) w).boundKey;
        }
        return "";
    }

    /** Dismisses Bob's panels. */
    static void dismissBob() {
        for (int i = 0; i < 20 && SceneView.isActive(); i++) {
            // A pause before each FIRE gives the scene time to show its panel.
            Game.pause(600);
            final int queued = SceneView.getQueueCount();
            hold(FIRE, new Game.Condition() {
                public boolean holds() {
                    // A changed queue count, or the scene ending, shows the FIRE was taken.
                    return SceneView.getQueueCount() != queued || !SceneView.isActive();
                }
            });
        }
        assertTrue("Bob done", !SceneView.isActive());
    }

    /** Starts the game on a phone where the first-run wizard was done before. */
    static void startAfterWizard() {
        GameSettings.setPremiumOn(true);
        Game.start();
        waitPanel(0);
    }

    /** Ends the game loop as Quit does, waits for KORa.die, and starts the canvas again as StartupTask does. */
    static void restart() {
        int before = destroyed;
        // stop() ends the loop, which calls KORa.die: one notifyDestroyed, not the two of a real
        // Quit.
        KORa.m_pCanvas.stop();
        assertTrue("loop ended", destroyedAtLeast(before + 1));
        (KORa.m_pCanvas = new MainCanvas()).startGame();
        KORa.m_pDisplay.setCurrent(KORa.m_pCanvas);
    }
}
