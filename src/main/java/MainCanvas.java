/*
 * Runs the game's main loop on a MIDP GameCanvas. A thread started by startGame updates the frame
 * timer, ticks the active screen and the SceneView overlay, then renders and flushes unless a
 * screen switch set skipRender. activeScreen is the one field that both the loop and the key and
 * pointer callbacks dispatch to. Transitions between the menu, campaign map, deluxe map and race
 * screens set it to null, dispose the old menu, run the GC and build new objects before assigning
 * it again. An odd rotation index outside a race draws into a swapped-size image that is blitted
 * back rotated, and pointer coordinates are rotated to match.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;

public final class MainCanvas extends GameCanvas
        implements Runnable {

    /**
     * The loop in run() continues while this is true; stop() clears it, after which run() falls
     * through to KORa.die().
     */
    private boolean                running         = false;
    /**
     * Created in startGame; setViewport and renderFrame both use it, so neither may run before
     * startGame.
     */
    private Renderer3D             scene           = null;
    private FrameTimer             timer           = null;
    /**
     * The race-side screen, rebuilt by each start*Race method; renderFrame and the pointer
     * handlers treat it specially because it is never drawn through the rotated image.
     */
    private RaceScreen2             gameScreen      = null;
    /**
     * Built alternately as GameScreen (initMenu, endRace, switchToMenu, resetMenuScreen) and
     * MainMenu (race starts, recreateMenu), while callers cast it to either type, so each cast
     * holds only for the path that last rebuilt it.
     */
    private GameObject             menuScreen      = null;
    /**
     * The screen that receives updates, rendering and input; it is set to null during switches so
     * the loop and the handlers skip screen work until the new screen is ready.
     */
    private GameObject             activeScreen    = null;
    private Thread                 gameThread      = null;
    /**
     * Set during screen switches so the loop skips drawing on its current pass; run() clears it
     * after every pass.
     */
    private boolean                skipRender      = false;
    /**
     * Back buffer from getGraphics(); renderFrame temporarily points it at the rotated image's
     * Graphics and restores it at the end.
     */
    private Graphics               graphics        = null;
    private LevelMapScreen         campaignScreen  = null;
    /**
     * True while retryRace or restartBluetoothRace restarts a race, so endRace and the start
     * methods keep the existing menu and map resources instead of unloading and rebuilding them.
     */
    private boolean                reloading       = false;
    /**
     * Kind of the current race: 0 from startCampaignRace, 1 from startBluetoothRace, 2 from
     * startQuickRace, 3 from startTourRace; endRace and retryRace branch on it.
     */
    private int                    pendingAction   = 0;
    private boolean                leavingRace  = false;
    /**
     * Written from outside this class and read by the render thread, so it is volatile; any value
     * above zero makes renderFrame draw the progress box.
     */
    public static volatile int     loadingProgress = 0;
    /**
     * While true, keyPressed drops all keys so input cannot reach screens that a race transition
     * is tearing down.
     */
    private boolean                switching       = false;
    /**
     * Set once the tutorial panels are queued; the loop then calls startCampaignRace on each tick
     * until SceneView's queue drains.
     */
    private boolean                startAfterTutorial  = false;
    /**
     * While true, screen updates and screen rendering are suppressed and keys go to the SMS
     * confirm handling in keyPressed.
     */
    private boolean                awaitingSms     = false;
    /**
     * One-shot flag: the loop pushes a panel and clears it on the next tick. renderFrame shows the
     * SMS button bar only after it has been cleared.
     */
    private boolean                smsConfirmed    = false;
    /**
     * Chooses panel 0x45 over 0x43 in the loop, and makes a confirm in keyPressed run the account
     * check instead of sending an SMS.
     */
    private boolean                smsDeclined     = false;
    private String                 smsText         = null;
    private String                 smsAddress      = null;
    private String                 smsCode         = null;
    /**
     * Sized height by width of the real clip, so a 240x320 screen gets a 320x240 image; it is
     * recreated when its width no longer equals the clip height.
     */
    private Image                  rotatedImage    = null;
    private LevelScreen            deluxeScreen    = null;
    /**
     * True from showDeluxe until closeDeluxe; endRace and getCurrentCampaign use it to pick the
     * deluxe map over the campaign map.
     */
    public static boolean          deluxeActive    = false;
    /**
     * Set by openPauseMenu and not cleared anywhere in this class; from then on, in race state 25
     * with a non-zero rotation, the 3D pass draws into offscreenImage.
     */
    private boolean useOffscreen = false;

    /**
     * Passing false to GameCanvas keeps the standard key events, so keyPressed and keyReleased are
     * delivered.
     */
    public MainCanvas() {
        super(false);
    }

    public final Renderer3D getScene() {
        return scene;
    }

    public final Graphics getBackBuffer() {
        return graphics;
    }
    /**
     * Created once at the clip size on first use and never resized afterwards.
     */
    private Image offscreenImage = null;

    /**
     * Draws one frame in a fixed order: overlay 2D, the 3D pass between beginFrame and endFrame,
     * the rotated race blit, 2D screens and panels, the loading box, the SMS button bar, and
     * finally the rotated blit back to the real screen.
     */
    private void renderFrame() {
        Graphics screen = graphics;
        graphics.setClip(0, 0, getWidth(), getHeight());
        // Outside a race, an odd rotation index sends all drawing into a landscape-sized image.
        // The original Graphics stays in screen for the final blit.
        if (GameSettings.getRotationIndex() % 2 == 1
                && activeScreen != gameScreen) {
            // For a 240x320 clip the image is created 320 wide and 240 high; on the next frame its
            // width 320 equals the clip height, so it is reused.
            if (rotatedImage == null
                    || rotatedImage.getWidth() != graphics.getClipHeight()) {
                rotatedImage = Image.createImage(graphics.getClipHeight(),
                        graphics.getClipWidth());
            }
            graphics = rotatedImage.getGraphics();
        }
        // offsetX and offsetY hold the logical drawing size. After switching to the rotated image
        // the clip reads 320x240, so they become 320 and 240 and the projection is recomputed only
        // on such a change.
        if (graphics.getClipHeight() != UiResources.offsetY || graphics.getClipWidth() != UiResources.offsetX) {
            UiResources.offsetY = graphics.getClipHeight();
            UiResources.offsetX = graphics.getClipWidth();
            setViewport(UiResources.offsetX, UiResources.offsetY);
        }
        // The overlay is drawn before the 3D pass, so that pass draws on top of it.
        if (activeScreen != null && (!SceneView.isActive() || !SceneView.isEnabled()) && !awaitingSms) {
            activeScreen.renderOverlay(graphics);
        }
        // In race state 25 with a non-zero rotation and no offscreen buffer, the whole 3D pass is
        // skipped.
        if (RaceScreen2.state != 25 || useOffscreen || GameSettings.getRotationIndex() == 0) {
            try {
                // Renders the race into the offscreen image so it can be rotated onto the back
                // buffer afterwards.
                if (RaceScreen2.state == 25 && useOffscreen && GameSettings.getRotationIndex() != 0) {
                    if (offscreenImage == null) {
                        offscreenImage = Image.createImage(graphics.getClipWidth(), graphics.getClipHeight());
                    }
                    scene.beginFrame(offscreenImage.getGraphics());
                } else {
                    scene.beginFrame(graphics);
                }
                // State 25 with rotation renders the race's 3D even when another screen is active,
                // such as the pause menu opened by openPauseMenu.
                if (RaceScreen2.state == 25 && GameSettings.getRotationIndex() != 0) {
                    gameScreen.render3D();
                } else if (activeScreen != null && activeScreen == gameScreen) {
                    activeScreen.render3D();
                } else {
                    if (activeScreen != null && (!SceneView.isActive() || !SceneView.isEnabled())) {
                        activeScreen.render3D();
                    }
                    // While a SceneView panel is active, the screen's 3D pass is skipped and only
                    // SceneView's scene is flushed.
                    if (SceneView.isActive()) {
                        SceneView.flushScene();
                    }
                }
            } catch (Exception ex) {
                logException(ex);
            } finally {
                // In finally, so the 3D target bound by beginFrame is released even when a
                // screen's render3D throws.
                scene.endFrame();
            }
        }
        // Transform 6 is Sprite.TRANS_ROT270, which turns the offscreen race image a quarter turn
        // onto the back buffer.
        if (RaceScreen2.state == 25 && GameSettings.getRotationIndex() != 0) {
            graphics.drawRegion(offscreenImage, 0, 0, offscreenImage.getWidth(), offscreenImage.getHeight(), 6, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        // During a race only the race screen's 2D layer is drawn; SceneView panels and the loading
        // box are left out.
        if (activeScreen != null && activeScreen == gameScreen  && !awaitingSms) {
            activeScreen.render(graphics);
        } else {
            // An inactive but visible SceneView is painted under the screen, and an active one
            // above it.
            if (!SceneView.isActive() && SceneView.isVisible()) {
                SceneView.paint(graphics);
            }
            if (activeScreen != null && (!SceneView.isActive() || !SceneView.isEnabled()) && !awaitingSms) {
                activeScreen.render(graphics);
            }
            if (SceneView.isActive()) {
                SceneView.paint(graphics);
            }
            // The box is centred: with a 240x320 clip it spans x 70 to 170 and y 153 to 163. The
            // glyph index is offset by loadingProgress, so progress 3 draws glyph 185.
            if (loadingProgress > 0) {
                graphics.setColor(0x777777);
                graphics.fillRect(graphics.getClipWidth() / 2 - 50, graphics.getClipHeight() / 2 - 7, 100, 10);
                graphics.setColor(0x555555);
                graphics.drawRect(graphics.getClipWidth() / 2 - 50, graphics.getClipHeight() / 2 - 7, 100, 10);
                byte[] bs = UiResources.getKeyGlyph(182 + loadingProgress);
                UiResources.baseFont.drawBytes(graphics, bs, (graphics.getClipWidth() - UiResources.baseFont.textWidth(bs)) / 2, graphics.getClipHeight() / 2 - 5);
            }
        }
        // The two-slot bar sits 28 pixels above the bottom of the logical screen; pointerReleased
        // maps taps in its corners to the same key codes.
        if (awaitingSms && !smsConfirmed) {
            ButtonBar.getInstance().setLeftSlot(ButtonBar.leftButton, -6);
            ButtonBar.getInstance().setRightSlot(ButtonBar.centerButton, -7);
            ButtonBar.paintBar(graphics, 0, UiResources.offsetY - 28);
        }
        // Transform 5 is Sprite.TRANS_ROT90, which turns the landscape image back onto the
        // portrait screen; any exception from the blit is ignored.
        if (GameSettings.getRotationIndex() % 2 == 1 && activeScreen != gameScreen) {
            try {
                screen.drawRegion(rotatedImage, 0, 0, rotatedImage.getWidth(), rotatedImage.getHeight(), 5, 0, 0, Graphics.TOP | Graphics.LEFT);
            } catch (Exception ex) {
            }
        }
        // Restores the real back buffer so getBackBuffer and the next frame start from it.
        graphics = screen;
    }
    /**
     * Draws and flushes on the calling thread through the instance held in KORa.m_pCanvas;
     * transitions call it to show a frame while the loop is busy or skipping rendering.
     */
    public static void renderAndFlush() {
        KORa.m_pCanvas.renderFrame();
        KORa.m_pCanvas.flushGraphics();
    }

    /**
     * Game loop body: timer, a one-shot SMS panel, the screen tick, SceneView, then drawing.
     * InterruptedException from the sleep is logged and the loop continues.
     */
    public final void run() {
        while (running) {
            try {
                timer.update();
                // Consumes smsConfirmed once, only when no panel is already active, so each flag
                // set shows exactly one panel.
                if (smsConfirmed && !SceneView.isActive()) {
                    SceneView.setVisible(true);
                    if (!smsDeclined) {
                        SceneView.pushPanelWithKind(0x43);
                    } else {
                        SceneView.pushPanel(0x45);
                    }
                    SceneView.dismissTop(false);
                    smsConfirmed = false;
                }
                // Converts the average frame time to seconds; an average of 40 ms gives dt 0.04.
                float dt = timer.averageMillis / 1000f;
                tick:
                {
                    // Copied into a local so a switch that nulls activeScreen from another thread
                    // cannot change the screen in the middle of this tick.
                    GameObject screen = activeScreen;
                    if (screen != null && !SceneView.isActive() && !awaitingSms) {
                        // dt above 1 means the average frame took over a second, for example 1200
                        // ms gives 1.2.
                        if (screen == gameScreen && RaceScreen2.getState() == 24 && dt > 1) {
                            // a long stall during the race opens the menu and skips the rest of this tick
                            pauseIfRacing();
                            break tick;
                        } else {
                            screen.update(dt);
                            // Cleared after each update so a key the screen handled this tick is
                            // not handled again.
                            screen.clearHandledKey();
                        }
                    }
                    SceneView.update(dt);
                    // Retries the race start on every tick; startCampaignRace returns early until
                    // the tutorial panel queue is empty.
                    if (startAfterTutorial) {
                        startCampaignRace();
                    }
                }
                if (!skipRender) {
                    renderFrame();
                    flushGraphics();
                }
                // Reset after every pass, so a switch suppresses at most the current frame.
                skipRender = false;
                // The short sleep and yield give the event thread time to run key and pointer
                // callbacks between frames.
                Thread.sleep(1L);
                Thread.yield();
            } catch (InterruptedException e) {
                logException(e);
            }
        }
        running = false;
        KORa.die();
    }

    /**
     * Prints the message, the exception and its stack trace to standard output.
     */
    private static void logException(Exception e) {
        System.out.println(e.getMessage());
        System.out.println(e);
        e.printStackTrace();
    }

    /**
     * With an odd rotation outside a race, width and height are swapped, so a 240x320 screen is
     * reported as 320x240 to UiResources and the projection.
     */
    public final void sizeChanged(int width, int height) {
        if (GameSettings.getRotationIndex() % 2 == 1
                && activeScreen != gameScreen) {
            UiResources.setScreenSize(height, width);
            setViewport(height, width);
        } else {
            UiResources.setScreenSize(width, height);
            setViewport(width, height);
        }
    }

    /**
     * Every projection change goes through here, always with the same third argument of 90.
     */
    private void setViewport(int viewWidth, int viewHeight) {
        scene.updateProjection(viewWidth, viewHeight, 90.0F);
    }

    /**
     * The order matters: scene must exist and graphics must be fetched before sizeChanged calls
     * setViewport, and the thread starts last so run() sees every field set.
     */
    public final void startGame() {
        try {
            KORa.self.getAppProperty("Key");
        } catch (Exception e) {
        }
        running = true;
        UiResources.initialize(this);
        scene = new Renderer3D();
        // numTextureUnits is a standard M3G property that Graphics3D.getProperties reports as an
        // Integer.
        UiResources.textureUnits = (Integer) Graphics3D.getProperties().get("numTextureUnits");
        setFullScreenMode(true);
        graphics = getGraphics();
        timer = new FrameTimer();
        sizeChanged(graphics.getClipWidth(), graphics.getClipHeight());
        activeScreen = new SplashScreen(this);
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Picks the row of UiResources.smsInfo whose SMSC prefix matches the phone's SMS centre
     * number. Row 0 is the text shown, row 1 the address and row 2 the message body. Any other
     * prefix falls back to the store panel.
     */
    public final void startVerification() {
        int i = -1;
        if (System.getProperty("wireless.messaging.sms.smsc").startsWith("+420")) {
            i = 0;
        } else if (System.getProperty("wireless.messaging.sms.smsc").startsWith("+421")) {
            i = 1;
        } else if (System.getProperty("wireless.messaging.sms.smsc").startsWith("+48")) {
            i = 2;
        }
        if (i >= 0) {
            activeScreen = menuScreen;
            smsAddress = UiResources.smsInfo[i][1];
            smsText = UiResources.smsInfo[i][2];
            // Each random int is made non-negative and the three are concatenated in decimal, so
            // 12, 345 and 6 give the code "123456", which is appended to the message body.
            int j = KORa.rand.nextInt();
            int k = KORa.rand.nextInt();
            int l = KORa.rand.nextInt();
            if (j < 0) {
                j = -j;
            }
            if (k < 0) {
                k = -k;
            }
            if (l < 0) {
                l = -l;
            }
            smsCode = new StringBuffer().append(j).append("").append(k).append("").append(l).toString();
            smsText = new StringBuffer().append(smsText).append(" ").append(smsCode).toString();
            SceneView.showText(UiResources.smsInfo[i][0]);
            awaitingSms = true;
            // Setting both flags makes the loop push panel 0x43 on the next tick, after which keys
            // go to the SMS confirm path.
            smsConfirmed = true;
        } else {
            activeScreen = menuScreen;
            SceneView.setVisible(true);
            SceneView.pushPanelWithKind(0x42);
            ((GameScreen) menuScreen).showStoreLevelPanel();
        }
    }

    public final void resumeMenu() {
        SceneView.setVisible(false);
        ((GameScreen) menuScreen).showMainMenu();
    }

    /**
     * All three flags are set, so the next tick pushes panel 0x45, and a later confirm key runs
     * the account check rather than sending again.
     */
    public final void markSmsDone() {
        awaitingSms = true;
        smsConfirmed = true;
        smsDeclined = true;
    }

    /**
     * Sends a request of the byte 'o', the UTF text and the UTF SMSC number, compressed, to
     * GameSettings.reportUrl. A reply starting with "OK" carries a message, an SMS address, a body
     * and a code. An address longer than one character waits for the player's confirmation;
     * otherwise the menu resumes.
     */
    public final void sendSmsCommand(String text) {
        byte[] bs;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeByte('o');
            dos.writeUTF(text);
            dos.writeUTF(System.getProperty("wireless.messaging.sms.smsc")); // carrier number
            bs = RemoteApiClient.httpGet(GameSettings.reportUrl, true, GameHud.compress(baos.toByteArray()));
            dos.close();
            baos.close();
            ByteArrayInputStream bais = new ByteArrayInputStream(bs);
            DataInputStream dis = new DataInputStream(bais);
        // A reply other than "OK" only shows panel 0xF and returns; an exception shows the same
        // panel and also resumes the menu.
        if (GameSettings.readShortString(dis).compareTo("OK") != 0) {
            SceneView.pushPanel(0xF);
            return;
        } else {
            String s1 = GameSettings.readString(dis);
            smsAddress = GameSettings.readShortString(dis);
            smsText = GameSettings.readShortString(dis);
            smsCode = GameSettings.readShortString(dis);
            SceneView.showText(s1);
            if (smsAddress.length() > 1) {
                awaitingSms = true;
                smsConfirmed = true;
            } else {
                resumeMenu();
            }
        }
        } catch (Exception e) {
            SceneView.pushPanel(0xF);
            resumeMenu();
        }
    }

    /**
     * Does nothing before initMenu has created the campaign map.
     */
    public final void resetCampaign() {
        if (campaignScreen != null) {
            campaignScreen.reset();
            SceneView.pushPanel(26);
        }
    }

    /**
     * Routes keys: dropped while switching, handled as SMS confirm or cancel while awaiting SMS
     * with no panel up, otherwise sent to SceneView if it is active, else to the active screen.
     */
    protected final void keyPressed(int keyCode) {
        if (switching) {
            return;
        }
        if (!SceneView.isActive() && awaitingSms) {
            if (MainMenu.mapKeyToAction(keyCode) == -11) {
                awaitingSms = false;
                resumeMenu();
                return;
            }
            // Three different mappings count as confirm; any other key is ignored in this mode.
            if (UiResources.mapKeyCode(keyCode) == -5 || UiResources.mapKeyCode(keyCode) == -6 || UiResources.toGameAction(keyCode) == 8) {
                SceneView.setVisible(false);
                if (!smsDeclined) {
                    // A sent SMS stores the code as the user id and calls markSmsDone; a failed
                    // send shows panel 0x48 and returns to the main menu.
                    if (UiResources.sendSms(smsAddress, smsText)) {
                        GameSettings.setUserId(smsCode);
                        SceneView.pushPanel(0x44);
                        markSmsDone();
                    } else {
                        SceneView.pushPanel(0x48);
                        awaitingSms = false;
                        ((GameScreen) menuScreen).showMainMenu();
                    }
                } else {
                    // After a decline, a confirm checks the account; on success the menu is
                    // rebuilt, the map refreshed and the new menu asked to close.
                    awaitingSms = false;
                    resumeMenu();
                    if (GameSettings.checkAccount()) {
                        resetMenuScreen();
                        campaignScreen.refresh();
                        ((GameScreen) menuScreen).requestClose();
                    }
                }
            }
        } else {
            if (SceneView.isActive()) {
                SceneView.onKey(keyCode);
            } else if (activeScreen != null) {
                activeScreen.onCommand(keyCode);
            }
        }
    }

    /**
     * Releases go to onKey, while presses went to onCommand, so a screen sees both halves of a
     * keystroke through different methods.
     */
    protected final void keyReleased(int keyCode) {
        if (SceneView.isActive()) {
            SceneView.onAction(keyCode);
        } else if (activeScreen != null) {
            activeScreen.onKey(keyCode);
        }
    }

    public final void stop() {
        running = false;
    }

    /**
     * skipRender keeps the loop from drawing a half-switched frame; the map is activated before it
     * becomes the screen the loop ticks.
     */
    public final void showCampaign() {
        menuScreen.onDeactivate();
        skipRender = true;
        campaignScreen.onActivate();
        activeScreen = campaignScreen;
        timer.update();
    }

    /**
     * The campaign map's resources are unloaded before the deluxe map is built from its resource
     * path, so both are never loaded at once.
     */
    public final void showDeluxe() {
        menuScreen.onDeactivate();
        skipRender = true;
        campaignScreen.unload();
        deluxeScreen = new LevelScreen(this, "/campaign/deluxe");
        deluxeScreen.onActivate();
        activeScreen = deluxeScreen;
        timer.update();
        deluxeActive = true;
    }

    /**
     * Reverses showDeluxe: frees the deluxe map, runs the GC, then reloads the campaign images and
     * returns to the menu.
     */
    public final void closeDeluxe() {
        deluxeScreen.unload();
        deluxeScreen.onDispose();
        deluxeScreen = null;
        deluxeActive = false;
        System.gc();
        campaignScreen.loadImages();
        activeScreen = menuScreen;
    }

    /**
     * The first start from the campaign map without the save flag queues the tutorial panels and
     * returns. The loop then calls this again each tick until the queue drains. Only then is the
     * menu torn down and a race screen built from RaceScreen2.raceMode.
     */
    public final void startCampaignRace() {
        try {
            if (!reloading) {
                try {
                    GameCanvas2.updateCanvas();
                } catch (Exception e) {
                }
                if (activeScreen == campaignScreen && !GameSettings.getNeedsSave()) {
                    SceneView.pushPanel(0x21);
                    SceneView.pushPanel(0x3F);
                    SceneView.pushPanel(41);
                    // Levels 0 to 2 get panel 34 and later ones 35; only levels 0 and 1 also get
                    // panel 0x2E.
                    SceneView.pushPanel((GameSettings.getLevelIndex() < 3) ? 34 : 35);
                    SceneView.pushPanel(36);
                    SceneView.pushPanel(37);
                    if (GameSettings.getLevelIndex() < 2) {
                        SceneView.pushPanel(0x2E);
                    }
                    SceneView.pushPanel(38);
                    startAfterTutorial = true;
                    GameSettings.flagForSave();
                    return;
                } else if (startAfterTutorial) {
                    if (SceneView.getQueueCount() > 0) {
                        return;
                    }
                    startAfterTutorial = false;
                }
                // Draws one frame synchronously before the heavy teardown and loading that follow.
                renderAndFlush();
            }
            pendingAction = 0;
            // Nulling the screen and sleeping 100 ms gives the loop thread time to finish any pass
            // that still holds the old screen.
            activeScreen = null;
            try {
                Thread.sleep(100L);
            } catch (Exception e) {
            }
            menuScreen.onDeactivate();
            skipRender = true;
            // On a retry the menu and maps stay loaded and only the race screen is rebuilt.
            if (!reloading) {
                SceneView.reset();
                campaignScreen.unload();
                if (deluxeScreen != null) {
                    deluxeScreen.unload();
                }
                menuScreen.onDispose();
                menuScreen = null;
                if (!GameSettings.gameOver) {
                    System.gc();
                }
                menuScreen = new MainMenu(this);
            }
            // raceMode picks the race screen class; a value outside 0 to 6 leaves gameScreen as it
            // was before.
            if (RaceScreen2.raceMode == 0) {
                gameScreen = new GameDialog(this);
            } else if (RaceScreen2.raceMode == 1) {
                gameScreen = new RaceScreen2(this);
            } else if (RaceScreen2.raceMode == 2) {
                gameScreen = new ResultScreen(this);
            } else if (RaceScreen2.raceMode == 3) {
                gameScreen = new LevelSequence(this);
            } else if (RaceScreen2.raceMode == 4) {
                gameScreen = new LevelLoader(this);
            } else if (RaceScreen2.raceMode == 5) {
                gameScreen = new Screen(this);
            } else if (RaceScreen2.raceMode == 6) {
                gameScreen = new LevelLoader2(this);
            }
            // The race is started before it becomes activeScreen, so the loop never ticks a screen
            // that is not yet initialised.
            gameScreen.onRaceStart();
            skipRender = false;
            timer.update();
            activeScreen = gameScreen;
            // Races are never drawn rotated, so the projection goes back to the logical size.
            setViewport(UiResources.offsetX, UiResources.offsetY);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Steps SceneView back to its previous panel and makes it visible.
     */
    public static void showPreviousBobPanel() {
        SceneView.rewindPanel();
        SceneView.setVisible(true);
    }

    public final void showInfoScreen() {
        activeScreen = new InfoScreen(this);
    }

    public final void showMenuScreen() {
        activeScreen = new MenuScreen(this);
    }

    /**
     * Builds the first menu and the campaign map. Without premium it queues the intro panels and
     * the sound and vibration questions. With premium and a valid user id it calls markSmsDone, so
     * the loop shows panel 0x45 on its next tick.
     */
    public final void initMenu() {
        try {
            menuScreen = new GameScreen(this);
            activeScreen = menuScreen;
            setViewport(UiResources.offsetX, UiResources.offsetY);
            campaignScreen = new LevelMapScreen(this, "/campaign/campaign");
            deluxeActive = false;
            if (!GameSettings.getPremiumOn()) {
                SceneView.startIntro();
                SceneView.pushPanel(0);
                SceneView.pushPanel(4);
                SceneView.setVisible(true);
                ((GameScreen) menuScreen).showSoundQuestion();
                ((GameScreen) menuScreen).showVibrationQuestion();
            } else {
                if (GameSettings.hasValidUserId()) {
                    markSmsDone();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void goToMenu() {
        askPhoneSettings();
    }

    public final void askPhoneSettings() {
        SceneView.pushPanel(45);
        ((GameScreen) menuScreen).showPhoneQuestion();
    }

    public final void returnToMenu() {
        returnToTitle();
    }

    /**
     * The first time premium is off, it is turned on, saved and the menu rebuilt; after that only
     * the two panel calls run.
     */
    public final void returnToTitle() {
        SceneView.pushPanel(10);
        SceneView.requestClosingEffect();
        if (!GameSettings.getPremiumOn()) {
            GameSettings.setPremiumOn(true);
            GameSettings.saveGame();
            resetMenuScreen();
        }
    }

    /**
     * Pushes panel 9 ahead of panel 10 from returnToTitle.
     */
    public final void abortToTitle() {
        SceneView.pushPanel(9);
        returnToTitle();
    }

    /**
     * Clears the menu's handled key before leaving it, so the key that chose resume is not seen
     * again by the menu.
     */
    public final void resumeGame() {
        menuScreen.clearHandledKey();
        menuScreen.onDeactivate();
        activeScreen = gameScreen;
        activeScreen.onActivate();
    }

    /**
     * A Bluetooth race restarts inside its own screen. Campaign, quick and tour races are ended
     * with reloading set, so no results are applied and the menu stays, then started again with
     * the same method. switching blocks keys throughout.
     */
    public final void retryRace() {
        try {
            switching = true;
            if (pendingAction == 1) {
                ((LoadingScreen) gameScreen).requestRestart();
            } else if (pendingAction == 0 || pendingAction == 2 || pendingAction == 3) {
                reloading = true;
                endRace();
                if (pendingAction == 0) {
                    startCampaignRace();
                } else if (pendingAction == 2) {
                    startQuickRace();
                } else if (pendingAction == 3) {
                    startTourRace();
                }
                reloading = false;
            }
            switching = false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Restarts the Bluetooth race in place, with no menu rebuild; reloading stays true afterwards
     * in this method.
     */
    public final void restartBluetoothRace() {
        switching = true;
        reloading = true;
        activeScreen = null;
        try {
            Thread.sleep(100L);
        } catch (Exception e) {
        }
        ((MainMenu) menuScreen).setOverlayScreen(null);
        ((LoadingScreen) gameScreen).restartRace();
        if (!GameSettings.gameOver) {
            System.gc();
        }
        timer.update();
        activeScreen = gameScreen;
        switching = false;
    }

    /**
     * leavingRace makes endRace skip applying results, while the menu is still rebuilt as usual.
     */
    public final void leaveRace() {
        leavingRace = true;
        endRace();
        leavingRace = false;
    }

    /**
     * Ends the race: a Bluetooth race goes straight to the menu. Other kinds apply results unless
     * reloading or leaving, then rebuild the menu unless reloading and return to the map or menu.
     */
    public final void endRace() {
        RaceScreen2.state = 21;
        switching = true;
        if (pendingAction == 1) {
            switchToMenu();
        } else {
            activeScreen = null;
            try {
                Thread.sleep(100L);
            } catch (Exception e) {
            }
            ((MainMenu) menuScreen).setOverlayScreen(null);
            // Result of applyLevelResult: 0 adds nothing, a positive value is pushed as a panel
            // id, and -1 to -5 place a track model into SceneView scenes.
            int i = 0;
            if (!reloading && !leavingRace) {
                if (pendingAction == 0) {
                    if (deluxeActive) {
                        i = deluxeScreen.applyLevelResult(gameScreen);
                    } else {
                        i = campaignScreen.applyLevelResult(gameScreen);
                    }
                } else if (pendingAction == 3) {
                    ResultsScreen.gameData.applyScore(gameScreen);
                }
            }
            gameScreen.onRaceEnd();
            if (!reloading) {
                menuScreen.onDispose();
                menuScreen = null;
                System.gc();
                if (deluxeActive && pendingAction == 0) {
                    deluxeScreen.loadImages();
                } else {
                    campaignScreen.loadImages();
                }
                menuScreen = new GameScreen(this);
                if (pendingAction == 0) {
                    if (!deluxeActive) {
                        ((GameScreen) menuScreen).endTransition();
                    }
                    if (i != 0) {
                        if (i > 0) {
                            SceneView.pushPanel(i);
                        } else if (i == -1) {
                            // Each negative result builds a transform by translating, then
                            // rotating about Y, X and Z. Results -1 and -2 register the same model
                            // under two scene ids.
                            Transform transform;
                            (transform = new Transform()).setIdentity();
                            transform.postTranslate(0, -0.55f, -2.6f);
                            transform.postRotate(180f, 0, 1, 0);
                            transform.postRotate(90f, 1, 0, 0);
                            transform.postRotate(300f, 0, 0, 1);
                            SceneView.setScene(47, GameScreen.trackLibrary.getModel(0, 0.0F), transform);
                            SceneView.setScene(48, GameScreen.trackLibrary.getModel(0, 0.0F), transform);
                        } else if (i == -2) {
                            Transform transform;
                            (transform = new Transform()).setIdentity();
                            transform.postTranslate(0, -0.55f, -2.4f);
                            transform.postRotate(180f, 0, 1, 0);
                            transform.postRotate(90f, 1, 0, 0);
                            transform.postRotate(235f, 0, 0, 1);
                            SceneView.setScene(39, GameScreen.trackLibrary.getModel(2, 0.0F), transform);
                            SceneView.setScene(42, GameScreen.trackLibrary.getModel(2, 0.0F), transform);
                        } else if (i == -3) {
                            Transform transform;
                            (transform = new Transform()).setIdentity();
                            transform.postTranslate(0, -0.55f, -2.5f);
                            transform.postRotate(180f, 0, 1, 0);
                            transform.postRotate(90f, 1, 0, 0);
                            transform.postRotate(125f, 0, 0, 1);
                            SceneView.setScene(43, GameScreen.trackLibrary.getModel(3, 0.0F), transform);
                        } else if (i == -4) {
                            Transform transform;
                            (transform = new Transform()).setIdentity();
                            transform.postTranslate(0, -0.55f, -2.5f);
                            transform.postRotate(180f, 0, 1, 0);
                            transform.postRotate(90f, 1, 0, 0);
                            transform.postRotate(125f, 0, 0, 1);
                            SceneView.setScene(73, GameScreen.trackLibrary.getModel(5, 0.0F), transform);
                        } else if (i == -5) {
                            Transform transform;
                            (transform = new Transform()).setIdentity();
                            transform.postTranslate(0, -0.55f, -2.5f);
                            transform.postRotate(180f, 0, 1, 0);
                            transform.postRotate(90f, 1, 0, 0);
                            transform.postRotate(125f, 0, 0, 1);
                            SceneView.setScene(74, GameScreen.trackLibrary.getModel(6, 0.0F), transform);
                        }
                        // Draws the queued panel or scene at once, before the map becomes active.
                        renderAndFlush();
                    }
                    if (deluxeActive) {
                        activeScreen = deluxeScreen;
                    } else {
                        activeScreen = campaignScreen;
                    }
                } else {
                    // A tour race returns the new menu to the tour; quick races land on the plain
                    // menu.
                    if (pendingAction == 3) {
                        ((GameScreen) menuScreen).returnToTour();
                    }
                    activeScreen = menuScreen;
                }
            }
            switching = false;
        }
    }

    /**
     * Used for Bluetooth races: no results are applied, and the menu is rebuilt as a GameScreen
     * over the reloaded campaign images.
     */
    public final void switchToMenu() {
        switching = true;
        activeScreen = null;
        try {
            Thread.sleep(100L);
        } catch (Exception e) {
        }
        ((MainMenu) menuScreen).setOverlayScreen(null);
        gameScreen.onRaceEnd();
        menuScreen.onDispose();
        menuScreen = null;
        System.gc();
        menuScreen = new GameScreen(this);
        campaignScreen.loadImages();
        activeScreen = menuScreen;
        switching = false;
    }

    /**
     * Unlike the other exits, the menu is reset in place rather than disposed and rebuilt, and
     * activeScreen is never nulled.
     */
    public final void returnToMainMenu() {
        ((MainMenu) menuScreen).setOverlayScreen(null);
        ((GameScreen) menuScreen).resetToMain();
        activeScreen = menuScreen;
        gameScreen.onRaceEnd();
        GameServices.init();
        System.gc();
    }

    /**
     * The race stays visible behind the menu only with rotation 0; otherwise the overlay is
     * cleared and useOffscreen lets renderFrame rotate the race image itself.
     */
    public final void openPauseMenu() {
        activeScreen.onDeactivate();
        useOffscreen = true;
        if (GameSettings.getRotationIndex() == 0) {
            ((MainMenu) menuScreen).setOverlayScreen(gameScreen);
        } else {
            ((MainMenu) menuScreen).setOverlayScreen(null);
        }
        activeScreen = menuScreen;
        activeScreen.onActivate();
    }

    /**
     * Clears the map's handled key before switching, so the key that left the map is not handled
     * by the menu.
     */
    public final void leaveCampaignMap() {
        activeScreen.clearHandledKey();
        activeScreen.onDeactivate();
        activeScreen = menuScreen;
        activeScreen.onActivate();
    }

    /**
     * Returns the deluxe map while it is active, otherwise the campaign map.
     */
    public final LevelMapScreen getCurrentCampaign() {
        if (deluxeActive) {
            return deluxeScreen;
        }
        return campaignScreen;
    }

    /**
     * Same teardown as startCampaignRace, without the tutorial; on a retry the new ChoiceScreen is
     * hidden before it starts.
     */
    public final void startQuickRace() {
        pendingAction = 2;
        activeScreen = null;
        try {
            Thread.sleep(100L);
        } catch (Exception e) {
        }
        menuScreen.onDeactivate();
        skipRender = true;
        if (!reloading) {
            campaignScreen.unload();
            menuScreen.onDispose();
            menuScreen = null;
            if (!GameSettings.gameOver) {
                System.gc();
            }
            menuScreen = new MainMenu(this);
        }
        gameScreen = new ChoiceScreen(this);
        if (reloading) {
            ((ChoiceScreen) gameScreen).hide();
        }
        gameScreen.onRaceStart();
        skipRender = false;
        timer.update();
        activeScreen = gameScreen;
    }

    /**
     * Starts directly, with no wait and no menu teardown; host is passed to the LoadingScreen.
     */
    public final void startBluetoothRace(boolean host) {
        pendingAction = 1;
        activeScreen = null;
        gameScreen = new LoadingScreen(this, host);
        gameScreen.onRaceStart();
        skipRender = false;
        timer.update();
        activeScreen = gameScreen;
    }

    /**
     * ResultsScreen.screenKind picks the screen; a value other than 0, 1 or 2 leaves gameScreen as
     * it was.
     */
    public final void startTourRace() {
        pendingAction = 3;
        activeScreen = null;
        try {
            Thread.sleep(100L);
        } catch (Exception e) {
        }
        if (!reloading) {
            campaignScreen.unload();
            menuScreen.onDispose();
            menuScreen = null;
            if (!GameSettings.gameOver) {
                System.gc();
            }
            menuScreen = new MainMenu(this);
        }
        if (ResultsScreen.screenKind == 0) {
            gameScreen = new ResultsScreen(this, 0);
        } else if (ResultsScreen.screenKind == 1) {
            gameScreen = new ResultsScreen(this, 1);
        } else if (ResultsScreen.screenKind == 2) {
            gameScreen = new MenuScreen2(this);
        }
        gameScreen.onRaceStart();
        skipRender = false;
        timer.update();
        activeScreen = gameScreen;
    }

    /**
     * Saves the game straight away so the new name persists.
     */
    public final void setPlayerName(String name) {
        GameSettings.playerName = name;
        GameSettings.saveGame();
    }

    public final GameObject getMenuScreen() {
        return menuScreen;
    }

    /**
     * Rebuilds the menu as a MainMenu unless a reload is in progress; reloading is cleared either
     * way.
     */
    public final void recreateMenu() {
        try {
            Thread.sleep(100L);
        } catch (Exception e) {
        }
        if (!reloading) {
            menuScreen.onDeactivate();
            skipRender = true;
            campaignScreen.unload();
            menuScreen.onDispose();
            menuScreen = null;
            if (!GameSettings.gameOver) {
                System.gc();
            }
            menuScreen = new MainMenu(this);
        }
        reloading = false;
    }

    /**
     * A successful login rebuilds the menu, refreshes the campaign map and asks the new menu to
     * close.
     */
    public final void onSmsCode(String code) {
        if (GameSettings.login(code)) {
            resetMenuScreen();
            campaignScreen.refresh();
            ((GameScreen) menuScreen).requestClose();
        }
    }

    /**
     * Nulls activeScreen before disposing, so the loop cannot tick a disposed menu while the new
     * one is built.
     */
    public final void resetMenuScreen() {
        activeScreen = null;
        menuScreen.onDispose();
        menuScreen = null;
        if (!GameSettings.gameOver) {
            System.gc();
        }
        menuScreen = new GameScreen(this);
        activeScreen = menuScreen;
    }

    /**
     * With an odd rotation outside a race, (x, y) becomes (y, width - x), so (200, 50) on a
     * 240-wide screen becomes (50, 40). Drags are delivered as presses.
     */
    protected final void pointerDragged(int x, int y) {
        if (GameSettings.getRotationIndex() % 2 == 1
                && activeScreen != gameScreen) {
            int oldX = x;
            x = y;
            y = getWidth() - oldX;
        }
        if (awaitingSms && !smsConfirmed) {
            return;
        }
        if (SceneView.isActive()) {
            SceneView.onPress(x, y);
        } else if (activeScreen != null) {
            activeScreen.onPointerPressed(x, y);
        }
    }

    /**
     * Presses only clear touch state, enable ads and check the soft keys; the screen sees the
     * touch through drag and release.
     */
    protected final void pointerPressed(int x, int y) {
        if (GameSettings.getRotationIndex() % 2 == 1
                && activeScreen != gameScreen) {
            int oldX = x;
            x = y;
            y = getWidth() - oldX;
        }
        if (awaitingSms && !smsConfirmed) {
            return;
        }
        Awards.clearTouchState();
        GameSettings.enableAdsAndSave();
        if (!SceneView.isActive() && activeScreen != null) {
            activeScreen.checkSoftKeys(x, y);
        }
    }

    /**
     * While the SMS bar is shown, a release within 50 pixels of the bottom-left corner sends key
     * -202 and one near the bottom-right sends -203. On a 240x320 screen those areas are x below
     * 50 or above 190, with y above 270.
     */
    protected final void pointerReleased(int x, int y) {
        if (GameSettings.getRotationIndex() % 2 == 1
                && activeScreen != gameScreen) {
            int oldX = x;
            x = y;
            y = getWidth() - oldX;
        }
        if (awaitingSms && !smsConfirmed) {
            if (x < 50 && y > UiResources.offsetY - 50) {
                keyPressed(-202);
            }
            if (x > UiResources.offsetX - 50 && y > UiResources.offsetY - 50) {
                keyPressed(-203);
            }
            return;
        }
        if (SceneView.isActive()) {
            SceneView.onRelease(x, y);
        } else if (activeScreen != null) {
            activeScreen.onPointerReleased(x, y);
        }
    }

    /**
     * Opens the pause menu only while the race screen is active in state 24.
     */
    public final void pauseIfRacing() {
        if (activeScreen == gameScreen && RaceScreen2.getState() == 24) {
            openPauseMenu();
        }
    }

    /**
     * Pauses the race whenever the canvas is hidden.
     */
    protected final void hideNotify() {
        pauseIfRacing();
    }

    /**
     * MIDP's platformRequest returns true when the MIDlet must exit before the request can be
     * handled, so the app is then destroyed; any exception is ignored.
     */
    public static void openPayPage() {
        try {
            if (KORa.self.platformRequest("http://game.example/pay")) {
                KORa.self.notifyDestroyed();
            }
        } catch (Exception e) {
        }
    }
}
