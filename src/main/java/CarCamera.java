public final class CarCamera extends SceneNode
{
    private float maxYawSpeed;
    private float maxYawLimit;
    private float heightRate;
    private float pitchRate;
    private float yawAccel;
    private float yawVelocity;
    
    public CarCamera()
    {
        this.maxYawSpeed = 20.0f;
        this.maxYawLimit = 20.0f;
        this.heightRate = -0.05f;
        this.pitchRate = -4.0f;
        this.yawAccel = 20.0f;
        this.yawVelocity = 0.0f;
        this.targetHeight = -1.0f;
        this.height = this.targetHeight;
        this.pitch = -this.maxYawSpeed;
        this.distance = 1.7f;    // camera distance from the car
    }
    
    public final void copyFrom(final SceneNode sceneNode)
    {
        this.rotation = sceneNode.getRotation();
        this.pitch = sceneNode.getPitch();
        this.distance = sceneNode.getDistance();
        this.height = sceneNode.height;
    }
    
    public final void apply(final PlayerMotion playerMotion, final float n)
    {
        this.transform.setIdentity();
        final Vector3 copyFrom = new Vector3(0.0f, 1.0f, 0.0f);
        this.yawVelocity += n * this.yawAccel;
        if (this.yawVelocity > this.maxYawLimit)
        {
            this.yawVelocity = this.maxYawLimit;
        }
        this.rotation += this.yawVelocity * n;
        this.height += n * this.heightRate;
        this.pitch += n * this.pitchRate;
        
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
        if (playerMotion.getGroundLevel() > 0.0f)
        {
            targetDistance = 1.7f + 0.01f * Math.abs(playerMotion.getGroundLevel());
        }
        
        // Smooth transition to target distance (0.5 transition rate)
        if (this.distance < targetDistance)
        {
            this.distance += 0.5f * (targetDistance - this.distance) * n;
        }
        else if (this.distance > targetDistance)
        {
            this.distance += 0.5f * (targetDistance - this.distance) * n;
        }
        
        copyFrom.rotateX(this.pitch);
        copyFrom.rotateZ(this.rotation);
        final float[] applyOffset = { playerMotion.getPositionX() + this.distance * copyFrom.getX(), playerMotion.getPositionY() - this.distance * copyFrom.getY(), playerMotion.getPositionZ() + this.distance * copyFrom.getZ() + this.height };
        this.transform.postTranslate(applyOffset[0], applyOffset[1], applyOffset[2]);
        this.clipPlane.setPlane(applyOffset, -this.rotation, 0.0f);
        this.transform.postRotate(180.0f - this.rotation, 0.0f, 0.0f, 1.0f);
        this.transform.postRotate(270.0f + this.pitch, 1.0f, 0.0f, 0.0f);
        this.transform.postRotate(GameSettings.getRotationDegrees(), 0.0f, 0.0f, 1.0f);
    }
}
