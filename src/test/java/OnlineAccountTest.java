import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The online tours' account (title "Online", menu): register (216, m.php?a=j), log out (219, ?a=l), a wrong
 * password refused (217, ?a=c), log in, change the password (218, ?a=n) and log in with the new one.
 */
public class OnlineAccountTest {
    @Test
    public void registerLoginWrongPasswordAndChangePassword() throws Exception {
        OnlineGame.startServer();
        OnlineGame.startAtTitle();
        OnlineGame.openTours();
        // The right soft key leads from the tours to the account entries chosen below.
        OnlineGame.key(OnlineGame.RIGHT_SOFT);

        OnlineGame.choose(216);
        OnlineGame.form("joe", "pw", "pw");
        OnlineGame.bob(62);
        assertEquals("joe", TourManager.userName);
        // A score of 1 marks the logged-in user; logging out and a refused login leave -1.
        assertEquals(1, TourManager.userScore);

        logOut();
        OnlineGame.choose(217);
        OnlineGame.form("joe", "xx", null);
        OnlineGame.bob(58);
        assertEquals(-1, TourManager.userScore);

        OnlineGame.choose(217);
        OnlineGame.form("joe", "pw", null);
        OnlineGame.bob(59);
        assertEquals(1, TourManager.userScore);

        OnlineGame.choose(218);
        // A null name leaves the name shown, so only the password changes.
        OnlineGame.form(null, "new", null);
        OnlineGame.bob(60);

        logOut();
        OnlineGame.choose(217);
        OnlineGame.form("joe", "new", null);
        OnlineGame.bob(59);
        assertEquals("joe", TourManager.userName);
    }

    private static void logOut() {
        OnlineGame.choose(219);
        OnlineGame.waitPanel("confirmPanel");
        // Entry 103 confirms the log-out panel; Bob 54 follows.
        OnlineGame.choose(103);
        OnlineGame.bob(54);
        assertEquals(-1, TourManager.userScore);
    }
}
