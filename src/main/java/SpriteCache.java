/**
 * Name-keyed cache of up to 100 CarModel objects, either plain or RotatedSprite billboards, kept
 * in the parallel arrays keys and entries, where count is the filled prefix. Lookup is a linear
 * compareTo scan. The get methods reuse a found entry and only swap texture 0 of its first
 * appearance, while the replace methods build a new object into the same slot. Unknown names are
 * appended, and every new model gets the shared loader and GameSettings.saveSerial.
 */
public final class SpriteCache {
    private CarModel[] entries = null;
    private String[] keys = null;
    private TextureCache loader = null;
    private int count = 0;

    public SpriteCache(TextureCache loader) {
        // Capacity is fixed, and adding a 101st distinct name throws
        // ArrayIndexOutOfBoundsException.
        this.entries = new CarModel[100];
        this.keys = new String[100];
        this.loader = loader;
        this.count = 0;
    }

    private int indexOf(String name) {
        for (int i = 0; i < this.count; i++) {
            if (name.compareTo(this.keys[i]) == 0) {
                return i;
            }
        }
        return -1;
    }

    public final CarModel getOrCreate(String name, String textureName, boolean blended) {
        return getOrCreateFlagged(name, textureName, blended, false);
    }

    public final CarModel getOrCreateBillboard(String name, String textureFileName) {
        int idx;
        if ((idx = indexOf(name)) < 0) {
            return createBillboard(name, textureFileName);
        }
        // The texture is requested with true, matching the billboards createBillboard builds.
        this.entries[idx].getMesh().getAppearance(0).setTexture(0, GameServices.renderer.getTexture(textureFileName, true));
        return this.entries[idx];
    }

    public final CarModel getOrCreateFlagged(String name, String textureName, boolean blended, boolean bakeZOffset) {
        int idx;
        if ((idx = indexOf(name)) < 0) {
            return create(name, textureName, blended, bakeZOffset);
        }
        this.entries[idx].getMesh().getAppearance(0).setTexture(0, GameServices.renderer.getTexture(textureName, blended));
        return this.entries[idx];
    }

    public final CarModel replaceOrCreateBillboard(String name, String textureName) {
        int idx;
        if ((idx = indexOf(name)) < 0) {
            return createBillboard(name, textureName);
        }
        this.entries[idx] = new RotatedSprite(this.loader, name, textureName, GameSettings.saveSerial, true);
        return this.entries[idx];
    }

    public final CarModel replaceOrCreateWithFlag(String name, String textureName, boolean blended) {
        return replaceOrCreateFull(name, textureName, blended, false);
    }

    public final CarModel replaceOrCreateFull(String name, String textureName, boolean blended, boolean bakeZOffset) {
        int idx;
        if ((idx = indexOf(name)) < 0) {
            return create(name, textureName, blended, bakeZOffset);
        }
        this.entries[idx] = new CarModel(this.loader, name, textureName, GameSettings.saveSerial, blended, bakeZOffset);
        return this.entries[idx];
    }

    /**
     * Builds a model with spriteName and both flags false, appending it for a new name or
     * overwriting the existing slot.
     */
    public final CarModel getOrCreateNamed(String name, String textureName, boolean flag1, String spriteName) {
        int idx;
        if ((idx = indexOf(name)) < 0) {
            this.entries[this.count] = new CarModel(this.loader, name, textureName, GameSettings.saveSerial, false, false, spriteName);
            this.keys[this.count] = name;
            this.count++;
            return this.entries[this.count - 1];
        }
        this.entries[idx] = new CarModel(this.loader, name, textureName, GameSettings.saveSerial, false, false, spriteName);
        return this.entries[idx];
    }

    private CarModel create(String name, String textureName, boolean blended, boolean bakeZOffset) {
        this.entries[this.count] = new CarModel(this.loader, name, textureName, GameSettings.saveSerial, blended, bakeZOffset);
        this.keys[this.count] = name;
        this.count++;
        // count - 1 is the slot just filled.
        return this.entries[this.count - 1];
    }

    private CarModel createBillboard(String name, String textureName) {
        this.entries[this.count] = new RotatedSprite(this.loader, name, textureName, GameSettings.saveSerial, true);
        this.keys[this.count] = name;
        this.count++;
        return this.entries[this.count - 1];
    }

    /**
     * Releases each entry, then nulls the arrays and loader, so any later call, including a second
     * releaseAll, throws NullPointerException.
     */
    public final void releaseAll() {
        for (int i = 0; i < this.count; i++) {
            this.entries[i].release();
            this.entries[i] = null;
        }
        this.entries = null;
        this.loader = null;
        this.keys = null;
    }
}
