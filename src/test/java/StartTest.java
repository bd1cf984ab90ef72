import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void introLeadsToTheTitleMenu() {
        Game.start();
        assertTrue("title menu", Game.waitFor(20000, new Game.Condition() {
            public boolean holds() {
                return KORa.m_pCanvas.getMenuScreen() instanceof GameScreen;
            }
        }));
    }
}
