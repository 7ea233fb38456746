/*
 * Holds the whole state of a football match in static fields of a Canvas that is also a Runnable,
 * and loads and resets that state. loadMatchData reads fixed-size binary resources through
 * ResourceLoader, packs every four little-endian bytes into one int table entry, and allocates
 * teamSettings, players and teamMarkers before calling loadFormations. resetMatch then reallocates
 * the per-match arrays and reads teamSettings and players, and initTeam writes into teamMarkers,
 * so loadMatchData must run before either of them. Players, the ball and the officials are plain
 * int arrays whose slots are addressed by index, and setTarget stores targets in slots 14 and 15.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so all instances of this canvas share one match state, and replacing an
 * array field replaces it for every reader.
 */
public class MatchCanvas extends Canvas implements Runnable {
    public static int pendingKey = -1;
    public static int releasedKey = -1;
    public static FIFA2007 midlet;
    public static ResourceLoader loader;
    public static GameEngine engine;
    public static AudioManager audio;
    private static boolean threadStarted;
    public static Thread gameThread;
    private static byte[] saveBuffer;
    public static int frameCounter;
    private static int[][] animations;
    private static int[][] sequences;
    private static byte[] stateTable;
    private static int[] shots;
    private static int[][][] players;
    private static int[][][] teamMarkers;
    /**
     * Drives the clock values computed in resetMatch; with the default 3, clockStep becomes 33 and
     * halfLength becomes 2000.
     */
    public static int matchMinutes = 3;
    private static int halfLength;
    private static int clockStep;
    private static int clockTicks;
    private static int clockSeconds;
    private static int clockMinutesShown;
    private static boolean clockVisible = true;
    public static int skillLevel;
    private static int[] scoreDigits;
    private static int kickoffTeam;
    private static int possessionTeam;
    private static int lastTouchTeam;
    private static int restartType;
    private static int restartTimer;
    private static int restartSide;
    private static int celebrationTimer;
    private static int[] referee;
    private static int[] cornerX;
    private static int[] cornerY;
    private static int[] cornerState;
    private static int[] flagX;
    private static int[] flagY;
    private static int[] flagState;
    public static int[][] teamSettings;
    private static int[] ball;
    private static int[] focusEntity;
    private static int selectedPlayer;
    private static int receiverPlayer;
    private static int passTarget;
    private static int[] ballTrail;
    private static int[][] trailPoints = {};
    private static int[] replayFrames;
    private static int[] replayTimes;
    private static int replayIndex;
    private static int replayLength;
    private static int replayCursor;
    private static int replayDelay;
    private static int replayMode;
    public static int homeScore;
    public static int awayScore;
    public static int halfNumber;
    private static int elapsedTicks;
    private static int stoppageTicks;
    public static int matchEvent;
    public static int eventTeam;
    private static int eventTimer;
    private static int eventStage;
    private static int eventPlayer;
    private static int messageTimer = 0;
    private static int[] teamTable;
    private static int[] controlledPlayer;
    private static int[] chasingPlayer;
    private static int[] passingPlayer;
    private static int[] shootingPlayer;
    private static int[] tacklingPlayer;
    private static int[] receivingPlayer;
    private static int[] blockingPlayer;
    private static int[] nearestHome;
    private static int[] nearestAway;
    private static int[] lastHolder;
    private static int[] linesmanLeft;
    private static int[] linesmanRight;
    private static int[][] zones;
    private static int[][] teamStats;
    private static int[] replayBuffer;
    private static int cameraX;
    private static int cameraY;
    private static int[] cameraTargets;
    private static int cameraMode;
    private static int[] cameraShake;
    private static int scrollX;
    private static int scrollY;
    private static int scrollSpeed;
    private static int scrollLimit;
    private static int[] goals;
    private static int goalTimer;
    private static boolean goalScored;
    private static boolean halfTime;
    private static byte[][][] history;
    private static boolean kickoffPending;
    private static boolean throwInPending;
    private static boolean cornerPending;
    private static boolean goalKickPending;
    private static boolean freeKickPending;
    private static boolean penaltyPending;
    private static boolean offsidePending;
    private static boolean foulPending;
    private static boolean ballOut;
    private static boolean ballHeld;
    private static boolean ballInAir;
    private static boolean shotTaken;
    private static boolean passMade;
    private static boolean replayActive;
    private static int replayStep;
    private static boolean whistleBlown;
    private static boolean crowdPlaying;
    private static boolean musicPlaying;
    private static boolean introShown;
    private static boolean tutorialShown;
    private static boolean menuOpen;
    private static boolean pauseRequested;
    private static boolean resumeRequested;
    /**
     * Two rows, one per side, of three entries each, all starting false or 0.
     */
    private static boolean[][] substitutionsUsed = {{false, false, false}, {false, false, false}};
    private static int[][] substitutionPlayers = {{0, 0, 0}, {0, 0, 0}};
    private static int[][][] formationSlots;
    private static int[][][] formations;
    private static int[][][] formationTargets;
    private static int[][] tacticGrid;
    private static int[][] tactics;
    private static int[][] spriteRegions;
    private static boolean resetting;
    private static int[] shotCounts;
    private static boolean[][] teamFlags;
    private static int flagCount;
    private static int menuIndex;
    private static int menuOffset;
    private static int[] goalies;
    private static int menuCount;
    private static int scrollOffset = 0;
    private static int scrollTarget = 0;
    private static byte[] textBytes = {};
    private static byte[] fontWidths;
    private static int fontScale = 1;
    private static int fontHeight;
    private static int lineHeight;
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static int textHeight;
    private static int textColor;
    private static int textAnchor;
    private static int tickerX = 0;
    private static int tickerY = 0;
    private static char[] tickerText;
    private static boolean firstFrame = true;
    private static boolean loadingDone = false;
    private static boolean loadingStarted = false;
    private static boolean sizeChanged;
    private static Image loadingImage;
    public static boolean gamePaused;
    private static int matchFlags;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public static boolean keyHeld = false;
    public static boolean keyRepeat = false;
    public static long lastTime;
    private static String[] soundNames = {"whistle1", "whistle2", "crowd"};
    private static String[] musicNames = {"music"};
    public static boolean languageChosen = false;
    public static char[][] texts = {};
    public static char[][] menuTexts;
    public static char[][][] teamTexts;
    private static byte language = 0;
    /**
     * Two rows of eleven bytes; row 0 counts 0 to 10 and row 1 counts 1 to 11.
     */
    public static byte[][] lineups = {{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}};
    /**
     * Twenty entries holding 0 to 19 in order.
     */
    public static byte[] squadOrder = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
    public static byte[] formationChoices = {2, 3, 4};
    private static int[][] menuLayout = {};
    private static int[] menuPositions;
    private static boolean menuAnimating = false;
    public static boolean menuReady = false;
    private static Image menuImage;
    public static int menuX;
    public static int menuY;
    /**
     * Five entries, one per language, so any index into it must stay within 0 to 4.
     */
    private static String[] loadingTexts = {"Loading", "Chargement", "Ladt", "Caricamento", "Cargando"};
    private static int loadingProgress;
    public static int selectedTeam = -1;
    public static byte[][] teamAttributes = {};
    public static byte[] options = {0, 0, 0};
    public static boolean[] unlocked = {false, false, false, false, false, false};
    public static boolean optionsChanged = false;
    private static byte optionIndex;
    private static int[] tableColumns = {};
    private static int[] tableRows = {};
    private static int[] tableValues = {};
    public static int tableX;
    public static int tableY;
    private static Image tableImage;
    private static byte[] tableData;
    private static short[] tableOffsets;
    private static byte[] tableFrames;
    private static int tableWidth;
    private static int tableHeight;
    private static Image crestImage;
    private static byte[] crestData;
    private static char[] crestText = {};
    private static byte[] kitData;
    private static Image kitImage;
    private static byte[] kitColors;
    private static int radarWidth = 128;
    private static int radarHeight = 43;
    /**
     * Static initializers run in textual order, so radarWidth is already 128 here and radarX
     * becomes 320 - 128 - 4 = 188.
     */
    private static int radarX = 320 - MatchCanvas.radarWidth - 4;
    /**
     * Likewise uses the already set radarHeight: 240 - 43 - 2 - 15 = 180.
     */
    private static int radarY = 240 - MatchCanvas.radarHeight - 2 - 15;
    private static int[][] radarDots = {};
    private static int radarScale = 1;
    private static int radarPercent = 100;
    private static char[] scoreText;
    private static int[] scorePositions;
    private static Image scoreImage;
    private static byte[] scoreData;
    private static Image clockImage;
    private static byte[] clockData;
    private static byte clockState = 0;
    private static int clockOffsetX = 0;
    private static int clockOffsetY = 0;
    private static final int[] homeAnchor = {48, 319};
    private static final int[] awayAnchor = {1197, 32};
    private static final int[] centerAnchor = {814, 510};
    private static int[][] pitchLines;
    private static int[][] pitchArcs = {};
    private static int[][] pitchBoxes = {};
    private static int[][] pitchSpots = {};
    private static int[][] pitchPosts = {};
    private static int[][] pitchNets = {};
    private static int[][] standRows = {};
    private static int[] standColors = {};
    private static int[] crowdColors = {};
    private static int[][] crowdRows = {};
    private static int[][] crowdFrames = {};
    private static int[][] crowdOffsets = {};
    private static int[] crowdWave = {};
    public static int viewX;
    public static int viewY;
    private static int[][] shadowTable = {};
    private static int[][] shadowOffsets;
    private static int[][] shadowSizes;
    private static int[] shadowColors;
    private static int shadowCount;
    private static Image ballImage;
    private static byte[] ballFrames;
    private static int[] ballSizes = {};
    private static final int[][] ballArcs = {};
    private static final int[][] ballSpins = {};
    private static Image[][][] playerImages;
    private static byte[][] playerFrames;
    private static Image arrowImage;
    private static byte[] arrowFrames;
    private static int[][] arrowPositions;
    private static int[][] arrowTargets;
    private static int arrowIndex;
    private static byte[] goalFrames;
    private static Image goalImage;
    private static byte[] netFrames;
    private static short[] netOffsets;
    private static int netHeight = 35;
    private static Image netImage;
    private static int fieldWidth;
    private static int fieldHeight;
    private static int fieldOffset;
    private static short[] fieldTiles;
    private static Image fieldImage;
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static int frameDelay;
    private static int frameStart;
    private static int frameEnd;
    private static int frameElapsed;
    private static short[] tileMap;
    private static int tileColumns;
    private static int tileRows;
    private static int tileSize;
    private static byte tileSet;
    private static byte tilePalette;
    private static Image tileImage;
    private static byte[] tileData;
    public static byte gameMode;
    private static Image[] flagImages;
    private static byte[] flagData;
    private static boolean soundLoaded = false;
    private static int currentSound = -1;
    private static int currentMusic = -1;
    private static boolean musicLooping = false;
    private static char[] commentText;
    private static short[] commentOffsets;
    private static int commentLength;
    private static byte commentType;
    private static int commentTimer;
    private static byte commentIndex;
    private static byte[] commentData;
    private static int[] commentQueue;
    private static int queueHead = 0;
    private static int queueTail = 0;
    private static int queueSize = 0;
    private static int queueDelay = 0;
    private static int queueTimer = 0;
    private static boolean matchStarted;

    // Reads 10 formations of 3x3 values followed by 5 tactics of 6 values.
    private static void loadFormations() {
        // The 120 bytes asked for match the 90 formation values plus the 30 tactic values read
        // below, one byte each.
        byte[] data = ResourceLoader.readResource("/allformationsexport.bin", 120);
        // A single cursor runs through both loops, so the tactic values start right after the 90th
        // formation byte.
        int pos = 0;
        // Writes into formations and tactics without allocating them, so the caller must create
        // both arrays first, as loadMatchData does.
        for (int formation = 0; formation < 10; formation++) {
            for (int line = 0; line < 3; line++) {
                for (int slot = 0; slot < 3; slot++) {
                    // Masking with 0xff keeps each value in 0 to 255, because Java bytes are
                    // signed and a byte such as 0xC8 would otherwise read as -56.
                    formations[formation][line][slot] = data[pos++] & 0xff;
                }
            }
        }
        for (int tactic = 0; tactic < 5; tactic++) {
            for (int slot = 0; slot < 6; slot++) {
                tactics[tactic][slot] = data[pos++] & 0xff;
            }
        }
    }

    // Loads the animation, goalkeeper, shot and sequence tables; values are stored little-endian.
    private static void loadMatchData() {
        // Dropping the old tables and asking for a collection before the new reads lets their
        // memory be reclaimed before the replacements are allocated.
        stateTable = null;
        animations = null;
        sequences = null;
        System.gc();
        stateTable = ResourceLoader.readResource("/statetable", 356);
        // Allocated before the read, so a null resource leaves all 48 by 8 entries at zero rather
        // than leaving the field null.
        animations = new int[48][8];
        // 1536 bytes is exactly 48 animations times 8 frames times 4 bytes per value.
        byte[] data = ResourceLoader.readResource("/anims.bin", 1536);
        if (data != null) {
            int pos = 0;
            for (int anim = 0; anim < 48; anim++) {
                for (int frame = 0; frame < 8; frame++) {
                    int byte0 = data[pos++] & 0xff;
                    int byte1 = data[pos++] & 0xff;
                    int byte2 = data[pos++] & 0xff;
                    int byte3 = data[pos++] & 0xff;
                    // Byte0 is the least significant, so the bytes 0x01, 0x02, 0x03, 0x04 build
                    // the int 0x04030201.
                    animations[anim][frame] = byte3 << 24 | byte2 << 16 | byte1 << 8 | byte0 << 0;
                }
            }
        }
        // 147 entries of 4 bytes use the whole 588-byte resource; a null read leaves every entry
        // 0.
        goalies = new int[147];
        byte[] goalieData = ResourceLoader.readResource("/goalies.bin", 588);
        if (goalieData != null) {
            int pos = 0;
            for (int entry = 0; entry < 147; entry++) {
                int byte0 = goalieData[pos++] & 0xff;
                int byte1 = goalieData[pos++] & 0xff;
                int byte2 = goalieData[pos++] & 0xff;
                int byte3 = goalieData[pos++] & 0xff;
                goalies[entry] = byte3 << 24 | byte2 << 16 | byte1 << 8 | byte0 << 0;
            }
        }
        // Same four-byte little-endian packing as the other tables; the loop consumes 39 times 4
        // bytes of the data.
        shots = new int[39];
        byte[] shotData = ResourceLoader.readResource("/shots.bin", 168);
        if (shotData != null) {
            int pos = 0;
            for (int entry = 0; entry < 39; entry++) {
                int byte0 = shotData[pos++] & 0xff;
                int byte1 = shotData[pos++] & 0xff;
                int byte2 = shotData[pos++] & 0xff;
                int byte3 = shotData[pos++] & 0xff;
                shots[entry] = byte3 << 24 | byte2 << 16 | byte1 << 8 | byte0 << 0;
            }
        }
        Object released = null;
        System.gc();
        // 72 bytes are 3 sequences of 6 steps at 4 bytes each.
        sequences = new int[3][6];
        byte[] sequenceData = ResourceLoader.readResource("/seq.bin", 72);
        if (sequenceData != null) {
            int pos = 0;
            for (int sequence = 0; sequence < 3; sequence++) {
                for (int step = 0; step < 6; step++) {
                    int byte0 = sequenceData[pos++] & 0xff;
                    int byte1 = sequenceData[pos++] & 0xff;
                    int byte2 = sequenceData[pos++] & 0xff;
                    int byte3 = sequenceData[pos++] & 0xff;
                    sequences[sequence][step] = byte3 << 24 | byte2 << 16 | byte1 << 8 | byte0 << 0;
                }
            }
        }
        skillLevel = 3;
        // These arrays must exist before resetMatch, which reads teamSettings[0][0] and players,
        // and before initTeam, which writes into teamMarkers.
        teamSettings = new int[2][16];
        // Two sides of 11 players, each player an array of 52 int slots.
        players = new int[2][11][52];
        // Per side, two marker arrays of 13 slots, which initTeam clears and seeds.
        teamMarkers = new int[2][2][13];
        teamTable = null;
        selectedPlayer = 0;
        receiverPlayer = 0;
        teamTable = ResourceLoader.loadTable();
        ResourceLoader.initTables();
        ResourceLoader.initLookups();
        // Left true on return; resetMatch sets it true again and clears it only after the teams
        // and players are set up.
        resetting = true;
        tacticGrid = new int[3][3];
        // Both tables are freshly allocated just before loadFormations, which fills them in place.
        tactics = null;
        tactics = new int[5][6];
        formations = null;
        formations = new int[10][3][3];
        loadFormations();
    }

    private static void freeMemory() {
        // Only requests a collection; the VM decides whether and when it runs.
        System.gc();
    }

    /**
     * Requires loadMatchData to have run, since it reads teamSettings and the players arrays and
     * passes through to resetTeam and setupPlayers.
     */
    private static void resetMatch() {
        receivingPlayer = null;
        passingPlayer = null;
        shootingPlayer = null;
        replayFrames = null;
        replayTimes = null;
        replayFrames = new int[]{};
        replayTimes = new int[]{};
        referee = null;
        referee = new int[13];
        goals = new int[2];
        ball = null;
        // Allocated before focusEntity is set below, so focusEntity refers to this same array and
        // later writes to ball are seen through it.
        ball = new int[21];
        ballTrail = null;
        ballTrail = new int[64];
        history = null;
        // Thirteen entities, each with 21 frames of 10 bytes.
        history = new byte[13][21][10];
        shotCounts = new int[2];
        teamFlags = new boolean[2][8];
        flagCount = 0;
        selectedPlayer = 0;
        receiverPlayer = 0;
        passTarget = 0;
        cornerX = null;
        cornerY = null;
        cornerState = null;
        cornerX = new int[4];
        cornerY = new int[4];
        cornerState = new int[4];
        flagX = null;
        flagY = null;
        flagState = null;
        flagX = new int[4];
        flagY = new int[4];
        flagState = new int[4];
        // An alias, not a copy: ball[0] and ball[1] assigned at the end of this method are also
        // what focusEntity shows.
        focusEntity = ball;
        replayBuffer = null;
        replayBuffer = new int[]{};
        resetting = true;
        formationSlots = null;
        formationSlots = new int[2][3][3];
        formationTargets = null;
        formationTargets = new int[2][3][3];
        spriteRegions = null;
        spriteRegions = new int[3][5];
        linesmanLeft = null;
        linesmanLeft = new int[13];
        linesmanRight = null;
        linesmanRight = new int[13];
        zones = null;
        zones = new int[9][4];
        teamStats = null;
        teamStats = new int[2][10];
        // If teamSettings[0][0] is 1 the controlled player is slot 1 of side 0; any other value
        // selects slot 1 of side 1.
        if (teamSettings[0][0] == 1) {
            controlledPlayer = players[0][1];
        } else {
            controlledPlayer = players[1][1];
        }
        chasingPlayer = null;
        passTarget = 0;
        replayIndex = 0;
        replayStep = 0;
        replayCursor = 0;
        kickoffPending = false;
        throwInPending = false;
        freeKickPending = false;
        penaltyPending = false;
        offsidePending = false;
        foulPending = false;
        ballHeld = false;
        ballInAir = false;
        shotTaken = false;
        replayActive = false;
        cornerPending = false;
        goalKickPending = false;
        ballOut = false;
        pauseRequested = false;
        replayActive = false;
        matchEvent = 0;
        // Clearing every flag means setTarget afterwards stores only targets inside its range
        // until a flag in 0xf80 is set again.
        matchFlags = 0;
        resetTeam(0, 0);
        resetTeam(1, 0);
        setupPlayers();
        resetting = false;
        setupBall();
        setupOfficials();
        // The ball sits at 0,0 while setupCamera runs; its final position is written only at the
        // end of the method.
        ball[0] = 0;
        ball[1] = 0;
        ball[11] = 75;
        ball[12] = 75;
        // Clears only byte 0 of each 10-byte history frame for all 13 entities.
        for (int entity = 0; entity < 13; entity++) {
            for (int frame = 0; frame < 21; frame++) {
                history[entity][frame][0] = 0;
            }
        }
        // Three regions of five ints; columns 0 and 2 get 0 and 24, 72 and 96, and 24 and 72,
        // while columns 1 and 3 get 0 and 26 in each row.
        spriteRegions[0][0] = 0;
        spriteRegions[0][2] = 24;
        spriteRegions[0][1] = 0;
        spriteRegions[0][3] = 26;
        spriteRegions[1][0] = 72;
        spriteRegions[1][2] = 96;
        spriteRegions[1][1] = 0;
        spriteRegions[1][3] = 26;
        spriteRegions[2][0] = 24;
        spriteRegions[2][2] = 72;
        spriteRegions[2][1] = 0;
        spriteRegions[2][3] = 26;
        cameraX = 6266880;
        cameraY = 1572880;
        setupCamera();
        scrollX = 0;
        scrollY = 0;
        // Worked with matchMinutes 3: 3 * 256 * 1000 / 90 is 8533 after integer division, and
        // shifting right by 8 gives 33.
        clockStep = matchMinutes * 256 * 1000 / 90 >> 8;
        // Worked with matchMinutes 3: 180 * 256 = 46080, / 90 = 512, * 1000 = 512000, and >> 8
        // gives 2000. The divide comes before the multiply by 1000, so the truncation happens on
        // the smaller value.
        halfLength = matchMinutes * 60 * 256 / 90 * 1000 >> 8;
        // Repeats the choice made above, after the team and player setup calls have run.
        if (teamSettings[0][0] == 1) {
            controlledPlayer = players[0][1];
        } else {
            controlledPlayer = players[1][1];
        }
        // These are half of the upper bounds setTarget accepts, 6291456 and 10485760, so the ball
        // starts at the midpoint of that range.
        ball[0] = 3145728;
        ball[1] = 5242880;
        matchStarted = true;
        elapsedTicks = 0;
    }

    /**
     * Writes fixed starting values into the entity's slots; side must be 0 or 1, because
     * teamMarkers has two rows and any other side throws ArrayIndexOutOfBoundsException once mode
     * is 0.
     */
    private static void initTeam(int[] entity, int side, int mode) {
        entity[43] = mode;
        entity[11] = 200;
        entity[12] = 1600;
        // Side 0 gets 0 and side 1 gets 128.
        entity[20] = side * 128;
        entity[6] = 32;
        // Only mode 0 resets the side's markers; for other modes the marker arrays keep their
        // current values.
        if (mode == 0) {
            for (int marker = 0; marker < 2; marker++) {
                for (int value = 0; value < 13; value++) {
                    teamMarkers[side][marker][value] = 0;
                }
            }
            // Both markers get 300 in slot 11, while slot 12 differs: 800 for marker 0 and 400 for
            // marker 1.
            teamMarkers[side][0][11] = 300;
            teamMarkers[side][0][12] = 800;
            teamMarkers[side][1][11] = 300;
            teamMarkers[side][1][12] = 400;
        }
    }

    // Accepts the target only inside the pitch, unless one of the flags in 0xf80 is set.
    private static void setTarget(int[] entity, int x, int y) {
        // Both ranges are inclusive. A target outside them is dropped silently and slots 14 and 15
        // keep their earlier values. For example, x = -1 with matchFlags 0 is ignored, but the
        // same x with matchFlags 0x80 is stored.
        if (x >= 0 && x <= 6291456 && y >= 0 && y <= 10485760 || (matchFlags & 0xf80) != 0) {
            entity[14] = x;
            entity[15] = y;
            return;
        }
    }
}
