import java.io.InputStream;

/**
 * A model whose model and texture names come from a small resource file.
 */
public final class CarModel2 {

    private CarModel model = null;
    private String modelFile = "";
    private String textureFile = "";
    private String path = "";
    private boolean loaded = false; // True once load() has run

    public CarModel2(String carPath) {
        path = carPath;
        loaded = false;
    }

    /** Reads model/texture names (texture swapped per GameSettings.scrollOffset), then builds the model */
    public final void load(TextureCache renderer) {
        try {
            InputStream carStream = ResourceArchive.open(path);
            modelFile = StreamReader.readString(carStream);
            textureFile = StreamReader.readString(carStream);
            // scrollOffset 2, 3 and 4 swap the texture; names containing "texpack" and names
            // starting with "t.png" get different replacements, and other offsets keep the file's
            // name.
            if (GameSettings.scrollOffset == 2) {
                if (textureFile.indexOf("texpack") >= 0) {
                    textureFile = "ts.png";
                } else if (textureFile.indexOf("t.png") == 0) {
                    textureFile = "ts2.png";
                }
            } else if (GameSettings.scrollOffset == 3) {
                if (textureFile.indexOf("texpack") >= 0) {
                    textureFile = "td.png";
                } else if (textureFile.indexOf("t.png") == 0) {
                    textureFile = "td2.png";
                }
            } else if (GameSettings.scrollOffset == 4) {
                if (textureFile.indexOf("texpack") >= 0) {
                    textureFile = "tf.png";
                } else if (textureFile.indexOf("t.png") == 0) {
                    textureFile = "tf2.png";
                }
            }
            carStream.close();
        } catch (Exception e) {
        }
        build(false);
        loaded = true;
    }

    /** Fetches the model from the shared resources and scales it; GameSettings.hintsEnabled is kept unchanged */
    public final void build(boolean reload) {
        // The flag is restored after the cache call, so it keeps the value it had before build().
        boolean savedHints = GameSettings.hintsEnabled;
        if (!reload) {
            model = GameServices.resources.getOrCreate("/models/" + modelFile, "/tex/" + textureFile, true);
        } else {
            model = GameServices.resources.replaceOrCreateWithFlag("/models/" + modelFile, "/tex/" + textureFile,
                    true);
        }
        // The 0.01 is added to unitSize on all three axes.
        model.setScale(Prop.unitSize + 0.01f, Prop.unitSize + 0.01f, Prop.unitSize + 0.01f);
        GameSettings.hintsEnabled = savedHints;
    }

    public final boolean isLoaded() {
        return loaded;
    }

    /** Rotates by quarter turns, positions at (x, y, 0) and renders */
    public final void draw(Renderer3D renderer, int quarterTurns, float x, float y, float z) {
        model.setRotation(90f * quarterTurns, 0f, 0f, 1f);
        // z is ignored; the model is always placed at height 0.
        model.setTranslation(x, y, 0f);
        renderer.renderScene(model);
    }

    /** Drops the model reference */
    public final void unload() {
        model = null;
    }
}
