/**
 * Smooths the wall-clock time between successive update calls into averageMillis; the constructor
 * starts the clock, so the first interval is measured from construction.
 */
public final class FrameTimer
{
        int            averageMillis;
        private long   lastTimeMillis;
        
        public FrameTimer()
        {
            averageMillis = 0;
            lastTimeMillis = java.lang.System.currentTimeMillis();
        }
        
        public final void update()
        {
            long currentTime = java.lang.System.currentTimeMillis();
            // Each update halves the old average plus the new interval: an average of 10 with a 30
            // ms gap gives (10 + 30) / 2 = 20.
            averageMillis = (int)( averageMillis + (currentTime - lastTimeMillis) ) / 2;
            lastTimeMillis = currentTime;
        }
}
