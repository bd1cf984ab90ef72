/**
 * Scene layer that clears the renderer to GameSettings.foreColor, a color read once at
 * construction.
 */
public final class ColorPanel extends SceneLayer {
   public ColorPanel() {
      this.background.setColor(GameSettings.foreColor);
   }

   public final void render(Renderer3D renderer, SceneNode node) {
      renderer.clearBackground(this.background);
   }
}
