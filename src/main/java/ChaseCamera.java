public final class ChaseCamera extends SceneNode
{
	private float  smoothing   = 0.25f;
	private float  maxLag      = 55.0f;
	private float  minPitch    = -20.0f;
	private float  pitchRange = 20.0f;
	private float  baseOffset = 0.0f;
	private Vector3 offsetVector = null;
	private float  yawCurrent  = 0.0f;
	private float  yawOffset    = 0.0f;
	private boolean settled   = false;

	public ChaseCamera()
	{
		speed = 1.9f;

        offsetVector = new Vector3(0.0f, 0.0f, 0.0f);

        reset();
	}

    public final void reset()
    {
    	super.reset();

    	duration   = -0.9f;
        scaleY  = -3.0f;
        scaleX = -60.0f;
        settled  = false;
        speed     = 10.0f;

        offsetVector.set(0.0f, 0.0f, 0.0f);
    }

    public final void apply(PlayerMotion physics, float deltaTime)
    {
        float steering = physics.getAngleDegrees();

        if (rotation < steering)
        {
        	rotation += (steering - rotation) / smoothing * deltaTime;

            if (rotation > steering)
            {
            	rotation = steering;
            }

            if (steering - rotation > maxLag)
            {
            	rotation = steering - maxLag;
            }
        }
        else if (rotation > steering)
        {
        	rotation -= (rotation - steering) / smoothing * deltaTime;

            if (rotation < steering)
            {
            	rotation = steering;
            }

            if (rotation - steering > maxLag)
            {
            	rotation = steering + maxLag;
            }
        }

        if (deltaTime > 0.5f)
        {
            return;
        }

        transform.setIdentity();
        offsetVector.set(0.0f, 1.0f, 0.0f);
        
        if (scaleY > duration)
        {
        	scaleY -= (scaleY - duration + 1)*deltaTime;
            if (scaleY < duration)
            	scaleY = duration;
        }
        else if (scaleY < duration)
        {
        	scaleY += (duration - scaleY + 1)*deltaTime*2;
            if (scaleY > duration)
            	scaleY = duration;
        }

        float targetSpeed = 1.75f;

        if (physics.getGroundLevel() > 0)
        {
        	targetSpeed = 1.75f + 0.25f * Math.abs(physics.getGroundLevel());
        }

        if (speed < targetSpeed)
        {
            speed += 2.0f * (targetSpeed - speed) * deltaTime;
        }
        else if (speed > targetSpeed)
        {
            speed += 2.0f * (targetSpeed - speed) * deltaTime;
        }
        
        if (settled)
        {
        	scaleX = minPitch + pitchRange * (speed - 1.75f);
            if (scaleX > 0)
            {
            	scaleX = 0;
            }
        }
        else
        {
        	scaleX += deltaTime*60.0f;
            if (scaleX > 0)
            {
            	scaleX = 0;
            	settled = true;
            }
        }

        // Radians to degrees
        float yawTarget = -physics.getHeight() * 57.295776f;

        if (yawCurrent > yawTarget)
        {
            yawCurrent -= deltaTime*10.0f;
            if (yawCurrent < yawTarget)
                yawCurrent = yawTarget;
        }
        else if (yawCurrent < yawTarget)
        {
            yawCurrent += deltaTime*10.0f;
            if (yawCurrent > yawTarget)
                yawCurrent = yawTarget;
        }
        
        yawOffset = -yawCurrent;

        offsetVector.rotateX(scaleX - yawOffset);
        offsetVector.rotateZ(rotation);
        
        offset[0] = physics.getPositionX() + (speed + yawOffset/50.0f) * offsetVector.getX();
        offset[1] = physics.getPositionY() - (speed + yawOffset/50.0f) * offsetVector.getY();
        offset[2] = physics.getPositionZ() + (speed + yawOffset/50.0f) * offsetVector.getZ() + scaleY;
        
        transform.postTranslate(offset[0], offset[1], offset[2]);
        nodeData.setPlane(offset, -rotation, 0.0f);

        transform.postRotate(180 - rotation, 0.0f, 0.0f, 1.0f);
        transform.postRotate(270 + scaleX - yawOffset, 1.0f, 0.0f, 0.0f);
        transform.postRotate(GameSettings.getRotationDegrees(), 0.0f, 0.0f, 1.0f);
    }

    public final float getScaleX()
    {
        return scaleX - yawOffset;
    }

    public final float getScaleY()
    {
        return speed;
    }
}
