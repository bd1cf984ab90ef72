/*
 * Runs one race session. It builds the HUD, backdrop, track and one vehicle per racer from the
 * settings object. Each frame, update(deltaSec) advances the clock, reads input, and runs physics
 * and collisions. render3D draws the backdrop, track, player car and shadows through the current
 * camera, while render(Graphics) paints the weather overlay and counts frames. The key and pointer
 * callbacks write keyState, touchSteer and touchAccelerate, which update reads. The camera fields
 * are static, so every instance shares the active camera, and both setup paths reset it.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class RaceScreen extends GameObject {

    /**
     * Chosen by createBackdrop from GameSettings.coins and drawn first in render3D, before the
     * camera transform is set.
     */
    private SceneLayer   backdrop   = null;
    private Vehicle      playerCar      = null;
    private TileMap      track   = null;
    /**
     * The camera used by rendering and by the culling test. It is static so getCurrentCamera works
     * without an instance. It points into cameras or at finishCamera.
     */
    private static SceneNode		currentCamera	= null;
    
    private static SceneNode chaseCamera		= new CameraController();//第一种相机视角
    private static SceneNode cockpitCamera	= new ChaseCamera();//第二种相机视角

    /**
     * Unlike the first two cameras, updateCamera advances this one only while it is the current
     * camera.
     */
    private static ChaseCamera2 orbitCamera   = new ChaseCamera2();//第三种相机视角

    /**
     * Takes over once the player's car retires. It is seeded with copyFrom from whichever camera
     * was in use.
     */
    private static CarCamera finishCamera	= new CarCamera();
    private SnowEffect  snowEffect = null;
    /**
     * Cycle order for the camera key. With three entries the index wraps 2 -> 0.
     */
    private static SceneNode cameras[] = {chaseCamera, cockpitCamera, orbitCamera};

    /**
     * Index into cameras. It is saved through GameSettings.setCameraIndex on each switch and
     * restored in onActivate.
     */
    private static int          activeCamera = 0;
    private long elapsed   = 0L;
    private int          frames = 0;
    /**
     * Second-of-minute (0..59) seen by the previous render call.
     */
    private int          lastFrame    = 0;//上一次记录的秒数
    /**
     * Held-input flags: 0 throttle, 1 brake, 2 steer left, 3 steer right, 4 camera switch.
     * onCommand sets them, onKey clears them, and onDeactivate wipes all of them.
     */
    private boolean[]    keyState = new boolean[10];
    private Vehicle cars[] = null;
    /**
     * Race clock in seconds. The first 3 seconds are the countdown, during which the simulation
     * step is zeroed.
     */
    private float currentTime = 0;  //总时间
    private boolean exiting  = false;//退出标志,游戏进入结算界面时设置为true
    /**
     * Snapshots of the music and hints settings taken at setup. onActivate compares them with the
     * live settings to decide whether tiles and car models must be reloaded.
     */
    private boolean isSoundOn   = false;
    private boolean isTouchOn = false;
    /**
     * The GameSettings.coins value the current backdrop was built for.
     */
    private int  savedColor    = 0; //创建背景时的设置值
    /**
     * 0 before the first accepted frame, 1 during the countdown, 2 racing, 3 player retired. It is
     * passed to SoundManager.setTrigger each step.
     */
    private int  phase = 0;//游戏阶段

    /**
     * Set at the end of each update and cleared by render3D. While it is false, render3D refreshes
     * checkpoints itself.
     */
    private boolean needPaint			= false;
    private RaceScreen2	settings			= null;
    /**
     * update reads element 1 as the tilt value for analog steering.
     */
    private float[] accel = {0.0F, 0.0F, 0.0F};
    private GameHud hud   = null;
    /**
     * Cleared at the start of each update and set when the player's car hits another car or is
     * frozen.
     */
    private boolean isCollision    = false;

    /**
     * -1 while the touch brake zone is held, otherwise 0.
     */
    private float     touchAccelerate = 0.0F;
    /**
     * +1.1 or -1.1 while a steering zone is held, otherwise 0. onPointerReleased resets both touch
     * values.
     */
    private float     touchSteer    = 0.0F;


    /**
     * All setup is done by onStart, which loads every car model, the player's included, from
     * /cars/<racer name>.
     */
    public RaceScreen(MainCanvas midlet, RaceScreen2 settings) {
        owner = midlet;
        this.settings = settings;
        onStart();
    }

    /**
     * Same setup as onStart, except the player car's model is read from the given stream and every
     * other racer becomes an AI VehicleEntity.
     */
    public RaceScreen(MainCanvas midlet, RaceScreen2 settings, InputStream inputStream) {
        owner = midlet;
        this.settings = settings;
    
        SoundManager.init();
        
        hud = new GameHud();//创建Hud对象
        
        chaseCamera.reset();
        cockpitCamera.reset();
        
        activeCamera = 0;//从第0个相机开始
        currentCamera = cameras[activeCamera];
        
        createBackdrop();//创建背景

        cars = new Vehicle[settings.getRacerCount()];//创建内存
    
        if (!GameSettings.gameOver) {
            System.gc();
        }

        track = settings.getTrack();
        track.computePath();

        for (int i = 0; i < settings.getRacerCount(); i++) {
            if (i == settings.getPlayerIndex()) {
                if (!settings.flyingStart) {
                    cars[i] = new Vehicle(GameServices.renderer,inputStream, i, track, settings.getRacerPosition(i));
                } else {
                    cars[i] = new Car(GameServices.renderer, inputStream, i, track, settings.getRacerPosition(i));
                }
            } else {
                cars[i] = new VehicleEntity(GameServices.renderer, ResourceArchive.open(new StringBuffer().append("/cars/").append(settings.getRacerName(i)).toString()), i, track, settings.getRacerPosition(i));
                cars[i].setSkill(RaceScreen2.aiLevel);
            }
        }
        
        playerCar = cars[settings.getPlayerIndex()];//设置当前人类玩家小车
        
        
        for (int i = 0; i < settings.getRacerCount(); i++) {
            // Standing start uses the track start cell. Flying start uses the point traced one
            // step on from it.
            Vector3 pos = !settings.flyingStart ? track.buildPathCurve(track.getStartX(), track.getStartY()) : track.buildPathCurve(track.traceEndX(track.getStartX(), track.getStartY(), 1), track.traceEndY(track.getStartX(), track.getStartY(), 1));
            cars[i].placeOnGrid(pos.getX(), pos.getY(), pos.getZ(), settings);
            
            if (!settings.flyingStart) {
                continue;
            }
            // On a flying start each car is moved forward from the grid point before the race
            // begins.
            cars[i].advanceForward();
        }
        

        for (int c = 0; c < cameras.length; c++) {
            cameras[c].apply(playerCar.getMotion(), 1.0F);
        }

        isSoundOn    = GameSettings.getMusicEnabled();
        isTouchOn = GameSettings.getHintsEnabled();//记录

        // 天气特效
        try {
            if (GameSettings.scrollOffset == 1) {
                snowEffect = new StreakParticles(20, owner.getWidth(), owner.getHeight());
            } else if (GameSettings.scrollOffset == 2) {
                snowEffect = new SnowEffect("/images/snow", 20, owner.getWidth(), owner.getHeight());
            }
        } catch (IOException e) {}

        
        SoundManager.resume();
    }

	/**
	 * Static accessor, so other objects can read the active camera without a reference to this
	 * screen.
	 */
	public static SceneNode getCurrentCamera() {
		return currentCamera;
	}

    /**
     * Rebuilds the whole session: sound, HUD, cameras, backdrop, track path, vehicles, grid
     * placement, settings snapshots and the weather effect.
     */
    public final void onStart() {//初始化资源池
		SoundManager.init();
		
		hud = new GameHud();

		// Only the first two cameras are reset here; orbitCamera keeps its previous state.
		chaseCamera.reset();
		cockpitCamera.reset();
		
		activeCamera = 0;

		currentCamera = cameras[activeCamera];

		createBackdrop();

		cars = new Vehicle[settings.getRacerCount()];
	
		if (!GameSettings.gameOver) {//不是游戏结束
			System.gc();
		}

		track = settings.getTrack();//track
		// The path must exist before vehicles are built and before buildPathCurve is used for grid
		// placement.
		track.computePath();

		// The player's car is a Vehicle on a standing start and a Car on a flying start. The
		// remote index gets a KeyframePlayer, and every other racer is an AI VehicleEntity tuned
		// by RaceScreen2.aiLevel.
		for (int i = 0; i < settings.getRacerCount(); i++) {
			if (i == settings.getPlayerIndex()) {
				if (!settings.flyingStart) {
					cars[i] = new Vehicle(GameServices.renderer, 
							ResourceArchive.open(new StringBuffer().append("/cars/").append(settings.getRacerName(i)).toString()), 
							i, 
							track, 
							settings.getRacerPosition(i));
				} else {
					cars[i] = new Car(GameServices.renderer, 
							ResourceArchive.open(new StringBuffer().append("/cars/").append(settings.getRacerName(i)).toString()), 
							i, track, 
							settings.getRacerPosition(i));
				}
			} else if (i == settings.getRemoteCarIndex()) {
				cars[i] = new KeyframePlayer(GameServices.renderer, 
						ResourceArchive.open(new StringBuffer().append("/cars/").append(settings.getRacerName(i)).toString()), i, track, settings.getRacerPosition(i));
			} else {
				cars[i] = new VehicleEntity(GameServices.renderer, 
						ResourceArchive.open(new StringBuffer().append("/cars/").append(settings.getRacerName(i)).toString()), i, track, settings.getRacerPosition(i));
				cars[i].setSkill(RaceScreen2.aiLevel);
			}
		}

		playerCar = cars[settings.getPlayerIndex()];//设置当前人类玩家小车

		// Every car gets the same base path point. placeOnGrid also receives settings together
		// with that point.
		for (int i = 0; i < settings.getRacerCount(); i++) {//遍历对手并注册起跑线,对手也注册
			Vector3 pos;
			if (!settings.flyingStart) {
				pos = track.buildPathCurve(track.getStartX(), track.getStartY());
			} else {
				pos = track.buildPathCurve(track.traceEndX(track.getStartX(), track.getStartY(), 1), track.traceEndY(track.getStartX(), track.getStartY(), 1));
			}

			cars[i].placeOnGrid(pos.getX(), pos.getY(), pos.getZ(), settings);


			if (!settings.flyingStart) {
				continue;
			}

			cars[i].advanceForward();
		}

		// A step of 1.0 instead of a frame delta is used to settle every camera on the player's
		// starting pose.
		for (int i = 0; i < cameras.length; i++) {
			cameras[i].apply(playerCar.getMotion(), 1.0F);
		}

		isSoundOn    = GameSettings.getMusicEnabled();
		isTouchOn = GameSettings.getHintsEnabled();//记录

		// 天气特效
		try {
			// scrollOffset 1 gives streak particles and 2 gives snow. Any other value creates no
			// effect, and an IOException also leaves no effect.
			if (GameSettings.scrollOffset == 1) {
				snowEffect = new StreakParticles(20, owner.getWidth(), owner.getHeight());
			} else if (GameSettings.scrollOffset == 2) {
				snowEffect = new SnowEffect("/images/snow", 20, owner.getWidth(), owner.getHeight());
			}
		} catch (IOException e) {}

		SoundManager.resume();
	}
	
	/**
	 * Suspends sound and drops the big references. settings and cars must still be non-null here,
	 * because the racer count is read.
	 */
	public final void onDispose() {//释放内存
		SoundManager.suspend();
		snowEffect = null;
        backdrop   = null;
		track  = null;
		playerCar      = null;
		for (int i = 0; i < settings.getRacerCount(); i++) {
			cars[i] = null;
		}
		cars = null;
	}
	
	/**
	 * For example, coins 0 or 1 give a BackdropLayer, and 2 or more give a ColorPanel. The value
	 * is recorded first so onActivate rebuilds only after it changes.
	 */
	private void createBackdrop() {
		savedColor = GameSettings.coins;//记录当前设置值，用于判断是否需重建背景

		if (GameSettings.coins < 2) {
			backdrop = new BackdropLayer();
			return;
		}
		
		backdrop = new ColorPanel();
	}
	
	public final void render3D() {//渲染背景，地图，车，阴影
		try {
			// Checkpoints are refreshed with 0 elapsed when no update has run since the last
			// paint, or whenever a remote car exists.
			if (!needPaint || settings.getRemoteCarIndex() >= 0) {
				for (int i = 0; i < settings.getRacerCount(); i++) {
					cars[i].updateCheckpoint(0, settings);
				}
			}

			Renderer3D gl = owner.getScene();

			// In state 25 the cameras are repositioned with a zero time step, without advancing
			// motion.
			if (RaceScreen2.state == 25) {//更新相机状态
				updateCamera(0.0F);
			}

			backdrop.render(gl, currentCamera);//背景图

			gl.setCameraTransform(currentCamera.getTransform());

			track.collectVisible(gl, currentCamera, cars);//==渲染track各个元素

			// The player car is drawn separately from the track's visible set, and only when the
			// camera reports it should be shown.
			if (currentCamera.showsPlayerCar()) {
				playerCar.render(gl);//汽车
			}

			for (int i = 0; i < cars.length; i++) {
				cars[i].renderShadowIfPending(gl);
			}

			needPaint = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public final void render(Graphics graphics) {//游戏时候的渲染体现
		// Same condition that update uses to advance the effect.
		if (GameSettings.touchControls && (GameSettings.scrollOffset == 1 || GameSettings.scrollOffset == 2)) {
			snowEffect.paint(graphics);//粒子效果
		}

		if (exiting) {
			return;
		}

		long now = System.currentTimeMillis();
		// Counts renders within the current wall-clock second. For example, lastFrame 4 and
		// nowFrame 5 reset frames to 0. At the 59 -> 0 wrap the difference is negative, so no
		// reset happens on that tick.
		int nowFrame = (int)(now / 1000L % 60L);//增加计数
		frames++;

		if (nowFrame - lastFrame > 0) {
			frames = 0;
		}
		lastFrame = nowFrame;

	}

	/**
	 * Tests the current camera's clip plane against the track's edges.
	 */
	public final boolean isCameraVisible() {//判断是否可以投影到track
		return track.hasEdgeTouching(currentCamera.getClipPlane());
	}

    public final void setRaceTime(float seconds) {//	设置当前时间
        // Accepts any time of 3 or more, or any rewind. With currentTime 1.0, passing 2.0 is
        // ignored, while 0.5 or 3.5 are taken.
        if (seconds >= 3.0F || seconds < currentTime) {
            currentTime = seconds;
        }
    }

    public final boolean isCountdownOver() {//倒计时结束，比赛开始
        return currentTime >= 3.0F;
    }
	
	public final float getRaceTime() {//获取累计时间
		return currentTime;
	}

    /**
     * One simulation step. Steps longer than 0.2 s (when gameOver or keep-resources is set) or 0.5
     * s are dropped whole. origin keeps the raw delta because the countdown zeroes deltaSec.
     */
    public final void update(float deltaSec) {
        try {
            if (deltaSec > (GameSettings.gameOver || GameSettings.getKeepResources() ? 0.2F : 0.5F)) {
                return;
            }

            float origin = deltaSec;

            if (phase == 0) {
                phase = 1;
            }

            // 天气特效更新
            if (GameSettings.touchControls && (GameSettings.scrollOffset == 1 || GameSettings.scrollOffset == 2)) {
                snowEffect.update(deltaSec, playerCar.getMotion().getSpeed3D(), currentCamera.getRotation());
            }

            isCollision = false;
            currentTime += deltaSec;
            if (currentTime < 6.1F) {
                // The cast truncates, so 2.7 s shows step 2. Steps 0..6 reach the HUD before 6.1
                // s.
                settings.getHud().setCountdownStep((byte) currentTime);
            }

            if (currentTime < 3.0F) {
                // Cameras still move during the countdown, but deltaSec becomes 0 so steering,
                // throttle and physics driven by it stand still.
                updateCamera(deltaSec);
                deltaSec = 0.0F;
            } else {
                // Runs on the first post-countdown frame only, because phase becomes 2 right
                // after.
                if (phase == 1 && settings.flyingStart) {
                    cars[0].endAutopilot();
                }
                phase = 2;
            }

            if (playerCar.isRetired()) {
                phase = 3;
            }

            SoundManager.setTrigger(phase);

            if (settings.flyingStart && phase == 1) {
                // Extra sound trigger that plays through a flying-start countdown.
                SoundManager.setTrigger(50);
            }

            track.updatePlayerCell(playerCar.getMotion());

            for (int i = 0; i < settings.getRacerCount(); i++) {
                // Cars that have completed the lap count stop getting per-car updates. On a flying
                // start, car 0 is updated with the raw delta only during the countdown.
                if (cars[i].getLapCount() >= settings.getLapCount()) {
                    continue;
                }

                if (settings.flyingStart && i == 0) {
                    if (currentTime < 3.0F) {
                        cars[i].update(origin);
                    }
                } else {
                    cars[i].update(deltaSec);
                }
            }

            if (!playerCar.isRetired()) {
                if (keyState[4]) {
                    // The switch is consumed by clearing keyState[4], so holding the key advances
                    // one camera. The choice is saved at once.
                    activeCamera = (activeCamera + 1) % cameras.length;
                    currentCamera = cameras[activeCamera];
                    keyState[4] = false;
                    GameSettings.setCameraIndex(activeCamera);
                    GameSettings.saveGame();
                }

                if (keyState[2]) {
                    playerCar.steerLeft(deltaSec);
                }

                if (keyState[3]) {
                    playerCar.steerRight(deltaSec);
                }

                if (touchSteer > 0.0F) {
                    // touchSteer is snapped to +/-1.1, so touch steering is 1.1 times the frame
                    // delta.
                    playerCar.steerRight(deltaSec * touchSteer);
                } else if (touchSteer < 0.0F) {
                    playerCar.steerLeft(-deltaSec * touchSteer);
                }

                if (GameSettings.getTimerTicks() > 0) {
                    // The divisor is (10 when ticks is 1, else 6) times (1.1 when platformId is 1,
                    // else 100). For example, ticks 1 on platform 1 gives 11, so tilt 5.5 gives
                    // 0.5, which becomes 0.4 after the 0.1 dead zone. The 1.1 cap therefore limits
                    // output to 1.0.
                    float steerAngle = Math.abs(accel[1] / ((float) ((GameSettings.getTimerTicks() == 1 ? 10.0F : 6.0F) * (GameSettings.platformId == 1 ? 1.1F : 100.0F))));
                    if (steerAngle > 1.1F) {
                        steerAngle = 1.1F;
                    }

                    if ((steerAngle -= 0.1F) < 0.0F) {
                        steerAngle = 0.0F;
                    }

                    playerCar.steerAnalog(ObjectList.sign(accel[1]) * steerAngle);
                }

                // Throttle is applied when key 0 is held. Otherwise it is applied unless the brake
                // key is held, track value 0 is not Integer.MAX_VALUE, or the touch brake is held
                // while speed is at most 0.1 or the car is reversing.
                if (!keyState[0] && (keyState[1] || GameSettings.getTrackValue(0) != Integer.MAX_VALUE || !(touchAccelerate >= 0.0F) && (!(playerCar.getMotion().getSpeed3D() > 0.1F) || playerCar.getMotion().isReversing()))) {
                    SoundManager.setTense(false);
                } else {
                    playerCar.pressThrottle(deltaSec);
                    SoundManager.setTense(true);
                }

                if (keyState[1] || touchAccelerate < 0.0F) {
                    // The touch brake is scaled by its magnitude (1), while the brake key uses the
                    // plain delta.
                    if (touchAccelerate < 0.0F) {
                        playerCar.pressBrake(-touchAccelerate * deltaSec);
                    } else {
                        playerCar.pressBrake(deltaSec);
                    }
                    SoundManager.setAlert(true);
                } else {
                    SoundManager.setAlert(false);
                }
            }

            for (int i = 0; i < settings.getRacerCount(); i++) {
                // During a flying-start countdown physics runs on the raw delta, so cars roll
                // while the clock counts.
                if (settings.flyingStart && currentTime < 3.0F) {
                    cars[i].updatePhysics(origin);
                    cars[i].simulateStep(origin);
                } else {
                    cars[i].updatePhysics(deltaSec);
                    cars[i].simulateStep(deltaSec);
                }
            }

            for (int i = 0; i <= 0; i++) {
                cars[i].updateForward(deltaSec);
            }

            // Visits each unordered pair once, for example with 3 cars (1,2), (0,1), (0,2). A
            // colliding pair gets an extra simulation step. Vibration of 50 times the level fires
            // when the player's car is the first of the pair.
            for (int i = settings.getRacerCount() - 2; i >= 0; i--) {
                for (int j = i + 1; j < settings.getRacerCount(); j++) {
                    if (cars[i].collideWithCar(cars[j], true)) {
                        if (i == settings.getPlayerIndex()) {
                            isCollision = true;
                            SoundManager.vibrate(50 * GameSettings.getVibrationLevel());
                        }

                        cars[i].simulateStep(deltaSec);
                        cars[j].simulateStep(deltaSec);
                    }
                }
            }

            for (int i = 0; i < settings.getRacerCount(); i++) {
                if (settings.flyingStart && currentTime < 3.0F) {
                    cars[i].collideWithTrack(origin);
                } else {
                    cars[i].collideWithTrack(deltaSec);
                }
            }

            // A frozen player car counts as a collision and gets one more step and a track
            // collision pass.
            if (cars[settings.getPlayerIndex()].isFrozen()) {
                isCollision = true;
                SoundManager.vibrate(50 * GameSettings.getVibrationLevel());
                cars[settings.getPlayerIndex()].simulateStep(deltaSec);
                cars[settings.getPlayerIndex()].collideWithTrack(deltaSec);
            }

            for (int i = 0; i < settings.getRacerCount(); i++) {
                cars[i].updateForward(deltaSec);
            }

            // Second pass over the same pairs, with the flag false and the result ignored.
            for (int i = settings.getRacerCount() - 2; i >= 0; i--) {
                for (int j = i + 1; j < settings.getRacerCount(); j++) {
                    cars[i].collideWithCar(cars[j], false);
                }
            }

            for (int i = 0; i < settings.getRacerCount(); i++) {
                // Only unfrozen cars integrate. Frozen ones run their stuck timer instead.
                if (!cars[i].isFrozen()) {
                    if (settings.flyingStart && currentTime < 3.0F) {
                        cars[i].integrate(origin);
                    } else {
                        cars[i].integrate(deltaSec);
                    }
                    continue;
                }

                if (i == settings.getPlayerIndex()) {
                    isCollision = true;
                }

                cars[i].updateStuckTimer(deltaSec);
            }

            // Speed as a percent of top speed. For example, 30 of 60 gives 50.
            SoundManager.setIntensity(playerCar.getMotion().getSpeed3D() / playerCar.getConfig().getMaxSpeed() * 100.0F);
            // True while the player is racing, faster than 0.5, and steering beyond 0.4 either
            // way.
            SoundManager.setInBattle(!playerCar.isRetired() && playerCar.getMotion().getSpeed3D() > 0.5F && Math.abs(playerCar.getMotion().getSteering()) > 0.4F);

            for (int i = 0; i < settings.getRacerCount() - 1; i++) {
                for (int j = i + 1; j < settings.getRacerCount(); j++) {
                    // When both cars of a pair are frozen and the first is grounded, the
                    // higher-index car is reset.
                    if (cars[i].isFrozen() && cars[j].isFrozen() && !cars[i].isAirborne()) {
                        cars[j].onReset();
                    }
                }
            }

            // Milliseconds for checkpoints, for example 0.033 s becomes 33. It is 0 during the
            // countdown.
            int elapsed = (int) (deltaSec * 1000.0F);

            for (int i = 0; i < settings.getRacerCount(); i++) {
                cars[i].updateCheckpoint(elapsed, settings);

                if (cars[i].getLapCount() < settings.getLapCount()) {
                    continue;
                }

                // The finish is recorded only once, on the first frame a car reaches the lap
                // count. retire then marks it so later frames skip recording.
                if (!cars[i].isRetired()) {
                    settings.recordFinish(i);
                }

                cars[i].retire();
            }

            // exiting makes the camera handover and enterResults happen only once.
            if (!exiting && cars[settings.getPlayerIndex()].isRetired()) {
                if (currentCamera != finishCamera) {
                    finishCamera.copyFrom(currentCamera);
                    currentCamera = finishCamera;
                }

                updateCamera(deltaSec);
                exiting = true;
                settings.enterResults();
            }

            needPaint = true;
            // A retired player still gets camera motion. A player at the lap count but not yet
            // retired gets none.
            if (playerCar.isRetired()) {
                updateCamera(deltaSec);
                return;
            }

            if (playerCar.getLapCount() >= settings.getLapCount()) {
                return;
            }

            updateCamera(deltaSec);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	public final boolean isCollided() {
		return isCollision;
	}
	
	public final Vehicle getCar(int player) {
		return cars[player];
	}
	
	/**
	 * The finish camera is advanced alone. Otherwise the first two cameras are always advanced so
	 * switching to them shows a current view, and the orbit camera only while it is active.
	 */
	private void updateCamera(float deltaTime) {
		if (currentCamera == finishCamera) {
			finishCamera.apply(playerCar.getMotion(), deltaTime);
			return;
		}

		cameras[0].apply(playerCar.getMotion(), deltaTime);
		cameras[1].apply(playerCar.getMotion(), deltaTime);//设置摄像机特征

		if (currentCamera == orbitCamera) {
			cameras[2].apply(playerCar.getMotion(), deltaTime);
		}
}

    /**
     * Key press. Each action matches either its GameSettings track value, as a game action or as a
     * raw code, or the fixed codes 113, 97, 110 and 109. At level index 2 or more, game actions 9
     * and 10 map to throttle or brake depending on the rotation index, 3 or 1.
     */
    protected final void onCommand(int command) {
        if (owner.getGameAction(command) == GameSettings.getTrackValue(0) || command == GameSettings.getTrackValue(0) || command == 113 || GameSettings.getLevelIndex() >= 2 && (owner.getGameAction(command) == 9 && GameSettings.getActiveRotationIndex() == 3 || owner.getGameAction(command) == 10 && GameSettings.getActiveRotationIndex() == 1)) {
            keyState[0] = true;//加速
        }
        if (owner.getGameAction(command) == GameSettings.getTrackValue(1) || command == GameSettings.getTrackValue(1) || command == 97 || GameSettings.getLevelIndex() >= 2 && (owner.getGameAction(command) == 9 && GameSettings.getActiveRotationIndex() == 1 || owner.getGameAction(command) == 10 && GameSettings.getActiveRotationIndex() == 3)) {
            keyState[1] = true;//刹车
        }
        if (owner.getGameAction(command) == GameSettings.getTrackValue(2) || command == GameSettings.getTrackValue(2) || command == 110) {
            keyState[2] = true;
        }
        if (owner.getGameAction(command) == GameSettings.getTrackValue(3) || command == GameSettings.getTrackValue(3) || command == 109) {
            keyState[3] = true;
        }
        if (owner.getGameAction(command) == GameSettings.getTrackValue(4) || command == GameSettings.getTrackValue(4)) {
            keyState[4] = true;
        }
    }

    /**
     * Key release. It uses the same mapping as onCommand but clears the flags.
     */
    protected final void onKey(int command) {
        if (owner.getGameAction(command) == GameSettings.getTrackValue(0) || command == GameSettings.getTrackValue(0) || command == 113 || GameSettings.getLevelIndex() >= 2 && (owner.getGameAction(command) == 9 && GameSettings.getActiveRotationIndex() == 3 || owner.getGameAction(command) == 10 && GameSettings.getActiveRotationIndex() == 1)) {
            keyState[0] = false;
        }
        if (owner.getGameAction(command) == GameSettings.getTrackValue(1) || command == GameSettings.getTrackValue(1) || command == 97 || GameSettings.getLevelIndex() >= 2 && (owner.getGameAction(command) == 9 && GameSettings.getActiveRotationIndex() == 1 || owner.getGameAction(command) == 10 && GameSettings.getActiveRotationIndex() == 3)) {
            keyState[1] = false;
        }
        if (owner.getGameAction(command) == GameSettings.getTrackValue(2) || command == GameSettings.getTrackValue(2) || command == 110) {
            keyState[2] = false;
        }
        if (owner.getGameAction(command) == GameSettings.getTrackValue(3) || command == GameSettings.getTrackValue(3) || command == 109) {
            keyState[3] = false;
        }
        if (owner.getGameAction(command) == GameSettings.getTrackValue(4) || command == GameSettings.getTrackValue(4)) {
            keyState[4] = false;
        }
    }
    
    /**
     * Clears touch input, then reapplies the current settings through onActivate.
     */
    public final void onRaceStart() {//重置触控并重新应用设置
    	onPointerReleased(0, 0);
    	onActivate();
    }

    /**
     * Rebuilds the backdrop if coins changed and restores the saved camera. Everything is reloaded
     * when the music or hints settings changed. Otherwise only tile models are reloaded, when
     * autoPlay differs from Prop.highDetailTex.
     */
    public final void onActivate() {
        onPointerReleased(0, 0);
        if (savedColor != GameSettings.coins) {
            createBackdrop();
        }
        activeCamera = GameSettings.getCameraIndex();
        currentCamera = cameras[activeCamera];
        
        try {
			if (isSoundOn != GameSettings.getMusicEnabled() || isTouchOn != GameSettings.getHintsEnabled()) {
				track.reloadTiles(GameServices.renderer);
				
				for (int i = 0; i < settings.getRacerCount(); i++) {
					cars[i].loadModel(GameServices.renderer, true);
				}
				
				isSoundOn    = GameSettings.getMusicEnabled();
				isTouchOn = GameSettings.getHintsEnabled();
			} else if (GameSettings.autoPlay != Prop.highDetailTex) {
				track.reloadTileModels(GameServices.renderer);
			}
			
			for (int i = 0; i < settings.getRacerCount(); i++) {
				cars[i].loadIfNeeded(GameServices.renderer);
			}
			
			SoundManager.releaseMusic();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * Clears touch and every key flag so no input stays held while inactive, then holds the music.
     */
    public final void onDeactivate() 
	{//清除按键状态
		onPointerReleased(0, 0);
		for (int i = 0; i < keyState.length; i++) 
		{
			keyState[i] = false;
		}
		SoundManager.holdMusic();
	}

    /**
     * Treats the point as a press and always reports it handled.
     */
    public final boolean checkSoftKeys(int x, int y) {
        onPointerPressed(x, y);
        return true;
    }

    public final void onPointerPressed(int x, int y) {
        // A 70-pixel corner button, top-right in rotation 0 and bottom-right otherwise, is
        // reported as button 3 and handled alone.
        if (GameSettings.getActiveRotationIndex() == 0) {
            if (x > UiResources.offsetX - 70 && y < 70) {
                settings.getHud().setPressedButton(3);
                return;
            }
        } else if (x > UiResources.offsetX - 70 && y > UiResources.offsetY - 70) {
            settings.getHud().setPressedButton(3);
            return;
        }

        if (GameSettings.getActiveRotationIndex() == 0) {
            // For example, with offsetX 240 in rotation 0, x 180 gives 1.5*(180-120)/240 = 0.375.
            // Only its sign matters below. Rotations 1 and 3 use the left or right quarter for
            // braking and steer by y.
            if (y > 3 * UiResources.offsetY / 4) {
                touchAccelerate = -1.0F;
            } else {
                touchSteer = 1.5F * (x - UiResources.offsetX / 2) / UiResources.offsetX;//根据触屏旋转角度应对
            }
        } else if (GameSettings.getActiveRotationIndex() == 1) {
            if (x < UiResources.offsetX / 4) {
                touchAccelerate = -1.0F;
            } else {
                touchSteer = 1.5F * (y - UiResources.offsetY / 2) / UiResources.offsetY;
            }
        } else if (GameSettings.getActiveRotationIndex() == 3) {
            if (x > 3 * UiResources.offsetX / 4) {
                touchAccelerate = -1.0F;
            } else {
                touchSteer = 1.5F * (UiResources.offsetY / 2 - y) / UiResources.offsetY;
            }
        }

        // Steering is snapped to +/-1.1 and shown as button 1 (right) or 0 (left). A press exactly
        // at the center gives 0 and does not steer.
        if (touchSteer > 0.0F) {
            touchSteer = 1.1F;
            settings.getHud().setPressedButton(1);
        } else if (touchSteer < 0.0F) {
            touchSteer = -1.1F;
            settings.getHud().setPressedButton(0);
        } else if (touchAccelerate < 0.0F) {
            settings.getHud().setPressedButton(2);
        }

    }

    /**
     * Coordinates are ignored. Both touch inputs and the HUD button highlight are cleared.
     */
    public final void onPointerReleased(int x, int y) {
        touchAccelerate = 0.0F;
        touchSteer   = 0.0F;
        settings.getHud().setPressedButton(-1);
    }
}
