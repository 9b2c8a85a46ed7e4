import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;
import org.microemu.device.ui.EventDispatcher;

import static org.junit.Assert.fail;

/**
 * Starts the MIDlet in MicroEmulator's headless host, as the phone would, and drives it through the
 * keys of its canvas. The game's state is static, so every test class runs in a JVM of its own.
 */
public abstract class MidletHarness {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = 50;
    static final int DOWN = 56;
    static final int LEFT = 52;
    static final int RIGHT = 54;
    static final int FIRE = 53;

    static StreetSoccerII midlet;
    static MenuCanvas canvas;
    /** The URLs the MIDlet asked the platform to open. */
    static final Vector<String> platformRequests = new Vector<String>();
    static boolean destroyed;

    @BeforeClass
    public static void boot() throws Exception {
        // The game paces itself by blocking repaints; headless repaints return at once otherwise.
        EventDispatcher.maxFps = 25;
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "target/kickabout.jad", "StreetSoccerII"});
            }
        });
        host.setDaemon(true);
        host.start();
        waitFor("the MIDlet to start", 20000, () -> GameMidlet.getInstance() != null && GameMidlet.getInstance().state == 2
                && MessageBox.mode == 2);
        midlet = (StreetSoccerII) GameMidlet.getInstance();
        canvas = (MenuCanvas) midlet.canvas;
        final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("platformRequest")) {
                            platformRequests.add((String) args[0]);
                            return Boolean.FALSE;
                        }
                        if (method.getName().equals("notifyDestroyed")) {
                            destroyed = true;
                            return null;
                        }
                        return method.invoke(emulator, args);
                    }
                }));
    }

    /** Writes a saved career before the game reads it, which it does once the title has shown. */
    static void storeProgress(byte[] save) throws Exception {
        RecordStore store = RecordStore.openRecordStore("ssiisav", true);
        store.addRecord(save, 0, save.length);
        store.closeRecordStore();
    }

    /** Answers the sound question and waits for the main menu, scene 5 of the menu script. */
    static void toMainMenu(int soundAnswer) {
        waitFor("the logos to end", 10000, () -> !GameMidlet.introShown);
        key(soundAnswer);
        waitFor("the main menu", 10000, () -> onScene(5));
    }

    /** Moves the main menu's cursor to a row and presses fire on it. */
    static void chooseRow(int row) {
        moveTo(row);
        key(FIRE);
    }

    static void moveTo(int row) {
        while (GameState.cursor < row) {
            key(DOWN);
        }
        while (GameState.cursor > row) {
            key(UP);
        }
    }

    /** From the main menu: Play, then Quick match, until the match shows. */
    static void quickMatch() {
        chooseRow(0);
        waitFor("the game menu", 5000, () -> is("screenMode", 1) && is("menuState", 0) && is("transition", 0));
        key(DOWN);
        key(FIRE);
        waitFor("the match", 5000, () -> is("screenMode", 2));
    }

    /**
     * From the main menu (or the map, with no row): Play, Career, through the map's tutorial to the
     * chosen level's match.
     */
    static void careerMatch(int playRow, int level) {
        if (playRow >= 0) {
            chooseRow(playRow);
            waitFor("the game menu", 5000, () -> is("screenMode", 1) && is("menuState", 0) && is("transition", 0));
            key(FIRE);
            waitFor("the map", 5000, () -> is("menuState", 3) && is("transition", 0));
        }
        while (((Byte) field(midlet, "tutorialShowing")) != 0) {
            fireWhenReady();
        }
        while (StreetSoccerII.currentLevel != level) {
            key(StreetSoccerII.currentLevel < level ? RIGHT : LEFT);
        }
        while (!is("screenMode", 2)) {
            fireWhenReady();
        }
        waitFor("the kick-off", 5000, () -> field(midlet, "matchActive") == Boolean.TRUE && StreetSoccerII.nextEvent == 0);
    }

    /** Ends the match on the clock, as its expiry does, and pages on until the given menu state. */
    static void fullTime(int menuState) {
        StreetSoccerII.nextEvent = 9;
        waitFor("the full-time message", 5000, () -> StreetSoccerII.currentEvent == 9);
        while (!is("menuState", menuState)) {
            fireWhenReady();
        }
    }

    /** Presses fire once the shown text accepts it: 800 ms after it appears, with no menu slide running. */
    static void fireWhenReady() {
        waitFor("the text to settle", 5000, () -> ((Integer) field(midlet, "textTimer")) > 800 && settled());
        key(FIRE);
        waitFor("the slide to end", 5000, () -> settled());
    }

    static boolean settled() {
        return is("screenMode", 2) || is("transition", 0);
    }

    static boolean is(String name, int value) {
        return ((Integer) field(midlet, name)) == value;
    }

    static boolean onScene(int scene) {
        return GameState.getScreenKind() == 0 && GameState.getCurrentScene() == scene && MessageBox.mode != 0
                && !ScriptEngine.screenKindPending && field(ScriptEngine.class, "pendingLoad") == Boolean.FALSE;
    }

    /** Presses and releases a key, then lets the game run two frames to act on it. */
    static void key(int code) {
        canvas.keyPressed(code);
        pause(80);
        canvas.keyReleased(code);
        for (int frame = 0; frame < 2; ++frame) {
            final Object before = field(midlet, "accumulatedTime");
            waitFor("a frame", 5000, () -> !before.equals(field(midlet, "accumulatedTime")));
        }
        pause(100);
    }

    static void pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void waitFor(String what, int ms, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            pause(20);
        }
    }

    /** Reads a field of the game that it keeps private. */
    static Object field(Object owner, String name) {
        try {
            Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            while (true) {
                try {
                    Field f = type.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(owner instanceof Class ? null : owner);
                } catch (NoSuchFieldException e) {
                    type = type.getSuperclass();
                    if (type == null) {
                        throw e;
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
