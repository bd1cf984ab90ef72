// Stand-in for the controller of the ad/content SDK that RemoteDataLoader calls, which no registry serves.
// Plain: it holds the SDK's settings and builds request URLs, and reaches no network.

public final class GameController {
    public static int mode;
    public static int transport;
    public static int loadAttempts;
    public static boolean preferOnline;
    public static boolean cacheValid;
    public static boolean showErrors;
    public static boolean extended;
    public static boolean dataReady;
    public static String channelName = "";
    public static String widthParam = "";
    public static String heightParam = "";
    public static String clientInfo = "";
    public static String infoPath = "";
    public static String iconPath = "";
    public static NetworkClient networkClient = new NetworkClient();
    public static int state;

    private GameController() {
    }

    public static void prepareNetwork() {
    }

    /** base, then "?k=v&k=v" from the pairs in kv. */
    public static String buildUrl(String base, String[] kv, boolean encode) {
        StringBuffer url = new StringBuffer(base);
        for (int i = 0; i + 1 < kv.length; i += 2) {
            url.append(i == 0 ? '?' : '&').append(kv[i]).append('=').append(kv[i + 1]);
        }
        return url.toString();
    }

    public static void setState(int newState) {
        state = newState;
    }
}
