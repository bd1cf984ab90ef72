/*
 * Reads newline-separated tile names from a classpath resource and creates one holder per name
 * under "/tiles/". Holders load lazily. getTile takes a 1-based index and returns null for 0 or
 * when the rank is not positive. Otherwise it loads the holder through the owning cache on first
 * request. dispose unloads and drops every holder.
 */
import java.io.IOException;
import java.io.InputStream;

public final class TileRegistry {
    private CarModel2[] tiles = null;
    private int tileCount = 0;
    private TextureCache host = null;

    public TileRegistry(TextureCache owner) {
        // The array has room for 100 tiles.
        this.tiles = new CarModel2[100];
        this.host = owner;
        this.loadTileList();
    }

    private void loadTileList() {
        this.tiles[0] = null;
        this.tileCount = 0;

        try {
            InputStream stream = this.getClass().getResourceAsStream("/lists/md_list");
            String name = "";

            int next;

            // Reading stops at end of stream (-1) and also at a zero byte.
            while ((next = stream.read()) > 0) {
                char c;

                if ((c = (char) next) == '\n') {
                    CarModel2 mh = new CarModel2(new StringBuffer().append("/tiles/").
                            append(name).toString());

                    this.tiles[this.tileCount] = mh;
                    name = "";
                    ++this.tileCount;
                } else {
                    // Each byte becomes one char, so the list is read as single-byte text.
                    name = new StringBuffer().append(name).append(c).toString();
                }
            }

            // the last name may end without a newline
            if (name.length() > 0) {
                this.tiles[this.tileCount] = new CarModel2(new StringBuffer().append("/tiles/").append(name).toString());
                ++this.tileCount;
            }

            stream.close();
        } catch (IOException e) {
        }
    }

    public final CarModel2 getTile(int index) {
        if (index == 0 || GameSettings.getRank() <= 0) {
            return null;
        }

        // Index 1 maps to tiles[0], so index 3 returns tiles[2].
        if (!this.tiles[index - 1].isLoaded()) {
            this.tiles[index - 1].load(this.host);
        }

        return this.tiles[index - 1];
    }

    public final void dispose() {
        for (int i = 0; i < this.tileCount; ++i) {
            this.tiles[i].unload();
            this.tiles[i] = null;
        }

        this.tiles = null;
        this.host = null;
    }
}
