import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * One screen's lifecycle, painting, key, pointer and command input, as delivered by the LCDUI
 * display.
 */
public interface GameScreen {
    void start();

    void pause();

    void onPointerPressed(final int p0, final int p1);

    void paint(final Graphics p0, final boolean p1);

    void onKeyPressed(final int p0, final int p1);

    void onPointerDragged(final int p0, final int p1);

    void onPointerReleased(final int p0, final int p1);

    void onCommand(final Command p0);
}
