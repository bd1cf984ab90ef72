/*
 * Renders a fixed-width font of digits and a few symbols from one PNG strip. Each glyph code picks
 * the cell that starts at the code times the cell width on row zero. Every glyph then moves the
 * pen by the same fixed advance, whatever its drawn width.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class DigitFont extends BitmapFont {
   private byte advance = 0;
   private byte digitWidth = 0;

   public DigitFont(String path, int charWidth, int lineSize, int advance) throws IOException {
      this.fontImage = Image.createImage(ResourceArchive.open((new StringBuffer()).append(path).append(".png").toString()));
      this.advance = (byte)advance;
      this.lineHeight = (byte)lineSize;
      this.digitWidth = (byte)charWidth;
      this.letterSpacing = 0;
      this.updateRotation();
   }

   public DigitFont(DigitFont source) {
      super(source);
      this.advance = source.advance;
      this.lineHeight = source.currentRowHeight();
      this.digitWidth = source.digitWidth;
      this.letterSpacing = 0;
      this.lastRotation = source.lastRotation;
      this.updateRotation();
   }

   public final int glyphWidth(byte glyph) {
      return this.digitWidth;
   }

   public final int spacedWidth(byte glyph) {
      return this.advance;
   }

   protected final int offsetX(byte glyph) {
      // Glyph 3 with a cell width of 8 starts at x 24.
      return glyph * this.digitWidth;
   }

   protected final int offsetY(byte glyph) {
      return 0;
   }

   public byte encodeChar(char ch) {
      // Maps '0'–'9' to codes 0–9, ':' to 10, '.' to 11, '+' to 12 and '-' to 13; any other
      // character falls back to code 0, the same cell as '0'.
      return (byte)(ch >= 48 && ch <= 57?ch - 48:(ch == 58?10:(ch == 46?11:(ch == 43?12:(ch == 45?13:0)))));
   }
}
