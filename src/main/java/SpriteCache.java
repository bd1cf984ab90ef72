public final class SpriteCache {
    private CarModel[] entries = null;
    private String[] keys = null;
    private TextureCache loader = null;
    private int count = 0;

    public SpriteCache(TextureCache loader) {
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

    public final CarModel getOrCreate(String name, String spriteFileName, boolean loadTexture) {
        return getOrCreateFlagged(name, spriteFileName, loadTexture, false);
    }

    public final CarModel getOrLoadTexture(String name, String textureFileName) {
        int idx;
        if ((idx = indexOf(name)) < 0) {
            return createFlat(name, textureFileName);
        }
        this.entries[idx].getMesh().getAppearance(0).setTexture(0, GameServices.renderer.getTexture(textureFileName, true));
        return this.entries[idx];
    }

    public final CarModel getOrCreateFlagged(String name, String spriteFileName, boolean loadTexture, boolean immutable) {
        int idx;
        if ((idx = indexOf(name)) < 0) {
            return create(name, spriteFileName, loadTexture, immutable);
        }
        this.entries[idx].getMesh().getAppearance(0).setTexture(0, GameServices.renderer.getTexture(spriteFileName, loadTexture));
        return this.entries[idx];
    }

    public final CarModel replaceOrCreate(String name, String spriteFileName) {
        int idx;
        if ((idx = indexOf(name)) < 0) {
            return createFlat(name, spriteFileName);
        }
        this.entries[idx] = new RotatedSprite(this.loader, name, spriteFileName, GameSettings.saveSerial, true);
        return this.entries[idx];
    }

    public final CarModel replaceOrCreateWithFlag(String name, String spriteFileName, boolean loadTexture) {
        return replaceOrCreateFull(name, spriteFileName, loadTexture, false);
    }

    public final CarModel replaceOrCreateFull(String name, String spriteFileName, boolean cacheTexture, boolean flag3) {
        int idx;
        if ((idx = indexOf(name)) < 0) {
            return create(name, spriteFileName, cacheTexture, flag3);
        }
        this.entries[idx] = new CarModel(this.loader, name, spriteFileName, GameSettings.saveSerial, cacheTexture, flag3);
        return this.entries[idx];
    }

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

    private CarModel create(String name, String textureName, boolean writable, boolean priority) {
        this.entries[this.count] = new CarModel(this.loader, name, textureName, GameSettings.saveSerial, writable, priority);
        this.keys[this.count] = name;
        this.count++;
        return this.entries[this.count - 1];
    }

    private CarModel createFlat(String name, String textureName) {
        this.entries[this.count] = new RotatedSprite(this.loader, name, textureName, GameSettings.saveSerial, true);
        this.keys[this.count] = name;
        this.count++;
        return this.entries[this.count - 1];
    }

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
