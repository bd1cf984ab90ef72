/*
 * Simulates falling snowflakes as particles that the caller advances with update() and then draws
 * with paint(). Each particle has a float position and an int state array. Respawns come from one
 * Random. Flakes fall faster as their intensity grows, spread out from the centre with speed, and
 * drift sideways when the yaw changes. The three flake images are static, so the first instance
 * that loads them sets them for all later instances. Both update() and paint() read the active
 * rotation from GameSettings, and update() swaps the stored width and height when the orientation
 * parity flips.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SnowEffect {
    // Per particle: [0] phase, [1] intensity (selects the flake image), [2] horizontal drift, [3] lowest y before reset
    protected int[][] m_particleState = null;
    // Per particle: [0] x, [1] y
    protected float[][] m_position = null;
    protected int m_particleCount = 0;
    protected int m_screenWidth = 0;
    protected int m_screenHeight = 0;
    protected Random m_random = null;
    public static int m_maxPhase = 200;
    public static int m_maxIntensity = 100;
    private float m_avgSpeed = 0.0f;
    /**
     * Yaw from the previous update() call. Only the change from this value moves the flakes.
     */
    private float m_lastYaw = 0.0f;
    private static Image[] m_snowflakes = null;
    /**
     * Rotation index the current width and height belong to. Its parity decides whether a swap is
     * needed.
     */
    private int m_lastUsedOrientation = 0;

    /**
     * The delegating constructor sizes and seeds the particles first. It then loads name0.png to
     * name2.png, but only when no instance has loaded images yet, so later name arguments are
     * ignored.
     */
    public SnowEffect(String name, int count, int width, int height) throws IOException {
        this(count, width, height);
        if (m_snowflakes == null) {
            m_snowflakes = new Image[3];
            for (int i = 0; i < 3; i++) {
                InputStream in = ResourceArchive.open(name + i + ".png");
                try {
                    m_snowflakes[i] = Image.createImage(in);
                } finally {
                    in.close();
                }
            }
        }
    }

    public void initParticles() {
        for (int i = 0; i < m_particleCount; i++) {
            this.m_particleState[i] = new int[4];
            this.m_position[i] = new float[2];
            resetParticle(i);
        }
    }

    private void resetParticle(int i) {
        this.m_position[i][0] = this.m_random.nextInt(this.m_screenWidth);
        // Respawns only in the top half of the screen, so flakes appear to enter from above.
        this.m_position[i][1] = this.m_random.nextInt(this.m_screenHeight / 2);
        this.m_particleState[i][0] = this.m_random.nextInt(m_maxPhase);
        this.m_particleState[i][1] = this.m_random.nextInt(m_maxIntensity);
        // nextInt(200) gives 0 to 199, so the drift ranges from 100 down to -99.
        this.m_particleState[i][2] = 100 - this.m_random.nextInt(200);
        // The respawn floor is half the UiResources height, plus up to half again, minus 30. For
        // offsetY 320 that is 130 to 289.
        this.m_particleState[i][3] = (UiResources.offsetY / 2) + this.m_random.nextInt(UiResources.offsetY / 2) - 30;
    }

    public SnowEffect(int density, int screenWidth, int screenHeight) {
        this.m_random = new Random();
        // Count scales with screen area and density, using integer division. For example, 240 by
        // 320 at density 10 gives 768000 / 30000 = 25 particles.
        this.m_particleCount = ((screenWidth * screenHeight) * density) / 30000;
        this.m_particleState = new int[this.m_particleCount][];
        this.m_position = new float[this.m_particleCount][];
        this.m_screenWidth = screenWidth;
        this.m_screenHeight = screenHeight;
        initParticles();
    }

    // Swaps width and height when the screen rotation changes between portrait and landscape
    protected final void swapDimensionsIfNeeded() {
        if (GameSettings.getActiveRotationIndex() != this.m_lastUsedOrientation) {
            // Comparing parity means a change from 0 to 2 only updates the recorded index, while a
            // change from 0 to 1 swaps width and height.
            if (GameSettings.getActiveRotationIndex() % 2 != this.m_lastUsedOrientation % 2) {
                int oldW = this.m_screenWidth;
                this.m_screenWidth = this.m_screenHeight;
                this.m_screenHeight = oldW;
            }
            this.m_lastUsedOrientation = GameSettings.getActiveRotationIndex();
        }
    }

    public void update(float elapsed, float speed, float yaw) {
        swapDimensionsIfNeeded();
        // Whole phase steps at 60 per second, truncated. For example, elapsed 0.05 gives 3.
        int phaseStep = (int) (60.0f * elapsed);
        if (speed > 1.0f) {
            speed = 1.0f;
        }
        // Keeps a running average toward a third of the speed. From 0 with speed 0.6, it becomes
        // 0.1.
        this.m_avgSpeed = (this.m_avgSpeed + (speed / 3.0f)) / 2.0f;
        float changeYaw = yaw - this.m_lastYaw;
        this.m_lastYaw = yaw;
        for (int i = 0; i < this.m_particleCount; i++) {
            float dx = this.m_position[i][0] - (this.m_screenWidth / 2.0f);
            float dy = this.m_position[i][1] - ((this.m_screenHeight * 2) / 5.0f);
            // Intensity only rises between respawns, and the int cast drops increments under 1.
            // Speed below 0.1 adds nothing.
            this.m_particleState[i][1] = (int) (this.m_particleState[i][1] + (10.0f * speed));
            if (this.m_particleState[i][1] > 100) {
                this.m_particleState[i][1] = 100;
            }
            this.m_particleState[i][0] = this.m_particleState[i][0] + phaseStep;
            // Horizontal motion is an outward push from the centre that grows with speed, plus the
            // particle's own drift. On top of that comes a whole-pixel shift from the yaw change,
            // weighted by the average speed.
            this.m_position[i][0] = this.m_position[i][0] + (elapsed * ((speed * dx * 2.0f * this.m_screenWidth) + (this.m_particleState[i][2] * 10))) / 250.0f + ((int) ((5.0f * this.m_avgSpeed) * changeYaw));
            this.m_position[i][1] = this.m_position[i][1] + elapsed * ((this.m_particleState[i][1] / 6.0f) + 50.0f + (speed * dy * 3.0f));
            // Any flake that leaves the screen, or falls below its own floor, respawns with fresh
            // random state.
            if (this.m_position[i][1] > this.m_screenHeight || this.m_position[i][0] > this.m_screenWidth || this.m_position[i][1] < 0.0f || this.m_position[i][0] < 0.0f || this.m_position[i][1] > this.m_particleState[i][3]) {
                resetParticle(i);
            }
        }
    }

    private static int getFrameIndex(int intensity) {
        // Divides by 34, so intensity 0–33 selects image 0, 34–67 selects image 1, and 68–100
        // selects image 2. This matches the three loaded images.
        return intensity / ((m_maxIntensity / 3) + 1);
    }

    public void paint(Graphics g) {
        for (int i = 0; i < this.m_particleCount; i++) {
            // Positions are stored in portrait coordinates and mapped per rotation. Rotation 1
            // maps (x, y) to (clipWidth − y, x), and rotation 3 maps it to (y, clipHeight − x).
            // Any other index besides 0 draws nothing.
            if (GameSettings.getActiveRotationIndex() == 0) {
                g.drawImage(m_snowflakes[getFrameIndex(this.m_particleState[i][1])], (int) this.m_position[i][0], (int) this.m_position[i][1], 20);
            } else if (GameSettings.getActiveRotationIndex() == 1) {
                g.drawImage(m_snowflakes[getFrameIndex(this.m_particleState[i][1])], g.getClipWidth() - ((int) this.m_position[i][1]), (int) this.m_position[i][0], 20);
            } else if (GameSettings.getActiveRotationIndex() == 3) {
                g.drawImage(m_snowflakes[getFrameIndex(this.m_particleState[i][1])], (int) this.m_position[i][1], g.getClipHeight() - ((int) this.m_position[i][0]), 20);
            }
        }
    }
}
