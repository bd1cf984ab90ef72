/*
 * Runs the two-player race screen over a BluetoothLink whose callbacks (handleOutput, handleInput,
 * notifyStatus, onFailure) share the volatile fields with update. Until the first peer packet sets
 * agreed, update only counts down the return timer, and onRaceStart does nothing. After that,
 * update starts the race, holds state 22 until the peer reports 22 as well, and then swaps car
 * records each tick. A retry goes ahead only once both sides have sent the restart flag in a
 * packet.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// Two-player race over Bluetooth: both send their name and car, the host also its level;
// then each link tick both send their car's state in the layout KeyframePlayer.loadState reads.
public final class LoadingScreen extends RaceScreen2 implements BluetoothCallback {
	private boolean host = false;
	private BluetoothLink link = null;
	private int status = 0;
	private float backTimer = -1.0F;
	private volatile boolean agreed = false;
	private int peerCar = 0;
	private volatile int peerState = 0;
	private volatile byte[] carState = new byte[60];
	private volatile byte[] peerCarState = null;
	private volatile boolean restartRequested = false;
	private boolean restartSent = false;

	public LoadingScreen(MainCanvas canvas, boolean host) {
		super(canvas);
		this.host = host;
		// The starting status differs by role; it is shown as the status text until agreement.
		status = host ? 109 : 110;
		link = new BluetoothLink(this, host);
	}

	public void loadLevelData() {
		opponentCount = 1;
		// The single opponent is the peer's car, which handleInput stores before agreement.
		opponentIds = new int[] { peerCar };
	}

	public void onStart() {
		super.onStart();
		// The two devices set opposite values at indices 0 and 1.
		racerPositions[0] = host ? 0 : 1;
		racerPositions[1] = host ? 1 : 0;
	}

	public int getRemoteCarIndex() {
		return 1;
	}

	public void onRaceStart() {
		// Ignored before agreement, so the guest never starts a level before it has taken the
		// host's level, laps and environment.
		if (agreed)
			super.onRaceStart();
	}

	public void update(float dt) {
		// backTimer is -1 when idle; once set, the screen leaves when it drops below zero. A
		// status of 112 sets 2.0, so the screen leaves after two seconds; the back key sets 0.0,
		// so the next tick with dt > 0 leaves.
		if (!agreed) {
			if ((backTimer >= 0.0F) && ((backTimer -= dt) < 0.0F))
				owner.returnToMainMenu();
			return;
		}
		if (!loaded) {
			owner.recreateMenu();
			onRaceStart();
		}
		// Synchronised start: the screen stays at state 22 until the peer reports 22 or later.
		if ((state == 22) && (peerState >= 22))
			state = 23;
		if (state >= 24) {
			try {
				// Taking the record and clearing the field applies each received record once;
				// without a new one, car 1 keeps its last state.
				byte[] record = peerCarState;
				peerCarState = null;
				if (record != null)
					((KeyframePlayer) carSet.getCar(1)).loadState(new DataInputStream(new ByteArrayInputStream(record)));

				PlayerMotion motion = carSet.getCar(0).getMotion();
				// 8 bytes of time plus 13 floats of 4 bytes make 60 bytes, the size handleInput
				// reads.
				ByteArrayOutputStream bytes = new ByteArrayOutputStream(60);
				DataOutputStream data = new DataOutputStream(bytes);
				data.writeLong(System.currentTimeMillis());
				data.writeFloat(motion.getPositionX());
				data.writeFloat(motion.getPositionY());
				data.writeFloat(motion.getPositionZ());
				data.writeFloat(motion.getDirection().getX());
				data.writeFloat(motion.getDirection().getY());
				data.writeFloat(motion.getDirection().getZ());
				data.writeFloat(motion.getSpeed());
				data.writeFloat(motion.getPitch());
				data.writeFloat(motion.getAngle());
				data.writeFloat(motion.getSmoothPitch());
				data.writeFloat(motion.getSteering());
				data.writeFloat(motion.getVelocity().getX());
				data.writeFloat(motion.getVelocity().getY());
				// Replacing the whole array means handleOutput always sends one complete record.
				carState = bytes.toByteArray();
			} catch (IOException e) {
			}
		}
		super.update(dt);
	}

	public int getStatusTextId() {
		if (!agreed || (state == 22))
			return status;
		return super.getStatusTextId();
	}

	public void onCommand(int key) {
		if (!agreed) {
			if (MainMenu.mapKeyToAction(key) == -11)
				backTimer = 0.0F;
		} else if ((state != 22) || (status == 115)) {
			super.onCommand(key);
		}
	}

	public void onRaceEnd() {
		link.close();
		super.onRaceEnd();
	}

	// retry asked by this player: the race restarts once the other player asks too
	public void requestRestart() {
		restartRequested = true;
	}

	public void restartRace() {
		// Resetting peerState makes the next start wait for the peer again, and the cleared
		// records keep the old race's car state from being sent or applied.
		state = 21;
		super.onRaceEnd();
		peerState = 0;
		carState = new byte[60];
		peerCarState = null;
	}

	public void notifyStatus(int code) {
		status = code;
		if (((code == 112) || (code == 115)) && !agreed)
			backTimer = 2.0F;
	}

	public void handleOutput(OutputStream out) throws IOException {
		DataOutputStream data = new DataOutputStream(out);
		// Remembers whether this packet carried the request, so a restart needs a request that was
		// actually sent.
		restartSent = restartRequested;
		data.writeByte(state);
		data.writeByte(selectedCarIndex);
		data.writeUTF(playerNames[0]);
		// Only the host's level matters; the guest sends an empty string.
		data.writeUTF(host ? selectedLevel : "");
		data.writeByte(lapsRead);
		data.writeByte(environment);
		data.writeBoolean(restartSent);
		data.write(carState);
		data.flush();
	}

	public void handleInput(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(in);
		// The whole packet is read before any field changes, so an IOException part-way through
		// leaves the screen as it was.
		int remoteState = data.readByte();
		int car = data.readByte();
		String name = data.readUTF();
		String level = data.readUTF();
		int laps = data.readByte();
		int peerEnvironment = data.readByte();
		boolean restart = data.readBoolean();
		byte[] record = new byte[60];
		data.readFully(record);

		peerState = remoteState;
		peerCarState = record;
		// agreed is set last, after the peer's car, name and (for the guest) race settings are
		// stored.
		if (!agreed) {
			if (!host) {
				selectedLevel = level;
				lapsRead = laps;
				environment = peerEnvironment;
			}
			peerCar = car;
			playerNames[1] = name;
			agreed = true;
		}
		if (restartSent && restart) {
			restartRequested = false;
			restartSent = false;
			owner.restartBluetoothRace();
		}
	}

	public void onFailure() {
		notifyStatus(115);
	}
}
