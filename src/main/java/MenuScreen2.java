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

   public final void restoreState() {
      this.rank = ResultsScreen.gameData.getRank();
      this.speedLevel = ResultsScreen.gameData.getSpeedLevel();
      this.data = ResultsScreen.gameData.getTrackData();
      this.speedLevel = ResultsScreen.gameData.getSpeedLevel();
      this.itemCount = 1;
      this.selectedIndex = 0;
   }

   protected final void initLoader() {
      this.raceScreen = new RaceScreen(this.canvas, this, new ByteArrayInputStream(this.data));
   }

   protected final void setTitle() {
      this.setSubtitle(ResultsScreen.gameData.getSessionToken());
   }

   protected final void initRenderer() {
      this.tileMap = new TileMap(GameServices.renderer, ResultsScreen.gameData.getSessionToken());
   }

   protected final void buildLayout() {
      this.indicator = new SideIndicator(this.canvas.getWidth(), this.canvas.getHeight());
      for (int i = 0; i < this.getCarCount(); ++i) {
         this.indicator.addCar(this.raceScreen.getCar(i));
      }
      this.indicator.addMinimap(this.tileMap.buildMinimap());
      this.indicator.setStartIndex(0);
      this.indicator.setEndIndex(this.getRowCount());
      this.indicator.setDifficulty(ResultsScreen.gameData.getDifficulty());
   }

   public final void paintStatus(final Graphics graphics) {
      int n = graphics.getClipHeight() * 15 / 196;
      if (n > 20) {
         n = 20;
      }
      int n2;
      if (GameSettings.getActiveRotationIndex() == 0) {
         n2 = (graphics.getClipHeight() - (n * 4 << 1) - super.footerHeight) / 7;
      }
      else {
         n2 = (graphics.getClipWidth() - (n * 4 << 1)) / 7;
      }
      if (n2 > 30) {
         n2 = 30;
      }
      final int n3 = n * 2 + n2;
      if (super.panelImage == null) {
         super.panelImage = Image.createImage(graphics.getClipWidth() - 20, n * 2);
         final javax.microedition.lcdui.Graphics graphics2 = super.panelImage.getGraphics();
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
      this.drawBar(graphics, 0, 171, ResultsScreen.gameData.getDifficulty(), 10, n2, n, n3);
      this.drawBar(graphics, 1, 172, n4, 10, n2, n, n3);
      this.drawBar(graphics, 2, 68, second, 10, n2, n, n3);
   }

   protected final void paintBackground(final Graphics graphics) {
   }

   public final void handleKey(final int n) {
      if (super.state == 22) {
         super.state = 24;
      }
      else {
         super.handleKey(n);
      }
   }

   protected final void refreshLayout() {
      this.indicator.setDifficulty(ResultsScreen.gameData.getDifficulty());
   }
}
