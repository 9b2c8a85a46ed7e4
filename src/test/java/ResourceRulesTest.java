/*
 * Reads resources through the MIDlet's own ResourceManager and MessageBox. One test loads second
 * copies of ResourceManager and ScriptEngine through a class loader whose streams deliver at most
 * 16 bytes per read, and compares what they read with the MIDlet's copies.
 */
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

import javax.microedition.lcdui.Font;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** ResourceManager's pack and string formats, the reading of the data files, and MessageBox's text markers. */
public class ResourceRulesTest extends MidletHarness {
    @Test
    public void packEntriesAreCutAtTheNextOffsetAndTheLastAtTheFileLength() {
        // Entry 15 is an 80 by 140 image, and entry 105 starts with the MIDI header "MThd". Entry
        // 112 is the last entry, and its final byte shows that it runs to the end of the file.
        assertEquals(80, ResourceManager.getImage(15).getWidth());
        assertEquals(140, ResourceManager.getImage(15).getHeight());
        assertEquals("MThd", new String(ResourceManager.getRawBytes(105), 0, 4));
        byte[] levels = ResourceManager.getRawBytes(112);
        assertEquals((byte) 199, levels[levels.length - 1]);
    }

    @Test
    public void packAndScriptAreReadWholeFromStreamsThatDeliverThemInPieces() throws Exception {
        // Class names without a dot are defined again by this loader from target/classes rather
        // than taken from the parent. This gives the second copies their own statics and the
        // piecemeal streams.
        ClassLoader pieces = new URLClassLoader(new URL[] {new File("target/classes").toURI().toURL()}, MidletHarness.class.getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.indexOf('.') >= 0) {
                    return super.loadClass(name, resolve);
                }
                Class<?> loaded = findLoadedClass(name);
                return loaded != null ? loaded : findClass(name);
            }

            public InputStream getResourceAsStream(String name) {
                return new FilterInputStream(super.getResourceAsStream(name)) {
                    public int read(byte[] buffer, int offset, int length) throws IOException {
                        // Each read returns at most 16 bytes, so any reader that expects one read
                        // to fill its buffer gets a short buffer.
                        return super.read(buffer, offset, Math.min(length, 16));
                    }
                };
            }
        };
        Class<?> resources = pieces.loadClass("ResourceManager");
        resources.getMethod("load").invoke(null);
        assertArrayEquals(ResourceManager.getRawBytes(112), (byte[]) resources.getMethod("getRawBytes", int.class).invoke(null, 112));
        Class<?> script = pieces.loadClass("ScriptEngine");
        // The second ScriptEngine is built with a null canvas, and its header must still match the
        // running menu script's.
        Object engine = script.getConstructor(pieces.loadClass("GameCanvas")).newInstance((Object) null);
        assertArrayEquals(midlet.menuScreen.getHeader(), (int[]) script.getMethod("getHeader").invoke(engine));
    }

    @Test
    public void placeholdersAreFilledOnceEach() {
        String[] strings = (String[]) field(ResourceManager.class, "strings");
        // With one argument, only the first %U is filled, and the second stays as written.
        strings[136] = "%U and %U";
        assertEquals("one and %U", ResourceManager.getFormattedString(136, new String[] {"one"}));
        // With {"a", "b"}, the first %1U takes b and %0U takes a. The second %1U stays, since each
        // argument fills only once.
        strings[136] = "%1U-%0U-%1U";
        assertEquals("b-a-%1U", ResourceManager.getFormattedString(136, new String[] {"a", "b"}));
        // String 79 takes nine arguments, and its seventh, 1234, must appear in the result.
        assertTrue(ResourceManager.getFormattedString(79, new String[] {"W", "3", "1", "", "", "", "1234", "", ""}).indexOf("1234") >= 0);
    }

    @Test
    public void digitRunsAreReversedOnlyInArabicText() {
        // In text with an Arabic letter, the run of digits and the hyphen is reversed as a whole:
        // "45-123" becomes "321-54".
        assertEquals("\u0627 321-54", ResourceManager.fixBidi("\u0627 45-123"));
        // Latin text comes back unchanged.
        assertEquals("a 123", ResourceManager.fixBidi("a 123"));
    }

    @Test
    public void backslashNEndsALineAndBackslashPAPage() {
        Font font = MessageBox.bodyFont;
        // The backslash-n marker starts a new line and the backslash-p marker starts a new page,
        // so two lines sit on the first page and one on the second.
        String[][] pages = MessageBox.wrapText("one\\ntwo\\pthree", -1, 1000, font);
        assertArrayEquals(new String[][] {{"one", "two"}, {"three"}}, pages);
        // A page only two lines high pushes the third line onto a second page.
        pages = MessageBox.wrapText("a\\nb\\nc", font.getHeight() * 2, 1000, font);
        assertArrayEquals(new String[][] {{"a", "b"}, {"c"}}, pages);
        // A width one pixel wider than "wide words" holds those two words and moves "wrap" to the
        // next line.
        String[] lines = MessageBox.wrapLine("wide words wrap", font.stringWidth("wide words") + 1, font);
        assertArrayEquals(new String[] {"wide words", "wrap"}, lines);
    }
}
