import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import javax.bluetooth.LocalDevice;

import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;

/**
 * The Bluetooth race (title menu 106): a host and a joiner, two LoadingScreens in this JVM, each link on its own
 * device of BlueCove's in-process emulated stack (shared/notes/hosts.md section 1). The joiner finds the host, both
 * agree the race, and each sees the other's car where the other drives it: the host's car runs into the first
 * corner, the joiner's car reverses.
 */
public class BluetoothRaceTest {
    private static final int BRAKE = -2;

    /** BlueCove's emulated stack, its device service in this JVM, with a short inquiry. */
    static void useEmulatedStack() throws Exception {
        // A temporary properties file: an inquiry of 1 s with no random delay keeps each search
        // short and its length fixed.
        File config = File.createTempFile("bluecove", ".properties");
        config.deleteOnExit();
        FileWriter out = new FileWriter(config);
        out.write("deviceInquiryDuration=1\ndeviceInquiryRandomDelay=false\n");
        out.close();
        // These properties must be set before BlueCove starts a stack, so callers run this before
        // anything else.
        System.setProperty("bluecove.emulator.properties", config.getPath());
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryPort", "0");
    }

    /** A new device of the emulated stack, used from now on by the threads that have none of their own (the link's). */
    private static void useNewDevice() throws Exception {
        // A one-element array lets the thread hand its stack id back.
        final Object[] id = new Object[1];
        Thread thread = new Thread() {
            public void run() {
                try {
                    // The stack is created in a fresh thread, and its id then becomes the default
                    // for every thread without a stack of its own.
                    BlueCoveImpl.useThreadLocalBluetoothStack();
                    LocalDevice.getLocalDevice();
                    id[0] = BlueCoveImpl.getThreadBluetoothStackID();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        thread.start();
        thread.join();
        // If run threw, id[0] is still null at this point.
        BlueCoveImpl.setDefaultThreadBluetoothStackID(id[0]);
    }

    private static void waitForBar(final LoadingScreen screen, final int textId) {
        Game.waitFor(20000, new Game.Condition() {
            public boolean holds() {
                return screen.getStatusTextId() == textId;
            }
        });
        // The result of waitFor is ignored; this assert reports the text the bar ended on.
        assertEquals("bar text", textId, screen.getStatusTextId());
    }

    private static float distance(Vehicle a, Vehicle b) {
        float dx = a.getMotion().getPositionX() - b.getMotion().getPositionX();
        float dy = a.getMotion().getPositionY() - b.getMotion().getPositionY();
        // The distance is measured in the x-y plane only; z is left out.
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    @Test
    public void theJoinerFindsTheHostAndEachSeesTheOtherCarMove() throws Exception {
        useEmulatedStack();
        Emu.init();
        GameServices.init();
        MainCanvas canvas = new MainCanvas();
        // what the host's menu chose (GameScreen, host game)
        RaceScreen2.selectedLevel = "Ring";
        RaceScreen2.lapsRead = 3;
        RaceScreen2.environment = 2;
        RaceScreen2.selectedCarIndex = 0;

        GameSettings.playerName = "ANN";
        // The link threads take the default device of the moment, so each LoadingScreen is made
        // right after its own useNewDevice.
        useNewDevice();
        LoadingScreen host = new LoadingScreen(canvas, true);
        waitForBar(host, 109); // waiting for player
        // the host's link publishes its service as it starts accepting, just after 109, on the default device of
        // that moment: let it, before the joiner's device becomes the default
        Game.pause(1000);
        // Each side receives the name that was set before the other side was made: the host sees
        // BOB, the joiner ANN.
        GameSettings.playerName = "BOB";
        useNewDevice();
        LoadingScreen join = new LoadingScreen(canvas, false);
        // both agreed: the bar turns from the link's status to "Loading..." (55)
        waitForBar(join, 55);
        waitForBar(host, 55);
        assertEquals("BOB", host.playerNames[1]);
        assertEquals("ANN", join.playerNames[1]);
        // the joiner took the host's race as sent (both screens share these statics in this JVM)
        assertEquals("Ring", RaceScreen2.selectedLevel);
        assertEquals(3, RaceScreen2.lapsRead);
        assertEquals(2, RaceScreen2.environment);

        // Both races load only after both bars have shown 55.
        RaceDriver.loadRace(host);
        RaceDriver.loadRace(join);
        RaceScreen2.state = 24;
        // Both screens advance in step: 62 ticks of 0.05 s are 3.1 s.
        for (int i = 0; i < 62; i++) { // the countdown
            host.update(0.05F);
            join.update(0.05F);
        }
        join.onCommand(BRAKE);
        for (int i = 0; i < 140; i++) {
            host.update(0.05F);
            join.update(0.05F);
            // Real 50 ms pauses give the link threads time to carry the records; 140 ticks are 7 s
            // of race.
            Game.pause(50);
        }
        Vehicle hostCar = host.carSet.getCar(0);
        Vehicle joinCar = join.carSet.getCar(0);
        // The host's car must be past x 35, and the joiner's car, reversing, below x 15.
        assertTrue("the host drove on: " + hostCar.getMotion().getPositionX(), hostCar.getMotion().getPositionX() > 35.0F);
        assertTrue("the joiner reversed: " + joinCar.getMotion().getPositionX(), joinCar.getMotion().getPositionX() < 15.0F);
        // Each screen's slot 1 must sit within 1 unit of the other screen's own car in slot 0.
        assertTrue("the host sees the joiner's car", distance(host.carSet.getCar(1), joinCar) < 1.0F);
        assertTrue("the joiner sees the host's car", distance(join.carSet.getCar(1), hostCar) < 1.0F);
        host.onRaceEnd();
        join.onRaceEnd();
    }
}
