import java.io.IOException;
import java.io.InputStream;

/**
 * Holds the track tiles named in /lists/tile_list; a tile is loaded
 * the first time it is requested.
 */
public final class TileManager {
    /** Array of all available track tiles */
    private Prop[] tiles = null;

    /** Renderer passed to tiles when they load */
    private TextureCache renderer = null;

    /** Number of tiles in the array */
    private int tileCount = 0;

    public TileManager(TextureCache renderer) {
        // Fixed capacity of 200, including the blank tile, so the list may name at most 199 tiles.
        tiles = new Prop[200];
        this.renderer = renderer;
        loadTileList();
    }

    /** Adds a tile to the list */
    private void addTile(Prop tile) {
        tiles[tileCount] = tile;
        tileCount++;
    }

    /** Adds an empty tile at index 0, then one tile per line of the list file */
    private void loadTileList() {
        // Index 0 is a blank tile marked loaded, so getTile never loads it; listed tiles start at
        // index 1.
        Prop blankTile = new Prop();
        blankTile.setLoaded();
        addTile(blankTile);

        try {
            InputStream listStream = this.getClass().getResourceAsStream("/lists/tile_list");
            StringBuffer filename = new StringBuffer();

            int b;
            // Reading stops at end of stream or at a zero byte; a last line with no newline is not
            // added.
            while ((b = listStream.read()) > 0) {
                char c = (char) b;

                if (c != '\n') {
                    filename.append(c);
                } else {
                    // drop the last character before the newline
                    filename.deleteCharAt(filename.length() - 1);
                    addTile(new Prop("/tiles/" + filename.toString()));
                    filename = new StringBuffer();
                }
            }

            listStream.close();
        } catch (IOException ex) {
        }
    }

    /** Returns the tile at the specified index, loading it if needed */
    public final Prop getTile(int index) {
        // A failed load is swallowed and the unloaded tile returned; the next request tries again.
        if (!tiles[index].isLoaded()) {
            try {
                tiles[index].load(renderer);
            } catch (IOException ex) {
            }
        }

        return tiles[index];
    }

    /** Disposes of all tiles */
    public final void dispose() {
        // Only the first tileCount entries are filled, so only those are released.
        for (int i = 0; i < tileCount; i++) {
            tiles[i].release();
            tiles[i] = null;
        }

        tiles = null;
    }
}
