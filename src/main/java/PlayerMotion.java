/**
 * Holds one mover's motion state: position, direction, a 2D velocity with a remembered target
 * velocity, a yaw angle in radians, speed, vertical speed, a pitch and a height that eases toward
 * a target, and a scroll offset and limit. Most members are plain setters and getters. The logic
 * sits in stepSmoothPitch's clamped easing, applyDrag's decay toward zero, updateDirection's
 * derived length, and the vertical-speed snap to zero. Getters hand out the internal vector
 * objects, so callers share and can change them.
 */
public final class PlayerMotion {
    private Vector3 position = null;
    private Vector3 direction = null;
    private Vector2 velocity = null;
    private Vector2 targetVelocity = null;
    private float slope = 0.0F;
    private Vector2 offset = null;
    private float angle = 0.0F;
    private float speed = 0.0F;
    private float verticalSpeed = 0.0F;
    private float height = 0.0F;
    private float pitchAngle = 0.0F;
    private float targetHeight = 0.0F;
    private float smoothing = 0.7F;
    private float scrollOffset = 0.0F;
    private float scrollLimit = 0.0F;
    private float groundLevel = 0.0F;
    private boolean flagged = false;
    private boolean enabled = true;
    private float weight = 0.0F;
    public float cameraRoll = 0.0F;

    public PlayerMotion()
    {
        new Vector3(0.0F, 0.0F, 1.0F);
        this.position = new Vector3(0.0F, 0.0F, 0.0F);
        this.direction = new Vector3(0.0F, 0.0F, 0.0F);
        new Vector2(0.0F, 0.0F);
        this.velocity = new Vector2(0.0F, 0.0F);
        this.targetVelocity = new Vector2(0.0F, 0.0F);
        this.offset = new Vector2(0.0F, 0.0F);
    }

    public final void setSteering(float value)
    {
        this.weight = value;
    }

    public final float getSteering()
    {
        return this.weight;
    }

    public final float getPositionX()
    {
        return this.position.getX();
    }

    public final float getPositionY()
    {
        return this.position.getY();
    }

    public final float getPositionZ()
    {
        return this.position.getZ();
    }

    public final Vector3 getPosition()
    {
        return this.position;
    }

    public final void setPositionAnimated(float x, float y, float speed)
    {
        setPositionSmooth(x, y, 0.0F, true);
    }

    /**
     * Whatever is passed as delayed becomes the flag that isEnabled reports.
     */
    public final void setPositionSmooth(float x, float y, float z, boolean delayed)
    {
        this.enabled = delayed;
        this.position.set(x, y, z);
    }

    public final float getScrollOffset()
    {
        return this.scrollOffset;
    }

    public final void setScrollOffset(float value)
    {
        this.scrollOffset = value;
    }

    public final void scrollBy(float delta)
    {
        this.scrollOffset += delta;
    }

    /**
     * resetScroll opens a limit of 100, and stopScroll sets it back to 0.
     */
    public final void resetScroll()
    {
        this.scrollOffset = 0.0F;
        this.scrollLimit = 100.0F;
    }

    public final void stopScroll()
    {
        this.scrollLimit = 0.0F;
    }

    public final float getScrollLimit()
    {
        return this.scrollLimit;
    }

    public final void setSpeed(float speed)
    {
        this.speed = speed;
    }

    public final void accelerate(float dt)
    {
        this.speed += dt;
    }

    public final float getAngleDegrees()
    {
        // Converts radians to degrees, e.g. an angle of π/2 gives 90.
        return this.angle / 3.1415927F * 180.0F;
    }

    public final void setSmoothPitchTarget(double targetHeight)
    {
        // -100000 is a "no value" sentinel that leaves the current target unchanged;
        // setPitchTarget uses the same value.
        if (targetHeight == -100000.0D) {
            return;
        }
        this.targetHeight = ((float) targetHeight);
    }

    public final void addSmoothPitchTarget(double delta)
    {
        this.targetHeight += (float) delta;
    }

    /**
     * Moves height toward targetHeight by smoothing * dt and clamps so it never overshoots. For
     * example, with height 0, target 1 and dt 1, it goes to 0.7, then to 1.0 (1.4 clamped).
     */
    public final void stepSmoothPitch(float dt)
    {
        if (this.height < this.targetHeight) {
            this.height += this.smoothing * dt;
            if (this.height > this.targetHeight) {
                this.height = this.targetHeight;
            }
        } else if (this.height > this.targetHeight) {
            this.height -= this.smoothing * dt;
            if (this.height < this.targetHeight) {
                this.height = this.targetHeight;
            }
        }
    }

    public final float getSmoothPitch()
    {
        return this.height;
    }

    public final void setPitchTarget(double angle)
    {
        if (angle == -100000.0D) {
            return;
        }
        this.pitchAngle = ((float) angle);
    }

    public final void addPitch(float delta)
    {
        this.pitchAngle += delta;
    }

    public final float getPitch()
    {
        return this.pitchAngle;
    }

    /**
     * Returns the value updateDirection derives from the direction length.
     */
    public final float getSpeed3D()
    {
        return this.groundLevel;
    }

    public final void setAngle(float angle)
    {
        this.angle = angle;
    }

    public final float getAngle()
    {
        return this.angle;
    }

    public final float getSpeed()
    {
        return this.speed;
    }

    public final Vector3 getDirection()
    {
        return this.direction;
    }

    public final float getVerticalSpeed()
    {
        return this.verticalSpeed;
    }

    public final void updateDirection(float upx, float upz, float upy)
    {
        // A third component below -50 is replaced by 0 before storing. Note that the second
        // argument fills direction Y and the third fills Z.
        if (upy < -50.0F) {
            upy = 0.0F;
        }
        this.direction.set(upx, upz, upy);
        this.offset.set(upx, upz);
        // For example, direction (30, 40, 0) has length 50, giving 5.
        this.groundLevel = (this.direction.length() / 10.0F);
    }

    public final void setVerticalSpeed(float vy)
    {
        // Magnitudes of 0.001 or less are stored as exactly 0.
        if (Math.abs(vy) > 0.001F) {
            this.verticalSpeed = vy;
        } else {
            this.verticalSpeed = 0.0F;
        }
    }

    public final void addVerticalSpeed(float deltaY)
    {
        if (Math.abs(deltaY) > 0.001F) {
            this.verticalSpeed += deltaY;
        }
        // Snaps a near-zero sum to 0 so small leftovers do not persist.
        if (Math.abs(this.verticalSpeed) < 0.001F) {
            this.verticalSpeed = 0.0F;
        }
    }

    public final void addAngle(float delta)
    {
        this.angle += delta;
    }

    /**
     * Sets velocity and target together, so later drag decays from this value.
     */
    public final void moveBy(float dx, float dy)
    {
        this.velocity.set(dx, dy);
        this.targetVelocity.set(dx, dy);
        updateSlope();
    }

    /**
     * Adds to the current velocity rather than replacing it, then makes the sum the new drag
     * target.
     */
    public final void moveTo(float x, float z)
    {
        this.velocity.add(x, z);
        this.targetVelocity.set(this.velocity.getX(), this.velocity.getY());
        updateSlope();
    }

    /**
     * Each call removes factor times the target, e.g. velocity x goes 10, 7, 4, 1, -2 with factor
     * 0.3. Once ObjectList.sign gives different results for the two x values, both vectors are
     * zeroed. Only x is compared.
     */
    public final void applyDrag(float factor)
    {
        this.velocity.add(-this.targetVelocity.getX() * factor, -this.targetVelocity.getY() * factor);
        if (ObjectList.sign(this.velocity.getX()) != ObjectList.sign(this.targetVelocity.getX())) {
            moveBy(0.0F, 0.0F);
        }
    }

    public final Vector2 getVelocity()
    {
        return this.velocity;
    }

    public final float getVelocityLength()
    {
        return this.velocity.length();
    }

    /**
     * Stores y divided by the velocity length, e.g. (3, 4) gives 0.8; zero velocity gives 0 so
     * there is no division by zero.
     */
    private void updateSlope()
    {
        float len = this.velocity.length();
        if (len > 0.0F) {
            this.slope = (this.velocity.getY() / len);
        } else {
            this.slope = 0.0F;
        }
    }

    public final float getSlope()
    {
        return this.slope;
    }

    public final boolean isEnabled()
    {
        return this.enabled;
    }

    public final void setReversing(boolean active)
    {
        this.flagged = active;
    }

    public final boolean isReversing()
    {
        return this.flagged;
    }
}
