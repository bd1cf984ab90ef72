/*
 * Draws an optional text label followed by pipCount small squares. The fill fades from orange
 * toward red as the index rises, and each outline is drawn at half intensity. The widget starts
 * disabled and hidden, consumes no keys and reports a fixed width of 200.
 */
import javax.microedition.lcdui.Graphics;

public class PipBar extends Widget {
   private WrappedLabel label = null;
   protected int pipCount = 0;
   protected int pipTotal = 0;

   public PipBar(Widget parent, int textId) {
      super(parent, 0, 0, 0, 0);
      setEnabled(false);
      setVisible(false);
      // A negative textId means no label, and its magnitude becomes the width, so -40 gives width
      // 40.
      if (textId >= 0) {
         this.label = new WrappedLabel(this, 0, 0, textId, UiResources.baseFont);
         setWidth(this.label.getWidth2());
      } else {
         setWidth(-textId);
      }
      this.pipTotal = 5;
   }

   @Override // Widget
   public final boolean handleKey(int keycode) {
      return false;
   }

   @Override // Widget
   public void paint(Graphics g, int x, int y) {
      if (this.label != null) {
         this.label.drawWrapped(g, (g.getClipWidth() / 2) + 10 + (-this.label.getWidth2()), y + getY(), this.parent.getWidth2(), false);
      }
      for (int i = 1; i <= this.pipCount; i++) {
         // Green falls with the index: i=1 gives (5<<8)/6 = 213 and i=5 gives 42; the outline uses
         // roughly half of each.
         g.setColor(255, ((6 - i) << 8) / 6, 0);
         // Each 5x5 pip is spaced 8 px apart, starting 8 px past the point 10 px right of the
         // clip's centre.
         g.fillRect((g.getClipWidth() / 2) + 10 + (i << 3), y + getY() + 1, 5, 5);
         g.setColor(127, ((6 - i) << 7) / 6, 0);
         g.drawRect((g.getClipWidth() / 2) + 10 + (i << 3), y + getY() + 1, 5, 5);
      }
   }

   public final void setPipCount(int count) {
      this.pipCount = count;
   }

   @Override // Widget
   public final int getWidth2() {
      return 200;
   }

   @Override // Widget
   public final void fitToWidth(int to) {
      if (this.label != null) {
         this.label.fitToWidth(to);
      }
   }

   @Override // Widget
   public final int getHeight() {
      return UiResources.baseFont.currentRowHeight();
   }

   @Override // Widget
   public final int getType() {
      return -1;
   }
}
