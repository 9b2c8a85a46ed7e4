/**
 * Plays the game's music resources: play starts a resource with a loop count, reset stops it,
 * setEnabled turns sound on or off, and load prepares a resource ahead of play.
 */
public interface SoundPlayer {
    void reset();

    void setEnabled(final boolean enabled);

    void load(final int resource);

    void play(final int resource, final int loopCount);
}
