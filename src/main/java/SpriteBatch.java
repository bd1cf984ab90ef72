/*
 * Loads a list of placed sprite objects from one resource and draws them around a given position.
 * load reads a count byte and then ten bytes per entry: object id, three offsets, three tints and
 * three speeds, each stored as a value times 100. The ids index the shared ObjectList, which
 * reloadModels and render reuse after load. render maps the offsets onto the axes according to one
 * of four orientations, and unload drops the arrays.
 */
import java.io.InputStream;

public final class SpriteBatch {
    private int[] objectIds = null;
    private float[] offsets = null;
    private float[] tints = null;
    private float[] speeds = null;
    private int count = 0;
    private String path = "";
    private boolean loaded = false;
    private ObjectList spriteSet = null;

    public SpriteBatch(String path) {
        this.path = path;
        this.loaded = false;
    }

    public final void load(ObjectList objects) {
        try {
            this.spriteSet = objects;
            InputStream stream = ResourceArchive.open(this.path);
            // If reading throws, the exception is swallowed and loaded still becomes true, with
            // any unread entries left at zero.
            this.count = StreamReader.readUnsignedByte(stream);
            this.objectIds = new int[this.count];
            this.offsets = new float[this.count * 3];
            this.tints = new float[this.count * 3];
            this.speeds = new float[this.count * 3];

            for(int i = 0; i < this.count; ++i) {
                this.objectIds[i] = StreamReader.readUnsignedByte(stream);
                // Object types are swapped for environment 3 and mapped back otherwise
                if (RaceScreen2.environment == 3) {
                    if (this.objectIds[i] != 0 && this.objectIds[i] != 1) {
                        if (this.objectIds[i] == 2 || this.objectIds[i] == 3) {
                            this.objectIds[i] = 4;
                        }
                    } else {
                        this.objectIds[i] = 5;
                    }
                } else if (this.objectIds[i] == 5) {
                    this.objectIds[i] = 1;
                } else if (this.objectIds[i] == 4) {
                    this.objectIds[i] = 2;
                }

                // Each offset is the byte divided by 100, minus 1, times Prop.unitWidth. A byte of
                // 100 gives zero, 150 gives half a unit and 0 gives minus one unit, and the third
                // axis is negated.
                this.offsets[i * 3] = Prop.unitWidth * (StreamReader.readUnsignedByte(stream) / 100.0F - 1.0F);
                this.offsets[i * 3 + 1] = Prop.unitWidth * (StreamReader.readUnsignedByte(stream) / 100.0F - 1.0F);
                this.offsets[i * 3 + 2] = -1.0F * Prop.unitWidth * (StreamReader.readUnsignedByte(stream) / 100.0F - 1.0F);
                // Tints and speeds are the byte divided by 100 with no shift, so a byte of 100
                // means 1.0.
                this.tints[i * 3] = StreamReader.readUnsignedByte(stream) / 100.0F;
                this.tints[i * 3 + 1] = StreamReader.readUnsignedByte(stream) / 100.0F;
                this.tints[i * 3 + 2] = StreamReader.readUnsignedByte(stream) / 100.0F;
                this.speeds[i * 3] = StreamReader.readUnsignedByte(stream) / 100.0F;
                this.speeds[i * 3 + 1] = StreamReader.readUnsignedByte(stream) / 100.0F;
                this.speeds[i * 3 + 2] = StreamReader.readUnsignedByte(stream) / 100.0F;
                objects.getObject(this.objectIds[i]);
            }
        } catch (Exception e) {
        }

        this.loaded = true;
    }

    public final void reloadModels(TextureCache cache) {
        // load must have run first, so that spriteSet and objectIds are set.
        for(int i = 0; i < this.count; ++i) {
            this.spriteSet.getObject(this.objectIds[i]).createModel(true);
        }

    }

    public final boolean isLoaded() {
        return this.loaded;
    }

    public final void render(Renderer3D renderer, SceneNode node, int orientation, float x, float y, float z) {
        // The orientation decides how the stored offsets map onto the axes and the rotation used
        for(int i = 0; i < this.count; ++i) {
            // Orientations 0 to 3 rotate by 0, 90, 180 or 270 degrees, and any other value draws
            // nothing. For orientation 0 with offsets (2, 3, 1), the sprite lands at (x - 3, y -
            // 2, 1).
            if (orientation == 0) {
                this.spriteSet.getObject(this.objectIds[i]).draw(renderer, node, x - this.offsets[i * 3 + 1], y - this.offsets[i * 3], 0.0F + this.offsets[i * 3 + 2], 0.0F, 0.0F, 0.0F);
            } else if (orientation == 1) {
                this.spriteSet.getObject(this.objectIds[i]).draw(renderer, node, x - this.offsets[i * 3], y - this.offsets[i * 3 + 1], 0.0F + this.offsets[i * 3 + 2], 0.0F, 0.0F, 90.0F);
            } else if (orientation == 2) {
                this.spriteSet.getObject(this.objectIds[i]).draw(renderer, node, x + this.offsets[i * 3 + 1], y + this.offsets[i * 3], 0.0F + this.offsets[i * 3 + 2], 0.0F, 0.0F, 180.0F);
            } else if (orientation == 3) {
                this.spriteSet.getObject(this.objectIds[i]).draw(renderer, node, x + this.offsets[i * 3], y + this.offsets[i * 3 + 1], 0.0F + this.offsets[i * 3 + 2], 0.0F, 0.0F, 270.0F);
            }
        }

    }

    public final void unload() {
        // count and loaded keep their values, so render and reloadModels must not run again until
        // load does.
        this.objectIds = null;
        this.offsets = null;
        this.tints = null;
        this.speeds = null;
        this.spriteSet = null;
    }
}
