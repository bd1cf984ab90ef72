/*
 * Builds campaign maps directly and feeds them made-up race results through applyLevelResult. It
 * then checks progress, completion percent, unlocked cars and the stored best times. The game is
 * started once for the class. Before each test both record stores are deleted and the settings are
 * saved with firstRun false, so each test starts on an empty campaign. key and dismiss pass keys
 * the way the canvas does; the map's pop-ups have to be closed before a race can be picked.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The progress rules of the campaign maps, on maps made as the game makes them, given race results as
 * MainCanvas.endRace gives them. Each win is on the race the map selects after the last win.
 */
public class CampaignProgressTest {
    /**
     * The one running game, started in startGame and handed to every map the tests build.
     */
    private static MainCanvas canvas;

    @BeforeClass
    public static void startGame() {
        canvas = CampaignPlay.start();
    }

    @Before
    public void emptyStores() {
        // Any exception from deleting, such as for a store that was never created, is ignored, so
        // the reset also works before the first test.
        for (String name : new String[] {"KORa_score", "KORa_deluxe"}) {
            try {
                RecordStore.deleteRecordStore(name);
            } catch (Exception absent) {
            }
        }
        // The deluxe test's last win sets firstRun and saves it. Resetting and saving here keeps
        // that out of the next test, which asserts firstRun is false.
        GameSettings.firstRun = false;
        GameSettings.saveGame();
    }

    /**
     * A finished race of mode 0 (GameDialog): the finish order as recordFinish leaves it (player 0), and, in place of
     * the player's car, its race time and best lap; hasWon, newRaceRecord and newLapRecord are the mode's own.
     */
    private static RaceScreen2 result(boolean won, final int time, final int lap) {
        RaceScreen2 race = new GameDialog() {
            public int getPlayerRaceTime() {
                return time;
            }

            public int getResultTime() {
                return lap;
            }
        };
        race.racerCount = 2;
        race.finishOrder = new int[2];
        // A loss records racer 1 first, so the player finishes second of the two slots. A win
        // records only the player, in first place.
        if (!won) {
            race.recordFinish(1);
        }
        race.recordFinish(0);
        return race;
    }

    /** A key on the map as the canvas passes it: pressed, one update, released. */
    private static void key(LevelMapScreen map, int code) {
        map.onCommand(code);
        map.update(0.05F);
        map.onKey(code);
    }

    /** Closes the map's pop-ups (new places, won cars) with FIRE, as the player must before choosing a race. */
    private static void dismiss(LevelMapScreen map) {
        // Keeps pressing FIRE while a path is still shown or pop-ups are pending; the loop ends
        // only when both counts reach zero.
        while (map.pathDepth > 0 || map.pendingCount > 0) {
            key(map, -5);
        }
    }

    /**
     * Returns the lowest car number that is unlocked now but was not in the snapshot, or -1 when
     * no car was added.
     */
    private static int newCar(LevelMapScreen map, boolean[] before) {
        for (int car = 0; car < before.length; car++) {
            if (!before[car] && map.isUnlocked(car)) {
                return car;
            }
        }
        return -1;
    }

    @Test
    public void percentCountsRacesButNotBossesAndEachBossUnlocksItsCar() {
        LevelMapScreen map = new LevelMapScreen(canvas, "/campaign/campaign");
        assertEquals(0, map.completionPercent);
        boolean[] cars = new boolean[8];
        for (int car = 0; car < 8; car++) {
            cars[car] = map.isUnlocked(car);
        }
        assertArrayEquals("only car 1 at the start", new boolean[] {false, true, false, false, false, false, false, false}, cars);

        // Seven countable races give the whole part of wins * 100 / 7: 4 wins give 57, 6 give 85,
        // 7 give 100.
        int[] percent = {14, 28, 42, 57, 71, 85, 100};
        for (int race = 0; race < 7; race++) {
            map.applyLevelResult(result(true, 60000, 20000));
            assertEquals(race + 1, map.progress);
            assertEquals(percent[race], map.completionPercent);
        }

        // After all seven races this result is for a boss race; losing it leaves progress at 7.
        map.applyLevelResult(result(false, 60000, 20000));
        assertEquals("a lost boss race unlocks nothing", -1, newCar(map, cars));
        assertEquals(7, map.progress);

        int[] unlocked = new int[7];
        // Takes a fresh snapshot before each boss win, so newCar reports only the car that win
        // added.
        for (int boss = 0; boss < 7; boss++) {
            for (int car = 0; car < 8; car++) {
                cars[car] = map.isUnlocked(car);
            }
            map.applyLevelResult(result(true, 60000, 20000));
            unlocked[boss] = newCar(map, cars);
        }
        // The fifth boss rewards car 1, already unlocked at the start, so newCar finds nothing
        // there.
        assertArrayEquals("rewards -1..-7 unlock cars 0, 2, 3, 4, (1, kept), 6, 5", new int[] {0, 2, 3, 4, -1, 6, 5}, unlocked);
        assertEquals("the boss of car 1 adds one to the progress instead", 8, map.progress);
        assertEquals(100, map.completionPercent);
        assertFalse("car 7 is the deluxe prize", map.isUnlocked(7));

        // A map built again from the same path must read progress 8, 100 percent and cars 0 to 6
        // back from KORa_score.
        LevelMapScreen restarted = new LevelMapScreen(canvas, "/campaign/campaign");
        assertEquals(8, restarted.progress);
        assertEquals(100, restarted.completionPercent);
        for (int car = 0; car < 7; car++) {
            assertTrue("car " + car + " after a restart", restarted.isUnlocked(car));
        }
    }

    @Test
    public void aRaceKeepsItsBestTimeAndLapAndPaysOnlyOnce() {
        LevelMapScreen map = new LevelMapScreen(canvas, "/campaign/campaign");
        map.applyLevelResult(result(true, 50000, 20000));
        dismiss(map);
        // -1 moves the selection from the race the map picked after the win back to the race just
        // won, so the second result lands on the same race.
        key(map, -1);
        map.applyLevelResult(result(true, 55000, 19000));
        assertEquals("a race won again pays nothing", 1, map.progress);

        LevelMapScreen restarted = new LevelMapScreen(canvas, "/campaign/campaign");
        assertEquals(1, restarted.progress);
        key(restarted, -1);
        key(restarted, -5);
        // Time and lap are kept apart: 50000 beats 55000, and 19000 from the second run beats
        // 20000. Picking the race with -1 and FIRE is what sets these statics.
        assertEquals("best race time, handed to the race", 50000, RaceScreen2.raceRecord);
        assertEquals("best lap", 19000, RaceScreen2.lapRecord);
    }

    @Test
    public void theDeluxeEndUnlocksCar7AndTheDeluxeKeepsItsProgressApart() {
        LevelMapScreen map = new LevelMapScreen(canvas, "/campaign/campaign");
        LevelMapScreen deluxe = new LevelScreen(canvas, "/campaign/deluxe");
        for (int race = 0; race < 5; race++) {
            deluxe.applyLevelResult(result(true, 60000, 20000));
        }
        assertFalse(GameSettings.firstRun);
        // Five wins out of six races give 500 / 6, kept as 83.
        assertEquals("5 of its 6 races; the boss counts in the total", 83, deluxe.completionPercent);
        map.applyLevelResult(result(true, 60000, 20000));
        // The deluxe wins before it have not moved the campaign map: its first win still opens 2
        // places.
        assertEquals("the campaign's first win still shows the 2 places it opens", 2, map.pathDepth);

        // The sixth deluxe win ends that map, setting firstRun and unlocking car 7 on the campaign
        // map object made earlier.
        deluxe.applyLevelResult(result(true, 60000, 20000));
        assertTrue(GameSettings.firstRun);
        assertTrue("car 7 on the campaign map", map.isUnlocked(7));
        assertEquals("KORa_score apart", 1, new LevelMapScreen(canvas, "/campaign/campaign").progress);

        // firstRun is cleared in memory, so reading true after loadGame shows the value was saved.
        GameSettings.firstRun = false;
        GameSettings.loadGame();
        assertTrue("saved with the settings", GameSettings.firstRun);
        assertEquals(deluxe.progress, new LevelScreen(canvas, "/campaign/deluxe").progress);
    }
}
