import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Options, "Phone model" (154): the brands (m.php?a=b) and a brand's models (?a=b&p=) come from the server, and the
 * chosen model's settings (?a=s&s=) are applied and saved (Bob 32).
 */
public class OnlineDeviceProfileTest {
    @Test
    public void brandsAndModelsAreListedAndAModelApplied() throws Exception {
        OnlineGame.startServer();
        final GameScreen menu = OnlineGame.startAtTitle();
        OnlineGame.choose(2);
        OnlineGame.waitPanel("optionsPanel");
        OnlineGame.choose(154);
        OnlineGame.waitPanel("nameEntryPanel");
        LabelItem list = (LabelItem) Game.field(menu, "nameList");
        // Labels are joined by single spaces, so "Sony Ericsson" reads as two words in this
        // string.
        assertEquals("brands", "Nokia Sony Ericsson Samsung", labels(list));

        // RIGHT moves to the second brand; FIRE asks for its models.
        OnlineGame.key(OnlineGame.RIGHT);
        OnlineGame.key(OnlineGame.FIRE);
        OnlineGame.check("models", new Game.Condition() {
            public boolean holds() {
                // nameStep 2 means the model list has been filled.
                return ((Integer) Game.field(menu, "nameStep")).intValue() == 2;
            }
        });
        assertEquals("models", "K750i K800i", labels(list));

        // FIRE on the first model applies its settings.
        OnlineGame.key(OnlineGame.FIRE);
        OnlineGame.bob(32);
        OnlineGame.waitPanel("optionsPanel");
        // contactInfo holds the brand and model of the applied profile.
        assertEquals("Sony Ericsson K750i", Game.field(GameSettings.class, "contactInfo"));
        // the low-end profile: lowest details, far view distance setting 3, no image cache
        assertEquals(0, GameSettings.getPlayerLives());
        assertEquals(0, GameSettings.getRank());
        assertEquals(2, GameSettings.getCoins());
        assertEquals(3, GameSettings.getSpeedLevel());
        assertEquals(Boolean.FALSE, Game.field(GameSettings.class, "keepResources"));
    }

    private static String labels(LabelItem list) {
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < list.getItemCount(); i++) {
            all.append(i > 0 ? " " : "").append(list.getLabel(i));
        }
        return all.toString();
    }
}
