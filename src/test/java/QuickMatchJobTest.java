/*
 * With level 6 as the only level marked in the save, a quick match plays level 6, whose field is
 * 3150 wide, outside career mode.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class QuickMatchJobTest extends MidletHarness {
    @Test
    public void startsAMatchOnAnOpenLevel() throws Exception {
        storeProgress(new byte[] {0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0});
        toMainMenu(RIGHT_SOFT);
        quickMatch();
        assertEquals(6, StreetSoccerII.currentLevel);
        assertEquals(3150, midlet.match.fieldWidth);
        assertTrue(!(Boolean) field(midlet, "careerMode"));
    }
}
