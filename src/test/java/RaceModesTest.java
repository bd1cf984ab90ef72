import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of the race modes, on the campaign's own stages: each race is loaded as the race loop loads it and
 * stepped frame by frame through RaceScreen2.update, with the player's car driven by keys (arrow-keys layout:
 * up accelerates) or left standing on the grid.
 */
public class RaceModesTest {
    /**
     * Each frame is 50 ms of race time, the same 50 ms per frame the driver is given as its clock.
     */
    private static final float DT = 0.05F;
    private static MainCanvas canvas;

    @BeforeClass
    public static void startUi() {
        Emu.init();
        // A fixed seed makes the races repeat; start seeds again so each test's race begins the
        // same way.
        KORa.rand = new Random(1);
        canvas = new MainCanvas();
        UiResources.initialize(canvas);
    }

    private static RaceScreen2 start(RaceScreen2 race, int mode, int hintLevel) throws Exception {
        KORa.rand = new Random(1);
        GameServices.init();
        GameSettings.setLevelIndex(2);
        GameSettings.setHintLevel(hintLevel);
        return RaceDriver.load(race, mode);
    }

    /** Steps the race until the player's car is out or has finished; the driver takes over after waitMs. */
    private static void race(RaceScreen2 race, RaceDriver driver, long waitMs) {
        // 6000 frames is 300 s of race time.
        for (int f = 0; f < 6000 && RaceScreen2.state == 24; f++) {
            // Driver time is the frame count times 50 ms, so waitMs counts in race time and not
            // wall time.
            if (driver != null && f * 50L >= waitMs) {
                driver.step(f * 50L);
            }
            race.update(DT);
        }
        assertEquals("standings", 27, RaceScreen2.state);
        if (driver != null) {
            driver.stop();
        }
    }

    private static void countdown(RaceScreen2 race) {
        for (int f = 0; f < 100 && !race.carSet.isCountdownOver(); f++) {
            race.update(DT);
        }
        assertTrue(race.carSet.isCountdownOver());
    }

    @Test
    public void theKnockoutPutsTheLastCarOutAtTheEndOfEachLap() throws Exception {
        LevelSequence race = (LevelSequence) start(new LevelSequence(canvas), 3, 1);
        int cars = race.getRacerCount();
        assertTrue(cars >= 3);
        // With 4 cars there are 3 laps: one car goes out at the end of each.
        assertEquals("one lap per opponent", cars - 1, race.getLapCount());

        // the player stays on the grid: out when all the others have done the first lap
        race(race, null, 0);
        assertTrue(race.carSet.getCar(0).isRetired());
        assertEquals(0, race.carSet.getCar(0).getLapCount());
        assertFalse("lost", race.hasWon());
        assertEquals("last", 0, race.finishOrder[cars - 1]);

        // behind the standings the race goes on: at the end of lap k the car that has not done it is out and
        // takes place cars - 1 - k; the car left alone finishes the last lap and wins
        int[] outAtLap = new int[cars];
        // The player, standing on the grid, already went out at the end of lap 1.
        outAtLap[0] = 1;
        for (int f = 0; f < 6000; f++) {
            race.update(DT);
            int laps = 0;
            boolean running = false;
            for (int i = 1; i < cars; i++) {
                // laps is the most laps any opponent has done; a car seen retired for the first
                // time is stamped with it.
                laps = Math.max(laps, race.carSet.getCar(i).getLapCount());
                running |= !race.carSet.getCar(i).isRetired();
            }
            for (int i = 1; i < cars; i++) {
                if (outAtLap[i] == 0 && race.carSet.getCar(i).isRetired()) {
                    outAtLap[i] = laps;
                }
            }
            // Stops once every opponent is out or finished.
            if (!running) {
                break;
            }
        }
        int winner = race.finishOrder[0];
        assertEquals("the winner did all laps", race.getLapCount(), race.carSet.getCar(winner).getLapCount());
        for (int place = 1; place < cars; place++) {
            int car = race.finishOrder[place];
            // With 4 cars: place 1 went out at lap 3 with 2 laps done, and place 3, the player,
            // went out at lap 1 with none.
            assertEquals("place " + place, cars - place, outAtLap[car]);
            assertEquals("out before the end of its lap", cars - place - 1, race.carSet.getCar(car).getLapCount());
        }
    }

    @Test
    public void aHotLapEndsWithTheFirstLapUnderTheTarget() throws Exception {
        ResultScreen race = (ResultScreen) start(new ResultScreen(canvas), 2, 1);
        Vehicle car = race.carSet.getCar(0);
        assertTrue(race.getLapCount() > 2);

        // the player waits on the grid as long as the target, then drives: the first lap is over the target,
        // the race goes on, and the second one, under it, ends the race with a win
        race(race, new RaceDriver(race, false), 3000 + race.target);
        assertEquals(2, car.getLapCount());
        // With two laps and the second one the best, total time minus best lap is the first lap,
        // which must be over the target.
        assertTrue(car.getRaceTime() - car.getBestLapTime() > race.target);
        assertTrue(car.getBestLapTime() <= race.target);
        assertEquals(car.getBestLapTime(), race.getResultTime());
        assertTrue("won", race.hasWon());
    }

    @Test
    public void theTimeTargetRaceHasAFlyingStartAndIsWonUnderTheTarget() throws Exception {
        // Run 0 drives at once and wins; run 1 waits as long as the target and loses.
        for (int run = 0; run < 2; run++) {
            LevelLoader2 race = (LevelLoader2) start(new LevelLoader2(canvas), 6, 1);
            Vehicle car = race.carSet.getCar(0);
            assertTrue(race.getLapCount() > 1);
            // flying start: the car drives itself through the countdown and is rolling when the clock starts
            assertTrue(car instanceof Car);
            countdown(race);
            assertTrue("rolling at the start", car.getMotion().getSpeed() > 0.5F);
            // The clock has only just started: at most one frame of 50 ms.
            assertTrue(car.getRaceTime() <= 50);

            // the whole race against the target: driven at once it is beaten; after waiting as long as the
            // target it is lost
            race(race, new RaceDriver(race, false), run * race.target);
            assertEquals(race.getLapCount(), car.getLapCount());
            assertEquals(car.getRaceTime(), race.getResultTime());
            assertEquals(run == 0, race.getResultTime() <= race.target);
            assertEquals(run == 0, race.hasWon());
        }
    }

    @Test
    public void theDuelIsWonByTheCarThatFinishesFirst() throws Exception {
        LevelLoader race = (LevelLoader) start(new LevelLoader(canvas), 4, 1);
        assertEquals(2, race.getRacerCount());
        Vehicle ai = race.carSet.getCar(1);
        countdown(race);
        // The duel starts standing, unlike the flying start of the time-target race.
        assertEquals("standing start", 0.0F, race.carSet.getCar(0).getMotion().getSpeed(), 0.0F);

        // the player waits until the other car has finished: the race goes on until the player finishes too
        RaceDriver driver = new RaceDriver(race, false);
        for (int f = 0; f < 6000 && !ai.isRetired(); f++) {
            race.update(DT);
        }
        assertTrue(ai.isRetired());
        // The opponent's finish does not end the race: it stays in state 24 until the player is
        // done.
        assertEquals(24, RaceScreen2.state);
        race(race, driver, 0);
        assertEquals(race.getLapCount(), race.carSet.getCar(0).getLapCount());
        // The opponent came first and the player second, so the player lost.
        assertEquals(1, race.finishOrder[0]);
        assertEquals(0, race.finishOrder[1]);
        assertFalse(race.hasWon());
    }

    @Test
    public void theRotatedStandingsShowEachRowAsTheUprightOnes() throws Exception {
        GameDialog race = (GameDialog) start(new GameDialog(canvas), 0, 1);
        race(race, new RaceDriver(race, false), 0);
        // No slide offset, so the standings are drawn where they come to rest.
        race.slideOffset = 0.0F;
        int rows = Math.min(race.getRacerCount(), 4), w = 240;
        assertTrue(rows > 1);
        Image upright = Image.createImage(w, w);
        GameSettings.setRotationIndex(0);
        race.drawStandings(upright.getGraphics());
        GameSettings.setRotationIndex(1);
        race.drawStandings(Image.createImage(w, w).getGraphics());
        // Rotation is set back to 0 so the setting does not carry into other tests.
        GameSettings.setRotationIndex(0);
        // the last row, with its gap to the winner, is drawn upright into the buffer that is then turned
        int h = race.carPreviewBuffer.getHeight(), bw = race.carPreviewBuffer.getWidth();
        // The gap between rows: with w 240, 3 rows of h 40 and a margin of 10 it is (240 - 120 -
        // 10) / 7 = 15, and never more than 30.
        int top = Math.min((w - Math.min(rows, 3) * h - race.hudMargin) / 7, 30);
        int[] expected = new int[bw * h], drawn = new int[bw * h];
        // The last upright row is read at x 10, after rows - 1 rows and gaps.
        upright.getRGB(expected, 0, bw, 10, top + (rows - 1) * (h + top), bw, h);
        race.carPreviewBuffer.getRGB(drawn, 0, bw, 0, 0, bw, h);
        assertTrue("the last row as drawn upright", java.util.Arrays.equals(expected, drawn));
    }

    @Test
    public void theScoreRunAddsTheSpeedShownAtEachCheckpoint() throws Exception {
        Screen race = (Screen) start(new Screen(canvas), 5, 2);
        Vehicle car = race.carSet.getCar(0);
        RaceDriver driver = new RaceDriver(race, false);
        int score = 0, traps = 0, best = 0;
        for (int f = 0; f < 6000 && RaceScreen2.state == 24; f++) {
            driver.step(f * 50L);
            race.update(DT);
            // A checkpoint counts only while the car is still racing.
            if (car.crossedCheckpoint() && !car.isRetired()) {
                // The shown speed is 100 times the speed, truncated: 0.874 shows 87.
                int speed = (int) (100.0F * car.getMotion().getSpeed());
                score += speed;
                best = Math.max(best, speed);
                traps++;
                race.update(0.6F); // a late frame, which the race skips, crosses no trap
            }
        }
        assertEquals(27, RaceScreen2.state);
        // For example, 3 laps and exit data of length 8 give 12 traps.
        assertEquals("a trap at each checkpoint of each lap", race.getLapCount() * race.getTrack().getExitDataLength() / 2, traps);
        assertEquals(score, race.getFirstValue());
        assertEquals(best, race.getSecondValue());
        assertEquals("won at the target", score >= race.target, race.hasWon());
        // the stored record is the better score
        assertEquals(score, race.newRaceRecord(score - 1));
        // A stored record above the run's score stays.
        assertEquals(score + 1, race.newRaceRecord(score + 1));
    }
}
