/*
 * Opens Help from the title through CoreUi and checks the text has more lines than fit. It scrolls
 * down line by line and back up one, then leaves with Back and checks the list let go of its text.
 */
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CoreHelpTest {
    /** Job 9: Help on the title shows /ui/help.txt, which scrolls down and up, and Back returns to the title. */
    @Test
    public void helpOpensScrollsAndGoesBack() {
        CoreUi.startAfterWizard();
        CoreUi.choose(52, CoreUi.RIGHT);
        CoreUi.waitPanel(52);
        final ListBox text = (ListBox) CoreUi.selectedItem();
        assertTrue("more lines than fit", text.getItemCount() > text.visibleCount);
        // The counter is copied into a final local because the anonymous Condition can read only
        // final locals. Each hold lasts until the first visible line reaches 1, then 2, then 3.
        for (int i = 1; i <= 3; i++) {
            final int line = i;
            CoreUi.hold(CoreUi.DOWN, new Game.Condition() {
                public boolean holds() {
                    return text.firstVisible == line;
                }
            });
        }
        CoreUi.hold(CoreUi.UP, new Game.Condition() {
            public boolean holds() {
                return text.firstVisible == 2;
            }
        });
        assertTrue("scrolled", text.firstVisible == 2);
        CoreUi.press(CoreUi.BACK);
        CoreUi.waitPanel(0);
        assertNull("text dropped", text.model);
    }
}
