import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 6, the quick race, run in the game behind the licence check as a player runs it: title "Quick race" (132),
 * race setup (one lap, opponents), car, then the race: countdown, HUD (time, lap, position, speed, minimap),
 * finish, standings, and continue back to the title.
 */
public class RaceQuickTest {
    /**
     * Set by the look callback on each frame of the race.
     */
    private int speed, countdown;

    @Test
    public void aQuickRaceRunsThroughCountdownRaceAndStandingsBackToTheTitle() {
        // as a reversed campaign stage played before leaves it; the quick race has no reversed tracks
        RaceScreen2.reversedTrack = true;
        int opponents = RaceDriver.pickQuickRace();
        final ChoiceScreen race = RaceDriver.loaded(null);
        assertFalse(RaceScreen2.reversedTrack);
        int cars = race.getRacerCount();
        assertEquals("the player and the opponents", opponents + 1, cars);
        assertEquals(1, race.getLapCount());
        final GameHud hud = race.getHud();
        assertEquals(0, hud.firstValue);

        RaceDriver.driveToStandings(race, new Runnable() {
            public void run() {
                // The HUD's "bonus" field holds the shown speed; the highest one is kept.
                speed = Math.max(speed, ((Integer) Game.field(hud, "bonus")).intValue());
                // Each countdown step sets its bit, and steps above 4 share bit 4; steps 0 to 4
                // give 1 + 2 + 4 + 8 + 16 = 0x1F.
                countdown |= 1 << Math.min(((Byte) Game.field(hud, "countdownStep")).byteValue(), 4);
            }
        });
        assertEquals("countdown 3, 2, 1, go", 0x1F, countdown);
        assertTrue("race time", hud.firstValue > 0);
        assertEquals("laps", race.getLapCount(), Game.field(hud, "rightTotal"));
        assertEquals("cars", cars, Game.field(hud, "count"));
        assertTrue("speed", speed > 0);
        assertNotNull("minimap", Game.field(hud, "frameImage"));

        // the standings: the cars in the order they crossed the line, the player behind those that finished first
        for (int i = 0; i < cars; i++) {
            Vehicle car = race.carSet.getCar(race.finishOrder[i]);
            // Only the cars ahead of the player are checked; the loop ends at the player's place.
            if (race.finishOrder[i] == 0) {
                break;
            }
            assertTrue(car.isRetired());
            assertTrue(car.getRaceTime() <= race.carSet.getCar(0).getRaceTime());
        }

        Game.press(RaceDriver.FIRE);
        assertTrue("title", Game.waitFor(10000, new Game.Condition() {
            public boolean holds() {
                // Back at the title: the title screen, race state 21 and the first panel.
                return KORa.m_pCanvas.getMenuScreen() instanceof GameScreen && RaceScreen2.state == 21
                        && CoreUi.panel() == 0;
            }
        }));
    }
}
