/*
 * Starts from a save with levels 0 to 7 won and level 8 open, and wins level 8. It checks the
 * ending's title and the new record, then pages to menu state 12 and follows the more-games offer.
 * The offer's platform request differs from the one made from the main menu only in clk=1.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class EndingJobTest extends MidletHarness {
    @Test
    public void winningTheLastLevelShowsTheEndingThenTheMoreGamesOffer() throws Exception {
        storeProgress(new byte[] {2, 2, 2, 2, 2, 2, 2, 2, 1, 0, 0});
        toMainMenu(RIGHT_SOFT);
        careerMatch(0, 8);
        MatchEngine.teamScores[0] = 1;
        fullTime(11);
        assertEquals(ResourceManager.getString(48), ((String[]) field(midlet, "titleLines"))[0]);
        // Level 8 now holds 2, and the last byte of the record changes from 0 to 1.
        assertArrayEquals(new byte[] {2, 2, 2, 2, 2, 2, 2, 2, 2, 0, 1}, CareerJobTest.saved());
        while (!is("menuState", 12)) {
            fireWhenReady();
        }
        key(LEFT_SOFT);
        waitFor("the more-games scene", 5000, () -> onScene(11));
        key(LEFT_SOFT);
        waitFor("the platform request", 2000, () -> platformRequests.size() == 1);
        assertEquals("http://localhost:8080/more?game=1&clk=1&car=0&lng=en", platformRequests.get(0));
    }
}
