import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * One screen's lifecycle, painting, key and command input, as delivered by the LCDUI display.
 */
public interface GameScreen {
    void processAction();

    void activate();

    void update(final int dt, final int time);

    void paint(final Graphics graphics, final boolean full);

    void onKeyPressed(final int keyCode, final int gameAction);

    void onKeyRepeated(final int keyCode, final int gameAction);

    void onKeyReleased(final int keyCode, final int gameAction);

    void onCommand(final Command command);
}
