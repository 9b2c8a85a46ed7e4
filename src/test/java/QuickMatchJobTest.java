import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class QuickMatchJobTest extends MidletHarness {
    @Test
    public void startsAMatchOnAnOpenLevel() throws Exception {
        storeProgress(new byte[] {0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0});
        toMainMenu(RIGHT_SOFT);
        chooseRow(0);
        waitFor("the game menu", 5000, () -> is("screenMode", 1) && is("menuState", 0) && is("transition", 0));
        key(DOWN);
        key(FIRE);
        waitFor("the match", 5000, () -> is("screenMode", 2));
        assertEquals(6, StreetSoccerII.currentLevel);
        assertEquals(3150, midlet.match.fieldWidth);
        assertTrue(!(Boolean) field(midlet, "careerMode"));
    }
}
