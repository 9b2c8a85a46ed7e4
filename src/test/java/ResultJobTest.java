/*
 * Plays a career match to full time with a set score and bonus, then checks the result screen's
 * text arguments, including the total, and that the total reaches the rendered text.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

public class ResultJobTest extends MidletHarness {
    @Test
    public void theResultShowsGoalsPointsTotalHighScoreAndUnlock() {
        toMainMenu(RIGHT_SOFT);
        careerMatch(0, 0);
        MatchEngine.teamScores[0] = 3;
        MatchEngine.teamScores[1] = 1;
        midlet.match.bonusPoints = 200;
        fullTime(8);
        // (3 goals * 500 + 200 bonus) * (100 + 20) / 100
        assertArrayEquals(new String[] {ResourceManager.getString(80), "3", "1", "1500", "200", "20", "2040",
                ResourceManager.getString(82), ResourceManager.getString(83) + ResourceManager.getString(84)},
                (String[]) field(midlet, "textArgs"));
        // The total must show on the rendered message pages as well as in the argument array.
        assertTrue(StorageRulesTest.textShown().indexOf("2040") >= 0);
    }
}
