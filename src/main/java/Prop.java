import java.io.IOException;
import java.io.InputStream;

/**
 * Static level prop loaded from the archive with model, collision, and side-openness data
 */
public final class Prop {

    static {
        // Unused offset table
        byte[] offsets = new byte[] {
                -1, 0, -1, 1, 0, -1, 0, 0, 0, 1, 0, 1,
                -1, 0, 1, -1, 0, 1, -1, 0, -1, 0, 0, 0
        };
    }

    /**
     * These sizes are static and shared by every Prop. load and rescale reset them to 7 or 9, and
     * unitHeight is always twice unitSize.
     */
    public static float unitSize = 7;
    public static float unitWidth = unitSize * 1;
    public static float unitHeight = unitWidth * 2;

    // 3D model of this prop
    private RenderObject model = null;

    // Collision boundary points
    private Vector2[] points = null;
    // Pairs of indices into points[], one pair per collision segment
    private int[] segmentIndices = null;

    // Edge entries and their limits (1000 when none is given)
    private int[] edgeTargets = null;
    private float[] edgeLimits = null;

    // Per-side open and blocked flags
    private boolean[] sideOpen = null;
    private boolean[] sideBlocked = null;

    // Resource path of the prop definition
    private String path = null;

    private boolean loaded = false;

    private int openCount = 0;

    // Height data read from the end of the definition
    private TerrainMesh terrain = null;

    // Shared segment used for collision tests
    private static SegmentCollider hitRect = new SegmentCollider();

    // Endpoints of the segment currently being tested
    private static float edgeX1 = 0.0f;
    private static float edgeX2 = 0.0f;
    private static float edgeY1 = 0.0f;
    private static float edgeY2 = 0.0f;

    public static boolean highDetailTex = false;

    private String modelName = "";
    private String textureName = "";

    /**
     * Default constructor
     */
    public Prop() {
        // Unused corner table
        byte[] terrainCorners = new byte[] {
                0, 0, 2, 0, 1, 1, 2, 2,
                0, 2, 0, 2, 0, 0, 1, 1
        };

        sideOpen = new boolean[4];
        sideBlocked = new boolean[4];
    }

    /**
     * Overloaded constructor
     *
     * @param path full resource path from which to load prop definition
     */
    public Prop(String path) {
        this();

        this.path = path;
    }

    public final void loadModel(boolean reload) {
        String modelName = this.modelName;

        // Use the alternate model at rank 0
        if (modelName.compareTo("vl") == 0 &&
                GameSettings.getRank() == 0) {
            modelName = "vl1";
        }

        // Force the p/ model folder while loading, then restore the flag
        boolean hints = GameSettings.hintsEnabled;
        // The ternaries below therefore always choose "p/". The caller's value is put back after
        // the model is fetched.
        GameSettings.hintsEnabled = true;

        if (reload == false) {
            this.model = GameServices.resources.getOrCreateFlagged(
                    "/models/" + (GameSettings.hintsEnabled ? "p/" : "np/") + modelName,
                    "/tex/" + (GameSettings.autoPlay ? "h/" : "") + textureName, false, true);
        }
        else {
            this.model = GameServices.resources.replaceOrCreateFull(
                    "/models/" + (GameSettings.hintsEnabled ? "p/" : "np/") + modelName,
                    "/tex/" + (GameSettings.autoPlay ? "h/" : "") + textureName, false, true);
        }

        // The model is scaled 0.01 beyond unitSize on every axis.
        this.model.setScale(unitSize + 0.01f, unitSize + 0.01f, unitSize + 0.01f);

        GameSettings.hintsEnabled = hints;

        // Records whether the "h/" texture folder was used for this load.
        highDetailTex = GameSettings.autoPlay;
    }

    /**
     * Loads prop data from the archive stream and initialises side-openness, collision, and terrain geometry
     *
     * @param textureCache texture cache
     */
    public final void load(TextureCache textureCache) throws IOException {
        // Starts again from 7 so that repeated loads do not keep adding 2. With hintLevel 2
        // outside hard mode, unitSize is 9 and unitHeight is 18.
        unitSize = 7;
        if(GameSettings.hintLevel == 2 && Vehicle.hardMode == false){
            unitSize += 2;
        }

        unitWidth = unitSize * 1;
        unitHeight = unitWidth * 2;

        InputStream is = ResourceArchive.open(this.path);

        this.modelName = StreamReader.readString(is);
        this.textureName = StreamReader.readString(is);

        // Replace the shared texture pack with the one for the current setting
        if (this.textureName.indexOf("texpack.png") >= 0) {
            // Only scrollOffset values 2, 3 and 4 replace the name; any other value keeps
            // texpack.png.
            if(GameSettings.scrollOffset == 2){
                this.textureName = "ts.png";
            }
            else if(GameSettings.scrollOffset == 3){
                this.textureName = "td.png";
            }
            else if (GameSettings.scrollOffset == 4) {
                this.textureName = "tf.png";
            }
        }

        // Skipped field
        StreamReader.readByte(is);

        int pointCount = StreamReader.readByte(is);
        if (pointCount >= 0) {
            this.points = new Vector2[pointCount];
        }

        int i;

        // Collision points, stored in percent of the cell size
        int pointX;
        int pointY;

        for (i = 0; i < this.points.length; i++) {
            pointX = StreamReader.readByte(is);
            pointY = StreamReader.readByte(is);

            // The stored value is a percentage of unitHeight. With unitHeight 14, a byte of 50
            // gives 7.0.
            this.points[i] = new Vector2(unitHeight * pointX / 100, unitHeight * pointY / 100);
        }

        // Collision segment indices, two per segment
        int segmentCount = StreamReader.readByte(is);
        if (segmentCount >= 0) {
            this.segmentIndices = new int[segmentCount];
        }

        // The entries are indices into points, and each consecutive pair forms one segment.
        for (i = 0; i < this.segmentIndices.length; i++) {
            this.segmentIndices[i] = StreamReader.readByte(is);
        }

        // Edge entries; values of 100 and above carry a limit and are followed by the target
        int edgeCount = StreamReader.readByte(is);
        if (edgeCount >= 0) {
            this.edgeTargets = new int[edgeCount];
        }

        this.edgeLimits = new float[this.edgeTargets.length];
        int certainPointHeight;

        for (i = 0; i < this.edgeTargets.length; i++) {
            certainPointHeight = StreamReader.readByte(is);

            // Values under 100 are targets with no limit, which is written as 1000.
            if (certainPointHeight < 100)
            {
                this.edgeTargets[i] = certainPointHeight;
                this.edgeLimits[i] = 1000.0f;
            }
            else
            {
                this.edgeTargets[i] = StreamReader.readByte(is);
                // With unitHeight 14, a byte of 150 gives a limit of 7.0. The target byte follows
                // the encoded limit.
                this.edgeLimits[i] = unitHeight * ((certainPointHeight - 100)) / 100;
            }
        }

        // Open flags for the four sides
        for (i = 0; i < 4; i++) {
            this.sideOpen[i] = StreamReader.readByte(is) != 0;

            if (this.sideOpen[i]) {
                this.openCount++;
            }
        }

        // A non-zero flag means explicit blocking flags follow
        if (StreamReader.readByte(is) != 0) {
            for (i = 0; i < 4; i++) {
                this.sideBlocked[i] = StreamReader.readByte(is) != 0;
            }
        }
        else {
            // Otherwise blocking mirrors openness
            for (i = 0; i < 4; i++) {
                this.sideBlocked[i] = this.sideOpen[i];
            }
        }

        // Skipped field
        StreamReader.readByte(is);

        // TerrainMesh reads the rest of the stream, so it must be the last read before close.
        this.terrain = new TerrainMesh(is);

        try {
            is.close();
        }
        catch (IOException e) {
            // ignored
        }

        // Must follow the reads above, because loadModel uses the modelName and textureName fields
        // they fill.
        this.loadModel(false);

        this.loaded = true;
    }

    public final boolean isLoaded() {
        return this.loaded;
    }

    /**
     * Draws the prop model at the given position
     *
     * @param orientation rotation in ninety-degree increments
     * @param px          world x position
     * @param py          world y position
     * @param pz          world z position
     */
    public final void render(Renderer3D renderer, final int orientation, float px, float py, float pz) {
        // Rotates about the z axis, so orientation 1 means 90°.
        this.model.setRotation(orientation * 90, 0, 0, 1);
        this.model.setTranslation(px, py, 0);
        renderer.renderScene(this.model);
    }

    /**
     * Tests the collision segments of this prop and returns true if contact is detected
     *
     * @param orientation rotation in ninety-degree increments
     * @param px          world x position
     * @param py          world y position
     */
    public final boolean checkCollision(final int orientation, float px, float py) {
        // No collision segments were loaded
        if (this.segmentIndices == null) {
            return false;
        }

        // One segment per index pair; an odd trailing index is ignored. The limit used for segment
        // i is edgeLimits[i].
        for (int i = 0; i < (this.segmentIndices.length / 2); i++) {
            edgeX1 = this.points[this.segmentIndices[i << 1]].getX();
            edgeY1 = this.points[this.segmentIndices[i << 1]].getY();

            edgeX2 = this.points[this.segmentIndices[(i << 1) + 1]].getX();
            edgeY2 = this.points[this.segmentIndices[(i << 1) + 1]].getY();

            // Rotate the segment within the cell by the orientation
            if (orientation == 0) {
                // Orientation 2 is the identity, 0 mirrors both axes within the unitHeight cell,
                // and 1 and 3 are quarter turns. Any orientation other than 0 to 2 takes the last
                // branch.
                hitRect.setEndpoints(unitHeight - edgeX1 + px, unitHeight - edgeY1 + py, unitHeight - edgeX2 + px, unitHeight - edgeY2 + py);
            }
            else if (orientation == 1) {
                hitRect.setEndpoints(edgeY1 + px, unitHeight - edgeX1 + py, edgeY2 + px, unitHeight - edgeX2 + py);
            }
            else if (orientation == 2) {
                hitRect.setEndpoints(edgeX1 + px, edgeY1 + py, edgeX2 + px, edgeY2 + py);
            }
            else {
                hitRect.setEndpoints(unitHeight - edgeY1 + px, edgeX1 + py, unitHeight - edgeY2 + px, edgeX2 + py);
            }

            // The static tests read the shared height and hitWall, so both must be set before the
            // test runs.
            SharedState.moveHeights.setZ(this.edgeLimits[i]);

            SharedState.hitWall = hitRect;

            // simpleWallTest chooses between the strict and the plain near-line test. The first
            // segment that hits ends the search.
            if ((SharedState.simpleWallTest && SegmentCollider.isNearLineStrict()) || (!SharedState.simpleWallTest && SegmentCollider.isNearLine())) {
                SharedState.hitWall = hitRect;

                return true;
            }
        }
        return false;
    }

    // Side openness check
    public final boolean isSideOpen(int side) {
        // Sides outside 0 to 3 count as closed rather than throwing.
        if ((side < 0) || (side >= 4)) {
            return false;
        }
        return this.sideOpen[side];
    }

    // Side blocking check
    public final boolean isSideBlocked(int side) {
        if ((side < 0) || (side >= 4)) {
            return false;
        }
        return this.sideBlocked[side];
    }

    public final void setLoaded() {
        this.loaded = true;
    }

    public final float getHeight(float x, float y) {
        if (this.terrain == null) {
            return 0.0f;
        }
        return this.terrain.heightAt(x, y);
    }

    public final Plane getNormalAt(float x, float y) {
        if (this.terrain == null) {
            // Without terrain, this returns UiResources.bounds filled with (0, 0, -1, 0).
            return UiResources.bounds.set(0, 0, -1, 0);
        }
        return this.terrain.planeAt(x, y);
    }

    /**
     * Frees all prop resources
     */
    public final void release() {
        // After release, checkCollision returns false because segmentIndices is null.
        this.model = null;
        this.points = null;
        this.segmentIndices = null;
        this.edgeTargets = null;
        this.edgeLimits = null;
        this.sideOpen = null;
        this.sideBlocked = null;
    }

    /**
     * Recomputes the shared sizes as load does and applies them to this model, which must already
     * be loaded.
     */
    public final void rescale() {
        unitSize = 7;
        if(GameSettings.hintLevel == 2 && Vehicle.hardMode == false){
            unitSize += 2;
        }

        unitWidth = unitSize * 1;
        unitHeight = unitWidth * 2;

        this.model.setScale(unitSize + 0.01f, unitSize + 0.01f, unitSize + 0.01f);
    }
}
