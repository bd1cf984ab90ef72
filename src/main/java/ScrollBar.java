/*
 * Draws a list as a rounded, light-filled box whose height shrinks to fit the rows it actually
 * has, with arrow marks when rows are hidden above or below. The box geometry comes from
 * getHeight() and getWidth2(), which paint() and containsPoint() both use, so painting and
 * hit-testing agree. Corners are cut from quarters of one image, and arrows from slices of
 * another. The list rows are drawn by the superclass only when setShowLabel(true) has been called.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollBar extends ListBox {
    /**
     * When false, paint() draws only the empty box and skips the superclass row drawing.
     */
    private boolean showLabel = false;
    private Image cornerImage = null;
    private Image arrowImage = null;

    public ScrollBar(int x, int y) {
        this(x, y, UiResources.blackFont);
    }

    private ScrollBar(int y, int height, BitmapFont image) {
        // Rows are packed with no gap, so getHeight() can assume every row is exactly
        // currentRowHeight() tall.
        super(null, 0, 0, y, height, image);
        this.itemGap = 0;
        try {
            this.cornerImage = Image.createImage(ResourceArchive.open("/images/c.png"));
            this.arrowImage = Image.createImage(ResourceArchive.open("/images/r.png"));
        } catch (IOException e) {
        }
        centerRows(1);
    }

    public final void updateLayout() {
        // Zeroes the left inset before the superclass recomputes its layout, so that layout is
        // based on a zero inset.
        this.leftInset = 0;
        super.updateLayout();
    }

    public final int getHeight() {
        // Unused rows shrink the box: with height 100, visibleCount 5, 3 items and rows 10 high,
        // the spare space is 20, so this returns 80. When there are more items than visible rows,
        // the value goes negative and is clamped, so the full height is kept.
        int visItems = (this.visibleCount - getItemCount()) * this.renderer.currentRowHeight();
        if (visItems < 0) {
            visItems = 0;
        }
        return this.height - visItems;
    }

    public final void paint(Graphics g, int x, int y) {
        int yy;
        // A tall box moves down by a quarter of the space it gave up, and a short one by all of
        // it, so the short box ends up flush with the bottom edge.
        if (this.height > 80) {
            yy = y + ((this.height - getHeight()) / 4);
        } else {
            yy = y + (this.height - getHeight());
        }
        g.setColor(15921906);
        // These two overlapping rectangles form a cross that fills everything except the four
        // corner squares, which the corner quadrants then cover.
        g.fillRect(x + (this.cornerImage.getWidth() / 2), yy, this.width - this.cornerImage.getWidth(), getHeight());
        g.fillRect(x, yy + (this.cornerImage.getHeight() / 2), this.width, getHeight() - this.cornerImage.getHeight());
        g.setColor(5000268);
        g.fillRect(x + (this.cornerImage.getWidth() / 2), yy, getWidth2() - this.cornerImage.getWidth(), 1);
        g.fillRect(x + (this.cornerImage.getWidth() / 2), (yy + getHeight()) - 1, getWidth2() - this.cornerImage.getWidth(), 1);
        g.fillRect(x, yy + (this.cornerImage.getHeight() / 2), 1, getHeight() - this.cornerImage.getHeight());
        g.fillRect((x + getWidth2()) - 1, yy + (this.cornerImage.getHeight() / 2), 1, getHeight() - this.cornerImage.getHeight());
        // Each corner shows one quarter of the corner image
        g.setClip(x, yy, this.cornerImage.getWidth() / 2, this.cornerImage.getHeight() / 2);
        // Anchor 20 is TOP|LEFT in MIDP, so each image is placed by its top-left corner. The image
        // is shifted so the clipped quadrant is the one that matches that corner.
        g.drawImage(this.cornerImage, x, yy, 20);
        g.setClip((x + getWidth2()) - (this.cornerImage.getWidth() / 2), yy, this.cornerImage.getWidth() / 2, this.cornerImage.getHeight() / 2);
        g.drawImage(this.cornerImage, (x + getWidth2()) - this.cornerImage.getWidth(), yy, 20);
        g.setClip(x, (yy + getHeight()) - (this.cornerImage.getHeight() / 2), this.cornerImage.getWidth() / 2, this.cornerImage.getHeight() / 2);
        g.drawImage(this.cornerImage, x, (yy + getHeight()) - this.cornerImage.getHeight(), 20);
        g.setClip((x + getWidth2()) - (this.cornerImage.getWidth() / 2), (yy + getHeight()) - (this.cornerImage.getHeight() / 2), this.cornerImage.getWidth() / 2, this.cornerImage.getHeight() / 2);
        g.drawImage(this.cornerImage, (x + getWidth2()) - this.cornerImage.getWidth(), (yy + getHeight()) - this.cornerImage.getHeight(), 20);
        // Resets the clip to the UiResources.offsetX by offsetY area, so later drawing is not
        // limited to the last corner.
        g.setClip(0, 0, UiResources.offsetX, UiResources.offsetY);
        if (this.showLabel) {
            super.paint(g, x + 6, yy + 12);
        }
        g.setColor(15921906);
        // Paints a 5-pixel column just inside the right border with the fill colour after the rows
        // are drawn, so anything super.paint placed there is covered.
        g.fillRect((x + getWidth2()) - 6, yy + (this.cornerImage.getHeight() / 2), 5, getHeight() - this.cornerImage.getHeight());
    }

    protected final void paintScrollbar(Graphics g, int x, int y) {
        if (this.firstVisible > 0) {
            // The up mark shows only the top 3 rows of the arrow image, centred across the box and
            // shifted 5 pixels left.
            g.setClip(x - 5, ((y - 3) + 2) - 0, getWidth2(), 3);
            g.drawImage(this.arrowImage, ((x + ((getWidth2() - this.arrowImage.getWidth()) / 2)) - 5) - 0, ((y - 3) + 2) - 0, 20);
        }
        if (getItemCount() > 1 && this.firstVisible + this.visibleCount < getItemCount()) {
            // The down mark's clip starts at y+height-12 while the image sits at y+height-14, so
            // rows 2 to 4 of the image show instead.
            g.setClip(x - 5, ((((y + getHeight()) - 3) - 7) - 2) + 0, getWidth2(), 3);
            g.drawImage(this.arrowImage, ((x + ((getWidth2() - this.arrowImage.getWidth()) / 2)) - 5) - 0, (((y - 5) + getHeight()) - 7) - 2, 20);
        }
        g.setClip(0, 0, UiResources.offsetX, UiResources.offsetY);
    }

    public final void setModel(TextPages model) {
        super.setModel(model);
    }

    protected final void scrollDown() {
        // The first visible row advances only while some row below the window is still hidden, so
        // the window never moves past the last item.
        if (this.firstVisible + this.visibleCount < getItemCount()) {
            this.firstVisible++;
        }
    }

    public final boolean handleKey(int keyCode) {
        // Keys go to the list only when it can scroll. Otherwise false is returned, so the key is
        // left for other handlers.
        if (getItemCount() > this.visibleCount && this.visibleCount > 0) {
            return super.handleKey(keyCode);
        }
        return false;
    }

    public final void resetScroll() {
    }

    public final void setShowLabel(boolean showLabel) {
        this.showLabel = showLabel;
    }

    public final boolean containsPoint(int x, int y) {
        // The x range starts at 0 and is not offset, while the y range starts at getY(). Both
        // ranges are half-open.
        if (x < 0 || y < getY() || x >= getWidth2() || y >= getY() + getHeight()) {
            return false;
        }
        return true;
    }
}
