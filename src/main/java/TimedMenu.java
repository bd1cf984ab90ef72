/*
 * A bottom-bar menu whose items are sliding panels. Moving to the previous or next item slides the
 * current panel out and the new one in from the opposite side. paint sizes the bar from the font
 * row height and draws a gradient strip at the clip's bottom, shifted by scrollPos. It then lays
 * out and paints the items from index 1. startAnimation and scrollToEnd set flags that block keys
 * until update sees the selected panel's progress reach 1.
 */
import javax.microedition.lcdui.Graphics;

public final class TimedMenu extends SlidingMenu {
   private boolean transitionActive = false;
   private boolean dragActive = false;

   public TimedMenu(Widget parent, int x, int y, int width, int height, int columns, boolean noSkipAnim) {
      super(null, 0, 0, width, height, 11, true);
      // The height is recomputed on every paint, so it starts at zero.
      setHeight(0);
      this.scrollSpeed = 2000;
   }

   @Override // SlidingMenu, Widget
   public final void paint(Graphics g, int x, int y) {
      // scrollPos shifts the whole bar downward, and setOffsetDefault sets it to 20 px.
      int y2 = y + ((int) this.scrollPos);
      g.getClipWidth();
      g.getClipHeight();
      // For example, a row height of 12 gives a 34 px bar.
      int height = UiResources.font2.currentRowHeight() + 7 + 15;
      setHeight(height);
      int y3 = g.getClipHeight() - height;
      setWidth(g.getClipWidth());
      g.setColor(3355443);
      UiResources.drawGradient(g, 0, y3 + y2, g.getClipWidth(), height, 3355443, 6710886, true);
      g.setColor(6710886);
      g.drawLine(0, (y3 - 1) + y2, g.getClipWidth(), (y3 - 1) + y2);
      // Item 0 is skipped here and in update.
      for (int i = 1; i < this.itemCount; i++) {
         this.items[i].setY(UiResources.menuInset);
         this.items[i].layout();
         this.items[i].paint(g, x + getX(), y3 + y2);
      }
   }

   @Override // SlidingMenu, Widget
   public final void update(float dt) {
      super.update(dt);
      for (int i = 1; i < this.itemCount; i++) {
         this.items[i].update(dt);
         // isScrolledToEnd turns true once the selected panel's progress reaches 1, which clears
         // the transition flag.
         if (this.transitionActive && isScrolledToEnd()) {
            this.transitionActive = false;
         }
         if (this.dragActive && ((SlidingPanel) this.items[this.selectedIndex]).getProgress() >= 1.0f) {
            this.dragActive = false;
         }
      }
   }

   @Override // SlidingMenu, Widget
   public final boolean handleKey(int keycode) {
      // Returning false while either slide runs drops the key without passing it to the parent.
      if (this.transitionActive || this.dragActive) {
         return false;
      }
      int keycode2 = keycode;
      // Game action 5 becomes the down action and 2 becomes the up action before the parent
      // handles the key.
      if (UiResources.toGameAction(keycode2) == 5) {
         keycode2 = UiResources.getDownAction();
      } else if (UiResources.toGameAction(keycode2) == 2) {
         keycode2 = UiResources.getUpAction();
      }
      return super.handleKey(keycode2);
   }

   @Override // SlidingMenu
   protected final void selectPrevious() {
      ((SlidingPanel) this.items[this.selectedIndex]).slideOutLeft();
      // The outgoing panel is told to slide before the parent changes selectedIndex, and the
      // incoming one after.
      super.selectPrevious();
      ((SlidingPanel) this.items[this.selectedIndex]).slideInFromRight();
   }

   @Override // SlidingMenu
   protected final void selectNext() {
      ((SlidingPanel) this.items[this.selectedIndex]).slideOutRight();
      super.selectNext();
      ((SlidingPanel) this.items[this.selectedIndex]).slideInFromLeft();
   }

   @Override // SlidingMenu, Widget
   public final boolean isScrolledToEnd() {
      // With no transition pending, this always reports true.
      return !this.transitionActive || ((SlidingPanel) this.items[this.selectedIndex]).getProgress() >= 1.0f;
   }

   @Override // SlidingMenu, Widget
   public final void startAnimation() {
      // The parent's startAnimation is not called here; finishTransition runs it separately.
      this.transitionActive = true;
      ((SlidingPanel) this.items[this.selectedIndex]).slideToEnd();
   }

   @Override // SlidingMenu, Widget
   public final void scrollToEnd() {
      this.dragActive = true;
      ((SlidingPanel) this.items[this.selectedIndex]).slideFromEnd();
   }

   public final void finishTransition() {
      super.startAnimation();
   }

   public final void setOffsetDefault() {
      // Moves the bar 20 px down from its resting position.
      this.scrollPos = 20.0f;
   }
}
