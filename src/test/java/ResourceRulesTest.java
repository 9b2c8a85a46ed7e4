import javax.microedition.lcdui.Font;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** ResourceManager's pack and string formats, and MessageBox's text markers. */
public class ResourceRulesTest extends MidletHarness {
    @Test
    public void packEntriesAreCutAtTheNextOffsetAndTheLastAtTheFileLength() {
        assertEquals(80, ResourceManager.getImage(15).getWidth());
        assertEquals(140, ResourceManager.getImage(15).getHeight());
        assertEquals("MThd", new String(ResourceManager.getRawBytes(105), 0, 4));
        byte[] levels = ResourceManager.getRawBytes(112);
        assertEquals((byte) 199, levels[levels.length - 1]);
    }

    @Test
    public void placeholdersAreFilledOnceEach() {
        String[] strings = (String[]) field(ResourceManager.class, "strings");
        strings[136] = "%U and %U";
        assertEquals("one and %U", ResourceManager.getFormattedString(136, new String[] {"one"}));
        strings[136] = "%1U-%0U-%1U";
        assertEquals("b-a-%1U", ResourceManager.getFormattedString(136, new String[] {"a", "b"}));
        assertTrue(ResourceManager.getFormattedString(79, new String[] {"W", "3", "1", "", "", "", "1234", "", ""}).indexOf("1234") >= 0);
    }

    @Test
    public void digitRunsAreReversedOnlyInArabicText() {
        assertEquals("\u0627 321-54", ResourceManager.fixBidi("\u0627 45-123"));
        assertEquals("a 123", ResourceManager.fixBidi("a 123"));
    }

    @Test
    public void backslashNEndsALineAndBackslashPAPage() {
        Font font = MessageBox.bodyFont;
        String[][] pages = MessageBox.wrapText("one\\ntwo\\pthree", -1, 1000, font);
        assertArrayEquals(new String[][] {{"one", "two"}, {"three"}}, pages);
        pages = MessageBox.wrapText("a\\nb\\nc", font.getHeight() * 2, 1000, font);
        assertArrayEquals(new String[][] {{"a", "b"}, {"c"}}, pages);
        String[] lines = MessageBox.wrapLine("wide words wrap", font.stringWidth("wide words") + 1, font);
        assertArrayEquals(new String[] {"wide words", "wrap"}, lines);
    }
}
