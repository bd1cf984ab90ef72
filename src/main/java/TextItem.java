import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Text entry field of a SlidingMenu. Typing starts editing; while editing the field is not focusable,
// so its menu hands it the whole panel (SlidingMenu.paint) and its screen sends it every key.
public final class TextItem extends Widget
{
	// letters of the keypad keys 0-9, cycled by pressing the same key again
	private static final String[] keyLetters = { " 0", "._-1", "abc2ABC", "def3DEF", "ghi4GHI", "jkl5JKL",
		"mno6MNO", "pqrs7PQRS", "tuv8TUV", "wxyz9WXYZ" };
	// time in milliseconds within which the same key changes the last letter instead of adding one
	private static final int tapDelay = 1000;

	private StringBuffer text = new StringBuffer();
	private String defaultText = "";
	private boolean editing = false;
	private WrappedLabel label = null;	// shown above the field while it has the whole panel

	private char tapKey = 0;	// keypad key whose letter is still cycling, 0 when none
	/**
	 * Position of the current letter within the cycling key's letters.
	 */
	private int tapIndex = 0;
	private long tapTime = 0;

	public TextItem(Widget parent, int x, int y, int width, int height, int labelTextId)
	{
		super(parent, x, y, width, height);
		label = new WrappedLabel(this, 0, 0, labelTextId, UiResources.font2);
		setEnabled(true);
		setVisible(false);
	}

	public final boolean isEditing()
	{
		return editing;
	}

	public final String getText()
	{
		return text.toString();
	}

	// the value MainMenu reads: the text as typed
	public final String getValue()
	{
		return text.toString();
	}

	// number of characters typed
	public final int getLength()
	{
		return text.length();
	}

	// the text last set, restored when the user backs out of an empty field
	public final String getDefaultText()
	{
		return defaultText;
	}

	public final void setText(String s)
	{
		text.setLength(0);
		text.append(s);
		// Setting the text also makes it the text restored later.
		defaultText = s;
		tapKey = 0;
	}

	public final boolean isFocusable()
	{
		return !editing;
	}

	public final void setVisible(boolean visible)
	{
		super.setVisible(visible);
		// Hiding ends editing and any letter cycling, so the field starts fresh when shown again.
		if (!visible)
		{
			editing = false;
			tapKey = 0;
		}
	}

	public final int getType()
	{
		return 0;
	}

	public final int getWidth2()
	{
		// Never wider than the parent less a 10-pixel margin.
		if (width < parent.getWidth2() - 10)
		{
			return width;
		}
		return parent.getWidth2() - 10;
	}

	public final boolean handleKey(int keyCode)
	{
		if (!isActive())
		{
			return false;
		}
		int key = UiResources.mapKeyCode(keyCode);
		// Keypad and keyboard keys report their character code, so the code is read as a
		// character.
		char c = (char) keyCode;

		// clear, or the right soft key while there is text: delete the last character;
		// on an empty field it ends editing and is left to the menu, which puts the default text back
		if (key == -8 || key == -7)
		{
			if (text.length() == 0)
			{
				editing = false;
				tapKey = 0;
				return false;
			}
			text.setLength(text.length() - 1);
			tapKey = 0;
			return true;
		}

		// keypad keys type letters, before their game actions (2 = UP, 5 = FIRE ...) are read
		if (c >= '0' && c <= '9' || c == '*' || c == '#')
		{
			editing = true;
			typeKey(c);
			return true;
		}

		// a full keyboard sends the character itself
		if (keyCode >= ' ' && keyCode < 127)
		{
			editing = true;
			// A full keyboard never cycles, so the next keypad press adds a new letter.
			tapKey = 0;
			append(c);
			return true;
		}

		int action = UiResources.toGameAction(keyCode);
		// Any of these keys ends editing. When not editing, -6 is left to the menu and the others
		// start editing.
		if (key == -5 || key == -6 || action == Canvas.FIRE)
		{
			tapKey = 0;
			if (editing)
			{
				// done
				editing = false;
				return true;
			}
			if (key == -6)
			{
				return false;
			}
			editing = true;
			return true;
		}

		// leave the field
		if (action == Canvas.UP || action == Canvas.DOWN)
		{
			// Hiding the field also ends editing.
			setVisible(false);
			return true;
		}
		return false;
	}

	private void typeKey(char key)
	{
		// '*' and '#' have no other letters, so tapping them again leaves the same character.
		String letters = (key >= '0' && key <= '9') ? keyLetters[key - '0'] : String.valueOf(key);
		long now = System.currentTimeMillis();

		// Taps of the same key within a second cycle through its letters: "2" pressed fast gives
		// a, b, c, then 2, then A, B, C, and wraps back to a.
		if (key == tapKey && now - tapTime < tapDelay && text.length() > 0)
		{
			tapIndex = (tapIndex + 1) % letters.length();
			text.setCharAt(text.length() - 1, letters.charAt(tapIndex));
		}
		else
		{
			tapIndex = 0;
			if (!append(letters.charAt(0)))
			{
				// When the field is full, cycling stops so the next press tries to add again.
				tapKey = 0;
				return;
			}
		}
		tapKey = key;
		// The one-second window counts from the latest tap.
		tapTime = now;
	}

	// adds a character if the text still fits the field
	private boolean append(char c)
	{
		// The text keeps an 8-pixel margin inside the field width.
		if (UiResources.font2.stringWidth(text.toString() + c) > getWidth2() - 8)
		{
			return false;
		}
		text.append(c);
		return true;
	}

	public final void paint(Graphics g, int x, int y)
	{
		// Only the unrotated screen gets the whole panel; rotated screens paint the field in
		// place.
		if (editing && GameSettings.getActiveRotationIndex() == 0)
		{
			// the whole panel, which then paints nothing itself: its title bar (as high as SlidingMenu's)
			// shows the label, and the field stays in its place below
			int w = parent.getWidth2();
			// Height of the title bar above the field.
			int top = UiResources.font2.rowHeight(true) + 6;
			UiResources.drawGradient(g, x, y - top, w, top, 0x9c0000, 0xcf0000, true);
			UiResources.drawGradient(g, x, y, w, parent.getHeight(), 0x555555, 0x888888, true);
			label.paintAt(g, x + 5, y - top + 3, w - 10);
			paintField(g, x + getX(), y + getY(), getWidth2());
			return;
		}

		if (isActive())
		{
			// The highlight spans the screen across the current rotation: clip height when
			// rotated, since fillRect swaps the axes.
			fillRect(g, 0, y + getY() - 1, GameSettings.getActiveRotationIndex() == 0 ? g.getClipWidth() : g.getClipHeight(),
				getHeight(), 0xaaaaaa);
		}
		paintField(g, x + getX(), y + getY(), getWidth2());
	}

	private void paintField(Graphics g, int x, int y, int w)
	{
		BitmapFont font = UiResources.font2;
		int h = getHeight();
		fillRect(g, x, y + 2, w, h - 4, 0xcccccc);
		fillRect(g, x + 1, y + 3, w - 2, h - 6, 0x222222);

		int textX = x + 4;
		// Centres the text vertically in the field.
		int textY = y + (h - font.currentRowHeight()) / 2;
		if (GameSettings.getActiveRotationIndex() == 0)
		{
			font.drawString(g, getText(), textX, textY);
		}
		else if (GameSettings.getActiveRotationIndex() == 1)
		{
			// Rotated drawing maps (x, y) to (offsetX - y, x) for rotation 1 and to (y, clip
			// height - x) for rotation 3. Other rotations draw no text.
			font.drawString(g, getText(), UiResources.offsetX - textY, textX);
		}
		else if (GameSettings.getActiveRotationIndex() == 3)
		{
			font.drawString(g, getText(), textY, g.getClipHeight() - textX);
		}

		if (editing)
		{
			// A 2-pixel caret just after the text.
			fillRect(g, textX + font.stringWidth(getText()) + 2, y + 6, 2, h - 12, 0xffffff);
		}
	}

	// fills a rectangle given in unrotated screen coordinates
	private void fillRect(Graphics g, int x, int y, int w, int h, int color)
	{
		g.setColor(color);
		if (GameSettings.getActiveRotationIndex() == 0)
		{
			g.fillRect(x, y, w, h);
		}
		else if (GameSettings.getActiveRotationIndex() == 1)
		{
			// Width and height swap; the rectangle's far edge is taken from offsetX.
			g.fillRect(UiResources.offsetX - y - h, x, h, w);
		}
		else if (GameSettings.getActiveRotationIndex() == 3)
		{
			g.fillRect(y, g.getClipHeight() - x - w, h, w);
		}
	}
}
