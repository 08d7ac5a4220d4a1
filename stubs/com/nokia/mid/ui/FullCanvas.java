package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for Nokia's full-screen canvas, which no registry serves. On the host it puts the
 * canvas in full-screen mode, so the soft keys reach keyPressed as -6 and -7.
 */
public abstract class FullCanvas extends Canvas {

    /**
     * Unlike Nokia's FullCanvas, this one does not refuse commands.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
