import com.cyreria.GameMIDlet;

import javax.microedition.lcdui.Display;

public class FIFAStreet2 extends GameMIDlet
{
    public static baldEagle streetCanvas;
    public static Display display;
    public static boolean enabled = false;
    
    public FIFAStreet2()
    {
        System.gc();
        streetCanvas = new baldEagle(this);
    }
    
    public void startApp()
    {
        display = GameMIDlet.getMIDletDisplay(this);
        
        if (streetCanvas != null)
        {
            display.setCurrent(streetCanvas);
            streetCanvas.start();
        }
    }
    
    public void pauseApp()
    {
        if (streetCanvas != null)
        {
            baldEagle.finishedFlag = true;
            if (baldEagle.scene != null)
            {
                // Once the menus exist, they are redrawn for the next 10 frames.
                lanner.redrawPending = 10;
            }
        }
    }
    
    public void destroyApp(boolean unconditional)
    {
        // Game data is saved before the players and canvas are dropped, so every exit path keeps
        // progress.
        lanner.saveGameData();
        SoundPlayer.releaseAll();
        streetCanvas = null;
    }
    
    public final void quit()
    {
        destroyApp(true);
        // The platform request runs after destroyApp, so the saved data is already written if the
        // browser takes over.
        if (lanner.skipIntro)
        {
            try
            {
                String str = lanner.wapUri;
                // Any failure of the request is swallowed so notifyDestroyed below is always
                // reached.
                GameMIDlet.platformRequest(str);
            }
            catch (Exception e)
            {
            }
        }
        GameMIDlet.notifyDestroyed();
    }
}
