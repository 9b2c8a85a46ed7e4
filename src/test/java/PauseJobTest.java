/*
 * Pausing a career match with the right soft key shows the main menu with Resume as its first row,
 * and resuming keeps the score. A platform pause and start also lead to that menu. Choosing row 1
 * from there starts a career match afresh, with the score back at 0.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PauseJobTest extends MidletHarness {
    @Test
    public void pauseGoesToTheMenuWhereResumeContinuesAndPlayStartsOver() {
        toMainMenu(RIGHT_SOFT);
        careerMatch(0, 0);
        MatchEngine.teamScores[0] = 2;
        key(RIGHT_SOFT);
        waitFor("the menu with Resume", 5000, () -> onScene(5));
        assertEquals("Resume", ScriptRulesTest.rows()[0]);
        chooseRow(0);
        waitFor("the match again", 5000, () -> is("screenMode", 2));
        assertEquals(2, MatchEngine.teamScores[0]);

        // pauseApp and startApp are called directly, as the platform would call them.
        midlet.pauseApp();
        midlet.startApp();
        waitFor("the menu after a platform pause", 5000, () -> onScene(5) && ScriptRulesTest.rows()[0].equals("Resume"));
        careerMatch(1, 0);
        assertEquals(0, MatchEngine.teamScores[0]);
    }
}
