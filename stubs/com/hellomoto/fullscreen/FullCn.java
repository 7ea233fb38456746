/*
 * Stand-in for the Motorola full-screen canvas (no registry serves it): a full-screen Canvas that
 * hands key events on to KEYPRESSED, KEYRELEASED and KEYREPEATED with the key codes unchanged.
 */
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {
    protected FullCn() {
        setFullScreenMode(true);
    }

    protected void keyPressed(int keyCode) {
        KEYPRESSED(keyCode);
    }

    protected void keyReleased(int keyCode) {
        KEYRELEASED(keyCode);
    }

    protected void keyRepeated(int keyCode) {
        KEYREPEATED(keyCode);
    }

    protected void KEYPRESSED(int keyCode) {
    }

    protected void KEYRELEASED(int keyCode) {
    }

    protected void KEYREPEATED(int keyCode) {
    }
}
