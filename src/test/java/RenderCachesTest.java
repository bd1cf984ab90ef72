import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** GameServices: the race's caches are built by init and released by shutdown, as a race and its leaving call them. */
public class RenderCachesTest {
    @Test
    public void shutdownFreesTheRaceCachesKeepsTexturesOnlyWhenSetAndBearsNothingSetUp() {
        // With resources kept, shutdown leaves the texture cache in place.
        GameSettings.setKeepResources(true); // keep images cached
        GameServices.init();
        TextureCache textures = GameServices.renderer;
        assertNotNull(GameServices.objectList);
        GameServices.shutdown();
        assertNull(GameServices.tileManager);
        assertNull(GameServices.tileRegistry);
        assertNull(GameServices.tileCatalog);
        assertNull(GameServices.objectList);
        assertSame("textures kept", textures, GameServices.renderer);

        GameSettings.setKeepResources(false);
        GameServices.init();
        // init reuses the kept texture cache rather than building another.
        assertSame(textures, GameServices.renderer);
        GameServices.shutdown();
        // With resources not kept, shutdown releases the textures and resources too.
        assertNull(GameServices.renderer);
        assertNull(GameServices.resources);

        // A second shutdown, with nothing set up, must not throw.
        GameServices.shutdown(); // leaving a Bluetooth race before it loaded
    }
}
