package com.cyreria;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The suite's MIDlet: shows {@link SelectorCanvas} with one entry per game, and runs the chosen
 * game on its own thread. The game's lifecycle follows this MIDlet's.
 */
public class Selector extends MIDlet implements Runnable {

    /** The games, by class name (they are in the unnamed package), in menu order. */
    private static final String[] GAMES = { "FIFA2007", "FIFAStreet2" };

    public static Selector midlet;
    public static SelectorCanvas canvas;
    public static int selectedMIDlet = 0;
    public static boolean gameStarted = false;

    private GameMIDlet game;

    public Selector() {
        midlet = this;
    }

    protected void startApp() {
        if (gameStarted) {
            // null while the chosen game is still being built
            if (game != null) {
                game.startApp();
            }
            return;
        }
        if (canvas == null) {
            canvas = new SelectorCanvas();
            canvas.setScrWidth(canvas.getWidth());
            canvas.setScrHeight(canvas.getHeight());
            Image[] images = new Image[GAMES.length];
            try {
                for (int i = 0; i < GAMES.length; i++) {
                    images[i] = Image.createImage("/game" + i + ".png");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            canvas.initSelectionMenu(images);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
        if (game != null) {
            game.pauseApp();
        }
    }

    protected void destroyApp(boolean unconditional) {
        if (game != null) {
            game.destroyApp(unconditional);
        }
    }

    public void run() {
        gameStarted = true;
        try {
            GameMIDlet g = (GameMIDlet) Class.forName(GAMES[selectedMIDlet]).newInstance();
            game = g;
            g.startApp();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
