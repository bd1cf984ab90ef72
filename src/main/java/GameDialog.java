/*
 * Race screen that reads lap count, environment, direction, car, AI level and opponent count from
 * a level record, then fills opponentIds with random car ids kept apart from the selected car. The
 * HUD shows the better of the player's best lap and the lap record. The result time is car 0's
 * best lap, and drawResultPanel paints a centred summary of the loaded settings.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameDialog extends RaceScreen2 {

	public GameDialog() {
		titleTextId = 56;
		Vehicle.hardMode = false;
	}

	public GameDialog(MainCanvas mainCanv) {
		super(mainCanv);
		introDuration = 35+10;
		Vehicle.hardMode = false;
	}

	public void loadLevelData() throws IOException {
		InputStream  is = ResourceArchive.open(levelFile);
		// Fields are read in file order after skipping to this level's record, so the reads below
		// must keep this sequence.
		is.skip(dataOffset);

		lapsRead = StreamReader.readUnsignedByte(is);
		environment = StreamReader.readUnsignedByte(is);
		reversedTrack = StreamReader.readUnsignedByte(is) > 0;

		// -10: take the car index from the level file
		if (selectedCarIndex == -10)
			selectedCarIndex = StreamReader.readUnsignedByte(is);
		else
			StreamReader.readUnsignedByte(is);
		// The car byte is consumed on both branches above, so the AI level comes from the byte
		// after it.
		aiLevel = StreamReader.readUnsignedByte(is);
		opponentCount = StreamReader.readUnsignedByte(is);
		opponentIds = new int[opponentCount];
		// With more than three opponents, slots 0 to 2 get distinct ids from 0 to 3 that differ
		// from the selected car, and slot 3 takes the selected car itself. Slot 4 is random and is
		// only kept from matching the selected car.
		if (opponentCount > 3) {
			for (int i = 0; i < 3; i++)
				do {
					opponentIds[i] = KORa.rand.nextInt(4); 

					boolean ok = true;
					if (opponentIds[i] == selectedCarIndex)
						ok = false;
					else
						for (int j = 0; j < i; j++)
							if (opponentIds[i] == opponentIds[j]) {
								ok = false;
								break;
							}

					if (ok)
						break;
				} while (true);

			opponentIds[3] = selectedCarIndex;
			if (opponentCount > 4) {
				do {
					opponentIds[4] = KORa.rand.nextInt(4);

					if (opponentIds[4] != selectedCarIndex)
						break;
				} while (true);
			}
		} else {
			for (int i = 0; i < opponentCount; i++)
				do {
					int car0 = aiLevel;
					if (car0 == 3)
						car0 = 4;

					// Candidates span four consecutive values from car0 - 1, and the chain below
					// remaps them; with aiLevel 3 (car0 4) the raw values 3, 4, 5, 6 become 2, 3,
					// 4, 6.
					opponentIds[i] = (KORa.rand.nextInt(4) + car0) - 1;
					if (opponentIds[i] == 3) {
						opponentIds[i] = 2;
					} else if (opponentIds[i] == 4) {
						opponentIds[i] = 3;
					} else if (opponentIds[i] == 5) {
						opponentIds[i] = 4;
					} else if (opponentIds[i] == 2)
						opponentIds[i] = 5;

					boolean ok = true;
					if (opponentIds[i] == selectedCarIndex)
						ok = false;
					else
						for (int j = 0; j < i; j++)
							if (opponentIds[i] == opponentIds[j]) {
								ok = false;
								break;
							}

					if (ok)
						break;
				} while (true);
		}
		is.close();
	}

	/**
	 * The lap counter starts at 0 of getLapCount(), every racer's car joins the minimap, and the
	 * second value ends as lapRecord.
	 */
	protected void buildHud() {
		hud = new GameHud(owner.getWidth(), owner.getHeight());
		hud.setSecondValue(0);
		hud.setMinimap(track.buildMinimap());
		for (int i = 0; i < getRacerCount(); i++)
			hud.addCar(carSet.getCar(i));

		hud.setRightCount(0);
		hud.setRightTotal(getLapCount());
		hud.setCountdownStep((byte) 0);
		hud.setSecondValue(lapRecord);
	}

	public void drawResultPanel(Graphics g, Image img) {
		int sw = 228;
		// Height is the image plus margins but never below 130, so an 80-pixel image gives 99,
		// which is raised to 130.
		int panelH = 14 + img.getHeight() + 5;
		if (panelH < 130)
			panelH = 130;

		int panelX = (g.getClipWidth() - sw) / 2;
		int panelY = (g.getClipHeight() - panelH) / 2;
		g.setColor(0x000000);
		// The black rectangle, offset by 2 pixels, is drawn first as a shadow under the light
		// panel and its 20-pixel dark header.
		g.fillRect(panelX + 2, panelY + 2, sw, panelH);
		g.setColor(0xDDDDDD);
		g.fillRect(panelX, panelY, sw, panelH);
		g.setColor(0x444444);
		g.fillRect(panelX, panelY, sw, 14 + 6);
		panelY += 3;

		byte[] title = UiResources.getKeyGlyph(titleTextId);
		UiResources.compactLightFont2.drawBytes(g, title, panelX + sw - UiResources.compactFont2.textWidth(title) - 5, panelY - 1);

		g.drawImage(img, panelX + sw - img.getWidth() - 5 - 5, panelY + 24 + 1, Graphics.TOP | Graphics.LEFT);

		panelY += 21;
		int x = panelX + 10;
		int itemHeight = UiResources.compactFont2.currentRowHeight() + 5;
		byte[] scoreText = UiResources.getKeyGlyph(58);
		// Every value column starts 10 pixels past the width of this first label, so later labels
		// are not measured.
		int deltaText = UiResources.compactFont2.textWidth(scoreText);
		int deltaScore = UiResources.compactFont2.numberWidth(trackLength) + 1;
		UiResources.compactFont2.drawBytes(g, scoreText, x, panelY);
		UiResources.compactFont2.drawNumber(g, trackLength, x + deltaText + 10, panelY);
		UiResources.compactFont2.drawBytes(g, UiResources.getKeyGlyph(59), x + deltaText + deltaScore + 10, panelY);

		panelY += itemHeight;
		UiResources.compactFont2.drawBytes(g, UiResources.getKeyGlyph(57), x, panelY);
		UiResources.compactFont2.drawNumber(g, lapsRead, x + deltaText + 10, panelY);

		panelY += itemHeight;
		UiResources.compactFont2.drawBytes(g, UiResources.getKeyGlyph(60), x, panelY);
		UiResources.compactFont2.drawNumber(g, opponentCount, x + deltaText + 10, panelY);

		panelY += itemHeight;
		UiResources.compactFont2.drawBytes(g, UiResources.getKeyGlyph(165), x, panelY);
		// Environment and AI level choose their text by adding the value to base ids 76 and 133.
		UiResources.compactFont2.drawBytes(g,UiResources.getKeyGlyph(76 + environment), x + deltaText + 10, panelY);

		panelY += itemHeight;
		UiResources.compactFont2.drawBytes(g, UiResources.getKeyGlyph(138), x, panelY);
		UiResources.compactFont2.drawBytes(g,UiResources.getKeyGlyph(133 + aiLevel), x + deltaText + 10, panelY);
	}

	public int getResultTime() {
		Vehicle vehicle = carSet.getCar(0);
		return vehicle.getBestLapTime();
	}

	/**
	 * Keeps value when it is positive and not beaten by the best lap, and otherwise returns the
	 * best lap; a value of 50000 against a best lap of 48000 gives 48000.
	 */
	public int newLapRecord(int value) {
		if ((value > 0) && (getResultTime() >= value))
			return value;
		return getResultTime();
	}

	protected void onDrawOverlay() {
		Vehicle vehicle = carSet.getCar(getPlayerIndex());
		int curLap = vehicle.getBestLapTime();
		// Falls back to the lap record when there is no best lap yet (0) or when the best lap is
		// slower than a nonzero record.
		if ((curLap == 0) || ((curLap > lapRecord) && (lapRecord != 0)))
			curLap = lapRecord;
		hud.setSecondValue(curLap);
	}

}
