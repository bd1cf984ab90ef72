/**
 * Background thread that selects and plays sounds and handles vibration requests
 */
public final class SoundManager implements Runnable {

    // Thread running the sound loop
    private static Thread thread = null;

    // Singleton instance
    private static SoundManager instance = null;

    // Set while the loop is working on the sound state
    private static boolean paused = false;

    private static volatile boolean stopRequested = false;

    /**
     * This flag, along with alert, tense and intensity, is written only by the public setters and
     * read by the track selection in run and selectTrack.
     */
    private static boolean inBattle = false;

    private static boolean alert = false;

    private static boolean tense = false;

    /**
     * Used only while tense is set. Values up to 2 choose track 0; higher values choose track 1 or
     * 7.
     */
    private static float intensity = 0.0f;

    /**
     * Zero skips the whole selection block in run, including the follow-up choice. 1 gives track
     * 5, 50 gives track 0, and any other value above 2 gives track 2. The loop never resets it, so
     * it stays in effect until setTrigger is called again.
     */
    private static int trigger = 0;
    /**
     * Read and cleared by the loop on its next working pass, so a second request made before then
     * replaces the first.
     */
    private static volatile int vibrateMillis = 0;

    // Set while sound output is suspended
    private static volatile boolean suspended = false;

    // Time at which the current sound is expected to end
    private static volatile long nextSoundTime = 0;

    /**
     * Indexed by track number 0–7. Track 100 means themePath instead of an entry here.
     */
    private static final String[] soundPaths = new String[] {
            "/sounds/acc_8k.amr", "/sounds/acc2_8k.amr",
            "/sounds/dec_8k.amr", "/sounds/fade_8k.amr",
            "/sounds/slide_8k.amr", "/sounds/l0_8k.amr",
            "/sounds/l1_8k.amr", "/sounds/acc3_8k.amr"
    };

    private static String themePath = "/sounds/theme.mid";

    /**
     * Matches soundPaths index for index. playPending expects the next track 100 ms before the
     * end; for example, track 2 started at time t sets nextSoundTime to t + 2250.
     */
    private static final int[] soundLengths = new int[] { 11272, 5314, 2350, 4005, 2709, 3502, 7721, 5072 };

    // Track to start next, 100 for the theme, -1 for none
    private static int pendingTrack = -1;

    // Set while music is held
    private static volatile boolean musicHeld = false;

    /**
     * Created by initPlayer according to the player type setting 0, 1 or 2. Any other type leaves
     * it null.
     */
    private static SoundPlayer player = null;

    // Sound mode for which sounds were loaded
    private static int loadedMode = -1;

    // Time the last track was started
    private static long lastEventTime = 0;

    /**
     * Starts the loop thread at minimum priority. run does work only on the thread stored here.
     */
    public SoundManager(){
        thread = new Thread(this);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();

        stopRequested = false;
    }

    /**
     * Repeated calls return at once, so only one loop thread is ever started this way.
     */
    public static void init(){
        if(instance != null){
            return;
        }

        instance = new SoundManager();
    }

    private static void initPlayer() {
        if (player != null) {
            return;
        }

        if (GameSettings.getSoundPlayerType() == 0) {
            player = new SoundPlayer();
        }
        else if (GameSettings.getSoundPlayerType() == 1) {
            player = new AltSoundPlayer();
        }
        else if (GameSettings.getSoundPlayerType() == 2) {
            player = new SoundPlayer2();
        }

        // With volume 0, no sounds are loaded and loadedMode stays -1. The first run pass with
        // volume above 0 then sees a mismatch and calls loadSounds.
        if (GameSettings.getSoundVolume() == 0) {
            return;
        }

        loadSounds();
    }

    /**
     * Pre-loads sound resources based on the current sound mode
     */
    private static void loadSounds() {
        // Mode 0 loads tracks 0, 1, 2, 5 and 6. Mode 1 loads all eight. Mode 2 loads none but is
        // still recorded. If loading throws, loadedMode keeps its old value, so run tries again on
        // a later pass.
        try {
            // Mode 0 loads a subset of the sounds
            if (GameSettings.getSoundMode() == 0) {
                player.loadPlayer(soundPaths[0]);
                player.loadPlayer(soundPaths[1]);
                player.loadPlayer(soundPaths[2]);
                player.loadPlayer(soundPaths[5]);
                player.loadPlayer(soundPaths[6]);
            }

            // Mode 1 loads all of them
            else if (GameSettings.getSoundMode() == 1) {
                for (int i = 0; i < soundPaths.length; i++) {
                    player.loadPlayer(soundPaths[i]);
                }
            }

            // Remember which mode was loaded
            loadedMode = GameSettings.getSoundMode();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the pending track, if any
     */
    private static void playPending() {
        if (pendingTrack < 0) {
            return;
        }

        int track = pendingTrack;

        String path;

        if (track == 100) {
            path = themePath;
        }
        else {
            path = soundPaths[track];
        }

        // If play fails, pendingTrack is kept, so the next pass retries the same track.
        if (player.play(path, track)) {
            // Schedule when the track ends
            lastEventTime = System.currentTimeMillis();

            if (track == 100) {
                // Places the theme's end 10,000,000 ms ahead, so its end time is not reached in
                // normal play.
                nextSoundTime = lastEventTime + 10000000;
            }
            else {
                nextSoundTime = lastEventTime + soundLengths[track] - 100;
            }

            pendingTrack = -1;
            player.applyVolume();
        }
    }

    public final void run() {
        while (true) {
            try {
                // paused is set at the start of a working pass and cleared at its end or in the
                // catch. The 50 ms sleep is inside the else branch, so passes skipped here do not
                // sleep.
                if (Thread.currentThread() != thread || paused) {
                    // Nothing to do on this pass
                } else {
                    // Pending vibration request
                    if (vibrateMillis > 0) {
                        KORa.m_pDisplay.vibrate(vibrateMillis);
                        vibrateMillis = 0;
                    }

                    // While suspended or at volume 0, the else branch only resets the player if
                    // its volume is not already 0.
                    if (!suspended && GameSettings.getSoundVolume() > 0) {
                        if (player == null) {
                            initPlayer();
                        }

                        // Reload sounds when the sound mode changed
                        if (loadedMode != GameSettings.getSoundMode()) {
                            loadSounds();
                        }

                        paused = true;

                        // While music is held, the player is stopped on every pass and no track is
                        // chosen.
                        if (musicHeld) {
                            player.stop();
                        } else {
                            if (player.getVolume() != GameSettings.getSoundVolume()) {
                                player.applyVolume();
                            }
                        }

                        if (!musicHeld) {
                            // In mode 2 the theme is restarted whenever the current priority is
                            // not 100.
                            if (GameSettings.getSoundMode() == 2)
                            {
                                // Only the theme is played in this mode
                                if (SoundPlayer.getPriority() != 100) {
                                    pendingTrack = 100;
                                    playPending();
                                }
                            } else {
                                if (GameSettings.getSoundVolume() > 0) {
                                    boolean trackSelected = false;

                                    // Checks run in this order, and the first match wins: trigger
                                    // 1, trigger 50, trigger above 2, inBattle, alert, tense, the
                                    // fallback after tense, and finally leaving track 4 once
                                    // inBattle is false.
                                    if (trigger != 0) {
                                        if (trigger == 1) {
                                            pendingTrack = 5;
                                            trackSelected = true;
                                        }
                                        if (trigger == 50) {
                                            pendingTrack = 0;
                                            trackSelected = true;
                                        }
                                        if (!trackSelected) {
                                            if (trigger > 2) {
                                                if ((SoundPlayer.getPriority() != 2)
                                                        && (SoundPlayer.getPriority() != 5)) {
                                                    pendingTrack = 2;
                                                }
                                                trackSelected = true;
                                            }
                                        }
                                        if (!trackSelected) {
                                            if (inBattle) {
                                                pendingTrack = 4;
                                                trackSelected = true;
                                            }
                                        }
                                        if (!trackSelected) {
                                            if (alert) {
                                                if (!((SoundPlayer.getPriority() == 2) || (SoundPlayer.getPriority() == 5))) {
                                                    pendingTrack = 2;
                                                }
                                                trackSelected = true;
                                            }
                                        }
                                        if (!trackSelected) {
                                            if (tense) {
                                                // Tense with intensity ≤ 2 always chooses track 0.
                                                // Above 2, nothing changes while 0, 1, 7 or 6 is
                                                // playing. From track 4 it picks 7 or 1 at random;
                                                // otherwise it picks 1. lastEventTime is updated on
                                                // each tense pass, so the fallback below starts
                                                // counting from the last one.
                                                if (intensity <= 2) {
                                                    pendingTrack = 0;
                                                }
                                                else if ((SoundPlayer.getPriority() != 0)
                                                        && (SoundPlayer.getPriority() != 1)
                                                        && (SoundPlayer.getPriority() != 7)
                                                        && (SoundPlayer.getPriority() != 6)) {
                                                    if (SoundPlayer.getPriority() == 4) {
                                                        int idx = KORa.rand.nextInt(2);

                                                        if (idx == 0) {
                                                            pendingTrack = 7;
                                                        }
                                                        else {
                                                            pendingTrack = 1;
                                                        }
                                                    }
                                                    else {
                                                        pendingTrack = 1;
                                                    }
                                                }
                                                trackSelected = true;
                                                lastEventTime = System.currentTimeMillis();
                                            } else {
                                                // Switch away from these tracks once a second has passed since the last event
                                                if (((SoundPlayer.getPriority() == 0)
                                                        || (SoundPlayer.getPriority() == 1)
                                                        || (SoundPlayer.getPriority() == 7)
                                                        || (SoundPlayer.getPriority() == 6))
                                                        && (System.currentTimeMillis() - lastEventTime > 1000)) {
                                                    pendingTrack = 2;
                                                    trackSelected = true;
                                                }
                                            }
                                        }

                                        if ((!trackSelected) && (!inBattle)) {
                                            if (SoundPlayer.getPriority() == 4) {
                                                pendingTrack = 2;
                                                trackSelected = true;
                                            }
                                        }

                                        // Nothing selected and the current track has ended: pick the follow-up track
                                        if ((pendingTrack == -1)
                                                && (GameSettings.getSoundPlayerType() == 0)
                                                && (GameSettings.getSoundMode() < 2)
                                                && (nextSoundTime > 0)
                                                && (System.currentTimeMillis() >= nextSoundTime)) {
                                            selectTrack();
                                        }
                                    }
                                    // Starts whatever was chosen above; with nothing pending it
                                    // returns at once.
                                    playPending();
                                }
                            }
                        }

                        paused = false;
                    } else {
                        // Sound is off or suspended
                        if ((player != null) && (player.getVolume() != 0)) {
                            player.reset();
                        }
                    }

                    try {
                        Thread.sleep(50);
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
                // the pass broke off: let the next one run
                paused = false;
            }
        }
    }

    /**
     * Clears suspension only. Sound selection starts again on the next loop pass.
     */
    public static void resume() {
        suspended = false;
    }

    /**
     * Chooses the track that follows the current one
     */
    private static void selectTrack() {
        // Maps the current priority to its follow-up track. 100 stays 100. 4 gives 4 in battle and
        // 7 otherwise. 0 gives 1 when tense and 6 otherwise. 1, 7 and 6 give 6. 2 and 5 give 5.
        // Any other priority leaves pendingTrack as it was.
        if (SoundPlayer.getPriority() == 100)
        {
            pendingTrack = 100;
        }

        if (SoundPlayer.getPriority() == 4)
        {
            if (inBattle)
            {
                pendingTrack = 4;
            }
            else
            {
                pendingTrack = 7;
            }
        }

        if (SoundPlayer.getPriority() == 0)
        {
            if (tense)
            {
                pendingTrack = 1;
            }
            else
            {
                pendingTrack = 6;
            }
        }

        if (SoundPlayer.getPriority() == 1)
        {
            pendingTrack = 6;
        }

        if (SoundPlayer.getPriority() == 7)
        {
            pendingTrack = 6;
        }

        if (SoundPlayer.getPriority() == 6)
        {
            pendingTrack = 6;
        }

        if (SoundPlayer.getPriority() == 2)
        {
            pendingTrack = 5;
        }

        if (SoundPlayer.getPriority() == 5)
        {
            pendingTrack = 5;
        }
    }

    /**
     * Runs on the caller's thread rather than the loop thread. If a track gets selected, player
     * must already exist.
     */
    public static void update() {
        selectTrack();
        playPending();
    }

    /**
     * The loop stops the player on each pass until releaseMusic is called.
     */
    public static void holdMusic() {
        musicHeld = true;
    }

    /**
     * Restarts the player right away if one exists; selection resumes on the loop's next pass.
     */
    public static void releaseMusic() {
        musicHeld = false;

        if(player != null){
            player.start();
        }
    }

    /**
     * Resets the player at once. The flag keeps the loop from choosing tracks until resume is
     * called.
     */
    public static void suspend() {
        suspended = true;

        if(player != null){
            player.reset();
        }
    }

    /**
     * Only stores the duration. The vibration happens on the loop thread, which exists only after
     * init has been called.
     */
    public static void vibrate(int millis) {
        if(instance==null){
            initPlayer();
        }

        vibrateMillis = millis;
    }

    public static void setInBattle(boolean b) {
        inBattle = b;
    }

    public static void setAlert(boolean b) {
        alert = b;
    }

    public static void setTense(boolean b) {
        tense = b;
    }

    public static void setIntensity(float f) {
        intensity = f;
    }

    /**
     * The value stays until the next call. Pass 0 to stop trigger-driven selection.
     */
    public static void setTrigger(int i) {
        trigger = i;
    }
}
