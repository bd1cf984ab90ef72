/*
 * Reads a newline-separated list of tile names from a bundled resource and creates one SpriteBatch
 * per name under /tiles/, up to 50 entries. getTile loads each batch on first request, and release
 * unloads them all.
 */
import java.io.IOException;
import java.io.InputStream;

public final class TileCatalog
{
    private SpriteBatch[] tiles = null;
    private int           tileCount    = 0;

    public TileCatalog()
    {
        tiles = new SpriteBatch[50];
        loadTileList();
    }
    
    private void loadTileList()
    {
        tiles[0] = null;
        tileCount = 0;
        try
        {
            int c;
            int loadIndex = 0;
            InputStream inputStream = getClass().getResourceAsStream("/lists/hd_list");
            String s = "";
            // Reading stops at end of stream or at a zero byte. A final name without a newline is
            // dropped, and a 51st line throws ArrayIndexOutOfBoundsException, which this handler
            // does not catch.
            while ((c = inputStream.read()) > 0)
            {
                if ((char)c == '\n')
                {
                    SpriteBatch remoteimage = new SpriteBatch("/tiles/" + s);
                    tiles[loadIndex] = remoteimage;
                    s = "";
                    loadIndex++;
                    tileCount++;
                }
                else
                {
                    s += (char)c;
                }
            }
            inputStream.close();
            return;
        }
        catch (IOException ioexception)
        {
            return;
        }
    }
    
    /**
     * Categories are 1-based: category 3 returns tiles[2], while category 0 or a rank of 1 or
     * lower returns null.
     */
    public final SpriteBatch getTile(int category)
    {
        if (category == 0 || GameSettings.getRank() <= 1)
        {
            return null;
        }
        if (!tiles[category - 1].isLoaded())
        {
            tiles[category - 1].load(GameServices.objectList);
        }
        return tiles[category - 1];
    }
    
    public final void release()
    {
        for (int i = 0; i < tileCount; i++)
        {
            tiles[i].unload();
            tiles[i] = null;
        }
        tiles = null;
    }
}
