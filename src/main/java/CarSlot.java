import javax.microedition.lcdui.Graphics;

/**
 * Option row that shows a label followed by the name of a bound key.
 * Once activated it waits for a key press, stores that key in its
 * settings slot and shows the new key name.
 */
public final class CarSlot extends WrappedLabel {
    /** Key code currently bound and shown */
    public int boundKey = 0;

    /** True while waiting for the next key press */
    private boolean waitingForKey = false;
    /**
     * Settings slot the chosen key is written to.
     */
    private int slotIndex = -1; // settings slot the chosen key is stored in

    public CarSlot(Widget parent, int x, int y, int textId, BitmapFont font, int slot) {
        super(parent, x, y, textId, font);
        setEnabled(true);
        slotIndex = slot;
    }

    /** Draws the label and, right-aligned, the key name for the current screen rotation */
    public final void paint(Graphics graphics, int x, int y) {
        // Widths are measured in bold because the key name is drawn in bold.
        int parentWidth = parent.getWidth2();
        int widgetWidth = 0;
        fontRenderer.enableBold();

        if (!waitingForKey) {
            widgetWidth = fontRenderer.stringWidth(UiResources.getKeyLabel(boundKey));
        } else {
            // While waiting, glyph 211 is shown in place of the key name.
            widgetWidth = fontRenderer.textWidth(UiResources.getKeyGlyph(211));
        }
        fontRenderer.disableBold();

        // The label gets whatever width is left after the key name.
        super.paintAt(graphics, x, y, parentWidth - widgetWidth);
        fontRenderer.enableBold();

        // Only rotation indices 0, 1 and 3 draw the key name; 1 and 3 swap axes and mirror one
        // against offsetX or offsetY.
        if (GameSettings.getActiveRotationIndex() == 0) {
            if (!waitingForKey) {
                fontRenderer.drawString(graphics, UiResources.getKeyLabel(boundKey), x + getX() + getWidth2() - widgetWidth, y + getY());
            } else {
                fontRenderer.drawBytes(graphics, UiResources.getKeyGlyph(211), x + getX() + getWidth2() - widgetWidth, y + getY());
            }
        } else if (GameSettings.getActiveRotationIndex() == 1) {
            if (!waitingForKey) {
                fontRenderer.drawString(graphics, UiResources.getKeyLabel(boundKey), UiResources.offsetX - (y + getY()), x + getX() + getWidth2() - widgetWidth);
            } else {
                fontRenderer.drawBytes(graphics, UiResources.getKeyGlyph(211), UiResources.offsetX - (y + getY()), x + getX() + getWidth2() - widgetWidth);
            }
        } else if (GameSettings.getActiveRotationIndex() == 3) {
            if (!waitingForKey) {
                fontRenderer.drawString(graphics, UiResources.getKeyLabel(boundKey), y + getY(), UiResources.offsetY - (x + getX() + getWidth2() - widgetWidth));
            } else {
                fontRenderer.drawBytes(graphics, UiResources.getKeyGlyph(211), y + getY(), UiResources.offsetY - (x + getX() + getWidth2() - widgetWidth));
            }
        }

        fontRenderer.disableBold();
    }

    /** Returns the width of this option */
    public final int getWidth2() {
        int widgetWidth = 0;
        if (!waitingForKey) {
            widgetWidth = fontRenderer.stringWidth(UiResources.getKeyLabel(boundKey));
        } else {
            widgetWidth = fontRenderer.textWidth(UiResources.getKeyGlyph(211));
        }
        // Width is limited by the parent's width minus the key name.
        return super.getWrappedWidth(parent.getWidth2() - widgetWidth) + widgetWidth;
    }

    /** Wraps the label into the given width, leaving room for the key name */
    public final int getWrappedWidth(int maxWidth) {
        int widgetWidth = 0;
        if (!waitingForKey) {
            widgetWidth = fontRenderer.stringWidth(UiResources.getKeyLabel(boundKey));
        } else {
            widgetWidth = fontRenderer.textWidth(UiResources.getKeyGlyph(211));
        }
        return super.getWrappedWidth(maxWidth - widgetWidth) + widgetWidth;
    }

    /** Handles a key press: binds it while waiting, otherwise starts waiting or closes */
    public final boolean handleKey(int key) {
        // While waiting, any key but Integer.MAX_VALUE is bound and saved; that value falls
        // through to the checks below.
        if (waitingForKey && key < Integer.MAX_VALUE) {
            GameSettings.setTrackValue(slotIndex, key);
            boundKey = key;
            waitingForKey = false;
            return true;
        } else if (isActive()) {
            // Mapped codes -5 and -6, or game actions 5 and 8, start waiting; actions 1 and 6 hide
            // the row.
            if (UiResources.mapKeyCode(key) == -5 || UiResources.mapKeyCode(key) == -6
                    || UiResources.toGameAction(key) == 5 || UiResources.toGameAction(key) == 8) {
                waitingForKey = true;
                return true;
            } else if (UiResources.toGameAction(key) == 1 || UiResources.toGameAction(key) == 6) {
                setVisible(false);
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    /** Also stops waiting for a key */
    public final void setVisible(boolean visible) {
        super.setVisible(visible);
        // Hiding the row also cancels a pending key capture.
        waitingForKey = false;
    }
}
