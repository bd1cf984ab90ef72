// Stand-in for JSR-184 (M3G), which no registry serves: a renderer that draws nothing.
// Only the members the game calls; constants keep their JSR-184 values.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
    public static final int ALPHA = 64;

    public void setBlending(int mode) {
    }

    public void setDepthTestEnable(boolean enable) {
    }

    public void setDepthWriteEnable(boolean enable) {
    }
}
