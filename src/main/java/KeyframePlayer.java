/*
 * Moves a vehicle along timestamped snapshots read from a stream instead of by its own physics.
 * loadState turns each newer snapshot into per-time rates over a fixed 0.25 window and sets
 * interpolating and frameReady. simulateStep then advances nextPosition at that rate, and
 * integrate applies position, angle, pitch and speed changes and checkpoint crossing, each falling
 * back to Vehicle's own step once the window has passed. freeze clears both flags so the following
 * steps use Vehicle's behavior.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class KeyframePlayer extends Vehicle {
    private boolean frameReady = false;
    private long lastFrameTime = 0;
    private float frameClock;
    /**
     * Length of the current window; frameClock is 0 on every entry to loadState, so this is always
     * 0.25.
     */
    private float frameDuration;
    private float frameElapsed;
    private Vector3 targetPos = null;
    /**
     * Per-time changes toward the snapshot's speed, pitch and angle respectively, applied in
     * integrate.
     */
    private float turnRate, tiltRate, rollRate;
    private Vector3 deltaPos = null;
    private boolean interpolating;

    public KeyframePlayer(TextureCache cache, InputStream stream, int count, TileMap track, int trackLength) {
        super(cache, stream, count, track, trackLength);

        frameClock = 0.0f;
        frameDuration = 0.0f;
        frameElapsed = 0.0f;
        turnRate = 0.0f;
        tiltRate = 0.0f;
        rollRate = 0.0f;
        interpolating = false;
        frameReady = false;

        targetPos = new Vector3(0.0f, 0.0f, 0.0f);
        deltaPos = new Vector3(0.0f, 0.0f, 0.0f);
    }

    /**
     * Reads one snapshot in this order: timestamp, position, a vector later copied into velocity,
     * speed, pitch, angle, smooth pitch target, steering, and two values passed to moveBy; the
     * writer must use the same order. A timestamp not newer than the last accepted one returns
     * without reading the rest.
     */
    public final void loadState(DataInputStream stream) throws IOException {
        long timestamp;
        float nextFrameClock = frameClock + 0.25f;

        timestamp = stream.readLong();
        if (timestamp <= lastFrameTime) {
            return;
        }

        lastFrameTime = timestamp;
        frameDuration = nextFrameClock - frameClock;
        frameElapsed = 0.0f;

        // Rates are the gap to the snapshot divided by 0.25: a recorded x of 12 with the vehicle
        // at 10 gives 8, which covers the full 2 over the window.
        float x = (stream.readFloat() - getMotion().getPositionX()) / frameDuration;
        float y = (stream.readFloat() - getMotion().getPositionY()) / frameDuration;
        float z = (stream.readFloat() - getMotion().getPositionZ()) / frameDuration;
        deltaPos.set(x, y, z);
        frameClock = nextFrameClock;

        float tx = stream.readFloat();
        float ty = stream.readFloat();
        float tz = stream.readFloat();
        targetPos.set(tx, ty, tz);
        turnRate = (stream.readFloat() - getMotion().getSpeed()) / frameDuration;
        tiltRate = (stream.readFloat() - getMotion().getPitch()) / frameDuration;
        rollRate = (stream.readFloat() - getMotion().getAngle()) / frameDuration;

        float yaw = stream.readFloat();
        getMotion().setSmoothPitchTarget(yaw);
        float pitch = stream.readFloat();
        getMotion().setSteering(pitch);
        float lat0 = stream.readFloat();
        float lat1 = stream.readFloat();
        getMotion().moveBy(lat0, lat1);

        interpolating = true;
        frameReady = true;
        // Reset so the next snapshot again gets a 0.25 window.
        frameClock = 0.0f;
    }

    /**
     * Empty overrides: drag calls on this vehicle do nothing.
     */
    public final void applyDrag(float dt) {
    }

    public final void applyLateralDrag(float dt) {
    }

    public final void simulateStep(float dt) {
        if (!interpolating) {
            super.simulateStep(dt);
            frameReady = false;
            return;
        }

        // Moves nextPosition by rate times dt and holds velocity at the snapshot vector;
        // interpolation stops once the elapsed time passes the window.
        frozen = false;
        float scaledX = deltaPos.getX() * dt;
        float scaledY = deltaPos.getY() * dt;
        float scaledZ = deltaPos.getZ() * dt;
        nextPosition.add(scaledX, scaledY, scaledZ);

        frameElapsed += dt;
        velocity.set(targetPos.getX(), targetPos.getY(), targetPos.getZ());
        if (frameElapsed > frameDuration)
            interpolating = false;
    }

    public final void integrate(float dt) {
        if (!frameReady) {
            super.integrate(dt);
            return;
        }

        // While a snapshot is active, checks whether the move from the current to the next
        // position crosses a track exit, recording the race time and exit index if so, before
        // applying the move.
        stuckTimer = 0.0f;
        motion.updateDirection(velocity.getX(), velocity.getY(), velocity.getZ());
        checkpointCrossed = false;

        int index;
        if ((index = track.indexOfExit(motion.getPositionX(), motion.getPositionY(), nextPosition.getX(), nextPosition.getY())) >= 0) {
            checkpointTime = raceTime;
            lapCheckpoint = index;
            checkpointCrossed = true;
        }

        motion.setPositionSmooth(nextPosition.getX(), nextPosition.getY(), nextPosition.getZ(), true);
        motion.addAngle(rollRate * dt);
        motion.addPitch(tiltRate * dt);
        motion.accelerate(turnRate * dt);
        motion.stepSmoothPitch(dt);

        stuckTimer = 0.0f;
        // frameElapsed is only advanced in simulateStep; the same test there clears interpolating,
        // so both flags clear once the window has passed.
        if (frameElapsed > frameDuration)
            frameReady = false;
    }

    public final void freeze() {
        super.freeze();
        interpolating = false;
        frameReady = false;
    }
}
