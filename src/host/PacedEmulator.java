import org.microemu.app.Main;
import org.microemu.device.ui.EventDispatcher;

/**
 * The host's start for the emulator window: MicroEmulator's Swing window with its frame rate capped
 * at a phone's 25 fps, as the tests run it. Not part of the MIDlet suite; run it with the JDK's
 * source launcher and the emulator's jars on the class path, with Main's arguments.
 */
public class PacedEmulator {
    public static void main(String[] args) {
        EventDispatcher.maxFps = 25;
        Main.main(args);
    }
}
