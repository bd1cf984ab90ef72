import java.util.Random;

/** Plays the campaign maps in the running game (Game) with the keys, and ends races the way the race loop does. */
final class CampaignPlay {
    private CampaignPlay() {
    }

    /** Starts the game for a returning player (first-run wizard done) and waits for the title menu. */
    static MainCanvas start() {
        Emu.init();
        KORa.rand = new Random();
        // Premium is turned on and saved before Game.start, so the start reads the wizard as done
        // and goes straight to the title.
        GameSettings.setPremiumOn(true);
        GameSettings.saveGame();
        final MainCanvas canvas = Game.start();
        // The title is up once the menu is a GameScreen and a campaign exists.
        check(Game.waitFor(20000, () -> canvas.getMenuScreen() instanceof GameScreen && canvas.getCurrentCampaign() != null),
                "title menu");
        return canvas;
    }

    /** Slides the title menu to the entry with this text and picks it until a campaign map is shown. */
    static LevelMapScreen openMap(int textId) {
        MainMenu title = (MainMenu) KORa.m_pCanvas.getMenuScreen();
        // At most 12 presses; if the text is never selected, the check below fails.
        for (int i = 0; i < 12 && ((WrappedLabel) title.mainPanel.getSelectedItem()).getTextId() != textId; i++) {
            Game.press(-4);
        }
        // Up to 3 presses, each given 4 s for the map to show.
        for (int i = 0; i < 3 && !(Game.active() instanceof LevelMapScreen); i++) {
            Game.press(-5);
            Game.waitFor(4000, () -> Game.active() instanceof LevelMapScreen);
        }
        check(Game.active() instanceof LevelMapScreen, "campaign map");
        return (LevelMapScreen) Game.active();
    }

    /** Waits until the race picked on the map is loaded and shows its start screen. */
    static RaceScreen2 loaded() {
        check(Game.waitFor(6000, () -> Game.active() instanceof RaceScreen2), "race started");
        check(Game.waitFor(20000, () -> {
            // Any scene shown while the race loads is pressed away until state 22 is reached.
            if (SceneView.isActive()) {
                Game.press(-5);
            }
            return RaceScreen2.state == 22;
        }), "race loaded");
        return (RaceScreen2) Game.active();
    }

    /**
     * Starts the loaded race, lets it run past the countdown, then the player crosses the line first as in
     * RaceScreen.update (recordFinish, retire); the race loop shows the standings and FIRE there goes back to the map.
     * Returns the player's race time.
     */
    static int win(final RaceScreen2 race) {
        Game.press(-5);
        check(Game.waitFor(5000, () -> RaceScreen2.state == 24), "race running");
        // Waiting 4.5 s past the start goes beyond the countdown, so the race time is above zero.
        Game.pause(4500);
        Vehicle car = race.carSet.getCar(race.getPlayerIndex());
        // The finish is recorded before retire, in the order RaceScreen.update uses.
        race.recordFinish(race.getPlayerIndex());
        car.retire();
        check(Game.waitFor(5000, () -> RaceScreen2.state == 27), "standings");
        Game.press(-5);
        check(Game.waitFor(10000, () -> Game.active() instanceof LevelMapScreen), "back on the map");
        return car.getRaceTime();
    }

    /** Back on the map (its pop-ups close first) until the title menu is shown again. */
    static boolean backToTitle() {
        return Game.waitFor(10000, () -> {
            if (Game.active() instanceof LevelMapScreen) {
                // A key is pressed on each poll while on the map, so each pop-up closes in turn
                // before the map itself is left.
                Game.press(-7);
            }
            return Game.active() == KORa.m_pCanvas.getMenuScreen();
        });
    }

    private static void check(boolean holds, String what) {
        if (!holds) {
            throw new AssertionError("no " + what);
        }
    }
}
