import javax.microedition.lcdui.Graphics;

public class ToggleItem extends WrappedLabel
{
	private boolean toggled;

	public ToggleItem(Widget var1, int var2, int var3, int var4, BitmapFont var5)
	{
		super(var1, var2, var3, var4, var5);
		toggled = false;
		setEnabled(true);
	}

	public void paint(Graphics var1, int var2, int var3)
	{
		super.paint(var1, var2, var3);
	}

	public final void paintWithFlag(Graphics var1, int var2, int var3, boolean var4)
	{
		super.paintWithFlag(var1, var2, var3, var4);
	}

	public final boolean handleKey(int var1)
	{
		if (!isActive())
		{
			return false;
		}
		if ((UiResources.mapKeyCode(var1) == -5) || (UiResources.mapKeyCode(var1) == -6) || (UiResources.toGameAction(var1) == 5) || (UiResources.toGameAction(var1) == 8))
		{
			toggled = true;
			return true;
		}
		if ((UiResources.toGameAction(var1) == 1) || (UiResources.toGameAction(var1) == 6))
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

	public final boolean containsPoint(int var1, int var2)
	{
		if (super.containsPoint2(var1, var2))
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
