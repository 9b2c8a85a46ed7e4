/*
 * Checks startup: the intro has already run, then the harness reaches the main menu with the left
 * soft key, which leaves variable 3 at 0 and the sound player enabled.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartJobTest extends MidletHarness {
    @Test
    public void logosThenSoundQuestionThenTitleThenMainMenu() {
        assertTrue(GameMidlet.introShown);
        toMainMenu(LEFT_SOFT);
        assertEquals(0, GameState.getVariable(3));
        assertEquals(Boolean.TRUE, field(midlet.soundPlayer, "soundEnabled"));
        System.out.println("player=" + field(midlet.soundPlayer, "player") + " playing=" + field(midlet.soundPlayer, "playing"));
    }
}
