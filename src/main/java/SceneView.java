import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Transform;

/**
 * Overlay that shows the animated Bob sprite and a queue of dialog panels.
 * Images are loaded lazily and the state is kept in static fields.
 */
public final class SceneView {
    private static Image[] bobImages = {null, null};
    private static boolean imagesLoaded = false;

    private static boolean pointerConsumed = false;
    /**
     * frameOffsets holds running sums of frameWidths (0, 24, 24+14=38, 38+19=57, 57+20=77,
     * 77+17=94); each frame is a horizontal strip of the sprite sheet. Changing one width means
     * shifting every later offset.
     */
    private static byte[] frameWidths = {24, 14, 19, 20, 17, 17};
    private static byte[] frameOffsets = {0, 24, 38, 57, 77, 94};
    /**
     * A frame id k below frameCount (6) draws strip k; id 6+k draws strip k from the mirrored
     * image.
     */
    private static int frameCount = frameWidths.length;

    /**
     * speeds, sequences and deltas are parallel tables. They need the same row count and row
     * lengths, because update indexes all three with sequenceIndex and frameIndex.
     */
    private static float[][] speeds = {
        {0.15F, 0.15F, 0.15F, 0.15F, 0.15F, 0.15F},
        {0.15F, 0.15F, 0.15F, 0.15F, 0.15F, 0.15F},
        {2.0F, 4.0F, 1.5F},
        {2.0F, 4.5F, 1.5F},
        {2.5F, 2.2F}
    };
    private static int[][] sequences = {
            {1, 2, 1, 5, 3, 5},
            {frameCount + 1, frameCount + 2, frameCount + 1, frameCount + 5, frameCount + 3, frameCount + 5},
            {4, 0, 4},
            {frameCount + 4, frameCount, frameCount + 4},
            {4, frameCount + 4}
    };
    /**
     * xPos is reduced by the delta, so row 0 walks left, row 1 walks right and the other rows
     * stand in place.
     */
    private static int[][] deltas = {{5, 5, 5, 5, 5, 5}, {-5, -5, -5, -5, -5, -5}, {0, 0, 0}, {0, 0, 0}, {0, 0}};
    private static int sequenceIndex = 2;
    private static int frameIndex = 0;
    private static float frameTimer = 0.0F;
    private static float moveTimer = 0.0F;
    private static float xPos = 140;
    private static float yPos = 10.0F;
    private static ScrollBar pageList = null;
    private static int panelWidth = 200;
    private static int panelHeight = 160;
    private static float scaleFactor = 0.3F;
    private static float offsetScale = 0.3F;

    private static boolean active = false;

    // text of each plain text entry (-1000) in the queue, by queue slot
    private static String[] queueTexts = new String[15];

    /**
     * Ring buffer of 15 panel ids: entry n sits at slot (queueHead + n) % 15.
     */
    private static int[] queue = new int[15];
    private static int queueCount = 0;
    private static int queueHead = 0;
    private static boolean visible = false;
    private static boolean enabled = true;
    private static boolean effectActive = false;
    private static boolean closingEffectRequested = false;
    private static Image garageImage = null;
    private static RenderObject scene = null;

    private static QuadSprite session = null;
    private static Transform transform = null;
    private static Image boxImage = null;
    private static Image btImage = null;
    private static Image phoImage = null;
    private static Image fullImage = null;
    private static Image eaImage = null;
    private static Image addImage = null;
    private static int drawMode = 0;
    private static boolean hasTutorial = false;
    private static boolean pendingSwitch = false;


    private static Background background = null;
    private static boolean reloadPending = false;

    /**
     * Lazily loads panel images and initializes the scroll list host view.
     *
     * <p>The method is idempotent and skips work after the first successful load.</p>
     */
    private static void loadImages() {
        if (imagesLoaded) {
            return;
        }
        try {
            if (bobImages[0] == null) {
                bobImages[0] = Image.createImage(ResourceArchive.open("/images/bob_full.png"));
            }
            if (bobImages[1] == null) {
                bobImages[1] = UiResources.mirrorImage(bobImages[0]);
            }
            if (garageImage == null) {
                garageImage = Image.createImage(ResourceArchive.open("/images/garage.png"));
            }
            // Bob starts 8 px left of the horizontal centre.
            xPos = UiResources.offsetX / 2 - 8;

            // The panel is at most 200 px wide and keeps 10 px clear on each side of narrower
            // screens.
            panelWidth = Math.min(200, UiResources.offsetX - 20);
            pageList = new ScrollBar(panelWidth, panelHeight);

            // The flag is set only after every image has loaded; an IOException leaves it false,
            // so the next paint or update retries and keeps the images already loaded.
            imagesLoaded = true;

            background = new Background();
            background.setColor(0);

        } catch (IOException ioe) {
            return;
        }
    }

    /**
     * Enables or disables painting of the full-screen backdrop.
     *
     * @param enabled {@code true} to paint the backdrop
     */
    public static void setEnabled(boolean enabled) {
        SceneView.enabled = enabled;
    }

    /**
     * Starts the opening fire effect.
     *
     * <p>The effect is advanced by {@link #update(float)}.</p>
     */
    public static void startIntro() {
        FireEffect.setMaxSteps(10);
        FireEffect.setMode((byte) 1);
        effectActive = true;
    }

    /**
     * Requests the closing fire effect once the last panel is dismissed.
     *
     * @note This flag is consumed when Bob panel dismissal is finished.
     */
    public static void requestClosingEffect() {
        closingEffectRequested = true;
    }

    /**
     * Returns whether Bob scene navigation is currently visible.
     *
     * @return {@code true} when dialog/scene is visible on screen
     */
    public static boolean isVisible() {
        return visible;
    }

    /**
     * Updates visibility for Bob dialog flow.
     *
     * @param visible requested visibility flag
     */
    public static void setVisible(boolean visible) {
        SceneView.visible = visible;
    }

    /**
     * Returns whether the full-screen backdrop is painted.
     *
     * @return {@code true} when the backdrop is enabled
     */
    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Flushes overlay background to 3D canvas when a scene mesh exists.
     */
    public static void flushScene() {
        if (scene != null) {
            // The frame is cleared with the black background before the mesh is drawn.
            KORa.m_pCanvas.getScene().clearBackground(background);
            KORa.m_pCanvas.getScene().renderNode(scene.getMesh(), transform);
        }
    }

    /**
     * Paints scene elements into the current graphics context.
     *
     * @param g graphics context targeted for the frame
     */
    public static void paint(Graphics g) {
        if (!isActive() && !visible) {
            return;
        }
        if (!imagesLoaded) {
            loadImages();
        }
        if (enabled) {

            // The garage backdrop is drawn only when there is no 3D scene and drawMode is 0.
            if (scene == null && drawMode == 0) {
                g.setColor(0);
                g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
                g.drawImage(garageImage,
                        (UiResources.offsetX - garageImage.getWidth()) / 2,
                        (UiResources.offsetY - garageImage.getHeight()) / 2,
                        Graphics.LEFT | Graphics.TOP);
            } else if (drawMode > 0) {
                g.setColor(0);
                g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
                // The head panel id picks the backdrop art: 51, 53, 52 and 65 have their own
                // images, and every other id uses the box image.
                if (queue[queueHead] == 51) {
                    g.drawImage(getFullImage(),
                            (UiResources.offsetX - getFullImage().getWidth()) / 2,
                            (UiResources.offsetY - getFullImage().getHeight()) / 2 - 20,
                            Graphics.LEFT | Graphics.TOP);
                } else if (queue[queueHead] == 53) {
                    g.drawImage(getAddImage(),
                            (UiResources.offsetX - getAddImage().getWidth()) / 2,
                            (UiResources.offsetY - getAddImage().getHeight()) / 2 + 10,
                            Graphics.LEFT | Graphics.TOP);
                } else if (queue[queueHead] == 52) {
                    g.drawImage(getEaImage(),
                            (UiResources.offsetX - getEaImage().getWidth()) / 2,
                            (UiResources.offsetY - getEaImage().getHeight()) / 2,
                            Graphics.LEFT | Graphics.TOP);
                } else if (queue[queueHead] == 65) {
                    g.drawImage(getPhoImage(),
                            (UiResources.offsetX - getPhoImage().getWidth()) / 2 - 60,
                            (UiResources.offsetY - getPhoImage().getHeight()) / 2 + 20,
                            Graphics.LEFT | Graphics.TOP);
                    g.drawImage(getPhoImage(),
                            (UiResources.offsetX - getPhoImage().getWidth()) / 2 + 60,
                            (UiResources.offsetY - getPhoImage().getHeight()) / 2 + 20,
                            Graphics.LEFT | Graphics.TOP);
                    g.drawImage(getBtImage(),
                            (UiResources.offsetX - getBtImage().getWidth()) / 2,
                            (UiResources.offsetY - getBtImage().getHeight()) / 2 + 20,
                            Graphics.LEFT | Graphics.TOP);
                } else {
                    g.drawImage(getBoxImage(),
                            (UiResources.offsetX - getBoxImage().getWidth()) / 2 - 30,
                            (UiResources.offsetY - getBoxImage().getHeight()) / 2 + 10,
                            Graphics.LEFT | Graphics.TOP);
                }
            }
        }
        // Bob sits a quarter of his height above the vertical centre and is pushed up when that
        // would leave less than 4 px below him.
        yPos = (UiResources.offsetY / 2.0F - bobImages[0].getHeight() / 4.0F);
        if (yPos + bobImages[0].getHeight() + 4 > UiResources.offsetY) {
            yPos = UiResources.offsetY - bobImages[0].getHeight() - 4;
        }


        // The panel is drawn at scaleFactor of its size; update grows the scale from 0.3 to 1.
        int width = (int) (scaleFactor * panelWidth);
        int listHeight = (int) (scaleFactor * panelHeight);
        Graphics graphics = g;
        // Bob's horizontal position relative to the screen width
        float xRatio = xPos / UiResources.offsetX;
        // offsetScale alternates between 0.3 and 0.7, so successive panels lean right or left.
        // With offsetX 240 and width 200 this gives x = 60, or -20 clamped to 10.
        int x = (int) (UiResources.offsetX / 2 - panelWidth * offsetScale);

        // The panel is placed above Bob's head and never less than 5 px from the top.
        int y = (int) (yPos - (panelHeight + 20) * scaleFactor - 10.0F);
        if (y < 5) {
            y = 5;
        }
        if (x < 10) {
            x = 10;
        }
        // The right clamp uses the full panelWidth, not the scaled width, so a growing panel does
        // not shift sideways.
        if (x + panelWidth > UiResources.offsetX - 10) {
            x = UiResources.offsetX - panelWidth - 10;
        }
        pageList.resize(width, listHeight);

        pageList.paint(graphics, x, y);

        int shadowTop = y;
        // For tall frames only a quarter of the frame-to-list difference is added to the tail's
        // anchor.
        if (pageList.getFrameHeight() > 80) {
            shadowTop += (pageList.getFrameHeight() - pageList.getHeight()) / 4;
        } else {
            shadowTop += pageList.getFrameHeight() - pageList.getHeight();
        }
        int shadowHeight = pageList.getHeight();
        int startX = (int) (xPos + (1.0F - xRatio) * 24.0F * ((float) (x + panelWidth / 2) / UiResources.offsetX));
        int endY = shadowTop + shadowHeight - 1;

        // The speech tail is a fan of lines, 20 of them at full scale, filled pale and then edged
        // with two darker lines.
        int lines = (int) (20.0F * scaleFactor);
        for (int i = 0; i < lines; i++) {
            g.setColor(15921906);
            g.drawLine(startX + 3, (int) yPos - 7, x + (int) (width * xRatio) + i - lines / 2,
                    endY);
        }
        g.setColor(5000268);
        g.drawLine(startX + 3, (int) yPos - 7, x + (int) (width * xRatio) - lines / 2, endY);
        g.drawLine(startX + 3, (int) yPos - 7, x + (int) (width * xRatio) + lines / 2, endY);


        int posX = (int) xPos;
        int posY = (int) yPos;


        int barY = posY;
        int barX = posX;
        Graphics graph = g;

        int idx = sequenceIndex;
        int idy = frameIndex;

        // Each frame is drawn by clipping to its strip width and shifting the sheet left by the
        // strip's offset. The clip is reset afterwards, or every later draw would stay clipped.
        if (sequences[idx][idy] < frameOffsets.length) {
            int desiredClipW = frameWidths[sequences[idx][idy]];
            int imgPosX = frameOffsets[sequences[idx][idy]];
            graph.setClip(barX, barY, desiredClipW, bobImages[0].getHeight());
            graph.drawImage(bobImages[0], barX - imgPosX, barY, Graphics.LEFT | Graphics.TOP);
            graph.setClip(0, 0, UiResources.offsetX, UiResources.offsetY);
        } else {
            // frames past the table use the mirrored image
            int idxFlip = sequences[idx][idy] % frameOffsets.length;
            int desiredClipW = frameWidths[idxFlip];
            int imgPosX = frameOffsets[idxFlip];
            // The mirrored strip keeps its right edge at barX+16. Its offset is counted from the
            // right of the flipped sheet; id 7 uses width 14 and offset 24.
            graph.setClip(barX + 16 - desiredClipW, barY, desiredClipW, bobImages[0].getHeight());
            graph.drawImage(bobImages[1], barX + 16 - bobImages[1].getWidth() + imgPosX, barY,
                    Graphics.LEFT | Graphics.TOP);
            graph.setClip(0, 0, UiResources.offsetX, UiResources.offsetY);
        }

        // The fire effect is painted last, over the panel and sprite.
        if (effectActive) {
            FireEffect.render(g, 0, 0);
        }
    }

    /**
     * Resets cached scene resources and clears optional dialog context.
     *
     * <p>Reset is deferred when a dialog queue is still active.</p>
     */
    public static void reset() {
        // The reset is deferred while panels are queued; onKey runs it once the queue empties.
        if (queueCount > 0) {
            reloadPending = true;
            return;
        }
        imagesLoaded = false;
        // With resources kept, the images survive, but loadImages still rebuilds the list and
        // background.
        if (!GameSettings.getKeepResources()) {
            bobImages[0] = null;
            bobImages[1] = null;
            garageImage = null;
            boxImage = null;
            btImage = null;
            phoImage = null;
            eaImage = null;
            fullImage = null;
            addImage = null;
        }
        session = null;
        background = null;
        if (pageList != null) {
            pageList.releaseModel();
        }

        FireEffect.release();
        reloadPending = false;
        System.gc();
    }

    /**
     * Returns the number of queued dialog panels.
     *
     * @return active dialog queue length
     */
    public static int getQueueCount() {
        return queueCount;
    }

    /**
     * Advances animations and scene navigation logic for the current update frame.
     *
     * @param delta frame time delta
     */
    public static void update(float delta) {
        if (!isActive() && !visible) {
            return;
        }
        if (!imagesLoaded) {
            loadImages();
        }
        if (effectActive) {
            FireEffect.update();
            if (FireEffect.isFinished()) {
                effectActive = false;
                // The overlay is hidden only when no dialog is active once the effect ends.
                if (!isActive()) {
                    visible = false;
                    FireEffect.release();
                }
            }
        }
        frameTimer += delta;
        moveTimer += delta;
        // The scale grows by 2 per unit of delta, so 0.3 to 1 takes 0.35. The label is shown only
        // at full size, and onKey ignores keys until then.
        if (scaleFactor < 1.0F) {
            scaleFactor += delta * 2.0F;
            if (scaleFactor >= 1.0F) {
                pageList.setShowLabel(true);
                scaleFactor = 1.0F;
            }
        }
        // Bob moves every half frame period by delta × moveTimer / speed: with speed 0.15, delta 5
        // and 0.08 elapsed, that is about 2.67 px.
        if (moveTimer > speeds[sequenceIndex][frameIndex] / 2.0F) {
            xPos -= deltas[sequenceIndex][frameIndex] * moveTimer / speeds[sequenceIndex][frameIndex];
            // The left bound is 30% of the width. A new random row is picked there, and in
            // tutorial mode row 0 (walking left) is replaced by row 2.
            if (xPos < (int) (UiResources.offsetX * 0.3F)) {
                sequenceIndex = KORa.rand.nextInt(sequences.length);
                frameIndex = 0;
                xPos = (int) (UiResources.offsetX * 0.3F);
                if (hasTutorial && sequenceIndex == 0) {
                    sequenceIndex = 2;
                }
                pendingSwitch = false;
            } else if ((!hasTutorial && xPos > (int) (UiResources.offsetX * 0.7F - 16.0F)) || xPos > (int) (UiResources.offsetX - 46.0F)) {
                sequenceIndex = KORa.rand.nextInt(sequences.length);
                if (!hasTutorial) {
                    if (xPos > (int) (UiResources.offsetX * 0.7F - 15.0F)) {
                        sequenceIndex = 0;
                    } else {
                        xPos = (int) (UiResources.offsetX * 0.7F - 16.0F);
                        frameIndex = 0;
                    }
                } else {
                    xPos = (int) (UiResources.offsetX - 46.0F);
                    frameIndex = 0;
                }
                if (hasTutorial && sequenceIndex == 0) {
                    sequenceIndex = 2;
                }
                pendingSwitch = false;
            }
            moveTimer = 0.0F;
        }
        // A frame step also resets moveTimer, so movement restarts with each new frame.
        if (frameTimer > speeds[sequenceIndex][frameIndex]) {
            frameTimer = 0.0F;
            moveTimer = 0.0F;
            frameIndex += 1;
            if (frameIndex >= sequences[sequenceIndex].length) {
                sequenceIndex = KORa.rand.nextInt(sequences.length);
                frameIndex = 0;
                // pendingSwitch forces row 1 at the end of a sequence; the flag is cleared only
                // when Bob reaches a bound or a new panel is queued.
                if (pendingSwitch) {
                    sequenceIndex = 1;
                    return;
                }
                if (hasTutorial && sequenceIndex == 0) {
                    sequenceIndex = 2;
                }
            }
        }
    }


    /**
     * Pushes a new panel and sets draw mode 1.
     *
     * @param kind panel id passed to {@link #pushPanel(int)}
     */
    public static void pushPanelWithKind(int kind)
    {
        pushPanel(kind);
        // Set after pushPanel, because pushPanel resets drawMode to 0.
        drawMode = 1;
    }

    /**
     * Installs a custom 3D scene into the overlay dialog view.
     *
     * @param panelKind queue panel kind for this scene
     * @param mesh scene render object
     * @param transform object transform
     */
    public static void setScene(int panelKind, RenderObject mesh,
                                Transform transform) {
        // pushPanel clears scene and transform, so they must be assigned after it.
        pushPanel(panelKind);
        scene = mesh;
        SceneView.transform = transform;
    }

    /**
     * Creates (or returns) the box.png image.
     *
     * @return loaded box image or {@code null} when resources are unavailable
     */
    private static Image getBoxImage() {
        // Loaded on first use; on failure this returns null and the load is retried on the next
        // call.
        if (boxImage == null) {
            try {
                boxImage = Image.createImage(ResourceArchive.open("/images/box.png"));
            } catch (IOException e) {

            }
        }
        return boxImage;
    }

    /**
     * Creates (or returns) the bt.png image.
     *
     * @return loaded image or {@code null}
     */
    private static Image getBtImage() {
        if (btImage == null) {
            try {
                btImage = Image.createImage(ResourceArchive.open("/images/bt.png"));
            } catch (IOException e) {

            }
        }
        return btImage;
    }

    /**
     * Creates (or returns) the pho.png image.
     *
     * @return loaded image
     */
    private static Image getPhoImage() {
        if (btImage == null) {
            try {
                phoImage = Image.createImage(ResourceArchive.open("/images/pho.png"));
            } catch (IOException e) {

            }
        }
        return phoImage;
    }

    /**
     * Loads the full.png image.
     *
     * @return loaded image or {@code null}
     */
    private static Image getFullImage() {
        if (fullImage == null) {
            try {
                fullImage = Image.createImage(ResourceArchive.open("/images/full.png"));
            } catch (IOException e) {

            }
        }
        return fullImage;
    }

    /**
     * Loads the ea.png image.
     *
     * @return loaded image
     */
    private static Image getEaImage() {
        if (eaImage == null) {
            try {
                eaImage = Image.createImage(ResourceArchive.open("/images/ea.png"));
            } catch (IOException e) {

            }
        }
        return eaImage;
    }

    /**
     * Loads the add.png image.
     *
     * @return loaded add image or {@code null}
     */
    private static Image getAddImage() {
        if (addImage == null) {
            try {
                addImage = Image.createImage(ResourceArchive.open("/images/add.png"));
            } catch (IOException e) {

            }
        }
        return addImage;
    }

    /**
     * Queues a plain text panel in Bob's dialog.
     *
     * @param text message body shown in pages
     */
    public static void showText(String text) {
        drawMode = 1;
        String text2 = text;
        if (!imagesLoaded) {
            loadImages();
        }
        hasTutorial = false;
        pendingSwitch = false;
        scene = null;
        session = null;
        transform = null;
        enabled = true;

        // A full queue drops the text.
        if (queueCount != queue.length) {
            // -1000 marks a plain text entry in the queue
            int result = -1000;
            queue[(queueHead + queueCount) % queue.length] = result;
            // The text goes in the matching slot of queueTexts, because the queue itself holds
            // only the -1000 marker.
            queueTexts[(queueHead + queueCount) % queue.length] = text2;
            // Only the first entry gets its model built here; later entries are built in onKey
            // when they reach the head.
            if (queueCount == 0) {
                panelWidth = Math.min(200, UiResources.offsetX - 20);
                panelHeight = 160;
                pageList.setModel(new TextPages(panelWidth - 24, text2));
                pageList.setShowLabel(false);
                scaleFactor = 0.3F;
                if (offsetScale == 0.3F) {
                    offsetScale = 0.7F;
                } else if (offsetScale == 0.7F) {
                    offsetScale = 0.3F;
                }
            }
            drawMode = 0;
            queueCount += 1;
            active = true;
        }

        drawMode = 1;
        hasTutorial = true;
        pendingSwitch = true;
        // A timer this large makes the next update advance a frame at once.
        frameTimer = 1000.0F;
    }

    /**
     * Pushes a panel and sets draw mode 2.
     *
     * @param result panel identifier to display
     */
    public static void showResult(int result) {
        pushPanel(result);
        drawMode = 2;
    }

    /**
     * Queues a new Bob dialog panel.
     *
     * @param result panel id to enqueue
     */
    public static void pushPanel(int result) {
        if (!imagesLoaded) {
            loadImages();
        }
        hasTutorial = false;
        pendingSwitch = false;
        scene = null;
        session = null;
        transform = null;
        drawMode = 0;
        enabled = true;

        // A full queue of 15 drops the id.
        if (queueCount == queue.length) {
            return;
        }
        queue[(queueHead + queueCount) % queue.length] = result;
        if (queueCount == 0) {
            panelWidth = Math.min(200, UiResources.offsetX - 20);
            panelHeight = 160;
            // The panel id is used as the line index into the Bob resource; the text is wrapped 24
            // px narrower than the panel.
            pageList.setModel(new BobDialog(panelWidth - 24, queue[queueHead]));
            pageList.setShowLabel(false);
            scaleFactor = 0.3F;
            if (offsetScale == 0.3F) {
                offsetScale = 0.7F;
            } else if (offsetScale == 0.7F) {
                offsetScale = 0.3F;
            }
        }
        queueCount += 1;
        active = true;
    }

    /**
     * Removes the head panel from the queue.
     */
    private static void popPanel() {
        if (queueCount == 0) {
            return;
        }
        // The slot is left intact when the head moves forward, so rewindPanel can bring it back.
        queueHead = ((queueHead + 1) % queue.length);
        queueCount -= 1;
    }

    /**
     * Restores the previous queued panel when back navigation occurs.
     *
     * @note This does not resize or rebuild the selection frame.
     */
    public static void rewindPanel() {
        // This steps the head back with wrap-around, so head 0 becomes 14.
        queueHead = ((queueHead - 1 + queue.length) % queue.length);
        queueCount += 1;
        pageList.setModel(new BobDialog(panelWidth - 24, queue[queueHead]));
        active = true;
    }

    /**
     * Returns whether Bob dialog or fire effect is active.
     *
     * @return {@code true} for active dialog or fire effect
     */
    public static boolean isActive() {
        if ((!active) && (!effectActive)) {
            return false;
        }
        return true;
    }

    /**
     * Dismisses the active panel.
     *
     * @param flag not used
     */
    public static void dismissTop(boolean flag) {
        popPanel();
        // Deactivates the dialog even when entries remain queued.
        active = false;
    }

    /**
     * Forwards key input into Bob dialog paging and opens the next panel when the current one is done.
     *
     * @param keyCode keycode provided by input
     */
    public static void onKey(int keyCode) {
        if ((!isActive()) || (scaleFactor < 1.0F)) {
            return;
        }
        // The list consumes keys while it still has pages to show; only an unconsumed key moves to
        // the next panel.
        if (pageList.handleKey(keyCode)) {
            return;
        }
        popPanel();
        if ((drawMode == 1) && (queue[queueHead] == -1000)) {
            panelWidth = Math.min(200, UiResources.offsetX - 20);
            panelHeight = 160;

        } else {
            panelWidth = Math.min(200, UiResources.offsetX - 20);
            panelHeight = 160;

        }
        // An emptied queue ends the dialog, starts any requested closing effect and runs a
        // deferred reset.
        if (queueCount == 0) {
            active = false;
            if (closingEffectRequested) {
                FireEffect.setMode((byte) 2);
                effectActive = true;
                closingEffectRequested = false;
            }
            if (reloadPending) {
                reset();
            }
        }
        if (queueCount <= 0) {
            return;
        }
        // Text entries rebuild from their stored string; every other id reloads its Bob line.
        if (queue[queueHead] == -1000) {
            pageList.setModel(new TextPages(panelWidth - 24, queueTexts[queueHead]));
        } else {
            pageList.setModel(new BobDialog(panelWidth - 24, queue[queueHead]));
        }
        pageList.setShowLabel(false);
        scaleFactor = 0.3F;
        if (offsetScale == 0.3F) {
            offsetScale = 0.7F;
        } else if (offsetScale == 0.7F) {
            offsetScale = 0.3F;
        }
    }

    /**
     * Forwards game-action input to the active dialog list.
     *
     * @param action UI action id
     */
    public static void onAction(int action) {
        if (!isActive()) {
            return;
        }
        if (pageList != null) {
            pageList.handleKey(action);
        }
    }

    /**
     * Handles pointer-pressed events and routes hit testing to dialog list.
     *
     * @param x pointer x coordinate
     * @param y pointer y coordinate
     */
    public static void onPress(int x, int y) {
        // This repeats the panel position computed in paint; both must stay in step, or hits land
        // off the drawn panel.
        int top = (int) (yPos - (panelHeight + 20) * scaleFactor - 10.0F);
        if (top < 5) {
            top = 5;
        }
        int left = (int) (UiResources.offsetX / 2 - panelWidth * offsetScale);
        if (left < 10) {
            left = 10;
        }
        if (left + panelWidth > UiResources.offsetX - 10) {
            left = UiResources.offsetX - panelWidth - 10;
        }
        if (pageList.hitTest(x - left, y - top)) {
            pointerConsumed = true;
        }
    }

    /**
     * Handles pointer-released events and dismisses dialog on click outside panel.
     *
     * @param x pointer x coordinate
     * @param y pointer y coordinate
     */
    public static void onRelease(int x, int y) {
        pageList.pointerReleased(x, y);

        // A press that hit the list suppresses the dismiss on its release.
        if (pointerConsumed) {
            pointerConsumed = false;
            return;
        }
        int top = (int) (yPos - (panelHeight + 20) * scaleFactor - 10.0F);
        if (top < 5) {
            top = 5;
        }
        int left = (int) (UiResources.offsetX / 2 - panelWidth * offsetScale);
        if (left < 10) {
            left = 10;
        }
        if (left + panelWidth > UiResources.offsetX - 10) {
            left = UiResources.offsetX - panelWidth - 10;
        }
        if (!pageList.containsPoint(x - left, y - top)) {
            // A tap outside the panel advances the dialog as an unconsumed key would.
            onKey(-201);
            onAction(0);
        }
    }
}
