/*
 * Runs a 240 by 320 menu front end whose screens, strings and layouts come from a per-language
 * binary held in menuData, and whose teams, players, leagues and shop offers come from td.bin held
 * in teamTable. The constructor loads fonts, the save record and the language title.
 * loadResourceStep then loads the rest step by step and opens the first menu. Each frame,
 * updateMenu passes key bits through handleKey to handleMenuKey, activateItem, handleMenuAction
 * and syncMenuState; these move between menus with openMenu and request repaints through
 * redrawPending for paintMenu, whose custom screens run through drawItemContent. Career state such
 * as squad, money, league progress and cup brackets lives in static fields, and saveGameData and
 * loadSaveData store it as one fixed-layout record.
 */
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Every member except the constructor is static, so the single instance built with the canvas only
 * sets up shared state; callers then drive everything through the static methods.
 */
public final class StreetGame
{
	private static StreetCanvas canvas;
	private static Image menuBackground;
	private static Image menuSprite;
	/**
	 * Match statistics filled elsewhere and read in pairs, even index for one side and odd for the
	 * other, as drawMatchStats does with scores[stat * 2] and scores[stat * 2 + 1]; syncMenuState
	 * reads indices 0, 1, 4, 6 and 10 to build the bonus table.
	 */
	public static int[] scores;
	/**
	 * Language file contents: a directory at byte 0 (a count, then 8-byte id and offset pairs,
	 * little-endian) leads to tables whose strings are stored as a 16-bit little-endian length
	 * followed by Latin-1 bytes. drawText and wrapText fold letter case inside this array in
	 * place, and openMenu and handleMenuKey write menu record bytes back into it.
	 */
	public static byte[] menuData;
	/**
	 * Scratch values of the open menu, cleared by each openMenu. It holds row values for value
	 * rows, wrapped line lengths from index 2 on, training values at 0 to 5 and 15, the
	 * squad-creation dialog state at 100, and the lineup cursor and shown player at 149 and 148.
	 */
	private static int[] menuState;
	/**
	 * Scratch values of the shop, squad and result screens, set up by syncMenuState: [0] cursor,
	 * [1] dialog state, [2] yes/no choice, [3] offers left, [10..14] offered players, [20..24]
	 * prices, [40..42] slot and confirmation state, [43..50] squad, [55] last bought slot,
	 * [100..110] bonus table.
	 */
	private static int[] cursorState;
	/**
	 * Shared 32-byte buffer in which copyTextTo and formatNumber assemble strings before drawing;
	 * any composed text must end within these 32 bytes.
	 */
	public static byte[] textBytes;
	/**
	 * Digits of the number being formatted, most significant first.
	 */
	private static byte[] digitBuffer;
	/**
	 * Font used by drawText. Besides choosing the glyphs, it selects case folding: lower case for
	 * font 2 and upper case for every other font.
	 */
	private static int fontMode;
	/**
	 * 200 by 22 off-screen image holding the language title; drawLanguageBanner draws it once and
	 * drawProgressBar reuses it.
	 */
	public static Image bannerBuffer;
	public static Graphics bannerGraphics;
	/**
	 * Glyph sheets per font, with the second index choosing a palette variant; only font 0 gets
	 * two variants, built by paletteImage.
	 */
	public static Image[][] fontImages;
	/**
	 * Per font, 256 bytes mapping each character code to a glyph number (255 means none), followed
	 * from byte 256 by 6-byte glyph records: width, height, x and y within the sheet, one byte not
	 * read here, and the glyph's rise above the baseline.
	 */
	public static byte[][] fontData;
	/**
	 * Extra pixels added between two glyphs.
	 */
	public static int[] fontSpacing;
	/**
	 * Palette variant per font, chosen by selectPalette.
	 */
	private static int[] fontPaletteIndex;
	/**
	 * Raw palette file per font; only font 0 loads one.
	 */
	private static byte[][] fontPalettes;
	/**
	 * Per font, the largest rise of its letter glyphs above the baseline, used as the line height.
	 */
	public static int[] fontHeight;
	/**
	 * Per font, how far letters reach below the baseline; loadFonts keeps a non-zero value only
	 * for font 2.
	 */
	public static int[] fontDescent;
	/**
	 * Extra vertical gap after a row or entry, indexed by its type byte.
	 */
	public static int[] spaceWidths;
	/**
	 * Id of the menu on screen, an index into table 2 of menuData.
	 */
	private static int currentMenu;
	/**
	 * Horizontal shift of the scroll area in pixels. Each key press moves it by 120, and it is
	 * kept between 0 and maxPageOffset.
	 */
	private static int pageOffset;
	private static int maxPageOffset;
	/**
	 * Byte 4 of the open menu's record, that is, the param it was last opened with. syncMenuState
	 * tests it against 28 to learn that the cup screen was entered from menu 28.
	 */
	private static int selectedValue;
	/**
	 * First row drawn in the focus area; handleKey moves it so the selected row stays inside the
	 * area.
	 */
	private static int firstRow;
	/**
	 * Row under the cursor in the focus area.
	 */
	private static int selectedRow;
	/**
	 * Number of entries of the scroll area skipped at the top.
	 */
	private static int itemScroll;
	/**
	 * Non-zero when content does not fit its area and the scroll arrows must be drawn.
	 */
	private static int showScrollHint;
	/**
	 * Bit 2 is passed as the first flag and bit 1 as the second flag of drawScrollArrows. Value 2
	 * is set on the first row, 1 on the last row, and 3 in between.
	 */
	private static int arrowFlags;
	/**
	 * Menu to open once the current activation ends; handleMenuAction and syncMenuState may change
	 * it before activateItem calls openMenu.
	 */
	private static int nextMenu;
	/**
	 * When true, moving past either end of the rows wraps to the other end; when false, the cursor
	 * stays at the end it reached.
	 */
	private static boolean rowsAscending;
	/**
	 * False when the layout's flag bit 2 asks for no selected-row colour.
	 */
	private static boolean drawSelectionBox;
	/**
	 * Set by actions that start a match; updateMenu consumes it by calling applySaveState.
	 */
	private static boolean saveRequested;
	/**
	 * When set, the next openMenu keeps the target's stored byte 4 instead of writing param into
	 * it; openMenu clears the flag again.
	 */
	private static boolean suppressWrite;
	/**
	 * Number of selectable rows of the open menu, read from byte 1 of its record.
	 */
	private static int rowCount;
	/**
	 * Offset of the 4-byte row records: text id, type, list id and action.
	 */
	private static int rowTableOffset;
	/**
	 * Index of the layout area that holds the selectable rows.
	 */
	private static int focusRow;
	/**
	 * Offset of that area's 18-byte layout record.
	 */
	private static int itemsOffset;
	/**
	 * Y offset of each row relative to the first, plus the total at index rowCount, as built by
	 * layoutMenu; allocated in loading step 5.
	 */
	private static short[] lineOffsets;
	/**
	 * Number of 4-byte entry records of the open menu.
	 */
	private static int entryIds;
	/**
	 * Offset of the first entry record, 18 bytes into the menu record.
	 */
	private static int entryOffsets;
	/**
	 * First wrapped text line shown.
	 */
	private static int lineScroll;
	/**
	 * Number of lines produced by the last wrapText call.
	 */
	private static int lineTotal;
	/**
	 * Count of frames still to be painted; paintMenu draws only while it is positive and
	 * decrements it each time.
	 */
	public static int redrawPending;
	/**
	 * Value 0 hides rows whose action byte is 1, while 1 and 2 show them; 2 also redirects menu 12
	 * to menu 6 with skipIntro set.
	 */
	private static int linkMode;
	public static String wapUri;
	public static boolean skipIntro;

	// Key sequences that toggle the secret options on menu 44; -1 ends a sequence
	private static int[][] menuTable = { { 1, 1, 1, 4, 8, 2, -1 }, { 1, 1, 1, 8, 4, 2, -1 }, { 1, 1, 2, 2, 2, 2, -1 },
			{ 2, 2, 1, 1, 1, 8, -1 }, { 2, 1, 2, 1, 2, 8, -1 } };

	/**
	 * Per key sequence, the index of the next key expected.
	 */
	private static int[] secretProgress = new int[menuTable.length];

	/**
	 * Each flag is toggled when its sequence completes; handleKey and initPlayerStats act on them.
	 */
	public static boolean[] secretFlags = { false, false, false, false, false };

	/**
	 * Chosen language, 0 to 4 as in languageFiles; -1 until a save or the forced-language property
	 * sets one.
	 */
	public static int languageIndex = -1;

	/**
	 * Set when the user picks a language; updateMenu then reloads menuData.
	 */
	public static boolean languageChanged;

	/**
	 * Set when an application property forces the language; menu 1 then loses its last row.
	 */
	private static boolean forcedLanguage;

	private static String[] languageFiles = { "/menu_en.bin", "/menu_fr.bin", "/menu_de.bin", "/menu_it.bin",
			"/menu_es.bin" };

	/**
	 * Exact byte counts passed to GameUtil.loadBytes for each language file, in the same order as
	 * languageFiles.
	 */
	private static int[] languageSizes = { 10896, 11820, 11528, 11660, 11684 };

	/**
	 * Menu images by fixed slot, filled in loading steps 1 to 3.
	 */
	private static Image[] menuImages;

	/**
	 * Frame tables for the images in the same slot, read with a stride of 4 bytes per frame; the
	 * first two bytes of a frame are its width and height.
	 */
	private static byte[][] imageTables;

	/**
	 * Geometry of the layout area being painted. paintMenu writes it before each area so the
	 * custom renderers can lay out inside it, and some renderers overwrite these values.
	 */
	public static int buttonLeft;
	public static int buttonTop;
	public static int buttonWidth;
	public static int buttonHeight;
	public static int buttonRight;
	public static int buttonBottom;
	public static int buttonMidY;
	/**
	 * Text position inside the current area, advanced as entries and rows are drawn.
	 */
	public static int menuTextX;
	public static int menuTextY;
	/**
	 * Top of the content region that the list renderers stretch their area up to.
	 */
	public static int contentTop;
	/**
	 * Kind of match being set up: 0 when menu 9 opens, 1 when menu 17 opens, 2 on league select,
	 * 18 for menu 35 and 34 for menu 37.
	 */
	public static int matchType;
	/**
	 * Language title as a length-prefixed string; because copyEntry fills it, a title may hold at
	 * most 18 bytes.
	 */
	public static byte[] titleBytes;

	/**
	 * 0 until the first squad is confirmed on menu 26, then 1; leaving menu 9 while it is 0 starts
	 * a new career.
	 */
	private static int progress = 0;
	/**
	 * Custom player name: [0] is the letter count from 1 to 8, and the letters start at [2]; the
	 * name is saved as 12 bytes.
	 */
	private static byte[] bannerBytes = new byte[12];
	/**
	 * Eight squad slots of eight values each: [0] is the player id and [1..7] are that player's
	 * record values. Slot 7 is the custom player, whose id is -1 once trained.
	 */
	private static int[][] saveProgress = new int[8][8];
	/**
	 * Per league, index 0 to 6 of the next league opponent.
	 */
	private static int[] playerIds = new int[10];
	/**
	 * Per league, the number of league-match wins, counted up to 7.
	 */
	private static int[] levels = new int[10];
	/**
	 * Per league, the cup stage: 0 not entered, 1 and 2 rounds won, 3 cup won.
	 */
	private static int[] playerProgress = new int[10];
	/**
	 * Venue chosen on menu 21.
	 */
	private static int storedChoice = 0;
	/**
	 * Selected league, 0 to 9.
	 */
	private static int activePlayerId = 0;
	/**
	 * Per league, a 28-byte cup bracket of seven 4-byte matches: home, away, home score, away
	 * score. Quarter-finals sit at 0, 4, 8 and 12, semi-finals at 16 and 20, and the final at 24;
	 * home -2 is the user's team.
	 */
	private static byte[][] activePlayers = new byte[10][28];
	/**
	 * Alias of activePlayers[activePlayerId]; every change of activePlayerId must reassign it, as
	 * the code does.
	 */
	private static byte[] activePlayer = activePlayers[activePlayerId];
	/**
	 * Highest unlocked league index.
	 */
	private static int maxLevel = 2;
	/**
	 * Index of the user's team name in list 0.
	 */
	private static int rank = 0;
	/**
	 * Career money; pendingCost holds spending that is not yet committed.
	 */
	private static int money;
	private static int pendingCost;
	/**
	 * Team indices of the two sides, each 0 to 15.
	 */
	private static int[] teamIds = { 0, 0 };
	/**
	 * Per side, the player ids of the four positions; -1 is the custom player.
	 */
	private static int[][] lineups = { { 0, 0, 0, 0 }, { 0, 0, 0, 0 } };
	/**
	 * Time in milliseconds until which a flash or highlight shows; 0 when none is active.
	 */
	private static long highlightUntil;
	/**
	 * Set when winning a cup unlocks a league; the next visit to menu 27 consumes it.
	 */
	private static int unlockPending = 0;
	/**
	 * Contents of td.bin, indexed through the section offsets below.
	 */
	private static byte[] teamTable;

	// Section offsets inside td.bin
	private static int offsetFlags;
	private static int offsetVenues;
	private static int offsetLevels;
	private static int offsetPlayers;
	private static int offsetStarters;
	private static int offsetShop;
	private static int offsetTeams;
	private static int offsetNames;
	private static int offsetCustomName;

	/**
	 * Icon per row of the training panel, read as positionMap[row + 6].
	 */
	private static int[] positionMap = { 1, 4, 2, 0, 3, 5, 6, 7, 8, 9, 10 };

	/**
	 * Four option values edited on menu 4. [0] and [3] cycle from 0 to 2, [1] runs from 0 to 10
	 * around 5, and [2] runs from 1 to 10; handleMenuKey keeps [2] above the distance of [1] from
	 * 5.
	 */
	public static int[] settingsValues = { 0, 5, 5, 0 };

	// Accented Latin-1 characters: base letter and accent glyph per character
	private static final byte[] charMap = {65, 1, 65, 0, 65, 2, 65, 3, 65, 4, 0, 0, 0, 0, 0, -1, 69, 1, 69, 0, 69, 2, 69, 4, 73, 1, 73, 0, 73, 2, 73, 4, 0, 0, 78, 3, 79, 1, 79, 0, 79, 2, 79, 3, 79, 4, 0, 0, 0, 0, 85, 1, 85, 0, 85, 2, 85, 4, 0, 0, 0, 0, 0, -1, 97, 6, 97, 5, 97, 7, 97, 8, 97, 9, 0, 0, 0, 0, 0, -1, 101, 6, 101, 5, 101, 7, 101, 9, 105, 6, 105, 5, 105, 7, 105, 9, 0, 0, 110, 8, 111, 6, 111, 5, 111, 7, 111, 8, 111, 9, 0, 0, 0, 0, 117, 6, 117, 5, 117, 7, 117, 9, 0, 0, 0, 0, 0, 0};

	/**
	 * A renderer clears this to stop paintMenu drawing the value arrows of the row it replaced;
	 * paintMenu sets it again after that row.
	 */
	public static boolean drawPending = true;

	/**
	 * Name offset and length returned by loadPairFromTable.
	 */
	private static int[] outPair = { 0, 0 };

	/**
	 * Result of assignSlot: winner, home score, away score.
	 */
	public static byte[] sortKeys = { 0, 0, 0 };

	/**
	 * Record of the player last passed to loadEntryValues; each call overwrites it.
	 */
	private static int[] entryValues = new int[32];

	/**
	 * Indices of flags, venue and texts for the coming match, filled by updateRecordEntries.
	 */
	public static int[] labelIndices = new int[90];

	private static byte[] copyEntry(int offset, byte[] target) {
		// Copies a whole length-prefixed entry, length bytes included, into target, so target must
		// hold the length plus 2 bytes.
		int len = StreetCanvas.readShortLE(menuData, offset);
	
		System.arraycopy(menuData, offset, target, 0, len + 2);
		
		return target;
	}
	
/**
 * Draws the language banner centred on the screen with a progress bar below it.
 *
 * @param g  Graphics context of the active canvas
 * @param p  Current progress step, drawn up to 10
 */
	public static void drawProgressBar(Graphics g, int p)
	{
		g.setClip(0, 0, 240, 320);

		int iconY = (320 - bannerBuffer.getHeight()) / 2;

		GameUtil.drawImageAt(g, bannerBuffer, 120, iconY, 1 | 16);

		g.setGrayScale(255);

        int barY = iconY + bannerBuffer.getHeight();
        g.drawRect(58, barY, 123, 5);

        if (p > 0)
        {
            if (p > 10)
                p = 10;
            // Fill width grows in tenths of 120 pixels: p = 5 gives 60 pixels, and any p above 10
            // is drawn as full.
            g.fillRect(60, barY + 2, (120 * p) / 10, 2);
        }

	}

	/**
	 * Determines whether a WAP MoreGames link can be activated.
	 * 
	 * @return Always false
	 */
	private static boolean canUseWap() {
		return false;
	}

	public StreetGame(StreetCanvas gameCanvas)
	{
		// Order matters here. Fonts come first because the banner text needs them, and
		// loadSaveData runs before the language lookup because it can set languageIndex, which the
		// forced-language property may then override.
		canvas = gameCanvas;

		// Loads only the small font and the large font; the two game fonts stay null.
		loadFonts(0, 2, -1, -1);

		menuImages = new Image[20];
		imageTables = new byte[20][];
		bannerBuffer = Image.createImage(200, 22);
		bannerGraphics = bannerBuffer.getGraphics();
		titleBytes = new byte[20];

		menuState = new int[150];
		cursorState = new int[150];
		textBytes = new byte[32];
		digitBuffer = new byte[16];

		scores = new int[12];

		linkMode = 0;

		// linkMode stays 0 unless the property names a known mode. A WAP mode also needs canUseWap
		// and a non-blank URI, and a static mode is taken only when no WAP mode was.
		String mg = StreetCanvas.midlet.getAppProperty("MoreGames_Impl");

		wapUri = StreetCanvas.midlet.getAppProperty("MoreGames_WAP_URI");
		if (mg != null) {
			String mgLower = mg.toLowerCase();
			mgLower = mgLower.trim();
			if ((mgLower.equals("wap") || mgLower.equals("wapstatic")) && canUseWap()
					&& wapUri != null && wapUri.trim().length() > 0) {
				linkMode = 2;
			}

			if ((mgLower.equals("wapstatic") || mgLower.equals("static"))
					&& linkMode == 0) {
				linkMode = 1;
			}
		}

		System.gc();

		// Its return value is not used here.
		loadSaveData();

		try {
			String fon = StreetCanvas.midlet.getAppProperty("UNITYFORCELANGUAGE");
			if (fon != null) {
				forcedLanguage = true;
				// Each comparison accepts only the lower or upper case code. Any other value
				// leaves languageIndex as the save left it while still marking the language as
				// forced.
				if (fon.equals("en") || fon.equals("EN")) {
					languageIndex = 0;
				}

				if (fon.equals("fr") || fon.equals("FR")) {
					languageIndex = 1;
				}

				if (fon.equals("de") || fon.equals("DE")) {
					languageIndex = 2;
				}

				if (fon.equals("it") || fon.equals("IT")) {
					languageIndex = 3;
				}

				if (fon.equals("es") || fon.equals("ES")) {
					languageIndex = 4;
				}
			}

			// Without a chosen language, the first file is read so the banner still has a title.
			if (languageIndex < 0) {
				menuData = GameUtil.loadBytes(languageFiles[0], languageSizes[0]);
			} else {
				menuData = GameUtil.loadBytes(languageFiles[languageIndex], languageSizes[languageIndex]);
			}

			languageChanged = false;
			int li;
			if ((li = languageIndex) < 0) {
				li = 0;
			}

			// Entry li of list 17 is the title shown in the banner.
			copyEntry(itemOffset(17, li), titleBytes);

			drawLanguageBanner();
		} catch (Exception arg2) {
			;
		}

	}

	private static void drawLanguageBanner() {
		// Clears the banner to black and draws titleBytes centred at the top with font 2; drawText
		// folds titleBytes to lower case in place.
		bannerGraphics.setClip(0, 0, 200, 22);
		bannerGraphics.setColor(0);
		bannerGraphics.fillRect(0, 0, 200, 22);
		setFontMode(2);
		drawText(bannerGraphics, titleBytes, 2, StreetCanvas.readShortLE(titleBytes, 0), 100, 0, 17);
	}

	public static int loadResourceStep(int step, int data) {
    
		// Performs one step of menu loading so the caller can show progress between steps,
		// returning 1 on success and 0 if the step threw. Steps 4, 7 and any other number do
		// nothing, and step 2 must run before anything reads the teamTable offsets.
		int result = 1;

		try {
			switch (step) {
			case 0:
				System.gc();
				 try {
					 int li;
						if ((li = languageIndex) < 0) {
							li = 0;
						}

						menuData = GameUtil.loadBytes(languageFiles[li], languageSizes[li]);
				} catch (Exception var19) {
					result = 0;
				}
			
				break;
			case 1:

				menuBackground = GameUtil.loadImage("/mbg.png");
				menuSprite = GameUtil.loadImage("/mys.png");
				menuImages[2] = GameUtil.loadImage("/highlight.png");
				imageTables[2] = GameUtil.loadBytes("/highlight.bin", 8);
	 
			break;
			case 2:

				menuImages[8] = GameUtil.loadImage("/arrows.png");
				imageTables[8] = GameUtil.loadBytes("/arrows.bin", 8);
				menuImages[9] = GameUtil.loadImage("/icons.png");
				imageTables[9] = GameUtil.loadBytes("/icons.bin", 44);
				menuImages[10] = GameUtil.loadImage("/window.png");
				imageTables[10] = GameUtil.loadBytes("/window.bin", 32);
				menuImages[11] = GameUtil.loadImage("/user.png");
				imageTables[11] = GameUtil.loadBytes("/user.bin", 8);
	
				menuImages[13] = GameUtil.loadImage("/padlock.png");
	
				menuImages[17] = GameUtil.loadImage("/x1000.png");
				// The header of td.bin holds 16-bit section offsets from byte 4 on; every later
				// lookup into teamTable uses these.
				teamTable = GameUtil.loadBytes("/td.bin", 5681);
				offsetFlags = StreetCanvas.readShortLE(teamTable, 4);
				offsetVenues = StreetCanvas.readShortLE(teamTable, 6);
				offsetLevels = StreetCanvas.readShortLE(teamTable, 8);
				offsetPlayers = StreetCanvas.readShortLE(teamTable, 10);
				offsetStarters = StreetCanvas.readShortLE(teamTable, 12);
				offsetShop = StreetCanvas.readShortLE(teamTable, 14);
				offsetTeams = StreetCanvas.readShortLE(teamTable, 16);
				offsetNames = StreetCanvas.readShortLE(teamTable, 18);

				offsetCustomName = StreetCanvas.readShortLE(teamTable, 20);

				menuImages[12] = GameUtil.loadImage("/vs.png");

			break;
			case 3:

				menuImages[5] = GameUtil.loadImage("/flags.png");
				imageTables[5] = GameUtil.loadBytes("/flags.bin", 80);
				menuImages[6] = GameUtil.loadImage("/text_bar.png");
				imageTables[6] = GameUtil.loadBytes("/text_bar.bin", 20);

				menuImages[15] = GameUtil.loadImage("/icon_bits.png");
				imageTables[15] = GameUtil.loadBytes("/icon_bits.bin", 8);

				menuImages[16] = GameUtil.loadImage("/stat_bar.png");
			break;
			case 5:
				// Room for 150 row offsets; layoutMenu writes rowCount + 1 of them.
				lineOffsets = new short[150];
				break;
			case 6:
				saveGameData();
			break;
			case 8:
				if (languageIndex < 0) {
					// With no language yet, the language menu 2 opens instead of the requested
					// one.
					openMenu(2, 0);
				} else {
					openMenu(data, 0);
				}
			break;
			default:
			break;
			}
		} catch (Exception var20) {
			result = 0;
		}

		return result;
	}

	public static void releaseResources() {
		// Release menu resources
		menuData = null;
		menuBackground = null;
		menuSprite = null;
		lineOffsets = null;
		for (int i = 0; i < menuImages.length; i++) {
			menuImages[i] = null;
			imageTables[i] = null;
		}

		if (fontImages != null) {
			for (int i = 0; i < 3; i++) {
				fontImages[i] = null;
				fontData[i] = null;
			}
		}

		teamTable = null;

		System.gc();
	}

	public static void updateMenu(int keys) {
		// Handle key events
		handleKey(keys);

		if (languageChanged) {
			// Dropping the old strings first lets their memory be reused for the new file.
			menuData = null;
			try {
				menuData = GameUtil.loadBytes(languageFiles[languageIndex], languageSizes[languageIndex]);
				copyEntry(itemOffset(17, languageIndex), titleBytes);
				languageChanged = false;
				drawLanguageBanner();
				// The new language takes effect by returning to menu 0 with the new strings.
				openMenu(0, 0);
			} catch (Exception var3) {
				;
			}
		}

		if (saveRequested) {
			// Player stats are initialised unless StreetCanvas.matchType is 7.
			applySaveState(StreetCanvas.matchType != 7);
		}

	}

	private static Image paletteImage(byte[] imageData, byte[] paletteData, int imageLen, int id) {
		// Builds one palette variant of a PNG held as bytes. The palette file header gives, at
		// bytes 0-1, where in the PNG the palette lives and, at bytes 4-5, its size; variant id is
		// copied from byte 8 + size * id over that spot before decoding. With size 32, variant 1
		// comes from bytes 40 to 71. imageData is modified in place.
		int paletteOffset = paletteData[4] & 255 | (paletteData[5] & 255) << 8;
		int dataOffset = paletteData[0] & 255 | (paletteData[1] & 255) << 8;
		System.arraycopy(paletteData, 8 + paletteOffset * id, imageData, dataOffset, paletteOffset);
		return Image.createImage(imageData, 0, imageLen);
	}

	private static void drawTruncated(Graphics g, byte[] value, int offset, int len, int x, int y, int anchor, int maxWidth) {
		// Draws text cut to fit maxWidth, with three dots at the end. It works on a copy so that
		// neither the dots nor drawText's case folding touch value.
		byte[] dst = new byte[len];
		System.arraycopy(value, offset, dst, 0, len);
		
		if(len > 3 && measureText(fontMode, dst, 0, len) >= maxWidth)
		{
			dst[len - 1] = '.';
			dst[len - 2] = '.';
			dst[len - 3] = '.';
			
			// Each pass drops one character before the dots, continuing while the text is too wide
			// or a space sits right before them. So 'ABCD EFG' first becomes 'ABCD ...', and
			// because a space precedes the dots it becomes 'ABCD...'.
			while((len > 3) && (dst[len - 4] == ' ' || measureText(fontMode, dst, 0, len) >= maxWidth))
			{
				len--;
				dst[len - 3] = '.';
			}
		}

		drawText(g, dst, 0, len, x, y, anchor);
	}

	private static int textWidth(int font, byte[] data, int offset, int len) {
		// Sums glyph widths plus fontSpacing between characters, not after the last one. Accented
		// Latin-1 codes are measured by their base letter from charMap, and characters without a
		// glyph use record 0. For two glyphs 5 and 6 wide with spacing 1, the result is 12.
		int width = 0;

		for (int hi = 0; hi < len; ++hi) {
			int chr = data[hi + offset] & 255;

			int h;
			if (chr >= 192 && chr <= 255 && charMap[h = (chr - 192) << 1] > 0) {
				chr = charMap[h];
			}

			if ((h = fontData[font][chr] & 255) == 255) {
				h = 0;
			}

			width += fontData[font][256 + h * 6];
			if (hi + 1 < len) {
				width += fontSpacing[font];
			}
		}

		return width;
	}
	
	public static void drawTextFont(int font, Graphics g, byte[] data, int offset, int len, int x, int y, int anchor) {
		// Draws each glyph by clipping to its cell and drawing the whole sheet shifted so that
		// cell lands at x; accents are drawn the same way above their base letter. The caller's
		// clip is saved first and restored after every glyph and at the end.
		int clipX;
		int clipY;
		int clipWidth;
		int clipHeight;
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipWidth = g.getClipWidth();
		clipHeight = g.getClipHeight();
		// Anchor 20, TOP|LEFT, needs no adjustment. Otherwise the MIDP anchor bits are applied by
		// hand: RIGHT (8) and HCENTER (1) shift x by the full or half text width, and BOTTOM (32)
		// and VCENTER (2) shift y by the full or half font height.
		if (anchor != 20) {
			int totalWidth = textWidth(font, data, offset, len);
			if ((anchor & 8) != 0) {
				x -= totalWidth;
			} else if ((anchor & 1) != 0) {
				x -= totalWidth >> 1;
			}

			if ((anchor & 32) != 0) {
				y -= fontHeight[font];
			}

			if ((anchor & 2) != 0) {
				y -= fontHeight[font] >> 1;
			}
		}

		// Glyphs are placed relative to this baseline by their rise value.
		int baseY = y + fontHeight[font];
		int dataLen = fontData[font].length;

		for (int i = 0; i < len; ++i) {
			int chr = data[offset + i] & 255;
			if (chr >= 192 && chr <= 255 && charMap[chr - 192 << 1] > 0) {
				// Accent glyphs are the last ten glyph records of the font
				int accent = (dataLen - 256) / 6 - 10 + charMap[(chr - 192 << 1) + 1];
				int index = accent * 6 + 256;
				int accentY = baseY - fontData[font][index + 5];
				g.setClip(clipX, clipY, clipWidth, clipHeight);
				// From here on, the base letter is drawn in place of the accented code.
				chr = charMap[chr - 192 << 1];
				// Centres the accent over the base letter: with a base glyph 6 wide and an accent
				// 4 wide, diff is 1.
				int diff = fontData[font][(fontData[font][chr] & 255) * 6 + 256] - fontData[font][index + 0] >> 1;
				g.clipRect(x + diff, accentY, fontData[font][index + 0], fontData[font][index + 1]);
				g.drawImage(fontImages[font][fontPaletteIndex[font]], x + diff
						- (fontData[font][index + 2] & 255), accentY
						- (fontData[font][index + 3] & 255), Graphics.TOP|Graphics.LEFT);
			}

			int glyph;
			int index;
			if ((glyph = fontData[font][chr] & 255) != 255) {
				index = glyph * 6 + 256;
				int glyphY = baseY - (fontData[font][index + 5] & 255);
				g.setClip(clipX, clipY, clipWidth, clipHeight);
				g.clipRect(x, glyphY, fontData[font][index + 0] & 255,
						fontData[font][index + 1] & 255);
				g.drawImage(fontImages[font][fontPaletteIndex[font]], x
						- (fontData[font][index + 2] & 255), glyphY
						- (fontData[font][index + 3] & 255), Graphics.TOP|Graphics.LEFT);
			} else {
				// A character with no glyph still advances by the width of record 0.
				index = 256;
			}

			x += (fontData[font][index + 0] & 255) + fontSpacing[font];
		}

		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	private static void selectPalette(int font, int color) {
		// Chooses the palette variant whose colour list contains color exactly. Colours 526344 and
		// 16777215 map directly to variants 1 and 0. Other colours are searched row by row, each
		// row being 3-byte RGB triples followed by 4 more bytes, and an unmatched colour falls
		// back to variant 0. Fonts without a palette file keep their index.
		if (fontImages[font] != null && fontPalettes[font] != null) {
			if (color == 526344) {
				fontPaletteIndex[font] = 1;
				return;
			}
			if (color == 16777215) {
				fontPaletteIndex[font] = 0;
				return;
			}
			// Row size comes from header bytes 4-5, and the colour count is (row size - 4) / 3, so
			// a 16-byte row holds 4 colours.
			int rowSize = fontPalettes[font][4] & 255 | (fontPalettes[font][5] & 255) << 8;
			int palCount = (fontPalettes[font].length - 8) / rowSize;
			int colorCount = (rowSize - 4) / 3;
			int targetR = (color & 16711680) >> 16;
			int targetG = (color & 65280) >> 8;
			int targetB = color & 255;
			int dataOffset = 8;
			for (int a = 0; a < palCount; a++) {
				for (int b = 0; b < colorCount; b++) {
					int r = fontPalettes[font][dataOffset++] & 255;
					int gr = fontPalettes[font][dataOffset++] & 255;
					int bl = fontPalettes[font][dataOffset++] & 255;
					if (r == targetR && gr == targetG && bl == targetB) {
						fontPaletteIndex[font] = a;
						return;
					}
				}
				dataOffset += 4;
			}
			fontPaletteIndex[font] = 0;
		}
	}

	public static void releaseFonts() {
		// After this, loadFonts must run again before any text is drawn.
		for (int i = 0; i < 3; ++i) {
			if (fontImages != null) {
				fontImages[i] = null;
			}

			if (fontData != null) {
				fontData[i] = null;
			}

			if (fontPalettes != null) {
				fontPalettes[i] = null;
			}
		}

		fontImages = (Image[][]) null;
		fontData = (byte[][]) null;
		fontDescent = null;
		fontHeight = null;
		fontSpacing = null;
		spaceWidths = null;
		fontPalettes = (byte[][]) null;
		fontPaletteIndex = null;
	}

	/**
	 * Loads the fonts whose argument is not negative and derives each font's
	 * height and descent from its letter glyphs.
	 */
	public static void loadFonts(int smallFont, int largeFont, int gameFont, int scoreFont) 
	{
		// Five font slots: 0 is the small font, 1 an alias of 0, 2 the large font, and 3 and 4 the
		// two game fonts.
		fontImages = new Image[5][2];
		fontData = new byte[5][];
		fontSpacing = new int[5];

		fontPalettes = new byte[5][];
		fontPaletteIndex = new int[5];
		for (int i = 0; i < 5; i++) {
			fontPaletteIndex[i] = 0;
		}
		
		try {
			if (smallFont >= 0) {
				byte[] fontImagePng = GameUtil.loadBytes("/smallfont.png", 1779);
				fontPalettes[0] = GameUtil.loadBytes("/smallfont_pal.bin", 40);

				// Number of palette rows in the file; at most two variants are built.
				int numPalettes = (fontPalettes[0].length - 8) / (fontPalettes[0][4] & 255 | (fontPalettes[0][5] & 255) << 8);
				for(int index=0; (index < numPalettes) && (index < 2); ++index) {
					fontImages[0][index] = paletteImage(fontImagePng, fontPalettes[0], 1779, index);
				}

				fontData[0] = GameUtil.loadBytes("/smallfont.bin", 892);
			}

			if (largeFont >= 0) {
				fontImages[2][0] = GameUtil.loadImage("/largefont.png");
				fontData[2] = GameUtil.loadBytes("/largefont.bin", 550);
			}

			if (gameFont >= 0) {
				fontImages[3][0] = GameUtil.loadImage("/game_font.png");
				fontData[3] = GameUtil.loadBytes("/game_font.bin", 724);
			}

			if (scoreFont >= 0) {
				fontImages[4][0] = GameUtil.loadImage("/game_score_font.png");
				fontData[4] = GameUtil.loadBytes("/game_score_font.bin", 316);
			}
		} catch (Exception arg6) {
			// A failed load leaves that font null; both the height loop and the fontMode choice
			// skip null fonts.
			;
		}

		// Font 1 shares font 0's first variant and its glyph data.
		fontImages[1][0] = fontImages[0][0];
		fontData[1] = fontData[0];
		spaceWidths = new int[10];

		int val;
		for (val = 0; val < 10; ++val) {
			spaceWidths[val] = 1;
		}

		// Row types 0 and 1 get 4 extra pixels, types 3, 4 and 9 get 16, and all others 1.
		spaceWidths[0] = 4;
		spaceWidths[4] = 16;
		spaceWidths[9] = 16;
		spaceWidths[3] = 16;
		spaceWidths[1] = 4;

		fontHeight = new int[5];
		fontDescent = new int[5];

		int letter;
		// For each loaded font, scans the glyphs of A to Z and a to z. The largest rise becomes
		// fontHeight, and for font 2 only, the deepest reach below the baseline becomes
		// fontDescent.
		for (letter = 0; letter < 5; ++letter) {
			int glyphCode = 65;
			fontHeight[letter] = 0;
			fontDescent[letter] = 0;
			int minTop = 0;
			int maxBottom = 0;
			if (fontImages[letter][0] != null) {
				while (glyphCode <= 122) {
					byte glyph;
					// A map byte of 255 reads as -1 when signed, so this test skips missing
					// glyphs.
					if ((glyph = fontData[letter][glyphCode]) >= 0) {
						int _y = glyph * 6 + 256;
						byte bottom;
						int top;
						// top is rise minus height; a negative value means the glyph reaches that
						// far below the baseline.
						if ((top = (bottom = fontData[letter][_y + 5]) - fontData[letter][_y + 1]) < 0 && top < minTop) {
							minTop = top;
						}

						if (bottom > maxBottom) {
							maxBottom = bottom;
						}
					}

					// After Z (90), the scan jumps to a (97).
					if (++glyphCode == 91) {
						glyphCode = 97;
					}
				}

				if (letter != 2) {
					minTop = 0;
				}

				if (letter == 2) {
					maxBottom += 0;
				}

				fontHeight[letter] = maxBottom;
				fontDescent[letter] = -minTop;
			}
		}

		// Glyph spacing per font. Counting down means fontMode ends on the lowest-numbered loaded
		// font.
		int[] arg10 = { 1, 1, 0, 1, 1 };

		val = 4;

		while (val >= 0) {
			fontSpacing[val] = arg10[val];
			if (fontImages[val][0] != null) {
				fontMode = val;
			}

			--val;
		}

	}

	public static void setFontMode(int id) {
		fontMode = id;
	}

	public static void drawText(Graphics g, byte[] data, int offset, int len, int x, int y, int anchor) {
		// Folds case in data itself before drawing, so the caller's buffer, often menuData, stays
		// changed. Font 2 turns A-Z and Latin-1 capitals 192-220 into lower case, and every other
		// font does the opposite; for instance 'a' (97) becomes 'A' (65) under font 0.
		int low;
		for (low = offset; low < offset + len; ++low) {
			int var8 = data[low] & 255;
			if (fontMode == 2) {
				if (var8 >= 65 && var8 <= 90) {
					data[low] = (byte) (data[low] + 32);
				}

				if (var8 >= 192 && var8 <= 220) {
					data[low] = (byte) (data[low] + 32);
				}
			} else {
				if (var8 >= 97 && var8 <= 122) {
					data[low] = (byte) (data[low] - 32);
				}

				if (var8 >= 224 && var8 <= 252) {
					data[low] = (byte) (data[low] - 32);
				}
			}
		}

		drawTextFont(fontMode, g, data, offset, len, x, y, anchor);
	}

	public static int measureText(int font, byte[] data, int offset, int len) {
		return textWidth(font, data, offset, len);
	}

	// Splits a menu string into lines; line lengths go to menuState[2..], bit 16 marks a newline
	private static void wrapText(int font, int offset, int wrapWidth) {
		// Keeps two pixels of margin.
		wrapWidth -= 2;
		int len = menuData[offset + 0] & 255 | (menuData[offset + 1] & 255) << 8;
		offset += 2;
		int low = 0;
		int last = -1;
		int lineIndex = 2;
		boolean isEnd = false;

		// Characters are case folded in menuData exactly as drawText would fold them, so widths
		// are measured on the glyphs that will be drawn.
		for (int l = 0; l < len; ++l) {
			char ch = (char) (menuData[offset + l] & 255);
			if (fontMode == 2) {
				if (ch >= 65 && ch <= 90) {
					menuData[offset + l] = (byte) (menuData[offset + l] + 32);
				}

				if (ch >= 192 && ch <= 220) {
					menuData[offset + l] = (byte) (menuData[offset + l] + 32);
				}
			} else {
				if (ch >= 97 && ch <= 122) {
					menuData[offset + l] = (byte) (menuData[offset + l] - 32);
				}

				if (ch >= 224 && ch <= 252) {
					menuData[offset + l] = (byte) (menuData[offset + l] - 32);
				}
			}

			// At each space, newline or last character, the text since the line start is measured.
			// A break that still fits is remembered in last; an overflow ends the line.
			if (l == len - 1 || ch == 32 || ch == 10) {
				int width = textWidth(font, menuData, offset + low, l - low);
				if (l == len - 1) {
					if (width >= wrapWidth) {
						isEnd = true;
					}
				} else if (width < wrapWidth) {
					last = l;
				} else {
					isEnd = true;
				}
			}

			if (ch == 10) {
				isEnd = true;
			}

			if (isEnd) {
				// No earlier break fits, so the word is cut: l backs off one character at a time
				// until the piece fits.
				if (last == -1) {
					while (textWidth(font, menuData, offset + low, l - low + 1) >= wrapWidth) {
						--l;
						if (ch == 10) {
							ch = 0;
						}
					}

					last = l;
				}

				// Line lengths include the trailing space or newline, so adding them walks the
				// string, and resuming at l = last continues after the break. For example, 'AB CD'
				// with room for only 'AB C' wrapped gives lengths 3 and 2.
				menuState[lineIndex] = last - low + 1;
				if (ch == 10) {
					menuState[lineIndex] |= 65536;
				}

				low = last + 1;
				l = last;
				++lineIndex;
				last = -1;
				isEnd = false;
			}
		}

		if (len - low > 0) {
			menuState[lineIndex] = len - low;
			++lineIndex;
		}

		lineTotal = lineIndex - 2;
	}

	private static int readInt(int addr) {
		// Little-endian 32-bit read from menuData; the save record uses the big-endian readInt32
		// instead.
		return menuData[addr++] & 255 | (menuData[addr++] & 255) << 8
				| (menuData[addr++] & 255) << 16 | (menuData[addr++] & 255) << 24;
	}

	private static int findTableIndex(int id) {
		// Looks up a table in the directory: a count at byte 0, then 8-byte pairs of id and offset
		// from byte 4. Returns the table's offset, or -1 when the id is absent.
		int count = readInt(0);
		int p = 4;
		int m = 0;

		while (m < count) {
			if (readInt(p) == id) {
				return readInt(p + 4);
			}

			++m;
			p += 8;
		}

		return -1;
	}

	private static int tableEntryOffset(int id, int table) {
		// Each table starts with its entry count followed by 4-byte entry offsets, and an id at or
		// above the count gives -1. Table 0 holds strings, 1 lists, 2 menu records and 4 area
		// layouts.
		int off = findTableIndex(table);
		if (id < readInt(off + 0)) {
			return readInt(off + (id << 2) + 4);
		}
		return -1;
	}

	private static int itemOffset(int list, int index) {
		// Lists are entries of table 1, each again a count plus string offsets, so this returns
		// the string at position index of the list.
		int off = tableEntryOffset(list, 1);
		if (index < readInt(off + 0)) {
			return readInt(off + (index << 2) + 4);
		}
		return -1;
	}

	private static int tableCount(int list) {
		return readInt(tableEntryOffset(list, 1) + 0);
	}

	// Returns the last wrapped-text entry of a menu as entry << 16 | area offset, or -1
	private static int findSelectable(int menuOff) {
		int found = -1;
		int num = 0;

		// Entries are stored area by area: menu bytes 6 to 9 give each area's entry count, and
		// type 1 marks wrapped text. The area offset points at its 18-byte layout record.
		for (int i = 0; i < 4; ++i) {
			int n = menuData[menuOff + 6 + i] & 255;
			int span = 0;
			while (span < n) {
				if ((menuData[entryOffsets + (num << 2) + 1] & 255) == 1) {
					found = num << 16 | tableEntryOffset(menuData[menuOff + 2] & 255, 4) + 8 + i * 18;
				}

				++span;
				++num;
			}
		}

		return found;
	}

	public static void openMenu(int menuId, int param) {
		// Switches to menuId, where param is the menu being left. The previous cursor row is
		// stored in byte 5 of param's record and param in byte 4 of the new one; then all per-menu
		// state is reset and rebuilt from the new record. That record holds the entry and row
		// counts, layout id, focus area, per-area entry counts at 6 to 9, soft-key records at 10
		// and 14, and entries from byte 18.
		if(menuId == 12 && linkMode == 2)
		{
			skipIntro = true;
			menuId = 6;
		}
		
		if(menuId == 0 && !FIFAStreet2.enabled)
		{
			// Start the menu music once
			SoundPlayer.playMidi(0, false);
			FIFAStreet2.enabled = true;
		}

		int offset = tableEntryOffset(param, 2);
		menuData[offset + 5] = (byte) selectedRow;
		offset = tableEntryOffset(menuId, 2);
		if (!suppressWrite) {
			menuData[offset + 4] = (byte) param;
		}

		selectedValue = menuData[offset + 4];
		currentMenu = menuId;
		selectedRow = 0;
		lineScroll = 0;
		firstRow = 0;
		itemScroll = 0;
		pageOffset = 0;
		maxPageOffset = 0;
		showScrollHint = 0;
		lineTotal = 0;
		int itemOff = tableEntryOffset(menuId, 2);
		entryIds = menuData[itemOff + 0] & 255;
		entryOffsets = itemOff + 18;
		rowCount = menuData[itemOff + 1] & 255;
		rowTableOffset = itemOff + 18 + entryIds * 4;
		focusRow = menuData[itemOff + 3] & 255;
		// Layout records start 8 bytes into the layout entry; the byte at -4 holds flags, -3 the
		// scroll step and -2 the scroll area index.
		int layoutOff = tableEntryOffset(menuData[itemOff + 2] & 255, 4) + 8;
		rowsAscending = true;
		drawSelectionBox = true;
		if ((menuData[layoutOff - 4] & 1) != 0) {
			rowsAscending = false;
		}

		if ((menuData[layoutOff - 4] & 2) != 0) {
			drawSelectionBox = false;
		}

		itemsOffset = layoutOff + focusRow * 18;
		redrawPending = 1;

		// Clearing all 150 values resets the row values, wrapped lines and dialog states of the
		// previous menu.
		for (int i = 0; i < 150; ++i) {
			menuState[i] = 0;
		}

		// The open event runs before layout so that it can preset row values, rowCount and
		// selectedRow.
		syncMenuState(menuId, 2);
		layoutMenu();
		suppressWrite = false;
	}

	private static void layoutMenu() {
		// Wraps the menu's text entry, if any, and decides whether it needs scrolling, then
		// records every row's y offset in lineOffsets. Value rows of type 4 take an extra line for
		// their value. With font height 10 and three type-0 rows (gap 4), the offsets are 0, 14
		// and 28, and the total is 42.
		showScrollHint = 0;
		arrowFlags = 0;
		int item;
		if ((item = findSelectable(tableEntryOffset(currentMenu, 2))) >= 0) {
			int entry = item >> 16;
			int area = item & '\uffff';
			wrapText(menuData[area + 13],
					tableEntryOffset(menuData[entryOffsets + (entry << 2) + 0] & 255, 0), menuData[area + 16] & 255);
			int totalHeight;
			if ((totalHeight = menuData[area + 17] & 255) == 255) {
				totalHeight = 300;
			}

			// Lines per page use a step of font height plus 4, so a 100-pixel area with 10-pixel
			// text shows 7 lines.
			int pageHeight = totalHeight / (fontHeight[menuData[area + 13]] + 4);
			if (lineTotal > pageHeight) {
				showScrollHint = 1;
			}
		}

		int lineY = 0;
		byte font1 = menuData[itemsOffset + 13];
		int n = 0;

		for (int i = 0; i < rowCount; ++i) {
			lineOffsets[n] = (short) lineY;
			++n;
			int item1;
			if ((item1 = menuData[rowTableOffset + (i << 2) + 1] & 255) == 4) {
				lineY += fontHeight[font1] + fontDescent[font1] + 1;
				lineY += 3;
			}

			lineY += fontHeight[font1] + spaceWidths[item1];
		}

		// Rows taller than the area plus one pixel call for the scroll hint.
		if (lineY > (menuData[itemsOffset + 17] & 255) + 1) {
			showScrollHint = 1;
		}

		lineOffsets[rowCount] = (short) lineY;
	}

	private static void drawMenuString(Graphics g, int id, int x, int y, int anchor) {
		drawMenuText(g, tableEntryOffset(id, 0), x, y, anchor);
	}

	private static void drawMenuText(Graphics g, int offset, int x, int y, int anchor) {
		// Draws a length-prefixed string of menuData at offset; the drawn bytes are case folded in
		// place.
		drawText(g, menuData, offset + 2, menuData[offset + 0] & 255
				| (menuData[offset + 1] & 255) << 8, x, y, anchor);
	}

	private static int textWidthAt(int font, int offset) {
		return measureText(font, menuData, offset + 2, menuData[offset + 0] & 255
				| (menuData[offset + 1] & 255) << 8);
	}

	private static void drawSlash(Graphics g, int x, int y, int width, int slant) {
		// Draws a small triangle column by column. Each column moves slant pixels sideways and one
		// down while losing 2 pixels of height, so width 7 gives columns 7, 5, 3 and 1 pixels
		// tall.
		while (width > 0) {
			g.fillRect(x, y, 1, width);
			x += slant;
			++y;
			width -= 2;
		}

	}

	private static void drawChevron(Graphics g, int x, int y, int w, int h) {
		// Draws a two-stroke mark in the lower right of a w by h cell; both strokes share the edge
		// at 7/9 w. Each stroke is drawn first in black one pixel lower as a shadow, then in
		// colour.
		int x0 = x + w * 6 / 9;
		int y0 = y + h * 6 / 9;
		int x1 = x + w * 7 / 9;
		int y1 = y + h;
		int x2 = x1;
		int y2 = y + h * 7 / 9;
		g.setColor(0);
		drawDdaLine(g, x0, y0 + 1, x1, y1 + 1, x2, y2 + 1);
		g.setColor(10347377);
		drawDdaLine(g, x0, y0, x1, y1, x2, y2);
		x0 = x + w;
		y0 = y + h / 3;
		g.setColor(0);
		drawDdaLine(g, x0, y0 + 1, x1, y1 + 1, x2, y2 + 1);
		g.setColor(10347377);
		drawDdaLine(g, x0, y0, x1, y1, x2, y2);
	}

	// Fills a triangle by drawing lines from (x1, y1) to every point from (x2, y2) to (x3, y3)
	private static void drawDdaLine(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
		int dx = x3 - x2;
		int dy = y3 - y2;
		int steps = dx;
		if (dx < 0) {
			steps = -steps;
		}

		int ady = dy;
		if (dy < 0) {
			ady = -ady;
		}

		if (ady > steps) {
			steps = ady;
		}

		if (steps < 1) {
			steps = 1;
		}

		// Steps along the second edge in 16.16 fixed point, and the loop draws steps + 1 lines.
		// From (0,0) to (4,2) this gives 4 steps of 1 and 0.5 pixels and five lines.
		int fx = dx << 16;
		int fy = dy << 16;
		int x0 = x2 << 16;
		int y0 = y2 << 16;
		int sx = fx / steps;
		int sy = fy / steps;

		while (steps-- >= 0) {
			g.drawLine(x1, y1, x0 >> 16, y0 >> 16);
			x0 += sx;
			y0 += sy;
		}

	}

	private static void drawScrollArrows(Graphics g, boolean up, boolean down) {
		// With both flags, the whole sprite is drawn at the bottom centre. A single flag clips it
		// to either the strip from y 313 or the strip from y 307 to 313.
		g.setClip(0, 0, 240, 320);
		if (up && !down) {
			g.setClip(0, 313, 240, 7);
		}
		if (down && !up) {
			g.setClip(0, 307, 240, 7);
		}
		if (up || down) {
			g.drawImage(menuSprite, 120, 307, 17);
		}
		g.setClip(0, 0, 240, 320);
	}

	private static long currentTime() {
		return System.currentTimeMillis();
	}

	public static void paintMenu(Graphics g) {
		// Paints the whole screen while redrawPending is positive: the background, then each
		// layout area with its fill and entries (plus the rows for the focus area), then the
		// scroll arrows and the two soft-key labels. Custom renderers run through drawItemContent
		// and can replace the default text.
		if (redrawPending > 0) {
			--redrawPending;
			g.setClip(0, 0, 240, 320);
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			g.drawImage(menuBackground, 0, 0, Graphics.TOP|Graphics.LEFT);
			int menuOff = tableEntryOffset(currentMenu, 2);
			resetScroll(g);
			int areaOff;
			// Area records are 18 bytes: fill colour and flags, text colour, selected text colour,
			// anchor, font, left, top, width and height; a height of 255 means 300.
			int areaCount = readInt(areaOff = tableEntryOffset(menuData[menuOff + 2] & 255, 4));
			areaOff += 8;
			byte scrollArea = menuData[areaOff - 2];
			int entryOff = entryOffsets;
			int area = 0;
			while (area < areaCount) {
				int anchor = menuData[areaOff + 12] & 255;
				int font = menuData[areaOff + 13] & 255;
				int left = menuData[areaOff + 14] & 255;
				int top = menuData[areaOff + 15] & 255;
				int width = menuData[areaOff + 16] & 255;
				int height;
				if ((height = menuData[areaOff + 17] & 255) == 255) {
					height = 300;
				}

				buttonLeft = left;
				buttonTop = top;
				buttonWidth = width;
				buttonHeight = height;
				buttonRight = left + width;
				buttonBottom = top + height;
				buttonMidY = top + height / 2;
				g.setClip(left, top, width, height);
				int colorVal;
				// With the top two bits clear, the area is filled; bit 30 alone draws an outline
				// in the low 24 bits of the colour.
				if (((colorVal = readInt(areaOff + 0)) & -1073741824) == 0) {
					g.setColor(colorVal);
					g.fillRect(left, top, width, height);
				}

				if ((colorVal & 1073741824) == 1073741824) {
					g.setColor(colorVal & 16777215);
					g.drawRect(left, top, width, height);
				}

				selectPalette(font, readInt(areaOff + 4));
				setFontMode(font);
				menuTextX = left;
				// Anchor 17 is TOP|HCENTER and 24 is TOP|RIGHT; anything else starts one pixel in
				// from the left.
				if (anchor == 17) {
					menuTextX += width >> 1;
				} else if (anchor == 24) {
					menuTextX += width;
				} else {
					++menuTextX;
				}

				menuTextY = top + 1;
				int entryCount = menuData[menuOff + 6 + area] & 255;
				if (area == scrollArea) {
					menuTextX -= pageOffset;
				}

				int entry = 0;
				while (entry < entryCount) {
					if (menuTextY > top + height) {
						showScrollHint = 1;
					}

					// Entries above itemScroll in the scroll area are skipped, but entryOff still
					// advances past them.
					if (area != scrollArea || entry >= itemScroll) {
						int type = menuData[entryOff + 1] & 255;
						int textOff = tableEntryOffset(menuData[entryOff + 0] & 255, 0);
						int handled = drawItemContent(g, currentMenu, menuData[entryOff + 3] & 255, textOff, menuTextX, menuTextY, false);
						if (type == 1) {
							g.setClip(buttonLeft, buttonTop - 6, buttonWidth, buttonHeight + 6);
							if (handled == 0) {
								// Skips the lines scrolled off by adding up their stored lengths.
								for (int line = 0; line < lineScroll; line++) {
									textOff += menuState[2 + line] & '\uffff';
								}

								int visible = height / (fontHeight[font] + 4);
								for (int line = lineScroll; line < lineTotal && visible != 0; line++, visible--) {
									arrowFlags = 3;
									if (lineScroll == 0) {
										arrowFlags = 2;
									}

									if (line == lineTotal - 1) {
										arrowFlags = 1;
									}

									int lineLen;
									// Bit 16 marks a line ended by a newline; the newline itself
									// is not drawn.
									if (((lineLen = menuState[line + 2]) & 65536) != 0) {
										lineLen = (lineLen & '\uffff') - 1;
									}

									String text = null;
									int versionAt;
									try {
										// A $VERSION$ placeholder is replaced by the
										// MIDlet-Version property, and anything after the
										// placeholder on that line is not drawn.
										versionAt = (text = new String(menuData, textOff + 2, lineLen, "ISO-8859-1"))
												.indexOf("$VERSION$");
									} catch (UnsupportedEncodingException ex) {
										versionAt = -1;
									}

									if (versionAt >= 0) {
										String versioned = new StringBuffer().append(text.substring(0, versionAt))
												.append(StreetCanvas.midlet.getAppProperty("MIDlet-Version")).toString();
										byte[] versionedBytes;
										try {
											versionedBytes = versioned.getBytes("ISO-8859-1");
										} catch (UnsupportedEncodingException ex) {
											versionedBytes = versioned.getBytes();
										}
										drawText(g, versionedBytes, 0, versionedBytes.length, menuTextX, menuTextY, anchor);
									} else {
										drawText(g, menuData, textOff + 2, lineLen, menuTextX, menuTextY, anchor);
									}

									textOff += menuState[line + 2] & '\uffff';
									menuTextY += fontHeight[font] + 4;
								}
							}
						} else if (type != 2) {
							if (handled == 0) {
								selectPalette(font, readInt(areaOff + 4));
								drawMenuText(g, textOff, menuTextX, menuTextY, anchor);
							}

							menuTextY += fontHeight[font] + spaceWidths[type];
						}

						g.setClip(left, top, width, height);
					}

					++entry;
					entryOff += 4;
				}

				if (area == focusRow) {
					if ((readInt(areaOff + 0) & 16777216) == 16777216) {
						// Centre the rows vertically
						int total = 0;

						// The total adds each row's line and any value line plus the gaps between
						// rows. Two plain rows of height 10 with gap 4 total 24, so in a 64-pixel
						// area the rows start 20 pixels lower.
						for (int row = 0; row < rowCount; ++row) {
							total += fontHeight[font] + fontDescent[font];
							int rowType;
							if ((rowType = menuData[rowTableOffset + row * 4 + 1] & 255) == 4) {
								total += fontHeight[font] + fontDescent[font] + 1;
								total += 2;
							}

							if (row < rowCount - 1) {
								total += spaceWidths[rowType];
							}
						}

						if (total < height) {
							menuTextY += (height - total) / 2;
						}
					}

					arrowFlags = 3;
					if (selectedRow == 0) {
						arrowFlags = 2;
					}

					if (selectedRow == rowCount - 1) {
						arrowFlags = 1;
					}

					int rowOff = rowTableOffset + (firstRow << 2);
					int row = firstRow;
					while (row < rowCount) {
						int type = menuData[rowOff + 1] & 255;
						int textId = menuData[rowOff + 0] & 255;
						int listId = menuData[rowOff + 2] & 255;
						// Rows with action 1 are skipped while linkMode is 0.
						if ((menuData[rowOff + 3] & 255) != 1 || linkMode != 0) {
							if (firstRow == 0 && row == rowCount && type != 1) {
								showScrollHint = 0;
								arrowFlags = 0;
							}

							int colorSlot;
							// Selected rows use the text colour at bytes 8-11 of the area record,
							// and other rows the colour at bytes 4-7.
							if (row == selectedRow && drawSelectionBox) {
								colorSlot = 8;
							} else {
								colorSlot = 4;
							}

							// A type 9 row shows its current value in place of a label.
							if (type == 9) {
								textId = itemOffset(listId, menuState[row]);
							}

							int handled = drawItemContent(g, currentMenu, menuData[rowOff + 3] & 255, textId, menuTextX, menuTextY, row == selectedRow);
							int rowType = menuData[rowOff + 1] & 255;
							g.setClip(0, 0, 240, 320);
							if (handled == 0 && rowType != 9 && rowType != 10) {
								selectPalette(font, readInt(areaOff + colorSlot));
								drawMenuString(g, textId, menuTextX + 1, menuTextY + 1, anchor);
							}

							// Type 4 rows put the value on its own line below the label, while
							// type 9 rows show it on the row itself. The value is drawn centred
							// between two slash arrows.
							if (rowType == 4 || rowType == 9) {
								if (rowType == 4) {
									menuTextY += fontHeight[font] + fontDescent[font] + 1;
									menuTextY += 3;
									colorSlot = 4;
								}

								selectPalette(font, readInt(areaOff + colorSlot));
								int valueOff = itemOffset(listId, menuState[row]);
								int valueWidth = textWidthAt(font, valueOff);
								int valueX;
								if (anchor == 17) {
									valueX = menuTextX;
								} else {
									valueX = menuTextX + valueWidth / 2;
								}

								valueX += 4;
								if (handled == 0) {
									drawMenuText(g, valueOff, valueX, menuTextY, 17);
									int arrowX = menuTextX + 4;
									// A renderer that cleared drawPending suppresses the arrows
									// for this row only.
									if (drawPending) {
										g.setClip(0, 0, 240, 320);
										g.setColor(16777215);
										if (row == selectedRow && drawSelectionBox && rowType == 9) {
											g.setColor(0);
										}

										drawSlash(g, arrowX - 4 - 1, menuTextY + fontHeight[font] / 2 - 4, 7, -1);
										drawSlash(g, arrowX + 4 + valueWidth, menuTextY + fontHeight[font] / 2 - 4, 7, 1);
									}

									drawPending = true;
								}
							}

							g.setClip(left, top, width, height);
							menuTextY += fontHeight[font] + spaceWidths[rowType];
							if (menuTextY > top + height) {
								break;
							}
						}

						++row;
						rowOff += 4;
					}
				}

				++area;
				areaOff += 18;
			}

			g.setClip(0, 0, 240, 320);
			if (showScrollHint != 0) {
				drawScrollArrows(g, (arrowFlags & 2) != 0, (arrowFlags & 1) != 0);
			}

			selectPalette(0, 16777215);
			setFontMode(0);

			for (int i = 0; i < 2; ++i) {
				byte label;
				// Soft-key labels come from bytes 10 and 14 of the menu record, and a negative id
				// means none. They are drawn at the bottom corners with BOTTOM|LEFT (36) and
				// BOTTOM|RIGHT (40).
				if ((label = menuData[menuOff + 10 + (i << 2)]) >= 0) {
					if (i == 0) {
						drawMenuString(g, label, 1, 319, 36);
					} else {
						drawMenuString(g, label, 239, 319, 40);
					}
				}
			}
		}
	}

	private static void activateItem(int id, int selected) {
		// Runs the soft-key or row record at selected: byte 1 is the type, byte 2 the target menu
		// and byte 3 the action, and a negative type does nothing. Type 8 uses the selected row's
		// record instead, type 3 leaves the menu, and any other type runs the action in place and
		// redraws.
		byte d;
		if ((d = menuData[selected + 1]) >= 0) {
			if (d == 8) {
				selected = rowTableOffset + (selectedRow << 2);
				d = menuData[selected + 1];
			}

			int action = menuData[selected + 3] & 255;
			if (d == 3) {
				nextMenu = menuData[selected + 2];
				// The action and the leave event may rewrite nextMenu, so openMenu reads it only
				// after both have run.
				handleMenuAction(id, action, 0);
				syncMenuState(id, 3);
				openMenu(nextMenu, id);
				return;
			}

			handleMenuAction(id, action, 0);
			// The click sample plays when there is no MIDI, or when sample 0 is valid and nothing
			// else is playing.
			if (!SoundPlayer.hasMidi() || SoundPlayer.isSampleValid(0) && !SoundPlayer.isCurrentPlaying()) {
				SoundPlayer.playSample(0, false);
			}

			redrawPending = 1;
		}
	}

	private static void handleKey(int vk)
	{
		// Handles one frame of key bits in order: secret sequences on menu 44, the per-frame sync,
		// menu-specific handling, soft keys and horizontal paging. Then comes either scrolling for
		// menus without rows, or value changes and cursor moves for menus with rows.
		if (currentMenu == 44 && vk > 0) {
			for (int i = 0; i < menuTable.length; i++) {
				// Each sequence advances on its own, and a key that does not match resets that
				// sequence to its start, even if the key would begin it anew.
				if (vk == menuTable[i][secretProgress[i]]) {
					secretProgress[i]++;
					if (menuTable[i][secretProgress[i]] < 0) {
						secretProgress[i] = 0;
						secretFlags[i] = !secretFlags[i];
						highlightUntil = currentTime() + 5000L;
						redrawPending = 1;
						// After any completed sequence, game state 9 is set while flag 0 or 1 is
						// on. Flag 2 grants 20000 money once and is cleared, and flag 3 rewrites
						// values 41, 38, 54 and 55 of side 1's players 1 to 3.
						if (secretFlags[0] || secretFlags[1]) {
							StreetCanvas.setGameState(9);
						}
						if (secretFlags[2]) {
							secretFlags[2] = false;
							money = 20000;
						}
						if (secretFlags[3]) {
							for (int p = 1; p < 4; p++) {
								StreetCanvas.carStates[1][p][41] = 2;
								StreetCanvas.carStates[1][p][38] = 16384;
								StreetCanvas.carStates[1][p][54] = 82;
								StreetCanvas.carStates[1][p][55] = 399;
							}
						}
					}
				} else {
					secretProgress[i] = 0;
				}
			}
		}

		// Event 5 expires highlights before the keys are handled.
		syncMenuState(currentMenu, 5);
		int itemOff = tableEntryOffset(currentMenu, 2);

		if(handleMenuKey(currentMenu, vk))
			return;
    
		// Right soft key, fire
		if((vk & 0x40) != 0 || StreetCanvas.lastKey == -6 || (vk & 0x10) != 0)
		{
			// lastKey is reset so that a soft key held over several frames activates only once.
			StreetCanvas.lastKey = -1;
			activateItem(currentMenu, itemOff + 10);
		}

		// Left soft key
		if((vk & 0x20) != 0)
			activateItem(currentMenu, itemOff + 14);

		// Read again because the activation may have opened another menu.
		itemOff = tableEntryOffset(currentMenu, 2);

		if(maxPageOffset > 0)
		{
			if((vk & 1) != 0)
			{
				pageOffset -= 120;
				if (pageOffset < 0)
					pageOffset = 0;

				redrawPending = 1;
			}

			if((vk & 2) != 0)
			{
				pageOffset += 120;
				if (pageOffset > maxPageOffset)
					pageOffset = maxPageOffset;

				redrawPending = 1;
			}
		}
	
		// Menus without rows either scroll their entries or page through wrapped text.
		if (rowCount == 0) {
			int sel;
			if ((sel = findSelectable(itemOff)) < 0) {
				int maxScroll = 0;
				int areaOff;
				int areaCount = readInt(areaOff = tableEntryOffset(menuData[itemOff + 2] & 255, 4));
				areaOff += 8;
				byte step = menuData[areaOff - 3];
				byte scrollArea = menuData[areaOff - 2];
				int area = 0;
				while (area < areaCount) {
					int font = menuData[areaOff + 13] & 255;
					int height;
					if ((height = menuData[areaOff + 17] & 255) == 255) {
						height = 300;
					}

					int entries = menuData[itemOff + 6 + area] & 255;
					// The scroll limit is the number of entries that do not fit: 12 entries in an
					// area showing 7 lines give 5.
					if (area == scrollArea && (maxScroll = entries - height / (fontHeight[font] + 4)) < 0) {
						maxScroll = 0;
					}

					++area;
					areaOff += 18;
				}

				if ((vk & 4) != 0) {
					itemScroll -= step;
					redrawPending = 1;
				}

				if ((vk & 8) != 0) {
					itemScroll += step;
					redrawPending = 1;
				}

				if (itemScroll <= 0) {
					itemScroll = 0;
				}

				if (itemScroll >= maxScroll) {
					itemScroll = maxScroll;
					return;
				}

				return;
			}

			int area = sel & '\uffff';
			int height;
			if ((height = menuData[area + 17] & 255) == 255) {
				height = 300;
			}

			// Wrapped text moves by whole pages, and moving forward stops once the last page is
			// reached.
			int page = height / (fontHeight[menuData[area + 13]] + 4);
			if ((vk & 4) != 0 && lineScroll > 0) {
				lineScroll -= page;
				redrawPending = 1;
			}

			if ((vk & 8) == 0 || lineScroll >= lineTotal - page) {
				return;
			}

			lineScroll += page;
		} else {
			int rowOff = rowTableOffset + (selectedRow << 2);
			// Value rows cycle through their list with wrap-around: with 3 values, decreasing 0
			// gives 2 and increasing 2 gives 0. The action then runs with event 1 or 4, which
			// skips the activation-only branches of handleMenuAction.
			if ((menuData[rowOff + 1] & 255) == 4 || (menuData[rowOff + 1] & 255) == 9) {
				int count = tableCount(menuData[rowOff + 2] & 255);
				int action = menuData[rowOff + 3] & 255;
				if ((vk & 1) != 0) {
					--menuState[selectedRow];
					if (menuState[selectedRow] < 0) {
						menuState[selectedRow] = count - 1;
					}

					handleMenuAction(currentMenu, action, 1);
					redrawPending = 1;
				}

				if ((vk & 2) != 0) {
					++menuState[selectedRow];
					if (menuState[selectedRow] >= count) {
						menuState[selectedRow] = 0;
					}

					handleMenuAction(currentMenu, action, 4);
					redrawPending = 1;
				}
			}

			int wrapUp;
			int wrapDown;
			if (rowsAscending) {
				wrapUp = rowCount - 1;
				wrapDown = 0;
			} else {
				wrapUp = 0;
				wrapDown = rowCount - 1;
			}

			// Without bit 4 or 8 the cursor stays put, and the method returns before the final
			// redraw request.
			if ((vk & 0xc) == 0) {
				return;
			}

			if ((vk & 4) != 0) {
				--selectedRow;
				if (selectedRow < 0) {
					selectedRow = wrapUp;
				}
			} else {
				++selectedRow;
				if (selectedRow > rowCount - 1) {
					selectedRow = wrapDown;
				}
			}

			// Skip the MoreGames row when no link is configured
			if (currentMenu == 0 && selectedRow == 4 && linkMode == 0) {
				// Repeating the same move steps over row 4; the recursive call also handles the
				// scrolling.
				handleKey((vk & 4) != 0 ? 4 : 8);
				return;
			}

			if (selectedRow < firstRow) {
				firstRow = selectedRow;
			}

			// Scrolls down until the selected row's bottom, measured from the first shown row,
			// fits within the area height plus one.
			while (lineOffsets[selectedRow]
					- lineOffsets[firstRow]
					+ (fontHeight[menuData[itemsOffset + 13]] & 255) + 1 > (menuData[itemsOffset + 17] & 255) + 1) {
				++firstRow;
			}
		}

		redrawPending = 1;
	}

	public static int formatNumber(int val, int pos, int digits, boolean trailingSpace, boolean padZeros) {
		int i;
		// Writes val as decimal ASCII into textBytes from pos and returns the end index; a 0 byte
		// is stored there but not counted. With digits 0, the method counts the digits itself.
		// Leading zeros appear only when padZeros is set, but the last digit always appears. So 7
		// with 2 digits gives '7', or '07' when padded, and -42 gives '-42'.
		if (digits == 0) {
			for (i = val; i != 0; i /= 10) {
				++digits;
			}

			if (val == 0) {
				digits = 1;
			}
		}

		if (val < 0) {
			textBytes[pos++] = 45;
			val = -val;
		}

		i = 0;

		while (i < digits) {
			digitBuffer[digits - 1 - i] = (byte) (val % 10);
			val /= 10;
			++i;
		}

		i = 0;

		while (i < digits) {
			if (padZeros || digitBuffer[i] > 0 || i == digits - 1) {
				textBytes[pos++] = (byte) (48 + digitBuffer[i]);
				padZeros = true;
			}

			++i;
		}

		if (trailingSpace) {
			textBytes[pos++] = 32;
		}

		textBytes[pos] = 0;
		return pos;
	}

	private static int copyTextTo(int dest, int id) {
		// Appends string id of table 0 to textBytes at dest and returns the index after it.
		int off = tableEntryOffset(id, 0);
		int len = StreetCanvas.readShortLE(menuData, off);
		System.arraycopy(menuData, off + 2, textBytes, dest, len);
		return dest + len;
	}

	private static int readInt32(byte[] buf, int off) {
		// Big-endian, matching how the save record is written.
		return (buf[off++] & 255) << 24 | (buf[off++] & 255) << 16
				| (buf[off++] & 255) << 8 | buf[off++] & 255;
	}

	private static void writeInt32(byte[] buf, int off, int data) {
		buf[off++] = (byte) (data >> 24 & 255);
		buf[off++] = (byte) (data >> 16 & 255);
		buf[off++] = (byte) (data >> 8 & 255);
		buf[off++] = (byte) (data & 255);
	}

	private static void applySaveState(boolean acceptAndInit) {
		// Prepares the switch from menus to a match. It stops sound, sets the pending screen and
		// game state, and optionally resets the players. It then copies lists 14 and 15 into
		// StreetCanvas as 33-byte rows of a length byte and up to 32 text bytes, and fills
		// labelIndices.
		SoundPlayer.stopCurrent();
		StreetCanvas.setPendingScreen(6);
		StreetCanvas.setGameState(5);
		saveRequested = false;
		StreetCanvas.finishedFlag = false;
		if (acceptAndInit) {
			StreetCanvas.restartMatch = true;
			initPlayerStats();
		}

		int i = tableCount(14);
		StreetCanvas.dataBytesA = new byte[i][33];

		int val;
		while (--i >= 0) {
			val = itemOffset(14, i);
			int off = StreetCanvas.readShortLE(menuData, val);
			StreetCanvas.dataBytesA[i][0] = (byte) off;
			System.arraycopy(menuData, val + 2, StreetCanvas.dataBytesA[i], 1, off);
		}

		i = tableCount(15);
		StreetCanvas.bannerImages = new byte[i][33];

		while (--i >= 0) {
			val = itemOffset(15, i);
			int var6 = StreetCanvas.readShortLE(menuData, val);
			StreetCanvas.bannerImages[i][0] = (byte) var6;
			System.arraycopy(menuData, val + 2, StreetCanvas.bannerImages[i], 1, var6);
		}

		updateRecordEntries();
	}

	// Fills the match stats and names of both teams' four players
	private static void initPlayerStats() {
		for (int team = 0; team <= 1; team++) {
			for (int p = 0; p < 4; p++) {
				loadEntryValues(lineups[team][p]);
				int[] stats = StreetCanvas.carStates[team][p];
				for (int k = 0; k < 75; k++) {
					stats[k] = 0;
				}
				// Speed starts at 220 plus 130% of record value 3 and shifts by 30 for each step
				// that option 0 lies away from 2, in opposite directions for the two sides. With
				// value 50 the base is 285, so option 0 gives 345 for side 0 and 225 for side 1.
				int setting = settingsValues[0];
				int base = 220 + entryValues[3] * 130 / 100;
				int speed;
				if (team == 0) {
					speed = base - (setting - 2) * 30;
				} else {
					speed = base + (setting - 2) * 30;
				}
				if (secretFlags[3] && team == 1 && p != 0) {
					speed = 2;
				}
				stats[41] = speed;
				// Index 38 holds 32768 divided by the speed, and 54 and 55 hold the same pair for
				// speed + 80; speed 256 gives 128.
				stats[38] = 32768 / speed;
				stats[54] = speed + 80;
				stats[55] = 32768 / (speed + 80);
				// Index 43 is 500 plus five times record value 4, and index 42 is three quarters
				// of it.
				stats[43] = 500 + entryValues[4] * 500 / 100;
				stats[44] = entryValues[5];
				stats[46] = entryValues[6];
				stats[45] = entryValues[7];
				stats[42] = stats[43] * 3 >> 2;
				// The player's name goes into StreetCanvas.menuImages as a length byte followed by
				// the name bytes.
				System.arraycopy(teamTable, entryValues[9], StreetCanvas.menuImages[team * 4 + p], 1, entryValues[8]);
				StreetCanvas.menuImages[team * 4 + p][0] = (byte) (entryValues[8] & 255);
				StreetCanvas.screenState = 100;
				if (secretFlags[4]) {
					StreetCanvas.screenState = 0;
				}
			}
		}
	}

	private static int loadSaveData() {
		// Reads the single save record of the rmsData store into the static career state. The
		// store is opened without creating it, so a first run ends in RecordStoreNotFoundException
		// and keeps the defaults. A record whose first int is not 20 deletes the store, sets game
		// state 8 and aborts. Returns 1 when the store could be opened, else 0.
		RecordStore rs = null;
		int result = 0;

		try {
			rs = RecordStore.openRecordStore("rmsData", false);
			byte[] data = new byte[1024];
			RecordEnumeration re = rs.enumerateRecords((RecordFilter) null,
					(RecordComparator) null, false);
			int index;
			try {
				index = re.nextRecordId();
			} finally {
				re.destroy();
			}
			rs.getRecord(index, data, 0);
			int off = 0;
			int val;
			// Record layout, with all ints big-endian: 0 version, 4 language, 8 progress, 12 name
			// (12 bytes), 24 squad (64 ints), 280 wins, 320 opponents, 360 brackets (280 bytes),
			// 640 cup stages, 680 max level, 684 money, 688 rank, 692 league, 696 four options,
			// 712 sound flag. This uses 716 of the 1024 bytes.
			if ((val = readInt32(data, 0)) != 20) {
				try {
					rs.closeRecordStore();
					RecordStore.deleteRecordStore("rmsData");
				} catch (Exception var19) {
					;
				}

				StreetCanvas.setGameState(8);
				throw new RecordStoreNotFoundException();
			}

			off += 4;
			languageIndex = readInt32(data, 4);
			// An out-of-range language falls back to 0.
			if (languageIndex < 0 || languageIndex >= 5) {
				languageIndex = 0;
			}

			off += 4;
			progress = readInt32(data, 8);
			off += 4;

			for (int i = 0; i < 12; ++i) {
				bannerBytes[i] = data[off++];
			}

			for (int var9 = 0; var9 < 8; ++var9) {
				for (int var10 = 0; var10 < 8; ++var10) {
					saveProgress[var9][var10] = readInt32(data, off);
					off += 4;
				}
			}

			for (int var11 = 0; var11 < 10; ++var11) {
				levels[var11] = readInt32(data, off);
				off += 4;
			}

			for (int var12 = 0; var12 < 10; ++var12) {
				playerIds[var12] = readInt32(data, off);
				off += 4;
			}

			for (int var13 = 0; var13 < 10; ++var13) {
				for (int var14 = 0; var14 < 28; ++var14) {
					activePlayers[var13][var14] = data[off++];
				}
			}

			for (int var15 = 0; var15 < 10; ++var15) {
				playerProgress[var15] = readInt32(data, off);
				off += 4;
			}

			maxLevel = readInt32(data, off);
			off += 4;
			money = readInt32(data, off);
			off += 4;
			rank = readInt32(data, off);
			off += 4;
			activePlayerId = readInt32(data, off);
			activePlayer = activePlayers[activePlayerId];
			off += 4;

			for (int var16 = 0; var16 < 4; ++var16) {
				settingsValues[var16] = readInt32(data, off);
				off += 4;
			}

			SoundPlayer.setSoundEnabled(readInt32(data, off) == 1);
		} catch (RecordStoreNotFoundException var20) {
			;
		} catch (Exception var21) {
			;
		}

		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (Exception var18) {
				;
			}

			return 1;
		} else {
			return 0;
		}
	}

	public static void saveGameData() {
		// Replaces the save: the old store is deleted, then a new one gets one 1024-byte record
		// laid out exactly as loadSaveData reads it, so the two field orders must change together.
		// All failures are ignored.
		RecordStore rs = null;
		System.gc();

		byte[] data = new byte[1024];

		try {
			RecordStore.deleteRecordStore("rmsData");
		} catch (Exception var7) {
			;
		}

		int off = 0;
		writeInt32(data, 0, 20);
		off += 4;
		writeInt32(data, 4, languageIndex);
		off += 4;
		writeInt32(data, 8, progress);
		off += 4;

		int val;
		for (val = 0; val < 12; ++val) {
			data[off++] = bannerBytes[val];
		}

		for (val = 0; val < 8; ++val) {
			for (int var6 = 0; var6 < 8; ++var6) {
				writeInt32(data, off, saveProgress[val][var6]);
				off += 4;
			}
		}

		for (val = 0; val < 10; ++val) {
			writeInt32(data, off, levels[val]);
			off += 4;
		}

		for (val = 0; val < 10; ++val) {
			writeInt32(data, off, playerIds[val]);
			off += 4;
		}

		for (val = 0; val < 10; ++val) {
			for (int var8 = 0; var8 < 28; ++var8) {
				data[off++] = activePlayers[val][var8];
			}
		}

		for(val=0; val<10; ++val)
		{
			writeInt32(data, off, playerProgress[val]);
			off += 4;
		}
		writeInt32(data, off, maxLevel);
		off += 4;
		writeInt32(data, off, money);
		off += 4;
		writeInt32(data, off, rank);
		off += 4;
		writeInt32(data, off, activePlayerId);
		off += 4;

		for (val = 0; val < 4; ++val) {
			writeInt32(data, off, settingsValues[val]);
			off += 4;
		}

		val = 0;
		if (SoundPlayer.getSoundEnabled()) {
			val = 1;
		}

		writeInt32(data, off, val);

		try {
			rs = RecordStore.openRecordStore("rmsData", true);
			rs.addRecord(data, 0, 1024);
		} catch (Exception var9) {
			;
		}

		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (Exception var6) {
				;
			}
		}

	}

	// event 5: per-frame update, 2: menu opened, 3: menu left
	private static void syncMenuState(int menuId, int event) {
		if (event == 5) {
			// An expired highlight is cleared, and one more frame is drawn without it.
			if (highlightUntil > 0L && currentTime() > highlightUntil) {
				highlightUntil = 0L;
				redrawPending = 1;
			}
			// Menu 23 repaints every frame for its blinking caret.
			if (menuId == 23) {
				redrawPending = 1;
			}
		}
		if (event == 2) {
			StreetCanvas.gcCounter = 4;
			// With a forced language, the last row of menu 1 is hidden.
			if (menuId == 1 && forcedLanguage) {
				rowCount--;
			}
			// The language menus start on the current language's row.
			if ((menuId == 2 || menuId == 3) && languageIndex != -1) {
				selectedRow = languageIndex;
			}
			if (menuId == 9) {
				matchType = 0;
				teamIds[0] = 0;
				teamIds[1] = 1;
			}
			if (menuId == 17) {
				menuState[0] = teamIds[0];
				menuState[1] = teamIds[1];
				matchType = 1;
			}
			if (menuId == 18) {
				menuState[148] = lineups[0][0];
			}
			if (menuId == 19) {
				menuState[148] = lineups[1][0];
			}
			if (menuId == 21) {
				menuState[0] = storedChoice;
			}
			if (menuId == 4) {
				for (int i = 0; i < 4; i++) {
					menuState[i] = settingsValues[i];
				}
			}
			if (menuId == 1) {
				menuState[2] = SoundPlayer.getSoundEnabled() ? 1 : 0;
			}
			// League match: positions 0, 2 and 3 come from squad slots 0 to 2, position 1 is the
			// custom player (-1), and the cursor starts on position 2. The opponent record sits at
			// offsetTeams + (league * 7 + opponent) * 6, and its bytes 2 to 5 are the opposing
			// lineup.
			if (menuId == 35) {
				matchType = 18;
				lineups[0][0] = saveProgress[0][0];
				lineups[0][1] = -1;
				lineups[0][2] = saveProgress[1][0];
				lineups[0][3] = saveProgress[2][0];
				menuState[149] = 2;
				menuState[148] = lineups[0][menuState[149]];
				for (int i = 0; i < 4; i++) {
					lineups[1][i] = StreetCanvas.readUnsignedByte(teamTable, offsetTeams + activePlayerId * 7 * 6 + playerIds[activePlayerId] * 6 + 2 + i);
				}
			}
			if (menuId == 37) {
				matchType = 34;
				lineups[0][0] = saveProgress[0][0];
				lineups[0][1] = -1;
				lineups[0][2] = saveProgress[1][0];
				lineups[0][3] = saveProgress[2][0];
				menuState[149] = 2;
				menuState[148] = lineups[0][menuState[149]];
				// A new bracket is drawn only when the cup has not been entered and the menu was
				// opened from menu 28.
				if (playerProgress[activePlayerId] == 0 && selectedValue == 28) {
					// Draw a new random cup bracket
					for (int i = 0; i < 28; i++) {
						activePlayer[i] = 0;
					}
					int first = 7 * activePlayerId;
					byte[] order = { -1, -1, -1, -1, -1, -1, -1 };
					// Shuffles this league's seven teams into order by retrying random slots until
					// a free one turns up; (random & 7) % 7 maps 7 to 0.
					for (int i = 0; i < 7; i++) {
						int slot;
						do {
							slot = (GameUtil.nextRandom() & 7) % 7;
						} while (order[slot] != -1);
						order[slot] = (byte) (i + first);
					}
					// The user (-2) meets order[0] in the first quarter-final, and the other six
					// teams fill the other three.
					activePlayer[0] = -2;
					activePlayer[1] = order[0];
					activePlayer[4] = order[1];
					activePlayer[5] = order[2];
					activePlayer[8] = order[3];
					activePlayer[9] = order[4];
					activePlayer[12] = order[5];
					activePlayer[13] = order[6];
				}
				int stage = playerProgress[activePlayerId];
				// Bracket bytes holding the user's opponent at stages 0, 1 and 2.
				int[] slots = { 1, 17, 25 };
				int off = activePlayer[slots[stage]] * 6 + offsetTeams;
				off += 2;
				for (int i = 0; i < 4; i++) {
					lineups[1][i] = StreetCanvas.readUnsignedByte(teamTable, off + i);
				}
			}
			// Training menus: the cursor starts on row 1, and values 1 to 5 come from the custom
			// player's record values 3 to 7. Menu 24 also zeroes the stored values, so on that
			// menu values can be lowered down to 0.
			if (menuId == 24 || menuId == 31) {
				menuState[0] = 1;
				if (menuId == 31) {
					pendingCost = 0;
					menuState[15] = 0;
				}
				for (int i = 0; i < 5; i++) {
					menuState[1 + i] = saveProgress[7][3 + i];
					if (menuId == 24) {
						saveProgress[7][3 + i] = 0;
					}
				}
			}
			if (menuId == 25) {
				menuState[0] = rank;
			}
			// Shop: five offers per league, 4 bytes each from offsetShop + league * 20, with the
			// player at byte 0 and a 16-bit price at bytes 2-3 that is halved. Players already in
			// slots 0 to 6 get price -1 and reduce the count of offers.
			if (menuId == 33) {
				int shopOff = offsetShop + activePlayerId * 5 * 4;
				for (int i = 0; i < cursorState.length; i++) {
					cursorState[i] = -1;
				}
				cursorState[0] = 0;
				cursorState[3] = 5;
				cursorState[1] = 0;
				cursorState[2] = 0;
				int lastPrice = 0;
				for (int i = 0; i < 5; i++) {
					int player = StreetCanvas.readUnsignedByte(teamTable, shopOff + 0);
					int price = StreetCanvas.readShortLE(teamTable, shopOff + 2) / 2;
					for (int s = 0; s < 7; s++) {
						if (saveProgress[s][0] == player) {
							price = -1;
							cursorState[3]--;
							break;
						}
					}
					cursorState[10 + i] = player;
					cursorState[20 + i] = price;
					if (price != -1) {
						lastPrice = price;
					}
					shopOff += 4;
				}
				cursorState[40] = 0;
				cursorState[41] = 0;
				cursorState[42] = 1;
				for (int i = 0; i < 8; i++) {
					cursorState[43 + i] = saveProgress[i][0];
				}
				// The right soft key's label becomes 7 when no offer has a non-zero price, and 51
				// otherwise.
				int softKey = tableEntryOffset(currentMenu, 2) + 10;
				if (lastPrice == 0) {
					menuData[softKey] = 7;
				} else {
					menuData[softKey] = 51;
				}
			}
			if (menuId == 32) {
				cursorState[40] = -1;
				cursorState[41] = 0;
				cursorState[1] = 1;
				for (int i = 0; i < 8; i++) {
					cursorState[43 + i] = saveProgress[i][0];
				}
			}
			// Squad creation: an existing squad is shown as it is. Otherwise the 16 starters fill
			// the slots by position, at most 1, 2, 2 and 2 players of positions 0 to 3, starting
			// at slots 1, 2, 4 and 6.
			if (menuId == 26) {
				int[] slotStart = { 1, 2, 4, 6 };
				int[] slotUsed = { 0, 0, 0, 0 };
				int[] slotMax = { 1, 2, 2, 2 };
				int owned = 0;
				for (int i = 0; i < 7; i++) {
					if (saveProgress[i][0] > 0) {
						owned++;
					}
				}
				if (owned > 0) {
					for (int i = 0; i < 7; i++) {
						cursorState[1 + i] = saveProgress[i][0];
					}
				} else {
					cursorState[0] = 0;
					for (int i = 0; i < 16; i++) {
						int player;
						loadEntryValues(player = teamTable[offsetStarters + i] & 255);
						int pos = entryValues[1];
						if (slotUsed[pos] < slotMax[pos]) {
							cursorState[slotStart[pos] + slotUsed[pos]] = player;
							slotUsed[pos]++;
						}
					}
				}
				cursorState[8] = -1;
				menuState[100] = 0;
			}
			if (menuId == 28) {
				if (selectedValue == 28) {
					selectedRow = 2;
				}
				if (matchType == 34) {
					selectedRow = 2;
				}
			}
			if (menuId == 27) {
				// After a cup unlock, the cursor jumps to the new league and its padlock blinks
				// for 3 seconds.
				if (unlockPending == 1) {
					unlockPending = 0;
					highlightUntil = currentTime() + 3000L;
					activePlayerId = maxLevel;
				}
				matchType = 2;
				menuState[0] = activePlayerId;
			}
			if (menuId == 42) {
				StreetCanvas.gcCounter = 4;
			}
		}
		if (event == 3) {
			if (menuId == 27) {
				// Leaving league select stores the choice and points activePlayer at that league's
				// bracket.
				activePlayerId = (byte) menuState[0];
				activePlayer = activePlayers[activePlayerId];
			}
			if (menuId == 25) {
				rank = menuState[0];
			}
			if (menuId == 21) {
				storedChoice = menuState[0];
			}
			// Builds the bonus table as pairs of value and points. Goals less the handicap (how
			// far option 1 lies below 5) score 10 points each, scores[4] 7, scores[6] 4,
			// scores[10] 50, and a win 300. With option 1 at 3, 4 goals, values 3, 5 and 1, and a
			// win, the total is 20 + 21 + 20 + 50 + 300 = 411.
			if (menuId == 42 && (matchType == 18 || matchType == 34)) {
				nextMenu = 43;
				selectedValue = 0;
				int diff;
				int handicap;
				if ((diff = settingsValues[1] - 5) < 0) {
					handicap = -diff;
				} else {
					handicap = 0;
				}
				int goals = scores[0];
				cursorState[100] = goals;
				cursorState[101] = (goals - handicap) * 10;
				int total = (goals - handicap) * 10;
				int value = scores[4];
				cursorState[102] = value;
				cursorState[103] = value * 7;
				total += value * 7;
				value = scores[6];
				cursorState[104] = value;
				cursorState[105] = value * 4;
				total += value * 4;
				value = scores[10];
				cursorState[106] = value;
				cursorState[107] = value * 50;
				total += value * 50;
				int won = 0;
				if (scores[0] > scores[1]) {
					won = 1;
				}
				cursorState[108] = won;
				cursorState[109] = won * 300;
				cursorState[110] = total + won * 300;
			}
			// When all ten leagues hold a won cup, menu 41 follows instead.
			if (menuId == 40) {
				int i;
				for (i = 0; i < 10 && playerProgress[i] == 3; i++) {}
				if (i == 10) {
					nextMenu = 41;
				}
			}
			// Applies the result. A league win moves on to the next of seven opponents and counts
			// the win up to 7. A cup win stores the score, simulates the other ties with
			// assignSlot and advances the stage, while a cup loss resets the stage. Money gains
			// the bonus total, and the career is saved.
			if (menuId == 43) {
				if (cursorState[108] > 0) {
					if (matchType == 18) {
						playerIds[activePlayerId] = (playerIds[activePlayerId] + 1) % 7;
						if (levels[activePlayerId] < 7) {
							levels[activePlayerId]++;
						}
					}
					if (matchType == 34) {
						if (playerProgress[activePlayerId] == 0) {
							activePlayer[16] = -2;
							activePlayer[2] = (byte) scores[0];
							activePlayer[3] = (byte) scores[1];
							// Each simulated tie puts its winner into the next round's slot and
							// its scores into the tie's score bytes.
							assignSlot(activePlayer[4], activePlayer[5]);
							activePlayer[17] = sortKeys[0];
							activePlayer[6] = sortKeys[1];
							activePlayer[7] = sortKeys[2];
							assignSlot(activePlayer[8], activePlayer[9]);
							activePlayer[20] = sortKeys[0];
							activePlayer[10] = sortKeys[1];
							activePlayer[11] = sortKeys[2];
							assignSlot(activePlayer[12], activePlayer[13]);
							activePlayer[21] = sortKeys[0];
							activePlayer[14] = sortKeys[1];
							activePlayer[15] = sortKeys[2];
						}
						if (playerProgress[activePlayerId] == 1) {
							activePlayer[24] = -2;
							activePlayer[18] = (byte) scores[0];
							activePlayer[19] = (byte) scores[1];
							assignSlot(activePlayer[20], activePlayer[21]);
							activePlayer[25] = sortKeys[0];
							activePlayer[22] = sortKeys[1];
							activePlayer[23] = sortKeys[2];
						}
						if (playerProgress[activePlayerId] == 2) {
							activePlayer[26] = (byte) scores[0];
							activePlayer[27] = (byte) scores[1];
						}
						if (playerProgress[activePlayerId] < 3) {
							playerProgress[activePlayerId]++;
						}
						// A won cup unlocks the next league, up to index 9, and shows menu 40.
						if (playerProgress[activePlayerId] == 3) {
							if (maxLevel < 9) {
								maxLevel++;
								unlockPending = 1;
							}
							nextMenu = 40;
						}
					}
				} else if (matchType == 34) {
					playerProgress[activePlayerId] = 0;
				}
				money += cursorState[110];
				saveGameData();
			}
			if (menuId == 17 || menuId == 18) {
				if (menuId == 17) {
					teamIds[0] = menuState[0];
					teamIds[1] = menuState[1];
				}
				// Default lineup: leaving menu 17 fills side 0 and leaving menu 18 fills side 1.
				// Position i gets the first of the team's 16 players whose position value is at
				// least i, searching again from the team's first player for each i.
				int team = 0;
				if (menuId == 18) {
					team = 1;
				}
				for (int i = 0; i < 4; i++) {
					int player;
					loadEntryValues(player = teamIds[team] * 16);
					while (entryValues[1] < i) {
						player++;
						loadEntryValues(player);
					}
					lineups[team][i] = player;
				}
			}
			// Starting without a squad begins a new career and puts the name editor, menu 23,
			// before league select.
			if (menuId == 9 && progress == 0 && nextMenu == 27) {
				nextMenu = 23;
				pendingCost = 0;
				newGame();
			}
		}
	}

	private static void handleMenuAction(int menuId, int action, int event) {
		// Runs the effect of an action. Event 0 is an activation; other events come from value
		// changes and reach only the branches outside the event 0 block.
		if (menuId == 0) {
			skipIntro = false;
		}
		if (action == 22) {
			storedChoice = menuState[0];
		}
		// Commits the created squad: player ids and record values go into slots 0 to 6, the cost
		// is paid, and the career is saved.
		if (menuId == 26 && action == 28) {
			for (int i = 0; i < 7; i++) {
				saveProgress[i][0] = cursorState[1 + i];
				loadEntryValues(cursorState[1 + i]);
				for (int k = 1; k <= 7; k++) {
					saveProgress[i][k] = entryValues[k];
				}
			}
			progress = 1;
			highlightUntil = 0L;
			money += -pendingCost;
			saveGameData();
		}
		// By Java precedence this reads menu 24 or (menu 31 and action 34). The five values become
		// the custom player's record values 3 to 7, with their average as value 2, so 10, 20, 30,
		// 40 and 50 give 30. Only menu 31 pays the pending cost.
		if (menuId == 24 || menuId == 31 && action == 34) {
			int sum = 0;
			for (int i = 0; i < 5; i++) {
				int value = menuState[i + 1];
				saveProgress[7][3 + i] = (byte) value;
				sum += value;
			}
			int average = sum / 5;
			saveProgress[7][1] = 3;
			saveProgress[7][2] = (byte) average;
			saveProgress[7][0] = -1;
			if (menuId == 31) {
				money += -pendingCost;
			}
		}
		if (menuId == 7 && action == 14) {
			newGame();
		}
		if (menuId == 27) {
			activePlayerId = (byte) menuState[0];
			activePlayer = activePlayers[activePlayerId];
		}
		if (menuId == 44) {
			// Actions 52 and 53 request a match start through updateMenu; 53 also unloads assets
			// and flags a restart.
			if (action == 52) {
				saveRequested = true;
				StreetCanvas.matchType = 7;
			}
			if (action == 53) {
				saveRequested = true;
				StreetCanvas.unloadAssets(true);
				StreetCanvas.matchType = 4;
				StreetCanvas.gcCounter = 4;
				StreetCanvas.restartMatch = true;
			}
		}
		if (menuId == 8 && action == 15) {
			StreetCanvas.unloadAssets(true);
			StreetCanvas.matchType = 4;
			StreetCanvas.gcCounter = 4;
			StreetCanvas.restartMatch = true;
			if (matchType == 1) {
				nextMenu = 9;
				selectedValue = 0;
			}
			if (matchType == 18 || matchType == 34) {
				nextMenu = 28;
				selectedValue = 0;
			}
		}
		// Row 2 holds the sound choice; turning it on plays music 0 or, without MIDI, sample 0.
		if (action == 3) {
			SoundPlayer.setSoundEnabled(menuState[2] == 1);
			if (SoundPlayer.getSoundEnabled()) {
				if (SoundPlayer.hasMidi()) {
					SoundPlayer.playMidi(0, false);
				} else {
					SoundPlayer.playSample(0, false);
				}
			} else {
				SoundPlayer.stopCurrent();
			}
		}
		if (action == 13) {
			saveGameData();
			StreetCanvas.setGameState(8);
		}
		// Actions 4 to 8 choose languages 0 to 4, which updateMenu then loads.
		if ((menuId == 2 || menuId == 3) && action >= 4 && action <= 8) {
			languageIndex = action - 4;
			languageChanged = true;
		}
		if (event == 0) {
			// Cup entry: the league record at offsetLevels + league * 4 holds the name id, the
			// required squad rating and a 16-bit fee. A new cup needs both the rating and the fee,
			// a cup in progress continues freely, and a won cup does not open.
			if (action == 33) {
				int required = StreetCanvas.readUnsignedByte(teamTable, offsetLevels + activePlayerId * 4 + 1);
				int fee = StreetCanvas.readShortLE(teamTable, offsetLevels + activePlayerId * 4 + 2);
				if (playerProgress[activePlayerId] == 0) {
					if (money >= fee && averageSquadRating() >= required) {
						nextMenu = 37;
						selectedValue = 0;
					}
				} else if (playerProgress[activePlayerId] < 3) {
					nextMenu = 37;
					selectedValue = 0;
				}
			}
			if (menuId == 39 && action == 23) {
				if (playerProgress[activePlayerId] == 0) {
					// The fee is paid when the bracket screen is confirmed for a new cup.
					int fee = StreetCanvas.readShortLE(teamTable, offsetLevels + activePlayerId * 4 + 2);
					money += -fee;
				}
				saveGameData();
			}
			if (action == 23) {
				saveRequested = true;
			}
			// Swaps sides and lineups when the versus choice is 1.
			if (menuId == 20 && action == 20 && menuState[0] == 1) {
				int swap = teamIds[0];
				teamIds[0] = teamIds[1];
				teamIds[1] = swap;
				for (int i = 0; i < 4; i++) {
					int player = lineups[0][i];
					lineups[0][i] = lineups[1][i];
					lineups[1][i] = player;
				}
			}
		}
	}

	// Menu-specific key handling; returns true when the key was consumed
	private static boolean handleMenuKey(int menuId, int keys) {
		boolean handled = false;
		int softKey = tableEntryOffset(currentMenu, 2) + 10;
		// On menu 1, or on menu 28 when the cup is won or cannot be entered, selecting row 2
		// changes the right soft-key label to 7; leaving row 2 on either menu restores 51.
		if (menuData[softKey] != 7 && selectedRow == 2 && (menuId == 1 || menuId == 28 && (playerProgress[activePlayerId] == 3 || playerProgress[activePlayerId] == 0
				&& (averageSquadRating() < StreetCanvas.readUnsignedByte(teamTable, offsetLevels + activePlayerId * 4 + 1) || money < StreetCanvas.readShortLE(teamTable, offsetLevels + activePlayerId * 4 + 2))))) {
			menuData[softKey] = 7;
			redrawPending = 1;
		}
		if (menuData[softKey] == 7 && selectedRow != 2 && (menuId == 1 || menuId == 28)) {
			menuData[softKey] = 51;
			redrawPending = 1;
		}
		if (menuId == 4 && (keys == 1 || keys == 2)) {
			int step = 1;
			if (keys == 1) {
				step = -1;
			}
			if (selectedRow == 0) {
				// Options 0 and 3 cycle from 0 to 2 in both directions: 0 minus 1 gives (0 - 1 +
				// 3) % 3 = 2.
				settingsValues[selectedRow] = (settingsValues[selectedRow] + step + 3) % 3;
			}
			if (selectedRow == 3) {
				settingsValues[selectedRow] = (settingsValues[selectedRow] + step + 3) % 3;
			}
			int gap;
			if ((gap = settingsValues[1] - 5) < 0) {
				gap = -gap;
			}
			// Option 2 stays above the distance of option 1 from 5. Moving option 1 from 8 to 9
			// makes the distance 4, which raises option 2 from 4 to 5; lowering option 2 to that
			// distance pulls option 1 one step toward 5.
			if (selectedRow == 1) {
				if (keys == 1 && settingsValues[1] > 0) {
					settingsValues[1]--;
				}
				if (keys == 2 && settingsValues[1] < 10) {
					settingsValues[1]++;
				}
				if ((gap = settingsValues[1] - 5) < 0) {
					gap = -gap;
				}
				if (gap >= settingsValues[2]) {
					settingsValues[2]++;
				}
			}
			if (selectedRow == 2) {
				if (keys == 1 && settingsValues[2] > 1) {
					settingsValues[2]--;
					if (settingsValues[2] <= gap) {
						if (settingsValues[1] < 5) {
							settingsValues[1]++;
						}
						if (settingsValues[1] > 5) {
							settingsValues[1]--;
						}
					}
				}
				if (keys == 2 && settingsValues[2] < 10) {
					settingsValues[2]++;
				}
			}
			for (int i = 0; i < 4; i++) {
				menuState[i] = settingsValues[i];
			}
			redrawPending = 1;
			handled = true;
		}
		if ((menuId == 24 || menuId == 31) && keys > 0) {
			// Training: vertical keys move between rows 1 and 5, and horizontal keys add or remove
			// 2 points. Each 2-point step costs 50 per started ten: raising 18 to 20 costs ((20 -
			// 1) / 10 + 1) * 50 = 100, and removing those points refunds the same amount. Points
			// below the stored value cannot be removed, and raises stop when money would not cover
			// the total.
			if (menuState[15] == 0) {
				if (keys == 4 && menuState[0] > 1) {
					menuState[0]--;
				}
				if (keys == 8 && menuState[0] < 5) {
					menuState[0]++;
				}
				if (keys == 2 && menuState[menuState[0]] < 100) {
					int next;
					int cost = (((next = menuState[menuState[0]] + 2) - 1) / 10 + 1) * 50;
					if (pendingCost + cost <= money) {
						menuState[menuState[0]] += 2;
						pendingCost += cost;
					}
				}
				if (keys == 1 && menuState[menuState[0]] > 0 && menuState[menuState[0]] > saveProgress[7][3 + menuState[0] - 1]) {
					int cost = ((menuState[menuState[0]] - 1) / 10 + 1) * 50;
					pendingCost -= cost;
					menuState[menuState[0]] -= 2;
				}
				if (keys == 16 || keys == 64 || StreetCanvas.lastKey == -6) {
					StreetCanvas.lastKey = -1;
					// On menu 31, confirming with a cost opens the dialog and consumes the key.
					if (pendingCost > 0 && menuId == 31) {
						menuState[15] = 1;
						handled = true;
					}
				}
			} else {
				if (keys == 2 || keys == 1) {
					// Toggles the dialog between 1 and 2. Confirming with 2 consumes the key,
					// while confirming with 1 lets the soft key's action commit the training.
					menuState[15] = 1 + (menuState[15] & 1);
				}
				if (keys == 32) {
					menuState[15] = 0;
					handled = true;
				}
				if (keys == 16 || keys == 64 || StreetCanvas.lastKey == -6) {
					if (menuState[15] == 2) {
						handled = true;
					}
					menuState[15] = 0;
					StreetCanvas.lastKey = -1;
				}
			}
			redrawPending = 1;
		}
		if (menuId == 10 && keys == 32 && StreetCanvas.matchType == 7) {
			openMenu(44, 0);
			handled = true;
		}
		if (menuId == 34 && keys > 0) {
			redrawPending = 1;
			// Slot choice after buying: for outfield players the target moves through slots 1 to 6
			// with wrap, 1 + (v + 5) % 6, so 7 wraps to 1 and 0 to 6. Confirming opens yes/no; yes
			// stores the player and record in the slot, pays, saves, flashes the slot and returns
			// to menu 32.
			if (cursorState[41] == 0) {
				loadEntryValues(cursorState[10 + cursorState[0]]);
				if (entryValues[1] > 0) {
					if (keys == 4) {
						cursorState[40]--;
					}
					if (keys == 8) {
						cursorState[40]++;
					}
					cursorState[40] = 1 + (cursorState[40] - 1 + 7 - 1) % 6;
				}
				if (keys == 16 || keys == 64 || StreetCanvas.lastKey == -6) {
					cursorState[41] = 1;
					cursorState[42] = 1;
					handled = true;
					StreetCanvas.lastKey = -1;
				}
			} else if (cursorState[41] == 1) {
				if (keys == 1) {
					cursorState[42]--;
				}
				if (keys == 2) {
					cursorState[42]++;
				}
				cursorState[42] &= 1;
				if (keys == 32) {
					cursorState[41] = 0;
					handled = true;
				}
				if (keys == 16 || keys == 64 || StreetCanvas.lastKey == -6) {
					StreetCanvas.lastKey = -1;
					if (cursorState[42] == 0) {
						cursorState[41] = 0;
						handled = true;
					} else {
						int slot = cursorState[40];
						int player = cursorState[10 + cursorState[0]];
						saveProgress[slot][0] = player;
						cursorState[55] = slot;
						loadEntryValues(player);
						for (int k = 1; k <= 7; k++) {
							saveProgress[slot][k] = entryValues[k];
						}
						highlightUntil = currentTime() + 2500L;
						money += -cursorState[20 + cursorState[0]];
						saveGameData();
						openMenu(32, 0);
						handled = true;
					}
				}
			}
		}
		if (menuId == 33 && keys > 0) {
			redrawPending = 1;
			// Shop list: the cursor cycles from 0 to 4, and the target slot defaults to 0 for a
			// keeper and 1 otherwise. Confirming an offer with a positive price opens yes/no when
			// affordable, or else a message that any key dismisses; owned offers (price -1) only
			// consume the key.
			if (cursorState[1] == 0) {
				if (keys == 4) {
					cursorState[0]--;
				}
				if (keys == 8) {
					cursorState[0]++;
				}
				cursorState[0] = (cursorState[0] + 5) % 5;
				loadEntryValues(cursorState[10 + cursorState[0]]);
				cursorState[40] = 0;
				if (entryValues[1] > 0) {
					cursorState[40] = 1;
				}
				if (keys == 16 || keys == 64 || StreetCanvas.lastKey == -6) {
					StreetCanvas.lastKey = -1;
					int price;
					if ((price = cursorState[20 + cursorState[0]]) > 0) {
						if (money >= price) {
							cursorState[1] = 1;
							cursorState[2] = 1;
						} else {
							cursorState[1] = 2;
						}
					}
					handled = true;
				}
			} else if (cursorState[1] == 2) {
				cursorState[1] = 0;
				handled = true;
			} else if (cursorState[1] == 1) {
				if (keys == 1) {
					cursorState[2]--;
				}
				if (keys == 2) {
					cursorState[2]++;
				}
				cursorState[2] &= 1;
				if (keys == 32) {
					cursorState[1] = 0;
					handled = true;
				}
				if (keys == 16 || keys == 64 || StreetCanvas.lastKey == -6) {
					StreetCanvas.lastKey = -1;
					if (cursorState[2] == 0) {
						cursorState[1] = 0;
						handled = true;
					}
				}
			}
		}
		if (menuId == 26) {
			if (menuState[100] == 0) {
				if (keys == 4 && cursorState[0] > 0) {
					cursorState[0]--;
				}
				if (keys == 8 && cursorState[0] < 6) {
					cursorState[0]++;
				}
				// Cycles through the 16 starters from the current one and takes the first that
				// matches the slot's keeper or outfield kind and is not already in the squad.
				// After 16 tries the slot is left unchanged.
				if (keys == 2 || keys == 1) {
					int current;
					loadEntryValues(current = cursorState[cursorState[0] + 1]);
					int isKeeper = entryValues[1] == 0 ? 1 : 0;
					int idx;
					for (idx = 0; idx < 16 && (teamTable[offsetStarters + idx] & 255) != current; idx++) {}
					for (int n = 0; n < 16; n++) {
						if (keys == 1) {
							idx--;
						}
						if (keys == 2) {
							idx++;
						}
						idx = (idx + 16) % 16;
						int candidate;
						loadEntryValues(candidate = teamTable[offsetStarters + idx] & 255);
						// True exactly when the candidate is a keeper if and only if the current
						// player is one.
						if ((isKeeper == 0 || entryValues[1] == 0) && (isKeeper != 0 || entryValues[1] != 0)) {
							int slot;
							for (slot = 1; slot <= 7 && cursorState[slot] != candidate; slot++) {}
							if (slot > 7) {
								cursorState[cursorState[0] + 1] = candidate;
								break;
							}
						}
					}
				}
				if (keys != 0) {
					// Any key restarts the card's one-second fade.
					highlightUntil = currentTime() + 1000L;
					redrawPending = 1;
				}
				if (keys == 16 || keys == 64 || StreetCanvas.lastKey == -6) {
					StreetCanvas.lastKey = -1;
					menuState[100] = 1;
					handled = true;
				}
			} else {
				if (keys == 2 || keys == 1) {
					menuState[100] = 1 + (menuState[100] & 1);
				}
				if (keys == 32) {
					menuState[100] = 0;
					handled = true;
				}
				if (keys == 16 || keys == 64 || StreetCanvas.lastKey == -6) {
					StreetCanvas.lastKey = -1;
					if (menuState[100] == 2) {
						handled = true;
					}
					menuState[100] = 0;
				}
			}
		}
		if (menuId == 23 && keys != 0) {
			// Name editor: length in bannerBytes[0], letters from bannerBytes[2]
			if (keys == 1 && bannerBytes[0] > 1) {
				bannerBytes[bannerBytes[0] + 2 - 1] = 0;
				bannerBytes[0]--;
			}
			if (keys == 2 && bannerBytes[0] < 8) {
				bannerBytes[0]++;
				bannerBytes[bannerBytes[0] + 2 - 1] = 65;
			}
			if (keys == 8) {
				bannerBytes[bannerBytes[0] + 2 - 1]--;
				if (bannerBytes[bannerBytes[0] + 2 - 1] < 65) {
					bannerBytes[bannerBytes[0] + 2 - 1] = 90;
				}
			}
			if (keys == 4) {
				bannerBytes[bannerBytes[0] + 2 - 1]++;
				if (bannerBytes[bannerBytes[0] + 2 - 1] > 90) {
					bannerBytes[bannerBytes[0] + 2 - 1] = 65;
				}
			}
			redrawPending = 1;
		}
		if (menuId == 25) {
			if (keys == 4 && menuState[0] > 0) {
				menuState[0]--;
			}
			if (keys == 8 && menuState[0] < 7) {
				menuState[0]++;
			}
		}
		if ((menuId == 35 || menuId == 37) && keys > 0) {
			// Only positions 2 and 3 can change here. Horizontal keys step through squad slots 1
			// to 6 with (slot + 5) % 6 + 1, which wraps 7 to 1 and 0 to 6, skipping players
			// already in positions 2 or 3 for at most 7 tries.
			if (keys == 4 && menuState[149] == 3) {
				menuState[149] = 2;
			}
			if (keys == 8 && menuState[149] == 2) {
				menuState[149] = 3;
			}
			if (keys == 2 || keys == 1) {
				int player = lineups[0][menuState[149]];
				int slot;
				for (slot = 0; slot < 8 && saveProgress[slot][0] != player; slot++) {}
				int tries = 0;
				for (; tries < 7 && ((player = saveProgress[slot][0]) == lineups[0][2] || player == lineups[0][3]); slot = (slot + 5) % 6 + 1, tries++) {
					slot++;
					if (keys == 1) {
						slot -= 2;
					}
				}
				lineups[0][menuState[149]] = player;
			}
			menuState[148] = lineups[0][menuState[149]];
			redrawPending = 1;
		}
		// Team choice cycles from 0 to 15 and skips the team chosen on the other row; selectedRow
		// + 1 & 1 is the other row because + binds tighter than &. With the other row on 6,
		// stepping up from 5 lands on 7.
		if (menuId == 17 && (keys == 1 || keys == 2)) {
			do {
				if (keys == 1) {
					menuState[selectedRow]--;
				} else {
					menuState[selectedRow]++;
				}
				menuState[selectedRow] = (menuState[selectedRow] + 16) % 16;
			} while (menuState[selectedRow] == menuState[selectedRow + 1 & 1]);
			redrawPending = 1;
			handled = true;
		}
		if (menuId == 27 && keys > 0 && (keys == 16 || keys == 64 || StreetCanvas.lastKey == -6)) {
			StreetCanvas.lastKey = -1;
			// Leagues above maxLevel cannot be opened.
			if (menuState[0] <= maxLevel) {
				syncMenuState(27, 3);
				openMenu(28, 0);
				redrawPending = 1;
				handled = true;
			}
		}
		if ((menuId == 18 || menuId == 19) && keys > 0) {
			int team = 0;
			if (menuId == 19) {
				team = 1;
			}
			// Steps through the team's 16 players with wrap until one fits: a keeper for position
			// 0, an outfield player otherwise, and not already in positions 1 to 3 (that check
			// stops at a -1 entry).
			if (keys == 2 || keys == 1) {
				int player = lineups[team][menuState[149]];
				int first = teamIds[team] * 16;
				int last = first + 16 - 1;
				int taken;
				int fits;
				do {
					taken = 0;
					fits = 1;
					if (keys == 2) {
						if (++player > last) {
							player = first;
						}
					} else if (--player < first) {
						player = last;
					}
					loadEntryValues(player);
					if (menuState[149] == 0 && entryValues[1] != 0) {
						fits = 0;
					}
					if (menuState[149] > 0 && entryValues[1] == 0) {
						fits = 0;
					}
					for (int k = 1; k < 4 && lineups[team][k] >= 0; k++) {
						if (lineups[team][k] == player) {
							taken = 1;
						}
					}
				} while (taken != 0 || fits == 0);
				lineups[team][menuState[149]] = player;
				menuState[148] = player;
				redrawPending = 1;
				return true;
			}
			if (keys == 4) {
				menuState[149]--;
				if (menuState[149] < 0) {
					menuState[149] = 0;
				}
				menuState[148] = lineups[team][menuState[149]];
				redrawPending = 1;
				handled = true;
			}
			if (keys == 8 && menuState[149] < 3) {
				menuState[149]++;
				menuState[148] = lineups[team][menuState[149]];
				redrawPending = 1;
				handled = true;
			}
		}
		return handled;
	}

	private static void resetScroll(Graphics g) {
		g.setClip(0, 0, 240, 320);
		// Top that the list renderers stretch their area up to.
		contentTop = 52;
	}

	// Draws the custom content of a menu item; returns 1 when the default text is replaced
	private static int drawItemContent(Graphics g, int menuId, int action, int textId, int x, int y, boolean selected) {
		int handled = 0;
		// Action 41 adds the league's name in any menu without replacing the row.
		if (action == 41) {
			drawMenuText(g, itemOffset(7, StreetCanvas.readUnsignedByte(teamTable, offsetLevels + activePlayerId * 4)), x, y, 17);
		}
		if (menuId == 32 && action == 36) {
			handled = 0 + drawSquadList(g);
		}
		if (menuId == 33 && action == 37) {
			handled += drawShopList(g);
		}
		if (menuId == 34 && action == 38) {
			handled += drawSquadList(g);
		}
		if (action == 24) {
			handled += drawMatchPreview(g);
		}
		if (menuId == 18 && action == 18) {
			handled += drawLineupPanel(g, action);
		}
		if (menuId == 19 && action == 19) {
			handled += drawLineupPanel(g, action);
		}
		if (menuId == 35 && action == 18) {
			handled += drawLineupPanel(g, action);
		}
		if (menuId == 37 && action == 18) {
			handled += drawLineupPanel(g, action);
		}
		if ((menuId == 28 || menuId == 27) && action != 0) {
			handled += drawLeaguePanel(g, menuId, action, textId, x, y, selected);
		}
		if (menuId == 17 && (action == 16 || action == 17)) {
			handled += drawTeamSelector(g, action, x, y, selected);
		}
		if (menuId == 21 && action == 22) {
			handled += drawVenuePanel(g, x, y);
		}
		if (menuId == 23 && action == 25) {
			handled += drawTrainingPanel(g, menuId, action, textId);
		}
		if (menuId == 24 && action == 26) {
			handled += drawTrainingPanel(g, menuId, action, textId);
		}
		if (menuId == 31 && action == 35) {
			handled += drawTrainingPanel(g, menuId, action, textId);
		}
		if (menuId == 25 && action == 27) {
			handled += drawTeamList(g);
		}
		if (menuId == 26 && action == 29) {
			handled += drawSquadCreation(g);
		}
		if (menuId == 39 && action == 40) {
			handled += drawLeagueBracket(g);
		}
		if (menuId == 42) {
			handled += drawMatchStats(g, action, x);
		}
		if (menuId == 43) {
			handled += drawMatchBonus(g, action, x);
		}
		if (menuId == 20 && action == 21) {
			handled += drawVersusPanel(g, x, y);
		}
		// The highlight bar is drawn behind selected rows of these menus.
		if (selected && (menuId == 0 || menuId == 1 || menuId == 2 || menuId == 3 || menuId == 4 || menuId == 5 || menuId == 9
				|| menuId == 10 || menuId == 28 || menuId == 30 || menuId == 44)) {
			drawHighlight(g, textId, y);
		}
		// Menu 44 flashes string 99 in a window, visible 150 ms out of every 300, while a
		// highlight time is set.
		if (menuId == 44 && action == 54 && highlightUntil > 0L) {
			int width = textWidthAt(0, tableEntryOffset(99, 0));
			int boxHeight = fontHeight[0] + fontDescent[0] + 2;
			int left = 120 - width / 2 - 8;
			int right = 120 + width / 2 + 8;
			drawWindow(g, left, buttonMidY - boxHeight / 2 - 8, right, buttonMidY + boxHeight / 2 + 8);
			selectPalette(0, 16777215);
			if (currentTime() % 300L < 150L) {
				drawText(g, textBytes, 0, copyTextTo(0, 99), 120, buttonMidY, 3);
			}
			redrawPending = 1;
		}
		// Several renderers add to handled, so the result is clamped to 0 or 1.
		if (handled > 1) {
			handled = 1;
		}
		return handled;
	}

	private static int drawTeamSelector(Graphics g, int action, int x, int y, boolean selected) {
		// Draws one half of the team picker, the upper half for action 16 and the lower for 17. It
		// shows a header with the team's average rating over its 16 players (byte 2 of each 8-byte
		// player record), then a three-flag strip around the team.
		int border = imageTables[10][0] & 255;
		// Suppresses paintMenu's value arrows for this row.
		drawPending = false;
		menuTextY = buttonTop;
		if (action == 17) {
			menuTextY += buttonHeight / 2;
		}
		int startY;
		int barY = (startY = menuTextY) + 5;
		drawBar(g, menuImages[6], imageTables[6], 4, 0, 1, 2, buttonLeft - 5, buttonRight, barY, false);
		int team = menuState[0];
		if (action == 17) {
			team = menuState[1];
		}
		int off = offsetPlayers + team * 16 * 8;
		int sum = 0;
		off += 2;
		for (int i = 0; i < 16; i++) {
			sum += StreetCanvas.readUnsignedByte(teamTable, off);
			off += 8;
		}
		int average = sum / 16;
		byte capWidth = imageTables[6][8];
		drawTeamHeader(g, team, buttonLeft + 2, buttonRight - (4 + capWidth), barY + 9, 0, average);
		int stripX = 120 - (imageTables[5][0] & 255) * 3 / 2 - 8;
		int stripY = barY + 18 + (menuTextY + buttonHeight / 2 - startY - (imageTables[5][1] & 255) - border * 2) / 3;
		int right = stripX + (imageTables[5][0] & 255) * 3 + 16 + border;
		int left = stripX - border;
		drawWindow(g, left, stripY, right, stripY + (imageTables[5][1] & 255) + border * 2);
		int flagY = stripY + border;
		drawFlagStrip(g, stripX, flagY, (imageTables[5][0] & 255) + 8, team, teamTable, offsetFlags, 16, selected);
		if (selected) {
			drawArrows(g, left, right, flagY + (imageTables[5][1] & 255) / 2, 2);
		}
		return 1;
	}

	private static int drawLineupPanel(Graphics g, int menuId) {
		// Lineup panel of one side: a header, a card of the player at menuState[148], and four
		// lineup rows. Leftover height is spread as 6/20 above the header, 4/20 above the card and
		// 4/20 above the rows. The side is 1 only when 19 is passed.
		int team = 0;
		if (menuId == 19) {
			team = 1;
		}
		int headerHeight = fontHeight[0] + 3 + 6;
		int rowHeight = fontHeight[0] + 6;
		int spare;
		if ((spare = buttonHeight - 18 - headerHeight - 56 - rowHeight * 4 - 6) < 0) {
			spare = 0;
		}
		int barY;
		int cardTop;
		int cardDivider;
		int rowsY = (cardDivider = (cardTop = (barY = buttonTop + spare * 6 / 20) + 18 + spare * 4 / 20) + headerHeight) + 56 + spare * 4 / 20;
		int rowStep = rowHeight + spare * 0 / 20 + 2;
		g.setClip(buttonLeft, buttonTop, buttonWidth, buttonHeight);
		drawBar(g, menuImages[6], imageTables[6], 4, 0, 1, 2, buttonLeft - 2, buttonRight, barY, false);
		int mode = 0;
		if (matchType > 1) {
			mode = 1;
		}
		drawTeamHeader(g, teamIds[team], buttonLeft + 12 + 3, buttonRight - 12, barY + 9, mode,
				averageOf4(lineups[team][0], lineups[team][1], lineups[team][2], lineups[team][3]));
		drawPlayerCard(g, menuState[148], buttonLeft + 12, buttonWidth - 24, cardTop, cardDivider, cardDivider + 56, -1, 2236962, 10066295, 12303257);
		drawLineupRows(g, team, menuState[149], buttonLeft + 12, buttonWidth - 24, rowsY, rowStep, rowHeight, 3, true);
		int minRow = 0;
		if (matchType > 1) {
			minRow = 2;
		}
		// In league and cup matches positions 0 and 1 are fixed, so the second arrow stops at
		// position 2.
		drawScrollArrows(g, menuState[149] < 3, menuState[149] > minRow);
		return 1;
	}

	private static int drawVersusPanel(Graphics g, int x, int y) {
		// Shows both sides' flags with their names and a user icon under each; the parity of
		// menuState[0] decides which side carries which icon.
		int border = imageTables[10][0] & 255;
		byte iconHeight = imageTables[11][1];
		byte flagWidth = imageTables[5][0];
		int labelHeight = fontHeight[0] + 4;
		int panelWidth = (imageTables[5][0] & 255) * 3 + border * 2;
		int panelHeight = (imageTables[5][1] & 255) + border * 2 + labelHeight + border;
		int flagX = 120 - (imageTables[5][0] & 255) * 3 / 2;
		int panelY = buttonMidY - (panelHeight + 8 + iconHeight + 8) / 2;
		int left;
		int right = (left = flagX - border) + panelWidth;
		drawWindow(g, left, panelY, right, panelY + panelHeight);
		int flagY = panelY + border;
		GameUtil.drawByteFrame(g, menuImages[5], imageTables[5], teamTable[offsetFlags + teamIds[0]], flagX, flagY, 4, 0);
		GameUtil.drawByteFrame(g, menuImages[5], imageTables[5], teamTable[offsetFlags + teamIds[1]], flagX + (imageTables[5][0] & 255) * 2, flagY, 4, 0);
		g.setColor(0);
		g.drawRect(flagX, flagY, imageTables[5][0] - 1, imageTables[5][1] - 1);
		g.drawRect(flagX + (imageTables[5][0] & 255) * 2, flagY, imageTables[5][0] - 1, imageTables[5][1] - 1);
		g.setClip(0, 0, 240, 320);
		int labelY;
		int labelMid = (labelY = flagY + (imageTables[5][1] & 255) + border) + labelHeight / 2;
		g.setColor(13421755);
		g.fillRect(flagX, labelY, flagWidth, labelHeight);
		g.fillRect(flagX + (imageTables[5][0] & 255) * 2, labelY, flagWidth, labelHeight);
		selectPalette(0, 16777215);
		drawMenuText(g, itemOffset(5, teamTable[offsetFlags + teamIds[0]]), flagX + flagWidth / 2, labelMid, 3);
		drawMenuText(g, itemOffset(5, teamTable[offsetFlags + teamIds[1]]), flagX + flagWidth / 2 + (imageTables[5][0] & 255) * 2, labelMid, 3);
		int iconY = flagY + (panelHeight + 8 - border);
		drawWindow(g, left, iconY, right, iconY + iconHeight + 8);
		iconY += 4;
		drawArrows(g, left, right, iconY + iconHeight / 2, 2);
		int side = menuState[0] + 1 & 1;
		int firstX;
		int secondX = (firstX = flagX + (imageTables[5][0] & 255) / 2) + (imageTables[5][0] & 255) * 2;
		GameUtil.drawByteFrame(g, menuImages[11], imageTables[11], side, firstX, iconY, 4, 1);
		GameUtil.drawByteFrame(g, menuImages[11], imageTables[11], side + 1 & 1, secondX, iconY, 4, 1);
		return 1;
	}

	private static int drawVenuePanel(Graphics g, int x, int y) {
		// Venue choice: a flag strip around menuState[0], then the venue name and text for
		// labelIndices[6] below it.
		int border = imageTables[10][0] & 255;
		int panelWidth = (imageTables[5][0] & 255) * 3 + 16 + border * 2;
		int panelHeight = (imageTables[5][1] & 255) + border * 2;
		int stripX = 120 - (imageTables[5][0] & 255) * 3 / 2 - 8;
		int panelY = buttonMidY - (panelHeight + 4);
		int choice = menuState[0];
		int left;
		int right = (left = stripX - border) + panelWidth;
		drawWindow(g, left, panelY, right, panelY + panelHeight);
		drawFlagStrip(g, stripX, panelY + border, (imageTables[5][0] & 255) + 8, choice, teamTable, offsetVenues, 10, true);
		drawArrows(g, left, right, panelY + border + (imageTables[5][1] & 255) / 2, 2);
		drawPending = false;
		int infoY = panelY + (panelHeight + 8);
		drawWindow(g, left, infoY, right, infoY + panelHeight);
		int infoMid = infoY + panelHeight / 2;
		g.setClip(0, 0, 240, 320);
		updateRecordEntries();
		drawMenuText(g, itemOffset(4, labelIndices[6]), left + panelWidth / 2, infoMid - fontHeight[0] / 2, 33);
		menuTextY = infoMid + fontHeight[0] / 2;
		menuTextX = left + panelWidth / 2;
		drawMenuText(g, itemOffset(6, labelIndices[6]), menuTextX, menuTextY, 17);
		return 1;
	}

	private static int drawMatchPreview(Graphics g) {
		// Match preview around the versus image: a header bar with a rating above and below it,
		// and each side's four players above and below those. It returns 0, so default text is
		// drawn too, and it overwrites the button geometry.
		buttonLeft = 23;
		buttonRight = 240 - buttonLeft;
		buttonWidth = buttonRight - buttonLeft;
		g.setClip(buttonLeft, buttonTop, buttonWidth, buttonHeight);
		g.drawImage(menuImages[12], 120, buttonMidY, 3);
		int overhang = -2 + imageTables[6][8];
		int topBar = buttonMidY - 9 - 8 - 18;
		int bottomBar = buttonMidY + 9 + 8 + 1;
		drawBar(g, menuImages[6], imageTables[6], 4, 0, 1, 2, buttonLeft - overhang, buttonRight + overhang, topBar, false);
		int mode = 0;
		if (matchType > 1) {
			mode = 1;
		}
		int rating = averageOf4(lineups[0][0], lineups[0][1], lineups[0][2], lineups[0][3]);
		drawTeamHeader(g, teamIds[0], buttonLeft + 2, buttonRight - 2, topBar + 9, mode, rating);
		drawBar(g, menuImages[6], imageTables[6], 4, 0, 1, 2, buttonLeft - overhang, buttonRight + overhang, bottomBar, false);
		int mode2 = 0;
		if (matchType > 1) {
			mode2 = 2;
		}
		int rating2 = averageOf4(lineups[1][0], lineups[1][1], lineups[1][2], lineups[1][3]);
		drawTeamHeader(g, teamIds[1], buttonLeft + 2, buttonRight - 2, bottomBar + 9, mode2, rating2);
		bottomBar += 18;
		int rowHeight;
		int rowStep = (rowHeight = fontHeight[0] + 4) + 2;
		int lowerY = bottomBar + 4;
		int spare = topBar - buttonTop - 4 - rowStep * 3 - rowHeight;
		int upperY = buttonTop + spare;
		drawLineupRows(g, 0, -1, buttonLeft, buttonWidth, upperY, rowStep, rowHeight, 2, true);
		drawLineupRows(g, 1, -1, buttonLeft, buttonWidth, lowerY, rowStep, rowHeight, 2, true);
		return 0;
	}

	private static int drawLeagueBracket(Graphics g) {
		// Draws the cup bracket in three columns, four quarter-finals, two semi-finals and the
		// final, joined by white lines. The titles depend on the stage, and names appear only for
		// rounds already reached.
		g.setClip(0, 0, 240, 320);
		int left = buttonLeft;
		int right;
		int col1 = ((right = buttonRight) - left) / 3;
		int col2 = right - (right - left) / 3;
		int bottom;
		int mid = (bottom = 320 - fontHeight[0]) / 2;
		int quarter = bottom / 4;
		int threeQuarter = 3 * bottom / 4;
		int league = activePlayerId;
		int step = quarter - 0;
		int title = -1;
		int subtitle = -1;
		if (playerProgress[league] == 0) {
			title = 102;
			subtitle = 103;
		}
		if (playerProgress[league] == 1) {
			title = 104;
			subtitle = 105;
		}
		if (playerProgress[league] == 2) {
			title = 106;
			subtitle = 107;
		}
		// Title bars are sized to their text and right-aligned at the screen edge.
		drawBar(g, menuImages[6], imageTables[6], 4, 4, 1, -1, 230 - textWidthAt(0, tableEntryOffset(title, 0)), 240, 16, true);
		drawBar(g, menuImages[6], imageTables[6], 4, 4, 1, -1, 230 - textWidthAt(0, tableEntryOffset(subtitle, 0)), 240, 36, true);
		selectPalette(0, 526344);
		drawText(g, textBytes, 0, copyTextTo(0, title), 240 - fontHeight[0], 18, 24);
		drawText(g, textBytes, 0, copyTextTo(0, subtitle), 240 - fontHeight[0], 38, 24);
		drawBracketMatch(g, left, 0, col1, quarter, false, true, activePlayers[league][0], activePlayers[league][1], 0);
		drawBracketMatch(g, left, quarter, col1, mid, false, true, activePlayers[league][4], activePlayers[league][5], 0);
		drawBracketMatch(g, left, mid, col1, threeQuarter, false, true, activePlayers[league][8], activePlayers[league][9], 0);
		drawBracketMatch(g, left, threeQuarter, col1, bottom, false, true, activePlayers[league][12], activePlayers[league][13], 0);
		int semi1 = 0 + step / 2;
		int semi2 = quarter + step / 2;
		int semi3 = mid + step / 2;
		int semi4 = threeQuarter + step / 2;
		g.setColor(16777215);
		g.drawRect(col1 - 1, semi1, 1, step);
		g.drawRect(col1 - 1, semi3, 1, step);
		drawBracketMatch(g, col1, semi1, col2, semi2, true, true, activePlayers[league][16], activePlayers[league][17], 1);
		drawBracketMatch(g, col1, semi3, col2, semi4, true, true, activePlayers[league][20], activePlayers[league][21], 1);
		g.setColor(16777215);
		g.drawRect(col2 - 1, semi1 + step / 2, 1, step * 2);
		drawBracketMatch(g, col2, semi1 + step, right, semi2 + step, true, false, activePlayers[league][24], activePlayers[league][25], 2);
		return 0;
	}

	private static int drawMatchStats(Graphics g, int action, int x) {
		// Draws one row of match statistics for each action from 42 to 46, with value pairs from
		// scores. Action 42 also draws the window and the two headers: flags for match type 1 and
		// user icons otherwise.
		g.setClip(0, 0, 240, 320);
		int right;
		int col2;
		int col1 = (col2 = (right = buttonLeft + buttonWidth) - 8 - (imageTables[5][0] & 255)) - 8 - (imageTables[5][0] & 255);
		int left = buttonLeft;
		int top;
		int listTop = (top = buttonTop) + (imageTables[5][1] & 255) + 8;
		int bottom;
		int rowHeight = ((bottom = buttonBottom) - listTop) / 5;
		int listBottom = listTop + 5 * rowHeight;
		if (action == 42) {
			drawWindow(g, left, listTop, right, listBottom);
			if (matchType == 1) {
				GameUtil.drawByteFrame(g, menuImages[5], imageTables[5], teamTable[offsetFlags + teamIds[0]], col1 + 4, top + 4, 4, 0);
				GameUtil.drawByteFrame(g, menuImages[5], imageTables[5], teamTable[offsetFlags + teamIds[1]], col2 + 4, top + 4, 4, 0);
				g.setColor(0);
				g.drawRect(col1 + 4, top + 4, imageTables[5][0] - 1, imageTables[5][1] - 1);
				g.drawRect(col2 + 4, top + 4, imageTables[5][0] - 1, imageTables[5][1] - 1);
			} else {
				GameUtil.drawByteFrame(g, menuImages[11], imageTables[11], 1, col1 + (col2 - col1) / 2 - 1, top + (listTop - top) / 2 - 1, 4, 3);
				GameUtil.drawByteFrame(g, menuImages[11], imageTables[11], 0, col2 + (col2 - col1) / 2 - 1, top + (listTop - top) / 2 - 1, 4, 3);
			}
		}
		if (action >= 42 && action <= 46) {
			int stat = action - 42;
			int rowMid = listTop + stat * rowHeight + rowHeight / 2;
			menuTextX = left + 8;
			menuTextY = rowMid - fontHeight[0] / 2;
			drawText(g, textBytes, 0, formatNumber(scores[stat * 2 + 0], 0, 0, false, false), col1 + 4 + (imageTables[5][0] & 255) / 2, rowMid, 3);
			drawText(g, textBytes, 0, formatNumber(scores[stat * 2 + 1], 0, 0, false, false), col2 + 4 + (imageTables[5][0] & 255) / 2, rowMid, 3);
			if (action == 45) {
				GameUtil.drawImageAt(g, menuImages[17], x, menuTextY + fontHeight[0], 20);
			}
		}
		return 0;
	}

	private static int drawMatchBonus(Graphics g, int action, int x) {
		// Draws the bonus table: rows for actions 47 to 51 show each value and its points from
		// cursorState[100..109], and action 47 also draws the frames and the total from
		// cursorState[110].
		g.setClip(0, 0, 240, 320);
		int flagWidth = imageTables[5][0] & 255;
		int right;
		int col2;
		int col1 = (col2 = (right = buttonLeft + buttonWidth) - 8 - flagWidth) - 8 - (imageTables[5][0] & 255) * 2 / 3;
		int left = buttonLeft;
		int top = buttonTop;
		int listLimit = buttonBottom - flagWidth - 8;
		int bottom = buttonBottom;
		int rowHeight = (listLimit - top) / 5;
		int listBottom;
		int totalTop = (listBottom = top + 5 * rowHeight) + 2;
		if (action == 47) {
			drawWindow(g, left, top, right, listBottom);
		}
		if (action >= 47 && action <= 51) {
			int row = action - 47;
			int rowMid = top + row * rowHeight + rowHeight / 2;
			menuTextX = left + 8;
			menuTextY = rowMid - fontHeight[0] / 2;
			drawText(g, textBytes, 0, formatNumber(cursorState[100 + (row << 1)], 0, 0, false, false), col1 + 4 + flagWidth / 2, rowMid, 3);
			drawText(g, textBytes, 0, formatNumber(cursorState[100 + (row << 1) + 1], 0, 0, false, false), col2 + 4 + flagWidth / 2, rowMid, 3);
			if (action == 49) {
				GameUtil.drawImageAt(g, menuImages[17], x, menuTextY + fontHeight[0], 20);
			}
		}
		if (action == 47) {
			drawWindow(g, left, totalTop, right, bottom);
			drawText(g, textBytes, 0, copyTextTo(0, 88), left + 8, totalTop + (bottom - totalTop) / 2 + 1, 6);
			drawText(g, textBytes, 0, formatNumber(cursorState[110], 0, 0, false, false), right - 8, totalTop + (bottom - totalTop) / 2 + 1, 10);
		}
		return 0;
	}

	private static int drawTrainingPanel(Graphics g, int menuId, int action, int textId) {
		// Training panel: a name bar (with a caret on the name editor), five bars with labels and
		// icons, and a footer. The footer shows money and cost or, during confirmation, the
		// question and the yes/no choice. Rows are at least 19 pixels high and as tall as the
		// arrows and icons.
		byte arrowWidth = imageTables[8][0];
		byte arrowHeight = imageTables[8][1];
		int maxLabel = 0;
		byte rowHeight = imageTables[15][5];
		if (arrowHeight > rowHeight) {
			rowHeight = arrowHeight;
		}
		if (19 > rowHeight) {
			rowHeight = 19;
		}
		for (int i = 0; i < 5; i++) {
			int width;
			if ((width = textWidthAt(0, itemOffset(9, i))) > maxLabel) {
				maxLabel = width;
			}
		}
		int iconLeft;
		int iconRight = (iconLeft = 2 + maxLabel + 2) + imageTables[15][4];
		int barLeft;
		int barX = (barLeft = 238 - arrowWidth * 2 - 4 - 134) + arrowWidth + 2;
		int barRight = 238 - arrowWidth - 2;
		int listTop;
		int nameY = (listTop = buttonMidY - rowHeight * 5 / 2 - 12) - 18;
		int footerTop;
		int footerBottom = (footerTop = listTop + rowHeight * 5 + 24) + 18;
		g.setClip(0, 0, 240, 320);
		selectPalette(0, 526344);
		drawBar(g, menuImages[6], imageTables[6], 4, 0, 1, 2, 2, 238, nameY, false);
		int nameLen = bannerBytes[0];
		// On the name editor, the last letter blinks every 250 ms.
		if (menuId == 23 && currentTime() % 500L < 250L) {
			nameLen--;
		}
		int textY = nameY + (9 - fontHeight[0] / 2);
		drawText(g, bannerBytes, 2, nameLen, 12, textY, 20);
		if (menuId == 23) {
			// Caret markers above and below the edited letter
			int before;
			int caretX;
			// The caret is centred under the last letter, at the midpoint between the text width
			// without and with it, plus the 12-pixel text inset.
			int caret = (caretX = (before = measureText(0, bannerBytes, 2, bannerBytes[0] - 1)) + (measureText(0, bannerBytes, 2, bannerBytes[0]) - before) / 2) + 12;
			if (bannerBytes[0] == 1) {
				caret--;
			}
			int belowY = textY + fontHeight[0] + 1;
			textY -= 2;
			g.setColor(16777215);
			for (int w = 4; w > 0; w--) {
				g.drawLine(caret - w + 1, textY, caret + w, textY);
				textY--;
				g.drawLine(caret - w + 1, belowY, caret + w, belowY);
				belowY++;
			}
		}
		g.setColor(16777215);
		g.fillRect(2, footerTop, 236, footerBottom - footerTop);
		if (menuState[15] == 0) {
			int pos = copyTextTo(0, 71);
			int end = formatNumber(money, pos, 0, false, true);
			selectPalette(0, 16777215);
			drawText(g, textBytes, 0, end, 12, footerTop + (footerBottom - footerTop) / 2 + 1, 6);
			int costPos = copyTextTo(0, 73);
			if (menuId == 23) {
				textBytes[costPos++] = 48;
			} else {
				costPos = formatNumber(pendingCost, costPos, 0, false, true);
			}
			selectPalette(0, 16777215);
			drawText(g, textBytes, 0, costPos, 120, footerTop + (footerBottom - footerTop) / 2 + 1, 6);
		} else {
			g.setColor(1254450);
			g.fillRect(2, footerTop, 236, footerBottom - footerTop);
			setFontMode(0);
			selectPalette(0, 526344);
			int pos = copyTextTo(0, 90);
			textBytes[pos++] = 32;
			int end = formatNumber(pendingCost, pos, 0, false, false);
			drawText(g, textBytes, 0, end, 12, footerTop + (footerBottom - footerTop) / 2 + 1, 6);
			int answer = 35;
			if (menuState[15] == 1) {
				answer = 67;
			}
			int width = textWidthAt(0, tableEntryOffset(67, 0));
			int width2;
			if ((width2 = textWidthAt(0, tableEntryOffset(35, 0))) > width) {
				width = width2;
			}
			int answerX = 228 - arrowWidth - width / 2;
			drawText(g, textBytes, 0, copyTextTo(0, answer), answerX, footerTop + (footerBottom - footerTop) / 2 + 1, 3);
			drawArrows(g, answerX - width / 2, answerX + width / 2, footerTop + (footerBottom - footerTop) / 2 - 1, 2);
		}
		int current = menuState[0] - 1;
		int row = 0;
		int rowY = listTop + 4 + rowHeight / 2;
		while (row < 5) {
			int bonus;
			// Bar length is the value rounded down to even, plus 3 pixels per started ten above 1,
			// so value 25 gives 24 + 6 = 30. Drawing the widest rectangle first in brighter green
			// and the narrower ones in darker green makes a left-to-right gradient.
			if ((bonus = (menuState[1 + row] - 1) / 10) < 0) {
				bonus = 0;
			}
			for (int w = menuState[1 + row] / 2 * 2 + bonus * 3; w > 0; w--) {
				g.setColor(0, 104 + 143 * (w * 100 / 127) / 100, 0);
				g.fillRect(barX + 3, rowY - 9 + 3, w, 13);
			}
			GameUtil.drawImageAt(g, menuImages[16], barX, rowY, 6);
			if (row == current && menuState[15] == 0) {
				drawBar(g, menuImages[2], imageTables[2], 4, -1, 0, -1, 0, iconLeft + 2, rowY - 1 - (imageTables[2][1] & 255) / 2, false);
			}
			GameUtil.drawByteFrame(g, menuImages[15], imageTables[15], 0, iconLeft + (iconRight - iconLeft) / 2, rowY, 4, 3);
			if (row == current && menuState[15] == 0) {
				GameUtil.drawByteFrame(g, menuImages[15], imageTables[15], 1, iconLeft + (iconRight - iconLeft) / 2 - 2 - (imageTables[15][0] & 255) / 2,
						rowY - 2 - (imageTables[15][1] & 255) / 2, 4, 20);
			}
			setFontMode(0);
			selectPalette(0, 16777215);
			if (row == current && menuState[15] == 0) {
				selectPalette(0, 526344);
			}
			drawMenuText(g, itemOffset(9, row), 3, rowY, 6);
			int icon = positionMap[row + 6];
			GameUtil.drawByteFrame(g, menuImages[9], imageTables[9], icon, iconLeft + (iconRight - iconLeft) / 2, rowY, 4, 3);
			if (row == current && menuState[15] == 0) {
				drawArrows(g, barX + 2, barRight - 2, rowY, 2);
			}
			row++;
			rowY += rowHeight + 4;
		}
		if ((menuId == 24 || menuId == 31) && menuState[15] == 0) {
			drawScrollArrows(g, menuState[0] < 5, menuState[0] > 1);
		}
		return 0;
	}

	private static int drawTeamList(Graphics g) {
		// Rank list: eight names from list 0 with menuState[0] highlighted, the area stretched up
		// to contentTop.
		g.setClip(0, 0, 240, 320);
		buttonHeight += buttonTop - contentTop;
		buttonTop = contentTop;
		int rowHeight = fontHeight[0] + 3 + 2;
		int spare = buttonHeight - (8 * rowHeight + 14);
		int x = buttonLeft;
		int y = buttonTop + spare / 2;
		int width = buttonWidth;
		for (int i = 0; i < 8; i++) {
			g.setColor(221, 221, 204);
			g.fillRect(x, y, width, rowHeight);
			g.setColor(1254450);
			g.drawRect(x, y, width, rowHeight);
			selectPalette(0, 16777215);
			if (i == menuState[0]) {
				g.setColor(526344);
				g.fillRect(x, y, width, rowHeight);
				selectPalette(0, 526344);
			}
			drawMenuText(g, itemOffset(0, i), x + 4, y + rowHeight, 36);
			y += rowHeight + 2;
		}
		drawScrollArrows(g, menuState[0] < 7, menuState[0] > 0);
		return 0;
	}

	private static int drawSquadCreation(Graphics g) {
		// Squad creation screen: eight rows with names and ratings from cursorState[1..8] and the
		// cursor row highlighted. Over them, a card of the current player fades out while
		// highlightUntil runs, or stays up with the confirmation question.
		g.setClip(0, 0, 240, 320);
		buttonHeight += buttonTop - contentTop;
		buttonTop = contentTop;
		int rowHeight = fontHeight[0] + 2;
		int spare = buttonHeight - 18 - (8 * rowHeight + 14);
		int titleGap = 8 * spare / 16;
		int listGap = 1 * spare / 16;
		drawBar(g, menuImages[6], imageTables[6], 4, 0, 1, 2, buttonLeft, buttonRight, buttonTop + titleGap, true);
		selectPalette(0, 526344);
		drawMenuText(g, itemOffset(0, rank), buttonLeft, buttonTop + titleGap + 9, 6);
		int x = buttonLeft;
		int y = buttonTop + titleGap + 18 + listGap;
		int width = buttonWidth;
		int listTop = y;
		for (int i = 0; i < 8; i++) {
			g.setColor(221, 221, 204);
			if (i == 0) {
				g.setColor(187, 187, 136);
			}
			if (i == 7) {
				g.setColor(187, 187, 170);
			}
			g.fillRect(x, y, width, rowHeight);
			g.setColor(1254450);
			g.drawRect(x, y, width, rowHeight);
			selectPalette(0, 16777215);
			if (i == cursorState[0]) {
				drawArrows(g, buttonLeft, buttonRight, y + rowHeight / 2, 2);
				g.setColor(526344);
				g.fillRect(x, y, width, rowHeight);
				selectPalette(0, 526344);
			}
			loadEntryValues(cursorState[1 + i]);
			drawText(g, teamTable, entryValues[9], entryValues[8], x + 4, y + rowHeight, 36);
			drawText(g, textBytes, 0, formatNumber(entryValues[10], 0, 0, false, false), x + width - 4, y + rowHeight, 40);
			y += rowHeight + 2;
		}
		if (highlightUntil > 0L || menuState[100] > 0) {
			int player;
			loadEntryValues(player = cursorState[cursorState[0] + 1]);
			int cardY = listTop + rowHeight + 2;
			int cardHeight = 6 * (rowHeight + 2);
			x += 2;
			cardY += 2;
			width -= 4;
			cardHeight -= 4;
			redrawPending = 1;
			// Card fades out until highlightUntil passes
			int fade;
			// The grey level falls with the remaining time: 500 ms left gives 127 on each channel.
			int color = (fade = 255 * (int) (highlightUntil - currentTime()) / 1000) | fade << 8 | fade << 16;
			if (menuState[100] > 0) {
				color = 16777215;
			}
			drawPlayerCard(g, player, x, width, cardY, cardY + 18 + 2, cardY + cardHeight, 0, 2236962, color, 12303257);
			x += 2;
			cardY += 2;
			width -= 4;
			cardHeight -= 4;
			if (menuState[100] != 0) {
				int questionY = cardY + cardHeight / 3;
				int answerY = cardY + cardHeight * 2 / 3;
				g.setClip(0, 0, 240, 320);
				g.setColor(2236962);
				x -= 2;
				cardY -= 2;
				width += 4;
				cardHeight += 4;
				g.fillRect(x, cardY, width, cardHeight);
				g.setColor(10066295);
				x++;
				cardY++;
				width -= 2;
				cardHeight -= 2;
				g.fillRect(x, cardY, width, cardHeight);
				g.setColor(12303257);
				x++;
				cardY++;
				width -= 2;
				cardHeight -= 2;
				g.fillRect(x, cardY, width, cardHeight);
				g.setColor(14540236);
				x++;
				cardY++;
				width -= 2;
				cardHeight -= 2;
				g.fillRect(x, cardY, width, cardHeight);
				setFontMode(0);
				selectPalette(0, 16777215);
				drawText(g, textBytes, 0, copyTextTo(0, 89), x + width / 2, questionY, 3);
				drawYesNo(g, menuState[100] == 1, x + width / 2, answerY);
			}
		}
		drawScrollArrows(g, cursorState[0] < 6, cursorState[0] > 0);
		return 0;
	}

	private static int drawSquadList(Graphics g) {
		// Squad list of slots 0 to 7, with the target slot highlighted and the last bought slot
		// flashing; names are cut to leave room for a two-digit rating. When cursorState[41] is
		// set, a card and the placement question cover the list.
		g.setClip(0, 0, 240, 320);
		buttonHeight += buttonTop - contentTop;
		buttonTop = contentTop;
		int rowHeight = fontHeight[0] + 2 + 4;
		int spare = buttonHeight - 18 - (8 * rowHeight + 14);
		int titleGap = 8 * spare / 16;
		int listGap = 1 * spare / 16;
		drawBar(g, menuImages[6], imageTables[6], 4, 0, 1, 2, buttonLeft, buttonRight, buttonTop + titleGap, true);
		selectPalette(0, 526344);
		drawMenuText(g, itemOffset(0, rank), buttonLeft, buttonTop + titleGap + 9, 6);
		drawText(g, textBytes, 0, formatNumber(averageSquadRating(), 0, 0, false, false), buttonRight, buttonTop + titleGap + 9, 10);
		int x = buttonLeft;
		int y = buttonTop + titleGap + 18 + listGap;
		int width = buttonWidth;
		for (int i = 0; i < 8; i++) {
			g.setColor(221, 221, 204);
			if (i == 0) {
				g.setColor(187, 187, 136);
			}
			if (i == 7) {
				g.setColor(187, 187, 170);
			}
			g.fillRect(x, y, width, rowHeight);
			g.setColor(1254450);
			g.drawRect(x, y, width, rowHeight);
			selectPalette(0, 16777215);
			if (i == cursorState[40]) {
				g.setColor(526344);
				g.fillRect(x, y, width, rowHeight);
				selectPalette(0, 526344);
			}
			if (highlightUntil > 0L && cursorState[55] == i) {
				redrawPending = 1;
				if (currentTime() % 300L < 150L) {
					g.setColor(140, 8, 0);
					selectPalette(0, 526344);
					g.fillRect(x, y, width, rowHeight);
				}
			}
			loadEntryValues(cursorState[43 + i]);
			byte[] digits = { 48, 48 };
			int maxWidth = buttonWidth - measureText(0, digits, 0, digits.length) - 4 - 4;
			drawTruncated(g, teamTable, entryValues[9], entryValues[8], x + 4, y + rowHeight - 1, 36, maxWidth);
			drawText(g, textBytes, 0, formatNumber(entryValues[10], 0, 0, false, false), x + width - 4, y + rowHeight - 1, 40);
			y += rowHeight + 2;
		}
		if (cursorState[41] > 0) {
			int cardX = buttonLeft + 2;
			int cardWidth = buttonWidth - 4;
			int cardTop;
			int cardDivider;
			int statsBottom;
			int cardBottom = (statsBottom = (cardDivider = (cardTop = buttonTop + titleGap + 18 + listGap) + rowHeight + 6) + 28 + 4) + rowHeight * 2 + 10;
			statsBottom += 10;
			cardBottom += 16;
			drawPlayerCard(g, cursorState[cursorState[40] + 43], cardX, cardWidth, cardTop, cardDivider, statsBottom, cardBottom, 2236962, 10066295, 12303257);
			drawText(g, textBytes, 0, copyTextTo(0, 59), cardX + cardWidth / 2, statsBottom + (cardBottom - statsBottom) / 2 - 4, 33);
			drawYesNo(g, cursorState[42] == 1, cardX + cardWidth / 2, cardBottom - rowHeight / 2 - 6);
		}
		return 0;
	}

	private static int drawShopList(Graphics g) {
		// Shop list of five offers with prices, owned ones showing string 97, and money below.
		// Names leave room for four price digits, or five in league 9. When cursorState[1] is set,
		// a card shows a purchase question or, in state 2, a two-line message.
		g.setClip(0, 0, 240, 320);
		buttonHeight += buttonTop - contentTop;
		buttonTop = contentTop;
		int rowHeight = fontHeight[0] + 3 + 2;
		int spare = buttonHeight - 18 - (5 * rowHeight + 8);
		int titleGap = 8 * spare / 16;
		int listGap = 1 * spare / 16;
		drawBar(g, menuImages[6], imageTables[6], 4, 0, 1, 2, buttonLeft, buttonRight, buttonTop + titleGap, true);
		selectPalette(0, 526344);
		drawMenuText(g, tableEntryOffset(96, 0), buttonLeft, buttonTop + titleGap + 9, 6);
		drawText(g, textBytes, 0, formatNumber(cursorState[3], 0, 0, false, false), buttonRight, buttonTop + titleGap + 9, 10);
		int x = buttonLeft;
		int y = buttonTop + titleGap + 18 + listGap;
		int width = buttonWidth;
		int selectedPrice = 0;
		for (int i = 0; i < 5; i++) {
			int player = cursorState[10 + i];
			int price = cursorState[20 + i];
			loadEntryValues(player);
			g.setColor(221, 221, 204);
			if (entryValues[1] == 0) {
				g.setColor(187, 187, 136);
			}
			g.fillRect(x, y, width, rowHeight);
			g.setColor(1254450);
			g.drawRect(x, y, width, rowHeight);
			selectPalette(0, 16777215);
			if (i == cursorState[0]) {
				g.setColor(526344);
				g.fillRect(x, y, width, rowHeight);
				selectPalette(0, 526344);
				selectedPrice = price;
			}
			byte[] digits = { 48, 48, 48, 48, 48 };
			int digitCount = 4;
			if (activePlayerId == 9) {
				digitCount = 5;
			}
			int maxWidth = buttonWidth - measureText(0, digits, 0, digitCount) - 4;
			drawTruncated(g, teamTable, entryValues[9], entryValues[8], x + 4, y + rowHeight - 1, 36, maxWidth);
			if (price > 0) {
				drawText(g, textBytes, 0, formatNumber(price, 0, 0, false, false), x + width - 4, y + rowHeight - 1, 40);
			} else {
				drawText(g, textBytes, 0, copyTextTo(0, 97), x + width - 4, y + rowHeight - 1, 40);
			}
			y += rowHeight + 2;
		}
		int pos = copyTextTo(0, 71);
		int end = formatNumber(money, pos, 0, false, true);
		selectPalette(0, 16777215);
		drawText(g, textBytes, 0, end, buttonRight - 2, y + rowHeight, 24);
		if (cursorState[1] > 0) {
			int cardX = buttonLeft + 2;
			int cardWidth = buttonWidth - 4;
			int cardTop;
			int cardDivider;
			int statsBottom;
			int cardBottom = (statsBottom = (cardDivider = (cardTop = buttonTop + titleGap + 18 + listGap) + rowHeight + 6) + 28 + 4) + rowHeight * 2 + 10;
			statsBottom += 10;
			cardBottom += 16;
			drawPlayerCard(g, cursorState[cursorState[0] + 10], cardX, cardWidth, cardTop, cardDivider, statsBottom, cardBottom, 2236962, 10066295, 12303257);
			int messageY = statsBottom + (cardBottom - statsBottom) / 2;
			if (cursorState[1] == 2) {
				selectPalette(0, 16777215);
				drawText(g, textBytes, 0, copyTextTo(0, 79), cardX + cardWidth / 2, messageY - 2, 33);
				drawText(g, textBytes, 0, copyTextTo(0, 80), cardX + cardWidth / 2, messageY + 2, 17);
			}
			if (cursorState[1] == 1) {
				int questionPos = copyTextTo(0, 90);
				textBytes[questionPos++] = 32;
				int questionEnd = formatNumber(selectedPrice, questionPos, 0, false, true);
				textBytes[questionEnd++] = 32;
				textBytes[questionEnd++] = 63;
				// The question reads string 90, the price, a space and '?'.
				drawText(g, textBytes, 0, questionEnd, cardX + cardWidth / 2, messageY - 4, 33);
				drawYesNo(g, cursorState[2] == 1, cardX + cardWidth / 2, cardBottom - rowHeight / 2 - 6);
			}
		}
		return 0;
	}

	private static int drawLeaguePanel(Graphics g, int menuId, int action, int textId, int x, int y, boolean selected) {
		// League panel for menus 27 and 28: a status line with level and money, plus content for
		// each action. Action 30 shows the league strip with padlocks and marks, 31 the next
		// opponent, 32 the squad, and 33 the cup entry conditions.
		int border = imageTables[10][0] & 255;
		int left = buttonLeft;
		int width = buttonWidth;
		int top = buttonTop + 3 * (fontHeight[0] + 16);
		int height = buttonBottom - top;
		int right = left + width;
		int free;
		int gap;
		if ((gap = (free = height - 90) / 5) > 3) {
			gap = 3;
		}
		int statusY;
		int boxY;
		int row2Y;
		// Rows stack upward from the bottom with a gap of at most 3: the status line, a 39-pixel
		// box, then two 18-pixel bars.
		int row1Y = (row2Y = (boxY = (statusY = top + height - gap - 18) - gap - 39) - gap - 18) - gap - 18;
		if (menuId == 28 && selected) {
			drawBar(g, menuImages[6], imageTables[6], 4, 4, 1, 3, left, left + width, row1Y, true);
			drawBar(g, menuImages[6], imageTables[6], 4, 0, 1, 3, left - 3, left + width + 3, row2Y, false);
		}
		int boxLeft = left - left / 2;
		int boxRight = right + left / 2;
		if (selected || menuId == 27) {
			drawWindow(g, boxLeft, boxY, boxRight, boxY + 39);
		}
		int pos = copyTextTo(0, 70);
		// The status reads string 70, the win count (one more once the cup is won), '/' and '8'.
		textBytes[pos] = (byte) (48 + levels[activePlayerId]);
		if (playerProgress[activePlayerId] == 3) {
			textBytes[pos]++;
		}
		pos++;
		textBytes[pos] = 47;
		pos++;
		textBytes[pos] = 56;
		selectPalette(0, 16777215);
		pos++;
		drawText(g, textBytes, 0, pos, left + 2, statusY + 9, 6);
		int moneyPos = copyTextTo(0, 71);
		int moneyEnd = formatNumber(money, moneyPos, 0, false, true);
		drawText(g, textBytes, 0, moneyEnd, right - 2, statusY + 9, 10);
		int levelName = StreetCanvas.readUnsignedByte(teamTable, offsetLevels + activePlayerId * 4);
		int opponentOff = offsetTeams + activePlayerId * 7 * 6 + playerIds[activePlayerId] * 6;
		if (menuId == 27 && action == 30) {
			int stripHeight = 22 + (imageTables[5][1] & 255) + border * 2;
			int areaTop = buttonTop;
			int span;
			int spare = (span = boxY - areaTop) - stripHeight;
			int barY = areaTop + spare / 2;
			drawBar(g, menuImages[6], imageTables[6], 4, 0, 1, 2, buttonLeft, buttonRight, barY, true);
			selectPalette(0, 526344);
			drawMenuText(g, itemOffset(4, levelName), 120, barY + 9, 3);
			selectPalette(0, 16777215);
			drawMenuText(g, itemOffset(6, levelName), left + width / 2, boxY + 19, 3);
			int stripX;
			int stripLeft = (stripX = 120 - (imageTables[5][0] & 255) * 3 / 2 - 8) - border;
			int stripRight = stripX + (imageTables[5][0] & 255) * 3 + 16 + border;
			int stripTop;
			int stripBottom = (stripTop = areaTop + spare / 2 + 18 + 4) + (imageTables[5][1] & 255) + border * 2;
			drawWindow(g, stripLeft, stripTop, stripRight, stripBottom);
			int flagY = stripTop + border;
			byte[] flags = { 6, 16, 2, 12, 8, 10, 7, 11, 15, 5 };
			// Filled from the first bytes of the level records before use.
			for (int i = 0; i < 10; i++) {
				flags[i] = (byte) StreetCanvas.readUnsignedByte(teamTable, offsetLevels + i * 4);
			}
			drawFlagStrip(g, stripX, flagY, (imageTables[5][0] & 255) + 8, activePlayerId, flags, 0, 10, true);
			int flagX = stripX;
			int league = (activePlayerId - 1 + 10) % 10;
			for (int k = 0; k < 3; k++) {
				// A padlock covers leagues above maxLevel and blinks on maxLevel itself while the
				// unlock highlight lasts; the mark shows a league whose cup is won with seven
				// wins.
				if (league > maxLevel || league == maxLevel && highlightUntil > 0L && currentTime() % 300L < 150L) {
					GameUtil.drawImageAt(g, menuImages[13], flagX + (imageTables[5][0] & 255) / 2, flagY + (imageTables[5][1] & 255) / 2, 3);
				}
				if (playerProgress[league] == 3 && levels[league] == 7) {
					drawChevron(g, flagX, flagY, imageTables[5][0] & 255, imageTables[5][1] & 255);
				}
				if (highlightUntil > 0L) {
					redrawPending = 1;
				}
				league++;
				league %= 10;
				flagX += (imageTables[5][0] & 255) + 8;
			}
			drawArrows(g, stripLeft, stripRight, flagY + (stripBottom - flagY) / 2, 2);
		}
		if (action == 31 && selected) {
			selectPalette(0, 526344);
			drawText(g, textBytes, 0, copyTextTo(0, 74), left + 2, row1Y + 9, 6);
			drawMenuText(g, itemOffset(2, StreetCanvas.readUnsignedByte(teamTable, opponentOff + 0)), left + 2, row2Y + 9, 6);
			int rating = StreetCanvas.readUnsignedByte(teamTable, opponentOff + 1);
			drawText(g, textBytes, 0, formatNumber(rating, 0, 0, false, false), right - 2, row2Y + 9, 10);
			selectPalette(0, 16777215);
			drawText(g, textBytes, 0, copyTextTo(0, 75), left + width / 2, boxY + 1 + 9, 3);
			drawText(g, textBytes, 0, copyTextTo(0, 76), left + width / 2, boxY + 1 + 18 + 1 + 9, 3);
		}
		if (action == 32 && selected) {
			selectPalette(0, 16777215);
			drawText(g, textBytes, 0, copyTextTo(0, 8), left + width / 2, boxY + 1 + 9, 3);
			drawText(g, textBytes, 0, copyTextTo(0, 77), left + width / 2, boxY + 1 + 18 + 1 + 9, 3);
			selectPalette(0, 526344);
			drawText(g, textBytes, 0, copyTextTo(0, 81), left + 2, row1Y + 9, 6);
			drawMenuText(g, itemOffset(0, rank), left + 2, row2Y + 9, 6);
			drawText(g, textBytes, 0, formatNumber(averageSquadRating(), 0, 0, false, false), right - 2, row2Y + 9, 10);
		}
		if (action == 33 && selected) {
			selectPalette(0, 526344);
			drawMenuText(g, itemOffset(7, levelName), left + 2, row1Y + 9, 6);
			int required = StreetCanvas.readUnsignedByte(teamTable, offsetLevels + activePlayerId * 4 + 1);
			int requiredEnd = formatNumber(required, copyTextTo(0, 72), 0, false, true);
			drawText(g, textBytes, 0, requiredEnd, left + 2, row2Y + 9, 6);
			int fee = StreetCanvas.readShortLE(teamTable, offsetLevels + activePlayerId * 4 + 2);
			int feeEnd = formatNumber(fee, copyTextTo(0, 71), 0, false, true);
			drawText(g, textBytes, 0, feeEnd, left + 2 + width / 2, row2Y + 9, 6);
			int line1 = 102;
			int line2 = 103;
			// The message lines depend on the cup stage. For a cup not yet entered, a low squad
			// rating is reported before a lack of money.
			if (playerProgress[activePlayerId] == 0) {
				if (averageSquadRating() < required) {
					line1 = 82;
					line2 = 83;
				} else if (money < fee) {
					line1 = 79;
					line2 = 80;
				}
			}
			if (playerProgress[activePlayerId] == 1) {
				line1 = 104;
				line2 = 105;
			}
			if (playerProgress[activePlayerId] == 2) {
				line1 = 106;
				line2 = 107;
			}
			if (playerProgress[activePlayerId] == 3) {
				line1 = 100;
				line2 = 101;
			}
			selectPalette(0, 16777215);
			drawText(g, textBytes, 0, copyTextTo(0, line1), left + width / 2, boxY + 1 + 9, 3);
			drawText(g, textBytes, 0, copyTextTo(0, line2), left + width / 2, boxY + 1 + 18 + 1 + 9, 3);
		}
		if (menuId == 27) {
			return 1;
		}
		return 0;
	}

	private static int drawHighlight(Graphics g, int textId, int y) {
		// Draws the highlight bar behind a row, from half a font height left of the area to the
		// mirrored right edge, widening it when the text plus the right cap does not fit.
		int x = buttonLeft - fontHeight[0] / 2;
		int top = y + (fontHeight[0] - fontDescent[0]) / 2 - 9;
		int right = 240 - x;
		int capWidth = imageTables[2][4] & 255;
		int width = textWidthAt(0, tableEntryOffset(textId, 0));
		if (buttonLeft + width > right - capWidth - 2) {
			right = buttonLeft + width + capWidth + 2;
		}
		drawBar(g, menuImages[2], imageTables[2], 4, -1, 0, 1, x, right, top, false);
		return 0;
	}

	// Player card: name strip, position / rating / best skill strip, optional footer
	private static void drawPlayerCard(Graphics g, int player, int x, int width, int top, int divider, int statsBottom, int bottom,
			int outerColor, int middleColor, int innerColor) {
		// With bottom at 0 or less, the card ends at statsBottom and has no footer. Three nested
		// rectangles in the outer, middle and inner colours form the frame.
		int height = statsBottom - top;
		if (bottom > 0) {
			height = bottom - top;
		}
		g.setColor(outerColor);
		g.fillRect(x, top, width, height);
		x++;
		top++;
		width -= 2;
		height -= 2;
		g.setColor(middleColor);
		g.fillRect(x, top, width, height);
		x++;
		top++;
		width -= 2;
		height -= 2;
		g.setColor(innerColor);
		g.fillRect(x, top, width, height);
		x++;
		top++;
		width -= 2;
		if (bottom > 0) {
			bottom -= 3;
		} else {
			statsBottom -= 3;
		}
		int nameHeight = divider - top;
		int statsHeight = statsBottom - divider;
		int footerHeight = bottom - statsBottom;
		g.setColor(12303257);
		g.fillRect(x, top, width, nameHeight);
		g.setColor(14540236);
		g.fillRect(x, divider, width, statsHeight);
		if (footerHeight > 0) {
			g.setColor(12303257);
			g.fillRect(x, statsBottom, width, bottom - statsBottom);
		}
		selectPalette(0, 16777215);
		loadEntryValues(player);
		drawText(g, teamTable, entryValues[9], entryValues[8], x + width / 2, top + nameHeight - 1, 33);
		// Position, rating badge and best-skill icon sit at 1/6, 1/2 and 5/6 of the width.
		int positionX = x + width / 6;
		int ratingX = x + width / 2;
		int iconX = x + width * 5 / 6;
		int midY = divider + statsHeight / 2;
		drawMenuText(g, itemOffset(8, entryValues[1]), positionX, midY, 3);
		g.setColor(88, 88, 82);
		// The badge is four concentric circles with diameters 30, 28, 26 and 24.
		g.fillArc(ratingX - 14 - 1, midY - 14 - 1, 30, 30, 0, 360);
		g.setColor(241, 241, 235);
		g.fillArc(ratingX - 14, midY - 14, 28, 28, 0, 360);
		g.setColor(56, 3, 0);
		g.fillArc(ratingX - 14 + 1, midY - 14 + 1, 26, 26, 0, 360);
		g.setColor(9177088);
		g.fillArc(ratingX - 14 + 2, midY - 14 + 2, 24, 24, 0, 360);
		selectPalette(0, 526344);
		drawText(g, textBytes, 0, formatNumber(entryValues[10], 0, 2, false, false), ratingX, midY, 3);
		int icon = bestSkillIcon();
		GameUtil.drawByteFrame(g, menuImages[9], imageTables[9], icon, iconX, midY, 4, 3);
		selectPalette(0, 16777215);
	}

	// One cup match box; home -2 stands for the user's team
	private static void drawBracketMatch(Graphics g, int left, int top, int right, int bottom, boolean lineLeft, boolean lineRight,
			int home, int away, int stage) {
		int boxHeight = fontHeight[0] + fontDescent[0] + 4;
		int boxY = top + (bottom - top - boxHeight * 2) / 2;
		int boxWidth = 4 + textWidthAt(0, tableEntryOffset(94, 0));
		int boxX = left + (right - left - boxWidth) / 2;
		int list = 3;
		int homeName;
		if (home == -2) {
			list = 1;
			homeName = rank;
		} else {
			int off = offsetTeams + home * 6;
			homeName = StreetCanvas.readUnsignedByte(teamTable, off + 0);
		}
		int awayOff = offsetTeams + away * 6;
		int awayName = StreetCanvas.readUnsignedByte(teamTable, awayOff + 0);
		g.setColor(140, 8, 0);
		selectPalette(0, 526344);
		if (list == 3) {
			g.setColor(221, 221, 204);
			selectPalette(0, 16777215);
		}
		g.fillRect(boxX, boxY, boxWidth, boxHeight);
		g.setColor(0);
		g.drawRect(boxX, boxY, boxWidth, boxHeight);
		// Names show only once the stage is reached; stage 0 is the quarter-finals, so those
		// always show.
		if (stage <= playerProgress[activePlayerId]) {
			drawMenuText(g, itemOffset(list, homeName), boxX + boxWidth / 2, boxY + 2, 17);
		}
		int awayY = boxY + boxHeight;
		g.setColor(221, 221, 204);
		g.fillRect(boxX, awayY, boxWidth, boxHeight);
		g.setColor(0);
		g.drawRect(boxX, awayY, boxWidth, boxHeight);
		if (stage <= playerProgress[activePlayerId]) {
			selectPalette(0, 16777215);
			drawMenuText(g, itemOffset(3, awayName), boxX + boxWidth / 2, awayY + 2, 17);
		}
		if (lineLeft) {
			g.setColor(16777215);
			g.drawRect(left, awayY - 1, boxX - left - 1, 1);
		}
		if (lineRight) {
			g.setColor(16777215);
			g.drawRect(boxX + boxWidth + 1, awayY - 1, right - (boxX + boxWidth + 1), 1);
		}
	}

	private static void drawYesNo(Graphics g, boolean yes, int x, int y) {
		// The arrows are spaced by the wider of strings 67 and 35 so they stay put when the choice
		// toggles.
		int width = textWidthAt(0, tableEntryOffset(67, 0));
		int width2;
		if ((width2 = textWidthAt(0, tableEntryOffset(35, 0))) > width) {
			width = width2;
		}
		int answer = 35;
		if (yes) {
			answer = 67;
		}
		drawText(g, textBytes, 0, copyTextTo(0, answer), x, y, 3);
		drawArrows(g, x - width / 2, x + width / 2, y, 2);
	}

	// Horizontal bar from frames: optional left cap, repeated middle, optional right cap
	public static void drawBar(Graphics g, Image image, byte[] frames, int stride, int leftFrame, int midFrame, int rightFrame,
			int x1, int x2, int y, boolean outside) {
		// With outside set, the caps are placed beyond x1 and x2 rather than inside them.
		if (outside) {
			if (leftFrame >= 0) {
				x1 -= frames[leftFrame * stride] & 255;
			}
			if (rightFrame >= 0) {
				x2 += frames[rightFrame * stride] & 255;
			}
		}
		if (leftFrame >= 0) {
			GameUtil.drawByteFrame(g, image, frames, leftFrame, x1, y, stride, 0);
			x1 += frames[leftFrame * stride] & 255;
		}
		if (rightFrame >= 0) {
			int capX = x2 - (frames[rightFrame * stride] & 255);
			x2 = capX;
			int drawX = capX;
			// The right cap is kept on the 240-pixel screen.
			if (capX + (frames[rightFrame * stride] & 255) > 240) {
				drawX = 240 - (frames[rightFrame * stride] & 255);
			}
			GameUtil.drawByteFrame(g, image, frames, rightFrame, drawX, y, stride, 0);
		}
		int midWidth = frames[midFrame * stride] & 255;
		// Middle tiles repeat while a whole one fits, then one more is placed flush against x2,
		// overlapping the previous tile to close any gap.
		for (; x1 + midWidth < x2; x1 += frames[midFrame * stride] & 255) {
			GameUtil.drawByteFrame(g, image, frames, midFrame, x1, y, stride, 0);
		}
		GameUtil.drawByteFrame(g, image, frames, midFrame, x2 - midWidth, y, stride, 0);
		g.setClip(0, 0, 240, 320);
	}

	private static void drawWindow(Graphics g, int left, int top, int right, int bottom) {
		// Draws a frame from eight tiles: corners 0, 2, 5 and 7, top and bottom edges 1 and 6,
		// sides 3 and 4, with each edge run ending in a tile snapped flush to the far side. The
		// interior is filled in half-tile steps by clipping to half the width of the record at
		// bytes 16 to 19.
		g.setClip(0, 0, 240, 320);
		int tile = imageTables[10][0] & 255;
		GameUtil.drawByteFrame(g, menuImages[10], imageTables[10], 0, left, top, 4, 0);
		GameUtil.drawByteFrame(g, menuImages[10], imageTables[10], 2, right - tile, top, 4, 0);
		GameUtil.drawByteFrame(g, menuImages[10], imageTables[10], 5, left, bottom - tile, 4, 0);
		GameUtil.drawByteFrame(g, menuImages[10], imageTables[10], 7, right - tile, bottom - tile, 4, 0);
		for (int x = left + tile; x < right - tile; x += tile) {
			if (x + tile >= right - tile) {
				x = right - tile - tile;
			}
			GameUtil.drawByteFrame(g, menuImages[10], imageTables[10], 1, x, top, 4, 0);
			GameUtil.drawByteFrame(g, menuImages[10], imageTables[10], 6, x, bottom - tile, 4, 0);
		}
		for (int y = top + tile; y < bottom - tile; y += tile) {
			if (y + tile >= bottom - tile) {
				y = bottom - tile - tile;
			}
			GameUtil.drawByteFrame(g, menuImages[10], imageTables[10], 3, left, y, 4, 0);
			GameUtil.drawByteFrame(g, menuImages[10], imageTables[10], 4, right - tile, y, 4, 0);
		}
		int innerLeft = left + tile;
		int innerRight = right - tile;
		int innerBottom = bottom - tile;
		for (int y = top + tile; y < innerBottom; y += tile) {
			if (y + tile >= innerBottom) {
				y = innerBottom - tile;
			}
			for (int x = innerLeft; x < innerRight; x += tile / 2) {
				if (x + tile / 2 >= innerRight) {
					x = innerRight - tile / 2;
				}
				g.setClip(x, y, (imageTables[10][16] & 255) / 2, imageTables[10][17] & 255);
				g.drawImage(menuImages[10], x - (imageTables[10][18] & 255), y - (imageTables[10][19] & 255), 20);
			}
		}
		g.setClip(0, 0, 240, 320);
	}

	private static void drawArrows(Graphics g, int left, int right, int y, int anchor) {
		// The left arrow ends a third of its width before left, and the right arrow starts a third
		// of its width after right. Anchor 2 centres the arrows on y, and 32 puts their bottom
		// there.
		g.setClip(0, 0, 240, 320);
		if (anchor == 2) {
			y -= imageTables[8][1] / 2;
		}
		if (anchor == 32) {
			y -= imageTables[8][1];
		}
		GameUtil.drawByteFrame(g, menuImages[8], imageTables[8], 0, left - imageTables[8][0] * 4 / 3, y, 4, 0);
		GameUtil.drawByteFrame(g, menuImages[8], imageTables[8], 1, right + imageTables[8][0] / 3, y, 4, 0);
	}

	private static void drawTeamHeader(Graphics g, int team, int x, int rightX, int y, int mode, int rating) {
		// Mode 0 names the country through the team's flag byte, 1 the user's team, and 2 the
		// current opponent, taken from the bracket in a cup match. The rating is right-aligned at
		// rightX.
		selectPalette(0, 526344);
		if (mode == 0) {
			drawMenuText(g, itemOffset(4, StreetCanvas.readUnsignedByte(teamTable, offsetFlags + team)), x, y, 6);
		}
		if (mode == 1) {
			drawMenuText(g, itemOffset(0, rank), x, y, 6);
		}
		if (mode == 2) {
			int off = offsetTeams + activePlayerId * 7 * 6 + playerIds[activePlayerId] * 6;
			int name = StreetCanvas.readUnsignedByte(teamTable, off + 0);
			if (matchType == 34) {
				int[] slots = { 1, 17, 25 };
				name = StreetCanvas.readUnsignedByte(teamTable, offsetTeams + activePlayer[slots[playerProgress[activePlayerId]]] * 6 + 0);
			}
			drawMenuText(g, itemOffset(2, name), x, y, 6);
		}
		drawText(g, textBytes, 0, formatNumber(rating, 0, 0, false, false), rightX, y, 10);
	}

	// Three flags around the current one, wrapping over count entries
	private static void drawFlagStrip(Graphics g, int x, int y, int step, int current, byte[] flags, int offset, int count, boolean highlight) {
		g.setClip(0, 0, 240, 320);
		for (int k = 0; k < 3; k++) {
			// For current 0 of 16, the strip shows entries 15, 0 and 1; frame 19 marks the centre
			// one.
			GameUtil.drawByteFrame(g, menuImages[5], imageTables[5], flags[offset + (current + k + count - 1) % count] & 255, x, y, 4, 0);
			g.setColor(0);
			g.drawRect(x, y, imageTables[5][0] - 1, imageTables[5][1] - 1);
			if (k == 1 && highlight) {
				GameUtil.drawByteFrame(g, menuImages[5], imageTables[5], 19, x - 4, y - 4, 4, 0);
			}
			x += step;
		}
		g.setClip(0, 0, 240, 320);
	}

	private static void drawLineupRows(Graphics g, int team, int selected, int x, int width, int y, int step, int rowHeight,
			int indent, boolean showRating) {
		// Four lineup rows of one side. Keepers get a darker fill, and the selected row gets a
		// dark fill with arrows; the rating is drawn when showRating is set.
		for (int k = 0; k < 4; k++) {
			int player;
			loadEntryValues(player = lineups[team][k]);
			g.setColor(221, 221, 204);
			if (player == -1) {
				g.setColor(187, 187, 170);
			}
			if (entryValues[1] == 0) {
				g.setColor(187, 187, 136);
			}
			if (k == selected) {
				drawArrows(g, x, x + width, y + rowHeight / 2, 2);
			}
			g.fillRect(x, y, width, rowHeight);
			g.setColor(1254450);
			g.drawRect(x, y, width, rowHeight);
			selectPalette(0, 16777215);
			if (k == selected) {
				g.setColor(526344);
				g.fillRect(x, y, width, rowHeight);
				selectPalette(0, 526344);
			}
			drawText(g, teamTable, entryValues[9], entryValues[8], x + indent + 2, y + rowHeight - 1, 36);
			if (showRating) {
				drawText(g, textBytes, 0, formatNumber(entryValues[10], 0, 0, false, false), x + width - indent, y + rowHeight - 1, 40);
			}
			y += step;
		}
	}

	private static int averageSquadRating() {
		// Average rating over all eight slots, custom player included, rounded down.
		int sum = 0;
		for (int i = 0; i < 8; i++) {
			loadEntryValues(saveProgress[i][0]);
			sum += entryValues[10];
		}
		return sum / 8;
	}

	// Icon of the highest skill of the loaded player; 0 for keepers
	private static int bestSkillIcon() {
		int icon = 1;
		int best = 0;
		// Record values 3 to 7 map to icons 1 to 5. Ties keep the earlier value, and all zeros
		// leave icon 1.
		for (int s = 3; s <= 7; s++) {
			if (entryValues[s] > best) {
				best = entryValues[s];
				icon = s - 3 + 1;
			}
		}
		if (entryValues[1] == 0) {
			icon = 0;
		}
		return icon;
	}

/**
 * Computes the average rating across the four given player identifiers.
 *
 * @param p1 First player ID
 * @param p2 Second player ID
 * @param p3 Third player ID
 * @param p4 Fourth player ID
 * @return Average rating of the four players
 */
	private static int averageOf4(int p1, int p2, int p3, int p4) {
		loadEntryValues(p1);
		int sum = entryValues[10];
		loadEntryValues(p2);
		sum += entryValues[10];
		loadEntryValues(p3);
		sum += entryValues[10];
		loadEntryValues(p4);
		// entryValues is overwritten by each load, so every rating is added before the next call.
		return (sum + entryValues[10]) / 4;
	}

/**
 * Looks up a name table entry and stores the offset of its text in output[0]
 * and its length in output[1].
 *
 * @param id     ID of the name table entry
 * @param output Output array of size 2
 */
	private static void loadPairFromTable(int id, int[] output) {
		// The names section holds 16-bit offsets of length-prefixed names.
		int off = StreetCanvas.readShortLE(teamTable, offsetNames + 2 * id);
		output[1] = StreetCanvas.readShortLE(teamTable, off);
		output[0] = off + 2;
	}

/**
 * Decides a cup match between two teams by comparing their strength plus a
 * random bonus; writes the winner and the two scores to sortKeys.
 */
	private static void assignSlot(byte home, byte away) {
		sortKeys[0] = home;
		sortKeys[1] = 5;
		sortKeys[2] = (byte) (GameUtil.nextRandom() & 3);
		// Ties go to home. The winner scores 5 and the loser 0 to 3: a home team of strength 60
		// beats an away team of 55 unless the away roll exceeds the home roll by more than 5.
		if (StreetCanvas.readUnsignedByte(teamTable, offsetTeams + away * 6 + 1) + GameUtil.nextRandomBelow(10) > StreetCanvas.readUnsignedByte(teamTable, offsetTeams + home * 6 + 1)
				+ GameUtil.nextRandomBelow(10)) {
			sortKeys[0] = away;
			sortKeys[1] = (byte) (GameUtil.nextRandom() & 3);
			sortKeys[2] = 5;
		}

	}

/**
 * Resets the saved career to its starting values and saves it.
 */
	private static void newGame() {
		progress = 0;
		maxLevel = 2;
		money = 2000;
		rank = 0;
		activePlayerId = 0;

		for (int i = 0; i < 12; ++i) {
			bannerBytes[i] = 0;
		}

		// The name restarts as a single 'A'.
		bannerBytes[0] = 1;
		bannerBytes[2] = 65;

		for (int i = 0; i < 8; ++i) {
			for (int k = 0; k < 8; ++k) {
				saveProgress[i][k] = 0;
			}
		}

		for (int i = 0; i < 10; ++i) {
			levels[i] = 0;
			playerProgress[i] = 0;
			playerIds[i] = 0;
		}

		saveGameData();
	}

/**
 * Loads a player's record into entryValues: [1] position, [2..7] stats,
 * [8] name length, [9] name offset, [10] rating capped at 99.
 * Player -1 is the user's custom player.
 */
	private static void loadEntryValues(int idx) {
		// The custom name is copied into teamTable so it can be drawn like a table name.
		if (idx == -1) {
			entryValues[0] = -2;
			entryValues[8] = bannerBytes[0];
			entryValues[9] = offsetCustomName + 10;

			for (int i = 0; i < 10; ++i) {
				teamTable[entryValues[9] + i] = bannerBytes[i + 2];
			}

			for (int i = 1; i <= 7; ++i) {
				entryValues[i] = saveProgress[7][i];
			}

			// The rating is value 2, capped at 99.
			entryValues[10] = entryValues[2];
			if (entryValues[10] > 99) {
				entryValues[10] = 99;
			}

			return;
		}

		// Player records are 8 bytes: a name id, then seven values.
		int off = offsetPlayers + idx * 8;
		int nameId = StreetCanvas.readUnsignedByte(teamTable, off + 0);
		entryValues[0] = nameId;
		loadPairFromTable(nameId, outPair);
		entryValues[9] = outPair[0];
		entryValues[8] = outPair[1];
		++off;

		for (int i = 1; i <= 7; ++i) {
			entryValues[i] = StreetCanvas.readUnsignedByte(teamTable, off);
			++off;
		}

		entryValues[10] = entryValues[2];
		if (entryValues[10] > 99) {
			entryValues[10] = 99;
		}

	}

/**
 * Fills labelIndices with the flags, venue and text indices of the match
 * about to be played.
 */
	private static void updateRecordEntries() {
		// Match type 1 takes both countries' flags and the chosen venue; other types use fixed
		// indices and the league's level name.
		if (matchType == 1) {
			labelIndices[0] = 5;
			labelIndices[1] = StreetCanvas.readUnsignedByte(teamTable, offsetFlags + teamIds[0]);
			labelIndices[2] = StreetCanvas.readUnsignedByte(teamTable, offsetFlags + teamIds[1]);
			labelIndices[3] = 8;
			labelIndices[4] = labelIndices[1];
			labelIndices[5] = labelIndices[2];
			labelIndices[7] = storedChoice;
			labelIndices[6] = StreetCanvas.readUnsignedByte(teamTable, offsetVenues + storedChoice * 1);
			labelIndices[11] = labelIndices[1];
			labelIndices[12] = labelIndices[2];
		} else {
			labelIndices[0] = 11;
			labelIndices[1] = 1;
			labelIndices[2] = 0;
			labelIndices[3] = 8;
			labelIndices[4] = 17;
			labelIndices[5] = 18;
			labelIndices[7] = activePlayerId;
			labelIndices[6] = StreetCanvas.readUnsignedByte(teamTable, offsetLevels + activePlayerId * 4);
			labelIndices[11] = 17;
			labelIndices[12] = labelIndices[6];
		}

		// Maps labelIndices[6] to an icon, or -1 for none; that index must be below 17.
		int[] pos2icon = { -1, -1, 4, -1, -1, 1, 0, 1, 3, -1, 0, 0, 4, -1, -1, 3, 2 };
		labelIndices[10] = pos2icon[labelIndices[6]];
	}

}
