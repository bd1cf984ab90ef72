/**
 * Moves a chase camera around the player each frame. The constructor sets the starting height,
 * pitch and distance. apply then spins yaw at a capped, growing speed, drifts height and pitch at
 * fixed rates with lower clamps, and eases distance toward a target that depends on speed. From
 * these it rebuilds the transform around the player's position and resets the clip plane. copyFrom
 * takes rotation, pitch, distance and height from another SceneNode.
 */
public final class CarCamera extends SceneNode
{
    private float startPitchDown;
    private float maxYawLimit;
    private float heightRate;
    private float pitchRate;
    private float yawAccel;
    private float yawVelocity;
    
    public CarCamera()
    {
        this.startPitchDown = 20.0f;
        this.maxYawLimit = 20.0f;
        this.heightRate = -0.05f;
        this.pitchRate = -4.0f;
        this.yawAccel = 20.0f;
        this.yawVelocity = 0.0f;
        this.targetHeight = -1.0f;
        this.height = this.targetHeight;
        this.pitch = -this.startPitchDown;
        this.distance = 1.7f;    // camera distance from the car
    }
    
    public final void copyFrom(final SceneNode sceneNode)
    {
        this.rotation = sceneNode.getRotation();
        this.pitch = sceneNode.getPitch();
        this.distance = sceneNode.getDistance();
        this.height = sceneNode.height;
    }
    
    public final void apply(final PlayerMotion playerMotion, final float dt)
    {
        this.transform.setIdentity();
        final Vector3 direction = new Vector3(0.0f, 1.0f, 0.0f);
        // Yaw speed grows by yawAccel per second and stops at maxYawLimit; with the defaults (20
        // per second, cap 20) it reaches the cap after one second of frames.
        this.yawVelocity += dt * this.yawAccel;
        if (this.yawVelocity > this.maxYawLimit)
        {
            this.yawVelocity = this.maxYawLimit;
        }
        this.rotation += this.yawVelocity * dt;
        // With the negative default rate, height starting at -1 is pulled straight back to -1 by
        // the clamp below. Pitch starting at -20 is lifted to -5 on the first call and then held
        // there.
        this.height += dt * this.heightRate;
        this.pitch += dt * this.pitchRate;
        
        // Keep pitch within bounds
        if (this.height < -1.0f)
        {
            this.height = -1.0f;
        }
        
        if (this.pitch < -5.0f)
        {
            this.pitch = -5.0f;
        }
        
        // Target distance grows with the player's ground level
        float targetDistance = 1.7f;
        if (playerMotion.getSpeed3D() > 0.0f)
        {
            // Example: a 3D speed of 30 gives 1.7 + 0.01 * 30 = 2.0; zero or negative speed keeps
            // 1.7.
            targetDistance = 1.7f + 0.01f * Math.abs(playerMotion.getSpeed3D());
        }
        
        // Smooth transition to target distance (0.5 transition rate)
        if (this.distance < targetDistance)
        {
            // Each frame closes half the gap per second scaled by dt, so the approach is
            // exponential with no overshoot while 0.5 * dt stays below 1; e.g. distance 1.7,
            // target 2.0, dt 0.1 gives 1.715.
            this.distance += 0.5f * (targetDistance - this.distance) * dt;
        }
        else if (this.distance > targetDistance)
        {
            this.distance += 0.5f * (targetDistance - this.distance) * dt;
        }
        
        // The unit vector (0, 1, 0) is tilted by pitch and then turned by yaw. The camera sits
        // distance along it from the player, with the Y term subtracted and height added to Z.
        direction.rotateX(this.pitch);
        direction.rotateZ(this.rotation);
        final float[] cameraPosition = { playerMotion.getPositionX() + this.distance * direction.getX(), playerMotion.getPositionY() - this.distance * direction.getY(), playerMotion.getPositionZ() + this.distance * direction.getZ() + this.height };
        this.transform.postTranslate(cameraPosition[0], cameraPosition[1], cameraPosition[2]);
        // The clip plane uses the same point the transform was moved to, with the yaw negated.
        this.clipPlane.setPlane(cameraPosition, -this.rotation, 0.0f);
        // Rotations are appended after the translation, in order: 180 minus yaw about Z, 270 plus
        // pitch about X, then the display rotation from GameSettings about Z.
        this.transform.postRotate(180.0f - this.rotation, 0.0f, 0.0f, 1.0f);
        this.transform.postRotate(270.0f + this.pitch, 1.0f, 0.0f, 0.0f);
        this.transform.postRotate(GameSettings.getRotationDegrees(), 0.0f, 0.0f, 1.0f);
    }
}
