/*
 * Drives the running game from the title into the map with text 233 and wins one race there
 * through CampaignPlay. It then checks that a new LevelScreen for "/campaign/deluxe" reads the
 * stored win back, while a fresh map for "/campaign/campaign" still reads zero progress.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7: the deluxe map from the title (text 233), a race on it with the map's own car, its own store, back. */
public class CampaignDeluxeTest {
    @Test
    public void aRaceWonOnTheDeluxeMapIsSavedInItsOwnStore() {
        MainCanvas canvas = CampaignPlay.start();
        LevelMapScreen deluxe = CampaignPlay.openMap(233);
        assertTrue(deluxe instanceof LevelScreen);

        // The first FIRE opens the preview of the selected race, whose level file is checked next.
        // The second FIRE starts that race.
        Game.press(-5);
        assertEquals("preview of a deluxe race", "/campaign/deluxe.001", RaceScreen2.levelFile);
        Game.press(-5);
        int time = CampaignPlay.win(CampaignPlay.loaded());
        assertTrue("race time", time > 0);
        assertEquals(deluxe, Game.active());
        assertTrue(deluxe.progress > 0);
        assertEquals("1 of its 6 races", 16, deluxe.completionPercent);

        assertTrue("title menu", CampaignPlay.backToTitle());
        assertFalse(MainCanvas.deluxeActive);
        assertEquals("KORa_deluxe, read when the map opens again", deluxe.progress,
                new LevelScreen(canvas, "/campaign/deluxe").progress);
        assertEquals("KORa_score untouched", 0, new LevelMapScreen(canvas, "/campaign/campaign").progress);
    }
}
