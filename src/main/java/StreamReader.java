import java.io.IOException;
import java.io.InputStream;

/**
 * Reads strings and numbers from resource streams.
 */
public final class StreamReader {

    /** Shared buffer for readInt */
    private static byte[] scratch = new byte[4];

    /** Reads a string prefixed by a one-byte length; returns "" on error */
    public static String readString(InputStream stream) {
        String result = "";
        try {
            int strLength = stream.read();
            for (int pos = 0; pos < strLength; pos++) {
                result = result + (char) stream.read();
            }
            return result;
        } catch (Exception ex) {
            System.err.println(ex.getMessage());
            return "";
        }
    }

    /** Reads an unsigned byte from the stream, or -1 on error */
    public static int readUnsignedByte(InputStream stream) {
        try {
            return stream.read();
        } catch (Exception ex) {
            return -1;
        }
    }

    /** Reads a signed byte from the stream */
    public static byte readByte(InputStream stream) throws IOException {
        return (byte) stream.read();
    }

    /** Reads a signed short (big-endian) from the stream */
    public static short readShort(InputStream stream) throws IOException {
        int hi = stream.read();
        int lo = stream.read();
        return (short) ((hi << 8) + lo);
    }

    /** Reads four bytes and decodes them with UiResources.bytesToInt */
    public static int readInt(InputStream stream) throws IOException {
        stream.read(scratch);
        return UiResources.bytesToInt(scratch, 0);
    }
}
