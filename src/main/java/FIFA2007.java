import com.cyreria.GameMIDlet;

import javax.microedition.lcdui.Display;

public class FIFA2007 extends GameMIDlet
{
    public static FifaCanvas gameCanvas;
    public static Display display;
    
    public FIFA2007()
    {
        System.gc();
        // The canvas is built once here and startApp only shows and starts it, so a resume reuses
        // the same canvas.
        gameCanvas = new FifaCanvas(this);
    }
    
    public void startApp()
    {
        display = GameMIDlet.getMIDletDisplay(this);
        
        if (gameCanvas != null)
        {
            display.setCurrent(gameCanvas);
            gameCanvas.startGame();
        }
    }
    
    public void pauseApp()
    {
        if (gameCanvas != null)
        {
            // Both flags are set so the canvas both stops updating and shows its pause state on
            // return.
            FifaCanvas.paused = true;
            FifaCanvas.pauseRequested = true;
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
            gameCanvas.stopGame();
        }
        // Audio is released even when no canvas exists, so quitting twice still frees the players.
        AudioManager.releaseAll();
        gameCanvas = null;
    }
}
