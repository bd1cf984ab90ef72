/*
 * Race screen scored on total race time, which serves as both the result and the HUD value.
 * checkBest keeps the highest lap count seen. loadLevelData reads environment, direction, laps,
 * car and a target time adjusted by hint level, and it clears the opponents.
 */
import java.io.IOException;
import java.io.InputStream;

public final class LevelLoader2 extends ResultScreen {

	public LevelLoader2() {

	}

	public LevelLoader2(MainCanvas mainCanv) {
		super(mainCanv);
	}

	public final int getResultTime() {
		Vehicle vehicle = carSet.getCar(0);
		return vehicle.getRaceTime();
	}

	protected final void checkBest() {
		Vehicle vehicle = carSet.getCar(0);
		if (vehicle.getLapCount() > lapsChecked)
			lapsChecked = vehicle.getLapCount();
	}

	protected final int getHudValue() {
		Vehicle vehicle = carSet.getCar(getPlayerIndex());
		return vehicle.getRaceTime();
	}

	public void loadLevelData() throws IOException {
		InputStream  is = ResourceArchive.open(levelFile);
		is.skip(dataOffset);
		environment = StreamReader.readUnsignedByte(is);
		reversedTrack = StreamReader.readUnsignedByte(is) > 0;
		lapsRead = StreamReader.readUnsignedByte(is);
		if (lapsRead > 1)
			flyingStart = true;

		// -10: take the car index from the level file
		if (selectedCarIndex == -10)
			selectedCarIndex = StreamReader.readUnsignedByte(is);
		else
			StreamReader.readUnsignedByte(is);

		float k = 1F;
		// A car index of 50 or more reads a raw target and loosens it; at hint level 2, a target
		// of 12000 becomes 14117 + 5000 = 19117, then 22117 because it is under 20000.
		if (selectedCarIndex >= 50) {
			target = StreamReader.readInt(is);
		if (GameSettings.getHintLevel() == 0) {
				target = (int) (target / 0.8F);
				if (target < 15000)
					target += 3000;
			}
		if ( GameSettings.getHintLevel() == 2) {
				target = (int) (target / 0.85F) + 5000;
				if (target < 20000)
					target += 3000;
			}
			flyingStart = false;
		} else {
			// At other hint levels k stays 1; with k at 0.85 a stored 40000 becomes 47058, cut
			// down to 47000.
			if (GameSettings.getHintLevel() == 0)
				k = 0.85F;
			if (GameSettings.getHintLevel() == 2)
				k = 0.6F;
			// Scaled and rounded down to whole thousands
			target = (int) (StreamReader.readInt(is) / k / 1000F) * 1000;
		}
		opponentCount = 0;
		lapsChecked = 0;
		is.close();
	}
}
