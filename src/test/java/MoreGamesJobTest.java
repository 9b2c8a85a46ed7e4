/*
 * From main menu row 6, opens scene 11, the more-games scene. The left soft key makes a platform
 * request, which the harness's proxy records with clk=0, and the quit dialog then shows.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MoreGamesJobTest extends MidletHarness {
    @Test
    public void theLinkOpensTheDescriptorUrlThenTheQuitDialog() {
        toMainMenu(RIGHT_SOFT);
        chooseRow(6);
        waitFor("the more-games scene", 2000, () -> onScene(11));
        key(LEFT_SOFT);
        waitFor("the platform request", 2000, () -> platformRequests.size() == 1);
        assertEquals("http://localhost:8080/more?game=1&clk=0&car=0&lng=en", platformRequests.get(0));
        assertTrue(MenuCanvas.quitDialog);
    }
}
