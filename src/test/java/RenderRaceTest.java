/*
 * Runs a rainy quick race in the live game and checks its cameras, the clip line each one uses,
 * the standings orbit and the scene caches. OnGameThread temporarily replaces the canvas's active
 * screen so that startQuickRace and retryRace run inside a game tick. The test works in a fixed
 * order: it starts at the title, waits for the race to load, then races, cycles cameras, pauses
 * and retries, forces the finish, and returns to the title. At each step it waits on
 * RaceScreen2.state (22 loaded, 24 racing, 25 paused, 27 standings). GameServices.objectList is
 * compared by identity to show that caches were rebuilt or freed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/** A quick race in the rain from the title: cameras by the camera key, their clip line and pitch, the finish orbit, caches. */
public class RenderRaceTest {
    static final int FIRE = -5, LEFT_SOFT = -6, CAMERA = '#';

    /** Stands in for the active screen for one tick to run a task on the game thread, as the game's screens do. */
    static final class OnGameThread extends GameObject {
        /**
         * The screen this object replaces. It is put back after the task runs, and every draw and
         * key call is forwarded to it so the frame still shows that screen.
         */
        final GameObject screen;
        Runnable task;

        OnGameThread(GameObject screen, Runnable task) {
            this.screen = screen;
            this.task = task;
        }

        static void run(Runnable task) throws Exception {
            final Field active = MainCanvas.class.getDeclaredField("activeScreen");
            active.setAccessible(true);
            final OnGameThread stand = new OnGameThread((GameObject) active.get(KORa.m_pCanvas), task);
            active.set(KORa.m_pCanvas, stand);
            assertTrue(Game.waitFor(5000, new Game.Condition() {
                public boolean holds() {
                    return stand.task == null;
                }
            }));
        }

        public void update(float dt) {
            task.run();
            task = null;
            try {
                Field active = MainCanvas.class.getDeclaredField("activeScreen");
                active.setAccessible(true);
                if (active.get(KORa.m_pCanvas) == this) {
                    active.set(KORa.m_pCanvas, screen);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Forwarding the draw calls keeps the tick that runs the task visually the same as the
         * hidden screen.
         */
        public void render3D() {
            screen.render3D();
        }

        public void render(Graphics g) {
            screen.render(g);
        }

        public void renderOverlay(Graphics g) {
            screen.renderOverlay(g);
        }

        protected void onCommand(int key) {
            screen.onCommand(key);
        }

        protected void onKey(int key) {
            screen.onKey(key);
        }
    }

    /** Holds the camera key until the race has taken it (a frame may come late), then lets it go. */
    static SceneNode cycleCamera() {
        // The key is held until a different camera object is current, which returns the camera
        // that comes next in the cycle.
        final SceneNode before = RaceScreen.getCurrentCamera();
        CoreUi.hold(CAMERA, new Game.Condition() {
            public boolean holds() {
                return RaceScreen.getCurrentCamera() != before;
            }
        });
        return RaceScreen.getCurrentCamera();
    }

    static RaceScreen race() {
        // RaceScreen2 is read from the canvas's private gameScreen field. Its carSet holds the
        // cars and their motion.
        return ((RaceScreen2) Game.field(KORa.m_pCanvas, "gameScreen")).carSet;
    }

    static PlayerMotion car() throws Exception {
        return race().getCar(0).getMotion();
    }

    /** The clip line keeps the car and drops what lies behind the camera. */
    static void assertCulls(SceneNode camera) throws Exception {
        // The pause gives the race frames to move the camera and its clip line before they are
        // read.
        Game.pause(800);
        ClipPlane line = camera.getClipPlane();
        float x = car().getPositionX(), y = car().getPositionY();
        // The unit direction from the clip origin to the car is used to build a point 10 units
        // behind the origin on the far side. For example, a car at (8, 6) from the origin gives d
        // = 10 and a test point at (-8, -6) from the origin.
        float dx = x - line.getOriginX(), dy = y - line.getOriginY();
        float d = (float) Math.sqrt(dx * dx + dy * dy);
        assertTrue("car in view of " + camera, line.isInFront(x, y, 0f));
        assertFalse("behind " + camera + " culled",
                line.isInFront(line.getOriginX() - 10 * dx / d, line.getOriginY() - 10 * dy / d, 1f));
    }

    @Test
    public void quickRaceCyclesAndKeepsCamerasFollowsTheFinishAndFreesItsCaches() throws Exception {
        Emu.init();
        KORa.rand = new Random();
        GameSettings.setPremiumOn(true); // intro seen before
        GameSettings.saveGame();
        Game.start();
        assertTrue(Game.waitFor(20000, new Game.Condition() {
            public boolean holds() {
                return KORa.m_pCanvas.getMenuScreen() instanceof GameScreen;
            }
        }));
        Game.pause(1500);
        // The title's scenery list is kept so the race load can be shown to build a new one.
        ObjectList titleScenery = GameServices.objectList;
        // the quick race's start (GameScreen.update): track, laps, weather Rain, car, opponents, track type
        RaceScreen2.selectedLevel = "Ring";
        RaceScreen2.lapsRead = 1;
        RaceScreen2.environment = 1;
        RaceScreen2.selectedCarIndex = 0;
        RaceScreen2.opponentCount = 1;
        RaceScreen2.aiLevel = 1;
        OnGameThread.run(new Runnable() {
            public void run() {
                KORa.m_pCanvas.startQuickRace();
            }
        });
        RaceDriver.waitState("race loaded", 22);
        assertEquals("rain", 1, GameSettings.scrollOffset);
        ObjectList raceScenery = GameServices.objectList;
        assertNotNull(GameServices.tileManager);
        assertNotSame("caches built for the race", titleScenery, raceScenery);
        Game.press(FIRE);
        RaceDriver.waitState("racing", 24);

        // The starting camera and the two presses walk the cycle ChaseCamera, ChaseCamera2,
        // CameraController.
        assertTrue("saved camera 1", RaceScreen.getCurrentCamera() instanceof ChaseCamera);
        assertCulls(RaceScreen.getCurrentCamera());
        assertTrue(cycleCamera() instanceof ChaseCamera2);
        assertTrue(cycleCamera() instanceof CameraController);
        assertCulls(RaceScreen.getCurrentCamera());
        assertTrue("the far camera looks down on a slow car", Game.waitFor(5000, new Game.Condition() {
            public boolean holds() {
                return RaceScreen.getCurrentCamera().getPitch() < -2f;
            }
        }));
        // The camera index is changed only in memory and then reloaded, so reading 0 proves that
        // the stored choice won over the unsaved one.
        GameSettings.setCameraIndex(1);
        GameSettings.loadGame();
        assertEquals("choice saved", 0, GameSettings.getCameraIndex());

        Game.press(LEFT_SOFT);
        RaceDriver.waitState("paused", 25);
        OnGameThread.run(new Runnable() { // the pause menu's Retry
            public void run() {
                KORa.m_pCanvas.retryRace();
            }
        });
        RaceDriver.waitState("race started again", 22);
        Game.press(FIRE);
        RaceDriver.waitState("racing", 24);
        assertTrue("choice kept after a restart", RaceScreen.getCurrentCamera() instanceof CameraController);

        // Retiring the player's car makes the race go to the standings without driving a lap.
        race().getCar(0).retire(); // as RaceScreen.update retires a car that has run its laps
        RaceDriver.waitState("standings", 27);
        SceneNode orbit = RaceScreen.getCurrentCamera();
        assertTrue(orbit instanceof CarCamera);
        float turned = orbit.getRotation();
        // Five samples taken 300 ms apart must each lie within 10% of the orbit's distance from
        // the car.
        for (int i = 0; i < 5; i++) {
            Game.pause(300);
            float dx = car().getPositionX() - orbit.getClipPlane().getOriginX();
            float dy = car().getPositionY() - orbit.getClipPlane().getOriginY();
            float radius = orbit.getDistance();
            assertEquals("orbit around the car", radius, (float) Math.sqrt(dx * dx + dy * dy), 0.1f * radius);
        }
        // Over about 1.5 s, the orbit angle must grow by more than 10.
        assertTrue("orbit turns", orbit.getRotation() > turned + 10f);

        // The race's scenery list is taken again after the retry, because the restart may rebuild
        // it.
        raceScenery = GameServices.objectList;
        Game.press(FIRE); // standings: back to the title
        assertTrue(Game.waitFor(20000, new Game.Condition() {
            public boolean holds() {
                return KORa.m_pCanvas.getMenuScreen() instanceof GameScreen;
            }
        }));
        assertNotSame("race caches freed", raceScenery, GameServices.objectList);
    }
}
