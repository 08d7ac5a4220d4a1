package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for Nokia's direct graphics access, which no registry serves. The game ignores what it
 * returns, so the host's own Graphics is handed back.
 */
public class DirectUtils {

    public static Graphics getDirectGraphics(Graphics g) {
        // Hands back g itself, where Nokia's returns a DirectGraphics.
        return g;
    }
}
