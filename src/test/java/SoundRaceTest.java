import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * The race's sound thread (SoundManager) fed with the car's state as RaceScreen feeds it. MicroEmulator has no
 * player for the game's AMR sounds, so the players SoundManager's player loads are stand-ins that record starts.
 */
public class SoundRaceTest {
    static final String[] SOUNDS = { "/sounds/acc_8k.amr", "/sounds/acc2_8k.amr", "/sounds/dec_8k.amr",
            "/sounds/fade_8k.amr", "/sounds/slide_8k.amr", "/sounds/l0_8k.amr", "/sounds/l1_8k.amr",
            "/sounds/acc3_8k.amr", "/sounds/theme.mid" };
    static final Vector starts = new Vector();
    static final Vector vibrations = new Vector();

    @BeforeClass
    public static void startGameAndSoundThread() {
        Game.start();
        final Device device = DeviceFactory.getDevice();
        // Every vibrate argument is recorded, then every call is passed on to the device the game
        // already had.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class[] { Device.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                        if (m.getName().equals("vibrate")) {
                            vibrations.addElement(args[0]);
                        }
                        return m.invoke(device, args);
                    }
                }));
        SoundManager.init();
    }

    /** A new SoundManager player of the given type and sound level, holding recording players; mode 1, no car yet. */
    static SoundPlayer newPlayer(int type, int level) throws Exception {
        // Suspending and waiting 300 ms lets the sound thread stop before the player field is
        // cleared, so after resume the thread builds a new player from the settings set below.
        SoundManager.suspend();
        Game.pause(300);
        Field field = SoundManager.class.getDeclaredField("player");
        field.setAccessible(true);
        field.set(null, null);
        GameSettings.setSoundPlayerType(type);
        GameSettings.setSoundVolume(level);
        GameSettings.setSoundMode(1);
        // Resets the car to idle so the previous test's trigger, throttle, brake or slide cannot
        // pick the first sound.
        SoundManager.setTrigger(0);
        SoundManager.setTense(false);
        SoundManager.setAlert(false);
        SoundManager.setInBattle(false);
        starts.removeAllElements();
        SoundManager.resume();
        // At sound level 0 no player is ever made, so there is nothing to wait for.
        if (level == 0) {
            return null;
        }
        assertTrue("sound thread makes its player", Game.waitFor(3000, new Game.Condition() {
            public boolean holds() {
                return player() != null;
            }
        }));
        SoundPlayer player = player();
        for (int i = 0; i < SOUNDS.length; i++) {
            // The cache is filled after the thread made the player; later loads of these paths get
            // recorders.
            player.playerCache.put(SOUNDS[i], recorder(SOUNDS[i]));
        }
        return player;
    }

    static SoundPlayer player() {
        return (SoundPlayer) Game.field(SoundManager.class, "player");
    }

    static Player recorder(final String name) {
        return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] { Player.class },
                new InvocationHandler() {
                    int state = Player.PREFETCHED;

                    // Only int (getState) and long results get real values here; a null returned
                    // for any other primitive result type would throw NullPointerException at the
                    // caller.
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        if (m.getName().equals("start")) {
                            state = Player.STARTED;
                            starts.addElement(name);
                        } else if (m.getName().equals("stop") || m.getName().equals("deallocate")) {
                            state = Player.PREFETCHED;
                        } else if (m.getName().equals("getState")) {
                            return Integer.valueOf(state);
                        } else if (m.getReturnType() == long.class) {
                            return Long.valueOf(0);
                        }
                        return null;
                    }
                });
    }

    /** A recording player whose given method throws, the first time only or every time. */
    static Player failing(String name, final String method, final boolean once) {
        final Player player = recorder(name);
        return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] { Player.class },
                new InvocationHandler() {
                    boolean thrown;

                    public Object invoke(Object proxy, Method m, Object[] args) throws Exception {
                        // With once false this throws on every call. With once true, thrown stays
                        // set after the first throw and later calls pass through.
                        if (m.getName().equals(method) && !(once && thrown)) {
                            thrown = true;
                            throw new IllegalStateException(method);
                        }
                        // Every call that does not throw goes to a recorder, so a start that
                        // succeeds is still recorded.
                        return m.invoke(player, args);
                    }
                });
    }

    /**
     * getPriority is the track now playing, -1 for none. The sound thread changes tracks on its
     * own loop, hence the wait of up to 4 s.
     */
    static void expect(final int track) {
        assertTrue("plays track " + track + ", playing " + SoundPlayer.getPriority(),
                Game.waitFor(4000, new Game.Condition() {
                    public boolean holds() {
                        return SoundPlayer.getPriority() == track;
                    }
                }));
    }

    @Test
    public void engineSoundsFollowTheCarAndTheThemeReplacesThemInMode2() throws Exception {
        newPlayer(0, 1);
        SoundManager.setTrigger(1); // countdown
        expect(5);
        SoundManager.setTrigger(2);
        SoundManager.setTense(true); // throttle at speed
        SoundManager.setIntensity(50);
        expect(1);
        SoundManager.setTense(false);
        SoundManager.setAlert(true); // brake
        expect(2);
        SoundManager.setAlert(false);
        SoundManager.setInBattle(true); // slide
        expect(4);
        GameSettings.setSoundMode(2);
        // Mode 2 replaces the engine sounds with the theme, which reports as track 100.
        expect(100);
        assertEquals("/sounds/theme.mid", starts.lastElement());
    }

    @Test
    public void queuedSoundOfPlayerType2StartsWhenTheCurrentOneEnds() throws Exception {
        SoundPlayer player = newPlayer(2, 1);
        SoundManager.setTrigger(1);
        expect(5);
        SoundManager.setTrigger(2);
        SoundManager.setTense(true);
        SoundManager.setIntensity(50);
        Game.pause(1000);
        assertEquals("the current sound plays on", 5, SoundPlayer.getPriority());
        // With player type 2 the new sound queues behind the current one. Recorders never reach
        // their end, so the test sends endOfMedia itself to let the queued track 1 start.
        player.playerUpdate(null, "endOfMedia", null);
        expect(1);
    }

    @Test
    public void soundsStillPlayAfterAPlayerThrows() throws Exception {
        // the theme's player throws once as the pause menu holds the music
        SoundPlayer player = newPlayer(0, 1);
        // Replaces the theme's recorder in the cache so this failing player is the one loaded.
        player.playerCache.put(SOUNDS[8], failing(SOUNDS[8], "deallocate", true));
        GameSettings.setSoundMode(2);
        expect(100);
        SoundManager.holdMusic();
        Game.pause(300);
        SoundManager.releaseMusic();
        GameSettings.setSoundMode(1);
        SoundManager.setTrigger(1);
        expect(5);

        // player type 2: the idle sound cannot start; the next sound asked for starts all the same
        player = newPlayer(2, 1);
        player.playerCache.put(SOUNDS[5], failing(SOUNDS[5], "start", false));
        SoundManager.setTrigger(1);
        Game.pause(1000);
        SoundManager.setTrigger(2);
        SoundManager.setTense(true);
        SoundManager.setIntensity(50);
        expect(1);
    }

    @Test
    public void soundOffPlaysNothing() throws Exception {
        newPlayer(0, 0);
        SoundManager.setTrigger(1);
        Game.pause(1000);
        assertNull("no player with sound off", player());
        newPlayer(0, 1);
        GameSettings.setSoundMode(2);
        expect(100);
        // Sound is switched off while the theme plays. After 300 ms for the thread to react, the
        // count of starts must stay the same for the next 1.5 s.
        GameSettings.setSoundVolume(0);
        SoundManager.setTrigger(2);
        SoundManager.setTense(true);
        Game.pause(300);
        int started = starts.size();
        Game.pause(1500);
        assertEquals("nothing plays after sound is switched off", -1, SoundPlayer.getPriority());
        assertEquals(started, starts.size());
    }

    @Test
    public void collisionVibratesForTheSettingsLength() {
        vibrations.removeAllElements();
        // 100 must reach the device unchanged; a length of 0 must make no vibrate call at all.
        SoundManager.vibrate(50 * 2);
        assertTrue(Game.waitFor(2000, new Game.Condition() {
            public boolean holds() {
                return vibrations.size() == 1;
            }
        }));
        assertEquals(Integer.valueOf(100), vibrations.elementAt(0));
        SoundManager.vibrate(50 * 0);
        Game.pause(500);
        assertEquals("vibration off", 1, vibrations.size());
    }
}
