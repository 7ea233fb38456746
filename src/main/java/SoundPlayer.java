import com.cyreria.GameMIDlet;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer // playing audio
{
    private static GameMIDlet midlet;
    private static boolean soundEnabled;
    private static int sampleCount;
    private static int midiCount;
    private static int currentIndex;
    private static Player[] players;
    
    public SoundPlayer(GameMIDlet gameMIDlet) // constructor
    {
        midlet = gameMIDlet;
        // -1 means no player is current.
        currentIndex = -1;
        sampleCount = 0;
        midiCount = 0;
        soundEnabled = true;
    }
    
    public static void setSoundEnabled(boolean enabled)
    {
        soundEnabled = enabled;
    }
    
    public static boolean getSoundEnabled()
    {
        return soundEnabled;
    }
    
    public static void loadPlayers(String[] sampleFiles, int sampleFileCount, String[] midiFiles, int midiFileCount) // load the players
    {
        try
        {
            // Samples fill the first slots and MIDI files follow, so MIDI index i lives at
            // sampleFileCount plus i.
            int totalFiles = sampleFileCount + midiFileCount; // total number of files
            players = new Player[totalFiles]; // the player array
            
            // load the sample players
            for (int i = 0; i < sampleFileCount; i++) // loop through the sample files
            {
                try
                {
                    midlet.getClass(); // fails while no MIDlet is set
                    String resourcePath = "/" + sampleFiles[i] + ".wav"; // the file path
                    players[i] = Manager.createPlayer(GameMIDlet.getMIDletResourceAsStream(resourcePath), "audio/x-wav"); // create the player
                }
                catch (Exception exception)
                {
                    // A failed sample leaves a null slot but still counts toward sampleCount;
                    // startPlayer skips nulls.
                    players[i] = null; // no player
                }
            }
            
            // load the MIDI players
            try
            {
                for (int i = 0; i < midiFileCount; i++) // loop through the MIDI files
                {
                    midlet.getClass(); // fails while no MIDlet is set
                    String resourcePath = "/" + midiFiles[i] + ".mid"; // the file path
                    int playerIndex = sampleFileCount + i; // the player index
                    players[playerIndex] = Manager.createPlayer(GameMIDlet.getMIDletResourceAsStream(resourcePath), "audio/midi"); // create the player
                }
            }
            catch (Exception exception)
            {
                // One failed MIDI file disables all MIDI, and players already created are closed.
                for (int i = sampleFileCount; i < sampleFileCount + midiFileCount; i++)
                {
                    if (players[i] != null)
                    {
                        players[i].close();
                        players[i] = null;
                    }
                }
                midiFileCount = 0; // disable the MIDI
            }
            
            // prefetch the players
            for (int i = 0; i < sampleFileCount + midiFileCount; i++) // loop through the players
            {
                try
                {
                    // Prefetching a null slot throws and is skipped alone.
                    players[i].prefetch();
                }
                catch (Exception exception)
                {
                }
            }
            
            sampleCount = sampleFileCount; // the sample count
            midiCount = midiFileCount; // the MIDI count
        }
        catch (Exception exception)
        {
        }
    }
    
    public static boolean hasMidi() // find if there are MIDI tracks
    {
        if (midiCount > 0)
        {
            return true;
        }
        return false;
    }
    
    public static void playSample(int sampleIndex, boolean loop) // play a sample
    {
        if (sampleIndex >= 0 && sampleIndex < sampleCount)
        {
            startPlayer(sampleIndex, loop);
        }
    }
    
    public static boolean isSampleValid(int sampleIndex) // find if a sample is valid
    {
        if (sampleIndex >= 0 && sampleIndex < sampleCount)
        {
            return true;
        }
        return false;
    }
    
    public static void playMidi(int midiIndex, boolean loop) // play a midi
    {
        if (midiIndex >= 0 && midiIndex < midiCount)
        {
            // MIDI indices are offset past the samples.
            startPlayer(midiIndex + sampleCount, loop);
        }
    }
    
    public static void stopCurrent() // stop the current player
    {
        try
        {
            if (currentIndex >= 0)
            {
                // Stop and rewind happen before currentIndex is cleared, so a failure leaves the
                // index set.
                players[currentIndex].stop(); // stop the player
                players[currentIndex].setMediaTime(0L); // start over
            }
            currentIndex = -1; // invalidate the current player
        }
        catch (Exception exception)
        {
        }
    }
    
    public static void releaseAll() // close all the players
    {
        try
        {
            int totalFiles = sampleCount + midiCount; // total number of files
            // Null sample slots are skipped.
            for (int i = 0; i < totalFiles; i++) // loop through the files
            {
                if (players[i] != null)
                {
                    players[i].stop();
                    players[i].close();
                    players[i] = null;
                }
            }
        }
        catch (Exception exception)
        {
        }
    }
    
    public static boolean isCurrentPlaying() // find if a player is playing
    {
        if (currentIndex >= 0)
        {
            // 400 is the STARTED state of a Player.
            if (players[currentIndex].getState() == 400)
            {
                return true;
            }
        }
        return false;
    }
    
    private static void startPlayer(int playerIndex, boolean loop) // start a player
    {
        if (!soundEnabled)
        {
            return;
        }
        
        if (players[playerIndex] != null)
        {
            try
            {
                // A new sound starts only when nothing is playing; otherwise the request is
                // dropped.
                if (currentIndex < 0 || players[currentIndex].getState() != 400) // if there is no current or the current is not playing
                {
                    if (loop)
                    {
                        // Loop count 2 plays the sound twice, not endlessly.
                        players[playerIndex].setLoopCount(2); // loop two times
                    }
                    else
                    {
                        players[playerIndex].setLoopCount(1); // only once
                    }
                    players[playerIndex].start(); // start the player
                    currentIndex = playerIndex; // only a started player becomes current
                }
            }
            catch (Exception exception)
            {
            }
        }
    }
}
