public final class CarCamera extends SceneNode
{
    private float maxYawSpeed;
    private float maxYawLimit;
    private float pitchRate;
    private float heightOffset;
    private float yawAccel;
    private float yawVelocity;
    
    public CarCamera()
    {
        this.maxYawSpeed = 20.0f;
        this.maxYawLimit = 20.0f;
        this.pitchRate = -0.05f;
        this.heightOffset = -4.0f;
        this.yawAccel = 20.0f;
        this.yawVelocity = 0.0f;
        this.duration = -1.0f;
        this.scaleY = this.duration;
        this.scaleX = -this.maxYawSpeed;
        this.speed = 1.7f;    // camera distance from the car
    }
    
    public final void copyFrom(final SceneNode sceneNode)
    {
        this.rotation = sceneNode.getRotation();
        this.scaleX = sceneNode.getScaleX();
        this.speed = sceneNode.getScaleY();
        this.scaleY = sceneNode.scaleY;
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
        this.scaleY += n * this.pitchRate;
        this.scaleX += n * this.heightOffset;
        
        // Keep pitch within bounds
        if (this.scaleY < -1.0f)
        {
            this.scaleY = -1.0f;
        }
        
        if (this.scaleX < -5.0f)
        {
            this.scaleX = -5.0f;
        }
        
        // Target distance grows with the player's ground level
        float targetDistance = 1.7f;
        if (playerMotion.getGroundLevel() > 0.0f)
        {
            targetDistance = 1.7f + 0.01f * Math.abs(playerMotion.getGroundLevel());
        }
        
        // Smooth transition to target distance (0.5 transition rate)
        if (this.speed < targetDistance)
        {
            this.speed += 0.5f * (targetDistance - this.speed) * n;
        }
        else if (this.speed > targetDistance)
        {
            this.speed += 0.5f * (targetDistance - this.speed) * n;
        }
        
        copyFrom.rotateX(this.scaleX);
        copyFrom.rotateZ(this.rotation);
        final float[] applyOffset = { playerMotion.getPositionX() + this.speed * copyFrom.getX(), playerMotion.getPositionY() - this.speed * copyFrom.getY(), playerMotion.getPositionZ() + this.speed * copyFrom.getZ() + this.scaleY };
        this.transform.postTranslate(applyOffset[0], applyOffset[1], applyOffset[2]);
        this.nodeData.setPlane(applyOffset, -this.rotation, 0.0f);
        this.transform.postRotate(180.0f - this.rotation, 0.0f, 0.0f, 1.0f);
        this.transform.postRotate(270.0f + this.scaleX, 1.0f, 0.0f, 0.0f);
        this.transform.postRotate(GameSettings.getRotationDegrees(), 0.0f, 0.0f, 1.0f);
    }
}
