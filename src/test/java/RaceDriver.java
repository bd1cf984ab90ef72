import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Field;

/**
 * Drives the player's car the way a player does, with keys: it steers at the track's own path (TrackPath, as the
 * AI cars do), holds "up" (which accelerates with the arrow-keys layout; with "auto gas" the car accelerates by
 * itself) and backs out of a wall with the brake. Also starts races: a quick race in the running game through the
 * title menu, or a campaign stage of a mode loaded as the race loop loads it, for tests that step it frame by frame.
 */
final class RaceDriver {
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
        if (!race.carSet.isCountdownOver()) {
            return;
        }
        Vehicle car = race.carSet.getCar(0);
        PlayerMotion m = car.getMotion();
        float p = car.getTrackProgress();
        Vector2 target = path.getPointAt(p - (float) Math.floor(p), 1);
        float dx = target.getX() - m.getPositionX(), dy = target.getY() - m.getPositionY();
        // the heading is (sin a, cos a); positive: the target lies to the right
        float side = ((float) Math.sin(m.getAngle()) * dy - (float) Math.cos(m.getAngle()) * dx)
                / (float) Math.sqrt(dx * dx + dy * dy + 0.0001F);
        if (m.getSpeed() > 0.15F || slowSince < 0) {
            slowSince = now;
        }
        if (now - slowSince > 800 && now > reverseUntil) {
            reverseUntil = now + 1200;
            slowSince = now + 1200;
        }
        boolean reversing = now < reverseUntil;
        int steer = side > 0.1F ? RIGHT : side < -0.1F ? LEFT : 0;
        if (reversing) {
            steer = steer == RIGHT ? LEFT : steer == LEFT ? RIGHT : 0;
        }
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
            if (kind == mode) {
                RaceScreen2.selectedCarIndex = -10;
                RaceScreen2.selectedLevel = dirs[node];
                RaceScreen2.selectedCar = mode;
                RaceScreen2.dataOffset = offset;
                RaceScreen2.levelFile = "/campaign/campaign.001";
                RaceScreen2.dataLoaded = false;
                RaceScreen2.weather = 0;
                RaceScreen2.unusedCounter = 0;
                race.onStart();
                race.loadAssets();
                race.loadCars();
                race.buildHud();
                race.initLapTimes();
                RaceScreen2.state = 24;
                return race;
            }
        }
        throw new AssertionError("no stage of mode " + mode);
    }

    /**
     * Starts the game for a returning player, picks "Quick race" (132) on the title, one or more opponents on the
     * race setup panel (113) and the car on the car panel (125); returns the number of opponents picked.
     */
    static int pickQuickRace() {
        GameSettings.setPremiumOn(true);
        Game.start();
        waitPanel(0);
        for (int i = 0; i < 12 && selected() != 132; i++) {
            move(RIGHT);
        }
        menuPress(FIRE);
        waitPanel(113);
        for (int i = 0; i < 8 && !(selectedItem() instanceof OptionSelector
                && ((OptionSelector) selectedItem()).titleItem.getTextId() == 133); i++) {
            move(DOWN);
        }
        final OptionSelector opponents = (OptionSelector) selectedItem();
        hold(RIGHT, new Game.Condition() {
            public boolean holds() {
                return opponents.selectedIndex != 0;
            }
        });
        menuPress(FIRE);
        waitPanel(125);
        menuPress(FIRE);
        return opponents.selectedIndex;
    }

    /** Waits for a quick race other than the one before to load and show its start screen. */
    static ChoiceScreen loaded(final Object before) {
        assertTrue("race loaded", Game.waitFor(20000, new Game.Condition() {
            public boolean holds() {
                return active() instanceof ChoiceScreen && active() != before && RaceScreen2.state == 22;
            }
        }));
        return (ChoiceScreen) active();
    }

    /** Starts the loaded race with a key and drives the player's car until the standings; calls back each look. */
    static void driveToStandings(RaceScreen2 race, Runnable look) {
        Game.press(FIRE);
        assertTrue(Game.waitFor(3000, new Game.Condition() {
            public boolean holds() {
                return RaceScreen2.state == 24;
            }
        }));
        RaceDriver driver = new RaceDriver(race, true);
        long end = System.currentTimeMillis() + 60000;
        while (RaceScreen2.state == 24 && System.currentTimeMillis() < end) {
            driver.step(System.currentTimeMillis());
            look.run();
            Game.pause(20);
        }
        driver.stop();
        assertEquals("standings", 27, RaceScreen2.state);
        assertTrue(race.carSet.getCar(0).isRetired());
    }

    static MainMenu menu() {
        return (MainMenu) KORa.m_pCanvas.getMenuScreen();
    }

    /** Title text id of the settled menu panel, -1 while none is. */
    static int panel() {
        GameObject screen = KORa.m_pCanvas.getMenuScreen();
        if (!(screen instanceof MainMenu) || menu().currentPanel == null || menu().pendingPanel != null) {
            return -1;
        }
        return ((WrappedLabel) menu().currentPanel.items[0]).getTextId();
    }

    static void waitPanel(final int title) {
        assertTrue("panel " + title, Game.waitFor(20000, new Game.Condition() {
            public boolean holds() {
                if (SceneView.isActive()) {
                    Game.press(FIRE);
                }
                return panel() == title && !SceneView.isActive();
            }
        }));
    }

    private static Widget selectedItem() {
        return menu().currentPanel.getSelectedItem();
    }

    private static int selected() {
        return selectedItem() instanceof WrappedLabel ? ((WrappedLabel) selectedItem()).getTextId() : -1;
    }

    /** Holds the key until the menu has taken it. */
    private static void menuPress(final int key) {
        hold(key, new Game.Condition() {
            public boolean holds() {
                return menu().pendingKey != key;
            }
        });
    }

    /** Holds the key until another entry is selected. */
    private static void move(int key) {
        final Widget before = selectedItem();
        hold(key, new Game.Condition() {
            public boolean holds() {
                return selectedItem() != before;
            }
        });
    }

    private static void hold(int key, Game.Condition done) {
        KORa.m_pCanvas.keyPressed(key);
        Game.waitFor(3000, done);
        KORa.m_pCanvas.keyReleased(key);
        Game.pause(200);
    }

    /** The screen the canvas updates and sends the keys to. */
    static Object active() {
        return field(KORa.m_pCanvas, "activeScreen");
    }

    static Object field(Object o, String name) {
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("no field " + name);
    }
}
