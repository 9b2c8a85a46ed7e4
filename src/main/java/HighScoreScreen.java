import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * The high-score screen. submitScore keeps the best match totals, best first, in a record store of
 * its own; entering the screen shows them in the message box, and BACK returns through the menu
 * script's second link. Key and command handlers only set flags that update consumes.
 */
public class HighScoreScreen implements ScriptView {
    private static final String STORE_NAME = "ssiihi";
    private static final int TABLE_SIZE = 5;
    private static final int TITLE_TEXT = 14;

    private ScriptEngine menuScreen;
    private GameCanvas canvas;
    private Command backCommand;
    private int moveDelta;
    private boolean backRequested;

    public void attach(final GameMidlet game, final ScriptEngine menuScreen, final GameCanvas canvas) {
        this.menuScreen = menuScreen;
        this.canvas = canvas;
    }

    /**
     * Enters values[0] into the table. Returns 1 when it beats every stored score, else 0; a score
     * lower than the whole table is not stored.
     */
    public int submitScore(final int table, final int[] values, final String name) {
        final int[] scores = readScores();
        int rank = 0;
        while (rank < TABLE_SIZE && scores[rank] >= values[0]) {
            ++rank;
        }
        if (rank < TABLE_SIZE) {
            for (int i = TABLE_SIZE - 1; i > rank; --i) {
                scores[i] = scores[i - 1];
            }
            scores[rank] = values[0];
            final DataOutputStream writer = GameState.openRecordOutput(STORE_NAME);
            try {
                for (int i = 0; i < TABLE_SIZE; ++i) {
                    writer.writeInt(scores[i]);
                }
            }
            catch (Exception ex) {}
            GameState.closeRecords();
        }
        return rank == 0 ? 1 : 0;
    }

    /**
     * A missing store reads as a table of zeros.
     */
    private static int[] readScores() {
        final int[] scores = new int[TABLE_SIZE];
        final DataInputStream reader = GameState.openRecordInput(STORE_NAME);
        if (reader != null) {
            try {
                for (int i = 0; i < TABLE_SIZE; ++i) {
                    scores[i] = reader.readInt();
                }
            }
            catch (Exception ex) {}
            GameState.closeRecords();
        }
        return scores;
    }

    /**
     * The table is built by activate, which GameMidlet calls when it switches to this screen.
     */
    public void showScores(final int scene) {}

    public void reset() {}

    public void processAction() {}

    /**
     * Builds the table text, one "rank. score" line each, and binds BACK.
     */
    public void activate() {
        final int[] scores = readScores();
        final StringBuffer text = new StringBuffer();
        for (int i = 0; i < TABLE_SIZE; ++i) {
            text.append(i + 1).append(". ").append(scores[i]).append("\\n");
        }
        MessageBox.showMessage(null, ResourceManager.getString(TITLE_TEXT), 1, 0, 0, -1, -1, null);
        MessageBox.showText(text.toString());
        this.backCommand = new Command(ResourceManager.getString(7), Command.BACK, 1);
        this.canvas.setSoftKey(this.backCommand, null);
        this.moveDelta = 0;
        this.backRequested = false;
    }

    public void update(final int dt, final int time) {
        if (this.moveDelta != 0) {
            MessageBox.scroll(this.moveDelta);
            this.moveDelta = 0;
        }
        if (this.backRequested) {
            this.backRequested = false;
            this.canvas.removeSoftKey(this.backCommand);
            MessageBox.hide();
            this.menuScreen.selectLink(2);
        }
    }

    public void paint(final Graphics g, final boolean entering) {
        MessageBox.paint(g);
    }

    public void onKeyPressed(final int keyCode, final int action) {
        if (keyCode == Canvas.KEY_NUM2 || action == Canvas.UP) {
            this.moveDelta = -1;
        }
        else if (keyCode == Canvas.KEY_NUM8 || action == Canvas.DOWN) {
            this.moveDelta = 1;
        }
    }

    public void onKeyRepeated(final int keyCode, final int action) {}

    public void onKeyReleased(final int keyCode, final int action) {}

    public void onCommand(final Command command) {
        if (command == this.backCommand) {
            this.backRequested = true;
        }
    }
}
