/*
 * Loads a prop's description from a resource: a model name, a texture name and a billboard flag.
 * It then gets a full model or a billboard through GameServices.resources and scales it. draw
 * either places and turns a full model and renders it, or positions a rotated sprite and renders
 * its mesh with a transform built from the camera. load must run before draw; unload drops the
 * model but leaves isLoaded true.
 */
import java.io.InputStream;

public final class ModelHolder {
    private CarModel model = null;
    private String modelName = "";
    private String textureName = "";
    private String resourcePath = "";
    private boolean loaded = false;
    private boolean billboard = true;

    public ModelHolder(String resPath) {
        this.resourcePath = resPath;
        this.loaded = false;
    }

    public final void load(TextureCache loader) {
        try {
            InputStream stream = ResourceArchive.open(this.resourcePath);

            this.modelName = StreamReader.readString(stream);
            this.textureName = StreamReader.readString(stream);

            // indexOf == 0 means the name starts with "t.png"; such names become a variant for
            // scrollOffset 2, 3 or 4, and keep their name for other values.
            if (this.textureName.indexOf("t.png") == 0) {
                if (GameSettings.scrollOffset == 2) {
                    this.textureName = "ts2.png";
                } else if (GameSettings.scrollOffset == 3) {
                    this.textureName = "td2.png";
                } else if (GameSettings.scrollOffset == 4) {
                    this.textureName = "tf2.png";
                }
            }

            this.billboard = StreamReader.readUnsignedByte(stream) != 0;
        } catch (Exception e) {
        }

        // If reading fails partway, fields keep what was read so far or their defaults (empty
        // names, billboard true), and a model is still created.
        this.createModel(false);
        this.loaded = true;
    }

    public final void createModel(boolean reload) {
        if (!reload) {
            if (!this.billboard) {
                this.model = GameServices.resources.getOrCreate("/models/" + this.modelName, "/tex/" + this.textureName, true);
            } else {
                this.model = GameServices.resources.getOrCreateBillboard("/models/" + this.modelName, "/tex/" + this.textureName);
            }
        } else if (!this.billboard) {
            this.model = GameServices.resources.replaceOrCreateWithFlag("/models/" + this.modelName, "/tex/" + this.textureName, true);
        } else {
            this.model = GameServices.resources.replaceOrCreateBillboard("/models/" + this.modelName, "/tex/" + this.textureName);
        }

        // Every axis gets unitSize plus 0.01, so a unitSize of 1.0 gives 1.01.
        this.model.setScale(Prop.unitSize + 0.01F, Prop.unitSize + 0.01F, Prop.unitSize + 0.01F);
    }

    public final boolean isLoaded() {
        return this.loaded;
    }

    public final void draw(Renderer3D renderer, SceneNode camera, float x, float y, float z, float scaleX, float scaleY, float angle) {
        if (!this.billboard) {
            this.model.setTranslation(x, y, z);
            // The rotation is set afresh before the angle is applied, so turns from earlier frames
            // do not build up.
            this.model.setRotation(0.0F, 1.0F, 0.0F, 0.0F);
            this.model.applyRotation(0.0F, 0.0F, 1.0F, 0.0F);
            this.model.applyRotation(angle, 0.0F, 0.0F, 1.0F);
            renderer.renderScene(this.model);
        } else {
            this.model.setTranslation(x, y, z);
            // The cast needs the billboard loaders to return a RotatedSprite; any other type
            // throws ClassCastException here.
            RotatedSprite spr = (RotatedSprite) this.model;
            renderer.renderNode(spr.getMesh(), spr.getTransform(camera));
        }
    }

    public final void unload() {
        this.model = null;
    }
}
