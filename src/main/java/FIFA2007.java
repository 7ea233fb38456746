/*
 * Entry MIDlet for the match game: the constructor builds a FifaCanvas before any display exists,
 * startApp shows it and calls startThread, pauseApp sets the canvas pause latch, and quit or
 * destroyApp stop the thread, release all audio and drop the canvas.
 */
import com.cyreria.GameMIDlet;

import javax.microedition.lcdui.Display;

public class FIFA2007 extends GameMIDlet
{
    public static FifaCanvas gameCanvas;
    public static Display display;
    
    public FIFA2007()
    {
        System.gc();
        gameCanvas = new FifaCanvas(this);
    }
    
    public void startApp()
    {
        display = GameMIDlet.getMIDletDisplay(this);
        
        if (gameCanvas != null)
        {
            display.setCurrent(gameCanvas);
            gameCanvas.startThread();
        }
    }
    
    public void pauseApp()
    {
        if (gameCanvas != null)
        {
            // The canvas's pause latch: a match shows its pause menu on return.
            FifaCanvas.exitRequested = true;
        }
    }
    
    public void quit()
    {
        destroyApp(true);
        GameMIDlet.notifyDestroyed();
    }
    
    public void destroyApp(boolean unconditional)
    {
        if (gameCanvas != null)
        {
            gameCanvas.stopThread();
        }
        AudioManager.releaseAll();
        // Cleared last, so later startApp or pauseApp calls see null and skip the canvas.
        gameCanvas = null;
    }
}
