/*
 * Submits two scores straight to the high-score screen, opens it from main menu row 1, and checks
 * the table text best first, with 0 in the ranks not yet filled. BACK then returns to the main
 * menu.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class HighScoresJobTest extends MidletHarness {
    @Test
    public void theTableListsTheStoredScoresBestFirstAndBackReturns() {
        midlet.highScores.submitScore(0, new int[] {1200}, "");
        midlet.highScores.submitScore(0, new int[] {4500}, "");
        toMainMenu(RIGHT_SOFT);
        chooseRow(1);
        waitFor("the high-score screen", 2000, () -> GameState.getScreenKind() == 2);
        // The pause leaves time for activate to build the text before it is read.
        pause(300);
        assertEquals("1. 4500\\n2. 1200\\n3. 0\\n4. 0\\n5. 0\\n", StorageRulesTest.textShown());
        key(RIGHT_SOFT);
        waitFor("the menu", 2000, () -> onScene(5));
    }
}
