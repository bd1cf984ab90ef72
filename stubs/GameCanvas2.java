// Stand-in for the facade of the licence SDK, which no registry serves.
// Its licence check always refuses, so the MIDlet closes at start; nothing here can pass it.

import javax.microedition.midlet.MIDlet;

public final class GameCanvas2 {
    private GameCanvas2() {
    }

    /** Checks the licence of the MIDlet: 0 would mean granted; this stand-in always refuses. */
    public static byte checkLicense(MIDlet midlet) {
        return 1;
    }

    public static void shutdown() {
    }

    /** The SDK's own canvas; the stand-in has none. */
    public static Object getCanvas() {
        return null;
    }

    public static void updateCanvas() {
    }
}
