package sound;

/**
 * One loaded sound effect.
 */
public final class SoundEntry {
    // SoundPool sample id; 0 = not loaded.
    public int soundId;
}
