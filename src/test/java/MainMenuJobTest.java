/*
 * Goes through main menu rows 2, 3, 4 and 7. Row 2 turns sound off with RIGHT and back on with
 * FIRE, and game variable 3 follows. Help is several pages that DOWN scrolls. About and help each
 * return to scene 5 on FIRE. The quit dialog opens and closes on the right soft key, opens again
 * from row 7, and the left soft key ends the MIDlet.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class MainMenuJobTest extends MidletHarness {
    @Test
    public void soundHelpAboutAndExit() {
        toMainMenu(LEFT_SOFT);
        moveTo(2);
        key(RIGHT);
        // A null player field means no music resource is playing.
        waitFor("the music to stop", 2000, () -> field(midlet.soundPlayer, "player") == null);
        assertEquals(1, GameState.getVariable(3));
        key(FIRE);
        waitFor("the music to start", 2000, () -> field(midlet.soundPlayer, "player") != null);
        assertEquals(0, GameState.getVariable(3));

        chooseRow(3);
        waitFor("the help text", 2000, () -> onScene(4));
        assertTrue(((String[][]) field(MessageBox.class, "pages")).length > 1);
        key(DOWN);
        assertEquals(1, field(MessageBox.class, "scrollIndex"));
        key(FIRE);
        waitFor("the menu after help", 2000, () -> onScene(5));
        chooseRow(4);
        waitFor("the about text", 2000, () -> onScene(7));
        key(FIRE);
        waitFor("the menu after about", 2000, () -> onScene(5));

        key(RIGHT_SOFT);
        assertTrue(MenuCanvas.quitDialog);
        key(RIGHT_SOFT);
        assertFalse(MenuCanvas.quitDialog);
        chooseRow(7);
        assertTrue(MenuCanvas.quitDialog);
        // This is a bare key press rather than key(), which would go on to wait for two more
        // frames.
        canvas.keyPressed(LEFT_SOFT);
        waitFor("the MIDlet to end", 3000, () -> destroyed);
        assertNotNull(midlet);
    }
}
