import java.io.InputStream;

/**
 * Drives the player's car in a race the way a player does, with keys: it steers at the track's own path
 * (TrackPath, as the AI cars do), accelerates up to a speed cap (with the arrow-keys layout; with "auto gas" the
 * car accelerates by itself) and backs out of a wall with the brake. Also finds a campaign stage of a mode and
 * loads it as the race loop does, for the mode tests that step the race frame by frame.
 */
final class RaceDriver {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private final RaceScreen2 race;
    private final boolean throughCanvas;
    private final TrackPath path;
    private float cap = 100.0F;
    private int steering = 0;
    private boolean gas, braking;
    private long slowSince = -1, reverseUntil = -1;

    /** throughCanvas: the keys go through the running game's canvas, else straight to the race screen. */
    RaceDriver(RaceScreen2 race, boolean throughCanvas) {
        this.race = race;
        this.throughCanvas = throughCanvas;
        path = new TrackPath(race.getTrack(), true);
    }

    RaceDriver cap(float speed) {
        cap = speed;
        return this;
    }

    /** One look at the car and the keys to hold, at the time now (ms). */
    void step(long now) {
        if (!race.carSet.isCountdownOver()) {
            return;
        }
        Vehicle car = race.carSet.getCar(0);
        PlayerMotion m = car.getMotion();
        float p = car.getTrackProgress();
        Vector2 target = path.getPointAt(p - (float) Math.floor(p), 1);
        float dx = target.getX() - m.getPositionX(), dy = target.getY() - m.getPositionY();
        // the heading is (sin a, cos a); positive: the target lies to the right
        float side = ((float) Math.sin(m.getAngle()) * dy - (float) Math.cos(m.getAngle()) * dx)
                / (float) Math.sqrt(dx * dx + dy * dy + 0.0001F);
        if (m.getSpeed() > 0.15F || slowSince < 0) {
            slowSince = now;
        }
        if (now - slowSince > 800 && now > reverseUntil) {
            reverseUntil = now + 1200;
            slowSince = now + 1200;
        }
        boolean reversing = now < reverseUntil;
        int steer = side > 0.1F ? RIGHT : side < -0.1F ? LEFT : 0;
        if (reversing) {
            steer = steer == RIGHT ? LEFT : steer == LEFT ? RIGHT : 0;
        }
        if (steer != steering) {
            release(steering);
            press(steer);
            steering = steer;
        }
        boolean wantGas = !reversing && m.getSpeed() < cap;
        if (wantGas != gas) {
            if (wantGas) press(UP); else release(UP);
            gas = wantGas;
        }
        if (reversing != braking) {
            if (reversing) press(DOWN); else release(DOWN);
            braking = reversing;
        }
    }

    /** Lets go of every key. */
    void stop() {
        release(steering);
        release(UP);
        release(DOWN);
        steering = 0;
        gas = braking = false;
    }

    private void press(int key) {
        if (key != 0) {
            if (throughCanvas) KORa.m_pCanvas.keyPressed(key); else race.onCommand(key);
        }
    }

    private void release(int key) {
        if (key != 0) {
            if (throughCanvas) KORa.m_pCanvas.keyReleased(key); else race.onKey(key);
        }
    }

    /**
     * Sets the race config for the first stage of the mode on the campaign map as LevelMapScreen.applyLevelConfig
     * does (map format of LevelMapScreen.loadData), loads the race as RaceScreen2.update does and starts it.
     */
    static RaceScreen2 load(RaceScreen2 race, int mode) throws Exception {
        InputStream in = ResourceArchive.open("/campaign/campaign.000");
        int nodes = StreamReader.readUnsignedByte(in);
        String[] dirs = new String[nodes];
        for (int i = 0; i < nodes; i++) {
            StreamReader.readInt(in);
            StreamReader.readString(in);
            dirs[i] = StreamReader.readString(in);
            StreamReader.readShort(in);
            StreamReader.readByte(in);
        }
        for (int i = StreamReader.readUnsignedByte(in); i > 0; i--) {
            StreamReader.readInt(in);
        }
        for (int i = StreamReader.readUnsignedByte(in); i > 0; i--) {
            StreamReader.readInt(in);
            StreamReader.readString(in);
        }
        for (int i = StreamReader.readUnsignedByte(in); i > 0; i--) {
            int kind = StreamReader.readUnsignedByte(in);
            int node = StreamReader.readUnsignedByte(in);
            StreamReader.readInt(in);
            StreamReader.readInt(in);
            int offset = StreamReader.readInt(in);
            if (kind == mode) {
                RaceScreen2.selectedCarIndex = -10;
                RaceScreen2.selectedLevel = dirs[node];
                RaceScreen2.selectedCar = mode;
                RaceScreen2.dataOffset = offset;
                RaceScreen2.levelFile = "/campaign/campaign.001";
                RaceScreen2.dataLoaded = false;
                RaceScreen2.weather = 0;
                RaceScreen2.unusedCounter = 0;
                race.onStart();
                race.loadAssets();
                race.loadCars();
                race.buildHud();
                race.initLapTimes();
                RaceScreen2.state = 24;
                return race;
            }
        }
        throw new AssertionError("no stage of mode " + mode);
    }
}
