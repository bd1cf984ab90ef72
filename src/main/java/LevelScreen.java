/*
 * Configures one map-screen variant by filling the shared base-class fields and then loading map
 * data. Its overrides give a fixed scale of 1, glyphs for stage kinds, a car unlock rule tied to
 * progress, and the images this screen draws. Leaving the screen hands control back to the owner
 * through closeDeluxe.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class LevelScreen extends LevelMapScreen {
    public LevelScreen(MainCanvas canvas, String mapName) {
        super(canvas);
        super.scoreStoreName = "KORa_deluxe";
        super.pathStack = new int[10];
        super.pathDepth = 0;
        super.pendingSteps = new int[5];
        super.pendingCount = 0;
        super.mapName = mapName;
        // loadData is called only after the store name, both buffers and the map name have been
        // assigned.
        this.loadData();
    }

    protected final int getScale() {
        return 1;
    }

    protected final void unlockNext() {
        GameSettings.firstRun = true;
        GameSettings.saveGame();
        this.queueStep(7);
    }

    protected final void computePercent() {
        // On entry completionPercent holds a count, and it is replaced by that count's share of
        // stageCount: 3 of 12 stages gives 300 / 12 = 25, with any fraction dropped.
        super.completionPercent = (int)((float)(100 * super.completionPercent) / super.stageCount);
    }

    public final boolean isUnlocked(int car) {
        // Cars below 7 are always available, while car 7 and above need progress of at least 13.
        if (car >= 7) {
            return super.progress >= 13;
        } else {
            return true;
        }
    }

    protected final byte[] getStageKindName(int stageKind) {
        if (stageKind == 2) {
            return UiResources.getKeyGlyph(162);
        } else if (stageKind == 5) {
            return UiResources.getKeyGlyph(163);
        } else if (stageKind == 6) {
            return UiResources.getKeyGlyph(161);
        } else {
            return UiResources.getKeyGlyph(stageKind + 202);
        }
    }

    protected final boolean isTrialLocked() {
        return true;
    }

    public final void loadImages() {
        try {
            // Images reload when resources are not kept or were never loaded. An IOException skips
            // the rest of the block and leaves loaded unchanged.
            if (!GameSettings.getKeepResources() || super.backgroundImage == null) {
                super.backgroundImage = Image.createImage(ResourceArchive.open("/images/map2.jpg"));
                super.starImage = Image.createImage(ResourceArchive.open("/images/st.png"));
                super.questionImage = Image.createImage(ResourceArchive.open("/images/qm2.png"));
                super.smallFont = UiResources.compactFont2;
                super.markFont = UiResources.compactGreenFont;
                super.arrowImage = Image.createImage(ResourceArchive.open("/images/a.png"));
            }

            super.loaded = true;
        } catch (IOException e) {
        }

    }

    public final void showMenu() {
        owner.closeDeluxe();
    }

    protected final String getRewardCarName(int car) {
        // The name of car 7 is returned whatever car is passed.
        return GameScreen.trackLibrary.getCarName(7);
    }
}
