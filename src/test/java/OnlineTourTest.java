import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Title "Online" (157): the tours come from the server (m.php?a=i, ?a=t, ?a=u), are paged, one is raced on the
 * server's track and car, its result is kept, sent with "Send results" (158, ?a=u) and the rankings (166) list it.
 */
public class OnlineTourTest {
    @Test
    public void toursAreFetchedPagedRacedUploadedAndRanked() throws Exception {
        OnlineGame.startServer();
        GameSettings.playerName = "Tester";
        OnlineGame.startAtTitle();
        final TourManager tours = OnlineGame.openTours();
        // Three pages whose kinds run 0, 1, 2 in order; the page kind is what tells a turned page
        // from the one before.
        assertEquals(3, tours.getPageCount());
        assertEquals("kinds", "012", "" + tours.getPageKindAt(0) + tours.getPageKindAt(1) + tours.getPageKindAt(2));
        assertTrue("ends in the future", !tours.isExpired());
        turnPage(tours, OnlineGame.RIGHT);
        assertEquals(1, tours.getPageKind());
        // Turning right and then left must land on kind 0 again, so paging goes both ways.
        turnPage(tours, OnlineGame.LEFT);
        assertEquals(0, tours.getPageKind());

        // the tour list kept on the phone without its progress record, then the unchanged-revision check saves progress
        RecordStore.deleteRecordStore("KORa_record");
        TourManager kept = new TourManager();
        assertTrue(kept.loadTourFromStore());
        // A tour list kept on the phone with the same revision as the server's gives 2.
        assertEquals("unchanged revision", 2, kept.refresh());

        // race the total-time tour on its bytes from the server, driven as a player drives (RaceDriver)
        OnlineGame.key(OnlineGame.FIRE);
        // State 22 is the loaded race waiting on its start screen, as RaceDriver.loaded also waits
        // for it.
        OnlineGame.check("the tour race", new Game.Condition() {
            public boolean holds() {
                return Game.active() instanceof ResultsScreen && RaceScreen2.state == 22;
            }
        });
        RaceScreen2 race = (RaceScreen2) Game.active();
        // The race keeps the tour manager as its game data, which is how its time ends up in the
        // tour.
        assertSame(tours, ResultsScreen.gameData);
        // FIRE on the start screen starts the race.
        OnlineGame.key(OnlineGame.FIRE);
        final Vehicle car = race.carSet.getCar(0);
        RaceDriver driver = new RaceDriver(race, true);
        // At most 60 s of driving; the loop ends on state 27, the standings.
        for (long end = System.currentTimeMillis() + 60000; RaceScreen2.state != 27 && System.currentTimeMillis() < end; ) {
            driver.step(System.currentTimeMillis());
            Game.pause(20);
        }
        // Lets go of the held keys so none stays down into the menus that follow.
        driver.stop();
        OnlineGame.check("standings", new Game.Condition() {
            public boolean holds() {
                return RaceScreen2.state == 27;
            }
        });
        OnlineGame.key(OnlineGame.FIRE);
        OnlineGame.waitPanel("accountPanel"); // back at the tours
        // The player's race time becomes the score of the first tour.
        assertEquals("race time kept", car.getRaceTime(), tours.getScoreAt(0));
        // the first refresh of a tour manager with no tour list yet sends the time kept on the phone
        TourManager first = new TourManager();
        // A new manager has no tour list yet, so refresh gives 0 and uploads the kept time.
        assertEquals(0, first.refresh());
        assertEquals("kept time sent", car.getRaceTime(), first.getScoreAt(0));

        OnlineGame.key(OnlineGame.RIGHT_SOFT);
        OnlineGame.choose(158);
        OnlineGame.bob(23);
        // After "Send results" the server ranks the sent time: first place, 10 points, and Tester
        // as leader.
        assertEquals("place", 1, tours.getAttemptsAt(0));
        assertEquals("points", 10, tours.getPointsAt(0));
        assertEquals("leader", "Tester", tours.getSubItemName(0, 0));
        // The leader's sub-item id is his time, equal to the kept score.
        assertEquals(tours.getScoreAt(0), tours.getSubItemId(0, 0));
        assertEquals("overall place", 1, tours.getTotalScore());
        assertEquals("Tester", tours.getBonusName(0));

        OnlineGame.choose(166);
        OnlineGame.waitPanel("dataPanel");
        // The rankings panel shows the results menu in its scroll panel.
        assertSame(Game.field(OnlineGame.menu(), "resultsMenu"),
                Game.field(Game.field(OnlineGame.menu(), "scrollPanel"), "model"));
    }

    /** A tap let go once the page turned: a key still down 250 ms after the menu took it turns the page again. */
    private static void turnPage(final TourManager tours, int key) {
        final int before = tours.getPageKind();
        CoreUi.hold(key, () -> tours.getPageKind() != before);
    }
}
