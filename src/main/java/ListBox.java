/*
 * A vertically scrolling list that draws one text line per page of a TextPages model with a
 * BitmapFont, plus a scrollbar on the right edge. All scrolling moves firstVisible one item at a
 * time through scrollUp and scrollDown, driven either by up/down keys or by pointer drags.
 * itemHeight and visibleCount are derived in updateLayout and must be recomputed after any size or
 * font change. paint calls resetScroll first, so a screen width change resizes, resets scrolling
 * and reloads the model before anything is drawn.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class ListBox extends Widget
{
	// scrolling variables
	protected byte visibleCount = 0;	// max number of items visible
	protected byte itemHeight = 0;	// height of a single item

	/**
	 * The first press scrolls at once; while a key is held, the gap between steps is scrollDelay
	 * divided by an acceleration of 1 to 4, giving 150, 75, 50, then 37 ms.
	 */
	private int scrollDelay = 150;	// delay in milliseconds between repeated scroll steps

	public int leftInset = 5, topInset = 4;// padding of items inside the list
	
	private int lastKey = 0;			// last key pressed
	private long lastKeyTime = 0;		// last time the list was scrolled
	private long repeatStartTime = 0;
	protected TextPages model = null;
	
	protected int firstVisible = 0;	// first visible custom item in list
	
	protected BitmapFont renderer = null; // font renderer

	private int alignment = 0;
	
	/**
	 * Drag distance in pixels not yet turned into whole item steps; a positive value scrolls down.
	 */
	private int dragRemainder = 0; // remainder of scroll that's left over
	/**
	 * A value of -1 means no drag is in progress, so hitTest only records the position.
	 */
	private int lastDragY = -1; // y position where drag last happened

	protected int itemGap = 3; // item spacing

	public ListBox(Widget parent, int x, int y, int w, int h)
	{
		this(parent, x, y, w, h, UiResources.font2);
	}
	public ListBox(Widget parent, int x, int y, int w, int h, BitmapFont font)
	{
		super(parent, x, y, w, h);
		
		renderer = font; // set the font for rendering text

		setEnabled(true);
		updateLayout();
	}
	public final int getFrameHeight() 
	{
		return height; 
	}
	public final void resize(int w, int h)
	{
		setWidth(w);
		setHeight(h);
		
		updateLayout();
	}
	public int getHeight()
	{
		// Reports 50 pixels less than the widget's real height, while layout and resize work from
		// the full height field.
		return super.getHeight() - 50;
	}

	public final void centerRows(int x)
	{
		// Selects alignment 1, which makes paintItems centre each row.
		this.alignment = 1;
	}
	public void updateLayout()
	{
		// Example: a row height of 12 plus 1 plus the gap of 3 gives 16; it is stored as a byte,
		// so it must stay below 128.
		itemHeight = (byte)(renderer.currentRowHeight() + 1 + itemGap);
		// Example: height 200 and topInset 4 give (200-8)/16 = 12 rows, so visibleCount is 1+12-2
		// = 11.
		visibleCount = (byte)(1 + ((height-(topInset<<1))/itemHeight) - 2);
	}


	// when screen size changes
	public void resetScroll()
	{
		// Runs only when the width differs from UiResources.offsetX; super.getHeight keeps the
		// full height rather than the reduced one.
		if (getWidth2() != UiResources.offsetX)
		{
			resize(UiResources.offsetX, super.getHeight());
			firstVisible = 0; // reset top item
			dragRemainder = 0; // reset drag remainder
			if (model != null) model.reload();
		}
	}
	public void paint(Graphics g, int offsetX, int offsetY)
	{
		// Checked on every paint so that a screen size change is applied before items are laid
		// out.
		resetScroll();
		
		int x = offsetX + getX();
		int y = offsetY + getY();
		
		paintItems(g, x, y);
		
		paintScrollbar(g, x, y);
	}
	public final int getItemCount()
	{
		if (model == null) 
			return 0;
		
		return model.getPageCount();
	}
	protected void paintScrollbar(Graphics g, int x, int y)
	{
		// No scrollbar appears unless there are more than visibleCount+1 items.
		if (getItemCount() <= visibleCount + 1) 
			return;

		final int scrollOffset = 5;
		final int scrollArrowSize = 4;
		
		// scroll selection marker
		g.setColor(0xffffff);

		int bottom = height - 30 - scrollOffset;
		// Maps firstVisible onto the track; with height 200 the track is 165, so 30 items, 11
		// visible and firstVisible 10 give 165*10/20 = 82.
		int selectionY = (bottom*firstVisible)/(getItemCount()-visibleCount+1);
		
		if (selectionY < 0) selectionY = 0;
		// The track is drawn above and below the marker, leaving a gap where the 4-pixel square
		// sits.
		if (selectionY - (scrollArrowSize>>1) > 0) 
			g.drawLine(x + width - scrollOffset, y + scrollOffset, x + width - scrollOffset, y + scrollOffset + selectionY - (scrollArrowSize>>1));
		if (selectionY + (scrollArrowSize>>1) < bottom) 
			g.drawLine(x + width - scrollOffset, y + scrollOffset + selectionY + (scrollArrowSize>>1), x + width - scrollOffset, y + scrollOffset + bottom);
		g.drawRect(x + width - scrollOffset - (scrollArrowSize>>1), y + scrollOffset + selectionY - (scrollArrowSize>>1), scrollArrowSize, scrollArrowSize);
	}
	protected void paintItems(Graphics g, int offsetX, int offsetY)
	{		 
		if (model == null) 
			return;
		
		// The caller's clip is saved so it can be restored after clipping text to the item area.
		int clipOX = g.getClipX(), clipOY = g.getClipY();
		int clipRW = g.getClipWidth(), clipRH = g.getClipHeight();
		
		g.setClip(offsetX+leftInset, offsetY+topInset, getItemWidth(), getItemAreaHeight());
		
		for (int i = 0; i < visibleCount; i++)
		{
			int item = firstVisible + i;
			
			// show all visible list items, or until we run out of items
			if (item < getItemCount() && model.getPage(item) != null)
			{
				// Alignment 0 is left, 1 centres the row within the width minus 14 and both
				// insets, and 2 right-aligns it.
				if (alignment == 0)
					renderer.drawBytes(g, model.getPage(item), offsetX+leftInset, offsetY +topInset + i*itemHeight); 
				else if (alignment == 1)
					renderer.drawBytes(g, model.getPage(item), offsetX+leftInset + (getWidth2() - 14 - (2*leftInset) - renderer.textWidth(model.getPage(item)))/2, offsetY +topInset + i*itemHeight); 
				else if (alignment == 2)
					renderer.drawBytes(g, model.getPage(item), offsetX+leftInset + (getWidth2() - 14 - (2*leftInset) - renderer.textWidth(model.getPage(item))), offsetY +topInset + i*itemHeight); 
			}
		}
		
		g.setClip(clipOX, clipOY, clipRW, clipRH);
	}
	public boolean handleKey(int keyCode)
	{
		boolean pressed = false;

		// reset scrolling
		boolean forcePress = false;
		
		// A new key code restarts the acceleration timer and forces an immediate step.
		if (keyCode != lastKey)
		{
			repeatStartTime = System.currentTimeMillis();
			
			lastKey = keyCode;
			lastKeyTime = System.currentTimeMillis();
			forcePress = true;
		}

		// Integer.MAX_VALUE is still stored as lastKey, so the next real key counts as a fresh
		// press.
		if (keyCode == Integer.MAX_VALUE) return false;
		 
		// Only codes below 0 or from 1000 upward are mapped to game actions; up and down report as
		// handled even when the step is rate limited.
		if (keyCode < 0 || keyCode >= 1000)
		{
			if (UiResources.toGameAction(keyCode) == Canvas.DOWN)
			{
				pressed = true;
			}
			else if (UiResources.toGameAction(keyCode) == Canvas.UP)
			{
				pressed = true;
			}
		} 
		
		// Grows by one every 100 ms the key is held, so after 250 ms accel is 3.
		int accel = (int)((System.currentTimeMillis() - repeatStartTime)/100) + 1;
		if (accel > 4)  accel = 4;
		
		// scroll
		if (forcePress || System.currentTimeMillis() - lastKeyTime > scrollDelay/accel)
		{
			if (keyCode != Integer.MAX_VALUE)
			{
				if (keyCode < 0 || keyCode >= 1000)
				{
					if (UiResources.toGameAction(keyCode) == Canvas.DOWN)
					{		
						scrollDown();
						pressed = true; 
					}
					else if (UiResources.toGameAction(keyCode) == Canvas.UP)
					{
						scrollUp();
						pressed = true; 
					} 
				}
			}				
			lastKeyTime = System.currentTimeMillis();
		}

		return pressed;
	}
	protected final int getItemWidth()
	{
		return width - 2*leftInset;
	}
	protected final int getItemAreaHeight()
	{
		return height - 2*topInset - 10;
	}
	public void setModel(TextPages model)
	{
		this.firstVisible = 0;
		this.model = model;
	}
	public final void scrollToTop()
	{
		firstVisible = 0;
	}
	private void scrollUp()
	{
		if (firstVisible > 0) firstVisible--;
	}
	protected void scrollDown()
	{
		// firstVisible can reach getItemCount()+1-visibleCount; with 30 items and 11 visible it
		// stops at 20.
		if (firstVisible + visibleCount < getItemCount() + 1) firstVisible++;
	}
	public final int getType() { return 0; } 

	public final void pointerReleased(int x, int y) 
	{
		lastDragY = -1; // stop scrolling
	}
	public final boolean hitTest(int x, int y) 
	{
		// store previous scroll remainder
		int prevRemainder = dragRemainder;
		
		// scroll only while a drag is in progress
		if (lastDragY >= 0)
		{
			// modify drag remainder
			dragRemainder -= (y - lastDragY);
			
			// Each full itemHeight of drag becomes one step and the rest is kept; with itemHeight
			// 16, a 40-pixel upward drag scrolls down twice and leaves 8.
			while (dragRemainder > itemHeight)
			{
				dragRemainder -= itemHeight;
				scrollDown();
			}
			while (dragRemainder < -itemHeight)
			{
				dragRemainder += itemHeight;
				scrollUp();
			}
		}
		// modify last position
		lastDragY = y;
		
		// Returns true for any drag movement, even one too small to scroll.
		if (prevRemainder != dragRemainder)
		{
			return true;
		}
		
		return false;
	}
	public final void releaseModel() 
	{
		// The model's contents are cleared before the reference is dropped.
		if (model != null) model.clear();
		model = null;
	}
}
