/*
 * Base for menu widgets: keeps a position, size, alignment and enabled and visible flags, lays
 * itself out against its parent's width, and answers key and pointer tests. A widget only becomes
 * visible, and so active, while enabled.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Widget
{
	protected int originX;
	protected int offsetX;
	protected int y;
	protected int width;
	protected int height;
	protected byte align;
	private boolean enabled;
	protected boolean visible;
	protected Widget parent;
	private boolean hit;

	public Widget(Widget var1, int var2, int var3, int var4, int var5)
	{
		originX = 0;
		// -10000 marks an offset that has not been taken yet
		offsetX = -10000;
		y = 0;
		width = 0;
		height = 0;
		align = 0;
		enabled = false;
		visible = false;
		parent = null;
		hit = false;
		Widget var6 = var1;
		Widget var7 = this;
		parent = var6;
		setOriginX(var2);
		int var8 = var3;
		Widget var9 = this;
		y = var8;
		int var10 = var4;
		Widget var11 = this;
		width = var10;
		int var12 = var5;
		Widget var13 = this;
		height = var12;
	}

	public final void setParent(Widget var1)
	{
		parent = var1;
	}

	public abstract void paint(Graphics var1, int var2, int var3);

	public abstract boolean handleKey(int var1);

	/**
	 * offsetX latches the first origin, normally the constructor's x, and getX adds it to the
	 * current origin. A widget built with x = 10 has getX 20 until layout with align 0 brings it
	 * to 10.
	 */
	private void setOriginX(int var1)
	{
		int var2 = var1;
		originX = var2;
		if (offsetX == -10000)
		{
			offsetX = var2;
		}
	}

	public final void setY(int var1)
	{
		y = var1;
	}

	public final void setWidth(int var1)
	{
		width = var1;
	}

	public final void setHeight(int var1)
	{
		height = var1;
	}

	public boolean isFocusable()
	{
		return true;
	}

	public void fitToWidth(int var1)
	{
	}

	public int getX()
	{
		return originX + offsetX;
	}

	public int getY()
	{
		return y;
	}

	public int getWidth2()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	public final boolean isEnabled()
	{
		return enabled;
	}

	public final boolean isActive()
	{
		Widget var1 = this;
		var1 = this;
		if ((var1.enabled) && (visible))
		{
			return true;
		}
		return false;
	}

	protected final void setEnabled(boolean var1)
	{
		enabled = var1;
	}

	public void setVisible(boolean var1)
	{
		Widget var2 = this;
		var2 = this;
		// A request to show a disabled widget leaves it hidden.
		visible = (var2.enabled) && (var1);
	}

	public void show(boolean var1, byte var2)
	{
		setVisible(true);
	}

	public void setAlign(byte var1)
	{
		align = var1;
	}

	public final byte getAlign()
	{
		return align;
	}

	public final void layout()
	{
		// A widget without a parent is forced to align 0, so the parent is only read for align 1
		// or 2. Example: with parent width 240 and own width 100, the origin is 70 when centred
		// and 140 when right-aligned; other align values keep the origin.
		if (parent == null)
		{
			setAlign((byte)0);
		}
		Widget var1 = this;
		if ((var1 = this).align == 0)
		{
			setOriginX(0);
		}
		else
		{
			var1 = this;
			if ((var1 = this).align == 1)
			{
				setOriginX((parent.getWidth2() - getWidth2()) / 2);
			}
			else
			{
				var1 = this;
				if ((var1 = this).align == 2)
				{
					setOriginX(parent.getWidth2() - getWidth2());
				}
			}
		}
	}

	public abstract int getType();

	public void update(float var1)
	{
	}

	public boolean containsPoint(int var1, int var2)
	{
		// Tests a row: x only against 0 and UiResources.offsetX, not the widget's own X, and y
		// against the widget's own vertical band.
		if ((var1 < 0) || (var2 < getY()) || (var1 >= UiResources.offsetX) || (var2 >= getY() + getHeight()))
		{
			return false;
		}
		return true;
	}

	public void pointerReleased(int var1, int var2)
	{
		hit = false;
	}

	public boolean hitTest(int var1, int var2)
	{
		hit = false;
		if ((var1 >= getX()) && (var2 >= getY()) && (var1 < getX() + getWidth2()) && (var2 < getY() + getHeight()))
		{
			hit = true;
		}
		return hit;
	}
}
