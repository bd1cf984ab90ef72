import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Panel that slides in by scrollPos and is anchored to the bottom of the clip area. Item 0 is the
 * title drawn in the bar. Items are drawn from index 1 and touched from index 2.
 */
public class SlidingMenu extends Widget
{
	protected Widget items[] = null;				// set of items in the menu
	protected int itemCount = 0;				// number of items
	private int nextItemY = 0;
	/**
	   current selected item (any negative number is none selected).
	*/
	protected int selectedIndex = -1;

	private boolean hasTitleBar = false;		// draws a header bar above the items

	private int scrollOffset = 0;			// items in this menu scroll offset
	
	protected int viewSize = 0; // maximum visible size of this item in pixels
	protected static int itemGap = 2; // gap between items in the menu
	private int padding = 6; // padding around items in the menu
	
    /**
	   Scrolling.
	*/
	protected float scrollPos = 0;
	protected int scrollSpeed = 2500;
	public boolean animating = false;

	private float sizeRatio = 1;
	private int lastDragY = -1;
	private boolean moved = false;
	
	public boolean scrollLocked = false;
	private boolean active = false;

	public SlidingMenu(Widget parent, int x, int y,
		int width, int height, int maxItems, boolean hasTitleBar)
	{
		super(parent, x,
			y, width, height);
	 
		items = new Widget[maxItems];
		itemCount = 0;
		
		// nextItemY advances by each added item's height, without itemGap. It only bounds drag
		// scrolling.
		nextItemY = UiResources.menuInset;
		
		this.hasTitleBar = hasTitleBar;
		this.viewSize = height;
						
		setAlign((byte) 1);
	}
	public final float getScrollPosition() { return scrollPos; }
	public void scrollToEnd()
	{
		scrollPos = getHeight();
	}
	public boolean isScrolledToEnd()
	{
		return scrollPos >= getHeight();
	}
	public void startAnimation()
	{
		animating = true;
	}
	/**
	 * delta times scrollSpeed: 0.02 * 2500 = 50 px per call. Once the slide-in ends, each later
	 * call moves scrollPos back toward 0.
	 */
	public void update(float delta)
	{
		if (animating)
		{
			// increase scroll until limit
			scrollPos += delta*scrollSpeed;
			
			// stop when fully scrolled in
			if (scrollPos >= getHeight()) 
			{
				animating = false;
			}
		}
		// otherwise hide the element smoothly
		else if (scrollPos > 0)
		{
			// reduce scroll position until 0
			scrollPos -= delta*scrollSpeed;			
			
			if (scrollPos < 0)
				scrollPos = 0;
		}
	}
	public final int getHeight()
	{
		// Includes padding. Setting viewSize - padding below makes this equal viewSize.
		return super.getHeight() + padding;
	}
	public final void setSizeRatio(float ratio) 
	{
		sizeRatio = ratio;
	}
	public void paint(Graphics g, int offsetX, int offsetY) 
	{
		offsetY += (int)scrollPos;
		
		int clipOX = g.getClipX(), clipOY = g.getClipY();
		int clipRW = g.getClipWidth(), clipRH = g.getClipHeight();
		// Rotation indices 1 and 3 swap the clip width and height.
		setWidth(GameSettings.getActiveRotationIndex()%2 == 0?(clipRW):(clipRH));
		
		viewSize = ((int)(((GameSettings.getActiveRotationIndex()%2 == 0)?(clipRH):(clipRW))*sizeRatio));

		if (getHeight() > viewSize)
			setHeight(viewSize - padding);
		
		// Bottom-anchored: y is the screen extent minus the panel height.
		setY(((GameSettings.getActiveRotationIndex()%2 == 0)?(clipRH):(clipRW)) - getHeight());
		
		// Title bar height. scrollToItem subtracts the same row height + 6.
		int topPadding = UiResources.font2.rowHeight(true) + 6;
		if (hasTitleBar) setY(y + topPadding);

		if (GameSettings.getActiveRotationIndex() == 0)
		{	
			// A selected non-focusable item is painted alone in place of the menu.
			if (getSelectedItem() != null && !getSelectedItem().isFocusable())
			{
				getSelectedItem().paint(g, offsetX + getX(), getY() + offsetY);
			}
			else
			{
				{
					g.setClip(getX() + offsetX, y + offsetY - topPadding, getWidth2(), getHeight() + topPadding);
	
					// glossy popup background
					g.setColor(0x555555);
					UiResources.drawGradient(g, getX() + offsetX, y + offsetY,  getWidth2(),  getHeight(), 0x555555, 0x888888,
						true);
				}
				
				if (hasTitleBar)
				{
					g.setColor(0x9c0000);
					UiResources.drawGradient(g, getX() + offsetX, y + offsetY-topPadding,  getWidth2(),  topPadding, 0x9c0000, 0xcf0000,
						true);
					
					// position the first item at the top of popup
					items[0].setAlign((byte) 2);
					items[0].setY(0);
					items[0].layout();
					items[0].paint(g, offsetX + getX() - 3, y + offsetY-topPadding+3);
									
					g.setColor(0x470000);
					g.drawLine(getX() + offsetX, y + offsetY-topPadding, getX() + offsetX + getWidth2() - 1, y + offsetY-topPadding);
					g.drawLine(getX() + offsetX, y + offsetY, getX() + offsetX + getWidth2() - 1, y + offsetY);
				}
			
				g.setClip(getX() + offsetX, y + offsetY + 4 + UiResources.menuInset, getWidth2(), getHeight() - 2*(4+UiResources.menuInset) - padding);
				
				int tempY = UiResources.menuInset;
				// Positions are rebuilt on every paint. Item i sits at menuInset plus the heights
				// and gaps of the items from 1 to i-1.
				for (int i = 1; i < itemCount; i++)
				{
					items[i].setY(tempY);
					tempY += items[i].getHeight() + itemGap;
	
					items[i].layout();
					items[i].paint(g, offsetX + getX(), getY() + offsetY);
				}
				
				g.setClip(clipOX, clipOY, clipRW, clipRH);
			}
		}
		else if (GameSettings.getActiveRotationIndex() == 3)
		{
			{
				// Rotation 3 draws the same layout with x and y swapped.
				g.setClip(y + offsetY-topPadding, getX() + offsetX,  getHeight() +topPadding, getWidth2());

				// glossy popup background
				g.setColor(0x555555);
				UiResources.drawGradient(g, y + offsetY, getX() + offsetX,  getHeight(), getWidth2(), 0x555555, 0x888888,
					false);
			}
			
			if (hasTitleBar)
			{
				g.setColor(0x9c0000);
				UiResources.drawGradient(g, y + offsetY-topPadding, getX() + offsetX,  topPadding, getWidth2(), 0x9c0000, 0xcf0000,
					false);
				
				// position the first item at the top of popup
				items[0].setAlign((byte) 2);
				items[0].setY(0);
				items[0].layout();
				items[0].paint(g, offsetX + getX() - 3, y + offsetY-topPadding+3);
								
				g.setColor(0x470000);
				g.drawLine(y + offsetY-topPadding, getX() + offsetX, y + offsetY-topPadding, getX() + offsetX + getWidth2() - 1);
				g.drawLine(y + offsetY, getX() + offsetX, y + offsetY, getX() + offsetX + getWidth2() - 1);
			}
		
			g.setClip(y + offsetY + 4 + UiResources.menuInset, getX() + offsetX, getHeight() - 2*(4+UiResources.menuInset), getWidth2());
			
			int tempY = UiResources.menuInset;
			for (int i = 1; i < itemCount; i++)
			{
				items[i].setY(tempY);
				tempY += items[i].getHeight() + itemGap;

				items[i].layout();
				items[i].paint(g, offsetX + getX(), getY() + offsetY);
			}
			
			g.setClip(clipOX, clipOY, clipRW, clipRH);
		}
		else if (GameSettings.getActiveRotationIndex() == 1)
		{
			{
				// Rotation 1 swaps x and y and mirrors along x against clipRW.
				g.setClip(clipRW - (y + offsetY-topPadding) -  getHeight() -topPadding, getX() + offsetX,  getHeight() +topPadding, getWidth2());

				// glossy popup background
				g.setColor(0x555555);
				UiResources.drawGradient(g, clipRW - (y + offsetY) -  getHeight(), getX() + offsetX,  getHeight(), getWidth2(), 0x888888, 0x555555,
					false);
			}
			
			if (hasTitleBar)
			{
				g.setColor(0x9c0000);
				UiResources.drawGradient(g, clipRW - (y + offsetY-topPadding) -  topPadding, getX() + offsetX, topPadding, getWidth2(), 0xcf0000, 0x9c0000,
					false);
				
				// position the first item at the top of popup
				items[0].setAlign((byte) 2);
				items[0].setY(0);
				items[0].layout();
				items[0].paint(g, offsetX + getX() - 3, y + offsetY-topPadding+3);
								
				g.setColor(0x470000);
				g.drawLine(clipRW - (y + offsetY-topPadding), getX() + offsetX, clipRW - (y + offsetY-topPadding), getX() + offsetX + getWidth2() - 1);
				g.drawLine(clipRW - (y + offsetY), getX() + offsetX, clipRW - (y + offsetY), getX() + offsetX + getWidth2() - 1);
			}

			g.setClip(clipRW - (y + offsetY + 4 + UiResources.menuInset) -  getHeight() + 2*(4+UiResources.menuInset), getX() + offsetX, getHeight() - 2*(4+UiResources.menuInset), getWidth2());
			
			int tempY = UiResources.menuInset;
			for (int i = 1; i < itemCount; i++)
			{
				items[i].setY(tempY);
				tempY += items[i].getHeight() + itemGap;

				items[i].layout();
				items[i].paint(g, offsetX + getX(), getY() + offsetY);
			}
			
			g.setClip(clipOX, clipOY, clipRW, clipRH);
		}
	}		
	
	/**
	   Selects the previous enabled item, wrapping around.
	*/
	protected void selectPrevious()
	{
		// wrap around
		for (int i = 0; i < itemCount; i++)
		{	
			// Adding itemCount keeps the index non-negative. With 5 items and index 0 selected,
			// the first candidate is 4. An empty menu or one with no enabled items leaves the
			// selection unchanged.
			int newSel = (itemCount+selectedIndex-1-i)%itemCount; // move back
			
			if (items[newSel].isEnabled())
			{
				selectedIndex = newSel;
				items[selectedIndex].show(true, (byte) 6);
	
				// scroll the item into view
				scrollToItem(selectedIndex);
				return;
			} 
		}
	}
	
	/**
	   Selects the next enabled item, wrapping around.
	*/
	protected void selectNext()
	{
		// wrap around
		for (int i = 0; i < itemCount; i++)
		{		
			// Wraps forward. With 5 items and index 4 selected, the first candidate is 0.
			int newSel = (selectedIndex+1+i)%itemCount; // move forward
			if (items[newSel].isEnabled())
			{
				selectedIndex = newSel;
				items[selectedIndex].show(true, (byte) 5);

				// scroll the item into view
				scrollToItem(selectedIndex);
				return;
			}					
		}
	}
	private void scrollToItem(int itemIndex)
	{
		// getY() includes scrollOffset, so this is the item's on-screen position.
		int absoluteItemY = getY() +  items[itemIndex].getY();
		// the view ends where the panel ends: the header bar above y shifts it down by its height
		int viewEnd = hasTitleBar ? y + viewSize - UiResources.font2.rowHeight(true) - 6 : y + viewSize;
				
		if (absoluteItemY +  items[itemIndex].getHeight() > viewEnd - UiResources.menuInset - 6 - padding - 10) // below screen
		{
			// Moves the item up by its overshoot. With viewEnd 300, menuInset 4 and padding 6, the
			// limit is 274. An item bottom at 290 gives an offset of -16, so it ends at 274.
			scrollOffset += (viewEnd - (absoluteItemY +  items[itemIndex].getHeight())) - UiResources.menuInset - 6 - padding - 10;
		}
		else if (absoluteItemY < y + padding) // above screen
		{			
			// Brings the item down to 2*itemGap + menuInset below y.
			scrollOffset -= (absoluteItemY - y - 2*itemGap - UiResources.menuInset);
		}
	}
	public boolean handleKey(int keyCode)
	{
		if (keyCode == -195)	return true; // key -195 is always consumed
	
		if (selectedIndex >= 0) // not an empty menu
		{			
			// Up and down move the selection only when the item consumed the key and is not
			// active.
			if (items[selectedIndex].handleKey(keyCode)) 
			{
				if (!items[selectedIndex].isActive())
				{
					if (UiResources.toGameAction(keyCode) == Canvas.UP)
					{
						selectPrevious();
					}
					else if (UiResources.toGameAction(keyCode) == Canvas.DOWN)
					{
						selectNext();
					}
				}
				
				// prevent default behaviour
				return true;
			}
		}
		return false;   
	}
	public final void addItem(Widget item, byte orientation)
	{
		// Items beyond the array size are dropped without notice.
		if (itemCount >= items.length) return;			
		
		// assign item reference
		items[itemCount] = item;

		// set the parent 
		items[itemCount].setParent(this);
		
		// item is positioned just below previous item
		items[itemCount].setY(nextItemY);		
		nextItemY += items[itemCount].getHeight();

		items[itemCount].setAlign(orientation);
		items[itemCount].setAlign(getAlign());

		// select first selectable item
		if (selectedIndex < 0 && items[itemCount].isEnabled())
		{
			// In landscape, a non-focusable first enabled item makes index 0 the selection and is
			// not made visible.
			if (!items[itemCount].isFocusable() && UiResources.offsetX > UiResources.offsetY)
				selectedIndex = 0; 
			else
			{
				selectedIndex = itemCount;
				
				// show the initially selected item
				items[itemCount].setVisible(true);
			}
		}

		itemCount++;
	}
	
	/**
	When adding optional items, reserve space for up to
	2 items.
	*/
	public final void reserveSlots()
	{
		// Counts two slots without storing items in them. removeReserved undoes this.
		itemCount += 2;
	}
	/**
	   Removes any reserved slots and selects the item at index 2.
	*/
	public final void removeReserved()
	{
		// Needs a current selection of 0 or more.
		itemCount -= 2;
		items[selectedIndex].setVisible(false);

		selectedIndex = 2;
				
		// select initially selected item
		items[selectedIndex].show(true, (byte) 5);

		// scroll the item into view
		scrollToItem(selectedIndex);
	}
	public final int getItemCount() { return itemCount; }
	public final void fitToWidth(int width)
	{
		int tempY = 0;
		
		for (int i = 0; i < itemCount; i++)
		{
			// Every item is fitted to getWidth2(). Three 20 px items give 3*(20 + 2) + 10 = 76.
			items[i].fitToWidth(getWidth2());
			
			tempY += items[i].getHeight() + itemGap;
		}
		
		tempY += 10; // padding

		setHeight(tempY);
		setY(0);
	}
	/**
	 * Child coordinates follow the drag offset.
	 */
	public final int getY() { return y + scrollOffset; }
	public final int getType() { return -1; } 

	public final Widget getSelectedItem() 
	{	
		if (selectedIndex < 0) return null;
		
		return items[selectedIndex];
	}
	public final int getSelectedIndex() 
	{	
		return selectedIndex;
	}
	public final void setTitleId(int textId)
	{
		((WrappedLabel)items[0]).setTextId(textId);
	}
	public final boolean containsPoint(int x, int y)
	{		
		if (getSelectedItem() != null && !getSelectedItem().isFocusable())
		{
			if (getSelectedItem().containsPoint(x, y - getY()))
					return true;
			
			return false;
		}
		else
		{
			boolean contains = false;
			
			// look through each popup options item for button being pressed
			for (int i = 2; i < items.length; i++)
			{
				if (!contains && items[i] != null)
				{
					contains = items[i].containsPoint(x, y - getY());

					if (contains)
					{
						items[selectedIndex].setVisible(false);
						selectedIndex = i;

						// select initially selected item
						items[selectedIndex].show(true, (byte) 5);

						// scroll the item into view
						scrollToItem(selectedIndex);
					}
				}
			}

			return contains;
		}
	}
	public final void pointerReleased(int x, int y) 
	{
		lastDragY = -1; // stop scrolling
		moved = false;
		
		for (int i = 2; i < items.length; i++)
			if (items[i] != null)
				items[i].pointerReleased(x, y);
	}
	public final boolean hitTest(int x, int y) 
	{		
		if (!scrollLocked)
		{
			// store previous scroll offset
			int prevOffset = scrollOffset;
			
			// scroll only while a drag is in progress
			if (lastDragY >= 0)
			{
				// modify scroll offset
				scrollOffset += (y - lastDragY);
				
				// The offset is kept between -max and 0. When max is under 70, the menu does not
				// scroll.
				int max = nextItemY - getHeight() + UiResources.font2.rowHeight(true) + 7 + 30;
				if (max < 70) max=0;
				if (scrollOffset > 0) scrollOffset = 0;
				if (scrollOffset < -max) 
					scrollOffset = -max;
			}
			// modify last position
			lastDragY = y;
			
			if (prevOffset != scrollOffset)
			{
				moved = true;
			}
			// After a drag has moved the menu, taps are ignored until pointerReleased.
			if (moved) return false;
		}
		
		if (getSelectedItem() != null && !getSelectedItem().isFocusable())
		{
			getSelectedItem().hitTest(x - getX(), y - getY());

			return false;
		}

		else
			// look through each popup options item for button being pressed
			for (int i = 2; i < items.length; i++)
			{
				if (items[i] != null)
				{
					if (items[i].isFocusable())
					if (items[i].hitTest(x - getX(), y - getY()))
					{
						items[selectedIndex].setVisible(false);
						selectedIndex = i;

						// select initially selected item
						items[selectedIndex].show(true, (byte) 5);
					}
					
				}
			}
		
		return false;
	}
	public final void resetItemCount() 
	{
		// Keeps only the title and item 1.
		this.itemCount = 2;
	}
	public final void resetScrollOffset(int diffX) 
	{
		scrollOffset = 0;
	}
	public final void setSelectedIndex(int index) 
	{
		// Needs a current selection of 0 or more.
		items[selectedIndex].setVisible(false);
		
		selectedIndex = index;
		
		// a disabled item (the title) cannot hold the selection: it passes to the next enabled item
		if (!items[selectedIndex].isEnabled())
		{
			selectNext();
			return;
		}
				
		// select new selected item
		items[selectedIndex].show(true, (byte) 5);
	}
	public final void resetDragState(int y) 
	{
		lastDragY = -1;
	}
}
