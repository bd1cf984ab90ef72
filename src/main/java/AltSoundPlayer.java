/**
 * Sound player type 1, chosen when the phone profile names it; it plays as SoundPlayer does.
 */
public final class AltSoundPlayer extends SoundPlayer {
}
