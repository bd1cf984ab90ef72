/*
 * Runs a race whose lap count, environment, car data, track and score all come from the current
 * page held in ResultsScreen.gameData. loadCars reads the byte array that loadLevelData stores, so
 * loadLevelData has to run first. buildHud needs both carSet and track to exist already. Each
 * overlay draw copies the page score back into the HUD.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;

public final class MenuScreen2 extends Screen
{
   private byte[] data;

   public MenuScreen2(final MainCanvas canvas) {
      super(canvas);
      // the built address is not kept
      new StringBuffer().append(GameSettings.serverUrl).append("?a=m").toString();
      this.data = null;
      // This is a static flag, so it stays set for every Vehicle after this screen is built, not
      // only for this race.
      Vehicle.hardMode = true;
   }

   public final void loadLevelData() {
      this.lapsRead = ResultsScreen.gameData.getPageValue();
      this.environment = ResultsScreen.gameData.getPageType();
      this.data = ResultsScreen.gameData.getPageData();
      this.environment = ResultsScreen.gameData.getPageType();
      this.aiLevel = 1;
      this.opponentCount = 0;
   }

   protected final void loadCars() {
      // data starts as null and is filled only by loadLevelData, so that method must have run
      // before this one.
      this.carSet = new RaceScreen(this.owner, this, new ByteArrayInputStream(this.data));
   }

   protected final void loadLevel() {
      readTrackLength(ResultsScreen.gameData.getPageStream());
   }

   protected final void loadAssets() {
      this.track = new TileMap(GameServices.renderer, ResultsScreen.gameData.getPageStream());
   }

   protected final void buildHud() {
      this.hud = new SideIndicator(this.owner.getWidth(), this.owner.getHeight());
      // The HUD gets one car per racer, taken from carSet in index order.
      for (int i = 0; i < this.getRacerCount(); ++i) {
         this.hud.addCar(this.carSet.getCar(i));
      }
      this.hud.setMinimap(this.track.buildMinimap());
      this.hud.setRightCount(0);
      this.hud.setRightTotal(this.getLapCount());
      this.hud.setSecondValue(ResultsScreen.gameData.getPageScore());
   }

   public final void drawStandings(final Graphics graphics) {
      this.drawStandings(graphics, 171, ResultsScreen.gameData.getPageScore());
   }

   protected final void drawBackdrop(final Graphics graphics) {
   }

   public final void onCommand(final int n) {
      // In state 22, any command just moves the screen to state 24 and the base handling is
      // skipped; every other state goes to Screen.
      if (super.state == 22) {
         super.state = 24;
      }
      else {
         super.onCommand(n);
      }
   }

   protected final void onDrawOverlay() {
      // Refreshing the score on each overlay draw lets the HUD follow changes to the page score
      // while the race runs.
      this.hud.setSecondValue(ResultsScreen.gameData.getPageScore());
   }
}
