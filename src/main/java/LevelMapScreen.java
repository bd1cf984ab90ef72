/*
 * Shows a scrollable campaign map whose nodes each group several race stages, with stages
 * appearing as a saved progress counter rises. loadData reads nodes, unlock thresholds, messages
 * and stages from the mapName + ".000" resource; loadProgress then restores per-stage results from
 * a compressed record store, and updateNodeStates works out which nodes are visible, each node's
 * stage order and the completion percent. Keys reach onCommand and taps reach the pointer
 * handlers, which move the selection, open a preview through launchLevel and at last set
 * launching, so that update hands the chosen stage to the race via applyLevelConfig.
 * applyLevelResult folds a finished race back in, saves, and queues unlock and reveal panels that
 * render and render3D show until dismissed. syncDownload and uploadProgress exchange the saved
 * record with a server.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * onCommand and the pointer handlers test modal states in a fixed order: confirmation, message
 * box, queued unlock panels, revealed-node panels, car selection, stage preview, and only then map
 * navigation. A new state must be placed into that chain, or keys will fall through to the map.
 */
public class LevelMapScreen extends GameObject {
    // Resources
    protected Image backgroundImage = null;
    /**
     * Each image is a horizontal strip of 29-pixel frames. The drawing code clips to one frame and
     * shifts the image left by the frame index times 29. The index is 4 for a node with open
     * stages, plus the truncated pulse for the selected node; with pulse 2.7 on such a node that
     * gives frame 6.
     */
    protected Image starImage = null;
    /**
     * Boss-node strip with 26-pixel frames, drawn through a 26x33 clip and indexed the same way as
     * the star strip.
     */
    protected Image questionImage = null;

    // Scrolling
    private float offsetX = 0, offsetY = 0;
    /**
     * Target scroll position that centerOn and dragging set; clampView keeps it between the
     * negative overhang of the map and zero. offsetX/offsetY hold the animated position that is
     * actually drawn.
     */
    private int viewX = 0, viewY = 0;
    /**
     * Distance from the drawn offset to the target, taken when the target was set. Each update
     * moves by delta * deltaX / scrollSmoothing, so a trip takes scrollSmoothing units of delta:
     * with deltaX -200, delta 0.1 and smoothing 0.5, the step is -40 per frame for five frames.
     */
    private int deltaX = 0, deltaY = 0;
    /**
     * Divisor for the scroll step; lower values shorten the glide.
     */
    private float scrollSmoothing = 0.5f;

    // Nodes
    private int nodeCount = 0;
    /**
     * Column 4 starts at Integer.MAX_VALUE each load and only ever drops. updateNodeStates
     * compares it against lastProgress to detect a node that has just become visible.
     */
    private int[][] nodes = null;  // x, y, stage count (-1 when hidden), open stages, lowest required progress
    /**
     * Per-node data read from the map file: nodeFlags is a bit mask tested by hasFlag, nodeScores
     * is a signed byte value, and nodeIsBoss switches the info box, marker strip and launch rules
     * to the boss variants.
     */
    private String[] nodeNames = null;
    private String[] levelDirs = null;
    private int[] nodeFlags = null;
    private int[] nodeScores = null;
    private boolean[] nodeIsBoss = null;
    /**
     * Animation frame for the selected marker. It bounces between 0.2 and 3.8, and truncation
     * turns it into frame offsets 0 to 3.
     */
    private float pulse = 0.5f;
    private int selectedNode = 0;
    /**
     * Either 1 or -1; it flips whenever pulse hits a bound.
     */
    private int pulseDirection = 1;

    // Stages
    protected int stageCount = 0;
    /**
     * A positive reward (column 3) is added to progress when a normal node's stage is first won. A
     * negative reward on a boss stage names a car: the value is negated, then 1 maps to 0, 5 to 1
     * and 7 to 5. Columns 5 and 6 come from the race result methods and, like column 7, are
     * persisted.
     */
    private int[][] stages = null;  // kind, node index, required progress, reward, data offset, result 1, result 2, extra
    /**
     * Set once a stage is first won and kept across saves. Done stages move to the end of their
     * node's list.
     */
    private boolean[] stageDone = null;
    /**
     * Persisted per stage; applyLevelResult sets it false whenever either stored record changes.
     */
    private boolean[] stageDirty = null;
    private int reserved = 0;

    // Progress
    protected int progress = 0;

    // State
    private byte renderState = 3;
    protected BitmapFont smallFont = null;
    protected BitmapFont markFont = null;
    /**
     * For each visible node, the stage indices in display order: open stages first, then done
     * ones. cursor indexes into the selected node's row, so any reorder must reset cursor.
     */
    private int[][] nodeStageIndex = null;
    /**
     * Caps how many stage rows count towards the info box height and the vertical centering in
     * centerOn.
     */
    private int maxDisplayed = 7;
    /**
     * Selected row in the selected node's stage list. Up and down wrap it modulo the node's stage
     * count.
     */
    private int cursor = 0;
    /**
     * Base resource name; ".000" holds the map layout and ".001" is handed to the race as its
     * level file.
     */
    protected String mapName = null;
    /**
     * Record store whose record 1 holds the compressed save written by saveProgress.
     */
    public String scoreStoreName = "KORa_score";
    /**
     * Gate for update, onCommand and renderOverlay; it is set only after loadImages finishes
     * without an IOException.
     */
    protected boolean loaded = false;
    private boolean rendering = false;
    /**
     * Holds a raw count of done non-boss stages during updateNodeStates until computePercent turns
     * it into a percentage.
     */
    protected int completionPercent = 0;
    /**
     * Preview image loaded by launchLevel. Its height also sizes the preview tap area in
     * onPointerReleased.
     */
    private Image thumbnail = null;
    /**
     * One more than the count byte in the map file. It sizes thresholds and unlockedCars and
     * bounds the cycling in advanceTarget.
     */
    private int flagCount = 0;
    /**
     * Filled from the map file for all but the last slot, which stays 0.
     */
    private int[] thresholds = null;

    /**
     * Progress value from the previous updateNodeStates pass. Anything whose threshold lies above
     * it but within the current progress counts as newly reached; the initial MAX_VALUE means
     * nothing qualifies before the first pass.
     */
    private int lastProgress = Integer.MAX_VALUE;

    /**
     * Nodes revealed since the last pass, shown top first, one reveal panel each. It holds at most
     * 10 entries.
     */
    protected int[] pathStack = null;
    protected int pathDepth = 0;
    /**
     * Car indices waiting for an unlock panel, shown from the top. It holds at most 7 entries at
     * once.
     */
    protected int[] pendingSteps = null;
    protected int pendingCount = 0;

    /**
     * Terrain quad for the reveal panel, built lazily by render3D and dropped when that panel is
     * dismissed, so the next node builds its own.
     */
    private QuadSprite model = null;
    /**
     * Size of the centered panel used by the 3D viewport, the message box and the hit tests. The
     * width is lowered to the screen width when the message box is first created.
     */
    private int panelWidth = 200;
    private int panelHeight = 200;
    /**
     * Rotation in degrees for the panel models. It advances only while a panel is up and wraps
     * past 360.
     */
    private float spinAngle = 60;
    private boolean selecting = false;
    /**
     * Car index passed on as RaceScreen2.selectedCarIndex. launchLevel sets it to -10 while it
     * configures the race, then replaces it with the race screen's own selection.
     */
    private int targetStage = 0;
    /**
     * Set when the player commits; the next update applies the level configuration and starts the
     * race.
     */
    private boolean launching = false;
    private boolean previewing = false;
    protected Image arrowImage = null;
    /**
     * Number of unlocked cars, refreshed by updateNodeStates. The selection arrows are drawn only
     * when it is positive.
     */
    private int unlockedCount = 0;
    private ScrollBar messageBox = null;
    private boolean showingMessage = false;
    /**
     * Last key buffered for the message box; Integer.MAX_VALUE means none. It stays until onKey or
     * clearHandledKey resets it, so update may pass the same key on several frames.
     */
    private int pendingKey = Integer.MAX_VALUE;

    // Server sync
    private static String uploadUrl = "http://sync.example/c.php?a=u";
    /**
     * Endpoint for syncDownload; uploadUrl is its counterpart for uploadProgress.
     */
    private static String downloadUrl = "http://sync.example/c.php?a=d";
    private int messageCount = 0;
    /**
     * Parallel arrays of progress thresholds and text file names. updateNodeStates opens the
     * matching "/ui/" text when a threshold is newly crossed.
     */
    private int[] messageThresholds = null;
    private String[] messageNames = null;
    /**
     * Progress level above which, when GameSettings.isSupported() is false, stages stay hidden.
     * The one exception is a boss node's stage requiring exactly this level. Crossing it in that
     * mode also starts the confirmation sequence.
     */
    private int visibleLimit = 2;
    /**
     * Counts centerOn calls since the last reset. clampView snaps the drawn offset to the target
     * only while it equals 1, so the first centering jumps and later ones glide.
     */
    private int setupStep = 0;
    private RaceScreen2 levelScreen = null;
    /**
     * Indexed by car. Filled from done boss stages in loadProgress and by unlockNext; read through
     * isUnlocked.
     */
    private boolean[] unlockedCars = null;
    /**
     * Both flags are set together by updateNodeStates. update consumes the pair, while onCommand
     * clears confirming alone.
     */
    private boolean confirming = false;
    private boolean exiting = false;
    /**
     * Set when a tap was handled, so that clearHandledKey discards the buffered key.
     */
    private boolean consumed = false;
    /**
     * Previous pointer position during a drag; -1 means no drag is in progress.
     */
    private int lastDragX = -1, lastDragY = -1;
    /**
     * Set by every press that doesn't land on a stage row, so the following release only ends the
     * drag.
     */
    private boolean dragReset = false;

    /**
     * Leaves every map array null; loadData must run before any render or input method touches the
     * nodes.
     */
    public LevelMapScreen(MainCanvas mainCanvas) {
        super(mainCanvas);
    }

    /**
     * Allocates the reveal and unlock queues before loadData, because later refresh and result
     * passes push into them.
     */
    public LevelMapScreen(MainCanvas mainCanvas, String mapFile) {
        super(mainCanvas);
        pathStack = new int[10];
        pathDepth = 0;
        pendingSteps = new int[7];
        pendingCount = 0;
        mapName = mapFile;
        loadData();
    }

    /**
     * Loads the map images and binds the two list fonts. With keep-resources on, an existing
     * background means the set is reused.
     */
    public void loadImages() {

        try {
			// Reload when resources are not kept (unload nulled them) or when they were never
			// loaded.
			if (!GameSettings.getKeepResources() || backgroundImage == null) {
			    backgroundImage = Image.createImage(ResourceArchive.open("/images/map.jpg"));
			    starImage = Image.createImage(ResourceArchive.open("/images/st.png"));
			    questionImage = Image.createImage(ResourceArchive.open("/images/qm.png"));
			    smallFont = UiResources.compactFont2;
			    markFont = UiResources.compactGreenFont;
			    arrowImage = Image.createImage(ResourceArchive.open("/images/a.png"));
			}
		    loaded = true;
    	} catch (IOException e1) {
		}
    }

    /**
     * Releases display state, drops any queued panels and saves the current progress. Unlocks
     * behind dropped panels stay recorded in unlockedCars; only their panels are lost.
     */
    public final void unload() {
        clearHandledKey();
        loaded = false;
        showingMessage = false;
        messageBox = null;
        model = null;

		if (!GameSettings.getKeepResources()) {
		    backgroundImage = null;
		    starImage = null;
		    questionImage = null;
		    arrowImage = null;
		    smallFont = null;
		    markFont = null;
		}

        pathDepth = 0;
        pendingCount = 0;
        saveProgress();
        if (!GameSettings.gameOver) System.gc();
    }

    /**
     * Reads the map file in this order: node count, nodes, flag count and thresholds, messages,
     * stages. Any exception is swallowed, leaving whatever arrays were filled so far.
     */
    protected final void loadData() {
        try {
            loadImages();
            // Each node record holds two shorts of position, two strings and three bytes. Each
            // stage record holds two unsigned bytes and three ints.
            InputStream mapStream = ResourceArchive.open(mapName + ".000");
            nodeCount = StreamReader.readUnsignedByte(mapStream);
            nodes = new int[nodeCount][];
            nodeNames = new String[nodeCount];
            levelDirs = new String[nodeCount];
            nodeFlags = new int[nodeCount];
            nodeScores = new int[nodeCount];
            nodeIsBoss = new boolean[nodeCount];

            for (int i = 0; i < nodeCount; i++) {
                nodes[i] = new int[5];
                // File coordinates are scaled by getScale, so a stored x of 120 becomes 240 on the
                // map.
                nodes[i][0] = StreamReader.readShort(mapStream) * getScale();
                nodes[i][1] = StreamReader.readShort(mapStream) * getScale();
                // Starts hidden with no open stages; updateNodeStates fills in the real values.
                nodes[i][2] = -1;
                nodes[i][3] = 0;
                nodes[i][4] = Integer.MAX_VALUE;
                nodeNames[i] = StreamReader.readString(mapStream);
                levelDirs[i] = StreamReader.readString(mapStream);
                nodeFlags[i] = StreamReader.readByte(mapStream);
                nodeScores[i] = StreamReader.readByte(mapStream);
                nodeIsBoss[i] = StreamReader.readByte(mapStream) != 0;
            }

            // The stored count excludes one slot, so a byte of 7 gives eight car slots but reads
            // only seven thresholds.
            flagCount = StreamReader.readUnsignedByte(mapStream) + 1;
            thresholds = new int[flagCount];
            unlockedCars = new boolean[flagCount];

            for (int i = 0; i < flagCount - 1; i++) {
                thresholds[i] = StreamReader.readInt(mapStream);
                unlockedCars[i] = false;
            }
            // Car 1 starts unlocked. This needs at least two slots, meaning a stored count of at
            // least 1.
            unlockedCars[1] = true;

            messageCount = StreamReader.readUnsignedByte(mapStream);
            messageThresholds = new int[messageCount];
            messageNames = new String[messageCount];
            for (int i = 0; i < messageCount; i++) {
                messageThresholds[i] = StreamReader.readInt(mapStream);
                messageNames[i] = StreamReader.readString(mapStream);
            }

            stageCount = StreamReader.readUnsignedByte(mapStream);
            stages = new int[stageCount][];
            stageDone = new boolean[stageCount];
            stageDirty = new boolean[stageCount];

            for (int i = 0; i < stageCount; i++) {
                stages[i] = new int[8];
                stages[i][0] = StreamReader.readUnsignedByte(mapStream);
                // Node index of the stage; it must be below nodeCount, since every pass indexes
                // nodes with it.
                stages[i][1] = StreamReader.readUnsignedByte(mapStream);
                stages[i][2] = StreamReader.readInt(mapStream);
                stages[i][3] = StreamReader.readInt(mapStream);
                stages[i][4] = StreamReader.readInt(mapStream);
                // Result columns start at 0 and column 7 at -1 until loadProgress overwrites them
                // from the save.
                stages[i][5] = 0;
                stages[i][6] = 0;
                stages[i][7] = -1;
                stageDone[i] = false;
                stageDirty[i] = false;
            }

            mapStream.close();
            // Order matters: loadProgress needs the stage arrays, updateNodeStates needs the
            // restored progress, and selectStartNode needs the node states.
            loadProgress();
            updateNodeStates(false);
            setupStep = 0;
            selectStartNode();
        } catch (Exception ex) {
        }
    }

    /**
     * Multiplier applied to file coordinates; subclasses can override it.
     */
    protected int getScale() {
        return 2;
    }

    /**
     * Car 7 counts as unlocked on a first run even beyond the array. Other indices past the array
     * are locked.
     */
    public boolean isUnlocked(int car) {
        if (car == 7 && GameSettings.firstRun) return true;
        if (car >= unlockedCars.length) return false;
        return unlockedCars[car];
    }

    /**
     * Selects the first visible node that still has open stages. If there is none it falls back to
     * node 0, whether or not that node is visible.
     */
    private void selectStartNode() {
        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i][2] > 0 && nodes[i][3] > 0) {
                centerOn(nodes[i][0], nodes[i][1]);
                selectedNode = i;
                return;
            }
        }
        centerOn(nodes[0][0], nodes[0][1]);
        selectedNode = 0;
    }

    /**
     * Pushes a car index for an unlock panel; onCommand pops it when any key is pressed.
     */
    protected final void queueStep(int stageType) {
        pendingSteps[pendingCount] = stageType;
        pendingCount++;
    }

    /**
     * Recomputes with tracking on, so nodes and messages reached since the last pass are queued,
     * then re-centres as on load.
     */
    public final void refresh() {
        updateNodeStates(true);
        setupStep = 0;
        selectStartNode();
    }

    /**
     * Rebuilds the visible state from progress and stageDone. A stage counts when its required
     * progress is at most progress and it passes the visibleLimit rule. The first loop counts
     * visible and open stages per node. The second builds nodeStageIndex with the same filters, so
     * the counts match the array sizes. With trackCompletion, anything newly crossed since
     * lastProgress is queued for display.
     */
    private void updateNodeStates(boolean trackCompletion) {
        for (int i = 0; i < nodeCount; i++) {
            nodes[i][2] = -1;
            nodes[i][3] = 0;
        }
        completionPercent = 0;

        for (int s = 0; s < stageCount; s++) {
            // Same filter as in the index loops below; changing one without the others makes the
            // index array sizes disagree with the fill.
            if (stages[s][2] > progress) continue;
            if (!GameSettings.isSupported() && stages[s][2] >= visibleLimit && (!nodeIsBoss[stages[s][1]] || stages[s][2] != visibleLimit)) continue;

            // The first visible stage of a node makes it visible with count 0 and records its
            // lowest required progress.
            if (nodes[stages[s][1]][2] < 0) {
                if (stages[s][2] < nodes[stages[s][1]][4]) {
                    nodes[stages[s][1]][4] = stages[s][2];
                }
                nodes[stages[s][1]][2] = 0;
            }

            // Open stages raise the node's open count. Done stages on non-boss nodes raise the
            // completion tally; boss stages never count.
            if (!stageDone[s]) {
                nodes[stages[s][1]][3] += 1;
            } else if (!nodeIsBoss[stages[s][1]]) {
                completionPercent++;
            }

            nodes[stages[s][1]][2] += 1;
        }

        computePercent();
        nodeStageIndex = new int[nodeCount][];

        for (int j = 0; j < nodeCount; j++) {
            if (nodes[j][2] < 0) continue;

            // Sized by the first loop's count; the two fills below together place exactly that
            // many entries.
            nodeStageIndex[j] = new int[nodes[j][2]];
            int idx = 0;

            // Open stages go first, so cursor 0 lands on an open stage whenever the node has one.
            for (int s = 0; s < stageCount; s++) {
                if (stages[s][2] > progress) continue;
                if (!GameSettings.isSupported() && stages[s][2] >= visibleLimit && (!nodeIsBoss[stages[s][1]] || stages[s][2] != visibleLimit)) continue;
                if (stages[s][1] == j && !stageDone[s]) {
                    nodeStageIndex[j][idx] = s;
                    idx++;
                }
            }

            for (int s = 0; s < stageCount; s++) {
                if (stages[s][2] > progress) continue;
                if (!GameSettings.isSupported() && stages[s][2] >= visibleLimit && (!nodeIsBoss[stages[s][1]] || stages[s][2] != visibleLimit)) continue;
                if (stages[s][1] == j && stageDone[s]) {
                    nodeStageIndex[j][idx] = s;
                    idx++;
                }
            }

            // A node is newly revealed when its lowest requirement lies above the previous
            // progress. With lastProgress 5 and progress 8, a node whose lowest is 7 is pushed and
            // one whose lowest is 3 is not.
            if (trackCompletion && nodes[j][4] > lastProgress) {
                pathStack[pathDepth] = j;
                pathDepth++;
            }
        }

        unlockedCount = 0;
        for (int f = 0; f < flagCount; f++) {
            if (isUnlocked(f)) unlockedCount += 1;
        }

        // Every message crossed in this pass reuses the same box, so when several are crossed at
        // once the last one's text is what gets shown.
        for (int m = 0; m < messageCount; m++) {
            if (messageThresholds[m] <= progress) {
                if (trackCompletion && messageThresholds[m] > lastProgress) {
                    String msgFile = "/ui/" + messageNames[m];
                    showingMessage = true;
                    if (messageBox == null) {
                        if (panelWidth > UiResources.offsetX) panelWidth = UiResources.offsetX;
                        messageBox = new ScrollBar(panelWidth, panelHeight);
                    }
                    messageBox.setModel(new TextPages(msgFile, panelWidth - 10, UiResources.baseFont));
                    messageBox.setShowLabel(true);
                }
            }
        }

        // Crossing visibleLimit in unsupported mode queues a fixed series of scene panels and sets
        // confirming and exiting, so the next update starts verification and leaves the map.
        if (visibleLimit <= progress && !GameSettings.isSupported() && trackCompletion && visibleLimit > lastProgress) {
            SceneView.pushPanelWithKind(49);
            SceneView.pushPanelWithKind(50);
            SceneView.showResult(51);
            SceneView.showResult(65);
            SceneView.showResult(52);
            confirming = true;
            exiting = true;
        }

        // Recorded last, so the next pass treats only thresholds above this value as new.
        lastProgress = progress;
    }

    /**
     * Turns the done count into a percentage of stageCount minus 7. With 20 done and 47 stages,
     * that is 100 * 20 / 40 = 50.
     */
    protected void computePercent() {
        completionPercent = (int) ((float) (100 * completionPercent) / (stageCount - 7));
    }

    public final void onStart() {
    }

    /**
     * Sets a scroll target that puts the node at the viewport centre. The centre has a minimum so
     * the info box fits: x is at least 110, and y at least the list height plus 30. It reads
     * selectedNode, so callers assign that first. With three stages the height is 9 * 4 + 5 = 41,
     * so the centre y is at least 71.
     */
    private void centerOn(int nodeX, int nodeY) {
        setupStep++;
        int viewportCenterX = UiResources.offsetX / 2;
        int viewportCenterY = UiResources.offsetY / 2;

        if (viewportCenterX < 110) {
            viewportCenterX = 110;
        }

        int contentHeight = 9 * (1 + (nodes[selectedNode][2] < maxDisplayed ? nodes[selectedNode][2] : maxDisplayed)) + 5;
        if (viewportCenterY < contentHeight + 30) {
            viewportCenterY = contentHeight + 30;
        }

        // The target is the offset that moves the node onto the centre point; with the centre at
        // 120 and the node at x 300 it is -180 before clamping.
        viewX = viewportCenterX - nodeX;
        viewY = viewportCenterY - nodeY;
        clampView();
        // Recomputed after clamping so update glides exactly to the clamped target.
        deltaX = viewX - (int) offsetX;
        deltaY = viewY - (int) offsetY;
    }

    /**
     * Keeps the target between -(map size - screen size) and 0 on each axis. A 480-wide map on a
     * 240-wide screen allows x from -240 to 0. It loads the images first if the background is
     * missing.
     */
    private void clampView() {
        if (backgroundImage == null) loadImages();

        int clampedX = viewX;
        int clampedY = viewY;

        if (clampedX > 0) {
            clampedX = 0;
        } else if (clampedX < -(backgroundImage.getWidth() - UiResources.offsetX)) {
            clampedX = -(backgroundImage.getWidth() - UiResources.offsetX);
        }

        if (clampedY > 0) {
            clampedY = 0;
        } else if (clampedY < -(backgroundImage.getHeight() - UiResources.offsetY)) {
            clampedY = -(backgroundImage.getHeight() - UiResources.offsetY);
        }

        viewX = clampedX;
        viewY = clampedY;

        // On the first centering after a reset, the drawn offset jumps straight to the target.
        if (setupStep == 1) {
            offsetX = viewX;
            offsetY = viewY;
        }
    }

    public final void onRaceEnd() {
    }

    public final void onDeactivate() {
    }

    public final void onRaceStart() {
    }

    /**
     * Drops the buffered key only when a tap marked it as handled.
     */
    public final void clearHandledKey() {
        if (consumed) {
            pendingKey = Integer.MAX_VALUE;
            consumed = false;
        }
    }

    /**
     * Per-frame logic: first the pending confirmation, then a pending launch, then the message
     * box; otherwise it animates the spin, the pulse and the scroll glide.
     */
    public final void update(float delta) {
        if (!loaded) return;

        if (confirming && exiting) {
            exiting = false;
            confirming = false;
            owner.startVerification();
            showMenu();
        }

        // Applies the configuration again so the car chosen during selection, now held in
        // targetStage, reaches the race.
        if (launching) {
            launching = false;
            applyLevelConfig();
            owner.startCampaignRace();
            return;
        }

        // The message box gets the buffered key on every frame until it is replaced or cleared.
        // Actions -11 and -5 close it.
        if (showingMessage) {
            messageBox.handleKey(pendingKey);
            if (MainMenu.mapKeyToAction(pendingKey) == -11 || MainMenu.mapKeyToAction(pendingKey) == -5) {
                showingMessage = false;
            }
            return;
        }

        // The spin runs only while a 3D panel is up, so each panel starts at the angle the last
        // one left off.
        if (pendingCount > 0 || pathDepth > 0 || selecting) {
            spinAngle += 10.0F * delta;
            if (spinAngle > 360.0F) {
                spinAngle -= 360.0F;
            }
        }

        ButtonBar.getInstance().setLeftSlot(ButtonBar.leftButton, -6);
        ButtonBar.getInstance().setRightSlot(ButtonBar.centerButton, -7);

        // With delta 0.1 the pulse moves 0.9 per frame, and it reverses at either bound.
        pulse += pulseDirection * delta * 9.0F;
        if (pulse > 3.8f) {
            pulse = 3.8f;
            pulseDirection = -pulseDirection;
        }
        if (pulse < 0.2f) {
            pulse = 0.2f;
            pulseDirection = -pulseDirection;
        }

        // The step shares its sign with the travel direction, because deltaX was taken as target
        // minus offset. The clamp stops the glide at the target instead of overshooting.
        if (offsetX < viewX) {
            offsetX += delta * deltaX / scrollSmoothing;
            if (offsetX >= viewX) offsetX = viewX;
        } else if (offsetX > viewX) {
            offsetX += delta * deltaX / scrollSmoothing;
            if (offsetX <= viewX) offsetX = viewX;
        }

        if (offsetY < viewY) {
            offsetY += delta * deltaY / scrollSmoothing;
            if (offsetY > viewY) offsetY = viewY;
        } else if (offsetY > viewY) {
            offsetY += delta * deltaY / scrollSmoothing;
            if (offsetY < viewY) offsetY = viewY;
        }
    }

    /**
     * Draws the 2D part of the active panel over the 3D view: a header strip, car name and stats
     * or the revealed node name, a border and a title glyph. The stage preview is drawn instead
     * when no panel is up.
     */
    public final void render(Graphics g) {
        ButtonBar.paintBar(g, 0, UiResources.offsetY - 28);

        if (showingMessage) {
            messageBox.paint(g, (g.getClipWidth() - panelWidth) / 2, (g.getClipHeight() - panelHeight) / 2);
            return;
        }

        if (pathDepth > 0 || pendingCount > 0 || selecting) {
            g.setColor(0x666666 & 0xffffff);
            g.fillRect(UiResources.offsetX / 2 - panelWidth / 2, UiResources.offsetY / 2 - panelHeight / 2, panelWidth, 20);

            if (pendingCount > 0 || selecting) {
                // Car selection shows the candidate car; otherwise the most recently queued unlock
                // is shown.
                int stageType = selecting ? targetStage : pendingSteps[pendingCount - 1];

                if (selecting) {
                    UiResources.compactLightFont2.drawBytes(g, UiResources.getKeyGlyph(125),
                        (UiResources.offsetX - UiResources.compactLightFont2.textWidth(UiResources.getKeyGlyph(125))) / 2,
                        UiResources.offsetY / 2 - panelHeight / 2 + 2);

                    if (unlockedCount > 0) {
                        // The arrow image holds two 13-pixel frames. The left clip shows the first
                        // frame, and the right one is drawn 13 pixels further left so the second
                        // frame falls inside its clip.
                        g.setClip((UiResources.offsetX - panelWidth) / 2 + 2, UiResources.offsetY / 2 + panelHeight / 2 - 48 - 5 - 3, 13, 13);
                        g.drawImage(arrowImage, (UiResources.offsetX - panelWidth) / 2 + 2, UiResources.offsetY / 2 + panelHeight / 2 - 48 - 5 - 3, Graphics.TOP | Graphics.LEFT);
                        g.setClip((UiResources.offsetX + panelWidth) / 2 - 2 - 13, UiResources.offsetY / 2 + panelHeight / 2 - 48 - 5 - 3, 13, 13);
                        g.drawImage(arrowImage, (UiResources.offsetX + panelWidth) / 2 - 2 - 13 - 13, UiResources.offsetY / 2 + panelHeight / 2 - 48 - 5 - 3, Graphics.TOP | Graphics.LEFT);
                        g.setClip(0, 0, UiResources.offsetX, UiResources.offsetY);
                    }
                }

                String typeName = GameScreen.trackLibrary.getCarName(stageType);
                UiResources.compactLightFont2.drawString(g, typeName,
                    (UiResources.offsetX - UiResources.compactLightFont2.stringWidth(typeName)) / 2,
                    UiResources.offsetY / 2 + panelHeight / 2 - 48 - 10);

                // Four stat rows, each drawing one box per stat point. The green part falls from
                // 213 at the first box to 0 at the sixth, so stat values up to 6 keep the colour
                // in range; a stat of 3 gives greens 213, 170 and 128.
                for (int f = 0; f < 4; f++) {
                    UiResources.compactLightFont.drawBytes(g, UiResources.getKeyGlyph(f + 127),
                        UiResources.offsetX / 2 + 0 - UiResources.compactFont.textWidth(UiResources.getKeyGlyph(f + 127)) / 1 - 2,
                        UiResources.offsetY / 2 + panelHeight / 2 - 48 + 8 + f * 8);

                    for (int v = 1; v <= GameScreen.trackLibrary.getStat(stageType, f); v++) {
						g.setColor(0xFF, (256 * (6 - v)) / 6, 0x00);
                        g.fillRect(UiResources.offsetX / 2 + 5 + v * 7, UiResources.offsetY / 2 + panelHeight / 2 - 48 + 8 + f * 8 + 2, 4, 4);
						g.setColor(0x7F, (128 * (6 - v)) / 6, 0x00);
                        g.drawRect(UiResources.offsetX / 2 + 5 + v * 7, UiResources.offsetY / 2 + panelHeight / 2 - 48 + 8 + f * 8 + 2, 4, 4);
                    }
                }
            } else if (pathDepth > 0) {
                // With no unlock pending, the name of the newest revealed node is shown.
                UiResources.baseFont.drawString(g, nodeNames[pathStack[pathDepth - 1]],
                    (UiResources.offsetX - UiResources.baseFont.stringWidth(nodeNames[pathStack[pathDepth - 1]])) / 2,
                    UiResources.offsetY / 2 + panelHeight / 2 - 20);
            }

            g.setColor(0xAAAAAA & 0xffffff);
            g.drawRect(UiResources.offsetX / 2 - panelWidth / 2, UiResources.offsetY / 2 - panelHeight / 2, panelWidth, panelHeight);

            // Reveal panels for boss nodes use glyph 188 in place of the default title.
            int glyph = 139;
            if (pendingCount == 0 && pathDepth > 0 && nodeIsBoss[pathStack[pathDepth - 1]]) {
                glyph = 188;
            }

            if (pendingCount > 0 || pathDepth > 0) {
                UiResources.baseFont.drawBytes(g, UiResources.getKeyGlyph(glyph),
					(UiResources.offsetX - UiResources.baseFont.textWidth(UiResources.getKeyGlyph(glyph))) / 2,
                	UiResources.offsetY / 2 - panelHeight / 2 + 7);
            }
        } else if (previewing && levelScreen != null) {
            levelScreen.drawResultPanel(g, thumbnail);
        }
    }

    /**
     * Draws the map, the node markers, the selected node's stage box and the top bar with the
     * completion percent. It calls clampView each frame, which also performs the first-centering
     * snap.
     */
    public final void renderOverlay(Graphics g) {
		if (!loaded || renderState < 3) return;

		clampView();
		rendering = true;

		// A screen larger than the map blacks out the background and centres the map by setting
		// the drawn offset directly. A 360 clip over a 320 map gives offsetX = -(320 - 360) / 2 =
		// 20.
		if (g.getClipWidth() > backgroundImage.getWidth() || g.getClipHeight() > backgroundImage.getHeight()) {
			g.setColor(0);
			g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
			if (g.getClipWidth() > backgroundImage.getWidth()) offsetX = -(backgroundImage.getWidth() - g.getClipWidth()) / 2;
			if (g.getClipHeight() > backgroundImage.getHeight()) offsetY = -(backgroundImage.getHeight() - g.getClipHeight()) / 2;
		}

		if (backgroundImage != null) g.drawImage(backgroundImage, (int)offsetX, (int)offsetY, Graphics.TOP | Graphics.LEFT);

		// First pass: every visible marker, except the selected one once it has settled. That one
		// is drawn in the second pass above its box, while a scroll or launch is underway it is
		// drawn here.
		for (int i = 0; i < nodes.length; i++) {
			if (nodes[i][2] < 0) continue;
			if (launching || offsetX != viewX || offsetY != viewY || i != selectedNode) {
				if (!nodeIsBoss[i]) {
					if (starImage != null) {
						g.setClip((int)offsetX + nodes[i][0] - 15, (int)offsetY + nodes[i][1] - 16, 29, 29);
						g.drawImage(starImage, (int)offsetX + nodes[i][0] - 15 - (nodes[i][3] > 0 ? 4 : 0) * 29 - (i == selectedNode ? 29 * (int)pulse : 0), (int)offsetY + nodes[i][1] - 15, Graphics.TOP | Graphics.LEFT);
					}
				} else {
					if (questionImage != null) {
						g.setClip((int)offsetX + nodes[i][0] - 13, (int)offsetY + nodes[i][1] - 17, 26, 33);
						g.drawImage(questionImage, (int)offsetX + nodes[i][0] - 13 - (nodes[i][3] > 0 ? 4 : 0) * 26 - (i == selectedNode ? 26 * (int)pulse : 0), (int)offsetY + nodes[i][1] - 17, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		}

		// Second pass: only the settled selected node, with its info box and then its marker on
		// top.
		for (int i = 0; i < nodes.length; i++) {
			if (nodes[i][2] < 0 || launching || i != selectedNode) continue;

			int elemW = 15;
			if (GameSettings.getAdsEnabled()) elemW = 30;
			// Vertical padding that centres a text row inside a row of height elemW.
			int g2 = (elemW - smallFont.currentRowHeight()) / 2;

			int ox = 0, oy = 0;
			// A boss box has a fixed height of elemW * 30 / 9, which is 50 for elemW 15. A normal
			// box has one header row plus up to maxDisplayed stage rows, so three stages give 60.
			int boxH = nodeIsBoss[i] ? ((elemW * 30) / 9) : (elemW * (1 + (nodes[i][2] < maxDisplayed ? nodes[i][2] : maxDisplayed)));

			// The box flips left or up when it would run past the screen edge, so it stays on
			// screen next to the marker.
			if ((int)offsetX + nodes[i][0] + 145 > UiResources.offsetX) ox = -145;
			if ((int)offsetY + nodes[i][1] + boxH > UiResources.offsetY) oy = -boxH;

			// The clip is 3 pixels larger than the box so the black shadow, drawn 2 pixels down
			// and right, stays visible.
			g.setClip((int)offsetX + nodes[i][0] + ox, (int)offsetY + nodes[i][1] + oy, 148, boxH + 3);
			g.setColor(0);
			g.fillRect((int)offsetX + nodes[i][0] + ox + 2, (int)offsetY + nodes[i][1] + oy + 2, 145, boxH);

			if (smallFont != null) {
				if (nodeIsBoss[i]) {
					g.setColor(0xAA, 0x00, 0x00);
					g.fillRect((int)offsetX + nodes[i][0] + ox, (int)offsetY + nodes[i][1] + oy, 145, elemW);
					UiResources.compactLightFont2.drawBytes(g, UiResources.getKeyGlyph(192), (int)offsetX + nodes[i][0] + 145 - smallFont.textWidth(UiResources.getKeyGlyph(192)) - 5 + ox + (oy == 0 ? ox / 10 : ox / 20) - 1, (int)offsetY + nodes[i][1] + 1 + oy - 1 + g2);
				} else {
					g.setColor(0x888888);
					g.fillRect((int)offsetX + nodes[i][0] + ox, (int)offsetY + nodes[i][1] + oy, 145, elemW);
					smallFont.drawString(g, nodeNames[i], (int)offsetX + nodes[i][0] + 145 - smallFont.stringWidth(nodeNames[i]) - 2 + ox + (oy == 0 ? ox / 10 : ox / 20) - 1, (int)offsetY + nodes[i][1] + 1 + oy - 1 + g2);
				}
			}

			g.setColor(0xDDDDDD);
			g.fillRect((int)offsetX + nodes[i][0] + ox, (int)offsetY + nodes[i][1] + oy + elemW, 145, boxH - elemW);

			if (nodeIsBoss[i]) {
				byte[] label = UiResources.getKeyGlyph(194);
				smallFont.drawBytes(g, label, (int)offsetX + nodes[i][0] + 10 + ox - 1, (int)offsetY + nodes[i][1] + elemW + 2 + oy + g2);

				// The reward car comes from the boss node's first stage, negated and remapped as
				// in loadProgress. A reward of -5 names car 1 and a reward of -1 names car 0.
				int rewardCar = -stages[nodeStageIndex[i][0]][3] == 1 ? 0 : -stages[nodeStageIndex[i][0]][3];
				if (rewardCar == 5) rewardCar = 1;
				if (rewardCar == 7) rewardCar = 5;
				String extra = getRewardCarName(rewardCar);
				int rewardCarWidth = smallFont.stringWidth(extra);
				smallFont.drawString(g, extra, (int)offsetX + nodes[i][0] + 145 - rewardCarWidth - 7 + ox - 1, (int)offsetY + nodes[i][1] + (elemW << 1) + 1 + oy + g2);
			} else {
				int sw = nodes[i][2];
				for (int j = 0; j < sw; j++) {
					if (j == cursor) {
						g.setColor(0xAAAAAA);
						g.fillRect((int)offsetX + nodes[i][0] + ox + 1, (int)offsetY + nodes[i][1] + oy + elemW * (j + 1) + 1, 143, elemW - 2);
					}
					int stageKind = stages[nodeStageIndex[i][j]][0];
					byte[] name = getStageKindName(stageKind);
					// Rows still get their cursor highlight, but no text is drawn while either
					// font is missing.
					if (smallFont == null || markFont == null) continue;
					int nameWidth = smallFont.textWidth(name);
					(!stageDone[nodeStageIndex[i][j]] ? smallFont : markFont).drawBytes(g, name, (int)offsetX + nodes[i][0] + 145 - nameWidth - 2 + ox - 1 - 6, (int)offsetY + nodes[i][1] + elemW * (j + 1) + 1 + oy - 1 + g2);
				}
			}

			if (!nodeIsBoss[i]) {
				if (starImage != null) {
					g.setClip((int)offsetX + nodes[i][0] - 15, (int)offsetY + nodes[i][1] - 16, 29, 29);
					g.drawImage(starImage, (int)offsetX + nodes[i][0] - 15 - (nodes[i][3] > 0 ? 4 : 0) * 29 - (i == selectedNode ? 29 * (int)pulse : 0), (int)offsetY + nodes[i][1] - 15, Graphics.TOP | Graphics.LEFT);
				}
			} else {
				if (questionImage != null) {
					g.setClip((int)offsetX + nodes[i][0] - 13, (int)offsetY + nodes[i][1] - 17, 26, 33);
					g.drawImage(questionImage, (int)offsetX + nodes[i][0] - 13 - (nodes[i][3] > 0 ? 4 : 0) * 26 - (i == selectedNode ? 26 * (int)pulse : 0), (int)offsetY + nodes[i][1] - 17, Graphics.TOP | Graphics.LEFT);
				}
			}
		}

		// Clears the marker clip before the top bar is drawn.
		g.setClip(0, 0, UiResources.offsetX, UiResources.offsetY);

		Graphics vg = g;
		int barHeight = UiResources.baseFont.currentRowHeight() + 6;
		UiResources.drawGradient(vg, 0, 0, vg.getClipWidth(), barHeight, 0x999999 & 0xffffff, 0x666666 & 0xffffff, true);
		vg.setColor(0x999999 & 0xffffff);
		vg.drawLine(0, barHeight, vg.getClipWidth(), barHeight);
		UiResources.baseFont.drawBytes(vg, UiResources.getKeyGlyph(70), 5, 3);

		// The percent box is three bar heights wide, and the text is centred inside it.
		UiResources.drawGradient(vg, vg.getClipWidth() - barHeight * 3, 0, barHeight * 3, barHeight, 0xFFFFFF & 0xffffff, 0xAAAAAA & 0xffffff, true);
		String progressStr = completionPercent + "%";
		UiResources.italicFont.drawString(vg, progressStr, vg.getClipWidth() - (barHeight * 3 + UiResources.italicFont.stringWidth(progressStr)) / 2, (barHeight - UiResources.italicFont.currentRowHeight()) / 2);

		rendering = false;
    }

    /**
     * Subclasses can override this to name reward cars differently.
     */
    protected String getRewardCarName(int car) {
        return GameScreen.trackLibrary.getCarName(car);
    }

    /**
     * Stage kinds map to consecutive key glyphs starting at 202.
     */
    protected byte[] getStageKindName(int stageKind) {
        return UiResources.getKeyGlyph(202 + stageKind);
    }

    /**
     * Steps forward with wrap-around over flagCount until it reaches an unlocked car. With target
     * 1, eight slots and cars 1 and 4 unlocked, it tries 2 and 3 and stops at 4. It ends because
     * car 1 is unlocked in loadData.
     */
    private void advanceTarget() {
        int candidate = targetStage;
        do {
            candidate += 1;
            candidate %= flagCount;
        } while (!isUnlocked(candidate));
        targetStage = candidate;
    }

    public void showMenu() {
        owner.leaveCampaignMap();
    }

    /**
     * Handles one mapped key. Each modal state consumes the key and returns, so a single press
     * never acts on two states.
     */
    protected final void onCommand(int command) {
        if (!loaded) return;

        // Action -11 just hides the scene. Code -5, code -6 or game action 8 hides it and opens
        // the pay page.
        if (confirming) {
            if (MainMenu.mapKeyToAction(command) == -11) {
                SceneView.setVisible(false);
                confirming = false;
            } else if (UiResources.mapKeyCode(command) == -5 || UiResources.mapKeyCode(command) == -6 || UiResources.toGameAction(command) == 8) {
                SceneView.setVisible(false);
                MainCanvas.openPayPage();
                confirming = false;
            }
            return;
        }

        if (showingMessage) {
            pendingKey = command;
            return;
        }

        // Any key dismisses the top unlock panel; the panels are shown newest first.
        if (pendingCount > 0) {
            pendingCount -= 1;
            return;
        }

        // Dropping the model makes render3D build the terrain for the next revealed node.
        if (pathDepth > 0) {
            pathDepth -= 1;
            model = null;
            return;
        }

        if (selecting) {
            if (MainMenu.mapKeyToAction(command) == -3) {
                int candidate = targetStage;
                do {
                    // Adding length - 1 modulo length steps back one with wrap-around: with 8
                    // cars, target 0 becomes 7. This direction cycles over CarCatalog.CAR_FILES,
                    // while advanceTarget cycles over flagCount.
                    candidate += CarCatalog.CAR_FILES.length - 1;
                    candidate %= CarCatalog.CAR_FILES.length;
                } while (!isUnlocked(candidate));
                targetStage = candidate;
                return;
            }

            if (MainMenu.mapKeyToAction(command) == -4) {
                advanceTarget();
                return;
            }

            if (MainMenu.mapKeyToAction(command) == -11) {
                selecting = false;
                return;
            }

            if (MainMenu.mapKeyToAction(command) == -5) {
                launching = true;
                selecting = false;
                previewing = false;
                return;
            }
            return;
        }

        if (previewing) {
            if (MainMenu.mapKeyToAction(command) == -11) {
                previewing = false;
                return;
            }

            if (MainMenu.mapKeyToAction(command) == -5) {
                // Boss nodes, stage kind 6 and trial-locked play skip car selection and launch at
                // once; otherwise the car selection opens.
                if (nodeIsBoss[selectedNode] || stages[nodeStageIndex[selectedNode][cursor]][0] == 6 || isTrialLocked()) {
                    launching = true;
                    previewing = false;
                } else {
                    selecting = true;
                }
                return;
            }
            return;
        }

        // Moves to the visible node with the largest x that is still left of the current one.
        // Because the search starts at 0, only nodes with positive x qualify.
        if (MainMenu.mapKeyToAction(command) == -3) {
            int nearestLeft = -1;
            int bestDistance = 0;
            for (int n = 0; n < nodes.length; n++) {
                if (n != selectedNode && nodes[n][2] >= 0 && nodes[n][0] > bestDistance && nodes[n][0] < nodes[selectedNode][0]) {
                    nearestLeft = n;
                    bestDistance = nodes[n][0];
                }
            }
            if (nearestLeft >= 0) {
                selectedNode = nearestLeft;
                pulse = 0;
                cursor = 0;
                centerOn(nodes[selectedNode][0], nodes[selectedNode][1]);
            }
            return;
        }

        // Moves to the visible node with the smallest x right of the current one, searching among
        // x values below 1000.
        if (MainMenu.mapKeyToAction(command) == -4) {
            int nearestRight = -1;
            int bestDistance = 1000;
            for (int n = 0; n < nodes.length; n++) {
                if (n != selectedNode && nodes[n][2] >= 0 && nodes[n][0] < bestDistance && nodes[n][0] > nodes[selectedNode][0]) {
                    nearestRight = n;
                    bestDistance = nodes[n][0];
                }
            }
            if (nearestRight >= 0) {
                selectedNode = nearestRight;
                pulse = 0;
                cursor = 0;
                centerOn(nodes[selectedNode][0], nodes[selectedNode][1]);
            }
            return;
        }

        // Adding count - 1 modulo count moves up with wrap: with three stages, cursor 0 becomes 2.
        if (MainMenu.mapKeyToAction(command) == -1) {
            cursor += nodes[selectedNode][2] - 1;
            cursor %= nodes[selectedNode][2];
            return;
        }

        if (MainMenu.mapKeyToAction(command) == -2) {
            cursor += 1;
            cursor %= nodes[selectedNode][2];
            return;
        }

        if (MainMenu.mapKeyToAction(command) == -11) {
            showMenu();
            return;
        }

        if (MainMenu.mapKeyToAction(command) == -5 && !previewing) {
            launchLevel();
            return;
        }
    }

    /**
     * Sets the race configuration from the selected stage, then picks a result screen class by the
     * race mode that was just set. It loads that screen's data, adopts its car choice and shows
     * the preview. The preview opens even when the thumbnail fails to load.
     */
    private void launchLevel() {
        targetStage = -10;
        applyLevelConfig();

        try {
            if (RaceScreen2.raceMode == 0) {
                levelScreen = new GameDialog();
            } else if (RaceScreen2.raceMode == 1) {
                levelScreen = new RaceScreen2();
            } else if (RaceScreen2.raceMode == 2) {
                levelScreen = new ResultScreen();
            } else if (RaceScreen2.raceMode == 3) {
                levelScreen = new LevelSequence();
            } else if (RaceScreen2.raceMode == 4) {
                levelScreen = new LevelLoader();
            } else if (RaceScreen2.raceMode == 5) {
                levelScreen = new Screen();
            } else if (RaceScreen2.raceMode == 6) {
                levelScreen = new LevelLoader2();
            }

            levelScreen.loadLevelData();
            targetStage = RaceScreen2.selectedCarIndex;

            // On a normal node the car must be unlocked; otherwise the next unlocked car is
            // chosen.
            if (!nodeIsBoss[selectedNode] && !isUnlocked(targetStage) && !isTrialLocked()) {
                advanceTarget();
            }

            thumbnail = RaceScreen2.loadTileImage("/levels/" + levelDirs[selectedNode], "/images/ts.png", false);
        } catch (IOException e) {
            e.printStackTrace();
        }
        previewing = true;
    }

    /**
     * Subclasses return true to skip car selection and the unlocked-car check.
     */
    protected boolean isTrialLocked() {
        return false;
    }

    /**
     * Copies the selected stage's mode, data offset and stored records into RaceScreen2's static
     * fields. It runs twice per launch: once in launchLevel, once in update with the final car.
     */
    private void applyLevelConfig() {
        RaceScreen2.selectedCarIndex = targetStage;
        RaceScreen2.selectedLevel = levelDirs[selectedNode];
        RaceScreen2.raceMode = stages[nodeStageIndex[selectedNode][cursor]][0];
        RaceScreen2.dataOffset = stages[nodeStageIndex[selectedNode][cursor]][4];
        // All stages of this map share the ".001" file; dataOffset locates each stage inside it.
        RaceScreen2.levelFile = mapName + ".001";
        RaceScreen2.dataLoaded = false;
        RaceScreen2.raceRecord = stages[nodeStageIndex[selectedNode][cursor]][5];
        RaceScreen2.lapRecord = stages[nodeStageIndex[selectedNode][cursor]][6];
    }

    /**
     * A raw key event clears the buffered key; onCommand stores keys for the message box.
     */
    protected final void onKey(int keyCode) {
        pendingKey = Integer.MAX_VALUE;
    }

    public final int getNodeCount() {
        return nodeCount;
    }

    public final String getLevelDir(int index) {
        return levelDirs[index];
    }

    public final String getNodeName(int index) {
        return nodeNames[index];
    }

    public final int getNodeScore(int index) {
        return nodeScores[index];
    }

    /**
     * Builds 1 shifted left by flagBit and tests it against the node's flags. With flags 5 (binary
     * 101), bit 2 gives mask 4 and returns true, while bit 1 returns false.
     */
    public final boolean hasFlag(int node, int flagBit) {
        int mask = 1;
        for (int i = 0; i < flagBit; i++) {
            mask <<= 1;
        }
        if ((nodeFlags[node] & mask) > 0) return true;
        return false;
    }

    /**
     * A node is reachable once updateNodeStates has found at least one visible stage for it.
     */
    public final boolean isReachable(int index) {
        if (nodes[index][2] >= 0) return true;
        return false;
    }

    /**
     * Writes progress, then five per-stage arrays in order: done flags, column 5, column 6, dirty
     * flags and column 7. The bytes are compressed and stored as record 1, and loadProgress must
     * read in the same order. When record 1 doesn't exist yet, the same data is added as a new
     * record.
     */
    private void saveProgress() {
        RecordStore recordStore = null;
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(byteOut);
        byte[] saveData = null;

        try {
            recordStore = RecordStore.openRecordStore(scoreStoreName, true, RecordStore.AUTHMODE_PRIVATE, false);

            dataOut.writeInt(progress);
            for (int i = 0; i < stageCount; i++) {
                dataOut.writeBoolean(stageDone[i]);
            }
            for (int i = 0; i < stageCount; i++) {
                dataOut.writeInt(stages[i][5]);
            }
            for (int i = 0; i < stageCount; i++) {
                dataOut.writeInt(stages[i][6]);
            }
            for (int i = 0; i < stageCount; i++) {
                dataOut.writeBoolean(stageDirty[i]);
            }
            for (int i = 0; i < stageCount; i++) {
                dataOut.writeInt(stages[i][7]);
            }

            // The compressed data is built before setRecord, so the InvalidRecordIDException
            // handler has data to add.
            saveData = GameHud.compress(byteOut.toByteArray());
            recordStore.setRecord(1, saveData, 0, saveData.length);
        } catch (InvalidRecordIDException ex) {
            try {
                recordStore.addRecord(saveData, 0, saveData.length);
            } catch (RecordStoreException ex2) {
            }
        } catch (RecordStoreException ex) {
        } catch (IOException ex) {
        } finally {
            try {
                if (recordStore != null) recordStore.closeRecordStore();
                dataOut.close();
            } catch (RecordStoreNotOpenException ex) {
                ex.printStackTrace();
            } catch (RecordStoreException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Restores the save and unlocks every car named by a done stage with a negative reward. When
     * the store cannot be opened or read, the resulting RecordStoreException causes saveProgress
     * to write the current defaults.
     */
    private void loadProgress() {
        RecordStore recordStore = null;
        DataInputStream dataIn = null;

        try {
            recordStore = RecordStore.openRecordStore(scoreStoreName, false, RecordStore.AUTHMODE_PRIVATE, false);
            byte[] rawData = recordStore.getRecord(1);
            rawData = GameHud.decompress(rawData);
            ByteArrayInputStream byteIn = new ByteArrayInputStream(rawData);
            dataIn = new DataInputStream(byteIn);

            progress = dataIn.readInt();
            for (int i = 0; i < stageCount; i++) {
                stageDone[i] = dataIn.readBoolean();
            }
            for (int i = 0; i < stageCount; i++) {
                stages[i][5] = dataIn.readInt();
            }
            for (int i = 0; i < stageCount; i++) {
                stages[i][6] = dataIn.readInt();
            }
            for (int i = 0; i < stageCount; i++) {
                stageDirty[i] = dataIn.readBoolean();
            }
            for (int i = 0; i < stageCount; i++) {
                stages[i][7] = dataIn.readInt();
            }

            // Applies the same negate-and-remap as unlockNext, so unlocks survive a restart
            // without being stored separately.
            for (int i = 0; i < stageCount; i++) {
                if (stageDone[i] && stages[i][3] < 0) {
                    int nodeIdx = -stages[i][3];
                    if (nodeIdx == 1) nodeIdx = 0;
                    if (nodeIdx == 5) nodeIdx = 1;
                    if (nodeIdx == 7) nodeIdx = 5;
                    unlockedCars[nodeIdx] = true;
                }
            }
        } catch (RecordStoreException ex) {
            saveProgress();
        } catch (IOException ex) {
        } finally {
            try {
                if (recordStore != null) recordStore.closeRecordStore();
                if (dataIn != null) dataIn.close();
            } catch (RecordStoreNotOpenException ex) {
                ex.printStackTrace();
            } catch (RecordStoreException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Stores the race's new records for the selected stage. The first win either unlocks a car
     * (boss node) or adds the stage reward to progress. It then recomputes and saves the node
     * states. After a win it re-centres and returns a code from a fixed table of exact progress
     * values and locked cars; otherwise it returns 0.
     */
    public final int applyLevelResult(RaceScreen2 levelResult) {
        int oldFlag = 0;
        int prevStars = stages[nodeStageIndex[selectedNode][cursor]][5];
        int prevLaps = stages[nodeStageIndex[selectedNode][cursor]][6];

        stages[nodeStageIndex[selectedNode][cursor]][5] = levelResult.newRaceRecord(stages[nodeStageIndex[selectedNode][cursor]][5]);
        stages[nodeStageIndex[selectedNode][cursor]][6] = levelResult.newLapRecord(stages[nodeStageIndex[selectedNode][cursor]][6]);

        // A change in either record clears the stage's dirty flag.
        if (prevStars != stages[nodeStageIndex[selectedNode][cursor]][5] || prevLaps != stages[nodeStageIndex[selectedNode][cursor]][6]) {
            stageDirty[nodeStageIndex[selectedNode][cursor]] = false;
        }

        if (!stageDone[nodeStageIndex[selectedNode][cursor]] && levelResult.hasWon()) {
            if (nodeIsBoss[selectedNode]) {
                unlockNext();
            } else {
                progress += stages[nodeStageIndex[selectedNode][cursor]][3];
            }
            stageDone[nodeStageIndex[selectedNode][cursor]] = true;
            // The won stage moves behind the open stages in nodeStageIndex, so the cursor returns
            // to the first row.
            cursor = 0;
        }

        // Recomputing with tracking on queues any nodes and messages that the new progress
        // reveals.
        updateNodeStates(true);
        saveProgress();
        GameSettings.saveGame();

        if (levelResult.hasWon()) {
            setupStep = 0;
            selectStartNode();

            // Checked against the exact progress value after the win. Reaching 9 while car 2 is
            // locked returns -2.
            if (progress == 4 && !isUnlocked(0)) {
                oldFlag = -1;
            } else if (progress == 9 && !isUnlocked(2)) {
                oldFlag = -2;
            } else if (progress == 18 && !isUnlocked(3)) {
                oldFlag = -3;
            } else if (progress == 6 && !isUnlocked(5)) {
                oldFlag = -4;
            } else if (progress == 22 && !isUnlocked(6)) {
                oldFlag = -5;
            } else if (progress == 27 && !isUnlocked(4)) {
                oldFlag = 44;
            }
        }

        return oldFlag;
    }

    /**
     * Remaps a boss stage's negative reward to a car index and queues its unlock panel. Reward -5
     * becomes car 1 and also adds one progress point. Since car 1 always passes the early-return
     * test, a repeated unlock of car 1 still queues a panel and adds progress; other cars that are
     * already unlocked are skipped.
     */
    protected void unlockNext() {
        int nextFlag = -stages[nodeStageIndex[selectedNode][cursor]][3];
        if (nextFlag == 1) nextFlag = 0;
        if (nextFlag == 5) {
            nextFlag = 1;
            progress += 1;
        }
        if (nextFlag == 7) nextFlag = 5;
        if (isUnlocked(nextFlag) && nextFlag != 1) return;
        queueStep(nextFlag);
        unlockedCars[nextFlag] = true;
    }

    /**
     * With no 3D panel, or while a message is shown, it clears only a 1x1 viewport and restores
     * the full screen. Otherwise it clears the panel area to black and draws either the spinning
     * car model or the revealed node's terrain quad, then restores the full viewport.
     */
    public final void render3D() {
        if (showingMessage || (pathDepth <= 0 && pendingCount <= 0 && !selecting)) {
            owner.getScene().getGraphics3D().setViewport(0, 0, 1, 1);
            owner.getScene().clearBackground(GameScreen.background);
            owner.getScene().getGraphics3D().setViewport(0, 0, UiResources.offsetX, UiResources.offsetY);
            owner.getScene().setAspect(UiResources.offsetX, UiResources.offsetY);
            return;
        }

        owner.getScene().getGraphics3D().setViewport(UiResources.offsetX / 2 - panelWidth / 2, UiResources.offsetY / 2 - panelHeight / 2, panelWidth, panelHeight);
        owner.getScene().setAspect(panelWidth, panelHeight);
        GameScreen.background.setColor(0);
        owner.getScene().clearBackground(GameScreen.background);

        if (pendingCount > 0 || selecting) {
            // Places the car 2.5 units in front, turns it to face the camera, tilts it 60 degrees
            // and spins it about its own axis.
            GameScreen.transform.setIdentity();
            GameScreen.transform.postTranslate(0, 0.2F, -2.5F);
            GameScreen.transform.postRotate(180, 0, 1, 0);
            GameScreen.transform.postRotate(60, 1, 0, 0);
            GameScreen.transform.postRotate(spinAngle, 0, 0, 1);

            int stageType = selecting ? targetStage : pendingSteps[pendingCount - 1];
            owner.getScene().renderNode(GameScreen.trackLibrary.getModel(stageType, spinAngle).getMesh(), GameScreen.transform);
        } else if (pathDepth > 0) {
            if (model == null) {
                int nodeIdx = pathStack[pathDepth - 1];
                try {
                    String terrainTex = "/images/tc.png";
                    // The first set flag bit among 0 to 4 picks the terrain texture; bits 0 and 1,
                    // or no bit at all, keep the default.
                    for (int f = 0; f < 5; f++) {
                        if (!hasFlag(nodeIdx, f)) continue;
                        if (f == 0 || f == 1) terrainTex = "/images/tc.png";
                        else if (f == 2) terrainTex = "/images/tsn.png";
                        else if (f == 3) terrainTex = "/images/td.png";
                        else if (f == 4) terrainTex = "/images/tf.png";
                        break;
                    }
                    // Any failure here is swallowed, leaving model null.
                    model = new QuadSprite(RaceScreen2.loadTileImage("/levels/" + levelDirs[nodeIdx], terrainTex, true));
                } catch (Exception e) {
                }
            }

            GameScreen.transform.setIdentity();
            GameScreen.transform.postTranslate(0, 1, -2.5F);
            GameScreen.transform.postRotate(-45, 1, 0, 0);
            GameScreen.transform.postRotate(spinAngle, 0, 0, 1);
            GameScreen.transform.postScale(0.6F, 0.6F, 0.6F);
            model.renderInCameraSpace(owner.getScene(), GameScreen.transform);
        }

        owner.getScene().getGraphics3D().setViewport(0, 0, UiResources.offsetX, UiResources.offsetY);
    }

    public final float getOffsetX() {
        return offsetX;
    }

    public final float getOffsetY() {
        return offsetY;
    }

    /**
     * Needs the background loaded; loadImages provides it.
     */
    public final int getMapWidth() {
        return backgroundImage.getWidth();
    }

    public final int getMapHeight() {
        return backgroundImage.getHeight();
    }

    /**
     * Clears progress, done flags and the two record columns, then recomputes and saves.
     * stageDirty, column 7 and unlockedCars keep their values.
     */
    public final void reset() {
        progress = 0;
        for (int i = 0; i < stageCount; i++) {
            stageDone[i] = false;
        }
        for (int i = 0; i < stageCount; i++) {
            stages[i][5] = 0;
        }
        for (int i = 0; i < stageCount; i++) {
            stages[i][6] = 0;
        }
        updateNodeStates(false);
        setupStep = 0;
        selectStartNode();
        saveProgress();
    }

    /**
     * Sends a request byte and the session token, compressed, and expects a short "OK" string. It
     * then reads a new token only when none is stored, followed by a status byte. Status 0 carries
     * a size and the raw save record, which replaces record 1 as-is and is reloaded; any other
     * status shows panel 28. Network or store failures show panel 15.
     */
    public final void syncDownload() {
        RecordStore recordStore = null;
        byte[] responseData = null;
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(byteOut);

        try {
            dataOut.writeByte(111);
            dataOut.writeUTF(GameSettings.getSessionToken());
            responseData = GameHud.compress(byteOut.toByteArray());

            responseData = RemoteApiClient.httpGet(downloadUrl, true, responseData);
            if (responseData == null) {
                SceneView.pushPanel(15);
                return;
            }

            dataOut.close();
            byteOut.close();
            ByteArrayInputStream byteIn = new ByteArrayInputStream(responseData);
            DataInputStream dataIn = new DataInputStream(byteIn);

            if (GameSettings.readShortString(dataIn).compareTo("OK") != 0) {
                SceneView.pushPanel(15);
                return;
            }

            if (GameSettings.getSessionToken().length() == 0) {
                GameSettings.setSessionToken(GameSettings.readShortString(dataIn));
                GameSettings.saveGame();
            }

            // The received bytes are stored without recompression, because the server returns them
            // in the same compressed form that loadProgress decompresses.
            if (dataIn.readByte() == 0) {
                int dataSize = dataIn.readInt();
                responseData = new byte[dataSize];
                dataIn.read(responseData);

                recordStore = RecordStore.openRecordStore(scoreStoreName, true, RecordStore.AUTHMODE_PRIVATE, false);
                recordStore.setRecord(1, responseData, 0, responseData.length);

                try {
                    if (recordStore != null) recordStore.closeRecordStore();
                } catch (RecordStoreNotOpenException ex) {
                    ex.printStackTrace();
                } catch (RecordStoreException ex) {
                    ex.printStackTrace();
                }

                // Reloads in the same order as loadData: progress, then node states, then the
                // start node.
                loadProgress();
                updateNodeStates(false);
                setupStep = 0;
                selectStartNode();
                GameSettings.flagForSave();
                owner.resetMenuScreen();
                SceneView.pushPanel(29);
                return;
            }

            SceneView.pushPanel(28);
        } catch (InvalidRecordIDException ex) {
            // When record 1 is missing, the download is added as a new record, but the reload
            // steps that follow setRecord are skipped.
            try {
                recordStore.addRecord(responseData, 0, responseData.length);
            } catch (RecordStoreException ex2) {
            }
        } catch (RecordStoreException ex) {
            SceneView.pushPanel(15);
        } catch (IOException ex) {
            SceneView.pushPanel(15);
        }
    }

    /**
     * Sends the request byte, the session token, the record length and the stored record bytes,
     * all compressed. The reply has the same "OK" and token prefix, then a status byte: 0 shows
     * panel 27 and anything else panel 16.
     */
    public final void uploadProgress() {
        RecordStore recordStore = null;
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(byteOut);

        try {
            recordStore = RecordStore.openRecordStore(scoreStoreName, false, RecordStore.AUTHMODE_PRIVATE, false);
            byte[] saveData = recordStore.getRecord(1);
            dataOut.writeByte(111);
            dataOut.writeUTF(GameSettings.getSessionToken());
            dataOut.writeInt(saveData.length);
            dataOut.write(saveData);

            byte[] responseData = RemoteApiClient.httpGet(uploadUrl, true, GameHud.compress(byteOut.toByteArray()));
            if (responseData == null) {
                SceneView.pushPanel(15);
                return;
            }

            ByteArrayInputStream byteIn = new ByteArrayInputStream(responseData);
            DataInputStream dataIn = new DataInputStream(byteIn);

            if (GameSettings.readShortString(dataIn).compareTo("OK") != 0) {
                SceneView.pushPanel(15);
                return;
            }

            if (GameSettings.getSessionToken().length() == 0) {
                GameSettings.setSessionToken(GameSettings.readShortString(dataIn));
                GameSettings.saveGame();
            }

            if (dataIn.readByte() == 0) {
                SceneView.pushPanel(27);
            } else {
                SceneView.pushPanel(16);
            }
        } catch (RecordStoreException ex) {
            SceneView.pushPanel(15);
        } catch (IOException ex) {
            SceneView.pushPanel(15);
        } finally {
            try {
                if (recordStore != null) recordStore.closeRecordStore();
                dataOut.close();
            } catch (RecordStoreNotOpenException ex) {
                ex.printStackTrace();
            } catch (RecordStoreException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns false, so the base-class check is done explicitly through super in
     * onPointerReleased.
     */
    public final boolean checkSoftKeys(int x, int y) {
        return false;
    }

    /**
     * Handles taps in the same state order as onCommand. Since every press that misses a stage row
     * sets dragReset, this tap handling runs only after presses that picked a row.
     */
    public final void onPointerReleased(int x, int y) {
        if (dragReset) {
            lastDragX = -1;
            lastDragY = -1;
            dragReset = false;
            return;
        }
        if (super.checkSoftKeys(x, y)) {
            consumed = true;
            return;
        } else if (showingMessage) {
            // The tap is translated into the centred box's coordinates before the hit test.
            consumed = messageBox.containsPoint(x - (UiResources.offsetX - panelWidth) / 2, y - (UiResources.offsetY - panelHeight) / 2);
            return;
        } else if (pathDepth > 0 || pendingCount > 0) {
            // Any tap passes command 0 to onCommand, which dismisses the top unlock or reveal
            // panel.
            onCommand(0);
            return;
        } else if (selecting) {
            // The left arrow's hit box extends about 10 pixels past the drawn arrow on each side,
            // making it easier to hit.
            if (x >= (UiResources.offsetX - panelWidth) / 2 + 2 - 3 - 10 && x <= (UiResources.offsetX - panelWidth) / 2 + 2 + 13 + 6 + 10 && y >= UiResources.offsetY / 2 + panelHeight / 2 - 56 - 3 - 10 && y <= UiResources.offsetY / 2 + panelHeight / 2 - 43 + 6 + 10) {
                KORa.buzz();
                onCommand(UiResources.getLeftAction());
                consumed = true;
                return;
            } else if (x >= (UiResources.offsetX + panelWidth) / 2 - 2 - 13 - 3 - 10 && x <= (UiResources.offsetX + panelWidth) / 2 - 2 + 6 + 10 && y >= UiResources.offsetY / 2 + panelHeight / 2 - 56 - 3 - 10 && y <= UiResources.offsetY / 2 + panelHeight / 2 - 43 + 6 + 10) {
                KORa.buzz();
                onCommand(UiResources.getRightAction());
                consumed = true;
                return;
            } else if (x >= (UiResources.offsetX - panelWidth) / 2 && x <= (UiResources.offsetX + panelWidth) / 2 && y >= (UiResources.offsetY - panelHeight) / 2 && y <= (UiResources.offsetY + panelHeight) / 2) {
                KORa.buzz();
                launching = true;
                selecting = false;
                previewing = false;
                return;
            } else {
                selecting = false;
                return;
            }
        } else if (previewing) {
            // The preview panel is 228 wide and as tall as the thumbnail plus 19, but at least
            // 120.
            int panelH = 14 + thumbnail.getHeight() + 5;
            if (panelH < 120) panelH = 120;

            int panelLeft = (UiResources.offsetX - 228) / 2;
            int panelTop = (UiResources.offsetY - panelH) / 2;

            if (x >= panelLeft && x <= panelLeft + 228 && y >= panelTop && y <= panelTop + panelH) {
                if (nodeIsBoss[selectedNode] || stages[nodeStageIndex[selectedNode][cursor]][0] == 6 || isTrialLocked()) {
                    launching = true;
                    previewing = false;
                } else {
                    selecting = true;
                }
                KORa.buzz();
            } else {
                previewing = false;
            }
            return;
        }

        // Tests the selected node's info box. A tap on a boss box launches; on a normal box, a tap
        // on the current row launches and a tap on another row only moves the cursor.
        for (int n = 0; n < nodes.length; n++) {
            if (nodes[n][2] < 0 || launching || n != selectedNode) continue;
            int elemW = 15;
            if (GameSettings.getAdsEnabled()) elemW = 30;
            int boxH;
            if (nodeIsBoss[n]) {
                boxH = (elemW * 30) / 9;
            } else {
                boxH = elemW * (1 + (nodes[n][2] < maxDisplayed ? nodes[n][2] : maxDisplayed));
            }
            int ox = 0, oy = 0;
            if ((int)offsetX + nodes[n][0] + 145 > UiResources.offsetX) ox = -145;
            if ((int)offsetY + nodes[n][1] + boxH > UiResources.offsetY) oy = -boxH;

            if (nodeIsBoss[n] && x >= (int)offsetX + nodes[n][0] + ox + 2 && x <= (int)offsetX + nodes[n][0] + ox + 2 + 145 && y >= (int)offsetY + nodes[n][1] + oy + 2 && y <= (int)offsetY + nodes[n][1] + oy + 2 + boxH) {
                KORa.buzz();
                launchLevel();
                consumed = true;
                return;
            } else {
                for (int s = 0; s < nodes[n][2]; s++) {
                    if (x >= (int)offsetX + nodes[n][0] + ox && x <= (int)offsetX + nodes[n][0] + ox + 145 && y >= (int)offsetY + nodes[n][1] + oy + elemW * (s + 1) && y <= (int)offsetY + nodes[n][1] + oy + elemW * (s + 1) + elemW) {
                        if (cursor == s) {
                            KORa.buzz();
                            launchLevel();
                        } else {
                            cursor = s;
                        }
                        consumed = true;
                        return;
                    }
                }
            }
        }

        // Tapping within a 49x49 square around another visible marker selects that node and glides
        // to it.
        for (int n = 0; n < nodes.length; n++) {
            if (n != selectedNode && nodes[n][2] >= 0 && x >= (int)offsetX + nodes[n][0] - 25 && x <= (int)offsetX + nodes[n][0] - 25 + 49 && y >= (int)offsetY + nodes[n][1] - 26 && y <= (int)offsetY + nodes[n][1] - 26 + 49) {
                KORa.buzz();
                selectedNode = n;
                pulse = 0;
                cursor = 0;
                centerOn(nodes[selectedNode][0], nodes[selectedNode][1]);
                consumed = true;
                return;
            }
        }
    }

    /**
     * A press on a stage row of the selected node moves the cursor. Any other press drags the map
     * by the pointer's movement since the last press.
     */
    public final void onPointerPressed(int x, int y) {
        for (int n = 0; n < nodes.length; n++) {
            if (nodes[n][2] < 0 || launching || n != selectedNode) continue;
            int elemW = 9;
            if (GameSettings.getAdsEnabled()) elemW = 16;
            int boxH;
            if (nodeIsBoss[n]) {
                boxH = (elemW * 30) / 9;
            } else {
                boxH = elemW * (1 + (nodes[n][2] < maxDisplayed ? nodes[n][2] : maxDisplayed));
            }
            int ox = 0, oy = 0;
            if ((int)offsetX + nodes[n][0] + 95 > UiResources.offsetX) ox = -95;
            if ((int)offsetY + nodes[n][1] + boxH > UiResources.offsetY) oy = -boxH;

            for (int s = 0; s < nodes[n][2]; s++) {
                if (x >= (int)offsetX + nodes[n][0] + ox && x <= (int)offsetX + nodes[n][0] + ox + 95 && y >= (int)offsetY + nodes[n][1] + oy + elemW * (s + 1) && y <= (int)offsetY + nodes[n][1] + oy + elemW * (s + 1) + elemW) {
                    cursor = s;
                    return;
                }
            }
        }
        if (lastDragX >= 0 && lastDragY >= 0) {
            viewX += x - lastDragX;
            viewY += y - lastDragY;
            clampView();
            // The distance is scaled by 1000 so that update's step always reaches the target in
            // one frame and is then clamped. A 10-pixel drag with delta 0.05 and smoothing 0.5
            // gives a step of 1000, which snaps to the target.
            deltaX = (viewX - (int)offsetX) * 1000;
            deltaY = (viewY - (int)offsetY) * 1000;
        }
        lastDragX = x;
        lastDragY = y;
        dragReset = true;
    }
}
