/*
 * Runs the game's front-end menus: a tree of sliding panels drawn over an M3G backdrop, covering
 * level and car selection for three race start modes, help, option extras, first-run questions, a
 * two-level name picker, and online tour pages with account forms. The owner calls update once per
 * frame with a time step. That call animates the backdrop zoom and the spinning previews, and
 * then, while the inherited repaintRequested flag is set, sends pendingKey to the branch for the
 * current panel. render3D, renderOverlay and render then draw the 3D layer, the star field and the
 * 2D panels, all reading the shared currentPanel, onlineState and sceneScale state. Most panel
 * changes go through setCurrentPanel, which animates the outgoing panel; a few paths assign
 * currentPanel directly so the switch happens at once.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Transform;

public final class GameScreen extends MainMenu {
    /**
     * Scale of the backdrop sprite. The zoom in update grows and shrinks it, and render3D briefly
     * overwrites it with 0.6 or 1.2 for the tilted scenes before setting it back to 0.4.
     */
    private float sceneScale = 0.0F;
    /**
     * The two backdrop sprites, indexed in render3D by sceneState, so each entry matches one zoom
     * state.
     */
    private QuadSprite[] textures = null;
    /**
     * One reusable sprite used for two things: the track preview on levelPanel, and the tour page
     * image on the account, form and confirm panels. It is nulled before each reload so the old
     * image can be collected before the new one is decoded.
     */
    private QuadSprite trackTexture = null;
    /**
     * Either 0 or 1. It picks the backdrop sprite and the zoom formula used in update, and in
     * state 1 the sprite is also shifted by tiltX and tiltY.
     */
    private int sceneState = 0;
    /**
     * Static M3G objects that every render3D call reuses; initialize creates both.
     */
    public static Background background = null;
    public static Transform transform = null;
    /**
     * True while the zoom runs. During that time render paints no 2D content unless mainPanel is
     * still animating.
     */
    private boolean transitioning = false;
    /**
     * Set to +1 to zoom in toward the campaign and -1 to zoom back out. endTransition sets it to
     * -1, and the end of the zoom-out restores 1.
     */
    private int transitionDirection = 1;
    /**
     * Scale at which state 1 finishes the zoom-in. startTransition recomputes it as 5880 /
     * UiResources.offsetY.
     */
    private float transitionLimit = 15.0F;
    /**
     * Offsets applied in zoom state 1 so the enlarged sprite follows the campaign map's scroll
     * position; startTransition derives them.
     */
    private float tiltX = 0.0F;
    private float tiltY = 0.0F;
    private Image logo = null;
    private ToggleItem playButton = null;
    private ToggleItem endButton = null;
    private ToggleItem bluetoothButton = null;
    private ToggleItem quickRaceButton = null;
    private ToggleItem rankingsButton = null;
    private ToggleItem helpEntry = null;
    private ToggleItem scoreEntry = null;
    private ToggleItem onlineEntry = null;
    private ToggleItem moreEntry = null;
    private SlidingMenu campaignConfirmPanel = null;
    private ToggleItem campaignYesButton = null;
    private ToggleItem campaignNoButton = null;
    private SlidingMenu helpPanel = null;
    private ListBox helpList = null;
    private SlidingMenu modePanel = null;
    private ToggleItem hostButton = null;
    private ToggleItem joinButton = null;
    /**
     * False until the first render3D call has drawn textures[1] once.
     */
    private boolean texturesLoaded = false;
    private ToggleItem extrasEntry = null;
    private ToggleItem connectionTestButton = null;
    private SlidingMenu levelPanel = null;
    private LabelItem levelList = null;
    private LabelItem lapList = null;
    private OptionSelector carList = null;
    private LabelItem difficultyList = null;
    private OptionSelector modeList = null;
    private SlidingMenu spareScreen = null;
    private SlidingMenu accountPanel = null;
    private ToggleItem loginButton = null;
    private ToggleItem registerButton = null;
    private ToggleItem logInOutButton = null;
    private ToggleItem profileButton = null;
    private ToggleItem rulesButton = null;
    private ToggleItem backAccountButton = null;
    private ToggleItem cancelButton = null;
    private ChoiceMenu hintChoice = null;
    private SlidingMenu carPanel = null;
    private LabelItem carNameList = null;
    private PipBar powerBar = null;
    private PipBar speedBar = null;
    private PipBar handlingBar = null;
    private PipBar weightBar = null;
    /**
     * Set when a car is confirmed on carPanel. update starts the race only once carPanel reports
     * it has scrolled to its end, and then clears this flag.
     */
    private boolean startRequested = false;
    /**
     * Rotation in degrees about Z for the car model and the tilted sprite. update advances it and
     * keeps it at or below 360.
     */
    private float spinAngle = 60.0F;
    /**
     * Set when a race is launched so that render stops painting the current panel; resetToMain
     * clears it.
     */
    private boolean panelHidden = false;
    private int messageIndex = 0;
    private boolean messageShown = false;
    public static CarCatalog trackLibrary = null;
    /**
     * 0 and 1 lead to startBluetoothRace(true) and startBluetoothRace(false), and 2 leads to
     * startQuickRace. The value also decides where the back key goes from levelPanel and carPanel.
     */
    private int startMode = 0;
    /**
     * Maps a campaign row of levelList (rows after the built-in names) to a campaign node index.
     * Its 100 slots limit how many reachable nodes can be listed.
     */
    private int[] levelIndexMap = null;
    private int levelCount = 0;
    private SlidingMenu playerNamePanel = null;
    private TextItem playerNameField = null;
    private SlidingMenu storeLevelPanel = null;
    private TextItem storeLevelField = null;
    private SlidingMenu gameModePanel = null;
    private ToggleItem modeOneButton = null;
    private ToggleItem modeTwoButton = null;
    private ToggleItem modeThreeButton = null;
    private boolean showLogo = true;
    private SlidingMenu nameEntryPanel = null;
    private LabelItem nameList = null;
    /**
     * Step of the two-level picker on nameEntryPanel: 0 means the list is not loaded yet, 1 means
     * the first list is shown, 2 means the second list is shown.
     */
    private int nameStep = 0;
    /**
     * Question that gameModePanel is asking, judged by what each step writes: 0 sets sound volume,
     * 1 sets vibration, 2 is the showPhoneQuestion choice, 3 sets hint level.
     */
    private int menuStep = 0;
    private RemoteApiClient remoteClient = null;
    /**
     * True when nameEntryPanel was opened from the options panel. Finishing or failing then
     * returns to optionsPanel or the main menu instead of the title flow.
     */
    private boolean fromSettings = false;
    private StarField starField = null;
    private TourManager tourManager = null;
    /**
     * -1 before the online menu is first opened. 0 means tour data must be fetched again, 1 means
     * the tour list is loaded in spareScreen, 2 means tour pages are being browsed on
     * accountPanel, and 3 means accountPanel's button menu is active.
     */
    private int onlineState = -1;
    private SlidingMenu formPanel = null;
    private TextItem loginNameField = null;
    private TextItem passwordField = null;
    private TextItem confirmField = null;
    private SlidingMenu confirmPanel = null;
    private ToggleItem yesButton = null;
    private ToggleItem noButton = null;
    private SlidingMenu dataPanel = null;
    private ScrollablePanel scrollPanel = null;
    private ResultsMenu resultsMenu = null;
    /**
     * Chooses what a yes on campaignConfirmPanel does: 0 calls resetCampaign and 1 calls
     * syncDownload on the current campaign.
     */
    private int campaignAction = 0;
    /**
     * Maps a carNameList row to a catalog index. It is rebuilt each time carPanel is opened, and
     * its eight slots cover the eight catalog entries scanned there.
     */
    private int[] trackIndexMap = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };
    private int trackCount;
    /**
     * Collects the name picked at each of the two nameEntryPanel steps, joined by a space, before
     * it is saved as contact info.
     */
    private String lastMessage = "";
    /**
     * wobbleSpeed holds a smoothed frame time, and wobbleTimer falls by 30 times that value on
     * every update.
     */
    private float wobbleTimer = 50.0F;
    private float wobbleSpeed = 0.0F;
    /**
     * Set by requestClose. render and render3D do nothing while it is set, and the next update
     * opens the online menu and clears it.
     */
    private boolean closing = false;
    /**
     * Form currently held by formPanel: 0 is the form with a confirmation field, submitted via
     * register; 1 is submitted via logIn; 2 is submitted via changePassword. -1 means no form has
     * been built yet.
     */
    private int nameMode = -1;
    /**
     * Number of rows at the top of levelList that came from the built-in list file; rows below it
     * are campaign nodes.
     */
    private int builtinLevelCount = 0;
    /**
     * Last pointer x during a drag, or -1 when no drag is active. dragOffset sums the horizontal
     * movement since the direction last changed.
     */
    private int lastPointerX = -1;
    private int dragOffset = 0;
    private float elapsedTime = 0.0F;
    private SlidingMenu extrasPanel = null;
    private ToggleItem resetCampaignButton = null;
    private ToggleItem uploadSaveButton = null;
    private ToggleItem downloadSaveButton = null;

    /**
     * owner must be assigned before initialize runs, because initialize and the panels it builds
     * call into it.
     */
    public GameScreen(MainCanvas owner) {
        this.owner = owner;
        initialize();
    }

    /**
     * Builds every fixed panel and its widgets once. formPanel, confirmPanel, storeLevelPanel and
     * gameModePanel are built later, on demand. The order of addItem calls sets the on-screen
     * order and the item indices that other code selects by number.
     */
    public final void initialize() {
        this.mainPanel = new TimedMenu(null, 0, 0, this.panelWidth, this.panelHeight, 11, true);
        this.mainPanel.setAlign((byte)1);
        this.mainPanel.addItem(new WrappedLabel((SlidingMenu)null, 0, 0, 0, UiResources.font2), (byte)0);
        this.mainPanel.addItem(new BlankWidget(3), (byte)1);
        this.playButton = new SlidingPanel((SlidingMenu)null, 0, 0, 54, UiResources.font2);
        this.mainPanel.addItem(this.playButton, (byte)1);
        // scoreEntry exists only when GameSettings.isSupported() is false, which is why its
        // handler checks it for null.
        if (!GameSettings.isSupported()) {
            this.scoreEntry = new SlidingPanel((SlidingMenu)null, 0, 0, 155, UiResources.font2);
            this.mainPanel.addItem(this.scoreEntry, (byte)1);
        }
        this.onlineEntry = new SlidingPanel((SlidingMenu)null, 0, 0, 157, UiResources.font2);
        this.mainPanel.addItem(this.onlineEntry, (byte)1);
        this.endButton = new SlidingPanel((SlidingMenu)null, 0, 0, 233, UiResources.font2);
        this.mainPanel.addItem(this.endButton, (byte)1);
        this.bluetoothButton = new SlidingPanel((SlidingMenu)null, 0, 0, 106, UiResources.font2);
        this.mainPanel.addItem(this.bluetoothButton, (byte)1);
        this.quickRaceButton = new SlidingPanel((SlidingMenu)null, 0, 0, 132, UiResources.font2);
        this.mainPanel.addItem(this.quickRaceButton, (byte)1);
        this.optionsButton = new SlidingPanel((SlidingMenu)null, 0, 0, 2, UiResources.font2);
        this.mainPanel.addItem(this.optionsButton, (byte)1);
        this.helpEntry = new SlidingPanel((SlidingMenu)null, 0, 0, 52, UiResources.font2);
        this.mainPanel.addItem(this.helpEntry, (byte)1);
        this.quitButton = new SlidingPanel((SlidingMenu)null, 0, 0, 3, UiResources.font2);
        this.mainPanel.addItem(this.quitButton, (byte)1);
        // Runs after the main panel is filled and before the subpanels exist. It lets the
        // superclass build optionsPanel and then appends this screen's extra option entries.
        this.buildSubMenus();
        this.helpPanel = new SlidingMenu((SlidingMenu)null, 0, 0, this.panelWidth, this.panelHeight, 9, true);
        this.helpPanel.addItem(new WrappedLabel((SlidingMenu)null, 0, 0, 52, UiResources.font2), (byte)0);
        this.helpPanel.addItem(new BlankWidget(3), (byte)0);
        // helpList receives its text model only when help is opened, and the model is released
        // again on back.
        this.helpList = new ListBox(this.helpPanel, 0, 0, UiResources.offsetX, UiResources.offsetY - 20);
        this.helpPanel.setSizeRatio(1.0F);
        this.helpPanel.addItem(this.helpList, (byte)0);
        this.helpPanel.scrollLocked = true;
        this.modePanel = new SlidingMenu((SlidingMenu)null, 0, 0, this.panelWidth, this.panelHeight, 9, true);
        this.modePanel.addItem(new WrappedLabel((SlidingMenu)null, 0, 0, 106, UiResources.font2), (byte)2);
        this.modePanel.addItem(new BlankWidget(3), (byte)0);
        this.hostButton = new ToggleItem(this.modePanel, 0, 0, 107, UiResources.font2);
        this.modePanel.addItem(this.hostButton, (byte)0);
        this.joinButton = new ToggleItem(this.modePanel, 0, 0, 108, UiResources.font2);
        this.modePanel.addItem(this.joinButton, (byte)0);
        this.levelPanel = new SlidingMenu((SlidingMenu)null, 0, 0, this.panelWidth, this.panelHeight, 9, true);
        // Only levelPanel gets a partial size ratio; helpPanel and dataPanel use 1.0 because their
        // scrolling content fills the screen.
        this.levelPanel.setSizeRatio(0.56666666F);
        this.levelPanel.addItem(new WrappedLabel((SlidingMenu)null, 0, 0, 113, UiResources.font2), (byte)0);
        this.levelPanel.addItem(new BlankWidget(3), (byte)0);
        this.levelList = new LabelItem(this.levelPanel, 100, 60, 119);
        this.levelList.setReversed(true);
        this.levelPanel.addItem(this.levelList, (byte)1);
        // levelCount counts how many slots of this 100-entry map loadLevelList has filled.
        this.levelIndexMap = new int[100];
        this.levelCount = 0;
        this.lapList = new LabelItem(this.levelPanel, 10, 60, 120);
        this.lapList.setReversed(true);
        this.levelPanel.addItem(this.lapList, (byte)1);
        this.carList = new OptionSelector(this.levelPanel, 10, 121);
        this.carList.setReversed(true);
        this.levelPanel.addItem(this.carList, (byte)1);
        this.difficultyList = new LabelItem(this.levelPanel, 10, 60, 133);
        // The selected index of difficultyList goes straight into RaceScreen2.opponentCount, so
        // these four rows give values 0 to 3.
        this.difficultyList.addLabel("0");
        this.difficultyList.addLabel("1");
        this.difficultyList.addLabel("2");
        this.difficultyList.addLabel("3");
        this.difficultyList.setReversed(true);
        this.levelPanel.addItem(this.difficultyList, (byte)1);
        this.modeList = new OptionSelector(this.levelPanel, 10, 138);
        // The selected index of modeList plus one becomes RaceScreen2.aiLevel, so the four rows
        // give 1 to 4.
        this.modeList.addItem(134);
        this.modeList.addItem(135);
        this.modeList.addItem(136);
        this.modeList.addItem(137);
        this.modeList.setReversed(true);
        this.modeList.setSelectedIndex(0);
        this.levelPanel.addItem(this.modeList, (byte)1);
        // Static catalog, shared through trackLibrary. It supplies car names, stats and meshes for
        // carPanel and render3D.
        trackLibrary = new CarCatalog();
        this.carPanel = new SlidingMenu((SlidingMenu)null, 0, 0, this.panelWidth, this.panelHeight, 9, true);
        this.carPanel.addItem(new WrappedLabel((SlidingMenu)null, 0, 0, 125, UiResources.font2), (byte)0);
        this.carPanel.addItem(new BlankWidget(3), (byte)0);
        // carNameList stays empty here; setCurrentPanel fills it with the entries the campaign has
        // unlocked each time carPanel is opened.
        this.carNameList = new LabelItem(this.carPanel, 10, 60, -125);
        this.carNameList.setReversed(true);
        this.carPanel.addItem(this.carNameList, (byte)1);
        // These four bars are refilled from the catalog stats of the selected car on every key
        // handled while carPanel is current.
        this.powerBar = new PipBar(this.carPanel, 127);
        this.carPanel.addItem(this.powerBar, (byte)1);
        this.speedBar = new PipBar(this.carPanel, 128);
        this.carPanel.addItem(this.speedBar, (byte)1);
        this.handlingBar = new PipBar(this.carPanel, 129);
        this.carPanel.addItem(this.handlingBar, (byte)1);
        this.weightBar = new PipBar(this.carPanel, 130);
        this.carPanel.addItem(this.weightBar, (byte)1);
        this.nameEntryPanel = new SlidingMenu((SlidingMenu)null, 0, 0, this.panelWidth, this.panelHeight, 9, true);
        this.nameEntryPanel.addItem(new WrappedLabel((SlidingMenu)null, 0, 0, 145, UiResources.font2), (byte)0);
        this.nameEntryPanel.addItem(new BlankWidget(3), (byte)0);
        this.playerNamePanel = new SlidingMenu((SlidingMenu)null, 0, 0, this.panelWidth, this.panelHeight, 9, true);
        this.playerNamePanel.addItem(new WrappedLabel((SlidingMenu)null, 0, 0, 100, UiResources.font2), (byte)2);
        this.playerNamePanel.addItem(new BlankWidget(3), (byte)0);
        this.playerNameField = new TextItem(this.playerNamePanel, 0, 0, 300, 30, 100);
        this.playerNamePanel.addItem(this.playerNameField, (byte)0);
        this.spareScreen = new SlidingMenu((SlidingMenu)null, 0, 0, this.panelWidth, this.panelHeight, 13, true);
        this.spareScreen.addItem(new WrappedLabel((SlidingMenu)null, 0, 0, 155, UiResources.font2), (byte)2);
        this.spareScreen.addItem(new BlankWidget(3), (byte)0);
        this.accountPanel = new SlidingMenu((SlidingMenu)null, 0, 0, this.panelWidth, this.panelHeight, 9, true);
        this.accountPanel.addItem(new WrappedLabel((SlidingMenu)null, 0, 0, 157, UiResources.font2), (byte)2);
        this.accountPanel.addItem(new BlankWidget(3), (byte)0);
        this.loginButton = new ToggleItem(this.accountPanel, 0, 0, 158, UiResources.font2);
        this.accountPanel.addItem(this.loginButton, (byte)0);
        this.registerButton = new ToggleItem(this.accountPanel, 0, 0, 216, UiResources.font2);
        this.accountPanel.addItem(this.registerButton, (byte)0);
        this.logInOutButton = new ToggleItem(this.accountPanel, 0, 0, 217, UiResources.font2);
        this.accountPanel.addItem(this.logInOutButton, (byte)0);
        this.profileButton = new ToggleItem(this.accountPanel, 0, 0, 167, UiResources.font2);
        this.accountPanel.addItem(this.profileButton, (byte)0);
        this.rulesButton = new ToggleItem(this.accountPanel, 0, 0, 166, UiResources.font2);
        this.accountPanel.addItem(this.rulesButton, (byte)0);
        this.cancelButton = new ToggleItem(this.accountPanel, 0, 0, 159, UiResources.font2);
        this.accountPanel.addItem(this.cancelButton, (byte)0);
        this.backAccountButton = new ToggleItem(this.accountPanel, 0, 0, 52, UiResources.font2);
        this.accountPanel.addItem(this.backAccountButton, (byte)0);
        this.dataPanel = new SlidingMenu((SlidingMenu)null, 0, 0, this.panelWidth, this.panelHeight, 3, true);
        this.dataPanel.addItem(new WrappedLabel((SlidingMenu)null, 0, 0, 166, UiResources.font2), (byte)0);
        this.dataPanel.addItem(new BlankWidget(3), (byte)0);
        // scrollPanel shows either a TextPages model or resultsMenu. Handlers set the model to
        // null when they leave so the text can be collected.
        this.scrollPanel = new ScrollablePanel(this.dataPanel, 0, 0, UiResources.offsetX, UiResources.offsetY - 20);
        this.dataPanel.scrollLocked = true;
        this.dataPanel.addItem(this.scrollPanel, (byte)0);
        this.dataPanel.setSizeRatio(1.0F);
        this.extrasPanel = new SlidingMenu((SlidingMenu)null, 0, 0, this.panelWidth, this.panelHeight, 9, true);
        this.extrasPanel.addItem(new WrappedLabel((SlidingMenu)null, 0, 0, 54, UiResources.font2), (byte)2);
        this.extrasPanel.addItem(new BlankWidget(3), (byte)0);
        this.uploadSaveButton = new ToggleItem(this.extrasPanel, 0, 0, 186, UiResources.font2);
        this.extrasPanel.addItem(this.uploadSaveButton, (byte)0);
        this.downloadSaveButton = new ToggleItem(this.extrasPanel, 0, 0, 187, UiResources.font2);
        this.extrasPanel.addItem(this.downloadSaveButton, (byte)0);
        this.resetCampaignButton = new ToggleItem(this.extrasPanel, 0, 0, 99, UiResources.font2);
        this.extrasPanel.addItem(this.resetCampaignButton, (byte)0);
        this.owner.getWidth();
        // Three-way choice whose index is stored as a hint level through the conversion below.
        this.hintChoice = new ChoiceMenu(this.extrasPanel, 0, 0, 199);
        this.hintChoice.addEntry(134);
        this.hintChoice.addEntry(135);
        this.hintChoice.addEntry(136);
        this.extrasPanel.addItem(this.hintChoice, (byte)0);
        // A stored hint level h is shown as choice (h + 1) % 3 and saved back as (choice + 2) % 3,
        // so the two maps undo each other. For example, hint 2 shows choice 0, and choice 0 saves
        // (0 + 2) % 3 = 2.
        this.hintChoice.setSelected((GameSettings.getHintLevel() + 1) % 3);
        this.campaignConfirmPanel = new SlidingMenu((SlidingMenu)null, 0, 0, this.panelWidth, this.panelHeight, 9, true);
        this.campaignConfirmPanel.addItem(new WrappedLabel((SlidingMenu)null, 0, 0, 54, UiResources.font2), (byte)2);
        this.campaignConfirmPanel.addItem(new BlankWidget(3), (byte)0);
        this.campaignConfirmPanel.addItem(new WrappedLabel((SlidingMenu)null, 0, 0, 105, UiResources.font2), (byte)0);
        this.campaignYesButton = new ToggleItem(this.campaignConfirmPanel, 0, 0, 103, UiResources.font2);
        this.campaignConfirmPanel.addItem(this.campaignYesButton, (byte)0);
        this.campaignNoButton = new ToggleItem(this.campaignConfirmPanel, 0, 0, 104, UiResources.font2);
        this.campaignConfirmPanel.addItem(this.campaignNoButton, (byte)0);
        // Shows the main panel. If no panel is current yet, setCurrentPanel switches immediately
        // instead of animating.
        this.setCurrentPanel(this.mainPanel);

        // An IOException from either sprite skips the rest of this block, so background and
        // transform are then not created.
        try {
            this.textures = new QuadSprite[2];
            this.textures[0] = new QuadSprite("/tex/ea.jpg");
            this.textures[1] = new QuadSprite("/tex/ms.jpg");
            this.texturesLoaded = false;
            background = new Background();
            background.setColor(0);
            transform = new Transform();
            this.sceneState = 0;
            this.sceneScale = 0.4F;
            this.transitioning = false;
        } catch (IOException e) {}

        try {
            // If the image cannot be read the exception is swallowed and logo stays null.
            this.logo = Image.createImage(ResourceArchive.open("/images/lg.png"));
        } catch (IOException e) {}

        this.starField = new StarField();
    }

    /**
     * Chooses one of four scene setups from the current panel. The online and level panels get a
     * tilted, spinning sprite, carPanel gets the spinning car model, dataPanel gets nothing, and
     * every other panel gets the zooming backdrop sprite.
     */
    public final void render3D() {
        if (this.closing) {
            return;
        }

        // On the first call only, textures[1] is drawn once with an identity transform before the
        // normal scene.
        if (!this.texturesLoaded) {
            this.textures[1].renderInCameraSpace(this.owner.getScene(), new Transform());
            this.texturesLoaded = true;
        }

        // accountPanel counts here only from onlineState 2 onward, when a tour page is available
        // to show; formPanel and confirmPanel always count.
        if (this.currentPanel == this.accountPanel && this.onlineState >= 2
            || this.currentPanel == this.formPanel || this.currentPanel == this.confirmPanel
            || this.currentPanel == this.levelPanel) {
            this.owner.getScene().clearBackground(background);
            // levelPanel gets black and the online panels get 0x232323 gray. The color is set
            // after clearBackground has already run, so it applies from the next frame's clear.
            if (this.currentPanel != this.accountPanel && this.currentPanel != this.formPanel
                && this.currentPanel != this.confirmPanel) {
                background.setColor(0);
            } else {
                background.setColor(2302755);
            }

            // Each post* call multiplies on the right, so a vertex is first scaled (z scaled to 0,
            // which flattens the quad), then spun by spinAngle about Z, then tilted about X, and
            // finally moved 2.5 units in front of the camera.
            transform.setIdentity();
            float angle = -45.0F;
            if (this.currentPanel != this.accountPanel && this.currentPanel != this.formPanel
                && this.currentPanel != this.confirmPanel) {
                // levelPanel gets a 30-degree tilt, scale 0.6, and is raised 1.5 units; the online
                // panels keep -45 degrees and scale 1.2, centred.
                angle = -30.0F;
                this.sceneScale = 0.6F;
                transform.postTranslate(0.0F, 1.5F, -2.5F);
            } else {
                this.sceneScale = 1.2F;
                transform.postTranslate(0.0F, 0.0F, -2.5F);
            }

            // Shifts by the tilt offsets multiplied by the current scale. For example, tiltX 0.2
            // at scale 0.6 moves the sprite 0.12 units along x.
            if (this.sceneState == 1) {
                transform.postTranslate(
                    this.tiltX * this.sceneScale, this.tiltY * this.sceneScale + 0.1F, 0.0F
                );
            }

            transform.postRotate(angle, 1.0F, 0.0F, 0.0F);
            transform.postRotate(this.spinAngle, 0.0F, 0.0F, 1.0F);
            transform.postScale(this.sceneScale, this.sceneScale, 0.0F);
            // For the online panels the page image is decoded lazily on the first frame that lacks
            // it. levelPanel relies on loadTrackTexture having set trackTexture.
            if (this.trackTexture != null) {
                this.trackTexture.renderInCameraSpace(this.owner.getScene(), transform);
            } else if (this.currentPanel == this.accountPanel || this.currentPanel == this.formPanel
                || this.currentPanel == this.confirmPanel) {
                try {
                    this.trackTexture = new QuadSprite(
                        RaceScreen2.decodeTileImage(this.tourManager.getPageStream(), "/images/ts2.png", true)
                    );
                } catch (Exception e) {}
            }

            // Puts back the default scale, because sceneScale is also read by the zoom and the
            // star field on other panels.
            this.sceneScale = 0.4F;
            return;
        }

        // The car mesh is turned 180 degrees about Y, tilted 60 degrees about X and spun by
        // spinAngle. trackIndexMap converts the list row into the catalog index that getModel
        // expects.
        if (this.currentPanel == this.carPanel) {
            this.owner.getScene().clearBackground(background);
            transform.setIdentity();
            transform.postTranslate(0.0F, 0.6F, -2.5F);
            transform.postRotate(180.0F, 0.0F, 1.0F, 0.0F);
            transform.postRotate(60.0F, 1.0F, 0.0F, 0.0F);
            transform.postRotate(this.spinAngle, 0.0F, 0.0F, 1.0F);
            transform.postScale(1.0F, 1.0F, 1.0F);
            this.owner.getScene().renderNode(
                trackLibrary.getModel(
                    this.trackIndexMap[this.carNameList.getSelectedIndex()], this.spinAngle
                ).getMesh(), transform
            );
            return;
        }

        // Color clearing is switched off for this one clear, so the color buffer keeps its
        // contents while the rest of the background clear still runs. It is switched back on so
        // the other branches clear color as usual.
        if (this.currentPanel != this.dataPanel) {
            background.setColorClearEnable(false);
            this.owner.getScene().clearBackground(background);
            background.setColorClearEnable(true);
            transform.setIdentity();
            transform.postTranslate(0.0F, -0.1F, -3.0F);
            if (this.sceneState == 1) {
                transform.postTranslate(
                    this.tiltX * this.sceneScale, this.tiltY * this.sceneScale + 0.1F, 0.0F
                );
            }

            transform.postRotate(0.0F, 1.0F, 0.0F, 0.0F);
            transform.postScale(this.sceneScale, this.sceneScale, 0.0F);
            // sceneState picks which of the two backdrop sprites is drawn, so the zoom's state
            // change swaps the image on screen.
            this.textures[this.sceneState].renderInCameraSpace(this.owner.getScene(), transform);
        }
    }

    /**
     * Returns straight to the main panel with no slide animation and cancels any pending race
     * start.
     */
    public final void resetToMain() {
        this.startRequested = false;
        this.currentPanel = this.mainPanel;
        this.panelHidden = false;
    }

    /**
     * The star field appears only on the plain menu panels. It is skipped on the 3D-heavy level,
     * car, online and data panels, on gameModePanel, and when no panel is current.
     */
    public final void renderOverlay(Graphics g) {
        if (!this.closing) {
            if (this.currentPanel != this.levelPanel && this.currentPanel != this.carPanel
                && this.currentPanel != this.accountPanel && this.currentPanel != this.formPanel
                && this.currentPanel != this.confirmPanel && this.currentPanel != this.dataPanel
                && this.currentPanel != null && this.currentPanel != this.gameModePanel) {
                this.starField.render(g);
            }
        }
    }

    /**
     * On the online panels the tour page (from state 2) and the button bar are painted first; the
     * panel itself is drawn only in state 3. Other panels skip that block and draw normally.
     */
    public final void render(Graphics g) {
        if (!this.closing) {
            if (this.currentPanel == this.accountPanel || this.currentPanel == this.formPanel
                || this.currentPanel == this.confirmPanel) {
                if (this.onlineState >= 2) {
                    this.tourManager.paint(g);
                }

                ButtonBar.paintBar(g, 0, g.getClipHeight() - 28 - 2);
                if (this.onlineState < 3) {
                    return;
                }
            }

            this.currentPanel.fitToWidth(0);
            // While the zoom runs, the 2D layer is hidden unless mainPanel is still animating its
            // own slide.
            if (!this.transitioning || this.mainPanel.animating) {
                // The logo scrolls twice as fast as the main panel: a scroll position of 10 gives
                // a yPos of -20.
                int yPos = -((int)(2.0F * this.mainPanel.getScrollPosition()));
                if (this.showLogo && this.currentPanel != this.accountPanel
                    && this.currentPanel != this.dataPanel && this.currentPanel != this.formPanel
                    && this.currentPanel != this.confirmPanel) {
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4). The x position keeps the
                    // logo's right edge 3 px inside the clip.
                    g.drawImage(
                        this.logo, g.getClipWidth() - this.logo.getWidth() - 3, yPos + 1, 20
                    );
                }

                if (!this.panelHidden) {
                    this.currentPanel.paint(g, 0, 0);
                    if (this.currentPanel != this.mainPanel) {
                        // The button bar is 28 px tall and sits 2 px above the bottom edge.
                        // mainPanel does not get it.
                        ButtonBar.paintBar(g, 0, g.getClipHeight() - 28 - 2);
                    }
                }

                // The message glyphs are centred horizontally, with their top 8 px above the
                // vertical middle.
                if (this.messageShown) {
                    UiResources.font2.drawBytes(g, UiResources.getKeyGlyph(this.messageIndex),
                        (g.getClipWidth() - UiResources.font2.textWidth(UiResources.getKeyGlyph(this.messageIndex))) / 2,
                        g.getClipHeight() / 2 - 8
                    );
                }
            }
        }
    }

    /**
     * Any command hides the centred message before the inherited handler runs.
     */
    public final void onCommand(int command) {
        if (this.messageShown) {
            this.messageShown = false;
        }
        super.onCommand(command);
    }

    /**
     * Handles keys while mainPanel is current; the key code -11 is only consumed here. When
     * handleKey reports an activation, the first toggled button in this chain wins, is reset so it
     * does not fire again, and its action runs. Nothing is handled while the zoom runs.
     */
    protected final void handleMainPanelKey() {
        if (!this.transitioning) {
            if (this.mapKeyToAction(this.pendingKey) == -11) {
                this.onKey(0);
            } else if (this.mainPanel.handleKey(this.pendingKey)) {
                if (this.quitButton.isToggled()) {
                    this.onKey(0);
                    this.quitButton.reset();
                    // The button is reset before owner.stop, so it is not left toggled if the
                    // screen is used again.
                    this.owner.stop();
                } else if (this.optionsButton.isToggled()) {
                    this.onKey(0);
                    this.optionsButton.reset();
                    this.setCurrentPanel(this.optionsPanel);
                } else if (this.playButton.isToggled()) {
                    this.onKey(0);
                    this.playButton.reset();
                    // Starts the zoom toward the campaign; update runs it and calls endTransition
                    // when it finishes.
                    this.startTransition();
                } else if (this.endButton.isToggled()) {
                    this.onKey(0);
                    this.endButton.reset();
                    // Without GameSettings support, a valid user id leads straight to markSmsDone;
                    // otherwise panel kind 12 is pushed and verification starts. With support,
                    // showDeluxe is called instead.
                    if (!GameSettings.isSupported()) {
                        if (!GameSettings.hasValidUserId()) {
                            SceneView.pushPanelWithKind(12);
                            this.owner.startVerification();
                        } else {
                            this.owner.markSmsDone();
                        }
                    } else {
                        this.owner.showDeluxe();
                    }
                } else if (this.onlineEntry != null && this.onlineEntry.isToggled()) {
                    this.onKey(0);
                    this.onlineEntry.reset();
                    this.openOnlineMenu();
                } else if (this.scoreEntry != null && this.scoreEntry.isToggled()) {
                    this.onKey(0);
                    this.scoreEntry.reset();
                    this.setCurrentPanel(this.spareScreen);
                } else if (this.helpEntry.isToggled()) {
                    this.onKey(0);
                    this.helpEntry.reset();
                    // The help text is loaded fresh on each visit and released when helpPanel is
                    // left, so it only takes memory while shown.
                    this.helpList.setModel(new TextPages("/ui/help.txt", UiResources.offsetX - 15));
                    this.setCurrentPanel(this.helpPanel);
                } else if (this.quickRaceButton != null && this.quickRaceButton.isToggled()) {
                    this.onKey(0);
                    this.quickRaceButton.reset();
                    // The order matters. loadLevelList must come first because refreshLevelMenu
                    // reads builtinLevelCount and the level selection, and loadTrackTexture reads
                    // the environment list that refreshLevelMenu builds.
                    this.startMode = 2;
                    this.loadLevelList();
                    this.refreshLevelMenu();

                    try {
                        this.loadTrackTexture();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The count is compared with the seven items initialize adds to levelPanel.
                    // The quick race path adds reserved slots, while the host path in update
                    // removes them.
                    if (this.levelPanel.getItemCount() < 7) {
                        this.levelPanel.reserveSlots();
                    }

                    this.setCurrentPanel(this.levelPanel);
                } else if (this.bluetoothButton.isToggled()) {
                    this.onKey(0);
                    this.bluetoothButton.reset();
                    this.setCurrentPanel(this.modePanel);
                }
            }
        }
    }

    /**
     * startTransition uses whatever direction is set. endTransition leaves it at -1, so a call
     * after a finished zoom-in runs the zoom-out.
     */
    public final void onActivate() {
        this.startTransition();
    }

    /**
     * Opening carPanel first rebuilds its car list. After that, the switch is immediate if nothing
     * is current; otherwise the target is stored in pendingPanel and the current panel's exit
     * animation starts, instead of switching at once.
     */
    protected final void setCurrentPanel(SlidingMenu panel) {
        if (panel == this.carPanel) {
            this.carNameList.clearItems();
            this.trackCount = 0;

            // The first seven entries need unlocking, the last one is tied to the first-run flag
            for (int i = 0; i < 8; i++) {
                if ((i < 7 && this.owner.getCurrentCampaign().isUnlocked(i))
                    || (i == 7 && GameSettings.firstRun)) {
                    this.carNameList.addLabel(trackLibrary.getCarName(i));
                    // Rows map to catalog entries in order. For example, if only entries 0 and 2
                    // are unlocked, trackIndexMap starts [0, 2] and trackCount becomes 2.
                    this.trackIndexMap[this.trackCount] = i;
                    this.trackCount++;
                }
            }
        }

        // Only the very first panel (no current one) skips the exit animation, and mainPanel's
        // transition is finished so it shows right away.
        if (this.currentPanel == null) {
            this.currentPanel = panel;
            ((TimedMenu)this.mainPanel).finishTransition();
        } else {
            this.pendingPanel = panel;
            this.currentPanel.startAnimation();
        }
    }

    /**
     * Per-frame entry; floatX is the time step. It runs the animations, launches a race once a
     * requested start has finished its exit scroll, then dispatches pendingKey to the branch for
     * the current panel, but only when repaintRequested is set. Each branch returns, so at most
     * one runs. Any exception is printed and swallowed.
     */
    public final void update(float floatX) {
        try {
            this.elapsedTime += floatX;
            // The first frame seeds the smoothed speed. After that, only steps under 0.2 are
            // averaged in. For example, 0.05 followed by a 0.07 step gives 0.06, while a 0.5 stall
            // is ignored.
            if (this.wobbleSpeed == 0.0F) {
                this.wobbleSpeed = floatX;
            }

            if (floatX < 0.2F) {
                this.wobbleSpeed = (this.wobbleSpeed + floatX) / 2.0F;
            }

            this.wobbleTimer = this.wobbleTimer - this.wobbleSpeed * 30.0F;
            // Runs the deferred online-menu opening that requestClose asked for, outside the
            // render calls.
            if (this.closing) {
                this.openOnlineMenu();
                this.closing = false;
            }

            // The start waits until carPanel has finished scrolling out. Each mode writes the race
            // parameters into RaceScreen2's static fields before calling the owner.
            if (this.startRequested && this.currentPanel.isScrolledToEnd() && this.currentPanel == this.carPanel) {
                if (this.startMode == 0) {
                    // Built-in rows pass their label as the level name; campaign rows go through
                    // levelIndexMap to the node's directory.
                    if (this.levelList.getSelectedIndex() < this.builtinLevelCount) {
                        RaceScreen2.selectedLevel = this.levelList.getLabel(this.levelList.getSelectedIndex());
                    } else {
                        RaceScreen2.selectedLevel = this.owner.getCurrentCampaign().getLevelDir(
                            this.levelIndexMap[this.currentLevelIndex()]);
                    }

                    // Lap rows are labelled "1", "2" and so on, so index 2 gives lapsRead 3.
                    RaceScreen2.lapsRead = this.lapList.getSelectedIndex() + 1;
                    // Environment rows use text ids 76 to 80, so subtracting 76 gives the type.
                    // For example, a row with id 78 gives environment 2.
                    RaceScreen2.environment = this.carList.getItem(this.carList.getSelectedIndex()).getTextId() - 76;
                    RaceScreen2.selectedCarIndex = this.trackIndexMap[this.carNameList.getSelectedIndex()];
                    this.owner.startBluetoothRace(true);
                    this.startRequested = false;
                    this.panelHidden = true;
                    return;
                }

                // Mode 1 came straight from modePanel without a level choice, so only the car is
                // passed.
                if (this.startMode == 1) {
                    RaceScreen2.selectedCarIndex = this.trackIndexMap[this.carNameList.getSelectedIndex()];
                    this.owner.startBluetoothRace(false);
                    this.startRequested = false;
                    this.panelHidden = true;
                    return;
                }

                if (this.startMode == 2) {
                    if (this.levelList.getSelectedIndex() < this.builtinLevelCount) {
                        RaceScreen2.selectedLevel = this.levelList.getLabel(this.levelList.getSelectedIndex());
                    } else {
                        RaceScreen2.selectedLevel = this.owner.getCurrentCampaign().getLevelDir(
                            this.levelIndexMap[this.currentLevelIndex()]);
                    }

                    RaceScreen2.lapsRead = this.lapList.getSelectedIndex() + 1;
                    RaceScreen2.environment = this.carList.getItem(this.carList.getSelectedIndex()).getTextId() - 76;
                    RaceScreen2.selectedCarIndex = this.trackIndexMap[this.carNameList.getSelectedIndex()];
                    // Quick race also passes opponentCount (0 to 3) and aiLevel (1 to 4) from the
                    // two extra selectors.
                    RaceScreen2.opponentCount = this.difficultyList.getSelectedIndex();
                    RaceScreen2.aiLevel = this.modeList.getSelectedIndex() + 1;
                    this.owner.startQuickRace();
                    this.startRequested = false;
                    this.panelHidden = true;
                    return;
                }
            }

            // The 3D panels only spin. The zoom and the star field run on every other panel, as
            // long as sceneState is 0 or more.
            if (this.currentPanel == this.levelPanel || this.currentPanel == this.carPanel
                || this.currentPanel == this.accountPanel && this.onlineState > 0
                || this.currentPanel == this.formPanel || this.currentPanel == this.confirmPanel) {
                if (this.tourManager != null) {
                    this.tourManager.animate(floatX);
                }

                // 20 degrees per unit of floatX. For example, from 359.5 a step of 0.05 gives
                // 360.5, which wraps to 0.5.
                this.spinAngle = this.spinAngle + 20.0F * floatX;
                if (this.spinAngle > 360.0F) {
                    this.spinAngle -= 360.0F;
                }
            } else if (this.sceneState >= 0) {
                float delta = floatX;

                // Zoom animation between the two backdrop textures
                if (this.transitioning) {
                    // The zoom runs three times faster than the frame step.
                    delta *= 3.0F;
                    if (this.sceneState == 0) {
                        if (this.transitionDirection == 1) {
                            // Growth speeds up as scale rises. For example, scale 0.4 with floatX
                            // 0.05 gives delta 0.15 and adds 0.4 × 0.15 × 0.7 / 0.5 = 0.084,
                            // reaching 0.484.
                            this.sceneScale += this.sceneScale * delta * (this.sceneScale + 0.3F) / 0.5F;
                        } else {
                            // When shrinking, the rate factor is capped at 5 plus 0.1, so very
                            // large scales do not shrink past the clamp in a single frame.
                            float factor = this.sceneScale > 5.0F ? 5.0F : this.sceneScale;
                            factor += 0.1F;
                            this.sceneScale -= this.sceneScale * delta * factor;
                        }
                    } else if (this.sceneState == 1) {
                        // radius shrinks as scale nears transitionLimit, so the zoom-in eases out.
                        // For example, limit 18.375, scale 2.75 and delta 0.15 give radius 16.425
                        // and add 2.75 × 0.15 × 3.285 ≈ 1.355.
                        float radius = this.transitionLimit - this.sceneScale + 0.8F;
                        this.sceneScale += this.transitionDirection * this.sceneScale * delta * (radius / 5.0F);
                    }

                    // Above 15.2 the first sprite hands over to the second at scale 2.75. Below
                    // 0.4 the zoom-out ends: scale is clamped, the direction is reset to +1, and
                    // mainPanel's transition is finished.
                    if (this.sceneState == 0) {
                        if (this.sceneScale > 15.2F) {
                            this.sceneScale = 2.75F;
                            this.sceneState = 1;
                        } else if (this.sceneScale < 0.4F) {
                            this.sceneScale = 0.4F;
                            this.transitionDirection = 1;
                            this.transitioning = false;
                            ((TimedMenu)this.mainPanel).finishTransition();
                        }
                    }

                    // State 1 is checked after state 0, so a handover made this frame is tested at
                    // once at 2.75, which triggers neither bound. On the way out, dropping below
                    // 2.75 hands back to the first sprite at scale 9.2.
                    if (this.sceneState == 1) {
                        if (this.sceneScale > this.transitionLimit) {
                            this.endTransition();
                        } else if (this.sceneScale < 2.75F) {
                            this.sceneState = 0;
                            this.sceneScale = 9.2F;
                        }
                    }
                }

                // The star field is given the current zoom scale so it can follow the backdrop's
                // zoom.
                this.starField.update(floatX, this.sceneScale);
            }

            super.update(floatX);
            // levelPanel always offers the left soft key, while the data and help panels remove
            // it, after the superclass update has set its own bar.
            if (this.currentPanel == this.levelPanel) {
                ButtonBar.getInstance().setLeftSlot(ButtonBar.leftButton, -6);
            } else if (this.currentPanel == this.dataPanel || this.currentPanel == this.helpPanel) {
                ButtonBar.getInstance().setLeftSlot(null, -6);
            }

            // Key handling below only runs in frames where repaintRequested is set; the pointer
            // handlers set it after issuing a command.
            if (!this.repaintRequested) {
                return;
            }

            // On first entry (nameStep 0) the first list is fetched. The panel is scrolled in
            // unless it was opened from options.
            if (this.currentPanel == this.nameEntryPanel) {
                if (this.nameStep == 0) {
                    this.loadNameList();
                    if (!this.fromSettings) {
                        this.nameEntryPanel.scrollToEnd();
                    }
                }

                // Back from the first list leaves the picker. Back from the second list reloads
                // the first, which also resets nameStep to 1.
                if (this.mapKeyToAction(this.pendingKey) == -11) {
                    this.onKey(0);
                    if (this.nameStep == 1) {
                        if (this.fromSettings) {
                            this.setCurrentPanel(this.optionsPanel);
                            return;
                        }
                        MainCanvas.showPreviousBobPanel();
                        return;
                    }
                    if (this.nameStep == 2) {
                        this.loadNameList();
                    }
                    return;
                }

                ButtonBar.getInstance().setLeftSlot(ButtonBar.leftButton, -6);
                this.nameEntryPanel.handleKey(this.pendingKey);
                // Only -5, -6 or game action 8 count as confirm. Any other key has already been
                // passed to the panel for navigation, and the method returns.
                if (UiResources.mapKeyCode(this.pendingKey) != -5
                    && UiResources.mapKeyCode(this.pendingKey) != -6
                    && UiResources.toGameAction(this.pendingKey) != 8) {
                    return;
                }
                this.onKey(0);

                if (this.nameStep == 1) {
                    this.lastMessage = this.remoteClient.getName(this.nameList.getSelectedIndex());
                    String[] names;
                    // A null list from the client aborts the picker through exitOrBack.
                    if ((names = this.remoteClient.fetchListEntry(this.nameList.getSelectedIndex())) == null) {
                        this.exitOrBack();
                        return;
                    }

                    this.nameList.clearItems();
                    this.nameList.setTitleId(147);

                    for (int i = 0; i < names.length; i++) {
                        this.nameList.addLabel(names[i]);
                    }

                    this.nameList.setSelectedIndex(0);
                    this.nameStep = 2;
                    return;
                }

                // The second pick is appended to the first. For example, "A" then "B" stores "A B"
                // as contact info, but only if applyPhoneProfile accepts the pick.
                if (this.nameStep == 2) {
                    this.lastMessage = this.lastMessage + " " + this.remoteClient.getName(this.nameList.getSelectedIndex());
                    if (this.remoteClient.applyPhoneProfile(this.nameList.getSelectedIndex())) {
                        GameSettings.setContactInfo(this.lastMessage);
                        GameSettings.saveGame();
                        this.loadSettingsToUi();
                        this.applyCreditsSetting();
                        if (this.fromSettings) {
                            this.setCurrentPanel(this.optionsPanel);
                            return;
                        }
                        this.owner.returnToTitle();
                    } else {
                        this.lastMessage = "";
                        this.exitOrBack();
                    }

                    // The list is cleared after a step-2 pick, whether applyPhoneProfile accepted
                    // it or not.
                    this.nameList.clearItems();
                }
                return;
            }

            // Handles the name entry reached at the end of the first-run questions. Back goes to
            // the previous panel from MainCanvas, and a confirm with a non-empty name stores it
            // and moves on to the menu.
            if (this.currentPanel == this.introNamePanel) {
                this.introNamePanel.handleKey(this.pendingKey);
                // The left soft key is removed while an empty field is being edited, so an empty
                // name cannot be confirmed.
                if (this.introNameField.isEditing() && this.introNameField.getText().length() == 0) {
                    ButtonBar.getInstance().setLeftSlot(null, -6);
                }

                if (UiResources.mapKeyCode(this.pendingKey) == -11) {
                    this.onKey(0);
                    MainCanvas.showPreviousBobPanel();
                    return;
                }

                // Unless the key is -6 or -5 and the name is not empty, this only updates the soft
                // keys. The right slot is cleared unless editing is in progress with text entered.
                if (UiResources.mapKeyCode(this.pendingKey) != -6 && UiResources.mapKeyCode(this.pendingKey) != -5
                    || this.introNameField.getText().length() <= 0) {
                    if (this.introNameField.getText().length() > 0) {
                        ButtonBar.getInstance().setLeftSlot(ButtonBar.leftButton, -6);
                    } else {
                        ButtonBar.getInstance().setLeftSlot(null, -6);
                    }

                    if (this.introNameField.isEditing() && this.introNameField.getLength() > 0) {
                        return;
                    }

                    ButtonBar.getInstance().setRightSlot(null, -7);
                    return;
                }

                this.onKey(0);
                this.storePlayerName();
                this.owner.goToMenu();
                return;
            }

            // With an empty field, -11 or -7 leaves through resumeMenu. A confirm sends the
            // entered text through sendSmsCommand; other keys only edit the field.
            if (this.currentPanel == this.storeLevelPanel) {
                if (this.storeLevelField.getLength() <= 0
                    && (UiResources.mapKeyCode(this.pendingKey) == -11 || UiResources.mapKeyCode(this.pendingKey) == -7)) {
                    this.onKey(0);
                    this.owner.resumeMenu();
                    return;
                }

                this.storeLevelPanel.handleKey(this.pendingKey);
                if (UiResources.mapKeyCode(this.pendingKey) != -6
                    && UiResources.mapKeyCode(this.pendingKey) != -5) {
                    this.storeLevelField.getText();
                    ButtonBar.getInstance().setLeftSlot(ButtonBar.leftButton, -6);
                    if (this.storeLevelField.isEditing() && this.storeLevelField.getLength() > 0) {
                        return;
                    }

                    ButtonBar.getInstance().setRightSlot(ButtonBar.centerButton, -7);
                    return;
                }

                this.storeLevelField.getText();
                this.onKey(0);
                this.owner.sendSmsCommand(this.storeLevelField.getText());
                return;
            }

            // Handles keys exactly as storeLevelPanel does when no panel is current, which needs
            // showStoreLevelPanel to have built storeLevelField.
            if (this.currentPanel == null) {
                if (this.storeLevelField.getLength() <= 0
                    && (UiResources.mapKeyCode(this.pendingKey) == -11 || UiResources.mapKeyCode(this.pendingKey) == -7)) {
                    this.onKey(0);
                    this.owner.resumeMenu();
                    return;
                }

                this.storeLevelPanel.handleKey(this.pendingKey);
                if (UiResources.mapKeyCode(this.pendingKey) != -6
                    && UiResources.mapKeyCode(this.pendingKey) != -5) {
                    this.storeLevelField.getText();
                    ButtonBar.getInstance().setLeftSlot(ButtonBar.leftButton, -6);
                    if (this.storeLevelField.isEditing() && this.storeLevelField.getLength() > 0) {
                        return;
                    }

                    ButtonBar.getInstance().setRightSlot(ButtonBar.centerButton, -7);
                    return;
                }

                this.storeLevelField.getText();
                this.onKey(0);
                this.owner.sendSmsCommand(this.storeLevelField.getText());
                return;
            }

            // One panel asks each first-run question in turn; menuStep decides what the toggled
            // button writes and which question comes next.
            if (this.currentPanel == this.gameModePanel) {
                if (this.mapKeyToAction(this.pendingKey) == -11) {
                    this.onKey(0);
                    MainCanvas.showPreviousBobPanel();
                    return;
                }

                if (this.gameModePanel.handleKey(this.pendingKey)) {
                    // Step 0 stores sound volume 0, 1 or 2 and then moves to the name entry.
                    if (this.menuStep == 0) {
                        if (this.modeOneButton.isToggled()) {
                            this.onKey(0);
                            this.modeOneButton.reset();
                            GameSettings.setSoundVolume(0);
                            GameSettings.saveGame();
                            this.applyCreditsSetting();
                            this.setCurrentPanel(this.introNamePanel);
                            return;
                        }
                        if (this.modeTwoButton.isToggled()) {
                            this.onKey(0);
                            this.modeTwoButton.reset();
                            GameSettings.setSoundVolume(1);
                            GameSettings.saveGame();
                            this.applyCreditsSetting();
                            this.setCurrentPanel(this.introNamePanel);
                            return;
                        }
                        if (this.modeThreeButton.isToggled()) {
                            this.onKey(0);
                            this.modeThreeButton.reset();
                            GameSettings.setSoundVolume(2);
                            GameSettings.saveGame();
                            this.applyCreditsSetting();
                            this.setCurrentPanel(this.introNamePanel);
                            return;
                        }
                        return;
                    }

                    // Step 1 stores vibration level 2 or 0 and then asks the hint question, which
                    // adds a third button to this panel.
                    if (this.menuStep == 1) {
                        if (this.modeOneButton.isToggled()) {
                            this.onKey(0);
                            this.modeOneButton.reset();
                            GameSettings.setVibrationLevel(2);
                            GameSettings.saveGame();
                            this.applyCreditsSetting();
                            this.showHintLevelQuestion();
                            return;
                        }
                        if (this.modeTwoButton.isToggled()) {
                            this.onKey(0);
                            this.modeTwoButton.reset();
                            GameSettings.setVibrationLevel(0);
                            GameSettings.saveGame();
                            this.applyCreditsSetting();
                            this.showHintLevelQuestion();
                            return;
                        }
                        return;
                    }

                    if (this.menuStep == 3) {
                        if (this.modeOneButton.isToggled()) {
                            this.onKey(0);
                            this.modeOneButton.reset();
                            GameSettings.setHintLevel(2);
                            GameSettings.saveGame();
                            // Keeps the extras panel's hint choice in step with the saved level,
                            // using the same (h + 1) % 3 mapping as initialize.
                            this.hintChoice.setSelected((GameSettings.getHintLevel() + 1) % 3);
                            this.showSoundQuestion();
                            return;
                        }
                        if (this.modeTwoButton.isToggled()) {
                            this.onKey(0);
                            this.modeTwoButton.reset();
                            GameSettings.setHintLevel(0);
                            GameSettings.saveGame();
                            this.hintChoice.setSelected((GameSettings.getHintLevel() + 1) % 3);
                            this.showSoundQuestion();
                            return;
                        }
                        if (this.modeThreeButton.isToggled()) {
                            this.onKey(0);
                            this.modeThreeButton.reset();
                            GameSettings.setHintLevel(1);
                            GameSettings.saveGame();
                            this.hintChoice.setSelected((GameSettings.getHintLevel() + 1) % 3);
                            this.showSoundQuestion();
                            return;
                        }
                        return;
                    }

                    // Step 2: the first button opens the name picker with nameStep 0, so the next
                    // frame loads the list; the second button returns to the title.
                    if (this.menuStep == 2) {
                        if (this.modeOneButton.isToggled()) {
                            this.onKey(0);
                            this.modeOneButton.reset();
                            this.currentPanel = this.nameEntryPanel;
                            this.showLogo = false;
                            this.nameStep = 0;
                            return;
                        }
                        if (this.modeTwoButton.isToggled()) {
                            this.onKey(0);
                            this.modeTwoButton.reset();
                            this.owner.returnToTitle();
                        }
                        return;
                    }
                }
                return;
            }

            // Both answers are confirmed on optionsPanel. The panel switch is requested before the
            // campaign action runs.
            if (this.currentPanel == this.campaignConfirmPanel) {
                if (this.mapKeyToAction(this.pendingKey) == -11) {
                    this.onKey(0);
                    this.setCurrentPanel(this.extrasPanel);
                    return;
                }

                if (this.campaignConfirmPanel.handleKey(this.pendingKey)) {
                    if (this.campaignYesButton.isToggled()) {
                        this.onKey(0);
                        this.campaignYesButton.reset();
                        this.setCurrentPanel(this.optionsPanel);
                        if (this.campaignAction == 0) {
                            this.owner.resetCampaign();
                            return;
                        }
                        if (this.campaignAction == 1) {
                            this.owner.getCurrentCampaign().syncDownload();
                            return;
                        }
                        return;
                    }

                    if (this.campaignNoButton.isToggled()) {
                        this.onKey(0);
                        this.campaignNoButton.reset();
                        this.setCurrentPanel(this.extrasPanel);
                        return;
                    }
                }
                return;
            }

            // Back releases the help text and asks for a garbage collection, because the model is
            // rebuilt on the next visit.
            if (this.currentPanel == this.helpPanel) {
                if (this.mapKeyToAction(this.pendingKey) == -11) {
                    this.onKey(0);
                    this.setCurrentPanel(this.mainPanel);
                    this.helpList.setModel((TextPages)null);
                    System.gc();
                    return;
                }

                this.helpPanel.handleKey(this.pendingKey);
                return;
            }

            if (this.currentPanel == this.modePanel) {
                if (this.mapKeyToAction(this.pendingKey) == -11) {
                    this.onKey(0);
                    this.setCurrentPanel(this.mainPanel);
                    return;
                }

                if (this.modePanel.handleKey(this.pendingKey)) {
                    if (this.hostButton.isToggled()) {
                        this.onKey(0);
                        this.hostButton.reset();
                        // Same setup order as the quick race path in handleMainPanelKey, with
                        // startMode 0 and the reserved slots removed.
                        this.startMode = 0;
                        this.loadLevelList();
                        this.refreshLevelMenu();

                        try {
                            this.loadTrackTexture();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (this.levelPanel.getItemCount() == 7) {
                            this.levelPanel.removeReserved();
                        }

                        this.setCurrentPanel(this.levelPanel);
                        return;
                    }

                    if (this.joinButton.isToggled()) {
                        this.onKey(0);
                        this.joinButton.reset();
                        // Joining skips level selection and goes straight to choosing a car.
                        this.startMode = 1;
                        this.setCurrentPanel(this.carPanel);
                        return;
                    }
                }
                return;
            }

            if (this.currentPanel == this.levelPanel) {
                // Back goes to modePanel in mode 0 and to the main panel in mode 2.
                if (this.mapKeyToAction(this.pendingKey) == -11) {
                    this.onKey(0);
                    if (this.startMode == 0) {
                        this.setCurrentPanel(this.modePanel);
                        return;
                    }
                    if (this.startMode == 2) {
                        this.setCurrentPanel(this.mainPanel);
                    }
                    return;
                }

                if (UiResources.mapKeyCode(this.pendingKey) != -5
                    && UiResources.mapKeyCode(this.pendingKey) != -6
                    && UiResources.toGameAction(this.pendingKey) != 8) {
                    // The level position, environment row and its text id are saved before the key
                    // is handled, so changes can be detected afterwards.
                    int savedIndex = this.currentLevelIndex();
                    int savedLaps = this.carList.getSelectedIndex();
                    int savedLevel = this.carList.getItem(savedLaps).getTextId();
                    if (this.levelPanel.handleKey(this.pendingKey)) {
                        if (savedIndex != this.currentLevelIndex()) {
                            this.refreshLevelMenu();
                            // Keep the previous track type selected if it is still available
                            if (savedLaps < this.carList.getItemCount()
                                && this.carList.getItem(savedLaps).getTextId() == savedLevel) {
                                this.carList.setSelectedIndex(savedLaps);
                            }

                            try {
                                this.loadTrackTexture();
                                return;
                            } catch (Exception e) {
                                e.printStackTrace();
                                return;
                            }
                        }

                        // Environment rows 0 and 1 share tc.png when the list holds every type, so
                        // moving between them does not reload the texture.
                        if (savedLaps != this.carList.getSelectedIndex()
                            && (savedLaps > 1 || this.carList.getSelectedIndex() > 1)) {
                            try {
                                this.loadTrackTexture();
                                return;
                            } catch (Exception e) {
                                e.printStackTrace();
                                return;
                            }
                        }
                    }
                    return;
                }

                // Confirming the level moves on to choosing a car.
                this.onKey(0);
                this.setCurrentPanel(this.carPanel);
                return;
            }

            if (this.currentPanel == this.carPanel) {
                if (this.mapKeyToAction(this.pendingKey) == -11) {
                    this.onKey(0);
                    // Back goes to levelPanel in modes 0 and 2, and to modePanel in mode 1.
                    if (this.startMode != 0 && this.startMode != 2) {
                        if (this.startMode == 1) {
                            this.setCurrentPanel(this.modePanel);
                        }
                        return;
                    }
                    this.setCurrentPanel(this.levelPanel);
                    return;
                }

                ButtonBar.getInstance().setLeftSlot(ButtonBar.leftButton, -6);
                // The bars are refreshed before the key is handled, so they show the stats of the
                // car that was selected before this key.
                this.powerBar.setPipCount(
                    trackLibrary.getPower(this.trackIndexMap[this.carNameList.getSelectedIndex()])
                );
                this.speedBar.setPipCount(
                    trackLibrary.getSpeed(this.trackIndexMap[this.carNameList.getSelectedIndex()])
                );
                this.handlingBar.setPipCount(
                    trackLibrary.getHandling(this.trackIndexMap[this.carNameList.getSelectedIndex()])
                );
                this.weightBar.setPipCount(
                    trackLibrary.getWeight(this.trackIndexMap[this.carNameList.getSelectedIndex()])
                );
                if (UiResources.mapKeyCode(this.pendingKey) != -5
                    && UiResources.mapKeyCode(this.pendingKey) != -6
                    && UiResources.toGameAction(this.pendingKey) != 8) {
                    this.carPanel.handleKey(this.pendingKey);
                    return;
                }

                // Starts the exit animation and flags the start; the launch happens at the top of
                // a later update.
                this.onKey(0);
                this.currentPanel.startAnimation();
                this.startRequested = true;
                return;
            }

            if (this.currentPanel == this.playerNamePanel) {
                // The length is read before the key is applied, so -7 leaves only if the field was
                // already empty before this key.
                int length = this.playerNameField.getText().length();
                this.playerNamePanel.handleKey(this.pendingKey);
                if (UiResources.mapKeyCode(this.pendingKey) != -11
                    && (UiResources.mapKeyCode(this.pendingKey) != -7 || length != 0)) {
                    // -6 with a non-empty name saves it through the owner and returns to the main
                    // panel.
                    if (UiResources.mapKeyCode(this.pendingKey) == -6 && this.playerNameField.getText().length() > 0) {
                        this.onKey(0);
                        this.owner.setPlayerName(this.playerNameField.getText());
                        this.setCurrentPanel(this.mainPanel);
                        return;
                    }

                    if (this.playerNameField.getText().length() > 0) {
                        ButtonBar.getInstance().setLeftSlot(ButtonBar.leftButton, -6);
                    } else {
                        ButtonBar.getInstance().setLeftSlot(null, -6);
                    }

                    // During editing with text entered the soft keys are left alone. Otherwise the
                    // right slot is cleared when there is text, or shows the centre button when
                    // the field is empty.
                    if (this.playerNameField.isEditing() && this.playerNameField.getLength() > 0) {
                        return;
                    }

                    if (this.playerNameField.getText().length() > 0) {
                        ButtonBar.getInstance().setRightSlot(null, -7);
                        return;
                    }

                    ButtonBar.getInstance().setRightSlot(ButtonBar.centerButton, -7);
                    return;
                }

                this.onKey(0);
                this.setCurrentPanel(this.mainPanel);
                return;
            }

            if (this.currentPanel == this.spareScreen) {
                this.handleTourList();
                return;
            }

            // Handles the online account panel. The blocks below are not exclusive: one key can
            // pass through several of them when onlineState changes partway.
            if (this.currentPanel == this.accountPanel) {
                if (this.mapKeyToAction(this.pendingKey) == -11) {
                    // Back in state 0 leaves for the main panel, or, if the tour has expired,
                    // switches to state 2 and stays here.
                    if (this.onlineState == 0) {
                        this.onKey(0);
                        if (this.tourManager.isExpired()) {
                            this.onlineState = 2;
                        } else {
                            this.setCurrentPanel(this.mainPanel);
                        }

                        SceneView.setVisible(false);
                        return;
                    }

                    // Back toggles between page browsing (2) and the button menu (3) without
                    // consuming the key, so the blocks below still see it under the new state.
                    if (this.onlineState == 2) {
                        this.onlineState = 3;
                        this.accountPanel.resetDragState(-1);
                    } else if (this.onlineState == 3) {
                        this.onlineState = 2;
                    }
                }

                if (this.onlineState == 2) {
                    if (UiResources.mapKeyCode(this.pendingKey) != -5
                        && UiResources.mapKeyCode(this.pendingKey) != -6
                        && UiResources.toGameAction(this.pendingKey) != 8) {
                        // Game actions 2 and 5 turn to the previous and next page, and the page
                        // image is decoded again each time.
                        if (UiResources.toGameAction(this.pendingKey) == 2
                            || UiResources.toGameAction(this.pendingKey) == 5) {
                            if (UiResources.toGameAction(this.pendingKey) == 2) {
                                this.tourManager.previousPage();
                            } else if (UiResources.toGameAction(this.pendingKey) == 5) {
                                this.tourManager.nextPage();
                            }

                            try {
                                this.trackTexture = null;
                                System.gc();
                                this.trackTexture = new QuadSprite(
                                    RaceScreen2.decodeTileImage(this.tourManager.getPageStream(), "/images/ts2.png", true)
                                );
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // Confirm on a page hands the tour to ResultsScreen and starts the tour
                        // race; returnToTour brings it back afterwards.
                        ResultsScreen.gameData = this.tourManager;
                        ResultsScreen.screenKind = this.tourManager.getPageKind();
                        this.owner.startTourRace();
                        this.startRequested = false;
                        this.panelHidden = true;
                    }
                }

                // Confirm in state 0 refreshes the tour. Result 0 enters page browsing, 1 and 3
                // return to the main panel with a message, and 2 enters browsing with a different
                // message.
                if (this.onlineState == 0
                    && (UiResources.mapKeyCode(this.pendingKey) == -5
                        || UiResources.mapKeyCode(this.pendingKey) == -6
                        || UiResources.toGameAction(this.pendingKey) == 8)) {
                    this.onKey(0);
                    int result;
                    if ((result = this.tourManager.refresh()) == 0) {
                        this.onlineState = 2;

                        try {
                            this.trackTexture = null;
                            System.gc();
                            this.trackTexture = new QuadSprite(
                                RaceScreen2.decodeTileImage(this.tourManager.getPageStream(), "/images/ts2.png", true)
                            );
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        SceneView.pushPanel(22);
                        SceneView.setVisible(false);
                        // A negative TourManager.userScore selects the text ids 216 and 217 for
                        // the two account buttons, and any other value selects 218 and 219; the
                        // same choice recurs throughout this class.
                        if (TourManager.userScore < 0) {
                            this.registerButton.setTextId(216);
                            this.logInOutButton.setTextId(217);
                        } else {
                            this.registerButton.setTextId(218);
                            this.logInOutButton.setTextId(219);
                        }
                    } else if (result == 1) {
                        this.setCurrentPanel(this.mainPanel);
                        SceneView.pushPanel(9);
                        SceneView.setVisible(false);
                    } else if (result == 2) {
                        this.onlineState = 2;
                        SceneView.pushPanel(21);
                        SceneView.setVisible(false);
                    } else if (result == 3) {
                        this.setCurrentPanel(this.mainPanel);
                        SceneView.pushPanel(40);
                        SceneView.setVisible(false);
                    }
                }

                if (this.onlineState == 3 && this.accountPanel.handleKey(this.pendingKey)) {
                    // Cancel leaves for the main panel but sets state 2, so the next visit opens
                    // on the pages.
                    if (this.cancelButton.isToggled()) {
                        this.onKey(0);
                        this.cancelButton.reset();
                        this.setCurrentPanel(this.mainPanel);
                        this.onlineState = 2;
                        return;
                    }

                    if (this.rulesButton.isToggled()) {
                        this.onKey(0);
                        this.rulesButton.reset();
                        this.dataPanel.setTitleId(166);
                        // resultsMenu is built on first use and reused afterwards until a progress
                        // send or login replaces it.
                        if (this.resultsMenu == null) {
                            this.resultsMenu = new ResultsMenu(UiResources.offsetX - 15, this.tourManager);
                        }

                        this.scrollPanel.setContentClipped(this.resultsMenu, true);
                        this.setCurrentPanel(this.dataPanel);
                        return;
                    }

                    if (this.backAccountButton.isToggled()) {
                        this.onKey(0);
                        this.backAccountButton.reset();
                        this.dataPanel.setTitleId(52);
                        this.scrollPanel.setModel(new TextPages("/ui/online.txt", UiResources.offsetX - 15));
                        this.setCurrentPanel(this.dataPanel);
                        return;
                    }

                    if (this.loginButton.isToggled()) {
                        this.onKey(0);
                        this.loginButton.reset();
                        int progressResult;
                        // A result of 0 rebuilds resultsMenu with the new data and frees the text
                        // model. Results 3 and 2 and any other failure each push a different
                        // message panel.
                        if ((progressResult = this.tourManager.sendProgress()) == 0) {
                            this.resultsMenu = new ResultsMenu(UiResources.offsetX - 15, this.tourManager);
                            this.scrollPanel.setModel((TextPages)null);
                            System.gc();
                            SceneView.pushPanel(23);
                            SceneView.setVisible(false);
                            if (TourManager.userScore < 0) {
                                this.registerButton.setTextId(216);
                                this.logInOutButton.setTextId(217);
                                return;
                            }
                            this.registerButton.setTextId(218);
                            this.logInOutButton.setTextId(219);
                            return;
                        }

                        if (progressResult == 3) {
                            SceneView.pushPanel(24);
                        } else if (progressResult == 2) {
                            SceneView.pushPanel(25);
                        } else {
                            SceneView.pushPanel(9);
                        }
                        SceneView.setVisible(false);
                        return;
                    }

                    if (this.profileButton.isToggled()) {
                        this.onKey(0);
                        this.profileButton.reset();
                        int syncResult = this.tourManager.refresh();
                        // State 2 is set whatever refresh returns; only a result of 0 also reloads
                        // the page image and the button labels.
                        this.onlineState = 2;
                        if (syncResult == 0) {
                            this.onlineState = 2;

                            try {
                                this.trackTexture = null;
                                System.gc();
                                this.trackTexture = new QuadSprite(
                                    RaceScreen2.decodeTileImage(this.tourManager.getPageStream(), "/images/ts2.png", true)
                                );
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            SceneView.pushPanel(22);
                            SceneView.setVisible(false);
                            if (TourManager.userScore < 0) {
                                this.registerButton.setTextId(216);
                                this.logInOutButton.setTextId(217);
                                return;
                            }
                            this.registerButton.setTextId(218);
                            this.logInOutButton.setTextId(219);
                            return;
                        }

                        if (syncResult == 1) {
                            SceneView.pushPanel(9);
                            SceneView.setVisible(false);
                            return;
                        }
                        if (syncResult == 2) {
                            SceneView.pushPanel(21);
                            SceneView.setVisible(false);
                            return;
                        }
                        if (syncResult == 3) {
                            SceneView.pushPanel(40);
                            SceneView.setVisible(false);
                        }
                        return;
                    }

                    if (this.registerButton.isToggled()) {
                        this.registerButton.reset();
                        // With a negative userScore the form has three fields and submits as mode
                        // 0; otherwise it has two fields prefilled with the stored user name and
                        // submits as mode 2.
                        if (TourManager.userScore < 0) {
                            this.formPanel = new SlidingMenu((SlidingMenu)null, 0, 0, this.panelWidth, this.panelHeight, 9, true);
                            this.formPanel.addItem(new WrappedLabel((SlidingMenu)null, 0, 0, 216, UiResources.font2), (byte)2);
                            this.formPanel.addItem(new BlankWidget(3), (byte)0);
                            this.formPanel.addItem(new WrappedLabel((SlidingMenu)null, 0, 0, 220, UiResources.font2), (byte)0);
                            this.loginNameField = new TextItem(this.formPanel, 0, 0, 300, 30, 220);
                            this.formPanel.addItem(this.loginNameField, (byte)0);
                            this.formPanel.addItem(new WrappedLabel((SlidingMenu)null, 0, 0, 221, UiResources.font2), (byte)0);
                            this.passwordField = new TextItem(this.formPanel, 0, 0, 300, 30, 221);
                            this.formPanel.addItem(this.passwordField, (byte)0);
                            this.formPanel.addItem(new WrappedLabel((SlidingMenu)null, 0, 0, 222, UiResources.font2), (byte)0);
                            this.confirmField = new TextItem(this.formPanel, 0, 0, 300, 30, 222);
                            this.formPanel.addItem(this.confirmField, (byte)0);
                            this.nameMode = 0;
                        } else {
                            this.formPanel = new SlidingMenu((SlidingMenu)null, 0, 0, this.panelWidth, this.panelHeight, 9, true);
                            this.formPanel.addItem(new WrappedLabel((SlidingMenu)null, 0, 0, 218, UiResources.font2), (byte)2);
                            this.formPanel.addItem(new BlankWidget(3), (byte)0);
                            this.formPanel.addItem(new WrappedLabel((SlidingMenu)null, 0, 0, 220, UiResources.font2), (byte)0);
                            this.loginNameField = new TextItem(this.formPanel, 0, 0, 300, 30, 220);
                            this.formPanel.addItem(this.loginNameField, (byte)0);
                            this.formPanel.addItem(new WrappedLabel((SlidingMenu)null, 0, 0, 221, UiResources.font2), (byte)0);
                            this.passwordField = new TextItem(this.formPanel, 0, 0, 300, 30, 221);
                            this.formPanel.addItem(this.passwordField, (byte)0);
                            this.loginNameField.setText(TourManager.userName);
                            this.nameMode = 2;
                        }

                        this.setCurrentPanel(this.formPanel);
                        return;
                    }

                    if (this.logInOutButton.isToggled()) {
                        this.logInOutButton.reset();
                        // With a negative userScore this opens a two-field form submitted as mode
                        // 1; otherwise it asks for confirmation on confirmPanel, which is built
                        // once and reused.
                        if (TourManager.userScore < 0) {
                            this.formPanel = new SlidingMenu((SlidingMenu)null, 0, 0, this.panelWidth, this.panelHeight, 9, true);
                            this.formPanel.addItem(new WrappedLabel((SlidingMenu)null, 0, 0, 217, UiResources.font2), (byte)2);
                            this.formPanel.addItem(new BlankWidget(3), (byte)0);
                            this.formPanel.addItem(new WrappedLabel((SlidingMenu)null, 0, 0, 220, UiResources.font2), (byte)0);
                            this.loginNameField = new TextItem(this.formPanel, 0, 0, 300, 30, 220);
                            this.formPanel.addItem(this.loginNameField, (byte)0);
                            this.formPanel.addItem(new WrappedLabel((SlidingMenu)null, 0, 0, 221, UiResources.font2), (byte)0);
                            this.passwordField = new TextItem(this.formPanel, 0, 0, 300, 30, 221);
                            this.formPanel.addItem(this.passwordField, (byte)0);
                            this.setCurrentPanel(this.formPanel);
                            this.nameMode = 1;
                            return;
                        }

                        if (this.confirmPanel == null) {
                            this.confirmPanel = new SlidingMenu((SlidingMenu)null, 0, 0, this.panelWidth, this.panelHeight, 9, true);
                            this.confirmPanel.addItem(new WrappedLabel((SlidingMenu)null, 0, 0, 219, UiResources.font2), (byte)2);
                            this.confirmPanel.addItem(new BlankWidget(3), (byte)0);
                            this.confirmPanel.addItem(new WrappedLabel((SlidingMenu)null, 0, 0, 105, UiResources.font2), (byte)0);
                            this.yesButton = new ToggleItem(this.confirmPanel, 0, 0, 103, UiResources.font2);
                            this.confirmPanel.addItem(this.yesButton, (byte)0);
                            this.noButton = new ToggleItem(this.confirmPanel, 0, 0, 104, UiResources.font2);
                            this.confirmPanel.addItem(this.noButton, (byte)0);
                        }

                        this.setCurrentPanel(this.confirmPanel);
                        return;
                    }
                }
                return;
            }

            if (this.currentPanel == this.extrasPanel) {
                if (this.mapKeyToAction(this.pendingKey) == -11) {
                    this.onKey(0);
                    this.setCurrentPanel(this.optionsPanel);
                    // Leaving extras saves the hint choice, converted back with (choice + 2) % 3.
                    GameSettings.setHintLevel((this.hintChoice.getSelected() + 2) % 3);
                    GameSettings.saveGame();
                    return;
                }

                if (this.extrasPanel.handleKey(this.pendingKey)) {
                    if (this.resetCampaignButton.isToggled()) {
                        this.onKey(0);
                        this.resetCampaignButton.reset();
                        this.campaignAction = 0;
                        this.setCurrentPanel(this.campaignConfirmPanel);
                        return;
                    }

                    // Uploading runs at once; reset and download first ask on
                    // campaignConfirmPanel, with campaignAction recording which one was chosen.
                    if (this.uploadSaveButton.isToggled()) {
                        this.onKey(0);
                        this.uploadSaveButton.reset();
                        this.owner.getCurrentCampaign().uploadProgress();
                        return;
                    }

                    if (this.downloadSaveButton.isToggled()) {
                        this.onKey(0);
                        this.downloadSaveButton.reset();
                        this.campaignAction = 1;
                        this.setCurrentPanel(this.campaignConfirmPanel);
                        return;
                    }
                }
                return;
            }

            if (this.currentPanel == this.dataPanel) {
                if (this.mapKeyToAction(this.pendingKey) == -11) {
                    this.onKey(0);
                    // Returns without animation, resets the scroll, selects item 7 and frees the
                    // text model.
                    this.currentPanel = this.accountPanel;
                    this.accountPanel.resetScrollOffset(0);
                    this.accountPanel.setSelectedIndex(7);
                    this.scrollPanel.setModel((TextPages)null);
                    return;
                }

                this.dataPanel.handleKey(this.pendingKey);
                return;
            }

            if (this.currentPanel == this.formPanel) {
                // Only -11 and -7 leave the form; every other key is given to the form first.
                if (UiResources.mapKeyCode(this.pendingKey) != -11 && UiResources.mapKeyCode(this.pendingKey) != -7) {
                    this.formPanel.handleKey(this.pendingKey);
                    if (this.nameMode != 1 && this.nameMode != 2) {
                        if (this.nameMode == 0) {
                            // Mode 0 submits only on -6 or -5 when name and password are non-empty
                            // and the password equals the confirmation exactly.
                            if ((UiResources.mapKeyCode(this.pendingKey) == -6 || UiResources.mapKeyCode(this.pendingKey) == -5)
                                && this.loginNameField.getText().length() > 0
                                && this.passwordField.getText().length() > 0
                                && this.passwordField.getText().compareTo(this.confirmField.getText()) == 0) {
                                this.onKey(0);
                                int registerResult;
                                // Result 1 pushes its message and keeps the form open. Every other
                                // result returns directly to accountPanel, and a positive
                                // userScore switches the button labels.
                                if ((registerResult = this.tourManager.register(
                                    this.loginNameField.getText(), this.passwordField.getText())) == 1) {
                                    SceneView.pushPanel(61);
                                    return;
                                }

                                if (registerResult == 2) {
                                    SceneView.pushPanel(55);
                                } else if (registerResult == 0) {
                                    SceneView.pushPanel(62);
                                } else {
                                    SceneView.pushPanel(9);
                                }

                                if (TourManager.userScore > 0) {
                                    this.registerButton.setTextId(218);
                                    this.logInOutButton.setTextId(219);
                                }

                                this.currentPanel = this.accountPanel;
                            }

                            // The left soft key is offered only while the same three conditions as
                            // the submit hold.
                            if (this.loginNameField.getText().length() > 0 && this.passwordField.getText().length() > 0
                                && this.passwordField.getText().compareTo(this.confirmField.getText()) == 0) {
                                ButtonBar.getInstance().setLeftSlot(ButtonBar.leftButton, -6);
                            } else {
                                ButtonBar.getInstance().setLeftSlot(null, -6);
                            }

                            ButtonBar.getInstance().setRightSlot(ButtonBar.centerButton, -7);
                        }
                        return;
                    }

                    // Modes 1 and 2 need only a non-empty name and password; a successful login
                    // (0) also sends progress and rebuilds resultsMenu.
                    if ((UiResources.mapKeyCode(this.pendingKey) == -6 || UiResources.mapKeyCode(this.pendingKey) == -5)
                        && this.loginNameField.getText().length() > 0 && this.passwordField.getText().length() > 0) {
                        this.onKey(0);
                        if (this.nameMode == 1) {
                            int loginResult;
                            if ((loginResult = this.tourManager.logIn(
                                this.loginNameField.getText(), this.passwordField.getText())) == 1) {
                                SceneView.pushPanel(57);
                            } else if (loginResult == 2) {
                                SceneView.pushPanel(58);
                            } else if (loginResult == 3) {
                                SceneView.pushPanel(55);
                            } else if (loginResult == 0) {
                                this.tourManager.sendProgress();
                                this.resultsMenu = new ResultsMenu(UiResources.offsetX - 15, this.tourManager);
                                this.scrollPanel.setModel((TextPages)null);
                                System.gc();
                                SceneView.pushPanel(59);
                            } else {
                                SceneView.pushPanel(9);
                            }

                            if (TourManager.userScore > 0) {
                                this.registerButton.setTextId(218);
                                this.logInOutButton.setTextId(219);
                            }
                        } else if (this.nameMode == 2) {
                            int changeResult;
                            if ((changeResult = this.tourManager.changePassword(
                                this.loginNameField.getText(), this.passwordField.getText())) == 2) {
                                SceneView.pushPanel(58);
                            } else if (changeResult == 0) {
                                SceneView.pushPanel(60);
                            } else {
                                SceneView.pushPanel(9);
                            }
                        }

                        // Both modes return directly to accountPanel with no slide, whatever the
                        // result.
                        this.currentPanel = this.accountPanel;
                    }

                    if (this.loginNameField.getText().length() > 0 && this.passwordField.getText().length() > 0) {
                        ButtonBar.getInstance().setLeftSlot(ButtonBar.leftButton, -6);
                    } else {
                        ButtonBar.getInstance().setLeftSlot(null, -6);
                    }

                    ButtonBar.getInstance().setRightSlot(ButtonBar.centerButton, -7);
                    return;
                }

                this.onKey(0);
                this.setCurrentPanel(this.accountPanel);
                return;
            }

            // Every other panel has been handled by now, so only confirmPanel remains.
            if (this.currentPanel != this.confirmPanel) {
                return;
            }

            if (this.mapKeyToAction(this.pendingKey) == -11) {
                this.onKey(0);
                this.currentPanel = this.accountPanel;
                this.scrollPanel.setModel((TextPages)null);
                return;
            }

            if (this.confirmPanel.handleKey(this.pendingKey)) {
                if (this.yesButton.isToggled()) {
                    this.onKey(0);
                    this.yesButton.reset();
                    this.setCurrentPanel(this.accountPanel);
                    // After a successful logOut, a positive userScore leads to sending progress;
                    // otherwise the button labels are reset to the signed-out pair.
                    if (this.tourManager.logOut() == 0) {
                        if (TourManager.userScore > 0) {
                            this.tourManager.sendProgress();
                            this.resultsMenu = new ResultsMenu(UiResources.offsetX - 15, this.tourManager);
                            this.scrollPanel.setModel((TextPages)null);
                            System.gc();
                            SceneView.pushPanel(56);
                            return;
                        }

                        SceneView.pushPanel(54);
                        this.registerButton.setTextId(216);
                        this.logInOutButton.setTextId(217);
                        return;
                    }

                    SceneView.pushPanel(9);
                    return;
                }

                if (this.noButton.isToggled()) {
                    this.onKey(0);
                    this.noButton.reset();
                    this.setCurrentPanel(this.accountPanel);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles keys on spareScreen, which lists the tours. In state 0, confirm fetches the list; in
     * state 1, other keys move through it, and back leaves.
     */
    private void handleTourList() {
        if (this.mapKeyToAction(this.pendingKey) == -11) {
            // Back in state 0 goes to the main panel unless the tour has expired, in which case it
            // only switches to state 2.
            if (this.onlineState == 0) {
                this.onKey(0);
                if (this.tourManager.isExpired()) {
                    this.onlineState = 2;
                } else {
                    this.setCurrentPanel(this.mainPanel);
                }

                SceneView.setVisible(false);
                return;
            }

            if (this.onlineState == 1) {
                this.onKey(0);
                this.setCurrentPanel(this.mainPanel);
                SceneView.setVisible(false);
                return;
            }
        }

        if (this.onlineState == 0
            && (UiResources.mapKeyCode(this.pendingKey) == -5 || UiResources.mapKeyCode(this.pendingKey) == -6
                || UiResources.toGameAction(this.pendingKey) == 8)) {
            this.onKey(0);
            int res;
            // A successful sync fills the panel with one entry per tour. Each title is registered
            // in UiResources under text id tourTitleTextId + i, so tour 2 uses tourTitleTextId +
            // 2.
            if ((res = this.tourManager.syncTourList()) == 0) {
                this.onlineState = 1;
                SceneView.pushPanel(22);
                SceneView.setVisible(false);
                // resetItemCount is called before entries are added, so a new sync starts from the
                // panel's fixed items.
                this.spareScreen.resetItemCount();

                for (int i = 0; i < this.tourManager.getTourCount(); i++) {
                    UiResources.setTourTitle(i, this.tourManager.getTourTitle(i));
                    this.spareScreen.addItem(
                        new ToggleItem((SlidingMenu)null, 0, 0, UiResources.tourTitleTextId + i, UiResources.font2), (byte)0);
                }
                return;
            }

            // Result 1 returns to the main panel with a message. Other non-zero results only
            // consume the key.
            if (res == 1) {
                this.setCurrentPanel(this.mainPanel);
                SceneView.pushPanel(9);
                SceneView.setVisible(false);
            }
            return;
        }

        if (this.onlineState == 1) {
            this.spareScreen.handleKey(this.pendingKey);
        }
    }

    /**
     * Re-adopts the tour that ResultsScreen held during the race, decodes its page image again and
     * opens the page view directly.
     */
    public final void returnToTour() {
        this.tourManager = ResultsScreen.gameData;

        try {
            this.trackTexture = null;
            System.gc();
            this.trackTexture = new QuadSprite(
                RaceScreen2.decodeTileImage(this.tourManager.getPageStream(), "/images/ts2.png", true)
            );
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.currentPanel = this.accountPanel;
        this.onlineState = 2;
    }

    /**
     * Fills levelList with the built-in level names followed by the reachable campaign nodes, and
     * records the built-in count and the node map that other methods use to split the list.
     */
    private void loadLevelList() {
        this.levelList.clearItems();
        this.builtinLevelCount = 0;

        // Built-in levels are listed one per line
        try {
            InputStream stream = this.getClass().getResourceAsStream("/levels/list.txt");
            InputStreamReader stringBuffer = new InputStreamReader(stream, "UTF-8");
            int c = 0;
            String temp = "";

            // Reads one char at a time, ending a name at each '\n'. For example, "a\nb" gives two
            // rows, "a" and "b".
            while (c != -1) {
                if ((c = stringBuffer.read()) != -1) {
                    if ((char)c == '\n') {
                        this.levelList.addLabel(temp);
                        this.builtinLevelCount++;
                        temp = "";
                    } else {
                        temp = temp + (char)c;
                    }
                }
            }
            // A last line with no trailing newline is still added.
            if (temp.length() > 0) {
                this.levelList.addLabel(temp);
                this.builtinLevelCount++;
            }
            // Any failure, including a missing list file, is swallowed, and the rows added up to
            // that point remain.
            stringBuffer.close();
        } catch (Exception e) {
        }

        GameSettings.isSupported();

        this.levelCount = 0;
        LevelMapScreen data = this.owner.getCurrentCampaign();

        // Only reachable nodes are listed. For example, with 3 built-in rows and nodes 1 and 4
        // reachable, row 4 gives currentLevelIndex 1 and levelIndexMap[1] = 4.
        for (int i = 0; i < data.getNodeCount(); i++) {
            if (data.isReachable(i)) {
                this.levelList.addLabel(data.getNodeName(i));
                this.levelIndexMap[this.levelCount] = i;
                this.levelCount++;
            }
        }
    }

    /**
     * Rebuilds the environment rows and, when needed, the lap rows for the selected level, and
     * selects the first environment row.
     */
    private void refreshLevelMenu() {
        this.carList.clearItems();
        LevelMapScreen data = this.owner.getCurrentCampaign();

        // Built-in levels offer all five types (text ids 76 to 80). Campaign nodes offer only the
        // types for which hasFlag is true.
        for (int i = 0; i < 5; i++) {
            if (this.levelList.getSelectedIndex() < this.builtinLevelCount
                || data.hasFlag(this.levelIndexMap[this.currentLevelIndex()], i)) {
                this.carList.addItem(i + 76);
            }
        }

        this.carList.setSelectedIndex(0);
        int maxIndex;
        // Built-in levels allow 8 laps; campaign nodes allow getNodeScore laps.
        if (this.levelList.getSelectedIndex() < this.builtinLevelCount) {
            maxIndex = 8;
        } else {
            maxIndex = data.getNodeScore(this.levelIndexMap[this.currentLevelIndex()]);
        }

        // The lap list is rebuilt only when its length changes, so the lap choice survives moving
        // between levels with the same lap count.
        if (maxIndex != this.lapList.getItemCount()) {
            this.lapList.clearItems();

            for (int i = 1; i <= maxIndex; i++) {
                this.lapList.addLabel("" + i);
            }

            this.lapList.setSelectedIndex(0);
        }
    }

    /**
     * Position within the campaign rows; negative for built-in rows, so callers check
     * builtinLevelCount first.
     */
    private int currentLevelIndex() {
        return this.levelList.getSelectedIndex() - this.builtinLevelCount;
    }

    public final void unloadModels() {
        trackLibrary.unload();
        System.gc();
    }

    /**
     * Freezes the zoom at its limit, sets the direction to -1 for the way back, and hands control
     * to the campaign screen.
     */
    public final void endTransition() {
        this.sceneScale = this.transitionLimit;
        this.transitionDirection = -1;
        this.transitioning = false;
        this.owner.showCampaign();
    }

    /**
     * Starts the zoom in the current direction and works out where the zoomed sprite should sit
     * relative to the campaign map's scroll position.
     */
    private void startTransition() {
        // The main panel offset is reset only when zooming in.
        if (this.transitionDirection == 1) {
            ((TimedMenu)this.mainPanel).setOffsetDefault();
        }

        this.transitioning = true;
        // For example, offsetY 320 gives a limit of 18.375.
        this.transitionLimit = 5880.0F / UiResources.offsetY;
        // The scroll offset is turned into a fraction of the scrollable width, centred on zero,
        // and scaled by -90 / offsetX. For example, width 480, offsetX 240 and scroll offset 0
        // give -0.5 × -0.375 = 0.1875. A map no wider than the view gives 0.
        float dx = this.owner.getCurrentCampaign().getMapWidth() - UiResources.offsetX;
        if (dx == 0.0F) {
            this.tiltX = 0.0F;
        } else {
            this.tiltX = -this.owner.getCurrentCampaign().getOffsetX() / dx - 0.5F;
        }

        // The same calculation vertically, scaled by 50 / offsetY. For example, height 640,
        // offsetY 320 and offset 0 give -0.5 × 0.15625 ≈ -0.078.
        float dy = this.owner.getCurrentCampaign().getMapHeight() - UiResources.offsetY;
        if (dy == 0.0F) {
            this.tiltY = 0.0F;
        } else {
            this.tiltY = -this.owner.getCurrentCampaign().getOffsetY() / dy - 0.5F;
        }

        this.tiltX = this.tiltX * (-90.0F / UiResources.offsetX);
        this.tiltY = this.tiltY * (50.0F / UiResources.offsetY);
    }

    /**
     * Appends this screen's four entries after the superclass's optionsPanel items, which fixes
     * their on-screen order.
     */
    protected final void buildSubMenus() {
        super.buildSubMenus();
        this.playerNameButton = new ToggleItem((SlidingMenu)null, 0, 0, 100, UiResources.font2);
        this.optionsPanel.addItem(this.playerNameButton, (byte)0);
        this.extrasEntry = new ToggleItem((SlidingMenu)null, 0, 0, 54, UiResources.font2);
        this.optionsPanel.addItem(this.extrasEntry, (byte)0);
        this.connectionTestButton = new ToggleItem((SlidingMenu)null, 0, 0, 227, UiResources.font2);
        this.optionsPanel.addItem(this.connectionTestButton, (byte)0);
        this.moreEntry = new ToggleItem((SlidingMenu)null, 0, 0, 154, UiResources.font2);
        this.optionsPanel.addItem(this.moreEntry, (byte)0);
    }

    /**
     * The superclass handles its own entries first; these four are checked afterwards in this
     * order.
     */
    protected final void handleOptionsPanelKey() {
        super.handleOptionsPanelKey();
        if (this.playerNameButton.isToggled()) {
            this.onKey(0);
            this.playerNameButton.reset();
            this.playerNameField.setText(GameSettings.playerName);
            this.setCurrentPanel(this.playerNamePanel);
        } else if (this.extrasEntry.isToggled()) {
            this.onKey(0);
            this.extrasEntry.reset();
            this.setCurrentPanel(this.extrasPanel);
        } else if (this.connectionTestButton.isToggled()) {
            this.onKey(0);
            this.connectionTestButton.reset();
            // The connection test counts as passed only if the response body is exactly "OK"; a
            // null or different body pushes the other message panel.
            String url = GameSettings.serverUrl + "?a=" + "tc";
            byte[] data = RemoteApiClient.httpGet(url, true, null);
            if (data != null && new String(data).compareTo("OK") == 0) {
                SceneView.pushPanel(64);
            } else {
                SceneView.pushPanel(15);
            }
        } else if (this.moreEntry.isToggled()) {
            this.onKey(0);
            this.moreEntry.reset();
            // Records that the picker came from options, so finishing or backing out returns
            // there.
            this.fromSettings = true;
            this.loadNameList();
            this.setCurrentPanel(this.nameEntryPanel);
        }
    }

    /**
     * Loads the preview sprite for the selected level and environment; the IOException is left to
     * the caller, which prints it.
     */
    private void loadTrackTexture() throws IOException {
        this.trackTexture = null;
        System.gc();
        String texPath = "/images/tc.png";
        int type;
        // Environment types 0 and 1 share tc.png. Types 2, 3 and 4 pick their own files.
        if ((type = this.carList.getItem(this.carList.getSelectedIndex()).getTextId() - 76) != 0 && type != 1) {
            if (type == 2) {
                texPath = "/images/tsn.png";
            } else if (type == 3) {
                texPath = "/images/td.png";
            } else if (type == 4) {
                texPath = "/images/tf.png";
            }
        } else {
            texPath = "/images/tc.png";
        }

        // The directory is "/levels/" followed by the built-in row's label, or by the campaign
        // node's getLevelDir result.
        this.trackTexture = new QuadSprite(
            RaceScreen2.loadTileImage(
                "/levels/" + (this.levelList.getSelectedIndex() < this.builtinLevelCount
                        ? this.levelList.getLabel(this.levelList.getSelectedIndex())
                        : this.owner.getCurrentCampaign().getLevelDir(this.levelIndexMap[this.currentLevelIndex()])),
                texPath, true
            )
        );
    }

    /**
     * Builds a fresh panel on every call and shows it at once, skipping setCurrentPanel's
     * animation and hiding the logo.
     */
    public final void showStoreLevelPanel() {
        this.storeLevelPanel = new SlidingMenu((SlidingMenu)null, 0, 0, this.panelWidth, this.panelHeight, 9, true);
        this.storeLevelPanel.addItem(new WrappedLabel((SlidingMenu)null, 0, 0, 228, UiResources.font2), (byte)2);
        this.storeLevelPanel.addItem(new BlankWidget(3), (byte)0);
        this.storeLevelPanel.addItem(new WrappedLabel((SlidingMenu)null, 5, 0, 229, UiResources.font2, false), (byte)0);
        this.storeLevelField = new TextItem(this.storeLevelPanel, 0, 0, 300, 30, 229);
        this.storeLevelPanel.addItem(this.storeLevelField, (byte)0);
        this.currentPanel = this.storeLevelPanel;
        this.storeLevelPanel.scrollToEnd();
        this.showLogo = false;
    }

    /**
     * Opens accountPanel. It first makes sure a tour is loaded and sets onlineState from its
     * condition; also reached through requestClose.
     */
    private void openOnlineMenu() {
        this.trackTexture = null;
        background.setColor(0);
        // Tour setup runs before the first opening, in state 0, or when the tour has expired.
        // Otherwise the existing tour is reused unchanged.
        if (this.onlineState < 0
            || this.onlineState == 0
            || this.tourManager != null && this.tourManager.isExpired()) {
            if (this.tourManager != null && this.tourManager.isExpired()) {
                SceneView.pushPanel(20);
                SceneView.setVisible(true);
                SceneView.dismissTop(false);
                this.onlineState = 0;
            } else if (ResultsScreen.gameData != null) {
                this.tourManager = ResultsScreen.gameData;
            } else {
                if (this.tourManager == null) {
                    this.tourManager = new TourManager();
                }

                // If the stored tour cannot be loaded, or has expired, a message is shown and the
                // user must refresh in state 0; otherwise page browsing starts at state 2 with its
                // image.
                if (!this.tourManager.loadTourFromStore()) {
                    SceneView.setVisible(true);
                    SceneView.pushPanel(19);
                    SceneView.dismissTop(false);
                    this.onlineState = 0;
                } else if (this.tourManager.isExpired()) {
                    SceneView.pushPanel(20);
                    SceneView.setVisible(true);
                    SceneView.dismissTop(false);
                    this.onlineState = 0;
                } else {
                    this.onlineState = 2;

                    try {
                        this.trackTexture = new QuadSprite(
                            RaceScreen2.decodeTileImage(this.tourManager.getPageStream(), "/images/ts2.png", true)
                        );
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // The button labels are set from the sign of userScore before the panel is shown.
        this.onKey(0);
        this.onlineEntry.reset();
        if (TourManager.userScore < 0) {
            this.registerButton.setTextId(216);
            this.logInOutButton.setTextId(217);
        } else {
            this.registerButton.setTextId(218);
            this.logInOutButton.setTextId(219);
        }

        this.setCurrentPanel(this.accountPanel);
    }

    /**
     * Same as resetToMain, but the logo is shown again.
     */
    public final void showMainMenu() {
        this.resetToMain();
        this.showLogo = true;
    }

    /**
     * Creates the question panel with only two buttons and menuStep 0; showHintLevelQuestion adds
     * the third.
     */
    private void buildQuestionPanel() {
        this.gameModePanel = new SlidingMenu((SlidingMenu)null, 0, 0, this.panelWidth, this.panelHeight, 9, true);
        this.gameModePanel.addItem(new WrappedLabel((SlidingMenu)null, 0, 0, 141, UiResources.font2), (byte)2);
        this.gameModePanel.addItem(new BlankWidget(3), (byte)0);
        this.modeOneButton = new ToggleItem(this.gameModePanel, 0, 0, 144, UiResources.font2);
        this.gameModePanel.addItem(this.modeOneButton, (byte)0);
        this.modeTwoButton = new ToggleItem(this.gameModePanel, 0, 0, 143, UiResources.font2);
        this.gameModePanel.addItem(this.modeTwoButton, (byte)0);
        this.menuStep = 0;
    }

    /**
     * Builds the panel if needed and relabels it for the vibration step, but does not make it
     * current.
     */
    public final void showVibrationQuestion() {
        if (this.gameModePanel == null) {
            this.buildQuestionPanel();
        }

        this.gameModePanel.setTitleId(148);
        this.modeOneButton.setTextId(149);
        this.modeTwoButton.setTextId(150);
        this.menuStep = 1;
        this.gameModePanel.scrollToEnd();
    }

    /**
     * Needs gameModePanel to exist already. Each call adds a new third button to it.
     */
    public final void showHintLevelQuestion() {
        this.gameModePanel.setTitleId(199);
        this.modeThreeButton = new ToggleItem(this.gameModePanel, 0, 0, 142, UiResources.font2);
        this.gameModePanel.addItem(this.modeThreeButton, (byte)0);
        this.modeOneButton.setTextId(200);
        this.modeTwoButton.setTextId(224);
        this.modeThreeButton.setTextId(201);
        this.menuStep = 3;
        this.gameModePanel.scrollToEnd();
    }

    /**
     * Needs gameModePanel to exist already. Makes it current directly with no slide.
     */
    public final void showPhoneQuestion() {
        this.gameModePanel.setTitleId(151);
        this.modeOneButton.setTextId(152);
        this.modeTwoButton.setTextId(153);
        this.menuStep = 2;
        this.currentPanel = this.gameModePanel;
        this.gameModePanel.scrollToEnd();
    }

    /**
     * Rebuilds the panel from scratch, so the third button from the hint step is not carried over,
     * and shows it directly.
     */
    public final void showSoundQuestion() {
        this.buildQuestionPanel();
        this.currentPanel = this.gameModePanel;
        this.gameModePanel.scrollToEnd();
        this.showLogo = false;
    }

    /**
     * When the picker was opened from options, a failure shows message panel 9 and the main menu;
     * otherwise it aborts to the title.
     */
    private void exitOrBack() {
        if (!this.fromSettings) {
            this.owner.abortToTitle();
        } else {
            SceneView.setEnabled(false);
            SceneView.pushPanel(9);
            this.showMainMenu();
        }
    }

    /**
     * Creates nameList and the client on first use. Then it fetches the first list, fills it, and
     * sets nameStep to 1, or calls exitOrBack when the fetch returns null.
     */
    private void loadNameList() {
        if (this.remoteClient == null) {
            this.nameList = new LabelItem(this.nameEntryPanel, 100, 60, 146);
            this.nameList.setReversed(true);
            this.nameEntryPanel.addItem(this.nameList, (byte)1);
            this.remoteClient = new RemoteApiClient();
        }

        String[] names;
        if ((names = this.remoteClient.fetchList()) == null) {
            this.exitOrBack();
        } else {
            this.nameList.clearItems();
            this.nameList.setTitleId(146);

            for (int i = 0; i < names.length; i++) {
                this.nameList.addLabel(names[i]);
            }

            this.nameList.setSelectedIndex(0);
            this.nameStep = 1;
        }
    }

    public final boolean checkSoftKeys(int x, int y) {
        return super.checkSoftKeys(x, y);
    }

    /**
     * On mainPanel, and on accountPanel outside state 3, horizontal drags act as next and previous
     * commands; other panels use the inherited handling.
     */
    public final void onPointerPressed(int x, int y) {
        if (this.currentPanel == this.mainPanel || this.currentPanel == this.accountPanel && this.onlineState != 3) {
            // Horizontal swipes switch between menu entries
            if (this.lastPointerX >= 0) {
                // A change of drag direction starts the sum again.
                if (ObjectList.sign((float)this.dragOffset) != ObjectList.sign((float)(this.lastPointerX - x))) {
                    this.dragOffset = 0;
                }

                // Moving left adds to the offset. For example, from x 200 to 120 adds 80, which
                // passes 70, sends the down action and resets the sum.
                this.dragOffset -= x - this.lastPointerX;
                if (this.dragOffset > 70) {
                    this.onCommand(UiResources.getDownAction());
                    this.dragOffset = 0;
                    this.repaintRequested = true;
                } else if (this.dragOffset < -70) {
                    this.onCommand(UiResources.getUpAction());
                    this.dragOffset = 0;
                    this.repaintRequested = true;
                }
            }

            // Marks the gesture as handled here, so the matching release is not treated as a tap.
            this.keyConsumed = true;
            this.lastPointerX = x;
        } else {
            super.onPointerPressed(x, y);
        }
    }

    /**
     * A release after a handled drag just resets the drag state and forwards the release to the
     * panel. Other releases act as taps on the current panel.
     */
    public final void onPointerReleased(int x, int y) {
        if (this.keyConsumed) {
            this.keyConsumed = false;
            this.lastPointerX = -1;
            this.currentPanel.pointerReleased(x, y);
            this.dragOffset = 0;
        } else {
            boolean handled = false;
            if (this.currentPanel == this.accountPanel) {
                // In page view, a click that tourManager accepts decodes the page image again.
                if (this.onlineState == 2 && this.tourManager.handleClick(x, y)) {
                    try {
                        this.trackTexture = null;
                        System.gc();
                        this.trackTexture = new QuadSprite(
                            RaceScreen2.decodeTileImage(this.tourManager.getPageStream(), "/images/ts2.png", true)
                        );
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    handled = true;
                } else {
                    super.onPointerReleased(x, y);
                }
            } else if (this.currentPanel == this.mainPanel) {
                // Tap zones 70 px high along the bottom: the left 100 px send the up action, the
                // right 100 px send down, and a 200 px centre band sends -201. The centre of the
                // screen also sends -201 when item 2 is selected. Only the bottom zones buzz.
                if (x < 100 && y > UiResources.offsetY - 70) {
                    KORa.buzz();
                    this.onCommand(UiResources.getUpAction());
                    handled = true;
                } else if (x > UiResources.offsetX - 100 && y > UiResources.offsetY - 70) {
                    KORa.buzz();
                    this.onCommand(UiResources.getDownAction());
                    handled = true;
                } else if ((x > UiResources.offsetX / 2 - 100 && x < UiResources.offsetX / 2 + 100
                    && y > UiResources.offsetY - 70)
                    || (
                        this.mainPanel.getSelectedIndex() == 2
                            && x > UiResources.offsetX / 4
                            && x < 3 * UiResources.offsetX / 4
                            && y > UiResources.offsetY / 4
                            && y < 3 * UiResources.offsetY / 4
                    )) {
                    if (x > UiResources.offsetX / 2 - 100 && x < UiResources.offsetX / 2 + 100
                        && y > UiResources.offsetY - 70) {
                        KORa.buzz();
                    }

                    this.onCommand(-201);
                    handled = true;
                }
            } else if (this.currentPanel == this.levelPanel) {
                int savedIndex = this.currentLevelIndex();
                int savedLaps = this.carList.getSelectedIndex();
                int savedLevel = this.carList.getItem(savedLaps).getTextId();
                super.onPointerReleased(x, y);
                if (savedIndex != this.currentLevelIndex()) {
                    this.refreshLevelMenu();
                    if (savedLaps < this.carList.getItemCount()
                        && this.carList.getItem(savedLaps).getTextId() == savedLevel) {
                        this.carList.setSelectedIndex(savedLaps);
                    }

                    try {
                        this.loadTrackTexture();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (savedLaps != this.carList.getSelectedIndex()
                    && (savedLaps > 1 || this.carList.getSelectedIndex() > 1)) {
                    try {
                        this.loadTrackTexture();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                super.onPointerReleased(x, y);
            }

            // Only taps that issued a command mark the frame for key handling.
            if (handled) {
                this.repaintRequested = true;
            }
        }
    }

    /**
     * Only sets a flag; the online menu opens in the next update, and drawing is skipped until
     * then.
     */
    public final void requestClose() {
        this.closing = true;
    }
}
