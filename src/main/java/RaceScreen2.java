/*
 * Runs one race from loading to results as a state machine held in the static state field, which
 * moves 20, 21, 22, 23 and then 24, with 25 while paused and 26 and 27 for results. A level record
 * read from levelFile sets the environment, the AI level and the opponents, and onStart builds the
 * racer names, the grid order and the finishing order from it. Once the intro timer runs out,
 * update() loads the level, the scene, the cars and the HUD in a fixed order and draws progress
 * pips between the steps. During the race, updating, drawing and input pass to carSet, while this
 * class keeps checkpoint splits for the HUD popups and the finishing order for the standings.
 * Static helpers parse the tile stream of a level to total trackLength and to draw a preview image
 * of the track.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Transform;

/**
 * The owning canvas drives this screen through update, render3D, render and the input callbacks;
 * nearly every one branches on the static state, which all instances share.
 */
public class RaceScreen2 extends GameObject {

  /**
   * Copied from lapsRead in onStart; initSplits multiplies the checkpoint count by it.
   */
  protected int lapCount = 0;
  /**
   * Set to opponentCount + 1 in onStart; racer index 0 is always the player.
   */
  protected int racerCount = 0;
  /**
   * Off-screen strip for the status bar in rotated layouts, created on the first rotated render
   * with the clip height as its width and reused after that.
   */
  private Image frameBuffer = null;
  /**
   * Car file names from CarCatalog, one per racer index.
   */
  protected String[] racerNames = null;
  /**
   * Starting slot per racer: identity order, except that slots 0 and pendingPenalty are swapped.
   */
  protected int[] racerPositions = null;
  
  protected String levelName = "";

  protected TileMap track = null;

  protected int pendingFrames = 0;
  /**
   * Race simulation that owns the vehicles; it is null before loadCars and after onRaceEnd, so the
   * racing states (24 and up) assume it exists.
   */
  protected RaceScreen carSet = null;
  /**
   * Values used here: 20 intro timer, 21 loading, 22 loaded and waiting for input, 23 zoom-in
   * animation, 24 racing, 25 paused, 26 and 27 results.
   */
  public static byte state = 21;
  /**
   * Recomputed by readTrackLength and decodeTileImage: 10 for each cell with a non-zero tile id,
   * plus 10 more when the id is 15.
   */
  protected static int trackLength = 0;
  /**
   * finishOrder[p] is the racer index in place p; slots at and beyond finishedCount hold the
   * racers that have not finished yet.
   */
  protected int[] finishOrder = null;
  /**
   * Display names indexed by racer index; entry 0 is replaced by GameSettings.playerName whenever
   * that name is non-empty.
   */
  protected String[] playerNames = { "PLAYER", "JILL", "JOHN", "JIMM", "JAMES", "JUSTIN"};
  private int finishedCount = 0;
  /**
   * Extra height in pixels of the status strip; drawStandings also subtracts it from the space
   * left for rows.
   */
  public int hudMargin = 20;
  protected GameHud hud = null;
  private boolean firstLoad = true;
  public static int raceMode = 0;
  /**
   * Number of bytes skipped in levelFile before this level's record starts.
   */
  public static int dataOffset = 0;
  /**
   * -10 means the car index comes from the level record; values of 50 and above select a car file
   * numbered index - 49 and turn on Vehicle.hardMode in loadCars.
   */
  public static int selectedCarIndex = 0;
  public static String selectedLevel = null;
  public static int unusedStat = 0;
  public static int environment = 0;
  public static int lapsRead = 0;
  public static int opponentCount = 0;
  /**
   * Catalog indexes of the opponents, filled at random in loadLevelData.
   */
  public static int[] opponentIds = null;
  public static int aiLevel = 0;
  /**
   * Shown as the HUD's second value in buildHud.
   */
  public static int raceRecord = 0;
  public static int lapRecord = 0;
  public static boolean reversedTrack = false;
  public static String levelFile = "";
  public static boolean dataLoaded = false;
  private Background background = null;
  /**
   * Scale of the intro model in state 23; it starts at 2.75 and grows each frame until it passes
   * twice cameraScale.
   */
  private float cameraZoom = 0.0F;
  private QuadSprite[] models = null;
  private int tickCounter = 0;
  private Transform transform = null;
  private float cameraScale = 7.0F;
  protected Image carPreview = null;
  protected Image carPreviewBuffer = null;
  /**
   * Horizontal offset of the standings rows: enterResults sets it to offsetX and update eases it
   * to 0 in state 27, with even rows sliding in from the left and odd rows from the right.
   */
  protected float slideOffset = 0.0F;
  /**
   * One slot per checkpoint per lap holding the first time any opponent reached it; -1 means not
   * reached yet.
   */
  private int[] aiSplits = null;
  /**
   * Same layout as aiSplits for the player's car.
   */
  private int[] playerSplits = null;
  /**
   * Grows in state 20 until it reaches introDuration, and that is when loading starts.
   */
  private float introProgress = 0.0F;
  private int sceneTimer = 64;
  protected int introDuration = 33;
  /**
   * Number of pips the loading bar shows; each finished load step increments it.
   */
  private int actionCount = 0;
  protected boolean hintsEnabled = true;
  protected boolean loaded = false;
  private PipBar hintBar = null;
  protected int titleTextId = 92;
  public boolean flyingStart = false;
  /**
   * Carried across a retry: the grid slot the player takes in the next race, computed from the
   * player's finishing place in onCommand.
   */
  private static int pendingPenalty = 0;
  /**
   * Set by checkSoftKeys at state 26 or above; the results-screen pointer zones in
   * onPointerReleased act only after that.
   */
  private boolean touched = false;
  private Image winImage = null;
  private Image loseImage = null;

  /**
   * Resets the shared state and normal vehicle mode; owner keeps whatever value it inherits.
   */
  public RaceScreen2() {
    state = 21;
    Vehicle.hardMode = false;
  }

  /**
   * Clearing dataLoaded makes the next onStart read the level record again.
   */
  public RaceScreen2(MainCanvas paramDisplayCanvas) {
    state = 21;
    dataLoaded = false;
    this.owner = paramDisplayCanvas;
    applyPlayerName();
    Vehicle.hardMode = false;
  }

  /**
   * Reads the fixed record at dataOffset field by field in this order: environment, reversed flag,
   * car index, AI level, opponent count; then it picks the opponent ids.
   */
  public void loadLevelData()
      throws IOException {
    InputStream inputStream = ResourceArchive.open(levelFile);
    inputStream.skip(dataOffset);
    // Lap count is always 1 on this path.
    lapsRead = 1;
    environment = StreamReader.readUnsignedByte(inputStream);
    reversedTrack = StreamReader.readUnsignedByte(inputStream) > 0;
    // The car byte is always consumed so that the fields after it stay aligned, even when a car is
    // already selected.
    if (selectedCarIndex == -10)
      selectedCarIndex = StreamReader.readUnsignedByte(inputStream);
    else {
      StreamReader.readUnsignedByte(inputStream);
    }
    aiLevel = StreamReader.readUnsignedByte(inputStream);
    opponentCount = StreamReader.readUnsignedByte(inputStream);
    opponentIds = new int[opponentCount];
    boolean bool;
    int i;
    int j;
    // With four or more opponents, the first four are drawn from 0 to 4 and redrawn until each
    // differs from the player's car and from the earlier picks; a fifth opponent uses the player's
    // own car, and later entries keep their default 0.
    if (opponentCount > 3) {
      for (j = 0; j < 4; j++)
        do {
          bool = true;
          opponentIds[j] = KORa.rand.nextInt(5);
          if (opponentIds[j] == selectedCarIndex) {
            bool = false;
          } else
            for (i = 0; i < j; i++)
              if (opponentIds[j] == opponentIds[i])
                bool = false;
        } while (!bool);
      if (opponentCount > 4)
        opponentIds[4] = selectedCarIndex;
    } else {
      // With fewer than four opponents, each id comes from aiLevel (3 counts as 4) plus a random
      // -1 to 2, then remapped 3→2, 4→3, 5→4, 2→5; for example aiLevel 1 with a draw of 3 gives 3,
      // which maps to 2.
      for (j = 0; j < opponentCount; j++)
        do {
          bool = true;
          int k = aiLevel;
          if (k == 3)
            k = 4;
          k = k + KORa.rand.nextInt(4) - 1;
          if (k == 3)
            k = 2;
          else if (k == 4)
            k = 3;
          else if (k == 5)
            k = 4;
          else if (k == 2)
            k = 5;
          opponentIds[j] = k;
          // A pick that matches the player's car or an earlier opponent sets bool false, and the
          // do-while draws again.
          if (opponentIds[j] == selectedCarIndex) {
            bool = false;
          } else
            for (i = 0; i < j; i++)
              if (opponentIds[j] == opponentIds[i])
                bool = false;
        } while (!bool);
    }
    inputStream.close();
  }

  /**
   * Needs track (loadAssets) and carSet (loadCars) to exist already; cars are registered in
   * racer-index order so that HUD entries line up with racer indexes.
   */
  protected void buildHud() {
    hud = new CompactIndicator(owner.getWidth(),
        owner.getHeight());
    hud.setMinimap(track.buildMinimap());
    int i = 0;
    while (i < racerCount) {
      hud.addCar(carSet.getCar(i));
      i++;
    }

    hud.setCountdownStep((byte) 0);
    hud.setSecondValue(raceRecord);
  }

  public final int getLapCount() {
    return lapCount;
  }

  public final int getRacerCount() {
    return racerCount;
  }

  /**
   * Indexes at or above racerCount give an empty name instead of reading the array.
   */
  public final String getRacerName(int paramInt) {
    if (paramInt >= racerCount)
      return "";
    return racerNames[paramInt];
  }

  /**
   * Returns -1 for indexes at or above racerCount.
   */
  public final int getRacerPosition(int paramInt) {
    if (paramInt >= racerCount)
      return -1;
    return racerPositions[paramInt];
  }

  public final TileMap getTrack() {
    return track;
  }

  /**
   * The player always occupies racer index 0 in this class.
   */
  public final int getPlayerIndex() {
    return 0;
  }

  /**
   * Builds the race data if onRaceEnd or construction left it unloaded, then starts the intro
   * timer that update() turns into loading.
   */
  public void onRaceStart() {
    touched = false;
    if (!loaded)
      onStart();
    state = 20;
    introProgress = 0.0F;
  }

  /**
   * The level record is read only while dataLoaded is false; the flag is set after the attempt
   * whether or not reading threw.
   */
  public void onStart() {
    try {
      if (!dataLoaded) {
        try {
          loadLevelData();
        } catch (IOException localIOException) {
        }
        dataLoaded = true;
      }

      levelName = selectedLevel;
      lapCount = lapsRead;
      racerCount = (opponentCount + 1);
      racerNames = new String[racerCount];
      // Custom cars (index 50 and above) leave racerNames[0] unset.
      if (selectedCarIndex < 50)
        racerNames[0] = CarCatalog.CAR_FILES[selectedCarIndex];
      int i = 0;
      while (i < opponentCount) {
        racerNames[(i + 1)] = CarCatalog.CAR_FILES[opponentIds[i]];
        i++;
      }

      racerPositions = new int[racerCount];
      finishOrder = new int[racerCount];
      finishedCount = 0;
      i = 0;
      while (i < racerCount) {
        racerPositions[i] = i;
        finishOrder[i] = i;
        i++;
      }

      // Swaps the player's grid slot with pendingPenalty; when pendingPenalty is 0, both writes
      // store 0 and the grid stays in identity order.
      racerPositions[0] = pendingPenalty;
      racerPositions[pendingPenalty] = 0;

      // Resets the value so that only a retry carries a starting slot into the next race.
      pendingPenalty = 0;

      loaded = true;
    } catch (Exception localException) {
      localException.printStackTrace();
    }
  }

  public int getRemoteCarIndex() {
    return -1;
  }

  /**
   * Releases the simulation and the HUD and shuts down services; loaded=false makes the next
   * onRaceStart run onStart again.
   */
  public void onRaceEnd() {
    if (carSet != null) {
      carSet.onDispose();
    }
    carSet = null;
    hud = null;

    GameServices.shutdown();
    loaded = false;
    System.gc();
  }

  /**
   * Passes the call on only while racing or paused, the states in which carSet exists.
   */
  public final void onDeactivate() {
    if ((state == 24) || (state == 25))
      carSet.onDeactivate();
  }

  /**
   * Returning from pause resumes racing and the simulation.
   */
  public final void onActivate() {
    if (state == 25) {
      state = 24;
      carSet.onActivate();
    }
  }

  public static int getState() {
    return state;
  }

  /**
   * After the HUD tick, it records the first opponent time and the player time at each checkpoint;
   * once both exist for a checkpoint, the popup shows player minus opponent, for example 41000 -
   * 40000 = 1000.
   */
  public void updateCars(float paramFloat) {
    try {
      hud.tick(paramFloat);
      int i = 1;
      while (i < racerCount) {
        if (carSet.getCar(i).crossedCheckpoint()) {
          int j = carSet.getCar(i).getRaceCheckpoint();

          // j indexes checkpoints across all laps; an out-of-range index or a slot already filled
          // is ignored, so only the first crossing counts.
          if ((j < aiSplits.length) && (j >= 0)
              && (aiSplits[j] < 0)) {
            aiSplits[j] = carSet.getCar(i).getCheckpointTime();

            if (playerSplits[j] >= 0) {
              hud.setPopupValue(playerSplits[j] - aiSplits[j]);
            }
          }
        }
        i++;
      }
      if (carSet.getCar(0).crossedCheckpoint()) {
        int j = carSet.getCar(0).getRaceCheckpoint();

        if ((j < playerSplits.length) && (j >= 0)
            && (playerSplits[j] < 0)) {
          playerSplits[j] = carSet.getCar(0).getCheckpointTime();

          // Only when an opponent already holds this checkpoint does a difference exist to show.
          if (aiSplits[j] >= 0)
            hud.setPopupValue(playerSplits[j] - aiSplits[j]);
        }
      }
    } catch (Exception localException) {
    }
  }

  /**
   * Called every frame from update, so a name changed in settings appears right away.
   */
  protected void applyPlayerName() {
    if (GameSettings.playerName.length() > 0)
      playerNames[0] = GameSettings.playerName;
  }

  /**
   * paramFloat is the frame time step; racing states step the simulation, state 23 grows the zoom,
   * and state 20 advances the intro and then runs the whole load.
   */
  public void update(float paramFloat) {
    applyPlayerName();
    if ((state >= 24) && (state < 200)) {
      carSet.update(paramFloat);
      updateCars(paramFloat);
      if (state == 27) {
        // Eases toward 0: with offset 240 and a step of 0.05, 240 - 0.05*243*7 ≈ 155; the clamp
        // stops overshoot below 0.
        slideOffset -= paramFloat * (slideOffset + 3.0F) * 7.0F;
        if (slideOffset < 0.0F)
          slideOffset = 0.0F;
      }
    } else if (state == 23) {
      // Multiplicative growth: from 2.75 with a step of 0.05 the zoom gains about 0.36, to 3.11,
      // and each frame it grows faster until it passes 2*cameraScale and racing begins.
      this.cameraZoom += this.cameraZoom * (paramFloat * 3.0F)
          * (this.cameraZoom + 0.3F) / 3.5F;

      if (this.cameraZoom > this.cameraScale * 2.0F)
        state = 24;
    } else if ((state == 20) && (introProgress < introDuration)) {
      // The increment is proportional to introDuration, so the intro always ends after 0.1 of
      // accumulated time steps, whatever introDuration is.
      introProgress += introDuration * paramFloat * 10.0F;
      if (introProgress >= introDuration) {
        introProgress = introDuration;
        try {
          // The order matters: loadLevel sets trackLength, services are started before loadAssets
          // uses GameServices.renderer, the cars need the track, buildHud needs both, and
          // initSplits needs track and lapCount.
          state = 21;
          loadLevel();
          if (hintsEnabled)
          {
            // Each finished step adds a pip and forces a repaint so that progress appears in the
            // middle of the load.
            actionCount += 1;
            MainCanvas.renderAndFlush();
          }
          if (firstLoad) {
            if (!GameSettings.gameOver)
              System.gc();

            firstLoad = false;
          }
          // Draws one loading frame before the heavy asset steps begin.
          render(owner.getBackBuffer());
          owner.flushGraphics();
          GameSettings.loadBackground(environment);
          GameServices.init();
          loadAssetsSky();
          if (hintsEnabled)
          {
            actionCount += 1;
            MainCanvas.renderAndFlush();
          }
          loadAssets();
          if (hintsEnabled)
          {
            actionCount += 1;
            MainCanvas.renderAndFlush();
          }
          loadCars();
          buildHud();
          initSplits();
          carSet.onRaceStart();
          if (hintsEnabled)
          {
            actionCount += 1;
            MainCanvas.renderAndFlush();
          }
          System.gc();
          if (GameSettings.gameOver) {
            byte[] arrayOfByte = new byte[1000000];
            for (int i = 0; i < 1000000; i++)
              arrayOfByte[i] = ((byte)(i % 10));


          }

          System.gc();
          if (GameSettings.gameOver) {
            byte[] arrayOfByte = new byte[1000000];
            for (int j = 0; j < 1000000; j++)
              arrayOfByte[j] = ((byte)(j % 10));


          }

          System.gc();
          // State 22 waits for a command or a tap, which moves it to 23.
          state = 22;
          if (hintsEnabled)
          {
            actionCount += 1;
            MainCanvas.renderAndFlush();
          }
        } catch (Exception localException) {
          localException.printStackTrace();
        }
      }
    }
  }

  /**
   * Loads each image once, picking the larger file when offsetX is over 200; rotation 0 centres it
   * horizontally at 1/12 of the height, and other rotations draw it with transform 5
   * (TRANS_ROT90), centred vertically near 11/12 of the width.
   */
  protected final void drawWinLose(Graphics paramGraphics)
  {
    if (hasWon()) {
      if (winImage == null)
        try {
          if (UiResources.offsetX > 200) {
            winImage = Image.createImage(ResourceArchive.open("/images/w.png"));
          }
          else {
            winImage = Image.createImage(ResourceArchive.open("/images/ws.png"));
          }
        }
        catch (IOException localIOException1) {
        }
      if (GameSettings.getRotationIndex() == 0)
        paramGraphics.drawRegion(winImage, 0, 0, winImage.getWidth(), winImage.getHeight(), 0, (paramGraphics.getClipWidth() - winImage.getWidth()) / 2, paramGraphics.getClipHeight() / 12, 20);
      else {
        paramGraphics.drawRegion(winImage, 0, 0, winImage.getWidth(), winImage.getHeight(), 5, 11 * paramGraphics.getClipWidth() / 12 - winImage.getHeight(), (paramGraphics.getClipHeight() - winImage.getWidth()) / 2, 20);
      }
      return;
    }
    if (loseImage == null) {
      try {
        if (UiResources.offsetX > 200) {
          loseImage = Image.createImage(ResourceArchive.open("/images/lo.png"));
        }
        else {
          loseImage = Image.createImage(ResourceArchive.open("/images/los.png"));
        }
      }
      catch (IOException localIOException2) {
      }
    }
    if (GameSettings.getRotationIndex() == 0)
      paramGraphics.drawRegion(loseImage, 0, 0, loseImage.getWidth(), loseImage.getHeight(), 0, (paramGraphics.getClipWidth() - loseImage.getWidth()) / 2, paramGraphics.getClipHeight() / 12, 20);
    else
      paramGraphics.drawRegion(loseImage, 0, 0, loseImage.getWidth(), loseImage.getHeight(), 5, 11 * paramGraphics.getClipWidth() / 12 - loseImage.getHeight(), (paramGraphics.getClipHeight() - loseImage.getWidth()) / 2, 20);
  }

  /**
   * Racing states draw the race scene; state 23 clears the background and draws model 0 three
   * units in front of the camera, scaled by cameraZoom in x and y.
   */
  public void render3D()
  {
    if ((state >= 24) && (carSet != null)) {
      carSet.render3D();
    }
    else if (state == 23) {
      owner.getScene().clearBackground(background);
      owner.getScene().clearBackground(background);
      transform.setIdentity();
      transform.postTranslate(0.0F, 0.0F, -3.0F);
      transform.postRotate(0.0F, 1.0F, 0.0F, 0.0F);
      transform.postScale(cameraZoom, cameraZoom, 0.0F);
      models[0].renderInCameraSpace(owner.getScene(), transform);
    }
  }

  protected void onDrawOverlay()
  {
  }

  /**
   * Counts the opponents whose track progress is greater than the player's, so 0 means leading,
   * then fills the HUD fields before painting it.
   */
  protected void drawRaceHud(Graphics paramGraphics)
  {
    if (carSet == null)
      return;
    Vehicle localVehicle1 = carSet.getCar(0);
    int i = 0;
    int j = 1;
    while (j < racerCount) {
      if (carSet.getCar(j).getTrackProgress() > localVehicle1.getTrackProgress())
        i++;
      j++;
    }

    hud.setCarsAhead(i);
    hud.setRightCount(localVehicle1.getLapCount());
    hud.setFirstValue(getHudValue());
    hud.setTime(localVehicle1.getCurrentLapTime());
    // Subclass hook, called after the time is set and before the HUD paints.
    onDrawOverlay();
    hud.setBlinking(carSet.isCameraVisible());
    hud.setSpeed(
      (int)(100.0F * localVehicle1.getMotion().getSpeed()));
    // Shown as a percentage of top speed: speed 0.3 with a maximum of 0.6 gives 50.
    hud.setSpeedGauge(
      (int)(100.0F * (localVehicle1.getMotion().getSpeed() / localVehicle1.getConfig().getMaxSpeed())));
    hud.paint(paramGraphics);
  }

  /**
   * Subclasses can override this; the default shows the player's current lap time.
   */
  protected int getHudValue()
  {
    Vehicle localVehicle = carSet.getCar(0);
    return localVehicle.getCurrentLapTime();
  }

  public final GameHud getHud()
  {
    return hud;
  }

  /**
   * Draws at most four rows; each row is a cached gradient strip with the place number on the
   * left, the name right-aligned on the upper half and a time on the lower half.
   */
  protected void drawStandings(Graphics paramGraphics)
  {
    for (int i = 0; (i < racerCount) && (i < 4); i++)
    {
      // row height, capped at 20
      int j = 15 * paramGraphics.getClipHeight() / 196;
      if (GameSettings.getRotationIndex() != 0)
      {
        // Rotated layouts measure against the width, since the rows are turned sideways.
        j = 15 * paramGraphics.getClipWidth() / 196;
      }
      if (j > 20)
        j = 20;

      // Only three rows are counted for the margin, even though a fourth row may be drawn.
      int visibleRows = racerCount;
      if (visibleRows > 3)
        visibleRows = 3;

      // top margin, capped at 30
      int m = ((GameSettings.getRotationIndex() == 0) ? paramGraphics.getClipHeight()
        - (visibleRows * j << 1) - hudMargin
        : paramGraphics.getClipWidth()
        - (visibleRows * j << 1) - hudMargin) / 7;
      // With a 240-pixel height: j=18, (240 - 108 - 20)/7 = 16, so k = 52.
      if (m > 30)
        m = 30;

      // distance between rows
      int k = j * 2 + m;

      // Odd rotations draw each row into carPreviewBuffer and then blit it rotated; the buffer is
      // rebuilt when it is narrower than offsetX - 20.
      if ((GameSettings.getRotationIndex() % 2 == 1) && (
        (carPreviewBuffer == null) || (carPreviewBuffer.getWidth() < UiResources.offsetX - 20)))
      {
        carPreviewBuffer = Image.createImage(paramGraphics.getClipWidth() - 20, j << 1);
      }

      // The row background is drawn once and rebuilt only when the clip width changes.
      if ((carPreview == null) || (carPreview.getWidth() != paramGraphics.getClipWidth() - 20))
      {
        carPreview = Image.createImage(paramGraphics.getClipWidth() - 20, j << 1);

        Graphics localGraphics1 = carPreview.getGraphics();
        UiResources.drawGradient(localGraphics1, 0, 0, paramGraphics.getClipWidth() - 20, j << 1, 5592405, 10066329, true);

        localGraphics1.setColor(10066329);
        localGraphics1.fillRect((j << 1) - 1, j, paramGraphics.getClipWidth() - 20 - (j << 1), j);

        localGraphics1.setColor(7829367);
        localGraphics1.drawRect(0, 0, paramGraphics.getClipWidth() - 20 - 1, (j << 1) - 1);
      }

      int n = (int)(i % 2 == 0 ? -slideOffset : slideOffset);

      if (GameSettings.getRotationIndex() == 0) {
        paramGraphics.drawImage(carPreview, n + 10, i * k + m, 20);
        UiResources.numberFont.drawNumber(paramGraphics, i + 1, n + 10 + j - 6, i * k + m + (j * 2 - UiResources.numberFont.currentRowHeight()) / 2 + 1);

        UiResources.baseFont.drawString(paramGraphics, playerNames[finishOrder[i]], n + paramGraphics.getClipWidth() - 10 - (j - 7) / 2 - UiResources.baseFont.stringWidth(playerNames[finishOrder[i]]), i * k + m + (j - 7) / 2);

        // The winner's row shows total race time; other rows show the gap to the winner.
        if (i == 0) {
          int i1 = carSet.getCar(finishOrder[i]).getRaceTime();
          UiResources.baseFont.drawClock(paramGraphics, i1, n + paramGraphics.getClipWidth() - 10 - (j - 7) / 2 - UiResources.baseFont.clockWidth(i1), i * k + m + j + (j - 7) / 2);
        }
        else {
          drawTimeRow(paramGraphics, i, n, 10, j, k, m, 0);
        }
      } else {
        Graphics localGraphics2 = carPreviewBuffer.getGraphics();
        localGraphics2.drawImage(carPreview, 0, 0, 20);
        UiResources.numberFont.drawNumber(localGraphics2, i + 1, n + j - 6, (j * 2 - UiResources.numberFont.currentRowHeight()) / 2 + 1);
        UiResources.baseFont.drawString(localGraphics2, playerNames[finishOrder[i]], localGraphics2.getClipWidth() - (j - 7) / 2 - 
          UiResources.baseFont.stringWidth(playerNames[finishOrder[i]]), (j - 7) / 2);

        if (i == 0) {
          int i2 = carSet.getCar(finishOrder[i]).getRaceTime();
          UiResources.baseFont.drawClock(localGraphics2, i2, n + localGraphics2.getClipWidth() - (j - 7) / 2 - UiResources.baseFont.clockWidth(i2), j + (j - 7) / 2);
        }
        else
        {
          drawTimeRow(localGraphics2, i, n, 0, j, 0, 0, 0);
        }

        // Transform 5 turns the row sideways; its x position steps across the screen by the row
        // index.
        paramGraphics.drawRegion(carPreviewBuffer, 0, 0, carPreviewBuffer.getWidth(), carPreviewBuffer.getHeight(), 5, paramGraphics.getClipWidth() - (m + k * i) - carPreviewBuffer.getHeight(), (paramGraphics.getClipHeight() - carPreviewBuffer.getWidth()) / 2, 20);
      }
    }
  }

  /**
   * The panel is 228 wide and 19 pixels taller than the image, at least 120, centred with a
   * 2-pixel shadow; it shows track length, opponent count, environment and AI level, each value
   * aligned after the width of the first label.
   */
  public void drawResultPanel(Graphics paramGraphics, Image paramImage)
  {
    int i = 14 + paramImage.getHeight() + 5;
    if (i < 120) {
      i = 120;
    }
    int j = (paramGraphics.getClipWidth() - 228) / 2;
    int k = (paramGraphics.getClipHeight() - i) / 2;

    paramGraphics.setColor(0);
    paramGraphics.fillRect(j + 2, k + 2, 228, i);

    paramGraphics.setColor(14540253);
    paramGraphics.fillRect(j, k, 228, i);

    paramGraphics.setColor(4473924);
    paramGraphics.fillRect(j, k, 228, 20);

    k += 3;

    byte[] arrayOfByte = UiResources.getKeyGlyph(titleTextId);
    UiResources.compactLightFont2.drawBytes(paramGraphics, arrayOfByte, j + 228 - UiResources.compactFont2.textWidth(arrayOfByte) - 5, k - 1);
    paramGraphics.drawImage(paramImage, j + 228 - paramImage.getWidth() - 3 - 5, k + 25, 20);

    k += 21;
    arrayOfByte = UiResources.getKeyGlyph(91);
    int m = UiResources.compactFont2.textWidth(arrayOfByte);
    int n = UiResources.compactFont2.numberWidth(trackLength) + 1;
    UiResources.compactFont2.drawBytes(paramGraphics, arrayOfByte, j + 8, k);
    UiResources.compactFont2.drawNumber(paramGraphics, trackLength, j + 8 + m + 5, k);
    UiResources.compactFont2.drawBytes(paramGraphics, UiResources.getKeyGlyph(59), j + 8 + m + n + 5, k);

    k += UiResources.compactFont2.currentRowHeight() + 5;
    arrayOfByte = UiResources.getKeyGlyph(60);
    UiResources.compactFont2.drawBytes(paramGraphics, arrayOfByte, j + 8, k);
    UiResources.compactFont2.drawNumber(paramGraphics, opponentCount, j + 8 + m + 5, k);

    k += UiResources.compactFont2.currentRowHeight() + 5;
    arrayOfByte = UiResources.getKeyGlyph(165);
    UiResources.compactFont2.drawBytes(paramGraphics, arrayOfByte, j + 8, k);
    // The environment and AI-level texts are glyph ids offset by the stored index.
    UiResources.compactFont2.drawBytes(paramGraphics, UiResources.getKeyGlyph(76 + environment), j + 8 + m + 5, k);

    k += UiResources.compactFont2.currentRowHeight() + 5;
    arrayOfByte = UiResources.getKeyGlyph(138);
    UiResources.compactFont2.drawBytes(paramGraphics, arrayOfByte, j + 8, k);
    UiResources.compactFont2.drawBytes(paramGraphics, UiResources.getKeyGlyph(133 + aiLevel), j + 8 + m + 5, k);
  }

  protected void drawBackdrop(Graphics paramGraphics)
  {
    if (GameSettings.getActiveRotationIndex() == 0) {
      paramGraphics.getClipHeight();
    }
  }

  /**
   * Gives 55 up to state 21, 62 for states 22 to 24, and 63 above 24.
   */
  public int getStatusTextId()
  {
    if (state <= 21)
      return 55;
    if (state > 24) {
      return 63;
    }
    return 62;
  }

  /**
   * Racing states draw the scene first; the paused state stops there, racing adds the HUD, and the
   * other states draw the backdrop or the standings plus a status strip.
   */
  public void render(Graphics paramGraphics)
  {
    if (state >= 24)
      carSet.render(paramGraphics);
    if (state == 25)
      return;
    if (state == 24) {
      drawRaceHud(paramGraphics);
      return;
    }

    if ((state != 21) && (state != 22)) {
      if (state == 27)
        drawStandings(paramGraphics);
    }
    else {
      drawBackdrop(paramGraphics);
    }

    byte[] arrayOfByte = UiResources.getKeyGlyph(getStatusTextId());
    // Rotation 0 paints the strip directly at the bottom; other rotations paint it into
    // frameBuffer and blit it with transform 5 at the origin.
    if (GameSettings.getRotationIndex() == 0) {
      UiResources.drawGradient(paramGraphics, 0, paramGraphics.getClipHeight() - UiResources.font2.currentRowHeight() - 
        hudMargin, paramGraphics.getClipWidth(), UiResources.font2.currentRowHeight() + hudMargin, 5592405, 10066329, true);

      paramGraphics.setColor(10066329);
      paramGraphics.drawLine(0, paramGraphics.getClipHeight() - UiResources.font2.currentRowHeight() - hudMargin, paramGraphics.getClipWidth(), paramGraphics.getClipHeight() - UiResources.font2.currentRowHeight() - hudMargin);

      // The progress bar appears only in the loading and zoom states.
      if ((hintsEnabled) && ((state == 21) || (state == 22) || (state == 23))) {
        if (hintBar == null)
          hintBar = new GaugeBar(null, -1);
        hintBar.setPipCount(actionCount);
        hintBar.paint(paramGraphics, 0, paramGraphics.getClipHeight() - UiResources.font2.currentRowHeight() - hudMargin);
      }
      // When a rate prompt is due, the status text moves to the top and glyph 48 takes the
      // bottom-right corner.
      if (GameSettings.isRatePromptDue()) {
        UiResources.font2.drawBytes(paramGraphics, arrayOfByte, paramGraphics.getClipWidth() - UiResources.font2.textWidth(arrayOfByte) - 5, hudMargin / 2);
      }
      else {
        UiResources.font2.drawBytes(paramGraphics, arrayOfByte, paramGraphics.getClipWidth() - UiResources.font2.textWidth(arrayOfByte) - 5, paramGraphics.getClipHeight() - UiResources.font2.currentRowHeight() - hudMargin / 2);
      }
      if (state >= 26)
        if (GameSettings.isRatePromptDue()) {
          arrayOfByte = UiResources.getKeyGlyph(48);
          UiResources.font2.drawBytes(paramGraphics, arrayOfByte, paramGraphics.getClipWidth() - UiResources.font2.textWidth(arrayOfByte) - 5, paramGraphics.getClipHeight() - UiResources.font2.currentRowHeight() - hudMargin / 2);
        }
        else {
          UiResources.font2.drawBytes(paramGraphics, UiResources.getKeyGlyph(48), 5, paramGraphics.getClipHeight() - UiResources.font2.currentRowHeight() - hudMargin / 2);
        }
    }
    else
    {
      if (frameBuffer == null) {
        frameBuffer = Image.createImage(paramGraphics.getClipHeight(), hudMargin + UiResources.font2.currentRowHeight());
      }

      Graphics localGraphics = frameBuffer.getGraphics();
      UiResources.drawGradient(localGraphics, 0, 0, localGraphics.getClipWidth(), UiResources.font2.currentRowHeight() + hudMargin, 5592405, 10066329, true);

      localGraphics.setColor(10066329);
      localGraphics.drawLine(0, hudMargin + UiResources.font2.currentRowHeight(), localGraphics.getClipWidth(), hudMargin + UiResources.font2.currentRowHeight());

      if ((hintsEnabled) && ((state == 21) || (state == 22) || (state == 23))) {
        if (hintBar == null)
          hintBar = new GaugeBar(null, -1);
        hintBar.setPipCount(actionCount);
        hintBar.paint(localGraphics, 0, 1);
      }
      UiResources.font2.drawBytes(localGraphics, arrayOfByte, localGraphics.getClipWidth() - UiResources.font2.textWidth(arrayOfByte) - 5, hudMargin / 2);
      if (state >= 26) {
        UiResources.font2.drawBytes(localGraphics, UiResources.getKeyGlyph(48), 5, hudMargin / 2);
      }

      paramGraphics.drawRegion(frameBuffer, 0, 0, frameBuffer.getWidth(), frameBuffer.getHeight(), 5, 0, 0, 20);
    }
  }

  /**
   * Right-aligns the gap from the winner's time, for example 62000 - 60000 = 2000, in the lower
   * half of the row; the arguments are row, slide offset, right inset, row height, row stride and
   * top margin.
   */
  protected void drawTimeRow(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int paramInt7)
  {
    int i = carSet.getCar(finishOrder[paramInt1]).getRaceTime() - carSet.getCar(
      finishOrder[0]).getRaceTime();

    int j = paramInt2 + paramGraphics.getClipWidth() - paramInt3 - (paramInt4 - 7) / 2 - UiResources.baseFont.signedClockWidth(i);
    UiResources.baseFont.drawSignedClock(paramGraphics, i, j, paramInt1 * paramInt5 + paramInt6 + paramInt4 + (paramInt4 - 7) / 2);
  }

  /**
   * Standings start fully offset and slide in through update.
   */
  public final void enterResults() {
    state = 27;
    slideOffset = UiResources.offsetX;
  }

  /**
   * Puts the racer in the next place by a swap: with [0,1,2,3] and racer 2 finishing first, slot 2
   * takes 0, giving [2,1,0,3].
   */
  public final void recordFinish(int paramInt)
  {
    for (int i = finishedCount + 1; i < racerCount; i++) {
      if (finishOrder[i] == paramInt)
        finishOrder[i] = finishOrder[finishedCount];
    }
    finishOrder[finishedCount] = paramInt;
    finishedCount += 1;
  }

  /**
   * Racing: two mapped codes pause and the rest go to carSet. State 22: any command starts the
   * zoom. Results: one code retries, and the others step 26→27 and then end the race.
   */
  public void onCommand(int paramInt)
  {
    if (state == 24) {
      if ((UiResources.mapKeyCode(paramInt) == -6) || (UiResources.mapKeyCode(paramInt) == -7)) {
        state = 25;
        owner.openPauseMenu();
      } else {
        carSet.onCommand(paramInt);
      }
    } else if (state == 22) {
      state = 23;
    } else if ((state == 26) || (state == 27)) {
      if (UiResources.mapKeyCode(paramInt) == -6)
      {
        int i = 0;
        int j = 0;
        while (j < racerCount) {
          if (finishOrder[j] == 0) {
            i = j;

            break;
          }
          j++;
        }
        // The player's place decides the next start: with 4 racers, winning (i=0) gives slot 3 and
        // finishing last gives slot 0.
        pendingPenalty = racerCount - i - 1;
        owner.retryRace();
      }
      else if ((UiResources.mapKeyCode(paramInt) == -7) || (UiResources.mapKeyCode(paramInt) == -5)) {
        if (state == 26) {
          state = 27;
        } else if (state == 27)
          owner.endRace();
      }
    }
  }

  public final void onKey(int paramInt)
  {
    if (state == 24)
      carSet.onKey(paramInt);
  }

  /**
   * One slot per checkpoint per lap; 6 checkpoints over 1 lap give 6 slots, all starting at -1.
   */
  public void initSplits() {
    aiSplits = new int[track.getExitDataLength() * lapCount];
    playerSplits = new int[track.getExitDataLength() * lapCount];
    int i = 0;
    while (i < track.getExitDataLength() * lapCount) {
      aiSplits[i] = -1;
      playerSplits[i] = -1;
      i++;
    }
  }

  /**
   * Opens the level only to compute trackLength before the heavier loads.
   */
  protected void loadLevel() {
    readTrackLength(ResourceArchive.open(new StringBuffer()

      .append("/levels/").append(levelName).toString()));
  }

  protected void loadAssets() {
    track = new TileMap(GameServices.renderer,
      ResourceArchive.open(new StringBuffer()
      .append("/levels/").append(levelName).toString()), reversedTrack);
  }

  /**
   * Custom cars load their own file, for example index 52 opens /cars/3.car, and switch on hard
   * mode.
   */
  protected void loadCars()
  {
    if (selectedCarIndex >= 50) {
      int i = selectedCarIndex - 49;
      Vehicle.hardMode = true;
      carSet = new RaceScreen(owner, this, 
        ResourceArchive.open(new StringBuffer().append("/cars/").append(i).append(".car").toString()));
    }
    else {
      carSet = new RaceScreen(owner, this);
    }
  }

  /**
   * Header bytes give width then height; each cell has a flag byte, bit 0 adds a tile-id byte, and
   * bits 1 to 6 each add two bytes that are skipped. Cells are read in row-major order.
   */
  public static void readTrackLength(InputStream paramInputStream)
  {
    try
    {
      int i = StreamReader.readUnsignedByte(paramInputStream);
      int j = StreamReader.readUnsignedByte(paramInputStream);

      trackLength = 0;

      for (int k = 1; k < j + 1; k++) {
        for (int m = 1; m < i + 1; m++) {
          int n = (byte)StreamReader.readUnsignedByte(paramInputStream);
          if ((n & bitMask(0)) != 0) {
            int i1 = StreamReader.readUnsignedByte(paramInputStream);

            if (i1 > 0) {
              trackLength += 10;
              if (i1 == 15) {
                trackLength += 10;
              }
            }
          }
          for (int i2 = 1; i2 <= 6; i2++) {
            if ((n & bitMask(i2)) != 0) {
              StreamReader.readUnsignedByte(paramInputStream);

              StreamReader.readUnsignedByte(paramInputStream);
            }
          }
        }

      }

      paramInputStream.close();
    } catch (IOException localIOException) {
    }
  }

  /**
   * Returns 1 for inputs of 1 or less; 40 gives 64.
   */
  private static int nextPowerOfTwo(int paramInt) {
    int i = 1;
    while (i < paramInt) {
      i <<= 1;
    }
    return i;
  }

  /**
   * Same as 1 << paramInt; bitMask(3) is 8.
   */
  public static int bitMask(int paramInt) {
    int i = 1;
    for (int j = 0; j < paramInt; j++)
      i <<= 1;
    return i;
  }

  public static Image loadTileImage(String paramString1, String paramString2, boolean paramBoolean) {
    InputStream localInputStream = ResourceArchive.open(paramString1);

    return decodeTileImage(localInputStream, paramString2, paramBoolean);
  }

  /**
   * Tile size is the sheet width / 8; the image holds the grid plus a one-tile border, rounded up
   * to a power of two when textured and capped at 128. For example, 10 cells at tile size 8 give
   * 96, or 128 when textured.
   */
  public static Image decodeTileImage(InputStream paramInputStream, String paramString, boolean paramBoolean)
  {
    try
    {
      int i = StreamReader.readUnsignedByte(paramInputStream);
      int j = StreamReader.readUnsignedByte(paramInputStream);

      Image localImage1 = Image.createImage(ResourceArchive.open(paramString));

      // Rotated copies of the sheet let drawTile draw any tile in any of four orientations.
      Image[] arrayOfImage = { localImage1, 
        UiResources.rotateImage(localImage1, 90), 
        UiResources.rotateImage(localImage1, 180), 
        UiResources.rotateImage(localImage1, 270) };

      int k = arrayOfImage[0].getWidth() / 8;
      int m = paramBoolean ? nextPowerOfTwo((i + 2) * k) : (i + 2) * k;
      int n = paramBoolean ? nextPowerOfTwo((j + 2) * k) : (j + 2) * k;

      if (m > 128)
        m = 128;
      if (n > 128) {
        n = 128;
      }

      Image localImage2 = Image.createImage(m, n);
      Graphics localGraphics = localImage2.getGraphics();
      Random localRandom = new Random();

      // Untextured previews get a framed gradient; textured ones are filled with tile 0 in random
      // orientations.
      if (!paramBoolean)
      {
        localGraphics.setColor(15395562);
        localGraphics.drawRect(0, 0, m - 1, n - 1);
        localGraphics.setColor(8947848);
        localGraphics.drawRect(1, 1, m - 2, n - 2);
        UiResources.drawGradient(localGraphics, 1, 1, m - 3, n - 2, 13421772, 10066329, true);
      }
      else {
        int row = 0;
        while (row * k < n) {
          int col = 0;
          while (col * k < m) {
            drawTile(arrayOfImage, localGraphics, col, row, 
              0, localRandom.nextInt(4), k, 0, 0);
            col++;
          }
          row++;
        }
      }

      // Offsets centre the grid when rounding or the cap changes the image size.
      int i1 = (m - (i + 2) * k) / 2;
      int i2 = (n - (j + 2) * k) / 2;
      trackLength = 0;
      for (int i3 = 1; i3 < j + 1; i3++)
        for (int i4 = 1; i4 < i + 1; i4++) {
          // The byte cast sign-extends, but only the low seven bits are tested.
          int i5 = (byte)StreamReader.readUnsignedByte(paramInputStream);
          if ((i5 & bitMask(0)) != 0) {
            int i6 = StreamReader.readUnsignedByte(paramInputStream);

            // Read order: tile id, then orientation byte.
            drawTile(arrayOfImage, localGraphics, i4, i3, i6, 
              StreamReader.readUnsignedByte(paramInputStream), k, i1, i2);

            if (i6 > 0) {
              trackLength += 10;
              if (i6 == 15) {
                trackLength += 10;
              }
            }
          }
          for (int i6 = 1; i6 <= 6; i6++) {
            if ((i5 & bitMask(i6)) != 0) {
              StreamReader.readUnsignedByte(paramInputStream);

              StreamReader.readUnsignedByte(paramInputStream);
            }
          }
        }
      paramInputStream.close();
      arrayOfImage[0] = null;
      arrayOfImage[1] = null;
      arrayOfImage[2] = null;
      arrayOfImage[3] = null;
      if (!GameSettings.gameOver) {
        System.gc();
      }

      return localImage2;
    } catch (IOException localIOException) {
      localIOException.printStackTrace();
    }return null;
  }

  /**
   * Clips to one cell and draws the whole sheet shifted so that tile t (column t%8, row t/8) lands
   * in the clip; rotations 1 and 3 swap cell coordinates using the canvas size in cells, and the
   * full clip is restored afterwards.
   */
  private static void drawTile(Image[] paramArrayOfImage, Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int paramInt7)
  {
    int i = paramGraphics.getClipWidth();
    int j = paramGraphics.getClipHeight();

    int k = (paramInt4 + GameSettings.getActiveRotationIndex()) % 4;

    if (GameSettings.getActiveRotationIndex() == 1) {
      int m = paramInt2;
      paramInt2 = paramInt1;
      paramInt1 = i / paramInt5 - m - 1;
    } else if (GameSettings.getActiveRotationIndex() == 3) {
      int m = paramInt2;
      paramInt2 = j / paramInt5 - paramInt1 - 1;
      paramInt1 = m;
    }

    paramGraphics.setClip(paramInt6 + paramInt1 * paramInt5, paramInt7 + paramInt2 * paramInt5, paramInt5, paramInt5);
    if (k == 0)
      paramGraphics.drawImage(paramArrayOfImage[k], paramInt6 + paramInt1 * paramInt5 - paramInt5 * (paramInt3 % 8), paramInt7 + paramInt2 * paramInt5 - paramInt5 * (paramInt3 / 8), 20);
    else if (k == 1)
      paramGraphics.drawImage(paramArrayOfImage[k], paramInt6 + paramInt1 * paramInt5 - paramInt5 * (7 - paramInt3 / 8), paramInt7 + paramInt2 * paramInt5 - paramInt5 * (paramInt3 % 8), 20);
    else if (k == 2)
      paramGraphics.drawImage(paramArrayOfImage[k], paramInt6 + paramInt1 * paramInt5 - paramInt5 * (7 - paramInt3 % 8), paramInt7 + paramInt2 * paramInt5 - paramInt5 * (7 - paramInt3 / 8), 20);
    else if (k == 3)
      paramGraphics.drawImage(paramArrayOfImage[k], paramInt6 + paramInt1 * paramInt5 - paramInt5 * (paramInt3 / 8), paramInt7 + paramInt2 * paramInt5 - paramInt5 * (7 - paramInt3 % 8), 20);
    paramGraphics.setClip(0, 0, i, j);
  }

  /**
   * Won means the player holds first place in finishOrder.
   */
  public boolean hasWon() {
    if (finishOrder[0] == 0) {
      return true;
    }
    return false;
  }

  /**
   * cameraScale is 5880/offsetY, so with 320 the zoom phase ends once the zoom passes 36.75,
   * starting from 2.75.
   */
  protected void loadAssetsSky() {
    try {
      models = new QuadSprite[2];
      if (MainCanvas.deluxeActive)
        models[0] = new QuadSprite("/tex/md2.jpg");
      else {
        models[0] = new QuadSprite("/tex/md.jpg");
      }
      transform = new Transform();
      background = new Background();
      background.setColor(0);
      cameraScale = (5880.0F / UiResources.offsetY);
      cameraZoom = 2.75F;
    }
    catch (IOException localIOException) {
    }
  }

  public int getPlayerRaceTime() {
    return carSet.getCar(0).getRaceTime();
  }

  public int getResultTime()
  {
    return 0;
  }

  /**
   * Keeps a positive record unless the player's time is positive and lower; record 60000 with
   * player 58000 gives 58000, and record 0 gives the player's time.
   */
  public int newRaceRecord(int paramInt)
  {
    if ((paramInt > 0) && ((getPlayerRaceTime() <= 0) || (getPlayerRaceTime() >= paramInt)))
      return paramInt;
    return getPlayerRaceTime();
  }

  public int newLapRecord(int paramInt)
  {
    return 0;
  }

  /**
   * Outside racing, every soft-key check reports true; while racing, carSet decides.
   */
  public final boolean checkSoftKeys(int paramInt1, int paramInt2) {
    if (state >= 26)
      touched = true;
    if (state != 24) {
      return true;
    }
    if (carSet != null) {
      return carSet.checkSoftKeys(paramInt1, paramInt2);
    }
    return false;
  }

  public final void onPointerPressed(int paramInt1, int paramInt2) {
    if (state != 24) {
      return;
    }
    if (carSet != null) {
      carSet.onPointerPressed(paramInt1, paramInt2);
    }
  }

  /**
   * In state 22 a tap acts as a command and starts the zoom; on results, corner zones 100 by 150
   * pixels send -202 or -203; while racing, a 70-pixel corner sends -202; releases not consumed by
   * these checks go to carSet.
   */
  public final void onPointerReleased(int paramInt1, int paramInt2) {
    if (state == 22) {
      onCommand(-203);
      return;
    }
    if ((state >= 26) && (touched)) {
      if (GameSettings.getRotationIndex() == 0) {
        if ((paramInt1 < 100) && (paramInt2 > UiResources.offsetY - 150)) {
          onCommand(-202);
        }
        if ((paramInt1 > UiResources.offsetX - 100) && (paramInt2 > UiResources.offsetY - 150))
          onCommand(-203);
      }
      else {
        if ((paramInt2 < 100) && (paramInt1 < 150)) {
          onCommand(-202);
        }
        if ((paramInt2 > UiResources.offsetY - 100) && (paramInt1 < 150))
          onCommand(-203);
      }
      return;
    }if (state == 24) {
      if (GameSettings.getActiveRotationIndex() == 0) {
        if ((paramInt1 > UiResources.offsetX - 70) && (paramInt2 < 70)) {
          onCommand(-202);
          return;
        }
      }
      else if ((paramInt1 > UiResources.offsetX - 70) && (paramInt2 > UiResources.offsetY - 70)) {
        onCommand(-202);
        return;
      }
    }
    else if (super.checkSoftKeys(paramInt1, paramInt2)) {
      return;
    }if (carSet != null)
      carSet.onPointerReleased(paramInt1, paramInt2);
  }
}
