/*
 * Keeps one lazily created bar with five slot positions, plus static sliding-image buttons cut
 * from one shared image. init builds the instance, loads the image and puts two of the buttons
 * into the left and right slots. paintBar and getInstance both call init on first use. Painting
 * first stamps each filled slot with its array index, then draws the filled slots in index order,
 * 12 pixels above the given y.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ButtonBar extends Widget {
    /**
     * Index 0 is the left slot and 2 the right; slots 1, 3 and 4 are painted when filled, but no
     * method here fills them.
     */
    private SlotItem[] slots = new SlotItem[]{null, null, null, null, null};

    private static ButtonBar instance = null;
    public static SlidingImage leftButton = null;
    public static SlidingImage centerButton = null;
    public static SlidingImage rightButton = null;
    public static SlidingImage menuButton = null;


    private ButtonBar(int x, int y, int w, int h) {
        super(null, 0, 0, w, 28);
    }

    public final void setLeftSlot(SlotItem item, int softKey) {
        if (item != null) {
            // State byte 0 matches this slot's index, and the caller's soft key is passed through.
            item.setState((byte) 0, softKey);
        }

        this.slots[0] = item;
    }

    public final SlotItem getLeftSlot() {
        return this.slots[0];
    }

    public final SlotItem getRightSlot() {
        return this.slots[2];
    }

    public final void setRightSlot(SlotItem item, int softKey) {
        if (item != null) {
            // The right slot always gets key code -7, whatever softKey is passed.
            item.setState((byte) 2, -7);
        }

        this.slots[2] = item;
    }

    public final void paint(Graphics gr, int baseX, int baseY) {
        if (this.slots[0] != null) {
            this.slots[0].setSlotIndex((byte) 0);
        }

        if (this.slots[1] != null) {
            this.slots[1].setSlotIndex((byte) 1);
        }

        if (this.slots[2] != null) {
            this.slots[2].setSlotIndex((byte) 2);
        }

        if (this.slots[3] != null) {
            this.slots[3].setSlotIndex((byte) 3);
        }

        if (this.slots[4] != null) {
            this.slots[4].setSlotIndex((byte) 4);
        }

        for (byte i = 0; i < 5; ++i) {
            if (this.slots[i] != null) {
                this.slots[i].paint(gr, baseX, baseY - 12);
            }
        }

    }

    public final boolean handleKey(int keyCode) {
        return false;
    }

    public final int getType() {
        return -1;
    }

    public static void paintBar(Graphics g, int x, int y) {
        if (instance == null) {
            init();
        }

        // The width is reread from UiResources.offsetX on every paint, so the bar follows later
        // changes to that value.
        instance.setWidth(UiResources.offsetX);
        instance.paint(g, 0, y);
    }

    public static void init() {
        instance = new ButtonBar(0, 0, UiResources.offsetX, 28);

        try {
            Image image;
            image = Image.createImage(ResourceArchive.open("/images/i.png"));
            leftButton = new SlidingImage(instance, image, 0);
            centerButton = new SlidingImage(instance, image, 1);
            new SlidingImage(instance, image, 2);
            rightButton = new SlidingImage(instance, image, 3);
            menuButton = new SlidingImage(instance, image, 4);
        } catch (IOException e) {
        }

        // If the image fails to load, the IOException is dropped; on a first run the buttons are
        // still null, and both setters then store null without calling setState.
        instance.setLeftSlot(leftButton, -6);
        // centerButton, not rightButton, goes into the right slot.
        instance.setRightSlot(centerButton, -7);
    }

    public static ButtonBar getInstance() {
        if (instance == null) {
            init();
        }

        return instance;
    }
}
