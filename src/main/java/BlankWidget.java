/*
 * A widget that draws nothing, consumes no key and reports type -1.
 */
import javax.microedition.lcdui.Graphics;

public final class BlankWidget extends Widget {
	public BlankWidget(int mode) {
		super(null, 0, 0, 0, 3);
	}

	public final boolean handleKey(int key) {
		return false;
	}

	public final void paint(Graphics g, int x, int y) {
	}

	public final int getType() {
		return -1;
	}
}
