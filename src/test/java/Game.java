import java.lang.reflect.Field;

/**
 * Runs the game in the test JVM as a phone runs it, behind the licence check (TryKORa), and drives it with keys.
 * The game thread runs in real time; tests wait for what they expect.
 */
final class Game {
    interface Condition {
        boolean holds();
    }

    private Game() {
    }

    /** Starts the MIDlet behind the licence check and returns its canvas. */
    static MainCanvas start() {
        Emu.init();
        // TryKORa, not KORa, so the game starts past the licence check.
        new TryKORa().startApp();
        return KORa.m_pCanvas;
    }

    /** Presses and releases a key, as the phone's keypad does. */
    static void press(int keyCode) {
        KORa.m_pCanvas.keyPressed(keyCode);
        pause(150);
        KORa.m_pCanvas.keyReleased(keyCode);
        pause(150);
    }

    /** Waits until the condition holds; false when it did not within the time. */
    static boolean waitFor(long millis, Condition condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            // Checked after the condition, so a condition that holds at the deadline still passes.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Polls every 20 ms.
            pause(20);
        }
        return true;
    }

    /** A field of the game's object (or of a class, for a static one), read as the game holds it. */
    static Object field(Object owner, String name) {
        // Walks up the superclasses, since getDeclaredField sees only fields a class declares
        // itself.
        for (Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                // A null receiver reads the static field when the owner is a Class.
                return f.get(owner instanceof Class ? null : owner);
            } catch (NoSuchFieldException e) {
                continue;
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        throw new RuntimeException("no field " + name);
    }

    /** The screen that the canvas updates and sends the keys to. */
    static Object active() {
        return field(KORa.m_pCanvas, "activeScreen");
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of being swallowed.
            throw new RuntimeException(e);
        }
    }
}
