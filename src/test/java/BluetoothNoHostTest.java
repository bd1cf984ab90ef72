import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * Title menu, Bluetooth race (106), Join game (108), a car: with no host about, the search ends in "No game found"
 * (112) and the game goes back to the title menu.
 */
public class BluetoothNoHostTest {
    @Test
    public void aJoinWithNoHostShowsNoneFoundAndGoesBack() throws Exception {
        // No LoadingScreen hosts on the emulated stack, so the search has nothing to find.
        BluetoothRaceTest.useEmulatedStack();
        final GameScreen menu = OnlineGame.startAtTitle();
        OnlineGame.choose(106);
        OnlineGame.waitPanel("modePanel");
        OnlineGame.choose(108);
        OnlineGame.waitPanel("carPanel");
        OnlineGame.settle();
        OnlineGame.key(OnlineGame.FIRE);
        OnlineGame.check("No game found", new Game.Condition() {
            public boolean holds() {
                Object race = Game.field(KORa.m_pCanvas, "gameScreen");
                return race instanceof LoadingScreen && ((LoadingScreen) race).getStatusTextId() == 112;
            }
        });
        // The menu instance from the start must come back, not a new title screen.
        OnlineGame.check("back at the menu", new Game.Condition() {
            public boolean holds() {
                return Game.active() == menu;
            }
        });
        // The title panel is current and not hidden, so the menu can be used again.
        assertSame("the title panel", menu.mainPanel, menu.currentPanel);
        assertEquals("shown", Boolean.FALSE, Game.field(menu, "panelHidden"));
    }
}
