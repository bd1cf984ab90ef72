import org.junit.Test;

/**
 * With the server stopped, each online job says it could not connect: the tours' refresh and "Send results" (Bob 9),
 * register (61) and log in (57), the connection test (15), the phone model list (9), the campaign upload and
 * download (15).
 */
public class OnlineServerDownTest {
    @Test
    public void eachOnlineJobShowsItsConnectionError() throws Exception {
        OnlineGame.startServer();
        OnlineGame.startAtTitle();
        OnlineGame.openTours();
        // The tours are fetched while the server still runs, so their panel is open; every request
        // after this finds no server.
        OnlineGame.stopServer();

        OnlineGame.key(OnlineGame.RIGHT_SOFT);
        OnlineGame.choose(158);
        // Each bob number is the error message the class comment gives for that job: 9 for the
        // refresh, 61 for register, 57 for log in.
        OnlineGame.bob(9);
        OnlineGame.choose(216);
        OnlineGame.form("joe", "pw", "pw");
        OnlineGame.bob(61);
        OnlineGame.key(OnlineGame.RIGHT_SOFT);
        OnlineGame.waitPanel("accountPanel");
        OnlineGame.choose(217);
        OnlineGame.form("joe", "pw", null);
        OnlineGame.bob(57);
        OnlineGame.choose(167);
        OnlineGame.bob(9);
        OnlineGame.key(OnlineGame.RIGHT_SOFT);
        OnlineGame.choose(159);
        OnlineGame.waitPanel("mainPanel");

        OnlineGame.choose(2);
        OnlineGame.waitPanel("optionsPanel");
        OnlineGame.choose(227);
        // The connection test (227) fails with message 15, as the campaign upload (186) and
        // download (103) do further down.
        OnlineGame.bob(15);
        OnlineGame.choose(154);
        OnlineGame.bob(9);
        OnlineGame.choose(2);
        OnlineGame.waitPanel("optionsPanel");
        OnlineGame.choose(54);
        OnlineGame.waitPanel("extrasPanel");
        OnlineGame.choose(186);
        OnlineGame.bob(15);
        OnlineGame.choose(187);
        OnlineGame.waitPanel("campaignConfirmPanel");
        OnlineGame.choose(103);
        OnlineGame.bob(15);
    }
}
