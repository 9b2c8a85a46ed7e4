// Stand-in for the Nokia UI class of the same name, which no package registry serves: a
// full-screen MIDP Canvas, the only part of it the game uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
