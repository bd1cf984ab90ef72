import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Checkbox-style row driven by {@link UiResources#imagePaths} frames.
 * Handles its own key and pointer toggling and renders the current checked image.
 */
public final class ToggleItem2
        extends Widget {
    /** Label that draws the checkbox icon and text. */
    private ImageLabel label = null;

    /** Off/on checkbox frames loaded from {@link UiResources#imagePaths}. */
    private Image[] stateImages = {null, null};

    /** Current checked state of this toggle. */
    private boolean checked = false;

    /**
     * Creates a toggle row.
     *
     * @param parent parent list that receives focus callbacks
     * @param x ignored
     * @param y ignored
     * @param width size passed to the parent constructor
     * @param textId text id of the content label
     */
    public ToggleItem2(Widget parent, int x, int y, int width, int textId) {
        // x and y are discarded, so the row always starts at 0,0.
        super(parent, 0, 0, width, 0);
        setEnabled(true);
        setVisible(false);
        checked = false;
        label = new ImageLabel(this, 0, 0, textId, UiResources.font2);
        // Both frames load together; a failure clears both, so the pair is never half loaded.
        try {
            stateImages[0] = Image.createImage(ResourceArchive.open(UiResources.imagePaths[0]));
            stateImages[1] = Image.createImage(ResourceArchive.open(UiResources.imagePaths[1]));

        } catch (IOException ioe) {
            stateImages[0] = null;
            stateImages[1] = null;
        }
    }

    /** Returns whether the toggle is checked. */
    public final boolean isChecked() {
        return checked;
    }

    /**
     * Handles selection/navigation input.
     *
     * @param keyCode incoming key code
     * @return {@code true} when the key was consumed
     */
    public final boolean handleKey(int keyCode) {
        if (!isActive()) {
            return false;
        }
        // Mapped keys -5 and -6 and game actions 5 and 8 flip the state. Game actions 1 and 6 hide
        // the row and are consumed; every other key is passed back to the caller.
        if (UiResources.mapKeyCode(keyCode) != -5 && UiResources.mapKeyCode(keyCode) != -6 &&
                UiResources.toGameAction(keyCode) != 5 && UiResources.toGameAction(keyCode) != 8) {
            if (UiResources.toGameAction(keyCode) == 1 || UiResources.toGameAction(keyCode) == 6) {
                setVisible(false);
                return true;
            }
            return false;
        }
        checked = !checked;
        return true;
    }

    /** Paints the current toggle frame and text label. */
    public final void paint(Graphics g, int x, int y) {
        if (isActive()) {
            // The label is made visible only for this paint and hidden again afterwards.
            label.visible = true;
        }
        int idx = checked ? 1 : 0;
        label.setAlign(getAlign());

        // Frame 1 is the checked image and frame 0 the unchecked one.
        label.setIcon(stateImages[idx], 5, (byte) 0);
        label.paintAt(g, x, y + getY(), parent.getWidth2());
        label.visible = false;
    }

    /** Sets representation checked state. */
    public final void setChecked(boolean checked) {
        this.checked = checked;
    }

    /** Returns the parent width-like status used for row layout. */
    public final int getWidth2() {
        return parent.getWidth2();
    }

    /** Returns the height of the content label. */
    public final int getHeight() {
        return label.getHeight();
    }

    /** Applies a scroll offset reduced by toggle icon/indent width. */
    public final void fitToWidth(int offset) {
        // The text width loses the icon width plus a 4 px gap; a 16 px icon takes 20 px off.
        label.fitToWidth(offset - (stateImages[0].getWidth() + 4));
    }

    /** Returns the logical type id used by parent focus transitions. */
    public final int getType() {
        return 1;
    }

    /**
     * Toggles checked state when this row receives a pointer in its bounds.
     *
     * @return {@code true} when the pointer intersects the toggle cell
     */
    public final boolean containsPoint(int px, int py) {
        // Only the vertical band is tested, so any x inside the row counts. The hit test itself
        // flips the state, so every call that hits toggles it.
        if (py < getY() || py >= getY() + label.getHeight()) {
            return false;
        }
        checked = !checked;
        return true;
    }
}
