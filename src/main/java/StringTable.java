/*
 * Loads text lines from a UTF-8 resource into an array indexed by numeric id, converting each line
 * into the given font's glyph bytes as it is read. Entries are later read or replaced by id.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class StringTable {
   private byte[][] entries = null;

   public StringTable(String path, BitmapFont font) {
      this.entries = new byte[UiResources.textTableSize][];
      this.load(path, font);
   }

   // Each line is "<id>:<text>"; entry 231 also sets the language code.
   public final void load(String path, BitmapFont font) {
      String text = "";
      int id = 0;
      // readingId is 1 while the digits of the id are collected and 0 while the text after the
      // colon is collected.
      int readingId = 1;

      try {
         InputStream input = this.getClass().getResourceAsStream(path);
         InputStreamReader reader = new InputStreamReader(input, "UTF-8");
         int ch = 0;

         while(ch != -1) {
            // Only the first ':' on a line ends the id; later colons stay in the text because
            // readingId is then 0.
            if((ch = reader.read()) == 58 && readingId != 0) {
               id = Integer.valueOf(text).intValue();
               readingId = 0;
               text = "";
            } else if((ch == 10 || ch == -1) && readingId == 0) {
               if(id == 231) {
                  GameSettings.languageCode = text;
               }

               this.entries[id] = font.stringToBytes(text);
               text = "";
               readingId = 1;
            } else if(ch != 10) {
               text = (new StringBuffer()).append(text).append((char)ch).toString();
            }
         }
         reader.close();
      } catch (IOException e) {
      }

   }

   public final byte[] getEntry(int id) {
      return this.entries[id];
   }

   public final void setEntry(int id, String text) {
      // Replacement text is encoded with baseFont, not with the font that was passed to load.
      this.entries[id] = UiResources.baseFont.stringToBytes(text);
   }
}
