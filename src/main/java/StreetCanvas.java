/*
 * Runs the game from one background thread. Each pass of run() picks an update by gameState
 * (loading, logos, menu, match or replay), then repaints so paint() draws the screen for that same
 * state. Key presses become a bit mask in eventFlags through keyMap, and touches in the bottom
 * corners become soft-key presses, so the update code only reads bits. Both loading screens
 * advance one step per frame and start over after a 20-frame pause when a step fails. Hiding the
 * canvas, or 60 seconds without a key press during a match, sets finishedFlag and sends play back
 * through the menu loader.
 */
import com.hellomoto.fullscreen.FullCn;
import com.cyreria.GameMIDlet;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Everything is static, so the one thread started by start() and the key and paint callbacks all
 * work on the same fields without locking.
 */
public final class StreetCanvas extends FullCn implements Runnable
{
	public static StreetGame scene;
	// idle deadline, pushed forward on every key press
	private static long deadline;
	private static String[] sfxNames = {"passshoot", "goal", "trick", "gamebreaker", "slidetackle"};
	private static String[] musicNames = {"music"};
	private static Thread thread;
	private static Image[] logoImages;
	private static int menuSelection;
	// state entered once loading has finished
	public static int nextState;
	private static int cursorX;
	private static int cursorY;
	private static int scrollX;
	/**
	 * Used two ways: loadResources counts it down below zero, and updateLogos uses it as a
	 * millisecond timestamp, truncated to int like every value it is compared with.
	 */
	private static int moveState;
	private static int logoIndex;
	/**
	 * Counts down frames before a load begins, then keeps going negative so that -pauseTimer is
	 * the current load step, e.g. -3 runs step 3.
	 */
	private static int pauseTimer;
	public static int selectedOption;
	private static int tickCount;
	private static int stepCount;
	private static int holdTime;
	private static int delayTime;
	private static int messageTimer;
	private static int messageIndex;
	private static int textOffset;
	private static int pageIndex;
	private static int itemCount;
	private static int loadStage;
	private static int loadError;
	private static int frameDelay;
	private static int fadeLevel;
	private static int soundIndex;
	private static int chainCount;
	private static int lastMove;
	private static int bannerTimer;
	private static int[] palette;
	private static int[] workObject;
	private static int[] ballPosition;
	private static int[] ballVelocity;
	private static int[] ballTarget;
	private static int[] laneX;
	private static int[] laneY;
	private static int[] pathX;
	private static int[] pathY;
	private static int[] trailY;
	private static int[][] gridCells;
	private static int[][] formationTable;
	/**
	 * Values read by run(): 1 resource load, 2 logos, 3 menu loading, 4 and 7 menu input, 5 match
	 * loading, 6 match, 10 replay, and 8 ends the loop and exits.
	 */
	public static int gameState;
	public static int matchType;
	private static int queueStart;
	private static int queueEnd;
	public static boolean restartMatch;
	/**
	 * Set when the canvas is hidden or not shown. States 3, 6 and 10 clear it and restart loading,
	 * and paint() skips the match while it is set.
	 */
	public static boolean finishedFlag;
	private static boolean attackReady;
	private static boolean initialized;
	private static boolean boosting;
	private static boolean active;
	private static boolean bigKick;
	private static boolean aiPlanning;
	private static boolean ballLoose;
	private static boolean ballHeld;
	private static boolean goalScored;
	private static boolean halfTime;
	private static boolean overtime;
	private static boolean loadingDone;
	private static boolean replayActive;
	private static boolean attackPending;
	private static short[][] frameTables;
	// maps key codes (low byte) to key bits
	private static byte[] keyMap;
	private static byte[] powerTable;
	public static byte[][] menuImages;
	private static byte[] headingTable;
	private static byte[] iconX;
	private static byte[] iconY;
	private static byte[] textBytes;
	private static int[] frameIndexMap;
	public static int lastKey;
	public static int gcCounter;
	private static int menuRow;
	private static int menuCol;
	private static int[] biasTable;
	private static int[] rateTable;
	private static int[] phaseTable;
	public static byte[][] dataBytesA;
	public static byte[][] bannerImages;
	private static int textLength;
	private static short[] colorValues;
	private static Image bufferImage;
	private static Graphics backBufferGraphics;
	private static int viewX;
	private static int viewY;
	private static int viewWidth;
	private static int viewHeight;
	private static int viewMode;
	private static int[] indices;

	static
	{
		int[] phaseOrder = {0, 1, 2, 1};
		palette = new int[]{0, 1, 0, 0, 1, 0};
		workObject = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		kickXTable = new int[]{3145728, 1572864, 3145728, 4718592};
		kickYTable = new int[]{131072, 3932160, 3604480, 3932160};
		laneX = new int[]{3145728, 1572864, 3145728, 4718592};
		laneY = new int[]{131072, 1966080, 2293760, 1966080};
		formationTable = new int[][]{{0, 0}, {0, 0}, {0, 0}, {0, 0}};
		// One int array per row, grouped by script. The first element of each row varies and the
		// number of elements after it varies with it.
		playScripts = new int[][][]{{{1, 30, 3}, {19, 1, 40, 1}, {19, 1, 2, 131072}, {15, -6}, {8}, {1, 30, 3}, {29, 0},
				{19, 1, 2, 327680}, {19, 0, 2, 327680}, {8}, {1, 30, 3}, {19, 1, 2, 393216}, {19, 0, 2, 393216}, {8},
				{1, 30, 3}, {19, 1, 2, 327680}, {19, 0, 2, 393216}, {8}, {1, 30, 2}, {19, 1, 2, 262144},
				{19, 0, 2, 393216}, {8}, {12, 900, 27}, {1, 30, 2}, {19, 1, 2, 131072}, {19, 0, 2, 393216}, {8},
				{17, 0, 41}, {5, 0, 1, 0}, {19, 0, 8, 458752}, {26, 18}, {8}, {1, 30, 2}, {19, 1, 2, 0}, {8},
				{1, 30, 5}, {8}, {1, 30, 5}, {8}, {1, 30, 5}, {8}, {1, 30, 5}, {8}, {19, 1, 40, 0}, {8}, {8}, {8}, {8},
				{8}, {8}, {21}, {8}, {8}, {8}, {8}, {8}, {8}, {8}, {8}, {8}, {21}, {8}, {8}, {8}, {8}, {8}, {8}, {8},
				{8}, {8}, {21}, {8}, {8}, {8}, {8}, {8}, {8}, {8}, {21}, {8}, {8}, {8}, {8}, {8}, {8}, {21}, {8}, {8},
				{8}, {7}, {9, 10}},
				{{1, 30, 0}, {29, 1}, {12, 900, 27}, {27, 0, 1}, {8}, {1, 30, 0}, {19, 1, 2, 131072}, {8}, {1, 30, 0},
				{19, 1, 2, 131072}, {14, 131072, 0}, {8}, {1, 30, 0}, {19, 1, 2, 65536}, {14, 98304, 0}, {8},
				{1, 30, 0}, {19, 1, 2, 65536}, {8}, {1, 30, 0}, {19, 1, 2, 0}, {14, 65536, 0}, {8}, {8}, {8}, {8}, {8},
				{14, -65536, 0}, {8}, {14, -65536, 0}, {8}, {14, -65536, 0}, {8}, {14, -65536, 0}, {8}, {14, -32768, 0},
				{8}, {13}, {8}, {7}, {11, 200}, {25}, {9, 10}},
				{{1, 30, 0}, {17, 2, 30}, {12, 900, 27}, {27, 0, 1}, {8}, {29, 2}, {16, 3, 1}, {15, 4}, {8}, {16, 3, 1},
				{15, 4}, {8}, {14, 65536, 0}, {8}, {14, 65536, 0}, {16, 3, 1}, {15, 2}, {8}, {14, 65536, 0}, {8},
				{16, 3, 1}, {15, 2}, {8}, {14, 65536, 0}, {8}, {16, 3, 1}, {15, 3}, {8}, {16, 3, 1}, {15, 3}, {8},
				{14, -65536, 0}, {8}, {16, 3, 1}, {15, 3}, {8}, {14, -65536, 0}, {8}, {16, 3, 1}, {15, 4},
				{14, -65536, 0}, {8}, {11, 600}, {25}, {18, 2, 30}, {15, 255}, {7}, {9, 10}},
				{{1, 30, 2}, {12, 900, 27}, {27, 0, 1}, {8}, {29, 3}, {1, 30, 2}, {8}, {1, 30, 2}, {8}, {1, 30, 2}, {8},
				{19, 1, 2, 393216}, {19, 0, 2, 393216}, {1, 30, 5}, {8}, {1, 30, 5}, {19, 1, 2, 524288},
				{19, 0, 2, 524288}, {14, 65536, 0}, {8}, {1, 30, 5}, {14, 65536, 0}, {19, 1, 2, 393216},
				{19, 0, 2, 393216}, {8}, {14, 32768, 0}, {1, 30, 5}, {8}, {1, 30, 5}, {8}, {8}, {8}, {14, -32768, 0},
				{8}, {14, -32768, 0}, {8}, {14, -32768, 0}, {8}, {14, -32768, 0}, {7}, {11, 600}, {25}, {9, 10}},
				{{12, 900, 27}, {28}, {27, 0, 1}, {29, 4}, {1, 30, 3}, {20}, {8}, {8}, {8}, {14, 65536, 0}, {8},
				{14, 65536, 0}, {8}, {14, 65536, 0}, {8}, {14, 65536, 0}, {8}, {8}, {8}, {8}, {8}, {8},
				{14, -131072, 0}, {8}, {14, -131072, 0}, {8}, {21}, {8}, {8}, {21}, {8}, {8}, {21}, {8}, {8}, {21}, {8},
				{8}, {21}, {8}, {8}, {21}, {8}, {8}, {7}, {9, 10}},
				{{12, 900, 27}, {28}, {27, 0, 1}, {1, 30, 3}, {29, 5}, {19, 0, 8, 327680}, {20}, {19, 0, 8, 327680},
				{8}, {8}, {16, 3, 1}, {8}, {14, 65536, 0}, {8}, {16, 3, 1}, {14, 65536, 0}, {8}, {14, 65536, 0}, {8},
				{16, 3, 1}, {14, 65536, 0}, {8}, {8}, {16, 3, 1}, {8}, {8}, {8}, {16, 3, 1}, {8}, {14, -131072, 0}, {8},
				{16, 3, 1}, {14, -131072, 0}, {8}, {16, 3, 1}, {8}, {8}, {16, 3, 1}, {8}, {8}, {8}, {21}, {8}, {8},
				{21}, {8}, {8}, {21}, {8}, {8}, {21}, {8}, {8}, {7}, {9, 10}},
				{{1, 108, 0}, {19, 1, 40, 1}, {30, 900, 27}, {12, 900, 27}, {10, 0}, {5, 10, 1}, {29, 6},
				{19, 0, 8, 524288}, {8}, {8}, {8}, {1, 108, 0}, {8}, {8}, {1, 108, 5}, {8}, {1, 108, 5}, {8},
				{1, 108, 5}, {8}, {22, 1200}, {11, 500}, {1, 108, 5}, {8}, {1, 108, 8}, {8}, {1, 108, 8}, {8},
				{1, 108, 8}, {8}, {1, 108, 8}, {19, 1, 40, 0}, {8}, {1, 108, 8}, {8}, {1, 108, 8}, {8}, {1, 108, 8},
				{8}, {1, 108, 8}, {8}, {1, 108, 8}, {8}, {1, 108, 8}, {8}, {1, 108, 8}, {8}, {1, 108, 8}, {8},
				{1, 108, 8}, {8}, {8}, {7}, {9, 10}},
				{{10, 0}, {29, 7}, {19, 0, 20, 1}, {1, 30, 2}, {8}, {23, -1}, {7}, {11, 200}, {9, 0}},
				{{10, 0}, {29, 8}, {19, 0, 20, 2}, {1, 16, 0}, {23, -1}, {10, 0}, {8}, {1, 16, 0}, {8}, {1, 16, 0}, {8},
				{1, 16, 0}, {8}, {1, 78, 0}, {7}, {11, 200}, {9, 0}},
				{{10, 0}, {29, 9}, {19, 0, 20, 2}, {1, 16, 0}, {23, -1}, {10, 0}, {8}, {1, 16, 0}, {8}, {1, 16, 0}, {8},
				{1, 16, 0}, {8}, {1, 78, 0}, {7}, {11, 200}, {9, 0}},
				{{29, 10}, {1, 30, 0}, {10, 1}, {8}, {8}, {11, 200}, {22, 0}, {7}, {8}, {8}, {8}, {8}, {1, 30, 0}, {8},
				{8}, {9, 0}}};
		int[][] colorRows = {{7, 255, 0, 0}, {8, 235, 0, 0}, {9, 205, 0, 0}, {1, 0, 255, 0}, {2, 0, 200, 0}, {3, 0, 180, 0}};
		attackReady = false;
		powerTable = new byte[]{50, 50, 30, 10, 10, 10, 30, 50};
		headingTable = new byte[]{0, 4, 0, 0, 6, 5, 7, 0, 2, 3, 1, 0, 0, 0, 0, 0, 0};
		iconX = new byte[]{0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 1,
				1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 3};
		frameIndexMap = new int[]{0, 1, 2, 3, 4, 5, 6, 6, 6, 6, 7, 8, 9, 10, 11, 12, 13, 13, 13, 13};
		hitBoxTable = new int[]{74, 158, 89, 143, 101, 131, 79, 203, 77, 189, 74, 176, 70, 153, 71, 158, 72, 163, 73, 168, 692,
				158, 679, 143, 670, 131, 699, 203, 702, 189, 704, 176, 710, 153, 709, 158, 708, 163, 707, 168};
		lastKey = -1;
		scoreBuffer = new int[4];
		orderTable = new int[]{0, 1, 2, 3, 4};
		cornerPoints = new int[16];
		cornerAngles = new int[10];
		angleDiffs = new int[4];
		menuRow = 0;
		menuCol = 0;
		trailX = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		biasTable = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		rateTable = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		phaseTable = new int[]{0, 1, 2, 2};
		byte[] zeroDigits = {48, 48};
		textBytes = new byte[]{48, 48, 48, 48, 48, 48};
		hitTable = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
		indices = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
	}

	// first call loads the first logo, the next one sets up keys, sound and the remaining resources
	private static void loadResources()
	{
		// The first call that takes moveState below 0 only loads the first logo. The next
		// call finds logoImages already set and does the full setup.
		if (--moveState < 0)
		{
			if (logoImages == null)
			{
				logoImages = new Image[3];
				logoImages[0] = GameUtil.loadImage("/logo0.png");
				return;
			}
			// Only the low byte of a key code is used, so 256 entries cover both the digit key
			// codes and negative codes such as -3, whose low byte is 253.
			keyMap = new byte[256];
			GameUtil.initAtanTable();
			SoundPlayer.loadPlayers(sfxNames, 5, musicNames, 1);
			scene = new StreetGame(FIFAStreet2.streetCanvas);
			for (int i = 0; i < 256; i++)
			{
				keyMap[i] = 0;
			}
			keyMap[50] = 4;
			keyMap[56] = 8;
			keyMap[52] = 1;
			keyMap[54] = 2;
			keyMap[53] = 16;
			keyMap[35] = -128;
			keyMap[42] = -128;
			// The corner digits combine the bits of two neighbouring keys. '1' gets 5, which is
			// the bits of '2' (4) and '4' (1), and '9' gets 10, which is the bits of '8' (8) and
			// '6' (2).
			keyMap[49] = 5;
			keyMap[51] = 6;
			keyMap[55] = 9;
			keyMap[57] = 10;
			keyMap[253] = 1;
			keyMap[252] = 2;
			keyMap[255] = 4;
			keyMap[254] = 8;
			keyMap[251] = 16;
			keyMap[250] = 64;
			keyMap[249] = 32;
			activeCars = new int[2][];
			gaugeData = new int[2][15];
			carStates = new int[2][4][75];
			playerState = new int[21];
			menuImages = new byte[8][17];
			spriteImages = new Image[18];
			animData = new byte[18][];
			frameTables = new short[18][];
			for (int i = 1; i < 3; i++)
			{
				logoImages[i] = GameUtil.loadImage(new StringBuffer().append("/logo").append(i).append(".png").toString());
			}
			// Soft-key presses are only mapped from here on. Before this point KEYPRESSED records
			// lastKey and the deadline but leaves eventFlags alone.
			setGameState(2);
			loadingDone = false;
			loadStage = 1;
		}
	}

	public final synchronized void start()
	{
		if (thread == null)
		{
			thread = new Thread(this);
			// Priority 9 sits just below Thread.MAX_PRIORITY (10), so the game loop is preferred
			// over ordinary threads.
			thread.setPriority(9);
			thread.start();
		}
	}

	private static synchronized void stopThread()
	{
		thread = null;
	}

	public final synchronized void hideNotify()
	{
		finishedFlag = true;
		pauseTimer = 0;
		// finishedFlag is picked up on the next frame by the state handlers in run(). This only
		// stops sound and clears the load countdown.
		SoundPlayer.stopCurrent();
	}

	public final synchronized void showNotify()
	{
		// A key that was held when the canvas was hidden may never send a release, so its bits are
		// cleared here.
		eventFlags = 0;
		if (scene != null)
		{
			StreetGame.redrawPending = 10;
		}
	}

	public final void KEYREPEATED(int keyCode)
	{
	}

	public final void KEYRELEASED(int keyCode)
	{
		// All bits are cleared, so only one key is tracked at a time. Releasing any key drops the
		// bits of the key still held.
		eventFlags = 0;
	}

	public final void pointerPressed(int x, int y)
	{
		// bottom corners act as the soft keys
		if (x < 50 && y > 300)
		{
			KEYPRESSED(-6);
		}
		// Both corners are 50 pixels wide, measured from the edges of the 240-pixel-wide screen.
		// In keyMap, -6 (low byte 250) gives bit 64 and -7 (low byte 249) gives bit 32.
		if (x > 190 && y > 300)
		{
			KEYPRESSED(-7);
		}
	}

	public final void KEYPRESSED(int keyCode)
	{
		lastKey = keyCode;
		deadline = System.currentTimeMillis() + 60000L;
		if (keyMap != null)
		{
			// The byte is masked so that the '#' and '*' entries, stored as -128, become bit 128
			// and not a negative int.
			eventFlags = keyMap[keyCode & 0xff] & 0xff;
		}
	}

	public final void run()
	{
		while (thread != null && FIFAStreet2.streetCanvas != null)
		{
			int frameStart = (int) System.currentTimeMillis();
			// Checking this every frame catches a hidden canvas even when hideNotify was not
			// called.
			if (!isShown())
			{
				finishedFlag = true;
			}
			switch (gameState)
			{
				case 1:
					loadResources();
					break;
				case 2:
					updateLogos();
					break;
				case 3:
					if (finishedFlag)
					{
						finishedFlag = false;
						StreetGame.releaseResources();
						setGameState(3);
					}
					updateMenuLoading();
					break;
				case 4:
				case 7:
					// The menu reads each press once, because the bits are cleared right after it
					// handles them.
					StreetGame.updateMenu(eventFlags);
					eventFlags = 0;
					break;
				case 5:
					updateMatchLoading();
					break;
				case 6:
					if (FIFAStreet2.streetCanvas == null)
					{
						break;
					}
					// deadline is pushed 60 seconds forward on every key press, so an idle match
					// or a hidden canvas leaves through the menu loader, which then enters state
					// 7.
					if (!finishedFlag && System.currentTimeMillis() <= deadline)
					{
						updatePlay();
						break;
					}
					finishedFlag = false;
					setPendingScreen(7);
					setGameState(3);
					break;
				case 10:
				{
					if (finishedFlag)
					{
						finishedFlag = false;
						setPendingScreen(7);
						setGameState(3);
					}
					short[] queue = eventQueue;
					int pos;
					// skip to the next entry marked with -32768
					for (pos = (queueWriteIndex + 4) % 8000; queue[pos + 0] != -32768; pos = (pos + 4) % 8000)
					{
					}
					queueWriteIndex = pos;
					// Because + binds tighter than &, this is (bannerTimer + 1) & 0xf, which cycles
					// 0 to 15.
					bannerTimer = bannerTimer + 1 & 0xf;
					// The replay goes on until it reaches queueEnd or a key with bit 16 or 32 is
					// held. Either bit ends it early, e.g. '5' (16) or the right soft key (32).
					if (queueWriteIndex != queueEnd && (eventFlags & 0x30) == 0)
					{
						break;
					}
					queueWriteIndex = queueEnd;
					eventFlags = 0;
					// Index 5 of each team's stats is compared with StreetGame.settingsValues[2]. The
					// phase started depends on whether either team has reached that limit.
					if (gaugeData[0][5] < StreetGame.settingsValues[2] && gaugeData[1][5] < StreetGame.settingsValues[2])
					{
						setPlayPhase(128);
					}
					else
					{
						setPlayPhase(4);
					}
					setGameState(6);
					SoundPlayer.stopCurrent();
					break;
				}
				default:
					break;
			}
			repaint();
			serviceRepaints();
			// The counter runs 0 to 64 and resets, so System.gc() runs once every 65 frames.
			if (gcCounter < 64)
			{
				gcCounter++;
			}
			else
			{
				gcCounter = 0;
				System.gc();
			}
			int sleepTime;
			// The frame budget is 66 ms, with at least 21 ms of sleep. A 30 ms frame sleeps 36 ms,
			// and a 60 ms frame sleeps 21 ms instead of 6. The fixed 5 ms sleep below comes on top
			// of either.
			if ((sleepTime = 66 - ((int) System.currentTimeMillis() - frameStart)) < 21)
			{
				sleepTime = 21;
			}
			try
			{
				Thread.sleep(5L);
				Thread.yield();
			}
			catch (Exception e)
			{
			}
			if (sleepTime > 0)
			{
				try
				{
					Thread.yield();
					Thread.sleep(sleepTime);
				}
				catch (Exception e)
				{
				}
			}
			try
			{
				Thread.yield();
			}
			catch (Exception e)
			{
			}
			// The state is checked after the sleep, so the frame in which state 8 was set is still
			// painted before the MIDlet exits.
			if (gameState == 8)
			{
				stopThread();
				((FIFAStreet2) midlet).quit();
			}
		}
	}

	public final void paint(Graphics graphics)
	{
		if (initialized)
		{
			// The logo is centred at (120, 160) with anchor 3, which is Graphics.HCENTER |
			// VCENTER. The screen stays black until loadResources has loaded the first logo.
			if (gameState == 1)
			{
				if (logoImages != null && logoImages[0] != null)
				{
					graphics.setGrayScale(255);
					graphics.fillRect(0, 0, 240, 320);
					graphics.drawImage(logoImages[0], 120, 160, 3);
				}
				else
				{
					graphics.setClip(0, 0, 240, 320);
					graphics.setColor(0);
					graphics.fillRect(0, 0, 240, 320);
				}
			}
			if (gameState == 2)
			{
				paintLogos(graphics);
			}
			if (gameState == 3)
			{
				paintMenuLoading(graphics);
			}
			if (gameState == 7 || gameState == 4)
			{
				StreetGame.paintMenu(graphics);
			}
			if (gameState == 5)
			{
				paintMatchLoading(graphics);
			}
			if (gameState == 6)
			{
				// Any exception thrown while painting the match is caught here, so it never
				// reaches the paint caller.
				try
				{
					if (!finishedFlag)
					{
						renderFrame(graphics);
					}
				}
				catch (Exception e)
				{
				}
			}
			if (gameState == 10)
			{
				drawQueuedEvents(graphics);
			}
		}
	}

	private static void paintLoading(Graphics graphics)
	{
		graphics.setColor(0);
		graphics.setClip(0, 0, 240, 320);
		graphics.fillRect(0, 0, 240, 320);
		if (scene != null)
		{
			// The current load step is passed on. During the 20-frame pause before a restart,
			// pauseTimer is positive, so the value is negative.
			StreetGame.drawProgressBar(graphics, -pauseTimer);
		}
	}

	private static void updateMatchLoading()
	{
		pauseTimer--;
		if (pauseTimer == 0)
		{
			StreetGame.releaseResources();
			// Only matchType 7 passes false, here and on a restart after a failed step.
			unloadAssets(matchType != 7);
			loadError = 0;
		}
		if (pauseTimer <= 0)
		{
			loadAssets(matchType != 7, -pauseTimer);
			// restart the loading if a step failed
			if (loadError != 0)
			{
				// Restarting sets pauseTimer to 20. That gives 20 frames of waiting, then
				// unloadAssets runs again when the counter reaches 0 and steps begin from 0.
				unloadAssets(matchType != 7);
				pauseTimer = 20;
				return;
			}
			// Step 14 is the last. The state changes on the same frame that step runs, as long as
			// it did not fail.
			if (-pauseTimer == 14)
			{
				setGameState(nextState);
			}
		}
	}

	private static void paintMatchLoading(Graphics graphics)
	{
		paintLoading(graphics);
	}

	private static void updateMenuLoading()
	{
		pauseTimer--;
		if (pauseTimer <= 0)
		{
			int offset = 0;
			if (matchType == 9)
			{
				// Match type 9 shifts the steps run by StreetGame.loadResourceStep by 42. Any return other
				// than 1 resets the screen and retries from step 0 after 20 frames.
				offset = 42;
			}
			if (StreetGame.loadResourceStep(-pauseTimer, offset) == 1)
			{
				if (-pauseTimer == 14)
				{
					setGameState(nextState);
					return;
				}
			}
			else
			{
				StreetGame.releaseResources();
				pauseTimer = 20;
			}
		}
	}

	private static void paintMenuLoading(Graphics graphics)
	{
		paintLoading(graphics);
	}

	// shows each logo for two seconds, then frees them and moves on
	private static void updateLogos()
	{
		int elapsed;
		// Each logo stays up for just over 2000 ms. After the third logo, index 3 triggers the
		// release of all three images and the move to menu loading.
		if ((elapsed = (int) System.currentTimeMillis() - moveState) > 2000)
		{
			moveState = (int) System.currentTimeMillis();
			logoIndex++;
			if (logoIndex == 3)
			{
				for (int i = 0; i < 3; i++)
				{
					logoImages[i] = null;
				}
				logoImages = null;
				setPendingScreen(4);
				setGameState(3);
			}
			// Called on every logo change, so the freed logo images can be reclaimed before menu
			// loading starts.
			System.gc();
		}
	}

	private static void paintLogos(Graphics graphics)
	{
		graphics.setGrayScale(255);
		graphics.fillRect(0, 0, 240, 320);
		// logoIndex only reaches 3 in the same update that leaves state 2, so this never reads
		// past the three logos.
		graphics.drawImage(logoImages[logoIndex], 120, 160, 3);
	}

/*
 * Runs a two-sided ball match. loadAssets fills static image and table slots one numbered stage
 * per call. setGameState switches top-level states such as setup, results, menu and replay.
 * setPlayPhase and updatePlay drive the per-frame phases of play. All state is static and shared,
 * so order matters: buffers allocated by loadAssets stages 5 and 6 with the flag true must exist
 * before resetState or setGameState(6) runs. Positions and velocities are 16.16 fixed-point ints,
 * shifted right by 16 for whole units and by 8 before squaring so the squares stay within int
 * range.
 */
  private static int[] activeCar;
  private static byte[] columnMasks;
  private static int pendingCount;
  private static int messageId;
  private static int cooldown2;
  private static int cooldown3;
  private static int lastKind;
  private static int attenuation;
  private static boolean flagT;
  private static boolean flagS;
  private static int kickIndex;
  private static int[] lastShot;
  private static int anyCarActive;
  private static int ballIdleTimer;
  private static int frameCount;
  private static int replayStart;
  private static boolean flagB;
  private static int[] activeState;
  private static int[] cellIndex;
  private static int subRole;
  
  /**
   * Unknown stage numbers return without work. Stage 1 builds the tile buffer from the image and
   * map loaded in stage 0, so 0 must run first. Any exception only sets loadError to 1, leaving
   * the rest of that stage's slots unset.
   */
  private static void loadAssets(boolean paramBoolean, int paramInt)
  {
    try
    {
      int i;
      byte[] arrayOfByte2;
      switch (paramInt)
      {
      default: 
        return;
      case 0: 
        byte[] arrayOfByte1 = GameUtil.loadBytes("/pitchpal.bin", 1468);
        arrayOfByte2 = GameUtil.loadBytes("/pitch.png", 31453);
        i = StreetGame.labelIndices[10];
        spriteImages[0] = GameUtil.loadImageFromBuffer(arrayOfByte2, arrayOfByte1, 31453, i);
        System.gc();
        frameTables[0] = GameUtil.loadShorts("/pitch.map", 2058);
        return;
      case 1: 
        initTileBuffer(spriteImages[0], frameTables[0], 49, 21);
        return;
      case 2: 
        spriteImages[1] = GameUtil.loadImage("/pitch_fence.png");
        animData[1] = GameUtil.loadBytes("/pitch_fence.bin", 16);
        return;
      case 3: 
        byte[] arrayOfByte3 = GameUtil.loadBytes("/players_newpal.bin", 1214);
        byte[] arrayOfByte4 = GameUtil.loadBytes("/players_new.png", 15600);
        i = StreetGame.labelIndices[11];
        spriteImages[2] = GameUtil.loadImageFromBuffer(arrayOfByte4, arrayOfByte3, 15600, i);
        i = StreetGame.labelIndices[12];
        spriteImages[3] = GameUtil.loadImageFromBuffer(arrayOfByte4, arrayOfByte3, 15600, i);
        gaugeData[0][10] = StreetGame.labelIndices[4];
        gaugeData[1][10] = StreetGame.labelIndices[5];
        System.gc();
        frameTables[2] = GameUtil.loadShorts("/players_new.bin", 1368);
        return;
      case 4: 
        spriteImages[6] = GameUtil.loadImage("/markers.png");
        animData[6] = GameUtil.loadBytes("/markers.bin", 52);
        animData[4] = GameUtil.loadBytes("/pstate.bin", 116);
        return;
      case 5: 
        sineTable = GameUtil.buildSinTable();
        byte[] arrayOfByte5 = GameUtil.loadBytes("/ballpal.bin", 92);
        arrayOfByte2 = GameUtil.loadBytes("/ball.png", 618);
        spriteImages[5] = GameUtil.loadImageFromBuffer(arrayOfByte2, arrayOfByte5, 618, StreetGame.settingsValues[3]);
        System.gc();
        // Per-match buffers are allocated only when the flag is true; with it false the arrays
        // from an earlier load are kept, and resetState needs them to exist.
        if (paramBoolean)
        {
          cellOf = new int[2][4];
          lastShot = new int[4];
          cellIndex = new int[4];
          animFrames = new byte[2][384];
          pitchMask = new byte[24];
          columnMasks = new byte[32];
          blockedDirections = new byte[8];
          angleHistogram = new byte[32];
          eventQueue = new short[8000];
        }
        return;
      case 6: 
        if (paramBoolean)
        {
          eventSlotFlags = new byte[85];
          // Every slot starts at -1.
          for (i = 0; i < 85; i++) {
            eventSlotFlags[i] = -1;
          }
        }
        return;
      case 7: 
        spriteImages[8] = GameUtil.loadImage("/flags.png");
        animData[8] = GameUtil.loadBytes("/flags.bin", 80);
        return;
      case 8: 
        spriteImages[9] = GameUtil.loadImage("/hud2.png");
        animData[9] = GameUtil.loadBytes("/hud2.bin", 28);
        byte[] arrayOfByte6 = GameUtil.loadBytes("/shadowspal.bin", 73);
        arrayOfByte2 = GameUtil.loadBytes("/shadows.png", 603);
        i = StreetGame.labelIndices[10];
        spriteImages[10] = GameUtil.loadImageFromBuffer(arrayOfByte2, arrayOfByte6, 603, i);
        System.gc();
        animData[10] = GameUtil.loadBytes("/shadows.bin", 108);
        return;
      case 9: 
        spriteImages[11] = GameUtil.loadImage("/ball_trail.png");
        animData[11] = GameUtil.loadBytes("/ball_trail.bin", 18);
        return;
      case 10: 
        // Reuses the palette file and palette option of the stage 5 ball image.
        byte[] arrayOfByte7 = GameUtil.loadBytes("/ballpal.bin", 92);
        arrayOfByte2 = GameUtil.loadBytes("/ball_net.png", 155);
        spriteImages[17] = GameUtil.loadImageFromBuffer(arrayOfByte2, arrayOfByte7, 155, StreetGame.settingsValues[3]);
        System.gc();
        spriteImages[12] = GameUtil.loadImage("/post.png");
        animData[12] = GameUtil.loadBytes("/post.bin", 56);
        return;
      }
    }
    catch (Exception localException)
    {
      loadError = 1;
    }
  }
  
  /**
   * Drops all 18 image and animation slots. The event queue is dropped only when the flag is true,
   * so setGameState(3), which passes false, keeps recorded replay data.
   */
  public static void unloadAssets(boolean paramBoolean)
  {
    for (int i = 0; i < 18; i++)
    {
      spriteImages[i] = null;
      animData[i] = null;
    }
    if (paramBoolean) {
      eventQueue = null;
    }
    releaseTileBuffer();
  }
  
  /**
   * Both mask arrays get nonzero values only at their edges (two entries at each end of pitchMask,
   * four at each end of columnMasks) and zero inside. The slot arrays go to -1 and the histograms
   * and frame buffers are zeroed.
   */
  private static void resetState()
  {
    int i;
    for (i = 0; i < 24; i++)
    {
      if (i < 2) {
        pitchMask[i] = -32;
      } else if (i > 21) {
        pitchMask[i] = 14;
      } else {
        pitchMask[i] = 0;
      }
    }
    for (i = 0; i < 32; i++)
    {
      if (i < 4) {
        columnMasks[i] = 56;
      } else if (i > 27) {
        columnMasks[i] = -125;
      } else {
        columnMasks[i] = 0;
      }
    }
    anyCarActive = 0;
    for (i = 0; i < 4; i++)
    {
      cellOf[0][i] = -1;
      cellOf[1][i] = -1;
      cellIndex[i] = -1;
      lastShot[i] = -1;
    }
    for (i = 0; i < 8; i++) {
      blockedDirections[i] = 0;
    }
    for (i = 0; i < 32; i++) {
      angleHistogram[i] = 0;
    }
    for (i = 0; i < 384; i++)
    {
      animFrames[0][i] = 0;
      animFrames[1][i] = 0;
    }
    // The idle countdown restarts at 1000 and ballOwner is cleared to -1.
    ballIdleTimer = 1000;
    ballOwner = -1;
  }
  
  /**
   * Combines two bytes low byte first; masking with 0xFF stops sign extension, so bytes 0x34,0x12
   * give 0x1234 (4660) and 0xFF,0xFF give 65535 rather than -1.
   */
  public static int readShortLE(byte[] paramArrayOfByte, int paramInt)
  {
    return paramArrayOfByte[paramInt] & 0xFF | (paramArrayOfByte[(paramInt + 1)] & 0xFF) << 8;
  }
  
  public static int readUnsignedByte(byte[] paramArrayOfByte, int paramInt)
  {
    return paramArrayOfByte[paramInt] & 0xFF;
  }
  
  public static void setPendingScreen(int paramInt)
  {
    nextState = paramInt;
  }
  
  /**
   * Runs the entry actions of the new state and clears eventFlags on every accepted change. State
   * 9 copies statistics and then calls this method again with 3, so one call can pass through two
   * states.
   */
  public static void setGameState(int paramInt)
  {
    if (gameState == 8) {
      return;
    }
    eventFlags = 0;
    // The previous state decides below whether entering state 6 sets a new deadline.
    int i = gameState;
    gameState = paramInt;
    switch (paramInt)
    {
    case 1: 
      moveState = 3;
      return;
    case 2: 
      // The cast keeps only the low 32 bits of the clock.
      moveState = (int)System.currentTimeMillis();
      return;
    case 3: 
      pauseTimer = 20;
      unloadAssets(false);
      StreetGame.releaseFonts();
      StreetGame.loadFonts(0, 2, -1, -1);
      return;
    case 5: 
      pauseTimer = 20;
      StreetGame.loadFonts(-1, -1, 3, 4);
      return;
    case 6: 
      // Full match setup runs only when restartMatch is set; otherwise entering 6 only clears
      // per-kickoff data through resetState.
      if (restartMatch)
      {
        abilityMask = 0;
        pendingCount = 0;
        eventFlags = 0;
        for (int j = 0; j < 21; j++) {
          playerState[j] = 0;
        }
        activeSide = 0;
        // activeSide was just set to 0, so j is 1: side 0 passes 1 and side 1 passes 0 to
        // initTeam.
        int j = activeSide ^ 0x1;
        initTeam(gaugeData[0], 0, j);
        initTeam(gaugeData[1], 1, j ^ 0x1);
        // Handicap: the weaker side starts with a goal lead
        int k = StreetGame.settingsValues[1] - 5;
        // Example: option 3 gives k = -2, so side 0 starts on 2; option 8 gives k = 3 for side 1;
        // option 5 leaves index 5 as initTeam left it.
        if (k < 0) {
          gaugeData[0][5] = -k;
        }
        if (k > 0) {
          gaugeData[1][5] = k;
        }
        assignRole(gaugeData[0], 0, true);
        assignRole(gaugeData[1], 0, true);
        active = true;
        flagB = true;
        bigKick = false;
        canEngage = false;
        restartMatch = false;
        setPlayPhase(1);
        queueWriteIndex = 0;
        scrollLimit = 1073741824;
        activeCar = playerState;
        resetCarPositions();
        alive = tryActivateCar(carStates[0][2], 0);
        updateCars(true);
        activeCars[0][30] = 0;
      }
      resetState();
      // Coming back from replay state 10 keeps the existing deadline; any other entry sets it 60
      // seconds ahead.
      if (i != 10)
      {
        deadline = System.currentTimeMillis() + 60000L;
        return;
      }
      break;
    case 7: 
      StreetGame.openMenu(44, 0);
      return;
    case 9: 
      setPendingScreen(4);
      matchType = 9;
      for (int j = 0; j <= 1; j++)
      {
        // resultStats holds side 0 at even and side 1 at odd indices; field 6 is divided by 1000
        // when copied.
        StreetGame.scores[(0 + j)] = gaugeData[j][5];
        StreetGame.scores[(2 + j)] = gaugeData[j][12];
        StreetGame.scores[(4 + j)] = gaugeData[j][11];
        StreetGame.scores[(8 + j)] = gaugeData[j][13];
        StreetGame.scores[(6 + j)] = gaugeData[j][6] / 1000;
        StreetGame.scores[(10 + j)] = gaugeData[j][14];
      }
      // A set forfeit flag is cleared and replaces both copied scores with a fixed 5 to 0 (flag 0)
      // or 0 to 5 (flag 1); if both are set, flag 1 wins because it is checked last.
      if (StreetGame.secretFlags[0])
      {
        StreetGame.secretFlags[0] = false;
        StreetGame.scores[0] = 5;
        StreetGame.scores[1] = 0;
      }
      if (StreetGame.secretFlags[1])
      {
        StreetGame.secretFlags[1] = false;
        StreetGame.scores[0] = 0;
        StreetGame.scores[1] = 5;
      }
      setGameState(3);
      return;
    case 10: 
      pendingCount = 0;
      short[] arrayOfShort = eventQueue;
      // Walk the ring buffer of 4-short records backwards to the last frame marker
      int m = queueWriteIndex - 4;
      // Stepping below index 0 wraps to the end, so a cursor of 0 gives 7996, the last record. The
      // walk ends only on a marker, so at least one must have been recorded.
      if (m < 0) {
        m += 8000;
      }
      while (arrayOfShort[(m + 0)] != -32768) {
        if ((m -= 4) < 0) {
          m += 8000;
        }
      }
      queueEnd = m;
      // Go back up to 120 more frame markers to find the start position
      int n = m - 4;
      if (n < 0) {
        n += 8000;
      }
      int i1 = 0;
      // Stops after 120 markers or on wrapping back to queueEnd. replayStart keeps the earliest
      // marker seen, or its old value if none was found.
      while ((i1 < 120) && (n != queueEnd))
      {
        if (arrayOfShort[(n + 0)] == -32768)
        {
          replayStart = n;
          i1++;
        }
        if ((n -= 4) < 0) {
          n += 8000;
        }
      }
      queueWriteIndex = replayStart;
      eventFlags = 0;
      break;
    default: 
      break;
    }
  }
  
  /**
   * Phase codes are single bits (1, 4, 8, 16, 32, 64, 128, 256), which lets updatePlay test groups
   * of phases with a mask. Each case sets moveState and the units involved; other codes only store
   * gameMode.
   */
  private static void setPlayPhase(int paramInt)
  {
    gameMode = paramInt;
    switch (paramInt)
    {
    default: 
      return;
    case 1: 
      activeCars[0] = carStates[0][2];activeCars[1] = carStates[1][0];
      moveState = 40;
      break;
    case 4: 
      moveState = 40;
      assignRole(gaugeData[0], 4, true);
      assignRole(gaugeData[1], 4, true);
      break;
    case 256: 
      moveState = 0;
      gaugeData[activeSide][8] = gaugeData[activeSide][6];
      SoundPlayer.playSample(3, false);
      break;
    case 128: 
      // Puts playerState on the active side's first unit with zero velocity before objects move.
      playerState[0] = carStates[activeSide][0][0];
      playerState[1] = carStates[activeSide][0][1];
      playerState[2] = 0;
      playerState[6] = 0;playerState[7] = 0;playerState[8] = 0;
      tryActivateCar(carStates[activeSide][0], activeSide);
      activeCars[activeSide] = carStates[activeSide][0];
      // The target coordinate depends on whether the active side's gaugeData field 4 is 0, the
      // same test steerDefender uses to mirror its y target.
      issueCommand(carStates[activeSide][0], gaugeData[activeSide], 3145728, gaugeData[activeSide][4] == 0 ? 10354688 : 131072, 15);
      moveObjects();
      
      moveState = 40;
      break;
    case 64: 
      // Each side's assignRole flag is true unless its first unit's state code is 17 to 20.
      assignRole(gaugeData[0], 10, carStates[0][0][17] < 17 || carStates[0][0][17] > 20);
      assignRole(gaugeData[1], 10, carStates[1][0][17] < 17 || carStates[1][0][17] > 20);
      moveObjects();
      break;
    case 32: 
      canEngage = true;
      barHeight = 0;
      pendingCount = 0;
      eventFlags = 0;
      resetAiState();
      break;
    }
  }
  
  /**
   * Countdown phases decrement moveState and switch phase or state once it drops below 0, so a
   * countdown of 40 lasts 41 frames. Afterwards ballTarget and ballSource are cleared when they
   * are the same array object as activeState.
   */
  private static void updatePlay()
  {
    // alive is true whenever playerState field 10 is 0.
    alive = playerState[10] == 0;
    recordTrail();
    if ((eventFlags & 0x20) != 0) {
      finishedFlag = true;
    }
    switch (gameMode)
    {
    default: 
      break;
    case 1: 
      if (--moveState < 0) {
        setPlayPhase(32);
      }
      break;
    case 256: 
      eventFlags = 0;
      activeCar = playerState;
      
      // Counts up from the 0 set when phase 256 began and hands over to phase 32 at 126.
      moveState += 1;
      
      stepAgent(activeCars[0], 0);
      stepAgent(activeCars[1], 1);
      updateTeamAI();
      if (++barHeight > 40) {
        barHeight = 40;
      }
      updateCars(false);
      updatePhysics(false);
      if (moveState >= 126) {
        setPlayPhase(32);
      }
      break;
    case 4: 
      if (--moveState < 0) {
        setGameState(9);
      }
      break;
    case 8: 
      activeCar = carStates[(activeSide ^ 0x1)][menuCol];
      
      moveState -= 1;
      if (moveState < 0) {
        setGameState(10);
      }
      updateCars(true);
      updatePhysics(true);
      break;
    case 16: 
      moveState -= 1;
      if (moveState < 0) {
        // Play continues only while both sides are below the limit in settingsValues[2]; otherwise
        // phase 4 counts down to results state 9.
        if ((gaugeData[0][5] < StreetGame.settingsValues[2]) && (gaugeData[1][5] < StreetGame.settingsValues[2])) {
          setPlayPhase(128);
        } else {
          setPlayPhase(4);
        }
      }
      updatePhysics(true);
      break;
    case 32: 
      updateSides();
      if ((activeCars[0] == ballTarget) || (activeCars[1] == ballTarget)) {
        ballTarget = null;
      }
      // fall through: the open-play update below runs for phases 32, 64 and 128
    case 64: 
    case 128: 
      if ((gameMode == 128) && (carStates[activeSide][0][17] == 2))
      {
        issueCommand(carStates[activeSide][0], gaugeData[activeSide], 0, 0, 15);
        alive = tryActivateCar(carStates[activeSide][0], activeSide);
      }
      if (pendingCount > 0) {
        pendingCount -= 1;
      }
      activeCar = playerState;
      if (cooldown3 > 0) {
        cooldown3 -= 1;
      }
      // Post-decrement: starting from 1000, the reset fires on the 1001st frame.
      if (ballIdleTimer-- <= 0)
      {
        ballIdleTimer = 1000;
        ballOwner = -1;
      }
      updateTeamAI();
      // Reset every frame before stepAgent runs, then passed to chooseTargets.
      attenuation = 1000;
      heading = 0;
      lastKind = -1;
      stepAgent(activeCars[0], 0);
      stepAgent(activeCars[1], 1);
      // Masking with 0xC0 is zero only in phase 32 here, so charging and kicking are skipped in
      // phases 64 and 128.
      if ((gameMode & 0xC0) == 0)
      {
        if ((activeSide == 1) || (alive))
        {
          // While bit 0x10 is held, the charge grows by 20 per frame up to 100. A release above 5
          // sets bigKick if the charge is over 50, otherwise flagS. Example: from 5, one held
          // frame gives 25 and release sets flagS; three frames give 65 and set bigKick.
          if ((eventFlags & 0x10) != 0)
          {
            frameCount += 20;
            if (frameCount > 100) {
              frameCount = 100;
            }
          }
          else if (frameCount > 5)
          {
            if (frameCount > 50) {
              bigKick = true;
            } else {
              flagS = true;
            }
            frameCount = 5;
          }
        }
        if ((flagT) || (flagS))
        {
          cooldown2 -= 1;
          if ((activeSide == 1) || ((alive) && (activeCars[0][17] != 5) && (activeCars[0][17] != 22)))
          {
            sortNearestUnits();
            flagT = false;flagS = false;
            selectSlot(0, kickIndex, 10);
            // kickIndex cycles 1, 2, 3, then back to 1.
            kickIndex += 1;
            if (kickIndex > 3) {
              kickIndex = 1;
            }
          }
        }
      }
      chooseTargets(lastKind, heading, attenuation);
      updateCars(true);
      updatePhysics(true);
      break;
    }
    if (activeState == ballTarget) {
      ballTarget = null;
    }
    if (activeState == ballSource) {
      ballSource = null;
    }
  }
  
  /**
   * Runs the AI of the first unit of side i, the side opposite playerState field 18. The other
   * side's first unit is reset to command 2 unless it is already in state 2. Each early return
   * stops all later steps: state 21 with field 20 set moves play to phase 64, and a nonzero field
   * 27 ends the work.
   */
  private static void updateTeamAI()
  {
    int i = playerState[18] ^ 0x1;
    if (carStates[(i ^ 0x1)][0][17] != 2) {
      issueCommand(carStates[(i ^ 0x1)][0], gaugeData[(i ^ 0x1)], 0, 0, 2);
    }
    int[] arrayOfInt1 = carStates[i][0];
    if (arrayOfInt1[17] == 21)
    {
      if (arrayOfInt1[20] != 0)
      {
        setPlayPhase(64);
        return;
      }
      issueCommand(arrayOfInt1, gaugeData[i], 0, 0, 2);
    }
    if (arrayOfInt1[27] != 0) {
      return;
    }
    int j = i ^ 0x1;
    if (activeCars[j][20] == 1)
    {
      // Differences are shifted by 8 before squaring and the sum by 16, giving squared whole
      // units. A 10-unit gap on one axis gives 2560*2560>>16 = 100, so n < 100 means closer than
      // 10 units.
      int k = arrayOfInt1[0] - activeCars[j][0] >> 8;
      int m = arrayOfInt1[1] - activeCars[j][1] >> 8;
      int n = k * k + m * m >> 16;
      if (n < 100)
      {
        arrayOfInt1[25] = 0;
        activeCars[j][20] = 0;
        playerState[10] = 0;
        issueCommand(activeCars[j], gaugeData[j], 0, 0, 2);
        alive = tryActivateCar(arrayOfInt1, i);
        return;
      }
      // Each axis is checked separately: both gaps must be under 15 units, since 225 is 15
      // squared.
      if ((k * k >> 16 < 225) && (m * m >> 16 < 225) && ((arrayOfInt1[17] < 17) || (arrayOfInt1[17] > 20))) {
        issueCommand(arrayOfInt1, gaugeData[i], activeCars[j][0], arrayOfInt1[1], 3);
      }
    }
    if (arrayOfInt1[21] == 0)
    {
      steerDefender(arrayOfInt1, i);
      // Goes on only when playerState's y velocity and field 29 differ in sign, or either is zero.
      if (playerState[7] * arrayOfInt1[29] <= 0)
      {
        if (!alive) {
          return;
        }
        // Projects playerState 30 frames ahead, in whole units, as the segment end.
        int i1 = playerState[0] + 30 * playerState[6] >> 16;
        int i2 = playerState[1] + 30 * playerState[7] >> 16;
        int[] arrayOfInt2 = { 0, 0 };
        // Ball path segment and the keeper's horizontal line, intersected below
        formationTable[0][0] = (playerState[0] >> 16);
        formationTable[0][1] = (playerState[1] >> 16);
        formationTable[1][0] = i1;
        formationTable[1][1] = i2;
        formationTable[2][0] = (arrayOfInt1[0] >> 16);
        formationTable[2][1] = (arrayOfInt1[1] >> 16);
        formationTable[3][0] = ((arrayOfInt1[0] >> 16) + 10);
        formationTable[3][1] = (arrayOfInt1[1] >> 16);
        if (GameUtil.lineIntersection(formationTable, arrayOfInt2))
        {
          // i4 measures the crossing from x = 48; only crossings within 14 units of it are
          // handled.
          int i4 = arrayOfInt2[0] - 48;
          int i5 = arrayOfInt2[0] - (arrayOfInt1[0] >> 16);
          int i6 = playerState[1] - arrayOfInt1[1];
          // i7 is the number of frames playerState needs to close the y gap at its current y
          // velocity, made positive. With no y velocity it is 6, which always fails the < 5 tests.
          int i7;
          if (playerState[7] != 0) {
            i7 = i6 / playerState[7];
          } else {
            i7 = 6;
          }
          if (i7 < 0) {
            i7 = -i7;
          }
          if ((i4 < 15) && (i4 > -15))
          {
            // Crossings 3 to 19 units from the unit and reached within 4 frames get command 17 for
            // negative offsets or 18 for positive ones. Field 8 is then set to 6 in 16.16 and
            // field 2 is cleared.
            if ((i5 <= -3) && (i5 > -20) && (i7 < 5))
            {
              issueCommand(arrayOfInt1, gaugeData[i], arrayOfInt2[0] << 16, arrayOfInt1[1], 17);
              arrayOfInt1[8] = 393216;
              arrayOfInt1[2] = 0;
              return;
            }
            if ((i5 > 3) && (i5 < 20) && (i7 < 5))
            {
              issueCommand(arrayOfInt1, gaugeData[i], arrayOfInt2[0] << 16, arrayOfInt1[1], 18);
              arrayOfInt1[8] = 393216;
              arrayOfInt1[2] = 0;
              return;
            }
            // i9 is the x gap in 1/256 units; above 256, more than one whole unit, the unit is
            // sent to the crossing with command 25, else it gets command 23.
            int i9 = arrayOfInt1[0] - (arrayOfInt2[0] << 16) >> 8;
            if (i9 * i9 > 65536)
            {
              issueCommand(arrayOfInt1, gaugeData[i], arrayOfInt2[0] << 16, arrayOfInt1[1], 25);
              return;
            }
            issueCommand(arrayOfInt1, gaugeData[i], 0, 0, 23);
          }
        }
      }
    }
  }
  
  /**
   * Steers the unit toward a point derived from playerState projected two frames ahead. It does
   * nothing while alive is true. It acts only for a unit in state 2, or in state 3 within about 11
   * units (squared distance under 120).
   */
  private static void steerDefender(int[] paramArrayOfInt, int paramInt)
  {
    int i = playerState[0] + (playerState[6] << 1);
    int j = playerState[1] + (playerState[7] << 1);
    int k = i - paramArrayOfInt[0];
    int m = j - paramArrayOfInt[1];
    int n = k >> 8;int i1 = m >> 8;
    if (alive) {
      return;
    }
    if ((paramArrayOfInt[17] != 2) && ((n * n + i1 * i1 >> 16 >= 120) || (paramArrayOfInt[17] != 3))) {
      return;
    }
    if (j < 0) {
      j = -j;
    }
    // When the side's gaugeData field 4 is 0, the y values are mirrored by subtracting them from
    // 10485760.
    if (gaugeData[paramInt][4] == 0) {
      j = 10485760 - j;
    }
    // The target x scales the projected whole-unit x and adds a fixed offset, giving a 16.16 value
    // again.
    int i2 = 24576 * (i >> 16) + 1966080;
    
    int i3 = 12320 * (j >> 16);
    if (gaugeData[paramInt][4] == 0) {
      i3 = 10485760 - i3;
    }
    int i4 = i2 - paramArrayOfInt[0] >> 8;
    int i5 = i3 - paramArrayOfInt[1] >> 8;
    if ((n * n + i1 * i1 >> 16 < 0) && ((i4 > 50) || (i4 < -50)))
    {
      issueCommand(paramArrayOfInt, gaugeData[paramInt], playerState[0], i3, 3);
      return;
    }
    // i4 and i5 are in 1/256 units, so the squared sum shifted by 8 exceeds 150 only for a gap
    // over about 0.77 units; smaller gaps leave the current command in place.
    if ((i4 * i4 + i5 * i5 >> 8 > 150) || (i4 * i4 + i5 * i5 >> 8 < -150)) {
      issueCommand(paramArrayOfInt, gaugeData[paramInt], i2, i3, 3);
    }
  }

/*
 * Keeps shared static state for two sides of moving cars and picks which car each side controls
 * and how one car is steered. chooseTargets scans cars 1 to 3 of both sides against the player
 * position in playerState. On each scan it refreshes grid occupancy, an angle histogram and
 * close-range tallies, and writes candidate indices into slots 31 to 33 of the active side's car
 * array. When gameMode is 32 it may pass control to another car through selectSlot, which repoints
 * activeCars at a row of carStates and issues commands. steerUnit turns the low bits of eventFlags
 * into an octant heading and a velocity.
 */

   /**
    * Holds carData[14] bits OR-ed in by steerUnit; once a car's bits are set, a half-turn request
    * for it moves only one octant at a time.
    */
   private static int abilityMask;
   private static int lastSteer;
   /**
    * Per side and car, the cell last counted in animFrames, or -1, so the old count can be undone
    * before the new one is added.
    */
   private static int[][] cellOf;
   /**
    * Per side, the number of cars in each of 384 cells; chooseTargets keeps it in step with
    * cellOf.
    */
   private static byte[][] animFrames;
   /**
    * 32 angle buckets counting opposing cars within 30 units of the player.
    */
   private static byte[] angleHistogram;

   private static void chooseTargets(int statusFlag, int baseAngle, int benchRate) {
      int leftIdx = -1;
      int rightIdx = -1;
      int farIdx = -1;
      // 40000 means nothing found yet; all lengths are squared whole units after the >>16 shifts.
      int backLen = 40000;
      int rightLen = 40000;
      int farLen = 40000;
      int len = 40000;
      int playerX = playerState[0];
      int playerY = playerState[1];
      int farScore = 0;
      int nearScore = 0;
      if (statusFlag >= 0) {
         activeCars[activeSide][32] = -1;
         activeCars[activeSide][31] = -1;
      }

      int i;
      // Car index 0 is never scanned, and the loop always leaves i at 0.
      for(i = 3; i >= 1; --i) {
         for(int owner = 0; owner <= 1; ++owner) {
            int[] pool = carStates[owner][i];
            int x = pool[0];
            int y = pool[1];
            int oldCell;
            if ((oldCell = cellOf[owner][i]) >= 0) {
               --animFrames[owner][oldCell];
            }

            // grid cell occupancy: 16 columns, capped at the last cell
            int cell;
            if (x >= 0 && y >= 0) {
               // Cells are 8 whole units wide: x = 40<<16 and y = 20<<16 give 2*16 + 5 = 37.
               cell = (y >> 19 << 4) + (x >> 19);
               if (cell >= 384) {
                  cell = 383;
               }

               ++animFrames[owner][cell];
            } else {
               cell = -1;
            }

            cellOf[owner][i] = cell;
            // Squared whole-unit distance to the player, so 144, 900 and 14400 mean 12, 30 and 120
            // units.
            int dx = x - playerX >> 16;
            int dy = y - playerY >> 16;
            int lenSq = dx * dx + dy * dy;
            if (owner != activeSide) {
               if (lenSq < farLen) {
                  farLen = lenSq;
               }

               if (i != 0 && pool[27] == 0) {
                  // A car whose dy has the opposite sign to pool[29] competes in backLen/leftIdx,
                  // any other in rightLen/rightIdx; each keeps only the nearest.
                  if (dy * pool[29] < 0) {
                     if (lenSq < backLen) {
                        backLen = lenSq;
                        leftIdx = i;
                     }
                  } else if (lenSq < rightLen) {
                     rightLen = lenSq;
                     rightIdx = i;
                  }
               }

               int oldRole;
               // Last scan's contributions are removed first, so the tallies reflect only current
               // positions.
               if ((oldRole = lastShot[i]) >= 0) {
                  lastShot[i] = -1;
                  anyCarActive -= powerTable[oldRole];
                  --blockedDirections[oldRole];
               }

               int oldBucket;
               if ((oldBucket = cellIndex[i]) >= 0) {
                  cellIndex[i] = -1;
                  --angleHistogram[oldBucket];
               }

               if (lenSq < 900) {
                  // Buckets are centred and wrap: angles 252 to 255 and 0 to 3 all land in bucket
                  // 0.
                  int bucket = GameUtil.atanLookup(dx, dy) + 4 >> 3 & 31;
                  ++angleHistogram[bucket];
                  cellIndex[i] = bucket;
                  if (lenSq < 144) {
                     // dx = 5 gives role 1, and dx = -3 gives -1 & 7 = role 7.
                     int role = dx + 2 >> 2 & 7;
                     anyCarActive += powerTable[role];
                     ++blockedDirections[role];
                     lastShot[i] = role;
                  }
               }
            } else if (statusFlag >= 0) {
               // The car the side already controls is never a candidate.
               if (activeCars[owner][10] != i) {
                  int rowY;
                  // When pool[23] is non-zero the row is mirrored, so both directions measure from
                  // the same edge.
                  if (pool[23] == 0) {
                     rowY = pool[1] >> 16;
                  } else {
                     rowY = 160 - (pool[1] >> 16);
                  }

                  if (rowY < 35) {
                     int offX;
                     if ((offX = (pool[0] >> 16) - 48) < 0) {
                        offX = -offX;
                     }

                     if (offX < 35) {
                        // A car in this zone goes to slot 33 when over about 31.6 units away,
                        // otherwise to slot 32.
                        if (lenSq > 1000) {
                           activeCars[owner][33] = i;
                        } else {
                           activeCars[owner][32] = i;
                        }
                     }
                  }

                  int angle;
                  int angleDiff;
                  // The difference is folded onto 0..128 of a 256-unit circle: angle 10 against
                  // base 240 gives 230, then 26.
                  if ((angleDiff = (angle = GameUtil.atanLookup(dx, dy)) - baseAngle) < 0) {
                     angleDiff = -angleDiff;
                  }

                  if (angleDiff > 128) {
                     angleDiff = 256 - angleDiff;
                  }

                  // Only cars within a quarter turn score; p runs from 128 dead ahead down to 64.
                  if (angleDiff <= 64) {
                     int bucket = angle + 4 >> 3 & 31;
                     int p = 128 - angleDiff;
                     if (owner == 0) {
                        // Adds 20 when no opposing car sits in this bucket or either neighbour.
                        if (angleHistogram[bucket] == 0 && angleHistogram[bucket + 1 & 31] == 0 && angleHistogram[bucket - 1 & 31] == 0) {
                           p += 20;
                        }

                        if (lenSq < 14400) {
                           if (p > nearScore && i != 0) {
                              nearScore = p;
                              activeCars[owner][32] = i;
                           }
                        } else if (p > farScore && pool[0] > 0 && pool[1] > 0) {
                           farScore = p;
                           activeCars[owner][31] = i;
                        }
                     } else {
                        int col = (pool[0] >> 16) - 4 >> 3;
                        int row = (pool[1] >> 16) - 4 >> 3;
                        if (col >= 0 && row >= 0) {
                           int cellIdx = (row << 4) + col;
                           int enemy = owner ^ 1;
                           // free space around the target, from the opposing side's occupancy
                           int freeScore;
                           // Each free cell in the 2x2 block scores 64, so one occupied cell gives
                           // 192, which must beat benchRate.
                           if ((freeScore = 4 - (animFrames[enemy][cellIdx] + animFrames[enemy][cellIdx + 1] + animFrames[enemy][cellIdx + 16] + animFrames[enemy][cellIdx + 17]) << 6) > benchRate && angleHistogram[bucket] == 0 && angleHistogram[bucket + 1 & 31] == 0 && angleHistogram[bucket - 1 & 31] == 0) {
                              if (lenSq < 2500) {
                                 if (p > nearScore) {
                                    nearScore = p;
                                    activeCars[owner][32] = i;
                                 }
                              } else if (p > farScore) {
                                 farScore = p;
                                 activeCars[owner][31] = i;
                              }
                           }
                        }
                     }
                  }
               }
            } else if (i != 0 && pool[27] == 0 && lenSq < len) {
               len = lenSq;
               farIdx = i;
            }
         }
      }

      if (gameMode == 32) {
         int action;
         if (alive) {
            action = -1;
            if (i == 1) {
               action = 10;
               if (backLen < rightLen) {
                  i = leftIdx;
               } else {
                  i = rightIdx;
               }

               if (playerState[11] == 0) {
                  selectSlot(activeSide, farIdx, 10);
               }
            }
         } else {
            // Mirrored row of the controlled car; under 40 it prefers the back candidate with
            // action 8.
            if (activeCars[activeSide][23] == 0) {
               action = activeCars[activeSide][1] >> 16;
            } else {
               action = 160 - (activeCars[activeSide][1] >> 16);
            }

            i = -1;
            if (action < 40) {
               i = leftIdx;
               action = 8;
            }

            if (i == -1) {
               // Action 11 with the right candidate needs rightLen below a quarter of backLen,
               // e.g. 100 against 500.
               if (rightLen < backLen >> 2) {
                  action = 11;
                  i = rightIdx;
               } else {
                  action = 8;
                  i = leftIdx;
               }
            }
         }

         // Only on side 0's turn, and the switch applies to side 1.
         if (activeSide == 0 && action >= 0) {
            selectSlot(activeSide ^ 1, i, action);
         }
      }

      // Stores the nearest opposing squared distance, or 40000 if none.
      activeCars[activeSide][24] = farLen;
   }

   private static void selectSlot(int side, int idx, int action) {
      if (idx != -1) {
         // Slot 10 holds the controlled car's index; the outgoing car gets command 2 when its slot
         // 27 is 0.
         if (activeCars[side][10] != idx) {
            if (activeCars[side][27] == 0) {
               issueCommand(activeCars[side], gaugeData[side], 0, 0, 2);
            }

            // activeCars[side] now aliases the carStates row, so later writes change that car's
            // own state.
            activeCars[side] = carStates[side][idx];
         }

         int state;
         // Cars whose slot 17 holds one of these states keep their current action.
         if ((state = activeCars[side][17]) != 8 && state != 12 && state != 10 && state != 11 && state != 16 && state != 27 && state != 5) {
            issueCommand(activeCars[side], gaugeData[side], 0, 0, action);
         }
      }

   }

   private static void steerUnit(int[] carData, boolean halt) {
      // Nothing happens without a direction in the low 4 bits.
      if ((eventFlags & 15) != 0) {
         if (cooldown3 > 0) {
            --cooldown3;
         }

         // The same direction repeated during the cooldown is ignored, so a stepped half-turn is
         // not repeated at once.
         if (cooldown3 > 0 && lastSteer == (eventFlags & 15)) {
            return;
         }

         int target = headingTable[eventFlags & 15];
         // Slot 30 holds the octant times 4, as written below, so >>2 recovers it.
         int current = carData[30] >> 2;
         if ((abilityMask & carData[14]) != 0) {
            int turn = target - current;
            // These four wrap cases give ±2: current 6 with target 0 gives -6, replaced by 2, so
            // the turn goes through 7.
            if (target == 0 && current == 6) {
               turn = 2;
            }

            if (target == 6 && current == 0) {
               turn = -2;
            }

            if (target == 1 && current == 7) {
               turn = 2;
            }

            if (target == 7 && current == 1) {
               turn = -2;
            }

            // a half turn is taken one step at a time
            if ((turn < 0 ? -turn : turn) == 2) {
               if (turn > 0) {
                  target = current + 1 & 7;
               } else {
                  target = current - 1 & 7;
               }

               cooldown3 = 3;
               lastSteer = eventFlags & 15;
            }
         }

         // Set before the early return, so even an unchanged heading writes it.
         carData[13] = 10000;
         if ((abilityMask & carData[14]) != 0 && target == current && carData[22] != 254) {
            return;
         }

         // Octants 0..7 map to 0..224 on the 256-unit circle used by sineTable.
         int angle = target << 5;
         carData[30] = angle >> 3;
         int speed;
         // Speed keeps the low 9 bits; the 254 state with slot 50 above 2 halves it.
         if (carData[22] == 254 && carData[50] > 2) {
            speed = (carData[41] & 511) >> 1;
         } else if (carData[56] != 0) {
            speed = carData[54] & 511;
         } else {
            speed = carData[41] & 511;
         }

         // Adding 64 is a quarter turn, giving the cosine; the product is scaled by speed/128.
         carData[6] = sineTable[angle] * speed >> 7;
         carData[7] = sineTable[angle + 64 & 255] * speed >> 7;
         // Overwrites 254, so the halved-speed case holds only for one call.
         carData[22] = 30;
         abilityMask |= carData[14];
         if (halt) {
            int factor;
            // The mask was just OR-ed with carData[14], so factor 3 occurs only when carData[14]
            // is 0.
            if ((abilityMask & carData[14]) == 0) {
               factor = 3;
            } else {
               factor = 5;
            }

            playerState[13] = sineTable[angle] * factor;
            playerState[14] = sineTable[angle + 64 & 255] * factor;
         }
      }

   }

/*
 * Runs one tick of behaviour for a unit record and derives edge values from its position.
 * stepAgent dispatches on slot 17 of an int[] record. Each case may move or steer the unit, update
 * the shared playerState and the static flags, and pick at most one code that is posted through
 * issueCommand after the switch. Index 0 reacts to eventFlags, comboCount and the planning flags.
 * Other indices decide from field position, blocking masks and random draws. All state is static
 * and read across calls: alive, chosenVariant, ballSource and the slot 48/50 countdown are set in
 * one case and consumed by another on later ticks.
 */

/**
 * Every field is static, so there is a single shared set of this state and each call to stepAgent
 * reads what earlier calls left behind.
 */

    /**
     * Shared record: slots 0 and 1 hold a 16.16 fixed-point position, slots 6 and 7 are used as a
     * velocity to lead toward, and slots 13 and 14 hold a scaled direction written when a unit
     * turns.
     */
    private static int[] playerState;

    /**
     * 256-step table: x uses angle and y uses angle + 64, a quarter turn later, so each angle
     * value yields a sine/cosine pair.
     */
    private static int[] sineTable;

    public static int screenState;
    private static int chosenVariant;
    /**
     * Raised by 20 per trigger and capped at 100; below 6 it triggers neither the pending flag nor
     * the ready flag.
     */
    private static int comboCount;
    /**
     * Set to slot 30 shifted left by 3, which maps the 0..28 step values back onto the 256-step
     * angle scale.
     */
    private static int heading;

    /**
     * Kept in 0..3 by masking after each increment, and selects among four fixed plays.
     */
    private static byte cycleStep;
    /**
     * Indexed by direction 0..7; a non-zero entry bars that direction.
     */
    private static byte[] blockedDirections;
    /**
     * Bit masks of barred directions, indexed by the clamped grid column 0..23; columnMasks is
     * indexed by the grid row 0..31.
     */
    private static byte[] pitchMask;
    private static boolean flagY;
    private static boolean flagR;
    private static boolean flagQ;

    /**
     * Carries at most one code in hitIfEnemy; cases set it and break, and the single issueCommand
     * after the switch posts it, so a later assignment overrides an earlier one.
     */
    private static void stepAgent(int[] state, int index) {
        int atkPtr = state[17];
        // Nine-bit speed, 0..511; the case-6 countdown halves it.
        int speedIdx = state[41] & 511;
        int hitIfEnemy = -1;
        // Integer x is doubled and then divided by 8, so x = 48 gives column 12. The y line scales
        // by 256/160 and divides by 8, so y = 80 gives row 16. Both values are clamped to the mask
        // table sizes.
        int gridX = (playerState[0] >> 16) * 192 / 96 >> 3;
        int gridY = ((playerState[1] >> 16) << 8) / 160 >> 3;
        if (gridX < 0) gridX = 0;
        if (gridX > 23) gridX = 23;
        if (gridY < 0) gridY = 0;
        if (gridY > 31) gridY = 31;
        switch (atkPtr) {
            case 6: {
                playerState[10] = 1;
                activeCar = state;
                attenuation = 0;
                active = true;
                // The decrement runs only while slot 48 is 15, because && short-circuits. Cases 8
                // and 11 set slot 50 to 7, so slot 22 stays 254 at half speed for six ticks (7
                // down to 1), then the later branches take over.
                if (state[48] == 15 && --state[50] > 0) {
                    state[22] = 254;
                    speedIdx >>= 1;
                } else if ((abilityMask & state[14]) != 0) {
                    state[22] = 30;
                } else {
                    state[22] = 78;
                }

                if (index == 0) {
                    activeState = state;
                    ++state[35];
                    lastKind = state[10];
                    // With bit 16 set and flagB, comboCount goes up by 20 with a cap at 100.
                    // Otherwise the current value picks a flag: 60 sets attackReady, and 30 sets
                    // attackPending.
                    if ((eventFlags & 16) != 0 && flagB) {
                        boosting = true;
                        comboCount += 20;
                        if (comboCount > 100) {
                            comboCount = 100;
                        }
                    } else if (comboCount > 5) {
                        if (comboCount > 50) {
                            attackReady = true;
                        } else {
                            attackPending = true;
                        }
                    }

                    if (!flagY && !boosting) {
                        ballTarget = null;
                    }

                    if ((eventFlags & 192) != 0 && !aiPlanning) {
                        aiPlanning = true;
                    }

                    if (aiPlanning) {
                        int choice = -1;
                        // When the side-0 gauge reaches screenState, play 6 is chosen and the
                        // cycle does not advance. Otherwise the cycle supplies the play.
                        if (gaugeData[0][7] >= screenState) {
                            choice = 6;
                            ++gaugeData[0][14];
                            setPlayPhase(256);
                        } else {
                            // Cycle through the four set plays
                            ++cycleStep;
                            // The increment happens before the switch, so a cycle starting at 0
                            // first yields step 1. Steps 1 and 3 pick between two plays depending
                            // on whether the side-0 unit's integer x lies in 24..72.
                            cycleStep = (byte)(cycleStep & 3);
                            switch (cycleStep) {
                                case 0:
                                    choice = 0;
                                    break;
                                case 1:
                                    if (activeCars[0][0] >> 16 >= 24 && activeCars[0][0] >> 16 <= 72) {
                                        choice = 1;
                                    } else {
                                        choice = 4;
                                    }
                                    break;
                                case 2:
                                    choice = 3;
                                    break;
                                case 3:
                                    if (activeCars[0][0] >> 16 >= 24 && activeCars[0][0] >> 16 <= 72) {
                                        choice = 2;
                                    } else {
                                        choice = 5;
                                    }
                            }
                        }

                        // Every path above assigns 0..6, so only the null checks can skip the
                        // command.
                        if (choice >= 0 && activeCars != null && activeCars[0] != null) {
                            activeCars[0][48] = choice;
                            activeCars[0][49] = 0;
                            issueCommand(activeCars[0], gaugeData[0], 0, 0, 22);
                            ++gaugeData[0][13];
                            aiPlanning = false;
                            SoundPlayer.playSample(2, false);
                        }

                        // -16 is ~15, so only the low four event bits are cleared.
                        eventFlags &= -16;
                        attackReady = false;
                        resetAiState();
                    }

                    // Slot 32 greater than 0 picks the record of that kind as ballTarget, unless
                    // boosting or flagY is set; kind 0 never does.
                    steerUnit(state, true);
                    if (!boosting && !flagY && state[32] > 0) {
                        ballTarget = carStates[0][state[32]];
                    }

                    if (!aiPlanning) {
                        int randomKind;
                        // Retargets to ballTarget if one is held. Otherwise, from the second tick
                        // onward, it retargets to a random kind. Either way the combo drops back
                        // to 5 and the boost and pending flags clear.
                        if (attackPending && flagB) {
                            if (ballTarget != null) {
                                activeCars[index] = ballTarget;
                                moveToTarget(state, index, state[42], ballTarget[10]);
                                hitIfEnemy = 2;
                            } else if (state[35] > 1) {
                                // Keeps only draws of 1..3 that differ from the unit's own kind in
                                // slot 10. If slot 10 is 2, for example, only 1 or 3 can leave the
                                // loop.
                                do {
                                    randomKind = GameUtil.nextRandom();
                                    randomKind &= 3;
                                } while (randomKind == state[10] || randomKind == 0);

                                moveToTarget(state, index, state[42], randomKind);
                                activeCars[index] = carStates[index][randomKind];
                                hitIfEnemy = 2;
                            }

                            // -17 is ~16, so only the bit-16 trigger is cleared.
                            eventFlags &= -17;
                            comboCount = 5;
                            boosting = false;
                            attackPending = false;
                        } else if (active && attackReady) {
                            state[48] = 10;
                            state[49] = 0;
                            issueCommand(state, gaugeData[index], 0, 0, 22);
                            flagY = false;
                            attackReady = false;
                            flagT = true;
                        }
                    }
                } else {
                    // Counts the turn-hold timer down toward 0 and never below it.
                    if (state[26] > 0) {
                        --state[26];
                    }

                    // Blocking at the unit's cell is the row mask ORed with the column mask; any
                    // set bit adds 100 to the threshold.
                    int blockMask = pitchMask[gridX] | columnMasks[gridY];
                    int threshold = anyCarActive;
                    if (blockMask != 0) {
                        threshold += 100;
                    }

                    int stamina;
                    // Missing stamina below 100 adds to the threshold, and the 256 cap is applied
                    // only in that case. Example: anyCarActive 20, a blocked cell and stamina 70
                    // give 150; with slot 42 at 50 the attenuation is 256 - 75 = 181.
                    if ((stamina = state[24]) < 100 && ((threshold += 100 - stamina) > 256)) {
                        threshold = 256;
                    }

                    attenuation = 256 - threshold * state[42] / 100;
                    int forwardDist;
                    // Slot 23 chooses which end forward distance is measured to. With slot 23 set
                    // and integer y 150, forwardDist is 160 - 150 = 10.
                    if (state[23] == 0) {
                        forwardDist = state[1] >> 16;
                    } else {
                        forwardDist = 160 - (state[1] >> 16);
                    }

                    int offsetX = (state[0] >> 16) - 48;
                    int preferredDir;
                    // Within 12 of column 48 the unit heads straight (4 when slot 23 is 0, 0
                    // otherwise); further left or right it takes the diagonal on that side.
                    if (state[23] == 0) {
                        if (offsetX > -13 && offsetX < 13) {
                            preferredDir = 4;
                        } else if (offsetX < 0) {
                            preferredDir = 3;
                        } else {
                            preferredDir = 5;
                        }
                    } else if (offsetX > -13 && offsetX < 13) {
                        preferredDir = 0;
                    } else if (offsetX < 0) {
                        preferredDir = 1;
                    } else {
                        preferredDir = 7;
                    }

                    int absOffsetX;
                    if ((absOffsetX = (state[0] >> 16) - 48) < 0) {
                        absOffsetX = -absOffsetX;
                    }

                    ++state[35];
                    // After ten ticks a fresh random kind is drawn into slot 32 once the unit is
                    // within 12 of its end or past fifteen ticks.
                    if (state[35] > 10) {
                        lastKind = state[10];
                        if (forwardDist < 12 || state[35] > 15) {
                            int randomKind;
                            do {
                                randomKind = GameUtil.nextRandom();
                                randomKind &= 3;
                            } while (randomKind == state[10] || randomKind == 0);

                            state[32] = randomKind;
                        }

                        // Close to the end, the unit either triggers play 6 for side 1 when its
                        // gauge reaches screenState, or sets itself to 10 and issues 22.
                        if (absOffsetX < 80 && forwardDist < 40 - state[47] && active) {
                            if (gaugeData[1][7] >= screenState) {
                                activeCars[1][48] = 6;
                                activeCars[1][49] = 0;
                                ++gaugeData[1][14];
                                setPlayPhase(256);
                                issueCommand(activeCars[1], gaugeData[1], 0, 0, 22);
                                ++gaugeData[1][13];
                                SoundPlayer.playSample(2, false);
                            } else {
                                state[48] = 10;
                                state[49] = 0;
                                issueCommand(state, gaugeData[index], 0, 0, 22);
                            }
                        } else if (state[32] != -1) {
                            // A coin flip (draw below 128 out of 256): heads starts a random play
                            // 0..3 for side 1, tails moves toward the kind in slot 32 and posts
                            // code 2.
                            if ((GameUtil.nextRandom() & 255) < 128) {
                                int randomPlay;
                                if ((randomPlay = GameUtil.nextRandom() & 3) >= 0 && activeCars != null && activeCars[1] != null) {
                                    activeCars[1][48] = randomPlay;
                                    activeCars[1][49] = 0;
                                    issueCommand(activeCars[1], gaugeData[1], 0, 0, 22);
                                    ++gaugeData[1][13];
                                    SoundPlayer.playSample(2, false);
                                }
                            } else {
                                moveToTarget(state, index, state[42], state[32]);
                                activeCars[index] = carStates[index][state[32]];
                                hitIfEnemy = 2;
                            }
                        } else {
                            // Slot 30 stores the direction times 4, so shifting right by 2
                            // recovers 0..7.
                            int currentDir = state[30] >> 2;
                            int fallbackDir;
                            if (state[23] == 0) {
                                fallbackDir = 4;
                            } else {
                                fallbackDir = 0;
                            }

                            // Current direction is blocked: try the preferred, the fallback, then neighbouring directions
                            if (blockedDirections[currentDir] != 0 || (blockMask & 1 << currentDir) != 0) {
                                int newDir;
                                if (blockedDirections[preferredDir] == 0 && (blockMask & 1 << preferredDir) == 0) {
                                    newDir = preferredDir;
                                } else if (blockedDirections[fallbackDir] == 0 && (blockMask & 1 << fallbackDir) == 0) {
                                    newDir = fallbackDir;
                                } else {
                                    int tryDir = currentDir + 1 & 7;
                                    if (blockedDirections[tryDir] == 0 && (blockMask & 1 << tryDir) == 0) {
                                        newDir = tryDir;
                                    } else {
                                        tryDir = currentDir - 1 & 7;
                                        if (blockedDirections[tryDir] == 0 && (blockMask & 1 << tryDir) == 0) {
                                            newDir = tryDir;
                                        } else {
                                            tryDir = currentDir + 2 & 7;
                                            if (blockedDirections[tryDir] == 0 && (blockMask & 1 << tryDir) == 0) {
                                                newDir = tryDir;
                                            } else {
                                                tryDir = currentDir - 2 & 7;
                                                if (blockedDirections[tryDir] == 0 && (blockMask & 1 << tryDir) == 0) {
                                                    newDir = tryDir;
                                                } else {
                                                    newDir = currentDir + 4 & 7;
                                                }
                                            }
                                        }
                                    }
                                }

                                // Holds the new direction for eight ticks. Each direction is 32
                                // angle steps (0..224), so the unmasked sineTable[angle] stays in
                                // range. Velocity is the table value times the speed divided by
                                // 128.
                                state[26] = 8;
                                state[30] = newDir << 2;
                                int angle = newDir << 5;
                                state[6] = sineTable[angle & 255] * speedIdx >> 7;
                                state[7] = sineTable[(angle + 64) & 255] * speedIdx >> 7;
                                playerState[13] = sineTable[angle] * 5;
                                playerState[14] = sineTable[(angle + 64) & 255] * 5;
                            }
                        }
                    }
                }

                heading = state[30] << 3;
            }
            break;
            case 8: {
                // index ^ 1 pairs side 0 with side 1. Differences are shifted right by 8 before
                // squaring, so both distance tests compare squares in 1/256 units.
                int[] opponent = activeCars[index ^ 1];
                int dx = state[0] - opponent[0] >> 8;
                int dy = state[1] - opponent[1] >> 8;
                int distSq = dx * dx + dy * dy;
                if (index == 0) {
                    activeState = state;
                    steerUnit(state, false);
                    // A pending bigKick takes priority: it posts 16 and leaves before the
                    // proximity check.
                    if (bigKick) {
                        hitIfEnemy = 16;
                        bigKick = false;
                        flagT = true;
                        break;
                    }

                    if (distSq < 1179648 && activeCars[index ^ 1][20] == 1 && opponent[20] == 1) {
                        alive = tryActivateCar(state, index);
                        if (!alive) {
                            opponent[20] = 0;
                            issueCommand(opponent, gaugeData[index ^ 1], 0, 0, 12);
                            state[48] = 15;
                            state[50] = 7;
                        }
                    }
                    break;
                }

                if (opponent[20] == 0) {
                    hitIfEnemy = 10;
                    break;
                }

                // Slot 61 grows by 4 per tick up to 256, so the guard radius shrinks from 3840 to
                // 0 over 64 ticks; at 128 it is 1920.
                state[61] += 4;
                if (state[61] > 256) {
                    state[61] = 256;
                }

                int goalX = 3145728 - opponent[0];
                int goalY;
                if (state[29] > 0) {
                    goalY = -opponent[1];
                } else {
                    goalY = 10485760 - opponent[1];
                }

                int radius = 3840 - state[61] * 15;
                int angle = GameUtil.atanLookup(goalX >> 8, goalY >> 8);
                // The guard point sits at radius along the angle from the opponent toward that
                // goal point. Facing angle + 128 therefore looks back at the opponent, rounded to
                // the nearest of eight directions.
                int guardX = opponent[0] + (sineTable[angle] * radius >> 8);
                int guardY = opponent[1] + (sineTable[angle + 64 & 255] * radius >> 8);
                int stepX = guardX - state[0] >> 8;
                int stepY = guardY - state[1] >> 8;
                int stepDistSq;
                // Snap onto the guard point when close, otherwise steer toward it
                if ((stepDistSq = stepX * stepX + stepY * stepY) < 327680) {
                    state[0] = guardX;
                    state[1] = guardY;
                    state[6] = 0;
                    state[7] = 0;
                    state[8] = 0;
                    state[30] = (angle + 16 + 128 & 224) >> 3;
                    state[22] = 255;
                } else {
                    steerToward(state, guardX, guardY);
                    state[22] = 30;
                }

                if (distSq < 1179648) {
                    // 589824 is half of 1179648 and both are squared distances, so the random
                    // strike (draw below slot 45) is tried only in the outer part of the range.
                    if (distSq > 589824 && (GameUtil.nextRandom() & 255) < state[45]) {
                        hitIfEnemy = 16;
                        break;
                    }

                    // The activation attempt is skipped while the opponent's own slot 17, the
                    // value this switch dispatches on, is 22.
                    if (opponent[17] != 22) {
                        alive = tryActivateCar(state, index);
                        if (!alive) {
                            opponent[20] = 0;
                            issueCommand(opponent, gaugeData[index ^ 1], 0, 0, 12);
                            state[48] = 15;
                            state[50] = 7;
                            flagT = true;
                        }
                    }
                }
            }
            break;
            case 9:
                // Slot 15 splits into three phases. Above 12 the unit commits to chosenVariant.
                // Below 5 and from 5 to 12 it places playerState ahead of the unit, offset in y by
                // slot 29 times -2 or 7 whole units.
                if (state[15] > 12) {
                    state[32] = chosenVariant;
                    moveToTarget(state, index, state[42], chosenVariant);
                    activeCars[index] = carStates[index][chosenVariant];
                    setPlayPhase(32);
                    if (activeSide == 1) {
                        flagT = true;
                    }
                } else if (state[15] < 5) {
                    playerState[0] = state[0] + 65536;
                    playerState[1] = state[1] + -131072 * state[29];
                    playerState[2] = 1179648;
                } else {
                    playerState[0] = state[0] + 65536;
                    playerState[1] = state[1] + 458752 * state[29];
                    playerState[2] = 589824;
                }
                break;
            case 10: {
                int dx = state[0] - playerState[0] >> 8;
                int dy = state[1] - playerState[1] >> 8;
                int distSq = dx * dx + dy * dy;
                // dy is already in 1/256 units, so shifting by 8 more gives whole units. It is
                // negated when slot 29 is positive, so a positive value always means the same way
                // along the field.
                int forward = dy >> 8;
                if (!alive) {
                    if (state[29] > 0) {
                        forward = -forward;
                    }

                    if (index != activeSide) {
                        if (forward > 0) {
                            hitIfEnemy = 8;
                        } else {
                            hitIfEnemy = 11;
                        }
                    } else {
                        hitIfEnemy = 2;
                    }
                } else {
                    // The post-decrement tests the old timer value. Steering is redone when the
                    // timer has run out or the distance has grown, aiming four velocity steps
                    // ahead of playerState.
                    if (state[26]-- <= 0 || (distSq >> 16) > state[25]) {
                        steerToward(state, playerState[0] + (playerState[6] << 2), playerState[1] + (playerState[7] << 2));
                        state[26] = 8;
                    }

                    state[25] = distSq >> 16;
                }
            }
            break;
            case 11: {
                int[] opponent = activeCars[index ^ 1];
                // The unit's position is offset by the direction stored in playerState slots 13
                // and 14 at the last avoidance turn.
                int dx = state[0] + playerState[13] - opponent[0] >> 8;
                int dy = state[1] + playerState[14] - opponent[1] >> 8;
                int distSq = dx * dx + dy * dy;
                int forward = dy >> 8;
                if (alive) {
                    hitIfEnemy = 10;
                } else {
                    if (state[29] > 0) {
                        forward = -forward;
                    }

                    if (index != activeSide) {
                        if (forward > 0) {
                            hitIfEnemy = 8;
                        } else {
                            if (state[26]-- <= 0 || (distSq >> 16) > state[25]) {
                                // Steers to a point three quarters of the separation further away
                                // from the opponent, and then holds that course for 64 ticks.
                                steerToward(state, state[0] + ((state[0] - opponent[0]) * 3 >> 2),
                                        state[1] + ((state[1] - opponent[1]) * 3 >> 2));
                                state[26] = 64;
                            }

                            if (distSq < 1179648) {
                                int chance;
                                // Chance is 32 plus 32 for each point the opponent's gauge slot 5
                                // leads by, floored at 32. A lead of 3 gives 128, a 50% draw.
                                if ((chance = gaugeData[index ^ 1][5] - gaugeData[index][5]) < 0) {
                                    chance = 0;
                                }

                                chance = (chance << 5) + 32;
                                if (opponent[17] != 22) {
                                    alive = tryActivateCar(state, index);
                                    if (!alive) {
                                        opponent[20] = 0;
                                        issueCommand(opponent, gaugeData[index ^ 1], 0, 0, 12);
                                        state[48] = 15;
                                        state[50] = 7;
                                        flagT = true;
                                    }
                                } else if ((GameUtil.nextRandom() & 255) < chance) {
                                    hitIfEnemy = 16;
                                }
                            }
                        }
                    } else {
                        hitIfEnemy = 2;
                    }

                    state[25] = distSq >> 16;
                }
            }
            break;
            case 15: {
                playerState[0] = state[0];
                playerState[1] = state[1] + 131072 * state[29];
                playerState[2] = 917504;
                state[30] = (state[23] ^ 1) * 16;
                if (index == 0) {
                    activeState = state;
                }

                int[] target;
                // Once chooseTarget returns a record, its kind is kept in chosenVariant for case
                // 9, ballSource is consumed, and code 9 is posted.
                if ((target = chooseTarget(ballSource, index)) != null) {
                    chosenVariant = target[10];
                    ballSource = null;
                    hitIfEnemy = 9;
                }
            }
            // Case 15 falls through to here and simply leaves the switch.
            case 14:
                break;
            case 27: {
                // Adding 16 and masking with 224 rounds the angle to the nearest multiple of 32.
                // Shifting right by 3 stores it as direction times 4.
                state[30] = (GameUtil.atanLookup(state[0] - playerState[0] >> 8, state[1] - playerState[1] >> 8) + 16 & 224) >> 3;
            }
            break;
            case 5:
                // Checks run in order and each stops the rest. Example: with slot 20 equal to 1
                // the unit posts 6 even when alive is false. Each of the first three outcomes
                // resets slot 26 to 0.
                if (state[20] == 1) {
                    hitIfEnemy = 6;
                    state[26] = 0;
                } else if (!alive) {
                    hitIfEnemy = 2;
                    state[26] = 0;
                } else if (--state[26] < 0) {
                    playerState[11] = 0;
                    hitIfEnemy = 10;
                    state[26] = 0;
                } else if (index == 0) {
                    activeState = state;
                    // Same combo growth as case 6 but without the flagB condition, and it sets
                    // flagR or flagQ instead of the attack flags.
                    if ((eventFlags & 16) != 0) {
                        boosting = true;
                        comboCount += 20;
                        if (comboCount > 100) {
                            comboCount = 100;
                        }
                    } else if (comboCount > 5) {
                        if (comboCount > 50) {
                            flagR = true;
                        } else {
                            flagQ = true;
                        }
                    }

                    if (playerState[20] == 0) {
                        resetAiState();
                    }
                }
        }

        if (hitIfEnemy != -1) {
            issueCommand(state, gaugeData[index], 0, 0, hitIfEnemy);
        }

        // Runs after any code from the switch has been issued and reads slot 17 afresh. It posts 8
        // for unit 0 only when its slot 27 is spent in side-1, mode-32 play.
        if (index == 0 && state[27] <= 0 && activeSide == 1 && gameMode == 32 && state[17] != 8) {
            issueCommand(state, gaugeData[index], 0, 0, 8);
        }

    }

    /**
     * Only buf2[0] and buf1 slots 0, 1, 8 and 9 are written; all other elements keep their values.
     */
    private static void computeEnvelope(int[] state, int index, int[] buf1, int[] buf2) {
        int depth = 0;
        int offset = 128;
        int bound;
        // Near the low edge (x below 10 << 16) depth grows toward 64 at x = 0; x = 327680 gives
        // (327680 >> 10) / 10 = 32. Past 5636096 the offset falls from 128; at x = 6225920 it
        // reaches 128 - 64 = 64.
        if ((bound = state[0]) < 655360) {
            depth = (655360 - bound >> 10) / 10;
        } else if (bound > 5636096) {
            offset = 128 - (655360 - (6225920 - bound) >> 10) / 10;
        }

        // Any non-zero index shifts both values up by 128, placing them in a second 128-wide band.
        if (index != 0) {
            depth += 128;
            offset += 128;
        }

        buf2[0] = depth;
        buf1[0] = depth;
        buf1[1] = depth;
        buf1[8] = offset;
        buf1[9] = offset;
    }

/*
 * Runs a two-sided game simulation in 16.16 fixed point on a field 96 units wide and 160 long,
 * with angles as 0 to 255 indexes into sineTable. updatePhysics moves the object held in
 * playerState with gravity, bounces and end-line checks, and calls startRound when that object
 * crosses an end line inside the central opening. startRound picks the new activeSide, updates
 * per-side gauges and roles, and sets gameMode and the moveState countdown that chooseTarget later
 * uses. updateSides steers the cars that are not active by issuing move commands, using the
 * angular gaps between opponents as seen from the active car. All state is static, so these
 * methods share carStates, activeCars, activeSide and the scratch arrays.
 */
    
    /**
     * Low four bits make pickNextCar advance side 0's selection; bit 0x10 lets chooseTarget return
     * it; chooseTarget clears every bit after each side-0 call.
     */
    public static int eventFlags;
    /**
     * Bits 0x120 enable field clamping and the end-line round start in updatePhysics; startRound
     * sets 0x10 or 8, which clears those bits and enables the 0x18 enclosure checks instead, so a
     * round cannot restart at once.
     */
    private static int gameMode;
    /**
     * Index 0 or 1 of the side in play; the other side is always activeSide ^ 1.
     */
    private static int activeSide;
    
    private static int frameCount2;
    /**
     * Direction of the last step of playerState, from 0 to 7, each sector covering 32 angle steps.
     */
    private static int angleSector;

    /**
     * Car array currently picked by chooseTarget and pickNextCar, shared between calls.
     */
    private static int[] ballSource;
    
    private static int charState;
    
    /**
     * When set, chooseTarget always returns null.
     */
    private static boolean flagU;
    
    /**
     * Per-opponent sort key (index 1 to 3), an angle from the active car, or the cornerAngles[8]
     * value when the opponent is behind.
     */
    public static int[] scoreBuffer;
    /**
     * Indexes into scoreBuffer and cornerAngles; the sort in updateSides orders only its first
     * four entries.
     */
    public static int[] orderTable;
    /**
     * Four entries per opponent: two points 8 steps either side of it, across the line to the
     * active car.
     */
    public static int[] cornerPoints;
    /**
     * Two angles per opponent index (start and end of its span), with entries 0 and 8 used as the
     * fallback low and high values.
     */
    public static int[] cornerAngles;
    /**
     * Angular gap between consecutive spans in sorted order.
     */
    public static int[] angleDiffs;

    /**
     * Sets each opposing car's field 53 to its own index, so it pairs with the active-side car of
     * the same index.
     */
    private static void updateSides() {
        int side = activeSide;
        int oppside = activeSide ^ 1;
        for (int i = 1; i <= 3; i++) {
            carStates[oppside][i][53] = i;
            if (carStates[oppside][i][27] == 0) {
                int[] opCar = carStates[side][carStates[oppside][i][53]];
                // Acts only when the collides test is negative for this car, the reference car 0
                // and the paired car.
                if (!collides(carStates[oppside][i], carStates[oppside][0], opCar)) {
                    int dx = (carStates[oppside][0][0] - opCar[0]) >> 8;
                    int dy = (carStates[oppside][0][1] - opCar[1]) >> 8;
                    // Coordinates are in 1/256 units, so the shift by 16 turns the squared length
                    // into whole units squared; large distances can exceed the int range here.
                    int l = dx * dx + dy * dy;
                    l = l >> 16;
                    // Half the distance, so the target below is the midpoint between the paired
                    // car and car 0.
                    int d = GameUtil.isqrt(l) >> 1;
                    int j = GameUtil.atanLookup(dx >> 8, dy >> 8);
                    if (carStates[oppside][i][17] == 2 && carStates[oppside][i] != activeCars[oppside]) {
                        int o_x = opCar[0] + sineTable[j] * d;
                        int o_y = opCar[1] + sineTable[(j + 64) & 0xff] * d;
                        // Clamps the target into the range 5 to 91 by 5 to 155 units, keeping it
                        // off the field edges.
                        if (o_x < 5 * 65536) {
                            o_x = 5 * 65536;
                        }
                        if (o_y < 5 * 65536) {
                            o_y = 5 * 65536;
                        }
                        if (o_x > 91 * 65536) {
                            o_x = 91 * 65536;
                        }
                        if (o_y > 155 * 65536) {
                            o_y = 155 * 65536;
                        }
                        dx = (carStates[oppside][i][0] - o_x) >> 16;
                        dy = (carStates[oppside][i][1] - o_y) >> 16;
                        // Sends a command only if the car is more than 3 units from the target,
                        // which avoids reissuing it when the car is already there.
                        if (dx * dx + dy * dy > 3 * 3) {
                            issueCommand(carStates[oppside][i], gaugeData[oppside], o_x, o_y, 3);
                        }
                    }
                }
            }
        }
        // 是否集体冲门
        if ((activeSide == 0 && activeCars[activeSide][1] > 140 * 65536)
                || (activeSide == 1 && activeCars[activeSide][1] < 20 * 65536)) {
            // Example: for side 0 the offset becomes -25 units and ty is -33 to -18 units, so
            // teammates past the 140 line are pulled back toward their own half.
            int offset = 25 * 65536;
            int tx = (16 + (GameUtil.nextRandom() & 63)) << 16;
            if (activeSide == 0) {
                offset = -offset;
            }
            int ty = offset + (((GameUtil.nextRandom() & 15) - 8) << 16);
            for (int i = 1; i <= 3; i++) {
                // Only teammates in state 2 that are themselves past the same line are moved, each
                // to the shared random x.
                if (carStates[activeSide][i] != activeCars[activeSide]) {
                    int[] car = carStates[activeSide][i];
                    if (car[17] == 2) {
                        if ((activeSide == 0 && car[1] > 140 * 65536)
                                || (activeSide == 1 && car[1] < 20 * 65536)) {
                            issueCommand(car, gaugeData[activeSide], tx, car[1] + ty, 3);
                        }
                    }
                }
            }
        } else {
        // 非冲门
            computeEnvelope(activeCars[activeSide], activeSide, cornerAngles, cornerPoints);
            for (int i = 1; i <= 3; i++) {
                int dx = (carStates[oppside][i][0] - activeCars[activeSide][0]) >> 8;
                int dy = (carStates[oppside][i][1] - activeCars[activeSide][1]) >> 8;
                // An opponent counts as ahead when its y lies in the side's direction of play;
                // otherwise it gets the high fallback key so it sorts last.
                if ((activeSide == 0 && dy > 0) || (activeSide == 1 && dy < 0)) {
                    scoreBuffer[i] = 0xff & (GameUtil.atanLookup(dx >> 8, dy >> 8) + 64);
                } else {
                    scoreBuffer[i] = cornerAngles[8];
                }

                // c points from the opponent back to the active car; adding or subtracting 64
                // gives the two perpendicular directions for its span endpoints.
                int c = 0xff & (GameUtil.atanLookup(-(dx >> 8), -(dy >> 8)));
                int ru = 0xff & (c + 64);
                int rd = 0xff & (c - 64);
                cornerPoints[4 * i + 0] = carStates[oppside][i][0] + sineTable[ru] * 8;
                cornerPoints[4 * i + 0 + 1] = carStates[oppside][i][1] + sineTable[(ru + 64) & 0xff] * 8;
                cornerPoints[4 * i + 2 + 0] = carStates[oppside][i][0] + sineTable[rd] * 8;
                cornerPoints[4 * i + 2 + 1] = carStates[oppside][i][1] + sineTable[(rd + 64) & 0xff] * 8;
                

                for (int j = 0; j < 2; j++) {
                    int a = GameUtil.atanLookup(cornerPoints[i * 4 + (j * 2) + 0] - activeCars[activeSide][0] >> 8 >> 8, cornerPoints[i * 4 + (j * 2) + 1] - activeCars[activeSide][1] >> 8 >> 8);
                    a += 0x40;
                    a = 0xff & a;
                    // An angle of exactly 0 maps to the low fallback, and an angle on the far half
                    // (above 128 for side 0, below 128 for side 1) maps to the high fallback.
                    if (a > 0) {
                        if ((activeSide == 0 && a > 128) || (activeSide == 1 && a < 128)) {
                            cornerAngles[i * 2 + j] = cornerAngles[8];
                        } else {
                            cornerAngles[i * 2 + j] = a;
                        }
                    } else {
                        cornerAngles[i * 2 + j] = cornerAngles[0];
                    }
                }
            }
            // 然后排序
            do {
                boolean flag = false;
                for (int i = 0; i < 3; i++) {
                    if (scoreBuffer[orderTable[i]] > scoreBuffer[orderTable[i + 1]]) {
                        int tmp = orderTable[i];
                        orderTable[i] = orderTable[i + 1];
                        orderTable[i + 1] = tmp;
                        flag = true;
                    }
                }
                if (flag != true) {
                    break;
                }
            } while (true);
            // Each gap is the start angle of one span minus the end angle of the span before it; a
            // negative value means overlapping spans.
            angleDiffs[0] = cornerAngles[orderTable[1] * 2 + 0] - cornerAngles[orderTable[0] * 2 + 1];
            angleDiffs[1] = cornerAngles[orderTable[2] * 2 + 0] - cornerAngles[orderTable[1] * 2 + 1];
            angleDiffs[2] = cornerAngles[orderTable[3] * 2 + 0] - cornerAngles[orderTable[2] * 2 + 1];
            angleDiffs[3] = cornerAngles[orderTable[4] * 2 + 0] - cornerAngles[orderTable[3] * 2 + 1];
            
            int[] desiredAngles = {0, 1, 2, 3};
            // Sorts the gap indexes so desiredAngles[0] names the widest gap.
            do {
                boolean flag = false;
                for (int j = 0; j < 3; j++) {
                    if (angleDiffs[desiredAngles[j]] < angleDiffs[desiredAngles[j + 1]]) {
                        int tmp = desiredAngles[j];
                        desiredAngles[j] = desiredAngles[j + 1];
                        desiredAngles[j + 1] = tmp;
                        flag = true;
                    }
                }
                if (flag != true) {
                    break;
                }
            } while (true);
            // Gaps of 128 or more are treated as invalid, so the fallback branch runs instead.
            if (angleDiffs[desiredAngles[0]] > 10 && angleDiffs[desiredAngles[0]] < 128) {
                // send teammates towards the widest gaps between the opponents
                int this_i = 0;
                for (int i = 1; i <= 3; i++) {
                    int[] this_car = carStates[activeSide][i];
                    if (this_car != activeCars[activeSide] && this_car[17] == 2) {
                        // midpoint angle
                        int midpoint_a = cornerAngles[orderTable[desiredAngles[this_i]] * 2 + 1] + (angleDiffs[desiredAngles[this_i]] >> 1);
                        if (angleDiffs[desiredAngles[this_i]] >= 10 && activeCars[activeSide][1] < 140 * 65536 && activeCars[activeSide][1] > 20 * 65536) {
                            // Removes the 64 added when the angles were computed, returning to the
                            // raw angle index used by sineTable.
                            int a = midpoint_a - 64;
                            a = 255 & a;
                            int d_use = distanceToWall(activeCars[activeSide], a);
                            // The target lies three quarters of the way from the active car to the
                            // wall along that angle.
                            d_use = (d_use * 3) >> 2;
                            int x = activeCars[activeSide][0] + sineTable[a] * d_use;
                            int y = activeCars[activeSide][1] + sineTable[(a + 64) & 255] * d_use;
                            // Each qualifying teammate takes the next widest gap.
                            this_i++;
                            if (x < 5 * 65536) {
                                x = 5 * 65536;
                            }
                            if (y < 5 * 65536) {
                                y = 5 * 65536;
                            }
                            if (x > 91 * 65536) {
                                x = 91 * 65536;
                            }
                            if (y > 155 * 65536) {
                                y = 155 * 65536;
                            }
                            int this_dx = (this_car[0] - x) >> 8;
                            int this_dy = (this_car[1] - y) >> 8;
                            // The threshold is 10 units squared in 1/256 units, since 100 * 65536
                            // = (10 * 256)^2.
                            if (this_dy * this_dy + this_dx * this_dx >= 100 * 65536) {
                                boolean this_found = true;
                                for (int k = 1; k <= 3; k++) {
                                    if (carStates[activeSide][k] != this_car) {
                                        // predicted position of the teammate
                                        int p_x = carStates[activeSide][k][0] + carStates[activeSide][k][6] * carStates[activeSide][k][13];
                                        int p_y = carStates[activeSide][k][1] + carStates[activeSide][k][7] * carStates[activeSide][k][13];
                                        int dx_use = p_x - x;
                                        int dy_use = p_y - y;
                                        // 不转化为距离，直接用平方和判断
                                        dx_use = dx_use >> 8;
                                        dy_use = dy_use >> 8;
                                        // 400 * 65536 is 20 units squared in 1/256 units; a
                                        // predicted car that close blocks the command.
                                        if (dx_use * dx_use + dy_use * dy_use < 400 * 65536) {
                                            this_found = false;
                                            break;
                                        }
                                    }
                                }
                                if (this_found == true) {
                                    issueCommand(this_car, gaugeData[activeSide], x, y, 3);
                                }
                                continue;
                            }
                            // Reached only when the teammate is already within 10 units of its
                            // target: motion is zeroed and field 22 is set to 78.
                            this_car[6] = 0;
                            this_car[7] = 0;
                            this_car[8] = 0;
                            this_car[22] = 1 + 77;
                        }
                    }
                }
            } else {
                for (int i = 1; i <= 3; i++) {
                    if (carStates[activeSide][i] != activeCars[activeSide] && carStates[activeSide][i][17] == 2) {
                        // 随机选择
                        int sx = (5 + GameUtil.nextRandom() % 86) * 65536;
                        int sy = (5 + GameUtil.nextRandom() % 150) * 65536;
                        if (sx < 5 * 65536) {
                            sx = 5 * 65536;
                        }
                        if (sy < 5 * 65536) {
                            sy = 5 * 65536;
                        }
                        if (sx > 91 * 65536) {
                            sx = 91 * 65536;
                        }
                        if (sy > 155 * 65536) {
                            sy = 155 * 65536;
                        }
                        issueCommand(carStates[activeSide][i], gaugeData[activeSide], sx, sy, 3);
                    }
                }
            }
        }

        // Runs only when playerState fields 10 and 20 are both zero, and skips active cars in
        // states 5, 10 or 22.
        if (playerState[10] == 0 && playerState[20] == 0) {
            for (int i = 0; i <= 1; i++) {
                if (activeCars[i][17] != 5 && activeCars[i][17] != 10 && activeCars[i][17] != 22) {
                    if (activeCars[i][20] == 0) {
                        if (i == 0) {
                            int j = 1;
                            // The do-while tests j as 1, 2 and 3, and sends the first car that is
                            // not the active one toward the playerState position.
                            do {
                                if (i == 0 && carStates[i][j] != activeCars[i]) {
                                    issueCommand(carStates[i][j], gaugeData[i], playerState[0], playerState[1], 3);
                                    break;
                                }
                            } while (j++ < 3);
                        } else {
                            // Side 1 gives its active car command 10 with a zero target.
                            issueCommand(activeCars[1], gaugeData[1], 0, 0, 10);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the distance from the car to the first field edge met along angle angidx; the four
     * axis angles return whole units straight from the coordinates.
     */
    private static int distanceToWall(int[] activeCar, int angidx) {
        if (angidx == 0) {
            return 96 - (activeCar[0] >> 16);
        }
        if (angidx == 64) {
            return 160 - (activeCar[1] >> 16);
        }
        if (angidx == 128) {
            return 0 + (activeCar[0] >> 16);
        }
        if (angidx == 192) {
            return 0 + (activeCar[1] >> 16);
        }
        // For other angles the index is reduced to 1 to 63 within its quadrant, and a and b are
        // the fixed-point gaps to the two walls that quadrant faces, paired so a divides by the
        // sineTable[angidx] component and b by the quarter-shifted one.
        int a, b;
        if (angidx < 64) {
            a = 96 * 65536 - activeCar[0];
            b = 160 * 65536 - activeCar[1];
        } else if (angidx < 128) {
            angidx -= 64;
            b = 96 * 65536 - activeCar[0];
            a = 0 + activeCar[1];
        } else if (angidx < 192) {
            angidx -= 128;
            a = 0 + activeCar[0];
            b = 0 + activeCar[1];
        } else {
            angidx -= 192;
            b = 0 + activeCar[0];
            a = 160 * 65536 - activeCar[1];
        }
        a /= sineTable[angidx];
        b /= sineTable[(angidx + 64) & 0xff];
        // The smaller quotient belongs to the wall that is reached first.
        if (a > b) {
            return b;
        } else {
            return a;
        }
    }

    /**
     * Returns true when delta, shaped as the discriminant of a line-circle test, is non-negative:
     * the line through rectCar along the direction from p1pos against a radius of 1024 in 1/256
     * units, which is 4 units, around corner.
     */
    private static boolean collides(int[] rectCar, int[] p1pos, int[] corner) {
        boolean flag = true;
        int delta = -1;
        try {
            int angle_dir = GameUtil.atanLookup((rectCar[0] - p1pos[0]) >> 8 >> 8, (rectCar[1] - p1pos[1]) >> 8 >> 8);
            int ka = sineTable[angle_dir];
            int kb = sineTable[(angle_dir + 64) & 0xff];

            int pa = (rectCar[0] - corner[0]) >> 8;
            int pb = (rectCar[1] - corner[1]) >> 8;
            // Each factor is shifted down by 4 before multiplying to limit the size of the
            // product.
            int dotprod = ((pa >> 4) * (ka >> 4) + (pb >> 4) * (kb >> 4));
            int half_c = dotprod >> 7;
            delta = half_c * half_c - 4 * (pa * pa + pb * pb - 1024 * 1024);
        } catch (Exception e) {
        }
        if (delta < 0) {
            flag = false;
        }
        return flag;
    }
    
    /**
     * Returns null unless a selection is released: for side 0 when event bit 0x10 is set, and for
     * side 1 once moveState drops below zero.
     */
    private static int[] chooseTarget(int[] activeCar, int activeSide) {
        int[] chosen_car = null;
        if (!flagU) {
            if (activeSide == 0) {
                // A zero field 10 in the given car resets the selection to car 1 before
                // pickNextCar advances it.
                if (activeCar[10] == 0) {
                    ballSource = carStates[0][1];
                }
                pickNextCar(0);
                if ((eventFlags & 0x10) != 0) {
                    chosen_car = ballSource;
                }
                eventFlags = 0;
            } else {
                pickNextCar(1);
                if (--moveState < 0) {
                    chosen_car = ballSource;
                }
            }
        }
        return chosen_car;
    }

    /**
     * Side 1 picks car 1 or 2 at random, since (r & 3) % 2 is 0 or 1, and leaves activeCar
     * unchanged.
     */
    private static void pickNextCar(int side) {
        if (side == 1) {
            ballSource = carStates[1][(GameUtil.nextRandom() & 3) % 2 + 1];
            return;
        }
        if (ballSource == null) {
            ballSource = carStates[side][2];
        }
        if ((eventFlags & 0xf) != 0) {
            // Field 10 is used as the car's own index; the next index wraps from 3 to 1, so for
            // example a value of 3 gives car 1.
            int car_id = ballSource[10] + 1;
            if (car_id > 3) {
                car_id = 1;
            }
            ballSource = carStates[side][car_id];
        }
        activeCar = ballSource;
    }

    private static void updatePhysics(boolean singlePlayer) {
        int count = 0;
        // The integration and bounce velocity changes below apply only when playerState field 10
        // is zero.
        boolean bl = playerState[10] == 0;
        int kpx;
        int kpy;
        if (alive) {
            kpx = playerState[0];
            kpy = playerState[1];
        } else {
            kpx = activeCars[activeSide][0];
            kpy = activeCars[activeSide][1];
        }

        // py holds the whole x coordinate and px the whole y coordinate from the position before
        // this step; later tests use them as the previous position.
        int py = kpx >> 16;
        int px = kpy >> 16;
        // The upper clamps sit one fixed-point step below 95 and 159 units, so the whole part
        // stays in range.
        if (alive && (gameMode & 0x120) != 0) {
            // keep the position inside the field
            if (py < 0) {
                py = 0;
                playerState[0] = 0;
            } else if (py >= 95) {
                py = 95;
                playerState[0] = 95 * 65536 - 1;
            }
            if (px < 0) {
                px = 0;
                playerState[1] = 0;
            } else if (px >= 159) {
                px = 159;
                playerState[1] = 159 * 65536 - 1;
            }
        }
        if (bl) {
            // Outside single-player mode every step is a quarter, as the shift of 2 divides
            // gravity and all velocity terms by 4.
            int friction_shiftc = singlePlayer ? 0 : 2;
            playerState[8] -= 36408 >> friction_shiftc; // 重力
            playerState[0] += playerState[6] >> friction_shiftc;
            playerState[1] += playerState[7] >> friction_shiftc;

            playerState[2] += playerState[8] >> friction_shiftc;
            // bounce off the ground
            if (playerState[2] <= 0) {
                playerState[2] = 0;
                // The ground bounce keeps 11/16 of the vertical speed and 61/64 of horizontal
                // speed, or 62/64 in quarter-step mode.
                playerState[8] = -(playerState[8] * 11 >> 4);
                playerState[6] = playerState[6] * (0x3d + (friction_shiftc >> 1)) >> 6;
                playerState[7] = playerState[7] * (0x3d + (friction_shiftc >> 1)) >> 6;
                playerState[20] = 0;
            }
        }
        int cx = (playerState[0] >> 16) - 48;
        int y;
        if ((y = (playerState[1] >> 16)) < 0 && px >= 0
                || y >= 0x9f && px < 159) {
            // The opening spans x from 37 to 59 units, so cx lies between -12 and 12, below a
            // height of 34 units; an example is x = 50, which gives cx = 2 and starts a round when
            // gameMode allows it. Outside the opening the end line reflects the object at three
            // quarters of its speed.
            if (!((cx > -12 && cx < 12) && playerState[2] < (0x22 << 16))) {
                if (bl) {
                    playerState[6] = playerState[6] * 3 >> 2;
                    playerState[7] = -(playerState[7] * 3 >> 2);
                }
                if (y < 0) {
                    playerState[1] = 0;
                } else {
                    playerState[1] = 0x9f0000;
                }
            } else if ((gameMode & 0x120) != 0) {
                startRound(y < 0 ? 2 : 3);
            }
        }
        int x;
        // Side walls reverse x velocity at three quarters of its speed and clamp x to 0 or 95
        // units.
        if ((x = (playerState[0] >> 16)) < 0 && py >= 0 || x >= 0x5f && py < 95) {
            if (bl) {
                playerState[6] = -(playerState[6] * 3 >> 2);
                playerState[7] = playerState[7] * 3 >> 2;
            }
            if (x < 0) {
                playerState[0] = 0;
            } else {
                playerState[0] = 0x5f0000;
            }
        }
        
        // Active only after startRound, where the end-line extensions act as enclosure walls: a
        // back wall at -12 and 171 units, posts at x = 36 and 60, and a top at a height of 34
        // units.
        if ((gameMode & 0x18) != 0) {
            cx = (playerState[0] >> 16) - 48;
            py -= 48;
            y = playerState[1] >> 16;
            if ((y > 0x9f || y < 0) && (y < -12 && px >= -12 || y >= 0xab && px < 171)) {
                playerState[6] = playerState[6] >> 2;
                playerState[7] = -(playerState[7] >> 2);
                playerState[8] = playerState[8] >> 2;
                if (y < 0) {
                    // 0xfff40000 is -12 units in 16.16.
                    playerState[1] = 0xfff40000;
                } else {
                    playerState[1] = 0xab0000;
                }
            }
            if ((y >= 0x9f || y < 0) && (cx < -12 && py >= -12
                || cx > 12 && py <= 12)) {
                if (bl) {
                    playerState[6] = -(playerState[6] >> 2); // x reversed
                    playerState[7] = playerState[7] >> 2;
                    playerState[8] = playerState[8] >> 2;
                }
                if (cx < 0) {
                    playerState[0] = 0x240000;
                } else {
                    playerState[0] = 0x3c0000;
                }
            }
            int z = playerState[2] >> 16;
            if ((y >= 0x9f || y < 0) && z > 0x22 && py <= 34) {
                if (bl) {
                    playerState[6] = playerState[6] >> 2;
                    playerState[7] = playerState[7] >> 2;
                    playerState[8] = -(playerState[8] >> 2);
                }
                playerState[2] = 0x220000;
            }
        }
        
        // Field 18 records which half the object is in: 0 beyond y = 80 units, 1 otherwise.
        if (playerState[1] > 0x500000) {
            playerState[18] = 0;
        } else {
            playerState[18] = 1;
        }
        // The displacement is measured backwards, from the new position to the old one, in half
        // units.
        int dx = (kpx - playerState[0]) >> 15;
        int dy = (kpy - playerState[1]) >> 15;
        // Adding 16, half a sector, before masking rounds the angle to the nearest of 8 sectors;
        // for example, 20 gives 36 & 0xe0 = 32, which is sector 1.
        angleSector = ((GameUtil.atanLookup(dx, dy) + 16) & 0xe0) >> 5;
        if (angleSector > 3) {
            if (dx != 0) {
                count = (dx << 1);
                // Field 19 stays in 0 to 15 while x changes and in 16 to 31 when only y changes;
                // it rises for sectors 4 to 7 and falls for sectors 0 to 3.
                playerState[19] = ((playerState[19] + count) & 0xf);
            } else {
                count = (dy << 1);
                playerState[19] = (((playerState[19] + count) & 0xf) + 16);
            }
        } else {
            if (dx != 0) {
                count = (dx << 1);
                playerState[19] = ((playerState[19] - count) & 0xf);
            } else {
                count = (dy << 1);
                playerState[19] = (((playerState[19] - count) & 0xf) + 16);
            }
        }
    }

    /**
     * side is 2 for a crossing at y below 0 and 3 otherwise, then is reused as the role passed to
     * assignRole.
     */
    private static void startRound(int side) {
        int oppside = activeSide;
        // Field 17 of playerState equal to 1 flips the side compared against the new activeSide.
        if (playerState[17] == 1) {
            oppside ^= 1;
        }

        int l = (side == 2) ? 1 : 0;
        gaugeData[0][9] = 1;
        gaugeData[1][9] = 1;
        // The new side depends on which end was crossed, flipped by gaugeData[0][4].
        activeSide = l ^ gaugeData[0][4];
        gaugeData[activeSide ^ 1][5]++;
        
        menuCol = frameCount2;
        menuRow = activeSide ^ 1;
        // Each outcome sets its own gameMode, role and moveState delay; only the matching case
        // adds to StreetGame.scores, and only the other case updates progress and plays the sound.
        if (oppside == activeSide) {
            gameMode = 0x10;
            side = 4;
            moveState = 36;
            StreetGame.scores[0 + activeSide]++;
        } else {
            gameMode = 8;
            side = 3;
            moveState = 54;
            updateProgress(gaugeData[activeSide ^ 1], 1000);
            SoundPlayer.stopCurrent();
            SoundPlayer.playSample(1, false);
        }
        assignRole(gaugeData[activeSide ^ 1], side, false);
        assignRole(gaugeData[activeSide], 4, false);
        // Speed is halved after the active car is released.
        releaseActiveCar();
        playerState[6] = (playerState[6] >> 1);
        playerState[7] = (playerState[7] >> 1);
        // When both speed components are small, y speed is replaced with 131071 times field 29 of
        // the other side's active car.
        if (playerState[7] < 131071 && playerState[6] < 8191) {
            playerState[7] = (131071 * activeCars[activeSide ^ 1][29]);
        }
    }

/*
 * Advances cars and the ball by one step for a two-team ball game, decides which car holds the
 * ball, and runs scripted moves. updateCars visits every car: it moves and clamps it, applies
 * gravity, carries the ball with its holder and tests ball contact. A take goes through
 * tryActivateCar, and kicks go through launchFromAngle, applyChaseSteering or releaseActiveCar.
 * All methods share the static arrays playerState (ball), carStates, activeCars and gaugeData,
 * plus flags such as alive, activeSide and ballOwner. resetCarPositions puts every car back on its
 * start spot.
 */
    private static int ballHeight;
    private static int ballOwner; // id of the car that last released the ball, -1 while held
    private static int[] kickXTable; // start x per car slot
    private static int[] kickYTable; // start y per car slot
    /**
     * Indexed by team. [9] is kept between 1 and 3 by the code here, [11] only counts up, and [4]
     * being zero mirrors that team's start positions in y.
     */
    private static int[][] gaugeData; // per-team state
    /**
     * Attributes used here: [0]-[2] position, [6]-[8] velocity, [10] slot number, [13] step timer,
     * [14] ability bit, [17] kind, [20] set while holding the ball, [27] timer, [30] heading 0-31,
     * [39] targeted rival slot or -1, [48]/[49] script and step, and [50] up as script scratch.
     */
    public static int[][][] carStates; // [team][car][attribute]
    /**
     * A step whose opcode is 8 or 9 ends the car's script run for the frame; every other opcode
     * runs and moves on to the next step in the same frame.
     */
    private static int[][][] playScripts; // [script][step][opcode, arguments...]
    private static int cooldownMax2;
    /**
     * Must be true for any car to take or deflect a loose ball in updateCars.
     */
    private static boolean canEngage;
    /**
     * Assigned from tryActivateCar's result, so it goes false once a car has taken the ball; while
     * false, only the steal branch in updateCars can move the ball to the other team.
     */
    private static boolean alive;

    /**
     * checkImpact true applies full velocities and gravity, while false applies a quarter of each
     * (shifted right by 2), so several false calls can make up one full step.
     */
    private static void updateCars(boolean checkImpact) {
        int i;
        int j;
        int move;
        int[][] holder;
        int[] car;
        int[] step;
        int kind;
        int fact;
        int disq;
        int yp;
        int xp;
        int trials;
        int lastVal2;
        int carActive = 0;
        // move starts as abilityMask and is shifted right once per car, so the k-th car visited
        // reads bit k. The visit order is team 0 slot 3, team 1 slot 3, team 0 slot 2 and so on,
        // which means bit 2 belongs to team 0 slot 2.
        for (i = 3, move = abilityMask; i >= 0; i--) {
            for (j = 0; j <= 1; j++) {
                car = (carStates[j])[i];
                if (j == 0) {
                    // A team-0 car in kind 8 that is no longer its team's controlled car is sent
                    // back to command 2.
                    if ((car[17]) == 8) {
                        if (activeCars[0] != car) {
                            issueCommand(car, gaugeData[j], 0, 0, 2);
                        }
                    }
                }
                // A countdown in [27] that reaches zero on this frame returns the car to its
                // stored state [18]. A value of zero or below is left alone.
                if ((car[27]) > 0 && --car[27] <= 0) {
                    issueCommand(car, gaugeData[j], 0, 0, car[18]);
                }
                // Only cars whose bit is set in the mask move, have their timer run down and can
                // time out of their state.
                if (((move) & 1) != 0) {
                    if (checkImpact) {
                        (car[0]) = car[0] + (car[6]);
                        car[1] += car[7];
                    } else {
                        car[0] += (car[6]) >> 2;
                        car[1] += (car[7]) >> 2;
                    }
                    // Keeps positions inside 0..0x5F0000 in x and 0..0x9F0000 in y. A car pushed
                    // past an edge stops at it, and its velocity is left unchanged.
                    if ((car[0]) < 0) {
                        car[0] = 0;
                    }
                    if ((car[0]) > 0x5F0000) {
                        car[0] = 0x5F0000;
                    }
                    if ((car[1]) < 0) {
                        car[1] = 0;
                    }
                    if ((car[1]) > 0x9F0000) {
                        car[1] = 0x9F0000;
                    }
                    // On quarter steps with moveState odd, the timer is bumped first so the
                    // decrement below cancels it. For example, 3 goes to 4 and back to 3, so the
                    // car's state lasts longer.
                    if (!checkImpact) {
                        if (((moveState) & 1) == 1) {
                            car[13]++;
                        }
                    }
                    kind = car[17];
                    // When the step timer runs out, the car returns to state [18]. Scripted kind
                    // 22 on script 10, kinds 17-20 and kind 8 are exempt.
                    if (--(car[13]) <= 0) {
                        if ((kind != 22) || ((car[48]) != 10)) {
                            if ((kind < 17) || (kind > 20)) {
                                if (kind != 8) {
                                    issueCommand(car, gaugeData[j], 0, 0, car[18]);
                                }
                            }
                        }
                    }
                    // Slot 0 in kinds 17 or 18 ends that state once it has landed and is no longer
                    // rising.
                    if (i == 0 && ((kind == 17) || (kind == 18))) {
                        if (car[2] <= 0 && (car[8]) <= 0) {
                            issueCommand(car, gaugeData[j], 0, 0, car[18]);
                        }
                    }
                }
                // Vertical motion runs while the car is airborne or still has vertical speed. Cars
                // with [10] zero lose speed twice as fast as the others.
                if (((car[8]) != 0) || ((car[2]) != 0)) {
                    if (checkImpact) {
                        car[2] = car[2] + (car[8]);
                        (car[8]) = car[8] - ((car[10]) != 0 ? 0x10000 : 0x20000);
                    } else {
                        car[2] += (car[8]) >> 2;
                        (car[8]) = car[8] - ((car[10]) != 0 ? 0x4000 : 0x8000);
                    }
                    // Landing clamps the height to the ground and clears the vertical speed, so
                    // the car cannot sink or keep falling.
                    if ((car[2]) < 0) {
                        car[2] = 0;
                        (car[8]) = 0;
                    }
                }
                kind = car[17];
                // While a car carries the ball, the ball sits at the car's position plus half the
                // offset held in playerState[13]/[14]. The ball is dropped to the ground whenever
                // the carrier is on the ground.
                if (((kind) == 6) || ((kind == 22) && ((car[20]) == 1))) {
                    playerState[0] = (car[0]) + ((playerState[13]) >> 1);
                    (playerState[1]) = (car[1]) + ((playerState[14]) >> 1);
                    if ((car[2]) <= 0) {
                        playerState[2] = 0;
                    }
                }
                // Animation advances on full steps, or on quarter steps when moveState is even.
                // Animation 0x1e steps by 1 and wraps from 10 back to 0, so 9 goes to 10 and then
                // 0. Any other animation steps by 2, modulo 16.
                if ((checkImpact) || ((moveState & 1) == 0)) {
                    if (((move & 1) != 0) || ((car[22]) == 0x68)) {
                        if ((car[22]) == 0x1e) {
                            car[15] = car[15] + 1 & 0xf;
                            if ((car[15] >> 1) >= 5) {
                                (car[15]) = 0;
                            }
                        } else {
                            (car[15]) = car[15] + 2 & 0xf;
                        }
                    }
                }
                kind = car[17];
                // Contact testing uses squared distance, with each coordinate shifted right by 8
                // first. The car must be within the 0x120000 squared-distance radius of the ball.
                if (alive && ((gameMode & 0x120) != 0)) {
                    xp = (playerState[0] - car[0]) >> 8;
                    yp = (playerState[1] - car[1]) >> 8;
                    disq = xp * xp + yp * yp;
                    if (disq < 0x120000) {
                        int mins;
                        int maxs;
                        // Slot 0 can touch the ball from just below its own height up to 0x180000
                        // above it. Other slots reach from the ground up to 0x140000 above
                        // themselves.
                        if (i == 0) {
                            maxs = (car[2] + 0x180000) & 0x7fffffff; // Limit ball contact height
                            mins = car[2] - 0x8000; // Lowest ball height for contact
                        } else {
                            maxs = car[2] + 0x140000;
                            mins = 0;
                        }
                        // The car that last let go of the ball (ballOwner) cannot touch it again
                        // here. A car with a running [27] timer is skipped too, unless its kind is
                        // one of those listed.
                        if (canEngage && (car[14] != ballOwner)) {
                            if (((car[27]) == 0) || ((kind == 5) || (i == 0) || ((kind == 22) || ((kind == 3) || ((kind == 2) || ((kind == 16) || ((kind >= 17) && (kind <= 20))))))))
                                if (playerState[2] <= maxs) {
                                    xp = (playerState[6]) >> 8;
                                    yp = (playerState[7]) >> 8;
                                    disq = xp * xp + yp * yp;
                                    // A ball slower than the 0x280000 squared-speed limit can be
                                    // taken. A faster one is deflected instead.
                                    if (disq < 0x280000) {
                                        // Slot 0 takes the ball only if it is no lower than the
                                        // window's bottom. Unless its kind is 17-20, it is first
                                        // put in state 2 and grounded.
                                        if ((car[10]) == 0) {
                                            if (playerState[2] >= mins) {
                                                if ((car[17]) != 17 && (car[17]) != 18 && (car[17]) != 19 && (car[17]) != 20) {
                                                    issueCommand(car, gaugeData[j], 0, 0, 2);
                                                    car[2] = 0;
                                                }
                                                (car[25]) = 0;
                                                alive = tryActivateCar(car, j);
                                            }
                                        } else {
                                            alive = tryActivateCar(car, j);
                                        }
                                    } else { // Ball moving too fast to take: deflect it
                                        // Deflecting sends a non-zero slot to command 0x1a. In
                                        // game mode 0x100, slot 0 halves the ball's velocity
                                        // before steering it.
                                        if ((car[10]) != 0) {
                                            issueCommand(car, gaugeData[j], 0, 0, 0x1a);
                                        } else if (gameMode == 0x100) {
                                            playerState[6] = (playerState[6]) >> 1;
                                            playerState[7] = (playerState[7]) >> 1;
                                        }
                                        applyChaseSteering(car);
                                        if ((gameMode == 0x100) && (moveState < 0x5a)) {
                                            moveState = 0x5a;
                                        }
                                    }
                                } else {
                                    // Ball above the car
                                    if (((car[10]) != 0) && ((car[17]) != 27) && ((car[17]) != 12)) {
                                        // A kind-22 car may reach up only while running script 8
                                        // or 9. The reach allowed is its own height plus both
                                        // window heights.
                                        if (((car[17]) != 22) || ((car[48] == 8) || (car[48] == 9))) {
                                            alive = true;
                                            if (playerState[2] <= car[2] + 0x180000 + 0x140000) {
                                                alive = tryActivateCar(car, j);
                                                if (!alive) {
                                                    // Lift the active car towards the ball's height
                                                    (activeCars[0])[2] = playerState[2] - 0x180000;
                                                    // After a successful reach, team 0's controlled car
                                                    // is lifted to 0x180000 below the ball. Its height
                                                    // is clamped to 0..0x140000.
                                                    if ((activeCars[0])[2] < 0) {
                                                        (activeCars[0])[2] = 0;
                                                    } else if ((activeCars[0])[2] > 0x140000) {
                                                        (activeCars[0])[2] = 0x140000;
                                                    }
                                                }
                                            }
                                            // A kind-5 car that has just taken the ball can chain
                                            // into a special move when a flag is pending or
                                            // boosting is set.
                                            if ((!alive) && ((car[10]) != 0) && ((car[17]) == 5)) {
                                                if (playerState[20] == 0) {
                                                    resetAiState();
                                                }
                                                // When boosting, comboCount above 50 picks flagR and
                                                // anything lower picks flagQ, so 51 gives flagR and
                                                // 50 gives flagQ.
                                                if ((flagR || flagQ) || (boosting)) {
                                                    if ((boosting)) {
                                                        if (comboCount > 50) {
                                                            flagR = true;
                                                        } else {
                                                            flagQ = true;
                                                        }
                                                    }
                                                    // flagR starts script 10 on team 0's controlled car
                                                    // through command 22, then sets flagT and clears
                                                    // bigKick.
                                                    if (flagR) {
                                                        (activeCars[0])[48] = 10;
                                                        (activeCars[0])[49] = 0; // Start script 10
                                                        issueCommand(activeCars[0], gaugeData[0], 0, 0, 22);
                                                        resetAiState();
                                                        flagR = false;
                                                        flagT = true;
                                                        bigKick = false;
                                                    } else if (flagQ) {
                                                        int holdKey;
                                                        if (playerState[20] == 1) {
                                                            holdKey = 8;
                                                        } else {
                                                            holdKey = 9;
                                                        }
                                                        playerState[2] = car[2] + 0x140000;
                                                        (activeCars[0])[48] = holdKey;
                                                        (activeCars[0])[49] = 0;
                                                        issueCommand(activeCars[0], gaugeData[0], 0, 0, 22);
                                                        resetAiState();
                                                        flagQ = false;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                        }
                    }
                } else { // Ball held by the other team: a rival may take it
                    // Only non-zero slots of the team without the ball, in kinds 2, 3, 10 or 16,
                    // try to steal. The holder must still have [20] set.
                    if (!alive) {
                        if (((gameMode & 0x120) != 0) && (i != 0)) {
                            if (activeSide != j) {
                                if (((kind == 2) || ((kind == 3) || ((kind == 10) || (kind == 16))))) {
                                    xp = (car[0] - playerState[0]) >> 8;
                                    yp = (car[1] - playerState[1]) >> 8;
                                    disq = xp * xp + yp * yp;
                                    if (disq < 0x120000) {
                                        if ((activeCars[activeSide])[20] == 1) {
                                            xp = (playerState[6]) >> 8;
                                            yp = (playerState[7]) >> 8;
                                            disq = xp * xp + yp * yp;
                                            // A slow enough ball is stolen through tryActivateCar.
                                            // The loser's controlled car gets command 12, and the
                                            // stealer is put on script 15 with scratch [50] set to
                                            // 7 whether or not the take succeeded.
                                            if (disq < 0x280000) {
                                                alive = tryActivateCar(car, j);
                                                // Clearing the old holder's flag and the stealer's
                                                // timer here makes the new holder the only car with
                                                // [20] set.
                                                if (!alive) {
                                                    (activeCars[j ^ 1])[20] = 0;
                                                    car[27] = 0;
                                                    issueCommand((activeCars[j ^ 1]), gaugeData[j ^ 1], 0, 0, 12);
                                                    if (j == 1) {
                                                        flagT = true;
                                                    }
                                                }
                                                car[48] = 15;
                                                car[50] = 7;
                                            } else {
                                                if ((car[10]) != 0) {
                                                    issueCommand(car, gaugeData[j], 0, 0, 0x1a);
                                                }
                                                applyChaseSteering(car);
                                                if ((gameMode == 0x100) && (moveState < 0x5a)) {
                                                    moveState = 0x5a;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // [27] counts the frames spent in the script. Each later step advances [49],
                // including the 8 or 9 step that ends the run, so the next frame resumes after it.
                if ((car[17]) == 22) {
                    car[27]++;
                    // Run the car's script until a step ends the frame
                    do {
                        // Every script must reach an opcode 8 or 9. Without one, the loop reads
                        // past the end of the script array and throws
                        // ArrayIndexOutOfBoundsException.
                        step = playScripts[car[48]][car[49]];
                        fact = step[0];
                        switch (fact) {
                            case 1: // Set animation and frame
                                car[22] = (playScripts[car[48]][car[49]])[1];
                                (car[15]) = (playScripts[car[48]][car[49]])[2];
                                break;
                            // Heading 0-31 times 8 gives an index 0-248 into the 256-entry table,
                            // so heading 4 aims at index 32. A zero argument uses stored data plus
                            // 0x32 as the power.
                            case 5: // Kick the ball along the car's heading
                                if (((playScripts[car[48]][car[49]])[1]) == 0) {
                                    int power = car[50 + step[3]] + 0x32;
                                    launchFromAngle(car, car[30] << 3, power);
                                } else {
                                    launchFromAngle(car, car[30] << 3, (playScripts[car[48]][car[49]])[1]);
                                }
                                // When step[2] is non-zero, the kick continues into case 6, which
                                // also sets the release timer to 4 and ballOwner to the car's
                                // [10].
                                if (step[2] == 0) {
                                    break;
                                }
                            case 6: // Release ball
                                playerState[10] = 0;
                                (car[20]) = 0;
                                (ballIdleTimer) = 4;
                                ballOwner = (car[10]);
                                break;
                            case 7: // Pick the state to return to
                                // Chooses the return state: 6 while holding the ball, 8 for team
                                // 0's controlled car, and 2 otherwise. State 8 also turns on the
                                // car's ability bit.
                                trials = (car[20]) == 1 ? 6 : ((activeCars[0]) == car ? 8 : 2);
                                (car[18]) = trials;
                                if (trials == 8) {
                                    abilityMask |= (car[14]);
                                }
                                break;
                            case 9: // Return to that state
                                issueCommand(car, gaugeData[j], 0, 0, car[18]);
                                (car[56]) = 0;
                                // Any state other than 2 resumes running along the heading at
                                // speed [41] masked to 0-511, with velocity equal to the sine
                                // times speed, shifted right by 7.
                                if ((car[18]) != 2) {
                                    (car[6]) = sineTable[(car[30]) << 3] * ((car[41]) & 511) >> 7;
                                    (car[7]) = sineTable[(((car[30]) << 3) + 64) & 0xff] * ((car[41]) & 511) >> 7;
                                }
                                break;
                            case 10: // Set or clear the car's ability bit
                                if (((playScripts[(car[48])][(car[49])])[1]) != 0) {
                                    abilityMask |= (car[14]);
                                } else {
                                    abilityMask &= ~car[14];
                                }
                                break;
                            case 11: // Increase ability gauge
                                updateProgress(gaugeData[j], (playScripts[car[48]][car[49]])[1]);
                                break;
                            case 12: // Command the nearest rival in front of the car
                                {
                                    int[] rival = findNearestRival(car, j);
                                    // The angle to the rival is compared with the heading on the
                                    // 256 scale and wrapped into 0..128. For example, 8 against
                                    // 250 gives 242, which becomes 14.
                                    int diff = (car[58]) - ((car[30]) << 3);
                                    if (diff < 0) {
                                        diff = -diff;
                                    }
                                    if (diff > 128) {
                                        diff = 256 - diff;
                                    }
                                    // The rival is commanded only if it is within the step's range
                                    // and within 32 units, an eighth of a turn, of straight ahead;
                                    // then its slot is stored as the target.
                                    if ((car[24]) <= step[1] && diff <= 32) {
                                        issueCommand(rival, gaugeData[j ^ 1], 0, 0, step[2]);
                                        (car[39]) = rival[10];
                                        break;
                                    }
                                    (car[24]) = -1;
                                    (car[39]) = -1;
                                    break;
                                }
                            case 13:
                                (car[56]) = 1;
                                (car[6]) = sineTable[(car[30]) << 3] * ((car[54]) & 255) >> 7;
                                (car[7]) = sineTable[(((car[30]) << 3) + 64) & 0xff] * ((car[54]) & 255) >> 7;
                                break;
                            case 14: // Move along a stored angle
                                (car[0]) = car[0] + ((((playScripts[car[48]][car[49]])[1]) >> 12) * sineTable[(car[50 + ((playScripts[car[48]][car[49]])[2])])] >> 4);
                                (car[1]) = car[1] + ((((playScripts[car[48]][car[49]])[1]) >> 12) * sineTable[((car[50 + ((playScripts[car[48]][car[49]])[2])])) + 64 & 0xff] >> 4);
                                break;
                            // An argument of 0xFF is the same offset of 5 that tryActivateCar uses
                            // for carrying the ball.
                            case 15: // Set the ball's offset along the car's heading
                                lastVal2 = ((playScripts[car[48]][car[49]])[1]);
                                if (lastVal2 == 0xFF) {
                                    lastVal2 = 0x05;
                                }
                                (playerState[13]) = sineTable[(car[30]) << 3] * lastVal2;
                                (playerState[14]) = sineTable[((car[30]) << 3) + 64 & 0xff] * lastVal2;
                                break;
                            case 16: // Turn by a stored amount
                                // Only argument 3 turns the heading. Stored data times 4 is
                                // subtracted from the heading, and the result is wrapped to 0-31.
                                if (((playScripts[car[48]][car[49]])[1]) == 3) {
                                    (car[30]) = car[30] - (car[50 + ((playScripts[car[48]][car[49]])[2])]) * 4 & 31;
                                }
                                break;
                            case 17: // Store data
                                (car[50 + ((playScripts[car[48]][car[49]])[1])]) = car[(playScripts[car[48]][car[49]])[2]];
                                break;
                            case 18: // Restore data
                                (car[(playScripts[car[48]][car[49]])[2]]) = car[50 + ((playScripts[car[48]][car[49]])[1])];
                                break;
                            case 19: // Set a ball or car attribute
                                int type = (playScripts[car[48]][car[49]])[1];
                                if (type == 0) // ball attribute
                                    {
                                    playerState[(playScripts[car[48]][car[49]])[2]] = ((playScripts[car[48]][car[49]])[3]);
                                } else if (type == 1) { // car attribute
                                    car[((playScripts[car[48]][car[49]])[2])] = (playScripts[car[48]][car[49]])[3];
                                }
                                break;
                            case 20: // Shoot toward the goal
                                // The shot goes toward x 0 from the half below 0x300000 and toward
                                // x 0x600000 from the other half.
                                int current = car[0] < 0x300000 ? 0 : 1;
                                int goalx = current == 0 ? 0x000000 : 0x600000;
                                int goaly;
                                // With no target, headings 0, 4 and 28 aim 0x140000 further along
                                // y, and 12, 16 and 20 aim 0x140000 back. Any other heading uses
                                // [29] and resets the heading to 0 for team 0 or 16 for team 1.
                                if ((car[39]) < 0) {
                                    int vector1;
                                    switch (car[30]) {
                                        case 0:
                                        case 4:
                                        case 28:
                                            vector1 = 0x140000;
                                            break;
                                        case 12:
                                        case 16:
                                        case 20:
                                            vector1 = -0x140000;
                                            break;
                                        default:
                                            vector1 = car[29] * 0xA0000;
                                            (car[30]) = j << 4;
                                            break;
                                    }
                                    goaly = (car[1]) + vector1;
                                } else {
                                    goaly = (carStates[j ^ 1][car[39]])[1];
                                }
                                xp = goalx - (car[0]);
                                yp = goaly - (car[1]);
                                // The steering point doubles the y gap. The shot angle uses the
                                // actual gap, with fraction bits dropped before atanLookup and
                                // squaring.
                                int aimY = (car[1] + (yp << 1));
                                xp = xp >> 8;
                                yp = yp >> 8;
                                int angle = GameUtil.atanLookup(xp, yp);
                                // isqrt of the squared distance shifted right by 15 gives a
                                // distance measure for the power formula.
                                disq = xp * xp + yp * yp >> 15;
                                steerToward(car, (car[0]), aimY);
                                int root = GameUtil.isqrt(disq);
                                // Shot power grows with distance and falls with the car's timer
                                // [13]. Example: [13]=1 gives holdTime 0x10000, and distance root
                                // 4 gives sum 0x47A00. That is 4 after dividing by holdTime, times
                                // 0x28 for 160, so the speed is 0x1C2+160=610.
                                int holdTime = car[13] << 16;
                                int boost;
                                // A ball whose vertical value [8] is below 0xC8 uses constants
                                // 0xF4 and 0x28, and any other uses 0x100 and 0x20.
                                if (playerState[8] < 0xC8) {
                                    int sum = (root << 16) + ((((holdTime >> 8) * (holdTime >> 8) >> 8) * 0xF4 >> 1));
                                    if (holdTime == 0) {
                                        holdTime = 1; // prevent division by zero
                                    }
                                    boost = sum / holdTime * 0x28;
                                } else {
                                    int sum = (root << 16) + ((((holdTime >> 8) * (holdTime >> 8) >> 8) * 0x100 >> 1));
                                    if (holdTime == 0) {
                                        holdTime = 1;
                                    }
                                    boost = sum / holdTime * 0x20;
                                }
                                // Setting [13] to 1000 afterwards keeps the step timer from
                                // running out soon after the shot.
                                launchFromAngle(car, angle, 0x1C2 + boost);
                                (car[13]) = 1000;
                                break;
                            case 21: // Face and run toward where the ball is heading
                                // Aims at the ball's position plus one frame of its velocity. The
                                // heading rounds the angle to a multiple of 32 and divides by 8,
                                // so angle 50 gives 66&0xE0=64 and heading 8.
                                angle = GameUtil.atanLookup((playerState[0] + ((playerState[6]) - (car[0]))) >> 8, (playerState[1] + ((playerState[7]) - (car[1]))) >> 8);
                                (car[30]) = (angle + 0x10 & 0xE0) >> 3;
                                // Velocity follows the exact angle, not the rounded heading, at
                                // speed [41] masked to 0-511.
                                xp = angle;
                                (car[6]) = sineTable[xp] * ((car[41]) & 511) >> 7;
                                (car[7]) = sineTable[xp + 64 & 0xFF] * ((car[41]) & 511) >> 7;
                                break;
                            case 22: // Aim car at target
                                updateAim(car, j, 0xA, ((playScripts[car[48]][car[49]])[1]));
                                break;
                            case 23: // Hand control to a teammate
                                if ((car[20]) == 1) {
                                    // A holder in slot 2 passes to slot 1, and any other holder
                                    // passes to slot 2. The receiver becomes its team's controlled
                                    // car with [26] set to 0x36.
                                    int ts = car[10] == 2 ? 1 : 2;
                                    moveToTarget(car, j, -1, ts);
                                    (activeCars[j]) = (carStates[j][ts]);
                                    (activeCars[j])[26] = 0x36;
                                }
                                break;
                            case 25:
                                if ((car[39]) >= 0) {
                                    // A targeted rival in kind 27 while this car holds the ball
                                    // raises team counter [11] and gauge [9], with [9] capped at
                                    // 3.
                                    if (((carStates[j ^ 1])[car[39]][17]) == 27) {
                                        if ((car[20]) == 1) {
                                            ++((gaugeData[j])[11]);
                                            if ((++((gaugeData[j])[9])) > 3) {
                                                gaugeData[j][9] = 3;
                                            }
                                        }
                                    }
                                }
                                break;
                            case 26:
                                (playerState[6]) = sineTable[(car[30]) << 3] * ((car[41]) + 20) >> 7;
                                (playerState[7]) = sineTable[((car[30]) << 3) + 64 & 0xff] * ((car[41]) + 20) >> 7;
                                break;
                            case 27: // Store a heading at right angles to the target
                                if ((car[39]) != -1) {
                                    int aim_pos = GameUtil.atanLookup(((car[0]) - ((carStates[j ^ 1])[(car[39])][0])) >> 8, ((car[1]) - ((carStates[j ^ 1])[(car[39])][1])) >> 8);
                                    int diff = aim_pos - ((car[30]) << 3);
                                    int dir = diff > 0 ? 1 : -1;
                                    // The sign picks the turning side. A gap beyond half a turn
                                    // (128) is flipped, so the stored heading is a quarter turn
                                    // (64) toward the shorter side.
                                    if ((diff < (-128)) || (diff > 128)) {
                                        dir = -dir;
                                    }
                                    // The new heading and its side (+1 or -1) go into two scratch
                                    // slots chosen by the step's arguments.
                                    aim_pos = ((car[30]) << 3) + ((64 * dir)) & 0xff;
                                    (car[50 + ((playScripts[car[48]][car[49]])[1])]) = aim_pos;
                                    (car[50 + ((playScripts[car[48]][car[49]])[2])]) = dir;
                                } else {
                                    int aim_pos = ((car[30]) << 3) - 64 & 0xff;
                                    (car[50 + ((playScripts[car[48]][car[49]])[1])]) = aim_pos;
                                    (car[50 + ((playScripts[car[48]][car[49]])[2])]) = -1;
                                }
                                break;
                            case 28:
                                if ((car[39]) != -1) {
                                    // Both x values are rounded down to multiples of 32. The
                                    // target is dropped when it lies beyond the car on the side
                                    // away from the car's own goal.
                                    if ((car[0] < 0x300000 ? 0 : 1) == 0) {
                                        yp = (((((carStates[j ^ 1])[(car[39])])[0]) >> 5) << 5);
                                        xp = (car[0] >> 5) << 5;
                                        if (yp > xp) {
                                            (car[39]) = -1;
                                        }
                                    } else {
                                        yp = (((((carStates[j ^ 1])[(car[39])])[0]) >> 5) << 5);
                                        xp = (car[0] >> 5) << 5;
                                        if (yp < xp) {
                                            (car[39]) = -1;
                                        }
                                    }
                                }
                                break;
                            case 29:
                                (pendingCount) = 0x1E;
                                (messageId) = ((playScripts[car[48]][car[49]])[1]);
                                break;
                            case 30: // Command the cars near this one
                                // Commands the slot 1-3 cars of both teams within range step[1] of
                                // this car, measured by squared distance shifted right by 16. The
                                // car of the holding team in the slot equal to this car's [10] is
                                // skipped.
                                for (int team = 0; team <= 1; team++) {
                                    holder = carStates[team];
                                    for (int slot = 1; slot <= 3; slot++) {
                                        if ((slot != (car[10])) || (team != (activeSide))) {
                                            xp = (holder[slot][0] - car[0]) >> 8;
                                            yp = (holder[slot][1] - car[1]) >> 8;
                                            disq = xp * xp + yp * yp >> 16;
                                            if (disq < step[1]) {
                                                issueCommand(holder[slot], gaugeData[team], 0, 0, step[2]);
                                            }
                                        }
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        (car[49])++;
                    } while (((fact) != 8) && ((fact) != 9));
                }
                // carActive records whether any car still has its holding flag set after the whole
                // pass.
                if ((car[20]) != 0) {
                    carActive = 1;
                }
                move >>= 1;
            }
        }
        // A ball marked as held with no holder left is marked free.
        if ((playerState[10]) == 1) {
            if (carActive == 0) {
                playerState[10] = 0;
            }
        }
        // Once the ball is free, a controlled car still marked as holding has the flag cleared and
        // gets command 8.
        if ((playerState[10]) == 0) {
            if ((activeCars[0])[20] == 1) {
                (activeCars[0])[20] = 0;
                issueCommand(activeCars[0], gaugeData[0], 0, 0, 8);
                return;
            }
            if ((activeCars[1])[20] == 1) {
                (activeCars[1])[20] = 0;
                issueCommand(activeCars[1], gaugeData[1], 0, 0, 8);
            }
        }
    }

    private static void applyChaseSteering(int[] car) {
        // The ball's heading comes from its velocity. Half its speed, with components shifted
        // right by 16 in total, becomes the new speed sra.
        int mp = playerState[6] >> 8;
        int mps = playerState[7] >> 8;
        int angle = GameUtil.atanLookup(mp, mps);
        int sta = sineTable[angle & 0xff];
        int cta = sineTable[((angle + 0x40)) & 0xff];
        // sra scales both new velocity components below. A slow ball gives a small or zero sra and
        // so a weak deflection.
        int sra = GameUtil.isqrt((mp >> 8) * (mp >> 8) + (mps >> 8) * (mps >> 8)) >> 1;
        int xp = (car[0] - playerState[0]) >> 8;
        int yp = (car[1] - playerState[1]) >> 8;
        angle = GameUtil.atanLookup(xp, yp);
        int sa = sineTable[angle];
        int sa2 = sineTable[((angle + 0x40)) & 0xff];
        // Dot product of the ball's heading and the ball-to-car direction, using sines shifted
        // right by 4, each product shifted right by 8, and the sum shifted right by 7. It then
        // feeds the new x and y directions.
        int sdr = ((((sa >> 4) * (sta >> 4) >> 8)) + ((sa2 >> 4) * (cta >> 4) >> 8)) >> 7;
        int sdy = (sdr * (sa2 >> 8) - cta);
        sdr = sdr * (sa >> 8) - sta;
        (playerState[6]) = sra * sdr;
        (playerState[7]) = sra * sdy;
        (playerState[8]) += 0x3ffff;
    }

    private static void launchFromAngle(int[] car, int angle, int velocity) {
        // angle must already be 0-255, since only the cosine index is masked. Speeds scale by the
        // sine shifted right by 7, and the vertical speed is zeroed.
        playerState[6] = sineTable[(angle)] * velocity >> 7;
        (playerState[7]) = sineTable[((angle + 0x40)) & 0xff] * velocity >> 7;

        (playerState[8]) = 0;

        (ballIdleTimer) = 8;
        // Recording the kicker in ballOwner stops it from touching the ball again at once in
        // updateCars, and the idle timer is set to 8.
        ballOwner = car[14];
        (car[20]) = 0;
        (playerState[10]) = 0;
        resetAiState();
    }

    private static int[] findNearestRival(int[] car, int j) {
        int xp;
        int yp;
        int disq;
        // 20000 is the starting limit, so only rivals closer than that on the scaled squared
        // distance count. Ties keep the lower slot.
        int lastVal2 = 20000;
        int[] car2 = (carStates[j ^ 1])[1];
        for (int i = 1; i <= 3; i++) {
            // Rivals in kinds 16 and 27 are skipped. The closest rival's distance goes into [24]
            // and its angle into [58].
            if ((carStates[j ^ 1])[i][17] != 16) {
                if ((carStates[j ^ 1])[i][17] != 27) {
                    xp = (carStates[j ^ 1][i][0] - car[0]) >> 8;
                    yp = (carStates[j ^ 1][i][1] - car[1]) >> 8;
                    if (((disq = xp * xp + yp * yp >> 16) < lastVal2)) {
                        lastVal2 = disq;
                        (car[24]) = disq;
                        (car[58]) = GameUtil.atanLookup(xp, yp);
                        car2 = (carStates[j ^ 1])[i];
                    }
                }
            }
        }
        // Returns slot 1 when no rival qualifies, and then [24] and [58] keep their old values.
        return car2;
    }

    static private boolean tryActivateCar(int[] car, int j) {
        // Returns true when the car may not take the ball and the ball stays loose, and false
        // after the take succeeds. Callers store the result in alive.
        boolean suspAction = false;
        int sub;
        int kind = (car[17]);
        aiPlanning = false;
        // A pending AI state tied to a different slot ([12]) is reset before ownership changes.
        if (playerState[11] == 1) {
            if (playerState[12] != car[10]) {
                resetAiState();
            }
        }
        if ((car[10]) != 0) {
            playerState[17] = 0;
            // A non-zero slot still on its [27] timer is refused unless it is kind 5, 22 or 16,
            // and a kind-22 car is also refused while [40] is 1.
            if (((car[27]) > 0) && (kind != 5) && (kind != 22) && (kind != 16)) {
                return true;
            }
            if (kind == 22) {
                if ((car[40]) == 1) {
                    return true;
                }
            } 
        }
        if (gameMode == 0x100) {
            if (moveState < 0x5a) {
                moveState = 0x5a;
            }
        }
        
        playerState[17] = 0;
        frameCount2 = (car[10]);
        // After a take, ballOwner is -1, so the last-kicker exclusion in updateCars no longer
        // depends on the previous kicker.
        ballOwner = -1;
        // On a change of side, the losing team's gauge [9] drops to 1 and kickIndex is set to 1. A
        // scripted controlled car of that team is sent command 12.
        if (activeSide != j) {
            (gaugeData[activeSide][9]) = 1;
            kickIndex = 1;
            if ((activeCars[activeSide][17]) == 22) {
                issueCommand(activeCars[activeSide], gaugeData[activeSide], 0, 0, 12);
            }
        }
        activeSide = j;
        (playerState[10]) = 1;
        (playerState[11]) = 0;
        (playerState[2]) = 0;
        (playerState[6]) = 0;
        (playerState[7]) = 0;
        (playerState[8]) = 0;
        (playerState[13]) = sineTable[(car[30]) << 3] * 5; // Carry the ball in the facing direction
        (playerState[14]) = sineTable[((car[30]) << 3) + 0x40 & 0xff] * 5;
        ((activeCars)[j]) = car;
        // The ball stops, sits on the ground and is carried 5 units along the car's heading. The
        // taker becomes its team's controlled car.
        resetAiState();
        (car[20]) = 1; // This car now holds the ball
        if ((kind) == 22) {
             // Scripts 0, 4 and 5 give 500 gauge progress on a take, and any other script gives 0.
             if ((sub = (car[48])) == 0 || sub == 4 || sub == 5) {
                   suspAction = true;
             }
             updateProgress(gaugeData[j], suspAction ? 500 : 0);
             if ((car[39]) > 0) {
                 if (((carStates[j ^ 1])[(car[39])][17]) == 27) {
                     ++((gaugeData[j])[11]);
                     if ((++((gaugeData[j])[9])) > 3) {
                         gaugeData[j][9] = 3;
                     }
                 }
             }
         }
        // A take by slot 0 sets ball fields [15] and [16], transitions both gauges with 10 and
        // triggers 0x40. The flag passed to assignRole is false only for kinds 17-20 in game mode
        // 32.
        if ((car[10]) == 0) {
            playerState[15] = 12;
            playerState[16] = 0x10;
            suspAction = ((kind) >= 17) && ((kind) <= 20) && ((gameMode) == 32);
            assignRole(gaugeData[0], 10, suspAction ? false : true);
            assignRole(gaugeData[1], 10, suspAction ? false : true);
            setPlayPhase(0x40);
        } else {
            // A non-zero slot is put in state 6 unless [21] is already 1.
            if ((car[21]) != 1) {
                issueCommand(car, gaugeData[j], 0, 0, 6);
            }
        }
        return false;
    }  

    private static void releaseActiveCar() {
        // Does nothing unless the ball is held. It then stops the ball, frees it from the holder
        // and sets the idle timer to 5.
        if ((playerState[10]) == 1) {
            int myj = activeSide;
            playerState[6] = 0;
            playerState[7] = 0;
            playerState[8] = 0;
            playerState[10] = 0;
            (activeCars[myj][20]) = 0;
            (ballIdleTimer) = 5;
            // The former holder is excluded from touching the ball again, just as a kicker is.
            ballOwner = (activeCars[myj][14]);
        }
    }

    private static void resetCarPositions() {
        for (int j = 0; j <= 1; j++)
            for (int i = 0; i < 4; i++) {
                int[] car = carStates[(j)][i];
                int xp = kickXTable[i];
                int yp = kickYTable[i];
                // Teams whose gauge [4] is zero have their y mirrored, so a table y of 0x100000
                // becomes 0x900000.
                if (((gaugeData[j][4]) == 0)) {
                    yp = 0xA00000 - yp;
                }
                // Each car is put in state 2, with heading j*16 (0 for team 0 and 16, half a turn,
                // for team 1) and animation 0x4E.
                setPosition(car, xp, yp);
                issueCommand(car, gaugeData[j], 0, 0, 2);
                (car[30]) = j * 4 << 2;
                (car[22]) = 4 << 4 | 14;
            }
    }

/*
 * Draws each game frame for a 240 by 320 screen and can redraw a past frame from a log.
 * renderFrame moves a camera toward the active car and projects every actor through
 * projectOnScreen. queueEvent sorts the draw codes by screen y in eventSlotFlags, and renderFrame
 * then draws them back to front. While drawing, it appends each draw as a four-short entry to the
 * eventQueue ring. drawQueuedEvents reads that ring from the write index and repaints the scene
 * without recomputing positions, so every writer must keep the same code, x, y and packed-value
 * layout. All state is static and shared between the methods; drawTrail only shows what
 * recordTrail has stored.
 */
    /**
     * Sprite sheets at fixed indexes: 2 and 3 for the two sides' cars, 5 and 17 for code 22 and 23
     * objects, 6 for markers, 8 to 12 for gauges, trail and hit boxes.
     */
    private static Image[]   spriteImages;
    /**
     * Height of the black strips drawTopBar paints in gameMode 256; drawQueuedEvents sets it to
     * 40.
     */
    private static int       barHeight;
    /**
     * Camera centre x in screen pixels; renderFrame treats the value 1073741824 as not placed and
     * snaps to the target.
     */
    private static int       scrollLimit = 0;
    /**
     * Camera centre y, moved together with scrollLimit.
     */
    private static int       scrollY     = 0;
    /**
     * Indexed modulo 8000; an entry whose first short is 0x8000 starts a frame and carries that
     * frame's camera position.
     */
    private static short[]   eventQueue; // event ring buffer, 4 shorts per entry
    private static int       queueWriteIndex; // queue write index
    /**
     * Depth buckets, one per 4 pixels of screen y, holding draw codes; -1 (read back as 0xFF)
     * marks an empty bucket, and renderFrame scans 0x55 of them.
     */
    private static byte[]    eventSlotFlags;
    /**
     * x,y pairs: entry i sits at [2i] and [2i+1]; renderFrame draws pairs 0..9 or 10..19.
     */
    private static int[]     hitBoxTable;
    private static int       byteState; // visible trail length
    private static int       trailHead; // trail ring head index
    /**
     * Trail ring of 16 first coordinates; biasTable and rateTable hold the matching second and
     * third coordinates at the same trailHead index.
     */
    private static int[]     trailX;
    /**
     * Advanced once per side inside drawTopBar, so it moves by 2 on each call.
     */
    private static int       blinkCounter;
    /**
     * Map width and, in mapHeight, map height, both in 16-pixel units, used to clamp the camera.
     */
    private static int       mapWidth;
    private static int       mapHeight;
    private static int       sideSelect;

    /** Sends every lane slot of both sides toward its lane position. */
    private static void moveObjects() {
        for (int side = 0; side <= 1; side++) { // team loop
            for (int slot = 0; slot < 4; slot++) {
                int[] obj = carStates[side][slot];
                // Slot 0 is left alone while its [20] is 1.
                if (slot == 0 && obj[20] == 1) {
                    continue;
                }
                int x = laneX[slot];
                int y = laneY[slot];
                // The side that is not active gets its lane y shifted by 40.
                if (side != activeSide)
                    y += 40;
                // When the side's gauge [4] is zero, y is reflected about 10485760, so a lane y of
                // 1000000 becomes 9485760.
                if (gaugeData[side][4] == 0)
                    y = 10485760 - y; // mirrored side
                issueCommand(obj, gaugeData[side], x, y, 3);
            }
        }
    }

    /** Draws the playfield: tiles, sprites, queued overlays, trail and HUD. */
    private static void renderFrame(Graphics graphics) {
        // Only ten values are copied, enough for projectOnScreen, which reads [0] to [2] and
        // writes [3] to [5] and [9].
        System.arraycopy(activeCar, 0, workObject, 0, 10);
        // When playerState[10] is 1, gameMode has bit 0x20 and the active side has a car, the
        // focus point moves along [1] by 8 whole units per step of that car's [29].
        if (playerState[10] == 1 && activeCars[activeSide] != null && (gameMode & 0x20) != 0) {
            workObject[1] += (8 * activeCars[activeSide][29]) << 16;
        }
        // Projecting with a camera offset of 0 gives the focus point's absolute screen position.
        projectOnScreen(workObject, 0, 0);
        int curX = workObject[3];
        int curY = workObject[4];
        if (scrollLimit == 1073741824) { // camera not placed yet
            scrollLimit = curX;
            scrollY = curY;
            lastScrollX = Integer.MAX_VALUE;
        }
        // follow the target with half the distance, at most 16 pixels per frame
        int dx = curX - scrollLimit;
        int dy = curY - scrollY;
        // Example: target x 300 with centre 200 gives dx 100, halved to 50 and clamped to 16, so
        // the centre moves to 216; a gap of 10 moves by 5.
        int stepX = dx >> 1;
        int stepY = dy >> 1;
        if (stepX > 16)
            stepX = 16;
        if (stepY > 16)
            stepY = 16;
        if (stepX < -16)
            stepX = -16;
        if (stepY < -16)
            stepY = -16;
        scrollLimit += stepX;
        scrollY += stepY;
        // Subtracting half the screen (120, 160) turns the centre into the top-left corner.
        int camX = scrollLimit - 120;
        int camY = scrollY - 160;

        // Clamp the camera to the map bounds
        if (camX >= (mapWidth << 4) - 240)
            camX = (mapWidth << 4) - 240 - 1;
        // The lower bound is applied last, so on a map narrower than 240 pixels camX ends at 0.
        if (camX < 0)
            camX = 0;
        if (camY >= (mapHeight << 4) - 320)
            camY = (mapHeight << 4) - 320 - 1;
        if (camY < 0)
            camY = 0;

        // Each frame's log opens with a marker entry holding the clamped camera; drawQueuedEvents
        // reads x and y from it to redraw the tiles.
        eventQueue[queueWriteIndex + 0] = (short) 0x8000; // frame marker
        eventQueue[queueWriteIndex + 1] = (short) camX;
        eventQueue[queueWriteIndex + 2] = (short) camY;
        eventQueue[queueWriteIndex + 3] = (short) (0 << 8 | 0);
        // Every writer advances by 4 modulo 8000, and 8000 is a multiple of 4, so an entry never
        // splits across the wrap.
        queueWriteIndex = (queueWriteIndex + 4) % 8000;
        redrawTiles(camX, camY, graphics);

        graphics.setClip(0, 0, 240, 320);
        // sprite layer: objects of both sides, then the player
        for (int side = 0; side <= 1; side++) {
            for (int slot = 0; slot <= 3; slot++) {
                int[] obj;
                if (!projectOnScreen(obj = carStates[side][slot], camX, camY))
                    continue;
                // The code packs slot and side as slot << 1 | side, so slot 2 of side 1 becomes 5;
                // drawObject logs the ground marker and queueEvent files the code by screen y.
                drawObject(graphics, obj, slot << 1 | side);
                queueEvent(obj[4], slot << 1 | side);
            }
        }
        // The player always uses the fixed code 22.
        if (projectOnScreen(playerState, camX, camY)) {
            drawObject(graphics, playerState, 22);
            queueEvent(playerState[4], 22);
        }
        // A visible activeState is drawn as frame gaugeData[0][9] of sheet 6; otherwise
        // clampToScreen pins it to an edge for the marker drawn at the end.
        if (activeState != null) {
            if (projectOnScreen(activeState, camX, camY)) {
                GameUtil.drawByteFrame(graphics, spriteImages[6], animData[6], 0 + gaugeData[0][9], activeState[3] - 10,
                        activeState[4] - 5, 4, 0);
            } else {
                clampToScreen(activeState);
            }
        }
        // ballTarget keeps the last non-null ballSource seen here.
        if (ballSource != null) {
            ballTarget = ballSource;
        }
        // The ball marker is drawn only while side 0 is active.
        if (ballTarget != null && activeSide == 0) {
            if (projectOnScreen(ballTarget, camX, camY)) {
                GameUtil.drawByteFrame(graphics, spriteImages[6], animData[6], 0, ballTarget[3] - 10, ballTarget[4] - 5, 4, 0);
            } else {
                clampToScreen(ballTarget);
            }
        }
        // The hit-box group is filed under code 0x7F at a depth taken from hitBoxTable[7] plus an
        // offset byte of sheet 12.
        queueEvent((hitBoxTable[7] - camY) + animData[12][13], 0x7F);

        // draw the queued codes in depth order
        int code;
        int x;
        int y;
        // Buckets are read in ascending screen y, so items lower on screen are drawn later and
        // cover those above. Each bucket is reset to -1 as it is read, so the next frame starts
        // empty.
        for (int idx = 0; idx < 0x55; idx++) {
            if ((code = eventSlotFlags[idx] & 0xFF) == 0xFF)
                continue;
            eventSlotFlags[idx] = -1;
            if (code < 8) {
                int[] obj;
                // code & 1 recovers the side and code >> 1 the slot, the inverse of the packing
                // used when queuing.
                int frameIdx = getFrameIndex(obj = carStates[code & 1][code >> 1]);
                eventQueue[queueWriteIndex + 0] = (short) (code << 8);
                eventQueue[queueWriteIndex + 1] = (short) obj[3];
                eventQueue[queueWriteIndex + 2] = (short) obj[4];
                eventQueue[queueWriteIndex + 3] = (short) (((obj[5] & 0xFF) << 8) | frameIdx);
                queueWriteIndex = (queueWriteIndex + 4) % 8000;
                // The sprite is raised by the height obj[5] and moved down 3 pixels.
                GameUtil.drawShortFrame(graphics, spriteImages[2 + (code & 1)], frameTables[2], frameIdx, obj[3],
                        obj[4] - obj[5] + 3, 6, 0);
            } else if (code == 22) {
                x = playerState[3] - 4;
                y = playerState[4] - 4 - playerState[5];
                graphics.setClip(x, y, 8, 8);
                // When [1] is outside 0..10420224 the player switches to image 17 and is logged as
                // code 23, so the replay picks the same image.
                if (playerState[1] >= 0 && playerState[1] <= 10420224) {
                    graphics.drawImage(spriteImages[5], x, y, 20);
                } else {
                    code = 23;
                    graphics.drawImage(spriteImages[17], x, y, 20);
                }
                eventQueue[queueWriteIndex + 0] = (short) (code << 8);
                eventQueue[queueWriteIndex + 1] = (short) x;
                // The logged y leaves out the height; the height goes into the high byte of the
                // last short and the replay subtracts it.
                eventQueue[queueWriteIndex + 2] = (short) (playerState[4] - 4);
                eventQueue[queueWriteIndex + 3] = (short) ((playerState[5] & 0xFF) << 8 | 0);
                queueWriteIndex = (queueWriteIndex + 4) % 8000;
            } else if (code == 0x7F) {
                int from;
                int to;
                // The whole part of playerState[1] (after >> 16) picks the first or the second
                // group of ten hit boxes.
                if ((playerState[1] >> 16) < 80) {
                    from = 0;
                    to = 10;
                } else {
                    from = 10;
                    to = 20;
                }
                eventQueue[queueWriteIndex + 0] = (short) (127 << 8);
                eventQueue[queueWriteIndex + 1] = (short) camX;
                eventQueue[queueWriteIndex + 2] = (short) camY;
                // from and to are packed into the last short; the replay reads them back as the
                // high and low bytes.
                eventQueue[queueWriteIndex + 3] = (short) (from << 8 | to);
                queueWriteIndex = (queueWriteIndex + 4) % 8000;
                for (; from < to; from++) {
                    int frame = frameIndexMap[from];
                    // Hit-box positions are shifted by the camera here, so the table holds map
                    // positions.
                    int px = hitBoxTable[from * 2] - camX;
                    int py = hitBoxTable[from * 2 + 1] - camY;
                    GameUtil.drawByteFrame(graphics, spriteImages[12], animData[12], frame, px, py, 4, 0);
                }
            }
        }

        // trail streak
        drawTrail(graphics, camX, camY);
        drawTeamIcons(camX, camY, graphics);
        drawTopBar(graphics);
        drawStatusText(graphics);
        // edge markers for off-screen actors
        if (activeState != null && activeState[9] == 0) {
            // Edge markers use frame 4 plus the edge index, or 8 plus it for the ball, from
            // clampToScreen's [57]; [9] is 0 only after a failed projection.
            GameUtil.drawByteFrame(graphics, spriteImages[6], animData[6], activeState[57] + 4, activeState[3], activeState[4], 4, 0);
        }
        if (ballTarget != null && ballTarget[9] == 0 && activeSide == 0) {
            GameUtil.drawByteFrame(graphics, spriteImages[6], animData[6], ballTarget[57] + 8, ballTarget[3], ballTarget[4], 4, 0);
        }
    }

    /** Records the player position into the trail ring and grows or shrinks the trail. */
    private static void recordTrail() {
        // The head moves first, so it always points at the newest sample; & 15 wraps 16 back to 0.
        trailHead = (trailHead + 1) & 15;
        int vx = playerState[6] >> 8; // velocity
        int vy = playerState[7] >> 8;
        int vz = playerState[8] >> 8;
        trailX[trailHead] = playerState[0];
        biasTable[trailHead] = playerState[1];
        rateTable[trailHead] = playerState[2];
        // Velocities lose 8 bits before squaring. When the sum of squares shifted by 16 exceeds 14
        // and gameMode is 256, the trail grows by one per call up to 11; otherwise it shrinks by
        // one down to 0.
        if ((((vx * vx) + (vy * vy)) + (vz * vz)) >> 16 > 14 && gameMode == 256) {
            if (++byteState > 11) {
                byteState = 11;
            }
        } else if (--byteState < 0) {
            byteState = 0;
        }
    }

    /** Draws the streak behind the player from the recorded trail positions. */
    private static void drawTrail(Graphics graphics, int camX, int camY) {
        graphics.setClip(0, 0, 240, 320);
        // Walks back from the newest sample for byteState samples; (q3 - 1) & 0xF wraps index 0 to
        // 15.
        for (int n = 0, q3 = trailHead; n < byteState; n++, q3 = (q3 - 1) & 0xF) {
            workObject[0] = trailX[q3];
            workObject[1] = biasTable[q3];
            workObject[2] = rateTable[q3];
            projectOnScreen(workObject, camX, camY);
            // Sample 0 is the current position, so no streak piece is drawn there.
            if (n > 0) {
                int frame;
                // n * 21 >> 6 capped at 2: samples 1 to 3 give frame 0, 4 to 6 give frame 1, 7 and
                // older give frame 2.
                if ((frame = (n * 21) >> 6) > 2) {
                    frame = 2;
                }
                GameUtil.drawByteFrame(graphics, spriteImages[11], animData[11], frame, workObject[3] - 4,
                        workObject[4] - 8 - workObject[5] + 4, 4, 0);
            }
        }
    }

    /** Draws the ground marker of an object; codes 22 and 30 are drawn as a filled circle. */
    private static void drawObject(Graphics graphics, int[] obj, int code) {
        // Codes 22 and 30 go to the filled circle at the end; 30 is the code the replay passes for
        // a logged 22.
        if ((code != 22) && (code != 30)) {
            if (code < 8) {
                // The base frame is obj[30] >> 1. State 30 adds a palette entry chosen by obj[15]
                // >> 3. Slot 0 objects with a positive [2] use 16 instead, or 17 when [6] is
                // positive.
                int frame = obj[30] >> 1;
                if (obj[22] == 30) {
                    frame += palette[obj[15] >> 3];
                } else if ((code >> 1) == 0 && obj[2] > 0) {
                    frame = 16;
                    if (obj[6] > 0) {
                        frame++;
                    }
                }

                // The marker is logged as 8 + code, so the replay can tell it from the same
                // object's sprite entry. The computed frame is logged, but the marker itself is
                // drawn with frame 0.
                eventQueue[queueWriteIndex + 0] = (short) ((8 + code) << 8);
                eventQueue[queueWriteIndex + 1] = (short) (obj[3] - 3);
                eventQueue[queueWriteIndex + 2] = (short) obj[4];
                eventQueue[queueWriteIndex + 3] = (short) frame;
                queueWriteIndex = (queueWriteIndex + 4) % 8000;

                GameUtil.drawByteFrame(graphics, spriteImages[10], animData[10], 0, obj[3] - 3, obj[4], 6, 0);
                return;
            }

            // Codes 8 to 15 reach here only from drawQueuedEvents; they draw the marker without
            // logging it again.
            if (code >= 8 && code < 16) {
                GameUtil.drawByteFrame(graphics, spriteImages[10], animData[10], 0, obj[3] - 3, obj[4], 6, 0);
            }
            return;
        }

        int px = obj[3] - 4;
        int py = obj[4] - 4;
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(3351091);
        // Only the live call with code 22 logs an entry; the replay call with code 30 just draws.
        if (code == 22) {
            eventQueue[queueWriteIndex + 0] = (short) ((8 + code) << 8);
            eventQueue[queueWriteIndex + 1] = (short) (obj[3] - 3);
            eventQueue[queueWriteIndex + 2] = (short) obj[4];
            eventQueue[queueWriteIndex + 3] = 0;
            queueWriteIndex = (queueWriteIndex + 4) % 8000;
        }

        graphics.fillArc(px, py, 8, 8, 0, 360);
    }

    /** Draws the mode banner, the corner marker and the pending message. */
    private static void drawStatusText(Graphics graphics) {
        // gameMode 1, 16 and 8 pick banners 0, 8 and 7; other modes show no banner.
        int idx = -1;
        graphics.setClip(0, 0, 240, 320);
        if (gameMode == 1) {
            idx = 0;
        }
        if (gameMode == 16) {
            idx = 8;
        }
        if (gameMode == 8) {
            idx = 7;
        }
        StreetGame.setFontMode(3);
        if (idx >= 0) {
            // Byte 0 of the text array is passed as the length and drawing starts at byte 1;
            // anchor 17 centres the text horizontally on x 120.
            StreetGame.drawText(graphics, bannerImages[idx], 1, bannerImages[idx][0], 120, 160, 17);
        }
        // Anchor 20 places the mark by its top-left corner at 216,312.
        StreetGame.drawTextFont(3, graphics, "*".getBytes(), 0, 1, 216, 312, 20);

        // The pending message is shown while pendingCount is positive, except for messageId 6.
        if (pendingCount > 0 && messageId != 6) {
            StreetGame.drawText(graphics, dataBytesA[messageId], 1, dataBytesA[messageId][0], 120, 80, 17);
        }
    }

    /** Maps a projected object to a sprite frame. */
    private static int getFrameIndex(int[] obj) {
        // Unknown states return 0. The replay keeps only the low 8 bits of a logged frame.
        int result = 0;
        int[] mapA = { 0, 1, 1, 2, 3, 4, 5, 5 };
        int[] mapB = { 5, 0, 1, 4, 3, 2 };

        // obj[22] chooses a base frame, and most cases add an offset from the counter obj[30].
        switch (obj[22]) {
            case 0:
                // (obj[30] & 31) >> 4 gives 0 for counts 0..15 and 1 for 16..31.
                result = (((obj[30] & 31) >> 4) + 0);
                break;
            case 4:
                // Base 4 when [23] is 1, else 10. A [17] of 19 or 20 adds 2, and a negative [8]
                // adds 1; case 10 follows the same pattern from 7 or 13.
                if (obj[23] == 1) {
                    result = 4;
                } else {
                    result = 10;
                }
                if (obj[17] == 19 || obj[17] == 20) {
                    result += 2;
                } else if (obj[8] < 0) {
                    result++;
                } else if (obj[8] > 0) {
                    result += 0;
                }
                break;
            case 10:
                if (obj[23] == 1) {
                    result = 7;
                } else {
                    result = 13;
                }
                if (obj[17] == 19 || obj[17] == 20) {
                    result += 2;
                } else if (obj[8] < 0) {
                    result++;
                } else if (obj[8] > 0) {
                    result += 0;
                }
                break;
            case 16:
                result = (((obj[30] & 31) >> 4) + 16);
                break;
            case 22:
                result = ((obj[30] >> 2) + 22);
                break;
            case 30:
                // The frame row grows by 6 per step of obj[30] >> 2, and obj[15] >> 1 picks the
                // column within it.
                result = (((obj[30] >> 2) * 6) + 30 + (obj[15] >> 1));
                break;
            case 78:
                result = (((obj[30] & 31) >> 2) + 78);
                break;
            case 86:
                result = ((obj[30] >> 2) + 86);
                break;
            case 94:
                {
                    // pick a facing from the half of the court and the x offset to the player
                    int side;
                    // Example: obj[1] 6000000 gives side 3; an x gap of -700000 is at most
                    // -655360, so side becomes 5 and mapB[5] yields frame 96.
                    if (obj[1] < 5242880) {
                        side = 0;
                    } else {
                        side = 3;
                    }
                    int dist;
                    if ((((dist = obj[0]
                            - playerState[0]) > -655360)
                            && (dist < 655360))) {
                        side++;
                    } else if (dist <= -655360) {
                        side += 2;
                    }
                    result = (94 + mapB[side]);
                    break;
                }
            case 100:
                if (obj[1] < 5242880) {
                    result = 100;
                } else {
                    result = 102;
                }
                if (obj[6] >= 0) {
                    result++;
                }
                // While playerState[2] is below 1310720, the case 94 facing replaces the frame
                // chosen above.
                if (playerState[2] < 1310720) {
                    int side;
                    if (obj[1] < 5242880) {
                        side = 0;
                    } else {
                        side = 3;
                    }
                    int dist;
                    if ((((dist = obj[0]
                            - playerState[0]) > -655360)
                            && (dist < 655360))) {
                        side++;
                    } else if (dist <= -655360) {
                        side += 2;
                    }
                    result = (94 + mapB[side]);
                    break;
                }
                break;
            case 104:
                if (obj[1] < 5242880) {
                    result = 104;
                } else {
                    result = 106;
                }
                if (obj[15] > 5) {
                    result++;
                }
                break;
            case 108:
                int base;
                if (obj[29] > 0) {
                    base = 108;
                } else {
                    base = 111;
                }
                // obj[29] picks the base 108 or 111, and phaseTable indexed by obj[15] >> 2 adds
                // the offset.
                result = (base + phaseTable[obj[15] >> 2]);
                break;
            case 200:
                result = (obj[15]);
                break;
            case 254:
                {
                    int[] sizes = { 3, 1, 1, 5, 3, 1, 1, 5 };
                    int step;
                    // Example: obj[15] 6 gives index 3 and step 5; with obj[30] 8 the result is 2
                    // * 6 + 30 + 5 = 47. A step of 1 switches to 16 + mapA instead.
                    if ((step = sizes[(obj[15] >> 1)]) == 1) {
                        result = (16 + mapA[obj[30] >> 2]);
                        break;
                    }
                    result = (((obj[30] >> 2) * 6) + 30 + step);
                    break;
                }
            case 255:
                result = (94 + mapA[obj[30] >> 2]);
                break;
            default:
                break;
        }
        return result;
    }

    /** Redraws the scene from the entries stored in the event queue. */
    private static void drawQueuedEvents(Graphics graphics) {
        // The entry at the write index is read as a frame marker, and its x and y become the
        // camera position for the redraw.
        int queueHead = queueWriteIndex;
        short startX = eventQueue[queueHead + 1];
        short startY = eventQueue[queueHead + 2];
        short[] ss = eventQueue;
        // Both passes start after the marker and stop at the next entry whose first short is
        // 0x8000, which reads as -32768 because shorts are signed.
        int i = (queueHead + 4) % 8000;
        redrawTiles(startX, startY, graphics);
        // first pass: ground markers
        while (ss[i + 0] != -32768) {
            int code = (ss[i + 0] >> 8) & 0xFF;
            workObject[3] = ss[i + 1];
            workObject[4] = ss[i + 2];
            workObject[5] = (ss[i + 3] >> 8) & 0xFF;
            int low = ss[i + 3] & 0xFF;

            // The first pass draws only ground markers (8..15) and code 30 circles, so the second
            // pass's sprites cover them.
            if (code >= 8 && code < 16 || code == 30) {
                workObject[9] = (low);
                drawObject(graphics, workObject, code);
            }
            i = (i + 4) % 8000;
        }

        // second pass: sprites
        for (int j = (queueHead + 4) % 8000; ss[j + 0] != -32768; j = (j + 4) % 8000) {
            int code = (ss[j + 0] >> 8) & 0xFF;
            short x = ss[j + 1];
            short y = ss[j + 2];
            int p8 = (ss[j + 3] >> 8) & 0xFF;
            int frame = (ss[j + 3] & 0xFF);
            if (code < 8) {
                // Same placement as the live draw: y minus the stored height plus 3, with the
                // frame taken from the low byte.
                GameUtil.drawShortFrame(graphics, spriteImages[2 + (code & 1)], frameTables[2], frame, x, y - p8 + 3, 6, 0);
            } else if (code == 22) {
                graphics.setClip(x, y - p8, 8, 8);
                graphics.drawImage(spriteImages[5], x, y - p8, 20);
            } else if (code == 23) {
                graphics.setClip(x, y - p8, 8, 8);
                graphics.drawImage(spriteImages[17], x, y - p8, 20);
            } else if (code == 127) {
                // For code 127 the high and low bytes are the hit-box range, and x,y are that
                // frame's camera, not a position.
                int to = frame;
                for (int from = p8; from < to; from++) {
                    int fi = frameIndexMap[from];
                    int bx = hitBoxTable[from * 2] - x;
                    int by = hitBoxTable[from * 2 + 1] - y;
                    // Each hit-box frame uses four bytes of animData[12]: clip width and height,
                    // then offsets subtracted from the draw position.
                    graphics.setClip(bx, by, animData[12][(fi * 4) + 0], animData[12][(fi * 4) + 1]);
                    graphics.drawImage(spriteImages[12], bx - animData[12][(fi * 4) + 2],
                            by - animData[12][(fi * 4) + 3], 20);
                }
            }
        }

        drawTeamIcons(startX, startY, graphics);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        // The replay covers 40-pixel strips at the top and bottom; barHeight is set to match, so
        // drawTopBar's strips in gameMode 256 are the same height.
        graphics.fillRect(0, 0, 240, 40);
        graphics.fillRect(0, 280, 240, 40);
        // The corner frame appears only once bannerTimer passes 8.
        if (bannerTimer > 8) {
            GameUtil.drawByteFrame(graphics, spriteImages[6], animData[6], 12, 20 - (animData[6][48] >> 1),
                    20 - (animData[6][49] >> 1), 4, 20);
        }
        barHeight = 40;
        StreetGame.setFontMode(3);
        // menuRow ^ 1 picks the other row for the bottom-left text (anchor 20), and menuRow * 4 +
        // menuCol the top-right one (anchor 24). Example: row 1, column 2 shows text 0 at the
        // bottom and text 6 at the top.
        StreetGame.drawText(graphics, menuImages[((menuRow ^ 1) * 4) + 0], 1, menuImages[((menuRow ^ 1) * 4) + 0][0], 10, 300, 20);
        StreetGame.drawText(graphics, menuImages[(menuRow * 4) + menuCol], 1, menuImages[(menuRow * 4) + menuCol][0], 230,
                20, 24);
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Clamps an off-screen actor to the visible border and writes the edge index into [57].
     */
    private static void clampToScreen(int[] workObject) {
        // Only one edge is chosen, tested left, right, top, then bottom; flag stays -1 when the
        // point is already inside.
        int flag = -1;
        int px = workObject[3];
        int py = workObject[4];
        if (px < 0) {
            px = 0;
            flag = 3; // left edge
        } else if (px > 231) {
            px = 231;
            flag = 1; // right edge
        } else if (py < 0) { // top edge
            py = 0;
            flag = 0;
        } else if (py > 311) {
            py = 311;
            flag = 2; // bottom edge
        }
        // For the left and right edges, y is also clamped to 0..310, so a corner point lands on
        // the side edge.
        if (flag == 3 || flag == 1) {
            if (py < 0) {
                py = 0;
            }
            if (py > 310) {
                py = 310;
            }
        }
        workObject[3] = px;
        workObject[4] = py;
        workObject[57] = flag;
    }

    /** Stores a draw code in the depth slot for screen y, moving on to the next free slot. */
    private static void queueEvent(int x, int code) {
        // The parameter named x is a screen y, and the bucket is y / 4, so y 130 goes to bucket
        // 32; negative y goes to 0.
        int slot;
        if ((slot = x >> 2) < 0) {
            slot = 0;
        }
        // On a taken bucket, items in the lower half (y of 160 or more) look upward and the others
        // downward.
        while (eventSlotFlags[slot] >= 0) {
            if (x >= 160) {
                slot--;
            } else {
                slot++;
            }
        }
        // Codes are stored as bytes, and 0xFF (-1) means empty, so the codes used here (up to
        // 0x7F) never collide with it.
        eventSlotFlags[slot] = ((byte) code);
    }

    /** Draws the top bar with both gauges, the counters and the meter. */
    private static void drawTopBar(Graphics graphics) {
        int y;
        StreetGame.setFontMode(3);
        graphics.setClip(0, 0, 240, 320);
        // y is the measured width of textBytes from 0 to 6 plus half the gauge icon width; it sets
        // the reach of both strips and later the bar length.
        y = StreetGame.measureText(3, textBytes, 0, 6) + (animData[8][12] >> 1);
        StreetGame.drawBar(graphics, spriteImages[9], animData[9], 4, 0, 1, 2, animData[8][12] >> 1,
                y + (animData[8][12] >> 1), 10, false);
        // The right strip mirrors the left one against x 240.
        StreetGame.drawBar(graphics, spriteImages[9], animData[9], 4, 0, 1, 2, 240 - y - (animData[8][12] >> 1),
                240 - (animData[8][12] >> 1), 10, false);
        GameUtil.drawByteFrame(graphics, spriteImages[8], animData[8], gaugeData[0][10], 0, 10, 4, 0);
        GameUtil.drawByteFrame(graphics, spriteImages[8], animData[8], gaugeData[1][10], 240 - animData[8][12], 10, 4, 0);

        // The spacing of font 3 is zeroed for the panels and then restored, so later text keeps
        // its spacing.
        int savedSpacing = StreetGame.fontSpacing[3];
        StreetGame.fontSpacing[3] = 0;
        drawPanel(graphics, 1 + animData[8][12], 10 + (animData[9][1] - 2) - 1, 36, 6, gaugeData[0][6]);
        drawPanel(graphics, 240 - animData[8][12], 10 + (animData[9][1] - 2) - 1, 40, 6, gaugeData[1][6]);
        StreetGame.fontSpacing[3] = savedSpacing;

        // barX is the room left for each bar after the icon half and a 2-pixel gap.
        int barX = y - (animData[8][12] >> 1) - 2;
        graphics.setClip(0, 0, 240, 320);
        int side;
        int offset;
        for (side = 0, offset = -1; side <= 1; side++, offset += 2) {
            // Computes barX * value / 100 through value << 16 over 6553600; for example, barX 60
            // and value 50 give 30.
            y = (barX * ((gaugeData[side][7] << 16))) / 6553600; // bar width for 0..100
            blinkCounter = (blinkCounter + 1) & 15;
            int colA;
            int colB;
            // A full bar switches to the alternate colours during 8 of every 16 counter steps.
            if (gaugeData[side][7] == 100 && blinkCounter > 7) { // flash when full
                colA = 16720940;
                colB = 16776960;
            } else {
                colA = 12413708;
                colB = 15043617;
            }
            graphics.setColor(colA);
            // Side 0's bar starts at the icon width and grows right; side 1's ends at 240 minus
            // the icon width and grows left because side * y is subtracted.
            graphics.fillRect(((side * 240) - (offset * animData[8][12])) - (side * y), 12, y, 9);
            graphics.setColor(colB);
            graphics.fillRect(((side * 240) - (offset * animData[8][12])) - (side * y), 14, y, 4);
        }
        StreetGame.setFontMode(4);
        drawPanel(graphics, 107, 15, 33, 2, gaugeData[0][5]);
        drawPanel(graphics, 133, 15, 33, 2, gaugeData[1][5]);
        int comboValue;
        // The meter shows comboCount while side 0 is active, and frameCount otherwise.
        if (activeSide == 0) {
            comboValue = StreetCanvas.comboCount;
        } else {
            comboValue = frameCount;
        }
        drawMeter(graphics, comboValue, 10, 300);

        if (gameMode == 256) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, barHeight);
            graphics.fillRect(0, 320 - barHeight, 240, barHeight);
        }
    }

    /** Draws a 0..100 value as a small gauge. */
    private static void drawMeter(Graphics graphics, int value, int x, int top) {
        graphics.setClip(0, 0, 240, 320);
        // A value of 5 is drawn as empty.
        if (value == 5) {
            value = 0;
        }
        StreetGame.drawBar(graphics, spriteImages[9], animData[9], 4, 3, 5, 6, x, x + 40, top, false);
        // Scales 0..100 to 0..32 pixels: 50 becomes (50 << 16) / 100 = 32768, times 32 shifted
        // right by 16 = 16, and 100 becomes 32.
        value = 32 * (((value << 16) / 100)) >> 16;
        // double-colour bar (dark bottom + bright top)
        graphics.setColor(12290048);
        graphics.fillRect(x + 4, top + 3, value, 7);
        graphics.setColor(14531345);
        graphics.fillRect(x + 4, top + 3 + 2, value, 3);

        GameUtil.drawByteFrame(graphics, spriteImages[9], animData[9], 4, x + 18, top, 4, 0);
    }

    /** Formats value into the number buffer and draws it. */
    private static void drawPanel(Graphics graphics, int x, int y, int w, int h, int value) {
        // h serves as both the formatted width and the length of text drawn from
        // StreetGame.numberText.
        StreetGame.formatNumber(value, 0, h, false, true);
        StreetGame.drawText(graphics, StreetGame.textBytes, 0, h, x, y, w);
    }

    /** Projects world coordinates into screen space ([3]..[5]) and flags visibility in [9]. */
    private static boolean projectOnScreen(int[] workObject, int x, int y) {
        // Depth comes from [0]: sx and then scale grow with it and give py after adding 112.
        int sx = (workObject[0] >> 4) * 32;
        int scale = (65536 - (12582912 - sx) / 384) >> 8;
        scale *= (sx >> 8);

        // The horizontal position is [1] measured from 5242880, multiplied by a factor that
        // depends on scale, then shifted right by 16 and offset by 376 + 15.
        int px = ((workObject[1] - 5242880) >> 8) * ((24641536 - ((12582912 - scale) >> 8) * 192) >> 8) / 80;
        px = (px >> 16) + 376;
        px += 15;
        int py = (scale >> 16) + 112;
        workObject[3] = px - x;
        workObject[4] = py - y;
        // [5] receives the whole part of the height [2].
        workObject[5] = workObject[2] >> 16;

        // The height also shifts the image: x by a signed lift that depends on [1], and y by its
        // absolute value.
        int lift = (workObject[2] / 4 >> 8) * (((workObject[1] / 80) - 65536) >> 8) >> 16; // height offset
        workObject[3] += lift;
        if (lift < 0) {
            lift = -lift;
        }
        workObject[4] += lift;
        // Visible means inside the 240 by 320 screen widened by a 10-pixel margin; [9] records the
        // same result as the return value.
        if (workObject[3] > -10 && workObject[3] < 250 && workObject[4] > -10
                && workObject[4] < 330) {
            workObject[9] = 1;
            return true;
        } else {
            workObject[9] = 0;
            return false;
        }
    }

/*
 * Keeps the game's shared state in statics and drives a scrolling tile view plus per-car command
 * logic for two four-car teams. Cars are int arrays in carStates[team][car], with positions in
 * 16.16 fixed point on a 96-by-160 field; each team's counters sit in a separate int array.
 * initTileBuffer must run before redrawTiles, which fills a wrapping back buffer and copies it to
 * the screen. issueCommand sets a car's fields from a four-byte record in animData[4] and then
 * applies per-command setup. steerToward, updateAim and moveToTarget turn geometry into car
 * velocities and into values stored in the shared playerState array.
 */
    /**
     * Set by the constructor; static, so every instance shares it.
     */
    public static GameMIDlet midlet;

    /**
     * Per-team reference to the car currently in charge, set by assignRole; commands 8 and 11 read
     * the other team's entry.
     */
    private static int[][] activeCars;

    /**
     * Entry 1 holds icon frame data and entry 4 the command table of four bytes per command.
     */
    private static byte[][] animData;

    /**
     * Tile map, mapWidth entries per row; each entry selects a 16-pixel tile from bufferImage.
     */
    private static short[] colorShorts;

    /**
     * Wrapping cache of 16 by 21 tiles, created by initTileBuffer and dropped by
     * releaseTileBuffer.
     */
    private static Image backBuffer;

    /**
     * Scroll x from the previous redrawTiles call; together with lastScrollY it decides between an
     * edge update and a full redraw.
     */
    private static int lastScrollX;

    private static int lastScrollY;

    /**
     * hitTable and indices are filled as parallel arrays by sortNearestUnits, which then passes
     * both to GameUtil.sortPairs.
     */
    private static int[] hitTable;

    /**
     * Draws one icon per iconX entry, spaced 16 pixels apart and shifted by the stage offset; for
     * example, with stageX 0, icon 2 lands at x 43.
     */
    private static void drawTeamIcons(int stageX, int stageY, Graphics g) {
        for (int i = 0; i < iconX.length; i++) {
            GameUtil.drawByteFrame(g, spriteImages[1], animData[1],
                    iconX[i], 11 - stageX + i * 16,
                    280 - stageY, 4, 0);
        }
    }

    /**
     * Resetting both last-position fields to Integer.MAX_VALUE makes the next redrawTiles call
     * differ by more than 16 pixels, so it takes the full-redraw path.
     */
    private static void initTileBuffer(Image img, short[] pos, int widTiles, int heiTiles) {
        bufferImage = img;
        colorShorts = pos;
        StreetCanvas.mapWidth = widTiles;
        StreetCanvas.mapHeight = heiTiles;
        lastScrollX = Integer.MAX_VALUE;
        lastScrollY = Integer.MAX_VALUE;
        // 256 by 336 is 16 by 21 tiles, one tile more in each direction than the 240 and 320 pixel
        // edge offsets used in redrawTiles.
        backBuffer = Image.createImage(256, 336);
        backBufferGraphics = backBuffer.getGraphics();
    }

    /**
     * Drops the tile-buffer references; redrawTiles must not run again until initTileBuffer has
     * been called.
     */
    private static void releaseTileBuffer() {
        bufferImage = null;
        colorShorts = null;
        backBufferGraphics = null;
        backBuffer = null;
    }

    /**
     * Updates the cached tiles for the scroll position (leftX, topY) and blits the cache onto dst.
     * If the view moved at most 16 pixels on both axes, only a newly exposed column and/or row is
     * drawn; otherwise all 16 by 21 cells are redrawn. The position is then stored for the next
     * call.
     */
    private static void redrawTiles(int leftX, int topY, Graphics dst) {
        int _lx = leftX;
        int _ty = topY;
        int aid = 0;
        int tempx2 = 0;
        int tempy2 = 0;
        Graphics g = backBufferGraphics;
        // The back buffer is a wrapping 256x336 tile cache; scroll position is taken modulo its size
        int screenLX = _lx % 256;
        int screenTY = _ty % 336;
        int tempX = _lx - lastScrollX;
        int tempY = _ty - lastScrollY;
        if (tempX < 0) {
            tempX = -tempX;
        }
        if (tempY < 0) {
            tempY = -tempY;
        }
        // Rounds the buffer position down to a 16-pixel tile boundary, as the next line does with
        // a mask.
        int ix = (screenLX >> 4) << 4;
        int iy = screenTY & 0xfffffff0;
        if ((tempX <= 16) && (tempY <= 16)) {
            // New tile column at the scrolled edge
            if ((_lx >> 4) != (lastScrollX >> 4)) {
                ix = (screenLX >> 4) << 4;
                iy = screenTY & 0xfffffff0;
                aid = (_ty >> 4) * mapWidth + (_lx >> 4);
                if (_lx > lastScrollX) {
                    // Moving right exposes the column 240 pixels (15 tiles) ahead of the left
                    // edge, so both the buffer x and the map index move 15 tiles.
                    ix += 240;
                    if (ix >= 256) {
                        ix -= 256;
                    }
                    aid += 15;
                }
                // Starts one map row above, because the loop adds a row before each read; it then
                // fills 21 rows from the top tile row.
                aid -= mapWidth;
                for (tempx2 = 21; tempx2 > 0;
                        tempx2--) {
                    aid += mapWidth;
                    // Decodes a map entry v into a source offset in the tileset: x = (v >> 4) *
                    // 16, y = (v & 15) * 16. For example, v = 0x23 selects the tile at (32, 48).
                    tempy2 = (colorShorts[aid] & 0xffff) << 4;
                    g.setClip(
                            ix,
                            iy,
                            16,
                            16);
                    g.drawImage(
                            bufferImage,
                            ix
                            - ((tempy2 >> 8) << 4),
                            iy
                            - (tempy2 & 0xff),
                            Graphics.TOP | Graphics.LEFT);
                    iy += 16;
                    if (iy >= 336) {
                        iy = 0;
                    }
                }
            }
            // New tile row at the scrolled edge
            if ((_ty >> 4) != (lastScrollY >> 4)) {
                ix = (screenLX >> 4) << 4;
                iy = screenTY & 0xfffffff0;
                aid = (_ty >> 4) * mapWidth + (_lx >> 4);
                if (_ty > lastScrollY) {
                    // Moving down exposes the row 320 pixels (20 tiles) below the top, so the map
                    // index moves 20 rows.
                    iy += 320;
                    if (iy >= 336) {
                        iy -= 336;
                    }
                    aid += 20 * mapWidth;
                }
                aid--;
                for (tempx2 = 16; tempx2 > 0;
                        tempx2--) {
                    aid++;
                    tempy2 = (colorShorts[aid] & 0xffff) << 4;
                    g.setClip(
                            ix,
                            iy,
                            16,
                            16);
                    // Fills the cell with whatever colour backBufferGraphics currently has before
                    // the tile is drawn; the column path has no such fill.
                    g.fillRect(ix, iy, 16, 16);
                    g.drawImage(
                            bufferImage,
                            ix
                            - ((tempy2 >> 8) << 4),
                            iy
                            - (tempy2 & 0xff),
                            Graphics.TOP | Graphics.LEFT);
                    ix += 16;
                    if (ix >= 256) {
                        ix = 0;
                    }
                }
            }
        } else {
            // Full redraw: iy is not reset between columns, because 21 steps of 16 wrap exactly
            // once through 336 and return to the starting row.
            for (tempx2 = 0; tempx2 < 16;
                    tempx2++) {
                tempy2 = (_ty >> 4) * mapWidth;
                tempy2 -= mapWidth;
                tempy2 += _lx >> 4;
                tempy2 += tempx2;
                for (int dy = 21; dy > 0;
                        dy--) {
                    tempy2 += mapWidth;
                    aid = (colorShorts[tempy2] & 0xffff);
                    aid <<= 4;
                    g.setClip(
                            ix,
                            iy,
                            16,
                            16);
                    g.drawImage(
                            bufferImage,
                            ix
                            - ((aid >> 8) << 4),
                            iy
                            - (aid & 0xff),
                            Graphics.TOP | Graphics.LEFT);
                    iy += 16;
                    if (iy >= 336) {
                        iy = 0;
                    }
                }
                ix += 16;
                if (ix >= 256) {
                    ix = 0;
                }
            }
        }
        // The buffer wraps, so four copies offset by its width and height are drawn to cover the
        // seam. For example, with screenLX 100 the first copy covers dst x 0 to 155 and the second
        // starts at x 156.
        dst.drawImage(backBuffer, -screenLX, -screenTY,
                Graphics.TOP | Graphics.LEFT);
        dst.drawImage(backBuffer, -screenLX + 256, -screenTY,
                Graphics.TOP | Graphics.LEFT);
        dst.drawImage(backBuffer, -screenLX, -screenTY + 336,
                Graphics.TOP | Graphics.LEFT);
        dst.drawImage(backBuffer, -screenLX + 256, -screenTY + 336,
                Graphics.TOP | Graphics.LEFT);
        lastScrollX = _lx;
        lastScrollY = _ty;
    }

    /**
     * Writes the 16.16 position fields 0 and 1 directly, with no velocity or facing change.
     */
    private static void setPosition(int[] q, int x, int y) {
        q[0] = x;
        q[1] = y;
    }

    /**
     * Sets q's velocity toward (x, y) in 16.16 units. The distance and angle are worked out in
     * whole units. Beyond 35 units, field 56 latches to 1, so the speed comes from fields 54/55
     * instead of 41/38 until issueCommand clears it. Field 13 gets distance times rate over 256.
     * The car's bit is then added to abilityMask.
     */
    private static void steerToward(int[] q, int x, int y) {
        int dx = (x - q[0]) >> 16;
        int dy = (y - q[1]) >> 16;
        int _whtd = dx * dx + dy * dy;
        _whtd = GameUtil.isqrt(_whtd);
        int angle = GameUtil.atanLookup(dx, dy);
        if (_whtd > 35) {
            q[56] = 1;
        }
        int spd = 0;
        int nacc = 0;
        if (0 != q[56]) {
            spd = q[54] & 511;
            nacc = q[55];
        } else {
            spd = q[41] & 511;
            nacc = q[38];
        }
        _whtd = _whtd * nacc;
        q[13] = _whtd >> 8;
        q[6] = sineTable[(int) angle] * spd >> 7;
        q[7] = sineTable[(int) (angle + 64 & 255)] * spd >> 7;
        // Random field 15 value from 0, 4, 8 or 12.
        q[15] = (GameUtil.nextRandom() & 3) << 2;
        // Rounds the angle to the nearest of eight 32-step sectors, giving 0, 4, and so on up to
        // 28; for example, angle 70 gives (86 & 224) >> 3 = 8.
        q[30] = ((int) angle + 16 & 224) >> 3;
        abilityMask |= q[14];
    }

    /**
     * Aims who relative to the opposing leader, car 0 of the other team, and launches through
     * launchFromAngle. It then stores a power in playerState[8] and always returns true. Each call
     * increments field 12 of gaugeData[anotherTeam], and an iflag of 0 is replaced by who[43].
     */
    private static boolean updateAim(int[] who, int anotherTeam, int intensity,
                                     int iflag) {
        int slope = 0;
        boolean back = false;
        gaugeData[anotherTeam][12]++;
        if (iflag == 0) {
            iflag = who[43];
        }
        attackReady = false;
        int _col = who[0];
        int _tCol = who[1] >> 8;
        int distx = carStates[anotherTeam ^ 1][0][0];
        int disty = carStates[anotherTeam ^ 1][0][1] >> 8;
        // Picks 0 or 159 as the y of the line being aimed at, depending on the side in who[23].
        int area = who[23] == 0 ? 0 : 159;
        int _shipDist = area << 8;
        int _baseShoot;
        if (_tCol - disty != 0) {
            _baseShoot = _col - (_tCol - _shipDist)
                    * ((_col - distx) / (_tCol - disty)) >> 8;
        } else {
            _baseShoot = 0;
        }
        int _tBalldist = 15360 - _baseShoot;
        int _goalDist = _baseShoot - 9216;
        int tau = 48 - (who[0] >> 16);
        int h;
        int oldy;
        // Reduces to _baseShoot < 12288, the midpoint of 9216 and 15360. For example, _baseShoot
        // 10000 gives _goalDist 784 and _tBalldist 5360, so the first branch is taken: h = tau +
        // intensity, and the best point is x 36.
        if ((_goalDist < _tBalldist) && (_goalDist >= 0) || (_goalDist < 0)) {
            h = tau + intensity;
            oldy = -1;
        } else {
            h = tau - intensity;
            oldy = 1;
        }
        // Shift binds after the addition, so this is 36 or 60 whole units in 16.16.
        int _bestpt_x = 48 + oldy * 12 << 16;
        int eps = 0;
        if (_tCol - _shipDist != 0) {
            eps = (_col - _bestpt_x)
                    / (_tCol - _shipDist);
        }
        // Relative position of this player to the opponent's leader
        int quadrant = 0;
        if (_col > distx) {
            quadrant = 1;
        }
        if (_tCol > disty) {
            quadrant |= 2;
        }
        if (_col > _tCol) {
            quadrant |= 4;
        }
        switch (quadrant) {
            case 0:
            case 1:
                slope = eps;
                break;
            case 2:
            case 5:
                slope = 256;
                break;
            case 3:
            case 6:
                slope = 0;
                break;
            case 4:
            case 7:
                slope = -256;
                break;
            default:
                break;
        }
        int slopeDiff = slope - eps;
        if (slopeDiff != 0) {
            int crossX = (who[1] - eps * (_col >> 8)) / slopeDiff;
            int crossY = crossX * slope;
            int offX = (distx >> 8) - crossX >> 8;
            int offY = disty - (crossY >> 8) >> 8;
            if (offX * offX + offY * offY < 36) {
                back = true;
            }
        }
        int d;
        if (who[23] == 0) {
            d = -(who[1] >> 16);
        } else {
            d = 160 - (who[1] >> 16);
        }
        launchFromAngle(who, GameUtil.atanLookup(h, d), iflag);
        // About 93 in 256 calls take the power calculation whatever the geometry gave.
        if ((GameUtil.nextRandom() & 255) < 93) {
            back = true;
        }
        if (back) {
            int tempx = playerState[6] >> 4;
            int tempy = playerState[7] >> 4;
            int ownX = who[0] >> 8;
            int ownY = who[1] >> 8;
            int nextBallx = carStates[anotherTeam ^ 1][0][0] >> 8;
            int nextBally = carStates[anotherTeam ^ 1][0][1] >> 8;
            int dx = nextBallx - ownX;
            int dy = nextBally - ownY;
            int distSq = dx * dx + dy * dy;
            int speedSq = tempx * tempx + tempy * tempy >> 8;
            int steps = 0;
            // The shifted speed is tested first so that a very slow playerState cannot divide by
            // zero.
            if ((speedSq >> 8) != 0) {
                steps = GameUtil.isqrt(distSq / (speedSq >> 8));
            }
            if (steps != 0) {
                // Power falls as steps grows; for steps 8 the first part is (6144 * 32 + 568) << 4
                // = 3154816. When steps is above 256, 256 / steps is 0 and only the 71 * steps
                // term is left.
                int power = 6144 * (256 / steps) + 71 * steps << 4;
                power = 3 * (power >> 2) + (power >> 10)
                        * ((who[44] << 8) / 99);
                playerState[8] = power;
            }
            // Falls back to the fixed default when the formula gives a non-positive power.
            if (playerState[8] <= 0) {
                playerState[8] = 69632;
            }
        } else {
            playerState[8] = 69632;
        }
        playerState[11] = 0;
        SoundPlayer.playSample(0, false);
        return true;
    }

    /**
     * Launches toward car idx of team anotherTeam. A negative flag selects the clamped timing
     * branch, which also sets a speed; otherwise the speed stays 0. The target then receives
     * command 5 with gaugeData[anotherTeam] as its team.
     */
    private static void moveToTarget(int[] who, int anotherTeam, int flag,
                                     int idx) {
        comboCount = 5;
        boosting = false;
        attackPending = false;
        int[] ball = carStates[anotherTeam][idx];
        int tempx = ball[0] - playerState[0] >> 8;
        int distx = ball[1] - playerState[1] >> 8;
        int tAngle = GameUtil.atanLookup(tempx >> 8, distx >> 8);
        // Squared distance in whole units, since both deltas hold 8 fractional bits here.
        int _tempx = tempx * tempx + distx * distx >> 16;
        int speed = 0;
        int _ro;
        boolean sprt = flag < 0;
        if (!sprt) {
            int dist = GameUtil.isqrt(_tempx);
            int k1 = dist * 18841;
            int k2 = (dist << 16) + (((k1 >> 8) * (k1 >> 8) >> 8) * 244 >> 1);
            _ro = 450 + k2 / k1 * 32;
        } else {
            // Adding 576 (24 squared) keeps the distance from reaching zero when the target is
            // near.
            int dist = GameUtil.isqrt(_tempx + 576);
            // steps is four times the distance, held between 4 and 300; the value passed on to
            // launchFromAngle is twice that.
            int steps = dist << 6 >> 4;
            if (steps < 4) {
                steps = 4;
            }
            if (steps > 300) {
                steps = 300;
            }
            int k2 = (dist << 14) / steps + 1536;
            _ro = steps << 1;
            speed = k2 * 36408 >> 9;
        }
        launchFromAngle(who, tAngle, _ro);
        playerState[8] = speed;
        playerState[11] = 1;
        playerState[12] = idx;
        // Command 5 sets the target's field 26 to 18 and clears field 27, so the overrides below
        // must come after it.
        issueCommand(ball, gaugeData[anotherTeam], 0, 0, 5);
        if (sprt) {
            ball[26] = 72;
            ball[27] = 72;
        }
        SoundPlayer.playSample(0, false);
    }

    /**
     * Links car q to team t as car number i. Field 14 gets the bit 1 << ((3 - i) * 2 + t[0]): for
     * team 0 that is bits 6, 4, 2, 0 for cars 0 to 3, and team 1 uses the odd bits 7 to 1, so
     * every car has its own abilityMask bit. Field 29 is +1 on side 1 and -1 otherwise.
     */
    private static void setSide(int[] q, int[] t, int i) {
        q[10] = i;
        q[14] = 1 << (3 - i) * 2 + t[0];
        q[23] = t[4];
        if (q[23] == 1) {
            q[29] = 1;
        } else {
            q[29] = -1;
        }
    }

    /**
     * Clears the AI flags and target, and sets comboCount back to 5; assignRole and command 6 call
     * it.
     */
    private static void resetAiState() {
        flagY = false;
        boosting = false;
        ballTarget = null;
        flagY = false;
        boosting = false;
        comboCount = 5;
        attackPending = false;
        attackReady = false;
        frameCount = 0;
    }

    /**
     * Gives car who command a with target (i, j) in 16.16. Nothing happens unless the target lies
     * within 0 to 96 by 0 to 160 whole units. The table record supplies fields 22, 21 and 18 and a
     * flag byte. The flag actions run first, then the command-specific branch, which may override
     * them.
     */
    private static void issueCommand(int[] who, int[] team, int i, int j, int a) {
        if ((i >= 0 && j >= 0) && (i <= 6291456
                && j <= 10485760)) {
            // Team 0 never runs commands 10 or 11; they become 8, and -1 becomes 2.
            if (team[0] == 0 && (a == 10 || a == 11)) {
                a = 8;
            }
            if (a == -1) {
                a = 2;
            }
            // Each command has four bytes in the table
            int base = a * 4;
            who[17] = a;
            // Field 22 is read unsigned; fields 21 and 18 keep the byte's sign.
            who[22] = animData[4][base + 0] & 255;
            who[21] = animData[4][base + 1];
            who[18] = animData[4][base + 2];
            who[27] = 0;
            who[15] = 0;
            who[56] = 0;
            who[39] = -1;
            byte flags = animData[4][base + 3];
            if ((flags & 1) != 0) {
                steerToward(who, i, j);
            }
            if ((flags & 2) != 0) {
                abilityMask &= ~who[14];
            }
            if ((flags & 4) != 0) {
                team[3]++;
            }
            if ((flags & 8) != 0) {
                // Faces 8 in the left half (x below 48 units) and 24 in the right half.
                if (who[0] < 3145728) {
                    who[30] = 8;
                } else {
                    who[30] = 24;
                }
            }
            if ((flags & 16) != 0) {
                if (who[23] == 0) {
                    who[30] = 16;
                } else {
                    who[30] = 0;
                }
            }
            if ((flags & 32) != 0) {
                who[27] = 18;
            }
            // Command 2 takes the car's abilityMask bit away. Car 0 then gets pose 94 or 78,
            // depending on whether playerState's y velocity runs against the car's direction sign.
            if (a == 2) {
                who[60] = 0;
                abilityMask &= ~who[14];
                if (who[10] == 0) {
                    if (playerState[7] * who[29] <= 0) {
                        who[22] = 94;
                        return;
                    }
                    who[22] = 78;
                    return;
                }
            } else if (a == 5) {
                who[26] = 18;
            } else if (a == 6) {
                who[56] = 0;
                who[26] = 0;
                who[35] = 0;
                who[13] = 10000;
                who[32] = -1;
                who[31] = -1;
                who[33] = -1;
                who[20] = 1;
                who[27] = 0;
                resetAiState();
                if (team[0] != 0) {
                    // Random offset from -7 to 8 for team 1.
                    who[47] = GameUtil.nextRandom() & 255;
                    who[47] = (who[47] & 15) - 7;
                    // Team 1 starts moving straight along its y direction sign at its base speed.
                    who[7] = who[29] * (who[41] & 511) << 9;
                    abilityMask |= who[14];
                    who[6] = 0;
                    int dir = 16;
                    if (who[23] == 0) {
                        dir = 16;
                    } else {
                        dir = 0;
                    }
                    who[30] = dir;
                    playerState[13] = 0;
                    playerState[14] = who[29] * 5 << 16;
                } else {
                    eventFlags &= 0xffffffef;
                    int _sx = who[6];
                    int _sy = who[7];
                    // Team 0: a stationary car gets pose 78, a facing set by its side, and a
                    // return; a moving car faces along its velocity.
                    if (_sx * _sx + _sy * _sy <= 0) {
                        who[22] = 78;
                        abilityMask &= ~who[14];
                        who[6] = 0;
                        who[7] = 0;
                        int dir = 16;
                        if (who[23] == 0) {
                            dir = 16;
                        } else {
                            dir = 0;
                        }
                        who[30] = dir;
                        playerState[13] = 0;
                        playerState[14] = who[29] * 5 << 16;
                        return;
                    }
                    int dir = GameUtil.atanLookup(who[6], who[7]);
                    who[30] = (dir + 16 & 224) >> 3;
                }
            } else if (a == 8) {
                if (team[0] == 0) {
                    who[13] = 10000;
                    if ((abilityMask & who[14]) == 0) {
                        eventFlags &= 0xffffffef;
                        who[22] = 78;
                        who[6] = who[7] = 0;
                        int dir = 16;
                        if (who[23] == 0) {
                            dir = 16;
                        } else {
                            dir = 0;
                        }
                        who[30] = dir;
                    }
                } else {
                    int y;
                    int _getx;
                    int[] f = activeCars[team[0] ^ 1];
                    who[61] = 0;
                    _getx = who[0];
                    y = who[1];
                    // Moves a quarter of the way toward the other team's active car; for example,
                    // from x 40 toward 48 units gives a target x of 42.
                    _getx += f[0] - _getx >> 2;
                    y += f[1] - y >> 2;
                    who[25] = f[30];
                    steerToward(who, _getx, y);
                }
            } else if (a == 17 || a == 18) {
                steerToward(who, i, j);
                who[27] = who[13] * 100;
            } else if (a == 10 || a == 11) {
                int _getx = 0;
                int _gety = 0;
                if (a == 10) {
                    if (playerState[10] == 0) {
                        _getx = playerState[0] + (playerState[6] << 2);
                        _gety = playerState[1] + (playerState[7] << 2);
                    } else {
                        _getx = playerState[0];
                        _gety = playerState[1];
                    }
                } else {
                    int[] f = activeCars[team[0] ^ 1];
                    if ((abilityMask & f[14]) != 0) {
                        _getx = f[0] + (f[6] << 4);
                        _gety = f[1] + (f[7] << 4);
                    } else {
                        _getx = f[0];
                        _gety = f[1];
                    }
                }
                steerToward(who, _getx, _gety);
                who[13] = 10;
                who[25] = 40000;
                who[26] = 8;
            } else if (a == 16) {
                abilityMask |= who[14];
                // Current facing converted to the 256-step angle scale.
                j = who[30] << 3;
                int target = GameUtil.atanLookup(
                        playerState[0] - who[0] >> 8,
                        playerState[1] - who[1] >> 8);
                int diff = target - j;
                if (diff < 0) {
                    diff = -diff;
                }
                // Wraps the difference into 0 to 128. For example, facing 8 (angle 64) and a
                // target at 100 give 36, so the car turns to 100.
                if (diff > 128) {
                    diff = 256 - diff;
                }
                // Turn toward the target only when it lies within a quarter turn
                if (diff <= 64) {
                    j = target;
                }
                // Shifting by 8 here, against 7 in steerToward and command 22, gives half that
                // speed scale.
                who[6] = sineTable[j] * (who[41] & 511) >> 8;
                who[7] = sineTable[j + 64 & 255] * (who[41] & 511) >> 8;
                who[13] = 36;
                who[30] = (j + 16 & 224) >> 3;
            } else if (a == 3) {
                if (who[10] == 0 && (j < 0 || j >= 10485760)) {
                    if (j < 0) {
                        steerToward(who, i, 100);
                    } else {
                        steerToward(who, i, 10420224);
                    }
                }
            } else if (a == 26) {
                who[15] = 0;
                who[27] = 9;
                who[13] = 18;
                who[6] = playerState[6] >> 2;
                who[7] = playerState[7] >> 2;
                abilityMask |= who[14];
                int dir = (GameUtil.atanLookup(playerState[0] - who[0] >> 16,
                        playerState[1] - who[1] >> 16) + 16 & 224) >> 3;
                if (dir == 22 || dir == 8) {
                    dir -= 4;
                }
                who[30] = dir;
            } else if (a == 9) {
                who[27] = 8;
            } else if (a == 12) {
                who[27] = 18;
            } else if (a == 27) {
                who[27] = 54;
            } else if (a == 22) {
                // j is reused to hold field 48; cars whose field 48 is 7 or 8 keep their state.
                if ((j = who[48]) != 7 && j != 8) {
                    abilityMask |= who[14];
                    who[6] = sineTable[who[30] << 3] * (who[41] & 511) >> 7;
                    who[7] = sineTable[(who[30] << 3) + 64 & 255] * (who[41] & 511) >> 7;
                    who[22] = 30;
                }
            }
        }
    }

    /**
     * Clears the team's counters, stores its id in 0 and its side in 4, and links all four cars
     * with setSide. It must run before assignRole, which reads team[0] and team[4].
     */
    private static void initTeam(int[] team, int anotherTeam, int side) {
        team[2] = 0;
        team[3] = 0;
        team[5] = 0;
        team[6] = 0;
        team[7] = 0;
        team[8] = 0;
        team[11] = 0;
        team[12] = 0;
        team[13] = 0;
        team[14] = 0;
        team[0] = anotherTeam;
        team[4] = side;
        // Sets gaugeData's field 9 for this id to 1, the multiplier that updateProgress reads from
        // team[9].
        gaugeData[anotherTeam][9] = 1;
        int[][] car = carStates[anotherTeam];
        for (int i = 0; i < 4; i++) {
            setSide(car[i], team, i);
        }
    }

    /**
     * Stores the role in team[2] and gives the team's cars commands to match. nType is then reused
     * as a loop variable, so only team[2] keeps the role.
     */
    private static void assignRole(int[] team, int nType, boolean headAiplayer) {
        team[2] = nType;
        int[][] car = carStates[team[0]];
        team[3] = 0;
        switch (nType) {
            case 1:
            case 8:
            case 10:
                moveState = 18;
                resetAiState();
                for (nType = 1; nType < 4; nType++) {
                    issueCommand(car[nType], team, 0, 0, 2);
                }
                // Only the active side with a head AI player sends car 0 toward x 48 and y 150 or
                // 10, depending on side. That car also becomes both activeCars' entry and
                // ballSource.
                if (activeSide == team[0] && headAiplayer) {
                    nType = team[4] == 0 ? 150 : 10;
                    issueCommand(car[0], team, 3145728,
                            nType << 16, 15);
                    activeCars[team[0]] = car[0];
                    ballSource = car[0];
                }
                break;
            case 2:
                resetAiState();
                for (nType = 0; nType < 4; nType++) {
                    issueCommand(car[nType], team, 0, 0, 2);
                }
                activeCars[team[0]] = car[3];
                break;
            case 4:
                for (nType = headAiplayer ? 0 : 1; nType < 4; nType++) {
                    issueCommand(car[nType], team, 0, 0, 2);
                }
                break;
            case 6:
                break;
            case 3:
                // Car menuCol is chosen as leader; if it is 2 or 3, the loop below commands it
                // again and lowers its field 13 a second time.
                nType = menuCol;
                int _x, _y, _dw;
                // Above 128 the cars head to the leader's own spot. Otherwise x is scaled to 0 to
                // 47 from the team's near edge, so a roll of 64 gives 12 and an x of 13 or 83, and
                // y is 1 or 159 by side.
                if ((_dw = GameUtil.nextRandom() & 255) > 128) {
                    _x = car[nType][0] >> 16;
                    _y = car[nType][1] >> 16;
                } else {
                    _dw = 48 * _dw >> 8;
                    if (car[nType][0] < 3145728) {
                        _x = 1 + _dw;
                    } else {
                        _x = 95 - _dw;
                    }
                    _y = 1;
                    if (team[4] == 1) {
                        _y = 159;
                    }
                }
                _x <<= 16;
                _y <<= 16;

                issueCommand(car[nType], team, _x, _y, 3);
                // Lowering field 13 by the car index gives each car a different field-13 value.
                car[nType][13] -= nType;
                for (int z = 2; z <= 3; z++) {
                    issueCommand(car[z], team, _x, _y, 3);
                    car[z][13] -= z;
                }
                break;
        }
    }

    /**
     * Adds i times the multiplier in team[9] to team[6] and turns the amount above team[8] into a
     * percentage of 7500, capped at 100 but not at 0. For example, team[6] 3000 with team[8] 0
     * gives 40.
     */
    private static void updateProgress(int[] team, int i) {
        team[6] += i * team[9];
        team[7] = (team[6] - team[8]) * 100 / 7500;
        if (team[7] > 100) {
            team[7] = 100;
        }
    }

    /**
     * Fills slot 0 with the fixed value 500 and slots 1 to 3 with the squared distances of team-0
     * cars 1 to 3 from playerState. It then hands the four pairs to GameUtil.sortPairs; indices[0]
     * is not written here.
     */
    private static void sortNearestUnits() {
        cooldown2 = 72;
        hitTable[0] = 500;
        int a = 1;
        int _tCol = playerState[0];
        int _tRow = playerState[1];
        for (int i = 1; i <= 3; i++) {
            int[] _peek = carStates[0][i];
            int _tempCol = (_peek[0] - _tCol >> 8) * (_peek[0] - _tCol >> 8)
                    + (_peek[1] - _tRow >> 8) * (_peek[1] - _tRow >> 8);
            indices[a] = i;
            hitTable[a] = _tempCol;
            a++;
        }
        tickCount = 4;
        GameUtil.sortPairs(4, hitTable, indices);
        if (tickCount > 4) {
            tickCount = 4;
        }
    }

    /**
     * Switches to full-screen mode and keeps the midlet before constructing the SoundPlayer and
     * GameUtil helpers with it. It then sets game state 1 and marks the class initialized.
     */
    public StreetCanvas(GameMIDlet dlet) {
        setFullScreenMode(true);
        midlet = dlet;
        new SoundPlayer(midlet);
        new GameUtil(midlet);
        setGameState(1);
        initialized = true;
    }
}
