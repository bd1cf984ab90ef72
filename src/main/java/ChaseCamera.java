/**
 * Chase view that trails a PlayerMotion. Each apply() call eases the yaw toward the player's
 * heading and eases height, distance, pitch and tilt toward their targets. It then places the
 * camera behind the player and rebuilds its transform and clip plane. reset() restores a raised,
 * pulled-back start pose whose pitch apply() lifts by 60 degrees per second until it reaches 0;
 * from then on settled is true and pitch follows distance instead. getPitch() reports the same
 * combined angle used to orient the view.
 */
public final class ChaseCamera extends SceneNode
{
	private float  smoothing   = 0.25f;
	private float  maxLag      = 55.0f;
	private float  minPitch    = -20.0f;
	private float  pitchRange = 20.0f;
	private float  baseOffset = 0.0f;
	private Vector3 offsetVector = null;
	private float  tilt  = 0.0f;
	private float  negTilt    = 0.0f;
	private boolean settled   = false;

	public ChaseCamera()
	{
		distance = 1.9f;

        // Must exist before reset() below, which writes into it.
        offsetVector = new Vector3(0.0f, 0.0f, 0.0f);

        reset();
	}

    public final void reset()
    {
    	super.reset();

    	targetHeight   = -0.9f;
        height  = -3.0f;
        pitch = -60.0f;
        settled  = false;
        distance     = 10.0f;

        offsetVector.set(0.0f, 0.0f, 0.0f);
    }

    public final void apply(PlayerMotion physics, float deltaTime)
    {
        float targetAngle = physics.getAngleDegrees();

        if (rotation < targetAngle)
        {
        	// The step is the gap divided by smoothing, per second: a 10 degree gap at smoothing
        	// 0.25 and deltaTime 0.05 moves 2 degrees. The clamps stop overshoot and keep the
        	// camera at most maxLag (55) degrees behind.
        	rotation += (targetAngle - rotation) / smoothing * deltaTime;

            if (rotation > targetAngle)
            {
            	rotation = targetAngle;
            }

            if (targetAngle - rotation > maxLag)
            {
            	rotation = targetAngle - maxLag;
            }
        }
        else if (rotation > targetAngle)
        {
        	rotation -= (rotation - targetAngle) / smoothing * deltaTime;

            if (rotation < targetAngle)
            {
            	rotation = targetAngle;
            }

            if (rotation - targetAngle > maxLag)
            {
            	rotation = targetAngle + maxLag;
            }
        }

        // Long frames still update rotation but leave transform and position as they were.
        if (deltaTime > 0.5f)
        {
            return;
        }

        transform.setIdentity();
        offsetVector.set(0.0f, 1.0f, 0.0f);
        
        if (height > targetHeight)
        {
        	// Descends at (gap + 1) units per second; rising below uses twice that rate.
        	height -= (height - targetHeight + 1)*deltaTime;
            if (height < targetHeight)
            	height = targetHeight;
        }
        else if (height < targetHeight)
        {
        	height += (targetHeight - height + 1)*deltaTime*2;
            if (height > targetHeight)
            	height = targetHeight;
        }

        float targetDistance = 1.75f;

        if (physics.getSpeed3D() > 0)
        {
        	// A speed of 4 gives 2.75; distance then closes the gap at a rate of 2 per second.
        	targetDistance = 1.75f + 0.25f * Math.abs(physics.getSpeed3D());
        }

        if (distance < targetDistance)
        {
            distance += 2.0f * (targetDistance - distance) * deltaTime;
        }
        else if (distance > targetDistance)
        {
            distance += 2.0f * (targetDistance - distance) * deltaTime;
        }
        
        if (settled)
        {
        	// Distance 1.75 gives -20 degrees; distance 2.75 or more clamps to 0.
        	pitch = minPitch + pitchRange * (distance - 1.75f);
            if (pitch > 0)
            {
            	pitch = 0;
            }
        }
        else
        {
        	pitch += deltaTime*60.0f;
            if (pitch > 0)
            {
            	pitch = 0;
            	settled = true;
            }
        }

        // Radians to degrees
        float targetTilt = -physics.getSmoothPitch() * 57.295776f;

        if (tilt > targetTilt)
        {
            // Tilt follows the player's converted pitch at 10 degrees per second.
            tilt -= deltaTime*10.0f;
            if (tilt < targetTilt)
                tilt = targetTilt;
        }
        else if (tilt < targetTilt)
        {
            tilt += deltaTime*10.0f;
            if (tilt > targetTilt)
                tilt = targetTilt;
        }
        
        negTilt = -tilt;

        // pitch - negTilt equals pitch + tilt, so tilt adds to the pitch rotation.
        offsetVector.rotateX(pitch - negTilt);
        offsetVector.rotateZ(rotation);
        
        // The rotated unit offset is scaled by distance plus a small tilt term; Y is subtracted
        // and height is added to Z.
        position[0] = physics.getPositionX() + (distance + negTilt/50.0f) * offsetVector.getX();
        position[1] = physics.getPositionY() - (distance + negTilt/50.0f) * offsetVector.getY();
        position[2] = physics.getPositionZ() + (distance + negTilt/50.0f) * offsetVector.getZ() + height;
        
        transform.postTranslate(position[0], position[1], position[2]);
        // The clip plane is set from the new position and heading before the view rotations are
        // applied.
        clipPlane.setPlane(position, -rotation, 0.0f);

        transform.postRotate(180 - rotation, 0.0f, 0.0f, 1.0f);
        transform.postRotate(270 + pitch - negTilt, 1.0f, 0.0f, 0.0f);
        transform.postRotate(GameSettings.getRotationDegrees(), 0.0f, 0.0f, 1.0f);
    }

    public final float getPitch()
    {
        return pitch - negTilt;
    }

    public final float getDistance()
    {
        return distance;
    }
}
