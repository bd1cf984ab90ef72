import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import org.junit.Test;

/**
 * The car-state record that crosses the Bluetooth link: what LoadingScreen writes for its own car, the other
 * player's KeyframePlayer reads back to the same motion once it has played the record's frame (0.25 s).
 */
public class BluetoothCarStateTest {
    private static final float DT = 0.05F;
    private static final int RIGHT = -4;

    @Test
    public void theOtherPlayersCarTakesTheRecordedMotion() throws Exception {
        Emu.init();
        GameServices.init();
        RaceScreen2.selectedLevel = "Ring";
        RaceScreen2.lapsRead = 1;
        RaceScreen2.selectedCarIndex = 0;
        // no Bluetooth stack in this JVM: the joiner's link finds nobody, then the screen takes its own messages
        final LoadingScreen race = new LoadingScreen(new MainCanvas(), false);
        // The race is loaded below only after the search has ended in text 112, within 20 s.
        assertTrue(Game.waitFor(20000, new Game.Condition() {
            public boolean holds() {
                return race.getStatusTextId() == 112;
            }
        }));
        RaceDriver.loadRace(race);
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        // What the screen writes is read straight back by the same screen, as the other side of
        // the link.
        race.handleOutput(message);
        race.handleInput(new ByteArrayInputStream(message.toByteArray()));
        // State 24 is the running race, the state CampaignPlay.win waits for.
        RaceScreen2.state = 24;
        // 62 ticks of DT are 3.1 s of game time.
        for (int i = 0; i < 62; i++) { // the countdown
            race.update(DT);
        }
        race.onCommand(RIGHT);
        // The steering is held for 6 ticks, 0.3 s, before the motion is read.
        for (int i = 0; i < 6; i++) {
            race.update(DT);
        }
        // the record written in the next tick is the motion as it is now
        PlayerMotion sent = race.carSet.getCar(0).getMotion();
        float[] expected = { sent.getPositionX(), sent.getPositionY(), sent.getPositionZ(), sent.getDirection().getX(),
                sent.getDirection().getY(), sent.getDirection().getZ(), sent.getSpeed(), sent.getPitch(),
                sent.getAngle(), sent.getSmoothPitch(), sent.getSteering(), sent.getVelocity().getX(),
                sent.getVelocity().getY() };
        race.update(DT);
        message.reset();
        race.handleOutput(message);
        byte[] bytes = message.toByteArray();

        // the message ends with the 60-byte record, which LoadingScreen hands to the KeyframePlayer
        KeyframePlayer other = (KeyframePlayer) race.carSet.getCar(1);
        other.loadState(new DataInputStream(new ByteArrayInputStream(bytes, bytes.length - 60, 60)));
        // Five steps of 0.05 s make the record's 0.25 s frame, after which the motion must match.
        for (int i = 0; i < 5; i++) {
            other.simulateStep(DT);
            other.integrate(DT);
        }
        PlayerMotion got = other.getMotion();
        float[] actual = { got.getPositionX(), got.getPositionY(), got.getPositionZ(), got.getDirection().getX(),
                got.getDirection().getY(), got.getDirection().getZ(), got.getSpeed(), got.getPitch(),
                got.getAngle(), got.getSmoothPitch(), got.getSteering(), got.getVelocity().getX(),
                got.getVelocity().getY() };
        // The labels follow the record's order, so getSmoothPitch is checked as height and
        // getSteering as weight.
        String[] names = { "x", "y", "z", "dx", "dy", "dz", "speed", "pitch", "angle", "height", "weight", "vx", "vy" };
        for (int i = 0; i < names.length; i++) {
            // A tolerance of 0.001 absorbs float rounding between the two simulations.
            assertEquals(names[i], expected[i], actual[i], 0.001F);
        }
    }
}
