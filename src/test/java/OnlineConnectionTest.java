import org.junit.Test;

/** Options, "Test connection" (227): the game asks the server's m.php?a=tc and Bob says it passed (64). */
public class OnlineConnectionTest {
    @Test
    public void connectionTestAnswers() throws Exception {
        OnlineGame.startServer();
        OnlineGame.startAtTitle();
        OnlineGame.choose(2);
        OnlineGame.waitPanel("optionsPanel");
        // Needs the server on the proxy port; Bob 64 shows the answer came back.
        OnlineGame.choose(227);
        OnlineGame.bob(64);
    }
}
