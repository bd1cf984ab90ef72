/*
 * Paints a black strip three pixels tall across the clip width, then a one-pixel white line
 * covering pipCount/pipTotal of that width.
 */
import javax.microedition.lcdui.Graphics;

public final class GaugeBar extends PipBar {
   public GaugeBar(Widget parent, int total) {
      super(null, -1);
   }

   @Override // PipBar, Widget
   public final void paint(Graphics g, int x, int y) {
      g.setColor(0);
      g.fillRect(0, y - 1, g.getClipWidth(), 3);
      g.setColor(16777215);
      g.fillRect(0, y, (this.pipCount * g.getClipWidth()) / this.pipTotal, 1);
   }
}
