import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.junit.BeforeClass;
import org.junit.Test;

/** Word wrap of the text viewers and Bob's bubbles, and text entry in a name panel built as MainMenu builds it. */
public class UiTextTest {
    @BeforeClass
    public static void start() {
        Game.start();
    }

    // the rows from..to-1 put back together with a space between them
    private static byte[] join(TextPages pages, int from, int to, BitmapFont font) {
        ByteArrayOutputStream rows = new ByteArrayOutputStream();
        for (int i = from; i < to; i++) {
            if (i > from) {
                // The joined rows equal the encoded sentence only if each row break dropped
                // exactly one space and kept every word.
                rows.write(font.encodeChar(' '));
            }
            rows.write(pages.getPage(i), 0, pages.getPage(i).length);
        }
        return rows.toByteArray();
    }

    // rows break at spaces, fit the width, keep every word; a newline starts a new row
    @Test
    public void textPagesWrapAtSpacesWithinTheWidth() {
        String first = "Drive with the keys set in Options, Controls. By default 2 and 8 are gas and brake.";
        // At width 100 the newline forces "The view key." onto its own last row, so rows 0 to
        // rows-2 hold the first sentence.
        TextPages pages = new TextPages(100, first + "\nThe view key.");
        int rows = pages.getPageCount();
        assertTrue(rows > 3 && rows < 12);
        for (int i = 0; i < rows; i++) {
            assertTrue("row " + i, UiResources.font2.textWidth(pages.getPage(i)) <= 100);
        }
        assertArrayEquals(UiResources.font2.stringToBytes(first), join(pages, 0, rows - 1, UiResources.font2));
        assertArrayEquals(UiResources.font2.stringToBytes("The view key."), pages.getPage(rows - 1));
    }

    // Bob panel n is line n of /ui/bob.txt less its 4-char prefix, with the player's name and key names put in
    @Test
    public void bobPanelIsItsLineWithNameAndKeysPutIn() throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(
                UiTextTest.class.getResourceAsStream("/ui/bob.txt"), "UTF-8"));
        // Assumes bob.txt has at least 80 lines. readLine gives null past the end, and the scan
        // for '+' below would then throw NullPointerException.
        String[] lines = new String[80];
        for (int n = 0; n < lines.length; n++) {
            lines[n] = in.readLine();
        }
        GameSettings.playerName = "Zed";
        // A width of 1000 fits panel 0 on a single row.
        BobDialog hello = new BobDialog(1000, 0);
        assertEquals(1, hello.getPageCount());
        String expected = lines[0].substring(4);
        // Only the first '%' is replaced by the player's name.
        expected = expected.substring(0, expected.indexOf('%')) + "Zed" + expected.substring(expected.indexOf('%') + 1);
        assertArrayEquals(UiResources.blackFont.stringToBytes(expected), hello.getPage(0));

        int n = 0;
        // The first line holding '+' is a panel with a key name in it. The label of the key at
        // getTrackValue(1) must appear there with a space on each side.
        while (lines[n].indexOf('+') < 0) {
            n++;
        }
        BobDialog keys = new BobDialog(80, n);
        String brake = UiResources.getKeyLabel(UiResources.toKeyCode(GameSettings.getTrackValue(1)));
        // ISO-8859-1 maps each byte to one char, so indexOf compares the encoded bytes exactly.
        String text = new String(join(keys, 0, keys.getPageCount(), UiResources.blackFont), "ISO-8859-1");
        String name = new String(UiResources.blackFont.stringToBytes(" " + brake + " "), "ISO-8859-1");
        assertTrue(lines[n], text.indexOf(name) >= 0);
        for (int i = 0; i < keys.getPageCount(); i++) {
            assertTrue("row " + i, UiResources.blackFont.textWidth(keys.getPage(i)) <= 80);
        }
    }

    // a label narrower than its text takes a second row
    @Test
    public void labelGrowsARowWhenWrapped() {
        UiResources.setTourTitle(10, "Repeat the password");
        WrappedLabel label = new WrappedLabel(null, 0, 0, UiResources.tourTitleTextId + 10, UiResources.font2);
        int width = UiResources.font2.textWidth(UiResources.getKeyGlyph(UiResources.tourTitleTextId + 10));
        // Ten pixels more than the text's width keeps it on one row; ten pixels less wraps it into
        // exactly two.
        label.fitToWidth(width + 10);
        int oneRow = label.getHeight();
        label.fitToWidth(width - 10);
        assertEquals(2 * oneRow, label.getHeight());
        assertTrue(label.getWrappedWidth(width - 10) <= width - 10);
    }

    // a time gap is measured as it is drawn: sign, minutes, seconds, hundredths, whether behind or ahead
    @Test
    public void signedClockIsMeasuredAsDrawn() {
        BitmapFont font = UiResources.baseFont;
        // 12340 ms is 12 s and 34 hundredths, drawn "+12.34". 65200 ms is 1 min 5.2 s, drawn
        // "-01:05.2".
        assertEquals(font.stringWidth("+12.34"), font.signedClockWidth(12340));
        assertEquals(font.stringWidth("-12.34"), font.signedClockWidth(-12340));
        assertEquals(font.stringWidth("-01:05.2"), font.signedClockWidth(-65200));
    }

    private static ScrollBar bubble() {
        return (ScrollBar) Game.field(SceneView.class, "pageList");
    }

    // Bob's bubble has grown to its full size, when it takes keys and taps
    private static void bubbleOpen() {
        assertTrue("bubble open", Game.waitFor(5000, new Game.Condition() {
            public boolean holds() {
                return ((Float) Game.field(SceneView.class, "scaleFactor")).floatValue() >= 1.0F;
            }
        }));
        Game.pause(200);
    }

    // Bob's panels over the first start's wizard: a tap inside the bubble as drawn (from y 5, Bob standing high on
    // this screen) keeps the panel; text panels queued together show their own texts in turn
    @Test
    public void bobBubbleTakesTapsWhereDrawnAndKeepsEachText() {
        assertTrue("Bob's intro", Game.waitFor(20000, new Game.Condition() {
            public boolean holds() {
                return SceneView.isActive() && SceneView.getQueueCount() == 2 && CoreUi.panel() == 148;
            }
        }));
        bubbleOpen();
        // The bubble is drawn from y 5, so this tap lands 3 pixels above its bottom edge.
        int y = 5 + bubble().getHeight() - 3;
        KORa.m_pCanvas.pointerPressed(UiResources.offsetX / 2, y);
        KORa.m_pCanvas.pointerReleased(UiResources.offsetX / 2, y);
        // The queue still holds 2 panels, so the tap did not dismiss Bob.
        assertEquals("a tap inside keeps the panel", 2, SceneView.getQueueCount());
        CoreUi.dismissBob();

        String[] texts = { "One", "Two", "Three" };
        for (int i = 0; i < texts.length; i++) {
            SceneView.showText(texts[i]);
        }
        for (int i = 0; i < texts.length; i++) {
            bubbleOpen();
            assertArrayEquals(texts[i], UiResources.font2.stringToBytes(texts[i]), bubble().model.getPage(0));
            final int queued = SceneView.getQueueCount();
            // Holds fire until the queue count drops, so the next loop turn sees the next text.
            CoreUi.hold(CoreUi.FIRE, new Game.Condition() {
                public boolean holds() {
                    return SceneView.getQueueCount() != queued;
                }
            });
        }
        assertFalse(SceneView.isActive());
    }

    private static TextItem namePanelField(SlidingMenu panel) {
        panel.addItem(new WrappedLabel(null, 0, 0, 100, UiResources.font2), (byte) 2);
        panel.addItem(new BlankWidget(3), (byte) 0);
        TextItem field = new TextItem(panel, 0, 0, 300, 30, 100);
        panel.addItem(field, (byte) 0);
        return field;
    }

    // the keypad types letters: a key again within the tap delay changes the last letter, later it adds one
    @Test
    public void keypadTypesLettersByTapping() {
        SlidingMenu panel = new SlidingMenu(null, 0, 0, UiResources.offsetX, 100, 9, true);
        TextItem field = namePanelField(panel);
        assertSame(field, panel.getSelectedItem());
        assertTrue(field.isFocusable());

        assertTrue(panel.handleKey('2'));
        assertTrue(field.isEditing());
        assertFalse("the field has the panel while editing", field.isFocusable());
        panel.handleKey('2');
        panel.handleKey('6');
        assertEquals("bm", field.getText());
        // '2' twice cycles to "b", and '6', a different key, adds "m" at once. After 1100 ms,
        // longer than the tap delay, '6' adds a second "m" and '0' a space.
        Game.pause(1100);
        panel.handleKey('6');
        panel.handleKey('0');
        assertEquals("bmm ", field.getText());

        // text stops at the end of the field
        for (int i = 0; i < 60; i++) {
            // Alternating keys makes each press add a letter rather than cycle the last one. 60
            // letters overrun the field, which stops with 8 px to spare.
            panel.handleKey(i % 2 == 0 ? '8' : '9');
        }
        assertTrue(field.getLength() < 60);
        assertTrue(UiResources.font2.stringWidth(field.getText()) <= field.getWidth2() - 8);
    }

    // right soft key deletes, and on an empty field ends editing and is left to the menu (cancel); fire ends it too
    @Test
    public void editingDeletesCancelsAndEnds() {
        SlidingMenu panel = new SlidingMenu(null, 0, 0, UiResources.offsetX, 100, 9, true);
        TextItem field = namePanelField(panel);
        field.setText("Bo");
        // Before editing starts, -6 is left to the menu.
        assertFalse("the left soft key is the menu's", panel.handleKey(-6));

        panel.handleKey('3');
        assertEquals("Bod", field.getText());
        assertEquals("Bo", field.getDefaultText());
        assertTrue(panel.handleKey(-7));
        assertTrue(panel.handleKey(-7));
        assertTrue(panel.handleKey(-7));
        assertEquals("", field.getText());
        // "Bod" empties after three deletes. On the empty field -7 returns false so the menu can
        // cancel back to "Bo", the default text.
        assertFalse(panel.handleKey(-7));
        assertFalse(field.isEditing());
        assertSame(field, panel.getSelectedItem());

        panel.handleKey('4');
        assertTrue(field.isEditing());
        assertTrue(panel.handleKey(-5));
        assertFalse(field.isEditing());
        assertTrue(field.isFocusable());
        assertEquals("g", field.getValue());

        // fire opens it again; the menu leaving it (MainMenu selects the title) closes it, and the
        // title passes the selection back to the field, so it can be typed into again
        panel.handleKey(-5);
        assertTrue(field.isEditing());
        // Selecting the label at index 0 ends editing, and the selection passes back to the field.
        panel.setSelectedIndex(0);
        assertFalse(field.isEditing());
        assertSame(field, panel.getSelectedItem());
        assertTrue(panel.handleKey('2'));
    }
}
