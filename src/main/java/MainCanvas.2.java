/*
 * Drives the whole game from one canvas: start() launches a thread whose loop runs roughly every
 * 100 ms, dispatches on gameState to update logic, then repaints and sleeps. setState() changes
 * gameState, clears pending input and does each state's entry work, such as loading logos,
 * building the loading caption or choosing which menu to show, while paint() draws whatever the
 * current gameState needs. Key events pass through keyMap into bit flags in keyState, which the
 * per-state updates consume and reset. All state is static, so the canvas, the menu system and the
 * script interpreter share one set of match, unit and input data, and state 0 must finish loading
 * before any later state touches keyMap, labels or the menu engine.
 */
import com.cyreria.GameMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainCanvas extends Canvas implements Runnable
{
	public static FIFA2007			host;

	public static ImageLoader		imageLoader;

	public static MenuSystem		engine;

	public static SoundPlayer		soundPlayer;

	/**
	 * Set only once the constructor has created the sound player and image loader; paint() draws
	 * nothing before that.
	 */
	private static boolean			initialized						= false;

	public static Thread			thread;

	// screen dimensions
	public static final int			GAME_WIDTH						= 320;
	public static final int			GAME_HEIGHT						= 240;

	// The player's input
	public static int				keyState;
	/**
	 * Indexed by key code masked to 0-255, so negative key codes land in the upper entries, for
	 * example -1 & 255 = 255.
	 */
	private static byte[]			keyMap;

	// units
	private static int[][][]		units;

	// match clock
	private static int				msPerMinute;
	private static int				msPerSecond;
	private static int				matchStartTime;
	private static int				matchMinutes;
	private static int				matchSeconds;

	private static int				aggression;

	public static int[][]			sideStates;

	// players state
	private static int[]			playerState;

	private static int				cycleStep;
	private static int				alertLevel;

	public static int				gameMode;
	public static int				optionFlag;
	public static int				vibrateEnabled;

	private static int				pendingAction;
	private static int				actionCooldown;

	public static int				matchMode;
	public static int				choice;

	private static int[]			attackTarget,
	altEntity;

	private static boolean			attackLeft, attackRight, attackFlag;

	private static byte[]			resourceData;

	private static int				defaultSelection				= 1;

	/**
	 * expectedChecksum is the read position inside resourceData while runScript() executes, and
	 * waitTicks counts the calls left before the script resumes.
	 */
	private static int				waitTicks, expectedChecksum, menuSelection, operand1, operand2, operand3, operand4, curPlane;

	private static int 				menuState2 = 0;
	private static int 				phaseTimer = 0;

	private static boolean			musicOn							= true;
	private static boolean			busy							= false;

	private static boolean inputLocked = false;

	private static boolean			resourcesLoaded;

	private static Image splashImage;

	// event flags
	public static boolean			finished;

	private static int				currentState;

	public static int				startTime;

	// splash logo duration (ms)
	private static final int		START_LENGTH					= 2000;

	public static int				pauseState;
	public static int				gameState;
	public static int				menuState;

	public static boolean			exitRequested					= false;
	public static boolean			repaintNeeded					= false;

	public static long				frameTime;

	private static String	sampleFilenames[]	=
	{
		"whistle1", "whistle2", "crowd"
	};

	private static String	trackFilenames[]	=
	{
		"music"
	};

	public static char[][]			labels;
	public static char[][][]		labelStrings;

	private static int[]			cacheIndices;

	private static boolean			pendingRestore					= false;

	private static Image			hudImage;

	public static int				cursor;
	public static int				progressValue;

	private static String[]			loadingLabels						=
	{
		"Loading", "Chargement", "Ladt", "Caricamento", "Cargando"
	};

	public static int				lastScreen						= -1;

	// key sequences and the progress made in each of them
	public static byte[][]			keySequences					= { { 1, 1, 4, 8, 4, 8, -1 }, { 2, 2, 4, 8, 4, 8, -1 }, { 2, 2, 2, 1, 1, 1, 4, 4, 8, 8, 2, -1 } };
	/**
	 * One position per sequence in keySequences; it is reset to 0 on a wrong key or after a
	 * completed sequence fires.
	 */
	public static byte[]			sequenceProgress				= { 0, 0, 0 };
	public static boolean[]			toggles							= { false, false, false, false, false, false };
	public static boolean			cheatUnlocked					= false;

	private static int				panelX							= 320 - MainCanvas.panelWidth - 4;
	private static int				baseValue						= 100;
	private static char[]			hintText;
	private static int				tickCount						= 0;
	private static final int[]		pitchSize						= { 814, 510 };
	private static int[][]			points;
	private static int[][]			markerPoints					= { { 131, 339 }, { 48, 319 }, { 1197, 32 }, { 1279, 52 } };
	private static int[][]			centerMarks						= { { 624, 176 }, { 707, 196 } };
	private static short[]			frameData;
	private static int				rowHeight						= 35;
	private static int				selectedIndex;
	private static short[]			frameIndex;
	private static Image			backgroundImage;
	private static int				frameCounter;
	private static byte[]			layoutData;
	private static byte[]			dataBuffer;
	private static boolean			dataLoaded						= false;
	private static char[]			menuText;
	private static byte				currentMode;
	private static int				pointer;
	private static byte[]			tableData;
	private static int[]			values;
	private static int				offsetX							= 0;
	private static int				offsetY							= 0;

	// runs the scripted sequence stored in resourceData until it has to wait
	private static void runScript() {
		// A wait set by opcode 15 is counted down here: with waitTicks = 20, the next 19 calls
		// return early and the 20th resumes decoding.
		if (--waitTicks > 0)
		{
			return;
		}
		do
		{
			menuSelection = ((int) resourceData[expectedChecksum++]);
			switch (menuSelection)
			{
				// Resets both sides, 2 planes of 11 units: every field except 6, 11, 12 and 13 is
				// zeroed, then field 13 is set to the unit's own index.
				case 0:
					for (int i = 0; i < 2; ++i)
					{
						for (int i1 = 0; i1 < 11; ++i1)
						{
							for (int i2 = 0; i2 < 52; ++i2)
							{
								if (i2 != 12 && i2 != 11 && i2 != 6 && i2 != 13)
								{
									units[i][i1][i2] = 0;
								}
							}
							units[i][i1][13] = i1;
						}
					}
					for (int i = 0; i < 21; ++i)
					{
						if (i != 12 && i != 11)
						{
							playerState[i] = 0;
						}
					}
					attackLeft = false;
					attackRight = false;
				break;

				case 1:
					// Operands are masked with 255 so bytes above 127 are read unsigned; the value
					// is operand3 shifted by operand4, so bytes 3 and 4 store 48.
					operand1 = (int) resourceData[expectedChecksum++] & 255;
					operand2 = (int) resourceData[expectedChecksum++] & 255;
					operand3 = (int) resourceData[expectedChecksum++] & 255;
					operand4 = (int) resourceData[expectedChecksum++] & 255;

					units[curPlane][operand1][operand2] = (operand3 << operand4);
				break;

				case 2:
					operand1 = (int) resourceData[expectedChecksum++];
					operand2 = (int) resourceData[expectedChecksum++];
					operand3 = (int) resourceData[expectedChecksum++];
					playerState[operand1] = operand2 << operand3;
				break;

				case 3:
					// Selects which side plane later opcodes 1, 5, 10 and 11 address.
					curPlane = ((int) resourceData[expectedChecksum++]);
					break;

				// wait for a key
				case 4:
					// Waits until keyState equals the operand; an operand of 255 accepts any
					// non-zero key.
					inputLocked = true;
					operand1 = (int) resourceData[expectedChecksum++];

					if((keyState != operand1) && !((((int) operand1) & 255) == 255 && (keyState != 0)))
					{
						// Steps back over the opcode and its operand so the same wait instruction
						// is decoded again on the next call.
						expectedChecksum -= 2;
						waitTicks = 1;
					}

					// The first wait of a run also opens menu 2, guarded by resourcesLoaded so it
					// only happens once.
					if (!resourcesLoaded)
					{
						resourcesLoaded = true;
						menuState2 = 2;
						phaseTimer = 50;
						MenuSystem.params[2] = 20;
						MenuSystem.params[3] = defaultSelection;
						MenuSystem.showMenu(2);
					}
					break;

				case 5:
					operand1 = (int) resourceData[expectedChecksum++];
					applyAction(units[curPlane][operand1], curPlane);
					break;

				case 6:
				{
					operand1 = ((int) resourceData[expectedChecksum++]);
					operand2 = ((int) resourceData[expectedChecksum++]);
					// playerState[18] packs a unit reference: the low bit is the side and the
					// remaining bits the unit index, so 7 means side 1, unit 3; field 28 is
					// written with the same packing.
					int unitIndex = playerState[20-2];
					units[unitIndex & 1][unitIndex >> 1][22+6] = (operand1 << 1) | curPlane;
					copyRange(units[unitIndex & 1][unitIndex >> 1], playerState, 0, 2);
					if(operand2 == 0)
					{
						attackLeft = true;
					}
					else
					{
						if(operand2 == 1)
						{
							attackRight = true;
						}
					}
					break;
				}

				// wait for a charged key press
				case 7:
				{
					int pressed = 0;
					inputLocked = true;
					operand1 = (int) resourceData[expectedChecksum++];

					// Operands 0 and 1 read a charge on key bit 16: each held frame adds 20 up to
					// 100, and once past 50 the bit is cleared so the release branch runs.
					if(operand1 == 0 || operand1 == 1)
					{
						if(((keyState & 16) != 0) && (cycleStep > 50))
						{
							keyState = (keyState & ~16);
						}
						if(!((keyState & 16) == 0 || (cycleStep == 100)))
						{
							cycleStep += 20;
							if(cycleStep > 100)
							{
								cycleStep = 100;
							}
						}
						else if(cycleStep != 0)
						{
							// Operand 0 accepts only a short charge under 50 and operand 1 only a
							// long one of 50 or more; the wrong length resets the charge to 0.
							// Held for three frames the charge reaches 60, and operand 1 then
							// counts it as pressed.
							if(operand1 == 0)
							{
								if(cycleStep < 50)
								{
									pressed = 1;
								}
								else
								{
									cycleStep = 0;
								}
							}
							else
							{
								if(operand1 == 1)
								{
									if(cycleStep >= 50)
									{
										pressed = 1;
									}
									else
									{
										cycleStep = 0;
									}
								}
							}
						}
					}
					// Operands 2 and 3 apply the same short and long charge rules to key bit 32
					// with alertLevel as the counter.
					if(!(operand1 != 2 && operand1 != 3))
					{
						if(((keyState & 32) != 0) && (alertLevel > 50))
						{
							keyState = (keyState & ~32);
						}
						if(!((keyState & 32) == 0 || (alertLevel == 100)))
						{
							alertLevel += 20;
							if(alertLevel > 100)
							{
								alertLevel = 100;
							}
						}
						else if(alertLevel != 0)
						{
							if(operand1 == 2)
							{
								if(alertLevel < 50)
								{
									pressed = 1;
								}
								else
								{
									alertLevel = 0;
								}
							}
							else
							{
								if(operand1 == 3)
								{
									if(alertLevel >= 50)
									{
										pressed = 1;
									}
									else
									{
										alertLevel = 0;
									}
								}
							}
						}
					}
					// Operand 4 accepts any frame with bit 32 set, without charging.
					if(operand1 == 4)
					{
						if((keyState & 32) != 0)
						{
							pressed = 1;
						}
					}
					if(pressed == 0)
					{
						// Unlike opcode 4, a failed check returns at once, so the same instruction
						// is tried again on the next call.
						expectedChecksum -= 2;

						if (!resourcesLoaded)
						{
							resourcesLoaded = true;
							menuState2 = 2;
							phaseTimer = 50;
							MenuSystem.params[2] = 20;
							MenuSystem.params[3] = defaultSelection;
							MenuSystem.showMenu(2);
						}
						return;
					}
				break;
				}

				case 8:
				{
					operand1 = ((int) resourceData[expectedChecksum++]);
					operand2 = ((int) resourceData[expectedChecksum++]);
					int unitIndex = playerState[20-2];
					units[unitIndex & 1][unitIndex >> 1][22+6] = (operand1 << 1) | curPlane;
					copyRange(units[unitIndex & 1][unitIndex >> 1], playerState, 0, 2);
					attackFlag = true;
					// Stores the bit 32 charge reached so far.
					aggression = alertLevel;
					break;
				}

				case 9:
					operand1 = (int) resourceData[expectedChecksum++];
					if(operand1 == 1)
					{
						musicOn = true;
					}
					else
					{
						// Turning the flag off also reopens menu 2 with the same parameters as the
						// first key wait.
						musicOn = false;
						menuState2 = 2;
						phaseTimer = 50;
						MenuSystem.params[2] = 20;
						MenuSystem.params[3] = defaultSelection;
						MenuSystem.showMenu(2);
					}
				break;

				case 10:
					operand1 = (int) resourceData[expectedChecksum++];
					moveUnit(units[curPlane][operand1], curPlane, 0, 0, 48);
				break;

				case 11:
					operand1 = (int) resourceData[expectedChecksum++];
					operand2 = (int) resourceData[expectedChecksum++];
					if(operand2 == 0)
					{
						attackTarget = units[curPlane][operand1];
					}
					else
					{
						if(operand2 == 1)
						{
							altEntity = units[curPlane][operand1];
						}
					}
				break;

				// wait
				case 15:
					operand1 = (int) resourceData[expectedChecksum++];
					operand2 = (int) resourceData[expectedChecksum++];
					// The wait length is operand1 shifted by operand2, so bytes 5 and 2 give 20
					// calls.
					waitTicks = operand1 << operand2;
				break;

				case 16:
					// Ends the current pass at once; runScript() itself never checks menuState2.
					menuState2 = 5;
				return;

				default:
				break;
			}
		} while (waitTicks <= 0);
	}

	private static void drawSplash(Graphics g)
	{
		// The grey level is white; only splash step 2 overrides it with black before the
		// full-screen fill.
		g.setGrayScale(255);
		if (currentState == 2)
		{
			g.setColor(0);
		}
		g.fillRect(0, 0, 320, 240);

		if( currentState < 3)
		{
			if(splashImage != null)
			{
				// Anchor 3 combines HCENTER and VCENTER, so the logo is centred on the 320x240
				// screen.
				g.drawImage(splashImage, 160, 120, 3);
			}
		}
	}

	/**
	 * Steps through the logo images numbered 0 to 2, START_LENGTH ms each, using startTime as the
	 * timestamp of the current step.
	 */
	private static void updateSplash()
	{
		// is it time to show another state?
		if ((int) (System.currentTimeMillis()) - startTime > START_LENGTH)
		{
			startTime = (int) (System.currentTimeMillis());

			// next state
			currentState++;
			// After the last logo, the image is dropped, screens 0 to 16 are loaded with
			// lastScreen, and the menu state 4 takes over.
			if(currentState >= 3)
			{
				if(splashImage != null)
				{
					splashImage = null;
					System.gc();
				}
				for (int soundId = 0; soundId < 17; ++soundId)
				{
					MenuSystem.loadScreen(2, soundId, lastScreen);
				}
				setState(4);
			}
			else
			{
				// The old logo is released and garbage collected before the next one loads, so two
				// logos are never held at once.
				splashImage = null;
				System.gc();
				splashImage = ImageLoader.loadImage("/logo" + currentState + ".png", -1);
			}
		}
		// load the first logo
		else if(splashImage == null)
		{
			splashImage = ImageLoader.loadImage("/logo" + currentState + ".png", -1);
		}
	}

	/**
	 * The constructor enters state 0, so resources load on the first frame of the game thread.
	 */
	public MainCanvas(FIFA2007 host)
	{
		this.setFullScreenMode(true);
		MainCanvas.host = host;
		soundPlayer = new SoundPlayer(MainCanvas.host);
		imageLoader = new ImageLoader(MainCanvas.host);
		initialized = true;
		setState(0);
	}

	public static void loadResources()
	{
		// startTime doubles as a frame countdown here; setState(12) sets it to 5, so loading
		// starts on the sixth call after that.
		if (--startTime < 0)
		{
			loadGameData();
			rescaleLayout();
			// Each of the 2 banks holds 20 rows of three buffers, sized 17, 3 and 1 chars, filling
			// all 60 slots.
			labelStrings = new char[2][30 * 2][];
			labels = new char[2][16];
			for(int i = 0; i < 20; i++)
			{
				labelStrings[0][i * 3 + 0] = new char[17];
				labelStrings[0][i * 3 + 1] = new char[3];
				labelStrings[0][i * 3 + 2] = new char[1];
				labelStrings[1][i * 3 + 0] = new char[17];
				labelStrings[1][i * 3 + 1] = new char[3];
				labelStrings[1][i * 3 + 2] = new char[1];
			}
			cacheIndices = new int[10];
			keyMap = new byte[256];

			// load sounds
			SoundPlayer.load(sampleFilenames, 3, trackFilenames, 1);

			engine = new MenuSystem(FIFA2007.instance);
			configureMoreGames();

			// init keyMap
			for (int i = 0; i < 256; ++i)
			{
				keyMap[i] = 0;
			}

			// The digit keys give the direction bits 1, 2, 4 and 8, and '5' and '0' give bit 16.
			keyMap['2'] = 4;
			keyMap['8'] = 8;
			keyMap['4'] = 1;
			keyMap['6'] = 2;
			keyMap['5'] = 16;
			keyMap['0'] = 16;

			// Stored as a byte this is 0x80 after masking, which keyPressed() turns into bit 32.
			keyMap['*'] = -128;
			keyMap['#'] = -128;

			// These slots catch negative key codes after masking: -3 gives 253, and -5, -6 and -7
			// give 251, 250 and 249.
			keyMap[253] = 1;
			keyMap[252] = 2;
			keyMap[255] = 4;
			keyMap[254] = 8;
			keyMap[251] = 16;
			keyMap[250] = 64;
			keyMap[249] = 32;

			System.gc();

			setState(2);
		}
	}

	/**
	 * Synchronized with stop() so a second call cannot start another loop while one is running;
	 * run() exits once stop() clears thread.
	 */
	public synchronized void start()
	{
		if (thread == null)
		{
			thread = new Thread(this);
			thread.start();
		}
	}

	public synchronized void stop()
	{
		thread = null;
	}

	/**
	 * Marks the match for pausing through finished and silences all sound whenever the canvas is
	 * hidden.
	 */
	public void hideNotify()
	{
		repaintNeeded = true;
		finished = true;

		pauseState = 0;
		SoundPlayer.stopAll();
	}

	public void showNotify()
	{
		repaintNeeded = true;
		// Drops any key left over from before the canvas was hidden.
		keyState = 0;
		MenuSystem.refreshCounter = 10;
	}

	public void keyRepeated(int keyCode)
	{
	}

	public void keyReleased(int key)
	{
		// In states 4, 7 and 14 a release does not clear keyState, so the press stays until the
		// menu handling consumes it.
		if (gameState != 4 && gameState != 7 && gameState != 14)
		{
			keyState = 0;
		}
	}

	public void keyPressed(int key)
	{
		// On menu screen 0 only key codes -1, -2, -5 and -6 are accepted.
		if (gameState == 4 && menuState == 0 && key != -1 && key != -2 && key != -5 && key != -6)
		{
			// only these keys are handled on this screen
			return;
		}

		if (keyMap != null)
		{
			// Each press replaces keyState with a single mapped value, so only the last key
			// counts; keys absent from keyMap give 0.
			keyState = ((((int) keyMap[key & 255]) & 255));
		}

		if ((keyState & 0x80) != 0)
		{
			keyState |= 0x20;
			keyState &= ~0x80;
		}
	}

	/**
	 * Does nothing while vibrateEnabled is 0, and any exception from the display is swallowed.
	 */
	public static void vibrate2(int duration)
	{
		if (vibrateEnabled == 0)
		{
			return;
		}
		try
		{
			GameMIDlet.getMIDletDisplay(host).vibrate(duration);
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Each frame runs the update for gameState, then paints synchronously through
	 * serviceRepaints() before timing the frame.
	 */
	public void run()
	{
		while (thread != null)
		{
			if (!isShown())
			{
				finished = true;
			}

			long startTime = System.currentTimeMillis();

			switch (gameState)
			{
				case 0:
					loadResources();
				break;

				case 1:
					checkNavInput();
				break;

				case 2:
					updateSplash();
				break;

				case 3:
				// In these fade states, a hide notification sends the game back to state 3 with
				// the menu disabled.
				case 15:
				case 17:
					if (finished)
					{
						finished = false;
						MenuSystem.setEnabled(false);
						setState(3);
					}
					updateSceneFade();
				break;

				// Falls through into state 7 and then into the menu handling, so keys here are
				// also checked against the cheat sequences.
				case 14:
					if ((keyState & 0x70) != 0)
					{
						setState(13);
					}
				case 7:
				{
					finished = false;
					int menuNavKeyPressed = 0;
					if (keyState != 0)
					{
						for (int menuStripId = 0; menuStripId < 2; ++menuStripId)
						{
							// A matching key advances that sequence and continue skips the reset;
							// any other non-zero key restarts it.
							if (keyState == keySequences[menuStripId][sequenceProgress[menuStripId]])
							{
								++sequenceProgress[menuStripId];
								// Completed sequences only act once cheatUnlocked has been set by
								// sequence 2.
								if (keySequences[menuStripId][sequenceProgress[menuStripId]] < 0 && cheatUnlocked)
								{
									SoundPlayer.stopAll();
									SoundPlayer.play(1, false);
									sequenceProgress[menuStripId] = 0;
									toggles[menuStripId] = !toggles[menuStripId];
									if (toggles[0])
									{
										// Sequence 0 ends the match with side 0 two goals ahead.
										matchMinutes = 91;
										matchMode = 2;
										sideStates[0][8] = (sideStates[1][8] + 2);
										toggles[0] = false;
									}
									// Sequence 1 sets both sides' value to 1, and the clock
									// depends on matchMode.
									if (toggles[1])
									{
										if (matchMode <= 2)
										{
											matchMinutes = 91;
											matchMode = 2;
										}
										else
										{
											matchMinutes = 130;
											matchMode = 4;
										}
										sideStates[0][8] = (sideStates[1][8] = 1);
										toggles[1] = false;
									}
								}
								continue;
							}
							sequenceProgress[menuStripId] = 0;
						}
					}
				}
				case 4:
				case 13:
					// Sequence 2 only counts on menu state 4 with MenuSystem.resolution and screen
					// both 1, and it sets cheatUnlocked.
					if (keyState != 0 && gameState == 4
						&& (MenuSystem.resolution == 1)
						&& (MenuSystem.screen == 1))
					{
						if (keyState == keySequences[2][sequenceProgress[2]])
						{
							++sequenceProgress[2];
							if (keySequences[2][sequenceProgress[2]] < 0)
							{
								cheatUnlocked = true;
							}
						}
						else
						{
							sequenceProgress[2] = 0;
						}
					}

				case 16:
				case 18:
					// handle menu input
					MenuSystem.handleKeys(keyState);

					// Cleared after each handling so one press is consumed only once.
					keyState = 0;
				break;

				case 5:
					updateLoading();
				break;

				case 6:
				{
					// Waits until the host instance exists before running any gameplay.
					if (FIFA2007.instance == null)
					{
						break;
					}
					if (finished)
					{
						finished = false;
						setState(7);
						break;
					}
					try
					{
						if ((((gameMode == 5 && menuState2 == 2) || (menuState2 == 3 && menuSelection == 7))))
						{
							MenuSystem.handleKeys(keyState);
						}
						// Two currentState values bypass the frame update and are handled by
						// handleInput(); exceptions in either path are swallowed so the loop keeps
						// running.
						if (currentState != 0x200000 && currentState != 0x400000)
						{
							updateFrame();
							// In state 0x100000 a press of bit 16 resets actionCooldown and is
							// consumed here.
							if (currentState == 0x100000 && (keyState & 0x10) != 0)
							{
								actionCooldown = 0;
								keyState = 0;
							}
						}
						else try
						{
							handleInput(currentState);
						}
						catch (Exception ex)
						{
						}
					}
					catch (Exception ex)
					{
					}
				}
				break;

				default:
				break;
			}

			repaint();
			serviceRepaints();

			frameTime = System.currentTimeMillis() - startTime;

			// frame rate limitation
			long timeLeft = 100 - (System.currentTimeMillis() - startTime);
			if (timeLeft < 20)
			{
				timeLeft = 20;
			}

			if (timeLeft > 0)
			{
				try
				{
					Thread.sleep(timeLeft);
				}
				catch (Exception ex)
				{
				}
			}

			// exit once the exit screen has been painted
			if (gameState == 9 && exitRequested)
			{
				host.quit();
			}
		}
	}

	public void paint(Graphics g)
	{
		int graphics_offsetY = 0;

		if (initialized && graphics_offsetY == 0)
		{
			switch (gameState)
			{
				case 0:
					g.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
					g.setColor(0);
					g.fillRect(0, 0, GAME_WIDTH, GAME_HEIGHT);
				break;

				case 1:
					// State 1 has its own clear routine; states 3 and 5 both show the fading
					// loading screen.
					clearRedScreen(g);
				break;

				case 2:
					drawSplash(g);
				break;

				case 3:
					drawFadeBlack(g);
				break;

				case 4:
				case 16:
				case 18:
					MenuSystem.draw(g);
				break;

				case 5:
					drawFadeBlack(g);
				break;

				case 6:
					try
					{
						// Nothing is drawn while finished is set, since the update loop is about
						// to leave state 6.
						if (!finished)
						{
							// The two currentState values routed to handleInput() in run() are
							// drawn with paintFrame() instead of the scene.
							if (currentState == 0x200000)
							{
								paintFrame(g, 0);
							}
							else if (currentState == 0x400000)
							{
								paintFrame(g, 1);
							}
							else
							{
								paintScene(g);
							}
						}
					}
					catch (Exception ex)
					{
					}
				break;

				case 7:
				case 13:
					paintScene(g);
					// The match stays visible behind the menu, and refreshCounter 1 makes the menu
					// redraw over it.
					MenuSystem.refreshCounter = 1;
					MenuSystem.draw(g);
				break;

				case 9:
				{
					g.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
					g.setColor(0);
					g.fillRect(0, 0, GAME_WIDTH, GAME_HEIGHT);

					exitRequested = true;
				}
				break;

				case 14:
				{
					// The black fill only happens after a hide or show notification set
					// repaintNeeded.
					if (repaintNeeded)
					{
						g.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
						g.setColor(0);
						g.fillRect(0, 0, GAME_WIDTH, GAME_HEIGHT);
					}
					fillMenuData();
					MenuSystem.refreshCounter = 1;
					MenuSystem.draw(g);

					drawLabel(g, menuText, 0, 80, true, 1);
					// The hint is drawn 240 minus twice dataBuffer[5] pixels across, so a value of
					// 10 puts it at 220.
					drawLabel(g, hintText, 240 - (((int) ((int) dataBuffer[5]) * 2)), 80, true, 0);
				}
				break;

				default:
				break;
			}
		}

		repaintNeeded = false;
	}

	public static void setState(int newState)
	{
		// Clearing input first keeps a key pressed on the old screen from acting on the new one.
		keyState = 0;

		int previousState = gameState;

		gameState = newState;

		switch (newState)
		{
			case 1:
				MenuSystem.setEnabled(false);
			break;

			case 2:
				MenuSystem.setEnabled(false);
				// The splash starts at logo0 with the step timestamp set to now.
				splashImage = ImageLoader.loadImage("/logo0.png", -1);
				startTime = (int) (System.currentTimeMillis());
				currentState = 0;
			break;

			case 3:
			case 5:
				cursor = 0;
				progressValue = (0);

				// The caption is only built once and stays cached until clearHudImage().
				buildLoadingImage();

				pauseState = 4;
			break;

			case 4:
				clearHudImage();
			break;

			case 6:
			{
				clearHudImage();

				if (gameMode == 5 && menuState2 == 2 || (menuState2 == 3 && menuSelection == 7))
				{
					MenuSystem.params[2] = 20;
					MenuSystem.params[3] = defaultSelection;
					MenuSystem.showMenu(2);
				}

				// A fresh entry, not a return from pause state 7 or a requested resume, sets the
				// game up according to gameMode.
				if (previousState != 7 && !MenuSystem.resumeRequested)
				{
					// check the gamemode
					if (gameMode == 1)
					{
						nextRound();
					}
					else if (gameMode == 4)
					{
						pendingAction = 1;
					}
					else if (gameMode == 3)
					{
						resetTurns();
					}
					else if (gameMode == 2)
					{
						enterState(1, 0);
					}
					else if (gameMode == 5)
					{
						// Mode 5 rewinds the script to its start and zeroes the first six fields
						// of every unit.
						defaultSelection = 0;
						expectedChecksum = 0;
						menuSelection = 0;
						menuState2 = 0;
						musicOn = true;
						busy = false;

						for (int i = 0; i < 2; ++i)
						{
							for (int i1 = 0; i1 < 11; ++i1)
							{
								for (int i2 = 0; i2 < 6; ++i2)
								{
									units[i][i1][i2] = 0;
								}
							}
						}
					}
				}
				else
				{
					MenuSystem.resumeRequested = false;
					// Resuming moves the match start back by the time already played, so with 10
					// minutes and 5 seconds played the clock carries on from there.
					matchStartTime = ((int) (System.currentTimeMillis())) - (matchMinutes * msPerMinute) - (matchSeconds * msPerSecond);
				}

				if (pendingRestore)
				{
					restoreState();
				}
			}
			break;

			case 7:
				MenuSystem.params[1] = 0;
				if (gameMode != 1 && gameMode != 2)
				{
					MenuSystem.showMenu(5);
				}
				else
				{
					MenuSystem.showMenu(0);
				}
			break;

			case 12:
				startTime = 5;
			break;

			case 13:
			{
				// Leaves the result screen for the loading fade when one of these end-of-match
				// rules holds; otherwise shows menu 0 with a parameter chosen from matchMode and
				// choice.
				if ((matchMode == 2 && (optionFlag == 1 || choice == 0 || sideStates[0][8] != sideStates[1][8]))
					|| (matchMode == 4 && (choice == 1 || sideStates[0][8] != sideStates[1][8])))
				{
					MenuSystem.resumeRequested = false;
					menuState = 4;

					// lastScreen becomes 0x17 only when optionFlag is 1, and -1 otherwise.
					lastScreen = -1;
					if (optionFlag == 1)
					{
						lastScreen = 0x17;
					}

					setState(3);
				}
				else
				{
					if (matchMode == 2 && (choice == 1 || choice == 3))
					{
						MenuSystem.params[1] = 2;
					}
					else if( (matchMode == 2 && choice == 2) || (matchMode == 4) )
					{
						MenuSystem.params[1] = 4;
					}
					else if (matchMode == 3)
					{
						MenuSystem.params[1] = 3;
					}
					else
					{
						MenuSystem.params[1] = matchMode;
					}
					MenuSystem.showMenu(0);
				}
			}
			break;

			case 14:
				MenuSystem.showMenu(4);
				initText();
			break;

			case 15:
			{
				menuState = 16;

				MenuSystem.setEnabled(false);
				pauseState = 5;
			}
			break;

			case 16:
			case 18:
				menuState = 3;
			break;

			case 17:
			{
				menuState = 18;

				MenuSystem.setEnabled(false);
				pauseState = 5;
			}
			break;

			default:
			break;
		}
	}

	public static void buildLoadingImage()
	{
		if (hudImage == null)
		{
			char[] text; // Loading string

			// A negative language index falls back to the first label.
			if (MenuSystem.language >= 0)
			{
				text = loadingLabels[MenuSystem.language].toCharArray();
			}
			else
			{
				text = loadingLabels[0].toCharArray();
			}

			int fontSize = 1;
			if (MenuSystem.resolution == 1 || MenuSystem.resolution == 2)
			{
				fontSize = 2;
			}

			// create the loading image
			final int height = MenuSystem.fontHeight(fontSize) + 2;
			final int width = MenuSystem.textWidth(fontSize, text, 0, text.length) + 2;
			hudImage = Image.createImage(width, height);
			Graphics g = hudImage.getGraphics();
			g.setClip(0, 0, width, height);
			g.setColor(0);
			g.fillRect(0, 0, width, height);
			MenuSystem.drawText(g, 1, 1, fontSize, text, 0, text.length, 0, 255, Graphics.LEFT);
		}
	}

	/**
	 * Drops the cached loading caption; it is called on entering states 4 and 6, and
	 * buildLoadingImage() builds it again when it is next needed.
	 */
	public static void clearHudImage()
	{
		hudImage = null;
		System.gc();
	}
}
