// An icon placed in one of the soft-key slots of a ButtonBar.
public abstract class SlotItem extends Widget
{
	public SlotItem(ButtonBar bar)
	{
		super(bar, 0, 0, 0, 0);
	}

	// places the icon at an alignment of the bar (0 left, 1 centre, 2 right) for the given soft key
	public abstract void setState(byte align, int softKey);

	// the bar gives each slot its index on every paint: slot 0 is the left, 1 the centre and 2 the right place,
	// so the icon follows the bar's width and the icon's rotation
	public final void setSlotIndex(byte index)
	{
		setAlign(index);
	}

	public final void setBounds(byte align, int w, int h)
	{
		if (align == 0)
		{
			originX = 0;
		}
		else if (align == 1)
		{
			originX = (parent.getWidth2() - w) / 2;
		}
		else if (align == 2)
		{
			originX = parent.getWidth2() - w;
		}
		// ButtonBar paints its slots 12 px and SlidingImage lifts itself 15 px above the bar's top;
		// this puts the icon's bottom on the bar's bottom
		y = 12 + 15 + parent.getHeight() - h;
	}

	public boolean isVisible()
	{
		return true;
	}

	public final boolean handleKey(int keyCode)
	{
		return false;
	}
}
