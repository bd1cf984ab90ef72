// Stand-in for JSR-184 (M3G), which no registry serves: a renderer that draws nothing.
// Only the members the game calls; constants keep their JSR-184 values.
package javax.microedition.m3g;

public class Image2D extends Object3D {
    public static final int RGB = 99;
    public static final int RGBA = 100;

    public Image2D(int format, Object image) {
    }
}
