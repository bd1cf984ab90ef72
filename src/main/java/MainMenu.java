/*
 * Runs a pause and options menu built from SlidingMenu panels. One panel offers resume, retry,
 * options, leave race and quit. The options panel leads to a preset panel, a detailed settings
 * panel, a credits selector and a levels panel with five car slots, and there is also a name-entry
 * panel. buildMenus creates every panel once and copies GameSettings values into the widgets. Keys
 * arrive through onCommand and the pointer callbacks and are stored in pendingKey; update then
 * sends that key to the handler for currentPanel, which writes widget state back to GameSettings
 * and saves. render paints currentPanel and the ButtonBar, and first draws overlayScreen when
 * overlayDirty is set.
 */
import javax.microedition.lcdui.Graphics;

public class MainMenu extends GameObject {

	protected SlidingMenu mainPanel = null;

	protected ToggleItem quitButton = null;

	protected ToggleItem optionsButton = null;

	private ToggleItem resumeButton = null;

	private ToggleItem retryButton = null;

	private ToggleItem leaveRaceButton = null;

	protected SlidingMenu optionsPanel = null;

	private ToggleItem soundButton = null;

	private ToggleItem levelsButton = null;

	private ToggleItem creditsButton = null;

	protected ToggleItem playerNameButton = null;

	private SlidingMenu configPanel = null;

	private OptionSelector difficultySelector = null;

	private ToggleItem confirmButton = null;

	private SlidingMenu settingsPanel = null;

	private ToggleItem2 vibrationCheck = null;

	private ToggleItem2 soundCheck = null;

	private OptionSelector speedSelector = null;

	private OptionSelector soundSelector = null;

	private OptionSelector rowsSelector = null;

	private OptionSelector colorSelector = null;

	private OptionSelector styleSelector = null;

	private OptionSelector modeSelector = null;

	private ToggleItem2 fullscreenCheck = null;

	private ToggleItem2 hintCheck = null;

	protected SlidingMenu introNamePanel = null;

	protected TextItem introNameField = null;

	private OptionSelector volumeSelector = null;

	private ChoiceMenu brightnessGauge = null;

	private SlidingMenu levelsPanel = null;

	private OptionSelector bonusSelector = null;

	private OptionSelector levelSelector = null;

	private CarSlot slotOne = null;

	private CarSlot slotTwo = null;

	private CarSlot slotThree = null;

	private CarSlot slotFour = null;

	private CarSlot slotFive = null;

	private SlidingMenu creditsPanel = null;

	private OptionSelector creditsSelector = null;

	protected SlidingMenu idlePanel = null;

	private TextItem inputText = null;

	/**
	 * The panel that update sends keys to and that render paints; the null case in update works on
	 * idlePanel and inputText instead.
	 */
	protected SlidingMenu currentPanel = null;

	/**
	 * Integer.MAX_VALUE means no key is pending; every action that finishes resets it to this
	 * value so the same key is not acted on twice.
	 */
	protected int pendingKey = Integer.MAX_VALUE;

	/**
	 * Together with lastKeyTime this debounces input: update ignores the same key if it repeats
	 * within 250 ms.
	 */
	private int lastKey = Integer.MAX_VALUE;

	private long lastKeyTime = 0;

	/**
	 * Cleared at the start of each update and set when the selected item is null or currentPanel
	 * matches none of the known panels.
	 */
	public boolean repaintRequested = false;

	public int panelWidth = 350;

	public int panelHeight = 100;

	/**
	 * Item count of currentPanel seen by the last render3D; a drop in this count sets
	 * overlayDirty.
	 */
	private int lastScore = 0;

	private GameObject overlayScreen = null;

	private boolean overlayDirty = false;

	/**
	 * When non-null, update keeps animating currentPanel until it reports scrolled to end, then
	 * makes this panel current.
	 */
	protected SlidingMenu pendingPanel = null;

	protected boolean handled = false;

	/**
	 * Set by a pointer press so the following release is forwarded to the panel instead of being
	 * treated as a tap.
	 */
	protected boolean keyConsumed = false;

	public MainMenu() {}

	/**
	 * owner must be assigned before buildMenus, because buildSubMenus calls owner.getWidth() for
	 * the check items.
	 */
	public MainMenu(MainCanvas mcOwner) {
		owner = mcOwner;
		buildMenus();
	}

	public void buildMenus() {
		mainPanel = new SlidingMenu((SlidingMenu) null, 0, 0, panelWidth, panelHeight, 9, true);
		mainPanel.setAlign((byte) 1);
		// Items show in the order they are added: a heading label, a spacer, then the buttons that
		// handleMainPanelKey tests.
		mainPanel.addItem(new WrappedLabel((SlidingMenu) null, 0, 0, 0, UiResources.font2), (byte) 0);
		mainPanel.addItem(new BlankWidget(3), (byte) 0);
		resumeButton = new ToggleItem((SlidingMenu) null, 0, 0, 1, UiResources.font2);
		mainPanel.addItem(resumeButton, (byte) 0);
		retryButton = new ToggleItem((SlidingMenu) null, 0, 0, 48, UiResources.font2);
		mainPanel.addItem(retryButton, (byte) 0);
		optionsButton = new ToggleItem((SlidingMenu) null, 0, 0, 2, UiResources.font2);
		mainPanel.addItem(optionsButton, (byte) 0);
		leaveRaceButton = new ToggleItem((SlidingMenu) null, 0, 0, 131, UiResources.font2);
		mainPanel.addItem(leaveRaceButton, (byte) 0);
		quitButton = new ToggleItem((SlidingMenu) null, 0, 0, 3, UiResources.font2);
		mainPanel.addItem(quitButton, (byte) 0);
		// All sub-panels and their widget values are built before the main panel becomes current.
		buildSubMenus();
		setCurrentPanel(mainPanel);
	}

	protected void buildSubMenus() {
		optionsPanel = new SlidingMenu((SlidingMenu) null, 0, 0, panelWidth, panelHeight, 10, true);
		optionsPanel.addItem(new WrappedLabel((SlidingMenu) null, 0, 0, 2, UiResources.font2), (byte) 0);
		optionsPanel.addItem(new BlankWidget(3), (byte) 0);
		soundButton = new ToggleItem((SlidingMenu) null, 0, 0, 4, UiResources.font2);
		optionsPanel.addItem(soundButton, (byte) 0);
		configPanel = new SlidingMenu((SlidingMenu) null, 0, 0, panelWidth, panelHeight, 14, true);
		configPanel.addItem(new WrappedLabel((SlidingMenu) null, 0, 0, 4, UiResources.font2), (byte) 0);
		configPanel.addItem(new BlankWidget(3), (byte) 0);
		difficultySelector = new OptionSelector(settingsPanel, 4, 235);
		difficultySelector.addItem(212);
		difficultySelector.addItem(15);
		difficultySelector.addItem(19);
		difficultySelector.addItem(16);
		configPanel.addItem(difficultySelector, (byte) 0);
		confirmButton = new ToggleItem((SlidingMenu) null, 0, 0, 236, UiResources.font2);
		configPanel.addItem(confirmButton, (byte) 0);
		// Runs here because only difficultySelector is needed; the settings widgets it depends on
		// in applyPreset are not yet built at this point.
		applyDifficulty();
		settingsPanel = new SlidingMenu((SlidingMenu) null, 0, 0, panelWidth, panelHeight, 14, true);
		settingsPanel.addItem(new WrappedLabel((SlidingMenu) null, 0, 0, 236, UiResources.font2), (byte) 0);
		settingsPanel.addItem(new BlankWidget(3), (byte) 0);
		// Each three-entry selector stores a setting v as index 2 - v, so a setting of 2 shows the
		// first entry and 0 shows the last.
		rowsSelector = new OptionSelector(settingsPanel, 3, 6);
		rowsSelector.addItem(15);
		rowsSelector.addItem(19);
		rowsSelector.addItem(16);
		settingsPanel.addItem(rowsSelector, (byte) 0);
		colorSelector = new OptionSelector(settingsPanel, 3, 7);
		colorSelector.addItem(15);
		colorSelector.addItem(19);
		colorSelector.addItem(16);
		settingsPanel.addItem(colorSelector, (byte) 0);
		styleSelector = new OptionSelector(settingsPanel, 3, 8);
		styleSelector.addItem(15);
		styleSelector.addItem(19);
		styleSelector.addItem(16);
		settingsPanel.addItem(styleSelector, (byte) 0);
		modeSelector = new OptionSelector(settingsPanel, 3, 9);
		modeSelector.addItem(18);
		modeSelector.addItem(19);
		modeSelector.addItem(20);
		settingsPanel.addItem(modeSelector, (byte) 0);
		owner.getWidth();
		brightnessGauge = new ChoiceMenu(settingsPanel, 0, 0, 14);
		brightnessGauge.addEntry(22);
		brightnessGauge.addEntry(214);
		brightnessGauge.addEntry(21);
		settingsPanel.addItem(brightnessGauge, (byte) 0);
		volumeSelector = new OptionSelector(settingsPanel, 3, 13);
		volumeSelector.addItem(15);
		volumeSelector.addItem(16);
		volumeSelector.addItem(17);
		settingsPanel.addItem(volumeSelector, (byte) 0);
		soundSelector = new OptionSelector(settingsPanel, 2, 10);
		soundSelector.addItem(15);
		soundSelector.addItem(16);
		settingsPanel.addItem(soundSelector, (byte) 0);
		speedSelector = new OptionSelector(settingsPanel, 3, 40);
		speedSelector.addItem(41);
		speedSelector.addItem(42);
		settingsPanel.addItem(speedSelector, (byte) 0);
		// Check items take the full canvas width reported by owner.
		soundCheck = new ToggleItem2(settingsPanel, 0, 0, owner.getWidth(), 209);
		settingsPanel.addItem(soundCheck, (byte) 0);
		fullscreenCheck = new ToggleItem2(settingsPanel, 0, 0, owner.getWidth(), 23);
		settingsPanel.addItem(fullscreenCheck, (byte) 0);
		vibrationCheck = new ToggleItem2(settingsPanel, 0, 0, owner.getWidth(), 11);
		settingsPanel.addItem(vibrationCheck, (byte) 0);
		hintCheck = new ToggleItem2(settingsPanel, 0, 0, owner.getWidth(), 234);
		settingsPanel.addItem(hintCheck, (byte) 0);
		// Must run only after every settings widget above exists, since it dereferences each one.
		loadSettingsToUi();
		creditsButton = new ToggleItem((SlidingMenu) null, 0, 0, 51, UiResources.font2);
		optionsPanel.addItem(creditsButton, (byte) 0);
		creditsPanel = new SlidingMenu((SlidingMenu) null, 0, 0, panelWidth, panelHeight, 9, true);
		creditsPanel.addItem(new WrappedLabel((SlidingMenu) null, 0, 0, 51, UiResources.font2), (byte) 2);
		creditsPanel.addItem(new BlankWidget(3), (byte) 0);
		creditsSelector = new OptionSelector(creditsPanel, 3, 51);
		creditsSelector.addItem(15);
		creditsSelector.addItem(16);
		creditsSelector.addItem(45);
		creditsPanel.addItem(creditsSelector, (byte) 0);
		applyCreditsSetting();
		levelsButton = new ToggleItem((SlidingMenu) null, 0, 0, 24, UiResources.font2);
		optionsPanel.addItem(levelsButton, (byte) 0);
		levelsPanel = new SlidingMenu((SlidingMenu) null, 0, 0, panelWidth, panelHeight, 9, true);
		levelsPanel.addItem(new WrappedLabel((SlidingMenu) null, 0, 0, 24, UiResources.font2), (byte) 2);
		levelsPanel.addItem(new BlankWidget(3), (byte) 0);
		levelSelector = new OptionSelector(levelsPanel, 5, 25);
		levelSelector.addItem(212);
		levelSelector.addItem(26);
		levelSelector.addItem(27);
		levelSelector.addItem(28);
		levelSelector.addItem(29);
		levelsPanel.addItem(levelSelector, (byte) 0);
		slotOne = new CarSlot((SlidingMenu) null, 0, 0, 30, UiResources.font2, 0);
		slotTwo = new CarSlot((SlidingMenu) null, 0, 0, 31, UiResources.font2, 1);
		slotThree = new CarSlot((SlidingMenu) null, 0, 0, 32, UiResources.font2, 2);
		slotFour = new CarSlot((SlidingMenu) null, 0, 0, 33, UiResources.font2, 3);
		slotFive = new CarSlot((SlidingMenu) null, 0, 0, 34, UiResources.font2, 4);
		levelsPanel.addItem(slotOne, (byte) 0);
		levelsPanel.addItem(slotTwo, (byte) 0);
		levelsPanel.addItem(slotThree, (byte) 0);
		levelsPanel.addItem(slotFour, (byte) 0);
		levelsPanel.addItem(slotFive, (byte) 0);
		introNamePanel = new SlidingMenu((SlidingMenu) null, 0, 0, panelWidth, panelHeight, 9, true);
		introNamePanel.addItem(new WrappedLabel((SlidingMenu) null, 0, 0, 100, UiResources.font2), (byte) 2);
		introNamePanel.addItem(new BlankWidget(3), (byte) 0);
		introNameField = new TextItem(introNamePanel, 0, 0, 300, 30, 100);
		introNamePanel.addItem(introNameField, (byte) 0);
		// Slots and level selector are filled last, after levelSelector and all five CarSlot
		// objects have been created.
		loadSlots();
		applyLevelSettings();
	}

	private void applyDifficulty() {
		// Quality 0–2 are presets and 3 is custom; the selector is reversed, so quality 0 shows
		// index 3 and custom shows index 0.
		difficultySelector.setSelectedIndex(3 - GameSettings.getQuality());
	}

	/**
	 * Copies stored settings into the widgets using the same reversed index mapping that
	 * storeSettings undoes. For example, player lives 2 gives rowsSelector index 0 and lives 0
	 * gives index 2. Coins become 0 or 1, and the hint box is checked when saveSerial equals
	 * screenWidth.
	 */
	public final void loadSettingsToUi() {
		volumeSelector.setSelectedIndex(2 - GameSettings.getDifficulty());
		brightnessGauge.setSelected(GameSettings.getCameraIndex());
		speedSelector.setSelectedIndex(GameSettings.getFlippedRotation());
		rowsSelector.setSelectedIndex(2 - GameSettings.getPlayerLives());
		colorSelector.setSelectedIndex(2 - GameSettings.getPlayerLevel());
		styleSelector.setSelectedIndex(2 - GameSettings.getRank());
		modeSelector.setSelectedIndex(3 - GameSettings.getSpeedLevel());
		soundSelector.setSelectedIndex((GameSettings.getCoins() == 0 ? 0 : 1));
		vibrationCheck.setChecked(GameSettings.getMusicEnabled());
		soundCheck.setChecked(GameSettings.touchControls);
		fullscreenCheck.setChecked(GameSettings.getFullscreen());
		hintCheck.setChecked((GameSettings.saveSerial == GameSettings.screenWidth));
	}

	/**
	 * Turns the preset selector into quality = 3 - index. For index 1 that is quality 2, so every
	 * widget is loaded from presets[2]. Index 0 (quality 3, custom) skips the block and leaves the
	 * widgets as they are. storeSettings then writes the widgets back and recomputes quality from
	 * them.
	 */
	private void applyPreset() {
		GameSettings.setQuality(3 - difficultySelector.getSelectedIndex());
		if(3 - difficultySelector.getSelectedIndex() < 3) {
			volumeSelector.setSelectedIndex(2 - GameSettings.presets[3 - difficultySelector.getSelectedIndex()][0]);
			brightnessGauge.setSelected(GameSettings.presets[3 - difficultySelector.getSelectedIndex()][1]);
			speedSelector.setSelectedIndex(1 - GameSettings.presets[3 - difficultySelector.getSelectedIndex()][2]);
			rowsSelector.setSelectedIndex(2 - GameSettings.presets[3 - difficultySelector.getSelectedIndex()][3]);
			colorSelector.setSelectedIndex(2 - GameSettings.presets[3 - difficultySelector.getSelectedIndex()][4]);
			styleSelector.setSelectedIndex(2 - GameSettings.presets[3 - difficultySelector.getSelectedIndex()][5]);
			modeSelector.setSelectedIndex(3 - GameSettings.presets[3 - difficultySelector.getSelectedIndex()][6]);
			soundSelector.setSelectedIndex((GameSettings.presets[3 - difficultySelector.getSelectedIndex()][7] == 0 ? 0 : 1));
			vibrationCheck.setChecked(GameSettings.presets[3 - difficultySelector.getSelectedIndex()][8] != 0);
			soundCheck.setChecked(GameSettings.presets[3 - difficultySelector.getSelectedIndex()][9] != 0);
			fullscreenCheck.setChecked(GameSettings.presets[3 - difficultySelector.getSelectedIndex()][10] != 0);
			hintCheck.setChecked(GameSettings.presets[3 - difficultySelector.getSelectedIndex()][11] == GameSettings.screenWidth);
		}
		storeSettings();
	}

	/**
	 * Writes each widget back to GameSettings by inverting the index mappings used in
	 * loadSettingsToUi, then works out which preset, if any, the result equals.
	 */
	private void storeSettings() {
		GameSettings.setDifficulty(2 - volumeSelector.getSelectedIndex());
		GameSettings.setCameraIndex(brightnessGauge.getSelected());
		GameSettings.setOrientation(speedSelector.getSelectedIndex());
		GameSettings.setPlayerLives(2 - rowsSelector.getSelectedIndex());
		GameSettings.setPlayerLevel(2 - colorSelector.getSelectedIndex());
		GameSettings.setRank(2 - styleSelector.getSelectedIndex());
		GameSettings.setSpeedLevel(3 - modeSelector.getSelectedIndex());
		// Two-entry selector: index 0 stores 0 coins and any other index stores 2.
		GameSettings.setCoins((soundSelector.getSelectedIndex() == 0 ? 0 : 2));
		GameSettings.setMusicEnabled(vibrationCheck.isChecked());
		GameSettings.touchControls = soundCheck.isChecked();
		GameSettings.setFullscreen(fullscreenCheck.isChecked());
		// The hint box is not a boolean in GameSettings; it is stored by setting saveSerial to
		// screenWidth when checked and screenHeight when not.
		if(hintCheck.isChecked())
			GameSettings.saveSerial = GameSettings.screenWidth;
		else GameSettings.saveSerial = GameSettings.screenHeight;
		// Look for a preset matching every current setting; quality 3 means custom
		final boolean[] zs = {true, true, true};
		// Each loop leaves a preset a candidate only while every field compared so far matches its
		// row; one mismatch clears it for good.
		for(int i = 0; i < 3; i++)
			zs[i] = zs[i] && GameSettings.getDifficulty() == GameSettings.presets[i][0];
		for(int i = 0; i < 3; i++)
			zs[i] = zs[i] && GameSettings.getCameraIndex() == GameSettings.presets[i][1];
		for(int i = 0; i < 3; i++)
			zs[i] = zs[i] && GameSettings.getRotationIndex() == GameSettings.presets[i][2];
		for(int i = 0; i < 3; i++)
			zs[i] = zs[i] && GameSettings.getPlayerLives() == GameSettings.presets[i][3];
		for(int i = 0; i < 3; i++)
			zs[i] = zs[i] && GameSettings.getPlayerLevel() == GameSettings.presets[i][4];
		for(int i = 0; i < 3; i++)
			zs[i] = zs[i] && GameSettings.getRank() == GameSettings.presets[i][5];
		for(int i = 0; i < 3; i++)
			zs[i] = zs[i] && GameSettings.getSpeedLevel() == GameSettings.presets[i][6];
		for(int i = 0; i < 3; i++)
			zs[i] = zs[i] && GameSettings.getCoins() == GameSettings.presets[i][7];
		for(int i = 0; i < 3; i++)
			zs[i] = zs[i] && GameSettings.musicEnabled == (GameSettings.presets[i][8] != 0);
		for(int i = 0; i < 3; i++)
			zs[i] = zs[i] && GameSettings.touchControls == (GameSettings.presets[i][9] != 0);
		for(int i = 0; i < 3; i++)
			zs[i] = zs[i] && GameSettings.fullscreen == (GameSettings.presets[i][10] != 0);
		for(int i = 0; i < 3; i++)
			zs[i] = zs[i] && GameSettings.saveSerial == GameSettings.presets[i][11];
		// Defaults to custom; the later loop overwrites with each matching preset in turn, so if
		// several rows match, the highest index wins.
		GameSettings.setQuality(3);
		for(int i = 0; i < 3; i++)
			if(zs[i])
				GameSettings.setQuality(i);
		// Moves the preset selector to the quality just computed, so it shows custom once any
		// setting differs from every preset.
		applyDifficulty();
		GameSettings.saveGame();
	}

	public final void applyCreditsSetting() {
		// Vibration level 0–2 maps to index 2 - level.
		creditsSelector.setSelectedIndex(2 - GameSettings.getVibrationLevel());
	}

	public final void applyLevelSettings() {
		// bonusSelector is only touched when non-null; the level index 0–4 is shown reversed as 4
		// - level.
		if(bonusSelector != null) bonusSelector.setSelectedIndex(2 - GameSettings.getTimerTicks());
		levelSelector.setSelectedIndex(4 - GameSettings.getLevelIndex());
	}

	private void storeLevelSettings() {
		// Inverse of applyLevelSettings, followed by a save.
		if(bonusSelector != null) GameSettings.setTimerTicks(2 - bonusSelector.getSelectedIndex());
		GameSettings.setLevelIndex(4 - levelSelector.getSelectedIndex());
		GameSettings.saveGame();
	}

	/**
	 * Each slot gets the key code converted from the stored track value at positions 0 to 4, so
	 * slots must be reloaded whenever those values change.
	 */
	private void loadSlots() {
		slotOne.boundKey = UiResources.toKeyCode(GameSettings.getTrackValue(0));
		slotTwo.boundKey = UiResources.toKeyCode(GameSettings.getTrackValue(1));
		slotThree.boundKey = UiResources.toKeyCode(GameSettings.getTrackValue(2));
		slotFour.boundKey = UiResources.toKeyCode(GameSettings.getTrackValue(3));
		slotFive.boundKey = UiResources.toKeyCode(GameSettings.getTrackValue(4));
	}

	@Override
	public void render3D() {
		// Only a shrinking item count marks the overlay dirty; a growing count just updates the
		// stored count.
		if(lastScore != currentPanel.getItemCount()) {
			if(lastScore > currentPanel.getItemCount()) overlayDirty = true;
			lastScore = currentPanel.getItemCount();
		}
		if(overlayScreen != null && overlayDirty) overlayScreen.render3D();
	}

	@Override
	public void render(Graphics graphics) {
		// The overlay is drawn once per dirty mark, underneath the panel, and the flag is cleared
		// here rather than in render3D.
		if(overlayDirty) {
			if(overlayScreen != null) overlayScreen.render(graphics);
			overlayDirty = false;
		}
		currentPanel.fitToWidth(0);
		currentPanel.paint(graphics, 0, 0);
		// The button bar is drawn 28 pixels above the bottom of the clip area, on top of the
		// panel.
		ButtonBar.paintBar(graphics, 0, graphics.getClipHeight() - 28);
	}

	/**
	 * Reduces a raw key to a menu action: -11 back, -5 select, -1 to -4 for game actions 1, 6, 2
	 * and 5, and 0 for anything else. The tests run in this order, so a key that passes the back
	 * test is never reported as select.
	 */
	public static int mapKeyToAction(int keyCode) {
		if(UiResources.mapKeyCode(keyCode) == -7 || UiResources.mapKeyCode(keyCode) == -11) {
			return -11;
		}
		if(UiResources.toGameAction(keyCode) == 8 || UiResources.mapKeyCode(keyCode) == -5 || UiResources.mapKeyCode(keyCode) == -6) {
			return -5;
		}
		if(UiResources.toGameAction(keyCode) == 1) {
			return -1;
		}
		if(UiResources.toGameAction(keyCode) == 6) {
			return -2;
		}
		if(UiResources.toGameAction(keyCode) == 2) {
			return -3;
		}
		if(UiResources.toGameAction(keyCode) == 5) {
			return -4;
		}
		return 0;
	}

	/**
	 * Back resumes the game right away. Otherwise the panel handles the key, and when it reports
	 * handling it the buttons are checked in a fixed order. The first toggled button is reset so
	 * it will not fire again on the next update.
	 */
	protected void handleMainPanelKey() {
		if(mapKeyToAction(pendingKey) == -11) {
			int i = 0;
			// Clears the pending key so this action does not repeat on the next update.
			pendingKey = i = Integer.MAX_VALUE;
			owner.resumeGame();
			setCurrentPanel(mainPanel);
			return;
		}
		if(mainPanel.handleKey(pendingKey)) {
			if(quitButton.isToggled()) {
				int i = 0;
				pendingKey = i = Integer.MAX_VALUE;
				quitButton.reset();
				owner.stop();
				return;
			}
			if(optionsButton.isToggled()) {
				int i = 0;
				pendingKey = i = Integer.MAX_VALUE;
				optionsButton.reset();
				setCurrentPanel(optionsPanel);
				return;
			}
			if(resumeButton.isToggled()) {
				int i = 0;
				pendingKey = i = Integer.MAX_VALUE;
				resumeButton.reset();
				owner.resumeGame();
				setCurrentPanel(mainPanel);
				return;
			}
			if(retryButton.isToggled()) {
				int i = 0;
				pendingKey = i = Integer.MAX_VALUE;
				retryButton.reset();
				owner.retryRace();
				return;
			}
			if(leaveRaceButton.isToggled()) {
				int i = 0;
				pendingKey = i = Integer.MAX_VALUE;
				leaveRaceButton.reset();
				owner.leaveRace();
			}
		}
	}

	/**
	 * Back returns to the main panel; the three buttons open the preset, credits and levels
	 * panels.
	 */
	protected void handleOptionsPanelKey() {
		if(mapKeyToAction(pendingKey) == -11) {
			int i = 0;
			pendingKey = i = Integer.MAX_VALUE;
			setCurrentPanel(mainPanel);
			return;
		}
		if(optionsPanel.handleKey(pendingKey)) {
			if(soundButton.isToggled()) {
				int i = 0;
				pendingKey = i = Integer.MAX_VALUE;
				soundButton.reset();
				setCurrentPanel(configPanel);
				return;
			}
			if(creditsButton.isToggled()) {
				int i = 0;
				pendingKey = i = Integer.MAX_VALUE;
				creditsButton.reset();
				setCurrentPanel(creditsPanel);
				return;
			}
			if(levelsButton.isToggled()) {
				int i = 0;
				pendingKey = i = Integer.MAX_VALUE;
				levelsButton.reset();
				// Slots are reloaded before the levels panel is shown so they reflect the current
				// stored track values.
				loadSlots();
				setCurrentPanel(levelsPanel);
			}
		}
	}

	@Override
	public void update(float f) {
		repaintRequested = false;
		// While a transition is waiting, input is not processed until the old panel scrolls to its
		// end; then the new panel becomes current and is itself scrolled to end.
		if(pendingPanel != null && !currentPanel.isScrolledToEnd()) {
			overlayDirty = true;
			currentPanel.update(f);
			if(!currentPanel.isScrolledToEnd()) return;
			currentPanel = pendingPanel;
			pendingPanel = null;
			currentPanel.scrollToEnd();
		}
		currentPanel.update(f);
		// Debounce example: a key handled at 1000 ms and seen again at 1200 ms is skipped; at 1300
		// ms it is processed again.
		if(pendingKey == lastKey && System.currentTimeMillis() - lastKeyTime < 250) {
			return;
		}
		lastKey = pendingKey;
		lastKeyTime = System.currentTimeMillis();
		if(currentPanel.getSelectedItem() == null) {
			repaintRequested = true;
			return;
		}
		// Type 0 shows the left button, type 1 leaves the bar unchanged, and type -1 or any type
		// above 1 clears the left slot.
		if(currentPanel.getSelectedItem().getType() != -1 && currentPanel.getSelectedItem().getType() <= 1) {
			if(currentPanel.getSelectedItem().getType() == 0)
				ButtonBar.getInstance().setLeftSlot(ButtonBar.leftButton, -6);
		} else ButtonBar.getInstance().setLeftSlot(null, 0);
		// Items that report not focusable take the key directly; the code below casts the selected
		// item to TextItem, so only text items are expected to reach this branch.
		if(currentPanel != null && !currentPanel.getSelectedItem().isFocusable()) {
			boolean consumed = currentPanel.handleKey(pendingKey);
			// On the name panel an empty name clears both soft keys, and code -6 stores the name
			// and leaves only when text exists; either way -6 ends the update here.
			if(currentPanel == introNamePanel) {
				if(introNameField.getText().length() == 0) {
					ButtonBar.getInstance().setLeftSlot(null, -6);
					ButtonBar.getInstance().setRightSlot(null, -7);
				}
				if(UiResources.mapKeyCode(pendingKey) == -6) {
					if(introNameField.getText().length() > 0) {
						onKey(0);
						storePlayerName();
						owner.goToMenu();
					}
					return;
				}
			}
			if(UiResources.mapKeyCode(pendingKey) == -6)
				currentPanel.setSelectedIndex(0);
			// An unconsumed -7 on an empty text item restores its default text and moves selection
			// back to the first item.
			if(UiResources.mapKeyCode(pendingKey) == -7 && !consumed && ((TextItem) currentPanel.getSelectedItem()).getValue().length() <= 0 && currentPanel != null) {
				((TextItem) currentPanel.getSelectedItem()).setText(((TextItem) currentPanel.getSelectedItem()).getDefaultText());
				currentPanel.setSelectedIndex(0);
			}
			return;
		}
		// Soft keys -6 and -7 mark the key as consumed, which changes how the next pointer release
		// is handled.
		if(UiResources.mapKeyCode(pendingKey) == -6 || UiResources.mapKeyCode(pendingKey) == -7)
			keyConsumed = true;
		if(currentPanel == mainPanel) {
			handleMainPanelKey();
			return;
		}
		// Every panel except the main one shows the right soft button.
		ButtonBar.getInstance().setRightSlot(ButtonBar.centerButton, -7);
		if(currentPanel == optionsPanel) {
			handleOptionsPanelKey();
			return;
		}
		if(currentPanel == configPanel) {
			// Leaving the preset panel still applies the selected preset, so backing out saves the
			// choice.
			if(mapKeyToAction(pendingKey) == -11) {
				int i = 0;
				pendingKey = i = Integer.MAX_VALUE;
				setCurrentPanel(optionsPanel);
				applyPreset();
				return;
			}
			configPanel.handleKey(pendingKey);
			// Confirm applies the preset first, so the settings panel opens already showing that
			// preset's values.
			if(confirmButton.isToggled()) {
				applyPreset();
				confirmButton.reset();
				int i = 0;
				pendingKey = i = Integer.MAX_VALUE;
				setCurrentPanel(settingsPanel);
			}
		} else if(currentPanel == settingsPanel) {
			// Leaving settings stores them, which also recomputes quality, so the preset panel
			// then shows the matching preset or custom.
			if(mapKeyToAction(pendingKey) == -11) {
				int i = 0;
				pendingKey = i = Integer.MAX_VALUE;
				setCurrentPanel(configPanel);
				storeSettings();
				return;
			}
			settingsPanel.handleKey(pendingKey);
		} else if(currentPanel == levelsPanel) {
			if(levelsPanel.handleKey(pendingKey)) {
				// A bonus value above 0 with a level below 3 forces level 3 (selector index 1) and
				// reloads the slots.
				if(bonusSelector != null && 2 - bonusSelector.getSelectedIndex() > 0
						&& 4 - levelSelector.getSelectedIndex() < 3 && bonusSelector.isActive()) {
					GameSettings.setLevelIndex(3);
					levelSelector.setSelectedIndex(1);
					loadSlots();
				}
				// When neither selector is active and the stored level is 4 while the selector
				// shows a lower level, the widgets are reloaded from settings. This puts the
				// selector back at index 0 before storing.
				if(!levelSelector.isActive() && (bonusSelector == null || !bonusSelector.isActive())
						&& GameSettings.getLevelIndex() == 4 && 4 - levelSelector.getSelectedIndex() < 4) {
					applyLevelSettings();
				}
				storeLevelSettings();
				// Game action 2 or 5 on the active level selector changes the level, so the slots
				// are reloaded to match.
				if(levelSelector.isActive() && (UiResources.toGameAction(pendingKey) == 2 || UiResources.toGameAction(pendingKey) == 5)) {
					loadSlots();
				}
				return;
			}
			if(mapKeyToAction(pendingKey) == -11) {
				int i = 0;
				pendingKey = i = Integer.MAX_VALUE;
				setCurrentPanel(optionsPanel);
				storeLevelSettings();
			}
		} else if(currentPanel == creditsPanel) {
			// Leaving credits saves vibration level as 2 - index.
			if(mapKeyToAction(pendingKey) == -11) {
				int i = 0;
				pendingKey = i = Integer.MAX_VALUE;
				setCurrentPanel(optionsPanel);
				GameSettings.setVibrationLevel(2 - creditsSelector.getSelectedIndex());
				GameSettings.saveGame();
				return;
			}
			creditsPanel.handleKey(pendingKey);
		} else if(currentPanel == null) {
			// Select keys leave only when inputText is non-empty; -7 and -11 always leave. The
			// name is saved only if text was entered.
			if(((UiResources.mapKeyCode(pendingKey) == -6 || UiResources.mapKeyCode(pendingKey) == -5) && inputText.getText().length() > 0)
					|| UiResources.mapKeyCode(pendingKey) == -7 || UiResources.mapKeyCode(pendingKey) == -11) {
				int i = 0;
				pendingKey = i = Integer.MAX_VALUE;
				setCurrentPanel(optionsPanel);
				if(inputText.getText().length() > 0) {
					GameSettings.playerName = inputText.getText();
					GameSettings.saveGame();
				}
				return;
			}
			idlePanel.handleKey(pendingKey);
			if(inputText.getText().length() > 0)
				ButtonBar.getInstance().setLeftSlot(ButtonBar.leftButton, -6);
			else ButtonBar.getInstance().setLeftSlot(null, -6);
			ButtonBar.getInstance().setRightSlot(ButtonBar.centerButton, -7);
		} else {
			repaintRequested = true;
		}
	}

	@Override
	public final void clearHandledKey() {
		if(handled) {
			int i = 0;
			pendingKey = i = Integer.MAX_VALUE;
			handled = false;
		}
	}

	@Override
	public void onCommand(int keyCode) {
		pendingKey = keyCode;
		if(UiResources.toGameAction(pendingKey) == 1 || UiResources.toGameAction(pendingKey) == 6) update(0);
	}

	/**
	 * Ignores its argument and only clears the pending key; it is used before the name is stored
	 * so the key is not processed again.
	 */
	public final void onKey(int n) {
		pendingKey = Integer.MAX_VALUE;
	}

	public final void setOverlayScreen(GameObject screen) {
		overlayScreen = screen;
	}

	@Override
	public final void onDispose() {
	}

	@Override
	public final void onRaceEnd() {
	}

	@Override
	public final void onDeactivate() {
	}

	/**
	 * Switches immediately, without the scrolling handoff that pendingPanel provides.
	 */
	protected void setCurrentPanel(SlidingMenu panel) {
		currentPanel = panel;
	}

	public void onReset() {
	}

	@Override
	public boolean checkSoftKeys(int x, int y) {
		keyConsumed = false;
		currentPanel.hitTest(x, y);
		return true;
	}

	@Override
	public void onPointerPressed(int x, int y) {
		currentPanel.hitTest(x, y);
		keyConsumed = true;
	}

	@Override
	public void onPointerReleased(int x, int y) {
		if(keyConsumed) {
			keyConsumed = false;
			currentPanel.pointerReleased(x, y);
			return;
		}
		if(super.checkSoftKeys(x, y)) {
			handled = true;
			return;
		}
		final boolean hit = currentPanel.containsPoint(x, y);
		if(hit) {
			// Synthetic key code for a touch selection
			pendingKey = -195;
			// Processed at once through update, so the 250 ms debounce applies: a second tap
			// within that time is ignored.
			update(0);
			// A tap on the levels panel may change the level, so the slots are refreshed.
			if(currentPanel == levelsPanel) loadSlots();
			// Lets clearHandledKey drop the injected key afterwards.
			handled = true;
		}
	}

	/**
	 * Copies the entered name into GameSettings, writes it back into the field, and saves.
	 */
	protected final void storePlayerName() {
		GameSettings.playerName = introNameField.getText();
		introNameField.setText(GameSettings.playerName);
		GameSettings.saveGame();
	}

}
