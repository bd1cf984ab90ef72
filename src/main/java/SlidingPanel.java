/*
 * Animates a toggle item sideways. Each slide method sets a start offset and a target offset in
 * pixels. update then moves the offset toward the target by speed times three per second, and once
 * it passes the target it snaps offset, target, origin and span back to zero. paint shifts the
 * item by the offset while it is active or still moving, and draws arrow markers when getProgress
 * reaches 1. Only slideToEnd and slideFromEnd record origin and span, which getProgress needs to
 * report the fraction travelled.
 */
import javax.microedition.lcdui.Graphics;

public final class SlidingPanel extends ToggleItem
{
   private float offset = 0.0F;
   private float target = 0.0F;
   /**
    * This field is shared by all panels: it starts at 600, and every slide method sets it to 200.
    */
   private static int speed = 600;
   private float span = 0.0F;
   private float origin = 0.0F;

   public SlidingPanel(final Widget parentWidget, final int x, final int y, final int textId, final BitmapFont font) {
      super(null, 0, 0, textId, font);
   }

   public final void paint(final Graphics graphics, final int x, final int y) {
      // An inactive panel is still drawn while it slides, so it stays visible until the offset
      // reaches its target.
      if (this.isActive() || this.offset != this.target) {
         super.paintWithFlag(graphics, x + (int)this.offset, y + 7, false);
         if (this.getProgress() >= 1.0f) {
            UiResources.baseFont.drawString(graphics, "<", 10, y + this.getY() + 15);
            UiResources.baseFont.drawString(graphics, ">", graphics.getClipWidth() - 15, y + this.getY() + 15);
         }
      }
   }

   public final void update(final float dt) {
      // Example: at speed 200 with dt 0.05, the offset moves 200 * 0.15 = 30 pixels in this call.
      final float step = dt * 3.0f;
      if (this.offset > this.target) {
         this.offset -= SlidingPanel.speed * step;
         // Overshooting ends the slide by zeroing all four values, so the panel comes to rest at
         // offset 0 even after an outward slide, and getProgress then returns 1.
         if (this.offset < this.target) {
            this.offset = (this.span = 0.0f);
            this.target = 0.0f;
            this.origin = 0.0f;
         }
      }
      else if (this.offset < this.target) {
         this.offset += SlidingPanel.speed * step;
         if (this.offset > this.target) {
            this.offset = (this.span = 0.0f);
            this.target = 0.0f;
            this.origin = 0.0f;
         }
      }
   }

   protected final void paintHighlight(final Graphics graphics, final int n) {
      if (!this.visible) {
         return;
      }
   }

   public final void slideOutLeft() {
      SlidingPanel.speed = 200;
      this.offset = 0.0f;
      // Example: a parent width of 240 and an own width of 100 give a target of 120 + 100 = 220.
      this.target = this.parent.getWidth2() / 2 + this.getWidth2();
   }

   public final void slideOutRight() {
      SlidingPanel.speed = 200;
      this.offset = 0.0f;
      this.target = -this.parent.getWidth2() / 2 - this.getWidth2();
   }

   public final void slideInFromLeft() {
      SlidingPanel.speed = 200;
      this.offset = this.parent.getWidth2() / 2 + this.getWidth2();
      this.target = 0.0f;
   }

   public final void slideInFromRight() {
      SlidingPanel.speed = 200;
      this.offset = -this.parent.getWidth2() / 2 - this.getWidth2();
      this.target = 0.0f;
   }

   public final void slideToEnd() {
      SlidingPanel.speed = 200;
      this.offset = 0.0f;
      // The target is half of the free width: a parent of 240 and an item of 100 give 70.
      this.target = (this.parent.getWidth2() - this.getWidth2()) / 2;
      this.saveStart();
   }

   public final void slideFromEnd() {
      SlidingPanel.speed = 200;
      this.offset = (this.parent.getWidth2() - this.getWidth2()) / 2;
      this.target = 0.0f;
      this.saveStart();
   }

   private void saveStart() {
      this.origin = this.offset;
      this.span = this.target - this.offset;
   }

   public final float getProgress() {
      // A zero span means no slide is being tracked, and this is reported as complete.
      if (this.span == 0.0f) {
         return 1.0f;
      }
      // Example: with origin 0, span 70 and offset 35, the progress is 0.5.
      return (this.offset - this.origin) / this.span;
   }
}
