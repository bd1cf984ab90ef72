// Stand-in for JSR-184 (M3G), which no registry serves: a renderer that draws no 3D scene (clear fills the background colour).
// Only the members the game calls; constants keep their JSR-184 values.
package javax.microedition.m3g;

import java.util.Hashtable;

public class Graphics3D {
    private static Graphics3D instance;

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public static Hashtable getProperties() {
        Hashtable properties = new Hashtable();
        properties.put("numTextureUnits", new Integer(1));
        return properties;
    }

    private javax.microedition.lcdui.Graphics target;

    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        this.target = (javax.microedition.lcdui.Graphics) target;
    }

    public void releaseTarget() {
        target = null;
    }

    public void setViewport(int x, int y, int width, int height) {
    }

    public void setCamera(Camera camera, Transform transform) {
    }

    /** Clears the bound target to the background's colour; the 3D scene itself is not drawn. */
    public void clear(Background background) {
        if (target != null && background != null && background.colorClear) {
            target.setColor(background.color);
            target.fillRect(target.getClipX(), target.getClipY(), target.getClipWidth(), target.getClipHeight());
        }
    }

    public void render(Node node, Transform transform) {
    }
}
