/*
 * Plays one sound at a time on top of SoundPlayer's shared fields (lastPlayTime, currentTrack,
 * currentPlayer, currentPriority) and holds at most one queued request. play refuses calls within
 * 500 ms of the last start, within 1500 ms when getPriority is 4, and for the track already
 * current. While a player exists, play records the request as pending (the latest request wins)
 * and returns false. playerUpdate starts the pending sound when the current one reports end of
 * media.
 */
import javax.microedition.media.Player;

public final class SoundPlayer2
        extends SoundPlayer {
    private String pendingName;
    private int pendingLevel;
    private boolean paused;

    public final boolean play(String soundFile, int level) {
        // abs keeps a clock that moved backwards from looking like a huge gap.
        long elapsed = Math.abs(System.currentTimeMillis() - this.lastPlayTime);
        if (elapsed < 500L) {
            return false;
        }
        if ((elapsed < 1500L) && (getPriority() == 4)) {
            return false;
        }
        if (soundFile.compareTo(this.currentTrack) == 0) {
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
            applyVolume();
            // Taken just before start, so the 500 and 1500 ms windows count from this start.
            this.lastPlayTime = System.currentTimeMillis();
            this.currentPlayer.start();
            this.currentPriority = level;
            this.paused = false;
        } catch (Exception e) {
            // not started: no end of media will come, so nothing is queued behind it
            this.currentPlayer = null;
            return false;
        }
        // Only a successful start changes the current track.
        this.currentTrack = soundFile;
        return true;
    }

    // The current sound keeps looping; a queued sound replaces it at the end of a loop
    public void playerUpdate(Player player, String event, Object data) {
        // pendingName is cleared before replaying, so if play refuses the name (throttle or same
        // track), that request is dropped.
        if (event.equals("endOfMedia") && (this.pendingName != null)) {
            String name = this.pendingName;
            this.pendingName = null;
            reset();
            play(name, this.pendingLevel);
        }
    }
}
