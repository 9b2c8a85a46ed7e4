/*
 * Plays MIDI resources through the Mobile Media API with one Player at a time. play stops any
 * current sound and creates a player from the bytes ResourceManager returns for the resource. It
 * then sets volume 50 when a VolumeControl exists, and starts playback with the given loop count.
 * Disabling sound stops and closes the player. load and the listener callback do nothing.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class MidiPlayer implements PlayerListener, SoundPlayer {
    private Player player;
    private boolean soundEnabled = true;
    /**
     * True from play until stop; stop closes the player only while it is set, and release only
     * while it is clear.
     */
    private boolean playing;

    public void load(int resource) {
    }

    public void setEnabled(boolean enabled) {
        this.soundEnabled = enabled;
        if (!this.soundEnabled) {
            this.reset();
        }
    }

    public void play(int resource, int loopCount) {
        // Resource -1 is ignored, as is every call while sound is disabled.
        if (this.soundEnabled && resource != -1) {
            this.stop();
            this.playing = true;
            this.startPlayer(resource, loopCount);
        }
    }

    public void release() {
        if (this.player != null && !this.playing) {
            this.closePlayer();
        }
    }

    public void stop() {
        if (this.player != null && this.playing) {
            this.closePlayer();
        }
        this.playing = false;
    }

    public void reset() {
        // stop clears playing first, so release then closes any player still held, and reset
        // always ends with player null.
        this.stop();
        this.release();
    }

    public void playerUpdate(Player player, String event, Object data) {
    }

    private void startPlayer(int resource, int loopCount) {
        try {
            this.player = Manager.createPlayer(
                    new ByteArrayInputStream(ResourceManager.getRawBytes(resource)),
                    "audio/midi"
            );
            this.player.addPlayerListener(this);
            this.player.prefetch();
            VolumeControl vc = (VolumeControl)this.player.getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(50);
            }
            this.player.setLoopCount(loopCount);
            this.player.start();
        }
        catch (Exception ex) {
            // player creation or playback failed
        }
    }

    /**
     * player is cleared even when close throws, so the next play starts from a fresh player.
     */
    private void closePlayer() {
        try {
            this.player.close();
        }
        catch (Exception ex) {
            // close failed
        }
        this.player = null;
    }
}
