/*
 * Shows a header label over up to three image-labelled entries and lets keys or the pointer pick
 * one. The cursor moves with UP and DOWN, a confirm key copies it into the selection, and stepping
 * past either end hides the menu. The selected entry is drawn with the second loaded icon and the
 * rest with the first. show places the cursor at the top or bottom unless a pointer tap already
 * set it.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChoiceMenu extends Widget
{
	private WrappedLabel header;
	private Image[] icons;
	private ImageLabel[] entries;
	private int count;
	private int selected;
	private int cursor;
	private boolean pointerHit;

	public ChoiceMenu(Widget parent, int x, int y, int titleId)
	{
		super(parent, 0, 0, 0, 0);
		header = null;
		icons = new Image[2];
		entries = null;
		count = 0;
		selected = 0;
		cursor = 0;
		pointerHit = false;
		setEnabled(true);
		setVisible(false);
		header = new WrappedLabel(this, 0, 0, titleId, UiResources.font2);
		entries = new ImageLabel[3];
		setWidth(header.getWidth2());
		selected = 1;
		try
		{
			InputStream var6 = ResourceArchive.open(UiResources.imagePaths[0]);
			icons[0] = Image.createImage(var6);
			var6.close();
			var6 = ResourceArchive.open(UiResources.imagePaths[1]);
			icons[1] = Image.createImage(var6);
			var6.close();
			icons[0].getWidth();
			return;
		}
		catch (IOException var5)
		{
			icons[0] = null;
			icons[1] = null;
			return;
		}
	}

	public final boolean handleKey(int keyCode)
	{
		if (!isActive())
		{
			return false;
		}
		// Codes -5 and -6 from mapKeyCode, and the RIGHT and FIRE actions, all confirm the entry
		// under the cursor.
		if ((UiResources.mapKeyCode(keyCode) == -5) || (UiResources.mapKeyCode(keyCode) == -6) || (UiResources.toGameAction(keyCode) == Canvas.RIGHT) || (UiResources.toGameAction(keyCode) == Canvas.FIRE))
		{
			selected = cursor;
			return true;
		}
		if (UiResources.toGameAction(keyCode) == Canvas.UP)
		{
			// Leaving past the first or last entry hides the menu but still reports the key as
			// handled.
			if (cursor - 1 < 0)
			{
				setVisible(false);
				return true;
			}
			--cursor;
			return true;
		}
		if (UiResources.toGameAction(keyCode) == Canvas.DOWN)
		{
			if (cursor + 1 >= count)
			{
				setVisible(false);
				return true;
			}
			++cursor;
			return true;
		}
		return false;
	}

	public final void paint(Graphics var1, int var2, int var3)
	{
		header.paintAt(var1, var2 + getX(), var3 + getY(), parent.getWidth2());
		int var4 = header.getHeight();
		int var5 = 0;
		while (var5 < count)
		{
			// Only the cursor entry has visible raised while it paints, and only when the menu is
			// active. The flag is cleared again right after.
			if (isActive() && var5 == cursor)
			{
				entries[var5].visible = true;
			}
			int var6 = var5 == selected? 1: 0;
			entries[var5].setIcon(icons[var6], 5, (byte)2);
			entries[var5].paintAt(var1, var2 + getX(), var3 + getY() + var4, parent.getWidth2());
			// Entries stack below the header, each offset by the heights of those above.
			var4 += entries[var5].getHeight();
			entries[var5].visible = false;
			++var5;
		}
	}

	public final void addEntry(int var1)
	{
		entries[count] = new ImageLabel(this, 0, 0, var1, UiResources.font2);
		entries[count].setAlign(getAlign());
		++count;
	}

	public final void setAlign(byte var1)
	{
		align = var1;
		int var2 = 0;
		while (var2 < count)
		{
			entries[var2].setAlign(getAlign());
			++var2;
		}
	}

	public final int getSelected()
	{
		return selected;
	}

	public final void setSelected(int var1)
	{
		selected = var1;
	}

	public final int getWidth2()
	{
		return header.getWrappedWidth(parent.getWidth2());
	}

	/**
	 * A pointer tap consumes pointerHit so the cursor it set survives. Otherwise byte 5 starts at
	 * the first entry, 6 at the last, and other values keep the cursor.
	 */
	public final void show(boolean var1, byte var2)
	{
		setVisible(true);
		if (pointerHit)
		{
			pointerHit = false;
			return;
		}
		if (var2 == 5)
		{
			cursor = 0;
			return;
		}
		if (var2 == 6)
		{
			cursor = count - 1;
		}
	}

	public final void fitToWidth(int var1)
	{
		header.fitToWidth(var1);
		int var2 = 0;
		while (var2 < count)
		{
			entries[var2].fitToWidth(var1);
			++var2;
		}
	}

	public final int getHeight()
	{
		int var1 = header.getHeight();
		int var2 = 0;
		while (var2 < count)
		{
			var1 += entries[var2].getHeight();
			++var2;
		}
		return var1;
	}

	public final int getType()
	{
		return 1;
	}

	public final boolean containsPoint(int var1, int var2)
	{
		int var3 = header.getHeight();
		int var4 = 0;
		while (var4 < count)
		{
			// var2 is made relative to each entry's top by subtracting getY and the heights above
			// it. A hit sets both the cursor and the selection.
			if (entries[var4].containsPoint(var1, var2 - var3 - getY()))
			{
				selected = cursor = var4;
				pointerHit = true;
				return true;
			}
			var3 += entries[var4].getHeight();
			++var4;
		}
		return false;
	}
}
