/*
 * Breaks text into encoded font-byte lines that fit maxWidth, keeping up to 127 of them in
 * pageData. Text comes either from a UTF-8 resource (loadResource) or from a string (parseText).
 * Both split on newlines and pass each line to addLine, which encodes it with the font and calls
 * wrapText. wrapText measures glyph advance widths, breaks at spaces once the width is exceeded,
 * and stores each piece through incrementPages and then storePage, which writes to slot pageCount
 * - 1. reload resets the count and width and re-reads whichever source was given.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class TextPages {

    private byte[][] pageData = null;
    protected short pageCount = 0;
    protected int maxWidth = 0;
    protected BitmapFont font = null;
    private String resourcePath = null;
    private String text = null;

    public TextPages(int width, BitmapFont fontRef) {
        this.font = fontRef;
        this.maxWidth = width;
        // 127 slots is the hard limit that incrementPages and storePage enforce.
        pageData = new byte[127][];
    }

    public TextPages(String path, int width) {
        this(path, width, UiResources.font2);
    }

    public TextPages(String path, int width, BitmapFont fontRef) {
        this(width, fontRef);
        this.resourcePath = path;
        loadResource(path);
    }

    public TextPages(int width, String content) {
        this(width, UiResources.font2);
        this.text = content;
        parseText(content);
    }

    public void reload() {
        pageCount = 0;
        // On reload, the width is taken from UiResources.offsetX, not from the width given to the
        // constructor.
        this.maxWidth = UiResources.offsetX - 15;
        if (resourcePath != null) {
            loadResource(resourcePath);
        } else if (text != null) {
            parseText(text);
        }
    }

    public boolean loadResource(String path) {
        try {
            pageCount = 0;
            InputStream is = getClass().getResourceAsStream(path);
            InputStreamReader isr = new InputStreamReader(is, "UTF-8");
            
            String line = "";
            int ch = 0;
            
            // Each line is built one char at a time; a final line that has no newline is added
            // after the loop.
            while (ch != -1) {
                ch = isr.read();
                if (ch != -1) {
                    char c = (char) ch;
                    if (c == '\n') {
                        addLine(line);
                        line = "";
                    } else {
                        line = line + c;
                    }
                }
            }
            isr.close();
            addLine(line);
        } catch (IOException e) {
            // A read error returns false, and any pages added before the error stay in place.
            return false;
        }
        return pageCount > 0 ? true : false;
    }

    protected final void incrementPages() {
        // Capping the count at 127 keeps pageCount - 1 a valid pageData index, and it lets
        // getPageCount cast to byte without loss.
        if (pageCount >= 127) {
            return;
        }
        pageCount++;
    }

    protected final void storePage(byte[] data, int offset, int length) {
        // A zero-length piece is dropped, and its slot stays null.
        if (pageCount < 0 || pageCount >= 127 || length <= 0) {
            return;
        }
        pageData[pageCount - 1] = new byte[length];
        for (int i = 0; i < length; i++) {
            pageData[pageCount - 1][i] = data[i + offset];
        }
    }

    protected void addLine(String line) {
        byte[] encoded = font.stringToBytes(line);
        wrapText(encoded, true);
    }

    protected final void addBytes(byte[] data) {
        wrapText(data, true);
    }

    protected final void parseText(String content) {
        String line = "";
        for (int i = 0; i < content.length(); i++) {
            char ch = content.charAt(i);
            if (ch == -1) {
                continue;
            }
            switch (ch) {
            // These three chars are replaced by the chars 0xBB, 0xBC and 0xBD before the line is
            // encoded.
            case '{':
                line = line + '\u00bb';
                break;
            case '}':
                line = line + '\u00bc';
                break;
            case '~':
                line = line + '\u00bd';
                break;
            case '\n':
                addLine(line);
                line = "";
                break;
            default:
                line = line + ch;
                break;
            }
        }
        addLine(line);
    }

    protected void wrapText(byte[] data, boolean end) {
        // accWidth is the width measured since pageStart; splitPos and lastWordWidth remember the
        // latest space and the width just before it.
        int pageStart = 0;
        int splitPos = 0;
        int accWidth = 0;
        int lastWordWidth = 0;
        BitmapFont f = font;
        for (int i = 0; i < data.length; i++) {
            if (data[i] == font.encodeChar(' ')) {
                // Breaks are checked only at spaces. Example: with maxWidth 50, "aaa bbb ccc" with
                // 30-wide words and 5-wide spaces reaches 65 at the second space, so "aaa" is
                // stored and measuring goes on at 35. At the end the width is 65 again, so "bbb"
                // is stored below, and "ccc" is stored last.
                if (accWidth > maxWidth) {
                    incrementPages();
                    if (pageCount < 127) {
                        storePage(data, pageStart, splitPos - pageStart);
                        accWidth -= lastWordWidth;
                        lastWordWidth = accWidth;
                        pageStart = splitPos + 1;
                        splitPos = i;
                        // the breaking space itself is not counted in the width
                        continue;
                    } else {
                        break;
                    }
                } else {
                    splitPos = i;
                    lastWordWidth = accWidth;
                }
            }
            accWidth += f.advanceWidth(data[i]);
        }
        // The trailing stretch is split at most once more here, at the last recorded space.
        if (accWidth > maxWidth) {
            incrementPages();
            storePage(data, pageStart, splitPos - pageStart);
            pageStart = splitPos + 1;
        }
        // A true end value adds a slot for the remaining text; addLine and addBytes always pass
        // true.
        if (end) {
            incrementPages();
        }
        storePage(data, pageStart, data.length - pageStart);
    }

    public final byte[] getPage(int index) {
        // Indices that are below 127 but past the stored count return their empty null slots.
        if (index >= pageData.length) {
            return null;
        }
        return pageData[index];
    }

    public final byte getPageCount() {
        return (byte) pageCount;
    }

    public final void clear() {
        for (int i = 0; i < pageData.length; i++) {
            pageData[i] = null;
        }
        pageData = null;
    }
}
