// Stand-in for JSR-184 (M3G), which no registry serves: a renderer that draws nothing.
// Only the members the game calls; constants keep their JSR-184 values.
package javax.microedition.m3g;

public class Appearance extends Object3D {
    public void setPolygonMode(PolygonMode polygonMode) {
    }

    public void setCompositingMode(CompositingMode compositingMode) {
    }

    public void setTexture(int index, Texture2D texture) {
    }

    public void setMaterial(Material material) {
    }
}
