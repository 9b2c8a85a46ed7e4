/*
 * Keeps the game's global state in static fields. These are the script variables, flags and
 * strings in fixed-size arrays, the current scene, the screen kind, the list cursor and one saved
 * cursor per scene. It also saves and loads a single record of a named RMS record store.
 * openRecordOutput starts an in-memory DataOutputStream, and closeRecords writes its bytes to the
 * store as record 1, then closes the open streams. openRecordInput reads record 1 back as a
 * DataInputStream. A write reaches the store only once closeRecords runs after it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class GameState {
    private static int currentScene;
    private static int screenKind;
    public static int cursor;
    /**
     * One saved list cursor per scene, indexed by scene number minus one; ScriptEngine's
     * constructor sizes it to the script's scene count.
     */
    public static int[] sceneStates;
    public static boolean repaint;
    public static String lastRecord;
    public static int recordCount;
    private static String storeName;
    private static ByteArrayOutputStream recordBuffer;
    private static DataOutputStream recordWriter;
    private static DataInputStream recordReader;
    public static boolean offerAvailable;
    private static int[] variables;
    private static int[] flags;
    private static String[] strings;


    static {
    	GameState.currentScene = 0;
    	// Starting at 5 means the first loadScene, which sets a kind from 0 to 3, always sees a
    	// change and raises ScriptEngine.screenKindPending.
    	GameState.screenKind  = 5;
        GameState.cursor = 0;
        GameState.sceneStates = null;
        GameState.repaint = false;
        GameState.lastRecord = null;
        GameState.recordCount = 0;
        GameState.storeName = null;
        GameState.recordBuffer = null;
        GameState.recordWriter = null;
    	GameState.recordReader = null;
        // Fixed capacities: variable indexes 0 to 13, flag indexes 0 to 12 and string index 0
        // only. The accessors below do no range check, so any other index throws
        // ArrayIndexOutOfBoundsException.
        GameState.variables = new int[14];
        GameState.flags = new int[13];
        GameState.strings = new String[1];
    }
    

    
    public static void setVariable(final int index, final int value) {
        GameState.variables[index] = value;
    }
    
    public static int getVariable(final int index) {
        return GameState.variables[index];
    }
    
    public static void setFlag(final int index, final int value) {
        GameState.flags[index] = value;
    }
    
    public static int getFlag(final int index) {
        return GameState.flags[index];
    }
    
    public static void setString(final int index, final String value) {
        GameState.strings[index] = value;
    }
    
    public static String getString(final int index) {
        return GameState.strings[index];
    }
    
    public static void setCurrentScene(final int scene) {
        GameState.currentScene = scene;
    }
    
    public static int getCurrentScene() {
        return GameState.currentScene;
    }
    
    public static void setScreenKind(final int screenKind) {
        GameState.screenKind = screenKind;
    }
    
    public static int getScreenKind() {
        return GameState.screenKind;
    }
    
    /**
     * Returns a stream over record 1 of an existing store, or null when the store is missing
     * (false blocks creation), has no record 1 or any step fails. Closing the store before
     * returning is possible because getRecord hands back the record's bytes as a new array.
     */
    public static DataInputStream openRecordInput(final String name) {
        try {
            final RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                GameState.recordReader = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            }
            finally {
                store.closeRecordStore();
            }
        }
        catch (Exception ex) {
            GameState.recordReader = null;
        }
        return GameState.recordReader;
    }
    
    /**
     * Only remembers the store name and starts an empty buffer, so nothing is stored until
     * closeRecords. A second call replaces any buffer that was not yet written.
     */
    public static DataOutputStream openRecordOutput(final String storeName) {
        try {
            GameState.storeName = storeName;
            GameState.recordBuffer =  new ByteArrayOutputStream();
            GameState.recordWriter = new DataOutputStream(GameState.recordBuffer);
        }
        catch (Exception ex) {}
        return GameState.recordWriter;
    }
    
    /**
     * The buffer is written first, so a pending save happens even when no reader is open.
     * Afterwards all three stream fields are null, and a second call does nothing.
     */
    public static void closeRecords() {
        try {
            if (GameState.recordBuffer != null) {
                flushRecord();
            }
            if (GameState.recordWriter != null) {
                GameState.recordWriter.close();
                GameState.recordWriter = null;
            }
            if (GameState.recordReader != null) {
                GameState.recordReader.close();
                GameState.recordReader = null;
            }
        }
        catch (Exception ex) {}
    }
    
    private static void flushRecord() {
        try {
            // The buffer is dropped before the store is opened, so a later closeRecords has
            // nothing to write again.
            final byte[] data = GameState.recordBuffer.toByteArray();
            GameState.recordBuffer.close();
            GameState.recordBuffer = null;
            // The new data replaces record 1, which openRecordInput reads, or becomes it in a new
            // store. A failed write leaves the old record in place.
            final RecordStore store = RecordStore.openRecordStore(GameState.storeName, true);
            try {
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                }
                else {
                    store.setRecord(1, data, 0, data.length);
                }
            }
            finally {
                store.closeRecordStore();
            }
        }
        catch (Exception ex) {}
    }
}
