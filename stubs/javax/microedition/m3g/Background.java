// Stand-in for JSR-184 (M3G), which no registry serves: a renderer that draws nothing.
// Only the members the game calls; constants keep their JSR-184 values.
package javax.microedition.m3g;

public class Background extends Object3D {
    int color;
    boolean colorClear = true;

    public void setColor(int argb) {
        color = argb;
    }

    public void setColorClearEnable(boolean enable) {
        colorClear = enable;
    }
}
