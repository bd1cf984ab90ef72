/*
 * Drives a vehicle by steering each frame toward a point on its track path and choosing to
 * throttle, brake or coast. update takes the target from lastProgress and the skill value. It
 * turns the lateral and angular error into a clamped steering amount and brakes when that steering
 * is large for the distance to the target. updateStuckTimer arms a timed braking phase that update
 * serves first.
 */
import java.io.IOException;
import java.io.InputStream;

public final class VehicleEntity extends Vehicle {
	private float hitCooldown;
	private boolean airborne;
	private Vector2 sideNormal;
	private float reverseTimer;
	private TrackPath trackWaypoints;
	private Vector2 trackTarget;
	private Vector2 trackDirection;
	private float smoothedBank;
	private float prevHeading;

	public VehicleEntity(TextureCache tm, InputStream inputStream, int index, TileMap tileMap, int gridSlot) {
		super(tm, inputStream, index, tileMap, gridSlot);
		this.airborne = false;
		this.hitCooldown = 0.0F;
		this.reverseTimer = 0.0F;
		this.trackWaypoints = null;
		this.smoothedBank = 0.0F;
		this.prevHeading = 0.0F;
		this.colorDark = 10526880;
		this.colorBright = 13684944;
		new Vector2(0.0F, 0.0F);
		this.trackTarget = new Vector2(0.0F, 0.0F);
		new Vector2(0.0F, 0.0F);
		new Vector2(0.0F, 0.0F);
		this.trackDirection = new Vector2(0.0F, 0.0F);
		this.sideNormal = new Vector2(0.0F, 0.0F);
		this.trackWaypoints = new TrackPath(this.track);
	}

	protected final void createConfig() {
		this.config = new VehicleSpec();
	}

	public final void loadModel(TextureCache tm, boolean b) {
		if (GameSettings.getPlayerLevel() > 1)
			CarModel.useReflection = true;

		if (this.modelDetail != GameSettings.getPlayerLevel()) {
			this.modelDetail = GameSettings.getPlayerLevel();
		}

		this.model = GameServices.resources.getOrCreate((this.modelDetail > 0 ? ("/models/" + this.modelFile) : ("/models/" + this.altModelFile)),
				("/tex/" + this.textureFile), false);

		if (GameSettings.getPlayerLevel() > 0 && GameSettings.getFullscreen() && this.shadowTexture == null) {
			try {
				this.shadowTexture = new QuadSprite(tm.getTexture("/tex/shadow.png", true), true, true);
			} catch (Exception ioexc) {
			}
		}

		this.model.setTranslation(this.motion.getPositionX(), this.motion.getPositionY(), this.motion.getPositionZ());
		this.updateModelTransform();
	}

	public final void onReset() {
		this.airborne = true;
	}

	public final boolean isAirborne() {
		return this.airborne;
	}

	public final void update(float deltaTime) {
		if (this.isRetired())
			return;

		if (this.startDelay > 0.0F) {
			this.startDelay = this.startDelay - deltaTime;
			return;
		}

		this.steerOverride = true;
		this.clearControls();

		if (this.reverseTimer > 0.0F) {
			this.pressBrake(deltaTime);
			this.reverseTimer = this.reverseTimer - deltaTime;
			return;
		}

		int waypointSegment = this.config.getSkill();
		this.trackTarget = this.trackWaypoints.getPointAt(this.lastProgress, waypointSegment);

		Vector2 aheadPoint = this.getForward();
		this.groundPlane.setPointDirection(this.getMotion().getPosition(), aheadPoint.getX(), aheadPoint.getY());

		float aheadDist = this.groundPlane.signedDistance(this.trackTarget);

		this.trackDirection.subtractPoint(this.trackTarget, this.getMotion().getPosition());

		this.sideNormal.set(-this.getMotion().getDirection().getY(), this.getMotion().getDirection().getX());
		this.sideNormal.normalize();

		// Gives the target's lateral offset along the unit normal to the heading. atan bounds it,
		// and the angle between the heading and the target direction scales it, so a target
		// straight ahead gives zero.
		float headingErr = Vector2.dot(this.sideNormal, this.trackTarget) - Vector2.dotVector(this.getMotion().getPosition(), this.sideNormal);
		float alignment = (float) ObjectList.acos(Vector2.cosAngle(this.trackDirection, this.getMotion().getDirection()));
		float headingCorrection = (float) ObjectList.atan(headingErr) * alignment;

		this.getMotion().setSteering(0.0F);

		this.trackDirection.length();
		// Squaring while keeping the sign softens small errors: 0.5 becomes 0.375, and 1.2 becomes
		// 2.16, which is clamped to 1.5.
		float steerErrorScaled = 1.5F * headingCorrection * Math.abs(headingCorrection);

		if (steerErrorScaled > 1.5F)
			steerErrorScaled = 1.5F;

		if (steerErrorScaled < -1.5F)
			steerErrorScaled = -1.5F;

		if (steerErrorScaled < 0.0F)
			this.steerLeft(-steerErrorScaled);
		else if (steerErrorScaled > 0.0F)
			this.steerRight(steerErrorScaled);

		this.throttleIdle = false;

		float steerRatio = 0.0F;
		// Only a target ahead counts, with its distance floored at 1 so that near targets don't
		// inflate the ratio; a target behind leaves the ratio at 0.
		if (aheadDist > 0.0F) {
			if (aheadDist < 1.0F)
				aheadDist = 1.0F;

			steerRatio = (steerErrorScaled + 0.0F) / aheadDist;
		}

		// Brakes when the turn is sharp for the speed: steering 0.375 over a distance of 1.5 gives
		// 0.25, and 7×0.25 = 1.75 exceeds a speed of 1.5. Left turns give a negative ratio and
		// never brake here.
		if (7.0F * steerRatio > this.getMotion().getSpeed() && this.getMotion().getSpeed() > 1.2F) {
			this.pressBrake(deltaTime);
			return;
		}

		// Otherwise the vehicle accelerates only when nearly straight or below speed 0.4; because
		// the controls were cleared above, every other case coasts.
		if (((steerRatio < 0.1F && Math.abs(steerErrorScaled) < 1.0F) || 0.4F > this.getMotion().getSpeed())) {
			this.pressThrottle(deltaTime);
		}
	}

	public final void updateStuckTimer(float deltaTime) {
		this.stuckTimer = this.stuckTimer + deltaTime;

		// Each call adds deltaTime; once the sum passes 1.0, the vehicle is halted and update
		// spends the next 1.5 of time brakes.
		if (this.stuckTimer > 1.0F) {
			this.stuckTimer = 0.0F;
			this.reverseTimer = 1.5F;
			this.getMotion().setPitchTarget(0.0F);
			this.velocity.set(0.0F, 0.0F, 0.0F);
			this.getMotion().addAngle(0.0F);
		}
	}

	/**
	 * Empty override, so the superclass steering-state update does not run for this class.
	 */
	protected final void updateSteeringState() {
	}

	protected final void selectWallTest() {
		SharedState.simpleWallTest = true;
	}

	protected final void applyGroundAttitude() {
		super.applyGroundAttitude();

		if (GameSettings.gameState != 1 && this.config.getSkill() < 2) {
			// Averages the new bank with the last smoothed value, so 0.2 followed by 0.6 gives
			// 0.4. This applies only outside game state 1 and for skill below 2.
			this.groundAttitude.set(this.groundAttitude.getX(), (this.groundAttitude.getY() + this.smoothedBank) / 2.0F, this.groundAttitude.length());
			this.smoothedBank = this.groundAttitude.getY();
		}
	}

	protected final void updateModelTransform() {
		// Draws the average of this frame's and last frame's heading, converted from radians to
		// degrees; setRotation replaces the transform, and the pitch and bank rotations are then
		// composed onto it.
		float smoothedHeading = (this.motion.getAngle() + this.prevHeading) / 2.0F;
		this.prevHeading = this.motion.getAngle();
		this.model.setRotation(-smoothedHeading / 3.1415927F * 180.0F, 0.0F, 0.0F, 1.0F);
		this.model.applyRotation(this.motion.getPitch() / 3.1415927F * 180.0F, 1.0F, 0.0F, 0.0F);
		this.model.applyRotation(-this.groundAttitude.getY() / 3.1415927F * 180.0F + this.getMotion().cameraRoll, 0.0F, 1.0F, 0.0F);
	}
}
