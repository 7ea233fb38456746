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
public final class baldEagle extends FullCn implements Runnable
{

	public static GameMIDlet midlet;
	public static lanner scene;
	// idle deadline, pushed forward on every key press
	private static long deadline;
	private static String[] sfxNames = {"passshoot", "goal", "trick", "gamebreaker", "slidetackle"};
	private static String[] musicNames = {"music"};
	private static Thread thread;
	private static Image[] spriteImages;
	private static Image[] logoImages;
	private static int menuSelection;
	// key bits of the key currently held
	public static int eventFlags;
	// state entered once loading has finished
	public static int nextState;
	private static int cursorX;
	private static int cursorY;
	private static int scrollX;
	/**
	 * Used two ways: loadResources counts it down below zero, and updateLogos uses it as a
	 * millisecond timestamp, truncated to int like every value it is compared with.
	 */
	private static int logoTimer;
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
	private static int blinkCounter;
	private static int messageTimer;
	private static int messageIndex;
	private static int textOffset;
	private static int scrollLimit = 0;
	private static int scrollY = 0;
	private static int pageIndex;
	private static int itemCount;
	private static int loadStage;
	private static int loadError;
	private static int frameDelay;
	private static int fadeLevel;
	private static int soundIndex;
	private static int comboCount;
	private static int chainCount;
	private static int lastMove;
	private static int replayTick;
	private static byte cycleStep;
	private static int[] teamSides;
	private static int[] scoreSlots;
	private static int[] playerStats;
	private static int[] ballPosition;
	private static int[] ballVelocity;
	private static int[] ballTarget;
	private static int[] kickXTable;
	private static int[] kickYTable;
	private static int[] laneX;
	private static int[] laneY;
	private static int barHeight;
	private static int[] pathX;
	private static int[] pathY;
	private static int[] trailX;
	private static int[] trailY;
	private static int[][] gridCells;
	private static int[][] teamStats;
	private static int[][] teamData;
	private static int[][] anchorPoints;
	public static int[][][] playerTracks;
	private static int[][][] scripts;
	/**
	 * Values read by run(): 1 resource load, 2 logos, 3 menu loading, 4 and 7 menu input, 5 match
	 * loading, 6 match, 10 replay, and 8 ends the loop and exits.
	 */
	public static int gameState;
	public static int matchType;
	/**
	 * Ring of 8000 shorts read as 4-short entries. An entry whose first short is -32768 marks a
	 * stop point for the replay.
	 */
	private static short[] eventQueue;
	private static int queuePos;
	private static int queueStart;
	private static int queueEnd;
	public static boolean menuActive;
	/**
	 * Set when the canvas is hidden or not shown. States 3, 6 and 10 clear it and restart loading,
	 * and paint() skips the match while it is set.
	 */
	public static boolean finishedFlag;
	private static boolean attackReady;
	private static boolean initialized;
	private static boolean boosting;
	private static boolean active;
	private static boolean canEngage;
	private static boolean bigKick;
	private static boolean aiPlanning;
	private static boolean alive;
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
	private static byte[][] animData;
	private static byte[][] animFrames;
	public static byte[][] menuData;
	private static byte[] headingTable;
	private static byte[] iconX;
	private static byte[] iconY;
	private static byte[] textBytes;
	private static byte[] blockedDirections;
	private static byte[] eventSlotFlags;
	private static byte[] stepPattern;
	private static int[] frameIndexMap;
	private static int[] markerPositions;
	public static int lastKey;
	public static int gcCounter;
	public static int[] playerState;
	public static int[] orderTable;
	public static int[] eventBits;
	public static int[] scriptStack;
	public static int[] lastShot;
	private static int menuRow;
	private static int menuCol;
	private static int[] biasTable;
	private static int[] rateTable;
	private static int[] phaseTable;
	private static int[] formationTable;
	public static byte[][] levelData;
	public static byte[][] textData;
	private static byte[] digitBuffer;
	private static int textLength;
	private static short[] colorValues;
	private static Image bufferImage;
	private static Image backBuffer;
	private static Graphics backBufferGraphics;
	private static int viewX;
	private static int viewY;
	private static int viewWidth;
	private static int viewHeight;
	private static int viewMode;
	private static int[] hitTable;
	private static int[] hitWeights;

	static
	{
		int[] phaseOrder = {0, 1, 2, 1};
		teamSides = new int[]{0, 1, 0, 0, 1, 0};
		scoreSlots = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		kickXTable = new int[]{3145728, 1572864, 3145728, 4718592};
		kickYTable = new int[]{131072, 3932160, 3604480, 3932160};
		laneX = new int[]{3145728, 1572864, 3145728, 4718592};
		laneY = new int[]{131072, 1966080, 2293760, 1966080};
		anchorPoints = new int[][]{{0, 0}, {0, 0}, {0, 0}, {0, 0}};
		// One int array per row, grouped by script. The first element of each row varies and the
		// number of elements after it varies with it.
		scripts = new int[][][]{{{1, 30, 3}, {19, 1, 40, 1}, {19, 1, 2, 131072}, {15, -6}, {8}, {1, 30, 3}, {29, 0},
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
		eventSlotFlags = new byte[]{0, 4, 0, 0, 6, 5, 7, 0, 2, 3, 1, 0, 0, 0, 0, 0, 0};
		stepPattern = new byte[]{0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 1,
				1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 3};
		frameIndexMap = new int[]{0, 1, 2, 3, 4, 5, 6, 6, 6, 6, 7, 8, 9, 10, 11, 12, 13, 13, 13, 13};
		markerPositions = new int[]{74, 158, 89, 143, 101, 131, 79, 203, 77, 189, 74, 176, 70, 153, 71, 158, 72, 163, 73, 168, 692,
				158, 679, 143, 670, 131, 699, 203, 702, 189, 704, 176, 710, 153, 709, 158, 708, 163, 707, 168};
		lastKey = -1;
		playerState = new int[4];
		orderTable = new int[]{0, 1, 2, 3, 4};
		eventBits = new int[16];
		scriptStack = new int[10];
		lastShot = new int[4];
		menuRow = 0;
		menuCol = 0;
		biasTable = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		rateTable = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		phaseTable = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		formationTable = new int[]{0, 1, 2, 2};
		byte[] zeroDigits = {48, 48};
		digitBuffer = new byte[]{48, 48, 48, 48, 48, 48};
		hitTable = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
		hitWeights = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
	}

	// first call loads the first logo, the next one sets up keys, sound and the remaining resources
	private static void loadResources()
	{
		// The first call takes logoTimer from 0 to -1, so it only loads the first logo. The next
		// call finds logoImages already set and does the full setup.
		if (--logoTimer < 0)
		{
			if (logoImages == null)
			{
				logoImages = new Image[3];
				logoImages[0] = curlew.loadImage("/logo0.png");
				return;
			}
			// Only the low byte of a key code is used, so 256 entries cover both the digit key
			// codes and negative codes such as -3, whose low byte is 253.
			keyMap = new byte[256];
			curlew.init();
			shearwater.loadSounds(sfxNames, 5, musicNames, 1);
			scene = new lanner(FIFAStreet2.instance);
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
			teamData = new int[2][];
			teamStats = new int[2][15];
			playerTracks = new int[2][4][75];
			playerStats = new int[21];
			menuData = new byte[8][17];
			spriteImages = new Image[18];
			animData = new byte[18][];
			frameTables = new short[18][];
			for (int i = 1; i < 3; i++)
			{
				logoImages[i] = curlew.loadImage(new StringBuffer().append("/logo").append(i).append(".png").toString());
			}
			// Soft-key presses are only mapped from here on. Before this point KEYPRESSED records
			// lastKey and the deadline but leaves eventFlags alone.
			setState(2);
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
		shearwater.stopCurrent();
	}

	public final synchronized void showNotify()
	{
		// A key that was held when the canvas was hidden may never send a release, so its bits are
		// cleared here.
		eventFlags = 0;
		if (scene != null)
		{
			lanner.redrawPending = 10;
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
		while (thread != null && FIFAStreet2.instance != null)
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
						lanner.resetScreen();
						setState(3);
					}
					updateMenuLoading();
					break;
				case 4:
				case 7:
					// The menu reads each press once, because the bits are cleared right after it
					// handles them.
					lanner.handleInput(eventFlags);
					eventFlags = 0;
					break;
				case 5:
					updateMatchLoading();
					break;
				case 6:
					if (FIFAStreet2.instance == null)
					{
						break;
					}
					// deadline is pushed 60 seconds forward on every key press, so an idle match
					// or a hidden canvas leaves through the menu loader, which then enters state
					// 7.
					if (!finishedFlag && System.currentTimeMillis() <= deadline)
					{
						updateMatch();
						break;
					}
					finishedFlag = false;
					setNextState(7);
					setState(3);
					break;
				case 10:
				{
					if (finishedFlag)
					{
						finishedFlag = false;
						setNextState(7);
						setState(3);
					}
					short[] queue = eventQueue;
					int pos;
					// skip to the next entry marked with -32768
					for (pos = (queuePos + 4) % 8000; queue[pos + 0] != -32768; pos = (pos + 4) % 8000)
					{
					}
					queuePos = pos;
					// Because + binds tighter than &, this is (replayTick + 1) & 0xf, which cycles
					// 0 to 15.
					replayTick = replayTick + 1 & 0xf;
					// The replay goes on until it reaches queueEnd or a key with bit 16 or 32 is
					// held. Either bit ends it early, e.g. '5' (16) or the right soft key (32).
					if (queuePos != queueEnd && (eventFlags & 0x30) == 0)
					{
						break;
					}
					queuePos = queueEnd;
					eventFlags = 0;
					// Index 5 of each team's stats is compared with lanner.scoreLimits[2]. The
					// phase started depends on whether either team has reached that limit.
					if (teamStats[0][5] < lanner.scoreLimits[2] && teamStats[1][5] < lanner.scoreLimits[2])
					{
						startMatchPhase(128);
					}
					else
					{
						startMatchPhase(4);
					}
					setState(6);
					shearwater.stopCurrent();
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
				((FIFAStreet2) midlet).exitGame();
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
				lanner.paintMenu(graphics);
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
						paintMatch(graphics);
					}
				}
				catch (Exception e)
				{
				}
			}
			if (gameState == 10)
			{
				paintReplay(graphics);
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
			lanner.paintLoading(graphics, -pauseTimer);
		}
	}

	private static void updateMatchLoading()
	{
		pauseTimer--;
		if (pauseTimer == 0)
		{
			lanner.resetScreen();
			// Only matchType 7 passes false. A restart after a failed step always passes true.
			beginMatchLoad(matchType != 7);
			loadError = 0;
		}
		if (pauseTimer <= 0)
		{
			loadMatchStep(matchType != 7, -pauseTimer);
			// restart the loading if a step failed
			if (loadError != 0)
			{
				// Restarting sets pauseTimer to 20. That gives 20 frames of waiting, then
				// beginMatchLoad runs again when the counter reaches 0 and steps begin from 0.
				beginMatchLoad(true);
				pauseTimer = 20;
				return;
			}
			// Step 14 is the last. The state changes on the same frame that step runs, as long as
			// it did not fail.
			if (-pauseTimer == 14)
			{
				setState(nextState);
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
				// Match type 9 shifts the steps run by lanner.stepLoading by 42. Any return other
				// than 1 resets the screen and retries from step 0 after 20 frames.
				offset = 42;
			}
			if (lanner.stepLoading(-pauseTimer, offset) == 1)
			{
				if (-pauseTimer == 14)
				{
					setState(nextState);
					return;
				}
			}
			else
			{
				lanner.resetScreen();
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
		if ((elapsed = (int) System.currentTimeMillis() - logoTimer) > 2000)
		{
			logoTimer = (int) System.currentTimeMillis();
			logoIndex++;
			if (logoIndex == 3)
			{
				for (int i = 0; i < 3; i++)
				{
					logoImages[i] = null;
				}
				logoImages = null;
				setNextState(4);
				setState(3);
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
}
