import com.sun.net.httpserver.HttpServer;

/**
 * The online jobs' tests: the game server stand-in (stubs/GameServer) runs in the test JVM on a free port and the game,
 * started behind the licence check with the intro already seen, reaches it through the JVM's HTTP proxy setting, as
 * a run does. Drives the title menu with keys and reads what the game shows (its menu panel, Bob's panel).
 */
final class OnlineGame {
    static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, DOWN = -2, LEFT = -3, RIGHT = -4;
    static HttpServer server;
    private static int lastKey;

    private OnlineGame() {
    }

    static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, read back below.
        server = GameServer.start(0);
        // The JVM's HTTP proxy sends the game's connections to this server, whatever host the game
        // names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /** Stops the server; the game's requests then find nothing on the proxy port. */
    static void stopServer() {
        server.stop(0);
    }

    /** Starts the game on a phone where the intro and first-run questions were done; waits for the title menu. */
    static GameScreen startAtTitle() {
        GameSettings.setPremiumOn(true);
        Game.start();
        check("title menu", new Game.Condition() {
            public boolean holds() {
                // Also waits for the campaign, which tests read right after.
                return menu() != null && menu().currentPanel == menu().mainPanel && KORa.m_pCanvas.getCurrentCampaign() != null;
            }
        });
        return menu();
    }

    static GameScreen menu() {
        Object menu = KORa.m_pCanvas.getMenuScreen();
        return menu instanceof GameScreen ? (GameScreen) menu : null;
    }

    static void key(int code) {
        // the same key again before the menu's next frame counts as still held, which MainMenu.update ignores for 250 ms
        if (code == lastKey) {
            Game.pause(300);
        }
        lastKey = code;
        KORa.m_pCanvas.keyPressed(code);
        Game.pause(80);
        KORa.m_pCanvas.keyReleased(code);
        Game.pause(250);
    }

    /** Moves through the current menu panel (or the title carousel) to the entry showing text id, and fires it. */
    static void choose(final int textId) {
        // The title panel is a carousel moved with RIGHT; other panels move with DOWN.
        final int move = menu().currentPanel == menu().mainPanel ? RIGHT : DOWN;
        // At most 12 moves; the check below fails if the entry was never reached.
        for (int i = 0; i < 12 && selectedText() != textId; i++) {
            // Each move waits for rest, since the carousel drops keys while sliding or dragged.
            settle();
            key(move);
        }
        check("entry " + textId, new Game.Condition() {
            public boolean holds() {
                return selectedText() == textId;
            }
        });
        settle();
        key(FIRE);
    }

    /** Waits until the menu takes keys: no Bob, no panel sliding (the title carousel ignores keys meanwhile). */
    static void settle() {
        check("menu at rest", new Game.Condition() {
            public boolean holds() {
                SlidingMenu panel = menu().currentPanel;
                return !SceneView.isActive() && !(panel instanceof TimedMenu
                        && (Boolean.TRUE.equals(Game.field(panel, "transitionActive")) || Boolean.TRUE.equals(Game.field(panel, "dragActive"))));
            }
        });
    }

    static int selectedText() {
        Widget item = menu().currentPanel.getSelectedItem();
        return item instanceof WrappedLabel ? ((WrappedLabel) item).getTextId() : -1;
    }

    /** Title "Online" (157), then OK fetches the tours (Bob 22 when they came). */
    static TourManager openTours() {
        choose(157);
        waitPanel("accountPanel");
        // FIRE is tried up to three times, 4 s each; bob(22) below fails if the tours still did
        // not come.
        for (int i = 0; i < 3 && bobPanel() != 22; i++) {
            key(FIRE);
            Game.waitFor(4000, new Game.Condition() {
                public boolean holds() {
                    return bobPanel() == 22;
                }
            });
        }
        bob(22);
        return (TourManager) Game.field(menu(), "tourManager");
    }

    /** Waits until the current menu panel is the given field of the title menu. */
    static void waitPanel(final String name) {
        check("panel " + name, new Game.Condition() {
            public boolean holds() {
                // Compared by reference with the title menu's field of that name.
                return menu() != null && menu().currentPanel == Game.field(menu(), name);
            }
        });
    }

    /** Waits for Bob to show panel id, then closes it. */
    static void bob(final int panel) {
        check("Bob panel " + panel + " (shown: " + bobPanel() + ")", new Game.Condition() {
            public boolean holds() {
                return bobPanel() == panel;
            }
        });
        while (SceneView.isActive()) {
            // a tap, which Bob takes at once (SceneView.onKey runs on the caller's thread): while a key is held,
            // the menu would also act again on the key whose release Bob took (see the online report)
            KORa.m_pCanvas.keyPressed(FIRE);
            KORa.m_pCanvas.keyReleased(FIRE);
            Game.pause(250);
        }
    }

    /** The Bob panel on screen, -1 when none. */
    static int bobPanel() {
        // An empty queue also gives -1, so the array is never read then.
        if (!SceneView.isActive() || SceneView.getQueueCount() == 0) {
            return -1;
        }
        // The panel shown is the queue entry at queueHead.
        return ((int[]) Game.field(SceneView.class, "queue"))[((Integer) Game.field(SceneView.class, "queueHead")).intValue()];
    }

    /** Types text into the account form's field (a field of the title menu) once it is the selected one. */
    static void fill(String fieldName, final String text) {
        final TextItem item = (TextItem) Game.field(menu(), fieldName);
        check(fieldName + " selected", new Game.Condition() {
            public boolean holds() {
                // Typing waits until the field is both selected and active.
                return menu().currentPanel.getSelectedItem() == item && item.isActive();
            }
        });
        for (int i = 0; i < text.length(); i++) {
            CoreUi.type(text.charAt(i));
        }
        check(fieldName + " typed", new Game.Condition() {
            public boolean holds() {
                // endsWith, since the field may hold text before typing starts.
                return item.getText().endsWith(text);
            }
        });
    }

    /** Fills the account form shown (a null name is left as shown) and sends it: OK ends typing, the left soft key sends. */
    static void form(String name, String password, String repeat) {
        waitPanel("formPanel");
        if (name != null) {
            fill("loginNameField", name);
        }
        // DOWN moves on to the password field even when the name is left as shown.
        key(DOWN);
        fill("passwordField", password);
        if (repeat != null) {
            key(DOWN);
            fill("confirmField", repeat);
        }
        key(FIRE);
        key(LEFT_SOFT);
    }

    static void check(String what, Game.Condition condition) {
        if (!Game.waitFor(15000, condition)) {
            // An AssertionError, so a timeout fails the test with what was not seen.
            throw new AssertionError("not seen: " + what);
        }
    }
}
