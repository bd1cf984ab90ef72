/*
 * Draws a black background with twinkling stars. The constructor scatters stars with random
 * position, brightness and size. update drifts each star's brightness at a speed it re-picks
 * whenever the star's lifetime runs out, and it stores a zoom. render pushes the stars away from
 * the centre by that zoom.
 */
import javax.microedition.lcdui.Graphics;

public final class StarField {
   private int[] xs = null;
   private int[] ys = null;
   private float[] brightness = null;
   private int[] widths = null;
   private int[] heights = null;
   private float[] lifetimes = null;
   private int[] speeds = null;
   private float zoom = 0.0f;

   public StarField() {
      // There is one star per thousand pixels; for example, 240 by 320 gives 76.
      int numStars = (int) (UiResources.offsetX * UiResources.offsetY * 0.001f);
      this.xs = new int[numStars];
      this.ys = new int[numStars];
      this.brightness = new float[numStars];
      this.widths = new int[numStars];
      this.heights = new int[numStars];
      this.lifetimes = new float[numStars];
      this.speeds = new int[numStars];
      for (int i = 0; i < numStars; i++) {
         this.xs[i] = KORa.rand.nextInt(UiResources.offsetX);
         this.ys[i] = KORa.rand.nextInt(UiResources.offsetY);
         this.brightness[i] = KORa.rand.nextFloat() * 255.0f;
         // w is 1 only when the draw is 17, and h can be 1 only when w is 0. drawRect covers
         // width+1 by height+1 pixels, so stars are 1x1, 2x1 or 1x2.
         int w = KORa.rand.nextInt(18) / 17;
         int h = KORa.rand.nextInt(18 - w) / 17;
         this.widths[i] = w;
         this.heights[i] = h;
      }
   }

   public final void render(Graphics g) {
      g.setColor(0);
      g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
      for (int i = 0; i < this.brightness.length; i++) {
         // The star is offset from the centre in proportion to its distance: with zoom 0.6 and
         // width 240, x=0 moves to -72.
         int x = (int) (this.xs[i] + (this.zoom * (this.xs[i] - (UiResources.offsetX / 2.0f))));
         int y = (int) (this.ys[i] + (this.zoom * (this.ys[i] - (UiResources.offsetY / 2.0f))));
         // Blue is 80 below the other channels, so brightness 200 gives (200, 200, 120).
         g.setColor((int) this.brightness[i], (int) this.brightness[i], ((int) this.brightness[i]) > 80 ? ((int) this.brightness[i]) - 80 : 0);
         g.drawRect(x, y, this.widths[i], this.heights[i]);
      }
   }

   public final void update(float dt, float scale) {
      // A scale of 0.4 gives zero zoom, so stars stay at their stored positions.
      this.zoom = scale - 0.4f;
      for (int i = 0; i < this.brightness.length; i++) {
         if (this.lifetimes[i] <= 0.0f) {
            // Lifetimes start at 0, so the first update picks a speed for every star: the speed is
            // -11..10 and the lifetime is in [0.1, 0.6).
            this.speeds[i] = 10 - KORa.rand.nextInt(22);
            this.lifetimes[i] = (0.2f + KORa.rand.nextFloat()) / 2.0f;
         }
         // Speed 10 with dt 0.05 adds 10 brightness, and the result is clamped to 0..255.
         this.brightness[i] = this.brightness[i] + (20.0f * dt * this.speeds[i]);
         if (this.brightness[i] > 255.0f) {
            this.brightness[i] = 255.0f;
         }
         if (this.brightness[i] < 0.0f) {
            this.brightness[i] = 0.0f;
         }
         this.lifetimes[i] = this.lifetimes[i] - dt;
      }
   }
}
