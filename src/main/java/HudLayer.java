/*
 * Adapts the shared game HUD for a rotated screen. layout sets the origin just below the right
 * anchor, then folds the right anchor onto the left one. paintValues draws the first clock for
 * rotation index 0, 1 or 3. On difficulty 2 it also draws a tinted second clock. It then draws
 * either a countdown number or "LOST", and each rotation uses its own offsets and text placement.
 * Counters are not drawn.
 */
import javax.microedition.lcdui.Graphics;

public final class HudLayer extends GameHud {
    public HudLayer( int screenWidth, int screenHeight) {
        super(screenWidth, screenHeight);
    }

    public final void layout() {
        super.layout();
        // Order matters: originY must read rightY before the next line overwrites rightY with
        // leftY.
        this.originY = this.rightY + 2;
        this.rightX = this.leftX;
        this.rightY = this.leftY;
    }

    protected final void paintCounters(Graphics gr) {
    }

    protected final void paintValues(Graphics g) {
        // A rotation index other than 0, 1 or 3 draws no values.
        if (GameSettings.getActiveRotationIndex() == 0) {
            UiResources.numberFont.drawClock(g, this.firstValue, this.originX + 7, this.originY + 5);

            if (GameSettings.difficulty == 2) {
                UiResources.numberFontTinted.drawClock(g, this.secondValue, this.originX + 7, this.originY + 15);
            }

            // The countdown is remaining/1000 plus one: 2500 shows 3, 1000 shows 2, and any value
            // from 1 to 999 shows 1. A difference of zero or less shows "LOST" instead.
            int remaining = this.secondValue - this.firstValue;
            int textColor;

            String labelText;

            if (remaining > 0) {
                textColor = remaining / 1000;
                ++textColor;
                // Centered across screenWidth: a width of 100 and a number 20 wide give x 40, at y
                // 3.
                UiResources.inputFont.drawNumber(g, textColor, (this.screenWidth - UiResources.inputFont.numberWidth(textColor)) / 2, 3);
            } else {
                labelText = "LOST";
                UiResources.largeFontNarrow.drawString(g, labelText, (g.getClipWidth() - UiResources.largeFontNarrow.stringWidth(labelText)) / 2, 3);
            }

        } else if (GameSettings.getActiveRotationIndex() == 1) {
            UiResources.numberFont.drawClock(g, this.firstValue, this.originX + 5, this.originY + 7);

            if (GameSettings.difficulty == 2) {
                UiResources.numberFontTinted.drawClock(g, this.secondValue, this.originX + 15, this.originY + 7);
            }

            int remaining = this.secondValue - this.firstValue;
            int textColor;
            String labelText;
            if (remaining > 0) {
                textColor = remaining / 1000;
                ++textColor;
                // Rotation 1 draws near the right edge, at clip width minus 3, and centres along
                // the height using the text's width.
                UiResources.inputFont.drawNumber(g, textColor, g.getClipWidth() - 3, (g.getClipHeight() - UiResources.inputFont.numberWidth(textColor)) / 2);
            } else {
                labelText = "LOST";
                UiResources.largeFontNarrow.drawString(g, labelText, g.getClipWidth() - 3, (g.getClipHeight() - UiResources.largeFontNarrow.stringWidth(labelText)) / 2);
            }

        } else if (GameSettings.getActiveRotationIndex() == 3) {
            UiResources.numberFont.drawClock(g, this.firstValue, this.originX - 20, this.originY - 10);

            if (GameSettings.difficulty == 2) {
                UiResources.numberFontTinted.drawClock(g, this.secondValue, this.originX - 10, this.originY - 10);
            }

            int remaining = this.secondValue - this.firstValue;
            int textColor;
            String labelText;
            if (remaining > 0) {
                textColor = remaining / 1000;
                ++textColor;
                // Rotation 3 draws at x 3 and centres from the bottom: clip height 200 and width
                // 20 give y 200 - 90 = 110.
                UiResources.inputFont.drawNumber(g, textColor, 3, g.getClipHeight() - (g.getClipHeight() - UiResources.inputFont.numberWidth(textColor)) / 2);
            } else {
                labelText = "LOST";
                UiResources.largeFontNarrow.drawString(g, labelText, 3, g.getClipHeight() - (g.getClipHeight() - UiResources.largeFontNarrow.stringWidth(labelText)) / 2);
            }

        }
    }
}
