import javax.microedition.lcdui.Graphics;

public class PipBar extends Widget {
   private WrappedLabel icon = null;
   protected int pipCount = 0;
   protected int pipTotal = 0;

   public PipBar(Widget parent, int text) {
      super(parent, 0, 0, 0, 0);
      setEnabled(false);
      setVisible(false);
      if (text >= 0) {
         this.icon = new WrappedLabel(this, 0, 0, text, UiResources.baseFont);
         setWidth(this.icon.getWidth2());
      } else {
         setWidth(-text);
      }
      this.pipTotal = 5;
   }

   @Override // Widget
   public final boolean handleKey(int keycode) {
      return false;
   }

   @Override // Widget
   public void paint(Graphics g, int x, int y) {
      if (this.icon != null) {
         this.icon.drawWrapped(g, (g.getClipWidth() / 2) + 10 + (-this.icon.getWidth2()), y + getY(), this.parent.getWidth2(), false);
      }
      for (int i = 1; i <= this.pipCount; i++) {
         g.setColor(255, ((6 - i) << 8) / 6, 0);
         g.fillRect((g.getClipWidth() / 2) + 10 + (i << 3), y + getY() + 1, 5, 5);
         g.setColor(127, ((6 - i) << 7) / 6, 0);
         g.drawRect((g.getClipWidth() / 2) + 10 + (i << 3), y + getY() + 1, 5, 5);
      }
   }

   public final void setOriginX(int age) {
      this.pipCount = age;
   }

   @Override // Widget
   public final int getWidth2() {
      return 200;
   }

   @Override // Widget
   public final void setScrollOffset(int to) {
      if (this.icon != null) {
         this.icon.setScrollOffset(to);
      }
   }

   @Override // Widget
   public final int getHeight() {
      return UiResources.baseFont.currentStyleOffset();
   }

   @Override // Widget
   public final int getType() {
      return -1;
   }
}
