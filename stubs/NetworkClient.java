// Stand-in for the network client of the ad/content SDK that RemoteDataLoader calls, which no registry serves.
// Plain: no network, so every fetch answers nothing and no response is accepted.

import java.util.Vector;

public final class NetworkClient {
    public static String baseUrl = "";
    public static String proxyBase = "";
    public static String[] channelIds = { "" };
    public static String[] serviceIds = { "" };
    public static boolean busy;

    public static byte[] fetch(String url, String body) {
        return null;
    }

    public static void advanceSession() {
    }

    public byte[] fetchProxy(String url, String body) {
        return null;
    }

    public boolean checkResponse(String response, boolean list, boolean strict) {
        return false;
    }

    public void storeField(boolean persist, String text, int slot) {
    }

    public void storeIcons(boolean persist, int index, boolean first, Vector images) {
    }

    public void storeRows(Vector rows, boolean persist) {
    }
}
