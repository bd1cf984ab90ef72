// Stand-in for JSR-184 (M3G), which no registry serves: a renderer that draws nothing.
// Only the members the game calls; constants keep their JSR-184 values.
package javax.microedition.m3g;

public abstract class Node extends Transformable {
    public void setTransform(Transform transform) {
    }
}
