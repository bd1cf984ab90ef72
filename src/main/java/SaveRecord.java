/*
 * Holds a player's save state: unlocked level, rank, expiry, coins, name and sound and vibrate
 * flags. It fills these from a data stream and writes them to one; constructor defaults stand
 * until readFrom replaces every field.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * Savedata load/store logic.
 */
public final class SaveRecord {
	private int unlockedLevel;
	private int rank;
	private long expiryTime;
	private int coins;
	private String playerName;
	private boolean soundOn;
	private boolean vibrateOn;

	public SaveRecord() {
		unlockedLevel = -1;
		rank = -1;
		expiryTime = 0L;
		coins = 0;
		playerName = null;
		soundOn = true;
		vibrateOn = false;
	}

	public final void readFrom(DataInputStream in) throws IOException {
		unlockedLevel = in.readInt();
		rank = in.readInt();
		int seconds = in.readInt();
		// The stream holds seconds remaining; adding current epoch seconds makes an absolute time,
		// e.g. now 1000 plus 60 stores 1060.
		expiryTime = (new Date().getTime() / 1000L) + seconds;
		coins = in.readInt();
		playerName = GameSettings.readShortString(in);
		// Any nonzero byte counts as on.
		soundOn = (in.readByte() != 0);
		vibrateOn = (in.readByte() != 0);
	}

	public final void writeTo(DataOutputStream out) throws IOException {
		out.writeInt(unlockedLevel);
		out.writeInt(rank);
		// Writes the absolute expiry in epoch seconds as a long.
		out.writeLong(expiryTime);
		out.writeInt(coins);
		out.writeUTF(playerName);
		out.writeBoolean(soundOn);
		out.writeBoolean(vibrateOn);
	}

	public final String toString() {
		return unlockedLevel + " " + playerName;
	}
}
