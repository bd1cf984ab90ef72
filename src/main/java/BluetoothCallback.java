/*
 * Receives a Bluetooth link's status codes, writes to and reads from its streams, and hears of its
 * failure.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface BluetoothCallback {
    public void notifyStatus(int status);

    public void handleOutput(OutputStream out) throws IOException;

    public void handleInput(InputStream in) throws IOException;

    public void onFailure();
}
