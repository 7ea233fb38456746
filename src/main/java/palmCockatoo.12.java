/*
 * Runs staged loading screens, applies saved match settings and car and unit data, and draws the
 * in-play HUD: tiled gauge strips, name and score labels, a clock, a minimap of both sides' units
 * and the ball, and message dialogs. Almost all state is static and shared between methods.
 * updateCountdown and updateEndCountdown are called once per tick: they decrement countdown, call
 * prepareScreen when it reaches zero, then run one load step per tick with -countdown as the step
 * index until a target count is reached, and then changeState(menuIndex) moves on. A failing step
 * sets loadFailed, which makes the caller restart the countdown from 5.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;

public class palmCockatoo extends Canvas implements Runnable {

	public static dalmatian engine;
	public static mannikin soundPlayer;
	public static int keyState;
	/**
	 * Indexed [side][unit][attribute]; the minimap reads 11 units per side, with attributes 0 and
	 * 1 as fixed-point positions, and setUnitParams fills attributes 31 to 47.
	 */
	private static int[][][] units;
	public static int difficulty3 = 3;
	private static int slotOffset;
	private static int startTime;
	private static int timeElapsed;
	private static int timeSeconds;
	public static int difficulty2;
	private static int[] ballStart;
	/**
	 * One row per side; column 8 is printed as a two-digit number beside the names, and columns 8
	 * to 12 feed buildResultsData.
	 */
	public static int birdConfig[][];
	private static int[] ballPosition;
	private static int primaryGauge;
	private static int secondaryGauge;
	private static int activeControl;
	public static int gameMode;
	public static int difficulty;
	private static int[] selectedUnit;
	private static int[] focusUnit;
	private static int[] altEntity;
	private static int[] fingerPos;
	private static int[] closestFront;
	private static int random;
	private static int level = 1;
	private static int messageParam;
	private static int messageType = 0;
	private static char[] messageText;
	private static int inputFlags;
	public static int countdown;
	public static int screenId;
	public static int menuIndex;
	public static boolean flipped = false;
	public static char playerNames[][] =
	{
		{'C', 'A', 'M'},
		{'E', 'N', 'G'}
	};
	public static char glyphTable[][][];
	public static byte glyphIndex[][] =
	{
		{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10},
		{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}
	};
	private static int carColors[][] =
	{
		{16777215, 16711680, 16711680, 16711680, 16711680},
		{16777215, 2236962, 2236962, 2236962, 2236962}
	};
	private static int[] activeFlags;
	private static boolean settingsPending = false;
	public static boolean settingsChanged = false;
	private static Image loadingBanner;
	public static int menuCursor;
	public static int menuCount;
	private static int loadFailed;
	public static int sequenceId = -1;
	private static byte blinkPhase;
	private static int[] blinkColorsA = {3459304, 16777215, 3459304, 0};
	private static int[] blinkColorsB = {8710144, 16777215, 8710144, 0};
	private static int[] trackColors = {13092807, 0, 14068480, 11337728, 11221486, 4210752, 40448, 22968};
	public static int colorIndexA;
	public static int colorIndexB;
	private static Image hudImage;
	private static byte[] hudData;
	private static int boxWidth = 70;
	private static int boxHeight = 37;
	/**
	 * Puts the minimap box in the bottom-right of the 176x208 screen: 176-70-4 = 102 across and
	 * 208-37-2-10 = 159 down.
	 */
	private static int boxX = 176 - palmCockatoo.boxWidth - 4;
	private static int boxY = 208 - palmCockatoo.boxHeight - 2 - 10;
	/**
	 * Each row is {x, y, width, icon}; icon*4 picks four bytes in hudData read as tile width, tile
	 * height, source x and source y, and drawHud repeats that tile across the width.
	 */
	private static int[][] hudLayout =
	{
		{46, 10, 37, 2}, {10, 10, 37, 1}, {82, 10, 37, 1}, {1, 178, 100, 0}, {27, 189, 3, 6},
		{30, 189, 66, 7}, {96, 189, 1, 8}, {29, 190, 33, 3}, {63, 190, 33, 4}, {29, 190, 69, 5}
	};
	private static int speedScale = 66;
	public static int colorSet = 4;
	public static int bestMinutes = 0;
	public static int bestSeconds = 0;
	private static int[][] slotTable = new int[32][3];
	private static int needGC = 0;
	private static Mesh mesh;
	private static Appearance meshAppearance;
	private static Material meshMaterial;
	private static Transform meshTransform;
	private static Transform viewTransform;
	private static Camera camera;
	private static Appearance overlayAppearance;
	private static boolean sceneReady = false;
	private static Exception lastError = null;
	private static int bufferPos;
	private static byte bufferMode;
	private static byte[] buffer;
	private static Image[] images;
	private static boolean suspended = false;
	private static char[] charBuffer;
	private static int[] valueBuffer;
	private static int jState;
	private static byte jStep;
	private static int frameCounter;

	/**
	 * Bar width is 88*(progress+menuCount)/(16+menuCursor); for example progress 8 with both
	 * counters 0 fills 44 of 88 pixels. If the sum passes the total, progress is clamped to 16 and
	 * both counters are zeroed, so the bar is drawn full and later calls start from plain
	 * progress.
	 */
	public static void drawProgressBar(Graphics g, int progress)
	{
		g.setClip(0, 0, 176, 208);
		int clip_y = 104;
		g.setColor(255, 255, 255);
		g.drawRect(42, clip_y + 2, 91, 5);
		if ((progress > 0) || ((menuCursor > 0) && (menuCount > 0)))
		{
			if (progress + menuCount > 16 + menuCursor)
			{
				progress = 16;
				menuCount = 0;
				menuCursor = 0;
			}
			int width = (88 * (progress + menuCount)) / (16 + menuCursor);

			g.setColor(188, 37, 44);
			g.fillRect(44, clip_y + 4, width, 2);
		}
		if ((screenId != 15) && (screenId != 17))
		{
			g.setClip(0, 0, 176, 208);
			try
			{
				// Exceptions from drawing the banner are swallowed, so a missing image still
				// leaves the bar drawn.
				g.drawImage(loadingBanner, 88, clip_y, Graphics.BOTTOM | Graphics.HCENTER);
			} catch (Exception e)
			{
			}
		}
	}

	/**
	 * With countdown 3, the ticks at 2 and 1 do nothing; at 0 the best time is copied and the
	 * screen prepared (with a full reset if the last load failed), and step 0 runs, which does
	 * nothing; steps 1 to 20 follow, and after step 20 the state changes.
	 */
	private static void updateCountdown()
	{
		System.gc();
		--countdown;

		if (countdown == 0)
		{
			try
			{
				bestMinutes = engine.params[174];
				bestSeconds = engine.params[173];
			} catch (Exception e)
			{
			}
			if (loadFailed != 0)
			{
				prepareScreen(true);
				loadFailed = 0;
			} else
			{
				prepareScreen(false);
			}
		}

		if (countdown <= 0)
		{
			// Passing !dalmatian.resuming means a resumed game skips resetGame in step 1.
			runLoadStep(-countdown, !dalmatian.resuming);
			if (loadFailed != 0)
			{
				prepareScreen(true);
				// Restarting at 5 gives five idle ticks before loading begins again from step 0.
				countdown = 5;
			} else
			{
				if (-countdown == 20)
				{
					runGc();
					changeState(menuIndex);
				}
			}
		}
	}

	/**
	 * Same countdown pattern as updateCountdown, but each step goes to loadResource, using type 1
	 * on screen 3 and type 2 otherwise, and it finishes after 20 + resourceCount steps; screen 3
	 * also starts sound 0 before the state change.
	 */
	private static void updateEndCountdown()
	{
		System.gc();
		--countdown;

		if (countdown == 0)
		{
			prepareScreen(!dalmatian.resuming);
			dalmatian.setLoading(false);
			loadFailed = 0;
		}

		if (countdown <= 0)
		{
			System.gc();
			if (screenId == 3)
			{
				dalmatian.loadResource(1, -countdown, sequenceId);
			}
			else
			{
				dalmatian.loadResource(2, -countdown, sequenceId);
			}
			System.gc();
			if (loadFailed != 0)
			{
				dalmatian.setLoading(false);
				countdown = 5;
			}
			else
			{
				if (-countdown == 20 + dalmatian.resourceCount)
				{
					if (screenId == 3)
					{
						soundPlayer.play(0, false);
					}

					changeState(menuIndex);
				}
			}
		}
	}

	private static void clearScreen(Graphics g)
	{
		g.setClip(0, 0, 176, 208);
		g.setColor(0x00000000);
		g.fillRect(0, 0, 176, 208);
		g.setColor(0xFF0000);
	}

	/**
	 * Changes to state 2 only when neither bit 4 nor bit 8 is set and bit 0x10 or 0x40 is;
	 * keyState 0x10 switches, 0x14 does not.
	 */
	private static void handleBackKey()
	{
		if ((keyState & 4) == 0 &&
				(keyState & 8) == 0 &&
				(keyState & 0x50) != 0)
		{
			changeState(2);
		}
	}

	/**
	 * Maps a step index to work: 1 resets, 2 loads the resource table, 3 to 6 call
	 * loadAssets(0..3), 7 to 14 call setupStage(0..7), 16 runs extra collections, and 0, 15 and 17
	 * onward do nothing. Any exception only sets loadFailed, which the countdown methods poll
	 * after each step.
	 */
	private static void runLoadStep(int step, boolean fullReset)
	{
		System.gc();
		try
		{
			if (step < 3)
			{
				switch (step)
				{
				case 1:
					if (settingsPending) difficulty3 = 10;
					if (fullReset)
					{
						resetGame();
						bufferPos = 0;
						bufferMode = 0;
						jState = 0;
						jStep = 0;
					}
					break;
				case 2:
					// Loads entries 0 through resourceCount+2, that is resourceCount+3 entries in
					// order.
					engine.loadResource(3, 0, 0);
					for (int i = 0; i < dalmatian.resourceCount; ++i)
					{
						engine.loadResource(3, 1 + i, 0);
					}
					engine.loadResource(3, 1 + dalmatian.resourceCount, 0);
					engine.loadResource(3, 2 + dalmatian.resourceCount, 0);
					break;
				default:
					break;
				}
			} else
			{
				if (step < 7)
				{
					loadAssets(step - 3);
				} else
				{
					if (step < 15)
					{
						if (step == 7)
							System.gc();
						setupStage(step - 7, fullReset);
					} else
					{
						if (step == 16)
						{
							System.gc();
							System.gc();
						}
					}
				}
			}
		} catch (Exception exc)
		{
			loadFailed = 1;
		}
	}

	/**
	 * The loading flag is raised before render state is reset and assets are released, then memory
	 * is collected.
	 */
	private static void prepareScreen(boolean fullReset)
	{
		dalmatian.setLoading(true);
		resetRenderState(fullReset);
		releaseAssets();
		System.gc();
	}

	/**
	 * Reads in[0..9], so a shorter array throws before the flags are set; only colorSet takes
	 * effect at once, while the rest wait for applySettings.
	 */
	public static void loadSettings(int[] in)
	{
		for (int i = 0; i < 10; ++i)
		{
			activeFlags[i] = in[i];
		}

		colorSet = activeFlags[9];
		settingsPending = true;
		settingsChanged = true;
	}

	private static void applySettings()
	{
		settingsPending = false;
		birdConfig[0][8] = activeFlags[0];
		birdConfig[1][8] = activeFlags[1];
		difficulty = activeFlags[2];
		timeElapsed = activeFlags[3];
		// Back-dates startTime so that time measured from it matches the saved value: now minus
		// timeElapsed*slotOffset, with the clock cut to int.
		startTime = (int) System.currentTimeMillis() - timeElapsed * slotOffset;

		activeControl = activeFlags[5];
		ballPosition[0] = activeFlags[6];
		ballPosition[1] = activeFlags[7];

		switch (activeFlags[8])
		{
		// Values 0, 1 and 2 start a mode with the matching input flag; 3 and any unknown value
		// change nothing beyond the fields set above.
		case 0:
			startMode(1024);
			break;
		case 1:
			startMode(8192);
			break;
		case 2:
			startMode(256);
			break;
		case 4:
			// ball placed on the centre spot
			ballPosition[0] = 3145728;
			ballPosition[1] = 5242880;
			beginCenterPlay();
			break;
		default:
			break;
		}
	}

	/**
	 * Records the current ball position as the start, gives both sides activeControl and stores
	 * the mode in inputFlags, which drawHud later compares with 8192 and 524288.
	 */
	private static void startMode(int mode)
	{
		ballStart[0] = ballPosition[0];
		ballStart[1] = ballPosition[1];
		birdConfig[0][5] = activeControl;
		birdConfig[1][5] = activeControl;
		layoutParts();
		palmCockatoo.inputFlags = mode;
		layoutTargets();
		restoreUnits(0, 5);
		restoreUnits(1, 5);
		executeCommand(mode, 0);
	}

	/**
	 * Values 0 to 4 go to birdConfig columns 0, 1, 2, 6 and 4, in that order, and values 5 to 9
	 * become the side's colors. An array shorter than ten throws inside the try, so the writes
	 * before the fault stay and initSide is skipped.
	 */
	public static void loadCar(int side, int[] car)
	{
		try
		{
			int slot = 0;

			birdConfig[side][0] = car[slot++];
			birdConfig[side][1] = car[slot++];
			birdConfig[side][2] = car[slot++];
			birdConfig[side][6] = car[slot++];
			birdConfig[side][4] = car[slot++];
			for (int k = 0; k < 5; ++k)
			{
				carColors[side][k] = car[slot++];
			}
			initSide(side, car[1], car[2], car[4]);
		} catch (Exception e)
		{
		}

	}

	public static void setUnitParams(int side, int unitIndex, int[] unitParams)
	{
		// Integer scale in 256ths: difficulty2 1 gives 255, 5 gives 211; difficulty2 0 throws
		// ArithmeticException.
		int uy = (200 + (55 / difficulty2));
		units[side][unitIndex][31] = unitParams[ 0];
		units[side][unitIndex][32] = unitParams[ 1];
		units[side][unitIndex][33] = unitParams[ 2];
		units[side][unitIndex][35] = unitParams[ 3];
		units[side][unitIndex][36] = unitParams[ 4];
		units[side][unitIndex][42] = unitParams[ 5] * uy >> 8;
		units[side][unitIndex][37] = unitParams[ 6];
		units[side][unitIndex][38] = unitParams[ 7];
		units[side][unitIndex][39] = unitParams[ 8];
		units[side][unitIndex][40] = unitParams[ 9];
		units[side][unitIndex][47] = unitParams[10];
		units[side][unitIndex][46] = unitParams[11];

		// With param 5 at 200 and difficulty2 1, slot 42 is 200*255>>8 = 199 and slot 41 is
		// (255-199)>>2 = 14. Slots 45 and 34 start as copies of 35 and 33.
		units[side][unitIndex][41] = (255 - units[side][unitIndex][42]) >> 2;
		units[side][unitIndex][45] = units[side][unitIndex][35];
		units[side][unitIndex][34] = units[side][unitIndex][33];

	}

	private static void drawHud(Graphics g)
	{
		int nn = 0;
		// The primary gauge wins when nonzero; row 9 then gets width nn*66/100, so 50 gives 33
		// pixels, drawn with icon 5.
		if (primaryGauge != 0)
			nn = primaryGauge;
		else if (secondaryGauge != 0) nn = secondaryGauge;
		hudLayout[9][3] = 5;
		hudLayout[9][2] = (nn * speedScale) / 100;
		for (int i = 0; i < hudLayout.length; ++i)
		{
			int x = hudLayout[i][0];
			int y = hudLayout[i][1];
			byte[] ico = hudData;
			int off = hudLayout[i][3] * 4;
			// Modes 2 to 5 skip rows using icons 1 and 2, and the name and clock text drawn over
			// those rows is skipped in the same modes below.
			if ((gameMode == 2 ||
						gameMode == 3 ||
						gameMode == 4 ||
						gameMode == 5) &&
					(hudLayout[i][3] == 1 || hudLayout[i][3] == 2))
			{
				continue;
			}
			// Whole tiles are drawn while they fit, then one cropped tile fills the rest; for row
			// 3 (x 1, width 100) with 30-pixel tiles, tiles go at 1, 31 and 61 and a 10-pixel
			// piece at 91.
			while ((x + ico[off + 0]) <= (hudLayout[i][0] + hudLayout[i][2]))
			{
				g.setClip(0, 0, 176, 208);
				g.drawRegion(hudImage, ico[off + 2], ico[off + 3], ico[off + 0], ico[off + 1], 0, x, y, 0);
				x += ico[off + 0];
			}
			if (x < hudLayout[i][0] + hudLayout[i][2])
			{
				g.setClip(0, 0, 176, 208);
				g.drawRegion(hudImage, ico[off + 2], ico[off + 3], (hudLayout[i][0] + hudLayout[i][2]) - x, ico[off + 1], 0, x, y, 0);
			}
		}
		g.setClip(0, 0, 176, 208);
		if (gameMode != 2 &&
				gameMode != 3 &&
				gameMode != 4 &&
				gameMode != 5)
		{
			int z = 0;
			int side = flipped ? 1 : 0;
			{
				char enrty3[] = new char[5];

				for (z = 0; z < 3; ++z)
					enrty3[z] = playerNames[side][z];

				// Builds the three-letter name plus a two-digit value, padding with a space below
				// 10: 7 gives "CAM 7", 23 gives "CAM23".
				if (birdConfig[side][8] < 10)
					enrty3[3] = ' ';
				else
					enrty3[3] = ("" + (birdConfig[side][8] / 10)).toCharArray()[0];

				enrty3[4] = ("" + (birdConfig[side][8] % 10)).toCharArray()[0];

				g.setClip(0, 0, 176, 208);
				engine.drawText(g, hudLayout[1][0] + 2, hudLayout[1][1], 1, enrty3,
						0, 3, 0, 0xFF, Graphics.LEFT);
				engine.drawText(g, hudLayout[1][0] + hudLayout[1][2] - 2, hudLayout[1][1], 1, enrty3,
						3, 2, 0, 0xFF, Graphics.RIGHT);
			}

			{
				char enrty3[] = new char[5];
				int other = 1 - side;
				for (z = 0; z < 3; ++z)
					enrty3[z] = playerNames[other][z];
				if (birdConfig[other][8] < 10)
					enrty3[3] = ' ';
				else
					enrty3[3] = ("" + (birdConfig[other][8] / 10)).toCharArray()[0];

				enrty3[4] = ("" + (birdConfig[other][8] % 10)).toCharArray()[0];

				g.setClip(0, 0, 176, 208);
				engine.drawText(g, hudLayout[2][0] + 3, hudLayout[2][1], 1, enrty3,
						0, 3, 0, 0xFF, Graphics.TOP | Graphics.LEFT);
				engine.drawText(g, hudLayout[2][0] + hudLayout[2][2] - 2, hudLayout[2][1], 1, enrty3,
						3, 2, 0, 0xFF, Graphics.RIGHT);
			}


			{
				char enrty5[] = null;

				int mins = timeElapsed;
				// Difficulty 3 or 4 adds 90 to the minutes shown. Both parts are padded to two
				// digits, so 5 and 7 give "05:07"; at 100 minutes or more the text has six
				// characters and starts 2 pixels further left.
				if (difficulty == 3 || difficulty == 4)
				{
					mins += 90;
				}

				String s_mins = mins > 9 ? "" + mins : "0" + mins;
				String s_secs = timeSeconds > 9 ? "" + timeSeconds : "0" + timeSeconds;
				enrty5 = ("" + s_mins + ":" + s_secs).toCharArray();

				int length = 5;
				int pos = 5;
				if (mins >= 100)
				{
					pos -= 2;
					length = 6;
				}

				g.setClip(0, 0, 176, 208);
				engine.drawText(g, hudLayout[0][0] + pos, hudLayout[0][1], 1, enrty5,
						0, length, 0, 0xFF, Graphics.LEFT);
			}

		}
		int ballEntry = -1;
		char[] glyph = null;

		// The label comes from the selected unit; failing that, input modes 8192 and 524288 use
		// unit 0 of the side in activeControl; failing that, mode 3 uses the closestFront unit of
		// a side picked by the low bit of random.
		if (selectedUnit != null && gameMode != 3)
		{
			ballEntry = dalmatian.roleTextIds[birdConfig[0][1]][selectedUnit[13]];
			glyph = glyphTable[0][glyphIndex[0][selectedUnit[13]] * 3 + 0];
		}
		else
		{
			if (((inputFlags == 8192) || (inputFlags == 524288)) &&
					(gameMode != 3))
			{
				ballEntry = dalmatian.roleTextIds[birdConfig[0][1]][0];
				glyph = glyphTable[activeControl][glyphIndex[activeControl][0] * 3 + 0];
			}
			else if (gameMode == 3)
			{
				activeControl = random & 1;
				ballEntry = dalmatian.roleTextIds[birdConfig[activeControl][1]][closestFront[activeControl]];
				glyph = glyphTable[activeControl][glyphIndex[activeControl][closestFront[activeControl]] * 3 + 0];
			}
		}
		if (glyph != null)
		{
			g.setClip(0, 0, 176, 208);
			engine.drawText(g, hudLayout[3][0] + 1, hudLayout[3][1] + -1, 1, glyph,
				0, glyph.length, 0, 0xFF, Graphics.LEFT);

			int left = engine.getText(engine.textBuffer, 0, 16, ballEntry);
			engine.drawText(g, hudLayout[3][0] + 1, hudLayout[3][1] + hudData[1] - 2 + 1, 1, engine.textBuffer,
				0, left, 0, 0xFF, Graphics.LEFT | Graphics.BOTTOM);
		}
		if (inputFlags == 0x08000000)
			drawBall(g);

		if (gameMode == 3)
			drawKickSlots(g);

		g.setClip(0, 0, 176, 208);
		g.setStrokeStyle(Graphics.SOLID);

		g.setColor(0xFFFFFF);
		if (colorSet == 3) g.setColor(0x88A888);
		else g.setColor(0xBBDDBB);
		g.drawLine(boxX, boxY, boxX + boxWidth, boxY);
		g.drawLine(boxX, boxY + boxHeight, boxX + boxWidth, boxY + boxHeight);
		g.drawLine(boxX,            boxY,             boxX,             boxY + boxHeight);
		g.drawLine(boxX + boxWidth, boxY,             boxX + boxWidth,  boxY + boxHeight);

		g.drawLine(boxX + (boxWidth / 2), boxY, boxX + (boxWidth / 2), boxY + boxHeight);

		g.setStrokeStyle(Graphics.SOLID);
		// Cycles 0 to 3 on each call, indexing the four-entry blink arrays so highlighted markers
		// change color each frame.
		blinkPhase = (byte)((blinkPhase + 1) % 4);

		int x, y;
		for (int side = 0; side < 2; ++side)
		{
			for (int unit = 0; unit < 11; ++unit)
			{
				int sz = 2;
				// Mode 2 shows only the first unit of side 1, and units whose attribute 51 is 2
				// are hidden unless attribute 25 is 80.
				if (gameMode == 2 && side == 1 && unit > 0) continue;
				if (units[side][unit][51] == 2)
					if (units[side][unit][25] != 80) continue;

				int ux, uy;
				boolean allowRevert = flipped;

				flipped = false;
				// mirror the positions when the pitch is seen from the other end
				if (((difficulty != 2 && difficulty != 4) || flipped) &&
						((difficulty == 2 || difficulty == 4) || !flipped))
				{
					ux = units[side][unit][0];
					uy = units[side][unit][1];
				}
				else
				{
					ux = 6291456 - units[side][unit][0];
					uy = 10485760 - units[side][unit][1];
				}

				// Positions are 16.16 fixed point, with unit y across 0..160 mapped to the box
				// width and unit x across 0..96 to its height; y = 80<<16 maps to 35, mid-box. The
				// mirror branch subtracts from 96<<16 and 160<<16.
				x = uy * boxWidth / 160 >> 16;
				y = ux * boxHeight / 96 >> 16;

				x += boxX;
				y += boxY;

				x--;
				y--;
				flipped = allowRevert;
				// Markers that land above the box top are not drawn.
				if (y >= boxY)
				{
					g.setColor(0x000000);
					g.fillRect(x, y, sz + 2, sz + 2);
				}
				// Only the side with config column 0 equal to 1 gets highlight colors; every other
				// marker takes a track color picked by flipped.
				if (birdConfig[side][0] == 1)
				{
					if (units[side][unit] == selectedUnit ||
							((inputFlags == 8192) ||
								(inputFlags == 524288)) &&
							unit == 0)
						g.setColor(252, 232, 0);
					else
					if (units[side][unit] == focusUnit || units[side][unit] == fingerPos)
					{
						g.setColor(blinkColorsA[blinkPhase]);
					}
					else
					if (units[side][unit] == altEntity)
					{
						g.setColor(blinkColorsB[blinkPhase]);
					}
					else if (!flipped) g.setColor(trackColors[colorIndexA]);
					else g.setColor(trackColors[colorIndexB]);
				}
				else if (!flipped) g.setColor(trackColors[colorIndexB]);
				else g.setColor(trackColors[colorIndexA]);

				if (y >= boxY) g.fillRect(x + 1, y + 1, sz, sz);
			}
		}

		// The ball is a 4x4 white square with a 2x2 black centre, using the same mapping as the
		// units.
		g.setColor(0xFFFFFF);
		{
			int sz = 4;
			int ux, uy;
			boolean allowRevert = flipped;
			flipped = false;
			if (((difficulty != 2 && difficulty != 4) || flipped) &&
					((difficulty == 2 || difficulty == 4) || !flipped))
			{
				ux = ballPosition[0];
				uy = ballPosition[1];
			}
			else
			{
				ux = 6291456 - ballPosition[0];
				uy = 10485760 - ballPosition[1];
			}
			flipped = allowRevert;
			x = uy * boxWidth / 160 >> 16;
			y = ux * boxHeight / 96 >> 16;

			x += boxX;
			y += boxY;

			x--;
			y--;
			g.fillRect(x, y, sz, sz);
			g.setColor(0x000000);
			g.fillRect(x + 1, y + 1, sz - 2, sz - 2);
		}
	}

	/**
	 * Types 1 and 4 draw a dialog and clear the text; types 2 and 3 with parameter 7 copy entry
	 * level into messageText. That text stays and is drawn wrapped on later frames until another
	 * of these types clears it.
	 */
	private static void drawMessage(Graphics g)
	{
		if (messageType == 1)
		{
			engine.params[200] = level;
			engine.prepareText(3);
			engine.formatArgs[200] = level + 1;
			engine.drawDialog(g);
			messageText = null;
		}
		else if (messageType == 2 || (messageType == 3 && messageParam == 7))
		{
			engine.drawDialog(g);
			int len = engine.getText(engine.textBuffer, 0, 28, level);
			messageText = null;
			messageText = new char[len];
			System.arraycopy(engine.textBuffer, 0, messageText, 0, len);
		}
		else if (messageType == 4)
		{
			engine.params[2] = 24;
			engine.params[3] = 0;
			engine.prepareText(2);
			engine.drawDialog(g);
			messageText = null;
		}

		if (messageText != null)
		{
			drawWrappedText(g, messageText, 198, 44, true, 0);
		}
	}

	/**
	 * Draws a 59x12 strip in the bottom-left corner, a grey border around a black inside, with
	 * text entry 0 centred at x 29.
	 */
	private static void drawTimer(Graphics g)
	{
		int clipH = 12;
		g.setClip(0, 208 - clipH, 59, clipH);
		g.setColor(161, 154, 145);
		g.fillRect(0, 208 - clipH, 59, clipH);
		g.setColor(0x000000);
		g.fillRect(1, 208 - clipH + 1, 57, clipH - 2);

		int length = engine.getText(engine.textBuffer, 0, 14, 0);
		g.setClip(0, 0, 176, 208);

		engine.drawText(g, 29, 208 - clipH, 1, engine.textBuffer,
				0, length, 0, 0xFF, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * dataSets[0] gets a count of 2, then two five-byte records {3, 0, three name letters}, with
	 * the local side first.
	 */
	private static void buildResultsData()
	{
		int side = 0;
		if (flipped)
			side = 1;
		engine.dataSets[0][0] = 2;

		int i = 1;
		engine.dataSets[0][i + 0] = 3;
		engine.dataSets[0][i + 1] = 0;
		engine.dataSets[0][i + 2] = (byte)playerNames[side][0];
		engine.dataSets[0][i + 3] = (byte)playerNames[side][1];
		engine.dataSets[0][i + 4] = (byte)playerNames[side][2];

		i += 5;
		engine.dataSets[0][i + 0] = 3;
		engine.dataSets[0][i + 1] = 0;
		engine.dataSets[0][i + 2] = (byte)playerNames[1 - side][0];
		engine.dataSets[0][i + 3] = (byte)playerNames[1 - side][1];
		engine.dataSets[0][i + 4] = (byte)playerNames[1 - side][2];

		int slot = 100;
		// Percentage share of column 9: 30 against 10 gives 75 and 25. A local value of 0 gives 0
		// and 100, so the division never runs when both are zero.
		if (birdConfig[side][9] > 0)
			engine.formatArgs[slot++] = (birdConfig[side][9] * 100)
				/ (birdConfig[side][9] + birdConfig[1 - side][9]);
		else
			engine.formatArgs[slot++] = 0;
		engine.formatArgs[slot++] = 100 - engine.formatArgs[100];

		// Columns 8, 10, 11 and 12 follow as pairs, local side first, from formatArgs slot 102
		// onward.
		engine.formatArgs[slot++] = birdConfig[side][8];
		engine.formatArgs[slot++] = birdConfig[1 - side][8];

		engine.formatArgs[slot++] = birdConfig[side][10];
		engine.formatArgs[slot++] = birdConfig[1 - side][10];

		engine.formatArgs[slot++] = birdConfig[side][11];
		engine.formatArgs[slot++] = birdConfig[1 - side][11];

		engine.formatArgs[slot++] = birdConfig[side][12];
		engine.formatArgs[slot++] = birdConfig[1 - side][12];
	}

}
