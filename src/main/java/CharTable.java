/*
 * Loads a lookup table from a resource and maps characters to small byte indexes and back. The
 * constructor reads the whole stream once into two parallel arrays, sorted char codes and their
 * values. After that, indexOf and charAt only read those arrays. The codes must be stored in
 * ascending order for the binary search to work.
 */
import java.io.IOException;
import java.io.InputStream;

public final class CharTable {
   private short[] keys = null;
   private byte[] values = null;

   public CharTable(String path) throws IOException {
      this.readTable(path);
   }

   // Header: explicit-values flag and entry count; each entry is a little-endian char code,
   // optionally followed by its value byte.
   private void readTable(String path) throws IOException {
      InputStream input;
      boolean hasValues = (input = ResourceArchive.open(path)).read() > 0;
      int count = input.read();
      this.keys = new short[count];
      this.values = new byte[count];

      // Each entry defaults to its own position, so a table with no value bytes maps entry N to N.
      for(byte index = 0; index < (byte)this.values.length; ++index) {
         this.values[index] = index;
      }

      for(int entry = 0; entry < count; ++entry) {
         // Low byte first, so the bytes 65 and 4 give 65 + 4 * 256 = 1089.
         this.keys[entry] = (short)(input.read() + 256 * input.read());
         if(hasValues) {
            this.values[entry] = (byte)input.read();
         }
      }

      input.close();
   }

   // Binary search over the sorted char codes.
   public final byte indexOf(char ch) {
      short code = (short)ch;
      int low = 0;
      int high = this.keys.length - 1;

      while(low <= high) {
         int mid = (low + high) / 2;
         if(code < this.keys[mid]) {
            high = mid - 1;
         } else {
            if(code <= this.keys[mid]) {
               return (byte)mid;
            }

            low = mid + 1;
         }
      }

      return 0;
   }

   public final char charAt(byte index) {
      // Masking with 0xff undoes the byte wrap, so index -1 reads entry 255. Out-of-range indexes
      // give char 0.
      return (index & 0xff) >= this.keys.length?0:(char)this.keys[index & 0xff];
   }
}
