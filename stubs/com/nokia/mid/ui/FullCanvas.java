/*
 * Stand-in for the Nokia UI API's FullCanvas (no registry serves it): a Canvas that covers the
 * whole screen. Only what the program uses.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
