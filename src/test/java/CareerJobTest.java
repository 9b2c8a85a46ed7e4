/*
 * Plays a career from the main menu through the map's tutorial into level 0's match, wins it by
 * setting the home score before ending it on the clock, and checks the saved record. It then
 * checks that progress is read back from that record, resets the career from the main menu, and
 * checks the record again. saved opens record 1 of the "ssiisav" store, whose bytes the assertions
 * compare one by one.
 */
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class CareerJobTest extends MidletHarness {
    @Test
    public void aWonLevelOpensTheNextIsSavedAndResetLocksThemAgain() throws Exception {
        toMainMenu(RIGHT_SOFT);
        chooseRow(0);
        waitFor("the game menu", 5000, () -> is("screenMode", 1) && is("menuState", 0) && is("transition", 0));
        key(FIRE);
        waitFor("the map with its tutorial", 5000, () -> is("menuState", 3) && is("transition", 0));
        // The tutorial is showing when the map first opens, and fire pages through it until the
        // flag drops to 0.
        assertEquals((byte) 1, field(midlet, "tutorialShowing"));
        while (((Byte) field(midlet, "tutorialShowing")) != 0) {
            fireWhenReady();
        }
        // RIGHT moves the map's selection to level 1, which is still closed, so fire on it leaves
        // the map showing in menu state 3.
        key(RIGHT);
        assertEquals(1, StreetSoccerII.currentLevel);
        fireWhenReady();
        assertEquals(3, field(midlet, "menuState"));
        key(LEFT);
        careerMatch(-1, 0);

        // A home score of 1 at full time makes the match a win.
        MatchEngine.teamScores[0] = 1;
        fullTime(8);
        // Level 0 now holds 2 and level 1 holds 1, the value the starting save gives level 0
        // before it is won.
        assertArrayEquals(new byte[] {2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0}, saved());
        while (!is("menuState", 3)) {
            fireWhenReady();
        }
        assertEquals(1, StreetSoccerII.currentLevel);

        // Zeroing level 1's status in memory and calling loadProgress restores it, so the status
        // is read from the stored record.
        int[] levelStatus = (int[]) field(midlet, "levelStatus");
        levelStatus[1] = 0;
        midlet.loadProgress();
        assertEquals(1, levelStatus[1]);

        key(RIGHT_SOFT);
        waitFor("the main menu", 5000, () -> onScene(5));
        // Row 5 leads to scene 8, the reset question, and the left soft key confirms it.
        chooseRow(5);
        waitFor("the reset question", 5000, () -> onScene(8));
        key(LEFT_SOFT);
        waitFor("the main menu after the reset", 5000, () -> onScene(5));
        assertArrayEquals(new byte[] {1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0}, saved());
    }

    static byte[] saved() throws Exception {
        // The false argument opens the store without creating it, so a career that was never saved
        // fails here.
        RecordStore store = RecordStore.openRecordStore("ssiisav", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }
}
