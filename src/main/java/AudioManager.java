/*
 * Plays game audio through one table of MIDP Player objects, with WAV sounds first and MIDI tunes
 * after them, and tracks at most one player as current. The constructor stores the MIDlet used to
 * open resources and must run before load, which builds the table from the name lists. playSound
 * and playMidi map their IDs onto table indexes and pass them to startPlayer. startPlayer closes
 * the current player, rebuilds the requested one from its resource and starts it. stopCurrent and
 * releaseAll close players and clear their slots.
 */
import com.cyreria.GameMIDlet;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class AudioManager
///////////////////////////////////////////////////////////
{
	/**
	 * Resource names without the leading slash or extension; entry i is opened as "/" + name +
	 * ".wav".
	 */
	public static String[]  soundNames;
	public static int       wavFileCount;
	public static String[]  midiNames;
	public static int       midiFileCount;
	////////////////////////////////////////////////////////////
	private static GameMIDlet midlet;
	private static boolean    isSoundEnabled;
	/**
	 * Counts of playable slots, set only at the end of load; they gate playSound and playMidi and
	 * stay 0 from the constructor until then.
	 */
	private static int        wavFilePlayerCount;
	private static int        midiFilePlayerCount;
	/**
	 * Table index of the player last started, or -1 when none is current.
	 */
	private static int        currentPlayer;
	private static Player[]   player;
	////////////////////////////////////////////////////////////
	public static void setEnabled(boolean enable)
	////////////////////////////////////////////////////////////
	{
		isSoundEnabled = enable;
	}
	////////////////////////////////////////////////////////////
	public static void  load(String[] names,   int    wavCount,
                          String[] midiNames, int    midiCount)
	////////////////////////////////////////////////////////////
	{
		soundNames     = names;
		wavFileCount   = wavCount;
		AudioManager.midiNames = midiNames;
		midiFileCount  = midiCount;
		try
		{
			// WAV players take indexes 0 to wavFileCount-1 and MIDI players follow them; with 3
			// WAVs and 2 MIDIs the array has 5 slots and MIDI 1 sits at index 4.
			player = new Player[wavFileCount +
			               midiFileCount];
			for (int i = 0; i < wavFileCount; i++)
			{
				try
				{
					player[i] = Manager.createPlayer(midlet.getMIDletResourceAsStream("/" +
						soundNames[i] + ".wav"), "audio/x-wav");
				}
				catch (Exception e)
				{
					// A missing or unsupported WAV empties only its own slot, and the remaining
					// WAVs still load.
					player[i] = null;
				}
			}
			
			try
			{
				for (int i = 0; i < midiFileCount; i++)
					player[wavFileCount + i] = Manager.createPlayer(midlet.getMIDletResourceAsStream("/" +
						midiNames[i] + ".mid"), "audio/midi");
			}
			catch (Exception e)
			{
				// Only the local count is reset; midiFileCount keeps the requested value.
				midiCount = 0;
				// One failing MIDI discards every MIDI player, including ones already created, so
				// MIDI loading is all or nothing.
				for (int i = wavFileCount; i < player.length; i++)
				{
					if (player[i] != null)
					{
						player[i].close();
						player[i] = null;
					}
				}
			}
			
			for (int i = 0; i < (wavFileCount + midiCount); i++)
			{
			}
			
			wavFilePlayerCount  = wavFileCount;
			// After a MIDI failure this is 0, so playMidi rejects every ID.
			midiFilePlayerCount = midiCount;
		}
		catch (Exception e)
		{
		}
	}
	////////////////////////////////////////////////////////////
	public static void playSound(int nID, boolean looped)
	////////////////////////////////////////////////////////////
	{
		// IDs outside the loaded WAV range are ignored without error.
		if ((nID >= 0) && (nID < wavFilePlayerCount))
			startPlayer(nID, looped);
	}
	////////////////////////////////////////////////////////////
	public static void playMidi(int nID, boolean looped)
	////////////////////////////////////////////////////////////
	{
		if ((nID >= 0) && (nID < midiFilePlayerCount))
			startPlayer(nID + wavFilePlayerCount, looped);
	}
	////////////////////////////////////////////////////////////
	public static void stopCurrent()
	////////////////////////////////////////////////////////////
	{
		// Does nothing when no player is current, so it can be called repeatedly.
		if (currentPlayer >= 0)
		{
			if (player[currentPlayer] != null)
			{
				try
				{
					player[currentPlayer].stop();
					player[currentPlayer].deallocate();
					player[currentPlayer].close();
				}
				catch (Exception e)
				{
				}
				finally
				{
					// Placed in finally so the slot and index are cleared even if stop, deallocate
					// or close throws.
					player[currentPlayer] = null;
					currentPlayer         = -1;
				}
			}
		}
	}
	////////////////////////////////////////////////////////////
	public static void releaseAll()
	////////////////////////////////////////////////////////////
	{
		// Reads the player array, so load must have run first.
		for (int i = 0; i < wavFilePlayerCount +
			midiFilePlayerCount; i++)
		{
			if (player[i] != null)
			{
				try
				{
					player[i].stop();
					player[i].deallocate();
					player[i].close();
				}
				catch (Exception e)
				{
				}
				finally
				{
					player[i] = null;
				}
			}
		}
		currentPlayer = -1;
		System.gc();
	}
	////////////////////////////////////////////////////////////
	private static Player createPlayer(int nID)
	////////////////////////////////////////////////////////////
	{
		Player p = null;
		
		try
		{
			// An index at or past wavFileCount is a MIDI slot and is offset back into midiNames;
			// index 4 with 3 WAVs opens midiNames[1].
			if (nID < wavFileCount)
			{
				try
				{
					p = player[nID] = Manager.createPlayer(midlet.getMIDletResourceAsStream("/" +
						soundNames[nID] + ".wav"), "audio/x-wav");
				}
				catch (Exception e)
				{
					player[nID] = null;
				}
			}
			else
			{
				try
				{
					p = player[nID] = Manager.createPlayer(midlet.getMIDletResourceAsStream("/" +
						midiNames[nID - wavFileCount] + ".mid"), "audio/midi");
				}
				catch (Exception e)
				{
					player[nID] = null;
				}
			}
		}
		catch (Exception e)
		{
		}
		return (p);
	}
	////////////////////////////////////////////////////////////
	private static void startPlayer(int nID, boolean looped)
	////////////////////////////////////////////////////////////
	{
		// With sound disabled the request is dropped and whatever is current keeps playing.
		if (!isSoundEnabled)
			return;
		
		try
		{
			// Only one player sounds at a time: the current one is closed before the new one is
			// built, so starting a sound effect ends any playing music.
			if (currentPlayer >= 0)
			{
				if (player[currentPlayer] != null)
				{
					try
					{
						player[currentPlayer].stop();
						player[currentPlayer].deallocate();
						player[currentPlayer].close();
					}
					catch (Exception e)
					{
					}
					finally
					{
						player[currentPlayer] = null;
					}
				}
			}
			
			// Any player already in the slot, such as one opened by load, is closed and replaced
			// by a freshly created one.
			if (player[nID] != null)
				player[nID].close();
			player[nID] = createPlayer(nID);
			if (player[nID] == null)
				return;
			
			player[nID].realize();
			player[nID].prefetch();
			
			// Recorded before the volume and start calls, so stopCurrent can still close this
			// player if either of them throws.
			currentPlayer = nID;
			
			((VolumeControl) (((Controllable) player[nID]).
			                  getControl("VolumeControl"))).
			setLevel(100);
			player[nID].start();
		}
		catch (Exception e)
		{
		}
	}
	////////////////////////////////////////////////////////////
	public AudioManager(GameMIDlet m)
		////////////////////////////////////////////////////////////
	{
		// Sets shared static state that load and createPlayer rely on to open resources.
		midlet         = m;
		currentPlayer  = -1;
		wavFilePlayerCount  = 0;
		midiFilePlayerCount = 0;
		isSoundEnabled = true;
	}
}
