/*
 * Entry point of the MIDlet, which publishes itself, the display, the canvas and a random source
 * through static fields for the rest of the game. The first startApp schedules StartupTask half a
 * second later. A later startApp, once m_pDisplay is set, asks the canvas to pause a running race
 * instead. die schedules ShutdownTask and ends the MIDlet, and buzz gives a short vibration when
 * the vibration level is above zero.
 */
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class KORa extends MIDlet implements CommandListener
{
    public static MainCanvas m_pCanvas = null;
    public static Display m_pDisplay = null;
    public static KORa self = null;
    public static Random rand = null;
    
    public void startApp()
    {
        self = this;
        if (m_pDisplay != null)
        {
            m_pCanvas.pauseIfRacing();
        }
        else
        {
            new Timer().schedule(new StartupTask(this), 500L);
        }
    }
    
    public void pauseApp() 
    {
    }
    
    public void destroyApp(boolean unconditional) 
    {
        m_pCanvas.stop();
        this.notifyDestroyed();
    }
    
    public void commandAction(Command key, Displayable screen) 
    {
    }
    
    /**
     * Static method to exit the game.
     */
    public static void die()
    {
        new Timer().schedule(new ShutdownTask(), 500L);
        
        // Notify J2ME that this MIDlet is destroyed
        self.notifyDestroyed();
    }
    
    /**
     * Static method to trigger vibration feedback.
     */
    public static void buzz()
    {
        if (GameSettings.getVibrationLevel() > 0)
        {
            // Vibrate for 15ms
            m_pDisplay.vibrate(15);
            
            // Sleep 30ms
            try
            {
                // The 30 ms sleep blocks the calling thread after the 15 ms vibration is started,
                // so every buzz delays its caller.
                Thread.sleep(30L);
                Thread.yield();
            }
            catch (Exception e)
            {
            }
        }
    }
}
