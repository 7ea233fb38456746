package com.cyreria;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * Base class of the two games. It is not a MIDlet: the launcher {@link Selector} is the one MIDlet
 * of the suite, and these statics hand on to it.
 */
public abstract class GameMIDlet {

    protected GameMIDlet() {
    }

    public abstract void startApp();

    public abstract void pauseApp();

    public abstract void destroyApp(boolean unconditional);

    public static Display getMIDletDisplay(GameMIDlet game) {
        return Display.getDisplay(Selector.midlet);
    }

    public static void notifyDestroyed() {
        Selector.midlet.notifyDestroyed();
    }

    public static boolean platformRequest(String url) throws ConnectionNotFoundException {
        return Selector.midlet.platformRequest(url);
    }

    public static String getAppProperty(String key) {
        return Selector.midlet.getAppProperty(key);
    }

    public static InputStream getMIDletResourceAsStream(String name) {
        return Selector.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
    }

    public static Image createMIDletImage(String name) throws IOException {
        return Image.createImage(name.startsWith("/") ? name : "/" + name);
    }
}
