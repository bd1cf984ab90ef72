/*
 * A list box that can draw its rows under a clip limited to the item area, so that rows stay
 * inside the insets.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollablePanel extends ListBox {

	private boolean clipContent = false;

	public ScrollablePanel(Widget parent, int textId, int columns, int width, int height) {
		super(parent, 0, 0, width, height);
	}

	public final void setModel(TextPages m) {
		setContentClipped(m, false);
	}

	public final void setContentClipped(TextPages m, boolean clip) {
		super.setModel(m);
		this.clipContent = clip;
	}

	protected final void paintItems(Graphics g, int x, int y) {
		if (!this.clipContent) {
			super.paintItems(g, x, y);
			return;
		}

		if (model == null) {
			return;
		}

		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		final int clipWidth = g.getClipWidth();
		final int clipHeight = g.getClipHeight();
		
		// Clipped mode casts the model to ResultsMenu, so setContentClipped with true needs that
		// model type; the caller's clip is saved first and restored afterwards.
		g.setClip(x + leftInset, y + topInset, this.getItemWidth(), this.getItemAreaHeight());
		
		for (int row = 0; row < visibleCount; row++) {
			final int index = firstVisible + row;
			
			// Stops early when fewer items remain than visibleCount.
			if (index >= getItemCount()) {
				break;
			}
			
			((ResultsMenu) this.model).drawRow(g, index, x + leftInset, y + topInset + row * itemHeight + 2);
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
}
