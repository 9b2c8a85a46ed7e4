/*
 * Display contract for GameMidlet: full-screen mode, soft keys, key-to-action mapping and size;
 * repaintNow casts implementations to Canvas.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public interface GameCanvas
{
    void attach(GameMidlet owner);

    void setFullScreen(boolean enabled);

    void setSoftKey(Command command, Image icon);

    void removeSoftKey(Command command);

    int getGameAction(int keyCode);

    int getHeight();

    int getWidth();
}
