/**
 * Static holder for the shared renderer, resource cache and managers.
 */
public final class GameServices {

    public static TileManager tileManager = null;

    public static TileRegistry menuScreen = null;

    public static TileCatalog saveData = null;

    public static TextureCache renderer = null;

    public static ObjectList sounds = null;

    public static SpriteCache resources = null;

    /** Creates the renderer and resource cache once, and fresh managers on every call */
    public static void init() {
        if (renderer == null) {
            renderer = new TextureCache();
            resources = new SpriteCache(renderer);
        }
        tileManager = new TileManager(renderer);
        menuScreen = new TileRegistry(renderer);
        saveData = new TileCatalog();
        sounds = new ObjectList(renderer);
    }

    /** Releases the managers, and the renderer too unless the setting says to keep it */
    public static void shutdown() {
        boolean releaseRenderer = (renderer != null && !GameSettings.getSfxEnabled());
        if (releaseRenderer) {
            resources.releaseAll();
            renderer.clear();
            resources = null;
            renderer = null;
        }
        if (tileManager != null) {
            tileManager.dispose();
            menuScreen.dispose();
            saveData.release();
            sounds.dispose();
        }
        tileManager = null;
        menuScreen = null;
        saveData = null;
        sounds = null;
    }
}
