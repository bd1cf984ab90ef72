import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/**
 * The car and track rules a race rests on, in a quick race (ChoiceScreen) on the shipped Ring level, loaded as
 * RaceScreen2 loads it and stepped frame by frame through RaceScreen2.update, with the keys of the default
 * settings: the player accelerates by itself, down brakes and reverses. The AI cars drive the laps.
 */
public class VehicleRaceTest {
    /**
     * Frame length in seconds: the 60 countdown frames take 3 s, and 900 frames give a car 45 s.
     */
    private static final float DT = 0.05F;
    private static final int BRAKE = -2, RIGHT = -4;

    private ChoiceScreen race;
    private Vehicle player;
    private Vehicle ai;
    /**
     * JUnit builds a new instance per test, so this is 0 unless a test sets it before start.
     */
    private int car = 0;

    /**
     * The statics are set before the ChoiceScreen is built and loaded. Car 0 is the player, car 1
     * the first AI car.
     */
    private void start(boolean reversed, int opponents, int aiLevel, long seed) {
        Emu.init();
        // Reseeded on each start, so a seed repeats the same race.
        KORa.rand = new Random(seed);
        GameServices.init();
        RaceScreen2.selectedLevel = "Ring";
        RaceScreen2.lapsRead = 2;
        RaceScreen2.selectedCarIndex = car;
        RaceScreen2.opponentCount = opponents;
        RaceScreen2.aiLevel = aiLevel;
        RaceScreen2.reversedTrack = reversed;
        race = new ChoiceScreen(new MainCanvas());
        RaceDriver.loadRace(race);
        RaceScreen2.state = 24;
        player = race.carSet.getCar(0);
        ai = race.carSet.getCar(1);
        // the countdown
        for (int i = 0; i < 60; i++) {
            race.update(DT);
        }
    }

    @Test
    public void aWallStopsTheCar() {
        start(false, 1, 1, 1);
        // full throttle, no steering: straight into the outer wall of the first corner (the map ends at x = 45)
        for (int i = 0; i < 400; i++) {
            race.update(DT);
            // Checked every frame, so a car that passes the wall and comes back still fails.
            assertTrue("left the road at x=" + player.getMotion().getPositionX(), player.getMotion().getPositionX() < 45.0F);
        }
        assertTrue("still moving: " + player.getMotion().getSpeed(), player.getMotion().getSpeed() < 0.1F);
        // Between 35 and 45: the wall stopped it, not a stop short of the wall.
        assertTrue("never reached the wall", player.getMotion().getPositionX() > 35.0F);
    }

    @Test
    public void theRaceClockRunsOnForACarThatLeftTheTiles() {
        car = 7;
        start(false, 1, 1, 1);
        for (int i = 0; i < 15; i++) {
            race.update(DT);
        }
        // hard right at speed, on frames of 0.2 s as a slow phone gives: the fast car gets past a wall into a
        // cell without a tile, and each frame still counts its time
        race.onCommand(RIGHT);
        boolean offTheTiles = false;
        // The time is checked only while the player is not retired.
        for (int i = 0; i < 85 && !player.isRetired(); i++) {
            int time = player.getRaceTime();
            race.update(0.2F);
            // A 0.2 s frame adds 200, so the race time counts milliseconds.
            assertEquals("race time in frame " + i, time + 200, player.getRaceTime());
            // Position over Prop.unitHeight gives the cell; adding 0.5 before the cast rounds to
            // the nearest cell for non-negative coordinates.
            offTheTiles |= race.getTrack().tileAt((int) (player.getMotion().getPositionX() / Prop.unitHeight + 0.5F),
                    (int) (player.getMotion().getPositionY() / Prop.unitHeight + 0.5F)) == null;
        }
        assertTrue(offTheTiles);
    }

    @Test
    public void aHiddenCarRacesTheAiCars() {
        car = 50; // a stage's hidden car, /cars/1.car
        start(false, 1, 1, 1);
        for (int i = 0; i < 900 && !ai.isRetired(); i++) {
            race.update(DT);
        }
        assertTrue("the AI car finished", ai.isRetired());
    }

    @Test
    public void aTrackTileWithoutWallsLoads() throws Exception {
        Emu.init();
        GameServices.init();
        // no collision points, wall segments or edges (in src/test/resources: a ".lvl" path is read straight
        // from the class path)
        Prop tile = new Prop("/tiles/open.lvl");
        tile.load(GameServices.renderer);
        assertTrue(tile.isLoaded());
        assertFalse("no wall", tile.checkCollision(0, 0.0F, 0.0F));
    }

    @Test
    public void aLapIsCountedOncePerLoopAndNotByReversingOverTheLine() {
        start(false, 1, 1, 1);
        // Braking from the first frame reverses the player back over the start line, which must
        // count no lap.
        race.onCommand(BRAKE);
        // Starts at 1, so only progress below 0, behind the line, passes the end check.
        float lowest = 1.0F;
        int laps = 0;
        for (int i = 0; i < 900; i++) {
            // The end checks need the player forward again from here, with progress between 0 and
            // 1 and still no lap.
            if (i == 120) {
                race.onKey(BRAKE);
            }
            race.update(DT);
            lowest = Math.min(lowest, player.getTrackProgress());
            assertEquals(-1, player.getLapJustCompleted());
            // Checked on each change, so two laps in one step fail. Checkpoints count across the
            // race: lap 1 ends at 1, lap 2 at 3.
            if (ai.getLapCount() != laps) {
                laps++;
                assertEquals("one lap per loop", laps, ai.getLapCount());
                // both checkpoints of each lap were passed before the lap counted
                assertEquals(2 * laps - 1, ai.getRaceCheckpoint());
                // the knockout's lap, in the step it is completed only
                assertEquals(laps - 1, ai.getLapJustCompleted());
            } else {
                // Every other step gives -1, so each lap is reported once.
                assertEquals(-1, ai.getLapJustCompleted());
            }
        }
        assertTrue("the player never reversed over the line", lowest < 0.0F);
        assertEquals(0, player.getLapCount());
        assertTrue(player.getTrackProgress() > 0.0F && player.getTrackProgress() < 1.0F);
        assertEquals(2, ai.getLapCount());
        assertTrue("the AI car finished", ai.isRetired());
        assertEquals(1, race.finishOrder[0]);
    }

    @Test
    public void theRankingOrdersCarsByLapsAndProgress() {
        start(false, 1, 1, 1);
        // the player stops at the first corner; the AI car passes it and laps it
        boolean passed = false;
        boolean pastTheLineBehindThePlayer = false;
        for (int i = 0; i < 500 && ai.getLapCount() < 2; i++) {
            race.update(DT);
            if (passed) {
                // Progress counts whole laps: an AI car at 1.1 ranks ahead of a player at 0.3,
                // though at 0.1 on the track it is behind.
                assertTrue("the car ahead ranks behind", ai.getTrackProgress() > player.getTrackProgress());
                pastTheLineBehindThePlayer |= ai.getLapCount() == 1 && ai.getTrackProgress() - 1.0F < player.getTrackProgress();
            }
            // its first checkpoint lies beyond the corner where the player stopped
            passed |= ai.getRaceCheckpoint() >= 0;
        }
        assertTrue(passed);
        assertTrue("the AI car never started its second lap", pastTheLineBehindThePlayer);
    }

    @Test
    public void checkpointsCountInTheOrderTheCarsPassThemOnAReversedTrack() {
        start(true, 1, 1, 1);
        StringBuffer passed = new StringBuffer();
        for (int i = 0; i < 900 && !ai.isRetired(); i++) {
            race.update(DT);
            // True only in the crossing step: one digit per checkpoint, two laps of two give 0 to
            // 3.
            if (ai.crossedCheckpoint()) {
                passed.append(ai.getRaceCheckpoint());
            }
        }
        assertEquals("0123", passed.toString());
    }

    @Test
    public void aiCarsOfTheHardestLevelFinishTheRace() {
        for (long seed = 1; seed <= 2; seed++) {
            // Three AI cars at level 4; start rebuilds the race for each seed.
            start(false, 3, 4, seed);
            for (int i = 0; i < 900; i++) {
                race.update(DT);
            }
            for (int car = 1; car <= 3; car++) {
                assertTrue("AI car " + car + " stuck (seed " + seed + ")", race.carSet.getCar(car).isRetired());
            }
        }
    }
}
