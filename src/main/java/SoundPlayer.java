/*
 * Plays one looping sound resource at a time through the mobile media API and caches a realized
 * player for each file name. The current player and its priority are static, so every instance
 * shares them. play throttles requests, deallocates the previous player and starts the new one.
 */
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer implements PlayerListener {

	protected Hashtable playerCache;
	protected InputStream[] streams;
	protected int streamCount;
	protected long lastPlayTime;
	protected static Player currentPlayer = null;
	protected String currentTrack;
	protected int volume;
	protected static int currentPriority = -1;

	public SoundPlayer() {
		this.currentTrack = "";
		this.volume = 100000;
		this.streams = new InputStream[10];
		this.streamCount = 0;
		this.lastPlayTime = 0;
		this.playerCache = new Hashtable();
	}

	public Player loadPlayer(String fileName) {
		Player player = (Player) playerCache.get(fileName);
		if (player == null) {
			try {
				String name = fileName;
				streams[streamCount] = SoundPlayer.class.getResourceAsStream(name);
				// The MIME type comes from the file extension; any other extension returns null
				// without caching or advancing streamCount, so that stream slot is reused.
				if (name.endsWith("amr"))
					player = Manager.createPlayer(streams[streamCount], "audio/amr");
				else if (name.endsWith("mid"))
					player = Manager.createPlayer(streams[streamCount], "audio/midi");
				else if (name.endsWith("wav"))
					player = Manager.createPlayer(streams[streamCount], "audio/x-wav");

				if (player == null)
					return null;
				playerCache.put(fileName, player);
				player.addPlayerListener(this);
				streamCount++;
				// Loops indefinitely and is realized and prefetched once, when it is first cached.
				player.setLoopCount(-1);
				player.realize();
				player.prefetch();
			} catch (Exception e) {
				System.out.println(e.toString());
			}
		}
		return player;
	}

	public final void applyVolume() {
		if (SoundPlayer.currentPlayer != null) {
			this.volume = GameSettings.getSoundVolume();
			final VolumeControl volumeControl = (VolumeControl) SoundPlayer.currentPlayer.getControl("VolumeControl");
			if (volumeControl != null) {
				volumeControl.setLevel(50 * GameSettings.getSoundVolume());
			}
		}
	}

	public final int getVolume() {
		return this.volume;
	}

	public void stop() {
		releasePlayer();
	}

	public void start() {
		try {
			currentPlayer.start();
		} catch (Exception e) {}
	}

	public void releasePlayer() {
		// 400 is Player.STARTED; a player in any other state is left as it is.
		if (currentPlayer != null && currentPlayer.getState() == 400) //STARTED
			currentPlayer.deallocate();
	}

	public boolean play(String fileName, int playerType) {
		// Math.abs keeps the gap positive if the clock moves back. A call within 500 ms is
		// rejected, as is one within 1500 ms after a priority-4 sound, or a repeat of the current
		// track.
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

		// Stamped before the attempt, so a failed play still blocks calls for the next 500 ms.
		lastPlayTime = System.currentTimeMillis();

		try {
			if (SoundPlayer.currentPlayer != null) {
				SoundPlayer.currentPlayer.deallocate();
				Thread.sleep(70);
			}
			SoundPlayer.currentPlayer = this.loadPlayer(fileName);
			applyVolume();
			try {
				SoundPlayer.currentPlayer.setMediaTime(-1);
			} catch (MediaException e) {}
			SoundPlayer.currentPlayer.start();
			currentPriority = playerType;
			currentTrack = fileName;
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	public void reset() {
		if (currentPlayer != null) {
			currentPlayer.deallocate();
			try {
				Thread.sleep(70);
			} catch (InterruptedException e) {
			}
		}
		// Clearing currentTrack lets the same file play again; volume stays -1 until applyVolume
		// runs.
		currentTrack = "";
		currentPlayer = null;
		currentPriority = -1;
		volume = -1;
	}

	public void playerUpdate(Player player, String s, Object o) {
		s.equals("endOfMedia");
	}

	public static int getPriority() {
		return currentPriority;
	}
}
