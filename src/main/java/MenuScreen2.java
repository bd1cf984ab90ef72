import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen2 extends Screen
{
   private byte[] data;

   public MenuScreen2(final MainCanvas canvas) {
      super(canvas);
      // the built address is not kept
      new StringBuffer().append(GameSettings.serverUrl).append("?a=m").toString();
      this.data = null;
      Vehicle.hardMode = true;
   }

   public final void loadLevelData() {
      this.lapsRead = ResultsScreen.gameData.getPageValue();
      this.difficulty = ResultsScreen.gameData.getPageType();
      this.data = ResultsScreen.gameData.getPageData();
      this.difficulty = ResultsScreen.gameData.getPageType();
      this.trackType = 1;
      this.opponentCount = 0;
   }

   protected final void loadCars() {
      this.carSet = new RaceScreen(this.owner, this, new ByteArrayInputStream(this.data));
   }

   protected final void loadLevel() {
      readScores(ResultsScreen.gameData.getPageStream());
   }

   protected final void loadAssets() {
      this.track = new TileMap(GameServices.renderer, ResultsScreen.gameData.getPageStream());
   }

   protected final void buildHud() {
      this.hud = new SideIndicator(this.owner.getWidth(), this.owner.getHeight());
      for (int i = 0; i < this.getRacerCount(); ++i) {
         this.hud.addTrack(this.carSet.getCar(i));
      }
      this.hud.setFrameImage(this.track.buildMinimap());
      this.hud.setRightCount(0);
      this.hud.setRightTotal(this.getLapCount());
      this.hud.setSecondValue(ResultsScreen.gameData.getPageScore());
   }

   public final void drawStandings(final Graphics graphics) {
      int n = graphics.getClipHeight() * 15 / 196;
      if (n > 20) {
         n = 20;
      }
      int n2;
      if (GameSettings.getActiveRotationIndex() == 0) {
         n2 = (graphics.getClipHeight() - (n * 4 << 1) - super.hudMargin) / 7;
      }
      else {
         n2 = (graphics.getClipWidth() - (n * 4 << 1)) / 7;
      }
      if (n2 > 30) {
         n2 = 30;
      }
      final int n3 = n * 2 + n2;
      if (super.carPreview == null) {
         super.carPreview = Image.createImage(graphics.getClipWidth() - 20, n * 2);
         final javax.microedition.lcdui.Graphics graphics2 = super.carPreview.getGraphics();
         UiResources.drawGradient(graphics2, 0, 0, graphics.getClipWidth() - 20, n << 1, 5592405, 10066329, true);
         graphics2.setColor(10066329);
         graphics2.fillRect(0, n, graphics.getClipWidth() - 20 - 1, n);
         graphics2.setColor(7829367);
         graphics2.drawRect(0, 0, graphics.getClipWidth() - 20 - 1, (n << 1) - 1);
      }
      if (GameSettings.getActiveRotationIndex() != 0) {
         return;
      }
      final int n4 = this.getFirstValue();
      int second = this.getSecondValue();
      graphics.setColor(7829367);
      this.drawBar(graphics, 0, 171, ResultsScreen.gameData.getPageScore(), 10, n2, n, n3);
      this.drawBar(graphics, 1, 172, n4, 10, n2, n, n3);
      this.drawBar(graphics, 2, 68, second, 10, n2, n, n3);
   }

   protected final void drawBackdrop(final Graphics graphics) {
   }

   public final void onCommand(final int n) {
      if (super.state == 22) {
         super.state = 24;
      }
      else {
         super.onCommand(n);
      }
   }

   protected final void onDrawOverlay() {
      this.hud.setSecondValue(ResultsScreen.gameData.getPageScore());
   }
}
