package com.cyreria;

import javax.microedition.lcdui.Graphics;

public class DebugPaint {
    private static String debugString = "";

    private static int counter = 0;

    /**
     * Resets the counter so each new message gets its full display time.
     */
    public static void setDebugString(String str) {
        debugString = str;
        counter = 0;
    }

    public static void debug(Graphics g) {
        // set color
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, Selector.canvas.scrWidth, 20);
        //paint debug strings
        g.setColor(0);
        g.drawString(debugString, Selector.canvas.scrWidth/2, 0, Graphics.HCENTER|Graphics.TOP);

        // Clear the message after it has been shown for a while
        if(!debugString.equals("")) {
            // The message lasts 51 frames; the counter advances only on paint calls, so with no
            // repaints it stays on screen.
            counter++;
            if(counter > 50) {
                debugString = "";
                counter = 0;
            }
        }
    }

}
