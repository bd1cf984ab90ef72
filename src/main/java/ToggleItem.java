/*
 * A label that latches a toggled flag when confirmed by key or pointer; isToggled reads the flag
 * and reset clears it. UP and DOWN hide the label instead.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class ToggleItem extends WrappedLabel
{
	private boolean toggled;

	public ToggleItem(Widget parent, int x, int y, int textId, BitmapFont font)
	{
		super(parent, x, y, textId, font);
		toggled = false;
		setEnabled(true);
	}

	public void paint(Graphics g, int x, int y)
	{
		super.paint(g, x, y);
	}

	public final void paintWithFlag(Graphics g, int x, int y, boolean bold)
	{
		super.paintWithFlag(g, x, y, bold);
	}

	public final boolean handleKey(int keyCode)
	{
		if (!isActive())
		{
			return false;
		}
		// Confirm uses the same codes as ChoiceMenu: -5 and -6 from mapKeyCode, or the RIGHT and
		// FIRE actions.
		if ((UiResources.mapKeyCode(keyCode) == -5) || (UiResources.mapKeyCode(keyCode) == -6) || (UiResources.toGameAction(keyCode) == Canvas.RIGHT) || (UiResources.toGameAction(keyCode) == Canvas.FIRE))
		{
			toggled = true;
			return true;
		}
		if ((UiResources.toGameAction(keyCode) == Canvas.UP) || (UiResources.toGameAction(keyCode) == Canvas.DOWN))
		{
			setVisible(false);
			return true;
		}
		return false;
	}

	public final void reset()
	{
		toggled = false;
	}

	public final boolean isToggled()
	{
		return toggled;
	}

	public final int getType()
	{
		return 0;
	}

	public final boolean containsPoint(int x, int y)
	{
		// A tap in its row first shows a hidden item. Only a tap while it is visible buzzes and
		// toggles, so selecting takes two taps.
		if (super.containsRow(x, y))
		{
			if (visible)
			{
				KORa.buzz();
				toggled = true;
			}
			else
			{
				setVisible(true);
			}
			return true;
		}
		return false;
	}
}
