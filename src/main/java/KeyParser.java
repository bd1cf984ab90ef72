/*
 * Maps the characters '1' to '4' onto byte indices for a DigitFont glyph set.
 */
import java.io.IOException;

public final class KeyParser extends DigitFont {
    public KeyParser(String glyphData, int columns, int rows, int spacing) throws IOException {
        super(glyphData, 12, 11, 8);
    }

    public final byte encodeChar(char c) {
        // Subtracting 49 (the code of '1') turns '3' into 2; any other character falls back to 0,
        // the same as '1'.
        return c >= '1' && c <= '4' ? (byte) (c - 49) : 0;
    }

}
