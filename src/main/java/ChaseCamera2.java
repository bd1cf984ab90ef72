/**
 * Rebuilds a chase-camera transform on each apply call. The camera sits at the vehicle position
 * with z shifted by height, turns with the heading and tilts by a smoothed pitch. It then rolls by
 * an eased, steering-based roll plus the global rotation setting. The roll persists between calls
 * and is written back to the motion, and the player car is reported as not shown.
 */
public final class ChaseCamera2 extends SceneNode
{
    private float currentRoll = 0.0F;
    private float maxRoll = 1.5F;
    private float rollRate = 5.0F;

    public ChaseCamera2()
    {
        super();
        pitch = -0.0F;
        height = -1.0F;
    }

    public final boolean showsPlayerCar()
    {
        return false;
    }

    public final void apply(PlayerMotion motion, float dt)
    {
        transform.setIdentity();

        rotation = motion.getAngleDegrees();
        float slope = motion.getSmoothPitch();
        // Averages the previous pitch with the negated slope in degrees, so a pitch of 0 and a
        // slope of 0.1 give -5.73 / 2 = -2.86.
        pitch = (pitch + (-slope * 57.295776F)) / 2.0F;

        transform.postTranslate(motion.getPositionX(), motion.getPositionY(), motion.getPositionZ() + height);
        clipPlane.setPlane(motion.getPosition().getComponents(), -rotation, 0.0F);

        // Steering is scaled by 5 and clamped to ±1.5, and the roll then moves by rollRate * dt
        // towards it, so a dt of 0.1 steps 0.5 per call.
        float targetRoll = 5.0F * motion.getSteering();
        if (targetRoll < -maxRoll)
            targetRoll = -maxRoll;
        else if (targetRoll > maxRoll)
            targetRoll = maxRoll;

        // Ease the roll towards the target at a fixed rate
        if (currentRoll < targetRoll)
        {
            currentRoll += dt * rollRate;
            if (currentRoll > targetRoll)
                currentRoll = targetRoll;
        }
        else if (currentRoll > targetRoll)
        {
            currentRoll -= dt * rollRate;
            if (currentRoll < targetRoll)
                currentRoll = targetRoll;
        }

        motion.cameraRoll = currentRoll;
        transform.postRotate(180.0F - rotation, 0.0F, 0.0F, 1.0F);
        transform.postRotate(270.0F + pitch, 1.0F, 0.0F, 0.0F);
        transform.postRotate(currentRoll, 0.0F, 0.0F, 1.0F);
        transform.postRotate(GameSettings.getRotationDegrees(), 0.0F, 0.0F, 1.0F);
    }
}
