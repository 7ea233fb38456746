/*
 * Entry MIDlet for the street game: the constructor builds a StreetCanvas, startApp shows it and
 * calls start, and pauseApp raises StreetCanvas.finishedFlag and, once a scene exists, sets a
 * pending redraw. destroyApp saves game data, releases sounds and drops the canvas; quit runs
 * destroyApp first, may hand StreetGame.wapUri to the platform, then ends the MIDlet.
 */
import com.cyreria.GameMIDlet;

import javax.microedition.lcdui.Display;

public class FIFAStreet2 extends GameMIDlet
{
    public static StreetCanvas streetCanvas;
    public static Display display;
    public static boolean enabled = false;
    
    public FIFAStreet2()
    {
        System.gc();
        streetCanvas = new StreetCanvas(this);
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
            StreetCanvas.finishedFlag = true;
            if (StreetCanvas.scene != null)
            {
                // Once the menus exist, they are redrawn for the next 10 frames.
                StreetGame.redrawPending = 10;
            }
        }
    }
    
    public void destroyApp(boolean unconditional)
    {
        StreetGame.saveGameData();
        SoundPlayer.releaseAll();
        streetCanvas = null;
    }
    
    public final void quit()
    {
        destroyApp(true);
        if (StreetGame.skipIntro)
        {
            // A failed platform request is swallowed so notifyDestroyed on the next step is still
            // reached.
            try
            {
                String str = StreetGame.wapUri;
                GameMIDlet.platformRequest(str);
            }
            catch (Exception e)
            {
            }
        }
        GameMIDlet.notifyDestroyed();
    }
}
