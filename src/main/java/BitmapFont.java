/*
 * Draws and measures text from a bitmap font whose glyph widths and line height come from a small
 * binary file and whose glyphs sit packed in rows of a companion PNG. Strings are first turned
 * into glyph codes through the CharTable. Each code is then drawn by clipping the graphics to that
 * glyph's cell and drawing the whole atlas image shifted so the cell lands at the pen position.
 * The atlas is kept rotated to GameSettings' active angle, and drawing follows the active rotation
 * index so text can run sideways. Numbers, clocks and durations are assembled right to left in one
 * static scratch buffer shared by every instance, so each width method builds the same glyph run
 * its matching draw method draws.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont {
    /**
     * Advance width of each glyph, indexed by glyph code; codes past its end count as zero width.
     */
    private byte[] glyphWidths;
    private CharTable charMap;
    /**
     * Height in pixels of one atlas row and of a drawn line before any bold extra.
     */
    protected byte lineHeight;
    /**
     * Atlas image, replaced by a rotated copy when the active rotation changes and by a recolored
     * copy in recolor.
     */
    protected Image fontImage;
    /**
     * Pixels added after each glyph; measuring removes it once at the end so the last glyph gets
     * none.
     */
    public int letterSpacing;
    /**
     * glyphOffsetX and glyphOffsetY hold each glyph's cell corner in the atlas as bytes; drawing
     * maps the X value back to 0..255 with (256 + v) % 256.
     */
    private byte[] glyphOffsetX;
    private byte[] glyphOffsetY;
    /**
     * Scratch glyph buffer shared by all fonts: number, clock and duration layouts fill it
     * backward ending at index 32, and drawString fills it from index 0, so its content only lasts
     * until the next such call.
     */
    private static byte[] textBuffer;
    /**
     * The remaining statics are working values of the draw and layout methods, kept outside the
     * methods and overwritten on every call.
     */
    private static int charIndex;
    private static int bufferPos;
    private static int digitCount;
    private static int digitValue;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int drawnWidth;
    private static byte currentChar;
    private static int loopIndex;
    private static int glyphTop;
    private static int glyphLeft;
    private static int glyphHeight;
    private static int glyphDrawWidth;
    /**
     * Angle the current atlas image has been turned to; compared with the active angle before each
     * glyph is drawn.
     */
    protected int lastRotation;
    /**
     * Subtracted from every glyph width in both measuring and drawing, so a positive value
     * tightens text.
     */
    private int kerning;
    /**
     * Extra row height used when bold is on: rowHeight adds it and drawGlyph shifts glyphs down by
     * half of it.
     */
    private int boldExtra;
    private boolean bold;

    public BitmapFont() {
        charMap = null;
        glyphWidths = null;
        lineHeight = 0;
        fontImage = null;
        lastRotation = 0;
        letterSpacing = 0;
        glyphOffsetX = null;
        glyphOffsetY = null;
        kerning = 0;
        boldExtra = 0;
        bold = false;
    }

    public final void enableBold() {
        bold = true;
    }

    public final void disableBold() {
        bold = false;
    }

    /**
     * Shares the other font's glyph tables and atlas image by reference but starts with bold off,
     * then brings the atlas up to the active angle in case it changed since the other font was
     * turned.
     */
    public BitmapFont(BitmapFont other) {
        charMap = null;
        glyphWidths = null;
        lineHeight = 0;
        fontImage = null;
        lastRotation = 0;
        letterSpacing = 0;
        glyphOffsetX = null;
        glyphOffsetY = null;
        kerning = 0;
        boldExtra = 0;
        bold = false;
        charMap = other.charMap;
        lineHeight = other.lineHeight;
        glyphWidths = other.glyphWidths;
        glyphOffsetX = other.glyphOffsetX;
        glyphOffsetY = other.glyphOffsetY;
        fontImage = other.fontImage;
        kerning = other.kerning;
        boldExtra = other.boldExtra;
        letterSpacing = other.letterSpacing;
        lastRotation = other.lastRotation;
        updateRotation();
    }

    public final void updateRotation() {
        try {
            // Turns the atlas by the difference between the active and last applied angle, kept in
            // 0..359: last 90 and active 0 gives (0 - 90 + 360) % 360 = 270. If this throws,
            // lastRotation keeps its old value, so drawGlyph tries again on the next glyph.
            fontImage = UiResources.rotateImage(fontImage, (GameSettings.getActiveRotationAngle() - lastRotation + 360) % 360);
            lastRotation = GameSettings.getActiveRotationAngle();
        } catch (Exception e) {
        }
    }

    /**
     * Reads the font file: one byte of glyph count, that many width bytes, then one byte of line
     * height; the atlas comes from the same path with .png appended. Any failure, checked or not,
     * is rethrown unchecked.
     */
    private void load(String path, CharTable table, int spacing) {
        try {
            InputStream fntStream;
            int glyphCount = (fntStream = ResourceArchive.open(path)).read();
            glyphWidths = new byte[glyphCount];
            charMap = table;

            int i;
            for (i = 0; i < glyphCount; i++)
                glyphWidths[i] = (byte) fntStream.read();

            lineHeight = (byte) fntStream.read();
            letterSpacing = spacing;
            InputStream pngStream = ResourceArchive.open(new StringBuffer().append(path).append(".png").toString());
            fontImage = Image.createImage(pngStream);
            pngStream.close();

            glyphOffsetX = new byte[glyphCount];
            glyphOffsetY = new byte[glyphCount];
            short offsetX = 0;
            short offsetY = 0;

            // Lays glyphs out left to right in rows one line high, starting a new row when the
            // next glyph would pass the image width: with a 100 pixel image and widths 40, 40, 30
            // the third glyph would end at 110, so it goes to x 0, y lineHeight.
            for (i = 0; i < glyphCount; i++) {
                if ((offsetX + glyphWidths[i]) > fontImage.getWidth()) {
                    offsetX = 0;
                    offsetY = (short) (offsetY + 1);
                }

                glyphOffsetX[i] = (byte) offsetX;
                glyphOffsetY[i] = (byte) (offsetY * lineHeight);
                offsetX += glyphWidths[i];
            }

            fntStream.close();
            // Brings the freshly loaded, unrotated atlas to the active angle; lastRotation is
            // still 0 here.
            updateRotation();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public BitmapFont(String path, CharTable table, int spacing) {
        charMap = null;
        glyphWidths = null;
        lineHeight = 0;
        fontImage = null;
        lastRotation = 0;
        letterSpacing = 0;
        glyphOffsetX = null;
        glyphOffsetY = null;
        kerning = 0;
        boldExtra = 0;
        bold = false;
        load(path, table, spacing);
    }

    public BitmapFont(String path, CharTable table, int spacing, int boldOffset) {
        charMap = null;
        glyphWidths = null;
        lineHeight = 0;
        fontImage = null;
        lastRotation = 0;
        letterSpacing = 0;
        glyphOffsetX = null;
        glyphOffsetY = null;
        kerning = 0;
        boldExtra = 0;
        bold = false;
        load(path, table, spacing);
        // Only this constructor sets a bold extra; with the three-argument one, bold neither
        // shifts glyphs nor adds row height.
        boldExtra = boldOffset;
    }

    public final void setKerning(int k) {
        kerning = k;
    }

    public int glyphWidth(byte ch) {
        // The unsigned check returns 0 for codes beyond the width table, so such codes take no
        // space.
        return (ch & 255) >= glyphWidths.length ? 0 : glyphWidths[ch];
    }

    public int spacedWidth(byte glyph) {
        return glyphWidth(glyph) - kerning;
    }

    protected int offsetX(byte glyph) {
        return (glyph & 255) >= glyphOffsetX.length ? 0 : glyphOffsetX[glyph];
    }

    protected int offsetY(byte glyph) {
        return (glyph & 255) >= glyphOffsetY.length ? 0 : glyphOffsetY[glyph];
    }

    /**
     * Sums each character's kerned width plus letterSpacing and removes the final spacing: widths
     * 5 and 6 with spacing 1 and no kerning give (5 + 1) + (6 + 1) - 1 = 12. Null or empty text
     * measures 0.
     */
    public final int stringWidth(String str) {
        if (str == null || str.length() == 0)
            return 0;

        int pen = 0;
        for (int idx = 0; idx < str.length(); idx++)
            pen += (spacedWidth(encodeChar(str.charAt(idx))) + letterSpacing);

        return pen - letterSpacing;
    }

    /**
     * Measures the decimal digits of value from the lowest up, as stringWidth does; zero and every
     * negative value are measured as a single '0' glyph, matching what writeDigits lays out.
     */
    public final int numberWidth(int value) {
        if (value <= 0)
            return spacedWidth(encodeChar('0'));

        int width = 0;
        for (int n = value; n > 0; n /= 10)
            width += spacedWidth(encodeChar((char)('0' + n % 10))) + letterSpacing;

        return width - letterSpacing;
    }

    public final int textWidth(byte[] data) { return measureText(data, 0, data.length); }

    /**
     * Measures length bytes from start, stopping early at the array end; codes above
     * UiResources.maxGlyphCode are measured as a space, as drawText draws them.
     */
    private int measureText(byte[] data, int start, int length) {
        if (data == null || data.length == 0)
            return 0;

        int pen = 0;
        for (int offset = 0; offset < length && (offset + start) < data.length; offset++) {
            if ((data[offset + start] & 255) > UiResources.maxGlyphCode)
                pen += (spacedWidth(encodeChar(' ')) + letterSpacing);
            else
                pen += (spacedWidth(data[offset + start]) + letterSpacing);
        }

        return pen - letterSpacing;
    }

    public final int charWidth(char ch) { return spacedWidth(encodeChar(ch)); }

    /**
     * Unlike charWidth, this includes letterSpacing and ignores kerning.
     */
    public final int advanceWidth(byte val) { return glyphWidth(val) + letterSpacing; }

    public final String bytesToString(byte[] data) {
        String result = "";
        for (int offset = 0; offset < data.length && (offset + 0) < data.length; offset++) {
            // Code 0 and codes above UiResources.maxGlyphCode are dropped rather than turned into
            // characters.
            if ((data[offset + 0] & 255) > 0 && (data[offset + 0] & 255) <= UiResources.maxGlyphCode)
                result = new StringBuffer().append(result).append(charMap.charAt(data[offset + 0])).toString();
        }
        return result;
    }

    public final byte[] stringToBytes(String str) {
        byte[] buf = new byte[str.length()];
        encodeInto(str, buf);
        return buf;
    }

    /**
     * Writes at most buf.length codes but returns the full string length; null writes nothing and
     * returns 0.
     */
    private int encodeInto(String str, byte[] buf) {
        if (str == null)
            return 0;
        for (int i = 0; i < str.length() && i < buf.length; i++)
            buf[i] = encodeChar(str.charAt(i));
        return str.length();
    }

    /**
     * Writes value's decimal digits backward, the lowest digit at index and higher ones at index -
     * 1, index - 2 and so on, so they read left to right ending at index; returns the digit count.
     * Zero and negative values write one '0'.
     */
    private int writeDigits(int value, int index) {
        if (value <= 0) {
            digitCount = 1;
            textBuffer[index] = encodeChar('0');
            return digitCount;
        }

        digitCount = 0;
        for (int n = value; n > 0; n /= 10) {
            digitValue = n % 10;
            textBuffer[index - digitCount] = encodeChar((char)('0' + digitValue));
            digitCount++;
        }

        return digitCount;
    }

    public final void drawNumber(Graphics g, int num, int x, int y) {
        // For 407: '7' goes to index 32, '0' to 31, '4' to 30, count is 3, and drawing starts at
        // 32 - 3 + 1 = 30.
        int count = writeDigits(num, 32);
        drawText(g, textBuffer, 32 - count + 1, count, x, y, 10);
    }

    public final void drawString(Graphics g, String s, int x, int y) {
        // Encodes into the shared buffer from index 0, overwriting whatever an earlier layout left
        // there.
        drawText(g, textBuffer, 0, encodeInto(s, textBuffer), x, y, 10);
    }

    public final void drawBytes(Graphics g, byte[] data, int x, int y) {
        if (data == null)
            return;

        drawText(g, data, 0, data.length, x, y, 10);
    }

    /**
     * Draws length codes from data starting at start, advancing the pen by each glyph's returned
     * advance. Codes above UiResources.maxGlyphCode draw as a space, and other negative bytes are
     * skipped without moving the pen.
     */
    public final void drawText(Graphics g, byte[] data, int start, int length, int x, int y, int flags) {
        g.getClipX();
        g.getClipWidth();
        g.getClipY();
        g.getClipHeight();

        if (data == null)
            return;

        // Saves the caller's clip because drawGlyph narrows it to each glyph cell; it is restored
        // after the loop.
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();

        drawnWidth = 0;
        charIndex = 0;
        currentChar = 0;
        loopIndex = 0;

        while (loopIndex < length) {
            charIndex = loopIndex + start;
            if (((currentChar = data[charIndex]) & 255) > UiResources.maxGlyphCode)
                drawnWidth += drawGlyph(encodeChar(' '), x, y, g, clipX, clipY, clipWidth, clipHeight, drawnWidth);
            else if (charIndex >= data.length || currentChar < 0) {
            } else
                drawnWidth += drawGlyph(currentChar, x, y, g, clipX, clipY, clipWidth, clipHeight, drawnWidth);
            loopIndex++;
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Clips the graphics to one glyph cell, lineHeight deep and the glyph's width long,
     * intersected with the saved clip, then draws the whole atlas offset so that cell lands at the
     * pen; offset is the pen distance already covered. Returns the advance to add to that
     * distance.
     */
    private int drawGlyph(byte glyph, int x, int y, Graphics g, int clipX, int clipY, int clipWidth, int clipHeight, int offset) {
        x++;
        if (glyph < 86)
            y++;
        // With bold on, glyphs drop by half of boldExtra, for example 2 pixels for a boldExtra of
        // 4, within the taller row that rowHeight reports.
        if (bold)
            y += (boldExtra / 2);
        // The angle is checked for every glyph, so a rotation change is applied before the atlas
        // is drawn.
        if (lastRotation != GameSettings.getActiveRotationAngle())
            updateRotation();

        // In the unrotated case glyphTop and glyphLeft hold the cell's x and y, and glyphHeight
        // and glyphDrawWidth its width and height; the odd rotation branch below uses them the
        // other way round.
        glyphTop = x + offset;
        glyphHeight = glyphWidth(glyph);
        glyphLeft = y;
        glyphDrawWidth = lineHeight;

        // Odd rotation indices run text vertically: the cell is lineHeight wide and the glyph's
        // width tall, and the pen moves along y. Index 1 places the cell left of x and moves down;
        // index 3 places it right of x, ending at the pen, and moves up.
        if (GameSettings.getActiveRotationIndex() % 2 == 1) {
            if (GameSettings.getActiveRotationIndex() == 1) {
                glyphLeft = x - glyphDrawWidth;
                glyphTop = y + offset;
            } else {
                glyphLeft = x;
                glyphTop = (y + offset) - glyphHeight;
            }

            // Trims the cell to the saved clip, moving its near edges in and shortening it, with
            // sizes kept at least zero after near-edge trimming.
            if (glyphTop < clipY) {
                glyphHeight -= clipY - glyphTop;
                glyphTop = clipY;
                if (glyphHeight < 0)
                    glyphHeight = 0;
            }

            if (glyphLeft < clipX) {
                glyphDrawWidth -= clipX - glyphLeft;
                glyphLeft = clipX;
                if (glyphDrawWidth < 0)
                    glyphDrawWidth = 0;
            }

            if (glyphLeft + glyphDrawWidth > clipX + clipWidth)
                glyphDrawWidth = (-glyphLeft + clipX + clipWidth);
            if (glyphTop + glyphHeight > clipY + clipHeight)
                glyphHeight = (-glyphTop + clipY + clipHeight);
        }

        if (GameSettings.getActiveRotationIndex() == 1) {
            g.setClip(glyphLeft, glyphTop, glyphDrawWidth, glyphHeight);
            // Anchor 24 is TOP | RIGHT; the (256 + v) % 256 step turns the signed byte offset back
            // into 0..255 before shifting the atlas.
            g.drawImage(fontImage, x + offsetY(glyph), y - (256 + offsetX(glyph)) % 256 + offset, 24);
            return spacedWidth(glyph) + letterSpacing;
        }

        if (GameSettings.getActiveRotationIndex() == 3) {
            g.setClip(glyphLeft, glyphTop, glyphDrawWidth, glyphHeight);
            // Anchor 36 is BOTTOM | LEFT; the negative advance shrinks the caller's pen distance
            // so the next glyph sits above this one.
            g.drawImage(fontImage, x - offsetY(glyph), y + (256 + offsetX(glyph)) % 256 + offset, 36);
            return -(spacedWidth(glyph) + letterSpacing);
        }

        // Same clip trimming as the rotated branch, with glyphTop checked against the x limits and
        // glyphLeft against the y limits.
        if (glyphTop < clipX) {
            glyphHeight -= clipX - glyphTop;
            glyphTop = clipX;
            if (glyphHeight < 0)
                glyphHeight = 0;
        }

        if (glyphLeft < clipY) {
            glyphDrawWidth -= clipY - glyphLeft;
            glyphLeft = clipY;
            if (glyphDrawWidth < 0)
                glyphDrawWidth = 0;
        }

        if (glyphTop + glyphHeight > clipX + clipWidth)
            glyphHeight = (-glyphTop + clipX + clipWidth);
        if (glyphLeft + glyphDrawWidth > clipY + clipHeight)
            glyphDrawWidth = (-glyphLeft + clipY + clipHeight);

        g.setClip(glyphTop, glyphLeft, glyphHeight, glyphDrawWidth);
        // Anchor 20 is TOP | LEFT; shifting the atlas left by the cell's x and up by its y puts
        // the glyph's cell at the pen.
        g.drawImage(fontImage, (x - (256 + offsetX(glyph)) % 256) + offset, y - offsetY(glyph), 20);
        return spacedWidth(glyph) + letterSpacing;
    }

    public final byte currentRowHeight() { return rowHeight(bold); }

    /**
     * With bold, a boldExtra of 4 and a lineHeight of 12 give 16; the sum is cast to byte.
     */
    public final byte rowHeight(boolean useBold) { return (byte) (lineHeight + (useBold ? boldExtra : 0)); }

    public byte encodeChar(char ch) { return charMap.indexOf(ch); }

    /**
     * Rebuilds the atlas from its ARGB pixels: opaque white becomes color, opaque black and every
     * fully transparent pixel become 0, and all other pixels are kept; the result is a new image
     * with alpha.
     */
    public final void recolor(int color, boolean checkAlpha) {
        int[] pixels = new int[fontImage.getWidth() * fontImage.getHeight()];
        fontImage.getRGB(pixels, 0, fontImage.getWidth(), 0, 0, fontImage.getWidth(), fontImage.getHeight());

        for (int i = 0; i < pixels.length; i++) {
            // The bits above the low 24 are alpha, so this branch takes fully transparent pixels
            // and opaque white.
            if ((pixels[i] & ~16777215) == 0 || pixels[i] == -1) {
                if (pixels[i] == -1) {
                    pixels[i] = color;
                    continue;
                }
            } else if (pixels[i] == -16777216) {
            } else
                continue;
            pixels[i] = 0;
        }

        fontImage = Image.createRGBImage(pixels, fontImage.getWidth(), fontImage.getHeight(), true);
    }

    /**
     * Drops the seconds, then lays out days, hours and minutes backward from index 32, each
     * followed by a glyph from the array UiResources.getKeyGlyph(170) returns. Minutes are padded
     * to two digits, and hours appear only when there are hours or days. For 3725 seconds: minutes
     * 2, hours 1, days 0, read as 1, keyGlyphs[1], a space, 02, keyGlyphs[2].
     */
    public final void drawDuration(Graphics g, int totalSeconds, int x, int y) {
        int minutes = (totalSeconds /= 60) % 60;
        int hours = (totalSeconds /= 60) % 24;
        int days = totalSeconds / 24;
        byte[] keyGlyphs = UiResources.getKeyGlyph(170);
        bufferPos = 0;
        textBuffer[32 - bufferPos] = keyGlyphs[2];
        bufferPos++;

        // Under one minute, negative input included, '<1' stands in place of the minutes.
        if (minutes <= 0 && hours <= 0 && days <= 0) {
            textBuffer[32 - bufferPos] = encodeChar('1');
            bufferPos++;
            textBuffer[32 - bufferPos] = encodeChar('<');
            bufferPos++;
        } else {
            int count = writeDigits(minutes, 32 - bufferPos);
            bufferPos += count;
            // writeDigits returns at least 1, so a single digit gets one leading '0'.
            if (count < 2) {
                if (count <= 0) {
                    textBuffer[32 - bufferPos] = encodeChar('0');
                    bufferPos++;
                }
                textBuffer[32 - bufferPos] = encodeChar('0');
                bufferPos++;
            }
        }

        if (hours > 0 || days > 0) {
            textBuffer[32 - bufferPos] = encodeChar(' ');
            bufferPos++;
            textBuffer[32 - bufferPos] = keyGlyphs[1];
            bufferPos++;
            bufferPos += writeDigits(hours, 32 - bufferPos);
        }

        if (days > 0) {
            textBuffer[32 - bufferPos] = encodeChar(' ');
            bufferPos++;
            textBuffer[32 - bufferPos] = keyGlyphs[0];
            bufferPos++;
            bufferPos += writeDigits(days, 32 - bufferPos);
        }

        // The start is the leftmost written slot, 32 - bufferPos + 1.
        drawText(g, textBuffer, 32 - bufferPos + 1, bufferPos, x, y, 10);
    }

    /**
     * Lays out minutes:seconds.hundredths backward from index 32, padding each field to at least
     * two digits; minutes are not wrapped at 60. For 83450 ms: hundredths 45, seconds 23, minutes
     * 1, drawn as 01:23.45.
     */
    public final void drawClock(Graphics g, long ms, int x, int y) {
        int hundredths = (int)((ms / 10L) % 100L);
        int minutes = (int)((ms /= 1000L) / 60L);
        int secs = (int)(ms % 60L);

        if ((bufferPos = writeDigits(hundredths, 32)) < 2) {
            if (bufferPos <= 0) {
                textBuffer[32 - bufferPos] = encodeChar('0');
                bufferPos++;
            }
            textBuffer[32 - bufferPos] = encodeChar('0');
            bufferPos++;
        }

        textBuffer[32 - bufferPos] = encodeChar('.');
        bufferPos++;
        int secWidth = writeDigits(secs, 32 - bufferPos);
        bufferPos += secWidth;
        if (secWidth < 2) {
            if (secWidth <= 0) {
                textBuffer[32 - bufferPos] = encodeChar('0');
                bufferPos++;
            }
            textBuffer[32 - bufferPos] = encodeChar('0');
            bufferPos++;
        }

        textBuffer[32 - bufferPos] = encodeChar(':');
        bufferPos++;
        int minWidth = writeDigits(minutes, 32 - bufferPos);
        bufferPos += minWidth;
        if (minWidth < 2) {
            if (minWidth <= 0) {
                textBuffer[32 - bufferPos] = encodeChar('0');
                bufferPos++;
            }
            textBuffer[32 - bufferPos] = encodeChar('0');
            bufferPos++;
        }

        drawText(g, textBuffer, 32 - bufferPos + 1, bufferPos, x, y, 10);
    }

    /**
     * Builds the same layout drawDuration draws and measures it, leaving the glyphs in the shared
     * buffer.
     */
    public final int durationWidth(int totalSeconds) {
        int minutes = (totalSeconds /= 60) % 60;
        int hours = (totalSeconds /= 60) % 24;
        int days = totalSeconds / 24;
        byte[] keyGlyphs = UiResources.getKeyGlyph(170);
        bufferPos = 0;
        textBuffer[32 - bufferPos] = keyGlyphs[2];
        bufferPos++;

        if (minutes <= 0 && hours <= 0 && days <= 0) {
            textBuffer[32 - bufferPos] = encodeChar('1');
            bufferPos++;
            textBuffer[32 - bufferPos] = encodeChar('<');
            bufferPos++;
        } else {
            int count = writeDigits(minutes, 32 - bufferPos);
            bufferPos += count;
            if (count < 2) {
                if (count <= 0) {
                    textBuffer[32 - bufferPos] = encodeChar('0');
                    bufferPos++;
                }
                textBuffer[32 - bufferPos] = encodeChar('0');
                bufferPos++;
            }
        }

        if (hours > 0 || days > 0) {
            textBuffer[32 - bufferPos] = encodeChar(' ');
            bufferPos++;
            textBuffer[32 - bufferPos] = keyGlyphs[1];
            bufferPos++;
            bufferPos += writeDigits(hours, 32 - bufferPos);
        }

        if (days > 0) {
            textBuffer[32 - bufferPos] = encodeChar(' ');
            bufferPos++;
            textBuffer[32 - bufferPos] = keyGlyphs[0];
            bufferPos++;
            bufferPos += writeDigits(days, 32 - bufferPos);
        }

        return measureText(textBuffer, 32 - bufferPos + 1, bufferPos);
    }

    /**
     * Same layout as drawClock, measured instead of drawn.
     */
    public final int clockWidth(long ms) {
        int hundredths = (int)((ms / 10L) % 100L);
        int minutes = (int)((ms /= 1000L) / 60L);
        int secs = (int)(ms % 60L);

        if ((bufferPos = writeDigits(hundredths, 32)) < 2) {
            if (bufferPos <= 0) {
                textBuffer[32 - bufferPos] = encodeChar('0');
                bufferPos++;
            }
            textBuffer[32 - bufferPos] = encodeChar('0');
            bufferPos++;
        }

        textBuffer[32 - bufferPos] = encodeChar('.');
        bufferPos++;
        int secWidth = writeDigits(secs, 32 - bufferPos);
        bufferPos += secWidth;
        if (secWidth < 2) {
            if (secWidth <= 0) {
                textBuffer[32 - bufferPos] = encodeChar('0');
                bufferPos++;
            }
            textBuffer[32 - bufferPos] = encodeChar('0');
            bufferPos++;
        }

        textBuffer[32 - bufferPos] = encodeChar(':');
        bufferPos++;
        int minWidth = writeDigits(minutes, 32 - bufferPos);
        bufferPos += minWidth;
        if (minWidth < 2) {
            if (minWidth <= 0) {
                textBuffer[32 - bufferPos] = encodeChar('0');
                bufferPos++;
            }
            textBuffer[32 - bufferPos] = encodeChar('0');
            bufferPos++;
        }

        return measureText(textBuffer, 32 - bufferPos + 1, bufferPos);
    }

    /**
     * Lays out a sign, minutes and seconds, then hundredths with a trailing zero dropped, backward
     * from index 32. Minutes and the colon appear only from one minute up, and only then are
     * seconds padded. For -1234 ms this gives -1.23; for 65000 ms it gives +01:05.0.
     */
    public final void drawSignedClock(Graphics g, long ms, int x, int y) {
        long absMs = ms < 0L ? -ms : ms;
        int hundredths = (int)((absMs / 10L) % 100L);
        int minutes = (int)((absMs /= 1000L) / 60L);
        int secs = (int)(absMs % 60L);
        bufferPos = 0;

        int digit = hundredths % 10;
        // A zero last hundredths digit is left out, so 50 hundredths shows as .5; the tens digit
        // is always written, giving .0 for 0.
        if (digit > 0) {
            bufferPos = writeDigits(digit, 32);
        }

        int rest = hundredths / 10;
        bufferPos += writeDigits(rest, 32 - bufferPos);
        if (bufferPos <= 0) {
            textBuffer[32 - bufferPos] = encodeChar('0');
            bufferPos++;
        }

        textBuffer[32 - bufferPos] = encodeChar('.');
        bufferPos++;
        int secWidth = writeDigits(secs, 32 - bufferPos);
        bufferPos += secWidth;
        if (secWidth < 2 && minutes > 0) {
            if (secWidth <= 0) {
                textBuffer[32 - bufferPos] = encodeChar('0');
                bufferPos++;
            }
            textBuffer[32 - bufferPos] = encodeChar('0');
            bufferPos++;
        }

        if (minutes > 0) {
            textBuffer[32 - bufferPos] = encodeChar(':');
            bufferPos++;
            int minWidth = writeDigits(minutes, 32 - bufferPos);
            bufferPos += minWidth;
            if (minWidth < 2) {
                textBuffer[32 - bufferPos] = encodeChar('0');
                bufferPos++;
            }
        }

        // Zero counts as positive and gets '+'.
        if (ms >= 0L)
            textBuffer[32 - bufferPos] = encodeChar('+');
        else
            textBuffer[32 - bufferPos] = encodeChar('-');

        bufferPos++;
        drawText(g, textBuffer, 32 - bufferPos + 1, bufferPos, x, y, 10);
    }

    /**
     * Same layout as drawSignedClock, measured instead of drawn.
     */
    public final int signedClockWidth(long ms) {
        long absMs = ms < 0L ? -ms : ms;
        int hundredths = (int)((absMs / 10L) % 100L);
        int minutes = (int)((absMs /= 1000L) / 60L);
        int secs = (int)(absMs % 60L);
        bufferPos = 0;

        int digit = hundredths % 10;
        if (digit > 0) {
            bufferPos = writeDigits(digit, 32);
        }

        int rest = hundredths / 10;
        bufferPos += writeDigits(rest, 32 - bufferPos);
        if (bufferPos <= 0) {
            textBuffer[32 - bufferPos] = encodeChar('0');
            bufferPos++;
        }

        textBuffer[32 - bufferPos] = encodeChar('.');
        bufferPos++;
        int secWidth = writeDigits(secs, 32 - bufferPos);
        bufferPos += secWidth;
        if (secWidth < 2 && minutes > 0) {
            if (secWidth <= 0) {
                textBuffer[32 - bufferPos] = encodeChar('0');
                bufferPos++;
            }
            textBuffer[32 - bufferPos] = encodeChar('0');
            bufferPos++;
        }

        if (minutes > 0) {
            textBuffer[32 - bufferPos] = encodeChar(':');
            bufferPos++;
            int minWidth = writeDigits(minutes, 32 - bufferPos);
            bufferPos += minWidth;
            if (minWidth < 2) {
                textBuffer[32 - bufferPos] = encodeChar('0');
                bufferPos++;
            }
        }

        if (ms >= 0L)
            textBuffer[32 - bufferPos] = encodeChar('+');
        else
            textBuffer[32 - bufferPos] = encodeChar('-');

        bufferPos++;
        return measureText(textBuffer, 32 - bufferPos + 1, bufferPos);
    }

    // Rethrows any throwable, including checked ones, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        // 255 slots hold drawString text from index 0; the number layouts only use slots up to 32.
        textBuffer = new byte[255];
        charIndex = 0;
        bufferPos = 0;
        digitCount = 0;
        digitValue = 0;
        clipX = 0;
        clipY = 0;
        clipWidth = 0;
        clipHeight = 0;
        drawnWidth = 0;
        currentChar = 0;
        loopIndex = 0;
    }
}
