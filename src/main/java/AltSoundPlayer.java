import javax.microedition.media.MediaException;

/**
 * Sound player type 1: switches sounds with stop and rewind instead of deallocating,
 * so the loaded players stay prefetched.
 */
public final class AltSoundPlayer extends SoundPlayer {

	public boolean play(String fileName, int playerType) {
		long curTime = Math.abs(System.currentTimeMillis() - lastPlayTime);
		if (curTime < 500) {
			return false;
		}

		if (curTime < 1500 && currentPriority == 4) {
			return false;
		}

		if (fileName.compareTo(currentTrack) == 0) {
			return false;
		}

		lastPlayTime = System.currentTimeMillis();

		try {
			if (currentPlayer != null) {
				currentPlayer.stop();
			}
			currentPlayer = loadPlayer(fileName);
			applyVolume();
			try {
				currentPlayer.setMediaTime(0);
			} catch (MediaException e) {}
			currentPlayer.start();
			currentPriority = playerType;
			currentTrack = fileName;
		} catch (Exception e) {
		}

		return true;
	}
}
