/*
 * Timer task that shuts down GameCanvas2, then calls notifyDestroyed, ignoring any Throwable.
 */
import java.util.TimerTask;

final class ShutdownTask extends TimerTask {
    public final void run() {
        try {
            GameCanvas2.shutdown();
            KORa.self.notifyDestroyed();
        } catch (Throwable e) {
        }
    }
}
