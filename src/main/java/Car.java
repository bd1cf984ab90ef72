/*
 * Drives a vehicle by itself along the track, chasing the TrackPath point at its last progress
 * value. Each update waits out the start delay and then any skid timer, braking while the skid
 * timer runs. After that it steers by the angle to that point and brakes or accelerates by how
 * sharp the turn is for the distance ahead.
 */
import java.io.InputStream;

public final class Car extends Vehicle
{
	private Vector2 aimPoint;
	private float throttle;
	private float skidTimer;
	private Vector2 slipVector;
	private Vector2 sideAxis;
	private TrackPath seeker;
	private VehicleStats driveModel;
	private boolean finished2;

	public Car(TextureCache var1, InputStream var2, int var3, TileMap var4, int var5)
	{
		super(var1, var2, var3, var4, var5);
		aimPoint = null;
		throttle = 0.0F;
		skidTimer = 0.0F;
		slipVector = null;
		sideAxis = null;
		seeker = null;
		driveModel = null;
		driveModel = new BasicVehicleSpec();
		driveModel.setSkill(1);
		Vector2 var6 = new Vector2(0.0F, 0.0F);
		aimPoint = new Vector2(0.0F, 0.0F);
		Vector2 var7 = new Vector2(0.0F, 0.0F);
		Vector2 var8 = new Vector2(0.0F, 0.0F);
		slipVector = new Vector2(0.0F, 0.0F);
		sideAxis = new Vector2(0.0F, 0.0F);
		seeker = new TrackPath(track, true);
	}

	public final void onReset()
	{
		finished2 = true;
	}

	public final boolean isAirborne()
	{
		return finished2;
	}

	public final void update(float var1)
	{
		float var3 = 0.0F;
		if (isRetired())
		{
			return;
		}
		if (startDelay > 0.0F)
		{
			startDelay -= var1;
			return;
		}
		steerOverride = true;
		super.clearControls();
		if (skidTimer > 0.0F)
		{
			super.pressBrake(var1);
			skidTimer -= var1;
			return;
		}
		aimPoint = seeker.getPointAt(lastProgress);
		Vector2 var2;
		super.groundPlane.setPointDirection(super.getMotion().getPosition(), (var2 = super.getForward()).getX(), var2.getY());
		float var4;
		float var8 = super.groundPlane.signedDistance(aimPoint);
		slipVector.subtractPoint(aimPoint, super.getMotion().getPosition());
		sideAxis.set(-super.getMotion().getDirection().getY(), super.getMotion().getDirection().getX());
		sideAxis.normalize();
		// signed angle between the heading and the direction to the target point
		float var5 = ObjectList.sign(Vector2.dot(sideAxis, aimPoint) - Vector2.dotVector(super.getMotion().getPosition(), sideAxis)) * (float)ObjectList.acos(Vector2.cosAngle(slipVector, super.getMotion().getDirection()));
		super.getMotion().setSteering(0.0F);
		slipVector.length();
		// Squaring keeps the sign but softens small angles: 0.5 rad gives 2.6*0.25 = 0.65, while
		// 1.2 rad gives 3.744 and is clamped to 2.6.
		if ((var5 = 2.6F * var5 * Math.abs(var5)) > 2.6F)
		{
			var5 = 2.6F;
		}
		if (var5 < -2.6F)
		{
			var5 = -2.6F;
		}
		if (var5 < -0.0F)
		{
			super.steerLeft(-var5);
		}
		else if (var5 > 0.0F)
		{
			super.steerRight(var5);
		}
		super.throttleIdle = false;
		// var3 stays 0 unless the aim point lies ahead of the plane. Distances under 1 count as 1,
		// so the ratio never exceeds 2.6 in size.
		if (var8 > 0.0F)
		{
			if ((var4 = var8) < 1.0F)
			{
				var4 = 1.0F;
			}
			var3 = (0.0F + var5) / var4;
		}
		// Example: steering 0.65 with the point 2 ahead gives 0.325, and 7*0.325 = 2.275, so the
		// car brakes at speed 2.0. At 1.2 or below it never brakes here.
		if (7.0F * var3 > super.getMotion().getSpeed() && super.getMotion().getSpeed() > 1.2F)
		{
			super.pressBrake(var1);
			return;
		}
		if (var3 < 0.1F && Math.abs(var5) < 1.0F || super.getMotion().getSpeed() < 0.4F)
		{
			super.pressThrottle(var1);
		}
	}

	/**
	 * The skill-1 spec built in the constructor applies until autopilotEnded is set.
	 */
	public final VehicleStats getConfig()
	{
		if (!super.autopilotEnded)
		{
			return driveModel;
		}
		return super.config;
	}
}
