import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Text model backed by Bob dialog resources.
 * Supports single-character placeholders (%, &amp;, *, +, #, ~, ^) that are
 * expanded to settings values and key labels.
 * Lines are selected by {@link #lineNumber} and wrapped into printable pages.
 */
public final class BobDialog
  extends TextPages
{
  /** Selected content line index from the resource data. */
  private int lineNumber = -1;
  
  /**
   * Builds a dialog model for a specific Bob text line.
   *
   * @param maxWidth wrapping width in pixels
   * @param lineNumber logical line index in Bob resources
   */
  public BobDialog(int maxWidth, int lineNumber)
  {
    // lineNumber has to be assigned before the load, because loadResource keeps only the line
    // whose index equals lineNumber.
    super("/ui/bob.txt", maxWidth, UiResources.blackFont);
    this.lineNumber = lineNumber;
    loadResource("/ui/bob.txt");
  }
  
  /**
   * No-op in this class.
   */
  public final void reload()
  {
  }
  
  /**
   * Loads the configured Bob line and expands supported placeholders.
   *
   * @param fileName resource path to load
   * @return {@code true} when the selected line produced at least one page
   */
  public final boolean loadResource(String fileName)
  {
    try
    {
      // Reset first so a repeated load never adds to pages from an earlier one.
      pageCount = 0;
      InputStream localInputStream = getClass().getResourceAsStream(fileName);
      
      int index = 0;
      
      InputStreamReader localInputStreamReader = new InputStreamReader(localInputStream, "UTF-8");
      
      int i = 0;
      String text = "";
      while (i != -1)
      {
        i = localInputStreamReader.read();
        if (i != -1)
        {
          
          // Placeholder characters are always replaced and never copied, so none of these seven
          // characters can appear literally in a line.
          if ((char)i == '%') {
            text = text + GameSettings.getPlayerName();
          } else if ((char)i == '&') {
            text = text + GameSettings.serverValue;
          } else if ((char)i == '*') {
            text = text + UiResources.getKeyLabel(UiResources.toKeyCode(GameSettings.getTrackValue(0)));
          } else if ((char)i == '+') {
            text = text + UiResources.getKeyLabel(UiResources.toKeyCode(GameSettings.getTrackValue(1)));
          } else if ((char)i == '#') {
            text = text + UiResources.getKeyLabel(UiResources.toKeyCode(GameSettings.getTrackValue(2)));
          } else if ((char)i == '~') {
            text = text + TourManager.userName;
          } else if ((char)i == '^') {
            text = text + UiResources.getKeyLabel(UiResources.toKeyCode(GameSettings.getTrackValue(3)));
          } else if ((char)i == '\n')
          {
            // Lines are counted from 0. Reading stops at the selected line, so the rest of the
            // resource is never read.
            if (index == lineNumber)
            {
              localInputStreamReader.close();
              addLine(text);
              if (pageCount > 0) {
                return true;
              }
              return false;
            }
            text = "";
            index++;
          }
          else
          {
            text = text + (char)i;
          }
        }
      }
      localInputStreamReader.close();
      // This picks up a last line that has no trailing newline.
      if (index == lineNumber) {
        addLine(text);
      }
      return pageCount > 0;
    }
    catch (IOException localIOException) {}
    // A read failure reports no pages, the same as a missing line.
    return false;
  }
  
  /**
   * Adds a wrapped line to paging storage by dropping the line prefix.
   *
   * @param rawLine raw line read from dialog data
   */
  protected final void addLine(String rawLine)
  {
    // The page count restarts for every line, so each call pages only this line.
    pageCount = 0;
    // The first four characters are always dropped, so each stored line needs at least four; a
    // 10-character line keeps its last 6.
    super.addLine(rawLine.substring(4));
  }
  
  /**
   * Wraps text into page records that fit configured width and page limits.
   *
   * @param data wrapped byte buffer for one input line
   * @param finalLine whether this is the final line segment
   */
  protected final void wrapText(byte[] data, boolean finalLine)
  {
    int lineStart = 0;
    int lastBreak = 0;
    int lineWidth = 0;
    int breakWidth = 0;
    BitmapFont currentFont = font;
    for (int i = 0; i < data.length; i++) {
      // Only spaces in the font's own encoding count as break points; widths are summed per
      // encoded byte.
      if (data[i] == font.encodeChar(' '))
      {
        if (lineWidth > maxWidth)
        {
          incrementPages();
          // Paging stops at 127 pages and the words after that point are dropped.
          if (pageCount >= 127) {
            break;
          }
          storePage(data, lineStart, lastBreak - lineStart);
          // The width already measured past the last break moves to the new page.
          lineWidth -= breakWidth;
          breakWidth = lineWidth;
          lineStart = lastBreak + 1;
          lastBreak = i;
          // the breaking space itself is not counted
          continue;
        }
        lastBreak = i;
        breakWidth = lineWidth;
      }
      lineWidth += currentFont.advanceWidth(data[i]);
    }
    // An overflowing tail is split once more at its last space; one word wider than maxWidth stays
    // on a single page.
    if (lineWidth > maxWidth)
    {
      incrementPages();
      storePage(data, lineStart, lastBreak - lineStart);
      lineStart = lastBreak + 1;
    }
    // Only the final segment adds a page for its remainder.
    if (finalLine) {
      incrementPages();
    }
    storePage(data, lineStart, data.length - lineStart);
  }
}
