/*
 * Loads and runs data-driven menus: a binary menu description and per-language texts come from
 * resources, images load one per step, and each paint walks the current screen's element tree,
 * patching a copy of the widget bytes before drawing on a 240x320 area. Keys run command bytes
 * stored with the selected item, which change per-screen variables, switch screens or call menu
 * hooks; variables can mirror a 256-int settings array kept in a record store per menu. Menu 1's
 * hooks turn teamdata.bin into team, kit, league and squad data. State is all static, with readPos
 * and headerPos as cursors into the menu data, so load's steps must finish before paint or
 * handleKeys.
 */
import com.cyreria.GameMIDlet;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;

/**
 * Every member is static; the constructor only stores the engine and resets the shared buffers, so
 * creating another instance replaces them for all callers.
 */
public class MenuSystem
{
  /**
   * When not -1, opening screen 1 of menu 1 is redirected to screen 2, engine.resume is called and
   * this value is stored in settings[176].
   */
  public static byte resumeValue;
  /**
   * Passed to platformRequest when menu 1 action 5 quits the application.
   */
  public static String exitUrl;
  private static FifaCanvas engine;
  private static Random random;
  /**
   * Index 0..4 into the language code table in loadTexts; -1 means it has not yet been read from
   * menu 30's record store.
   */
  public static int language = -1;
  /**
   * A language chosen but not yet applied; menu 1 applies it to language and settings[2] when it
   * loads texts or opens a screen, and openScreen then clears it.
   */
  public static int pendingLanguage = -1;
  /**
   * paint draws only while this is positive and decrements it per draw; load sets 10 and any
   * nonzero key input sets 1.
   */
  public static int redrawCount;
  public static int menuId;
  /**
   * Reused to build resource names and to receive zero-terminated strings; paletteBuffer receives
   * the second name of each resource entry.
   */
  private static StringBuffer nameBuffer;
  private static StringBuffer paletteBuffer;
  /**
   * Whole menu binary. Its header holds little-endian 2-byte offsets: screen table at 2, templates
   * at 4, widgets at 6, fonts at 8, resource list at 12, plus the default screen id at byte 16.
   */
  private static byte[] menuData;
  /**
   * Text table for the current menu and language; a 2-byte offset per text id starts at byte 2's
   * value plus 2, and bytes 6..7 give the size used for textBuffer.
   */
  private static byte[] textData;
  /**
   * Cursor for readByte, readShort, readInt and readString. Resource loading, paint, drawElements
   * and syncVariables all move it, so jumps elsewhere save and restore it.
   */
  private static int readPos;
  /**
   * Second cursor, used by the readHeader methods for screen headers in openScreen and item
   * command records in processKeys, so those parses never disturb readPos.
   */
  private static int headerPos;
  /**
   * Set by openScreen from the header; widgetOffset..fontOffset is the widget region, and
   * screenOffset is -1 when the screen id has no entry, which makes paint and syncVariables do
   * nothing.
   */
  private static int templateOffset;
  private static int widgetOffset;
  private static int fontOffset;
  private static int screenOffset;
  private static int textIndexOffset;
  /**
   * Working copy of the widget region: a 2-byte offset per widget index, then widget records whose
   * first byte is the type. Patches write into it and resetWidgets restores it from menuData.
   */
  private static byte[] widgets;
  /**
   * Target buffer of getText, sized from the text table header so a line plus its zero terminator
   * fits.
   */
  public static char[] textBuffer;
  public static Graphics graphics;
  public static int resourceCount;
  /**
   * Per resource, one image per palette, or a single image when no palette file is named.
   */
  private static Image[][] images;
  /**
   * Per resource, records of frameStride bytes: width, height, source x, source y and, in 6-byte
   * records, two signed offsets. Font resources start with a 256-byte table mapping each character
   * code to a glyph index, 255 for none, with glyph records from byte 256.
   */
  private static byte[][] frames;
  private static byte[] frameStride;
  /**
   * 128-char scratch area: formatNumber writes digits here and wrapText copies the current line
   * here to measure it.
   */
  private static char[] charBuffer;
  /**
   * Two 512-byte texts built at run time in the text table's entry format; getText serves id 255
   * from index 0 and id 254 from index 1.
   */
  public static byte[][] dynamicTexts;
  /**
   * Character count per wrapped line; bit 16 marks a line ended by a backslash, which is drawn one
   * character shorter.
   */
  private static int[] lineLengths;
  private static int lineCount;
  /**
   * First wrapped line shown; keys 4 and 8 page it when the screen has no vertical list.
   */
  private static int firstLine;
  /**
   * How many wrapped lines fit the text box; openScreen sets -1 until wrapText computes it.
   */
  private static int visibleLines;
  /**
   * 256 ints saved per menu. Menu 1 hooks use fixed slots, for example 30..139 as five-int league
   * table rows, 140..161 as the round order and 210..229 as the match lineup.
   */
  public static int[] settings;
  /**
   * Per-screen values, cleared by openScreen; widget patches, text placeholders, commands and
   * hooks all address them by index.
   */
  public static int[] variables;
  /**
   * Per variable: low 6 bits give the value range, 0x80 makes stepping wrap, 0x40 ties the
   * variable to a setting in syncVariables.
   */
  private static byte[] variableFlags;
  /**
   * Index of the selected item among selectable template instances, counted in drawing order.
   */
  private static int cursor;
  /**
   * With 0, every item is treated as selected and keys 4 and 8 scroll the second list; otherwise
   * the direction keys move the cursor by steps stored with the item.
   */
  private static int navigationMode;
  /**
   * True while the selected template instance is drawn, so containers use their selected-state
   * widget and the template's selected patches apply.
   */
  private static boolean drawingSelected;
  /**
   * menuData position of the selected item's move word and commands, recorded during paint;
   * openScreen sets -1, so commands are ignored until the new screen has been painted once.
   */
  private static int selectedItemPos;
  /**
   * Screen that back commands (actions 2 and 3) return to; forward commands set it.
   */
  private static int previousScreen;
  public static int screenId;
  /**
   * Two lists of five ints, at 0 and 5: current index, current offset, largest index (-1 when
   * absent), a 2-byte extent and the menuData position of an offset table. The first list shifts
   * elements horizontally, the second vertically.
   */
  private static int[] scrollState = new int[10];
  /**
   * Shared across drawElements recursion: 0..3 is the current element box and 4..7 a container box
   * that adjustElementRect positions leaves against.
   */
  private static int[] rect = new int[8];
  private static boolean resourcesLoaded;
  // Accented characters 192..252: base character and accent glyph pairs
  private static byte[] accentMap = {
            65, 24, 65, 30, 65, 18, 65, 12, 65, 6, 0, 0, -58, 0, -57, 0,
            69, 24, 69, 30, 69, 18, 69, 6, 73, 24, 73, 30, 73, 18, 73, 6,
            0, 0, -47, 0, 79, 24, 79, 30, 79, 18, 79, 12, 79, 6, 0, 0,
            0, 0, 85, 24, 85, 30, 85, 18, 85, 6, 0, 0, 0, 0, -33, 0
  };
  /**
   * teamdata.bin: byte 0 is the league count, then a 2-byte offset per league, then 4-byte color
   * entries. A league holds a team count and 2-byte team offsets; a team record holds its name at
   * 0, short name at 16, kit bytes from 19, formation and preferred players at 27..28, a rating at
   * 29 and players from 30.
   */
  private static byte[] teamData;
  /**
   * Pairs for the current round as team indexes, home first; 11 rows hold up to 22 teams.
   */
  private static byte[][] fixtures;
  /**
   * Raw shirt image bytes, passed with one side's kit colors to engine.buildPaletteImage.
   */
  private static byte[] shirtData;
  /**
   * Per side, five RGB colors chosen by pickKits; startMatch sends them to the engine as stats
   * 5..9.
   */
  private static int[][] kitColors;
  /**
   * Filled by engine.computeLayout; each row holds y then x with 16 fraction bits, which
   * adjustElementRect drops with >> 16.
   */
  private static int[][] formation;
  /**
   * True when the menus are opened from a running match; turns on substitution rules and status
   * display in the lineup.
   */
  public static boolean inMatchMenu;
  /**
   * Sound and vibration choices carried between menus 1, 2 and 3 across unload and load; -1 means
   * nothing was recorded.
   */
  private static byte savedSound = -1;
  private static byte savedVibration = -1;
  /**
   * Major, minor and micro parts of the MIDlet-Version property, shown on menu 1 screen 5.
   */
  private static int[] version = { 0, 0, 0 };
  /**
   * Per lineup slot: low 2 bits are a status shown in the lineup, and 4 is set on a player
   * substituted off, so his value stays above 1 and the swap rules refuse to bring him back.
   */
  public static byte[] playerStatus;
  /**
   * Substitutions made in the current match; swaps are allowed while it is at most 2, so a fourth
   * is refused.
   */
  private static int substitutions;
  /**
   * One badge image per league index, shown through resource slot 1.
   */
  private static Image[] badges;
  /**
   * Row 0 holds five RGB colors; each later row, one per formation, says how many of the 20 lineup
   * slots take each color in turn, every row summing to 20.
   */
  private static int[][] positionColors = {
                           { 14993039, 9752252, 10273500, 13279900, 11382189 }, { 1, 4, 4, 2, 9 }, { 1, 4, 5, 1, 9 },
                           { 1, 5, 4, 1, 9 }, { 1, 3, 4, 3, 9 }, { 1, 3, 5, 2, 9 }, { 1, 4, 3, 3, 9 }, { 1, 4, 5, 1, 9 },
                           { 1, 4, 5, 1, 9 }, { 1, 4, 4, 2, 9 }, { 1, 5, 3, 2, 9 }
  };
  /**
   * Per formation, the position id of each of the 11 starters, copied into variables 30..40 by
   * fillFormationInfo.
   */
  public static byte[][] formationPositions = {
                            { 0, 1, 2, 4, 5, 6, 7, 9, 10, 14, 16 }, { 0, 1, 2, 4, 5, 6, 7, 8, 9, 10, 15 },
                            { 0, 1, 2, 3, 4, 5, 6, 7, 9, 10, 15 }, { 0, 2, 3, 4, 6, 7, 9, 10, 14, 15, 16 },
                            { 0, 2, 3, 4, 6, 7, 8, 9, 10, 14, 16 }, { 0, 1, 2, 4, 5, 7, 8, 9, 14, 15, 16 },
                            { 0, 1, 2, 4, 5, 7, 9, 11, 12, 13, 15 }, { 0, 1, 2, 4, 5, 7, 8, 9, 11, 13, 15 },
                            { 0, 1, 2, 4, 5, 7, 8, 9, 12, 14, 16 }, { 0, 1, 2, 3, 4, 5, 7, 9, 12, 14, 16 }
  };
  /**
   * Bits per packed player attribute, 30 in total, leaving the top 2 bits of the 32-bit word for
   * stats[10] in loadSquad.
   */
  private static byte[] statBits = { 4, 3, 2, 2, 1, 6, 3, 3, 3, 3 };
  /**
   * statScale and statBase map each raw attribute onto base..100 percent and then scale it, as
   * traced in loadSquad.
   */
  private static int[] statScale = { 255, 255, 255, 40, 50, 210, 40, 255, 255, 100 };
  private static int[] statBase = { 50, 50, 50, 50, 50, 60, 50, 50, 50, 50 };
  /**
   * Engine time scale for match length settings 0..2.
   */
  private static byte[] matchLengths = { 3, 5, 7 };
  /**
   * Eight scenarios of 13 ints, then -1: home league, home team, away league, away team, minute,
   * home goals, away goals, a value for variables[1], a base for variables[2] and [3], then four
   * values passed to the engine in startMatch.
   */
  private static int[] scenarios = {
                           0, 8, 0, 18, 27, 0, 2, 0, 1, 0, 4, 48, 80, 3, 4, 0, 0, 22, 0, 1, 1, 0, 1, 1, 48, 162, 3, 7, 3, 15, 70, 0,
                           3, 2, 0, 0, 4, 48, 80, 4, 7, 3, 19, 6, 0, 1, 3, 1, 1, 1, 48, 162, 0, 8, 4, 11, 45, 0, 3, 4, 1, 1, 4, 48,
                           80, 4, 7, 4, 12, 67, 0, 3, 5, 0, 0, 4, 48, 80, 2, 8, 4, 11, 60, 1, 3, 6, 0, 0, 4, 48, 80, 1, 9, 1, 14, 51,
                           1, 2, 7, 1, 0, 4, 48, 80, -1
  };
  /**
   * Per career league (settings[169]) and round (settings[163]), a bit mask over the six picks in
   * conditionMap; onAction redraws a random pick until its bit is set.
   */
  private static byte[][] conditionMasks = {
                            { 6, 6, 6, 6, 6, 15, 15, 15, 15, 15, 13, 13, 13, 13, 13, 29, 29, 29, 29, 29, 13, 13, 13, 13, 13, 15,
                              15, 15, 6, 6, 6 },
                            { 6, 6, 6, 6, 6, 6, 6, 6, 15, 15, 15, 15, 15, 13, 13, 13, 13, 13, 13, 13, 15, 15, 15, 15, 15, 15, 6, 6,
                              6, 6, 6 },
                            { 6, 6, 6, 6, 6, 6, 6, 6, 15, 15, 15, 15, 15, 13, 13, 13, 13, 13, 13, 13, 15, 15, 15, 15, 15, 15, 6, 6,
                              6, 6, 6 },
                            { 6, 6, 6, 6, 6, 6, 6, 6, 6, 15, 15, 15, 15, 13, 13, 13, 13, 13, 13, 13, 15, 15, 15, 15, 6, 6, 6, 6, 6,
                              6, 6 },
                            { 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 15, 15, 15, 15, 15, 15, 15, 15, 16, 15, 15, 15, 15, 6, 6, 6, 6, 6, 6, 6 },
                            { 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31,
                              31, 31, 31, 31, 31, 31, 31 }
  };
  /**
   * Maps a pick 0..5 to the engine's colorSet.
   */
  private static byte[] conditionMap = { 0, 4, 2, 1, 0, 3 };

  /**
   * Only resets the language state and allocates name buffers; load must run before any drawing or
   * input.
   */
  public MenuSystem(FifaCanvas gameEngine)
  {
    language = -1;
    pendingLanguage = -1;
    engine = gameEngine;
    random = new Random();
    nameBuffer = new StringBuffer(32);
    paletteBuffer = new StringBuffer(32);
    playerStatus = new byte[20];
  }

  /**
   * Reads the language from menu 30's store on first use, then loads the text table for the menu
   * and language. loadSettings writes settings and uses menuId, so settings must be allocated and
   * menuId is switched to 30 and back to menu. Always returns true; a missing text resource
   * surfaces as an exception from the index reads.
   */
  private static boolean loadTexts(int menu)
  {
    if (textData != null)
    {
      textData = null;
      System.gc();
    }
    try
    {
      if (language < 0)
      {
        // The language is kept in the record store of menu 30
        menuId = 30;
        // A result of 0 means the store was read, so settings[2] holds the saved language;
        // otherwise language 0 and banner 1 are used.
        if (loadSettings() == 0)
        {
          pendingLanguage = language = settings[2];
          engine.bannerId = 0;
        }
        else
        {
          language = 0;
          engine.bannerId = 1;
        }
      }
    }
    catch (Exception e)
    {
      language = 0;
      if (pendingLanguage >= 0)
        language = pendingLanguage;
    }
    menuId = menu;
    // A pending choice wins on menu 1 and is also written to settings[2] so its screens show it.
    if (pendingLanguage >= 0 && menuId == 1)
      settings[2] = language = pendingLanguage;
    char[][] codes = { { 'e', 'n' }, { 'f', 'r' }, { 'd', 'e' }, { 'i', 't' }, { 'e', 's' } };
    nameBuffer.setLength(0);
    // Positions 5 and 6 take the menu's two digits and 8..9 the language code, e.g. menu 3 with
    // language 1 gives /menu03_fr.txb.
    nameBuffer.insert(0, "/menu00_en.txb");
    nameBuffer.setCharAt(5, (char) (48 + menuId / 10));
    nameBuffer.setCharAt(6, (char) (48 + menuId % 10));
    nameBuffer.setCharAt(8, codes[language][0]);
    nameBuffer.setCharAt(9, codes[language][1]);
    textData = readResource(nameBuffer.toString());
    textIndexOffset = (textData[2] & 0xFF) + 2;
    textBuffer = new char[(textData[6] & 0xFF) | (textData[7] & 0xFF) << 8];
    return true;
  }

  /**
   * Loads a menu in steps so a caller can show progress: step 0 reads the menu binary and texts
   * and allocates per-menu arrays, steps 1..resourceCount load one resource each, and step
   * resourceCount+1 builds widgets, runs the load hook and opens a screen (screen <= 0 picks the
   * default). Steps must run in order since readPos carries between them; any exception records
   * the step and menu in the engine.
   */
  public static void load(int menu, int step, int screen)
  {
    try
    {
      if (step == 0)
      {
        menuId = menu;
        charBuffer = new char[128];
        lineLengths = new int[200];
        variables = new int[256];
        settings = new int[256];
        variableFlags = new byte[256];
        dynamicTexts = new byte[2][512];
        resourcesLoaded = false;
        nameBuffer.setLength(0);
        // e.g. menu 12 gives /menu12.bin.
        nameBuffer.insert(0, "/menu00.bin");
        nameBuffer.setCharAt(5, (char) (48 + menuId / 10));
        nameBuffer.setCharAt(6, (char) (48 + menuId % 10));
        menuData = readResource(nameBuffer.toString());
        if (!loadTexts(menuId))
          return;
        // Resource list: a count byte, then per resource three zero-terminated names read by the
        // later steps: image, palette and frame table.
        readPos = (menuData[12] & 0xFF) | (menuData[13] & 0xFF) << 8;
        int count = readByte();
        images = new Image[count][];
        frames = new byte[count][];
        frameStride = new byte[count];
        resourceCount = count;
        // Tells the engine how many resource steps follow.
        engine.menuCursor = count;
        System.gc();
      }
      else if (resourceCount > 0 && step > 0 && step < 1 + resourceCount)
      {
        int index = step - 1;
        engine.menuCount = index;
        int width = -1;
        int height = -1;
        readString(nameBuffer);
        readString(paletteBuffer);
        if (nameBuffer.length() > 0)
        {
          if (paletteBuffer.length() > 0)
          {
            byte[] imageBytes = readResource(nameBuffer.toString());
            byte[] paletteBytes = readResource(paletteBuffer.toString());
            // Palette file: bytes 4..5 give one palette's size and palettes follow an 8-byte
            // header, e.g. 136 bytes with size 64 give (136 - 8) / 64 = 2 images.
            int paletteSize = (paletteBytes[4] & 0xFF) | (paletteBytes[5] & 0xFF) << 8;
            int paletteCount = (paletteBytes.length - 8) / paletteSize;
            images[index] = new Image[paletteCount];
            // One image per palette
            for (int i = 0; i < paletteCount; i++)
              images[index][i] = ResourceUtil.loadImageFromBuffer(imageBytes, paletteBytes, imageBytes.length, i);
            System.gc();
          }
          else
          {
            images[index] = new Image[1];
            images[index][0] = GameMIDlet.createMIDletImage(nameBuffer.toString());
          }
          // Width and height stay -1 when no image is named, which makes frameRecordSize reject
          // 4-byte records for lengths that fit both sizes.
          width = images[index][0].getWidth();
          height = images[index][0].getHeight();
        }
        readString(nameBuffer);
        if (nameBuffer.length() > 0)
        {
          frames[index] = readResource(nameBuffer.toString());
          frameStride[index] = (byte) frameRecordSize(frames[index], width, height);
        }
      }
      else if ((resourceCount == 0 && step == 1) || (resourceCount > 0 && step == 1 + resourceCount))
      {
        // Sized to the widget region, the span between the font and widget offsets, which
        // resetWidgets copies in full.
        widgets = new byte[((menuData[8] & 0xFF) | (menuData[9] & 0xFF) << 8)
            - ((menuData[6] & 0xFF) | (menuData[7] & 0xFF) << 8)];
        // Cleared before the hook so its loadSettings call and defaults decide every value.
        for (int i = 0; i < 256; i++)
          settings[i] = 0;
        onMenuLoad(menuId);
        if (screen <= 0)
          screen = menuData[16] & 0xFF;
        openScreen(screen);
        // Outside a match, menu 1 starts both the match lineup (210..229) and the career lineup
        // (10..29) from the engine's lineup.
        if (!inMatchMenu && menuId == 1)
        {
          for (int i = 0; i < 20; i++)
          {
            settings[210 + i] = engine.lineup[i];
            settings[10 + i] = settings[210 + i];
          }
        }
        redrawCount = 10;
        System.gc();
      }
    }
    catch (Exception e)
    {
      engine.loadFailed = step;
      engine.loadErrorMenu = menuId;
    }
  }

  /**
   * Runs the menu's unload hook only when save is true, ignoring its failures, then drops every
   * per-menu array and asks for a collection. Language, saved sound and vibration and playerStatus
   * stay for the next menu.
   */
  public static void unload(boolean save)
  {
    if (save)
    {
      try
      {
        onMenuUnload(menuId);
      }
      catch (Exception e)
      {
      }
    }
    if (images != null)
    {
      for (int i = 0; i < images.length; i++)
      {
        if (images[i] != null)
        {
          for (int k = 0; k < images[i].length; k++)
            images[i][k] = null;
        }
        images[i] = null;
        if (frames != null)
          frames[i] = null;
      }
    }
    images = null;
    frames = null;
    frameStride = null;
    menuData = null;
    textData = null;
    textBuffer = null;
    widgets = null;
    charBuffer = null;
    lineLengths = null;
    variables = null;
    settings = null;
    variableFlags = null;
    dynamicTexts = null;
    System.gc();
  }

  /**
   * Advances the random generator on every call, so later random picks depend on how many calls
   * came before. Bit 0x10 also raises 0x40, so commands and callbacks bound to either respond to
   * it; any nonzero input schedules one redraw.
   */
  public static void handleKeys(int keys)
  {
    random.nextInt();
    if ((keys & 0x10) != 0)
      keys |= 0x40;
    processKeys(keys);
    if (keys != 0)
      redrawCount = 1;
  }

  /**
   * Redraws the whole screen only while redrawCount is positive. The screen record starts with
   * font, palette, left and right label text ids, background widget (255 none), margins and
   * navigation mode, then three size-prefixed blocks (variables and two scroll lists) skipped to
   * reach the element tree. Any exception ends the frame silently.
   */
  public static void paint(Graphics g)
  {
    try
    {
      graphics = g;
      if (redrawCount > 0)
      {
        redrawCount--;
        if (screenOffset >= 0)
        {
          readPos = screenOffset;
          int font = readByte();
          int palette = readByte();
          int leftText = readByte();
          int rightText = readByte();
          int background = readByte();
          int margins = readByte();
          readByte();
          int size = readByte();
          readPos += size;
          size = readByte();
          readPos += size;
          size = readByte();
          readPos += size;
          // Reset first so patches left by a previous frame don't leak into this one.
          resetWidgets();
          drawElements(0, 0, 0, 0);
          if (background != 255)
          {
            resetWidgets();
            // The background widget spans the full width at the bottom, e.g. height 30 puts it at
            // y 290.
            int pos = (widgets[(background << 1) + 0] & 0xFF) | (widgets[(background << 1) + 1] & 0xFF) << 8;
            int height = widgetHeight(pos);
            drawWidget(pos, true, 0, 320 - height, 240, height, 0);
          }
          graphics.setClip(0, 0, 240, 320);
          int length = getText(textBuffer, 0, leftText, 0);
          // Margins: low nibble is the horizontal inset, high nibble the distance from the bottom.
          // Anchors 36 and 40 both move y up by the font baseline; 40 also right-aligns the right
          // label at its inset.
          drawTextLine(margins & 0xF, 320 - (margins >> 4), font, textBuffer, 0, length, palette, 255, 36);
          length = getText(textBuffer, 0, rightText, 0);
          drawTextLine(240 - (margins & 0xF), 320 - (margins >> 4), font, textBuffer, 0, length, palette, 255, 40);
        }
      }
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Reads a resource fully, one byte at a time; any failure returns null, so callers fail later at
   * their first index.
   */
  private static byte[] readResource(String name)
  {
    byte[] data = null;
    try
    {
      InputStream in = GameMIDlet.getMIDletResourceAsStream(name);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (int value = in.read(); value >= 0; value = in.read())
        out.write(value);
      data = out.toByteArray();
      in.close();
    }
    catch (Exception e)
    {
    }
    return data;
  }

  /**
   * Reads a zero-terminated string at readPos and leaves readPos after the terminator; a leading
   * zero gives an empty buffer.
   */
  private static String readString(StringBuffer buffer)
  {
    buffer.setLength(0);
    int length = 0;
    char c;
    while ((c = (char) readByte()) != '\0')
    {
      buffer.insert(length, c);
      length++;
    }
    return buffer.toString();
  }

  /**
   * Picks 4- or 6-byte records from a frame table's length. A length fitting both, e.g. 24 bytes
   * as six 4-byte or four 6-byte records, is tested as 4-byte rectangles. A length fitting neither
   * falls back to 4.
   */
  private static int frameRecordSize(byte[] data, int width, int height)
  {
    int length = data.length;
    int count4 = length / 4;
    int count6 = length / 6;
    if (count4 * 4 == length && count6 * 6 == length)
    {
      // Both sizes fit: 4-byte records only if every rectangle lies inside the image
      boolean fits = true;
      for (int i = 0; i < length / 4; i++)
      {
        int w = data[i * 4 + 0] & 0xFF;
        int h = data[i * 4 + 1] & 0xFF;
        int x = data[i * 4 + 2] & 0xFF;
        int y = data[i * 4 + 3] & 0xFF;
        if (w <= 0 || h <= 0 || x + w > width || y + h > height)
        {
          fits = false;
          break;
        }
      }
      if (fits)
        return 4;
      return 6;
    }
    int size;
    if (count4 * 4 == length)
      size = 4;
    else if (count6 * 6 == length)
      size = 6;
    else
      size = 4;
    return size;
  }

  /**
   * The headerPos readers mirror the readPos ones, little-endian, so item commands can be parsed
   * between paints without moving readPos.
   */
  private static int readHeaderByte()
  {
    int value = menuData[headerPos] & 0xFF;
    headerPos++;
    return value;
  }

  private static int readHeaderShort()
  {
    int value = (menuData[headerPos + 0] & 0xFF) | (menuData[headerPos + 1] & 0xFF) << 8;
    headerPos += 2;
    return value;
  }

  private static int readHeaderInt()
  {
    int value = (menuData[headerPos + 0] & 0xFF) | (menuData[headerPos + 1] & 0xFF) << 8
        | (menuData[headerPos + 2] & 0xFF) << 16 | (menuData[headerPos + 3] & 0xFF) << 24;
    headerPos += 4;
    return value;
  }

  /**
   * Unsigned byte at readPos; readShort and readInt read little-endian values the same way.
   */
  private static int readByte()
  {
    int value = menuData[readPos] & 0xFF;
    readPos++;
    return value;
  }

  private static int readShort()
  {
    int value = (menuData[readPos + 0] & 0xFF) | (menuData[readPos + 1] & 0xFF) << 8;
    readPos += 2;
    return value;
  }

  private static int readInt()
  {
    int value = (menuData[readPos + 0] & 0xFF) | (menuData[readPos + 1] & 0xFF) << 8
        | (menuData[readPos + 2] & 0xFF) << 16 | (menuData[readPos + 3] & 0xFF) << 24;
    readPos += 4;
    return value;
  }

  /**
   * Size of the first image of the resource; widgetWidth and widgetHeight use it for image
   * widgets.
   */
  private static int imageWidth(int resource)
  {
    return images[resource][0].getWidth();
  }

  private static int imageHeight(int resource)
  {
    return images[resource][0].getHeight();
  }

  /**
   * 0x10 is Graphics.TOP, combined with the caller's horizontal anchor.
   */
  private static void drawImage(int x, int y, int resource, int image, int anchor)
  {
    graphics.drawImage(images[resource][image], x, y, 0x10 | anchor);
  }

  /**
   * Byte 0 of the frame record is its width; frameHeight reads byte 1.
   */
  private static int frameWidth(int resource, int frame)
  {
    return frames[resource][frameStride[resource] * frame + 0] & 0xFF;
  }

  private static int frameHeight(int resource, int frame)
  {
    return frames[resource][frameStride[resource] * frame + 1] & 0xFF;
  }

  /**
   * Draws a frame's source rectangle; anchor 1 centers it on x and 8 ends it at x, other values
   * keep x as the left edge. drawRegion with anchor 0 places the region by its top-left corner.
   */
  private static void drawFrame(int x, int y, int resource, int frame, int image, int anchor)
  {
    byte[] data = frames[resource];
    int offset = frameStride[resource] * frame;
    if (anchor == 1)
      x -= (data[offset + 0] & 0xFF) / 2;
    else if (anchor == 8)
      x -= data[offset + 0] & 0xFF;
    graphics.drawRegion(images[resource][image], data[offset + 2] & 0xFF, data[offset + 3] & 0xFF,
        data[offset + 0] & 0xFF, data[offset + 1] & 0xFF, 0, x, y, 0);
  }

  /**
   * Copies one line of a text entry into out from pos, expanding placeholders, and ends it with a
   * zero the returned length excludes. Entries start with a line count; each line has a 2-byte
   * length and its bytes, so earlier lines are skipped by length. A line index past the count
   * returns 0 and writes nothing.
   */
  public static int getText(char[] out, int pos, int textId, int line)
  {
    byte[] data;
    int offset;
    if (textId >= 254)
    {
      data = dynamicTexts[1 - (textId - 254)];
      offset = 0;
    }
    else
    {
      data = textData;
      offset = (textData[textIndexOffset + textId * 2 + 0] & 0xFF)
          | (textData[textIndexOffset + textId * 2 + 1] & 0xFF) << 8;
    }
    int length = 0;
    int lines = data[offset] & 0xFF;
    offset++;
    int index = 0;
    while (index < lines)
    {
      int size = (data[offset + 0] & 0xFF) | (data[offset + 1] & 0xFF) << 8;
      offset += 2;
      if (index != line)
      {
        offset += size;
        index++;
        continue;
      }
      int k = 0;
      while (k < size)
      {
        if (data[offset] == 123)
        {
          // '{' starts a placeholder: a type byte, then a 1-based variable or line index
          int reference = data[offset + 2] - 1 & 0xFF;
          int count;
          // Type 1 prints the variable with up to four digits, e.g. variables[2] = 42 gives 42;
          // other types insert a line of dynamicTexts[0] (id 255).
          if (data[offset + 1] == 1)
          {
            count = formatNumber(variables[reference], 4, 0);
            for (int c = 0; c < count; c++)
              out[pos++] = charBuffer[c];
          }
          else
          {
            count = getText(out, pos, 255, reference);
            pos += count;
          }
          length += count;
          // A placeholder takes three bytes (brace, type, reference); these two steps plus the
          // loop's own skip them and count them against the line length.
          offset += 2;
          k += 2;
        }
        else
        {
          out[pos++] = (char) (data[offset] & 0xFF);
          length++;
        }
        k++;
        offset++;
      }
      out[pos] = '\0';
      break;
    }
    return length;
  }

  /**
   * Sums glyph widths plus the font's signed spacing; a space or zero as the last counted
   * character is ignored, so trailing separators don't shift centered or right-aligned text. Font
   * records are 6 bytes at fontOffset: resource, glyph height, baseline, spacing, line gap,
   * palette flag.
   */
  public static int textWidth(int font, char[] text, int start, int count)
  {
    byte spacing = menuData[fontOffset + font * 6 + 3];
    byte[] glyphs = frames[menuData[fontOffset + font * 6 + 0] & 0xFF];
    int width = 0;
    int index = start;
    for (; count > 0; count--)
    {
      int c = text[index] & 0xFF;
      if (count == 1 && (c == 32 || c == 0))
        break;
      // Accented codes are measured by their base letter; the 0x1F mask makes codes 32 apart share
      // an entry, e.g. 201 and 233 both use entry 9.
      if (c >= 192 && c <= 252)
        c = accentMap[((c - 192 & 0x1F) << 1) + 0] & 0xFF;
      // A character without a glyph (255) takes the width of the glyph mapped to code 101.
      if ((glyphs[c] & 0xFF) != 255)
        width += glyphs[(glyphs[c] & 0xFF) * 6 + 256 + 0] + spacing;
      else
        width += glyphs[(glyphs[101] & 0xFF) * 6 + 256 + 0] + spacing;
      index++;
    }
    return width;
  }

  /**
   * Public entry for other classes: sets the shared graphics target, then draws one line.
   */
  public static void drawText(Graphics g, int x, int y, int font, char[] text, int start, int count,
      int palette, int unused, int anchor)
  {
    graphics = g;
    drawTextLine(x, y, font, text, start, count, palette, unused, anchor);
  }

  /**
   * Draws each glyph by clipping to its cell and drawing the whole font image shifted so the
   * glyph's source rectangle lands in the cell. Anchor bit 8 right-aligns and bit 1 centers using
   * textWidth; bit 0x20 moves y up by the baseline. The clip stays on the last glyph, so callers
   * reset it before other drawing.
   */
  private static void drawTextLine(int x, int y, int font, char[] text, int start, int count, int palette,
      int unused, int anchor)
  {
    int baseline = menuData[fontOffset + font * 6 + 2] & 0xFF;
    byte spacing = menuData[fontOffset + font * 6 + 3];
    int imageIndex;
    // Fonts whose byte 5 is 255 have a single image; others pick the image of the given palette.
    if ((menuData[fontOffset + font * 6 + 5] & 0xFF) != 255)
      imageIndex = palette;
    else
      imageIndex = 0;
    Image image = images[menuData[fontOffset + font * 6 + 0] & 0xFF][imageIndex];
    byte[] glyphs = frames[menuData[fontOffset + font * 6 + 0] & 0xFF];
    if (glyphs != null)
    {
      if ((anchor & 9) != 0)
      {
        int width = textWidth(font, text, start, count);
        if ((anchor & 8) != 0)
          x -= width;
        else
          x -= width >> 1;
      }
      if ((anchor & 0x20) != 0)
        y -= baseline;
      int length = glyphs.length;
      // Glyph bytes 4 and 5 are signed offsets from the pen x and from the baseline.
      int top = y + baseline;
      int index = start;
      for (; count > 0; count--)
      {
        byte accent = 0;
        int c = text[index] & 0xFF;
        if (c >= 192 && c <= 252)
        {
          int entry = (c - 192 & 0x1F) << 1;
          accent = accentMap[entry + 1];
          c = accentMap[entry + 0] & 0xFF;
        }
        if ((glyphs[c] & 0xFF) != 255)
        {
          int glyph = (glyphs[c] & 0xFF) * 6 + 256;
          graphics.setClip(x - glyphs[glyph + 4], top - glyphs[glyph + 5], glyphs[glyph + 0], glyphs[glyph + 1]);
          graphics.drawImage(image, x - glyphs[glyph + 4] - (glyphs[glyph + 2] & 0xFF),
              top - glyphs[glyph + 5] - (glyphs[glyph + 3] & 0xFF), 20);
          if (accent > 0)
          {
            // Accent glyphs are stored at the end of the glyph table
            int mark = length - accent;
            // The accent is centered over the base glyph by half their width difference, e.g. a
            // base of 10 and an accent of 4 shift it by 3.
            graphics.setClip(x - glyphs[glyph + 4] + (glyphs[glyph + 0] - glyphs[mark + 0]) / 2,
                top - glyphs[mark + 5], glyphs[mark + 0], glyphs[mark + 1]);
            graphics.drawImage(image, x - glyphs[glyph + 4] + (glyphs[glyph + 0] - glyphs[mark + 0]) / 2
                - (glyphs[mark + 2] & 0xFF), top - glyphs[mark + 5] - (glyphs[mark + 3] & 0xFF), 20);
          }
          // Advance by glyph width plus spacing; missing glyphs advance by the fallback width as
          // in textWidth.
          x += glyphs[glyph + 0] + spacing;
        }
        else
          x += glyphs[(glyphs[101] & 0xFF) * 6 + 256 + 0] + spacing;
        index++;
      }
    }
  }

  /**
   * Splits text into lines no wider than maxWidth and returns their total height. At each space,
   * backslash or last character it measures the characters so far, excluding the current one, and
   * keeps the latest break that still fits. Also sets lineCount and visibleLines, e.g. maxHeight
   * 40 with line height 12 shows 3 lines.
   */
  private static int wrapText(int font, char[] text, int start, int count, int maxWidth, int maxHeight)
  {
    int height = (menuData[fontOffset + font * 6 + 1] & 0xFF) + menuData[fontOffset + font * 6 + 4];
    visibleLines = maxHeight / height;
    int lineStart = 0;
    int breakAt = -1;
    int lines = 0;
    boolean wrap = false;
    for (int i = 0; i < count; i++)
    {
      char c = (char) (text[start + i] & 0xFF);
      if (i == count - 1 || c == ' ' || c == '\\')
      {
        int width = textWidth(font, charBuffer, 0, i - lineStart);
        if (i == count - 1)
        {
          if (width >= maxWidth)
            wrap = true;
        }
        else if (width < maxWidth)
          breakAt = i;
        else
          wrap = true;
      }
      // A backslash forces a line break
      if (c == '\\')
        wrap = true;
      charBuffer[i - lineStart] = c;
      if (wrap)
      {
        // No break fits, as with one long word: back up a character at a time until the prefix
        // fits and break inside the word.
        if (breakAt == -1)
        {
          for (; textWidth(font, charBuffer, 0, i - lineStart + 1) >= maxWidth; i--)
          {
          }
          breakAt = i;
          c = (char) (text[start + i] & 0xFF);
        }
        // The break character stays in the line; i is rewound to the break, so the loop's
        // increment starts the next line right after it.
        lineLengths[lines] = breakAt - lineStart + 1;
        if (c == '\\')
          lineLengths[lines] |= 0x10000;
        lineStart = breakAt + 1;
        i = breakAt;
        lines++;
        breakAt = -1;
        wrap = false;
      }
    }
    // Characters after the last break form the final line.
    if (count - lineStart > 0)
    {
      lineLengths[lines] = count - lineStart;
      lines++;
    }
    lineCount = lines;
    return lines * height;
  }

  /**
   * Glyph height plus the font's signed line gap, the same step wrapText and drawWrappedText use.
   */
  public static int lineHeight(int font)
  {
    return (menuData[fontOffset + font * 6 + 1] & 0xFF) + menuData[fontOffset + font * 6 + 4];
  }

  /**
   * Walks every wrapped line so start stays in step, but draws only lines from first onward that
   * fit in visibleLines; a backslash-ended line is drawn one character shorter so the backslash is
   * hidden while start still skips it.
   */
  private static void drawWrappedText(int first, int x, int y, int font, char[] text, int start, int count,
      int palette, int unused, int anchor)
  {
    int height = (menuData[fontOffset + font * 6 + 1] & 0xFF) + menuData[fontOffset + font * 6 + 4];
    for (int line = 0; line < lineCount; line++)
    {
      int length = lineLengths[line];
      if ((length & 0x10000) != 0)
        length = (length & 0xFFFF) - 1;
      if (line >= first && line < first + visibleLines)
      {
        drawTextLine(x, y, font, text, start, length, palette, unused, anchor);
        y += height;
      }
      start += lineLengths[line] & 0xFFFF;
    }
  }

  /**
   * Writes value into charBuffer using only its last digits places, with a leading minus for
   * negatives; leading zeros show only when showZeros is nonzero, and the final digit always
   * shows. E.g. (-7, 3, 0) gives -7, (5, 2, 1) gives 05 and (12345, 4, 0) gives 2345. Returns the
   * character count.
   */
  private static int formatNumber(int value, int digits, int showZeros)
  {
    int length = 0;
    if (value < 0)
    {
      charBuffer[0] = '-';
      value = -value;
      length = 1;
    }
    int divisor = 1;
    for (int i = digits - 1; i > 0; i--)
      divisor *= 10;
    for (int i = digits; i > 0; i--)
    {
      int digit = value / divisor % 10;
      if (i == 1 || showZeros != 0 || digit != 0)
      {
        charBuffer[length] = (char) (digit + 48);
        showZeros = 1;
        length++;
      }
      divisor /= 10;
    }
    return length;
  }

  // Draws a box from parts, the middle column and row repeated to fill the size
  private static void drawFrameBox(int pos, int x, int y, int width, int height, int columns, int rows)
  {
    // The first pass measures the top row's widths and the left column's heights, which the second
    // pass uses for every part; pos starts after the box's type byte.
    int[] widths = { 0, 0, 0 };
    int[] heights = { 0, 0, 0 };
    pos++;
    int first = pos;
    for (int row = 0; row < rows; row++)
    {
      for (int column = 0; column < columns; column++)
      {
        if (row == 0)
          widths[column] = widgetWidth(pos);
        if (column == 0)
          heights[row] = widgetHeight(pos);
        pos += widgetSize(pos);
      }
    }
    int part = first;
    int top = y;
    for (int row = 0; row < rows; row++)
    {
      int repeat = 1;
      if (row == 1)
        repeat = (height - (heights[0] + heights[2])) / heights[1] + 1;
      int rowStart = part;
      for (; repeat > 0; repeat--)
      {
        int left = x;
        part = rowStart;
        for (int column = 0; column < columns; column++)
        {
          int count = 1;
          // Same rule across: width 100 with 8-pixel sides and a 10-pixel middle draws 84 / 10 + 1
          // = 9 middles covering 90 pixels, then the right part goes at x + 92.
          if (column == 1)
            count = (width - (widths[0] + widths[2])) / widths[1] + 1;
          for (; count > 0; count--)
          {
            drawWidget(part, false, left, top, widths[column], heights[row], 0);
            left += widths[column];
          }
          if (column == 1)
            left = x + width - widths[2];
          part += widgetSize(part);
        }
        top += heights[row];
      }
      if (row == 1)
        top = y + height - heights[2];
    }
  }

  /**
   * Natural width by widget type: frames and images from their resource, rectangles and text
   * widgets from byte 2, a bar as image width times its count, composites from their parts (sum of
   * the first three for types 4 and 10, the first part for 11). Other types give 0.
   */
  private static int widgetWidth(int pos)
  {
    int width = 0;
    switch (widgets[pos] & 0xFF)
    {
      case 1:
        width = frameWidth(widgets[pos + 2] & 0xFF, widgets[pos + 3] & 0xFF);
        break;
      case 3:
        width = imageWidth(widgets[pos + 2] & 0xFF);
        break;
      case 4:
      case 10:
        pos++;
        for (int i = 0; i < 3; i++)
        {
          width += widgetWidth(pos);
          pos += widgetSize(pos);
        }
        break;
      case 5:
        width = widgets[pos + 2] & 0xFF;
        break;
      case 6:
        width = imageWidth(widgets[pos + 2] & 0xFF) * (widgets[pos + 3] & 0xFF);
        break;
      case 7:
      case 8:
      case 12:
        width = widgets[pos + 2] & 0xFF;
        break;
      case 11:
        pos++;
        width += widgetWidth(pos);
        break;
      default:
        break;
    }
    return width;
  }

  /**
   * Natural height: a 3x3 box sums its left column by skipping three parts per row, a horizontal
   * strip (10) uses its first part, a vertical strip (11) sums its three parts.
   */
  private static int widgetHeight(int pos)
  {
    int height = 0;
    switch (widgets[pos] & 0xFF)
    {
      case 1:
        height = frameHeight(widgets[pos + 2] & 0xFF, widgets[pos + 3] & 0xFF);
        break;
      case 3:
        height = imageHeight(widgets[pos + 2] & 0xFF);
        break;
      case 4:
        pos++;
        for (int i = 0; i < 3; i++)
        {
          height += widgetHeight(pos);
          for (int k = 0; k < 3; k++)
            pos += widgetSize(pos);
        }
        break;
      case 5:
        height = widgets[pos + 3] & 0xFF;
        break;
      case 6:
        height = imageHeight(widgets[pos + 2] & 0xFF);
        break;
      case 7:
      case 8:
      case 12:
        height = widgets[pos + 3] & 0xFF;
        break;
      case 10:
        pos++;
        height += widgetHeight(pos);
        break;
      case 11:
        pos++;
        for (int i = 0; i < 3; i++)
        {
          height += widgetHeight(pos);
          pos += widgetSize(pos);
        }
        break;
      default:
        break;
    }
    return height;
  }

  /**
   * Clips to the box and draws one widget by type; align 1 anchors at the right edge, 2 at the
   * center, anything else at the left. Byte 1 of leaf widgets is a visibility flag, which a patch
   * at offset 0 can write. fixedSize false lets a rectangle use its stored size instead of the
   * box.
   */
  private static void drawWidget(int pos, boolean fixedSize, int x, int y, int width, int height, int align)
  {
    graphics.setClip(x, y, width, height);
    int anchor;
    if (align == 1)
    {
      x += width;
      anchor = 8;
    }
    else if (align == 2)
    {
      x += width / 2;
      anchor = 1;
    }
    else
      anchor = 4;
    switch (widgets[pos] & 0xFF)
    {
      case 1:
        if (widgets[pos + 1] != 0)
          drawFrame(x, y, widgets[pos + 2] & 0xFF, widgets[pos + 3] & 0xFF, widgets[pos + 4] & 0xFF, anchor);
        break;
      case 3:
        if (widgets[pos + 1] != 0)
          drawImage(x, y, widgets[pos + 2] & 0xFF, widgets[pos + 3] & 0xFF, anchor);
        break;
      case 4:
        drawFrameBox(pos, x, y, width, height, 3, 3);
        break;
      case 5:
        if (widgets[pos + 1] != 0)
        {
          if (!fixedSize)
          {
            width = widgets[pos + 2] & 0xFF;
            height = widgets[pos + 3] & 0xFF;
          }
          // Rectangles use the full-screen clip, so the 1-pixel shadow at +1,+1 may extend past
          // the box; a negative byte 13 turns the shadow on.
          graphics.setClip(0, 0, 240, 320);
          if (widgets[pos + 13] < 0)
          {
            graphics.setColor(widgets[pos + 10] & 0xFF, widgets[pos + 11] & 0xFF, widgets[pos + 12] & 0xFF);
            graphics.fillRect(x + 1, y + 1, width, height);
          }
          graphics.setColor(widgets[pos + 4] & 0xFF, widgets[pos + 5] & 0xFF, widgets[pos + 6] & 0xFF);
          graphics.fillRect(x, y, width, height);
          graphics.setColor(widgets[pos + 7] & 0xFF, widgets[pos + 8] & 0xFF, widgets[pos + 9] & 0xFF);
          graphics.drawRect(x, y, width - 1, height - 1);
        }
        break;
      case 6:
        if (widgets[pos + 1] != 0)
        {
          // When value (byte 5) is below max (byte 4) the bar is clipped to that share, e.g. width
          // 60 with 3 of 5 gives 36; byte 3 images are then drawn side by side under the clip.
          if ((widgets[pos + 5] & 0xFF) < widgets[pos + 4])
            width = widgets[pos + 5] * width / widgets[pos + 4];
          graphics.setClip(x, y, width, height);
          for (int count = widgets[pos + 3] & 0xFF; count > 0; count--)
          {
            drawImage(x, y, widgets[pos + 2] & 0xFF, widgets[pos + 6] & 0xFF, anchor);
            x += imageWidth(widgets[pos + 2] & 0xFF);
          }
        }
        break;
      case 7:
        if (widgets[pos + 1] != 0)
        {
          // Text widget: byte 4 is the text id, 5 the line, 6 the font, 7 the palette.
          int length = getText(textBuffer, 0, widgets[pos + 4] & 0xFF, widgets[pos + 5] & 0xFF);
          drawTextLine(x, y, widgets[pos + 6] & 0xFF, textBuffer, 0, length, widgets[pos + 7] & 0xFF, 255,
              0x10 | anchor);
        }
        break;
      case 8:
        if (widgets[pos + 1] != 0)
        {
          int length = getText(textBuffer, 0, widgets[pos + 4] & 0xFF, widgets[pos + 5] & 0xFF);
          // Wrapped text fills the box; when byte 8 is 0, a shorter text is centered vertically
          // and bytes 9..11 give the background behind it.
          int textHeight = wrapText(widgets[pos + 6] & 0xFF, textBuffer, 0, length, width, height);
          if (widgets[pos + 8] == 0)
          {
            if (textHeight < height)
            {
              y += (height - textHeight) / 2;
              height = textHeight;
            }
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(widgets[pos + 9] & 0xFF, widgets[pos + 10] & 0xFF, widgets[pos + 11] & 0xFF);
            // 0xFFFFFE marks a transparent background
            if (((widgets[pos + 9] & 0xFF) << 16 | (widgets[pos + 10] & 0xFF) << 8 | widgets[pos + 11] & 0xFF) != 16777214)
              graphics.fillRect(x - 1, y, width + 4, height);
          }
          int centerX = x + width / 2;
          // Lines are centered on the box middle (anchor 17) starting at firstLine, which text
          // paging in processKeys moves.
          drawWrappedText(firstLine, centerX, y, widgets[pos + 6] & 0xFF, textBuffer, 0, textHeight,
              widgets[pos + 7] & 0xFF, 255, 17);
        }
        break;
      case 10:
        drawFrameBox(pos, x, y, width, height, 3, 1);
        break;
      case 11:
        drawFrameBox(pos, x, y, width, height, 1, 3);
        break;
      case 12:
        if (widgets[pos + 1] != 0)
        {
          // Byte 6 is sign-extended, so a stored 0xFF shows as -1; byte 2 gives the digit count
          // and byte 3 zero padding.
          int length = formatNumber(widgets[pos + 6] << 24 >> 24, widgets[pos + 2], widgets[pos + 3]);
          drawTextLine(x, y, widgets[pos + 4] & 0xFF, charBuffer, 0, length, widgets[pos + 5] & 0xFF, 255,
              0x10 | anchor);
        }
        break;
      default:
        break;
    }
  }

  /**
   * Byte length of a widget record, used to step over it; composites add their type byte and their
   * 9 or 3 parts, measured recursively. Types without a case give 0.
   */
  private static int widgetSize(int pos)
  {
    int size = 0;
    switch (widgets[pos] & 0xFF)
    {
      case 1:
        size = 5;
        break;
      case 3:
        size = 4;
        break;
      case 4:
        pos++;
        size++;
        for (int i = 0; i < 9; i++)
          size += widgetSize(pos + size - 1);
        break;
      case 5:
        size = 15;
        break;
      case 6:
        size = 7;
        break;
      case 7:
        size = 9;
        break;
      case 8:
        size = 13;
        break;
      case 10:
      case 11:
        pos++;
        size++;
        for (int i = 0; i < 3; i++)
          size += widgetSize(pos + size - 1);
        break;
      default:
        break;
    }
    return size;
  }

  /**
   * Restores the unpatched widget region from menuData; the length matches the array size set in
   * load.
   */
  private static void resetWidgets()
  {
    int length = fontOffset - widgetOffset;
    System.arraycopy(menuData, widgetOffset, widgets, 0, length);
  }

  /**
   * Reads a patch block at readPos: a count, then per patch a widget index, a byte offset (0 means
   * byte 1, after the type), flags and, with 0x40 or 0x80, a variable index. Low 3 flag bits count
   * bytes; 0x80 takes them from the variable, 0x40 writes whether scrolling is possible, otherwise
   * bytes follow inline. With apply false the block is still consumed so readPos stays aligned.
   */
  private static void applyWidgetPatches(boolean apply)
  {
    int count = readByte();
    for (int i = 0; i < count; i++)
    {
      int widget = readByte();
      int target = readByte() + 1
          + ((widgets[(widget << 1) + 0] & 0xFF) | (widgets[(widget << 1) + 1] & 0xFF) << 8);
      int flags = readByte();
      int variable = 0;
      if ((flags & 0xC0) != 0)
        variable = readByte();
      int k = 0;
      while (k < (flags & 7))
      {
        int value;
        if ((flags & 0x40) != 0)
        {
          // Whether the list or text can scroll
          value = 0;
          if (scrollState[7] > 0 || lineCount > visibleLines)
            value = 1;
        }
        else if ((flags & 0x80) != 0)
          value = variables[variable] >> ((flags & 7) - 1 - k) * 8 & 0xFF;
        else
          value = readByte();
        if (apply)
          widgets[target] = (byte) value;
        k++;
        target++;
      }
    }
  }

  /**
   * Draws one element record and its children recursively, returning the count of selectable items
   * met so far so cursor indexes match drawing order. A record starts with flags and four shorts
   * (x, y, width, height); flag bits 0..1 choose a container (0 or 1), a leaf widget (2) or a
   * template instance (3). Hidden elements are still walked so readPos keeps in step.
   */
  private static int drawElements(int index, int mode, int offsetX, int offsetY)
  {
    int[] box = rect;
    int flags = readByte();
    for (int i = 0; i < 4; i++)
      box[i] = readShort();
    // mode 1 marks children of a scrolling container: they move by both scroll offsets and become
    // hidden (mode 2) when their top leaves the viewport [0, extent).
    if ((mode & 1) != 0)
    {
      mode = 0;
      box[0] -= scrollState[1];
      box[1] -= scrollState[6];
      if (box[1] < 0 || box[1] >= scrollState[8])
        mode = 2;
    }
    box[0] += offsetX;
    box[1] += offsetY;
    int childX = box[0];
    int childY = box[1];
    int widget;
    int children;
    int placement;
    if ((flags & 3) < 2)
    {
      int selectedWidget = 255;
      widget = 255;
      children = readByte();
      if ((flags & 0x80) != 0)
        widget = readByte();
      if ((flags & 0x40) != 0)
        selectedWidget = readByte();
      if (drawingSelected && selectedWidget != 255)
        widget = selectedWidget;
      if ((flags & 0x20) != 0)
      {
        readByte();
        mode = 1;
      }
      if ((flags & 0x10) != 0)
        childX -= scrollState[1];
      System.arraycopy(box, 0, box, 4, 4);
      placement = 0;
    }
    else
    {
      if ((flags & 3) == 3)
      {
        // Template instance: reset widgets, apply this instance's patches, and for a selectable
        // instance (0x80) check selection and skip its 4-byte move word and size-prefixed
        // commands, which processKeys reads later through selectedItemPos.
        int template = readByte();
        resetWidgets();
        applyWidgetPatches(true);
        if ((flags & 0x80) != 0)
        {
          // In navigation mode 0 every item qualifies, so selectedItemPos ends at the last item
          // drawn.
          if (navigationMode == 0 || cursor == index)
          {
            drawingSelected = true;
            selectedItemPos = readPos;
          }
          readPos += 4;
          int size = readByte();
          readPos += size;
          index++;
        }
        // Jump to the template's tree, skip its first byte, apply its selected-state patches only
        // when selected, draw it at this instance's origin, then restore widgets and readPos.
        int resume = readPos;
        readPos = (menuData[templateOffset + template * 2 + 0] & 0xFF)
            | (menuData[templateOffset + template * 2 + 1] & 0xFF) << 8;
        readByte();
        applyWidgetPatches(drawingSelected);
        drawElements(index, mode, childX, childY);
        drawingSelected = false;
        resetWidgets();
        readPos = resume;
        return index;
      }
      widget = readByte();
      // Placement: low 2 bits are the alignment, exactly 2 also lets the widget keep its own size,
      // and placement >> 2 picks a menu-specific position in adjustElementRect.
      placement = readByte();
      children = 0;
    }
    if (widget != 255 && (mode & 2) == 0)
    {
      int pos = (widgets[(widget << 1) + 0] & 0xFF) | (widgets[(widget << 1) + 1] & 0xFF) << 8;
      adjustElementRect(menuId, box, placement >> 2);
      drawWidget(pos, placement != 2, box[0], box[1], box[2], box[3], placement & 3);
    }
    for (int i = 0; i < children; i++)
      index = drawElements(index, mode, childX, childY);
    return index;
  }

  /**
   * Walks the screen's variable block: a size byte at screenOffset + 7, then 6-byte records of
   * variable, flags and an int. With flag 0x40 the int is a settings index and the value is copied
   * in the requested direction; otherwise it is a start value applied only when loading. E.g. (3,
   * 0x45, 9) ties variables[3] to settings[9] with range 5 and no wrap.
   */
  private static void syncVariables(boolean store)
  {
    if (screenOffset >= 0)
    {
      int saved = readPos;
      readPos = screenOffset;
      readPos += 7;
      int count = readByte() / 6;
      for (int i = 0; i < count; i++)
      {
        int variable = readByte();
        int flags = readByte();
        variableFlags[variable] = (byte) flags;
        int value = readInt();
        if ((flags & 0x40) != 0)
        {
          if (store)
            settings[value] = variables[variable];
          else
            variables[variable] = settings[value];
        }
        else if (!store)
          variables[variable] = value;
      }
      readPos = saved;
    }
  }

  /**
   * Switches screens: runs the old screen's close hook while screenId still names it, resets
   * selection and paging, reads the screen header, reloads variables and then runs the open hook,
   * which can overwrite them. An id beyond the table leaves screenOffset -1.
   */
  public static void openScreen(int screen)
  {
    onScreenClose(menuId, screenId);
    // Screen 1 of menu 1 becomes screen 2 while resumeValue is not -1.
    if (menuId == 1 && screen == 1 && resumeValue != -1)
    {
      screen = 2;
      engine.resume();
      settings[176] = resumeValue;
    }
    firstLine = 0;
    visibleLines = -1;
    cursor = 0;
    drawingSelected = false;
    selectedItemPos = -1;
    screenId = screen;
    templateOffset = (menuData[4] & 0xFF) | (menuData[5] & 0xFF) << 8;
    widgetOffset = (menuData[6] & 0xFF) | (menuData[7] & 0xFF) << 8;
    fontOffset = (menuData[8] & 0xFF) | (menuData[9] & 0xFF) << 8;
    headerPos = (menuData[2] & 0xFF) | (menuData[3] & 0xFF) << 8;
    // Screen table: a count byte, then 2-byte offsets. In a screen record, the first 6 bytes are
    // the ones paint reads, then the navigation mode and the size of the variable block skipped
    // here.
    if (screenId < (menuData[headerPos] & 0xFF))
    {
      headerPos++;
      headerPos = screenOffset = (menuData[headerPos + screenId * 2 + 0] & 0xFF)
          | (menuData[headerPos + screenId * 2 + 1] & 0xFF) << 8;
      headerPos += 6;
      navigationMode = readHeaderByte();
      int size = readHeaderByte();
      headerPos += size;
      int list = 0;
      int base = 0;
      // Two scroll blocks fill scrollState at 0 and 5: a length byte, then if nonzero a largest
      // index, a 2-byte extent and an offset table of length - 3 bytes. Length 0 leaves the
      // largest index -1.
      while (list < 2)
      {
        scrollState[base + 0] = 0;
        scrollState[base + 1] = 0;
        scrollState[base + 2] = -1;
        int length = readHeaderByte();
        if (length > 0)
        {
          scrollState[base + 2] = readHeaderByte();
          scrollState[base + 3] = readHeaderShort();
          scrollState[base + 4] = headerPos;
          headerPos += length - 3;
        }
        list++;
        base += 5;
      }
    }
    else
      screenOffset = -1;
    // Cleared first so variables missing from the block start at 0.
    for (int i = 0; i < 256; i++)
    {
      variables[i] = 0;
      variableFlags[i] = 0;
    }
    syncVariables(false);
    if (pendingLanguage >= 0 && menuId == 1)
    {
      settings[2] = language = pendingLanguage;
      pendingLanguage = -1;
    }
    onScreenOpen(menuId, screenId);
  }

  /**
   * Runs the selected item's commands for the pressed keys, then its callback, then moves the
   * cursor and scrolls. Returns the keys left over once commands took theirs.
   */
  private static int processKeys(int keys)
  {
    if (selectedItemPos > 0)
    {
      headerPos = selectedItemPos;
      int nextScreen = -1;
      int handled = 0;
      // Move word: bits 24..31 are the callback id (255 none); the rest holds four signed 6-bit
      // cursor steps, one per direction key.
      int moves = readHeaderInt();
      int callback = moves >> 24 & 0xFF;
      for (int size = readHeaderByte(); size > 0; size -= 2)
      {
        // Command: low nibble is the action, bits 4..6 the key bit, and 0x80 adds a condition
        // variable and an alternative argument used while that variable is 0. Actions 7..9 carry
        // one more byte, the settings index to write.
        int command = readHeaderByte();
        int argument = readHeaderByte();
        int extra = 0;
        if ((command & 0x80) != 0)
        {
          int condition = readHeaderByte();
          extra = readHeaderByte();
          size -= 2;
          if (variables[condition] == 0)
            argument = extra;
        }
        int action = command & 0xF;
        int key = command >> 4 & 7;
        if (action == 7 || action == 9 || action == 8)
        {
          extra = readHeaderByte();
          size--;
        }
        if ((keys & 1 << key) != 0)
        {
          switch (action)
          {
            case 0:
              syncVariables(true);
              // falls through
            case 1:
              previousScreen = screenId;
              nextScreen = argument;
              break;
            case 2:
              syncVariables(true);
              // falls through
            case 3:
              nextScreen = previousScreen;
              break;
            case 4:
              // Increment within the range in the low 6 flag bits: with range 5, 4 stays 4 without
              // wrap and becomes 0 with wrap (0x80).
              variables[argument]++;
              if (variables[argument] >= (variableFlags[argument] & 0x3F))
              {
                if ((variableFlags[argument] & 0x80) == 0)
                {
                  variables[argument] = (variableFlags[argument] & 0x3F) - 1;
                  break;
                }
                variables[argument] -= variableFlags[argument] & 0x3F;
              }
              break;
            case 5:
              // Decrement below 0 stops at 0, or wraps to range - 1.
              variables[argument]--;
              if (variables[argument] < 0)
              {
                if ((variableFlags[argument] & 0x80) == 0)
                {
                  variables[argument] = 0;
                  break;
                }
                variables[argument] = (variableFlags[argument] & 0x3F) - 1;
              }
              break;
            case 6:
              syncVariables(true);
              onAction(menuId, argument);
              break;
            case 7:
            case 8:
            case 9:
              settings[extra] = argument;
              break;
            default:
              break;
          }
          // Keys that triggered a command are removed after the callback so they don't also move
          // the cursor or scroll.
          handled |= 1 << key;
        }
      }
      if (callback != 255)
        keys = onScreenKeys(menuId, screenId, keys, callback);
      keys &= ~handled;
      // The screen changes only after the callback, so the callback still sees the old screen's
      // variables.
      if (nextScreen >= 0)
        openScreen(nextScreen);
      if (navigationMode != 0)
      {
        // Each direction key carries a signed 6-bit cursor step
        if ((keys & 1) != 0)
          cursor += moves << 14 >> 26;
        if ((keys & 2) != 0)
          cursor += moves << 8 >> 26;
        if ((keys & 4) != 0)
          cursor += moves << 26 >> 26;
        // e.g. key 8 reads bits 6..11: 000001 steps +1 and 111111 steps -1.
        if ((keys & 8) != 0)
          cursor += moves << 20 >> 26;
        // With a vertical list, its top index moves until the selected item's y from the offset
        // table lies within the viewport, bounded by the largest index.
        if (scrollState[7] > 0)
        {
          int itemY = (menuData[scrollState[9] + cursor * 2 + 0] & 0xFF)
              | (menuData[scrollState[9] + cursor * 2 + 1] & 0xFF) << 8;
          while (itemY < scrollState[6] && scrollState[5] > 0)
          {
            scrollState[5]--;
            scrollState[6] = (menuData[scrollState[9] + scrollState[5] * 2 + 0] & 0xFF)
                | (menuData[scrollState[9] + scrollState[5] * 2 + 1] & 0xFF) << 8;
          }
          while (itemY > scrollState[6] + scrollState[8] && scrollState[5] < scrollState[7])
          {
            scrollState[5]++;
            scrollState[6] = (menuData[scrollState[9] + scrollState[5] * 2 + 0] & 0xFF)
                | (menuData[scrollState[9] + scrollState[5] * 2 + 1] & 0xFF) << 8;
          }
        }
      }
    }
    // Without a vertical list, keys 4 and 8 page wrapped text by visibleLines; paging forward
    // stops when no lines remain below.
    if (scrollState[7] < 0)
    {
      if ((keys & 4) != 0)
      {
        firstLine -= visibleLines;
        if (firstLine < 0)
          firstLine = 0;
      }
      if ((keys & 8) != 0 && firstLine + visibleLines < lineCount)
        firstLine += visibleLines;
    }
    // The horizontal list always takes keys 1 and 2; the vertical list takes 4 and 8 only when
    // they don't move the cursor.
    scrollList(keys, 1, 0);
    if (navigationMode == 0)
      scrollList(keys, 4, 5);
    return keys;
  }

  /**
   * Steps the list index down on decreaseKey and up on twice that key (+ binds tighter than &),
   * clamps it to [0, largest], then reloads the offset from the table. Lists whose largest index
   * is 0 or -1 are left alone.
   */
  private static void scrollList(int keys, int decreaseKey, int base)
  {
    if (scrollState[base + 2] > 0)
    {
      if ((keys & decreaseKey) != 0)
      {
        scrollState[base + 0]--;
        if (scrollState[base + 0] < 0)
          scrollState[base + 0] = 0;
      }
      if ((keys & decreaseKey + decreaseKey) != 0)
      {
        scrollState[base + 0]++;
        if (scrollState[base + 0] > scrollState[base + 2])
          scrollState[base + 0] = scrollState[base + 2];
      }
      scrollState[base + 1] = (menuData[scrollState[base + 4] + scrollState[base + 0] * 2 + 0] & 0xFF)
          | (menuData[scrollState[base + 4] + scrollState[base + 0] * 2 + 1] & 0xFF) << 8;
    }
  }

  /**
   * Reads the first record of store "menu" + menuId as 256 big-endian ints into settings, without
   * creating the store. Returns 0 on success, 1 when the store is missing or unreadable, leaving
   * settings as they were, and 2 when closing fails.
   */
  private static int loadSettings()
  {
    RecordStore store = null;
    int result = 0;
    try
    {
      store = RecordStore.openRecordStore("menu" + menuId, false);
      System.gc();
      byte[] data = new byte[1024];
      RecordEnumeration records = store.enumerateRecords((RecordFilter) null, (RecordComparator) null, false);
      try
      {
        store.getRecord(records.nextRecordId(), data, 0);
      }
      finally
      {
        records.destroy();
      }
      int i = 0;
      int pos = 0;
      while (i < 256)
      {
        settings[i] = (data[pos + 0] & 0xFF) << 24 | (data[pos + 1] & 0xFF) << 16 | (data[pos + 2] & 0xFF) << 8
            | (data[pos + 3] & 0xFF) << 0;
        i++;
        pos += 4;
      }
    }
    catch (Exception e)
    {
      result = 1;
    }
    System.gc();
    if (store != null)
    {
      try
      {
        store.closeRecordStore();
      }
      catch (Exception e)
      {
        result = 2;
      }
    }
    return result;
  }

  /**
   * Replaces store "menu" + menuId with one 1024-byte record of settings as big-endian ints,
   * deleting the old store first. Returns 1 when the delete fails, which also happens when no
   * store existed yet, 2 when writing fails and 3 when closing fails; a later failure overrides an
   * earlier code.
   */
  private static int saveSettings()
  {
    RecordStore store = null;
    int result = 0;
    System.gc();
    byte[] data = new byte[1024];
    int i = 0;
    int pos = 0;
    while (i < 256)
    {
      data[pos + 0] = (byte) (settings[i] >> 24 & 0xFF);
      data[pos + 1] = (byte) (settings[i] >> 16 & 0xFF);
      data[pos + 2] = (byte) (settings[i] >> 8 & 0xFF);
      data[pos + 3] = (byte) (settings[i] >> 0 & 0xFF);
      i++;
      pos += 4;
    }
    try
    {
      RecordStore.deleteRecordStore("menu" + menuId);
    }
    catch (Exception e)
    {
      result = 1;
    }
    try
    {
      store = RecordStore.openRecordStore("menu" + menuId, true);
      store.addRecord(data, 0, 1024);
    }
    catch (Exception e)
    {
      result = 2;
    }
    if (store != null)
    {
      try
      {
        store.closeRecordStore();
      }
      catch (Exception e)
      {
        result = 3;
      }
    }
    return result;
  }

  /**
   * Menu-specific setup, run after settings are cleared and before the first screen opens. Menu 1
   * parses the app version, loads team data, shirt and badge images, makes resource slots 0 and 1
   * two-image arrays for kits and badges, then reads saved settings over defaults. Exceptions are
   * ignored.
   */
  private static void onMenuLoad(int menu)
  {
    try
    {
      switch (menu)
      {
        case 1:
        {
          try
          {
            int start = 0;
            String versionText = GameMIDlet.getAppProperty("MIDlet-Version");
            if (versionText != null)
            {
              int dot;
              // Expects major.minor.micro; any other form throws and the remaining parts keep
              // their earlier values.
              version[0] = Integer.parseInt(versionText.substring(start, dot = versionText.indexOf('.', start)));
              dot++;
              int nextDot;
              version[1] = Integer.parseInt(versionText.substring(dot, nextDot = versionText.indexOf('.', dot)));
              nextDot++;
              version[2] = Integer.parseInt(versionText.substring(nextDot, versionText.length()));
            }
          }
          catch (Exception e)
          {
          }
          fixtures = new byte[11][2];
          teamData = readResource("teamdata.bin");
          shirtData = readResource("mshirt.png");
          images[0] = null;
          images[0] = new Image[2];
          kitColors = new int[2][10];
          formation = new int[11][2];
          badges = new Image[6];
          badges[0] = GameMIDlet.createMIDletImage("/mlb01.png");
          badges[1] = GameMIDlet.createMIDletImage("/mlb02.png");
          badges[2] = GameMIDlet.createMIDletImage("/mlb03.png");
          badges[3] = GameMIDlet.createMIDletImage("/mlb04.png");
          badges[4] = GameMIDlet.createMIDletImage("/mlb05.png");
          badges[5] = GameMIDlet.createMIDletImage("/mlb06.png");
          images[1] = null;
          images[1] = new Image[2];
          // These defaults survive only when no saved record is read, since a successful read
          // overwrites all 256 values.
          settings[0] = 1;
          settings[1] = 1;
          settings[3] = 1;
          loadSettings();
          // Sound and vibration chosen in another menu override the saved ones.
          if (savedSound == 1)
            settings[0] = 1;
          else if (savedSound == 0)
            settings[0] = 0;
          if (savedVibration == 1)
            settings[1] = 1;
          else if (savedVibration == 0)
            settings[1] = 0;
          AudioManager.setEnabled(settings[0] != 0);
          break;
        }
        // Menu 3 keeps vibration in settings[16] rather than settings[1].
        case 3:
          if (savedSound == 1)
            settings[0] = 1;
          else if (savedSound == 0)
            settings[0] = 0;
          if (savedVibration == 1)
          {
            settings[16] = 1;
            break;
          }
          if (savedVibration == 0)
            settings[16] = 0;
          break;
        default:
          break;
      }
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Menu 1 remembers sound and vibration, stops audio, saves settings to its own store and, once a
   * language is known, the same values to menu 30's store, whose settings[2] loadTexts reads; then
   * drops team data and images. Menu 3 only remembers its sound and vibration slots.
   */
  private static void onMenuUnload(int menu)
  {
    switch (menu)
    {
      case 1:
      {
        if (settings != null)
        {
          savedSound = (byte) settings[0];
          savedVibration = (byte) settings[1];
        }
        AudioManager.stopCurrent();
        if (settings != null)
        {
          saveSettings();
          if (language >= 0)
          {
            int current = menuId;
            menuId = 30;
            saveSettings();
            menuId = current;
          }
        }
        teamData = null;
        fixtures = null;
        shirtData = null;
        if (kitColors != null)
        {
          kitColors[0] = null;
          kitColors[1] = null;
        }
        kitColors = null;
        formation = null;
        if (badges != null)
        {
          badges[0] = null;
          badges[1] = null;
          badges[2] = null;
          badges[3] = null;
          badges[4] = null;
          badges[5] = null;
        }
        badges = null;
        System.gc();
        break;
      }
      case 3:
        if (settings != null)
        {
          savedSound = (byte) settings[0];
          savedVibration = (byte) settings[16];
        }
        break;
      default:
        break;
    }
  }

  /**
   * Per-screen setup for menus 1 and 2, run after variables are loaded so it can override them.
   */
  private static void onScreenOpen(int menu, int screen)
  {
    switch (menu)
    {
      case 1:
        switch (screen)
        {
          case 0:
            // Lineup screen: layout from formation settings 203 and 202, slot colors and
            // positions, then player names.
            engine.computeLayout(settings[203], settings[202], formation);
            fillFormationInfo();
            loadPlayerNames(false);
            break;
          case 5:
            variables[200] = version[0];
            variables[201] = version[1];
            variables[202] = version[2];
            break;
          case 6:
            // Options screen shows the current language and the recorded sound choice.
            settings[2] = language;
            settings[0] = savedSound;
            break;
          case 10:
          case 11:
          case 12:
          {
            // Random opponent: league 0..4 from bits 2..9 and team 0..10 from bits 6..13, stepped
            // once when it equals the player's pick; clash avoidance is on only for screen 12.
            int value = random.nextInt();
            variables[2] = (value >> 2 & 0xFF) % 5;
            variables[3] = (value >> 6 & 0xFF) % 11;
            if (variables[0] == variables[2] && variables[1] == variables[3])
              variables[3]++;
            setupTeams(screen == 12);
            break;
          }
          case 14:
            // Career start: copy career league, team, lineup, formation and preferred players into
            // the match slots and build this round's fixtures.
            settings[230] = settings[169];
            settings[232] = settings[169];
            settings[200] = settings[170];
            settings[162] = 1;
            for (int i = 0; i < 20; i++)
              settings[210 + i] = settings[10 + i];
            settings[202] = settings[167];
            settings[203] = settings[168];
            settings[5] = settings[164];
            settings[6] = settings[165];
            settings[7] = settings[166];
            buildFixtures(settings[163], settings[171]);
            break;
          case 15:
            loadTeamNames(0, settings[230]);
            engine.computeLayout(3, variables[1], formation);
            break;
          case 16:
            loadTeamNames(0, settings[230]);
            engine.computeLayout(variables[1], settings[202], formation);
            setOptionDefaults();
            break;
          case 17:
            loadPlayerNames(true);
            break;
          case 21:
            loadScenario(variables[0]);
            break;
          case 22:
            // The table list has 22 rows; shrinking its largest index by 22 - teams keeps
            // scrolling within real teams, e.g. 20 teams removes 2.
            scrollState[7] -= 22 - settings[171];
            loadTeamNames(0, settings[230]);
            sortTable();
            break;
          case 23:
            buildFixtures(settings[163], settings[171]);
            // The results list shrinks by half as much, one row per fixture. Engine side 0's goals
            // go in the low half unless flipped, matching playRound's home/away packing.
            scrollState[7] -= (22 - settings[171]) / 2;
            loadTeamNames(0, settings[230]);
            if (engine.flipped)
              playRound(engine.sideConfig[1][8] | engine.sideConfig[0][8] << 16);
            else
              playRound(engine.sideConfig[0][8] | engine.sideConfig[1][8] << 16);
            // Rounds run 0..teams - 2, so this flags the final round.
            if (settings[163] + 1 == settings[171] - 1)
              variables[0] = 1;
            break;
          case 26:
            // The engine stores preferred players 1-based, settings 0-based.
            settings[5] = engine.preferredPlayers[0] - 1;
            settings[6] = engine.preferredPlayers[1] - 1;
            settings[7] = engine.preferredPlayers[2] - 1;
            break;
          case 28:
          case 30:
            loadTeamNames(0, settings[230]);
            findPlayerFixture();
            variables[1] = settings[233];
            variables[3] = settings[234];
            // This round's pairing and round number shown 1-based out of teams - 1.
            variables[100] = settings[163] + 1;
            variables[101] = settings[171] - 1;
            setupTeams(screen == 12);
            break;
          case 29:
            sortTable();
            // After sortTable, variables[10] holds the top team, so 1 means the player's team
            // leads.
            if (variables[10] == settings[170])
              variables[0] = 1;
            settings[162] = 0;
            break;
          case 31:
            // The old background is released before the next is decoded so both are not referenced
            // at once.
            images[2][0] = null;
            System.gc();
            try
            {
              images[2][0] = GameMIDlet.createMIDletImage("/congrats.png");
            }
            catch (Exception e)
            {
            }
            break;
          default:
            break;
        }
        break;
      case 2:
        // Language screen shows the current language through settings[0].
        if (screen == 1)
          settings[0] = language;
        break;
      default:
        break;
    }
  }

  /**
   * Runs before a screen change, while screenId and variables still belong to the closing screen.
   */
  private static void onScreenClose(int menu, int screen)
  {
    switch (menu)
    {
      case 1:
        switch (screen)
        {
          case 0:
            // Only in career mode (172 == 2) are lineup, formation and preferred-player edits
            // copied back to the career slots.
            if (settings[172] == 2)
            {
              for (int i = 0; i < 20; i++)
                settings[10 + i] = settings[210 + i];
            }
            break;
          case 6:
            saveSettings();
            // A changed language reloads texts at once and is also saved to menu 30's store.
            if (language != settings[2])
            {
              language = settings[2];
              loadTexts(menuId);
              int current = menuId;
              menuId = 30;
              saveSettings();
              menuId = current;
            }
            break;
          case 15:
          case 16:
            if (settings[172] == 2)
            {
              settings[167] = settings[202];
              settings[168] = settings[203];
            }
            break;
          case 17:
            if (settings[172] == 2)
            {
              settings[164] = settings[5];
              settings[165] = settings[6];
              settings[166] = settings[7];
            }
            break;
          case 18:
            saveSettings();
            break;
          case 23:
            // Leaving the results screen advances the career round.
            settings[163]++;
            break;
          case 31:
            images[2][0] = null;
            System.gc();
            try
            {
              images[2][0] = GameMIDlet.createMIDletImage("/mbg.png");
            }
            catch (Exception e)
            {
            }
            break;
          default:
            break;
        }
        break;
      case 2:
        switch (screen)
        {
          case 1:
          {
            // The chosen language also becomes pendingLanguage, which menu 1 applies when it
            // loads.
            pendingLanguage = language = settings[0];
            int current = menuId;
            menuId = 30;
            saveSettings();
            menuId = current;
            loadTexts(menuId);
            break;
          }
          default:
            break;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Item callbacks for menus 1 and 3, called with the full key bits before commands' keys are
   * removed; 0x50 covers both confirm bits. Returns keys unchanged.
   */
  private static int onScreenKeys(int menu, int screen, int keys, int callback)
  {
    switch (menu)
    {
      case 1:
        switch (callback)
        {
          case 1:
          case 2:
          case 4:
            if ((keys & 3) != 0 && callback == 1)
              changeTeam(keys, 1);
            if ((keys & 0x50) != 0)
            {
              // Friendly (callbacks 1, 2) or scenario (4) start: mode in settings[172], formation
              // and preferred players from the chosen team's record, lineup in squad order.
              if (callback == 4)
                settings[172] = 3;
              else
                settings[172] = 1;
              engine.gameMode = 1;
              // Team record of league settings[230], team settings[200]: byte 27 holds the
              // formation in its high nibble and a preferred player in its low one, byte 28 two
              // more.
              int team = readTeamShort(readTeamShort(settings[230] * 2 + 1) + 1 + settings[200] * 2);
              settings[202] = teamData[team + 27] >> 4 & 0xF;
              settings[203] = 3;
              settings[5] = teamData[team + 28] & 0xF;
              settings[6] = teamData[team + 28] >> 4 & 0xF;
              settings[7] = teamData[team + 27] & 0xF;
              for (int i = 0; i < 20; i++)
                settings[210 + i] = i;
            }
            break;
          case 3:
            engine.gameMode = 1;
            settings[172] = 2;
            break;
          case 25:
            if ((keys & 0x50) != 0)
            {
              settings[232] = 0;
              settings[201] = 1;
              engine.gameMode = 2;
            }
            break;
          case 26:
            if ((keys & 0x50) != 0)
            {
              settings[232] = 0;
              settings[201] = 1;
              engine.gameMode = 4;
            }
            break;
          case 27:
            if ((keys & 0x50) != 0)
            {
              settings[232] = 0;
              settings[201] = 1;
              engine.gameMode = 3;
            }
            break;
          case 28:
            if ((keys & 3) != 0)
              changeTeam(keys, 1);
            if ((keys & 0x50) != 0)
            {
              // New career: team count, a shuffled order for teams - 1 rounds, a cleared table (22
              // teams x 5 ints = 110) and the team's defaults.
              int league = readTeamShort(settings[169] * 2 + 1);
              settings[171] = teamData[league];
              shuffleTeams(settings[171] - 1);
              settings[163] = 0;
              for (int i = 0; i < 110; i++)
                settings[30 + i] = 0;
              int team = readTeamShort(league + 1 + settings[170] * 2);
              settings[167] = teamData[team + 27] >> 4 & 0xF;
              settings[168] = 3;
              settings[164] = teamData[team + 28] & 0xF;
              settings[165] = teamData[team + 28] >> 4 & 0xF;
              settings[166] = teamData[team + 27] & 0xF;
              for (int i = 0; i < 20; i++)
                settings[10 + i] = i;
            }
            break;
          case 29:
            if ((keys & 3) != 0)
              changeTeam(keys, 2);
            break;
          case 30:
            // The scenario list moves with keys 4 and 8 and reloads its texts.
            if ((keys & 0xC) != 0)
              loadScenario(variables[0]);
            break;
          case 31:
            if ((keys & 3) != 0)
              engine.computeLayout(3, variables[1], formation);
            break;
          case 32:
            if ((keys & 3) != 0)
              engine.computeLayout(variables[1], settings[202], formation);
            setOptionDefaults();
            break;
          case 33:
            if ((keys & 3) != 0)
            {
              // Previews the sound option as it changes.
              AudioManager.setEnabled(variables[0] != 0);
              if (variables[0] != 0)
              {
                AudioManager.playMidi(0, false);
                break;
              }
              AudioManager.stopCurrent();
            }
            break;
          case 34:
            if ((keys & 0x50) != 0)
            {
              settings[232] = 0;
              settings[201] = 1;
              engine.gameMode = 5;
            }
            break;
          case 35:
            if ((keys & 3) != 0)
            {
              engine.vibrationEnabled = variables[1];
              engine.vibrate(300);
            }
            break;
          default:
            break;
        }
        // Callbacks 5..24 select two lineup slots and swap them
        if (callback >= 5 && callback <= 24 && (keys & 0x50) != 0)
        {
          int first = callback - 5;
          // First pick: remember the slot and paint its row white; break leaves the outer switch,
          // skipping fillFormationInfo, so the mark stays.
          if (variables[9] == 255)
          {
            variables[9] = first;
            variables[10 + first] = 16777215;
            break;
          }
          int second = variables[9];
          // Picking the same slot again cancels.
          if (second != first)
          {
            if (second < first)
            {
              int swap = second;
              second = first;
              first = swap;
            }
            boolean allowed = true;
            // In a match, bench swaps need a starter whose status isn't 2, a bench player with
            // status 0 or 1 and at most two earlier substitutions; slot 0 may not swap with a
            // player whose status is above 1.
            if (inMatchMenu)
            {
              if (first < 11 && second >= 11)
              {
                if (playerStatus[first] != 2 && playerStatus[second] <= 1 && substitutions <= 2)
                  substitutions++;
                else
                  allowed = false;
              }
              else if (first == 0 && playerStatus[second] > 1)
                allowed = false;
            }
            if (allowed)
            {
              int player = settings[210 + first];
              settings[210 + first] = settings[210 + second];
              settings[210 + second] = player;
              byte status = playerStatus[first];
              playerStatus[first] = playerStatus[second];
              playerStatus[second] = status;
              // The player moved to the bench gets 4, keeping his value above 1 so he can't
              // return.
              if (inMatchMenu && first < 11 && second >= 11)
                playerStatus[second] |= 4;
            }
            loadPlayerNames(false);
          }
          variables[9] = 255;
          fillFormationInfo();
        }
        break;
      case 3:
        // Menu 3 previews sound and vibration when their items confirm.
        if (callback == 1 && (keys & 0x40) != 0)
        {
          AudioManager.setEnabled(variables[0] != 0);
          AudioManager.playSound(0, false);
        }
        if (callback == 4 && (keys & 0x40) != 0)
        {
          engine.vibrationEnabled = variables[2];
          engine.vibrate(300);
        }
        break;
      default:
        break;
    }
    return keys;
  }

  /**
   * Runs action commands (action 6). For menu 1, actions 0 and 2 fall out of the inner switch into
   * the match start below; the others leave through the done label. Action 4 in a match delegates
   * to 2.
   */
  private static void onAction(int menu, int action)
  {
    done:
    switch (menu)
    {
      case 1:
      {
        switch (action)
        {
          case 0:
          {
            for (int i = 0; i < 20; i++)
              playerStatus[i] = 0;
            // Engine variant 0..3.
            engine.variant = random.nextInt() & 0xFFFF & 3;
            substitutions = 0;
            inMatchMenu = false;
            engine.settingsChanged = false;
            engine.skillLevel = settings[9];
            settings[175] = 1;
            for (int i = 0; i < 20; i++)
              engine.lineup[i] = (byte) settings[210 + i];
            // Career matches pick colorSet from the league and round mask, e.g. mask 6 allows
            // picks 1 and 2, giving 4 or 2; other modes use settings[8].
            if (settings[172] == 2)
            {
              byte mask = conditionMasks[settings[169]][settings[163]];
              int pick;
              do
              {
                pick = (random.nextInt() & 0xFFFF) % 6;
              }
              while ((mask & 1 << pick) == 0);
              engine.colorSet = conditionMap[pick];
              break;
            }
            engine.colorSet = settings[8];
            break;
          }
          case 1:
          {
            // Both stores are saved before leaving the menus.
            if (settings != null)
            {
              saveSettings();
              int current = menuId;
              menuId = 30;
              saveSettings();
              menuId = current;
            }
            engine.changeState(9);
            break done;
          }
          case 2:
            break;
          case 3:
          {
            inMatchMenu = false;
            engine.settingsChanged = false;
            engine.bannerId = 1;
            engine.menuIndex = 4;
            engine.changeState(3);
            openScreen(1);
            break done;
          }
          case 4:
            if (inMatchMenu)
            {
              onAction(menu, 2);
              return;
            }
            openScreen(1);
            break done;
          case 5:
          {
            if (settings != null)
            {
              saveSettings();
              int current = menuId;
              menuId = 30;
              saveSettings();
              menuId = current;
            }
            // Exit: destroy the app, request exitUrl ignoring failures, then notify the platform.
            engine.app.destroyApp(true);
            try
            {
              GameMIDlet.platformRequest(exitUrl);
            }
            catch (Exception e)
            {
            }
            GameMIDlet.notifyDestroyed();
            break done;
          }
          default:
            break done;
        }
        // Actions 0 and 2 start the match
        AudioManager.stopCurrent();
        engine.vibrationEnabled = settings[1];
        startMatch();
        engine.menuIndex = 6;
        engine.changeState(5);
        engine.exitRequested = false;
        engine.preferredPlayers[0] = (byte) (settings[5] + 1);
        engine.preferredPlayers[1] = (byte) (settings[6] + 1);
        engine.preferredPlayers[2] = (byte) (settings[7] + 1);
        break;
      }
      case 2:
        switch (action)
        {
          case 0:
          case 1:
          {
            // Menu 2 records the sound choice (0 or 1) for later menus.
            savedSound = (byte) action;
            engine.changeState(3);
            engine.menuIndex = 4;
            engine.applySoundChoice();
            engine.continueStartup();
            break;
          }
          default:
            break;
        }
        break;
      case 3:
        switch (action)
        {
          case 0:
          {
            engine.changeState(6);
            break;
          }
          case 1:
          {
            inMatchMenu = false;
            engine.settingsChanged = false;
            engine.bannerId = -1;
            engine.menuIndex = 4;
            engine.changeState(3);
            engine.exitRequested = false;
            break;
          }
          case 2:
          case 3:
          {
            // Actions 2 and 3 open the in-match menu with different banners.
            if (action == 2)
              engine.bannerId = 26;
            else
              engine.bannerId = 4;
            inMatchMenu = true;
            engine.menuIndex = 4;
            engine.changeState(3);
            engine.exitRequested = false;
            break;
          }
          default:
            break;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Overrides a leaf's position for menu 1 placement kinds, measured inside the reference box at
   * 4..7.
   */
  private static void adjustElementRect(int menu, int[] box, int kind)
  {
    switch (menu)
    {
      case 1:
        if (kind == 1)
        {
          box[0] = box[4];
          box[1] = box[5] + box[7] / 2;
        }
        if (kind >= 2 && kind <= 11)
        {
          // Player markers placed on the pitch by formation coordinates
          box[0] = box[4] + (formation[kind - 1][1] >> 16) * (box[6] - box[2]) / 160;
          // e.g. a parent 200 wide and a marker 20 wide with x 80 of 160: 80 * 180 / 160 = 90
          // pixels from the left.
          box[1] = box[5] + (formation[kind - 1][0] >> 16) * (box[7] - box[3]) / 96;
        }
        if (kind == 30)
        {
          // Kinds 30..32 place three markers whose offsets depend on the mode in variables[1].
          box[0] = box[4] + (box[6] - box[2]) / 2;
          box[1] = box[5] + (box[7] - box[3]) / 4;
          if (variables[1] == 4)
            box[1] -= (box[7] - box[3]) / 6;
          if (variables[1] == 3)
            box[1] -= (box[7] - box[3]) / 8;
        }
        else if (kind == 31)
        {
          box[0] = box[4] + (box[6] - box[2]) / 2;
          box[1] = box[5] + (box[7] - box[3]) * 3 / 4;
          if (variables[1] == 4)
            box[1] += (box[7] - box[3]) / 4;
          if (variables[1] == 3)
            box[1] += (box[7] - box[3]) / 8;
        }
        else if (kind == 32)
        {
          box[0] = box[4] + (box[6] - box[2]) * 3 / 4;
          box[1] = box[5] + (box[7] - box[3]) / 2;
          if (variables[1] == 3)
            box[0] -= (box[6] - box[2]) / 8;
        }
        if (variables[1] == 1 && kind >= 30 && kind <= 32)
          box[0] -= (box[6] - box[2]) / 8;
        break;
      default:
        break;
    }
  }

  /**
   * Builds dynamicTexts[0] as four lines (two team names, minute, score) and sets the scenario
   * variables; settings 230, 232, 200 and 201 take the teams. Each line is a 2-byte length then
   * characters, as getText expects.
   */
  private static void loadScenario(int scenario)
  {
    variables[4] = scenario + 1;
    dynamicTexts[0][0] = 4;
    int pos = 1;
    int base = scenario * 13;
    settings[230] = scenarios[base + 0];
    settings[232] = scenarios[base + 2];
    settings[200] = scenarios[base + 1];
    settings[201] = scenarios[base + 3];
    int homeLeague = readTeamShort(scenarios[base + 0] * 2 + 1);
    int afterHome = appendName(0, readTeamShort(scenarios[base + 1] * 2 + homeLeague + 1), pos);
    int awayLeague = readTeamShort(scenarios[base + 2] * 2 + 1);
    int offset = appendName(0, readTeamShort(scenarios[base + 3] * 2 + awayLeague + 1), afterHome);
    // Minute text
    dynamicTexts[0][offset + 0] = 2;
    dynamicTexts[0][offset + 1] = 0;
    // Two digits, e.g. minute 5 gives 05; goals are written as single digits.
    dynamicTexts[0][offset + 2] = (byte) (scenarios[base + 4] / 10 + 48);
    dynamicTexts[0][offset + 3] = (byte) (scenarios[base + 4] % 10 + 48);
    offset += 4;
    // Score text "a - b"
    dynamicTexts[0][offset + 0] = 5;
    dynamicTexts[0][offset + 1] = 0;
    dynamicTexts[0][offset + 2] = (byte) (scenarios[base + 5] + 48);
    dynamicTexts[0][offset + 3] = 32;
    dynamicTexts[0][offset + 4] = 45;
    dynamicTexts[0][offset + 5] = 32;
    dynamicTexts[0][offset + 6] = (byte) (scenarios[base + 6] + 48);
    offset += 7;
    variables[1] = scenarios[base + 7];
    variables[2] = scenarios[base + 8] + 1;
    variables[3] = scenarios[base + 8] + 3;
  }

  /**
   * variables 0..3 are home league, home team, away league and away team. Fills both name lists,
   * ratings, wrapping team ranges, kits and badge images.
   */
  private static void setupTeams(boolean avoidClash)
  {
    loadTeamNames(0, variables[0]);
    loadTeamNames(1, variables[2]);
    variables[10] = teamRating(variables[0], variables[1]);
    variables[11] = teamRating(variables[2], variables[3]);
    variableFlags[1] = (byte) (teamData[readTeamShort(variables[0] * 2 + 1)] | 0x80);
    variableFlags[3] = (byte) (teamData[readTeamShort(variables[2] * 2 + 1)] | 0x80);
    pickKits(variables[0], variables[1], variables[2], variables[3], avoidClash);
    images[0][0] = engine.buildPaletteImage(shirtData, shirtData.length, kitColors[0]);
    images[0][1] = engine.buildPaletteImage(shirtData, shirtData.length, kitColors[1]);
    images[1][0] = badges[variables[0]];
    images[1][1] = badges[variables[2]];
  }

  /**
   * Cursor pairs select a side: 0/1 home, 2/3 away, giving slot 1 or 3. An even cursor means the
   * league changed, so the team range and names reload. The team index wraps into range and, with
   * two teams, keeps stepping in the key's direction until the teams differ.
   */
  private static void changeTeam(int keys, int teams)
  {
    int slot = cursor / 2 * 2 + 1;
    byte teamCount = teamData[readTeamShort(variables[slot - 1] * 2 + 1)];
    if ((cursor & 1) == 0)
    {
      variableFlags[slot] = (byte) (teamCount | 0x80);
      loadTeamNames(cursor / 2, variables[slot - 1]);
    }
    // Two teams may not be the same one
    do
    {
      if (variables[1] == variables[3] && variables[0] == variables[2] && teams == 2)
      {
        if ((keys & 1) != 0)
          variables[slot]--;
        else
          variables[slot]++;
      }
      // e.g. with 20 teams, -1 becomes 19 and 20 becomes 0.
      if (variables[slot] < 0)
        variables[slot] = teamCount - 1;
      if (variables[slot] >= teamCount)
        variables[slot] = 0;
    }
    while (variables[1] == variables[3] && variables[0] == variables[2] && teams == 2);
    pickKits(variables[0], variables[1], variables[2], variables[3], teams == 2);
    images[0][0] = engine.buildPaletteImage(shirtData, shirtData.length, kitColors[0]);
    images[1][0] = badges[variables[0]];
    variables[10] = teamRating(variables[0], variables[1]);
    if (teams == 2)
    {
      images[0][1] = engine.buildPaletteImage(shirtData, shirtData.length, kitColors[1]);
      images[1][1] = badges[variables[2]];
      variables[11] = teamRating(variables[2], variables[3]);
    }
  }

  /**
   * Chooses home (0) or away (4) kits; with avoidClash the away side first switches to its home
   * kit, then the home side to its away kit. Then fills five colors per side from the kit bytes,
   * style bits 6..7 choosing which parts take the secondary color.
   */
  private static void pickKits(int homeLeague, int homeTeam, int awayLeague, int awayTeam, boolean avoidClash)
  {
    int[] teams = { 0, 0 };
    int[] kits = { 0, 4 };
    teams[0] = readTeamShort(homeTeam * 2 + readTeamShort(homeLeague * 2 + 1) + 1);
    teams[1] = readTeamShort(awayTeam * 2 + readTeamShort(awayLeague * 2 + 1) + 1);
    if (avoidClash && kitsClash(teams[0], teams[1], kits[0], kits[1]))
    {
      kits[1] = 0;
      if (kitsClash(teams[0], teams[1], kits[0], kits[1]))
      {
        kits[0] = 4;
        if (kitsClash(teams[0], teams[1], kits[0], kits[1]))
          kits[0] = 4;
      }
    }
    // Color entries follow the league offsets, 4 bytes each: RGB in the low 24 bits and an index
    // in byte 3.
    int colorTable = teamData[0] * 2 + 1;
    engine.colorIndexA = teamData[colorTable + (teamData[teams[0] + 20 + kits[0]] & 0x3F) * 4 + 3];
    engine.colorIndexB = teamData[colorTable + (teamData[teams[1] + 20 + kits[1]] & 0x3F) * 4 + 3];
    for (int side = 0; side < 2; side++)
    {
      int style = teamData[teams[side] + 20 + kits[side]] >> 6 & 3;
      kitColors[side][1] = readTeamInt(colorTable + (teamData[teams[side] + 20 + kits[side]] & 0x3F) * 4) & 0xFFFFFF;
      kitColors[side][2] = readTeamInt(colorTable + teamData[teams[side] + 19 + kits[side]] * 4) & 0xFFFFFF;
      kitColors[side][4] = readTeamInt(colorTable + teamData[teams[side] + 22 + kits[side]] * 4) & 0xFFFFFF;
      switch (style)
      {
        case 0:
          kitColors[side][3] = readTeamInt(colorTable + (teamData[teams[side] + 20 + kits[side]] & 0x3F) * 4) & 0xFFFFFF;
          kitColors[side][0] = readTeamInt(colorTable + (teamData[teams[side] + 20 + kits[side]] & 0x3F) * 4) & 0xFFFFFF;
          break;
        case 1:
          kitColors[side][3] = readTeamInt(colorTable + (teamData[teams[side] + 20 + kits[side]] & 0x3F) * 4) & 0xFFFFFF;
          kitColors[side][0] = readTeamInt(colorTable + (teamData[teams[side] + 21 + kits[side]] & 0x3F) * 4) & 0xFFFFFF;
          break;
        case 2:
          kitColors[side][3] = readTeamInt(colorTable + (teamData[teams[side] + 20 + kits[side]] & 0x3F) * 4) & 0xFFFFFF;
          kitColors[side][0] = readTeamInt(colorTable + (teamData[teams[side] + 21 + kits[side]] & 0x3F) * 4) & 0xFFFFFF;
          kitColors[side][1] = readTeamInt(colorTable + (teamData[teams[side] + 21 + kits[side]] & 0x3F) * 4) & 0xFFFFFF;
          break;
        default:
          break;
      }
    }
  }

  /**
   * e.g. formation 0 uses row {1,4,4,2,9}: variable 10 gets color 0, 11..14 color 1, 15..18 color
   * 2, 19..20 color 3 and 21..29 color 4.
   */
  private static void fillFormationInfo()
  {
    int pos = 10;
    int row = settings[202] + 1;
    for (int i = 0; i < 5; i++)
    {
      for (int count = positionColors[row][i]; count > 0; count--)
      {
        variables[pos] = positionColors[0][i];
        pos++;
      }
    }
    int index = 30;
    int shape = settings[202];
    for (int i = 0; i < 11; i++)
    {
      variables[index] = formationPositions[shape][i];
      index++;
    }
  }

  // Sorts the league table by points, then goal difference
  private static void sortTable()
  {
    // Passes repeat until none swaps; rows tied on both keys keep their order. Results go to
    // variables from 10, six per place: team, points, wins, draws, losses, goal difference.
    byte[] order = new byte[22];
    int teams = settings[171];
    for (int i = 0; i < teams; i++)
      order[i] = (byte) i;
    boolean swapped = true;
    while (swapped)
    {
      swapped = false;
      for (int i = 0; i < teams - 1; i++)
      {
        byte upper = order[i];
        byte lower = order[i + 1];
        if (settings[30 + upper * 5] < settings[30 + lower * 5]
            || settings[30 + upper * 5] == settings[30 + lower * 5] && settings[34 + upper * 5] < settings[34 + lower * 5])
        {
          order[i] = lower;
          order[i + 1] = upper;
          swapped = true;
        }
      }
    }
    for (int i = 0; i < teams; i++)
    {
      byte team = order[i];
      variables[10 + i * 6] = team;
      variables[11 + i * 6] = settings[30 + team * 5];
      variables[12 + i * 6] = settings[31 + team * 5];
      variables[13 + i * 6] = settings[32 + team * 5];
      variables[14 + i * 6] = settings[33 + team * 5];
      variables[15 + i * 6] = settings[34 + team * 5];
    }
  }

  private static int readTeamShort(int pos)
  {
    return (teamData[pos + 0] & 0xFF) | (teamData[pos + 1] & 0xFF) << 8;
  }

  private static int readTeamInt(int pos)
  {
    return (teamData[pos + 0] & 0xFF) | (teamData[pos + 1] & 0xFF) << 8 | (teamData[pos + 2] & 0xFF) << 16
        | (teamData[pos + 3] & 0xFF) << 24;
  }

  /**
   * Maps the rating byte to a multiple of 10 as (r - 56) * 91 >> 8, times 10, e.g. 86 gives 100
   * and 70 gives 40.
   */
  private static int teamRating(int league, int team)
  {
    return ((teamData[readTeamShort(readTeamShort(league * 2 + 1) + team * 2 + 1) + 29] - 56) * 91 >> 8) * 10;
  }

  /**
   * One line per team of the league into the given dynamic text, for list widgets.
   */
  private static void loadTeamNames(int slot, int league)
  {
    int offset = readTeamShort(league * 2 + 1);
    byte count = teamData[offset];
    dynamicTexts[slot][0] = count;
    int pos = 1;
    for (int i = 0; i < count; i++)
      pos = appendName(slot, readTeamShort(i * 2 + readTeamShort(league * 2 + 1) + 1), pos);
  }

  /**
   * Names end at a zero byte or 16 characters; the first loop leaves the length in the low byte,
   * then a zero high byte. Returns the next write position.
   */
  private static int appendName(int slot, int source, int pos)
  {
    for (int i = 0; i < 16 && teamData[source + i] != 0; i++)
      dynamicTexts[slot][pos] = (byte) (i + 1);
    dynamicTexts[slot][pos + 1] = 0;
    pos += 2;
    for (int i = 0; i < 16 && teamData[source + i] != 0; i++)
      dynamicTexts[slot][pos++] = teamData[source + i];
    return pos;
  }

  /**
   * Writes 19 or 20 names in lineup order into dynamicTexts[0]. A player entry has the name length
   * in the low nibble (0 means 16) and a position group in the high nibble, then the name and 5
   * data bytes, the last holding the shirt number in 7 bits; the nth player is found by skipping n
   * entries.
   */
  private static void loadPlayerNames(boolean skipFirst)
  {
    int league = readTeamShort(settings[230] * 2 + 1);
    int players = readTeamShort(settings[200] * 2 + league + 1) + 30;
    int count;
    int first;
    if (skipFirst)
    {
      count = 19;
      first = 211;
    }
    else
    {
      count = 20;
      first = 210;
    }
    dynamicTexts[0][0] = (byte) count;
    int pos = 1;
    for (int i = 0; i < count; i++)
    {
      if (inMatchMenu && !skipFirst)
        variables[61 + i] = playerStatus[i] & 3;
      int entry = players;
      for (int n = 0; n < settings[first + i]; n++)
      {
        int length = teamData[entry] & 0xF;
        if (length == 0)
          length = 16;
        entry += length + 1 + 5;
      }
      if (!skipFirst)
        variables[41 + i] = (byte) (teamData[entry] >> 4 & 0xF);
      int length = teamData[entry++] & 0xF;
      if (length == 0)
        length = 16;
      dynamicTexts[0][pos + 0] = (byte) length;
      dynamicTexts[0][pos + 1] = 0;
      pos += 2;
      for (int n = 0; n < length; n++)
      {
        dynamicTexts[0][pos] = teamData[entry++];
        pos++;
      }
      variables[180 + i] = (byte) (teamData[entry + 4] & 0x7F);
    }
  }

  /**
   * Gives the engine all 20 names and shirt numbers as zero-terminated arrays, then unpacks
   * attributes for the 11 starters chosen by settings 210..220.
   */
  private static void loadSquad(int side, int offset, int[] stats)
  {
    int start = offset;
    for (int player = 0; player < 20; player++)
    {
      int length = teamData[offset++] & 0xF;
      if (length == 0)
        length = 16;
      for (int c = 0; c < length; c++)
        engine.glyphTable[side][player * 3 + 0][c] = (char) teamData[offset++];
      for (int c = length; c < 17; c++)
        engine.glyphTable[side][player * 3 + 0][c] = '\0';
      int number = teamData[offset + 4] & 0x7F;
      // e.g. 7 becomes 7 and 23 becomes 23.
      if (number < 10)
      {
        engine.glyphTable[side][player * 3 + 1][0] = (char) (48 + number % 10);
        engine.glyphTable[side][player * 3 + 1][1] = '\0';
      }
      else
      {
        engine.glyphTable[side][player * 3 + 1][0] = (char) (48 + number / 10);
        engine.glyphTable[side][player * 3 + 1][1] = (char) (48 + number % 10);
        engine.glyphTable[side][player * 3 + 1][2] = '\0';
      }
      offset += 5;
    }
    for (int player = 0; player < 11; player++)
    {
      int entry = start;
      for (int n = 0; n < settings[210 + player]; n++)
      {
        int length = teamData[entry] & 0xF;
        if (length == 0)
          length = 16;
        entry += length + 1 + 5;
      }
      int length = teamData[entry] & 0xF;
      if (length == 0)
        length = 16;
      int data = entry + (length + 1);
      int bits = readTeamInt(data);
      int shift = 0;
      // Unpack the bit-packed attributes and scale them
      for (int s = 0; s < 10; s++)
      {
        // Raw r of b bits becomes (r * (100 - base) / (2^b - 1) + base) * scale / 100, so
        // attribute 0 maps 0..15 onto 127..255.
        stats[s] = bits >> shift & (1 << statBits[s]) - 1;
        stats[s] = (stats[s] * (100 - statBase[s]) / ((1 << statBits[s]) - 1) + statBase[s]) * statScale[s] / 100;
        shift += statBits[s];
      }
      // stats[10] joins the word's top 2 bits with bit 7 of the fifth data byte; stats[11] is the
      // shirt number.
      stats[10] = (bits >> shift & 3) << 1 | teamData[data + 4] >> 7 & 1;
      stats[11] = teamData[data + 4] & 0x7F;
      engine.setUnitParams(side, player, stats);
    }
  }

  /**
   * Kits clash when both primary colors share byte 3 of their color entries; the RGB values are
   * not compared.
   */
  private static boolean kitsClash(int homeTeam, int awayTeam, int homeKit, int awayKit)
  {
    int colorTable = teamData[0] * 2 + 1 + 3;
    if (teamData[colorTable + (teamData[homeTeam + 20 + homeKit] & 0x3F) * 4]
        == teamData[colorTable + (teamData[awayTeam + 20 + awayKit] & 0x3F) * 4])
      return true;
    return false;
  }

  /**
   * Stores this round's pairing containing the player's team in settings 233 and 234, home first.
   */
  private static void findPlayerFixture()
  {
    buildFixtures(settings[163], settings[171]);
    for (int i = 0; i < settings[171] / 2; i++)
    {
      if (fixtures[i][0] == settings[170] || fixtures[i][1] == settings[170])
      {
        settings[233] = fixtures[i][0];
        settings[234] = fixtures[i][1];
      }
    }
  }

  /**
   * Sets up the engine for a match: picks the two teams by mode, passes a scenario's state, then
   * for each side sends names, formation and kit colors through loadCar and attributes through
   * loadSquad. The player's team always goes to engine side 0; flipped records that it plays away.
   */
  private static void startMatch()
  {
    int homeLeague = settings[230];
    int awayLeague = settings[232];
    int homeTeam = settings[200];
    int awayTeam = settings[201];
    int playerTeam = homeTeam | homeLeague << 8;
    engine.choiceFlag = 2;
    if (settings[172] == 2)
    {
      findPlayerFixture();
      homeTeam = settings[233];
      awayTeam = settings[234];
      playerTeam = settings[170] | homeLeague << 8;
      engine.choiceFlag = 1;
    }
    else if (settings[172] == 3 && !inMatchMenu)
    {
      int base = settings[231] * 13;
      int[] scenario = new int[10];
      scenario[0] = scenarios[base + 5];
      scenario[1] = scenarios[base + 6];
      scenario[3] = scenarios[base + 4];
      scenario[4] = 0;
      scenario[5] = scenarios[base + 9];
      scenario[6] = scenarios[base + 11] << 16;
      scenario[7] = scenarios[base + 12] << 16;
      scenario[8] = scenarios[base + 10];
      scenario[9] = scenarios[base + 8];
      // Minute to period: e.g. 70 stays in period 2 at 70, 100 becomes period 3 at minute 10.
      if (scenario[3] < 45)
        scenario[2] = 1;
      else if (scenario[3] < 90)
        scenario[2] = 2;
      else if (scenario[3] < 105)
      {
        scenario[2] = 3;
        scenario[3] -= 90;
      }
      else if (scenario[3] < 120)
      {
        scenario[2] = 4;
        scenario[3] -= 90;
      }
      engine.loadSettings(scenario);
    }
    engine.timeScale = matchLengths[settings[3]];
    engine.difficulty2 = 3 - settings[4];
    for (int i = 0; i < 11; i++)
    {
      engine.glyphIndex[0][i] = (byte) settings[210 + i];
      engine.glyphIndex[1][i] = (byte) i;
    }
    int[] stats = new int[12];
    pickKits(homeLeague, homeTeam, awayLeague, awayTeam, true);
    // Teams compare as team | league << 8, so equal team indexes in different leagues differ.
    if ((homeTeam | homeLeague << 8) == playerTeam)
      engine.flipped = false;
    else
      engine.flipped = true;
    int team;
    if ((homeTeam | homeLeague << 8) == playerTeam)
      team = readTeamShort(homeTeam * 2 + readTeamShort(homeLeague * 2 + 1) + 1);
    else
      team = readTeamShort(awayTeam * 2 + readTeamShort(awayLeague * 2 + 1) + 1);
    for (int i = 0; i < 3; i++)
      engine.playerNames[0][i] = (char) teamData[team + 16 + i];
    for (int i = 0; i < 16; i++)
      engine.fontGlyphs[0][i] = (char) teamData[team + 0 + i];
    stats[0] = 1;
    stats[1] = (byte) settings[202];
    stats[2] = (byte) settings[203];
    stats[3] = 0;
    stats[4] = 0;
    int kit = 0;
    if (engine.flipped)
      kit = 1;
    // The player uses the second kit when flipped, the opponent the other one.
    for (int i = 0; i < 5; i++)
      stats[5 + i] = kitColors[kit][i];
    engine.loadCar(0, stats);
    team += 30;
    loadSquad(0, team, stats);
    int opponent;
    if ((homeTeam | homeLeague << 8) == playerTeam)
      opponent = readTeamShort(awayTeam * 2 + readTeamShort(awayLeague * 2 + 1) + 1);
    else
      opponent = readTeamShort(homeTeam * 2 + readTeamShort(homeLeague * 2 + 1) + 1);
    for (int i = 0; i < 3; i++)
      engine.playerNames[1][i] = (char) teamData[opponent + 16 + i];
    for (int i = 0; i < 16; i++)
      engine.fontGlyphs[1][i] = (char) teamData[opponent + 0 + i];
    stats[0] = 0;
    stats[1] = teamData[opponent + 27] >> 4 & 0xF;
    stats[2] = 3;
    stats[3] = 1;
    stats[4] = 0;
    int opponentKit = 1;
    if (engine.flipped)
      opponentKit = 0;
    for (int i = 0; i < 5; i++)
      stats[5 + i] = kitColors[opponentKit][i];
    engine.loadCar(1, stats);
    opponent += 30;
    loadSquad(1, opponent, stats);
  }

  // Fills a random order of distinct team indexes
  private static void shuffleTeams(int count)
  {
    // Each draw is retried until it differs from every earlier slot, so the last slots can take
    // many tries; count 0 fills nothing.
    int filled = 0;
    while (filled < count)
    {
      while (true)
      {
        settings[140 + filled] = (random.nextInt() & 0xFFFF) % count;
        boolean duplicate = false;
        for (int i = 0; i < filled; i++)
        {
          if (settings[140 + i] == settings[140 + filled])
          {
            duplicate = true;
            break;
          }
        }
        if (!duplicate)
        {
          filled++;
          break;
        }
      }
    }
  }

  // Round-robin pairings for the given round
  private static void buildFixtures(int round, int teams)
  {
    // Circle method with team teams - 1 fixed; the shuffled order of this round sets the rotation,
    // odd orders swapping home with the fixed team. With 4 teams, orders 0, 1 and 2 give
    // (0,3)(1,2), (3,2)(0,1) and (1,3)(2,0), each pair once.
    int order = settings[140 + round];
    int index = 0;
    int start;
    if ((order & 1) == 0)
      start = order / 2;
    else
      start = (teams - 1) / 2 + order / 2 + 1;
    for (int i = 0; i < teams / 2; i++)
    {
      int home = (start + i) % (teams - 1);
      int away;
      if (i == 0)
      {
        if ((order & 1) != 0)
        {
          away = home;
          home = teams - 1;
        }
        else
          away = teams - 1;
      }
      else
        away = (teams - 1 - i + start) % (teams - 1);
      fixtures[index][0] = (byte) home;
      fixtures[index][1] = (byte) away;
      index++;
    }
  }

  /**
   * Shows each fixture's result at variables 10 + 4i and updates the table: 3 points and a win, or
   * a point and a draw each, plus goal difference both ways. Only the player's fixture uses
   * playerResult; others are simulated.
   */
  private static void playRound(int playerResult)
  {
    for (int i = 0; i < settings[171] / 2; i++)
    {
      int result;
      if (fixtures[i][0] != settings[170] && fixtures[i][1] != settings[170])
        result = simulateMatch(fixtures[i][0], fixtures[i][1]);
      else
        result = playerResult;
      byte home = fixtures[i][0];
      byte away = fixtures[i][1];
      // Home goals come from the low byte only, away goals from the high 16 bits.
      int homeGoals = result & 0xFF;
      int awayGoals = result >> 16;
      variables[10 + i * 4] = home;
      variables[11 + i * 4] = away;
      variables[12 + i * 4] = homeGoals;
      variables[13 + i * 4] = awayGoals;
      int homeRow = home * 5;
      int awayRow = away * 5;
      if (homeGoals == awayGoals)
      {
        settings[30 + homeRow]++;
        settings[30 + awayRow]++;
        settings[32 + homeRow]++;
        settings[32 + awayRow]++;
      }
      else if (homeGoals > awayGoals)
      {
        settings[30 + homeRow] += 3;
        settings[31 + homeRow]++;
        settings[33 + awayRow]++;
      }
      else
      {
        settings[30 + awayRow] += 3;
        settings[33 + homeRow]++;
        settings[31 + awayRow]++;
      }
      settings[34 + homeRow] += homeGoals - awayGoals;
      settings[34 + awayRow] += awayGoals - homeGoals;
    }
  }

  // Returns away goals in the upper 16 bits and home goals in the lower ones
  private static int simulateMatch(int home, int away)
  {
    // Each side gets five zone strengths from its rating plus noise, home -6..9 and away -7..8.
    // Two passes, each opened by one side, run 7..14 duels.
    int[] goals = new int[2];
    int[][] strength = new int[2][5];
    goals[0] = 0;
    goals[1] = 0;
    int league = readTeamShort(settings[230] * 2 + 1);
    int homeData = readTeamShort(home * 2 + league + 1);
    int awayData = readTeamShort(away * 2 + league + 1);
    for (int i = 0; i < 5; i++)
    {
      strength[0][i] = teamData[homeData + 29] + ((random.nextInt() & 0xF) - 6);
      strength[1][i] = teamData[awayData + 29] + ((random.nextInt() & 0xF) - 7);
    }
    int attacks = 7 + (random.nextInt() & 7);
    for (int side = 0; side < 2; side++)
    {
      int owner = side;
      int zone = 2;
      for (int i = 0; i < attacks; i++)
      {
        // The attacker's zone plus 2..9 against the defender's mirrored zone plus 0..7. Reaching
        // zone 5 is a shot that scores when a byte exceeds 64 (191 of 256); either way possession
        // flips. A lost duel hands the ball over at the mirrored zone, at least 1.
        if (strength[owner][zone] + (random.nextInt() >> 7 & 7) + 2 >= strength[owner ^ 1][4 - zone] + (random.nextInt() & 7))
        {
          if (++zone == 5)
          {
            if ((random.nextInt() >> 9 & 0xFF) > 64)
            {
              goals[owner]++;
              zone = 2;
            }
            else
              zone = 1;
            owner ^= 1;
          }
        }
        else
        {
          owner ^= 1;
          zone = 4 - zone;
          if (zone <= 0)
            zone = 1;
        }
      }
    }
    int result = goals[1] << 16 | goals[0];
    System.gc();
    return result;
  }

  /**
   * Sets option variables 30..32 to fixed values for modes 0..4 in variables[1]; other modes keep
   * them.
   */
  private static void setOptionDefaults()
  {
    switch (variables[1])
    {
      case 0:
        variables[30] = 3;
        variables[31] = 3;
        variables[32] = 1;
        break;
      case 1:
        variables[30] = 0;
        variables[31] = 0;
        variables[32] = 0;
        break;
      case 2:
        variables[30] = 1;
        variables[31] = 1;
        variables[32] = 1;
        break;
      case 3:
        variables[30] = 3;
        variables[31] = 3;
        variables[32] = 3;
        break;
      case 4:
        variables[30] = 2;
        variables[31] = 2;
        variables[32] = 1;
        break;
      default:
        break;
    }
  }
}
