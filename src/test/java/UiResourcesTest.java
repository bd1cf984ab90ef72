import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** The text table and the key mapping every screen goes through, after UiResources.initialize as the game runs it. */
public class UiResourcesTest {
    @BeforeClass
    public static void start() {
        Game.start();
    }

    // /ui/ui.txt: one "<id>:<text>" a line, cut at the first colon, encoded with the base font; ids 0-243 all there
    @Test
    public void textTableHoldsEveryLineOfUiTxt() throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(
                UiResourcesTest.class.getResourceAsStream("/ui/ui.txt"), "UTF-8"));
        // One flag for each of ids 0-243; an id of 244 or more throws
        // ArrayIndexOutOfBoundsException and fails the test.
        boolean[] seen = new boolean[244];
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            int colon = line.indexOf(':');
            // Only the first colon splits, so text may itself hold colons. A line with no colon
            // makes substring(0, -1) throw.
            int id = Integer.parseInt(line.substring(0, colon));
            assertArrayEquals(line, UiResources.baseFont.stringToBytes(line.substring(colon + 1)),
                    UiResources.getKeyGlyph(id));
            seen[id] = true;
        }
        for (int id = 0; id < seen.length; id++) {
            assertTrue("text " + id, seen[id]);
        }
        assertEquals("en", GameSettings.languageCode);
        assertTrue("day, hour and minute signs", UiResources.getKeyGlyph(170).length >= 3);
        // online tour titles go to the ids after the table's
        UiResources.setTourTitle(2, "Tour X");
        // Tour title 2 lands at id 246, so tour titles start right after the table, at 244 (246 -
        // 2).
        assertArrayEquals(UiResources.baseFont.stringToBytes("Tour X"), UiResources.getKeyGlyph(246));
    }

    // the default device (soft keys -6/-7, fire -5, arrows -1..-4) is found to be key layout 0
    @Test
    public void deviceKeysMapToTheGamesCodes() {
        assertEquals(-6, UiResources.mapKeyCode(-6));
        assertEquals(-7, UiResources.mapKeyCode(-7));
        assertEquals(-5, UiResources.mapKeyCode(-5));
        // Key 8 maps to -8, and -202/-203 map to the same soft-key codes -6/-7. A digit such as
        // '5' is not a game code and maps to Integer.MAX_VALUE.
        assertEquals(-8, UiResources.mapKeyCode(8));
        assertEquals(-6, UiResources.mapKeyCode(-202));
        assertEquals(-7, UiResources.mapKeyCode(-203));
        assertEquals(Integer.MAX_VALUE, UiResources.mapKeyCode('5'));
        assertEquals(Canvas.UP, UiResources.toGameAction(-1));
        assertEquals(Canvas.FIRE, UiResources.toGameAction(-5));
        assertTrue(UiResources.isDialChar('7') && UiResources.isDialChar('#'));
        assertFalse(UiResources.isDialChar(-5));
    }

    // arrows and the touch keys follow the screen's rotation
    @Test
    public void actionsTurnWithTheScreen() {
        try {
            // At rotation index 1 the device's up key (-1) acts as LEFT, and at index 3 as RIGHT.
            GameSettings.setRotationIndex(1);
            assertEquals(Canvas.LEFT, UiResources.toGameAction(-1));
            assertEquals(Canvas.DOWN, UiResources.toGameAction(-3));
            assertEquals(Canvas.LEFT, UiResources.toGameAction(UiResources.getLeftAction()));
            assertEquals(Canvas.UP, UiResources.toGameAction(UiResources.getUpAction()));
            assertEquals(Canvas.RIGHT, UiResources.toGameAction(UiResources.getRightAction()));
            GameSettings.setRotationIndex(3);
            assertEquals(Canvas.RIGHT, UiResources.toGameAction(-1));
            assertEquals(Canvas.LEFT, UiResources.toGameAction(UiResources.getLeftAction()));
            assertEquals(Canvas.UP, UiResources.toGameAction(UiResources.getUpAction()));
            assertEquals(Canvas.RIGHT, UiResources.toGameAction(UiResources.getRightAction()));
        } finally {
            // Restores rotation 0 even if an assertion fails, so other tests see unturned keys.
            GameSettings.setRotationIndex(0);
        }
        assertEquals(Canvas.UP, UiResources.toGameAction(-1));
        assertEquals(Canvas.LEFT, UiResources.toGameAction(UiResources.getLeftAction()));
        assertEquals(Canvas.DOWN, UiResources.toGameAction(UiResources.getDownAction()));
        assertEquals(Canvas.UP, UiResources.toGameAction(UiResources.getUpAction()));
        assertEquals(Canvas.RIGHT, UiResources.toGameAction(UiResources.getRightAction()));
    }

    // names of bound keys (Options, Controls rows; Bob's key placeholders): digits, actions, none
    @Test
    public void boundKeysHaveNames() {
        assertEquals("2", UiResources.getKeyLabel(UiResources.toKeyCode('2')));
        assertEquals("#", UiResources.getKeyLabel(UiResources.toKeyCode('#')));
        assertEquals("Up", UiResources.getKeyLabel(UiResources.toKeyCode(Canvas.UP)));
        assertEquals("Right", UiResources.getKeyLabel(UiResources.toKeyCode(Canvas.RIGHT)));
        // Integer.MAX_VALUE, the code of an unmapped key, is named "None".
        assertEquals("None", UiResources.getKeyLabel(UiResources.toKeyCode(Integer.MAX_VALUE)));
    }
}
