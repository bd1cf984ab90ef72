/*
 * Abstract base for layers drawn through a 3D renderer from a camera node, each owning an M3G
 * Background made at construction.
 */
import javax.microedition.m3g.Background;

public abstract class SceneLayer {

    protected Background background = null;

    public SceneLayer() {
        this.background = new Background();
    }

    public abstract void render(Renderer3D g3d, SceneNode camera);
}
