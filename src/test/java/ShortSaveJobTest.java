import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** A saved career that is cut short reads as none: the career starts afresh. */
public class ShortSaveJobTest extends MidletHarness {
    @Test
    public void aQuickMatchStillFindsAnOpenLevel() throws Exception {
        storeProgress(new byte[] {0, 0});
        toMainMenu(RIGHT_SOFT);
        quickMatch();
        assertEquals(0, StreetSoccerII.currentLevel);
        assertArrayEquals(new int[] {1, 0, 0, 0, 0, 0, 0, 0, 0}, (int[]) field(midlet, "levelStatus"));
    }
}
