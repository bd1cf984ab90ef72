import java.io.IOException;
import java.io.InputStream;

import javax.microedition.m3g.Transform;

/**
 * A racing car: its parameters, motion, controls, physics step, race bookkeeping and rendering.
 * Built as is for the player; Car (autopilot), VehicleEntity (AI) and KeyframePlayer (network) extend it.
 * The world is Z-down; the heading a points the car along (sin a, cos a); lengths are in track units
 * (a cell is Prop.unitHeight wide), speeds in units per second, PlayerMotion speeds in tenths of that.
 */
public class Vehicle extends AxisListener
{
	public static boolean hardMode = false;

	protected TileMap track = null;
	protected PlayerMotion motion = null;
	protected VehicleStats config = null;

	protected CarModel model = null;
	protected String modelFile = null;
	protected String altModelFile = null;
	protected String textureFile = null;
	protected int modelDetail = -1;
	protected QuadSprite shadowTexture = null;
	protected boolean shadowPending = false;
	protected int colorDark = 0xB00000;
	protected int colorBright = 0xFF5050;

	protected SegmentCollider groundPlane = null;
	protected Vector3 contactAxisX = null;
	protected Vector3 contactAxisY = null;
	// the tentative position at the end of this step
	protected Vector3 nextPosition = null;
	protected Vector3 velocity = null;
	// ground attitude of the car: pitch, bank (radians)
	protected Vector3 groundAttitude = null;

	protected boolean frozen = false;
	protected boolean autopilotEnded = false;
	protected boolean checkpointCrossed = false;
	protected boolean steerOverride = false;
	protected boolean throttleIdle = true;
	protected float startDelay = 0.0F;
	protected float lastProgress = 0.0F;
	protected float stuckTimer = 0.0F;
	protected int raceTime = 0;
	protected int checkpointTime = 0;
	protected int lapCheckpoint = -1;

	private int index = 0;
	private int gridSlot = 0;
	private boolean retired = false;
	private float steer = 0.0F;
	private float steerInput = 0.0F;
	private float throttle = 0.0F;
	private float brake = 0.0F;
	private Vector2 forward = null;
	private int loops = 0;
	private int lapCount = 0;
	private boolean lapDone = false;
	private int lapStart = 0;
	private int bestLap = 0;
	private int raceCheckpoint = -1;
	private Transform shadowTransform = null;

	/**
	 * The stream holds model, low-poly model, texture and display name, followed by the
	 * parameters. A read error is only printed, and the model then loads with the names read so
	 * far.
	 */
	public Vehicle(TextureCache cache, InputStream in, int index, TileMap track, int gridSlot)
	{
		this.track = track;
		this.index = index;
		this.gridSlot = gridSlot;
		motion = new PlayerMotion();
		groundPlane = new SegmentCollider();
		contactAxisX = new Vector3(0.0F, 0.0F, 0.0F);
		contactAxisY = new Vector3(0.0F, 0.0F, 0.0F);
		nextPosition = new Vector3(0.0F, 0.0F, 0.0F);
		velocity = new Vector3(0.0F, 0.0F, 0.0F);
		groundAttitude = new Vector3(0.0F, 0.0F, 0.0F);
		forward = new Vector2(0.0F, 1.0F);
		shadowTransform = new Transform();
		// Called from the constructor, so an override runs before the subclass's own field
		// initialisers.
		createConfig();
		try
		{
			modelFile = StreamReader.readString(in);
			altModelFile = StreamReader.readString(in);
			textureFile = StreamReader.readString(in);
			StreamReader.readString(in); // display name
			config.load(in);
			in.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		loadModel(cache, false);
	}

	protected void createConfig()
	{
		config = new VehicleParams();
	}

	public VehicleStats getConfig()
	{
		return config;
	}

	public final PlayerMotion getMotion()
	{
		return motion;
	}

	public final Vector3 getNextPosition()
	{
		return nextPosition;
	}

	public final Vector2 getForward()
	{
		return forward;
	}

	public final int getColorDark()
	{
		return colorDark;
	}

	public final int getColorBright()
	{
		return colorBright;
	}

	public final void setSkill(int gear)
	{
		config.setSkill(gear);
	}

	// controls: throttle, brake or reverse, steer left, steer right; the amounts are seconds held,
	// or for a car that sets steerOverride the steering itself (1 = full lock)
	public void pressThrottle(float amount)
	{
		// Amounts add up until the next updatePhysics uses them and sets them back to zero.
		throttle += amount;
		throttleIdle = false;
	}

	public void pressBrake(float amount)
	{
		brake += amount;
		throttleIdle = false;
	}

	public void steerLeft(float amount)
	{
		steerInput -= amount;
	}

	public void steerRight(float amount)
	{
		steerInput += amount;
	}

	/** Analog steering, -1 (left) to 1 (right), applied directly */
	public final void steerAnalog(float value)
	{
		steerInput += value;
		steerOverride = true;
	}

	public final void clearControls()
	{
		throttle = 0.0F;
		brake = 0.0F;
		steerInput = 0.0F;
	}

	/** Driver hook, run before the controls are read; the player drives through the controls */
	public void update(float dt)
	{
	}

	public void updatePhysics(float dt)
	{
		VehicleStats c = getConfig();
		checkpointCrossed = false;
		// Override steering takes the input as the steer itself. Held keys move the steer by input
		// * rate / 4. With no input it returns to centre at rate / 2.5 per second, snapping to 0
		// within one step; for example, a rate of 5 with dt 0.05 moves it 0.1 per frame.
		if (steerOverride)
		{
			steer = clamp(steerInput, 1.0F);
		}
		else if (steerInput != 0.0F)
		{
			steer = clamp(steer + steerInput * c.computeSteerRate() / 4.0F, 1.0F);
		}
		else if (Math.abs(steer) <= dt * c.computeSteerRate() / 2.5F)
		{
			steer = 0.0F;
		}
		else
		{
			steer -= ObjectList.sign(steer) * dt * c.computeSteerRate() / 2.5F;
		}
		// Controls last one step, so they must be pressed again every frame.
		steerInput = 0.0F;
		steerOverride = false;

		float sin = (float)Math.sin(motion.getAngle());
		float cos = (float)Math.cos(motion.getAngle());
		// Forward and sideways speed, measured against the heading (sin a, cos a).
		float vf = velocity.getX() * sin + velocity.getY() * cos;
		float vl = velocity.getX() * cos - velocity.getY() * sin;
		float accel = c.computeAcceleration() * 0.04F;
		vf += throttle * accel;
		if (brake > 0.0F)
		{
			// Above 0.5 forward, the brake slows the car but never past a stop. Slower than that,
			// it reverses at a quarter of the acceleration.
			if (vf > 0.5F)
			{
				vf -= brake * c.computeBraking() * 0.12F;
				if (vf < 0.0F)
				{
					vf = 0.0F;
				}
			}
			else
			{
				vf -= brake * accel * 0.25F;
			}
		}
		velocity.set(vf * sin + vl * cos, vf * cos - vl * sin, velocity.getZ());
		throttle = 0.0F;
		brake = 0.0F;

		applyDrag(dt);
		applyLateralDrag(dt);
		// Set after the drag step, so the next applyDrag sees whether any pedal was pressed since
		// this one.
		throttleIdle = true;

		// kinematic bicycle, the turn rate capped by the grip
		float yaw = vf * (float)Math.tan(steer * c.getMaxSteerAngle()) / c.getWeight();
		// The turn rate is capped at grip * 9.8 / speed, with the speed floored at 1 so that slow
		// cars do not divide by almost zero. Grip 1 at 20 units/s allows 0.49 rad/s.
		float maxYaw = c.getMaxGrip() * 9.8F / Math.max(Math.abs(vf), 1.0F);
		// A positive (right) steer lowers the heading angle.
		motion.addAngle(-clamp(yaw, maxYaw) * dt);
	}

	/** Air drag, which caps the speed at 10 * computePower(), and engine braking when no pedal is used */
	public void applyDrag(float dt)
	{
		VehicleStats c = getConfig();
		float sin = (float)Math.sin(motion.getAngle());
		float cos = (float)Math.cos(motion.getAngle());
		float vf = velocity.getX() * sin + velocity.getY() * cos;
		float top = c.computePower() * 10.0F;
		// Quadratic drag equal to the full-throttle gain at vf = top, so the speed settles at
		// power * 10.
		float dv = c.computeAcceleration() * 0.04F / (top * top) * vf * Math.abs(vf) * dt;
		if (throttleIdle)
		{
			// Engine braking takes 15% of the speed per second.
			dv += 0.15F * vf * dt;
		}
		// Drag never reverses the car.
		if (Math.abs(dv) > Math.abs(vf))
		{
			dv = vf;
		}
		velocity.add(-dv * sin, -dv * cos, 0.0F);
	}

	/** Tyre grip: the sideways speed dies away at the cornering stiffness, at most by the maximum grip */
	public void applyLateralDrag(float dt)
	{
		VehicleStats c = getConfig();
		float sin = (float)Math.sin(motion.getAngle());
		float cos = (float)Math.cos(motion.getAngle());
		float vl = velocity.getX() * cos - velocity.getY() * sin;
		float rate = -(c.getFinalDrive() + c.computeTorque()) * dt;
		// Capped at 1 so that one step never removes more than the whole sideways speed.
		if (rate > 1.0F)
		{
			rate = 1.0F;
		}
		float dv = clamp(vl * rate, c.getMaxGrip() * 9.8F * dt);
		velocity.add(-dv * cos, dv * sin, 0.0F);
	}

	public void simulateStep(float dt)
	{
		// Cleared each step; wall or car contacts set it again.
		frozen = false;
		float x = motion.getPositionX() + velocity.getX() * dt;
		float y = motion.getPositionY() + velocity.getY() * dt;
		nextPosition.set(x, y, track.heightAt(x, y) * Prop.unitHeight);
	}

	public void updateForward(float dt)
	{
		forward.set((float)Math.sin(motion.getAngle()), (float)Math.cos(motion.getAngle()));
	}

	public boolean collideWithCar(Vehicle other, boolean checkContact)
	{
		// A frozen car does not move this step, so its current position counts.
		Vector3 ownPos = isFrozen() ? getMotion().getPosition() : getNextPosition();
		Vector3 otherPos = other.isFrozen() ? other.getMotion().getPosition() : other.getNextPosition();
		float dist = Vector2.distance(ownPos, otherPos);
		if (dist >= 0.8F)
		{
			return false;
		}
		freeze();
		other.freeze();
		if (!checkContact)
		{
			return true;
		}
		float nd = Vector3.distance(getMotion().getPosition(), other.getMotion().getPosition());
		// Fraction of the way back from the next positions to the current ones at which the cars
		// are 0.8 apart. When they barely move apart (less than 0.01), the bounce is harder.
		float t = (0.8F - dist) / (nd - dist);
		contactAxisX.setLerp(getNextPosition(), getMotion().getPosition(), t);
		contactAxisY.setLerp(other.getNextPosition(), other.getMotion().getPosition(), t);
		groundPlane.setFromPoints(contactAxisY, contactAxisX);
		float bounce = nd - dist < 0.01F ? 0.5F : 0.2F;
		applyContactImpulse(groundPlane, contactAxisX, bounce, 0.4F, other.getForward());
		other.applyContactImpulse(groundPlane, contactAxisY, bounce, 0.4F, getForward());
		return true;
	}

	/**
	 * Contact with another car: the speed towards it bounces back by the restitution, and when the
	 * other car faces us it shoves us along its heading by up to shove * 10 units per second.
	 * The plane runs between the two contact points.
	 */
	public final void applyContactImpulse(SegmentCollider plane, Vector3 contact, float restitution, float shove, Vector2 otherHeading)
	{
		// The normal runs from the midpoint of the two contact points towards this car, so a
		// negative vn means moving towards the other car.
		float nx = contact.getX() - (plane.getStart().getX() + plane.getEnd().getX()) / 2.0F;
		float ny = contact.getY() - (plane.getStart().getY() + plane.getEnd().getY()) / 2.0F;
		float len = (float)Math.sqrt(nx * nx + ny * ny);
		// Coincident contact points give no direction, so no impulse is applied.
		if (len < 0.0001F)
		{
			return;
		}
		nx /= len;
		ny /= len;
		float vn = velocity.getX() * nx + velocity.getY() * ny;
		if (vn < 0.0F)
		{
			// The speed towards the other car is reflected and scaled by the restitution: -10 at
			// 0.2 becomes +2.
			velocity.add(-(1.0F + restitution) * vn * nx, -(1.0F + restitution) * vn * ny, 0.0F);
		}
		float facing = otherHeading.getX() * nx + otherHeading.getY() * ny;
		if (facing > 0.0F)
		{
			velocity.add(otherHeading.getX() * shove * 10.0F * facing, otherHeading.getY() * shove * 10.0F * facing, 0.0F);
		}
	}

	/** Tests this step's move against the walls of the track; on a hit the car bounces off the wall and stays put */
	public void collideWithTrack(float dt)
	{
		SharedState.moveSegment.setFromPoints(motion.getPosition(), nextPosition);
		// Heights are negated Z, since the world is Z-down.
		SharedState.moveHeights.set(-motion.getPositionZ(), -nextPosition.getZ(), 0.0F);
		selectWallTest();
		if (!track.hitsWall())
		{
			return;
		}
		Vector2 n = SharedState.hitWall.getNormal();
		float vn = Vector2.dotVector(velocity, n);
		if (vn < 0.0F)
		{
			// The speed into the wall bounces back at 0.3 of itself, then the car loses 10% of its
			// speed. For example, -10 becomes +3, then 2.7.
			velocity.add(-1.3F * vn * n.getX(), -1.3F * vn * n.getY(), 0.0F);
			velocity.scale(0.9F);
		}
		// Any hit, even a glancing one, keeps the car at its current position this step.
		freeze();
	}

	/** Full wall test for the player */
	protected void selectWallTest()
	{
		SharedState.simpleWallTest = false;
	}

	public void integrate(float dt)
	{
		// crawling along a wall still counts as stuck
		if (velocity.length2D() > 2.0F)
		{
			stuckTimer = 0.0F;
		}
		checkpointCrossed = false;
		// A checkpoint counts when this step's move crosses one of the track exits.
		int exit = track.indexOfExit(motion.getPositionX(), motion.getPositionY(), nextPosition.getX(), nextPosition.getY());
		if (exit >= 0)
		{
			checkpointTime = raceTime;
			lapCheckpoint = exit;
			checkpointCrossed = true;
		}
		motion.setPositionSmooth(nextPosition.getX(), nextPosition.getY(), nextPosition.getZ(), true);
		motion.updateDirection(velocity.getX(), velocity.getY(), velocity.getZ());
		// Stored in tenths: 25 units/s is stored as 2.5.
		motion.setSpeed(velocity.length2D() / 10.0F);

		// pitch (nose down positive) and bank from the ground under the car
		Plane ground = track.normalAt(nextPosition.getX(), nextPosition.getY());
		float sin = forward.getX();
		float cos = forward.getY();
		// Slopes of the ground along the heading and across it, taken from the ground normal.
		groundAttitude.set((float)ObjectList.atan(-(ground.getNormalX() * sin + ground.getNormalY() * cos) / ground.getNormalZ()),
				(float)ObjectList.atan(-(ground.getNormalX() * cos - ground.getNormalY() * sin) / ground.getNormalZ()), 0.0F);
		applyGroundAttitude();
		updateSteeringState();
		motion.stepSmoothPitch(dt);
	}

	/** Hands the ground attitude to the motion: model pitch, and the camera's smoothed pitch */
	protected void applyGroundAttitude()
	{
		motion.setPitchTarget(groundAttitude.getX());
		motion.setSmoothPitchTarget(groundAttitude.getX());
	}

	/** Steering value (camera roll, tyre squeal) and reversing flag for the player's cameras and sound */
	protected void updateSteeringState()
	{
		motion.setSteering(steer);
		motion.setReversing(Vector2.dotVector(velocity, forward) < 0.0F);
	}

	/** Runs instead of integrate while the car is blocked; after a second it loses its speed */
	public void updateStuckTimer(float dt)
	{
		stuckTimer += dt;
		if (stuckTimer > 1.0F)
		{
			stuckTimer = 0.0F;
			velocity.set(0.0F, 0.0F, 0.0F);
		}
	}

	public boolean isFrozen()
	{
		return frozen;
	}

	public void freeze()
	{
		frozen = true;
	}

	public void onReset()
	{
	}

	public boolean isAirborne()
	{
		return false;
	}

	/** Puts the car on its grid slot behind (x, y), facing the heading, in rows of two */
	public final void placeOnGrid(float x, float y, float heading, RaceScreen2 race)
	{
		motion.setAngle(heading);
		updateForward(0.0F);
		// Slots fill rows of two, 2.5 back per row and 1.2 to either side. Slot 3 sits 2.5 back on
		// the -1.2 side and starts 0.3 s late.
		float back = 2.5F * (gridSlot / 2);
		float side = gridSlot % 2 == 0 ? 1.2F : -1.2F;
		float px = x - forward.getX() * back + forward.getY() * side;
		float py = y - forward.getY() * back - forward.getX() * side;
		motion.setPositionSmooth(px, py, track.heightAt(px, py) * Prop.unitHeight, false);
		nextPosition.set(px, py, motion.getPositionZ());
		velocity.set(0.0F, 0.0F, 0.0F);
		startDelay = 0.1F * gridSlot;
		lastProgress = track.distanceAlong(motion, 0);
		// a car behind the line counts its first lap from the line
		loops = lastProgress > 0.5F ? -1 : 0;
	}

	/** Flying start: the car is already rolling at half its top speed */
	public final void advanceForward()
	{
		// Half of the power * 10 top speed.
		float v = getConfig().computePower() * 5.0F;
		velocity.set(forward.getX() * v, forward.getY() * v, 0.0F);
	}

	/** Ends the autopilot of the flying start */
	public final void endAutopilot()
	{
		autopilotEnded = true;
	}

	public final void retire()
	{
		retired = true;
	}

	public final boolean isRetired()
	{
		return retired;
	}

	/**
	 * Adds the race time, numbers a checkpoint crossed in this step over the race, takes the progress
	 * along the lap (which also flags this car's tile for drawing) and counts a lap each time the
	 * progress wraps forward past the most laps reached.
	 */
	public final void updateCheckpoint(int ms, RaceScreen2 race)
	{
		// Taken even for a retired car, since it also flags the car's tile for drawing.
		float progress = track.distanceAlong(motion, index);
		lapDone = false;
		if (retired)
		{
			return;
		}
		raceTime += ms;
		if (checkpointCrossed)
		{
			// With 8 exit entries there are 4 checkpoints per lap, so checkpoint 1 on lap 2 gives
			// 9.
			raceCheckpoint = lapCount * (track.getExitDataLength() / 2) + lapCheckpoint;
		}
		// Progress outside [0, 1) changes nothing.
		if (progress < 0.0F || progress >= 1.0F)
		{
			return;
		}
		// A drop of more than half a lap is a forward crossing of the line, and a rise is a
		// backward one. A lap counts only when the loops exceed the most reached, so backing over
		// the line and crossing again does not count twice.
		if (lastProgress - progress > 0.5F)
		{
			loops++;
			if (loops > lapCount)
			{
				lapCount = loops;
				lapDone = true;
				int lap = raceTime - lapStart;
				// A bestLap of 0 means no lap has been timed yet.
				if (bestLap == 0 || lap < bestLap)
				{
					bestLap = lap;
				}
				lapStart = raceTime;
			}
		}
		else if (progress - lastProgress > 0.5F)
		{
			loops--;
		}
		lastProgress = progress;
	}

	public final int getLapCount()
	{
		return lapCount;
	}

	/** Laps plus the fraction of the current one, for the ranking */
	public final float getTrackProgress()
	{
		// Loops can be -1 at the start, so a car behind the line reads, for example, -1 + 0.9 =
		// -0.1.
		return loops + lastProgress;
	}

	public final int getCurrentLapTime()
	{
		return raceTime - lapStart;
	}

	public final int getBestLapTime()
	{
		return bestLap;
	}

	public final int getRaceTime()
	{
		return raceTime;
	}

	public final boolean crossedCheckpoint()
	{
		return checkpointCrossed;
	}

	/** Index of the last checkpoint over the whole race: lap * checkpoints per lap + checkpoint */
	public final int getRaceCheckpoint()
	{
		return raceCheckpoint;
	}

	public final int getCheckpointTime()
	{
		return checkpointTime;
	}

	/** For the knockout, which puts a car out each lap: the lap just completed in this step (from 0), or -1 */
	public final int getLapJustCompleted()
	{
		// After the first lap, this returns 0.
		return lapDone ? lapCount - 1 : -1;
	}

	public void loadIfNeeded(TextureCache cache)
	{
		if (modelDetail == GameSettings.getPlayerLevel())
		{
			return;
		}
		loadModel(cache, true);
	}

	/** Loads the model for the detail level (the low-poly one at level 0), rebuilding it when reload is set */
	public void loadModel(TextureCache cache, boolean reload)
	{
		if (GameSettings.getPlayerLevel() > 1)
		{
			// A static flag shared by all cars; it is never cleared here.
			CarModel.useReflection = true;
		}
		modelDetail = GameSettings.getPlayerLevel();
		// Detail level 0 uses the low-poly file.
		String file = "/models/" + (modelDetail > 0 ? modelFile : altModelFile);
		if (reload)
		{
			model = GameServices.resources.replaceOrCreateWithFlag(file, "/tex/" + textureFile, false);
		}
		else
		{
			model = GameServices.resources.getOrCreate(file, "/tex/" + textureFile, false);
		}
		// The shadow texture is created once, and only at detail above 0 in fullscreen.
		if (GameSettings.getPlayerLevel() > 0 && GameSettings.getFullscreen() && shadowTexture == null)
		{
			shadowTexture = new QuadSprite(cache.getTexture("/tex/shadow.png", true), true, true);
		}
	}

	protected void updateModelTransform()
	{
		model.setRotation(-motion.getAngleDegrees(), 0.0F, 0.0F, 1.0F);
		// Radians to degrees: pitch is about X, bank about Y.
		model.applyRotation(motion.getPitch() / 3.1415927F * 180.0F, 1.0F, 0.0F, 0.0F);
		model.applyRotation(-groundAttitude.getY() / 3.1415927F * 180.0F, 0.0F, 1.0F, 0.0F);
	}

	/** Draws the car where it is now (models are shared between cars) and queues its shadow */
	public final void render(Renderer3D renderer)
	{
		// Models are shared, so the transform is set just before each draw.
		model.setTranslation(motion.getPositionX(), motion.getPositionY(), motion.getPositionZ());
		updateModelTransform();
		renderer.renderScene(model);
		shadowPending = true;
	}

	public void renderShadowIfPending(Renderer3D renderer)
	{
		if (!shadowPending || GameSettings.getPlayerLevel() <= 0)
		{
			return;
		}
		drawShadow(renderer);
	}

	/** The shadow quad, just above the ground under the car */
	public final void drawShadow(Renderer3D renderer)
	{
		shadowPending = false;
		if (shadowTexture == null)
		{
			return;
		}
		shadowTransform.setIdentity();
		// Slightly above the ground, since minus Z is up.
		shadowTransform.postTranslate(motion.getPositionX(), motion.getPositionY(), motion.getPositionZ() - 0.02F);
		shadowTransform.postRotate(-motion.getAngleDegrees(), 0.0F, 0.0F, 1.0F);
		shadowTransform.postScale(0.25F, 0.4F, 0.01F);
		shadowTexture.draw(renderer, shadowTransform);
	}

	private static float clamp(float value, float limit)
	{
		if (value > limit)
		{
			return limit;
		}
		if (value < -limit)
		{
			return -limit;
		}
		return value;
	}
}
