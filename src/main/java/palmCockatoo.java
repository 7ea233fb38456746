/*
 * Loads fixed binary tables for states, animations, goalie moves, shots, sequences and formations
 * into static arrays, then builds a fresh football match and changes player states from those
 * tables. All state is static and shared, and each player is an int array whose meaning comes from
 * fixed slot indexes. loadTables must run before resetMatch, because resetMatch reads teamControl
 * and playerData, which loadTables allocates. setState is the single entry for a state change: it
 * applies the generic table row first, then any per-state code, then a final flag-driven override.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;

public class palmCockatoo extends Canvas implements Runnable {
    private static int[][] animTable;
    private static int[][] sequenceTable;
    /**
     * Four bytes per state: an animation, a flag byte, a value for slot 27 and a value for slot
     * 26. A negative byte leaves that item unchanged, and the 356 bytes loaded cover states 0 to
     * 88.
     */
    private static byte[] stateTable;
    private static int[] shotTable;
    /**
     * Indexed [team][player][slot]: two teams of 11 arrays, each with 52 int slots that setState
     * and initPlayer address by number.
     */
    private static int[][][] playerData;
    private static int[][][] goalieData;
    /**
     * Scales the frame and period durations that resetMatch derives.
     */
    public static int timeScale = 3;
    private static int periodTime;
    private static int frameTime;
    public static int skillLevel;
    private static int[] matchValues;
    private static int[] markerX;
    private static int[] markerY;
    private static int[] markerZ;
    private static int[] targetX;
    private static int[] targetY;
    private static int[] targetZ;
    public static int[][] teamControl;
    private static int[] ball;
    private static int[] focusObject;
    private static int eventCount;
    private static int eventIndex;
    private static int eventTimer;
    private static int[] eventBuffer;
    private static int[] padDirections;
    private static int[] mirroredDirections;
    private static int tickCount;
    private static int idleTicks;
    private static int passTarget;
    private static int restartTimer;
    public static int gamePhase;
    private static int[] sinTable;
    private static int[] activePlayer;
    private static int[] ballCarrier;
    private static int[] lastTouch;
    private static int[] passer;
    private static int[] receiver;
    private static int[] trackedPlayer;
    private static int[] leftKeeper;
    private static int[] rightKeeper;
    private static int[][] zoneBounds;
    private static int[][] teamCounters;
    private static int[] formationPattern;
    private static int cameraX;
    private static int cameraY;
    private static int aimOffset;
    private static int aimAngle;
    private static int[] scores;
    private static byte[][][] playerHistory;
    private static boolean goalieDives;
    private static boolean paused;
    private static boolean halfTime;
    private static boolean fullTime;
    private static boolean goalScored;
    private static boolean offside;
    private static boolean foul;
    private static boolean throwIn;
    private static boolean cornerKick;
    private static boolean goalKick;
    private static boolean freeKick;
    private static boolean penalty;
    private static boolean kickoffPending;
    private static int stoppageTime;
    private static boolean replayActive;
    private static int[][][] teamFormations;
    private static int[][][] formations;
    private static int[][][] targetFormations;
    private static int[][] formationGrid;
    private static int[][] formationSettings;
    private static int[][] hudRegions;
    private static boolean loading;
    private static int[] teamSelection;
    private static boolean[][] teamOptions;
    private static int selectedOption;
    /**
     * Seven ints per goalie state from 39 to 59, which makes 147. Entries 0 and 1 are alternative
     * animations chosen by player[20], and entry 2 is passed to setGoalieMove.
     */
    private static int[] goalieTable;
    private static int gameState;
    private static boolean matchRunning;
    private static int menuIndex = 0;
    private static int menuLimit = 15;
    private static int menuOffset = 0;
    private static Texture2D pitchTexture;
    private static Transform cameraTransform;
    private static Transform objectTransform;
    private static Mesh[] meshes;
    private static Exception lastError = null;
    private static byte soundMode;
    private static byte[] soundData;
    private static Image[] images;
    private static boolean initialized = false;
    private static int[] keyBuffer;
    private static int keyCount;
    private static byte keyState;
    private static int textWidth;
    private static byte textStyle;
    private static byte[] textBuffer;
    private static int[] textOffsets;

    /**
     * Reads 120 bytes: 90 for ten 3x3 formation grids, then 30 for the 5x6 settings grid, in that
     * order with one running offset. Both arrays must already be allocated, which loadTables does
     * just before calling this.
     */
    private static void loadFormations() {
        byte[] data = pika.loadBytes("/allformationsexport.bin", 120);
        int pos = 0;
        for (int formation = 0; formation < 10; formation++) {
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 3; col++) {
                    // Masking with 0xff reads each byte as 0 to 255 instead of a negative Java
                    // byte.
                    formations[formation][row][col] = data[pos++] & 0xff;
                }
            }
        }
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 6; col++) {
                formationSettings[row][col] = data[pos++] & 0xff;
            }
        }
    }

    /**
     * Frees the old tables and collects garbage first, so the old and new copies are never held at
     * the same time. Each int table is then rebuilt from four bytes per value. When a file load
     * returns null, the freshly allocated table keeps its zeros.
     */
    private static void loadTables() {
        stateTable = null;
        animTable = (int[][]) null;
        sequenceTable = (int[][]) null;
        System.gc();
        stateTable = pika.loadBytes("/statetable", 356);
        animTable = new int[48][8];
        byte[] animData = pika.loadBytes("/anims.bin", 1536);
        if (animData != null) {
            int pos = 0;
            for (int anim = 0; anim < 48; anim++) {
                for (int field = 0; field < 8; field++) {
                    // values are stored little-endian
                    int b0 = animData[pos++] & 0xff;
                    int b1 = animData[pos++] & 0xff;
                    int b2 = animData[pos++] & 0xff;
                    int b3 = animData[pos++] & 0xff;
                    // For example, the bytes 0x10, 0x00, 0x00, 0x00 give 16, and 0x00, 0x01, 0x00,
                    // 0x00 give 256.
                    animTable[anim][field] = b3 << 24 | b2 << 16 | b1 << 8 | b0 << 0;
                }
            }
        }
        // 588 bytes give 147 ints, one seven-entry row for each goalie state that setState
        // handles.
        goalieTable = new int[147];
        byte[] goalieBytes = pika.loadBytes("/goalies.bin", 588);
        if (goalieBytes != null) {
            int pos = 0;
            for (int entry = 0; entry < 147; entry++) {
                int b0 = goalieBytes[pos++] & 0xff;
                int b1 = goalieBytes[pos++] & 0xff;
                int b2 = goalieBytes[pos++] & 0xff;
                int b3 = goalieBytes[pos++] & 0xff;
                goalieTable[entry] = b3 << 24 | b2 << 16 | b1 << 8 | b0 << 0;
            }
        }
        shotTable = new int[39];
        byte[] shotBytes = pika.loadBytes("/shots.bin", 168);
        if (shotBytes != null) {
            int pos = 0;
            for (int entry = 0; entry < 39; entry++) {
                int b0 = shotBytes[pos++] & 0xff;
                int b1 = shotBytes[pos++] & 0xff;
                int b2 = shotBytes[pos++] & 0xff;
                int b3 = shotBytes[pos++] & 0xff;
                shotTable[entry] = b3 << 24 | b2 << 16 | b1 << 8 | b0 << 0;
            }
        }
        Object o = null;
        System.gc();
        // 3 sequences of 6 ints, 72 bytes in all.
        sequenceTable = new int[3][6];
        byte[] seqBytes = pika.loadBytes("/seq.bin", 72);
        if (seqBytes != null) {
            int pos = 0;
            for (int seq = 0; seq < 3; seq++) {
                for (int field = 0; field < 6; field++) {
                    int b0 = seqBytes[pos++] & 0xff;
                    int b1 = seqBytes[pos++] & 0xff;
                    int b2 = seqBytes[pos++] & 0xff;
                    int b3 = seqBytes[pos++] & 0xff;
                    sequenceTable[seq][field] = b3 << 24 | b2 << 16 | b1 << 8 | b0 << 0;
                }
            }
        }
        // Starts at skill level 3, the level at which state 62 widens its timing window. The team
        // and player arrays are created empty here and filled later by setup code.
        skillLevel = 3;
        teamControl = new int[2][16];
        playerData = new int[2][11][52];
        goalieData = new int[2][2][13];
        sinTable = null;
        eventCount = 0;
        eventIndex = 0;
        // Must be built before any setState call, since states 10, 48, 85 and 87 read velocities
        // from it.
        sinTable = pika.createSinTable();
        pika.initTables();
        pika.initRandom();
        loading = true;
        // The formation arrays are reallocated right before loadFormations because it writes into
        // them rather than creating them.
        formationGrid = new int[3][3];
        formationSettings = (int[][]) null;
        formationSettings = new int[5][6];
        formations = (int[][][]) null;
        formations = new int[10][3][3];
        loadFormations();
    }

    private static void collectGarbage() {
        System.gc();
    }

    /**
     * Rebuilds every per-match array and flag, places the teams, resets ball and players, then
     * sets the camera, timing and kickoff ball position. It reads teamControl and playerData, so
     * it depends on loadTables having run.
     */
    private static void resetMatch() {
        receiver = null;
        lastTouch = null;
        passer = null;
        padDirections = null;
        mirroredDirections = null;
        // Both direction tables have 16 entries, so any 4-bit index stays in range.
        padDirections = new int[]{0, 5, 1, 0, 7, 6, 0, 0, 3, 4, 2, 0, 0, 0, 0, 0};
        mirroredDirections = new int[]{0, 1, 5, 0, 3, 2, 4, 0, 7, 0, 6, 0, 0, 0, 0, 0};
        matchValues = null;
        matchValues = new int[13];
        scores = new int[2];
        ball = null;
        ball = new int[21];
        eventBuffer = null;
        eventBuffer = new int[64];
        playerHistory = (byte[][][]) null;
        // Holds 13 entries of 21 frames with 10 bytes each; only byte 0 of each frame is cleared
        // further down.
        playerHistory = new byte[13][21][10];
        teamSelection = new int[2];
        teamOptions = new boolean[2][8];
        selectedOption = 0;
        eventCount = 0;
        eventIndex = 0;
        eventTimer = 0;
        markerX = null;
        markerY = null;
        markerZ = null;
        markerX = new int[4];
        markerY = new int[4];
        markerZ = new int[4];
        targetX = null;
        targetY = null;
        targetZ = null;
        targetX = new int[4];
        targetY = new int[4];
        targetZ = new int[4];
        // Set after ball is reallocated so that it points at the new array and not the discarded
        // one.
        focusObject = ball;
        formationPattern = null;
        formationPattern = new int[]{1, 2, 5, 2, 1, 3, 4, 3, 2};
        loading = true;
        teamFormations = (int[][][]) null;
        teamFormations = new int[2][3][3];
        targetFormations = (int[][][]) null;
        targetFormations = new int[2][3][3];
        hudRegions = (int[][]) null;
        hudRegions = new int[3][5];
        leftKeeper = null;
        leftKeeper = new int[13];
        rightKeeper = null;
        rightKeeper = new int[13];
        zoneBounds = (int[][]) null;
        zoneBounds = new int[9][4];
        teamCounters = (int[][]) null;
        teamCounters = new int[2][10];
        // Picks player slot 1 of whichever team has teamControl[team][0] equal to 1, and otherwise
        // slot 1 of team 1.
        if (teamControl[0][0] == 1) {
            activePlayer = playerData[0][1];
        } else {
            activePlayer = playerData[1][1];
        }
        ballCarrier = null;
        eventTimer = 0;
        tickCount = 0;
        stoppageTime = 0;
        idleTicks = 0;
        goalieDives = false;
        paused = false;
        goalScored = false;
        offside = false;
        foul = false;
        throwIn = false;
        goalKick = false;
        freeKick = false;
        penalty = false;
        kickoffPending = false;
        halfTime = false;
        fullTime = false;
        cornerKick = false;
        replayActive = false;
        kickoffPending = false;
        gamePhase = 0;
        gameState = 0;
        // Teams are set up and placed while loading is true, and loading is cleared only before
        // the ball and players are reset.
        setupTeam(0, 0);
        setupTeam(1, 0);
        placeTeams();
        loading = false;
        resetBall();
        resetPlayers();
        // This zeroes the ball coordinates, but they are overwritten with the kickoff position
        // near the end of this method.
        ball[0] = 0;
        ball[1] = 0;
        ball[11] = 75;
        ball[12] = 75;
        for (int player = 0; player < 13; player++) {
            for (int frame = 0; frame < 21; frame++) {
                playerHistory[player][frame][0] = 0;
            }
        }
        // Three regions across 0 to 96 horizontally: 0 to 24, 72 to 96 and 24 to 72, all with a
        // vertical span of 0 to 26. Columns 0 and 2 hold the horizontal limits, and columns 1 and
        // 3 the vertical ones.
        hudRegions[0][0] = 0;
        hudRegions[0][2] = 24;
        hudRegions[0][1] = 0;
        hudRegions[0][3] = 26;
        hudRegions[1][0] = 72;
        hudRegions[1][2] = 96;
        hudRegions[1][1] = 0;
        hudRegions[1][3] = 26;
        hudRegions[2][0] = 24;
        hudRegions[2][2] = 72;
        hudRegions[2][1] = 0;
        hudRegions[2][3] = 26;
        cameraX = 6266880;
        cameraY = 1572880;
        updateCamera();
        aimOffset = 0;
        aimAngle = 0;
        // With timeScale 3: 3*256*1000 = 768000, divided by 90 gives 8533, and shifting right by 8
        // gives 33.
        frameTime = timeScale * 256 * 1000 / 90 >> 8;
        // With timeScale 3: 3*60*256 = 46080, divided by 90 gives 512, times 1000 gives 512000,
        // and shifting right by 8 gives 2000.
        periodTime = timeScale * 60 * 256 / 90 * 1000 >> 8;
        if (teamControl[0][0] == 1) {
            activePlayer = playerData[0][1];
        } else {
            activePlayer = playerData[1][1];
        }
        // These are exactly half of the x and y bounds that setTarget accepts, so the ball starts
        // at the centre of that area.
        ball[0] = 3145728;
        ball[1] = 5242880;
        matchRunning = true;
        restartTimer = 0;
    }

    /**
     * Sets the role, the team facing (0 for team 0, 128 for team 1) and default slot values.
     * setState later reads slot 20 to choose a goalie animation and, in state 10, to set the
     * facing.
     */
    private static void initPlayer(int[] player, int team, int role) {
        player[43] = role;
        player[11] = 200;
        player[12] = 1600;
        player[20] = team * 128;
        player[6] = 32;
        // Role 0 clears both rows of the team's goalie data and then seeds slots 11 and 12 of each
        // row.
        if (role == 0) {
            for (int row = 0; row < 2; row++) {
                for (int col = 0; col < 13; col++) {
                    goalieData[team][row][col] = 0;
                }
            }
            goalieData[team][0][11] = 300;
            goalieData[team][0][12] = 800;
            goalieData[team][1][11] = 300;
            goalieData[team][1][12] = 400;
        }
    }

    /**
     * Writes the destination into slots 14 and 15 only when it lies within x 0 to 6291456 and y 0
     * to 10485760, or when any of bits 0x80 to 0x800 are set in gameState. Any other target is
     * dropped silently and the old destination is kept.
     */
    private static void setTarget(int[] player, int x, int y) {
        // only accept targets on the pitch unless the current state allows leaving it
        if (x >= 0 && x <= 6291456 && y >= 0 && y <= 10485760 || (gameState & 0xf80) != 0) {
            player[14] = x;
            player[15] = y;
            return;
        }
    }

    /**
     * Records the new state in slot 25 and clears the flag word in slot 10. It then applies the
     * stateTable row at state*4: for example, state 9 reads bytes 36 to 39. After that come the
     * per-state adjustments, and flag 0x40 is checked last.
     */
    private static void setState(int[] player, int team, int x, int y, int state) {
        int offset = 0;
        int base = state << 2;
        // A null player returns before anything is changed.
        if (player == null) {
            return;
        }
        int previousState = player[25];
        player[25] = state;
        player[10] = 0;
        if (stateTable[base + 0] >= 0) {
            setAnimation(player, stateTable[base + 0]);
        }
        if (stateTable[base + 2] >= 0) {
            player[27] = stateTable[base + 2];
        }
        if (stateTable[base + 3] >= 0) {
            player[26] = stateTable[base + 3];
        }
        // Flag bits: 1 stops movement, 2 resets slot 6 to 32, 4 targets (x, y), 8 retargets the
        // stored point, 0x10 stores (x, y), 0x20 makes this the tracked player, and 0x40 takes
        // slot 27 from the animation table.
        byte flags = stateTable[base + 1];
        if ((flags & 1) != 0) {
            stopMovement(player);
        }
        if ((flags & 2) != 0) {
            player[6] = 32;
        }
        // Flag 4 wins over flag 8. Flag 8 runs before flag 0x10 rewrites slots 18 and 19, so it
        // always retargets the previously stored point.
        if ((flags & 4) != 0) {
            setTarget(player, x, y);
        } else if ((flags & 8) != 0) {
            setTarget(player, player[18], player[19]);
        }
        if ((flags & 0x10) != 0) {
            player[18] = x;
            player[19] = y;
        }
        if ((flags & 0x20) != 0) {
            trackedPlayer = player;
        }
        // State 9 makes this player the ball carrier. Slot 48 is cleared unless the player comes
        // from state 32, in which case ball flag 0x200 is cleared instead. A team with
        // teamControl[team][0] equal to 1 also has its pending passTarget reset.
        if (state == 9) {
            player[10] |= 1;
            if (previousState != 32) {
                player[48] = 0;
            } else {
                ball[10] &= ~0x200;
            }
            ballCarrier = player;
            if (teamControl[team][0] == 1) {
                passTarget = -1;
            }
        } else if (state == 48) {
            if (player[30] < 10) {
                int angle = pika.angleOf(ball[0] + ball[3] * player[30] - player[0] >> 8, ball[1] + ball[4] * player[30] - player[1] >> 8);
                player[3] = sinTable[angle & 0xff];
                player[4] = sinTable[angle + 64 & 0xff];
                player[17] = angle;
            }
            player[3] = player[3] * 3 >> 1;
            player[4] = player[4] * 3 >> 1;
        } else if (state == 62) {
            int limit = 5;
            if (skillLevel == 3) {
                limit = 10;
            }
            player[49] = player[30];
            if (player[49] > limit * skillLevel) {
                player[49] = limit * skillLevel;
            }
            if (player[49] < (limit - 2) * skillLevel) {
                player[49] = (limit - 2) * skillLevel;
            }
            player[50] = 1 + (25 * skillLevel * (256 - player[39]) >> 8);
            player[28] = ball[18];
        } else if (state == 75) {
            if (ball[2] >= 313344) {
                setAnimation(player, 2);
            } else {
                setAnimation(player, 3);
            }
        } else if (state == 79) {
            if (gameState != 32 && gameState != 8388608) {
                player[17] = player[13] % 6 * 32;
            } else {
                player[17] = (player[13] & 1) * 6 * 32;
            }
            player[16] = player[17];
        } else if (state == 81) {
            player[17] = (player[13] & 1) * 6 * 32;
            player[16] = player[17];
        } else if (state != 77 && state != 14) {
            if (state == 86) {
                player[27] = 200;
                player[26] = 47;
            } else if (state == 10) {
                // For example, slot 30 = 128 gives 10 + (5376 >> 8) = 31. The aim offset is
                // cleared and the aim angle starts from slot 29.
                player[27] = 10 + (42 * player[30] >> 8);
                ball[19] = player[16] = player[20];
                player[17] = player[29];
                aimOffset = 0;
                aimAngle = player[17];
            } else if (state == 13) {
                player[17] = player[16] = player[29];
                passTarget = -1;
            } else if (state == 26) {
                goalieData[team][0][10] = 0;
            } else if (state == 27) {
                player[49] = player[30] >> 1;
                player[50] = 4;
            } else if (state == 30) {
                if (goalieDives) {
                    // With goalieDives set, animations 20 and 21 are chosen about evenly by the
                    // low 7 random bits, compared against 64.
                    if ((pika.nextRandom() & 0x7f) < 64) {
                        setAnimation(player, 20);
                    } else {
                        setAnimation(player, 21);
                    }
                } else {
                    setAnimation(player, 13);
                }
            } else if (state == 32) {
                player[22] = 1;
                stopMovement(ball);
            } else if (state == 36) {
                player[50] = 0;
            } else if (state != 37 && state != 38) {
                // Goalie states 39 to 59 map to goalieTable rows 0 to 20. A negative entry skips
                // that step.
                if (state >= 39 && state <= 59) {
                    // goalie states use seven table entries each
                    int entry = (state - 39) * 7;
                    if (goalieTable[entry + 0] >= 0) {
                        setAnimation(player, player[20] == 0 ? goalieTable[entry + 0] : goalieTable[entry + 1]);
                    }
                    if (goalieTable[entry + 2] >= 0) {
                        setGoalieMove(player, goalieData[team][0], goalieData[team][1], goalieTable[entry + 2]);
                    }
                    // These four goalie states clear the whole ball flag word.
                    if (state == 40 || state == 42 || state == 44 || state == 46) {
                        ball[10] = 0;
                    }
                }
            } else {
                // States 37 and 38 halve the player's velocity.
                player[3] >>= 1;
                player[4] >>= 1;
            }
        } else {
            player[10] |= 0x800;
        }
        // The player faces 190 when in the left half (x below 3145728) and 64 otherwise, and moves
        // at 300/256 of the unit vector for that direction.
        if (state == 87) {
            int index = 0;
            int direction;
            if (player[0] < 3145728) {
                player[17] = 190;
                player[16] = 190;
                direction = 190;
            } else {
                player[17] = 64;
                player[16] = 64;
                direction = 64;
            }
            player[3] = sinTable[direction & 0xff] * 300 >> 8;
            player[4] = sinTable[direction + 64 & 0xff] * 300 >> 8;
            player[27] = 15;
            player[6] = 255;
            player[23] = 28;
        } else if (state == 85) {
            // Always aims at the ball position advanced by slot 30, unlike state 48, and sets the
            // speed to 3/2 of the unit vector.
            int angle = pika.angleOf(ball[0] + ball[3] * player[30] - player[0] >> 8, ball[1] + ball[4] * player[30] - player[1] >> 8);
            player[3] = sinTable[angle & 0xff] * 3 >> 1;
            player[4] = sinTable[angle + 64 & 0xff] * 3 >> 1;
            player[17] = angle;
        }
        // Applied last, so it overrides any slot 27 value written above, including the ones from
        // states 10, 86 and 87.
        if ((flags & 0x40) != 0) {
            player[27] = animTable[player[23]][3];
        }
    }
}
