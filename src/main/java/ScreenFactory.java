/**
 * The single place choosing the concrete canvas, sound player and high-score screen classes.
 */
public final class ScreenFactory {
    public static GameCanvas createCanvas() {
        return new MenuCanvas();
    }

    public static SoundPlayer createSoundPlayer() {
        return new MidiPlayer();
    }

    public static ScriptView createHighScores() {
        return new HighScoreScreen();
    }
}
