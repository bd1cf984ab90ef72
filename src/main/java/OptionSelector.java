/*
 * Lets the user step through a fixed-capacity list of text labels, with an optional title above
 * the current label and arrows where more choices exist. Key and touch input both go through
 * handleKey, which moves selectedIndex without wrapping and hides the widget on up or down. paint
 * makes the selected label visible only while it is drawn. The reversed flag swaps which
 * horizontal key and which arrow side move forward.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Widget displaying a horizontal option selector with left/right arrows.
 */
public class OptionSelector extends Widget {

	protected WrappedLabel titleItem = null;
	private WrappedLabel[] items = null;
	protected int itemCount = 0;
	protected int selectedIndex = 0;
	private boolean reversed = false;

	public OptionSelector(Widget parent, int capacity, int titleId) {
		super(parent, 0, 0, 0, 0);

		this.setEnabled(true);
		this.setVisible(false);

		this.setTitleId(titleId);

		// Capacity is fixed here; addItem fills slots in order, and clearItems only resets the
		// count, so later adds overwrite the old labels.
		items = new WrappedLabel[capacity];

		if (titleItem != null) {
			this.setWidth(titleItem.getWidth2());
		} else {
			this.setWidth(this.parent.getWidth2());
		}

		// Starts at the second slot, so items[selectedIndex] is null until a second item is added;
		// getHeight handles that case.
		this.selectedIndex = 1;
	}

	public final void setTitleId(int textId) {
		if (textId >= 0) {
			titleItem = new WrappedLabel(this, 0, 0, textId, UiResources.font2);
		}
	}

	public final void setReversed(boolean reversed) {
		this.reversed = reversed;
	}

	public final boolean handleKey(int keyCode) {
		if (!isActive()) {
			return false;
		}

		// When not reversed, LEFT moves to the next index; the guard stops at the last item, so
		// the modulo never actually wraps.
		if (UiResources.toGameAction(keyCode) == (!this.reversed ? Canvas.LEFT : Canvas.RIGHT) && selectedIndex < itemCount - 1) {
			selectedIndex = (selectedIndex + 1) % itemCount;
			return true;
		}

		if (UiResources.toGameAction(keyCode) == (!this.reversed ? Canvas.RIGHT : Canvas.LEFT) && selectedIndex > 0) {
			selectedIndex = (selectedIndex - 1 + itemCount) % itemCount;
			return true;
		}

		if (UiResources.toGameAction(keyCode) == Canvas.UP) {
			setVisible(false);
			return true;
		}

		if (UiResources.toGameAction(keyCode) == Canvas.DOWN) {
			setVisible(false);
			return true;
		}
		return false;
	}

	protected void drawSelected(Graphics g, int x, int y) {
		if (isActive()) {
			items[selectedIndex].visible = true;
		}

		items[selectedIndex].layout();
		items[selectedIndex].paintAt(g, x + getX(), y + getY(), parent.getWidth2());
	}

	public final void paint(Graphics g, int x, int y) {
		if (titleItem != null) {
			// Centres the title within the widget width; n then pushes the selected label below
			// it.
			titleItem.paintAt(g, x + getX() + (getWidth2() - titleItem.getWidth2()) / 2, y + getY(), parent.getWidth2());
		}

		int n = 0;
		if (titleItem != null) {
			n = titleItem.getHeight();
		}

		drawSelected(g, x, y + n);

		if (isActive()) {
			UiResources.font2.enableBold();

			// Rotation 0 draws the arrows beside the label. Rotations 1 and 3 swap the axes to
			// draw them in rotated screen space and ignore reversed. Any other rotation draws no
			// arrows.
			if (GameSettings.getActiveRotationIndex() == 0) {
				// The < arrow marks the side whose key advances; when not reversed it shows while
				// a later item exists.
				if ((!reversed && selectedIndex < itemCount - 1) || (reversed && selectedIndex > 0)) {
					UiResources.font2.drawString(g, "<", x + getX() - UiResources.font2.charWidth('<') - 2, y + getY() + n);
				}
				if ((reversed && selectedIndex < itemCount - 1) || (!reversed && selectedIndex > 0)) {
					UiResources.font2.drawString(g, ">", x + getX() + getWidth2() + 2, y + getY() + n);
				}
			} else if (GameSettings.getActiveRotationIndex() == 1) {
				if (selectedIndex < itemCount - 1) {
					UiResources.font2.drawString(g, "<", UiResources.offsetX - (y + getY() + n), x + getX() - UiResources.font2.charWidth('<') - 2);
				}
				if (selectedIndex > 0) {
					UiResources.font2.drawString(g, ">", UiResources.offsetX - (y + getY() + n), x + getX() + getWidth2() + 2);
				}
			} else if (GameSettings.getActiveRotationIndex() == 3) {
				if (selectedIndex < itemCount - 1) {
					UiResources.font2.drawString(g, "<", y + getY() + n, g.getClipHeight() - (x + getX() - UiResources.font2.charWidth('<') - 2));
				}
				if (selectedIndex > 0) {
					UiResources.font2.drawString(g, ">", y + getY() + n, g.getClipHeight() - (x + getX() + getWidth2() + 2));
				}
			}

			UiResources.font2.disableBold();
		}

		// Resets the flag that drawSelected sets, so the label counts as visible only during this
		// paint.
		if (items[selectedIndex] != null) {
			items[selectedIndex].visible = false;
		}

	}

	public final void addItem(int textId) {
		items[itemCount] = new WrappedLabel(this, 0, 0, textId, UiResources.font2);
		items[itemCount].setAlign(getAlign());
		itemCount++;
	}

	public void setAlign(byte align) {
		this.align = align;
		for (int i = 0; i < itemCount; i++) {
			items[i].setAlign(getAlign());
		}
	}

	public final int getSelectedIndex() {
		return selectedIndex;
	}

	public final WrappedLabel getItem(int index) {
		return items[index];
	}

	public final void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	public int getWidth2() {
		if (titleItem != null) {
			return titleItem.getWrappedWidth(parent.getWidth2());
		}

		return parent.getWidth2();
	}

	public void fitToWidth(int scrollOffset) {
		if (titleItem != null) {
			titleItem.fitToWidth(scrollOffset);
		}
		for (int i = 0; i < itemCount; i++) {
			items[i].fitToWidth(scrollOffset);
		}
	}

	public int getHeight() {
		// Adds 3 pixels of padding; the selected slot can be null when selectedIndex points past
		// the added items.
		if (titleItem == null && items[selectedIndex] != null) {
			return items[selectedIndex].getHeight() + 3;
		}
		if (items[selectedIndex] == null) {
			return titleItem.getHeight() + 3;
		}

		return titleItem.getHeight() + items[selectedIndex].getHeight() + 3;
	}

	public final int getType() {
		// Encodes which moves remain: 2 both ways, 3 forward only, 4 back only, -1 none. With
		// three items, index 0 gives 3, index 1 gives 2 and index 2 gives 4.
		if ((selectedIndex < itemCount - 1) && selectedIndex > 0) {
			return 2;
		}
		if (selectedIndex < itemCount - 1) {
			return 3;
		}
		if (selectedIndex > 0) {
			return 4;
		}
		return -1;
	}

	public final int getItemCount() {
		return itemCount;
	}

	public void clearItems() {
		itemCount = 0;
	}

	public final boolean containsPoint(int mx, int my) {
		if (!isActive()) {
			return super.containsPoint(mx, my);
		}

		if ((!reversed && selectedIndex < itemCount - 1) || (reversed && selectedIndex > 0)) {
			// Touch zone for the < arrow is 50 pixels wide, starting 20 pixels left of where the
			// arrow is drawn: with getX 30 and a 6-pixel glyph, arrowStart is 2 and x 3 to 51
			// hits.
			int arrowStart = getX() - UiResources.font2.charWidth('<') - 2 - 20;
			if (my >= getY() && my < getY() + getHeight() && mx > arrowStart && mx < arrowStart + 50) {
				KORa.buzz();
				// Replays the tap as the left key, so the reversal and end-of-list guards apply
				// just as they do for key input.
				handleKey(UiResources.getLeftAction());
				return true;
			}
		}

		if ((reversed && selectedIndex < itemCount - 1) || (!reversed && selectedIndex > 0)) {
			int arrowEnd = getX() + getWidth2() + 2 - 20;
			if (my >= getY() && my < getY() + getHeight() && mx > arrowEnd && mx < arrowEnd + 50) {
				KORa.buzz();
				handleKey(UiResources.getRightAction());
				return true;
			}
		}
		return false;
	}
}
