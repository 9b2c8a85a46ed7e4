/*
 * Exercises GameState's record streams and the high-score view built on them: a missing store
 * opens as null, and each write replaces the store's contents. Submitted scores keep only the best
 * five, highest first. textShown joins MessageBox's static pages and is shared with other tests.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** GameState's record helpers and the high-score table kept through them. */
public class StorageRulesTest extends MidletHarness {
    @Test
    public void recordsRoundTripAndAWriteReplacesTheLast() throws Exception {
        assertNull(GameState.openRecordInput("nosuchstore"));
        for (int value = 1; value <= 2; ++value) {
            DataOutputStream out = GameState.openRecordOutput("roundtrip");
            out.writeInt(value);
            GameState.closeRecords();
            DataInputStream in = GameState.openRecordInput("roundtrip");
            assertEquals(value, in.readInt());
            // Nothing left to read proves that the second write replaced the first int rather than
            // being appended after it.
            assertEquals(0, in.available());
            GameState.closeRecords();
        }
    }

    @Test
    public void theTableKeepsTheBestFiveBestFirst() {
        ScriptView table = midlet.highScores;
        // submitScore returns 1 only for a new best, here 100 and then 300; an equal or lower
        // score returns 0 even when it enters the table.
        assertEquals(1, table.submitScore(0, new int[] {100}, ""));
        assertEquals(0, table.submitScore(0, new int[] {50}, ""));
        assertEquals(0, table.submitScore(0, new int[] {100}, ""));
        assertEquals(1, table.submitScore(0, new int[] {300}, ""));
        assertEquals(0, table.submitScore(0, new int[] {70}, ""));
        assertEquals(0, table.submitScore(0, new int[] {10}, ""));
        assertEquals(0, table.submitScore(0, new int[] {60}, ""));
        // Activating the view fills MessageBox's pages, which textShown reads.
        table.activate();
        // Of the seven scores, 50 and 10 fall below fifth place and are dropped.
        assertEquals("1. 300\\n2. 100\\n3. 100\\n4. 70\\n5. 60\\n", textShown());
    }

    static String textShown() {
        String[][] pages = (String[][]) field(MessageBox.class, "pages");
        StringBuilder text = new StringBuilder();
        for (String[] page : pages) {
            for (String line : page) {
                // Lines are joined with a literal backslash and n, matching the expected strings.
                text.append(line).append("\\n");
            }
        }
        return text.toString();
    }
}
