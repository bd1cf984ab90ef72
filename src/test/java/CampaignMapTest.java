/*
 * Opens the campaign map through the title entry with text 54 and picks a race and a car with
 * keys. It wins that race, checks the map's progress and percentage and that a new map reads the
 * same progress, then backs out to the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3: the campaign map from the title ("Play", text 54), a race on it, its result saved, back to the title. */
public class CampaignMapTest {
    @Test
    public void aRaceWonFromTheMapIsSavedAndBackLeadsToTheTitle() {
        MainCanvas canvas = CampaignPlay.start();
        LevelMapScreen map = CampaignPlay.openMap(54);
        assertSame(canvas.getCurrentCampaign(), map);

        Game.press(-5);
        assertEquals("preview of a race of the map", "/campaign/campaign.001", RaceScreen2.levelFile);
        assertEquals(map.getLevelDir(0), RaceScreen2.selectedLevel);
        // The second FIRE leaves the preview, then -4 and FIRE settle the car choice. The check
        // after loading confirms that whichever car ended up selected is one the map has unlocked.
        Game.press(-5);
        Game.press(-4);
        Game.press(-5);
        RaceScreen2 race = CampaignPlay.loaded();
        assertTrue("the car picked is unlocked", map.isUnlocked(RaceScreen2.selectedCarIndex));

        assertTrue("race time", CampaignPlay.win(race) > 0);
        assertSame(map, Game.active());
        assertEquals(1, map.progress);
        // With 7 countable races, one win gives 100 / 7, kept as the whole number 14.
        assertEquals("1 of the 7 races that are not boss races", 14, map.completionPercent);
        assertEquals("progress in KORa_score, read at the next start", 1,
                new LevelMapScreen(canvas, "/campaign/campaign").progress);

        assertTrue("title menu", CampaignPlay.backToTitle());
    }
}
