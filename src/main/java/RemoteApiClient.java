/*
 * Fetches data over HTTP from GameSettings.serverUrl: a list of (id, name) entries, a sub-list for
 * a chosen entry, and a settings profile that is written into GameSettings and saved. httpGet does
 * the transport, stepping MainCanvas.loadingProgress through 1 to 3 with a redraw after each step,
 * reading at most 4096 bytes, and optionally passing the buffer through GameHud.decompress. Each
 * response starts with a short string that must be "OK". The ids from the most recent list are the
 * state that fetchListEntry and applyPhoneProfile index into, so a list must be fetched first.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class RemoteApiClient {
    private String listUrl = GameSettings.serverUrl + "?a=b";
    /**
     * Built from listUrl, so it depends on field initializers running in declaration order.
     */
    private String itemUrlPrefix = this.listUrl + "&p=";
    private String profileUrl = GameSettings.serverUrl + "?a=s&s=";
    private int[] ids = null;
    private String[] names = null;

    public final String[] fetchList() {
        return fetchAndParseList(this.listUrl);
    }

    public final String[] fetchListEntry(int index) {
        // The index refers to the previous list, and this call replaces ids and names with the
        // sub-list.
        return fetchAndParseList(this.itemUrlPrefix + this.ids[index]);
    }

    private String[] fetchAndParseList(String url) {
        byte[] response;
        if (null == (response = httpGet(url, true, null))) {
            return null;
        }
        try {
            ByteArrayInputStream bs = new ByteArrayInputStream(response);
            DataInputStream dis = new DataInputStream(bs);
            // The expected layout is a status string, one count byte, then count pairs of an id
            // byte and a name string.
            String cmd = GameSettings.readShortString(dis);
            if (cmd.compareTo("OK") != 0) {
                return null;
            }
            // readByte is signed, so a count above 127 reads as negative and is rejected; a count
            // of 0 gives empty arrays.
            int count = dis.readByte();
            if (count < 0) {
                return null;
            }
            this.ids = new int[count];
            this.names = new String[count];
            for (int i = 0; i < count; i++) {
                this.ids[i] = dis.readByte();
                this.names[i] = GameSettings.readShortString(dis);
            }
        } catch (IOException e) {
            return null;
        }
        return this.names;
    }

    public final String getName(int index)
    {
        return this.names[index];
    }

    /**
     * Returns null on any exception, an empty array when nothing was read or the body contains
     * "Error", and otherwise the whole 4096-byte buffer (bytes past the data stay zero) or its
     * decompressed form.
     */
    public static byte[] httpGet(String url, boolean decompress, byte[] payload) {
        try {
            MainCanvas.loadingProgress = 1;
            MainCanvas.renderAndFlush();

            HttpConnection conn;
            (conn = (HttpConnection) Connector.open(url)).setRequestMethod("GET");
            MainCanvas.loadingProgress = 2;
            MainCanvas.renderAndFlush();
            if (payload != null) {
                OutputStream os;
                (os = conn.openOutputStream()).write(payload);
                os.close();
            }
            MainCanvas.loadingProgress = 3;
            MainCanvas.renderAndFlush();

            InputStream is = conn.openInputStream();
            byte[] buffer = new byte[4096];
            int offset = 0;
            int read;
            do {
                // Reads in chunks of at most 128 bytes. When the buffer is full, one extra byte is
                // probed, and if one is there the IOException makes the call return null.
                int len = Math.min(128, buffer.length - offset);
                if (len <= 0) {
                    if (is.read() >= 0) {
                        throw new IOException("Response exceeds buffer");
                    }
                    break;
                }
                // End of stream (-1) or a zero-length read ends the loop.
                if ((read = is.read(buffer, offset, len)) > 0) {
                    offset += read;
                }
            }while (read > 0);
            MainCanvas.loadingProgress = 0;
            if (offset <= 0) {
                return new byte[0];
            }
            // Decodes with the platform default charset just to look for the marker.
            if ((new String(buffer, 0, offset)).indexOf("Error") >= 0) {
                return new byte[0];
            }
            is.close();
            conn.close();
            byte[] result;
            if (!decompress)
            {
                result = buffer;
            }
            else
            {
                result = GameHud.decompress(buffer);
            }

            return result;
        } catch (Exception e) {
            MainCanvas.loadingProgress = 0;
            e.printStackTrace();
        }
        return null;
    }

    /**
     * After "OK", reads 18 single bytes in a fixed order that must match the server's. A short
     * response throws EOFException and returns false, but settings already applied stay changed.
     */
    public final boolean applyPhoneProfile(int index) {
        String url = this.profileUrl + this.ids[index];
        byte[] response;
        if (null == (response = httpGet(url, true, null))) {
            return false;
        }
        try {
            ByteArrayInputStream bs = new ByteArrayInputStream(response);
            DataInputStream dis = new DataInputStream(bs);
            String cmd = GameSettings.readShortString(dis);
            if (cmd.compareTo("OK") != 0) {
                return false;
            }
            GameSettings.setPlayerLives(dis.readByte());
            GameSettings.setPlayerLevel(dis.readByte());
            GameSettings.setRank(dis.readByte());
            // The stored value is 2 minus the byte, e.g. 0 gives 2 and 1 gives 1.
            GameSettings.setCoins(2 - dis.readByte());
            GameSettings.setSpeedLevel(dis.readByte());
            GameSettings.setMusicEnabled(dis.readByte() != 0);
            GameSettings.setHintsEnabled(dis.readByte() != 0);
            GameSettings.setFullscreen(dis.readByte() != 0);
            GameSettings.gameOver = dis.readByte() != 0;
            GameSettings.setDifficulty(dis.readByte());
            GameSettings.setCameraIndex(dis.readByte());
            GameSettings.setSoundMode(dis.readByte());
            // Always read so the following bytes stay aligned, but applied only when getHintLevel
            // is 1.
            int levelIdx = dis.readByte();
            if (GameSettings.getHintLevel() == 1) {
                GameSettings.setLevelIndex(levelIdx);
            }
            GameSettings.setKeepResources(dis.readByte() != 0);
            GameSettings.touchControls = dis.readByte() != 0;
            GameSettings.setSoundPlayerType(dis.readByte());
            GameSettings.setRotationIndex(dis.readByte());
            GameSettings.reviewed = dis.readByte() != 0;
            // Saves before pushing panel 32, so the shown panel reflects stored settings.
            GameSettings.saveGame();
            SceneView.pushPanel(32);
            return true;
        } catch (IOException e) {
        }
        return false;
    }
}
