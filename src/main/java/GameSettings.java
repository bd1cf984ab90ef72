/*
 * Keeps the game's settings, progress and account data in static fields, sets their defaults in
 * the static initializer, and stores them all as one compressed RMS record. saveGame and loadGame
 * write and read the fields in one fixed order, so the two methods must be changed together.
 * loadGame is meant to run before the fields are used; when no store exists yet it calls saveGame,
 * which writes the defaults. checkAccount and login build a compressed payload with encodeRequest,
 * send it through RemoteApiClient, parse the compressed reply with readShortString, push SceneView
 * panels for each outcome and save after a success. loadBackground fills the background image
 * path, colours, offset and scale from a descriptor resource.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * The class is declared abstract and every member is static, so callers use the class itself and
 * all of them share one copy of each setting.
 */
public abstract class GameSettings {
    public static int gameState;
    public static int screenWidth;
    public static int screenHeight;
    public static int saveSerial;
    public static boolean hintsEnabled;
    public static int difficulty;
    public static boolean musicEnabled;
    public static int coins;
    private static int bufferSize;
    /**
     * Base value that getScaledSpeed scales by speedLevel.
     */
    private static float baseSpeed;
    public static int speedLevel;
    public static boolean fullscreen;
    /**
     * Second index into trackTable; 4 is the custom slot that setTrackValue edits and saveGame
     * persists.
     */
    private static int levelIndex;
    /**
     * Indexed as [table][slot][value]: getTrackValue picks the table from getFlippedRotation and
     * the slot from levelIndex, and each slot holds five values.
     */
    private static int[][][] trackTable;
    private static String[] backgroundPaths;
    public static String backgroundImage;
    public static int backColor;
    public static int foreColor;
    public static int scrollOffset;
    public static float scaleX;
    public static float scaleY;
    private static byte languageIndex;
    private static int playerLives;
    private static int playerLevel;
    public static int rank;
    public static boolean autoPlay;
    private static int cameraIndex;
    private static String userId;
    public static boolean gameOver;
    private static boolean keepResources;
    public static boolean touchControls;
    /**
     * Multiplied by 90 to give degrees, and mapped by getFlippedRotation to the trackTable table.
     */
    private static int rotationIndex;
    private static int timerTicks;
    private static int vibrationLevel;
    private static int soundVolume;
    public static String serverUrl;
    public static String reportUrl;
    private static String loginUrl;
    private static String checkUrl;
    private static int bonusCount;
    public static String playerName;
    private static String contactInfo;
    private static int soundMode;
    private static boolean premiumOn;
    private static String sessionToken;
    private static String lastResponse;
    private static String statusText;
    public static int serverValue;
    /**
     * Written into the save record and read back by loadGame, so a value set through flagForSave
     * survives a restart.
     */
    private static boolean needsSave;
    public static int hintLevel;
    private static int soundPlayerType;
    public static boolean reviewed;
    /**
     * -1 means no salt has been chosen yet; saveGame and encodeRequest replace it on first use and
     * the chosen value is then persisted.
     */
    private static int saltValue;
    private static boolean adsEnabled;
    public static byte platformId;
    public static String languageCode;
    public static boolean firstRun;
    public static boolean promoShown;
    private static int quality;
    /**
     * Three preset rows of twelve values, each ending with the screen height.
     */
    public static int[][] presets;

    static {
        GameSettings.gameState = 0;
        GameSettings.screenWidth = 209;
        GameSettings.screenHeight = 210;
        GameSettings.saveSerial = 210;
        GameSettings.hintsEnabled = false;
        GameSettings.difficulty = 2;
        GameSettings.musicEnabled = false;
        GameSettings.coins = 0;
        GameSettings.bufferSize = 512;
        GameSettings.baseSpeed = 45.0f;
        GameSettings.speedLevel = 2;
        GameSettings.fullscreen = false;
        GameSettings.levelIndex = 3;
        // Three tables of five slots with five values each; slot 4 of every table is overwritten
        // by setTrackValue and loadGame, which keep that slot identical in all three tables.
        GameSettings.trackTable = new int[][][] { { { 51, 50, 55, 42, 35 }, { 35, 48, 49, 52, 51 }, { 5, 2, 1, 6, 35 }, { Integer.MAX_VALUE, 2, 1, 6, 35 }, { Integer.MAX_VALUE, 2, 1, 6, 35 } }, { { 49, 52, 48, 35, 51 }, { 51, 54, 42, 48, 49 }, { 1, 6, 2, 5, 35 }, { Integer.MAX_VALUE, 6, 2, 5, 35 }, { Integer.MAX_VALUE, 6, 2, 5, 35 } }, { { 42, 48, 54, 51, 49 }, { 49, 50, 35, 57, 42 }, { 2, 5, 6, 1, 35 }, { Integer.MAX_VALUE, 5, 6, 1, 35 }, { Integer.MAX_VALUE, 5, 6, 1, 35 } } };
        GameSettings.backgroundPaths = new String[] { "/back/clear.bck", "/back/rain.bck", "/back/snow.bck", "/back/desert.bck", "/back/sunset.bck" };
        GameSettings.backgroundImage = "/images/bc.png";
        GameSettings.backColor = 6450503;
        GameSettings.foreColor = 8293731;
        GameSettings.scrollOffset = 0;
        GameSettings.scaleX = 1.0f;
        GameSettings.scaleY = 1.0f;
        GameSettings.languageIndex = 0;
        GameSettings.playerLives = 2;
        GameSettings.playerLevel = 0;
        GameSettings.rank = 2;
        GameSettings.autoPlay = false;
        GameSettings.cameraIndex = 1;
        GameSettings.userId = "";
        GameSettings.gameOver = false;
        GameSettings.keepResources = true;
        GameSettings.touchControls = false;
        GameSettings.rotationIndex = 0;
        GameSettings.timerTicks = 0;
        GameSettings.vibrationLevel = 1;
        GameSettings.soundVolume = 0;
        GameSettings.serverUrl = "http://www.game-portal.example/m.php";
        GameSettings.reportUrl = "http://www.game-portal.example/o.php5";
        // Built once from serverUrl when the class initializes, so a later change to serverUrl
        // does not reach loginUrl or checkUrl.
        GameSettings.loginUrl = String.valueOf(GameSettings.serverUrl) + "?a=a";
        GameSettings.checkUrl = String.valueOf(GameSettings.serverUrl) + "?a=ca";
        GameSettings.bonusCount = 0;
        GameSettings.playerName = "";
        GameSettings.contactInfo = "";
        GameSettings.soundMode = 2;
        GameSettings.premiumOn = false;
        GameSettings.sessionToken = "";
        GameSettings.lastResponse = "";
        GameSettings.statusText = "";
        GameSettings.serverValue = 0;
        // Starts true, so the first record written on a fresh install stores true.
        GameSettings.needsSave = true;
        GameSettings.hintLevel = 2;
        GameSettings.soundPlayerType = 0;
        GameSettings.reviewed = false;
        // nextInt(Integer.MAX_VALUE) returns only 0 to Integer.MAX_VALUE - 1, so a generated salt
        // can never equal this -1 sentinel.
        GameSettings.saltValue = -1;
        GameSettings.adsEnabled = true;
        GameSettings.platformId = 1;
        GameSettings.languageCode = "EN";
        GameSettings.firstRun = false;
        GameSettings.promoShown = false;
        GameSettings.quality = 2;
        // screenHeight was set to 210 earlier in this block, so the last column holds 210;
        // changing screenHeight later does not change these rows.
        GameSettings.presets = new int[][] { { 2, 1, 0, 0, 0, 0, 3, 2, 0, 0, 0, GameSettings.screenHeight }, { 2, 1, 0, 1, 0, 1, 2, 2, 0, 0, 0, GameSettings.screenHeight }, { 2, 1, 0, 2, 0, 2, 2, 0, 0, 0, 0, GameSettings.screenHeight } };
    }

    /**
     * True only when the promo has been shown and UiResources.offsetX is greater than
     * UiResources.offsetY.
     */
    public static boolean isRatePromptDue() {
        return GameSettings.promoShown && UiResources.offsetX > UiResources.offsetY;
    }

    public static int getQuality() {
        return GameSettings.quality;
    }

    public static void setQuality(final int quality) {
        GameSettings.quality = quality;
    }

    // Switches to the custom track slot (index 4), seeding it from the current track first.
    public static void setTrackValue(final int index, final int value) {
        // The seeding runs only on the first edit: while levelIndex still names the old slot,
        // getTrackValue(i) reads the current track, and its values are copied into slot 4.
        // Example: with levelIndex 0 and rotationIndex 0 the table used is 1, so slot 4 receives
        // 49, 52, 48, 35, 51.
        if (GameSettings.levelIndex < 4) {
            for (int i = 0; i < 5; ++i) {
                GameSettings.trackTable[0][4][i] = getTrackValue(i);
                GameSettings.trackTable[1][4][i] = getTrackValue(i);
                GameSettings.trackTable[2][4][i] = getTrackValue(i);
            }
            // This must come after the copy loop, because setting it first would make
            // getTrackValue read slot 4 while that slot is still being filled.
            GameSettings.levelIndex = 4;
        }
        // The same value goes into all three tables, so the track stays the same whatever
        // getFlippedRotation returns. index must be 0 to 4, or an ArrayIndexOutOfBoundsException
        // is thrown.
        GameSettings.trackTable[0][4][index] = value;
        GameSettings.trackTable[1][4][index] = value;
        GameSettings.trackTable[2][4][index] = value;
    }

    public static boolean getNeedsSave() {
        return GameSettings.needsSave;
    }

    public static boolean getKeepResources() {
        return GameSettings.keepResources;
    }

    public static void setKeepResources(final boolean keepResources) {
        GameSettings.keepResources = keepResources;
    }

    /**
     * Sets the flag first so that the record saveGame writes carries true.
     */
    public static void flagForSave() {
        GameSettings.needsSave = true;
        saveGame();
    }

    public static int getSoundMode() {
        return GameSettings.soundMode;
    }

    public static void setSoundMode(final int soundMode) {
        GameSettings.soundMode = soundMode;
    }

    /**
     * Serializes the fields into a byte stream, compresses the bytes and stores them as record 1.
     * Every failure is absorbed, so callers get no sign that nothing was saved.
     */
    public static void saveGame() {
        RecordStore openRecordStore = null;
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        byte[] compress = null;
        try {
            // Passing true creates the store if it is missing, with AUTHMODE_PRIVATE (0) and not
            // writable by other suites.
            openRecordStore = RecordStore.openRecordStore("KORa_1.1.0", true, 0, false);
            // This write order is the record format: loadGame reads the same types in the same
            // sequence, and a field added to one method must be added at the same position in the
            // other.
            dataOutputStream.writeInt(GameSettings.playerLives);
            dataOutputStream.writeInt(GameSettings.playerLevel);
            dataOutputStream.writeInt(GameSettings.rank);
            dataOutputStream.writeInt(GameSettings.coins);
            dataOutputStream.writeInt(GameSettings.speedLevel);
            dataOutputStream.writeBoolean(GameSettings.musicEnabled);
            dataOutputStream.writeBoolean(GameSettings.hintsEnabled);
            dataOutputStream.writeInt(GameSettings.difficulty);
            dataOutputStream.writeInt(GameSettings.cameraIndex);
            dataOutputStream.writeBoolean(GameSettings.fullscreen);
            dataOutputStream.writeInt(GameSettings.levelIndex);
            dataOutputStream.writeInt(GameSettings.rotationIndex);
            dataOutputStream.writeInt(GameSettings.timerTicks);
            dataOutputStream.writeUTF(GameSettings.sessionToken);
            dataOutputStream.writeInt(GameSettings.soundVolume);
            dataOutputStream.writeInt(GameSettings.vibrationLevel);
            dataOutputStream.writeInt(GameSettings.bonusCount);
            dataOutputStream.writeUTF(GameSettings.playerName);
            dataOutputStream.writeUTF(GameSettings.contactInfo);
            dataOutputStream.writeByte(GameSettings.soundMode);
            dataOutputStream.writeBoolean(GameSettings.gameOver);
            dataOutputStream.writeBoolean(GameSettings.keepResources);
            // Constant slots: loadGame reads and discards this value and the ones written at 223
            // and 224.
            dataOutputStream.writeBoolean(true);
            dataOutputStream.writeBoolean(GameSettings.premiumOn);
            dataOutputStream.writeUTF(GameSettings.lastResponse);
            // The inverted flag is discarded on load; the value that is restored is the plain one
            // written at 229.
            dataOutputStream.writeBoolean(!GameSettings.reviewed);
            dataOutputStream.writeBoolean(true);
            dataOutputStream.writeBoolean(GameSettings.needsSave);
            dataOutputStream.writeByte(GameSettings.hintLevel);
            dataOutputStream.writeBoolean(GameSettings.touchControls);
            // rotationIndex is written a second time as a byte, and in loadGame this byte is read
            // after the int, so it overrides the earlier value.
            dataOutputStream.writeByte(GameSettings.rotationIndex);
            dataOutputStream.writeBoolean(GameSettings.reviewed);
            // Only table 0's slot 4 is stored, since setTrackValue and loadGame keep that slot the
            // same in all three tables.
            for (int i = 0; i < 5; ++i) {
                dataOutputStream.writeInt(GameSettings.trackTable[0][4][i]);
            }
            dataOutputStream.writeBoolean(GameSettings.autoPlay);
            // The salt is created on the first save or request and then persisted, so later runs
            // reuse it.
            if (GameSettings.saltValue == -1) {
                GameSettings.saltValue = KORa.rand.nextInt(Integer.MAX_VALUE);
            }
            dataOutputStream.writeInt(GameSettings.saltValue);
            dataOutputStream.writeBoolean(GameSettings.adsEnabled);
            dataOutputStream.writeByte(GameSettings.platformId);
            dataOutputStream.writeUTF(GameSettings.userId);
            dataOutputStream.writeBoolean(GameSettings.firstRun);
            dataOutputStream.writeInt(GameSettings.saveSerial);
            dataOutputStream.writeInt(GameSettings.quality);
            // The compressed bytes are ready before setRecord runs, so the
            // InvalidRecordIDException handler can add the same array.
            compress = GameHud.compress(byteArrayOutputStream.toByteArray());
            // setRecord fails with InvalidRecordIDException when the store has no record yet. That
            // exception is a subclass of RecordStoreException, so its catch must come first. In a
            // new store addRecord creates record ID 1, which later saves then overwrite.
            openRecordStore.setRecord(1, compress, 0, compress.length);
        }
        catch (InvalidRecordIDException ex) {
            // First save: the record does not exist yet
            try {
                openRecordStore.addRecord(compress, 0, compress.length);
            }
            catch (RecordStoreException ex2) {}
        }
        catch (RecordStoreException ex) {}
        catch (IOException ex) {}
        finally {
            // If openRecordStore threw, the reference is still null, and the NullPointerException
            // handler catches the call to closeRecordStore.
            try {
                openRecordStore.closeRecordStore();
                dataOutputStream.close();
            }
            catch (RecordStoreNotOpenException ex) {
                ex.printStackTrace();
            }
            catch (RecordStoreException ex) {
                ex.printStackTrace();
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
            catch (NullPointerException ex) {
                ex.printStackTrace();
            }
        }
    }

    public static int getHintLevel() {
        return GameSettings.hintLevel;
    }

    public static void setHintLevel(final int hintLevel) {
        GameSettings.hintLevel = hintLevel;
    }

    public static String getSessionToken() {
        return GameSettings.sessionToken;
    }

    public static void setSessionToken(final String sessionToken) {
        GameSettings.sessionToken = sessionToken;
    }

    /**
     * Restores the fields from record 1 in saveGame's order. If the store is missing, the
     * RecordStoreException path calls saveGame so the defaults get written.
     */
    public static void loadGame() {
        RecordStore openRecordStore = null;
        DataInputStream dataInputStream = null;
        try {
            // With createIfNecessary false, a missing store throws RecordStoreNotFoundException, a
            // RecordStoreException, which reaches the handler that saves defaults.
            openRecordStore = RecordStore.openRecordStore("KORa_1.1.0", false, 0, false);
            // Reverses the GameHud.compress step applied in saveGame.
            final byte[] decompress = GameHud.decompress(openRecordStore.getRecord(1));
            dataInputStream = new DataInputStream(new ByteArrayInputStream(decompress));
            // Fields are assigned one by one, so if the record ends early, EOFException (an
            // IOException) is absorbed and the fields read so far keep their loaded values while
            // the rest stay unchanged.
            GameSettings.playerLives = dataInputStream.readInt();
            GameSettings.playerLevel = dataInputStream.readInt();
            GameSettings.rank = dataInputStream.readInt();
            GameSettings.coins = dataInputStream.readInt();
            GameSettings.speedLevel = dataInputStream.readInt();
            GameSettings.musicEnabled = dataInputStream.readBoolean();
            GameSettings.hintsEnabled = dataInputStream.readBoolean();
            GameSettings.difficulty = dataInputStream.readInt();
            GameSettings.cameraIndex = dataInputStream.readInt();
            GameSettings.fullscreen = dataInputStream.readBoolean();
            GameSettings.levelIndex = dataInputStream.readInt();
            GameSettings.rotationIndex = dataInputStream.readInt();
            GameSettings.timerTicks = dataInputStream.readInt();
            GameSettings.sessionToken = dataInputStream.readUTF();
            GameSettings.soundVolume = dataInputStream.readInt();
            GameSettings.vibrationLevel = dataInputStream.readInt();
            GameSettings.bonusCount = dataInputStream.readInt();
            GameSettings.playerName = dataInputStream.readUTF();
            GameSettings.contactInfo = dataInputStream.readUTF();
            GameSettings.soundMode = dataInputStream.readByte();
            GameSettings.gameOver = dataInputStream.readBoolean();
            GameSettings.keepResources = dataInputStream.readBoolean();
            // Discards the constant true that saveGame writes at this position; the reads at 324
            // and 325 do the same for the next two slots.
            dataInputStream.readBoolean();
            GameSettings.premiumOn = dataInputStream.readBoolean();
            GameSettings.lastResponse = dataInputStream.readUTF();
            dataInputStream.readBoolean();
            dataInputStream.readBoolean();
            GameSettings.needsSave = dataInputStream.readBoolean();
            GameSettings.hintLevel = dataInputStream.readByte();
            GameSettings.touchControls = dataInputStream.readBoolean();
            // Overrides the int read at 310 with the byte copy that saveGame writes later in the
            // record.
            GameSettings.rotationIndex = dataInputStream.readByte();
            GameSettings.reviewed = dataInputStream.readBoolean();
            // Copies each stored value into slot 4 of all three tables, which restores the state
            // setTrackValue maintains.
            for (int i = 0; i < 5; ++i) {
                GameSettings.trackTable[0][4][i] = dataInputStream.readInt();
                GameSettings.trackTable[1][4][i] = GameSettings.trackTable[0][4][i];
                GameSettings.trackTable[2][4][i] = GameSettings.trackTable[0][4][i];
            }
            GameSettings.autoPlay = dataInputStream.readBoolean();
            GameSettings.saltValue = dataInputStream.readInt();
            GameSettings.adsEnabled = dataInputStream.readBoolean();
            GameSettings.platformId = dataInputStream.readByte();
            GameSettings.userId = dataInputStream.readUTF();
            GameSettings.firstRun = dataInputStream.readBoolean();
            GameSettings.saveSerial = dataInputStream.readInt();
            GameSettings.quality = dataInputStream.readInt();
        }
        catch (RecordStoreException ex) {
            // No saved data yet: write the defaults
            saveGame();
        }
        catch (IOException ex) {}
        finally {
            try {
                // Each close is guarded because an exception may come before the store opens or
                // before the stream exists.
                if (openRecordStore != null) {
                    openRecordStore.closeRecordStore();
                }
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
            }
            catch (RecordStoreNotOpenException ex) {
                ex.printStackTrace();
            }
            catch (RecordStoreException ex) {
                ex.printStackTrace();
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
            catch (NullPointerException ex) {
                ex.printStackTrace();
            }
        }
    }

    public static void setContactInfo(final String contactInfo) {
        GameSettings.contactInfo = contactInfo;
    }

    public static String getPlayerName() {
        return GameSettings.playerName;
    }

    public static void setLanguageIndex(final byte languageIndex) {
        GameSettings.languageIndex = languageIndex;
    }

    /**
     * Saves only when the flag actually changes, so repeated calls do not write the record again.
     */
    public static void enableAdsAndSave() {
        if (!GameSettings.adsEnabled) {
            GameSettings.adsEnabled = true;
            saveGame();
        }
    }

    public static boolean getAdsEnabled() {
        return GameSettings.adsEnabled;
    }

    public static byte getLanguageIndex() {
        return GameSettings.languageIndex;
    }

    public static void setPlayerLives(final int playerLives) {
        GameSettings.playerLives = playerLives;
    }

    public static int getPlayerLives() {
        return GameSettings.playerLives;
    }

    public static void setPlayerLevel(final int playerLevel) {
        GameSettings.playerLevel = playerLevel;
    }

    public static int getPlayerLevel() {
        return GameSettings.playerLevel;
    }

    public static void setRank(final int rank) {
        GameSettings.rank = rank;
    }

    public static int getRank() {
        return GameSettings.rank;
    }

    public static void setSpeedLevel(final int speedLevel) {
        GameSettings.speedLevel = speedLevel;
    }

    public static int getSpeedLevel() {
        return GameSettings.speedLevel;
    }

    public static void setCoins(final int coins) {
        GameSettings.coins = coins;
    }

    public static int getCoins() {
        return GameSettings.coins;
    }

    public static void setMusicEnabled(final boolean musicEnabled) {
        GameSettings.musicEnabled = musicEnabled;
    }

    public static boolean getMusicEnabled() {
        return GameSettings.musicEnabled;
    }

    public static void setHintsEnabled(final boolean hintsEnabled) {
        GameSettings.hintsEnabled = hintsEnabled;
    }

    public static boolean getHintsEnabled() {
        return GameSettings.hintsEnabled;
    }

    public static void setFullscreen(final boolean fullscreen) {
        GameSettings.fullscreen = fullscreen;
    }

    public static boolean getFullscreen() {
        return GameSettings.fullscreen;
    }

    public static void setDifficulty(final int difficulty) {
        GameSettings.difficulty = difficulty;
    }

    public static int getDifficulty() {
        return GameSettings.difficulty;
    }

    public static void setCameraIndex(final int cameraIndex) {
        GameSettings.cameraIndex = cameraIndex;
    }

    public static int getCameraIndex() {
        return GameSettings.cameraIndex;
    }

    public static void setLevelIndex(final int levelIndex) {
        GameSettings.levelIndex = levelIndex;
    }

    public static int getLevelIndex() {
        return GameSettings.levelIndex;
    }

    /**
     * Returns the stored rotation only while RaceScreen2.state is 24, and 0 otherwise.
     */
    public static int getActiveRotationIndex() {
        int rotationIndex = 0;
        if (RaceScreen2.state == 24) {
            rotationIndex = GameSettings.rotationIndex;
        }
        return rotationIndex;
    }

    public static int getRotationIndex() {
        return GameSettings.rotationIndex;
    }

    /**
     * Gives degrees under the same state check as getActiveRotationIndex, for example 90 for index
     * 1 when the state is 24 and 0 in any other state.
     */
    public static int getActiveRotationAngle() {
        int angle = 0;
        if (RaceScreen2.state == 24) {
            angle = GameSettings.rotationIndex * 90;
        }
        return angle;
    }

    public static int getRotationAngle() {
        return GameSettings.rotationIndex * 90;
    }

    /**
     * Same calculation as getRotationAngle: index 1 gives 90 and index 2 gives 180.
     */
    public static int getRotationDegrees() {
        return GameSettings.rotationIndex * 90;
    }

    public static void setRotationIndex(final int rotationIndex) {
        GameSettings.rotationIndex = rotationIndex;
    }

    /**
     * Stores the opposite index, so 0 stores 1 and 1 stores 0; any other argument leaves
     * rotationIndex as it was.
     */
    public static void setOrientation(final int rotationIndex) {
        if (rotationIndex == 0) {
            GameSettings.rotationIndex = 1;
        }
        else if (rotationIndex == 1) {
            GameSettings.rotationIndex = 0;
        }
    }

    /**
     * Maps 0 to 1 and 1 to 0, and any other index falls back to 1, so the result is only ever 0 or
     * 1.
     */
    public static int getFlippedRotation() {
        int flipped = 1;
        if (GameSettings.rotationIndex == 0) {
            flipped = 1;
        }
        else if (GameSettings.rotationIndex == 1) {
            flipped = 0;
        }
        return flipped;
    }

    /**
     * For example, rotationIndex 1 gives table 0, and with levelIndex 2 and index 0 it returns 5.
     */
    public static int getTrackValue(final int index) {
        return GameSettings.trackTable[getFlippedRotation()][GameSettings.levelIndex][index];
    }

    public static int getTimerTicks() {
        return GameSettings.timerTicks;
    }

    public static void setTimerTicks(final int timerTicks) {
        GameSettings.timerTicks = timerTicks;
    }

    public static int getSoundVolume() {
        return GameSettings.soundVolume;
    }

    public static void setSoundVolume(final int soundVolume) {
        GameSettings.soundVolume = soundVolume;
    }

    public static int getVibrationLevel() {
        return GameSettings.vibrationLevel;
    }

    public static void setVibrationLevel(final int vibrationLevel) {
        GameSettings.vibrationLevel = vibrationLevel;
    }

    /**
     * The index must be 0 to 4 to match backgroundPaths. Any exception, including a bad index, is
     * absorbed, and fields assigned before the failure keep their new values.
     */
    public static void loadBackground(final int index) {
        try {
            final InputStream open = ResourceArchive.open(GameSettings.backgroundPaths[index]);
            final StringBuffer sb = new StringBuffer();
            // The descriptor begins with a string read by StreamReader.readString, which names the
            // image under /images/.
            GameSettings.backgroundImage = sb.append("/images/").append(StreamReader.readString(open)).toString();
            final StringBuffer sb2 = new StringBuffer();
            // Drops the last three characters and appends "png", so a name ending in "a.bmp"
            // becomes "/images/a.png". A name shorter than three characters throws and ends the
            // method.
            GameSettings.backgroundImage = sb2.append(GameSettings.backgroundImage.substring(0, GameSettings.backgroundImage.length() - 3)).append("png").toString();
            // This int and the one at 579 are read only to move past them in the stream.
            StreamReader.readInt(open);
            GameSettings.backColor = StreamReader.readInt(open);
            GameSettings.foreColor = StreamReader.readInt(open);
            StreamReader.readInt(open);
            GameSettings.scrollOffset = StreamReader.readUnsignedByte(open);
            // The scales are stored in thousandths, so 1500 becomes 1.5f and 750 becomes 0.75f.
            GameSettings.scaleX = StreamReader.readInt(open) / 1000.0f;
            GameSettings.scaleY = StreamReader.readInt(open) / 1000.0f;
            open.close();
        }
        catch (Exception ex) {}
    }

    public static void setPremiumOn(final boolean premiumOn) {
        GameSettings.premiumOn = premiumOn;
    }

    public static boolean getPremiumOn() {
        return GameSettings.premiumOn;
    }

    /**
     * Payload format: the marker byte 111, the string in modified UTF-8, then the salt as an int,
     * all compressed with GameHud.compress. It returns null if writing fails.
     */
    private static byte[] encodeRequest(final String s) {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        byte[] compress = null;
        try {
            dataOutputStream.writeByte(111);
            dataOutputStream.writeUTF(s);
            // Shares the lazy salt with saveGame, so requests and the save record use the same
            // value once it is chosen.
            if (GameSettings.saltValue == -1) {
                GameSettings.saltValue = KORa.rand.nextInt(Integer.MAX_VALUE);
            }
            dataOutputStream.writeInt(GameSettings.saltValue);
            compress = GameHud.compress(byteArrayOutputStream.toByteArray());
        }
        catch (IOException ex) {}
        return compress;
    }

    /**
     * Saves at once so the new ID is persisted without waiting for another save.
     */
    public static void setUserId(final String userId) {
        GameSettings.userId = userId;
        saveGame();
    }

    /**
     * Reads a one-byte length and then that many bytes, decoded with the platform's default
     * charset.
     */
    public static String readShortString(final DataInputStream dataInputStream) throws IOException {
        final byte readByte = dataInputStream.readByte();
        // Turns the signed byte into 0 to 255, so -56 becomes (−56 + 256) % 256 = 200 and 10 stays
        // 10.
        final byte[] array = new byte[(readByte + 256) % 256];
        dataInputStream.read(array);
        return new String(array);
    }

    /**
     * Reads a four-byte length and then copies up to that many bytes in chunks of at most 1024. A
     * negative length throws IOException, and a length of 0 returns an empty string without
     * reading.
     */
    public static String readString(final DataInputStream dataInputStream) throws IOException {
        int remaining = dataInputStream.readInt();
        if (remaining < 0) {
            throw new IOException("Invalid string length: " + remaining);
        }
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Example: a length of 2500 gives a 1024-byte buffer and reads of 1024, 1024 and 452. The
        // buffer never grows past the remaining length.
        final byte[] buffer = new byte[Math.min(remaining, 1024)];
        while (remaining > 0) {
            final int read = dataInputStream.read(buffer, 0, Math.min(buffer.length, remaining));
            // End of stream stops the loop early, and the bytes already collected are returned.
            if (read < 0) {
                break;
            }
            byteArrayOutputStream.write(buffer, 0, read);
            remaining -= read;
        }
        return new String(byteArrayOutputStream.toByteArray());
    }

    /**
     * The default empty ID, and any ID of one or two characters, counts as invalid; "abc" counts
     * as valid.
     */
    public static boolean hasValidUserId() {
        return GameSettings.userId.length() > 2;
    }

    /**
     * Sends the stored userId to checkUrl. A null reply pushes panel 15 and an empty reply pushes
     * panel 16. Otherwise the decompressed reply must begin with the short string "OK", followed
     * by a response code byte.
     */
    public static boolean checkAccount() {
        final byte[] httpGet = RemoteApiClient.httpGet(GameSettings.checkUrl, false, encodeRequest(GameSettings.userId));
        // RemoteApiClient.httpGet's null and empty results are handled as separate cases here,
        // each with its own panel.
        if (httpGet == null) {
            SceneView.pushPanel(15);
            return false;
        }
        if (httpGet.length == 0) {
            SceneView.pushPanel(16);
            return false;
        }
        boolean success = false;
        try {
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(GameHud.decompress(httpGet)));
            // compareTo returns 0 only for an exact match, so any other prefix pushes panel 15 and
            // the method returns false.
            if (readShortString(dataInputStream).compareTo("OK") != 0) {
                SceneView.pushPanel(15);
            }
            else {
                // Code 22 carries an int stored in serverValue; code 25 carries an int that is
                // skipped, then a short string; any other code pushes panels 70 and 71.
                final byte responseCode = dataInputStream.readByte();
                if (responseCode == 22) {
                    GameSettings.serverValue = dataInputStream.readInt();
                    SceneView.pushPanel(18);
                }
                else if (responseCode == 25) {
                    // The int is read only so the stream reaches the short string after it.
                    dataInputStream.readInt();
                    GameSettings.lastResponse = readShortString(dataInputStream);
                    GameSettings.sessionToken = GameSettings.lastResponse;
                    success = true;
                }
                else {
                    SceneView.pushPanel(70);
                    SceneView.pushPanel(71);
                }
            }
            // Only code 25 reaches this branch, which shows the view, pushes panel 17 and saves so
            // the new token is persisted.
            if (success) {
                SceneView.setVisible(true);
                SceneView.pushPanel(17);
                saveGame();
                return true;
            }
            return false;
        }
        catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Same request and reply handling as checkAccount, but it sends the given token to loginUrl,
     * and an unknown response code pushes panel 14 alone.
     */
    public static boolean login(final String sessionToken) {
        final byte[] httpGet = RemoteApiClient.httpGet(GameSettings.loginUrl, false, encodeRequest(sessionToken));
        if (httpGet == null) {
            SceneView.pushPanel(15);
            return false;
        }
        if (httpGet.length == 0) {
            SceneView.pushPanel(16);
            return false;
        }
        boolean success = false;
        try {
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(GameHud.decompress(httpGet)));
            if (readShortString(dataInputStream).compareTo("OK") != 0) {
                SceneView.pushPanel(15);
            }
            else {
                final byte responseCode = dataInputStream.readByte();
                if (responseCode == 22) {
                    GameSettings.serverValue = dataInputStream.readInt();
                    SceneView.pushPanel(18);
                }
                else if (responseCode == 25) {
                    dataInputStream.readInt();
                    GameSettings.lastResponse = readShortString(dataInputStream);
                    GameSettings.sessionToken = GameSettings.lastResponse;
                    success = true;
                }
                else {
                    SceneView.pushPanel(14);
                }
            }
            if (success) {
                // After a success the stored token ends up as the argument passed in, while
                // lastResponse keeps the string the server sent.
                GameSettings.sessionToken = sessionToken;
                SceneView.setVisible(true);
                SceneView.pushPanel(17);
                saveGame();
                return true;
            }
            return false;
        }
        catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Speed level 1 gives 45 × 0.7 = 31.5, level 3 gives 45 × 1.3 = 58.5, and any other level
     * returns the base 45.
     */
    public static float getScaledSpeed() {
        float speed = GameSettings.baseSpeed;
        if (GameSettings.speedLevel == 1) {
            speed *= 0.7f;
        }
        if (GameSettings.speedLevel == 3) {
            speed *= 1.3f;
        }
        return speed;
    }

    public static int getSoundPlayerType() {
        return GameSettings.soundPlayerType;
    }

    public static void setSoundPlayerType(final int soundPlayerType) {
        GameSettings.soundPlayerType = soundPlayerType;
    }

    /**
     * Returns true unconditionally; no check is made here.
     */
    public static boolean isSupported() {
        return true;
    }
}
