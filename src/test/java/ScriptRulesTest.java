/*
 * Drives the main menu and reads its rows back from MessageBox's static item lines, so each check
 * sees what the scene parser produced. The first test changes two flags, reloads the menu through
 * a link, then steps an option row past both ends. The second test enters a screen with one
 * command.
 */
import javax.microedition.lcdui.Command;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/** ScriptEngine's scene parsing (rows hidden by flags), its list actions and its soft keys. */
public class ScriptRulesTest extends MidletHarness {
    @Test
    public void conditionalRowsFollowTheirFlagsAndOptionsWrapBothWays() {
        toMainMenu(RIGHT_SOFT);
        assertArrayEquals(new String[] {"Play", "High scores", "Sound [Off]", "Help", "About", "Reset progress",
                "More games", "Exit"}, rows());
        GameState.setFlag(8, 0);
        GameState.setFlag(6, 1);
        // Selecting link 1 makes the menu scene be read again, so the flags set above decide which
        // rows show; the wait polls until scene 5 is back with Resume first.
        midlet.menuScreen.selectLink(1);
        waitFor("the menu to be read again", 2000, () -> onScene(5) && rows()[0].equals("Resume"));
        assertArrayEquals(new String[] {"Resume", "Play", "High scores", "Sound [Off]", "Help", "About",
                "Reset progress", "Exit"}, rows());

        // Row 3 is the sound option, and variable 3 holds its value: 0 shows as On.
        moveTo(3);
        key(LEFT);
        waitFor("sound on", 3000, () -> GameState.getVariable(3) == 0 && rows()[3].equals("Sound [On]"));
        key(LEFT);
        // A step left from value 0 must wrap round to 1, and the step right below must wrap from 1
        // back to 0.
        waitFor("a step back from the first option to wrap", 3000, () -> GameState.getVariable(3) == 1);
        key(RIGHT);
        waitFor("a step on from the last option to wrap", 3000, () -> GameState.getVariable(3) == 0);
        assertEquals("Sound [On]", rows()[3]);
    }

    @Test
    public void aTextScreenBindsItsCommandsWhileItsTextIsEmpty() {
        Command back = new Command("Back", Command.BACK, 1);
        // The single command passed in is expected to land in the canvas's right command slot.
        midlet.menuScreen.enterScreen(3, 0, new Command[] {back});
        assertSame(back, field(canvas, "rightCommand"));
    }

    /**
     * Takes only the first line of each of the itemCount rows, so a row wrapped over several lines
     * is reported by its first line.
     */
    static String[] rows() {
        String[][] lines = (String[][]) field(MessageBox.class, "itemLines");
        int count = (Integer) field(MessageBox.class, "itemCount");
        String[] rows = new String[count];
        for (int i = 0; i < count; ++i) {
            rows[i] = lines[i][0];
        }
        return rows;
    }
}
