/**
 * Chase camera that follows the player, easing its angle, height,
 * distance and pitch toward targets taken from the player each frame.
 */
public final class CameraController extends SceneNode {
    /** Horizontal smoothing factor (higher = more lag) */
    private float smoothing = 0.25f;

    /** Maximum angle camera can lag behind car (degrees) */
    private float maxLag = 55;

    /** Pitch offset used once the initial pitch animation has finished */
    private float minPitch = -10f;

    /** Pitch change per unit of distance above 2 */
    private float pitchScale = 20f;

    /** Unused */
    private float baseZoom = 0f;

    /** Temporary vector for rotations */
    private Vector3 direction = null;

    /** Smoothed tilt angle in degrees, following the player's height value */
    private float tilt = 0f;

    /** Negated smoothed tilt angle */
    private float negTilt = 0f;

    /** True after initial pitch animation finishes */
    private boolean pitchSettled = false;

    /**
     * direction must exist before reset(), which calls direction.set().
     */
    public CameraController() {
        distance = 1.9f;
        direction = new Vector3(0f, 0f, 0f);
        reset();
    }

    /** Resets camera to starting position */
    public final void reset() {
        super.reset();

        // After reset, height climbs from -3 toward -1 and pitch animates up from -60.
        targetHeight = -1f;
        height = -3f;
        pitch = -60f;
        pitchSettled = false;
        distance = 10f;
        direction.set(0f, 0f, 0f);
    }

    /**
     * Updates the camera for one frame: eases the angle toward the player's,
     * then (unless the frame took too long) eases height, distance, pitch and
     * tilt and rebuilds the transform behind the player.
     */
    public final void apply(PlayerMotion player, float deltaTime) {
        float targetAngle = player.getAngleDegrees();

        // Each step covers gap / smoothing * deltaTime; a gap of 10 degrees at 0.02 s moves 10 /
        // 0.25 * 0.02 = 0.8 degrees.
        if (rotation < targetAngle) {
            rotation += (targetAngle - rotation) / smoothing * deltaTime;

            // Once deltaTime reaches smoothing the step exceeds the gap, so clamp rather than
            // overshoot.
            if (rotation > targetAngle) {
                rotation = targetAngle;
            }

            // Keeps the camera no more than maxLag degrees behind the target angle.
            if (targetAngle - rotation > maxLag) {
                rotation = targetAngle - maxLag;
            }
        } else if (rotation > targetAngle) {
            rotation -= (rotation - targetAngle) / smoothing * deltaTime;

            if (rotation < targetAngle) {
                rotation = targetAngle;
            }

            if (rotation - targetAngle > maxLag) {
                rotation = targetAngle + maxLag;
            }
        }

        // The angle is still eased on long frames; only height, distance, pitch, tilt and the
        // transform keep their previous values.
        if (deltaTime > 0.5f) { // Skip the rest on long frames
            return;
        }

        transform.setIdentity();
        direction.set(0f, 1f, 0f);

        if (height > targetHeight) {
            // The +1 keeps a minimum rate so height still arrives when the gap is tiny; rising
            // below runs twice as fast.
            height -= (height - targetHeight + 1f) * deltaTime;

            if (height < targetHeight) {
                height = targetHeight;
            }
        } else if (height < targetHeight) {
            height += (targetHeight - height + 1f) * deltaTime * 2;

            if (height > targetHeight) {
                height = targetHeight;
            }
        }

        float targetDistance = 2f;

        if (player.getSpeed3D() > 0f) {
            // Target distance is 2 + 0.6 * speed, so speed 5 gives 5; zero or negative speed keeps
            // 2.
            targetDistance += 0.6f * Math.abs(player.getSpeed3D());
        }

        // Rate is 2 * gap per second; with deltaTime at most 0.5 the factor stays at most 1, so
        // this never overshoots.
        if (distance < targetDistance) {
            distance += 2f * (targetDistance - distance) * deltaTime;
        } else if (distance > targetDistance) {
            distance += 2f * (targetDistance - distance) * deltaTime;
        }

        if (pitchSettled) {
            // Pitch follows distance: -10 + 20 * (2.5 - 2) = 0, so at distance 2.5 or more it sits
            // at 0.
            pitch = minPitch + pitchScale * (distance - 2f);

            if (pitch > 0f) {
                pitch = 0f;
            }
        } else {
            // From -60 after reset this rises 60 degrees per second, settling after about one
            // second.
            pitch += deltaTime * 60f;

            if (pitch > 0f) {
                pitch = 0f;
                pitchSettled = true;
            }
        }

        // 57.295776 converts radians to degrees; tilt then moves at most 10 degrees per second.
        float targetTilt = -player.getSmoothPitch() * 57.295776f;

        if (tilt > targetTilt) {
            tilt -= deltaTime * 10f;

            if (tilt < targetTilt) {
                tilt = targetTilt;
            }
        } else if (tilt < targetTilt) {
            tilt += deltaTime * 10f;

            if (tilt > targetTilt) {
                tilt = targetTilt;
            }
        }

        negTilt = -tilt;
        // The combined X rotation is pitch + tilt, the same value getPitch() returns.
        direction.rotateX(pitch - negTilt);
        direction.rotateZ(rotation);
        // Tilt lengthens the offset by negTilt / 50, so a tilt of -10 adds 0.2; Y is subtracted,
        // unlike X and Z.
        position[0] = player.getPositionX() + (distance + (negTilt / 50f)) * direction.getX();
        position[1] = player.getPositionY() - (distance + (negTilt / 50f)) * direction.getY();
        position[2] = player.getPositionZ() + (distance + (negTilt / 50f)) * direction.getZ() + height;
        transform.postTranslate(position[0], position[1], position[2]);
        clipPlane.setPlane(position, -rotation, 0f);
        transform.postRotate(180f - rotation, 0f, 0f, 1f);
        transform.postRotate(270f + pitch - negTilt, 1f, 0f, 0f);
        transform.postRotate(GameSettings.getRotationDegrees(), 0f, 0f, 1f);
    }

    /** Gets the current pitch angle used for the X-axis rotation */
    public final float getPitch() {
        return pitch - negTilt;
    }

    /** Gets the current follow distance */
    public final float getDistance() {
        return distance;
    }
}
