/**
 * Static holder for the shared renderer, resource cache and managers.
 */
public final class GameServices {

    public static TileManager tileManager = null;

    public static TileRegistry tileRegistry = null;

    public static TileCatalog tileCatalog = null;

    public static TextureCache renderer = null;

    public static ObjectList objectList = null;

    public static SpriteCache resources = null;

    /** Creates the renderer and resource cache once, and fresh managers on every call */
    public static void init() {
        // The renderer and cache are created together and can outlive shutdown(); managers are
        // rebuilt on every call, replacing any earlier ones.
        if (renderer == null) {
            renderer = new TextureCache();
            resources = new SpriteCache(renderer);
        }
        tileManager = new TileManager(renderer);
        tileRegistry = new TileRegistry(renderer);
        tileCatalog = new TileCatalog();
        objectList = new ObjectList(renderer);
    }

    /** Releases the managers, and the renderer too unless the setting says to keep it */
    public static void shutdown() {
        // The cache is released before the renderer is cleared.
        boolean releaseRenderer = (renderer != null && !GameSettings.getKeepResources());
        if (releaseRenderer) {
            resources.releaseAll();
            renderer.clear();
            resources = null;
            renderer = null;
        }
        // All four managers are created together, so one null check covers them.
        if (tileManager != null) {
            tileManager.dispose();
            tileRegistry.dispose();
            tileCatalog.release();
            objectList.dispose();
        }
        tileManager = null;
        tileRegistry = null;
        tileCatalog = null;
        objectList = null;
    }
}
