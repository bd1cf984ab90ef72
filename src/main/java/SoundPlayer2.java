public final class SoundPlayer2
        extends SoundPlayerBase {
    public final boolean play(String soundFile, int level) {
        long elapsed = Math.abs(System.currentTimeMillis() - this.lastPlayTime);
        if (elapsed < 500L) {
            return false;
        }
        if ((elapsed < 1500L) && (getState() == 4)) {
            return false;
        }
        if (soundFile.compareTo(this.lastName) == 0) {
            return false;
        }
        if (this.currentPlayer != null) {
            this.pendingName = soundFile;
            this.pendingLevel = level;
            return false;
        }
        this.currentPlayer = loadPlayer(soundFile);
        if (this.currentPlayer == null) {
            return false;
        }
        try {
            this.currentPlayer.realize();
            this.currentPlayer.prefetch();
            this.currentPlayer.setMediaTime(0L);
            reset();
            this.lastPlayTime = System.currentTimeMillis();
            this.currentPlayer.start();
            this.currentLevel = level;
            this.paused = false;
        } catch (Exception e) {
        }
        this.lastName = soundFile;
        return true;
    }
}
