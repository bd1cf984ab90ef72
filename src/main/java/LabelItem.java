/*
 * A selector that shows only its selected string, drawn bold and centred in its own width. When
 * the item is active, a gradient strip across the clip width is drawn first. Labels go into a
 * fixed array sized by capacity and are appended in order; clearItems empties them. Height adds
 * the title's height when there is a title.
 */
import javax.microedition.lcdui.Graphics;

public final class LabelItem extends OptionSelector {

    private String[] labels = null;

    public LabelItem(Widget parent, int capacity, int unused, int titleId) {
        super(parent, capacity, titleId);
        this.labels = new String[capacity];
        this.setSelectedIndex(0);
    }

    public final void addLabel(String label) {
        // The array never grows, so adding more than capacity labels throws
        // ArrayIndexOutOfBoundsException.
        this.labels[this.itemCount] = label;
        ++this.itemCount;
    }

    protected final void drawSelected(Graphics g, int x, int y) {
        // Bold is switched on only for this draw and switched off at the end, so other text using
        // font2 stays regular.
        UiResources.font2.enableBold();
        if (this.isActive()) {
            g.setColor(10066329);
            UiResources.drawGradient(g, 0, y + this.getY() - 1, g.getClipWidth(), UiResources.font2.currentRowHeight() + 1, 11184810, 8947848, true);
        }

        // getWidth2 is the label width plus 10, so the label starts 5 pixels into the item.
        UiResources.font2.drawString(g, this.labels[this.selectedIndex], x + this.getX() + (this.getWidth2() - UiResources.font2.stringWidth(this.labels[this.selectedIndex])) / 2, y + this.getY());
        UiResources.font2.disableBold();
    }

    public final int getHeight() {
        return this.titleItem == null ? UiResources.font2.rowHeight(true) + 3 : this.titleItem.getHeight() + UiResources.font2.rowHeight(true) + 3;
    }

    public final void setAlign(byte align) {
        this.align = align;
    }

    public final void fitToWidth(int offset) {
        if (this.titleItem != null) {
            this.titleItem.fitToWidth(offset);
        }

    }

    public final int getWidth2() {
        return UiResources.font2.stringWidth(this.labels[this.selectedIndex]) + 10;
    }

    public final void clearItems() {
        for (int i = 0; i < this.itemCount; ++i) {
            this.labels[i] = null;
        }

        this.itemCount = 0;
    }

    public final String getLabel(int index) {
        return this.labels[index];
    }
}
