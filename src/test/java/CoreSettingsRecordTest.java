import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class CoreSettingsRecordTest {
    /** Every value GameSettings.saveGame writes to RMS "KORa_1.1.0" comes back in its own place from loadGame. */
    @Test
    public void theSettingsRecordReadsBackWhatWasWritten() throws Exception {
        Emu.init();
        // No game is started in this test, so the random source is set by hand before the settings
        // are saved.
        KORa.rand = new Random();
        set(11, true, "Ann");
        GameSettings.saveGame();
        assertEquals("one record", 1, RecordStore.openRecordStore("KORa_1.1.0", false).getNumRecords());
        set(0, false, "");
        GameSettings.loadGame();

        assertEquals(11, GameSettings.getPlayerLives());
        assertEquals(12, GameSettings.getPlayerLevel());
        assertEquals(13, GameSettings.getRank());
        assertEquals(14, GameSettings.getCoins());
        assertEquals(15, GameSettings.getSpeedLevel());
        assertEquals(16, GameSettings.getDifficulty());
        assertEquals(17, GameSettings.getCameraIndex());
        assertEquals(18, GameSettings.getTimerTicks());
        assertEquals(19, GameSettings.getSoundVolume());
        assertEquals(20, GameSettings.getVibrationLevel());
        assertEquals(21, GameSettings.getSoundMode());
        assertEquals(22, GameSettings.getHintLevel());
        assertEquals(23, GameSettings.platformId);
        assertEquals(24, GameSettings.saveSerial);
        assertEquals(25, GameSettings.getQuality());
        assertEquals(1, GameSettings.getRotationIndex());
        assertEquals(4, GameSettings.getLevelIndex());
        for (int i = 0; i < 5; i++) {
            assertEquals("key " + i, 30 + i, GameSettings.getTrackValue(i));
        }
        // keepResources is saved as the inverse of the flag, so it is the one boolean checked
        // negated.
        assertTrue(GameSettings.getMusicEnabled() && GameSettings.getHintsEnabled() && GameSettings.getFullscreen()
                && GameSettings.gameOver && !GameSettings.getKeepResources() && GameSettings.getPremiumOn()
                && GameSettings.reviewed && GameSettings.touchControls && GameSettings.autoPlay && GameSettings.firstRun);
        assertEquals("Ann", GameSettings.getPlayerName());
        assertEquals("Ann-token", GameSettings.getSessionToken());
    }

    /** Sets every saved value: from base on for the numbers, the flag for the booleans, the name for the strings. */
    private static void set(int base, boolean flag, String name) {
        GameSettings.setPlayerLives(base);
        GameSettings.setPlayerLevel(base + 1);
        GameSettings.setRank(base + 2);
        GameSettings.setCoins(base + 3);
        GameSettings.setSpeedLevel(base + 4);
        GameSettings.setDifficulty(base + 5);
        GameSettings.setCameraIndex(base + 6);
        GameSettings.setTimerTicks(base + 7);
        GameSettings.setSoundVolume(base + 8);
        GameSettings.setVibrationLevel(base + 9);
        GameSettings.setSoundMode(base + 10);
        GameSettings.setHintLevel(base + 11);
        // platformId is a byte; base + 12 gives 23 here.
        GameSettings.platformId = (byte) (base + 12);
        GameSettings.saveSerial = base + 13;
        GameSettings.setQuality(base + 14);
        GameSettings.setRotationIndex(flag ? 1 : 0);
        // The track values are set while the level index is 3.
        GameSettings.setLevelIndex(3);
        for (int i = 0; i < 5; i++) {
            GameSettings.setTrackValue(i, flag ? 30 + i : 0);
        }
        // Set after the track values, so the index read back is this one, not the 3 used above.
        GameSettings.setLevelIndex(flag ? 4 : 0);
        GameSettings.setMusicEnabled(flag);
        GameSettings.setHintsEnabled(flag);
        GameSettings.setFullscreen(flag);
        GameSettings.gameOver = flag;
        GameSettings.setKeepResources(!flag);
        GameSettings.setPremiumOn(flag);
        GameSettings.reviewed = flag;
        GameSettings.touchControls = flag;
        GameSettings.autoPlay = flag;
        GameSettings.firstRun = flag;
        GameSettings.playerName = name;
        // Empty when cleared, so a loaded "Ann-token" can only come from the record.
        GameSettings.setSessionToken(flag ? name + "-token" : "");
    }
}
