import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

/**
 * Drives the player's car the way a player does, with keys: it steers at the track's own path (TrackPath, as the
 * AI cars do), holds "up" (which accelerates with the arrow-keys layout; with "auto gas" the car accelerates by
 * itself) and backs out of a wall with the brake. Also starts races: a quick race in the running game through the
 * title menu, or a campaign stage of a mode loaded as the race loop loads it, for tests that step it frame by frame.
 */
final class RaceDriver {
    /**
     * Canvas key codes as the game reads them; 0 stands for no key, and press and release skip it.
     */
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private final RaceScreen2 race;
    private final boolean throughCanvas;
    private final TrackPath path;
    private int steering = 0, pedal = 0;
    private long slowSince = -1, reverseUntil = -1;

    /** throughCanvas: the keys go through the running game's canvas, else straight to the race screen. */
    RaceDriver(RaceScreen2 race, boolean throughCanvas) {
        this.race = race;
        this.throughCanvas = throughCanvas;
        path = new TrackPath(race.getTrack(), true);
    }

    /** One look at the car and the keys to hold, at the time now (ms). */
    void step(long now) {
        // Nothing is pressed before the countdown ends.
        if (!race.carSet.isCountdownOver()) {
            return;
        }
        Vehicle car = race.carSet.getCar(0);
        PlayerMotion m = car.getMotion();
        float p = car.getTrackProgress();
        // Progress counts whole laps in its integer part; only the fraction within the lap is
        // passed, so 2.3 looks up 0.3.
        Vector2 target = path.getPointAt(p - (float) Math.floor(p), 1);
        float dx = target.getX() - m.getPositionX(), dy = target.getY() - m.getPositionY();
        // the heading is (sin a, cos a); positive: the target lies to the right
        float side = ((float) Math.sin(m.getAngle()) * dy - (float) Math.cos(m.getAngle()) * dx)
                / (float) Math.sqrt(dx * dx + dy * dy + 0.0001F);
        // slowSince is the last time the car was faster than 0.15; the first call starts it at
        // now.
        if (m.getSpeed() > 0.15F || slowSince < 0) {
            slowSince = now;
        }
        // Slower than 0.15 for over 800 ms and not already reversing: back up for 1200 ms.
        // slowSince moves to the end of the reversing, so a further reverse needs another 800 ms
        // of crawling after it.
        if (now - slowSince > 800 && now > reverseUntil) {
            reverseUntil = now + 1200;
            slowSince = now + 1200;
        }
        boolean reversing = now < reverseUntil;
        // Below 0.1 either way no key is held, so a car that is nearly on course does not flip
        // between left and right.
        int steer = side > 0.1F ? RIGHT : side < -0.1F ? LEFT : 0;
        if (reversing) {
            // Backing up, the same key turns the car the other way, so left and right swap.
            steer = steer == RIGHT ? LEFT : steer == LEFT ? RIGHT : 0;
        }
        // Keys change only when the choice changes; the old key goes up before the new one goes
        // down, so at most one steering key and one pedal are held.
        if (steer != steering) {
            release(steering);
            press(steer);
            steering = steer;
        }
        int pedalNow = reversing ? DOWN : UP;
        if (pedalNow != pedal) {
            release(pedal);
            press(pedalNow);
            pedal = pedalNow;
        }
    }

    /** Lets go of every key. */
    void stop() {
        release(steering);
        release(pedal);
        steering = pedal = 0;
    }

    private void press(int key) {
        if (key != 0) {
            // Through the canvas the keys follow the running game's key handling; otherwise
            // onCommand takes the press and onKey the release.
            if (throughCanvas) KORa.m_pCanvas.keyPressed(key); else race.onCommand(key);
        }
    }

    private void release(int key) {
        if (key != 0) {
            if (throughCanvas) KORa.m_pCanvas.keyReleased(key); else race.onKey(key);
        }
    }

    /**
     * Sets the race config for the first stage of the mode on the campaign map as LevelMapScreen.applyLevelConfig
     * does (map format of LevelMapScreen.loadData), loads the race as RaceScreen2.update does and starts it.
     */
    static RaceScreen2 load(RaceScreen2 race, int mode) throws Exception {
        // Every field is read, even the skipped ones, so the stream stays in step with the map
        // format; the order and sizes of the reads must match it.
        InputStream in = ResourceArchive.open("/campaign/campaign.000");
        int nodes = StreamReader.readUnsignedByte(in);
        String[] dirs = new String[nodes];
        for (int i = 0; i < nodes; i++) {
            StreamReader.readInt(in);
            StreamReader.readString(in);
            dirs[i] = StreamReader.readString(in);
            StreamReader.readShort(in);
            StreamReader.readByte(in);
        }
        for (int i = StreamReader.readUnsignedByte(in); i > 0; i--) {
            StreamReader.readInt(in);
        }
        for (int i = StreamReader.readUnsignedByte(in); i > 0; i--) {
            StreamReader.readInt(in);
            StreamReader.readString(in);
        }
        for (int i = StreamReader.readUnsignedByte(in); i > 0; i--) {
            int kind = StreamReader.readUnsignedByte(in);
            int node = StreamReader.readUnsignedByte(in);
            StreamReader.readInt(in);
            StreamReader.readInt(in);
            int offset = StreamReader.readInt(in);
            // The first stage whose kind is the mode is loaded.
            if (kind == mode) {
                RaceScreen2.selectedCarIndex = -10;
                RaceScreen2.selectedLevel = dirs[node];
                RaceScreen2.raceMode = mode;
                RaceScreen2.dataOffset = offset;
                RaceScreen2.levelFile = "/campaign/campaign.001";
                RaceScreen2.dataLoaded = false;
                RaceScreen2.raceRecord = 0;
                RaceScreen2.lapRecord = 0;
                loadRace(race);
                // 24 is the racing state; setting it skips the start screen (22), which waits for
                // a key.
                RaceScreen2.state = 24;
                return race;
            }
        }
        // The map has no stage of this kind.
        throw new AssertionError("no stage of mode " + mode);
    }

    /** Loads the race's track, cars, HUD and lap times as RaceScreen2.update does before the countdown. */
    static void loadRace(RaceScreen2 race) {
        race.onStart();
        race.loadAssets();
        race.loadCars();
        race.buildHud();
        race.initSplits();
    }

    /**
     * Starts the game for a returning player, picks "Quick race" (132) on the title, one or more opponents on the
     * race setup panel (113) and the car on the car panel (125); returns the number of opponents picked.
     */
    static int pickQuickRace() {
        CoreUi.startAfterWizard();
        CoreUi.choose(132, RIGHT);
        CoreUi.waitPanel(113);
        CoreUi.moveTo(133, DOWN);
        // The selector on item 133 holds the number of opponents picked.
        final OptionSelector opponents = (OptionSelector) CoreUi.selectedItem();
        // Right is held until the index leaves 0, so at least one opponent is picked whatever the
        // frame timing.
        CoreUi.hold(RIGHT, new Game.Condition() {
            public boolean holds() {
                return opponents.selectedIndex != 0;
            }
        });
        // FIRE leaves the setup for the car panel, and FIRE there takes the car and starts the
        // race.
        CoreUi.press(FIRE);
        CoreUi.waitPanel(125);
        CoreUi.press(FIRE);
        return opponents.selectedIndex;
    }

    /** Waits (20 s at most) until the race loop is in the state; fails with what was awaited otherwise. */
    static void waitState(String what, final int state) {
        boolean reached = Game.waitFor(20000, new Game.Condition() {
            public boolean holds() {
                return RaceScreen2.state == state;
            }
        });
        assertTrue(what + ": race state " + state + ", is " + RaceScreen2.state, reached);
    }

    /** Waits for a quick race other than the one before to load and show its start screen. */
    static ChoiceScreen loaded(final Object before) {
        assertTrue("race loaded", Game.waitFor(20000, new Game.Condition() {
            public boolean holds() {
                // A screen other than the one before, so after Retry the old race is not taken for
                // the new one.
                return Game.active() instanceof ChoiceScreen && Game.active() != before && RaceScreen2.state == 22;
            }
        }));
        return (ChoiceScreen) Game.active();
    }

    /** Starts the loaded race with a key and drives the player's car until the standings; calls back each look. */
    static void driveToStandings(RaceScreen2 race, Runnable look) {
        Game.press(FIRE);
        // FIRE on the start screen must bring state 24 within 3 s.
        assertTrue(Game.waitFor(3000, new Game.Condition() {
            public boolean holds() {
                return RaceScreen2.state == 24;
            }
        }));
        RaceDriver driver = new RaceDriver(race, true);
        long end = System.currentTimeMillis() + 60000;
        // At most 60 s; the loop ends when the state leaves 24.
        while (RaceScreen2.state == 24 && System.currentTimeMillis() < end) {
            driver.step(System.currentTimeMillis());
            look.run();
            Game.pause(20);
        }
        driver.stop();
        assertEquals("standings", 27, RaceScreen2.state);
        // A car that has finished counts as retired.
        assertTrue(race.carSet.getCar(0).isRetired());
    }
}
