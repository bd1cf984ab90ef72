import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Retry (the left soft key) on the standings of a quick race, in the game behind the licence check. */
public class RaceRetryTest {
    @Test
    public void retryStartsTheRaceAgainWithThePlayerBehindTheCarsItBeat() {
        RaceDriver.pickQuickRace();
        ChoiceScreen race = RaceDriver.loaded(null);
        int cars = race.getRacerCount();
        assertTrue(cars > 1);
        RaceDriver.driveToStandings(race, new Runnable() {
            public void run() {
            }
        });
        // place is the player's index in the finish order, with 0 for first.
        int place = 0;
        while (race.finishOrder[place] != 0) {
            place++;
        }

        // -6 is the left soft key, Retry on the standings.
        Game.press(-6);
        ChoiceScreen again = RaceDriver.loaded(race);
        assertEquals(cars, again.getRacerCount());
        // the slots of the player and of the car that had its slot are swapped
        assertEquals("grid slot", cars - 1 - place, again.getRacerPosition(0));
        assertEquals(0, again.getRacerPosition(cars - 1 - place));
    }
}
