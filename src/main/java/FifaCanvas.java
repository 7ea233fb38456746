/*
 * Loads fixed binary tables for states, animations, goalie moves, shots, sequences and formations
 * into static arrays, then builds a fresh football match and changes player states from those
 * tables. All state is static and shared, and each player is an int array whose meaning comes from
 * fixed slot indexes. loadTables must run before resetMatch, because resetMatch reads sideConfig
 * and units, which loadTables allocates. setState is the single entry for a state change: it
 * applies the generic table row first, then any per-state code, then a final flag-driven override.
 */

import com.cyreria.GameMIDlet;
import com.nokia.mid.ui.DeviceControl;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;

public class FifaCanvas extends Canvas implements Runnable {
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
    private static int[][][] units;
    /**
     * Scales the frame and period durations that resetMatch derives.
     */
    public static int timeScale = 3;
    private static int frameTime;
    public static int skillLevel;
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
    private static int[] activePlayer;
    private static int[] ballCarrier;
    private static int[] lastTouch;
    private static int[] passer;
    private static int[] receiver;
    private static int[] trackedPlayer;
    private static int cameraX;
    private static int cameraY;
    private static int aimAngle;
    private static int[] scores;
    private static boolean goalieDives;
    private static boolean throwInPending;
    private static boolean halfTime;
    private static boolean fullTime;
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
    private static int selectedOption;
    /**
     * Seven ints per goalie state from 39 to 59, which makes 147. Entries 0 and 1 are alternative
     * animations chosen by player[20], and entry 2 is passed to prepareCurve.
     */
    private static int[] goalieTable;
    private static boolean matchRunning;
    private static int menuLimit = 15;
    private static int menuOffset = 0;
    private static Texture2D pitchTexture;
    private static Transform cameraTransform;
    private static Transform objectTransform;
    private static Exception lastError = null;
    private static byte soundMode;
    private static byte[] soundData;
    private static Image[] images;
    private static boolean initialized = false;
    private static int[] keyBuffer;
    private static int keyCount;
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
        byte[] data = ResourceUtil.loadBytes("/allformationsexport.bin", 120);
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
        stateTable = ResourceUtil.loadBytes("/statetable", 356);
        animTable = new int[48][8];
        byte[] animData = ResourceUtil.loadBytes("/anims.bin", 1536);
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
        byte[] goalieBytes = ResourceUtil.loadBytes("/goalies.bin", 588);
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
        byte[] shotBytes = ResourceUtil.loadBytes("/shots.bin", 168);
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
        byte[] seqBytes = ResourceUtil.loadBytes("/seq.bin", 72);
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
        sideConfig = new int[2][16];
        units = new int[2][11][52];
        bodyParts = new int[2][2][13];
        sinTable = null;
        eventCount = 0;
        eventIndex = 0;
        // Must be built before any setState call, since states 10, 48, 85 and 87 read velocities
        // from it.
        sinTable = ResourceUtil.buildSinTable();
        ResourceUtil.initAtanTable();
        ResourceUtil.seedRandom();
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
     * sets the camera, timing and kickoff ball position. It reads sideConfig and units, so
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
        aimPoint = null;
        aimPoint = new int[13];
        scores = new int[2];
        ballState = null;
        ballState = new int[21];
        eventBuffer = null;
        eventBuffer = new int[64];
        spatialGrid = (byte[][][]) null;
        // Holds 13 entries of 21 frames with 10 bytes each; only byte 0 of each frame is cleared
        // further down.
        spatialGrid = new byte[13][21][10];
        rankOrder = new int[2];
        acted = new boolean[2][8];
        selectedOption = 0;
        eventCount = 0;
        eventIndex = 0;
        eventTimer = 0;
        curveX = null;
        curveY = null;
        curveZ = null;
        curveX = new int[4];
        curveY = new int[4];
        curveZ = new int[4];
        bodyCurveX = null;
        bodyCurveY = null;
        bodyCurveZ = null;
        bodyCurveX = new int[4];
        bodyCurveY = new int[4];
        bodyCurveZ = new int[4];
        // Set after ball is reallocated so that it points at the new array and not the discarded
        // one.
        focusObject = ballState;
        zoneIndex = null;
        zoneIndex = new int[]{1, 2, 5, 2, 1, 3, 4, 3, 2};
        loading = true;
        teamFormations = (int[][][]) null;
        teamFormations = new int[2][3][3];
        targetFormations = (int[][][]) null;
        targetFormations = new int[2][3][3];
        hudRegions = (int[][]) null;
        hudRegions = new int[3][5];
        cursorPos = null;
        cursorPos = new int[13];
        savedBallPos = null;
        savedBallPos = new int[13];
        zoneBounds = (int[][]) null;
        zoneBounds = new int[9][4];
        drawOrder = (int[][]) null;
        drawOrder = new int[2][10];
        // Picks player slot 1 of whichever team has sideConfig[team][0] equal to 1, and otherwise
        // slot 1 of team 1.
        if (sideConfig[0][0] == 1) {
            activePlayer = units[0][1];
        } else {
            activePlayer = units[1][1];
        }
        ballCarrier = null;
        eventTimer = 0;
        tickCount = 0;
        stoppageTime = 0;
        idleTicks = 0;
        goalieDives = false;
        throwInPending = false;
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
        difficulty = 0;
        inputFlags = 0;
        // Teams are set up and placed while loading is true, and loading is cleared only before
        // the ball and players are reset.
        copyPose(0, 0);
        copyPose(1, 0);
        placeTeams();
        loading = false;
        layoutTargets();
        layoutParts();
        // This zeroes the ball coordinates, but they are overwritten with the kickoff position
        // near the end of this method.
        ballState[0] = 0;
        ballState[1] = 0;
        ballState[11] = 75;
        ballState[12] = 75;
        for (int player = 0; player < 13; player++) {
            for (int frame = 0; frame < 21; frame++) {
                spatialGrid[player][frame][0] = 0;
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
        releaseBuffers();
        aimOffset = 0;
        aimAngle = 0;
        // With timeScale 3: 3*256*1000 = 768000, divided by 90 gives 8533, and shifting right by 8
        // gives 33.
        frameTime = timeScale * 256 * 1000 / 90 >> 8;
        // With timeScale 3: 3*60*256 = 46080, divided by 90 gives 512, times 1000 gives 512000,
        // and shifting right by 8 gives 2000.
        stepMillis = timeScale * 60 * 256 / 90 * 1000 >> 8;
        if (sideConfig[0][0] == 1) {
            activePlayer = units[0][1];
        } else {
            activePlayer = units[1][1];
        }
        // These are exactly half of the x and y bounds that setTarget accepts, so the ball starts
        // at the centre of that area.
        ballState[0] = 3145728;
        ballState[1] = 5242880;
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
                    bodyParts[team][row][col] = 0;
                }
            }
            bodyParts[team][0][11] = 300;
            bodyParts[team][0][12] = 800;
            bodyParts[team][1][11] = 300;
            bodyParts[team][1][12] = 400;
        }
    }

    /**
     * Writes the destination into slots 14 and 15 only when it lies within x 0 to 6291456 and y 0
     * to 10485760, or when any of bits 0x80 to 0x800 are set in inputFlags. Any other target is
     * dropped silently and the old destination is kept.
     */
    private static void setTarget(int[] player, int x, int y) {
        // only accept targets on the pitch unless the current state allows leaving it
        if (x >= 0 && x <= 6291456 && y >= 0 && y <= 10485760 || (inputFlags & 0xf80) != 0) {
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
            setPlayerAction(player, stateTable[base + 0]);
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
            clearVelocity(player);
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
        // sideConfig[team][0] equal to 1 also has its pending passTarget reset.
        if (state == 9) {
            player[10] |= 1;
            if (previousState != 32) {
                player[48] = 0;
            } else {
                ballState[10] &= ~0x200;
            }
            ballCarrier = player;
            if (sideConfig[team][0] == 1) {
                passTarget = -1;
            }
        } else if (state == 48) {
            if (player[30] < 10) {
                int angle = ResourceUtil.atanLookup(ballState[0] + ballState[3] * player[30] - player[0] >> 8, ballState[1] + ballState[4] * player[30] - player[1] >> 8);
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
            player[28] = ballState[18];
        } else if (state == 75) {
            if (ballState[2] >= 313344) {
                setPlayerAction(player, 2);
            } else {
                setPlayerAction(player, 3);
            }
        } else if (state == 79) {
            if (inputFlags != 32 && inputFlags != 8388608) {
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
                ballState[19] = player[16] = player[20];
                player[17] = player[29];
                aimOffset = 0;
                aimAngle = player[17];
            } else if (state == 13) {
                player[17] = player[16] = player[29];
                passTarget = -1;
            } else if (state == 26) {
                bodyParts[team][0][10] = 0;
            } else if (state == 27) {
                player[49] = player[30] >> 1;
                player[50] = 4;
            } else if (state == 30) {
                if (goalieDives) {
                    // With goalieDives set, animations 20 and 21 are chosen about evenly by the
                    // low 7 random bits, compared against 64.
                    if ((ResourceUtil.nextRandom() & 0x7f) < 64) {
                        setPlayerAction(player, 20);
                    } else {
                        setPlayerAction(player, 21);
                    }
                } else {
                    setPlayerAction(player, 13);
                }
            } else if (state == 32) {
                player[22] = 1;
                clearVelocity(ballState);
            } else if (state == 36) {
                player[50] = 0;
            } else if (state != 37 && state != 38) {
                // Goalie states 39 to 59 map to goalieTable rows 0 to 20. A negative entry skips
                // that step.
                if (state >= 39 && state <= 59) {
                    // goalie states use seven table entries each
                    int entry = (state - 39) * 7;
                    if (goalieTable[entry + 0] >= 0) {
                        setPlayerAction(player, player[20] == 0 ? goalieTable[entry + 0] : goalieTable[entry + 1]);
                    }
                    if (goalieTable[entry + 2] >= 0) {
                        prepareCurve(player, bodyParts[team][0], bodyParts[team][1], goalieTable[entry + 2]);
                    }
                    // These four goalie states clear the whole ball flag word.
                    if (state == 40 || state == 42 || state == 44 || state == 46) {
                        ballState[10] = 0;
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
            int angle = ResourceUtil.atanLookup(ballState[0] + ballState[3] * player[30] - player[0] >> 8, ballState[1] + ballState[4] * player[30] - player[1] >> 8);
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

/*
 * Advances one sprite record by one frame. updateSprite reads the state code in sp[25] and runs
 * that state's behaviour: it steers the sprite, counts down its timer, switches state through
 * setState and, while the sprite holds or releases it, moves the shared ballState array. States
 * 39 to 59, other than 47 and 48, are driven by seven-entry rows of goalieTable before the switch;
 * every other state has its own case. Sprites coordinate through static fields such as ballState,
 * activeSelection, firstPoint and the one-shot flags finished, fireB, flagU and autoFirePending,
 * which a case clears once it acts on them.
 */

    /**
     * Per-pose timing rows; entry [2] is read as the frame count at which a pose releases the ball
     * or changes look.
     */
    private static int[][] animTable;
    /**
     * Per-side part records; [side][0] is moved along the scripted path and registered in the
     * grid.
     */
    private static int[][][] bodyParts;
    private static int[] fallbackPath;
    private static int fallbackParam;
    private static int[] curveY;
    private static int[] curveZ;
    private static int hitMode;
    /**
     * 256-entry table indexed by angle; sinTable[a + 64 & 255] gives the other axis, so one table
     * serves both components.
     */
    private static int[] sinTable;
    private static int[] firstPoint;
    private static int[] altEntity;
    private static int[] fingerPos;
    private static int[] nextUnitB;
    private static int savedX;
    private static int savedY;
    private static int[] savedUnit;
    private static int savedSide;
    private static int[] interceptTarget;
    private static int tackleKind;
    private static int tackleTimer;
    private static int[] boundary = new int[2];
    private static int facing;
    private static boolean fireB;
    private static boolean flagU;
    private static boolean dropPending;
    private static boolean endTurnPending;
    /**
     * Nothing reads it; findNearestPlayer leaves its result in nearestDistanceSquared.
     */
    private static int distance;
    private static Material material2;
    private static VertexBuffer[] vertexBuffers;
    private static String errorMessage = null;
    private static String debugInfo = null;
    private static byte forMode;
    
	/**
	 * Returns true when the sprite is in a state counted as busy. Index roles seen here: 0 to 2
	 * position, 3 and 4 velocity, 16 wanted angle, 17 current angle, 25 state, 26 follow-up state,
	 * 27 countdown, 28 packed tag of a partner unit.
	 */
	private static boolean updateSprite(int[] sp, int u) {
		int vx = 0;
		int vy = 0;
		int animState = sp[25];
		boolean active = false;
		int side = u;
		int isFallback = sp[13];

		// scripted states 39..59 (except 47 and 48) read a 7-entry row of goalieTable
		if (animState >= 39 && animState <= 59 && animState != 47 && animState != 48) {
			// The row offset is seven per state, so state 41 reads goalieTable[14] to goalieTable[20].
			int[] ss = bodyParts[side][0];
			int fi = (sp[25] - 39) * 7;
			active = true;
			facing = 1;
			sp[10] |= 1;
			// Bit 256 mirrors the horizontal offset and the ball placement below.
			if ((goalieTable[fi + 6] & 256) != 0) facing = -1;

			// While this part is still on its path, the sprite and, with bit 4, the ball follow
			// it, shifted by the row's offset and raised by its drop.
			if ((ss[10] & 8388608) != 0) {
				bodyParts[side][0][10] |= 1;
				if (stepCurve(bodyParts[side][0]))
					copyRange(bodyParts[side][0], sp, 3, 3);
				copyRange(bodyParts[side][0], sp, 0, 3);
				if ((goalieTable[fi + 6] & 4) != 0)
					copyRange(bodyParts[side][0], ballState, 0, 3);

				sp[0] += facing * goalieTable[fi + 3];
				sp[2] -= goalieTable[fi + 4];
			} else if (sp[2] <= 0 && sp[27] <= 0) {
				if ((goalieTable[fi + 6] & 132) != 0) {
					if (gameMode == 1 || gameMode == 2) executeCommand(262144, -1);
					setState(sp, side, 0, 0, 29);
				} else if ((ballState[10] & 64) == 0 && sp[2] <= 0 && ballState[2] <= 0) {
					setState(sp, side, 0, 0, 26);
				}
			}

			addToGrid(bodyParts[side][0], 62 | side);
			if ((goalieTable[fi + 6] & 2) != 0) {
				// Shift binds looser than minus, so this is ((curveX << 10) minus ball x) >> 8, a
				// scaled vector from ball to target whose angle becomes the heading.
				vx = (curveX[0] << 10) - ballState[0] >> 8;
				vy = (curveY[0] << 10) - ballState[1] >> 8;
				sp[17] = ResourceUtil.atanLookup(vx, vy);
			} else if ((goalieTable[fi + 6] & 8) != 0) {
				if (gameMode == 3) sp[17] = 128;
				else sp[17] = sp[20];
			}
			// A contact bit 1024 on the sprite or either part hands over control, unless the row
			// sets bit 16.
			if ((((bodyParts[side][0][10] & 1024) != 0)
			        || ((sp[10] & 1024) != 0)
			        || ((bodyParts[side][1][10] & 1024) != 0))
			        && (goalieTable[fi + 6] & 16) == 0) {
				selectUnit(sp, side);
				finishAction(sp, side);
			}
			sp[27]--;
			// Only the exact zero crossing at ground height fires here; a sprite still in the air
			// when the timer hits zero is left to the grounded branch above.
			if (sp[27] == 0 && sp[2] == 0) {
				if ((goalieTable[fi + 6] & 32) != 0 && gameMode == 1) {
					forMode = 3;
					startSegment();
				}
				if (gameMode == 4 && (goalieTable[fi + 6] & 64) != 0) {
					// In mode 4 with bit 64 the state is held and only the shared cooldown is
					// started; an already running cooldown is not restarted.
					if (cooldown <= 0) cooldown = 20;
				} else {
					setState(sp, side, 0, 0, goalieTable[fi + 5]);
				}
			}
			if ((goalieTable[fi + 6] & 128) != 0) {
				clearVelocity(ballState);
				if (sp[23] != 6) {
					// The ball is put 24576 units behind the facing and 16384 up, except in pose
					// 6, where it sits on the sprite.
					ballState[0] = sp[0] - facing * 24576;
					ballState[1] = sp[1];
					ballState[2] = sp[2] + 16384;
				} else {
					copyRange(sp, ballState, 0, 3);
				}
			}
		}

		// The switch reads sp[25] again, so a state entered above is handled in this same call.
		switch (sp[25]) {
			case 0: {
				if (isFallback == 0) {
					setState(sp, side, 0, 0, 26);
					active = true;
				} else {
					sp[17] = sp[29];
					if (sp[27] == 0) {
						// Any of these input bits restarts the idle counter, so the sprite stays
						// put while input goes on.
						if ((inputFlags & 528400) != 0) sp[21] = 0;
						sp[21]++;
						// The wait grows by one frame per 256 of sp[30]. Once it is over, a sprite
						// more than 400 shifted units from its home point (for example dx 300 and
						// dy 300 gives 180000 > 160000) walks back through state 1.
						if (sp[21] > sp[41] + (sp[30] + 1) / 256) {
							sp[21] = 0;
							int dx = sp[0] - sp[18] >> 8;
							int dy = sp[1] - sp[19] >> 8;
							if (dx * dx + dy * dy > 160000) {
								setState(sp, side, sp[18], sp[19], 1);
							} else {
								sp[16] = sp[29];
							}
						}
					} else {
						sp[27]--;
					}
				}
				break;
			}
			case 1:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 17:
			case 20:
			case 78: {
				// All these movement states share one rule: steer with mode 2, and when
				// steerSprite returns true, go on to the follow-up state.
				if (steerSprite(2, sp))
					setState(sp, side, 0, 0, sp[26]);
				break;
			}
			case 9: {
				activeSelection = sp;
				sp[48]++;
				chooseFrontTarget(sp);
				chooseRearTarget(sp);
				// Sides whose sideConfig[0] is zero are run by updateAi, except in mode 5; the
				// other side marks this sprite as firstPoint.
				if (sideConfig[side][0] == 0) {
					if (gameMode != 5) updateAi(sp);
				} else {
					firstPoint = sp;
				}

				boolean skip = false;
				if ((sp[10] & 1024) != 0) {
					active = true;
					int prevSpeed = sp[42];
					int var = ballState[19] & 255;
					// Turning: when the ball's heading differs from the wanted angle by at least
					// sp[36], speed drops by 12, floored at 128, and this step's push is cut to
					// 220/256 (512 becomes 440); a smaller turn only sets ballState[5] if it is
					// zero.
					if (var != (sp[16] & 255)) {
						int diff = var - sp[16];
						int sign = diff > 0 ? 1 : -1;
						if (diff < -128 || diff > 128) sign = -sign;
						int limit = sp[36];
						if (diff < 0) diff = -diff;
						else if (diff > 128) diff = 255 - diff;
						if (diff < limit) {
							if (ballState[5] == 0) ballState[5] = 16383;
						} else {
							sp[6] -= 12;
							if (sp[6] < 128) sp[6] = 128;
							prevSpeed = 220 * prevSpeed >> 8;
						}
						sp[16] = ballState[19];
						sp[17] = ballState[19];
					}
					if (finished || fireB) {
						// A pending fire passes to the unit named by the tag in sp[28], kind 4 for
						// fireB and 1 for finished; for example tag 5 picks units[1][2].
						int ac = fireB ? 4 : 1;
						initSprite(sp, units[sp[28] & 1][sp[28] >> 1], ac, -1);
						finished = false;
						fireB = false;
						skip = true;
					} else if (autoFirePending) {
						initSprite(sp, units[sp[28] & 1][sp[28] >> 1], 4, -1);
						autoFirePending = false;
						skip = true;
					} else if (flagU) {
						int fire = sp[17];
						boolean flag_ok = true;
						// flagU acts only while the heading lies in the half of the circle the
						// side plays toward, 192 to 63 with the wrap when sideConfig[side][6] is 0
						// and 64 to 191 otherwise. If not, the ball heading is snapped to 0 or 128
						// and flagU stays set, so the test runs again next frame.
						if (sideConfig[side][6] == 0) {
							if (!((fire >= 0 && fire < 64) || (fire >= 192 && fire < 256))) {
								flag_ok = false;
								ballState[19] = 0;
							}
						} else {
							if (!(fire >= 64 && fire < 192)) {
								flag_ok = false;
								ballState[19] = 128;
							}
						}
						if (flag_ok) {
							resetSprite(sp);
							flagU = false;
							skip = true;
						}
					} else {
						prevSpeed = 100 * prevSpeed >> 8;
						// The heading is snapped to the nearest multiple of 32: 50 becomes 66 &
						// 224 = 64. The ball is placed half a step ahead at 100/256 of the speed.
						int as = (ballState[19] + 16 & 224) >> 5 << 5;
						copyRange(sp, ballState, 0, 2);
						ballState[3] = sinTable[as] * prevSpeed >> 8;
						ballState[4] = sinTable[as + 64 & 255] * prevSpeed >> 8;
						ballState[0] += ballState[3] >> 1;
						ballState[1] += ballState[4] >> 1;
					}
				}
				// Steering is skipped in a frame where the sprite already passed, shot or dropped
				// the ball.
				if (!skip) steerSprite(84, sp);
				// A side with sideConfig[0] of 1 that leaves states 9 and 37 in this frame raises
				// goalScored.
				if (sideConfig[side][0] == 1 && sp[25] != 9 && sp[25] != 37) {
					goalScored = true;
				}
				break;
			}
			case 10: {
				if (sideConfig[side][0] == 1) firstPoint = sp;
				if ((sp[10] & 1024) == 0) {
					chooseFrontTarget(sp);
					chooseRearTarget(sp);
					// While ball bit 32 is set, the sprite stands still and counts down; once the
					// timer is out and ball bit 1024 is set, a sprite with a non-zero sp[13] on a
					// side with sideConfig[0] of 1 is put in state 13.
					if ((ballState[10] & 32) != 0) {
						if (sp[27] <= 0 && (ballState[10] & 1024) != 0) {
							if (sideConfig[side][0] == 1 && isFallback != 0) {
								setState(sp, side, 0, 0, 13);
								firstPoint = sp;
							}
							break;
						}
						sp[27]--;
						clearVelocity(sp);
						sp[10] |= 1;
						// Special moves need ball bit 1024 clear, curveZ[3] of at least 306,
						// sp[30] under 5 and charge or bonus time. AI units also need a random
						// draw: values 26 to 31 of 0..31 (6 in 32) for state 69.
						if ((ballState[10] & 1024) == 0 && curveZ[3] >= 306 && sp[30] < 5
						        && (chargeLevel != 0 || bonusTime != 0)) {
							if (sideConfig[side][0] == 1 && chargeLevel > 0
							        || sp[23] != 2 && sideConfig[side][0] == 0 && (ResourceUtil.nextRandom() & 31) > 25) {
								setState(sp, side, 0, 0, 69);
							}
							// The distance is measured along y from 10485760, and mirrored for
							// sprites whose sp[20] is 128, so both ends use the same threshold.
							int goalDist = 10485760 - sp[1];
							if (sp[20] == 128) goalDist = 10485760 - goalDist;
							// If state 69 was applied above, this test can apply a second state in
							// the same frame, and the later setState call comes last.
							if (sideConfig[side][0] == 1 && bonusTime > 0
							        || sp[23] != 2 && sideConfig[side][0] == 0 && sp[43] == 3
							        && sp[0] > 2162688 && sp[0] < 4128768 && (ResourceUtil.nextRandom() & 31) > 20) {
								// Closer than 1638400: under 50 bonus frames gives state 70,
								// otherwise state 82 with pose 35 facing sp[29]; farther away
								// gives state 71.
								if (goalDist < 1638400) {
									if (bonusTime < 50) {
										setState(sp, side, 0, 0, 70);
										break;
									}
									setPlayerAction(sp, 35);
									sp[17] = sp[29];
									setState(sp, side, 0, 0, 82);
									break;
								}
								setState(sp, side, 0, 0, 71);
							}
							break;
						}
						// Without a special move, the pose follows the ball height, with a
						// threshold of 313344, and the bonus time.
						if (sp[30] < 5) {
							if (ballState[2] >= 313344) {
								if (bonusTime == 0) setPlayerAction(sp, 2);
								else {
									setPlayerAction(sp, 23);
									sp[17] = sp[29];
								}
							} else {
								if (bonusTime > 0) setPlayerAction(sp, 31);
								else setPlayerAction(sp, 3);
							}
						}
						break;
					}
					setState(sp, side, 0, 0, 0);
				}
				break;
			}
			case 11: {
				active = true;
				ballPlayer = sp;
				if (steerSprite(42, sp)) {
					if ((inputFlags & 384) != 0) {
						// When it arrives and input bits 384 are set, the sprite turns to 64 or
						// 192, depending on which side of x = 3145728 it stands.
						if (sp[0] < 3145728) {
							sp[16] = 64;
							sp[17] = 64;
						} else {
							sp[16] = 192;
							sp[17] = 192;
						}
					}
					setState(sp, side, 0, 0, sp[26]);
				}
				// endTurnPending is consumed by the first carrier state that sees it, so
				// resetTargets runs once.
				if (endTurnPending) {
					endTurnPending = false;
					resetTargets();
				}
				if ((inputFlags & 50331648) != 0) activeSelection = sp;
				break;
			}
			case 12: {
				active = true;
				ballPlayer = sp;
				if ((inputFlags & 33622016) == 0) activeSelection = sp;
				if (endTurnPending) {
					endTurnPending = false;
					resetTargets();
				}
				// Command groups are tried in this order and the first matching mask wins. Each
				// aims the sprite, and when the matching trigger is pending, it enters its action
				// state and sends the group's command code.
				if ((inputFlags & 384) != 0) {
					int dist = sp[22] - 1;
					// The ball preview lies sp[22] - 1 steps of 275/256 along the heading, at a
					// fixed height of 563200.
					ballState[0] = sp[0] + dist * (sinTable[sp[17]] * 275 >> 8);
					ballState[1] = sp[1] + dist * (sinTable[sp[17] + 64 & 255] * 275 >> 8);
					ballState[2] = 563200;
					ballState[19] = sp[17];
					ballState[5] = 0;
					setPlayerAction(sp, 36);
					chooseFrontTarget(sp);
					chooseRearTarget(sp);
					if (finished || fireB) {
						setState(sp, side, ballState[0], ballState[1], 23);
						executeCommand(128, 0);
					}
				} else if ((inputFlags & 12288) != 0) {
					setPlayerAction(sp, 29);
					sp[17] = sp[29];
					if (finished || fireB) {
						setState(sp, side, ballState[0], ballState[1], 15);
						executeCommand(4096, 0);
					}
				} else if ((inputFlags & 786432) != 0) {
					setPlayerAction(sp, 46);
					sp[17] = sp[20];
					ballState[0] = sp[0] + (sinTable[sp[17]] * (sp[11] + ballState[11]) >> 8) / 2;
					ballState[1] = sp[1] + (sinTable[sp[17] + 64 & 255] * (sp[11] + ballState[11]) >> 8) / 2;
					ballState[2] = 358400;
					ballState[5] = 0;
					if (finished || fireB) {
						setState(sp, side, ballState[0], ballState[1], 30);
						executeCommand(4096, 0);
					}
				} else if ((inputFlags & 3584) != 0) {
					sp[17] = sp[29];
					if (finished || fireB) {
						setState(sp, side, ballState[0], ballState[1], 18);
						executeCommand(512, 0);
					}
				} else if ((inputFlags & 229376) != 0) {
					sp[17] = sp[29];
					if (finished || fireB || flagU) {
						setState(sp, side, ballState[0], ballState[1], 22);
						executeCommand(32768, 0);
					}
				} else if ((inputFlags & 117440512) != 0) {
					sp[17] = sp[29];
					if (flagU) {
						setState(sp, side, ballState[0], ballState[1], 68);
						executeCommand(67108864, 0);
					}
				} else if (inputFlags == 268435456) {
					sp[17] = sp[29];
					if (flagU) {
						setState(sp, side, ballState[0], ballState[1], sp[26]);
						executeCommand(hitMode, 0);
					}
				} else {
					sp[17] = sp[29];
				}
				break;
			}
			case 13: {
				// State 13 lasts only while this sprite is firstPoint on a side with sideConfig[0]
				// of 1 and the input is exactly 64; otherwise it drops to state 0 and clears
				// firstPoint.
				if (sp == firstPoint && sideConfig[side][0] == 1 && inputFlags == 64) {
					if (sp[30] > baseRating(sp)) sp[16] = sp[29];
					steerSprite(320, sp);
					if ((ballState[10] & 128) == 0 && sp[30] < 6 && angleDelta(sp[29], sp[17]) < 16 && sp[30] < 7) {
						sp[16] = sp[29];
					}
				} else {
					setState(sp, side, 0, 0, 0);
					firstPoint = null;
				}
				break;
			}
			case 14:
			case 72:
			case 77:
			case 83: {
				// Shared countdown; state 83 runs it without counting as busy.
				if (sp[25] != 83) active = true;
				sp[27]--;
				if (sp[27] <= 0) setState(sp, side, 0, 0, sp[26]);
				break;
			}
			case 15: {
				active = true;
				steerSprite(10, sp);
				if ((sp[10] & 1024) != 0 || (bodyParts[side][1][10] & 1024) != 0) {
					// The ball tag packs the unit index with the side: unit 3 on side 1 gives (3
					// << 1) | 1 = 7, the same form as sp[28].
					ballState[18] = (sp[13] << 1) | side;
					// Only one of finished and fireB is used per contact, and fingerPos is cleared
					// either way.
					if (finished) {
						if (fingerPos != null) initSprite(sp, fingerPos, 1, 64);
						finished = false;
					} else if (fireB) {
						if (nextUnitB != null) initSprite(sp, nextUnitB, 4, 64);
						fireB = false;
					}
					fingerPos = null;
				}
				break;
			}
			case 16: {
				if ((inputFlags & 532480) == 0 && (ballState[10] & 32) != 0) {
					setState(sp, side, 0, 0, 0);
				}
				break;
			}
			case 18: {
				stateTimer = 10;
				active = true;
				steerSprite(76, sp);
				if ((sp[10] & 1024) != 0) {
					ballState[18] = (sp[13] << 1) | side;
					// The first call is made to read distance. Within 262144 the ball goes to the
					// nearest unit, otherwise to cursorPos.
					findNearestPlayer(cursorPos, activeSide, 0);
					if (nearestDistanceSquared < 262144) {
						closestFront = findNearestPlayer(cursorPos, activeSide, 0);
						initSprite(sp, closestFront, 4, -1);
					} else {
						initSprite(sp, cursorPos, 4, -1);
					}
				}
				break;
			}
			case 21: {
				if ((inputFlags & 402898944) == 0) {
					sp[27]--;
					if (sp[27] <= 0) setState(sp, side, 0, 0, 0);
				} else {
					if (steerSprite(130, sp)) {
						sp[17] = sp[29];
						clearVelocity(sp);
					}
				}
				break;
			}
			case 22: {
				active = true;
				steerSprite(2, sp);
				if ((sp[10] & 1024) != 0) {
					ballState[18] = (sp[13] << 1) | side;
					// flagU takes precedence: the sprite resets and dropPending is set for state
					// 38.
					if (flagU) {
						resetSprite(sp);
						flagU = false;
						dropPending = true;
					} else if (finished || fireB) {
						findNearestPlayer(cursorPos, activeSide, 0);
						if (nearestDistanceSquared < 262144) {
							closestFront = findNearestPlayer(cursorPos, activeSide, 0);
							initSprite(sp, closestFront, nearestDistanceSquared > 393216 ? 4 : 1, 64);
							finished = false;
							fireB = false;
						} else {
							// No unit is close enough, so both life values are set to 50 and the
							// ball is dropped as for flagU, with every trigger cleared.
							lifeA = 50;
							lifeB = 50;
							resetSprite(sp);
							flagU = false;
							dropPending = true;
							finished = false;
							fireB = false;
						}
					}
					executeCommand(64, -1);
				}
				break;
			}
			case 23: {
				stateTimer = 5;
				sp[27]--;
				if (sp[27] == 0) setState(sp, side, 0, 0, sp[26]);
				// At the release frame the ball is planned toward the unit in sp[28], which enters
				// receive state 10. Before that frame, the ball is carried ahead and raised by
				// 25600 per step of sp[22].
				if (sp[27] == animTable[sp[23]][2]) {
					int unit[] = units[sp[28] & 1][sp[28] >> 1];
					passBall(ballState, unit, 4);
					setState(unit, sp[28] & 1, 0, 0, 10);
					finished = false;
					fireB = false;
				}
				if (sp[27] > animTable[sp[23]][2]) {
					int dist = sp[22];
					ballState[0] = sp[0] + (dist - 2) * (sinTable[sp[17]] * 275 >> 8);
					ballState[1] = sp[1] + (dist - 2) * (sinTable[sp[17] + 64 & 255] * 275 >> 8);
					ballState[2] = 563200 + dist * 25600;
					ballState[5] = 0;
				}
				break;
			}
			case 24:
			case 25: {
				sp[17] = sp[29];
				break;
			}
			case 61: {
				sp[27]--;
				// No break: once the timer expires, state 61 goes on into the idle logic of state
				// 26 in the same frame.
				if (sp[27] <= 0) setState(sp, side, 0, 0, 26);
			}
			case 26: {
				if (gameMode != 3) {
					// The sprite stands in pose 8 on arrival, when ball bit 256 is set or the
					// input is not exactly 64; otherwise it walks in pose 28.
					if (steerSprite(9, sp) || (ballState[10] & 256) != 0 || inputFlags != 64) {
						clearVelocity(sp);
						setPlayerAction(sp, 8);
					} else {
						setPlayerAction(sp, 28);
					}
				} else {
					clearVelocity(sp);
					setPlayerAction(sp, 8);
				}
				sp[16] = sp[17] = sp[29];
				setKeeperHomeTarget(side, sp);
				updateKeeper(side, sp);
				break;
			}
			case 27: {
				boolean close = false;
				// The zone is a band within 1900544 of x = 3145728, crossed with either y end
				// band, 0 to 1769472 or 8716288 to 10485760.
				int acc = ballState[0] - 3145728;
				int wy = ballState[1];
				if (acc > -1900544 && acc < 1900544) {
					if ((wy > 0 && wy < 1769472) || (wy > 8716288 && wy < 10485760)) close = true;
				}
				if (activeSide != side && (inputFlags & 64) != 0 && close) {
					if (sp[30] < 3) setState(sp, side, 0, 0, 28);
				} else {
					setState(sp, side, 0, 0, 26);
				}
				int b1val = ballState[18];
				setBlockingTarget(side, sp, ballState);
				// Once sp[50] runs out it is set back to 1, so sp[49] is halved every frame after
				// that: 40, 20, 10 and so on.
				if (sp[50] > 0) {
					sp[50]--;
					if (sp[50] <= 0) {
						sp[49] >>= 1;
						sp[50] = 1;
					}
				}
				if (steerSprite(9, sp)) clearVelocity(sp);
				sp[16] = sp[17] = sp[29];
				break;
			}
			case 28: {
				active = true;
				clearVelocity(sp);
				sp[27]--;
				if (sp[27] <= 0) setState(sp, side, 0, 0, sp[26]);
				// On contact, and only when the follow-up state is 26, the sprite takes the ball,
				// stops it and, outside modes 3 and 4, sends command 262144.
				if (((sp[10] & 1024) != 0 || (bodyParts[side][1][10] & 1024) != 0) && sp[26] == 26) {
					selectUnit(sp, side);
					clearVelocity(ballState);
					if (gameMode != 3 && gameMode != 4) executeCommand(262144, -1);
				}
				break;
			}
			case 29: {
				ballPlayer = sp;
				if (endTurnPending) {
					endTurnPending = false;
					resetTargets();
				}
				sp[27]--;
				if (sp[27] <= 0 && inputFlags == 262144 && steerSprite(10, sp))
					executeCommand(524288, 0);
				// As in state 9, the heading is snapped to a multiple of 32; the ball is held
				// sp[11] ahead at height 358400.
				int dist = sp[17] + 16 & 224;
				dist = dist >> 5 << 5;
				ballState[0] = sp[0] + (sinTable[dist] * sp[11] >> 8);
				ballState[1] = sp[1] + (sinTable[dist + 64 & 255] * sp[11] >> 8);
				ballState[2] = 358400;
				ballState[5] = 0;
				break;
			}
			case 30: {
				// Aims at whichever receiver the pending trigger names; with none, vx and vy stay
				// 0.
				if (finished) {
					if (fingerPos != null) {
						vx = fingerPos[0] - sp[0] >> 8;
						vy = fingerPos[1] - sp[1] >> 8;
					}
				} else if (fireB && nextUnitB != null) {
					vx = nextUnitB[0] - sp[0] >> 8;
					vy = nextUnitB[1] - sp[1] >> 8;
				}
				sp[17] = ResourceUtil.atanLookup(vx, vy) & 255;
				sp[27]--;
				if (sp[27] == 0) setState(sp, side, 0, 0, sp[26]);
				// At the release frame the pass goes to the named receiver, kind 1 for fingerPos
				// and 4 for nextUnitB, command 64 is sent and every trigger is cleared whether or
				// not a receiver existed.
				if (sp[27] == animTable[sp[23]][2]) {
					ballState[18] = (sp[13] << 1) | side;
					if (finished) {
						if (fingerPos != null) {
							passBall(ballState, fingerPos, 1);
							setState(fingerPos, side, 0, 0, 10);
						}
						finished = false;
					} else if (fireB) {
						if (nextUnitB != null) {
							passBall(ballState, nextUnitB, 4);
							setState(nextUnitB, -1, 0, 0, 10);
						}
						fireB = false;
					}
					executeCommand(64, 0);
					finished = false;
					fireB = false;
					fingerPos = null;
				}
				break;
			}
			case 31: {
				int limit = 10;
				// The +1 keeps the divisor non-zero when ballState[4] is 0. Losing ball bit 64
				// sends the sprite back to state 26.
				int frac = (256 - ballState[3]) / (ballState[4] + 1);
				if (sp[26] == 55) limit = animTable[15][3] - animTable[15][2];
				if (frac <= limit) setState(sp, side, 0, 0, sp[26]);
				if ((ballState[10] & 64) == 0) setState(sp, side, 0, 0, 26);
				break;
			}
			case 32: {
				activeSelection = sp;
				// Ball bit 512 is kept set while this countdown runs; at zero the sprite becomes
				// the carrier in state 9.
				ballState[10] |= 512;
				sp[27]--;
				if (sp[27] <= 0) setState(sp, side, 0, 0, 9);
				break;
			}
			case 34: {
				steerSprite(12, sp);
				if ((ballState[10] & 128) != 0 || inputFlags != 64)
					setState(sp, side, 0, 0, sp[26]);
				break;
			}
			case 36: {
				// Only the units picked as closestFront or altEntity stay here; any other unit
				// heads home through state 1.
				if (sp != closestFront && sp != altEntity)
					setState(sp, side, sp[18], sp[19], 1);
				if (sp == closestFront || sp == altEntity) {
					int zone = sp[30];
					int a = sp[29];
					// Zone values above 13 step the unit 5 sine units forward and below 9 step it
					// back, each with its own pose.
					if (zone > 13) {
						setTarget(sp, sp[0] + sinTable[a & 255] * 5, sp[1] + sinTable[a + 64 & 255] * 5);
						setPlayerAction(sp, 28);
					}
					if (zone < 9) {
						setTarget(sp, sp[0] - sinTable[a & 255] * 5, sp[1] - sinTable[a + 64 & 255] * 5);
						setPlayerAction(sp, 0);
					}
					sp[50] = 20;
				}
				if (steerSprite(10, sp)) {
					clearVelocity(sp);
					setPlayerAction(sp, 31);
				}
				break;
			}
			case 87: {
				active = true;
				sp[27]--;
				// The first frames use pose 28; after that comes pose 1 with a lean switch at half
				// the row's frame count, and speed decays by 220/256 each frame.
				if (sp[27] < animTable[1][2]) {
					sp[23] = 1;
					if (sp[27] <= animTable[1][2] >> 1) sp[22] = 1;
					else sp[22] = 0;
					sp[3] = 220 * sp[3] >> 8;
					sp[4] = 220 * sp[4] >> 8;
				} else {
					sp[23] = 28;
				}
				if (sp[27] <= 0) setState(sp, side, 0, 0, 0);
				break;
			}
			case 48: {
				int tag = ballState[18];
				tackleKind = 1;
				tackleTimer = 10;
				// Contact bit 33554432 against an opposing carrier may turn a plain tackle into
				// kind 2 or 3: the approach must be 80 to 176 off the carrier's facing and win a
				// 25 in 64 draw, then kind 3 takes 20 in 64 and kind 2 the rest.
				if ((sp[10] & 33554432) != 0 && (tag & 1) != side) {
					int angle = ResourceUtil.atanLookup(sp[0] - units[tag & 1][tag >> 1][0], sp[1] - units[tag & 1][tag >> 1][1]);
					int facingDiff = angleDelta(units[tag & 1][tag >> 1][17], angle);
					if (facingDiff > 80 && facingDiff < 176 && (ResourceUtil.nextRandom() & 63) < 25) {
						if ((ResourceUtil.nextRandom() & 63) < 20) tackleKind = 3;
						else tackleKind = 2;
						savedX = sp[0];
						savedY = sp[1];
						savedSide = side ^ 1;
						savedUnit = sp;
					}
				}
				if ((sp[10] & 1024) != 0 || (sp[10] & 33554432) != 0) {
					if ((tag & 1) != side && units[tag & 1][tag >> 1][25] == 9) {
						// A carrier with sp[30] of at least 3 loses the ball outright, and the
						// tackler takes it; the break skips the countdown below.
						if (units[tag & 1][tag >> 1][30] >= 3) {
							setState(units[tag & 1][tag >> 1], side ^ 1, 0, 0, 0);
							selectUnit(sp, side);
							setState(sp, side, 0, 0, 9);
							break;
						}
						// Only one interceptTarget is held at a time, and only a carrier whose
						// sp[51] is 0 can become it.
						if (tackleKind == 3 && interceptTarget == null && units[tag & 1][tag >> 1][51] == 0) {
							interceptTarget = units[tag & 1][tag >> 1];
							setState(units[tag & 1][tag >> 1], side ^ 1, 0, 0, 86);
						} else {
							setState(units[tag & 1][tag >> 1], side ^ 1, 0, 0, 77);
						}
						selectUnit(sp, side);
						setState(sp, side, 0, 0, 9);
					} else {
						setState(units[tag & 1][tag >> 1], side ^ 1, 0, 0, 9);
					}
				}
				// Speed decays by 230/256 each frame, and the heading follows the remaining
				// velocity.
				sp[3] = sp[3] * 230 >> 8;
				sp[4] = sp[4] * 230 >> 8;
				sp[17] = ResourceUtil.atanLookup(sp[3], sp[4]);
			}
			// continues into the shared countdown of state 47
			case 47: {
				active = true;
				sp[27]--;
				if (sp[27] == 0) {
					setState(sp, side, 0, 0, sp[26]);
					break;
				}
				if (sp[27] < animTable[sp[23]][2]) clearVelocity(sp);
				break;
			}
			case 37: {
				active = true;
				sp[27]--;
				// At the release frame the ball is planned toward fallbackPath, and that unit is
				// put in receive state 10 unless the target is the cursor.
				if (sp[27] == animTable[sp[23]][2]) {
					passBall(ballState, fallbackPath, fallbackParam);
					if (fallbackPath != cursorPos) setState(fallbackPath, -1, 0, 0, 10);
				}
				if (sp[27] == 0) {
					setState(sp, -1, 0, 0, sp[26]);
					if (sideConfig[activeSide][0] == 1 && fallbackPath != cursorPos)
						firstPoint = fallbackPath;
					if (hitMode != -1) executeCommand(hitMode, 0);
				}
				break;
			}
			case 38: {
				active = true;
				sp[27]--;
				if (sp[27] == animTable[sp[23]][2]) {
					// dropPending, set by a drop, selects planKeeperResponse over planKeeperSave for
					// this one release.
					if (dropPending) {
						updateState(sp, planKeeperResponse(sp, side));
						dropPending = false;
					} else {
						updateState(sp, planKeeperSave(sp, side));
					}
				}
				if (sp[27] == 0) {
					setState(sp, side, 0, 0, sp[26]);
					if (sideConfig[activeSide][0] == 1) firstPoint = null;
				}
				break;
			}
			case 62: {
				boolean skip = false;
				// The sprite marks only while the other side has the ball, the input has bit 64
				// and the carrier's tag equals sp[28].
				if (activeSide != side && (inputFlags & 64) != 0 && sp[28] == ballState[18]) {
					if (sp[30] < 5 && sp[50] > 30) {
						setState(sp, side, 0, 0, 63);
						skip = true;
					} else {
						if (ballState[10] == 0) setState(sp, side, 0, 0, 34);
					}
				} else {
					setState(sp, side, 0, 0, 0);
				}
				int b18 = ballState[18];
				setDiveTarget(side, sp, ballState);
				// Above 5, pressure counts down: every time sp[50] expires, sp[49] drops by 4, and
				// the next wait grows with skillLevel and with lower sp[39].
				if (sp[49] > 5) {
					if (sp[50] > 0) {
						sp[50]--;
						if (sp[50] <= 0) {
							sp[49] -= 4;
							if (sp[49] < 0) sp[49] = 0;
							sp[50] = 5 + (25 * skillLevel * (256 - sp[39]) >> 8);
							setPlayerAction(sp, 28);
						}
					}
				} else {
					// At 5 or below, after 16 marking frames, a tackle (state 48) starts when both
					// sprites are within range 3.
					int[] b2 = units[b18 & 1][b18 >> 1];
					sp[50]++;
					if (sp[50] > 16 && b2 != null) {
						if (b2[30] < 3 && sp[30] < 3) {
							setState(sp, side, 0, 0, 48);
							skip = true;
						}
					}
				}
				if (!skip) {
					if (steerSprite(9, sp)) clearVelocity(sp);
					sp[16] = sp[17] = sp[29];
				}
				break;
			}
			case 63: {
				if (activeSide != side && sp[30] <= 10) {
					sp[27]--;
					if (sp[27] == 0) {
						break;
					}
					int[] b18 = units[activeSide][ballState[18] >> 1];
					// The sprite steers toward a point two sine steps beside the carrier, offset
					// 16 to one side or the other depending on which way the two headings differ.
					int diff2 = sp[29] - b18[17];
					int sign2 = diff2 > 0 ? 1 : -1;
					if (diff2 < -128 || diff2 > 128) sign2 = -sign2;
					int heading;
					if (sign2 == -1) {
						heading = ResourceUtil.atanLookup(b18[0] + sinTable[b18[17] + 16 & 255] * 2 - sp[0] >> 8,
						                       b18[1] + sinTable[b18[17] + 16 + 64 & 255] * 2 - sp[1] >> 8);
					} else {
						heading = ResourceUtil.atanLookup(b18[0] + sinTable[b18[17] - 16 & 255] * 2 - sp[0] >> 8,
						                       b18[1] + sinTable[b18[17] - 16 + 64 & 255] * 2 - sp[1] >> 8);
					}
					sp[16] = heading;
					steerSprite(320, sp);
					break;
				}
				setState(sp, side, 0, 0, 0);
				break;
			}
			case 68: {
				active = true;
				steerSprite(10, sp);
				if ((sp[10] & 1024) != 0) {
					ballState[18] = (sp[13] << 1) | side;
					resetSprite(sp);
					flagU = false;
					dropPending = true;
					executeCommand(64, -1);
				}
				break;
			}
			case 69: {
				active = true;
				clearVelocity(sp);
				sp[10] |= 1;
				closestFront = findNearestPlayer(sp, side, 0);
				sp[28] = (closestFront[13] << 1) | side;
				setState(closestFront, side, 0, 0, 10);
				passBall(ballState, closestFront, 1);
				setState(sp, side, 0, 0, 72);
				if (sideConfig[side][0] == 1) firstPoint = closestFront;
				if ((sp[10] & 1024) != 0) {
					selectUnit(sp, side);
					if (closestFront != null) {
						sp[28] = (closestFront[13] << 1) | side;
						setState(closestFront, side, 0, 0, 10);
						passBall(ballState, closestFront, 1);
						setState(sp, side, 0, 0, 72);
						if (sideConfig[side][0] == 1) firstPoint = closestFront;
					}
				}
				break;
			}
			case 70: {
				active = true;
				clearVelocity(sp);
				sp[10] |= 1;
				if (sideConfig[side][0] == 1) firstPoint = null;
				if ((sp[10] & 1024) != 0) {
					selectUnit(sp, side);
					updateState(sp, planKeeperSave(sp, side));
					setState(sp, side, 0, 0, 72);
				}
				break;
			}
			case 71: {
				active = true;
				clearVelocity(sp);
				sp[10] |= 1;
				if (sideConfig[side][0] == 1) firstPoint = null;
				if ((sp[10] & 1024) != 0) {
					selectUnit(sp, side);
					fire(sp, side);
					setState(sp, side, 0, 0, 72);
				}
				break;
			}
			case 73: {
				sp[18] = sp[14];
				sp[19] = sp[15];
				if (gameMode != 2) {
					// The home y is clamped to stay 3 units short of the opposing boundary entry,
					// on the side sideConfig[side][6] names: boundary 20 gives at most 137 << 16.
					if (sideConfig[side][6] == 0) {
						if (sp[19] > (160 - boundary[side ^ 1] - 3 << 16))
							sp[19] = (160 - boundary[side ^ 1] - 3) << 16;
					} else if (sp[19] < (boundary[side ^ 1] + 3 << 16)) {
						sp[19] = (boundary[side ^ 1] + 3) << 16;
					}
				}
				if (steerSprite(1, sp)) {
					clearVelocity(sp);
					setPlayerAction(sp, 31);
					sp[16] = sp[29];
				} else {
					setPlayerAction(sp, 28);
				}
				// Only an exact input of 64 runs the timer down.
				if (inputFlags == 64) {
					sp[27]--;
					if (sp[27] <= 0) setState(sp, side, 0, 0, 0);
				}
				break;
			}
			case 74: {
				sp[18] = sp[14];
				sp[19] = sp[15];
				if (gameMode != 2) {
					if (sideConfig[side][6] == 0) {
						if (sp[19] > (160 - boundary[side ^ 1] - 3 << 16))
							sp[19] = (160 - boundary[side ^ 1] - 3) << 16;
					} else if (sp[19] < (boundary[side ^ 1] + 3 << 16)) {
						sp[19] = (boundary[side ^ 1] + 3) << 16;
					}
				}
				if (steerSprite(1, sp)) {
					clearVelocity(sp);
					setPlayerAction(sp, 31);
				} else {
					setPlayerAction(sp, 28);
				}
				// Input outside mask 402653248 ends the state at once.
				if ((inputFlags & 402653248) != 0) {
					if (inputFlags == 64) {
						sp[27]--;
						if (sp[27] <= 0) setState(sp, side, 0, 0, 0);
					}
				} else {
					setState(sp, side, 0, 0, 0);
				}
				break;
			}
			case 75: {
				active = true;
				sp[17] = sp[29];
				sp[27]--;
				if (sp[27] == 0) {
					int b18 = ballState[18];
					if ((b18 & 1) == side && b18 >> 1 == sp[13])
						setState(sp, side, 0, 0, 9);
					else
						setState(sp, side, 0, 0, 0);
				}
				break;
			}
			case 76: {
				if (steerSprite(2, sp)) {
					setState(sp, side, 0, 0, sp[26]);
				} else {
					int dx2 = sp[18] - sp[14] >> 8;
					int dy2 = sp[19] - sp[15] >> 8;
					// A home point that drifts more than 512 shifted units from the aim point is
					// moved onto it.
					if (dx2 * dx2 + dy2 * dy2 > 262144) {
						sp[14] = sp[18];
						sp[15] = sp[19];
					}
				}
				break;
			}
			case 80: {
				if (steerSprite(34, sp)) setState(sp, side, 0, 0, sp[26]);
				break;
			}
			case 81: {
				if (inputFlags != 4) setState(sp, side, 0, 0, sp[26]);
				break;
			}
			case 82: {
				active = true;
				clearVelocity(sp);
				sp[10] |= 1;
				sp[17] = sp[29];
				if (sideConfig[side][0] == 1) firstPoint = null;
				if ((sp[10] & 1024) != 0) {
					selectUnit(sp, side);
					updateState(sp, planKeeperSave(sp, side));
					setState(sp, side, 0, 0, 83);
				}
				break;
			}
			case 84: {
				boolean skip = false;
				int bx = ballState[0] - 3145728;
				if (bx < 0) bx = -bx;
				findNearestPlayer(ballState, side ^ 1, 0);
				// Close in, the sprite returns to its follow-up state inside its own end zone,
				// takes the ball on contact and passes it to the nearest teammate, or keeps
				// closing in.
				if (sp[30] < 2) {
					boolean isClose = bx <= 1900544
					                  && (sideConfig[side][6] != 1 || sp[1] >= 8716288)
					                  && (sideConfig[side][6] != 0 || sp[1] <= 1769472);
					if (isClose) {
						setState(sp, side, 0, 0, sp[26]);
						skip = true;
					} else if ((sp[10] & 1024) != 0) {
						selectUnit(sp, side);
						initSprite(sp, findNearestPlayer(sp, side, 0), 1, -1);
						skip = true;
					} else {
						steerSprite(76, sp);
					}
				} else {
					// Farther out, the chase ends once the opponent nearest the ball is close
					// enough, the ball has flags, it leaves the central band or the input is not
					// 64.
					if (nearestDistanceSquared < (sp[30] - 2 << 16) || ballState[10] != 0
					        || bx > 1900544 || inputFlags != 64) {
						setState(sp, side, 0, 0, 26);
						skip = true;
					}
				}
				if (!skip) {
					// intersect the ball's projected path with this unit's horizontal line
					int aheadX = ballState[0] + ballState[3] * 10;
					int aheadY = ballState[1] + ballState[4] * 10;
					int b5[][] = new int[4][2];
					int b6[] = new int[2];
					b5[0][0] = ballState[0] >> 16;
					b5[0][1] = ballState[1] >> 16;
					b5[1][0] = aheadX >> 16;
					b5[1][1] = aheadY >> 16;
					b5[2][0] = 0;
					b5[2][1] = sp[1] >> 16;
					b5[3][0] = 96;
					b5[3][1] = b5[2][1];
					ResourceUtil.lineIntersection(b5, b6);
					int diff = b6[0] - (sp[0] >> 16);
					// The crossing point becomes the sprite's aim, with its y shifted back by one
					// ball step, and speed is set to 300.
					sp[14] = b6[0] << 16;
					sp[15] = sp[1] - ballState[4];
					sp[6] = 300;
					steerSprite(76, sp);
				}
				break;
			}
			case 85: {
				active = true;
				sp[27]--;
				if (sp[27] <= 0) setState(sp, side, 0, 0, sp[26]);
				sp[3] = 220 * sp[3] >> 8;
				sp[4] = 220 * sp[4] >> 8;
				// On contact with follow-up state 26, the sprite takes the ball as in state 28.
				if (((sp[10] & 1024) != 0) || (bodyParts[side][1][10] & 1024) != 0) {
					if (sp[26] == 26) {
						selectUnit(sp, side);
						clearVelocity(ballState);
						if (gameMode != 3 && gameMode != 4)
							executeCommand(262144, -1);
					}
				}
				break;
			}
			case 86: {
				active = true;
				// When the timer ends, three of the unit's values (indexes 42, 32 and 31) are cut
				// to 190/256, for example 256 becomes 190.
				sp[10] |= 16777216;
				sp[27]--;
				if (sp[27] <= 0) {
					setState(sp, side, 0, 0, sp[26]);
					sp[42] = sp[42] * 190 >> 8;
					sp[32] = sp[32] * 190 >> 8;
					sp[31] = sp[31] * 190 >> 8;
				}
				break;
			}
			default:
				break;
		}
		// The result comes from the state checks above; the switch sets it, and the scripted block
		// sets it for its own states.
		return active;
	}

/*
 * Runs one simulation tick for two teams of eleven entities and a shared ball, each stored as an
 * int array of numbered slots. updatePlayers drives the tick. For each active player it turns the
 * heading, calls movePlayer, clamps the position to the pitch, registers it with addToGrid, checks
 * ball contact and calls advanceAnimation. Positions carry 16 fraction bits on a pitch of 96 by
 * 160 whole units. Angles use a 256-step circle read from sinTable, with +64 giving the other
 * axis. prepareCurve fills the shared curve points that stepCurve later walks, so it must run
 * first.
 */
    /**
     * Four control points at 1/1024 of position scale, written by prepareCurve and read by
     * stepCurve through evalCurve.
     */
    private static int[] bodyCurveX;
    private static int[] bodyCurveY;
    private static int[] bodyCurveZ;
    /**
     * Per-team slots: 1 a formation index, 6 the side (0 or 1, which swaps pitch ends), 7 the
     * rearmost outfield row in whole units from that side's end.
     */
    public static int[][] sideConfig;
    /**
     * Ball slots follow the player layout; slot 18 holds the owner packed as index << 1 | team.
     */
    private static int[] ballState;
    private static int[] previousBackLine = new int[2];
    private static boolean primaryEventFlag;
    private static boolean secondaryEventFlag;
    /**
     * 12 columns by 20 rows. In each cell byte 0 counts entries and bytes 1 to 9 hold ids.
     */
    private static byte[][][] spatialGrid;
    private static int penaltyRound;
    /**
     * Squared distance in position >> 8 units, set by findNearestPlayer; it stays 1073741824 when
     * no player qualifies.
     */
    private static int nearestDistanceSquared;
    private static Appearance appearance;
    private static String primaryText = null;
    private static String secondaryText = null;
    private static int[] valueBuffer;
    private static int auxValue;
    private static Image mainImage;

    // A body that lands loses its vertical speed; the caller pins its height to 0.
    private static void handleGroundContact(int[] body) {
        body[5] = 0;
    }

    private static void finishAction(int[] player, int team) {
        int action = player[25];

        switch (player[25]) {
            case 39:
            case 41:
            case 43:
            case 45: {
                // direction is -1 only for 39 and 43. The pair {39, 41} then picks 40 or 42 and
                // {43, 45} picks 44 or 46, so each odd action moves to the next even one.
                int direction = action != 43 && action != 39 ? 1 : -1;
                int nextAction;
                if (action != 39 && action != 41) {
                    if (direction < 0) {
                        nextAction = 44;
                    } else {
                        nextAction = 46;
                    }
                } else if (direction < 0) {
                    nextAction = 40;
                } else {
                    nextAction = 42;
                }

                setState(player, team, 0, 0, nextAction);
                executeCommand(262144, -1);
                break;
            }
            case 49: {
                setPlayerAction(player, 45);

                // aim at the target point with a small random spread
                int angle = ResourceUtil.atanLookup((curveX[0] << 10) - ballState[0] >> 8, (curveY[0] << 10) - ballState[1] >> 8)
                        + (128 + (ResourceUtil.nextRandom() & 0x1F));
                // The angle points from the ball towards target point 0, plus a half turn (128)
                // and 0 to 31 random steps. The ball starts one whole unit (65536) above the
                // player's height plus slot 12 × 256.
                ballState[2] = player[2] + (player[12] << 8) + 65536;
                // x takes the sine entry and y the entry a quarter turn (64) later, the pairing
                // used for every direction here.
                ballState[3] = sinTable[angle & 0xFF];
                ballState[4] = sinTable[angle + 64 & 0xFF];
                ballState[5] = 358400;
                break;
            }
            case 50:
            case 51: {
                int offsetX;
                if (player[25] == 50) {
                    // These are x = 33 and x = 63 whole units; the y aim is 0 or 160 depending on
                    // the team's side.
                    offsetX = 2162688 - ballState[0];
                } else {
                    offsetX = 4128768 - ballState[0];
                }
                int angle = ResourceUtil.atanLookup(offsetX >> 8, ((sideConfig[team][6] == 1 ? 160 : 0) << 16) - ballState[1] >> 8);
                ballState[3] = sinTable[angle & 0xFF];
                ballState[4] = sinTable[angle + 64 & 0xFF];
                // The ball is placed on a circle around attached body 0, with radius twice its
                // slot 11, along the direction just given to it.
                ballState[0] = bodyParts[team][0][0] + (sinTable[angle & 0xFF] * (bodyParts[team][0][11] << 1) >> 8);
                ballState[1] = bodyParts[team][0][1] + (sinTable[angle + 64 & 0xFF] * (bodyParts[team][0][11] << 1) >> 8);
                break;
            }
            case 52:
                setState(player, team, 0, 0, 53);
                break;
            case 54:
                executeCommand(262144, -1);
                setState(player, team, 0, 0, 29);
                break;
            case 55:
                executeCommand(262144, -1);
                setState(player, team, 0, 0, 29);
                break;
            default:
                break;
        }
    }

    private static void movePlayer(int[] player, int team) {
        int role = player[13];

        int stepX;
        int stepY;

        if (inputFlags == 64) {
            // Slot 6 grows by slot 37 each tick while it is below 255, so the last add may take it
            // past 255.
            if (player[6] < 255)
                player[6] += player[37];
            // The base step is velocity × (slot 6 × slot 42 / 256) / 256.
            int baseX = player[3] * (player[6] * player[42] >> 8) >> 8;
            int baseY = player[4] * (player[6] * player[42] >> 8) >> 8;

            if (player[25] == 9) {
                stepX = baseX * 200 >> 8;
                stepY = baseY * 200 >> 8;
            } else {
                // players slow down as they get close to the ball
                int distanceFactor = player[30] * 11 >> 4;
                // With slot 30 at 0, slowdown is 192 and scale 288, about 1.125 × base. At 40 the
                // factor is 27 and the scale 212. From 187 up the factor caps at 128, giving scale
                // 32, one eighth of base.
                if (distanceFactor > 128)
                    distanceFactor = 128;
                int slowdown = 320 - (distanceFactor + 128);
                int scale = slowdown * slowdown >> 7;

                stepX = baseX * scale >> 8;
                stepY = baseY * scale >> 8;
            }
        } else if ((inputFlags & 0x82000) != 0) {
            stepX = player[3] * 200 >> 8;
            stepY = player[4] * 200 >> 8;
        } else {
            stepX = player[3] * 128 >> 8;
            stepY = player[4] * 128 >> 8;
        }

        if (role == 0) {
            // Bit 0x800000 marks a body driven by stepCurve, so free motion is skipped. Role 0
            // tests attached body 0's flag, not its own.
            if ((bodyParts[team][0][10] & 0x800000) == 0) {
                player[0] += stepX;
                player[1] += stepY;
                player[2] += player[5];
                // While airborne, height drops by a fixed 751431 per tick. On the tick it goes
                // below zero, handleGroundContact runs and height is pinned to 0.
                if (player[2] > 0)
                    player[2] -= 751431;
                if (player[2] < 0) {
                    handleGroundContact(player);
                    player[2] = 0;
                }
            }
            // Each attached body moves by its own slots 3-5 and falls by only 30536 per tick,
            // unless it is on a curve.
            for (int part = 0; part < 2; ++part) {
                int[] body = bodyParts[team][part];
                if ((body[10] & 0x800000) == 0) {
                    body[0] += body[3];
                    body[1] += body[4];
                    body[2] += body[5];
                    if (body[2] > 0)
                        body[2] -= 30536;
                    if (body[2] < 0) {
                        handleGroundContact(body);
                        body[2] = 0;
                    }
                }
            }
        } else {
            player[0] += stepX;
            player[1] += stepY;
            // Other roles add vertical speed minus 96071 per tick. Landing zeroes slot 5, so a new
            // jump needs slot 5 set again.
            player[2] += player[5] - 96071;
            if (player[2] < 0) {
                player[5] = 0;
                player[2] = 0;
            }
        }
    }

    /**
     * Animation 1 never advances, and animation 46 holds while slots 3 and 4 are zero. In frame
     * mode, with column 4 = 3 and column 1 = 5, the switch comes at tick 18, the first where tick
     * / 3 exceeds 5.
     */
    private static void advanceAnimation(int[] player) {
        if (((player[23] != 46) || (player[3] != 0) || (player[4] != 0))
                && (player[23] != 1)) {
            ++player[22];
            if (animTable[player[23]][3] > 0) {
                if (player[22] >= animTable[player[23]][3]) {
                    player[22] = 0;
                    player[23] = animTable[player[23]][7];
                }
            } else if (player[22] / animTable[player[23]][4] > animTable[player[23]][1]) {
                player[22] = 0;
                player[23] = animTable[player[23]][7];
            }
        }
    }

    private static void updatePlayers() {
        primaryEventFlag = false;
        secondaryEventFlag = false;

        previousBackLine[0] = sideConfig[0][7];
        previousBackLine[1] = sideConfig[1][7];

        for (int team = 0; team < 2; ++team) {
            // 160 is the full pitch length, so any outfield player lowers it; with none active it
            // stays 160.
            sideConfig[team][7] = 160;

            for (int index = 0; index < 11; ++index) {
                int[] player = units[team][index];

                // In gameMode 2 only index 0 of team 1 runs. Players with slot 51 equal to 2 are
                // skipped unless their action is 80.
                if ((gameMode != 2 || team != 1 || index <= 0) && (player[51] != 2 || player[25] == 80)) {
                    // track the rearmost outfield player of each team
                    if (index != 0) {
                        // Side 1 measures from the far end, so a player at y = 150 counts as 10.
                        if ((sideConfig[team][6] == 0) && (player[1] >> 16 < sideConfig[team][7])) {
                            sideConfig[team][7] = player[1] >> 16;
                        } else if ((sideConfig[team][6] == 1) && (160 - (player[1] >> 16) < sideConfig[team][7])) {
                            sideConfig[team][7] = 160 - (player[1] >> 16);
                        }
                    }

                    int flag = 0;

                    // The selected player is switched to action 13 when no inputFlags bit in 0x1B
                    // is set, team slot 0 is 1, and either the team is not active or ball bits
                    // 0xA0 are clear. The listed actions are never interrupted.
                    if (((inputFlags & 0x1B) == 0) && (player == firstPoint) && (sideConfig[team][0] == 1)
                            && ((team != activeSide) || ((ballState[10] & 0xA0) == 0))) {
                        int action = player[25];
                        if ((action != 13) && (action != 14) && (action != 69) && (action != 71) && (action != 70)
                                && (action != 77) && (action != 82) && (action != 83) && (action != 86) && (action != 10))
                            setState(player, team, 0, 0, 13);
                    }

                    // dx and dy keep 8 fraction bits. For a ball 10 units away, dx = 2560 and
                    // 2560² >> 16 = 100, so slot 30 becomes 10.
                    int dx = ballState[0] - player[0] >> 8;
                    int dy = ballState[1] - player[1] >> 8;
                    player[29] = ResourceUtil.atanLookup(dx, dy) & 0xFF;
                    player[30] = ResourceUtil.isqrt(dx * dx + dy * dy >> 16);

                    // turn towards the wanted heading
                    if ((player[16] & 0xFF) != (player[17] & 0xFF) && (player[25] != 9) && (player[25] != 10)) {
                        // If the raw difference exceeds half a turn, the direction flips to take
                        // the short way. Wanted 250 from 10 gives 240, so the heading turns down
                        // through 0 with 255 − 240 = 15 left.
                        int difference = player[16] - player[17];
                        int turnDirection = difference > 0 ? 1 : -1;
                        if ((difference < -128) || (difference > 128))
                            turnDirection *= -1;

                        int turnSpeed = player[45];
                        if (player[6] < 128) {
                            turnSpeed += 32;
                        }
                        if (difference < 0)
                            difference = -difference;
                        if (difference > 128)
                            difference = 255 - difference;

                        // The step is capped at the remaining difference, so the heading never
                        // overshoots. A wider turn over 50 steps costs 12 speed, with a floor of
                        // 64.
                        if (difference < turnSpeed) {
                            turnSpeed = difference;
                        } else if (difference > 50) {
                            player[6] -= 12;
                            if (player[6] < 64)
                                player[6] = 64;
                        }
                        player[17] += turnDirection * turnSpeed;
                        player[17] &= 0xFF;
                    }

                    movePlayer(player, team);

                    // These actions skip clamping and grid registration.
                    if ((player[25] != 3) && (player[25] != 11) && (player[25] != 12) && (player[25] != 86)
                            && (player[25] != 23) && (player[25] != 29) && (player[25] != 30)) {
                        if ((player[25] != 23) && (player[25] != 18)) {
                            // The pitch runs 0 to 96 whole units across (6291456) and 0 to 160
                            // along (10485760).
                            if (player[0] < 0)
                                player[0] = 0;
                            if (player[0] > 6291456)
                                player[0] = 6291456;
                            if (player[1] < 0)
                                player[1] = 0;
                            if (player[1] > 10485760)
                                player[1] = 10485760;
                        }
                        // Flag 0x800 keeps a player out of the grid. The id packs index << 1 |
                        // team, like ball slot 18.
                        if ((player[10] & 0x800) == 0)
                            addToGrid(player, index << 1 | team);

                        if ((index == 0) && (player[25] != 39) && (player[25] != 40) && (player[25] != 41)
                                && (player[25] != 42) && (player[25] != 43) && (player[25] != 44) && (player[25] != 45)
                                && (player[25] != 46) && (player[25] != 56) && (player[25] != 57) && (player[25] != 58)
                                && (player[25] != 59) && (player[25] != 29) && (player[25] != 30)) {
                            // Attached body 0's id, 0x3E | team (62 or 63), cannot clash with
                            // player ids, which top out at 21.
                            copyRange(player, bodyParts[team][0], 0, 3);
                            bodyParts[team][0][2] += player[12] << 8;
                            copyRange(player, bodyParts[team][1], 0, 3);

                            addToGrid(bodyParts[team][0], 0x3E | team);
                        }
                    }

                    // Flag 0x400 is cleared on the player and both bodies right after the check,
                    // so it lasts one tick.
                    boolean hasBallContact = updateSprite(player, team);
                    if ((player[10] & 0x400) != 0 && !hasBallContact && index != 0) {
                        selectUnit(player, team);
                    }
                    player[10] &= ~0x400;
                    bodyParts[team][0][10] &= ~0x400;
                    bodyParts[team][1][10] &= ~0x400;

                    advanceAnimation(player);
                }
            }
        }
    }

    /**
     * Builds four points from the body's ground position to target point 3, with both middle
     * points at the planar midpoint. The step count comes from ball slots 3 and 4; a non-positive
     * slot 4 counts as 1.
     */
    private static void prepareCurve(int[] body, int[] path, int[] spare, int mode) {
        int steps = (256 - (ballState[3] + ballState[4])) / (ballState[4] > 0 ? ballState[4] : 1);
        if (mode == 1) {
            int endX = curveX[3] << 10;
            int endY = curveY[3] << 10;
            int endZ = curveZ[3] << 10;

            bodyCurveX[0] = body[0] >> 10;
            bodyCurveY[0] = body[1] >> 10;
            bodyCurveZ[0] = 0;

            bodyCurveX[1] = body[0] + (endX - body[0] >> 1) >> 10;
            bodyCurveY[1] = body[1] + (endY - body[1] >> 1) >> 10;
            // Modes 1 and 3 lift the middle points 44800 above the end height; mode 2 keeps them
            // level with it.
            bodyCurveZ[1] = endZ + 44800 >> 10;

            bodyCurveX[2] = bodyCurveX[1];
            bodyCurveY[2] = bodyCurveY[1];
            bodyCurveZ[2] = bodyCurveZ[1];

            bodyCurveX[3] = endX >> 10;
            bodyCurveY[3] = endY >> 10;
            bodyCurveZ[3] = endZ >> 10;

            body[3] = 0;
            path[3] = 0;
            spare[3] = 0;

            if (steps < 1)
                steps = 1;
            // With steps = 3, stepSize is 85 and path slot 3 starts at 2. stepCurve on path then
            // reaches 87 and 172, and finishes on its third call because 172 + 85 ≥ 256.
            int stepSize = 256 / steps;
            if (stepSize * steps < 256) {
                path[3] = 257 - stepSize * steps;
            }

            path[4] = stepSize;
            // Free motion in movePlayer stops for this array until stepCurve's final step clears
            // the flag.
            path[10] |= 0x800000;
        }
        if (mode == 2) {
            int endX = curveX[3] << 10;
            int endY = curveY[3] << 10;
            int endZ = curveZ[3] << 10;

            bodyCurveX[0] = body[0] >> 10;
            bodyCurveY[0] = body[1] >> 10;
            bodyCurveZ[0] = 0;

            bodyCurveX[1] = body[0] + (endX - body[0] >> 1) >> 10;
            bodyCurveY[1] = body[1] + (endY - body[1] >> 1) >> 10;
            bodyCurveZ[1] = endZ >> 10;

            bodyCurveX[2] = bodyCurveX[1];
            bodyCurveY[2] = bodyCurveY[1];
            bodyCurveZ[2] = bodyCurveZ[1];

            bodyCurveX[3] = endX >> 10;
            bodyCurveY[3] = endY >> 10;
            bodyCurveZ[3] = endZ >> 10;

            body[3] = 0;
            path[3] = 0;
            spare[3] = 0;

            if (steps < 1)
                steps = 1;
            int stepSize = 256 / steps;
            if (stepSize * steps < 256) {
                path[3] = 257 - stepSize * steps;
            }

            path[4] = stepSize;
            path[10] |= 0x800000;
        }
        if (mode == 3) {
            int endX = curveX[3] << 10;
            int endY = curveY[3] << 10;
            int dx = endX - body[0] >> 8;
            int dy = endY - body[1] >> 8;
            // limit the reach of the curve
            if (dx * dx + dy * dy > 4194304) {
                int angle = ResourceUtil.atanLookup(dx, dy);
                endX = body[0] + sinTable[angle & 0xFF] * 8;
                endY = body[1] + sinTable[angle + 64 & 0xFF] * 8;
            }

            int endZ = curveZ[3] << 10;
            if (endZ > 358400)
                endZ = 358400;

            bodyCurveX[0] = body[0] >> 10;
            bodyCurveY[0] = body[1] >> 10;
            bodyCurveZ[0] = 0;

            bodyCurveX[1] = body[0] + (endX - body[0] >> 1) >> 10;
            bodyCurveY[1] = body[1] + (endY - body[1] >> 1) >> 10;
            bodyCurveZ[1] = endZ + 44800 >> 10;

            bodyCurveX[2] = bodyCurveX[1];
            bodyCurveY[2] = bodyCurveY[1];
            bodyCurveZ[2] = bodyCurveZ[1];

            bodyCurveX[3] = endX >> 10;
            bodyCurveY[3] = endY >> 10;
            bodyCurveZ[3] = endZ >> 10;

            body[3] = 0;
            path[3] = 0;
            spare[3] = 0;

            if (steps < 1)
                steps = 1;
            // The five extra steps make mode 3 slower than modes 1 and 2 for the same ball speed.
            steps += 5;
            int stepSize = 256 / steps;
            if (stepSize * steps < 256) {
                path[3] = 257 - stepSize * steps;
            }

            path[4] = stepSize;
            path[10] |= 0x800000;
        }
    }

    /**
     * Adds slot 4 to slot 3 (progress out of 256) and evaluates the curve. Returns true once, on
     * the call that reaches 256.
     */
    private static boolean stepCurve(int[] body) {
        if (body[3] + body[4] >= 256) {
            // last step: derive the velocity from the final segment
            body[3] = 256 - body[4];
            evalCurve(body, bodyCurveX, bodyCurveY, bodyCurveZ);
            int lastX = body[0];
            int lastY = body[1];
            int lastZ = body[2];
            body[3] = 256;
            evalCurve(body, bodyCurveX, bodyCurveY, bodyCurveZ);
            body[3] = body[0] - lastX;
            body[4] = body[1] - lastY;
            body[5] = body[2] - lastZ;
            body[10] &= ~0x800000;

            return true;
        }

        body[3] += body[4];
        evalCurve(body, bodyCurveX, bodyCurveY, bodyCurveZ);

        return false;
    }

    /**
     * Sets slots 18-19 on the line from the goal point (x 48, y 0 or 160) to target, 1/divisor of
     * the way out. The divisor is slot 49 clamped to at least 1, then to at most slot 30; a
     * divisor of 4 gives a quarter.
     */
    private static void setBlockingTarget(int team, int[] player, int[] target) {
        int goalX = 3145728;
        int goalY = sideConfig[team][6] == 0 ? 0 : 10485760;

        int dx = target[0] - goalX;
        int dy = target[1] - goalY;

        int divisor = player[49];
        if (divisor < 1)
            divisor = 1;
        if (divisor > player[30])
            divisor = player[30];

        int destX = goalX + dx / divisor;
        int destY = goalY + dy / divisor;

        player[18] = destX;
        player[19] = destY;
    }

    private static void setDiveTarget(int team, int[] keeper, int[] target) {
        // aimX lies halfway between the centre (48 units) and this player's x.
        int aimX = 3145728 + (keeper[0] - 3145728 >> 1);
        int goalY = sideConfig[team][6] == 0 ? 0 : 10485760;

        // approach is positive when target is further from the team's end than the player; the aim
        // then uses target's position five ticks ahead.
        int approach = keeper[1] - target[1];
        if (sideConfig[team][6] == 0)
            approach = -approach;

        // Animation 0 is used when angleDelta exceeds a quarter turn (64), otherwise 28.
        if (angleDelta(ResourceUtil.atanLookup(keeper[3], keeper[4]), keeper[17]) > 64)
            setPlayerAction(keeper, 0);
        else
            setPlayerAction(keeper, 28);

        int angle;
        int distance;
        if (approach > 0) {
            keeper[6] = 200;
            int dx = aimX - (target[0] + target[3] * 5) >> 8;
            int dy = goalY - (target[1] + target[4] * 5) >> 8;

            int length = ResourceUtil.isqrt(dx * dx + dy * dy >> 16);
            angle = ResourceUtil.atanLookup(dx, dy);

            if (keeper[49] > length)
                keeper[49] = length;
            distance = keeper[49];
            if (distance < 1)
                distance = 1;
        } else {
            keeper[6] = 290;
            distance = keeper[49];
            keeper[50] = 10;
            if (distance < 1) {
                distance = 1;
            }
            int dx;
            if (target[0] < 3145728) {
                // The half-unit-per-distance offset (distance << 15) shifts target towards the
                // centre line.
                dx = aimX - (target[0] + (distance << 15)) >> 8;
            } else {
                dx = aimX - (target[0] - (distance << 15)) >> 8;
            }
            angle = ResourceUtil.atanLookup(dx, target[1] >> 8);
        }

        int destX = target[0] + sinTable[angle & 0xFF] * distance;
        int destY = target[1] + sinTable[angle + 64 & 0xFF] * distance;

        keeper[18] = destX;
        keeper[19] = destY;
    }

    private static void setKeeperHomeTarget(int team, int[] keeper) {
        // Home x is 29/256 of ball x plus 40.5 units, so a ball at 0 gives 40.5 and at 96 about
        // 51.4.
        int homeX = (ballState[0] >> 8) * 29 + 2654208;
        int homeY = sideConfig[team][6] == 0 ? 0 : 10485760;

        int angle;
        int reach;
        // In this case the point is x 48 with y 160 or 80, chosen by penaltyRound's parity
        // against the team, with no offset.
        if ((gameMode == 3) && (((inputFlags & 0x7000000) != 0) || (((inputFlags & 0x18000000) != 0) && (hitMode == 67108864)))) {
            if ((penaltyRound & 1) == (team ^ 1))
                homeY = 10485760;
            else {
                homeY = 5242880;
            }
            homeX = 3145728;
            angle = 0;
            reach = 0;
        } else {
            int dx = ballState[0] - homeX;
            int dy = ballState[1] - homeY;
            angle = ResourceUtil.atanLookup(dx >> 8, dy >> 8);

            // Otherwise the point is pushed towards the ball by |dy >> 8| × 35, further as the
            // ball gets further from the end.
            reach = (dy >> 8) * 35;
            if (reach < 0)
                reach = -reach;
        }

        keeper[18] = homeX + ((sinTable[angle & 0xFF] >> 8) * reach >> 8);
        keeper[19] = homeY + ((sinTable[angle + 64 & 0xFF] >> 8) * reach >> 8);
    }

    private static void updateKeeper(int team, int[] keeper) {
        if (keeper[25] == 26 && (inputFlags & 0x7000000) == 0) {
            // no outfield player between the ball and the goal line
            int pathClear = 1;
            // The bound comes from the formation row in teams slot 1; starting at 1 skips index 0.
            for (int index = 1; index < formationGroups[sideConfig[team][1]][1]; ++index) {
                int offsetX = ballState[0] - 3145728;
                if ((offsetX > -1900544) && (offsetX < 7602176)) {
                    int offsetY = ballState[1] - units[team][index][1];
                    if (sideConfig[team][6] == 1)
                        offsetY = -offsetY;
                    if (offsetY > 0)
                        pathClear = 0;
                }
            }

            int inArea = 0;
            int offsetX = ballState[0] - 3145728;
            int ballY = ballState[1];

            // The zone lies within 29 units of the centre across and within 27 units of either
            // end.
            if ((offsetX > -1900544) && (offsetX < 1900544)
                    && (((ballY > 0) && (ballY < 1769472)) || ((ballY > 8716288) && (ballY < 10485760)))) {
                inArea = 1;
            }

            if ((pathClear != 0) && (inArea != 0) && (keeper[30] < 27)
                    && (units[ballState[18] & 1][ballState[18] >> 1][25] == 9) && (inputFlags == 64)) {
                setState(keeper, team, 0, 0, 27);
            }
        }

        // Only the side effect on nearestDistanceSquared is used; the returned array is ignored.
        findNearestPlayer(ballState, team ^ 1, 0);

        if ((keeper[25] == 26) && (nearestDistanceSquared > keeper[30] << 16) && (ballState[2] < 313344)
                && (inputFlags == 64) && (gameMode != 3) && (ballState[10] == 0)) {
            setState(keeper, team, ballState[0], ballState[1], 84);
        }
    }

    /**
     * Searches outfield players by position, or by slots 18-19 when mode bit 0 is set. It skips
     * from, slot 51 of 2 or more and flag 0x1000000. Strict < keeps the lower index on ties, and
     * null comes back when none qualify.
     */
    private static int[] findNearestPlayer(int[] from, int team, int mode) {
        int bestDistance = 1073741824;
        int[] nearest = null;

        for (int index = 1; index < 11; ++index) {
            if ((units[team][index] != from) && (units[team][index][51] < 2)
                    && ((units[team][index][10] & 0x1000000) == 0)) {
                int dx;
                int dy;
                // mode bit 0 compares against the players' targets instead of their positions
                if ((mode & 1) == 0) {
                    dx = from[0] - units[team][index][0] >> 8;
                    dy = from[1] - units[team][index][1] >> 8;
                } else {
                    dx = from[0] - units[team][index][18] >> 8;
                    dy = from[1] - units[team][index][19] >> 8;
                }

                if (dx * dx + dy * dy < bestDistance) {
                    bestDistance = dx * dx + dy * dy;
                    nearest = units[team][index];
                }
            }
        }
        nearestDistanceSquared = bestDistance;
        return nearest;
    }

    /**
     * Cells are 8 whole units (>> 19), clamped to 12 × 20. The id goes into the own cell and each
     * neighbour its radius (slot 11 × 256) reaches. A radius of 2 units at x 20 stays in column 2;
     * at x 23 it also reaches column 3.
     */
    private static void addToGrid(int[] body, int id) {
        byte entry = (byte) id;
        int maxRow = body[1] + (body[11] << 8) >> 19;
        if (maxRow < 0)
            maxRow = 0;
        if (maxRow > 19)
            maxRow = 19;
        int minRow = body[1] - (body[11] << 8) >> 19;
        if (minRow < 0)
            minRow = 0;
        if (minRow > 19)
            minRow = 19;
        int minColumn = body[0] - (body[11] << 8) >> 19;
        if (minColumn < 0)
            minColumn = 0;
        if (minColumn > 11)
            minColumn = 11;
        int maxColumn = body[0] + (body[11] << 8) >> 19;
        if (maxColumn < 0)
            maxColumn = 0;
        if (maxColumn > 11)
            maxColumn = 11;
        int column = body[0] >> 19;
        if (column < 0)
            column = 0;
        if (column > 11)
            column = 11;
        int row = body[1] >> 19;
        if (row < 0)
            row = 0;
        if (row > 19)
            row = 19;
        // each cell holds a count followed by up to nine entries
        if ((row != maxRow) && (spatialGrid[column][maxRow][0] < 9)) {
            spatialGrid[column][maxRow][spatialGrid[column][maxRow][0]++ + 1] = entry;
        }
        if ((row != minRow) && (spatialGrid[column][minRow][0] < 9)) {
            spatialGrid[column][minRow][spatialGrid[column][minRow][0]++ + 1] = entry;
        }
        if ((column != minColumn) && (spatialGrid[minColumn][row][0] < 9)) {
            spatialGrid[minColumn][row][spatialGrid[minColumn][row][0]++ + 1] = entry;
        }
        if ((column != maxColumn) && (spatialGrid[maxColumn][row][0] < 9)) {
            spatialGrid[maxColumn][row][spatialGrid[maxColumn][row][0]++ + 1] = entry;
        }
        if ((row != maxRow) && (column != minColumn) && (spatialGrid[minColumn][maxRow][0] < 9)) {
            spatialGrid[minColumn][maxRow][spatialGrid[minColumn][maxRow][0]++ + 1] = entry;
        }
        if ((row != minRow) && (column != minColumn) && (spatialGrid[minColumn][minRow][0] < 9)) {
            spatialGrid[minColumn][minRow][spatialGrid[minColumn][minRow][0]++ + 1] = entry;
        }
        if ((row != maxRow) && (column != maxColumn) && (spatialGrid[maxColumn][maxRow][0] < 9)) {
            spatialGrid[maxColumn][maxRow][spatialGrid[maxColumn][maxRow][0]++ + 1] = entry;
        }
        if ((row != minRow) && (column != maxColumn) && (spatialGrid[maxColumn][minRow][0] < 9)) {
            spatialGrid[maxColumn][minRow][spatialGrid[maxColumn][minRow][0]++ + 1] = entry;
        }
        if (spatialGrid[column][row][0] < 9)
            spatialGrid[column][row][spatialGrid[column][row][0]++ + 1] = entry;
    }

/*
 * Simulates two sides of units and a ball on a 96-by-160 pixel field, with positions held as 16.16
 * fixed point in shared static int arrays. The contact grid feeds checkCollisions, which tests
 * pairs through testCollision and pushes overlapping bodies apart with resolveCollision. For
 * placement, copyPose fills teamFormations, computeBounds turns it and the tactic table into per-line
 * ranges, and layoutTargets spreads units over those ranges as targets in slots 18 and 19.
 * updateAi then reads those targets to pick a chaser and forward runners, while applyState moves
 * whole sides into scripted states.
 */
	// contact grid: [row][column][0] holds the count, the following entries the ids
	/**
	 * Per side and per line, whether the current target height falls inside that line's range;
	 * rewritten by each layoutTargets call.
	 */
	private static boolean[][] inRange = {{false, false, false}, {false, false, false}};
	/**
	 * Indexed by formation: [0] the number of lines, then the units in each line (keeper not
	 * counted), the same line sizes MenuSystem's formation rows list.
	 */
	private static int[][] formationGroups = {{3, 4, 4, 2}, {3, 4, 5, 1}, {3, 5, 4, 1}, {3, 3, 4, 3}, {3, 3, 5, 2},
			{3, 4, 3, 3}, {3, 4, 5, 1}, {3, 4, 5, 1}, {3, 4, 4, 2}, {3, 5, 3, 2}};
	private static int[][] rangeStart = {{0, 0, 0}, {0, 0, 0}};
	private static int[][] formationCounts;
	private static int limit = 37;
	private static int step = 15;
	private static Texture2D texture;
	private static PolygonMode polygonMode;
	private static Material material;
	private static int phase = 0;

	/**
	 * Each of the 13 by 21 cells lists contact ids: an id below 30 is a unit with side id & 1 and
	 * index id >> 1, 30 is the ball, and ids whose half is 31 or 32 are extra units.
	 */
	private static void checkCollisions() {
		for(int row = 0; row < 13; ++row) {
			for(int col = 0; col < 21; ++col) {
				// The count is zeroed right after reading, so every pass empties the grid and it
				// must be refilled before the next call.
				byte count = spatialGrid[row][col][0];
				spatialGrid[row][col][0] = 0;
				if(count > 1) {
					// Entries sit at 1..count and each unordered pair is visited once; a count of
					// 3 gives the pairs (1,2), (1,3) and (2,3).
					for(int first = 1; first < count; ++first) {
						for(int second = first + 1; second <= count; ++second) {
							byte idA = spatialGrid[row][col][first];
							byte idB = spatialGrid[row][col][second];
							if(idA < 30 && idB < 30) {
								// two units touching each other
								if(testCollision(units[idA & 1][idA >> 1], units[idB & 1][idB >> 1])) {
									int[] unitA = units[idA & 1][idA >> 1];
									int[] unitB = units[idB & 1][idB >> 1];
									// The 0x2000000 flag is cleared on both units, then set again
									// only when a state-9 unit meets a state-48 one; it is set on
									// the state-48 unit, which reads it.
									unitA[10] &= 0xfdffffff;
									unitB[10] &= 0xfdffffff;
									if(unitA[25] == 9) {
										// The state-9 unit loses 6 from slot 6, floored at 96, so
										// 100 becomes 96 rather than 94.
										unitA[6] -= 6;
										if(unitA[6] < 96) {
											unitA[6] = 96;
										}
										if(unitB[25] == 48) {
											unitB[10] |= 0x2000000;
										}
									} else if(unitB[25] == 9) {
										unitB[6] -= 6;
										if(unitB[6] < 96) {
											unitB[6] = 96;
										}
										if(unitA[25] == 48) {
											unitA[10] |= 0x2000000;
										}
									}
								}
							} else if(idA >> 1 == 31 && idB == 30 || idB >> 1 == 31 && idA == 30
									|| idA >> 1 == 32 && idB == 30 || idB >> 1 == 32 && idA == 30) {
								// ball touching one of the extra units
								int[] unit = null;
								if(idA == 30) {
									// The id decodes as side id & 1 and index (id >> 1) - 31, so
									// 62 and 63 map to index 0 and 64 and 65 to index 1.
									unit = bodyParts[idB & 1][(idB >> 1) - 31];
								} else if(idB == 30) {
									unit = bodyParts[idA & 1][(idA >> 1) - 31];
								}
								if(testCollision(ballState, unit)) {
									unit[10] |= 0x400;
								}
							} else if(idA == 30 || idB == 30) {
								// ball touching a unit
								int[] unit = idA == 30 ? units[idB & 1][idB >> 1] : units[idA & 1][idA >> 1];
								// testCollision runs first and already pushes the two apart, so
								// the overlap is resolved even when none of the inputFlags
								// conditions lets the 0x400 flag be set.
								if(testCollision(ballState, unit) && ((inputFlags & 0x40) != 0 || inputFlags == 4096 && unit[13] == 0
										|| inputFlags == 32768 && unit[25] == 22 || inputFlags == 512 && unit[25] == 18
										|| inputFlags == 67108864 && unit[25] == 68)) {
									unit[10] |= 0x400;
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Distances are taken from 16.16 coordinates shifted down by 8, the same scale as the radii in
	 * slot 11, and the overlap is split according to the anchor bit.
	 */
	private static void resolveCollision(int[] first, int[] second) {
		int dx = first[0] - second[0] >> 8;
		int dy = first[1] - second[1] >> 8;
		int distance = ResourceUtil.isqrt(dx * dx + dy * dy);
		int overlap = first[11] + second[11] - distance;
		int pushFirst;
		int pushSecond;
		// A body with bit 1 set in slot 10 never moves; the other one takes the whole overlap.
		if((first[10] & 1) != 0) {
			pushFirst = 0;
			pushSecond = overlap;
		} else if((second[10] & 1) != 0) {
			pushFirst = overlap;
			pushSecond = 0;
		} else {
			// The halves are truncated, so an overlap of 7 moves each body by 3.
			pushFirst = overlap >> 1;
			pushSecond = overlap >> 1;
		}

		// sinTable holds 256 steps per turn, so adding 64 is a quarter turn and reads the cosine;
		// the atan result is used unmasked and must already lie in 0..255.
		int angle = ResourceUtil.atanLookup(dx, dy);
		second[0] -= sinTable[angle] * pushSecond >> 8;
		second[1] -= sinTable[angle + 64 & 255] * pushSecond >> 8;
		first[0] += sinTable[angle] * pushFirst >> 8;
		first[1] += sinTable[angle + 64 & 255] * pushFirst >> 8;
	}

	/**
	 * Circles overlap when the squared distance is at most the squared sum of the radii, for
	 * example radii 4 and 4 allow a squared distance up to 64; the vertical spans must also touch.
	 */
	private static boolean testCollision(int[] first, int[] second) {
		int distSquared = (first[0] - second[0] >> 8) * (first[0] - second[0] >> 8) + (first[1] - second[1] >> 8) * (first[1] - second[1] >> 8);
		int radius = first[11] + second[11];
		if(distSquared <= radius * radius) {
			int firstBottom = first[2];
			int firstHeight = first[12] << 8;
			int secondBottom = second[2];
			int secondHeight = second[12] << 8;
			// Each span starts at slot 2 and extends by the height in slot 12 shifted left by 8;
			// spans that only share an end point still count as touching.
			if(firstBottom <= secondBottom && firstBottom + firstHeight >= secondBottom || secondBottom <= firstBottom && secondBottom + secondHeight >= firstBottom) {
				resolveCollision(first, second);
				return true;
			}
		}

		return false;
	}

	private static void clearVelocity(int[] unit) {
		unit[3] = 0;
		unit[4] = 0;
		unit[5] = 0;
	}

	/**
	 * Source and target use the same offsets, so start + length must fit inside both arrays.
	 */
	private static void copyRange(int[] source, int[] target, int start, int length) {
		for(int offset = 0; offset < length; ++offset) {
			target[start + offset] = source[start + offset];
		}
	}

	/**
	 * Formation, tactic and setting are always stored, but the counters and unit setup are skipped
	 * while MenuSystem.inMatchMenu is set.
	 */
	private static void initSide(int side, int formation, int tactic, int setting) {
		sideConfig[side][1] = formation;
		sideConfig[side][2] = tactic;
		sideConfig[side][4] = setting;
		sideConfig[side][6] = side;
		if(!MenuSystem.inMatchMenu) {
			sideConfig[side][5] = activeSide;
			sideConfig[side][8] = 0;
			sideConfig[side][3] = 0;
			sideConfig[side][12] = 0;
			sideConfig[side][9] = 0;
			sideConfig[side][13] = 0;
			sideConfig[side][11] = 0;
			sideConfig[side][10] = 0;
			sideConfig[side][14] = 0;
			initPlayer(units[side][0], side, 0);
			units[side][0][13] = 0;
			int unitIndex = 1;
			// formationGroups[formation][0] gives the number of lines and each later entry the
			// units in that line; units are numbered on from 1, so lines of 4, 4 and 2 take
			// indices 1..4, 5..8 and 9..10.
			for(int line = 1; line < formationGroups[sideConfig[side][1]][0] + 1; ++line) {
				for(int slot = 0; slot < formationGroups[sideConfig[side][1]][line]; ++slot) {
					initPlayer(units[side][unitIndex], side, line);
					units[side][unitIndex][13] = unitIndex;
					++unitIndex;
				}
			}
		}
	}

	/**
	 * State 2 and any unlisted state change nothing; the other states hand each unit a target and
	 * a state through setState.
	 */
	private static void applyState(int side, int state) {
		if(state != 2) {
			if(state == 7) {
				int count;
				// Units 1..10 are sent when inputFlags is exactly 1048576, otherwise only units
				// 1..3; units with flag 0x1000000 are always skipped.
				if(inputFlags == 1048576) {
					count = 11;
				} else {
					count = 4;
				}

				for(int index = 1; index < count; ++index) {
					if((units[side][index][10] & 16777216) == 0) {
						setState(units[side][index], side, 0, 0, 79);
					}
				}
			} else if(state == 1) {
				clearVelocity(ballState);
				layoutParts();

				for(int index = 0; index < 11; ++index) {
					if((units[side][index][10] & 16777216) == 0) {
						setState(units[side][index], side, units[side][index][18], units[side][index][19], 4);
					}
				}
			} else if(state == 4) {
				for(int index = 0; index < 11; ++index) {
					if(flipped) {
						// Units line up 4 pixels apart, for example index 2 at 104 when flipped or
						// at -8 otherwise.
						units[side][index][0] = 96 + index * 4 << 16;
					} else {
						units[side][index][0] = -(index * 4) << 16;
					}

					// The sum is taken before the shift, so (160 + 2) << 15 puts y at 81 pixels
					// and (160 - 2) << 15 at 79.
					units[side][index][1] = 160 + (sideConfig[side][6] == 1?1: -1) * 2 << 15;
					setState(units[side][index], side, 3145728, 160 + (sideConfig[side][6] == 1?1: -1) * 3 << 15, 3);
				}
			} else if(state == 6) {
				for(int index = 0; index < 11; ++index) {
					// The target is x = -5 and y = 80 pixels in 16.16.
					setState(units[side][index], side, -327680, 5242880, 78);
				}
			} else if(state == 5) {
				for(int index = 0; index < 11; ++index) {
					int[] unit = units[side][index];
					// Each unit is snapped onto its stored target before its state is reset to 0.
					unit[0] = unit[18];
					unit[1] = unit[19];
					setState(unit, side, 0, 0, 0);
				}
			}
		}
	}

	// Builds the zone rectangles, each side's line ranges from the poses copyPose copied, and the
	// order positionParts lines each side's slots up in.
	private static void placeTeams() {
		initZones();
		computeBounds();
		buildDrawOrder();
	}

	// zone rectangles: left, top, right, bottom
	private static void initZones() {
		// zoneOf returns the first rectangle that matches, so a point on an edge shared by two
		// zones goes to the lower-numbered zone.
		zoneBounds[0][0] = 0;
		zoneBounds[0][1] = 0;
		zoneBounds[0][2] = 11;
		zoneBounds[0][3] = 37;
		zoneBounds[1][0] = 11;
		zoneBounds[1][1] = 0;
		zoneBounds[1][2] = 19;
		zoneBounds[1][3] = 30;
		zoneBounds[2][0] = 19;
		zoneBounds[2][1] = 0;
		zoneBounds[2][2] = 77;
		zoneBounds[2][3] = 22;
		zoneBounds[3][0] = 77;
		zoneBounds[3][1] = 0;
		zoneBounds[3][2] = 85;
		zoneBounds[3][3] = 30;
		zoneBounds[4][0] = 85;
		zoneBounds[4][1] = 0;
		zoneBounds[4][2] = 96;
		zoneBounds[4][3] = 38;
		zoneBounds[5][0] = 19;
		zoneBounds[5][1] = 22;
		zoneBounds[5][2] = 28;
		zoneBounds[5][3] = 30;
		zoneBounds[6][0] = 28;
		zoneBounds[6][1] = 22;
		zoneBounds[6][2] = 69;
		zoneBounds[6][3] = 30;
		zoneBounds[7][0] = 69;
		zoneBounds[7][1] = 22;
		zoneBounds[7][2] = 77;
		zoneBounds[7][3] = 30;
		zoneBounds[8][0] = 11;
		zoneBounds[8][1] = 30;
		zoneBounds[8][2] = 85;
		zoneBounds[8][3] = 46;
	}

	/**
	 * For each side and line, the tactic gives a percentage and an offset; with low 20, high 60,
	 * 50 percent and offset 10 the span is 20, centred at 40, so 30..50, which the offset shifts
	 * to 40..60.
	 */
	private static void computeBounds() {
		for(int side = 0; side < 2; ++side) {
			for(int line = 0; line < 3; ++line) {
				int spanPercent = formationSettings[sideConfig[side][2]][line * 2];
				int offset = formationSettings[sideConfig[side][2]][line * 2 + 1];
				int low = teamFormations[side][line][0];
				int high = teamFormations[side][line][1];
				if(high < low) {
					int swap = low;
					low = high;
					high = swap;
				}

				int range = high - low;
				int half = range / 2;
				int span = range * spanPercent / 100;
				int start = low + half - span / 2;
				if(start < 0) {
					start = 0;
				}

				if(start > 160) {
					start = 160;
				}

				int end = start + span;
				if(end < 0) {
					end = 0;
				}

				if(end > 160) {
					end = 160;
				}

				// The offset is added after the first clamp and clamped again, so a range near 160
				// can shrink or collapse when it is shifted.
				int shiftedStart = start + offset;
				int shiftedEnd = end + offset;
				if(shiftedStart < 0) {
					shiftedStart = 0;
				}

				if(shiftedStart > 160) {
					shiftedStart = 160;
				}

				if(shiftedEnd < 0) {
					shiftedEnd = 0;
				}

				if(shiftedEnd > 160) {
					shiftedEnd = 160;
				}

				targetFormations[side][line][0] = shiftedStart;
				targetFormations[side][line][1] = shiftedEnd;
			}
		}
	}

	private static int zoneOf(int[] unit) {
		int x = unit[0] >> 16;
		int y;
		// This amounts to sideConfig[activeSide][6] == 1; otherwise y is mirrored, so a unit at
		// 150 pixels is tested as 10.
		if(activeSide == 0 && sideConfig[0][6] == 1 || activeSide == 1 && sideConfig[1][6] == 1) {
			y = unit[1] >> 16;
		} else {
			y = 160 - (unit[1] >> 16);
		}

		for(int zone = 0; zone < 9; ++zone) {
			if(x >= zoneBounds[zone][0] && x <= zoneBounds[zone][2] && y >= zoneBounds[zone][1] && y <= zoneBounds[zone][3]) {
				return zone;
			}
		}

		// A point outside all nine rectangles, such as y above 46 after mirroring, falls back to
		// zone 0.
		return 0;
	}

	private static void copyPose(int side, int formation) {
		for(int line = 0; line < 3; ++line) {
			for(int entry = 0; entry < 3; ++entry) {
				teamFormations[side][line][entry] = formations[formation][line][entry];
			}
		}
	}

	/**
	 * Chooses a reference height from inputFlags and the ball, maps it proportionally into each
	 * line's range, then writes every unit's target to slots 18 and 19.
	 */
	private static void layoutTargets() {
		int[][] widths = {{0, 0, 0}, {0, 0, 0}};
		inRange[0][0] = inRange[0][1] = inRange[0][2] = false;
		inRange[1][0] = inRange[1][1] = inRange[1][2] = false;
		int targetY;
		// The constants are pixel heights in 16.16: 5242880 is 80, 1310720 is 20, 9175040 is 140,
		// 2621440 is 40 and 7864320 is 120.
		if((inputFlags & 0xc3000) != 0) {
			int targetX = 0;
			targetY = 5242880;
		} else if((inputFlags & 0xe00) != 0) {
			int targetX = 0;
			if(ballState[1] < 5242880) {
				targetY = 1310720;
			} else {
				targetY = 9175040;
			}
		} else if((inputFlags & 0x38000) != 0) {
			if(sideConfig[activeSide][6] == 0 && ballState[1] < 2621440 || sideConfig[activeSide][6] == 1 && ballState[1] > 7864320) {
				int targetX = 0;
				targetY = 5242880;
			} else {
				int targetX = ballState[0];
				targetY = ballState[1];
			}
		} else {
			int targetX = ballState[0];
			targetY = ballState[1];
		}

		for(int side = 0; side < 2; ++side) {
			if(sideConfig[side][6] == 1) {
				// targetY keeps its value across the side loop, so the mirror is applied to
				// whatever the previous side left in it.
				targetY = 10485760 - targetY;
			}

			for(int line = 0; line < 3; ++line) {
				inRange[side][line] = targetY >> 16 >= targetFormations[side][line][0] && targetY >> 16 <= targetFormations[side][line][1];
				widths[side][line] = targetFormations[side][line][1] - targetFormations[side][line][0];
				if(widths[side][line] < 0) {
					widths[side][line] = -widths[side][line];
				}

				// scale is width * 256 / 160, so the target lands at the same fraction of the
				// range; for bounds 40..60 and a target at 80, scale is 32 and rangeStart becomes
				// 40 + 10 = 50.
				int scale = (widths[side][line] << 8) / 160;
				rangeStart[side][line] = targetFormations[side][line][0] + ((targetY >> 8) * scale >> 16);
			}
		}

		for(int side = 0; side < 2; ++side) {
			int unitIndex = 1;
			int lineCount = formationGroups[sideConfig[side][1]][0];
			for(int line = 1; line < lineCount + 1; ++line) {
				int perLine = formationGroups[sideConfig[side][1]][line];
				int slot = 0;
				while(slot < perLine) {
					int[] unit = units[side][unitIndex];
					unit[43] = line;
					// Slot centres are spread evenly over 96 pixels; 4 per line gives 12, 36, 60
					// and 84.
					int x = slot * (96 / perLine) + 96 / (perLine << 1);
					unit[18] = x << 16;
					if(side != sideConfig[side][5]) {
						// Pulls x a quarter of the way toward 48, so 12 becomes 21 and 84 becomes
						// 75.
						unit[18] = ((x - 48) * 3 >> 2) + 48 << 16;
					}

					if(line == 1 && inRange[side][0] && side != sideConfig[side][5] && widths[side][0] != 0) {
						int fullWidth = 96;
						int ratio = (rangeStart[side][0] << 8) / widths[side][0];
						// ratio is the first line's start over its width in 1/256 units, and it
						// blends the spread width between 30 pixels at ratio 0 and 96 at ratio
						// 256.
						int width = fullWidth * ratio + (256 - ratio) * 30 >> 8;
						// The added (256 - ratio) * 66 << 7 is up to 33 pixels, so at ratio 0 the
						// 30-pixel band runs from 33 to 63 and is centred on 48; the result is
						// then clamped to 0..95 pixels.
						int spreadX = (slot * (width / perLine) + width / (perLine << 1) << 16) + ((256 - ratio) * 66 << 7);
						if(spreadX < 0) {
							spreadX = 0;
						}

						if(spreadX > 6225920) {
							spreadX = 6225920;
						}

						unit[18] = spreadX;
					}

					int y;
					if(line == 4) {
						y = rangeStart[side][2] + 10;
					} else {
						y = rangeStart[side][line - 1];
					}

					if(sideConfig[side][6] == 1) {
						y = 160 - y;
					}

					if(y < 0) {
						y = 0;
					}

					if(y > 159) {
						y = 159;
					}

					unit[19] = y << 16;
					if(gameMode != 2) {
						if(sideConfig[side][6] == 0) {
							// Outside gameMode 2, targets stay at least 3 pixels short of the
							// boundary value kept for the other side, measured from the far end of
							// this side's direction.
							if(unit[19] > 160 - boundary[side ^ 1] - 3 << 16) {
								unit[19] = 160 - boundary[side ^ 1] - 3 << 16;
							}
						} else if(unit[19] < boundary[side ^ 1] + 3 << 16) {
							unit[19] = boundary[side ^ 1] + 3 << 16;
						}
					}

					++slot;
					++unitIndex;
				}
			}
		}

		constrainParts();
	}

	/**
	 * The unit closest to the ball on the inactive side becomes the chaser in state 62, and the
	 * active side can send line-2 and rear units forward in state 74.
	 */
	private static void updateAi() {
		int chaser = -1;
		int bestDistance = 1073741824;
		if(sideConfig[activeSide ^ 1][0] != 1) {
			// pick the unit closest to the ball as the chaser
			for(int index = 1; index < 11; ++index) {
				int[] unit = units[activeSide ^ 1][index];
				int line = unit[43];
				int state = unit[25];
				if(line > 3) {
					line = 3;
				}

				if((state == 76 || state == 0 || state == 62) && unit[43] != 3 && unit[43] != 4 && line != 0 && (line == 1 || line == 2)) {
					int dx = ballState[0] - unit[18] >> 8;
					// Distance is measured from the unit's target in slots 18 and 19 rather than
					// its position, with the ball 10 pixels further down.
					int dy = ballState[1] + 655360 - unit[19] >> 8;
					if(chaser == -1 || dx * dx + dy * dy < bestDistance) {
						bestDistance = dx * dx + dy * dy;
						chaser = index;
					}
				}
			}

			if(chaser != -1) {
				for(int index = 0; index < 11; ++index) {
					int[] unit = units[activeSide ^ 1][index];
					if(index == chaser) {
						if(unit[25] != 62) {
							setState(unit, activeSide ^ 1, 0, 0, 62);
						}
					} else if(unit[25] == 62 && unit[49] > 2) {
						setState(unit, activeSide ^ 1, 0, 0, 0);
					}
				}
			}
		}

		// Indexed by units per line, it lists slots from the centre outward, so 5 units are
		// visited as 2, 1, 3, 0, 4; lines longer than 5 have no row.
		int[][] order = new int[][]{{-1, -1, -1, -1, -1}, {0, -1, -1, -1, -1}, {0, 1, -1, -1, -1}, {1, 0, 2, -1, -1}, {1, 2, 0, 3, -1}, {2, 1, 3, 0, 4}};

		for(int side = 0; side < 2; ++side) {
			int unitIndex = 10;
			if(autoPlay && sideConfig[side][5] == side && activeSide == side) {
				for(int line = formationGroups[sideConfig[side][1]][0] + 1 - 1; line >= 1; --line) {
					int perLine = formationGroups[sideConfig[side][1]][line];
					if(line != 4 && line != 3) {
						if(line == 2) {
							int firstIndex = formationGroups[sideConfig[side][1]][1] + 1;
							int sent = 0;
							// The cap is read by tactic, so sideConfig[side][2] must be 0..4;
							// units already in state 74 or 73 count toward it.
							int[] maxSent = new int[]{3, 0, 5, 2, 2};

							for(int slot = 0; slot < perLine && sent < maxSent[sideConfig[side][2]]; ++slot) {
								int index = firstIndex + order[perLine][slot];
								int[] unit = units[side][index];
								int state = unit[25];
								// Slot 38 appears in both sums; a unit is sent only when its
								// forward sum is at least its back sum.
								int forwardSum = unit[31] + unit[32] + unit[34] + unit[38];
								int backSum = unit[39] + unit[33] + unit[38] + unit[40];
								if(unit[25] != 74 && unit[25] != 73) {
									if((state == 0 || state == 76) && forwardSum >= backSum) {
										int y = 22 - ResourceUtil.nextRandom() % 9 << 16;
										// Targets are 48 pixels minus up to 24 across and 14..22
										// pixels deep, mirrored toward the far end when the ball
										// is past 80 pixels.
										setState(unit, side, 48 - ResourceUtil.nextRandom() % 25 << 16, ballState[1] > 5242880 ? 10485760 - y : y, 74);
										++sent;
									}
								} else {
									++sent;
								}
							}
						}
					} else {
						for(int slot = 0; slot < perLine; ++slot) {
							int[] unit = units[side][unitIndex];
							int state = unit[25];
							if((state == 0 || state == 76) && unit[51] < 2) {
								int x;
								int y;
								if(unit[33] + unit[34] > unit[31] + unit[32]) {
									x = 3145728 - ResourceUtil.nextRandom() % 786432;
									y = 18 - ResourceUtil.nextRandom() % 9 << 16;
								} else {
									x = 3145728 - ResourceUtil.nextRandom() % 1638400;
									y = 27 - ResourceUtil.nextRandom() % 9 << 16;
								}

								setState(unit, side, x, ballState[1] > 5242880 ? 10485760 - y : y, 74);
							}

							--unitIndex;
						}
					}

					--unitIndex;
				}
			}
		}
	}

	/**
	 * Repeats the range arithmetic of computeBounds straight from formations for a given
	 * tactic, with no mirroring, compression or clamping against the other side, and fills
	 * positions from index 1 upward.
	 */
	public static void computeLayout(int tactic, int formation, int[][] positions) {
		int[] widths = new int[]{0, 0, 0};
		int[] starts = new int[]{0, 0, 0};
		int centerX = 3145728;
		int centerY = 5242880;

		for(int line = 0; line < 3; ++line) {
			int spanPercent = formationSettings[tactic][line * 2];
			int offset = formationSettings[tactic][line * 2 + 1];
			int low = formations[formation][line][0];
			int high = formations[formation][line][1];
			if(high < low) {
				int swap = low;
				low = high;
				high = swap;
			}

			int range = high - low;
			int half = range / 2;
			int span = range * spanPercent / 100;
			int start = low + half - span / 2;
			if(start < 0) {
				start = 0;
			}

			if(start > 160) {
				start = 160;
			}

			int end = start + span;
			if(end < 0) {
				end = 0;
			}

			if(end > 160) {
				end = 160;
			}

			int shiftedStart = start + offset;
			int shiftedEnd = end + offset;
			if(shiftedStart < 0) {
				shiftedStart = 0;
			}

			if(shiftedStart > 160) {
				shiftedStart = 160;
			}

			if(shiftedEnd < 0) {
				shiftedEnd = 0;
			}

			if(shiftedEnd > 160) {
				shiftedEnd = 160;
			}

			// formationCounts is shared scratch and is overwritten by every call.
			formationCounts[line][0] = shiftedStart;
			formationCounts[line][1] = shiftedEnd;
		}

		for(int line = 0; line < 3; ++line) {
			widths[line] = formationCounts[line][1] - formationCounts[line][0];
			if(widths[line] < 0) {
				widths[line] = -widths[line];
			}

			int scale = (widths[line] << 8) / 160;
			// With the fixed centre of 80 pixels, each line sits at its start plus half its width,
			// so bounds 40..60 give 50.
			starts[line] = formationCounts[line][0] + ((centerY >> 8) * scale >> 16);
		}

		int unitIndex = 1;
		int lineCount = formationGroups[formation][0];
		for(int line = 1; line < lineCount + 1; ++line) {
			int perLine = formationGroups[formation][line];
			int slot = 0;
			while(slot < perLine) {
				int x = slot * (96 / perLine) + 96 / (perLine << 1);
				// positions[0] is never written; the array needs a row for every unit the
				// formation lists.
				positions[unitIndex][0] = x << 16;
				int y;
				if(line == 4) {
					y = starts[2] + 10;
				} else {
					y = starts[line - 1];
				}

				if(y < 0) {
					y = 0;
				}

				if(y > 159) {
					y = 159;
				}

				positions[unitIndex][1] = y << 16;
				++slot;
				++unitIndex;
			}
		}
	}

/*
 * Steps a ball and positions two sides of eleven units each. All state lives in static arrays in a
 * fixed-point format where 1<<16 is one field unit, and the field spans 0..96 across and 0..160
 * deep. Each unit is an int array holding its position ([0],[1]), velocity ([3],[4]), home spot
 * ([14],[15]), facing and heading ([16],[17]), target ([18],[19]) and state ([25]). Formation
 * methods fill targets or send units to new spots through setState, and steerSprite turns an aim
 * into a velocity. stepPhysics moves the ball, classifies line crossings and reports them through
 * executeCommand and recordPenaltyResult. Angles are 0..255 steps of a full turn, read from sinTable.
 */
    /**
     * Set to 20 in mode 4 when a line is crossed; mode 3 scores only while it is at or below 0.
     */
    private static int cooldown;
    /**
     * With savedVy and savedVz, the last per-step displacement taken while following a path; it is
     * restored as velocity when the path ends.
     */
    private static int savedVx;
    private static int savedVy;
    private static int savedVz;
    /**
     * Per side, the formation slots in the order positionParts fills its line spots.
     */
    private static int[][] drawOrder;
    private static int[] zoneIndex;
    private static boolean autoPlay;
    private static int bufOffset = 0;
    private static Mesh mesh;
    private static Mesh bodyMesh;
    private static CompositingMode blendMode;
    private static CompositingMode compositing;
    private static int[] cache;

    // Lines the other side's units up across the ball, facing the chosen goal.
    private static void positionParts() {
        int otherSide = activeSide ^ 1;
        int side = activeSide;
        int[] lineEnd = new int[13];
        int[] lineStart = new int[13];
        lineStart[0] = ballState[0];
        lineStart[1] = ballState[1];
        // dir is -1 when the ball is left of the midline x=48 (3145728 = 48<<16), so aimX lands on
        // 2654208, the x that stepPhysics treats as the left post; on the right it lands on
        // 3637248.
        int dir = ballState[0] < 3145728 ? -1 : 1;
        int aimX = dir * 491520 + 3145728;
        int aimY;
        // sideConfig[side][6] picks which end line to aim at: y=0 or y=160 (10485760 = 160<<16).
        if (side == 0 && sideConfig[0][6] == 1 || side == 1 && sideConfig[1][6] == 1) {
            aimY = 0;
        } else {
            aimY = 10485760;
        }

        // Differences are shifted down by 8 before angleOf, keeping later squares of them inside
        // int range.
        int angle = ResourceUtil.atanLookup(aimX - ballState[0] >> 8, aimY - ballState[1] >> 8);

        // Steps 15 along the aim direction; the y part reads the cosine of the same angle at +64.
        lineStart[0] += sinTable[angle & 255] * 15;
        lineStart[1] += sinTable[angle + 64 & 255] * 15;
        int startZone = zoneIndex[zoneOf(lineStart)];
        int sideAngle;
        // sideAngle is a quarter turn (64 of 256 steps) off the aim, so the line runs across it;
        // which way depends on the chosen end.
        if (side == 0 && sideConfig[0][6] == 1 || side == 1 && sideConfig[1][6] == 1) {
            sideAngle = angle + 64 & 255;
        } else {
            sideAngle = angle - 64 & 255;
        }

        // lineEnd is probed only to read its zone; count averages the zone values at both ends of
        // the line (the >>1).
        lineEnd[0] = lineStart[0] + dir * (sinTable[sideAngle] * ((startZone - 1) * 3 - 1) >> 1);
        lineEnd[1] = lineStart[1] + dir * (sinTable[sideAngle + 64 & 255] * ((startZone - 1) * 3 - 1) >> 1);
        int count = startZone + zoneIndex[zoneOf(lineEnd)] >> 1;

        // Unit n sits at (3n-2)/2 sine steps along the line, times dir: n=0 gives -1, n=1 gives
        // 0.5, n=2 gives 2, so neighbours are 1.5 steps apart.
        for (int n = 0; n < count; ++n) {
            // In mode 4 the unit is placed at once: position and home are both set, velocity is
            // zeroed and state becomes 21. Otherwise setState gets the spot with state 20.
            if (gameMode == 4) {
                units[otherSide][drawOrder[otherSide][n]][14] = units[otherSide][drawOrder[otherSide][n]][0] = lineStart[0] + dir * (sinTable[sideAngle] * (n * 3 - 2) >> 1);
                units[otherSide][drawOrder[otherSide][n]][15] = units[otherSide][drawOrder[otherSide][n]][1] = lineStart[1] + dir * (sinTable[sideAngle + 64 & 255] * (n * 3 - 2) >> 1);
                units[otherSide][drawOrder[otherSide][n]][3] = 0;
                units[otherSide][drawOrder[otherSide][n]][4] = 0;
                units[otherSide][drawOrder[otherSide][n]][25] = 21;
            } else {
                setState(units[otherSide][drawOrder[otherSide][n]], otherSide, lineStart[0] + dir * (sinTable[sideAngle] * (n * 3 - 2) >> 1), lineStart[1] + dir * (sinTable[sideAngle + 64 & 255] * (n * 3 - 2) >> 1), 20);
            }
        }

    }

    /**
     * Writes the formation slots 1..10 of each side in priority order: the first and last slot of
     * row one (1 and firstRow), then the first and last of row two. The inner slots of row two
     * follow, then the inner slots of row one, then all later rows. Rows of 4 and 4 give
     * 1,4,5,8,6,7,2,3,9,10. Each slot appears once only when both of the first two rows hold at
     * least two units; slot 0 is never listed.
     */
    private static void buildDrawOrder() {
        for (int side = 0; side < 2; ++side) {
            int pos = 0;
            // Row sizes come from formations, whose [0] entry is the row count, as layoutParts
            // reads it.
            int firstRow = formationGroups[sideConfig[side][1]][1];
            int secondRow = formationGroups[sideConfig[side][1]][2];
            int[] order = drawOrder[side];
            order[pos++] = 1;
            order[pos++] = firstRow;
            order[pos++] = firstRow + 1;
            order[pos++] = firstRow + secondRow;

            for (int n = firstRow + 2; n < firstRow + secondRow; ++n) {
                order[pos++] = n;
            }

            for (int n = 2; n < firstRow; ++n) {
                order[pos++] = n;
            }

            for (int n = firstRow + secondRow + 1; n < 11; ++n) {
                order[pos++] = n;
            }
        }

    }

    /**
     * Adjusts formation targets ([18],[19]) according to inputFlags bits. One group keeps targets
     * out of an end band chosen by the ball's half; the other two clear circles around the field
     * centre and around the ball.
     */
    private static void constrainParts() {
        if ((inputFlags & 117440512) != 0) {
            for (int side = 0; side < 2; ++side) {
                for (int n = 0; n < 11; ++n) {
                    int[] unit = units[side][n];
                    // With the ball in the y<80 half, targets are held at y >= 29 (1900544 =
                    // 29<<16); otherwise at y <= 131 (8585216 = 131<<16).
                    if (ballState[1] < 5242880) {
                        if (unit[19] < 1900544) {
                            unit[19] = 1900544;
                        }
                    } else if (unit[19] > 8585216) {
                        unit[19] = 8585216;
                    }
                }
            }
        }

        if ((inputFlags & 27) != 0) {
            // Centre point (48, 80) in field units, radius 16.
            pushAwayFrom(3145728, 5242880, 16);
        }

        if ((inputFlags & 229376) != 0) {
            pushAwayFrom(ballState[0], ballState[1], 15);
        }

    }

    // Moves every unit target lying within radius of (x, y) out onto that radius.
    private static void pushAwayFrom(int x, int y, int radius) {
        for (int side = 0; side < 2; ++side) {
            for (int n = 0; n < 11; ++n) {
                int[] unit = units[side][n];
                // dx and dy carry 8 fractional bits, so their squares carry 16, matching
                // radius*radius<<16. For radius 16, a target exactly 16 units away gives 4096*4096
                // = 16777216, equal to the bound, and is left alone.
                int dx = x - unit[18] >> 8;
                int dy = y - unit[19] >> 8;
                if (dx * dx + dy * dy < radius * radius << 16) {
                    int angle = ResourceUtil.atanLookup(dx, dy);
                    // Adding 128 turns the angle by half of the 256-step circle, so the new target
                    // lies on the unit's own side of the centre.
                    unit[18] = x + sinTable[angle + 128 & 255] * radius;
                    unit[19] = y + sinTable[angle + 128 + 64 & 255] * radius;
                }
            }
        }
    }

    // Picks free random cells of a 7x7 grid for units of both sides and sends them there.
    private static void placeSprites() {
        // rowCounts is indexed by the same sideConfig[side][1] value as formations. Its second
        // column is the base number of units sent, which sideConfig[side][2] lowers (1) or raises
        // (2) by one.
        int[][] rowCounts = new int[][]{{0, 3}, {1, 2}, {2, 3}, {3, 4}, {4, 3}, {5, 4}, {6, 3}, {7, 4}, {8, 2}, {9, 2}};
        int[] counts = new int[]{0, 0};

        for (int side = 0; side < 2; ++side) {
            counts[side] = rowCounts[sideConfig[side][1]][1];
            if (sideConfig[side][2] == 1) {
                --counts[side];
            } else if (sideConfig[side][2] == 2) {
                ++counts[side];
            }
        }

        // 50 cells of a 7-wide grid, -1 meaning free; a claimed cell holds slot<<1|side, the same
        // packing ballState[18] uses.
        byte[] cells = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

        for (int side = 0; side < 2; ++side) {
            int slot = 10;

            for (int placed = 0; placed < counts[side] && slot >= 0; ++placed) {
                int cell;
                // The index is the product of two values in 0..7, so it lies in 0..49; drawing
                // repeats until a free cell comes up.
                while (cells[cell = (ResourceUtil.nextRandom() & 7) * (ResourceUtil.nextRandom() & 7)] != -1) {
                }

                boolean found = false;

                // Walks slots down from 10, skipping units in states 11, 12, 18, 20, 21 or 22. A
                // unit already in state 73 ends the walk without claiming the cell. The walk also
                // stops once slot reaches 0, so slot 0 is never picked.
                while (true) {
                    int state = units[side][slot][25];
                    if (state == 73) {
                        found = true;
                    } else if (state != 12 && state != 11 && state != 18 && state != 22 && state != 73 && state != 21 && state != 20) {
                        found = true;
                        cells[cell] = (byte) (slot << 1 | side);
                    } else {
                        --slot;
                    }

                    if (found || slot <= 0) {
                        break;
                    }
                }

                // Continues below the slot just used, so each pass takes a new unit.
                --slot;
            }
        }

        for (int cell = 0; cell <= 49; ++cell) {
            if (cells[cell] != -1) {
                int[] unit = units[cells[cell] & 1][cells[cell] >> 1];
                // Column cell%7 and row cell/7 give x = 28 plus about 5.7 per column and y = 4
                // plus about 2.57 per row. Cell 17 (column 3, row 2) gives x = 1835008 + 1120512 =
                // 2955520 and y = 262144 + 336896 = 599040.
                int x = 1835008 + (cell % 7 * 1459 << 8);
                int y = 262144 + (cell / 7 * 658 << 8);
                // When the ball is past the y=80 midline, the grid is mirrored to the far end.
                if (ballState[1] > 5242880) {
                    y = 10485760 - y;
                }

                setState(unit, cells[cell] & 1, x, y, 73);
            }
        }

    }

    /**
     * Returns slots 1..10 of both sides to their home spots and sets unit[27] to (4 - unit[43]) *
     * 8, so 1 gives 24 and 4 gives 0. Slot 0 is left where it is.
     */
    private static void restorePositions() {
        for (int side = 0; side < 2; ++side) {
            for (int n = 1; n < 11; ++n) {
                int[] unit = units[side][n];
                unit[0] = unit[14];
                unit[1] = unit[15];
                unit[27] = (4 - unit[43]) * 8;
            }
        }

    }

    /**
     * Computes formation targets in whole field units and stores them shifted left by 16 into
     * [18],[19]. Slots are filled row by row from 1, so the row sizes in formations must add up to
     * at most 10.
     */
    private static void layoutParts() {
        int[] rowDepths = new int[]{40, 60, 70};

        for (int side = 0; side < 2; ++side) {
            int slot = 1;
            int rows = formationGroups[sideConfig[side][1]][0];

            for (int row = 1; row < rows + 1; ++row) {
                int perRow = formationGroups[sideConfig[side][1]][row];

                for (int n = 0; n < perRow; ++n) {
                    int[] unit = units[side][slot];
                    // Spreads perRow units evenly over the 96-wide field at cell centres: with 4
                    // per row, 24n+12 gives 12, 36, 60, 84.
                    int across = n * (96 / perRow) + 96 / (perRow << 1);
                    // For a side whose index differs from sideConfig[side][5], positions are
                    // pulled to three quarters of their distance from x=48, so 12 becomes 21 and
                    // 84 becomes 75.
                    if (side != sideConfig[side][5]) {
                        across = ((across - 48) * 3 >> 2) + 48;
                    }

                    int depth;
                    // Rows 1..3 use depths 40, 60 and 70, and row 4 reuses 70; a formation with
                    // more than four rows would read past rowDepths.
                    if (row == 4) {
                        depth = rowDepths[2];
                    } else {
                        depth = rowDepths[row - 1];
                    }

                    // Mirrors the depth when sideConfig[side][6] is 1; the clamps keep the result
                    // within 0..159.
                    if (sideConfig[side][6] == 1) {
                        depth = 160 - depth;
                    }

                    if (depth < 0) {
                        depth = 0;
                    }

                    if (depth > 159) {
                        depth = 159;
                    }

                    unit[18] = across << 16;
                    unit[19] = depth << 16;
                    ++slot;
                }
            }

            // Slot 0 stands alone on x=48, two units in from its end line (131072 = 2<<16,
            // mirrored to 158<<16).
            units[side][0][18] = 3145728;
            if (gameMode != 3) {
                units[side][0][19] = 131072;
                if (sideConfig[side][6] == 1) {
                    units[side][0][19] = 10485760 - units[side][0][19];
                }
            } else {
                // In mode 3 the active side's slot 0 stands at the centre y=80, and the other
                // side's at y=158 regardless of sideConfig[side][6].
                units[side][0][19] = 5242880;
                if (side == (activeSide ^ 1)) {
                    units[side][0][19] = 10354688;
                }
            }
        }

        // Runs after all targets are written so its clamps apply to them.
        constrainParts();
    }

    /**
     * Snaps positions without movement, after first setting stateTimer to 2. Units in state 0, 76
     * or 26 jump to their targets. State 86 is put outside the 0..96 width on its own side of the
     * midline (-4 or 100 field units). All others return home.
     */
    private static void resetTargets() {
        stateTimer = 2;

        for (int side = 0; side < 2; ++side) {
            for (int n = 0; n < 11; ++n) {
                int[] unit = units[side][n];
                int state = unit[25];
                if (state != 0 && state != 76 && state != 26) {
                    if (state == 86) {
                        if (unit[0] < 3145728) {
                            unit[0] = -262144;
                        } else {
                            unit[0] = 6553600;
                        }
                    } else {
                        unit[0] = unit[14];
                        unit[1] = unit[15];
                    }
                } else {
                    unit[0] = unit[18];
                    unit[1] = unit[19];
                }
            }
        }

    }

    /**
     * Advances the ball one step, then classifies any line crossing into hitSide. Sidelines x=0
     * and x=96 give 1 and 2; entering the mouth at y=0 and y=160 gives 32 and 16; missing it at
     * those ends gives 8 and 4, and in mode 3 a post strip also gives 4. Later checks overwrite
     * earlier ones, so the last line tested wins. Entering the mouth sets ballState[10] bit 256,
     * and from then on the ball only bounces inside the net box until that bit is cleared.
     */
    private static void stepPhysics() {
        boolean checkPosts = false;
        boolean inGoal = false;
        int rawX;
        int x = rawX = ballState[0];
        int rawY;
        int y = rawY = ballState[1];
        int rawZ;
        int z = rawZ = ballState[2];
        // The old position is clamped into the field for the crossing tests, while the raw x and z
        // go to bounceOffEdges and the raw position to the path's saved displacement.
        if (x < 0) {
            x = 0;
        }

        if (y < 0) {
            y = 0;
        }

        if (z < 0) {
            z = 0;
        }

        if (x > 6291455) {
            x = 6291455;
        }

        if (y > 10485759) {
            y = 10485759;
        }

        // Either follow the scripted path or fly freely under gravity
        if ((ballState[10] & 32) != 0 && (ballState[10] & 1024) == 0 || (ballState[10] & 64) != 0) {
            // On reaching 256 the path is finished at its end and the saved displacement becomes
            // the velocity again. Bits 32 and 64 are cleared (-97 is ~96), and a landing below
            // ground is bounced.
            if (ballState[3] + ballState[4] >= 256) {
                ballState[3] = 256;
                evalCurve(ballState, curveX, curveY, curveZ);
                ballState[3] = savedVx;
                ballState[4] = savedVy;
                ballState[5] = savedVz;
                ballState[10] &= -97;
                if (ballState[2] < 0) {
                    ballState[2] = 0;
                    ballState[5] = -ballState[5];
                    // Each bounce keeps 180/256 of every velocity component, about 70%.
                    ballState[3] = ballState[3] * 180 >> 8;
                    ballState[4] = ballState[4] * 180 >> 8;
                    ballState[5] = ballState[5] * 180 >> 8;
                }
            } else {
                ballState[3] += ballState[4];
                evalCurve(ballState, curveX, curveY, curveZ);
                // Records this step's displacement so free flight can continue from it when the
                // path ends. It is taken from the raw old position: a throw from beyond the touch
                // line must not go on outward.
                savedVx = ballState[0] - rawX;
                savedVy = ballState[1] - rawY;
                savedVz = ballState[2] - rawZ;
            }
        } else {
            int vx = ballState[3];
            int vy = ballState[4];
            if (ballState[2] > 0) {
                // Gravity acts only while the ball is airborne.
                ballState[5] -= 30536;
            }

            int vz = ballState[5];
            ballState[0] += vx;
            ballState[1] += vy;
            ballState[2] += vz;
            if (ballState[2] < 0) {
                ballState[2] = 0;
                // A downward speed under 91608 stops the bounce; faster landings are reflected and
                // damped.
                if (vz > -91608 && vz < 91608) {
                    ballState[5] = 0;
                } else {
                    ballState[5] = -ballState[5];
                    ballState[3] = ballState[3] * 180 >> 8;
                    ballState[4] = ballState[4] * 180 >> 8;
                    ballState[5] = ballState[5] * 180 >> 8;
                }
            }

            // Ground friction keeps 57/64 per step, so vx 65536 becomes 58368.
            if (ballState[2] == 0) {
                ballState[3] = ballState[3] * 57 >> 6;
                ballState[4] = ballState[4] * 57 >> 6;
            }
        }

        int newX = ballState[0];
        int newY = ballState[1];
        int newZ = ballState[2];
        aimAssist = isInZone();
        autoPlay = isInBottomBand();
        int hitSide = 0;
        // Crossing tests are skipped once bit 256 marks the ball as inside a net.
        if ((ballState[10] & 256) == 0) {
            checkPosts = true;
            // Crossings are reported only when inputFlags is exactly 64; otherwise the posts are
            // checked only while the ball is within a net box.
            if (inputFlags == 64) {
                if (x >= 0 && newX < 0) {
                    hitSide = 1;
                }

                if (y >= 0 && newY < 0) {
                    // crossX adds to the old x the slope times the y distance to the line. The
                    // slope is used only when the y step, shifted down by 8, is not zero, which
                    // keeps the divisor from zero.
                    int crossX = (0 - y >> 8) * (newY - y >> 8 != 0 ? (newX - x) / (newY - y >> 8) : 0) + x;
                    // Narrow strips at each edge of the mouth (2654208..2670848 and
                    // 3620608..3637248) under height 716800 reflect vy as a post hit. Between them
                    // and under that height the ball enters the mouth; anything else is a miss.
                    if ((crossX > 2654208 && crossX < 2670848 || crossX > 3620608 && crossX < 3637248) && ballState[2] < 716800) {
                        ballState[1] = 0;
                        ballState[0] = crossX;
                        ballState[4] = -ballState[4];
                        if (gameMode == 3) {
                            hitSide = 4;
                        }
                    } else if (crossX > 2654208 && crossX < 3637248 && ballState[2] < 716800) {
                        // Clamps x into the mouth so the net walls below start from inside it.
                        if (ballState[0] > 3637248) {
                            ballState[0] = 3637248;
                        }

                        if (ballState[0] < 2654208) {
                            ballState[0] = 2654208;
                        }

                        newX = ballState[0];
                        hitSide = 32;
                        inGoal = true;
                        checkPosts = false;
                        ballState[10] |= 256;
                    } else {
                        hitSide = 8;
                        checkPosts = true;
                    }
                }

                if (x < 6291456 && newX >= 6291456) {
                    hitSide = 2;
                }

                if (y < 10485760 && newY >= 10485760) {
                    int crossX = (10485760 - y >> 8) * (newY - y >> 8 > 0 ? (newX - x) / (newY - y >> 8) : 0) + x;
                    if ((crossX > 2654208 && crossX < 2670848 || crossX > 3620608 && crossX < 3637248) && ballState[2] < 716800) {
                        ballState[1] = 10485759;
                        ballState[0] = crossX;
                        ballState[4] = -ballState[4];
                        if (gameMode == 3) {
                            hitSide = 4;
                        }
                    } else if (crossX > 2654208 && crossX < 3637248 && ballState[2] < 716800) {
                        if (ballState[0] > 3637248) {
                            ballState[0] = 3637248;
                        }

                        if (ballState[0] < 2654208) {
                            ballState[0] = 2654208;
                        }

                        newX = ballState[0];
                        ballState[10] |= 256;
                        inGoal = true;
                        checkPosts = false;
                        hitSide = 16;
                        if (gameMode == 4) {
                            cooldown = 20;
                        }
                    } else {
                        hitSide = 4;
                        checkPosts = true;
                    }
                }
            } else if (newY <= 0 && newY > -358400 || newY > 10485760 && newY <= 10844160 && ballState[2] <= 716800) {
                checkPosts = true;
            }
        } else {
            inGoal = true;
        }

        if (inGoal) {
            // Inside the net every component keeps 200/256 per step.
            ballState[3] = ballState[3] * 200 >> 8;
            ballState[4] = ballState[4] * 200 >> 8;
            ballState[5] = ballState[5] * 200 >> 8;
            // The net box has its back at 358400 beyond each end line, its sides at x=48±7.5
            // (491520 = 7.5<<16) and its top at 716800. Crossing a back or side wall puts the ball
            // on it, reverses that component and halves the other ground component.
            if (newY <= 0 || newY >= 10485760) {
                if (y <= 10844160 && newY > 10844160) {
                    ballState[1] = 10844160;
                    ballState[3] = ballState[3] >> 1;
                    ballState[4] = -ballState[4] >> 1;
                }

                if (y >= -358400 && newY < -358400) {
                    ballState[1] = -358400;
                    ballState[3] = ballState[3] >> 1;
                    ballState[4] = -ballState[4] >> 1;
                }

                int fromCenter = x - 3145728;
                int toCenter = newX - 3145728;
                if (fromCenter >= -491520 && toCenter < -491520) {
                    ballState[0] = 2654208;
                    ballState[3] = -ballState[3] >> 1;
                    ballState[4] = ballState[4] >> 1;
                }

                if (fromCenter <= 491520 && toCenter > 491520) {
                    ballState[0] = 3637248;
                    ballState[3] = -ballState[3] >> 1;
                    ballState[4] = ballState[4] >> 1;
                }

                if (z <= 716800 && newZ > 716800) {
                    ballState[2] = 716800;
                }
            }
        }

        if (checkPosts) {
            // Gets the unclamped old x and z, so crossings that start outside the field are still
            // caught.
            bounceOffEdges(rawX, newX, newY, newZ, hitSide, rawZ);
        }

        if (inputFlags == 64 && hitSide != 0) {
            // Mode 4 only restarts the cooldown; mode 3 scores once cooldown has run out, passing
            // whether the y=160 end (16) was entered.
            if (gameMode == 4) {
                cooldown = 20;
            } else if (gameMode == 3 && cooldown <= 0) {
                recordPenaltyResult(hitSide == 16);
            }

            // A thrower still in state 9 is reset to state 0.
            int thrower = ballState[18];
            if (units[thrower & 1][thrower >> 1][25] == 9) {
                setState(units[thrower & 1][thrower >> 1], thrower & 1, 0, 0, 0);
            }

            // A crossing ends path mode, turning the last step's displacement into a velocity.
            if ((ballState[10] & 96) != 0) {
                ballState[10] &= -97;
                ballState[3] = ballState[0] - x;
                ballState[4] = ballState[1] - y;
                ballState[5] = ballState[2] - z;
            }

            // Sideline exits (1 or 2) release activePlayer to state 1 at its target and always
            // raise event 256.
            if ((hitSide & 3) != 0) {
                if (activePlayer != null) {
                    setState(activePlayer, -1, activePlayer[18], activePlayer[19], 1);
                    activePlayer = null;
                }

                executeCommand(16384, 256);
            }

            // End-line misses (4 or 8) also release activePlayer. In mode 2, 8 raises 8192 and 4
            // raises 1024. In modes 1 and 4, sideConfig[activeSide][6] of 0 with 8, or 1 with 4,
            // raises 1024, and anything else 8192. Other modes raise nothing.
            if ((hitSide & 12) != 0) {
                if (activePlayer != null) {
                    setState(activePlayer, -1, activePlayer[18], activePlayer[19], 1);
                    activePlayer = null;
                }

                if (gameMode != 1 && gameMode != 4) {
                    if (gameMode == 2) {
                        if (hitSide == 8) {
                            executeCommand(16384, 8192);
                        } else {
                            executeCommand(16384, 1024);
                        }
                    }
                } else if (sideConfig[activeSide][6] == 0 && hitSide == 8 || sideConfig[activeSide][6] == 1 && hitSide == 4) {
                    executeCommand(16384, 1024);
                } else {
                    executeCommand(16384, 8192);
                }
            }
        }

        // The effect fires whenever bit 512 is clear and inputFlags has any bit of 0x400b640.
        if ((ballState[10] & 512) == 0 && (inputFlags & 0x400b640) != 0) {
            addToGrid(ballState, 30);
        }

    }

    // Bounces the ball off the two goal posts and the crossbar.
    private static void bounceOffEdges(int oldX, int newX, int newY, int newZ, int hitSide, int oldZ) {
        // Left post: x rises through 2654208 while the ball is low enough and y is in the near band
        // (-358400..16384) or the far band (10469376..10844160).
        int limit = 2654208;
        if (oldX <= limit && newX > limit && ((newY <= 16384 && newY > -358400 || newY >= 10469376 && newY <= 10844160) && ballState[2] <= 716800)) {
            // A post hit during path mode without bit 1024 drops back to the saved per-step
            // velocity and clears every ballState[10] flag.
            if ((ballState[10] & 96) != 0 && (ballState[10] & 1024) == 0) {
                ballState[3] = savedVx;
                ballState[4] = savedVy;
                ballState[5] = savedVz;
                ballState[10] = 0;
            }

            int cleared = 0;
            // Clearing bit 256 takes the ball out of net mode; x velocity is reversed and halved,
            // and y velocity halved.
            ballState[10] &= -257;
            ballState[0] = limit;
            ballState[3] = -ballState[3] >> 1;
            ballState[4] = ballState[4] >> 1;
        }

        limit = 3637248;
        // The right post mirrors the left, with x falling through 3637248.
        if (oldX >= limit && newX < limit && ((newY <= 16384 && newY > -358400 || newY >= 10469376 && newY <= 10844160) && ballState[2] <= 716800)) {
            if ((ballState[10] & 96) != 0 && (ballState[10] & 1024) == 0) {
                ballState[3] = savedVx;
                ballState[4] = savedVy;
                ballState[5] = savedVz;
                ballState[10] = 0;
            }

            int cleared = 0;
            ballState[10] &= -257;
            ballState[0] = limit;
            ballState[3] = -ballState[3] >> 1;
            ballState[4] = ballState[4] >> 1;
        }

        limit = 716800;
        // Crossbar: z falls through 716800 between the posts while y is within either band.
        if (oldZ >= limit && newZ < limit && newX > 2654208 && newX < 3637248 && (newY <= 16384 && newY >= -358400 || newY >= 10469376 && newY <= 10844160)) {
            if ((ballState[10] & 96) != 0 && (ballState[10] & 1024) == 0) {
                ballState[3] = savedVx;
                ballState[4] = savedVy;
                ballState[5] = savedVz;
                ballState[10] = 0;
            }

            int cleared = 0;
            ballState[10] &= -257;
            ballState[2] = limit;
            if (ballState[5] < 0) {
                // Only a downward vz is reflected, keeping 200/256, so -25600 becomes 20000.
                ballState[5] = -(ballState[5] * 200) >> 8;
            }
        }

    }

    /**
     * Stores path, param and mode in the shared fallbackPath, fallbackParam and hitMode fields,
     * overwriting any earlier call's values. Param bits 2 or 4 choose unit state 27, otherwise 26,
     * before setState is called with side -1, coordinates 0, 0 and state 37.
     */
    public static void initSprite(int[] unit, int[] path, int param, int mode) {
        fallbackPath = path;
        fallbackParam = param;
        hitMode = mode;
        if ((param & 6) != 0) {
            setPlayerAction(unit, 27);
        } else {
            setPlayerAction(unit, 26);
        }

        setState(unit, -1, 0, 0, 37);
    }

    /**
     * Sets the unit to state 30, then to state 38 through setState with side -1; when
     * sideConfig[activeSide][0] is 1 the shared firstPoint is also cleared.
     */
    public static void resetSprite(int[] unit) {
        setPlayerAction(unit, 30);
        setState(unit, -1, 0, 0, 38);
        if (sideConfig[activeSide][0] == 1) {
            firstPoint = null;
        }
    }

    // Returns true once the unit is close to its aim point; otherwise sets its velocity toward it.
    public static boolean steerSprite(int flags, int[] unit) {
        int dx = 0;
        int dy = 0;
        int speed = 255;
        if (gameMode == 5) {
            speed = unit[42];
        }

        // Flags pick the aim: 1 the target, 2 the home spot, 4 the ball. With none set, dx and dy
        // stay 0 and the call reports arrival unless flag 64 is set.
        if ((flags & 1) != 0) {
            dx = unit[18] - unit[0] >> 8;
            dy = unit[19] - unit[1] >> 8;
        } else if ((flags & 2) != 0) {
            dx = unit[14] - unit[0] >> 8;
            dy = unit[15] - unit[1] >> 8;
        } else if ((flags & 4) != 0) {
            dx = ballState[0] - unit[0] >> 8;
            dy = ballState[1] - unit[1] >> 8;
        }

        if ((flags & 32) != 0) {
            // Flag 32 scales speed by unit[30]: 35 gives 256 + 265 = 521.
            speed = (unit[30] << 8) / 35 + 265;
        }

        // The arrival radius is sqrt(131072), about 362 in >>8 units or 1.41 field units. Flag 128
        // tightens it to about 0.71, and flag 64 never reports arrival.
        if (dx * dx + dy * dy <= 131072 && (flags & 64) == 0 && ((flags & 128) == 0 || dx * dx + dy * dy <= 32768)) {
            return true;
        }

        int angle = ResourceUtil.atanLookup(dx, dy);
        // Flags 8 and 16 turn both the facing [16] and the heading [17] to the aim, and flag 256
        // moves along the stored facing. By default only the facing turns, and movement follows
        // [17].
        if ((flags & 8) != 0) {
            unit[17] = angle;
            unit[16] = angle;
        } else if ((flags & 256) != 0) {
            angle = unit[16] & 255;
        } else if ((flags & 16) != 0) {
            unit[17] = angle;
            unit[16] = angle & 255;
        } else {
            unit[16] = angle & 255;
            angle = unit[17] & 255;
        }

        // Headings in 80..111 or 208..239 move at 320/256 speed (255 becomes 318); those in 16..47
        // or 144..175 move at 190/256 (255 becomes 189).
        if (angle >= 80 && angle < 112 || angle >= 208 && angle < 240) {
            speed = speed * 320 >> 8;
        } else if (angle >= 16 && angle < 48 || angle >= 144 && angle < 176) {
            speed = speed * 190 >> 8;
        }

        unit[3] = sinTable[angle] * speed >> 8;
        unit[4] = sinTable[angle + 64 & 255] * speed >> 8;
        return false;
    }

/*
 * Runs one tick of a football match simulation kept entirely in static fields, and plans the
 * ball's flight for shots and passes. updateGame is called once per tick and switches on the
 * single-bit value in state. It reads keys, advances timers, moves from one state to the next
 * through executeCommand, and then always updates the ball, teams, camera and effects unless an early
 * return skips them. Shots and passes store four control points in curveX, curveY and curveZ.
 * While the ball follows that curve, evalCurve turns a parameter from 0 to 256 into a position in
 * aimPoint, and the camera tracks that point.
 */
	private static int pauseCount;
	private static boolean endAllowed = true;
	private static int targetX;
	private static int targetY;
	private static int targetZ;
	private static int curveHeight1;
	private static int curveHeight2;
	private static int shotPower;
	private static int[] replayTarget;
	/**
	 * Bezier control points at coordinates shifted right by 10. passBall and updateState write
	 * them, and evalCurve scales them back up.
	 */
	private static int[] curveX;
	private static int[] cameraTarget;
	private static int passCounter;
	private static int shotCounter;
	/**
	 * Packs a player as index << 1 | team, so 7 means team 1, player 3; state 2 also uses it as a
	 * plain index from 0 to 10, or -1 when idle.
	 */
	private static int shooterIndex = 0;
	private static int[] focusPlayer;
	private static int[] firstChaser;
	private static int[] secondChaser;
	/**
	 * Slot 3 holds the curve parameter, slot 4 the step and slot 6 a tick count capped at 10;
	 * evalCurve writes the position into slots 0 to 2.
	 */
	private static int[] aimPoint;
	private static int inputDelay;
	private static int pendingEvent;
	private static boolean shotTaken;
	private static boolean ballKicked;
	private static boolean passIntercepted;
	private static boolean passDeflected;
	private static boolean passCompleted;
	private static boolean shotBlocked;
	private static boolean shotSaved;
	private static boolean kickoffReady;
	private static boolean keyUp;
	private static boolean keyDown;
	private static boolean keyLeft;
	private static boolean keyRight;
	private static boolean cursorOnGround;
	private static boolean hudDirty;
	public static int bannerId = -1;
	private static int[] effectTimers = new int[1];
	private static boolean focusChanged;
	private static boolean loaded = false;
	private static CompositingMode compositingMode;
	private static Transform transform;
	private static Camera camera;
	private static Image2D image2D;
	private static Mesh backgroundMesh;
	private static byte restartType;
	private static byte[] data;
	private static boolean showBanner = false;
	private static byte penaltyRounds;

	private static void updateState(int[] player, int argc) {
		int stretch = 0;
		shotTaken = true;
		// Records the shooter in the packed form that states 32 and 8388608 read back when
		// ball[18] has index 0.
		shooterIndex = player[13] << 1 | activeSide;
		sideConfig[activeSide][10]++;
		// Set to -1 when the target lies at larger x than the ball; it flips the sideways bend for
		// flags 1 and 2.
		int patchSize = ballState[0] - targetX < 0 ? -1 : 1;
		int deltaX = targetX - ballState[0] >> 8;
		int deltaY = targetY - ballState[1] >> 8;
		// Each delta is divided by 256 before squaring, and the sum by 65536, so distance is in
		// units of 65536. For example, a gap of 655360 gives deltaX 2560, a squared sum of
		// 6553600, then 100 after the shift, so the distance is 10.
		int distance = ResourceUtil.isqrt(deltaX * deltaX + deltaY * deltaY >> 16);
		int angle = ResourceUtil.atanLookup(deltaX, deltaY);
		int sin_delta_y = sinTable[angle];
		int cos_delta_x = sinTable[angle + 64 & 0xFF];
		// Bit 1 bends by distance/16 * 64 and bit 2 by distance/8 * 64; with distance 32 that
		// gives 128 or 256 in curve units. When bit 8 is also set, its aim-based value replaces
		// either one.
		if ((argc & 1) != 0) {
			stretch = (distance >> 4 << 6) * patchSize;
		} else if ((argc & 2) != 0) {
			stretch = (distance >> 3 << 6) * patchSize;
		}
		if ((argc & 8) != 0) {
			// lifeA runs from 0 to 100, and 50 means no bend; with lifeA 70 the stretch is 80. The
			// same offset, scaled by shotPower, also moves the target sideways and changes its
			// height.
			stretch = (lifeA - 50 << 2);
			targetX -= ((lifeA - 50 << 8) * shotPower >> 2);
			targetZ += ((lifeB - 50) * shotPower >> 2);
		}
		// Bit 64 of ball[10] blocks the match from ending while it is set, because endAllowed
		// tests it.
		ballState[10] = 64;
		ballState[3] = 0;
		ballState[4] = 12;
		// Keeps the shortest shot at 4, so segments below is always at least 1.
		if (distance < 4) {
			distance = 4;
		}
		// control points of the shot curve
		curveX[0] = ballState[0] >> 10;
		curveY[0] = ballState[1] >> 10;
		curveZ[0] = ballState[2] >> 10;
		curveX[1] = (ballState[0] + sin_delta_y * (distance / 4) >> 10) + stretch;
		curveY[1] = (ballState[1] + cos_delta_x * (distance / 4) >> 10);
		curveZ[1] = curveHeight1;
		curveX[2] = (ballState[0] + sin_delta_y * (distance * 3 / 4) >> 10) + stretch;
		curveY[2] = (ballState[1] + cos_delta_x * (distance * 3 / 4) >> 10);
		curveZ[2] = curveHeight2;
		curveX[3] = targetX >> 10;
		curveY[3] = targetY >> 10;
		curveZ[3] = targetZ >> 2;
		// Weaker shots get more segments and so a smaller step per tick. For example, distance 30
		// at power 60 gives 7 segments and a step of 256/7 = 36.
		int segments = distance / (shotPower < 50 ? 3 : 4);
		int i;
		if (segments != 0) {
			i = 256 / segments;
		} else {
			i = 4;
		}
		ballState[4] = i;
		// Only an exact argc of 4 clears bit 64 again, so that kind of shot does not hold off the
		// end of the match.
		if (argc == 4) {
			ballState[10] = 0;
		}
		shotBlocked = false;
		shotSaved = false;
		shotCounter = 0;
	}

	private static void fire(int[] player, int argc) {
		int curve = 0;
		ballState[10] = 0;
		ballKicked = true;
		int power = 100;
		// The first lookup is not masked, so player[17] must already lie between 0 and 255; the
		// second lookup wraps with & 0xFF.
		ballState[3] = sinTable[player[17]] * 2;
		ballState[4] = sinTable[player[17] + 64 & 0xFF] * 2;
		ballState[5] = 131072;
		shotBlocked = false;
		shotSaved = false;
		shotCounter = 0;
	}

	private static void passBall(int[] from, int[] to, int argc) {
		int baseHeight = 0;
		int heightPerUnit = 0;
		ballKicked = true;
		// Resets the tick count that updateGame uses to move along the new curve.
		aimPoint[6] = 0;
		// Bit 2 and bit 4 give a raised flight and set its height per unit of distance. With
		// neither bit the curve stays at height 0 from start to end.
		if ((argc & 2) != 0) {
			baseHeight = 313344;
			heightPerUnit = 18092;
		} else if ((argc & 4) != 0) {
			baseHeight = 384000;
			heightPerUnit = 18092;
		}
		ballState[3] = 0;
		ballState[4] = 12;
		// Clears bit 128 and sets bit 32. Bit 32 with bit 1024 clear is what makes updateGame
		// drive the ball along the curve.
		ballState[10] &= -129;
		ballState[10] |= 32;
		int deltaX = to[0] - from[0] >> 8;
		int deltaY = to[1] - from[1] >> 8;
		int distance = ResourceUtil.isqrt(deltaX * deltaX + deltaY * deltaY >> 16);
		int angle = ResourceUtil.atanLookup(deltaX, deltaY);
		int sin_delta_y = sinTable[angle];
		int cos_delta_x = sinTable[angle + 64 & 0xFF];
		// With bit 1 set, bit 1024 turns the curve following off and the ball moves on the
		// velocities set here. speedScale is the divisor, so this branch needs a nonzero distance.
		if ((argc & 1) != 0) {
			// lofted pass: direct velocity instead of a curve
			ballState[10] |= 1024;
			int speedScale = distance * 24576;
			int flightTime = ((distance << 16) + (((speedScale >> 8) * (speedScale >> 8) >> 8) * 232 >> 1)) / speedScale;
			int spanX = to[0] - from[0];
			int spanY = to[1] - from[1];
			// Passes shorter than 8 units have their span doubled, so short lofted passes start at
			// about twice the speed.
			if (distance < 8) {
				spanX <<= 1;
				spanY <<= 1;
			}
			int stepX = spanX / (flightTime + 5);
			int stepY = spanY / (flightTime + 5);
			// The boost shrinks as distance grows: distance 10 gives 290, which is about 1.13
			// times the step.
			int boost = 260 + (40 - distance);
			ballState[3] = stepX * boost >> 8;
			ballState[4] = stepY * boost >> 8;
			ballState[5] = distance * 503807 >> 7;
		} else {
			ballState[10] &= -1025;
			curveX[0] = from[0] >> 10;
			curveY[0] = from[1] >> 10;
			curveZ[0] = from[2] >> 10;
			// For passes of 10 units or less, both middle control points share the halfway point.
			if (distance > 10) {
				curveX[1] = (from[0] + sin_delta_y * (distance / 4) >> 10);
				curveY[1] = (from[1] + cos_delta_x * (distance / 4) >> 10);
				curveX[2] = (from[0] + sin_delta_y * (distance * 3 / 4) >> 10);
				curveY[2] = (from[1] + cos_delta_x * (distance * 3 / 4) >> 10);
			} else {
				curveX[1] = (from[0] + sin_delta_y * (distance / 2) >> 10);
				curveY[1] = (from[1] + cos_delta_x * (distance / 2) >> 10);
				curveX[2] = curveX[1];
				curveY[2] = curveY[1];
			}
			// For example, with bit 2 and distance 20: (313344 + 361840) >> 10 = 659.
			curveZ[1] = (baseHeight + distance * heightPerUnit) >> 10;
			curveZ[2] = (baseHeight + distance * heightPerUnit) >> 10;
			curveX[3] = to[0] >> 10;
			curveY[3] = to[1] >> 10;
			curveZ[3] = (baseHeight + 0) >> 10;
			// One segment per 2 units of distance: distance 20 gives 10 segments and a step of 25.
			int segments = distance / 2;
			int i;
			if (segments != 0) {
				i = 256 / segments;
			} else {
				i = 4;
			}
			ballState[4] = i;
		}
		passCounter = 0;
		passIntercepted = false;
		passDeflected = false;
		// Clearing the chasers lets state 256 skip them until something assigns new ones.
		firstChaser = null;
		secondChaser = null;
		passCompleted = false;
	}

	// cubic Bezier point at t = point[3] (0..256)
	private static void evalCurve(int[] point, int[] xs, int[] ys, int[] zs) {
		// The weights use a scale of 256 cubed shifted right by 12, so they add up to about 4096.
		// The final shift by 2 multiplies the control points by 1024, which undoes their earlier
		// shift by 10. At t = 128 the weights are 512, 1536, 1536 and 512, and at t = 0 the result
		// is the first point.
		int t = point[3];
		int inv = 256 - t;
		int b2 = (inv * inv * inv) >> 12;
		int b3 = (3 * (inv * inv) * t) >> 12;
		int b4 = (3 * inv * (t * t)) >> 12;
		int b5 = (t * t * t) >> 12;
		point[0] = (xs[0] * b2 + xs[1] * b3 + xs[2] * b4 + xs[3] * b5 + 0) >> 2;
		point[1] = (ys[0] * b2 + ys[1] * b3 + ys[2] * b4 + ys[3] * b5 + 0) >> 2;
		point[2] = (zs[0] * b2 + zs[1] * b3 + zs[2] * b4 + zs[3] * b5 + 0) >> 2;
	}

	// Latches the direction keys that the shot-aiming state reads and clears.
	private static void readKeys() {
		keyUp = (keyState & 4) != 0;
		keyDown = (keyState & 8) != 0;
		keyLeft = (keyState & 1) != 0;
		keyRight = (keyState & 2) != 0;
	}

	// True once the chasers stand on their home spots; with no chaser the taker's throw moves play on.
	private static boolean playersInPosition() {
		return firstChaser != null && steerSprite(10, firstChaser) && (secondChaser == null || steerSprite(10, secondChaser));
	}

	// Runs the effect timers down; the aiming code restarts timer 0 at 176.
	private static void updateEffects() {
		if (effectTimers[0] > 0) {
			effectTimers[0] -= 1;
		}
	}

	private static void updateGame() {
		if (gameMode == 5) {
			updateTutorial();
			return;
		}
		int pointer = 0;
		readKeys();
		// Replay state 16384 aims the camera at replayTarget; every other state starts from the
		// ball, and the branches below may override that.
		if (inputFlags != 16384) {
			cameraTarget = ballState;
		} else {
			cameraTarget = replayTarget;
		}
		// While a team's slot 5 differs from activeSide, slot 3 counts up. Once it passes slot 4,
		// slot 5 takes the active team and the HUD is marked for redraw; slot 3 is not reset here.
		for (int team = 0; team < 2; team++) {
			if (sideConfig[team][5] != activeSide) {
				sideConfig[team][3] += 1;
				if (sideConfig[team][3] > sideConfig[team][4]) {
					sideConfig[team][5] = activeSide;
					hudDirty = true;
				}
			}
		}
		if (inputFlags == 1) {
			if (sideConfig[0][0] == 1) {
				cameraTarget = units[0][0];
				focusPlayer = units[0][0];
			} else {
				cameraTarget = units[1][0];
				focusPlayer = units[1][0];
			}
			stateTimer -= 1;
			if (stateTimer <= 0) {
				executeCommand(2, 0);
			}
			// Set to -1 so state 2 stays idle until its timer reaches 220.
			shooterIndex = -1;
		} else if (inputFlags == 2) {
			int side = 0;
			tickAndHandleInput();
			if (sideConfig[side][0] == 0) {
				side = 1;
			}
			if (stateTimer == 220) {
				shooterIndex = 0;
			}
			// Moves on one player each 20 ticks: at timer 199 the index goes to 1, and at 179 to
			// 2. After player 10 it returns to -1 and the camera goes back to the ball.
			if (stateTimer < 220 && shooterIndex >= 0) {
				if (stateTimer < 220 - (shooterIndex + 1) * 20) {
					shooterIndex += 1;
				}
				if (shooterIndex < 0 || shooterIndex >= 11) {
					cameraTarget = ballState;
				} else {
					cameraTarget = units[side][shooterIndex];
					focusPlayer = units[side][shooterIndex];
					focusChanged = true;
				}
				if (shooterIndex >= 11) {
					shooterIndex = -1;
				}
			}
			stateTimer -= 1;
			if (stateTimer <= 0) {
				executeCommand(8, 0);
			}
		} else if (inputFlags == 8) {
			tickAndHandleInput();
			stateTimer -= 1;
			if (stateTimer <= 0) {
				layoutParts();
				layoutTargets();
				int first = 0;
				// Picks the first eligible player from index 10 down. Players with slot 51 at 2 or
				// more, or with bit 16777216 set in slot 10, are skipped. The second loop also
				// skips the first pick, so the two takers always differ.
				for (int index = 10; index > 0; index--) {
					if (units[activeSide][index][51] >= 2) {
						continue;
					}
					if ((units[activeSide][index][10] & 16777216) != 0) {
						continue;
					}
					int kickX = 3080192;
					int kickY = 5242880;
					setState(units[activeSide][index], activeSide, kickX, kickY, 5);
					first = index;
					units[activeSide][index][0] = kickX;
					units[activeSide][index][1] = kickY;
					break;
				}
				for (int index = 10; index > 0; index -= 1) {
					if (units[activeSide][index][51] >= 2) {
						continue;
					}
					if (index == first) {
						continue;
					}
					if ((units[activeSide][index][10] & 16777216) != 0) {
						continue;
					}
					int kickX = 3473408;
					int kickY = 5242880;
					setState(units[activeSide][index], activeSide, kickX, kickY, 6);
					units[activeSide][index][0] = kickX;
					units[activeSide][index][1] = kickY;
					break;
				}
				executeCommand(16, 0);
				focusChanged = true;
			}
		} else if (inputFlags == 16) {
			checkCollisions();
			tickAndHandleInput();
			// The short-circuit means stateTimer drops exactly once per tick for either value of
			// slot 0. A team whose slot 0 is 1 must also have kickoffReady set.
			if (sideConfig[activeSide][0] == 0 && --stateTimer <= 0 || sideConfig[activeSide][0] == 1 && --stateTimer <= 0 && kickoffReady) {
				AudioManager.playSound(0, false);
				executeCommand(64, 0);
				int taker = 0;
				for (int index = 10; index > 0; index -= 1) {
					if (units[activeSide][index][51] >= 2) {
						continue;
					}
					if ((units[activeSide][index][10] & 16777216) != 0) {
						continue;
					}
					setState(units[activeSide][index], activeSide, 0, 0, 0);
					taker = index;
					break;
				}
				for (int index = 10; index > 0; index -= 1) {
					if (units[activeSide][index][51] >= 2) {
						continue;
					}
					if (index == taker) {
						continue;
					}
					if ((units[activeSide][index][10] & 16777216) != 0) {
						continue;
					}
					// A bit-1 pass, so the ball flies on direct velocities. passBall also resets
					// the chasers and the pass flags.
					passBall(ballState, units[activeSide][index], 1);
					setState(units[activeSide][index], activeSide, 0, 0, 10);
					if (sideConfig[activeSide][0] == 1) {
						focusPlayer = units[activeSide][index];
					}
					break;
				}
				kickoffReady = false;
			}
		} else if (inputFlags != 64) {
			checkCollisions();
			if (inputFlags == 32 || inputFlags == 8388608) {
				stateTimer -= 1;
				if (stateTimer < 70) {
					showBanner = false;
					// ball[18] uses the packed index << 1 | team form; for example, 7 gives team
					// 1, player 3. Index 0 falls back to shooterIndex.
					int index = ballState[18] >> 1;
					int side = ballState[18] & 1;
					if (index == 0) {
						side = shooterIndex & 1;
						index = shooterIndex >> 1;
					}
					cameraTarget = units[side][index];
				}
				if (stateTimer == 50) {
					int scorerId = ballState[18];
					int[] scorer = units[scorerId & 1][scorerId >> 1];
					int attackingSide;
					// Works out a side from the half the ball is in and teams[0][6]. A player
					// whose team differs from it is given action 87.
					if (ballState[1] < 5242880) {
						if (sideConfig[0][6] == 0) {
							attackingSide = 0;
						} else {
							attackingSide = 1;
						}
					} else {
						if (sideConfig[0][6] == 1) {
							attackingSide = 0;
						} else {
							attackingSide = 1;
						}
					}
					if ((scorerId & 1) != attackingSide) {
						setState(scorer, scorerId & 1, 0, 0, 87);
					}
				}
				if (stateTimer <= 0) {
					// In mode 1 the restart side depends on the ball's y compared with 3145728;
					// mode 2 always restarts with team 0. Other modes keep activeSide.
					if (gameMode == 1) {
						if (ballState[1] < 3145728) {
							activeSide = 0;
						} else {
							activeSide = 1;
						}
					} else if (gameMode == 2) {
						activeSide = 0;
					}
					ballState[0] = 3145728;
					ballState[1] = 5242880;
					applyState(0, 1);
					applyState(1, 1);
					if (activeSide == 0) {
						restartType = 0;
					} else {
						restartType = 1;
					}
					if (gameMode != 2) {
						executeCommand(2097152, 8);
					} else {
						executeCommand(8, 0);
					}
				}
			} else if (inputFlags == 16384) {
				stateTimer -= 1;
				if (stateTimer < 20) {
					showBanner = false;
				}
				if (stateTimer <= 0) {
					restartType = 2;
					// Only pending states 1024 and 8192 pass through state 2097152, and in mode 2
					// even they go straight on.
					if (hitMode != 1024 && hitMode != 8192) {
						executeCommand(hitMode, 0);
					} else if (gameMode != 2) {
						executeCommand(2097152, hitMode);
					} else {
						executeCommand(hitMode, 0);
					}
				}
			} else if (inputFlags == 256) {
				// Actions 36 and 1 are left alone, so a chaser already in either is not told again
				// on every tick.
				if (firstChaser != null && firstChaser[25] != 36 && firstChaser[25] != 1) {
					setState(firstChaser, -1, 0, 0, 36);
				}
				if (secondChaser != null && secondChaser[25] != 36 && secondChaser[25] != 1) {
					setState(secondChaser, -1, 0, 0, 36);
				}
				tickAndHandleInput();
				triggerEvent();
				if (playersInPosition()) {
					executeCommand(128, 0);
				}
			} else if (inputFlags == 128) {
				// Moves on once ball[0] is inside the touch lines that live play tests, 0 to 6291456.
				if (ballState[0] >= 0) {
					if (ballState[0] < 6291456) {
						executeCommand(64, 0);
					}
				}
			} else if (inputFlags == 1024) {
				if (ballPlayer != null) {
					if (ballPlayer[25] == 12) {
						executeCommand(2048, 0);
					}
				}
			} else if (inputFlags == 131072) {
				if (ballPlayer != null) {
					if (ballPlayer[25] == 12) {
						executeCommand(65536, 0);
					}
				}
			} else if (inputFlags == 2048) {
				tickAndHandleInput();
				triggerEvent();
				hudDirty = true;
				if (sideConfig[activeSide][0] == 1) {
					cameraTarget = cursorPos;
				} else {
					aimPoint[0] = 3145728;
					aimPoint[1] = ballState[1];
					cameraTarget = aimPoint;
				}
				moveCursor(false);
				// Keeps the cursor in the half the ball is in, split at y 5242880, and between x
				// 1310720 and 4980736.
				if (ballState[1] < 5242880) {
					if (cursorPos[1] > 2621440) {
						cursorPos[1] = 2621440;
					}
					if (cursorPos[1] < 100) {
						cursorPos[1] = 100;
					}
				} else {
					if (cursorPos[1] > 10485660) {
						cursorPos[1] = 10485660;
					}
					if (cursorPos[1] < 7864320) {
						cursorPos[1] = 7864320;
					}
				}
				if (cursorPos[0] < 1310720) {
					cursorPos[0] = 1310720;
				}
				if (cursorPos[0] > 4980736) {
					cursorPos[0] = 4980736;
				}
			} else if (inputFlags == 512) {
				stateTimer -= 1;
				if (stateTimer == 0) {
					executeCommand(64, 0);
				}
			} else if ((inputFlags & 0x83000) != 0) {
				tickAndHandleInput();
				triggerEvent();
				hudDirty = true;
			} else if (inputFlags == 65536) {
				boolean wasOnGround = cursorOnGround;
				tickAndHandleInput();
				triggerEvent();
				hudDirty = true;
				cursorOnGround = true;
				if (sideConfig[activeSide][0] == 1) {
					cameraTarget = cursorPos;
				} else {
					aimPoint[0] = ballState[0];
					aimPoint[1] = ballState[1];
					cameraTarget = aimPoint;
				}
				moveCursor(true);
				// The cursor stays within 3276800 of the ball's y. The lower limit is 100 for slot
				// 6 equal to 1 and 0 otherwise, and the upper limit 10485760 or 10485660.
				if (sideConfig[activeSide][6] == 1) {
					if (cursorPos[1] > ballState[1] + 3276800) {
						cursorPos[1] = ballState[1] + 3276800;
					}
					if (cursorPos[1] > 10485760) {
						cursorPos[1] = 10485760;
					}
					if (cursorPos[1] < ballState[1] - 3276800) {
						cursorPos[1] = ballState[1] - 3276800;
					}
					if (cursorPos[1] < 100) {
						cursorPos[1] = 100;
					}
				} else {
					if (cursorPos[1] > ballState[1] + 3276800) {
						cursorPos[1] = ballState[1] + 3276800;
					}
					if (cursorPos[1] < ballState[1] - 3276800) {
						cursorPos[1] = ballState[1] - 3276800;
					}
					if (cursorPos[1] < 0) {
						cursorPos[1] = 0;
					}
					if (cursorPos[1] > 10485660) {
						cursorPos[1] = 10485660;
					}
				}
				// A raised cursor gets the narrow x range 2523136 to 3768320; on the ground it can
				// cover 0 to 6291456.
				if (cursorPos[2] > 0) {
					if (cursorPos[0] < 2523136) {
						cursorPos[0] = 2523136;
					}
					if (cursorPos[0] > 3768320) {
						cursorPos[0] = 3768320;
					}
				} else {
					if (cursorPos[0] < 0) {
						cursorPos[0] = 0;
					}
					if (cursorPos[0] > 6291456) {
						cursorPos[0] = 6291456;
					}
				}
				if (cursorPos[2] < 0) {
					cursorPos[2] = 0;
				}
				if (cursorPos[2] > 655360) {
					cursorPos[2] = 655360;
				}
				if (cursorPos[2] > 0) {
					cursorOnGround = false;
				}
				// Starts effect timer 0 whenever the cursor leaves or returns to the ground.
				if (cursorOnGround != wasOnGround) {
					effectTimers[0] = 176;
				}
			} else if (inputFlags == 33554432) {
				pointer = 0;
				tickAndHandleInput();
				triggerEvent();
				hudDirty = true;
				if (sideConfig[activeSide][0] == 1) {
					cameraTarget = cursorPos;
				} else {
					aimPoint[0] = 3145728;
					aimPoint[1] = ballState[1];
					cameraTarget = aimPoint;
				}
				// Each key flag is cleared after use, so a press moves the cursor one step: 65536
				// in height or 131072 in x. Slot 6 of the team reverses up and down.
				if (keyUp) {
					if (sideConfig[activeSide][6] == 0) {
						cursorPos[2] += 65536;
					} else {
						cursorPos[2] -= 65536;
					}
					keyUp = false;
				}
				if (keyDown) {
					if (sideConfig[activeSide][6] == 0) {
						cursorPos[2] -= 65536;
					} else {
						cursorPos[2] += 65536;
					}
					keyDown = false;
				}
				if (keyLeft) {
					cursorPos[0] -= 131072;
					keyLeft = false;
				}
				if (keyRight) {
					cursorPos[0] += 131072;
					keyRight = false;
				}
				// y is pinned to one end chosen by the ball's half, so only x and height can
				// change here.
				if (ballState[1] < 5242880) {
					cursorPos[1] = 100;
				} else {
					cursorPos[1] = 10485660;
				}
				if (cursorPos[2] >= 0) {
					if (cursorPos[0] < 2523136) {
						cursorPos[0] = 2523136;
					}
					if (cursorPos[0] > 3768320) {
						cursorPos[0] = 3768320;
					}
				}
				if (cursorPos[2] < 0) {
					cursorPos[2] = 0;
				}
				if (cursorPos[2] > 655360) {
					cursorPos[2] = 655360;
				}
			} else if (inputFlags == 32768) {
				;
			} else if (inputFlags == 1048576) {
				cameraTarget = aimPoint;
				stateTimer -= 1;
				if (stateTimer <= 0) {
					if (gameMode == 3) {
						menuIndex = 4;
						bannerId = -1;
						changeState(3);
					} else if (penaltyRounds > 0) {
						executeCommand(4194304, -1);
					} else {
						changeState(14);
					}
				}
			} else if (inputFlags == 2097152) {
				// Returning here also skips the clock, ball, teams, camera and effects updates and
				// the inputDelay countdown, so everything stays frozen.
				int waiting = 0;
				return;
			} else if (inputFlags == 4194304) {
				return;
			} else if (inputFlags == 16777216) {
				if (ballPlayer != null) {
					if (ballPlayer[25] == 12) {
						executeCommand(33554432, 0);
					}
				}
			} else if (inputFlags == 134217728) {
				tickAndHandleInput();
				// Handles only one key per tick, and moves lifeA or lifeB by 5 within 0 to 100.
				if (keyUp) {
					keyUp = false;
					lifeB -= 5;
					if (lifeB < 0) {
						lifeB = 0;
					}
				} else if (keyDown) {
					keyDown = false;
					lifeB += 5;
					if (lifeB > 100) {
						lifeB = 100;
					}
				} else if (keyLeft) {
					keyLeft = false;
					lifeA -= 5;
					if (lifeA < 0) {
						lifeA = 0;
					}
				} else if (keyRight) {
					keyRight = false;
					lifeA += 5;
					if (lifeA > 100) {
						lifeA = 100;
					}
				}
			} else if (inputFlags == 268435456) {
				tickAndHandleInput();
			} else if (inputFlags == 4) {
				stateTimer -= 1;
				if (stateTimer <= 0) {
					finishTurn();
				}
			}
		} else {
			// Only this state starts the match clock, and the game mode can still turn it off
			// below.
			pointer = 1;
			if ((ballState[10] & 256) != 0) {
				int scorerId = ballState[18];
				if (gameMode != 3) {
					// A ball at y exactly 5242880 fails both halves and leads to state 32.
					if ((ballState[1] < 5242880 && sideConfig[scorerId & 1][6] == 0) || (ballState[1] > 5242880 && sideConfig[scorerId & 1][6] == 1)) {
						executeCommand(8388608, 0);
					} else {
						executeCommand(32, 0);
					}
				} else {
					executeCommand(32, 0);
				}
				focusPlayer = null;
				firstChaser = null;
				secondChaser = null;
			} else {
				// Counts ticks of play for the active team.
				sideConfig[activeSide][9] += 1;
				if (eventTimer > 0) {
					eventTimer -= 1;
					// Pending events 2 and 4 restart play at once, while 3 goes through state
					// 2097152 with 4 passed on.
					if (eventTimer == 0) {
						if (pendingEvent == 2 || pendingEvent == 4) {
							finishTurn();
						}
						if (pendingEvent == 3) {
							restartType = 2;
							executeCommand(2097152, 4);
						}
					}
				}
				checkCollisions();
				// Mode 3 skips player input, so triggerEvent alone drives the players.
				if (gameMode != 3) {
					tickAndHandleInput();
				}
				triggerEvent();
				updateAi();
				selectTarget();
			}
			// ball follows the pass curve
			if ((ballState[10] & 32) != 0 && (ballState[10] & 1024) == 0) {
				// For example, with ball[3] 0, step 25 and a count of 6, t = 0 + 25 * 3 = 75. The
				// count stops at 10, so t grows only up to ball[3] + 5 * step here.
				aimPoint[3] = ballState[3] + ballState[4] * (aimPoint[6] / 2);
				if (aimPoint[3] > 256) {
					aimPoint[3] = 256;
				}
				aimPoint[4] = ballState[4];
				aimPoint[6] += 1;
				if (aimPoint[6] > 10) {
					aimPoint[6] = 10;
				}
				evalCurve(aimPoint, curveX, curveY, curveZ);
				cameraTarget = aimPoint;
			}
		}
		// cooldown at 0 means no countdown, so the mode ends only when it goes from 1 to 0.
		if (gameMode == 4) {
			if (cooldown > 0) {
				cooldown -= 1;
				if (cooldown == 0) {
					setupKickoff();
				}
			}
		}
		if (gameMode == 3) {
			if (cooldown > 0) {
				cooldown -= 1;
				if (cooldown == 0) {
					nextPenaltyKick();
				}
			}
		}
		if (gameMode == 4 || gameMode == 2 || gameMode == 3) {
			pointer = 0;
		}
		if (pointer != 0) {
			// match clock
			int elapsed = (int) System.currentTimeMillis() - startTime;
			phase = elapsed / frameTime / 60;
			pauseCount = elapsed / frameTime % 60;
			// The match cannot end while ball[10] bit 64 is set. It also cannot end with team 0
			// active and the ball's y >> 16 above 120, or with team 1 active and it below 40.
			endAllowed = (ballState[10] & 64) == 0 && ((activeSide != 0 || (ballState[1] >> 16) - 120 <= 0) && (activeSide != 1 || (ballState[1] >> 16) - 40 >= 0));
			if (endAllowed) {
				// Periods (difficulty) 1 to 4 end at 45, 90, 15 and 30 minutes; any other
				// value never ends it here.
				if ((phase >= 45 && difficulty == 1) || (phase >= 90 && difficulty == 2) || (phase >= 15 && difficulty == 3) || (phase >= 30 && difficulty == 4)) {
					executeCommand(1048576, 0);
				}
			}
		}
		stepPhysics();
		updatePlayers();
		releaseBuffers();
		updateEffects();
		if (inputDelay > 0) {
			inputDelay -= 1;
		}
		// Counts ticks with zero ball velocity during play. After 15 of them, each team whose slot
		// 0 is 0 sends the nearest player found for activeSide to action 34, and any movement
		// resets the count.
		if (inputFlags == 64 && ballState[3] == 0 && ballState[4] == 0) {
			ballState[20] += 1;
			if (ballState[20] > 15) {
				for (int team = 0; team < 2; team++) {
					if (sideConfig[team][0] == 0) {
						int[] nearest = findNearestPlayer(ballState, activeSide, 1);
						if (nearest[25] != 34) {
							setState(nearest, team, 0, 0, 34);
						}
					}
				}
			}
		} else {
			ballState[20] = 0;
		}
	}

/*
 * Drives the match flow of a canvas game through shared static state. executeCommand switches into
 * a new phase: it places the ball record, moves units through setState and sets a countdown in
 * stateTimer. advanceTurn steps period along its sequence and either restarts play through command
 * 8 or hands over to changeState. finishTurn and selectUnit react to play events: one credits the
 * other side and picks the restart command, the other records which unit now holds the ball.
 * Everything passes through static fields, so ballState, savedBallPos and activeSide must be
 * current before any command that reads them runs.
 */

/**
 * Every field below is static, so the shown methods act on one shared game state whatever instance
 * is running.
 */
    /**
     * Derived in command 0x40 from the current time minus phase steps and paused frames, so
     * elapsed time resumes where phase and pauseCount left it.
     */
    private static int startTime;
    private static int[] savedBallPos;
    /**
     * Points at whichever record is currently followed, either ballState (command 16) or
     * aimPoint (command 0x00100000).
     */
    private static int[] activeSelection;
    /**
     * Countdown chosen by each command. advanceTurn sets it to -1 after command 8 has set 50.
     */
    private static int stateTimer;
    /**
     * Advanced only by advanceTurn, which acts on values 1 to 5; other values do nothing there.
     */
    public static int difficulty;
    private static int[] nextUnitA;
    private static int[] flags;
    private static int playerSide;
    private static int[] extraX;
    private static int lastUnitType;
    private static boolean spinHeld;
    private static boolean aimHeld;
    private static boolean leftPressed;
    private static boolean rightPressed;
    private static boolean downPressed;
    private static boolean dirty;
    private static int[] rankOrder;
    /**
     * Row 1 repeats row 0 shifted up by one, so the same flags[13] picks a glyph one higher for
     * side 1 than for side 0.
     */
    public static byte[][] glyphIndex = {{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}};
    private static int[] modeState;
    private static boolean animating;
    private static Material material1;
    private static Mesh extraMesh;
    private static byte[] dataBuffer;
    private static boolean resumed = false;
    private static int[] indexBuffer;

    /**
     * Sets inputFlags and hitMode first, then runs the setup for the given command code. Codes
     * with no case still update those two fields. Only prev and probe are local; every other
     * effect lands in the shared fields.
     */
    private static void executeCommand(int state, int hitModeValue) {
        // Only entries 0 and 1 are filled; they serve as the search point for findNearestPlayer.
        int[] probe = new int[13];
        // Saved so command 0x00004000 can tell whether it followed command 0x40.
        int prev = FifaCanvas.inputFlags;
        FifaCanvas.inputFlags = state;
        FifaCanvas.hitMode = hitModeValue;
        switch (state) {
            case 1:
                applyState(0, 4);
                applyState(1, 4);
                stateTimer = 70;
                break;
            case 2:
                layoutParts();
                stateTimer = 250;
                break;
            case 4:
                {
                    applyState(0, 0);
                    applyState(1, 0);
                    stateTimer = 50;
                    byte glyph = glyphIndex[playerSide ^ 1][flags[13]];
                    // flags[51] is the same field other cases require to be below 2. On its second
                    // increment the unit gets state 80 at (0, 0x500000) instead of state 81.
                    if (++flags[51] == 2) {
                        sideConfig[playerSide ^ 1][13]++;
                        setState(flags, playerSide, 0, 0x500000, 80);
                    } else {
                        sideConfig[playerSide ^ 1][14]++;
                        setState(flags, playerSide, 0, 0, 81);
                        if (extraX != null && extraX[25] == 86) {
                            extraX[0] = -0x40000;
                        }
                    }
                    // The count is stored as a char in slot glyph * 3 + 2 of the opposing side's
                    // table. It is copied to MenuSystem.playerStatus only when that side's
                    // sideConfig[...][0] is 1.
                    glyphTable[playerSide ^ 1][glyph * 3 + 2][0] = (char) flags[51];
                    if (sideConfig[playerSide ^ 1][0] == 1) {
                        MenuSystem.playerStatus[glyph] = (byte) glyphTable[playerSide ^ 1][glyph * 3 + 2][0];
                    }
                }
                break;
            case 8:
                {
                    stateTimer = 50;
                    int idx = 0;
                    // Scans from slot 10 down and stops at the first eligible unit, so slot 0 is
                    // never chosen. idx remembers it so the second scan skips it.
                    for (int slot = 10; slot > 0; slot--) {
                        if (units[activeSide][slot][51] < 2 && (units[activeSide][slot][10] & 0x01000000) == 0) {
                            setState(units[activeSide][slot], activeSide, 0x2F0000, 0x500000, 5);
                            idx = slot;
                            break;
                        }
                    }
                    for (int slot = 10; slot > 0; slot--) {
                        if (units[activeSide][slot][51] < 2 && slot != idx
                                && (units[activeSide][slot][10] & 0x01000000) == 0) {
                            setState(units[activeSide][slot], activeSide, 0x350000, 0x500000, 6);
                            // Returning here skips nothing, because the case breaks right after
                            // the loop.
                            return;
                        }
                    }
                }
                break;
            case 16:
                // 3145728 (0x300000) and 5242880 (0x500000) are the x and y that later code
                // compares against to decide which half something is in. 5242880 is half of
                // 10485760.
                ballState[0] = 3145728;
                ballState[1] = 5242880;
                ballState[2] = 0;
                clearVelocity(ballState);
                ballState[10] = 0;
                activeSelection = ballState;
                animating = true;
                stateTimer = 20;
                break;
            case 0x20:
            case 0x00800000:
                aimPoint[0] = 3145728;
                aimPoint[1] = 5242880;
                aimPoint[6] = -5;
                AudioManager.playSound(2, false);
                stateTimer = 80;
                // Skipped in game modes 3 and 4. Otherwise, with sideConfig[0][6] == 0 and ball y
                // = 0x200000 (below 0x500000), idx becomes 0: side 1's field 8 is incremented and
                // side 0 gets team state 7.
                if (gameMode != 4 && gameMode != 3) {
                    int idx;
                    if (ballState[1] < 5242880) {
                        idx = sideConfig[0][6] == 0 ? 0 : 1;
                    } else {
                        idx = sideConfig[0][6] == 1 ? 0 : 1;
                    }
                    // Field 8 is the per-side count that advanceTurn compares to detect a draw in
                    // period 3.
                    sideConfig[idx ^ 1][8]++;
                    applyState(idx, 7);
                }
                break;
            case 0x00000040:
                idleTicks = 0;
                resumed = true;
                // Example: phase 45 and pauseCount 0 set startTime 45 * stepMillis before now, so
                // the clock continues from phase 45.
                startTime = (int) System.currentTimeMillis() - phase * stepMillis - pauseCount * frameTime;
                ballState[10] &= ~0x00000100;
                for (int idx = 0; idx < 2; idx++) {
                    // Every side's slot 0 goes to state 26 unless its field 25 is 68 or 38. The
                    // side argument passed is always 0.
                    if (units[idx][0][25] != 68 && units[idx][0][25] != 38) {
                        setState(units[idx][0], 0, 0, 0, 26);
                    }
                }
                break;
            case 0x00000080:
                stateTimer = 5;
                break;
            case 0x00000100:
                modeState[0] = 220;
                firstPoint = null;
                closestFront = null;
                altEntity = null;
                ballState[0] = savedBallPos[0];
                ballState[1] = savedBallPos[1];
                ballState[2] = savedBallPos[2];
                clearVelocity(ballState);
                // Takes the first eligible slot from 1 upward that is on the same side of 0x300000
                // as savedBallPos[0]; slot 10 is accepted regardless of half. The chosen unit is
                // placed 0x30000 farther from the centre than the saved x.
                for (int idx = 1; idx < 11; idx++) {
                    int[] candidate = units[activeSide][idx];
                    if ((idx == 10
                            || candidate[0] < 3145728 && savedBallPos[0] < 3145728
                            || candidate[0] > 3145728 && savedBallPos[0] > 3145728)
                            && candidate[51] < 2 && (candidate[10] & 0x01000000) == 0) {
                        setState(candidate, -1,
                                savedBallPos[0] + (savedBallPos[0] < 3145728 ? -0x30000 : 0x30000),
                                savedBallPos[1], 11);
                        break;
                    }
                }
                break;
            case 0x00000200:
                stateTimer = 5;
                break;
            case 0x00000400:
            {
                modeState[0] = 220;
                firstPoint = null;
                // Puts the ball at an extreme in each axis: x is 1 or 0x5F0000 and y is 1 or
                // 0x9F0000, each chosen by the half that savedBallPos's saved position was in.
                ballState[0] = (savedBallPos[0] < 3145728 ? 1 : 0x5F0000);
                ballState[1] = (savedBallPos[1] < 5242880 ? 1 : 0x9F0000);
                ballState[2] = 0;
                clearVelocity(ballState);
                int[] spawn = findAvailablePlayer(0, activeSide);
                ballPlayer = spawn;
                layoutTargets();
                // The unit found for the restart stands 0x40000 outward from the ball in x, on the
                // same y.
                setState(spawn, -1,
                        ballState[0] + (ballState[0] < 3145728 ? -0x40000 : 0x40000),
                        ballState[1], 11);
                placeSprites();
                cursorPos[0] = 3145728;
                cursorPos[1] = 1376256;
                cursorPos[2] = 0;
                // Mirrors the cursor across 10485760 when the ball is in the far half: 10485760 -
                // 1376256 = 9109504.
                if (ballState[1] > 5242880) {
                    cursorPos[1] = 10485760 - cursorPos[1];
                }
            }
            break;
            case 0x02000000:
                // Falls into the next cases, so this code also clears the direction flags and
                // resets the cursor, but with a timer of 20.
                stateTimer = 20;
                // fall through
            case 0x00000800:
            case 0x00010000:
                upPressed = false;
                leftPressed = false;
                rightPressed = false;
                downPressed = false;
                cursorPos[0] = 3145728;
                cursorPos[1] = 1376256;
                cursorPos[2] = 0;
                if (ballState[1] > 5242880) {
                    cursorPos[1] = 10485760 - cursorPos[1];
                }
                break;
            case 0x00001000:
                stateTimer = 10;
                break;
            case 0x00002000:
            {
                modeState[0] = 220;
                ballPlayer = null;
                firstPoint = null;
                fingerPos = null;
                nextUnitA = null;
                nextUnitB = null;
                stateTimer = 40;
                // The ball starts 0xE0000 from the 0x300000 centre line on savedBallPos's side, and
                // near the y edge (0x90000 or 0x970000) of savedBallPos's half.
                ballState[0] = 3145728 + (savedBallPos[0] < 3145728 ? -0xE0000 : 0xE0000);
                ballState[1] = (savedBallPos[1] < 5242880 ? 0x90000 : 0x970000);
                ballState[2] = 0;
                clearVelocity(ballState);
                layoutTargets();
                int keeperX = 3145728 + (savedBallPos[0] < 3145728 ? -0xE0000 : 0xE0000);
                int keeperY = (savedBallPos[1] < 5242880 ? 0x20000 : 0x9E0000);
                // Slot 0 of the active side takes the nearby edge spot, keeperX by keeperY, with
                // state 11.
                setState(units[activeSide][0], activeSide, keeperX, keeperY, 11);
                boolean feederFound = false;
                for (int side = 0; side < 2; side++) {
                    for (int slot = 1; slot < 11; slot++) {
                        int[] candidate = units[side][slot];
                        if (candidate[51] < 2 && (candidate[10] & 0x01000000) == 0) {
                            // Only the first match becomes fingerPos: slot 1 when the ball is at
                            // or left of 0x300000, otherwise the slot named by formationGroups for this
                            // side's sideConfig[side][1]. It gets state 17 at its field 18/19
                            // position shifted by 20 times the table value at field 20 + 64.
                            if (side == activeSide && !feederFound
                                    && ((slot == 1 && ballState[0] <= 3145728)
                                    || (slot == formationGroups[sideConfig[side][1]][1] && ballState[0] > 3145728))) {
                                fingerPos = candidate;
                                setState(candidate, -1, candidate[18],
                                        candidate[19] + -sinTable[candidate[20] + 64 & 0xFF] * 20, 17);
                                feederFound = true;
                            } else {
                                // Every other eligible unit of both sides returns to its field
                                // 18/19 position with state 76.
                                setState(candidate, side, candidate[18], candidate[19], 76);
                            }
                        }
                    }
                }
                probe[0] = ballState[0];
                // Search point: the ball's x and a y of 0x500000 plus 0 to 9 whole units. The
                // shift by 16 makes each random step one unit of the upper half-word.
                probe[1] = 5242880 + (ResourceUtil.nextRandom() % 10 << 16);
                int[] nearSelf = findNearestPlayer(probe, activeSide, 1);
                int[] nearRival = findNearestPlayer(probe, activeSide ^ 1, 1);
                // Repeated because distance only keeps the latest search. Rerunning the own-side
                // search lets its distance be saved in distSelf before the rival search overwrites
                // it.
                findNearestPlayer(probe, activeSide, 1);
                int distSelf = nearestDistanceSquared;
                findNearestPlayer(probe, activeSide ^ 1, 1);
                // The closer side's unit becomes nextUnitB, and a tie goes to the own side. In
                // game mode 2 this choice is replaced by one fixed on activeSide alone.
                if (distSelf > nearestDistanceSquared) {
                    nextUnitB = nearRival;
                } else {
                    nextUnitB = nearSelf;
                }
                if (gameMode == 2) {
                    if (activeSide == 1) {
                        nextUnitB = nearRival;
                    } else {
                        nextUnitB = nearSelf;
                    }
                }
            }
            break;
            case 0x00004000:
            {
                AudioManager.playSound(0, false);
                // Records where the ball stopped. Commands 0x100, 0x400, 0x2000 and 0x80000 later
                // place the restart from this saved position.
                savedBallPos[0] = ballState[0];
                savedBallPos[1] = ballState[1];
                savedBallPos[2] = ballState[2];
                stateTimer = 25;
                int idx = ballState[18];
                // Decodes field 18, for example 11 gives side 1 and slot 5. The holder is reset to
                // state 0 only if its field 25 is 9, the state selectUnit gives a new holder.
                if ((units[idx & 1][idx >> 1][25]) == 9) {
                    setState(units[idx & 1][idx >> 1], idx & 1, 0, 0, 0);
                }
                // Only game mode 1 alternates the active side and copies it into both sides' field
                // 5; every other mode resets it to side 0.
                if (gameMode == 1) {
                    activeSide = activeSide ^ 1;
                    sideConfig[0][5] = activeSide;
                    sideConfig[1][5] = activeSide;
                } else {
                    activeSide = 0;
                }
                if (gameMode == 4 && prev == 0x00000040) {
                    cooldown = 20;
                }
                dirty = true;
                ballState[10] = 0;
            }
            break;
            case 0x00020000:
            {
                keyState = 0;
                ballPlayer = null;
                firstPoint = null;
                modeState[0] = 220;
                // Clears position and the next two fields before restoring x and y from savedX and
                // savedY.
                for (int idx = 0; idx < 5; idx++) {
                    ballState[idx] = 0;
                }
                ballState[0] = savedX;
                ballState[1] = savedY;
                layoutTargets();
                positionParts();
                // Aims 0x78000 past the centre line toward the ball's side. With ball x = 0x100000
                // this gives targetX = 0x300000 - 0x78000 = 0x288000.
                int targetX = (ballState[0] < 3145728 ? 1 : -1) * 0x78000 + 3145728;
                int goalY;
                if ((activeSide == 0 && sideConfig[0][6] == 1)
                        || (activeSide == 1 && sideConfig[1][6] == 1)) {
                    goalY = 0;
                } else {
                    goalY = 10485760;
                }
                // The differences are shifted right by 8 before ResourceUtil.atanLookup. Like sinTable lookups,
                // the result is masked with 0xFF before use.
                int angle = ResourceUtil.atanLookup((targetX - ballState[0]) >> 8, ((goalY - ballState[1]) >> 8));
                int[] candidate = findAvailablePlayer(1, activeSide);
                // The unit stands 10 table steps behind the ball, opposite the direction to the
                // target.
                setState(candidate, activeSide,
                        ballState[0] - sinTable[angle & 0xFF] * 10,
                        ballState[1] - sinTable[angle + 64 & 0xFF] * 10, 11);
                if (gameMode == 4) {
                    // In game mode 4 the unit is moved straight to its field 14/15 position
                    // instead of the computed spot.
                    candidate[0] = candidate[14];
                    candidate[1] = candidate[15];
                }
                placeSprites();
            }
            break;
            case 0x00040000:
            {
                ballPlayer = null;
                // Sets slot 0's field 14/15 target by the ball's quadrant: x 0x200000 or 0x400000,
                // y 0x140000 or 0x8C0000.
                if (ballState[0] < 3145728) {
                    units[activeSide][0][14] = 0x200000;
                } else {
                    units[activeSide][0][14] = 0x400000;
                }
                if (ballState[1] < 5242880) {
                    units[activeSide][0][15] = 0x140000;
                } else {
                    units[activeSide][0][15] = 0x8C0000;
                }
                layoutTargets();
                boolean feederFound = false;
                for (int side = 0; side < 2; side++) {
                    for (int slot = 1; slot < 11; slot++) {
                        int[] candidate = units[side][slot];
                        if (candidate[51] < 2 && (candidate[10] & 0x01000000) == 0) {
                            if (side == activeSide && !feederFound
                                    && ((slot == 1 && ballState[0] <= 3145728)
                                    || (slot == formationGroups[sideConfig[side][1]][1] && ballState[0] > 3145728))) {
                                fingerPos = candidate;
                                setState(candidate, -1, candidate[18],
                                        candidate[19] + -sinTable[candidate[20] + 64 & 0xFF] * 20, 17);
                                feederFound = true;
                            } else {
                                setState(candidate, side, candidate[18], candidate[19], 76);
                            }
                        }
                    }
                }
            }
            break;
            case 0x00080000:
            {
                modeState[0] = 220;
                ballPlayer = null;
                firstPoint = null;
                fingerPos = null;
                nextUnitA = null;
                nextUnitB = null;
                stateTimer = 40;
                // Follows the same steps as command 0x00002000, but gives slot 0 state 12 with no
                // position and passes 0 rather than 1 to findNearestPlayer.
                setState(units[activeSide][0], activeSide, 0, 0, 12);
                layoutTargets();
                boolean feederFound = false;
                for (int side = 0; side < 2; side++) {
                    for (int slot = 1; slot < 11; slot++) {
                        int[] candidate = units[side][slot];
                        if (candidate[51] < 2 && (candidate[10] & 0x01000000) == 0) {
                            if (side == activeSide && !feederFound
                                    && ((slot == 1 && ballState[0] <= 3145728)
                                    || (slot == formationGroups[sideConfig[side][1]][1] && ballState[0] > 3145728))) {
                                fingerPos = candidate;
                                setState(candidate, -1, candidate[18],
                                        candidate[19] + -sinTable[candidate[20] + 64 & 0xFF] * 20, 17);
                                feederFound = true;
                            } else {
                                setState(candidate, side, candidate[18], candidate[19], 76);
                            }
                        }
                    }
                }
                probe[0] = ballState[0];
                probe[1] = 5242880 + (ResourceUtil.nextRandom() % 10 << 16);
                int[] nearSelf = findNearestPlayer(probe, activeSide, 0);
                int[] nearRival = findNearestPlayer(probe, activeSide ^ 1, 0);
                findNearestPlayer(probe, activeSide, 0);
                int distSelf = nearestDistanceSquared;
                findNearestPlayer(probe, activeSide ^ 1, 0);
                if (distSelf > nearestDistanceSquared) {
                    nextUnitB = nearRival;
                } else {
                    nextUnitB = nearSelf;
                }
                if (gameMode == 2) {
                    if (activeSide == 1) {
                        nextUnitB = nearRival;
                    } else {
                        nextUnitB = nearSelf;
                    }
                }
            }
            break;
            case 0x00100000:
                aimPoint[0] = 3145728;
                aimPoint[1] = 5242880;
                aimPoint[6] = -5;
                activeSelection = aimPoint;
                AudioManager.playSound(1, false);
                applyState(0, 6);
                applyState(1, 6);
                stateTimer = 100;
                break;
            case 0x00200000:
                startSegment();
                // Set again after startSegment, so the stored command is 0x00200000 whatever that
                // call left in inputFlags.
                FifaCanvas.inputFlags = 0x00200000;
                break;
            case 0x00400000:
                loadStrings();
                break;
            case 0x01000000:
            {
                modeState[0] = 220;
                firstPoint = null;
                ballState[0] = 3145728;
                // The ball stays on its current half: y becomes 0x110000 below 0x500000, otherwise
                // 0x8F0000.
                ballState[1] = (ballState[1] < 5242880 ? 0x110000 : 0x8F0000);
                ballState[10] = 0;
                ballState[2] = 0;
                clearVelocity(ballState);
                int[] spawn;
                if (gameMode == 3) {
                    // Game mode 3 takes the unit that rankOrder names for the side instead of
                    // asking findAvailablePlayer.
                    spawn = units[activeSide][rankOrder[activeSide]];
                } else {
                    spawn = findAvailablePlayer(2, activeSide);
                }
                ballPlayer = spawn;
                // That unit stands 0x60000 from the ball, toward the middle y of 0x500000.
                setState(spawn, -1, ballState[0],
                        ballState[1] + (ballState[1] < 5242880 ? 0x60000 : -0x60000), 11);
                cursorPos[0] = 3145728;
                cursorPos[1] = 1376256;
                cursorPos[2] = 0;
                if (ballState[1] > 5242880) {
                    cursorPos[1] = 10485760 - cursorPos[1];
                }
            }
            break;
            case 0x08000000:
                upPressed = false;
                leftPressed = false;
                rightPressed = false;
                downPressed = false;
                lifeA = 50;
                lifeB = 50;
                animating = true;
                break;
            default:
                break;
        }
    }

    /**
     * Moves period one step forward and clears pauseCount and extraX before running the period's
     * setup. Periods 1, 2 and 4 restart play, 3 either extends a drawn match or closes it, and 5
     * hands over to state 6.
     */
    private static void advanceTurn() {
        difficulty++;
        pauseCount = 0;
        extraX = null;
        switch (difficulty) {
            case 1:
                phase = 0;
                // period + 1 & 1 gives side 0 for period 1 and side 1 for periods 2 and 4; flipped
                // swaps both.
                activeSide = difficulty + 1 & 1;
                if (flipped) {
                    activeSide = 1 - activeSide;
                }
                executeCommand(1, 0);
                break;
            case 2:
            case 4:
                if (difficulty == 2) {
                    // phase feeds the startTime calculation when command 0x40 resumes play, so
                    // play resumes at phase 45 in period 2 and phase 15 in period 4.
                    phase = 45;
                } else {
                    phase = 15;
                }
                activeSide = difficulty + 1 & 1;
                if (flipped) {
                    activeSide = 1 - activeSide;
                }
                ballState[0] = 3145728;
                ballState[1] = 5242880;
                ballState[10] &= ~0x60;
                applyState(0, 1);
                applyState(1, 1);
                executeCommand(8, 0);
                // Overrides the 50 that command 8 has just set.
                stateTimer = -1;
                break;
            case 3:
                // a drawn match goes on according to the tie-break setting
                if (sideConfig[0][8] == sideConfig[1][8] && awayGoals != 0) {
                    // awayGoals 1 and 3 restart play with phase 0 while period stays 3, so the next
                    // call moves on to period 4. awayGoals 2 goes straight to the game mode 3
                    // setup. Any other nonzero value returns without changing state.
                    switch (awayGoals) {
                        case 1:
                        case 3:
                            phase = 0;
                            activeSide = difficulty + 1 & 1;
                            if (flipped) {
                                activeSide = 1 - activeSide;
                            }
                            ballState[0] = 3145728;
                            ballState[1] = 5242880;
                            ballState[10] &= ~0x60;
                            applyState(0, 1);
                            applyState(1, 1);
                            executeCommand(8, 0);
                            stateTimer = -1;
                            return;
                        case 2:
                            ballState[0] = 3145728;
                            // Same placement as period 5: ball at the 0x300000 centre x and y
                            // 10354688, game mode 3, then changeState(6).
                            ballState[1] = 10354688;
                            gameMode = 3;
                            changeState(6);
                            return;
                        default:
                            return;
                    }
                }
                // Reached when the counts differ or awayGoals is 0. bannerId stays -1 unless
                // choiceFlag is 1.
                menuIndex = 4;
                bannerId = -1;
                if (choiceFlag == 1) {
                    bannerId = 23;
                }
                changeState(3);
                break;
            case 5:
                ballState[0] = 3145728;
                ballState[1] = 10354688;
                gameMode = 3;
                changeState(6);
                break;
            default:
                break;
        }
    }

    /**
     * Credits the opposing side, then picks the restart command from where the play ended. Both
     * possible commands are 0x00004000, with hitMode deciding what follows. Afterwards it resets
     * any unit remembered in firstPoint.
     */
    private static void finishTurn() {
        // Signed x offset from the 0x300000 centre line.
        int towardSlot = savedX - 3145728;
        int egg = FifaCanvas.savedY;
        if (sideConfig[playerSide][6] == 0) {
            // Mirrors y when the side's field 6 is 0, so the test below always measures from the
            // same end.
            egg = 10485760 - egg;
        }
        activeSide = playerSide ^ 1;
        // lastUnitType 4 counts in field 15; anything else counts in field 12.
        if (lastUnitType == 4) {
            sideConfig[playerSide ^ 1][15]++;
        } else {
            sideConfig[playerSide ^ 1][12]++;
        }
        // Example: savedX = 0x380000 gives towardSlot = 0x80000, inside ±0x1D0000. A mirrored y of
        // 0x100000 is at most 0x1B0000, so 0x01000000 is the next command; outside that box it is
        // 0x00020000.
        if (egg <= 1769472 && towardSlot >= -1900544 && towardSlot <= 1900544) {
            executeCommand(0x00004000, 0x01000000);
        } else {
            executeCommand(0x00004000, 0x00020000);
        }
        if (firstPoint != null) {
            setState(firstPoint, -1, 0, 0, 0);
            firstPoint = null;
        }
    }

    /**
     * Makes unit on side the ball holder and places the ball ahead of it. The previous holder is
     * released first, and the shot and charge flags are cleared when the hold does not carry over.
     */
    private static void selectUnit(int[] unit, int side) {
        // Compared before activeSide is replaced further down; it decides the clears and cooldown
        // at the end.
        boolean sideChanged = FifaCanvas.activeSide != side;
        sideConfig[0][3] = 0;
        sideConfig[1][3] = 0;
        int cell = ballState[18];
        int kind = units[cell & 1][cell >> 1][25];
        // A previous holder in state 9, 38 or 37 returns to state 0 if the new holder is on the
        // active side, or goes to state 14 otherwise. firstPoint is dropped if it pointed at that
        // unit.
        if (kind == 9 || kind == 38 || kind == 37) {
            if (side == FifaCanvas.activeSide) {
                setState(units[cell & 1][cell >> 1], -1, 0, 0, 0);
            } else {
                setState(units[cell & 1][cell >> 1], -1, 0, 0, 14);
                if (sideConfig[cell & 1][0] == 1 && units[cell & 1][cell >> 1] == FifaCanvas.firstPoint) {
                    FifaCanvas.firstPoint = null;
                }
            }
        }
        // With none of bits 0x0460 set in field 10, the charge and aim state always resets.
        // Otherwise it resets only when the old holder's field 28 (side in bit 0, slot above)
        // names a different unit from the new one.
        if ((ballState[10] & 0x0460) == 0) {
            bonusTime = 0;
            chargeLevel = 0;
            aimHeld = false;
            autoFirePending = false;
            spinHeld = false;
            finished = false;
        } else {
            int info = units[cell & 1][cell >> 1][28];
            if (side != (info & 1) || unit[13] != info >> 1) {
                bonusTime = 0;
                chargeLevel = 0;
                aimHeld = false;
                autoFirePending = false;
                spinHeld = false;
                finished = false;
            }
        }
        copyRange(unit, ballState, 3, 2);
        // Puts the ball 200/256 of a table step ahead along the unit's heading in field 17; the
        // +64 lookup gives the other axis.
        ballState[0] = unit[0] + (sinTable[unit[17] & 0xFF] * 200 >> 8);
        ballState[1] = unit[1] + (sinTable[unit[17] + 64 & 0xFF] * 200 >> 8);
        ballState[6] = 0;
        // Clears every flag, then sets only 0x80.
        ballState[10] = 0;
        ballState[10] |= 0x00000080;
        FifaCanvas.activeSide = side;
        // Example: unit[13] = 5 on side 1 stores 11, which command 0x00004000 and this method
        // decode back to side 1, slot 5.
        ballState[18] = unit[13] << 1 | side;
        // Slot 0 only gets field 26 set to 0x1D. Other units get state 75 when ballState[2] is at
        // least 313344, otherwise state 9. On a side whose field 0 is 1, they are also remembered
        // in firstPoint.
        if (unit[13] == 0) {
            unit[26] = 0x1D;
        } else if (ballState[2] >= 313344) {
            setState(unit, side, 0, 0, 75);
            if (sideConfig[side][0] == 1) {
                FifaCanvas.firstPoint = unit;
            }
        } else {
            setState(unit, side, 0, 0, 9);
            if (sideConfig[side][0] == 1) {
                FifaCanvas.firstPoint = unit;
            }
        }
        if (sideChanged) {
            closestFront = null;
            altEntity = null;
        }
        // A side change in game mode 4 sets the cooldown. Game mode 3 instead calls
        // recordPenaltyResult(false) on every selection.
        if (gameMode == 4 && sideChanged) {
            cooldown = 20;
        } else if (gameMode == 3) {
            recordPenaltyResult(false);
        }
    }

/*
 * Runs each frame's control decisions for a two-sided game with eleven units per side. handleInput
 * turns the human side's key bits into steering, charging, aiming and phase-specific flags.
 * triggerEvent and updateAi make the same kinds of choices for the computer side from random
 * draws, distances and headings. All of them share static state: positions in 16.16 fixed point,
 * headings on a 0..255 circle, and the selection flags finished, fireB, keepFront and keepRear,
 * plus a target packed into a unit's field 28. The inputFlags phase value and sideConfig[side][0]
 * choose which branch runs, and aimMode reflects whatever the last isInZone call matched.
 */

/**
 * Every field and method is static, so all calls read and write one shared set of state and none
 * of the methods shown needs an instance.
 */

    /**
     * On the human paths it receives the bonusTime value when key 0x20 is released with a nonzero
     * bonus.
     */
    private static int aggression;
    /**
     * Rises from 0 to 100 in steps of 20 while the action key is held. On release, a value below
     * 50 selects closestFront and 50 or more selects altEntity.
     */
    private static int chargeLevel;
    /**
     * Counts up by 20 to at most 100 while key 0x20 is held; the release path copies it to
     * aggression and raises flagU.
     */
    private static int bonusTime;
    /**
     * Either 0 or 1; activeSide ^ 1 indexes the opposing side, and a packed target ORs activeSide
     * into bit 0.
     */
    private static int activeSide;
    // ring buffer of recent key states
    /**
     * Maps a direction key combination (1, 2, 4, 8 or a pair such as 5 or 10) to a sector that is
     * shifted left by 5, so sector 3 becomes heading 96. frameBufB is the alternative table picked
     * by the difficulty/flipped test.
     */
    private static int[] frameBufA = new int[16];
    private static int[] frameBufB = new int[16];
    /**
     * Write index into eventBuffer, wrapped with & 0x3F so it stays in 0..63; bufferTail is set
     * equal to it after each read.
     */
    private static int bufferHead;
    private static int bufferTail;
    /**
     * Values 1 and 2 choose the computer's behaviour in the 0x82000 phases, and 3 disables the
     * end-of-turn request at the end of handleInput.
     */
    public static int gameMode;
    /**
     * Candidate targets for a short and a long selection: a charge under 50 uses closestFront, and
     * 50 or more uses altEntity. Either may be null, and most uses test for that first.
     */
    private static int[] closestFront;
    /**
     * The unit that the computer and aim code act on; state 12 in its field 25 gates almost every
     * branch that aims, charges or commits a target for it.
     */
    private static int[] ballPlayer;
    /**
     * Target point filled by triggerEvent: x and y in 16.16 fixed point, and a third component
     * built from 0x57800 plus a random part or set to 0.
     */
    private static int[] cursorPos;
    /**
     * Set when a front target is committed, while fireB is the rear counterpart. While either is
     * set, further charging is blocked.
     */
    private static boolean finished;
    /**
     * Takes the place of finished and fireB when fireSelected runs with aim assist in aimMode 0 or
     * 1; it also blocks charging.
     */
    private static boolean autoFirePending;
    /**
     * Index 0..2 of the zoneBounds rectangle that isInZone last matched; it keeps its old value
     * when no zone matches.
     */
    private static int aimMode;
    /**
     * Set from direction keys in phases 0x800, 0x10000, 0x2000000 and 0x8000000; the shown code
     * only sets these, never clears them.
     */
    private static boolean upPressed;
    private static boolean advancedMode;
    /**
     * Three inclusive rectangles {x0, y0, x1, y1} in whole units (16.16 values shifted right by
     * 16), tested in order by isInZone.
     */
    private static int[][] zoneBounds;
    /**
     * Counts down once for each qualifying opponent checked in updateAi, not once per frame; a
     * steer resets it to 15.
     */
    private static int aiCooldown = 0;
    /**
     * Decremented on every handleInput call. goalScored may be raised only while this is below
     * zero, after which it is set to 3, so at least four calls pass between two raises.
     */
    private static int stunTimer = 0;
    /**
     * Combined with difficulty 2 or 4 to choose frameBufA or frameBufB and to swap the direction
     * flags.
     */
    public static boolean flipped = false;
    /**
     * Manual aim heading on the 0..255 circle, held in [16, 112] or [144, 239] depending on which
     * half of the field ballPlayer stands in.
     */
    private static int aimOffset = 0;
    private static Mesh primaryMesh;
    private static Mesh secondaryMesh;
    private static Appearance primaryAppearance;
    private static Mesh tertiaryMesh;
    private static Appearance secondaryAppearance;

    /**
     * Sets the computer unit's heading in ballState[19] and decides whether to commit a target.
     * Three triggers are computed first, then the unit steers: away from an edge the probe point
     * crosses, away from an opponent facing it head-on, or back toward a target point. Finally
     * flagD raises flagU and stops, or else flagC or flagB commit closestFront or altEntity
     * through unit[28].
     */
    private static void updateAi(int[] unit) {
        // Subtraction binds tighter than >>, so this is (unit[0] - unit[18]) >> 8; dropping 8 bits
        // shrinks the values before they are squared.
        int altDx = unit[0] - unit[18] >> 8;
        int altDy = unit[1] - unit[19] >> 8;
        int flagB = 0;
        int flagC = 0;
        int flagD = 0;
        // 0x1900000 is 5120 squared, so flagB needs the unit more than 5120 (0x140000 before the
        // shift) from (unit[18], unit[19]). It also needs a y offset whose sign matches
        // sideConfig[activeSide][6] or unit[48] above 100, and in every case unit[48] above 15.
        if (altDx * altDx + altDy * altDy > 0x1900000
                && (altDy < 0 && sideConfig[activeSide][6] == 1
                        || altDy > 0 && sideConfig[activeSide][6] == 0
                        || unit[48] > 100)
                && unit[48] > 15) {
            flagB = 1;
        }
        // aimMode here is whatever the last isInZone call stored.
        if (aimAssist && (aimMode == 0 || aimMode == 1)) {
            flagC = 1;
        }
        // 0x850000 and 0x1A0000 lie near the two ends of the 0xA00000 y range, and
        // sideConfig[activeSide][6] picks which one applies.
        if ((sideConfig[activeSide][6] == 0 && ballState[1] > 8716288)
                || (sideConfig[activeSide][6] == 1 && ballState[1] < 1703936)) {
            // flagD also needs x strictly within 0x280000 of 0x300000: x 0x100000 gives diff
            // -0x200000 and qualifies, while x 0x40000 gives -0x2C0000 and does not.
            int diff = ballState[0] - 3145728;
            if (diff > -2621440 && diff < 2621440) {
                flagD = 1;
            }
        }
        int heading = unit[17];
        int steered = 0;
        // probe point ahead of the unit along its heading
        int probeX = unit[0] + sinTable[heading] * 10;
        // & 0xff wraps heading + 64 back onto the circle, so heading 200 reads entry 8.
        int probeY = unit[1] + sinTable[heading + 64 & 0xff] * 10;
        // 0x600000 and 0xA00000 are the x and y limits. A probe outside the x range always counts
        // as steered, but one outside only the y range turns without setting steered, so the
        // homing step below may overwrite it.
        if (probeX >= 0 && probeX <= 6291456) {
            if (probeY >= 0 && probeY <= 10485760) {
                for (int k = 0; k < 11; k++) {
                    // Only opponents whose field 30 is below 15 are considered.
                    if (units[activeSide ^ 1][k][30] < 15) {
                        int opponentFacing = units[activeSide ^ 1][k][29];
                        // Adding 128 turns the opponent's facing around, so an angleDiff near zero
                        // means the two face opposite ways.
                        int reversedFacing = opponentFacing + 128 & 0xff;
                        int angleDiff = reversedFacing - heading;
                        int turnSign = angleDiff > 0 ? 1 : -1;
                        // When the raw difference passes ±128, the short way round is the other
                        // direction, so the sign flips. For example, reversedFacing 10 and heading
                        // 250 give -240, so turnSign starts at -1 and flips to +1.
                        if (angleDiff < -128 || angleDiff > 128) {
                            turnSign *= -1;
                        }

                        if (angleDiff < 0) {
                            angleDiff = -angleDiff;
                        }
                        if (angleDiff > 128) {
                            // Continuing the example, 240 folds to 255 - 240 = 15.
                            angleDiff = 255 - angleDiff; // make sure its the small rotation
                        }

                        // --aiCooldown runs before the angle test for every qualifying opponent,
                        // so it drains faster when more opponents qualify. In the example, 15
                        // passes, and the new heading is 250 - 32 = 218, an eighth of a circle
                        // against turnSign.
                        if (--aiCooldown <= 0 && angleDiff <= 16) { // angle diff
                            steered = 1;
                            ballState[19] = heading + 32 * (-1 * turnSign) & 0xff;
                            aiCooldown = 15;
                        }
                    }
                }
            } else if ((unit[20] == 0 && probeX < 3145728)
                    || (unit[20] == 128 && probeX > 3145728)) {
                ballState[19] = heading + 32 & 0xff;
            } else {
                ballState[19] = heading - 32 & 0xff;
            }
        } else {
            // Probe beyond the x limits: the same unit[20] test, made against the edges 0 and
            // 0x600000 instead of the midline.
            if ((unit[20] == 0 && probeX < 0)
                    || (unit[20] == 128 && probeX > 6291456)) {
                ballState[19] = heading + 32 & 0xff;
            } else {
                ballState[19] = heading - 32 & 0xff;
            }
            steered = 1;
        }
        // The returned unit is dropped; only distance is read afterwards.
        findNearestPlayer(unit, activeSide ^ 1, 0);
        // With no steer this frame, a low unit[48] or a distance above 0xF0000 sends the unit
        // toward x = unit[18] and the y end chosen by sideConfig[activeSide][6].
        if (steered == 0 && (unit[48] < 5 || distance > 983040)) {
            // Both components are shifted right by 8 before ResourceUtil.atanLookup, the same scale the flagB
            // test uses.
            int targetDx = unit[18] - unit[0] >> 8;
            int targetDy = (sideConfig[activeSide][6] == 1 ? 0 : 0xA00000)
                    - unit[1] >> 8;

            int angle = ResourceUtil.atanLookup(targetDx, targetDy);
            ballState[19] = angle;
        }
        // flagD takes priority over target selection: flagU is raised and no target is committed.
        if (flagD != 0) {
            flagU = true;
            return;
        }
        // The target is stored as index << 1 | activeSide with the front candidate preferred;
        // index 0 is never committed here, because field 13 must be positive.
        if (flagC != 0 || flagB != 0) {
            if (closestFront != null && closestFront[13] > 0) {
                unit[28] = (closestFront[13] << 1 | activeSide);
                finished = true;
            } else if (altEntity != null && altEntity[13] > 0) {
                unit[28] = (altEntity[13] << 1 | activeSide);
                fireB = true;
            }
        }
    }

    /**
     * Makes the computer side's decision for the current phase and returns at once for a human
     * side. Phases 0x2000000 and 0x10000 wait for stateTimer to run out, and the masked phases
     * pick a random point and commit the unit nearest to it.
     */
    private static void triggerEvent() {
        if (sideConfig[activeSide][0] != 0) {
            return;
        }

        // Immediate decision: commit the front candidate, else the rear one, else nudge
        // ballPlayer[16] by nextRandom() % 55 and mask it back to 0..255.
        if (inputFlags == 256 && ballPlayer != null && ballPlayer[25] == 12) {
            if (closestFront != null) {
                keepFront = true;
                finished = true;
                ballPlayer[28] = (closestFront[13] << 1 | activeSide);
            } else if (altEntity != null) {
                keepRear = true;
                fireB = true;
                ballPlayer[28] = (altEntity[13] << 1 | activeSide);
            } else {
                ballPlayer[16] += ResourceUtil.nextRandom() % 55;
                ballPlayer[16] &= 0xFF;
            }
        }
        if (inputFlags == 33554432 && ballPlayer != null
                && ballPlayer[25] == 12 && --stateTimer <= 0) {
            // The offset is forced to a magnitude of at least 0x50000: 0x20000 becomes 0x50000,
            // -0x10000 and 0 become -0x50000, and 0x70000 is kept. The modulus keeps its magnitude
            // under 0xA0000.
            int offset = ResourceUtil.nextRandom() % 0xA0000;
            if (offset > 0) {
                if (offset < 0x50000) {
                    offset = 0x50000;
                }
            } else if (offset > -0x50000) {
                offset = -0x50000;
            }
            // lifeA and lifeB are 0x32 (50) plus a remainder modulo 50.
            lifeA = 0x32 + ResourceUtil.nextRandom() % 0x32;
            lifeB = 0x32 + ResourceUtil.nextRandom() % 0x32;
            cursorPos[0] = 0x300000 + offset;
            cursorPos[2] = 0x57800 + ResourceUtil.nextRandom() % 0x30000;

            flagU = true;
            dropPending = true;
        }

        if (inputFlags == 65536 && ballPlayer != null
                && ballPlayer[25] == 12 && --stateTimer <= 0) {
            // depth is measured from the 0xA00000 end, or from 0 when sideConfig[activeSide][6] is
            // 1. For example, ballState[1] 0x900000 gives depth 0x100000 with setting 0.
            int depth = 0xA00000 - ballState[1];
            if (sideConfig[activeSide][6] == 1) {
                depth = 0xA00000 - depth;
            }
            // Draws whose low byte is 65..255, about three quarters of them, take the drop path,
            // and only while depth is under 0x280000.
            if ((ResourceUtil.nextRandom() & 0xFF) > 64 && depth < 0x280000) {
                int offset = ResourceUtil.nextRandom() % 0xA0000;
                if (offset > 0) {
                    if (offset < 0x50000) {
                        offset = 0x50000;
                    }
                } else if (offset > -0x50000) {
                    offset = -0x50000;
                }

                lifeA = 0x32 + ResourceUtil.nextRandom() % 0x32;
                lifeB = 0x32 + ResourceUtil.nextRandom() % 0x32;
                dropPending = true;
                cursorPos[0] = 0x300000 + offset;
                // y is placed 100 in from the end chosen by sideConfig[activeSide][6].
                cursorPos[1] = sideConfig[activeSide][6] == 1 ? 100
                        : 0xA00000 - 100;
                cursorPos[2] = 0x57800 + ResourceUtil.nextRandom() % 0x30000;
                flagU = true;
            } else {
                int[] bestUnit = null;
                int bestScore = 0;
                // Picks the teammate with the highest field 30 below 50 that is in state 0 or 76,
                // is not ballPlayer itself, and lies on the side of ballPlayer given by
                // ballPlayer[20]: smaller x for 0, larger otherwise.
                for (int i = 0; i < 11; i++) {
                    int[] unit = units[activeSide][i];
                    if ((unit[25] == 0 || unit[25] == 76) && i != ballPlayer[13]
                            && unit[30] < 50 && unit[30] > bestScore) {
                        if (ballPlayer[20] == 0) {
                            if (unit[0] < ballPlayer[0]) {
                                bestScore = unit[30];
                                bestUnit = unit;
                            }
                        } else if (unit[0] > ballPlayer[0]) {
                            bestScore = unit[30];
                            bestUnit = unit;
                        }
                    }
                }
                // Fallback when no teammate qualified: the own-side unit nearest to ballPlayer.
                if (bestUnit == null) {
                    closestFront = findNearestPlayer(ballPlayer, activeSide, 0);
                } else {
                    closestFront = bestUnit;
                }
                keepFront = true;
                finished = true;
                ballPlayer[28] = (closestFront[13] << 1 | activeSide);
                // The cursor moves onto the chosen unit, with the third component zeroed.
                cursorPos[0] = closestFront[0];
                cursorPos[1] = closestFront[1];
                cursorPos[2] = 0;
            }
        }

        // Masked test, so any phase with bit 0x2000 or 0x80000 matches, and stateTimer is
        // decremented only when one of them does.
        if ((inputFlags & 0x82000) != 0 && --stateTimer <= 0) {
            if (gameMode == 1) {
                // In gameMode 1, draws with a low nibble of 11..15 (5 of 16) take the fingerPos
                // branch and the rest take nextUnitB.
                if ((ResourceUtil.nextRandom() & 0xF) > 10) {
                    if (fingerPos != null) {
                        finished = true;
                    }
                } else if (nextUnitB != null) {
                    fireB = true;
                }
            } else if (gameMode == 2) {
                if (nextUnitB != null) {
                    fireB = true;
                }
            }
        }

        // pick a random cursor target within the clamped area
        if ((inputFlags & 0xC00) == 0) {
            return;
        }
        if (ballPlayer == null || ballPlayer[25] != 12) {
            return;
        }
        // x is 0x300000 plus 0x10000 times the draw modulo 20, then clamped to 0x140000..0x4C0000.
        cursorPos[0] = (ResourceUtil.nextRandom() % 20) * 0x10000 + 0x300000;
        if (cursorPos[0] < 0x140000) {
            cursorPos[0] = 0x140000;
        }
        if (cursorPos[0] > 0x4C0000) {
            cursorPos[0] = 0x4C0000;
        }
        // 0x500000 is half of 0xA00000. Below it, y lands in 0x20000..0x280000, otherwise in
        // 0x780000..0x9E0000; a draw of 3 gives 0x140000 or 0x920000.
        if (ballState[1] < 0x500000) {
            cursorPos[1] = (ResourceUtil.nextRandom() % 10) * 0x10000 + 0x110000;
            if (cursorPos[1] > 0x280000) {
                cursorPos[1] = 0x280000;
            }
            if (cursorPos[1] < 0x20000) {
                cursorPos[1] = 0x20000;
            }
        } else {
            cursorPos[1] = (ResourceUtil.nextRandom() % 10) * 0x10000 + 0x8F0000;
            if (cursorPos[1] > 0x9E0000) {
                cursorPos[1] = 0x9E0000;
            }
            if (cursorPos[1] < 0x780000) {
                cursorPos[1] = 0x780000;
            }
        }
        // The own-side unit nearest the random point becomes the committed front target.
        closestFront = findNearestPlayer(cursorPos, activeSide, 0);
        if (closestFront != null) {
            keepFront = true;
            finished = true;
            ballPlayer[28] = (closestFront[13] << 1 | activeSide);
        }
    }

    /**
     * Turns keyState into actions for the current phase. It first records the key in the ring
     * buffer and, in steering phases, maps the newest entry to a heading. Then an else-if chain on
     * inputFlags handles charging, aiming and direction flags, and a fire press may finally
     * request the end of the turn. Several branches modify keyState in place, which changes what
     * the later checks see.
     */
    private static void handleInput() {
        // Reset every frame; the charging branches set them again while a target is still held.
        keepFront = keepRear = false;
        int flagA = 0;
        int flagB = 0;
        int flagC = 0;
        int flagD = 0;
        if (keyState != 0) {
            // store last input
            eventBuffer[bufferHead] = keyState;
            // & 0x3F wraps index 63 back to 0.
            bufferHead = (bufferHead + 1) & 0x3F;
            if (FifaCanvas.bufferTail != bufferHead) {
                int tail = FifaCanvas.bufferTail;
                // Steering applies only to a human side, outside phases with any of bits 0x13, and
                // while ballState[10] carries one of the 0x460 bits.
                if ((inputFlags & 0x13) == 0
                        && sideConfig[activeSide][0] == 1
                        && (ballState[10] & 0x460) != 0) {
                    // Only the entry at the tail is read, and the tail then jumps to the head, so
                    // any entries between them are skipped.
                    switch (eventBuffer[tail]) {
                    default:
                        break;
                    case 1:
                    case 2:
                    case 4:
                    case 5:
                    case 6:
                    case 8:
                    case 9:
                    case 10:
                        // steering
                        if (firstPoint != null && firstPoint[25] == 10) {
                            int direction;
                            // frameBufA is used when "difficulty is 2 or 4" equals flipped,
                            // otherwise frameBufB; for example, difficulty 1 and not flipped uses
                            // frameBufA.
                            if (((difficulty == 2)|| (difficulty == 4)) && flipped || ((difficulty != 2)&& (difficulty != 4))&& !flipped) {
                                direction = frameBufA[(eventBuffer[tail])];
                            } else {
                                direction = frameBufB[(eventBuffer[tail])];
                            }
                            // The sector times 32 (<< 5) gives a 0..255 heading, written to both
                            // ballState[19] and firstPoint[16].
                            ballState[19] = firstPoint[16] = (direction << 5)
                                    & 0xFF;
                        }
                        bufferTail = bufferHead;
                        break;
                    case 16:
                        if (firstPoint != null && firstPoint[25] == 10) {
                            if (bonusTime != 0) {
                                bonusTime = 0;
                            }
                            if (closestFront != null) {
                                if (altEntity == null) {
                                }
                            }
                            // Key 0x10 in this phase charges by 20, up to 100, after clearing
                            // bonusTime.
                            chargeLevel += 20;
                            if (chargeLevel > 100) {
                                chargeLevel = 100;
                            }
                        }
                        break;
                    case 32:
                        if (firstPoint != null && firstPoint[25] == 10) {
                            if (chargeLevel != 0) {
                                chargeLevel = 0;
                            }
                            bonusTime += 20;
                            if (bonusTime > 100) {
                                bonusTime = 100;
                            }
                            // Key 0x20 resets the charge, adds to bonusTime and copies
                            // firstPoint[20] into firstPoint[16].
                            firstPoint[16] = firstPoint[20];
                        }
                        break;
                    }
                }
                bufferTail = bufferHead;
            }
        }
        // Counts down on every call; the goalScored branches below depend on it.
        stunTimer--;
        // if charging and you have a valid front target
        if (closestFront != null && chargeLevel > 0) {
            keepFront = true;
        }
        if (altEntity != null && chargeLevel > 0) {
            keepRear = true;
        }
        // Phases with any of bits 0xB: either action key restores the units.
        if ((inputFlags & 0xB) != 0) {
            if ((keyState & 0x30) != 0) {
                resetPlayerPositions();
            }
        } else if (inputFlags == 0x10) {
            if (keyState != 0) {
                kickoffReady = true;
            }
        } else if ((inputFlags & 0x40) != 0) {
            if (firstPoint != null) {
                updateFacing(firstPoint, (keyState & 0xF));
            }
            if (firstPoint != null && firstPoint[25] == 9) {
                // Once the charge passes 50 the held key is stripped, which forces the release
                // path. Holding gives 20, 40, 60, and on the next call fireSelected runs with 60
                // and picks the rear target.
                if ((keyState & 0x10) != 0 && chargeLevel > 50) {
                    keyState &= ~0x10;
                }
                // Charging is blocked while any selection (finished, fireB or autoFirePending) is
                // pending.
                if ((keyState & 0x10) != 0 && chargeLevel != 100 && !finished
                        && !autoFirePending && !fireB) {
                    if (closestFront != null) {
                        keepFront = true;
                    }
                    if (altEntity != null) {
                        keepRear = true;
                    }
                    chargeLevel += 20;
                    if (chargeLevel > 100) {
                        chargeLevel = 100;
                    }
                } else {
                    if (chargeLevel != 0) {
                        fireSelected();
                        chargeLevel = 0;
                    }
                }
                // bonusTime grows by 20 per call up to 100 while 0x20 is held and flagU is clear.
                // On release, a nonzero value becomes aggression and raises flagU.
                if ((keyState & 0x20) != 0 && bonusTime != 100 && !flagU) {
                    bonusTime += 20;
                    if (chargeLevel > 100) {
                        chargeLevel = 100;
                    }
                } else {
                    if (bonusTime != 0) {
                        flagU = true;
                        aggression = bonusTime;
                        bonusTime = 0;
                    }
                }

            } else if (firstPoint != null && firstPoint[25] == 13) {
                // Fire clears keyState, so the 0x20 check below cannot also act in the same call.
                if ((keyState & 0x10) != 0) {
                    if (stunTimer < 0) {
                        goalScored = true;
                        stunTimer = 3;
                    }
                    keyState = 0;
                }
                if ((keyState & 0x20) != 0) {
                    keyState = 0;
                    setState(firstPoint, -1, 0, 0, 48);
                }
            } else if (activeSide != 0) {
                // When firstPoint is in neither state 9 nor 13, only activeSide 1 reacts here,
                // whatever keys are held.
                if (stunTimer < 0) {
                    goalScored = true;
                    stunTimer = 3;
                }
                keyState = 0;
            }
        } else if (inputFlags == 256 && sideConfig[activeSide][0] == 1) {
            if (ballPlayer != null && ballPlayer[25] == 12) {
                // manual aim
                if ((keyState & 1) != 0) {
                    // Keys 1 and 2 move the aim by 4 heading steps per call.
                    aimOffset -= 4;
                } else if ((keyState & 2) != 0) {
                    aimOffset += 4;
                }
                int margin = 16;
                // The aim is held in [16, 112] when ballPlayer[0] is below the 0x300000 midline,
                // and in [144, 239] otherwise. For example, 130 becomes 112 on the left half and
                // 144 on the right.
                if (ballPlayer[0] < 0x300000) {
                    if (aimOffset < margin) {
                        aimOffset = margin;
                    } else if (aimOffset > 128 - margin) {
                        aimOffset = 128 - margin;
                    }
                } else if (aimOffset < 128 + margin) {
                    aimOffset = 128 + margin;
                } else if (aimOffset > 0xFF - margin) {
                    aimOffset = 0xFF - margin;
                }
                ballPlayer[17] = aimOffset;
                ballPlayer[16] = aimOffset;
                // charge and fire
                if ((keyState & 0x10) != 0 && chargeLevel > 50) {
                    keyState &= ~0x10;
                }
                if ((keyState & 0x10) != 0 && chargeLevel != 100 && !finished
                        && !autoFirePending && !fireB) {
                    if (closestFront != null) {
                        keepFront = true;
                    }
                    if (altEntity != null) {
                        keepRear = true;
                    }
                    chargeLevel += 20;
                    if (chargeLevel > 100) {
                        chargeLevel = 100;
                    }
                } else {
                    if (chargeLevel != 0) {
                        // a charge of 50 or more targets the rear unit
                        if (chargeLevel < 50 && closestFront != null) {
                            keepFront = true;
                            finished = true;
                            ballPlayer[28] = (closestFront[13] << 1 | activeSide);
                        } else if (chargeLevel >= 50 && altEntity != null) {
                            keepRear = true;
                            fireB = true;
                            ballPlayer[28] = (altEntity[13] << 1 | activeSide);
                        }
                    }
                    chargeLevel = 0;
                }
            }
        } else if ((inputFlags & 0x82000) != 0
                && sideConfig[activeSide][0] == 1) {
            if (ballPlayer != null && ballPlayer[25] == 12) {
                // Release here chooses by charge strength but only raises a flag; no target is
                // written into ballPlayer[28].
                if ((keyState & 0x10) != 0 && chargeLevel > 50) {
                    keyState &= ~0x10;
                }
                if ((keyState & 0x10) != 0 && chargeLevel != 100 && !finished
                        && !autoFirePending && !fireB) {
                    if (closestFront != null) {
                        keepFront = true;
                    }
                    if (altEntity != null) {
                        keepRear = true;
                    }
                    chargeLevel += 20;
                    if (chargeLevel > 100) {
                        chargeLevel = 100;
                    }
                } else {
                    if (chargeLevel != 0) {
                        if (chargeLevel < 50) {
                            if (fingerPos != null) {
                                finished = true;
                            }
                        } else if (chargeLevel >= 50) {
                            if (nextUnitB != null) {
                                fireB = true;
                            }
                        }
                    }
                    chargeLevel = 0;
                }
            }
        } else if (inputFlags == 0x800 && sideConfig[activeSide][0] == 1) {
            // Direction keys set upPressed, downPressed, leftPressed or rightPressed, swapped when "difficulty
            // is 2 or 4" differs from flipped, the opposite of the test that chooses the steering
            // table.
            if ((keyState & 4) != 0) {
                if ( ((difficulty == 2)|| (difficulty == 4))&& !flipped || ((difficulty != 2)&& (difficulty != 4))&& flipped) {
                    downPressed = true;
                } else {
                    upPressed = true;
                }
            }
            if ((keyState & 8) != 0) {
                if ( ((difficulty == 2)|| (difficulty == 4))&& !flipped || ((difficulty != 2)&& (difficulty != 4))&& flipped) {
                    upPressed = true;
                } else {
                    downPressed = true;
                }
            }
            if ((keyState & 1) != 0) {
                if ( ((difficulty == 2)|| (difficulty == 4))&& !flipped || ((difficulty != 2)&& (difficulty != 4))&& flipped) {
                    rightPressed = true;
                } else {
                    leftPressed = true;
                }
            }
            if ((keyState & 2) != 0) {
                if ( ((difficulty == 2)|| (difficulty == 4))&& !flipped || ((difficulty != 2)&& (difficulty != 4))&& flipped) {
                    leftPressed = true;
                } else {
                    rightPressed = true;
                }
            }
            if (ballPlayer != null && ballPlayer[25] == 12) {
                if ((keyState & 0x10) != 0 && chargeLevel > 50) {
                    keyState &= ~0x10;
                }
                // Charging in this phase ignores closestFront and altEntity, and release only
                // raises finished or fireB.
                if ((keyState & 0x10) != 0 && chargeLevel != 100 && !finished && !autoFirePending && !fireB) {
                    chargeLevel += 20;
                    if (chargeLevel > 100) {
                        chargeLevel = 100;
                    }
                } else {
                    if (chargeLevel != 0) {
                        if (chargeLevel < 50) {
                            finished = true;
                        } else if (chargeLevel >= 50) {
                            fireB = true;
                        }
                    }
                    chargeLevel = 0;
                }
            }
        } else if (inputFlags == 0x10000) {
            if ((keyState & 4) != 0) {
                if ( ((difficulty == 2)|| (difficulty == 4))&& !flipped || ((difficulty != 2)&& (difficulty != 4))&& flipped) {
                    downPressed = true;
                } else {
                    upPressed = true;
                }
            }
            if ((keyState & 8) != 0) {
                if ( ((difficulty == 2)|| (difficulty == 4))&& !flipped || ((difficulty != 2)&& (difficulty != 4))&& flipped) {
                    upPressed = true;
                } else {
                    downPressed = true;
                }
            }
            if ((keyState & 1) != 0) {
                if ( ((difficulty == 2)|| (difficulty == 4))&& !flipped || ((difficulty != 2)&& (difficulty != 4))&& flipped) {
                    rightPressed = true;
                } else {
                    leftPressed = true;
                }
            }
            if ((keyState & 2) != 0) {
                if ( ((difficulty == 2)|| (difficulty == 4))&& !flipped || ((difficulty != 2)&& (difficulty != 4))&& flipped) {
                    leftPressed = true;
                } else {
                    rightPressed = true;
                }
            }
            if (ballPlayer != null && ballPlayer[25] == 12) {
                // Without advancedMode, key 0x20 instead sets ballPlayer[26] and calls
                // executeCommand with 0x8000000, the value the branch below matches.
                if (advancedMode) {
                    if ((keyState & 0x10) != 0 && chargeLevel > 50) {
                        keyState &= ~0x10;
                    }
                    if ((keyState & 0x10) != 0 && chargeLevel != 100
                            && !finished && !autoFirePending && !fireB) {
                        chargeLevel += 20;
                        if (chargeLevel > 100) {
                            chargeLevel = 100;
                        }
                    } else {
                        if (chargeLevel != 0) {
                            if (chargeLevel < 50) {
                                finished = true;
                            } else if (chargeLevel >= 50) {
                                fireB = true;
                            }
                        }
                        chargeLevel = 0;
                    }
                } else if ((keyState & 0x20) != 0) {
                    keyState = 0;
                    ballPlayer[26] = 0x16;
                    executeCommand(0x8000000, 0x8000);
                }
            }
        } else if (inputFlags == 0x2000000
                && sideConfig[activeSide][0] == 1) {
            // Direction flags in this phase are never swapped by difficulty or flipped.
            if ((keyState & 4) != 0) {
                upPressed = true;
            }
            if ((keyState & 8) != 0) {
                downPressed = true;
            }
            if ((keyState & 1) != 0) {
                leftPressed = true;
            }
            if ((keyState & 2) != 0) {
                rightPressed = true;
            }
            if (ballPlayer != null && ballPlayer[25] == 12) {
                if ((keyState & 0x20) != 0) {
                    keyState = 0;
                    ballPlayer[26] = 68;
                    // 134217728 is 0x8000000 and 67108864 is 0x4000000.
                    executeCommand(134217728, 67108864);
                }
            }
        } else if (inputFlags == 0x8000000) {
            if ((keyState & 4) != 0) {
                upPressed = true;
            }
            if ((keyState & 8) != 0) {
                downPressed = true;
            }
            if ((keyState & 1) != 0) {
                leftPressed = true;
            }
            if ((keyState & 2) != 0) {
                rightPressed = true;
            }
            if ((keyState & 0x20) != 0) {
                keyState = 0;
                // Passes 0x10000000, the value the next branch matches, together with the current
                // hitMode.
                executeCommand(268435456, hitMode);
            }
        } else if (inputFlags == 0x10000000) {
            if (ballPlayer != null && ballPlayer[25] == 12) {
                if ((keyState & 0x20) != 0 && bonusTime != 100 && !flagU) {
                    bonusTime += 20;
                    if (chargeLevel > 100) {
                        chargeLevel = 100;
                    }
                } else {
                    if (bonusTime != 0) {
                        flagU = true;
                        aggression = bonusTime;
                        bonusTime = 0;
                    }
                }
            }
        } else if (inputFlags == 0x400000 && (keyState & 0x30) != 0) {
            keyState = 0;
        }

        // Runs after the phase branch, so a keyState cleared or stripped of 0x10 above, for
        // example by the charge cap, makes no end-of-turn request. ballPlayer must be in state 11
        // or 29, or be unit 0 in state 12.
        if ((inputFlags & 0xF2D00) != 0 && ballPlayer != null
                && (ballPlayer[25] == 11 || ballPlayer[25] == 29
                        || (ballPlayer[13] == 0 && ballPlayer[25] == 12))
                && gameMode != 3) {
            if ((keyState & 0x10) != 0) {
                endTurnPending = true;
            }
        }
    }

    /**
     * Converts ballState's position to whole units and reports whether it lies in one of the three
     * zoneBounds rectangles, storing the first match in aimMode. When the opposing side's
     * sideConfig[..][6] is 1, y is mirrored so the zones serve both orientations.
     */
    private static boolean isInZone() {
        int zX;
        int zY;

        zX = ballState[0] >> 16;
        zY = ballState[1] >> 16;
        if ((activeSide == 1 && sideConfig[0][6] == 1)
                || (activeSide == 0 && sideConfig[1][6] == 1)) {
            // Mirror example: ballState[1] 0x140000 gives y 20, which becomes 140.
            zY = 160 - zY;
        }

        for (int i = 0; i < 3; i++) {
            if (zX >= zoneBounds[i][0] && zX <= zoneBounds[i][2]) {
                if (zY >= zoneBounds[i][1] && zY <= zoneBounds[i][3]) {
                    aimMode = i;
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Applies the same mirroring as isInZone, then tests y against 0..53 inclusive: y 53 passes,
     * while 54 and any negative value fail.
     */
    private static boolean isInBottomBand() {
        int zX = ballState[0] >> 16;
        int zY = ballState[1] >> 16;
        if ((activeSide == 1 && sideConfig[0][6] == 1) ||
            (activeSide == 0 && sideConfig[1][6] == 1)) {
            zY = 160 - zY;
        }

        if (zY >= 0 && zY <= 53) {
            return true;
        }
        return false;
    }

    /**
     * Commits the charged selection for firstPoint. Under 50, only the front candidate qualifies;
     * at 50 or more the rear is preferred, with the front as fallback. Candidates whose field 13
     * is 0 are skipped, and with nothing chosen the charge is cleared.
     */
    private static void fireSelected() { // finish charge
        int chargeSelected = 0;

        if (chargeLevel < 50) {
            if (closestFront != null && closestFront[13] != 0) {
                chargeSelected = 1; // fire front unit
            }
        } else {
            if (altEntity != null && altEntity[13] != 0) {
                chargeSelected = 2;
            } else if (closestFront != null && closestFront[13] != 0) {
                chargeSelected = 1;
            }
        }

        switch (chargeSelected) {
        case 2:
            fireB = true;
            keepRear = true;
            // The target is written to firstPoint, not ballPlayer; index 4 on side 1 packs to 9.
            firstPoint[28] = (altEntity[13] << 1 | activeSide);
            break;
        case 1:
            finished = true;
            keepFront = true;
            firstPoint[28] = (closestFront[13] << 1 | activeSide);
            break;
        default:
            chargeLevel = 0;
            break;
        }

        // Aim assist turns any choice into autoFirePending, clearing finished and fireB but
        // leaving keepFront, keepRear and firstPoint[28] as set above.
        if (aimAssist && (aimMode == 0 || aimMode == 1)) {
            autoFirePending = true;
            finished  = false;
            fireB  = false;
        }
    }

    /**
     * Per-tick entry point: cooldown3 is counted down before handleInput reads the keys.
     */
    private static void tickAndHandleInput() {
        cooldown3--;
        handleInput();
    }

/*
 * Steers units on two sides: a direction input becomes an eight-way turn of at most one step, the
 * computer side picks which unit to follow with some hysteresis, teammates and opponents ahead or
 * behind are scored by distance and angle, and action codes are drawn from random tables that
 * depend on position. All state is static and shared, with angles on a 256-step circle and
 * positions shifted right by 16 to get whole units. updateFacing and chooseFrontTarget share
 * cooldown2, so a turn holds off re-picking targets, and selectTarget asks shouldHoldTarget first
 * and clears goalScored after every pass.
 */
	/**
	 * cooldown3 and lastFrame together make updateFacing ignore a repeat of the same input until
	 * cooldown3 runs out.
	 */
	private static int cooldown3;
	private static int lastFrame;
	private static int[] sideBest;
	private static int[] sideRear;
	/**
	 * Set to 3 or 5 by updateFacing and to 5 by chooseFrontTarget; while it is above zero, small
	 * heading changes do not trigger a new target pick.
	 */
	private static int cooldown2;
	private static int lastRepathAngle;
	private static boolean aimAssist, goalScored, keepRear, keepFront;
	private static int lifeA, lifeB, inputFlags;
	private static boolean aiFlag = false;
	private static int meshIndex;
	
	
	private static void updateFacing(int[] unit, int frame)
	{
		// A frame of 0 is no direction and leaves everything unchanged.
		if (frame == 0) { return; }
		if (cooldown3 > 0 && lastFrame == frame)
		{
			return;
		}
		int newpos;
		// table A when "difficulty is 2 or 4" agrees with flipped
		if ((difficulty != 2 && difficulty != 4 || flipped) && (difficulty == 2 || difficulty == 4 || !flipped))
		{
			newpos = frameBufA[frame];
		} else
		{
			newpos = frameBufB[frame];
		}
		
		// Rounds the 256-step angle to one of eight 32-step sectors; for example 24 + 8 = 32,
		// shifted right by 5 gives sector 1.
		int cur = unit[16] + 8 >> 5;
		
		int dir = newpos - cur;
		
		int state = 0;
		// These pairs lie far apart on the circle; forcing dir to plus or minus 2 turns them into
		// a single step in a fixed direction instead of a jump.
		if ((newpos == 1 && cur == 7) || (newpos == 0 && cur == 6) || (newpos == 6 && cur == 3)
				|| (newpos == 0 && cur == 5) || (newpos == 2 && cur == 7) || (newpos == 4 && cur == 1))
		{
			dir = 2;
		}
		
		if ((newpos == 7 && cur == 1) || (newpos == 6 && cur == 0) || (newpos == 0 && cur == 3)
				|| (newpos == 2 && cur == 5) || (newpos == 4 && cur == 7) || (newpos == 6 && cur == 1))
		{
			dir = -2;
		}
		
		int absdir = dir;
		if (absdir < 0)
		{
			absdir = -absdir;
		}
		
		// A gap of two sectors moves only one sector: cur 1 and newpos 3 give dir 2, so newpos
		// becomes 2. The & 7 wraps cur 7 + 1 back to 0.
		if (absdir == 2)
		{
			if (dir > 0)
			{
				state = cur + 1;
			} else
			{
				state = cur - 1;
			}
			
			newpos = state & 7;
			cooldown2 = 3;
		} else
		{
			cooldown2 = 5;
		}
		
		cooldown3 = 3;
		lastFrame = frame;
		
		// Turns the sector back into an angle, for example sector 2 gives 64.
		int angle = newpos << 5;
		
		if (unit[25] == 9)
		{
			// Circular distance between the old and new heading; above 110 (nearly a half turn of
			// 128) the unit is moved into state 32 through setState.
			int tatr = ballState[19] - angle;
			if (tatr < 0)
			{
				tatr = -tatr;
			}
			if (tatr > 128)
			{
				tatr = 256 - tatr;
			}
			
			if (tatr > 110 && unit[25] != 32)
			{
				setState(unit, activeSide, 0, 0, 32);
			}
			
			ballState[19] = angle;
			
		} else if (unit[25] == 13)
		{
			int[] unit2 = units[activeSide][ballState[18] >> 1];
			int tatr = unit[29] - angle;
			// ts records which way the turn runs and is flipped when the raw difference wraps past
			// half a circle.
			int ts = tatr > 0 ? 1 : -1;
			
			if (tatr < -128 || tatr > 127)
			{
				ts *= -1;
			}
			
			if (tatr < 0)
			{
				tatr = -tatr;
			}
			
			if (tatr > 128)
			{
				tatr = 256 - tatr;
			}
			
			// Only when the unit is already within 16 steps of unit[29] and close (unit[30] under
			// 7) is the heading bent. It aims at a point beside unit2, offset 16 steps either side
			// of unit2's heading, with the side chosen by ts; otherwise it snaps to unit[29].
			if (tatr < 16 && unit[30] < 7)
			{
				if ((ballState[10] & 128) != 0x0
						&& unit2[25] == 9 && unit2[30] < unit[30])
				{
					tatr = unit[29] - unit2[17];
					ts = tatr > 0 ? 1 : -1;
					
					if (tatr < -128 || tatr > 128)
					{
						ts *= -1;
					}
					
					if (tatr < 0)
					{
						tatr = -tatr;
					}
					
					if (tatr > 128)
					{
						tatr = 256 - tatr;
					}
					
					if (ts == -1)
					{
						angle = (ResourceUtil.atanLookup(
								((unit2[0] + (sinTable[(unit2[17] + 16 & 0xff)] << 1)) - unit[0]) >> 8,
								((unit2[1] + (sinTable[((unit2[17] + 16 + 64) & 0xff)] << 1)) - unit[1])
										>> 8));
					} else
					{
						angle = (ResourceUtil.atanLookup(
								((unit2[0] + (sinTable[(unit2[17] - 16 & 0xff)] << 1)) - unit[0]) >> 8,
								((unit2[1] + (sinTable[((unit2[17] - 16 + 64) & 0xff)] << 1)) - unit[1])
										>> 8));
					}
					
				} else
				{
					angle = unit[29];
				}
			}
			
			unit[16] = angle;
		} else if (unit[25] == 12)
		{
			unit[16] = angle;
		}
	}
	
	//false keeps the current target, true lets a new one be selected
	private static boolean shouldHoldTarget()
	{
		int side = -1;
		// side is the opposite of the side whose sideConfig entry 0 is zero.
		if (sideConfig[0][0] == 0)
		{
			side = 1;
		} else
		{
			side = 0;
		}
		
		if (firstPoint == null)
		{
			return true;
		}
		
		int unitState = firstPoint[25];
		// While the controlled side is the picking side and the unit is in any non-zero state, the
		// current pick is kept.
		if (activeSide == side && unitState != 0)
		{
			return false;
		}
		
		if (goalScored || (firstPoint[27] > 0 && firstPoint[25] != 32))
		{
			return true; //reselect
		}
		
		int tatr = ResourceUtil.atanLookup(ballState[3], ballState[4]);
		int rank = firstPoint[30];
		// Adding 128 reverses unit[29] before comparing it with the ball's movement angle. For
		// example 10 + 128 = 138 against 150 gives 12, inside the 64-step quarter turn, so a rank
		// under 25 keeps the target.
		int tatr2 = ((firstPoint[29] + 128) & 0xff) - tatr;
		
		if (tatr2 < 0)
		{
			tatr2 = -tatr2;
		}
		
		if (tatr2 > 128)
		{
			tatr2 = 256 - tatr2;
		}
		
		if (rank < 25 && tatr2 < 64)
		{
			return false; //dont reselect
		} else if (activePlayer != null)
		{
			tatr = firstPoint[29] & 0xff;
			// activePlayer[20] of 128 or 0 selects which half of the circle counts as favourable;
			// favourable facings keep the target up to rank 50, the others only up to 30. With
			// activePlayer null, anything past the first test is re-picked.
			if ((activePlayer[20] == 128 && (tatr > 192 || tatr < 64))
					|| ((activePlayer[20] == 0) && (tatr <= 192 && tatr >= 64)))
			{
				if (rank < 50)
				{
					return false; //dont reselect
				}
			} else
			{
				if (rank < 30)
				{
					return false; //dont reselect
				}
			}
		}
		
		return true; //reselect
	}
	
	//ai selecting new target if necessary
	private static void selectTarget()
	{
		if (!shouldHoldTarget())
		{
			return;
		}
		
		// Each pair is {best distance, slot}; slot -1 means none found, and since slots start at 1
		// the later > 0 tests mean a candidate exists.
		int[] closest = new int[] { 1000, -1 };
		int[] closest2 = new int[] { 1000, -1 };
		int[] closest3 = new int[] { 1000, -1 };
		int[] nearest = new int[] { 1000, -1 };
		int ballAngle = ResourceUtil.atanLookup(ballState[3], ballState[4]);
		int side = 0;
		
		if (sideConfig[0][0] == 0)
		{
			side = 1;
		}
		
		for (int i = 1; i < 11; i++)
		{
			int[] unit = units[side][i];
			
			if (unit[27] > 0 && unit[25] != 74)
			{
				continue;
			}
			
			if (unit[25] == 38 || unit[25] == 37)
			{
				continue;
			}
			
			// Right after a goal, the previously picked slot is excluded so a different unit is
			// chosen.
			if (goalScored && firstPoint != null && i == firstPoint[13])
			{
				continue;
			}
			
			int tatr2 = 0;
			int tatr = 0;
			
			if ((ballState[10] & 32) == 0)
			{
				tatr2 = unit[30];
				tatr = (unit[29] + 128) & 0xFF;
			} else
			{ // distance and angle from the target point
				// Measures from curveX[3] and curveY[3], which are shifted up by 10 to match
				// unit positions, and turns the difference back into whole units before the square
				// root.
				int tatr3 = (curveX[3] << 10) - unit[0] >> 16;
				int tatr4 = (curveY[3] << 10) - unit[1] >> 16;
				tatr2 = ResourceUtil.isqrt(tatr3 * tatr3 + tatr4 * tatr4);
				tatr = ResourceUtil.atanLookup(tatr3, tatr4);
			}
			
			int tatr3 = tatr - ballAngle;
			
			if (tatr3 < 0)
			{
				tatr3 = -tatr3;
			}
			
			if (tatr3 > 128)
			{
				tatr3 = 256 - tatr3;
			}
			
			// The thresholds match shouldHoldTarget, so a freshly picked unit is not dropped on
			// the next call. A unit taken as closest is not offered to the two softer lists but
			// can still become nearest.
			if (tatr2 < closest[0] && tatr2 < 25 && tatr3 < 64)
			{
				closest[0] = tatr2;
				closest[1] = i;
			} else if (activePlayer != null)
			{
				int facing = unit[29] & 0xff;
				if ((activePlayer[20] == 128 && (facing > 192 || facing < 64))
						|| ((activePlayer[20] == 0) && (facing <= 192 && facing >= 64)))
				{
					if (tatr2 < 50 && tatr2 < closest2[0])
					{
						closest2[0] = tatr2;
						closest2[1] = i;
					}
				} else
				{
					if (tatr2 < 30 && tatr2 < closest3[0])
					{
						closest3[0] = tatr2;
						closest3[1] = i;
					}
				}
			}
			
			if (tatr2 < nearest[0])
			{
				nearest[0] = tatr2;
				nearest[1] = i;
			}
			
		}
		
		// Priority is closest, then the favourable-half pick, then the other half, then plain
		// nearest; nothing changes unless sideConfig[side][0] is 1, but goalScored is cleared in
		// every case.
		if (sideConfig[side][0] == 1)
		{
			if (closest[1] > 0)
			{
				firstPoint = units[side][closest[1]];
			} else if (closest2[1] > 0)
			{
				firstPoint = units[side][closest2[1]];
			} else if (closest3[1] > 0)
			{
				firstPoint = units[side][closest3[1]];
			} else if (nearest[1] > 0)
			{
				firstPoint = units[side][nearest[1]];
			}
		}
		
		goalScored = false;
	}
	
	private static int angleDelta(int first, int second)
	{
		// Circular gap between two 256-step angles; for example 10 and 250 give 240, and 255 - 240
		// = 15.
		int tatr = first - second;
		if (tatr < 0) { tatr = -tatr; }
		if (tatr > 128)
		{
			tatr = 255 - tatr;
		}
		return tatr;
	}
	
	private static void chooseFrontTarget(int[] unit2)
	{
		// Holds off re-picking during the cooldown unless the heading has swung 32 steps or more
		// from the last re-pick.
		if (cooldown2 > 0 && angleDelta(lastRepathAngle, ballState[19]) < 32)
		{
			return;
		}
		
		int[] prevFront = closestFront;
		int[] prevAlt = altEntity;
		int wdist = 256;
		int best0 = (1 << 30);
		int best1 = (1 << 30);
		int frontRange = 45;
		int rearRange = 90;
		
		// Bit 256 of inputFlags narrows the rear band, moving the split to 55 and the rear limit
		// to 65.
		if ((inputFlags & 256) != 0)
		{
			frontRange = 55;
			rearRange = 65;
		}
		
		if (!keepFront)
		{
			closestFront = null;
		}
		if (!keepRear)
		{
			altEntity = null;
		}
		
		for (int i = 1; i < 11; i++)
		{
			int[] unit = units[activeSide][i];
			
			// Skips the unit whose slot unit2[13] names, along with units where unit[51] is 2 or
			// more or bit 0x1000000 of field 10 is set.
			if (unit2[13] == i)
			{
				continue;
			}
			
			if (unit[51] >= 2)
			{
				continue;
			}
			
			if ((unit[10] & 0x1000000) != 0)
			{
				continue;
			}
			
			int tatr = ballState[19];
			
			if (aimAssist && (aimMode == 0 || aimMode == 1))
			{ // measure against a fixed point instead
				// (3 << 20) equals 48 << 16, so the fixed point is x 48 and y 15 or 145, picked by
				// sideConfig[activeSide][6].
				int tatr2 = (3 << 20) - unit2[0];
				int tatr3 = 0;
				
				if ((activeSide == 0 && sideConfig[0][6] == 1)
						|| (activeSide == 1 && sideConfig[1][6] == 1))
				{
					tatr3 = (15 << 16) - unit2[1];
				} else
				{
					tatr3 = (145 << 16) - unit2[1];
				}
				
				tatr = ResourceUtil.atanLookup(tatr2, tatr3);
			}
			
			int tatr2 = unit[29] + 128 & 0xff;
			
			int tatr3 = angleDelta(tatr2, tatr);
			
			int dist = unit[30];
			
			if (dist < frontRange)
			{
				if (!keepFront)
				{
					// Lower scores win; for example distance 20 and gap 30 score 20*640 + 30*426 =
					// 25580. Only candidates within a quarter turn count.
					int tatr4 = dist * 640 + tatr3 * 426;
					
					if (tatr3 < 64 && tatr4 < best0)
					{
						best0 = tatr4;
						closestFront = unit;
					}
				}
			} else if (!keepRear)
			{
				int tatr4 = dist * 640 + tatr3 * 426;
				
				// A rear candidate only needs a gap under 10 and a distance inside the rear range,
				// so the last such slot in the loop is kept.
				if (tatr3 < 10 && dist < rearRange)
				{
					best1 = tatr4;
					altEntity = unit;
				}
			}
		}
		
		// Any change of either choice, including one cleared to null, restarts the cooldown and
		// records the heading it was made at.
		if (prevFront != closestFront || prevAlt != altEntity)
		{
			cooldown2 = 5;
			lastRepathAngle = ballState[19];
		}
	}
	
	private static void chooseRearTarget(int[] unit2)
	{
		int wdist = 256;
		int best0 = (1 << 30);
		int best1 = (1 << 30);
		int tatr3 = 45;
		int tatr4 = 90;
		
		if ((inputFlags & 256) != 0)
		{
			tatr3 = 55;
			tatr4 = 65;
		}
		
		if (!keepFront)
		{
			sideBest = null;
		}
		if (!keepRear)
		{
			sideRear = null;
		}
		
		for (int i = 1; i < 11; i++)
		{
			// Same scoring as chooseFrontTarget, but over the other side's units, measured against
			// unit2[17], with an angle weight of 226 and no cooldown.
			int[] unit = units[activeSide ^ 1][i];
			
			if (unit[51] == 2)
			{
				continue;
			}
			
			if ((unit[10] & 0x1000000) != 0)
			{
				continue;
			}
			
			int tatr = unit2[17];
			
			if (aimAssist && (aimMode == 0 || aimMode == 1))
			{ // measure against a fixed point instead
				int tatr5 = (3 << 20) - unit2[0];
				int tatr6 = 0;
				
				if ((activeSide == 0 && sideConfig[0][6] == 1)
						|| (activeSide == 1 && sideConfig[1][6] == 1))
				{
					tatr6 = (15 << 16) - unit2[1];
				} else
				{
					tatr6 = (145 << 16) - unit2[1];
				}
				
				tatr = ResourceUtil.atanLookup(tatr5, tatr6);
			}
			
			int tatr2 = ((unit[29] + 128) & 0xff) - tatr;
			int tatr5 = unit[30];
			
			if (tatr2 < 0)
			{
				tatr2 = -tatr2;
			} else if (tatr2 > 128)
			{
				tatr2 = 255 - tatr2;
			}
			
			// Within the split distance a unit can become sideBest; beyond it, the last unit with
			// a gap under 10 inside the rear range becomes sideRear.
			if (tatr5 < tatr3)
			{
				if (!keepFront)
				{
					int tatr6 = tatr5 * 640 + tatr2 * 226;
					
					if (tatr2 < 64 && tatr6 < best1)
					{
						best1 = tatr6;
						sideBest = unit;
					}
				}
				
			} else if (!keepRear)
			{
				int tatr6 = tatr5 * 640 + tatr2 * 226;
				
				if (tatr2 < 10 && tatr5 < tatr4)
				{
					best0 = tatr6;
					sideRear = unit;
				}
			}
			
		}
	}
	
	private static boolean isAttackPressed()
	{
		// When sideConfig[activeSide][0] is 0 no input bits are needed; otherwise at least one bit
		// of the mask 532736 must be set in inputFlags.
		if (sideConfig[activeSide][0] == 0)
		{
			if (finished || fireB)
			{
				return true;
			}
		} else if ((inputFlags & 532736) != 0)
		{
			if (finished || fireB)
			{
				return true;
			}
		}
		return false;
	}
	
	private static int pickAction(int[] unit, int player, int offset, int distance)
	{
		int[][] tatr0 = new int[4][2];
		int[] tatr1 = new int[] { 0, 0 };
		int netline = cursorPos[0] - ((lifeA - 50 << 8) * aggression >> 2);
		int tatr3 = (cursorPos[0] >> 8) + ((lifeB - 50) * aggression >> 2);
		int cursorX = cursorPos[0];
		int cursorZ = cursorPos[2] >> 8;
		
		int[] bball = units[player ^ 1][0];
		
		// four points: ball, cursor and the two ends of a horizontal line
		tatr0[0][0] = ballState[0] >> 16;
		tatr0[0][1] = ballState[1] >> 16;
		tatr0[1][0] = cursorX >> 16;
		tatr0[1][1] = cursorPos[1] >> 16;
		tatr0[2][0] = 0;
		tatr0[2][1] = (sideConfig[player][6] == 0) ? 160 : 0;
		tatr0[3][0] = 96;
		tatr0[3][1] = tatr0[2][1];
		
		ResourceUtil.lineIntersection(tatr0, tatr1);
		
		int tatr5 = 0;
		
		// The x result is shifted back to the position scale and has to lie strictly between the
		// two bounds, or the method returns 10.
		if ((tatr1[0] << 16) > 2588672 && (tatr1[0] << 16) < 3702784)
		{
			tatr5 = 1;
		}
		
		// Horizontal distance from the cursor to the other side's slot 0 unit; under 196608 (3 <<
		// 16) the choice depends on cursor height and bonusTime, otherwise it is random.
		int tatr3a = cursorX - bball[0];
		if (tatr3a < 0) { tatr3a = -tatr3a; }
		int tatr3b = cursorPos[1] - bball[1];
		if (tatr3b < 0) { tatr3b = -tatr3b; }
		
		if (tatr5 != 0)
		{
			if (tatr3a < 196608)
			{
				// cursorZ drops the low 8 bits of cursorPos[2], and shifting it back keeps those
				// comparisons on the same scale as the constants.
				if (cursorZ << 8 < 409600 && bonusTime <= 50)
				{
					if (cursorZ << 8 < 313344 && bonusTime <= 25)
					{
						return 6;
					}
					if (cursorZ << 8 >= 716800)
					{
						return 10;
					}
					return 4;
				}
				if (bonusTime > 50)
				{
					return 2;
				}
				return 5;
			}
			// Four equal cases, two of them returning 7, so 7 comes up half the time and 1 and 3 a
			// quarter each.
			switch ((ResourceUtil.nextRandom() & 255) % 4)
			{
				case 0:
					return 7;
				case 1:
					return 1;
				case 2:
					return 3;
				case 3:
					return 7;
				default:
					return 1;
			}
		}
		return 10;
	}
	
	
	private static int pickStance(int[] unit, int player, int offset, int distance)
	{
		
		int[] unit2 = units[player ^ 1][0];
		
		// Angle from the other side's slot 0 unit to this unit, used below for the facing windows.
		int dir = ResourceUtil.atanLookup(
				(unit[0] - unit2[0] >> 16),
				(unit[1] - unit2[1] >> 16));
		
		int tatr3 = 0;
		
		// Measures x from the nearer of two fixed positions, left or right of 2654208.
		if (unit[0] < 2654208)
		{
			tatr3 = unit[0] - 2654208;
		} else
		{
			tatr3 = unit[0] - 3637248;
		}
		
		int bnet;
		
		// unit[20] of 0 measures y from 160 and sets bnet to 160 minus the reference unit's y; any
		// other value measures from 0.
		if (unit[20] == 0)
		{
			
			int tatr4 = ResourceUtil.atanLookup((tatr3 >> 16), (unit[1] - (160 << 16)) >> 16);
			
			bnet = (160 << 16) - unit2[1] >> 16;
			
			// Inside the 64–96 or 160–192 windows the result is random: 10 or 4 when bonusTime is
			// over 50, otherwise 11 or 6.
			if ((tatr4 > 160 && tatr4 < 192) || (tatr4 > 64 && tatr4 < 96))
			{
				if (bonusTime > 50)
				{
					switch ((ResourceUtil.nextRandom() & 127) % 2)
					{
						case 0:
							return 10;
						case 1:
							return 4;
					}
				} else
				{
					switch ((ResourceUtil.nextRandom() & 255) % 2)
					{
						case 0:
							return 11;
						case 1:
							return 6;
					}
				}
			}
		} else
		{
			int tatr4 = ResourceUtil.atanLookup((tatr3 >> 16), (unit[1] >> 16));
			
			bnet = (unit2[1] >> 16);
			
			if ((tatr4 > 160 && tatr4 < 192) || (tatr4 > 64 && tatr4 < 96))
			{
				if (bonusTime > 50)
				{
					switch ((ResourceUtil.nextRandom() & 127) % 2)
					{
						case 0:
							return 10;
						case 1:
							return 4;
					}
				} else
				{
					switch ((ResourceUtil.nextRandom() & 255) % 2)
					{
						case 0:
							return 11;
						case 1:
							return 6;
					}
				}
			}
		}
		
		if (offset < 0)
		{
			offset = -offset;
		}
		
		// Thresholds grow with unit[31] and unit[32]; for example unit[31] of 40 gives 25 + 5 =
		// 30, so an offset of -45 counts as 45 and returns 10.
		if (offset > 25 + (unit[31] >> 3))
		{
			if (offset < 60)
			{
				return 10;
			} else
			{
				return 12;
			}
		} else if (offset > 25 + (unit[32] >> 3))
		{
			return 11;
		} else if (distance < 50)
		{
			if (bnet < 10)
			{
				switch ((ResourceUtil.nextRandom() & 255) % 3)
				{
					case 0:
						return 1;
					case 1:
						return 8;
					case 2:
						return 3;
				}
			} else
			{
				if (unit[20] == 0)
				{
					// This window covers dir 105 to 151 for unit[20] of 0, and 233 to 256 or 0 to
					// 23 for the other side. Inside it, 6 and 8 each come up in two cases out of
					// six.
					if (dir > 104 && dir < 152)
					{
						switch ((ResourceUtil.nextRandom() & 255) % 6)
						{
							case 0:
								return 6;
							case 1:
								return 6;
							case 2:
								return 4;
							case 3:
								return 1;
							case 4:
								return 8;
							case 5:
								return 8;
						}
					} else
					{
						switch ((ResourceUtil.nextRandom() & 255) % 3)
						{
							case 0:
								return 1;
							case 1:
								return 8;
							case 2:
								return 8;
						}
					}
				} else
				{
					if ((dir > 232 && dir <= 256) || (dir < 24 && dir >= 0))
					{
						switch ((ResourceUtil.nextRandom() & 255) % 6)
						{
							case 0:
								return 6;
							case 1:
								return 6;
							case 2:
								return 4;
							case 3:
								return 1;
							case 4:
								return 8;
							case 5:
								return 8;
						}
					} else
					{
						switch ((ResourceUtil.nextRandom() & 255) % 3)
						{
							case 0:
								return 1;
							case 1:
								return 8;
							case 2:
								return 8;
						}
					}
				}
			}
		} else
		{
			if (bnet < 10)
			{
				if (unit[20] == 0)
				{
					if (dir > 104 && dir < 152)
					{
						switch ((ResourceUtil.nextRandom() & 255) % 5)
						{
							case 0:
								return 2;
							case 1:
								return 4;
							case 2:
								return 7;
							case 3:
								return 7;
							case 4:
								return 11;
						}
					} else
					{
						switch ((ResourceUtil.nextRandom() & 255) % 5)
						{
							case 0:
								return 3;
							case 1:
								return 4;
							case 2:
								return 7;
							case 3:
								return 7;
							case 4:
								return 11;
						}
					}
				} else
				{
					if ((dir > 232 && dir <= 256) || (dir < 24 && dir >= 0))
					{
						switch ((ResourceUtil.nextRandom() & 255) % 5)
						{
							case 0:
								return 2;
							case 1:
								return 4;
							case 2:
								return 7;
							case 3:
								return 7;
							case 4:
								return 11;
						}
					} else
					{
						switch ((ResourceUtil.nextRandom() & 255) % 5)
						{
							case 0:
								return 3;
							case 1:
								return 4;
							case 2:
								return 7;
							case 3:
								return 7;
							case 4:
								return 11;
						}
					}
				}
			} else
			{
				// Far from the reference line and not near it on y, six equally likely codes.
				switch ((ResourceUtil.nextRandom() & 255) % 6)
				{
					case 0:
						return 1;
					case 1:
						return 4;
					case 2:
						return 6;
					case 3:
						return 7;
					case 4:
						return 10;
					case 5:
						return 11;
				}
			}
		}
		return 3;
	}

/*
 * Drives the match logic of a two-team, eleven-a-side football game on a Canvas, with all state
 * kept in static fields shared by every method. The two keeper planners read the shooter and
 * cursorPos and write targetX, targetY, targetZ and the two power values. They then call
 * setState and store an animation in keeper[26]. A shootout runs as startPenaltyShootout,
 * then for each kick recordPenaltyResult followed by nextPenaltyKick, which calls
 * preparePenaltyKick again until it raises the end event. updateTutorial is a per-tick state
 * machine that loads a lesson with loadTutorial and then steps players, camera and ball.
 */


	public static int inputState;
	private static int[] focusPosition;
	public static int tutorialMode;
	/**
	 * Two teams by eight kicks; recordPenaltyResult wraps the kick index at 8.
	 */
	private static int checksum;
	private static int messageState = 0;
	private static int sceneTimer = 0;
	private static boolean simulationEnabled = true;
	private static boolean playersFrozen = false;
	private static boolean tutorialFlag;
	private static int tutorialCounter;
	public static byte[] preferredPlayers = { 2, 3, 4 };
	private static boolean shootoutOver;
	private static VertexArray[] vertexArrays;
	private static String errorDetail = null;
	private static Image image;
	private static int indexCount;

	/**
	 * Returns 4 at once when the defending keeper's state is 28; otherwise it always returns 8.
	 * For each response it picks an aim point and an animation, and cases 1 to 4, 7 and 8 also
	 * bump sideConfig[activeSide][11].
	 */
	private static int planKeeperResponse(int[] shooter, int playerIndex) {
		int state = 0;
		int keeperAction = -1;
		if (units[activeSide ^ 1][0][25] == 28) {
			return 4;
		}
		targetY = cursorPos[1];
		int distance = shooter[1] - targetY >> 16;
		// aggression is redrawn only when this stat is 0; otherwise the value from the last plan
		// is kept.
		if (sideConfig[activeSide][0] == 0) {
			aggression = 50 + (ResourceUtil.nextRandom() & 0x3f);
			if (aggression > 100) {
				aggression = 100;
			}
		}
		int response = pickAction(shooter, playerIndex, distance, aggression);
		int baseFlags = 0;
		int[] keeper = units[activeSide ^ 1][0];
		int direction = 1;
		targetZ = cursorPos[2] >> 8;
		switch (response) {
			case 1:
				targetX = cursorPos[0];
				if (targetX < keeper[0]) {
					// 196608 is 3 << 16 and 524288 is 8 << 16, which are 3 and 8 whole units from
					// the keeper's x.
					if (targetX > keeper[0] - 196608) {
						targetX = keeper[0] - 196608;
					}
					if (targetX < keeper[0] - 524288) {
						targetX = keeper[0] - 524288;
					}
					targetY = keeper[1];
					keeperAction = 39;
				} else {
					if (targetX < keeper[0] + 196608) {
						targetX = keeper[0] + 196608;
					}
					if (targetX > keeper[0] + 524288) {
						targetX = keeper[0] + 524288;
					}
					targetY = keeper[1];
					keeperAction = 41;
				}
				sideConfig[activeSide][11]++;
				break;
			case 2:
				targetX = cursorPos[0];
				targetY = keeper[1];
				distance = keeper[30];
				targetZ = 716800;
				targetZ >>= 8;
				keeperAction = 49;
				sideConfig[activeSide][11]++;
				break;
			case 3:
				targetX = cursorPos[0];
				if (targetX < keeper[0]) {
					targetX = cursorPos[0];
					if (targetX > keeper[0] - 196608) {
						targetX = keeper[0] - 196608;
					}
					if (targetX < keeper[0] - 524288) {
						targetX = keeper[0] - 524288;
					}
					targetY = keeper[1];
					keeperAction = 50;
				} else {
					targetX = cursorPos[0];
					if (targetX < keeper[0] + 196608) {
						targetX = keeper[0] + 196608;
					}
					if (targetX > keeper[0] + 524288) {
						targetX = keeper[0] + 524288;
					}
					targetY = keeper[1];
					keeperAction = 51;
				}
				sideConfig[activeSide][11]++;
				if (targetY > 10420224) {
					targetY = 10420224;
				}
				if (targetY < 65536) {
					targetY = 65536;
				}
				break;
			case 4:
				targetX = keeper[0];
				targetY = keeper[1];
				distance = keeper[30];
				targetZ = keeper[2] + (keeper[12] << 7);
				targetZ >>= 8;
				keeperAction = 54;
				sideConfig[activeSide][11]++;
				break;
			case 5:
				targetX = keeper[0];
				targetY = keeper[1];
				distance = keeper[30];
				targetZ = keeper[2] + (keeper[12] << 8) + 196608;
				targetZ >>= 8;
				keeperAction = 52;
				break;
			case 6:
				targetX = keeper[0];
				targetY = keeper[1];
				distance = keeper[30];
				targetZ = 0;
				targetZ >>= 8;
				keeperAction = 55;
				break;
			case 7:
				targetX = cursorPos[0];
				if (targetX < keeper[0]) {
					keeperAction = 58;
				} else {
					keeperAction = 59;
				}
				sideConfig[activeSide][11]++;
				break;
			case 8:
				targetX = cursorPos[0];
				if (targetX < keeper[0]) {
					keeperAction = 56;
				} else {
					keeperAction = 57;
				}
				distance = 5;
				sideConfig[activeSide][11]++;
				break;
			case 10:
				{
					targetX = cursorPos[0];
					targetY = cursorPos[1];
					distance = keeper[30];
					keeperAction = 61;
					int result = 0;
					break;
				}
			default:
				break;
		}
		int result = baseFlags | 8;
		// Keeps the aim inside the pitch length of 160 << 16 with a margin of 100 at each end.
		if (targetY > 10485660) {
			targetY = 10485660;
		}
		if (targetY < 100) {
			targetY = 100;
		}
		if (distance < 0) {
			distance = -distance;
		}
		// The whole sum is shifted, because + binds tighter than >>. For example, height 0,
		// distance 20 and aggression 50 give 960 >> 2 = 240 here and 1280 >> 2 = 320 below; a
		// higher aggression lowers both.
		curveHeight1 = (targetZ * 3 >> 2) + 48 * distance * (150 - aggression) / 100 >> 2;
		curveHeight2 = (targetZ >> 2) + 64 * distance * (150 - aggression) / 100 >> 2;
		setState(keeper, activeSide ^ 1, 0, 0, 31);
		keeper[26] = keeperAction;
		return result;
	}

	/**
	 * Always returns 0, or 4 when the keeper is in state 28 with keeper[30] at most 1. It chooses
	 * the side to cover from the keeper's x against the posts, then applies the chosen action's
	 * flags from shotTable.
	 */
	private static int planKeeperSave(int[] shooter, int playerIndex) {
		int state = 0;
		int keeperAction = -1;
		int[] keeper = units[activeSide ^ 1][0];
		if (keeper[25] == 28 && keeper[30] <= 1) {
			return 4;
		}
		// The posts sit at 40.5 and 55.5 units, 2654208 and 3637248 in 16.16, either side of the
		// centre line at 48 units.
		int leftPostDistance = 2654208 - keeper[0];
		int rightPostDistance = 3637248 - keeper[0];
		int leftPostWeight;
		int rightPostWeight;
		// A keeper outside both posts favours the nearer one; between them, the weight of 10 goes
		// to the post with the smaller distance.
		if (leftPostDistance > 0 && rightPostDistance > 0) {
			leftPostWeight = 10;
			rightPostWeight = 1;
		} else if (leftPostDistance < 0 && rightPostDistance < 0) {
			rightPostWeight = 10;
			leftPostWeight = 1;
		} else {
			if (leftPostDistance < 0) {
				leftPostDistance = -leftPostDistance;
			}
			if (rightPostDistance < 0) {
				rightPostDistance = -rightPostDistance;
			}
			if (leftPostDistance > rightPostDistance) {
				rightPostWeight = 10;
				leftPostWeight = 1;
			} else {
				leftPostWeight = 10;
				rightPostWeight = 1;
			}
		}
		targetY = 100;
		// The goal end is y 100 by default and the far end when the opponent's stat 6 is 1 or
		// gameMode is 3.
		if (activeSide == 1 && sideConfig[0][6] == 1 || activeSide == 0 && sideConfig[1][6] == 1 || gameMode == 3) {
			targetY = 10485660;
		}
		int distance = shooter[1] - targetY >> 16;
		if (sideConfig[activeSide][0] == 0) {
			aggression = 50 + (ResourceUtil.nextRandom() & 0x3f);
			if (aggression > 100) {
				aggression = 100;
			}
		}
		int shotType;
		// In gameMode 5 the shot type is fixed by the tutorial lesson, 8 for lessons 3 and 6 and 7
		// otherwise.
		if (gameMode == 5) {
			if (level != 6 && level != 3) {
				shotType = 7;
			} else {
				shotType = 8;
			}
		} else {
			shotType = pickStance(shooter, playerIndex, distance, aggression);
		}
		int baseFlags = 0;
		int[] target = units[activeSide ^ 1][0];
		int adjust = 0;
		targetX = target[0];
		targetZ = 0;
		// each entry holds three ints: flags, animation, mirrored animation
		int actionFlags = shotTable[shotType * 3 + 0];
		if ((actionFlags & 1) != 0) {
			targetX = 3145728;
		} else if ((actionFlags & 2) != 0) {
			int margin = 6;
			// With 0x100 the margin grows from 6 to 519 units before the clamps to 3 to 8 units
			// from the keeper.
			if ((actionFlags & 0x100) != 0) {
				margin += 513;
			}
			if (rightPostWeight > leftPostWeight) {
				targetX = 48 - margin << 16;
				if (targetX > target[0] - 196608) {
					targetX = target[0] - 196608;
				}
				if (targetX < target[0] - 524288) {
					targetX = target[0] - 524288;
				}
			} else {
				targetX = 48 + margin << 16;
				if (targetX < target[0] + 196608) {
					targetX = target[0] + 196608;
				}
				if (targetX > target[0] + 524288) {
					targetX = target[0] + 524288;
				}
			}
		}
		if ((actionFlags & 0x40) != 0) {
			targetY = target[1];
			distance = target[30];
		}
		int animation;
		// Only flag 2 uses the third entry, the mirrored animation, when the left post carries the
		// greater weight.
		if ((actionFlags & 2) != 0) {
			if (rightPostWeight > leftPostWeight) {
				animation = shotTable[shotType * 3 + 1];
			} else {
				animation = shotTable[shotType * 3 + 2];
			}
		} else {
			animation = shotTable[shotType * 3 + 1];
		}
		// Flag 0x20 turns into 8 or 0x10, so the height branch below depends on whether
		// aggression exceeds 50.
		if ((actionFlags & 0x20) != 0) {
			if (aggression > 50) {
				actionFlags |= 8;
			} else {
				actionFlags |= 0x10;
			}
		}
		if ((actionFlags & 4) != 0) {
			// Flag 4 gives a random height of 0 to 1792 in steps of 256; flag 8 lowers 700 by
			// three times shooter[31] and floors it at 0.
			targetZ = (ResourceUtil.nextRandom() & 7) << 8;
		} else if ((actionFlags & 8) != 0) {
			targetZ = 700 + 3 * shooter[31] * -1;
			if (targetZ < 0) {
				targetZ = 0;
			}
		} else if ((actionFlags & 0x10) != 0) {
			targetZ = 1400 + 3 * shooter[31];
		} else if ((actionFlags & 0x80) != 0) {
			targetZ = 2800;
		}
		if (shotType != 11 && shotType != 10 && shotType != 12) {
			sideConfig[activeSide][11]++;
		} else {
			// Types 10 to 12 aim halfway between the shooter's x and the nearer post, moved
			// outward. A shooter at 32 units is 8.5 units inside the left post, so the aim is 40.5
			// - 4.25 = 36.25 units.
			if (shooter[0] < 3145728) {
				int postX = 2654208;
				targetX = postX - shooter[0] >> 1;
				if (targetX < 0) {
					targetX = -targetX;
				}
				targetX = postX - targetX;
				if (shotType == 11) {
					animation = 56;
				}
			} else {
				int postX = 3637248;
				targetX = postX - shooter[0] >> 1;
				if (targetX < 0) {
					targetX = -targetX;
				}
				targetX = postX + targetX;
				if (shotType == 11) {
					animation = 57;
				}
			}
			if (shotType == 12) {
				// 2621440 is 40 << 16, so type 12 aims 40 units along y in the direction chosen by
				// shooter[20].
				targetY = shooter[20] == 0 ? shooter[1] + 2621440 : shooter[1] - 2621440;
				distance = 50;
				aggression = 30;
			}
		}
		if (adjust != 0) {
			if (distance > 15 && (ResourceUtil.nextRandom() & 0x3f) < 31) {
				int extraFlags = actionFlags | 1;
			} else if (distance > 25 && (ResourceUtil.nextRandom() & 0x3f) < 31) {
				int extraFlags = actionFlags | 2;
			}
			sideConfig[activeSide][11]++;
		}
		int result = 0;
		if (targetY > 10485660) {
			targetY = 10485660;
		}
		if (targetY < 100) {
			targetY = 100;
		}
		if (distance < 0) {
			distance = -distance;
		}
		if (targetZ < 0) {
			targetZ = -targetZ;
		}
		curveHeight1 = (targetZ * 3 >> 2) + 48 * distance * (150 - aggression) / 100 >> 2;
		curveHeight2 = (targetZ >> 2) + 64 * distance * (150 - aggression) / 100 >> 2;
		setState(target, activeSide ^ 1, 0, 0, 31);
		target[26] = animation;
		return result;
	}

	private static void setupKickoff() {
		firstPoint = null;
		activeSide = 0;
		// The kickoff spot is drawn from x of 48 to 85 units and y of 121 to 130 units.
		savedX = 3145728 + (ResourceUtil.nextRandom() % 38 << 16);
		savedY = 7929856 + (ResourceUtil.nextRandom() % 10 << 16);
		firstPoint = null;
		ballState[0] = savedX;
		ballState[1] = savedY;
		clearVelocity(ballState);
		sideConfig[0][5] = activeSide;
		sideConfig[1][5] = activeSide;
		executeCommand(131072, 0);
		executeCommand(65536, 0);
		layoutParts();
		layoutTargets();
		applyState(0, 5);
		applyState(1, 5);
		executeCommand(131072, 0);
		executeCommand(65536, 0);
		// Players left in state 73 by the resets jump straight to their target position in 14/15.
		for (int team = 0; team < 2; team++) {
			for (int slot = 0; slot < 11; slot++) {
				int[] player = units[team][slot];
				if (player[25] == 73) {
					player[0] = player[14];
					player[1] = player[15];
				}
			}
		}
	}

	private static void startPenaltyShootout() {
		rankOrder[0] = 11;
		rankOrder[1] = 11;
		penaltyRound = 0;
		for (int team = 0; team < 2; team++) {
			for (int kick = 0; kick < 8; kick++) {
				acted[team][kick] = false;
			}
		}
		// Each team's rankOrder starts at 11, so the first decrement picks slot 10.
		preparePenaltyKick();
	}

	private static void preparePenaltyKick() {
		// Even rounds belong to team 0 and odd rounds to team 1.
		activeSide = penaltyRound & 1;
		// pick the next shooter, skipping players whose state is 2
		do {
			rankOrder[activeSide]--;
			if (rankOrder[activeSide] < 0) {
				rankOrder[activeSide] = 10;
			}
		} while (units[activeSide][rankOrder[activeSide]][51] == 2);
		setState(units[0][0], 0, 0, 0, 0);
		setState(units[1][0], 1, 0, 0, 0);
		bodyParts[activeSide][0][10] = 0;
		bodyParts[activeSide ^ 1][0][10] = 0;
		executeCommand(16777216, 0);
		executeCommand(33554432, 0);
		// This runs before setKeeperHomeTarget, so the defending keeper's circle spot is then replaced by
		// its own placement.
		arrangePlayersInCircle();
		setKeeperHomeTarget(activeSide ^ 1, units[activeSide ^ 1][0]);
		applyState(0, 5);
		applyState(1, 5);
		executeCommand(16777216, 0);
		executeCommand(33554432, 0);
	}

	private static void arrangePlayersInCircle() {
		int radius = 100;
		int angle = 0;
		for (int index = 0; index < 22; index++) {
			// Teams alternate by index parity, and the radius grows 80 per player while the angle
			// turns 16 of 256 steps, which lays all 22 players on a spiral around (48, 80) units.
			// The result is stored both as the current position and as the home position.
			int[] player = units[index & 1][index >> 1];
			player[18] = player[0] = 3145728 + (sinTable[angle & 0xff] * radius >> 8);
			player[19] = player[1] = 5242880 + (sinTable[angle + 64 & 0xff] * radius >> 8);
			player[21] = 0;
			radius += 80;
			angle += 16;
		}
	}

	private static void recordPenaltyResult(boolean scored) {
		acted[penaltyRound & 1][penaltyRound >> 1 & 7] = scored;
		if (scored) {
			sideConfig[penaltyRound & 1][8]++;
		}
		cooldown = 20;
	}

	private static void nextPenaltyKick() {
		penaltyRound++;
		// After ten kicks the shootout ends on any even round with unequal scores. Before that it
		// ends when one side cannot catch up: at round 6 with scores 3 and 0, team 0 leads by more
		// than 5 - 3 = 2.
		if (penaltyRound >= 10 && (penaltyRound & 1) == 0 && sideConfig[0][8] != sideConfig[1][8]
				|| penaltyRound < 10 && (sideConfig[0][8] > sideConfig[1][8] + (5 - penaltyRound / 2)
						|| sideConfig[1][8] > sideConfig[0][8] + (5 - (penaltyRound + 1) / 2))) {
			executeCommand(1048576, 0);
			shootoutOver = true;
			return;
		}
		ballState[0] = 3145728;
		// Resets the ball to the penalty position before the next kick is set up.
		ballState[1] = 10485733;
		preparePenaltyKick();
	}

	/**
	 * Prefers the slot listed in preferredPlayers[order], then scans slots 10 down to 1, so the
	 * keeper in slot 0 is never returned. The result is null when every candidate has state 2 or
	 * more or flag 0x1000000 set.
	 */
	private static int[] findAvailablePlayer(int order, int team) {
		int[] candidate = units[team][preferredPlayers[order]];
		if (candidate[51] < 2 && (candidate[10] & 0x1000000) == 0) {
			return candidate;
		}
		for (int slot = 10; slot > 0; slot--) {
			int[] player = units[team][slot];
			if (player[51] < 2 && (player[10] & 0x1000000) == 0) {
				return player;
			}
		}
		return null;
	}

	private static void resetPlayerPositions() {
		layoutParts();
		for (int team = 0; team < 2; team++) {
			for (int slot = 0; slot < 11; slot++) {
				int[] player = units[team][slot];
				player[0] = player[18];
				player[1] = player[19];
				player[14] = player[18];
				player[15] = player[19];
				// A player whose attribute 43 is 1 gets (4 - 1) * 8 = 24.
				player[27] = (4 - player[43]) * 8;
			}
		}
		executeCommand(8, 0);
		stateTimer = 2;
		inputState = 0;
	}

	private static void setPlayerAction(int[] player, int action) {
		player[23] = action;
		// player[22] survives only when the new action is 28 or 0.
		if (action != 28 && action != 0) {
			player[22] = 0;
		}
	}

	private static int baseRating(int[] player) {
		return 10;
	}

	/**
	 * The resource begins with a table of 4-byte little-endian lesson lengths. The offset is the
	 * sum of the lengths of all earlier lessons plus a fixed 36-byte header, so lesson 2 starts at
	 * entry 0 plus entry 1 plus 36.
	 */
	private static void loadTutorial(int lesson) {
		tutorialMode = 1;
		if (resourceData == null) {
			resourceData = ResourceUtil.loadBytes("tutorial", 1121);
		}
		checksum = 0;
		// add up the little-endian lengths of all earlier lessons
		while (--lesson >= 0) {
			int length = (resourceData[(lesson << 2) + 0] & 0xff) << 0 | (resourceData[(lesson << 2) + 1] & 0xff) << 8
					| (resourceData[(lesson << 2) + 2] & 0xff) << 16
					| (resourceData[(lesson << 2) + 3] & 0xff) << 24;
			checksum += length;
		}
		checksum += 36;
	}

	private static void updateTutorial() {
		// State 0 loads the lesson, 1 waits 30 ticks, 2 waits for input, 3 runs play, 4 counts
		// down to leave and 5 moves to the next lesson.
		switch (messageState) {
			case 0:
				// Drops the old data and calls System.gc before loadTutorial reads the resource
				// again.
				resourceData = null;
				System.gc();
				tutorialFlag = false;
				loadTutorial(level);
				messageState = 1;
				sceneTimer = 30;
				break;
			case 1:
				if (--sceneTimer < 0) {
					messageState = 3;
					sceneTimer = 0;
				}
				break;
			case 2:
				if (inputState != 0) {
					messageState = 3;
					sceneTimer = 0;
				}
				break;
			case 3:
				{
					int step = 0;
					playersFrozen = false;
					tutorialCounter = 64;
					runScript();
					focusPosition = ballState;
					if (simulationEnabled) {
						for (int team = 0; team < 2; team++) {
							for (int slot = 0; slot < 11; slot++) {
								int[] player = units[team][slot];
								// Shifting by 8 before squaring keeps dx * dx inside int range;
								// after >> 16 the square root is in whole units.
								int dx = ballState[0] - player[0] >> 8;
								int dy = ballState[1] - player[1] >> 8;
								player[29] = ResourceUtil.atanLookup(dx, dy) & 0xff;
								player[30] = ResourceUtil.isqrt(dx * dx + dy * dy >> 16);
								movePlayer(player, team);
								// Clamping happens after movePlayer and before collisions, keeping
								// each player within 96 by 160 units.
								if (player[0] < 0) {
									player[0] = 0;
								}
								if (player[0] > 6291456) {
									player[0] = 6291456;
								}
								if (player[1] < 0) {
									player[1] = 0;
								}
								if (player[1] > 10485760) {
									player[1] = 10485760;
								}
								addToGrid(player, slot << 1 | team);
								boolean touching = updateSprite(player, team);
								// A player other than the keeper who has flag 0x400 but no ball
								// contact is marked. The flag is then cleared on the player and on
								// both team objects so that it lasts only one tick.
								if ((player[10] & 0x400) != 0 && !touching && slot != 0) {
									selectUnit(player, team);
								}
								player[10] &= ~0x400;
								bodyParts[team][0][10] &= ~0x400;
								bodyParts[team][1][10] &= ~0x400;
								if (!playersFrozen) {
									if (player[23] == 28 && player[42] == 0) {
										player[23] = 31;
									}
									advanceAnimation(player);
								}
							}
						}
						stepPhysics();
						checkCollisions();
					}
					break;
				}
			case 4:
				if (--sceneTimer < 0) {
					menuIndex = 4;
					bannerId = -1;
					changeState(3);
				}
				break;
			case 5:
				checksum = 0;
				level++;
				// After lesson 8 play stops and state 4 waits 30 ticks before returning to screen
				// 3 with menuIndex 4.
				if (level > 8) {
					messageState = 4;
					sceneTimer = 30;
					break;
				}
				messageState = 0;
				sceneTimer = 0;
				break;
			default:
				break;
		}
	}

/*
 * Runs a full-screen canvas game: run() on the game thread dispatches on screenId to an update
 * step each frame, then repaint makes paint() dispatch on the same screenId. changeState is the
 * one place that switches screenId and does each screen's setup. The constructor enters screen 0,
 * which loads keys, sounds and assets. Screen 2 then cycles logos and hands over to screen 4. Key
 * presses become action bits in the shared static keyState through keyMap, and runScript reads
 * command bytes from resourceData that set unit and ball values or wait for keys.
 */


/**
 * Every field is static and shared between the game thread (run) and the UI callbacks (paint, key
 * and show/hide handlers). Only startThread and stopThread are synchronized.
 */

    public static FIFA2007 app;
    public static ResourceUtil imageLoader;
    public static MenuSystem engine;
    public static AudioManager soundPlayer;
    public static Thread gameThread;
    /**
     * Has 256 entries indexed by the key code masked to a byte, so negative codes wrap, e.g. -3
     * becomes 253. It stays null until updateLoading builds it, which is why keyPressed checks for
     * null.
     */
    private static byte[] keyMap;
    /**
     * Holds the bits of the most recent key only. changeState, showNotify, most key releases and
     * the per-frame menu handling clear it.
     */
    public static int keyState;
    /**
     * Used with startTime, phase and pauseCount: on resume, changeState(6) rewinds startTime by
     * phase*stepMillis plus pauseCount*frameTime.
     */
    private static int stepMillis;
    private static int selectedSide;
    public static int choiceFlag;
    public static int awayGoals;
    private static boolean shotQueued;

    /**
     * Command bytes for runScript; checksum serves as the read position into this array.
     */
    private static byte[] resourceData;
    private static int level = 1;
    /**
     * Counted down once per runScript call; only a positive value makes a call stop early.
     */
    private static int scriptDelay;
    private static int messageStep;
    private static int argA;
    private static int argB;
    private static int argC;
    private static int argD;
    private static int currentBank;
    private static boolean active = true;
    private static boolean scriptFlag = false;
    private static boolean inputSeen = false;
    public static boolean exitRequested;
    public static int countdown;
    public static int screenId;
    public static int menuIndex;
    public static boolean finishSignaled = false;

    private static String[] soundNames = {
            "whistle1",
            "whistle2",
            "crowd"
    };
    private static String[] musicNames = {"music"};
    public static char[][] fontGlyphs;
    public static long frameTimeMillis;

    public static byte[][] keySequences = {{1, 1, 4, 8, 4, 8, -1}, {2, 2, 4, 8, 4, 8, -1},
            {2, 2, 2, 1, 1, 1, 4, 4, 8, 8, 2, -1}};
    public static byte[] sequenceIndex = {0, 0, 0};
    public static boolean[] sequenceMatched = {false, false, false, false, false, false};
    public static boolean konamiSucceeded = false;
    private static char[] nameBuffer;
    public static boolean assetsLoaded = false;
    private static int[][] slotData = new int[32][3];
    private static int slotCount = 0;

    private static Material primaryMaterial;
    private static Transform worldTransform;
    private static Material secondaryMaterial;
    private static Transform modelTransform;
    private static VertexArray[] secondaryVertexArrays;
    private static Image2D textureImage;
    private static Appearance texturedAppearance;
    private static int activeMesh = 0;
    private static boolean modelsReady = false;
    private static byte modelState;
    private static byte[] modelData;
    private static boolean reloadPending = false;
    private static char[] charBuffer;
    private static byte[] extraData;

    // Runs script commands until one of them sets a delay or waits for input.
    private static void runScript() {
        // The decrement runs on every call, so a delay of N set by opcode 15 makes the next N-1
        // calls return early and lets the Nth resume. With no delay pending, the counter just
        // drifts below zero.
        if (--scriptDelay > 0) {
            return;
        }

        while (true) {
            // Each command is one opcode byte followed by its operands, and checksum always ends
            // past them, so several commands can run back to back within one call.
            messageStep = resourceData[checksum++];
            switch (messageStep) {
            case 16: // stop
                messageState = 5;
                return;
            case 1: // store value in array
                // These operands are masked to 0..255, while the other opcodes read signed bytes.
                // The stored value is argC shifted left by argD, e.g. 3 and 2 give 12.
                argA = resourceData[checksum++] & 0xFF;
                argB = resourceData[checksum++] & 0xFF;
                argC = resourceData[checksum++] & 0xFF;
                argD = resourceData[checksum++] & 0xFF;
                units[currentBank][argA][argB] = argC << argD;
                break;
            case 2: // store value in ball state
                // Signed operands: ballState slot argA gets argB << argC.
                argA = resourceData[checksum++];
                argB = resourceData[checksum++];
                argC = resourceData[checksum++];
                ballState[argA] = argB << argC;
                break;
            case 3: // select array
                currentBank = resourceData[checksum++];
                break;
            case 5: // select a unit
                argA = resourceData[checksum++];
                selectUnit(units[currentBank][argA], currentBank);
                break;
            case 6:
                argA = resourceData[checksum++];
                argB = resourceData[checksum++];
                // ballState[18] packs side and unit: the low bit picks the side and the rest picks
                // the index, e.g. 7 gives units[1][3]. Slot 28 of that unit gets argA<<1 |
                // currentBank, e.g. argA 4 in bank 1 gives 9.
                int pos = ballState[18];
                units[pos & 1][pos >> 1][28] = argA << 1 | currentBank;
                copyRange(units[pos & 1][pos >> 1], ballState, 0, 2);
                // Any argB other than 0 or 1 sets neither flag; only opcode 0 clears them again.
                if (argB == 0) {
                    finished = true;
                } else if (argB == 1) {
                    fireB = true;
                }
                break;
            case 7: { // controls
                boolean success = false;
                inputSeen = true;
                argA = resourceData[checksum++];

                // For argA 0 and 1, holding key bit 16 adds 20 to chargeLevel per call, up to 100.
                // Once it is above 50 while still held, the bit is dropped so the command
                // resolves. Argument 0 needs a release below 50 and argument 1 needs 50 or more; a
                // wrong level resets to 0 and the wait goes on. Example, argA 1 held from 0: 20,
                // 40, 60, then on the fourth call the bit is dropped and 60 succeeds.
                if (argA == 0 || argA == 1) {
                    if ((keyState & 0x10) != 0 && chargeLevel > 50) {
                        keyState &= ~0x10;
                    }
                    if ((keyState & 0x10) != 0 && chargeLevel != 100) {
                        chargeLevel += 20;
                        if (chargeLevel > 100) {
                            chargeLevel = 100;
                        }
                    } else if (chargeLevel != 0) {
                        if (argA == 0 && chargeLevel < 50) {
                            success = true;
                        } else if (argA == 1 && chargeLevel >= 50) {
                            success = true;
                        } else {
                            chargeLevel = 0;
                        }
                    }
                }
                // Same scheme for argA 2 and 3, using key bit 32 and bonusTime; opcode 8 later
                // copies bonusTime into aggression.
                if (argA == 2 || argA == 3) {
                    if ((keyState & 0x20) != 0 && bonusTime > 50) {
                        keyState &= ~0x20;
                    }
                    if ((keyState & 0x20) != 0 && bonusTime != 100) {
                        bonusTime += 20;
                        if (bonusTime > 100) {
                            bonusTime = 100;
                        }
                    } else if (bonusTime != 0) {
                        if (argA == 2 && bonusTime < 50) {
                            success = true;
                        } else if (argA == 3 && bonusTime >= 50) {
                            success = true;
                        } else {
                            bonusTime = 0;
                        }
                    }
                }

                // Argument 4 succeeds as soon as bit 32 is set, with no charging.
                if (argA == 4 && (keyState & 0x20) != 0) {
                    success = true;
                }

                if (!success) {
                    // Stepping back over the opcode and its single operand makes the same command
                    // run again on the next call, which is how the script waits.
                    checksum -= 2;
                    // introPlayed is set before opening menu 2, so only the first failed wait in
                    // opcode 4 or 7 opens it.
                    if (!introPlayed) {
                        introPlayed = true;
                        messageState = 2;
                        sceneTimer = 50;
                        MenuSystem.settings[2] = 25;
                        MenuSystem.settings[3] = level;
                        MenuSystem.openScreen(2);
                    }
                    return;
                }

                break;
            }
            case 8:
                argA = resourceData[checksum++];
                argB = resourceData[checksum++];
                int pos1 = ballState[18];
                units[pos1 & 1][pos1 >> 1][28] = argA << 1 | currentBank;
                copyRange(units[pos1 & 1][pos1 >> 1], ballState, 0, 2);

                // Like opcode 6, but instead of setting finished or fireB it queues a shot and
                // takes aggression from the current bonusTime.
                shotQueued = true;
                aggression = bonusTime;
                break;
            case 9:
                argA = resourceData[checksum++];
                // Argument 1 reactivates. Any other value deactivates and opens menu 2 with the
                // same parameters as the waits, without checking introPlayed.
                if (argA == 1) {
                    active = true;
                } else {
                    active = false;
                    messageState = 2;
                    sceneTimer = 50;
                    MenuSystem.settings[2] = 25;
                    MenuSystem.settings[3] = level;
                    MenuSystem.openScreen(2);
                }
                break;
            case 10:
                argA = resourceData[checksum++];
                setState(units[currentBank][argA], currentBank, 0, 0, 6 << 3);
                break;
            case 11:
                argA = resourceData[checksum++];
                argB = resourceData[checksum++];
                if (argB == 0) {
                    // Java array assignment keeps a reference to the unit's row, so later writes
                    // through units show through closestFront or altEntity.
                    closestFront = units[currentBank][argA];
                } else if (argB == 1) {
                    altEntity = units[currentBank][argA];
                }
                break;
            case 15: // wait
                argA = resourceData[checksum++];
                argB = resourceData[checksum++];
                // Delay is argA << argB calls, e.g. 3 and 2 give 12. The check after the switch
                // then ends this call.
                scriptDelay = argA << argB;
                break;
            case 4: // wait for a key
                inputSeen = true;
                argA = resourceData[checksum++];
                // An operand of -1 (255 once masked) accepts any non-zero keyState; any other
                // operand needs keyState to equal it exactly, e.g. operand 4 passes only when
                // keyState is 4.
                if (keyState != argA && ((argA & 0xFF) != 255 || keyState == 0)) {
                    checksum -= 2;
                    if (!introPlayed) {
                        introPlayed = true;
                        messageState = 2;
                        sceneTimer = 50;
                        MenuSystem.settings[2] = 25;
                        MenuSystem.settings[3] = level;
                        MenuSystem.openScreen(2);
                    }
                    return;
                }
                break;
            case 0: // reset
                // Zeroes all 13<<2 = 52 slots of the 11 units on both sides except slots 6, 11, 12
                // and 13, then writes each unit's own index into slot 13.
                for (int j = 0; j < 2; j++) {
                    for (int i = 0; i < 11; i++) {
                        for (int k = 0; k < 13 << 2; k++) {
                            if (k != 12 && k != 11 && k != 6 && k != 13) {
                                units[j][i][k] = 0;
                            }
                        }
                        units[j][i][13] = i;
                    }
                }
                // Clears ballState slots 0 to 20 except 11 and 12.
                for (int i = 0; i < 21; i++) {
                    if (i != 12 && i != 11) {
                        ballState[i] = 0;
                    }
                }

                finished = false;
                fireB = false;
                break;
            default:
                break;
            }

            // A command that set a positive delay ends this call; any other command continues with
            // the next opcode.
            if (scriptDelay > 0) {
                return;
            }
        }
    }

    private static Image logoImage;

    private static void drawLoadingScreen(Graphics g) {
        // inputFlags serves as the logo counter here: the background is white except on the third
        // logo (value 2), which gets black. Anchor 3 is HCENTER|VCENTER, so the logo is centred on
        // the 176x208 area.
        g.setGrayScale(255);
        if (inputFlags == 2)
            g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        if (inputFlags < 3 && logoImage != null)
            g.drawImage(logoImage, 88, 104, 3);
    }

    private static boolean introPlayed;
    private static void updateLogoScreen() {
        // timer holds a millisecond timestamp cut to int. Each 2000 ms the next logo loads, so
        // logos 0, 1 and 2 show in turn before screen 4.
        if ((int) System.currentTimeMillis() - timer > 2000) {
            timer = (int) System.currentTimeMillis();
            inputFlags += 1;
            if (inputFlags >= 3) {
                if (logoImage != null) {
                    logoImage = null;
                    System.gc();
                }
                // bannerId is handed to items 0 to 16 of MenuSystem list 2 before the switch to
                // screen 4.
                for (int i = 0; i < 17; i++) {
                    MenuSystem.load(2, i, bannerId);
                }
                changeState(4);
            } else {
                logoImage = null;
                System.gc();
                logoImage = ResourceUtil.loadImage("/logo" + inputFlags + ".png", -1);
            }
        } else {
            // Keeps trying the load on each frame while logoImage is null.
            if (logoImage == null) {
                logoImage = ResourceUtil.loadImage("/logo" + inputFlags + ".png", -1);
            }
        }
    }

    // MenuSystem keeps the player's lineup here between menu loads.
    public static byte[] lineup = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
    // The menu that failed to load (written by MenuSystem.load).
    public static int loadErrorMenu;
    // Set from the vibration option; 0 turns vibrate off.
    public static int vibrationEnabled;

    public static void vibrate(int duration) {
        if (vibrationEnabled == 0) {
            return;
        }
        try {
            GameMIDlet.getMIDletDisplay(app).vibrate(duration);
        } catch (Exception ex) {
        }
    }

    // Called by MenuSystem when menu 1 screen 1 is swapped for screen 2 (more games on).
    public static void resume() {
    }

    // Called by MenuSystem after the start-up sound prompt; the menu applies the choice itself
    // when menu 1 loads.
    public static void applySoundChoice() {
    }

    public static void continueStartup() {
    }

    /**
     * Only the loaders are built here; the rest of the loading happens on the game thread through
     * updateLoading once startThread has run.
     */
    public FifaCanvas(FIFA2007 app) {
        setFullScreenMode(true);
        FifaCanvas.app = app;
        soundPlayer = new AudioManager(FifaCanvas.app);
        imageLoader = new ResourceUtil(FifaCanvas.app);
        initialized = true;
        // changeState(0) has no case of its own, so it only clears keys and sets screenId.
        changeState(0);
    }

    public static void updateLoading() {
        // timer starts at 0, so the first call already goes below zero and loads. The same field
        // is a timestamp on screen 2 and is set to 5 by changeState(12).
        if (--timer < 0) {
            loadTables();
            clearPending();

            // Each of the 20 glyph entries gets buffers of 17, 3 and 1 chars, in both tables.
            fontGlyphs = new char[2][16];
            glyphTable = new char[2][3 * 20][];
            for (int i = 0; i < 20; i++) {
                glyphTable[0][3 * i + 0] = new char[17];
                glyphTable[0][3 * i + 1] = new char[3];
                glyphTable[0][3 * i + 2] = new char[1];
                glyphTable[1][3 * i + 0] = new char[17];
                glyphTable[1][3 * i + 1] = new char[3];
                glyphTable[1][3 * i + 2] = new char[1];
            }
            rowOffsets = new int[10];

            // key code to action bits
            keyMap = new byte[256];

            AudioManager.load(soundNames, 3, musicNames, 1);

            engine = new MenuSystem(FIFA2007.gameCanvas);
            configureMoreGames();

            for (int i = 0; i < 256; i++) {
                keyMap[i] = (byte) 0;
            }

            keyMap[50] = (byte) 4; // 2
            keyMap[56] = (byte) 8; // 8
            keyMap[52] = (byte) 1; // 4
            keyMap[54] = (byte) 2; // 6
            keyMap[53] = (byte) 16; // 5
            keyMap[48] = (byte) 16; // 0
            keyMap[48] = (byte) 16; // 0
            keyMap[42] = (byte) 32; // *
            keyMap[35] = (byte) 32; // #

            keyMap[253] = (byte) 1; // left -3
            keyMap[252] = (byte) 2; // right -4
            keyMap[255] = (byte) 4; // up -1
            keyMap[254] = (byte) 8; // down -2
            keyMap[251] = (byte) 16; // -5
            keyMap[250] = (byte) 64; // -6
            keyMap[249] = (byte) 32; // -7

            System.gc();
            // changeState(2) loads logo 0 and stamps timer, but the asset loading below takes
            // time. Stamping timer again at the end makes the first 2000 ms logo period start
            // after loading.
            changeState(2);

            // assetsLoaded keeps resource, render state and model loading to a single pass even if
            // this runs again.
            if (!assetsLoaded) {
                System.gc();
                loadResources();
                initRenderState();
                loadPlayerModel();

                assetsLoaded = true;
                System.gc();
            }
            timer = (int) System.currentTimeMillis();
        }
    }

    /**
     * Synchronized with stopThread; a second call while a thread exists starts nothing.
     */
    public synchronized void startThread() {
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    public synchronized void stopThread() {
        // run checks gameThread at the top of each pass, so the loop ends after the frame in
        // progress.
        gameThread = null;
    }

    public void hideNotify() {
        // exitRequested is taken up by run on screens 3, 6, 15 and 17.
        exitRequested = true;
        countdown = 0;
        AudioManager.stopCurrent();
    }

    public void showNotify() {
        // Lets screen 14 redraw its playback background on the first paint after the canvas is
        // shown again; paint clears the flag after every frame.
        repaintPending = true;
        keyState = 0;
    }

    public void keyRepeated(int keyCode) {}

    public void keyReleased(int keyCode) {
        // On screens 4, 7 and 14 a release keeps the bits, so a quick tap still reaches the next
        // frame's menu handling, which then clears keyState itself.
        switch (screenId) {
        case 4:
        case 7:
        case 14:
            break;
        default:
            keyState = 0;
            break;
        }
    }

    public void keyPressed(int keyCode) {
        // map the key code to action bits
        if (keyMap != null) {
            // Assigns rather than combines, so only the last key's bits remain; masking negative
            // codes gives indices 249 to 255.
            keyState = keyMap[keyCode & 255] & 255;
        }
        if ((keyState & (1 << 7)) != 0) {
            keyState |= 0x20;
            hideNotify();
            showNotify();
        }
    }

    public static int timer;

    public void run() {
        while (gameThread != null) {

            try {
                // This fixed 40 ms sleep falls outside both frameTimeMillis and the 66 ms budget
                // below.
                Thread.sleep(40L);
            } catch (Exception e) {
            }
            if (!isShown())
                exitRequested = true;

            long frameStartTime = System.currentTimeMillis();

            switch (screenId) {
            case 0:
                updateLoading();
                break;
            case 1:
                handleBackKey();
                break;
            case 2:
                updateLogoScreen();
                break;
            case 3:
            case 15:
            case 17:
                if (exitRequested) {
                    exitRequested = false;
                    MenuSystem.unload(false);
                    changeState(3);
                }
                updateEndCountdown();
                break;
            case 14:
                // Bits 16, 32 or 64 leave screen 14 for 13. changeState clears keyState, so the
                // code below sees no key on that frame.
                if ((keyState & 0x70) != 0) {
                    changeState(13);
                }
            // Screens 14, 7, 4 and 13 fall through into one another and all end in
            // MenuSystem.handleKeys. Only 14 and 7 track the first two key sequences.
            case 7:
                exitRequested = false;

                if (keyState != 0) {
                    for (int i = 0; i < 2; i++) {
                        // Each sequence keeps its own position: a matching key advances it and any
                        // other key restarts it. When the next entry is the -1 terminator and
                        // konamiSucceeded is set, a sound plays and the matched flag toggles.
                        // Without konamiSucceeded the position rests on the terminator until the
                        // next key, which can never equal -1, resets it.
                        if (keyState == keySequences[i][sequenceIndex[i]]) {
                            sequenceIndex[i]++;
                            if (keySequences[i][sequenceIndex[i]] < 0 && konamiSucceeded) {
                                AudioManager.stopCurrent();
                                AudioManager.playSound(1, false);

                                sequenceIndex[i] = 0;
                                sequenceMatched[i] = !sequenceMatched[i];
                                if (sequenceMatched[0]) {
                                    phase = 91;
                                    difficulty = 2;
                                    sideConfig[0][8] = sideConfig[1][8] + 1 + 1;
                                    sequenceMatched[0] = false;
                                }
                                if (sequenceMatched[1]) {
                                    if (difficulty <= 2) {
                                        phase = 91;
                                        difficulty = 2;
                                    } else {
                                        phase = 130;
                                        difficulty = 4;
                                    }
                                    sideConfig[0][8] = sideConfig[1][8] = 1;
                                    sequenceMatched[1] = false;
                                }
                            }
                        } else {
                            sequenceIndex[i] = 0;
                        }
                    }
                }
            case 4:
            case 13:
                // The third sequence is tracked only on screen 4 while menu type 1 is at item 1;
                // finishing it sets konamiSucceeded, which the two sequences above need.
                if (keyState != 0 && screenId == 4 && MenuSystem.menuId == 1
                        && MenuSystem.screenId == 1) {
                    if (keyState == keySequences[2][sequenceIndex[2]]) {
                        sequenceIndex[2]++;
                        if (keySequences[2][sequenceIndex[2]] < 0) {
                            konamiSucceeded = true;
                        }
                    } else {
                        sequenceIndex[2] = 0;
                    }
                }
            case 16:
            case 18:
                // Keys are handed to the menu and consumed in the same frame.
                MenuSystem.handleKeys(keyState);
                keyState = 0;
                break;
            case 5:
                updateCountdown();
                break;

            case 6:
                if (FIFA2007.gameCanvas == null) {
                    break;
                }
                if (exitRequested) {
                    exitRequested = false;
                    changeState(7);
                    break;
                }
                try {
                    // Same condition that changeState(6) uses to reopen menu 2, so keys reach that
                    // menu only while it is up.
                    if ((gameMode == 5 && messageState == 2) ||
                            (messageState == 3 && messageStep == 7)) {
                        MenuSystem.handleKeys(keyState);
                    }
                    // The two large inputFlags values switch screen 6 from live play to
                    // handleKeys. Exceptions from either are swallowed, so a failing frame is
                    // skipped and the thread keeps running.
                    if (inputFlags != 2097152 && inputFlags != 4194304) {
                        handleExitFlag();
                        // In the 1048576 state, key bit 16 resets stateTimer and is consumed.
                        if (inputFlags == 1048576 && (keyState & 0x10) != 0) {
                            stateTimer = 0;
                            keyState = 0;
                        }
                        break;
                    }
                    try {
                        handleKeys(inputFlags);
                    } catch (Exception e) {
                    }
                } catch (Exception ex) {
                }
                break;
            default:
                break;
            }
            repaint();
            serviceRepaints();

            // Covers update and paint only.
            frameTimeMillis = System.currentTimeMillis() - frameStartTime;

            // Sleeps out the rest of a 66 ms budget, e.g. a 20 ms frame sleeps 46 ms; a frame that
            // overruns goes straight on.
            long sleepTime = 66L - (System.currentTimeMillis() - frameStartTime);
            if (sleepTime < 0)
                sleepTime = 0;
            try {
                if (sleepTime > 0) {
                    Thread.sleep(sleepTime);
                }
            } catch (Exception e) {
            }

            // paint sets finishSignaled on screen 9, so the app finishes only after the black
            // screen has been drawn.
            if (screenId == 9 && finishSignaled) {
                app.quit();
            }
        }
    }

    public long frameCounter = 0L;

    public void paint(Graphics g) {
        // Wraps at 256, so DeviceControl.setLights(0, 100) is reapplied once every 256 paints.
        frameCounter++;
        frameCounter %= 256;
        if (!isShown())
            return;
        if (frameCounter == 0) {
            DeviceControl.setLights(0, 100);
        }
        boolean ret = false;

        if (initialized && !ret) {
            switch (screenId) {
            case 0:
                g.setClip(0, 0, 176, 208);
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                break;
            case 1:
                clearScreen(g);
                break;
            case 2:
                drawLoadingScreen(g);
                break;
            case 3:
                drawTransitionScreen(g);
                break;
            case 4:
            case 16:
            case 18:
                MenuSystem.paint(g);
                break;
            case 5:
                drawTransitionScreen(g);
                break;
            case 6:
                try {
                    if (!exitRequested) {
                        // Mirrors run's inputFlags split between playback and live play.
                        if (inputFlags == 2097152)
                            drawPlayback(g, 0);
                        else if (inputFlags == 4194304)
                            drawPlayback(g, 1);
                        else
                            paintFrame(g);
                    }
                } catch (Exception ex) {
                }
                break;
            case 7:
            case 13:
                paintFrame(g);
                MenuSystem.paint(g);
                break;
            case 9:
                g.setClip(0, 0, 176, 208);
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                finishSignaled = true;
                break;
            case 14:
                if (repaintPending) {
                    drawPlayback(g, 1);
                }
                buildResultsData();
                MenuSystem.paint(g);
                drawMessage(g, charBuffer, 0, 44, true, 1);
                // The name's offset is 208 less twice layoutBytes[5] plus 5, e.g. 10 gives 183.
                drawMessage(g, nameBuffer, 208 - (layoutBytes[5] * 2 + 5), 44, true, 0);
                break;
            default:
                break;
            }
        }
        repaintPending = false;
    }

    public static void changeState(int id) {
        // Clearing keys first keeps the key that caused the change from acting on the new screen.
        keyState = 0;
        int oldScreenId = screenId;
        screenId = id;

        switch (screenId) {
        case 1:
            MenuSystem.unload(false);
            break;
        case 2:
            MenuSystem.unload(false);
            logoImage = ResourceUtil.loadImage("/logo0.png", -1);
            timer = (int) System.currentTimeMillis();
            inputFlags = 0;
            break;
        case 3:
        case 5:
            menuCursor = 0;
            menuCount = 0;
            createLoadingBanner();
            countdown = 4;
            break;
        case 4:
            releaseLoadingBanner();
            break;
        case 6:
            releaseLoadingBanner();
            // When entering play in the menu-2 script state, the menu is reopened.
            if ((gameMode == 5 && messageState == 2)
                    || (messageState == 3 && messageStep == 7)) {
                MenuSystem.settings[2] = 25;
                MenuSystem.settings[3] = level;
                MenuSystem.openScreen(2);
            }

            // A fresh entry (not from pause screen 7 and no resume pending) starts play according
            // to gameMode; otherwise the clock is resumed.
            if (oldScreenId != 7 && !MenuSystem.inMatchMenu) {
                if (gameMode == 1) {
                    advanceTurn();
                } else if (gameMode == 4) {
                    cooldown = 1;
                } else if (gameMode == 3) {
                    startPenaltyShootout();
                } else if (gameMode == 2) {
                    executeCommand(1, 0);
                } else if (gameMode == 5) {
                    // Mode 5 restarts the script from byte 0 and clears slots 0 to 5 of every
                    // unit.
                    level = 0;
                    checksum = 0;
                    messageStep = 0;
                    messageState = 0;
                    active = true;
                    scriptFlag = false;
                    for (int j = 0; j < 2; j++) {
                        for (int l = 0; l < 11; l++) {
                            for (int m = 0; m < 6; m++) {
                                units[j][l][m] = 0;
                            }
                        }
                    }
                }
            } else {
                MenuSystem.inMatchMenu = false;
                // shift by the elapsed phases
                startTime = (int) System.currentTimeMillis() - phase * stepMillis - pauseCount
                        * frameTime;
            }
            if (needsCamera) {
                applySettings();
            }
            break;
        case 7:
            MenuSystem.settings[1] = 0;
            // Modes 1 and 2 get menu 0 and the others menu 5; menuParams[1] is cleared first
            // either way.
            if (gameMode != 1 && gameMode != 2) {
                MenuSystem.openScreen(5);
                break;
            }
            MenuSystem.openScreen(0);
            break;
        case 12:
            timer = 5;
            break;
        case 13:
            // && binds before ||, so the test is either difficulty 2 with choiceFlag 1, awayGoals
            // 0 or unequal sideConfig[0][8] and [1][8], or difficulty 4 with awayGoals 1 or
            // unequal sideConfig values. When it holds, control goes to screen 3 with menuIndex 4,
            // and bannerId is 23 only if choiceFlag is 1, else -1.
            if (difficulty == 2 && (choiceFlag == 1 || awayGoals == 0
                    || sideConfig[0][8] != sideConfig[1][8])
                    || difficulty == 4 && (awayGoals == 1
                            || sideConfig[0][8] != sideConfig[1][8])) {
                MenuSystem.inMatchMenu = false;
                menuIndex = 4;
                bannerId = -1;
                if (choiceFlag == 1) {
                    bannerId = 23;
                }
                changeState(3);
                break;
            }
            // Otherwise menuParams[1] is chosen before menu 0 opens: difficulty 2 with awayGoals 1
            // or 3 gives 2, with awayGoals 2 gives 4, difficulty 4 gives 4, difficulty 3 gives 3,
            // and any other value passes through.
            if (difficulty == 2 && (awayGoals == 1 || awayGoals == 3)) {
                MenuSystem.settings[1] = 2;
            } else if (difficulty == 2 && awayGoals == 2 || difficulty == 4) {
                MenuSystem.settings[1] = 4;
            } else if (difficulty == 3) {
                MenuSystem.settings[1] = 3;
            } else {
                MenuSystem.settings[1] = difficulty;
            }
            MenuSystem.openScreen(0);
            break;
        case 14:
            MenuSystem.openScreen(4);
            loadStrings();
            break;
        case 15:
            menuIndex = 16;
            MenuSystem.unload(false);
            // Screens 15 and 17 start the countdown at 5, one more than screens 3 and 5.
            countdown = 5;
            break;
        case 16:
        case 18:
            menuIndex = 3;
            break;
        case 17:
            menuIndex = 18;
            MenuSystem.unload(false);
            countdown = 5;
            break;
        default:
            break;
        }

    }

    private static String[] loadingTexts = {"Loading", "Chargement", "Ladt", "Caricamento", "Cargando"};
    public static int menuCursor;
    public static int menuCount;
    public static boolean repaintPending = false;

    public static void createLoadingBanner() {
        char[] b;
        try {
            if (loadingBanner == null) {
                // A negative language falls back to the first text. An index past the five texts
                // throws and is caught, which leaves loadingBanner null so a later call tries
                // again.
                if (MenuSystem.language >= 0) {
                    b = loadingTexts[MenuSystem.language].toCharArray();
                } else {
                    b = loadingTexts[0].toCharArray();
                }

                // Menu types 1 and 2 double the text scale.
                int scale = 1;
                if (MenuSystem.menuId == 1 || MenuSystem.menuId == 2) {
                    scale = 2;
                }
                int h = MenuSystem.lineHeight(scale);
                int w = MenuSystem.textWidth(scale, b, 0, b.length);
                // Adds one pixel on each side, e.g. 40x10 text gives a 42x12 black image with the
                // text drawn at (1,1).
                loadingBanner = Image.createImage(w + 2, h + 2);
                Graphics g = loadingBanner.getGraphics();
                g.setClip(0, 0, w + 2, h + 2);
                g.setColor(0);
                g.fillRect(0, 0, w + 2, h + 2);
                MenuSystem.drawText(g, 1, 1, scale, b, 0, b.length, 0x00, 255, 4);
            }
        } catch (Exception e) {
        }
    }

    public static void releaseLoadingBanner() {
        // Dropping the cached image makes the next createLoadingBanner render it again with the
        // language and menu type current at that time.
        loadingBanner = null;
        System.gc();
    }

    private static int[] rowOffsets;
    private static boolean needsCamera = false;

    private static void drawTransitionScreen(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, 176, 208);
        g.fillRect(0, 0, 176, 208);
        // countdown is passed negated, e.g. 4 becomes -4.
        drawProgressBar(g, -countdown);
    }

    private static Image loadingBanner;

/*
 * Runs staged loading screens, applies saved match settings and car and unit data, and draws the
 * in-play HUD: tiled gauge strips, name and score labels, a clock, a minimap of both sides' units
 * and the ball, and message dialogs. Almost all state is static and shared between methods.
 * updateCountdown and updateEndCountdown are called once per tick: they decrement countdown, call
 * prepareScreen when it reaches zero, then run one load step per tick with -countdown as the step
 * index until a target count is reached, and then changeState(menuIndex) moves on. A failing step
 * sets loadFailed, which makes the caller restart the countdown from 5.
 */
	public static int difficulty2;
	private static int[] ballStart;
	private static int primaryGauge;
	private static int secondaryGauge;
	private static int activeControl;
	private static int[] selectedUnit;
	private static int[] focusUnit;
	private static int randomBits;
	private static int messageParam;
	private static int messageType = 0;
	private static char[] messageText;
	public static char playerNames[][] =
	{
		{'C', 'A', 'M'},
		{'E', 'N', 'G'}
	};
	private static int[] activeFlags;
	private static boolean settingsPending = false;
	public static boolean settingsChanged = false;
	public static int loadFailed;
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
	private static int boxX = 176 - FifaCanvas.boxWidth - 4;
	private static int boxY = 208 - FifaCanvas.boxHeight - 2 - 10;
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
	private static int[][] slotTable2 = new int[32][3];
	private static int needGC = 0;
	private static Appearance meshAppearance;
	private static Material meshMaterial;
	private static Transform meshTransform;
	private static Transform viewTransform;
	private static Appearance overlayAppearance;
	private static boolean sceneReady = false;
	private static byte bufferMode;
	private static byte[] buffer;
	private static boolean suspended = false;
	private static byte jStep;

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
				bestMinutes = engine.settings[174];
				bestSeconds = engine.settings[173];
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
			// Passing !MenuSystem.inMatchMenu means a resumed game skips resetMatch in step 1.
			runLoadStep(-countdown, !MenuSystem.inMatchMenu);
			if (loadFailed != 0)
			{
				prepareScreen(true);
				// Restarting at 5 gives five idle ticks before loading begins again from step 0.
				countdown = 5;
			} else
			{
				if (-countdown == 20)
				{
					collectGarbage();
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
			prepareScreen(!MenuSystem.inMatchMenu);
			MenuSystem.unload(false);
			loadFailed = 0;
		}

		if (countdown <= 0)
		{
			System.gc();
			if (screenId == 3)
			{
				MenuSystem.load(1, -countdown, bannerId);
			}
			else
			{
				MenuSystem.load(2, -countdown, bannerId);
			}
			System.gc();
			if (loadFailed != 0)
			{
				MenuSystem.unload(false);
				countdown = 5;
			}
			else
			{
				if (-countdown == 20 + MenuSystem.resourceCount)
				{
					if (screenId == 3)
					{
						soundPlayer.playMidi(0, false);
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
					if (settingsPending) timeScale = 10;
					if (fullReset)
					{
						resetMatch();
						bufferPos = 0;
						bufferMode = 0;
						jState = 0;
						jStep = 0;
					}
					break;
				case 2:
					// Loads entries 0 through resourceCount+2, that is resourceCount+3 entries in
					// order.
					engine.load(3, 0, 0);
					for (int i = 0; i < MenuSystem.resourceCount; ++i)
					{
						engine.load(3, 1 + i, 0);
					}
					engine.load(3, 1 + MenuSystem.resourceCount, 0);
					engine.load(3, 2 + MenuSystem.resourceCount, 0);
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
		MenuSystem.unload(true);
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
		sideConfig[0][8] = activeFlags[0];
		sideConfig[1][8] = activeFlags[1];
		difficulty = activeFlags[2];
		phase = activeFlags[3];
		// Back-dates startTime so that time measured from it matches the saved value: now minus
		// phase*stepMillis, with the clock cut to int.
		startTime = (int) System.currentTimeMillis() - phase * stepMillis;

		activeControl = activeFlags[5];
		ballState[0] = activeFlags[6];
		ballState[1] = activeFlags[7];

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
			ballState[0] = 3145728;
			ballState[1] = 5242880;
			beginCenterPlay();
			break;
		default:
			break;
		}
	}

	// Restarts play from the centre spot with the kick-off, for the side given by activeControl.
	private static void beginCenterPlay()
	{
		activeSide = activeControl;
		resetPlayerPositions();
	}

	/**
	 * Records the current ball position as the start, gives both sides activeControl and stores
	 * the mode in inputFlags, which drawHud later compares with 8192 and 524288.
	 */
	private static void startMode(int mode)
	{
		ballStart[0] = ballState[0];
		ballStart[1] = ballState[1];
		sideConfig[0][5] = activeControl;
		sideConfig[1][5] = activeControl;
		layoutParts();
		FifaCanvas.inputFlags = mode;
		layoutTargets();
		applyState(0, 5);
		applyState(1, 5);
		executeCommand(mode, 0);
	}

	/**
	 * Values 0 to 4 go to sideConfig columns 0, 1, 2, 6 and 4, in that order, and values 5 to 9
	 * become the side's colors. An array shorter than ten throws inside the try, so the writes
	 * before the fault stay and initSide is skipped.
	 */
	public static void loadCar(int side, int[] car)
	{
		try
		{
			int slot = 0;

			sideConfig[side][0] = car[slot++];
			sideConfig[side][1] = car[slot++];
			sideConfig[side][2] = car[slot++];
			sideConfig[side][6] = car[slot++];
			sideConfig[side][4] = car[slot++];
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
			if (ico == null)
				break;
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
				if (sideConfig[side][8] < 10)
					enrty3[3] = ' ';
				else
					enrty3[3] = ("" + (sideConfig[side][8] / 10)).toCharArray()[0];

				enrty3[4] = ("" + (sideConfig[side][8] % 10)).toCharArray()[0];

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
				if (sideConfig[other][8] < 10)
					enrty3[3] = ' ';
				else
					enrty3[3] = ("" + (sideConfig[other][8] / 10)).toCharArray()[0];

				enrty3[4] = ("" + (sideConfig[other][8] % 10)).toCharArray()[0];

				g.setClip(0, 0, 176, 208);
				engine.drawText(g, hudLayout[2][0] + 3, hudLayout[2][1], 1, enrty3,
						0, 3, 0, 0xFF, Graphics.TOP | Graphics.LEFT);
				engine.drawText(g, hudLayout[2][0] + hudLayout[2][2] - 2, hudLayout[2][1], 1, enrty3,
						3, 2, 0, 0xFF, Graphics.RIGHT);
			}


			{
				char enrty5[] = null;

				int mins = phase;
				// Difficulty 3 or 4 adds 90 to the minutes shown. Both parts are padded to two
				// digits, so 5 and 7 give "05:07"; at 100 minutes or more the text has six
				// characters and starts 2 pixels further left.
				if (difficulty == 3 || difficulty == 4)
				{
					mins += 90;
				}

				String s_mins = mins > 9 ? "" + mins : "0" + mins;
				String s_secs = pauseCount > 9 ? "" + pauseCount : "0" + pauseCount;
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
			ballEntry = MenuSystem.formationPositions[sideConfig[0][1]][selectedUnit[13]];
			glyph = glyphTable[0][glyphIndex[0][selectedUnit[13]] * 3 + 0];
		}
		else
		{
			if (((inputFlags == 8192) || (inputFlags == 524288)) &&
					(gameMode != 3))
			{
				ballEntry = MenuSystem.formationPositions[sideConfig[0][1]][0];
				glyph = glyphTable[activeControl][glyphIndex[activeControl][0] * 3 + 0];
			}
			else if (gameMode == 3)
			{
				activeControl = randomBits & 1;
				ballEntry = MenuSystem.formationPositions[sideConfig[activeControl][1]][rankOrder[activeControl]];
				glyph = glyphTable[activeControl][glyphIndex[activeControl][rankOrder[activeControl]] * 3 + 0];
			}
		}
		if (glyph != null)
		{
			g.setClip(0, 0, 176, 208);
			engine.drawText(g, hudLayout[3][0] + 1, hudLayout[3][1] + -1, 1, glyph,
				0, glyph.length, 0, 0xFF, Graphics.LEFT);

			int left = engine.getText(engine.textBuffer, 0, 16, ballEntry);
			engine.drawText(g, hudLayout[3][0] + 1, hudLayout[3][1] + (hudData == null ? 0 : hudData[1]) - 2 + 1, 1, engine.textBuffer,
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
				if (sideConfig[side][0] == 1)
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
				ux = ballState[0];
				uy = ballState[1];
			}
			else
			{
				ux = 6291456 - ballState[0];
				uy = 10485760 - ballState[1];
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
			engine.settings[200] = level;
			engine.openScreen(3);
			engine.variables[200] = level + 1;
			engine.paint(g);
			messageText = null;
		}
		else if (messageType == 2 || (messageType == 3 && messageParam == 7))
		{
			engine.paint(g);
			int len = engine.getText(engine.textBuffer, 0, 28, level);
			messageText = null;
			messageText = new char[len];
			System.arraycopy(engine.textBuffer, 0, messageText, 0, len);
		}
		else if (messageType == 4)
		{
			engine.settings[2] = 24;
			engine.settings[3] = 0;
			engine.openScreen(2);
			engine.paint(g);
			messageText = null;
		}

		if (messageText != null)
		{
			drawMessage(g, messageText, 198, 44, true, 0);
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
		engine.dynamicTexts[0][0] = 2;

		int i = 1;
		engine.dynamicTexts[0][i + 0] = 3;
		engine.dynamicTexts[0][i + 1] = 0;
		engine.dynamicTexts[0][i + 2] = (byte)playerNames[side][0];
		engine.dynamicTexts[0][i + 3] = (byte)playerNames[side][1];
		engine.dynamicTexts[0][i + 4] = (byte)playerNames[side][2];

		i += 5;
		engine.dynamicTexts[0][i + 0] = 3;
		engine.dynamicTexts[0][i + 1] = 0;
		engine.dynamicTexts[0][i + 2] = (byte)playerNames[1 - side][0];
		engine.dynamicTexts[0][i + 3] = (byte)playerNames[1 - side][1];
		engine.dynamicTexts[0][i + 4] = (byte)playerNames[1 - side][2];

		int slot = 100;
		// Percentage share of column 9: 30 against 10 gives 75 and 25. A local value of 0 gives 0
		// and 100, so the division never runs when both are zero.
		if (sideConfig[side][9] > 0)
			engine.variables[slot++] = (sideConfig[side][9] * 100)
				/ (sideConfig[side][9] + sideConfig[1 - side][9]);
		else
			engine.variables[slot++] = 0;
		engine.variables[slot++] = 100 - engine.variables[100];

		// Columns 8, 10, 11 and 12 follow as pairs, local side first, from formatArgs slot 102
		// onward.
		engine.variables[slot++] = sideConfig[side][8];
		engine.variables[slot++] = sideConfig[1 - side][8];

		engine.variables[slot++] = sideConfig[side][10];
		engine.variables[slot++] = sideConfig[1 - side][10];

		engine.variables[slot++] = sideConfig[side][11];
		engine.variables[slot++] = sideConfig[1 - side][11];

		engine.variables[slot++] = sideConfig[side][12];
		engine.variables[slot++] = sideConfig[1 - side][12];
	}

/*
 * Loads M3G models and hand-built geometry into static fields, then puts them into two World
 * scenes. initRenderState must run first. It creates the shared PolygonMode, CompositingMode and
 * Background objects that the loaders attach to mesh appearances. loadBasicScene pulls meshes out
 * of several .m3g files by user id, and buildScenes adds them to mainScene and overlayWorld.
 * loadPlayerModel fills the meshes array on its own. releaseResources drops the scene references
 * so they can be collected. Most loaders catch and ignore exceptions, so a failed load leaves
 * every field it had not yet reached unchanged.
 */

   private static int controlState;
   private static int drawState;
   private static boolean sceneFlag;
   private static int[][][] cellTable;
   private static int loadCounter = 0;
   /**
    * Holds tan(22.5°) once initRenderState runs, which is about 0.4142.
    */
   private static float fovTangent = 0.0F;
   /**
    * Set to 104 / fovTangent, about 251.1, and projScaleY copies it, so both axes share one scale.
    */
   private static float projScaleX = 0.0F;
   private static float projScaleY = 0.0F;
   public static Random random = new Random();
   private static float[] projectionMatrix = new float[16];
   private static float[] childMatrix = new float[16];
   private static float[] inverseMatrix = new float[16];
   private static int viewMode = 0;
   private static int cornerRotation = 0;
   /**
    * Set by loadBasicScene to the random variant plus one, and it picks which extra tail mesh is
    * detached.
    */
   private static int stageIndex;
   /**
    * Number of distinct slots in meshes after loadAllMeshes; rows that share a first user id share
    * slots.
    */
   private static int meshTotal = 0;
   /**
    * Rows of {mesh count, first user id in /player.m3g, first slot in meshes}; loadAllMeshes
    * writes the slot column.
    */
   private static int[][] meshGroups = {{2, 1, 0}};
   private static World loadedWorld;
   private static Background background;
   /**
    * These PolygonMode and CompositingMode objects are shared by reference across many
    * appearances, so changing one changes every mesh that uses it.
    */
   private static PolygonMode fillPolygonMode;
   private static CompositingMode opaqueCompositing;
   private static CompositingMode blendCompositing;
   private static VertexBuffer quadBuffer;
   private static VertexArray quadPositions;
   private static VertexArray quadNormals;
   private static VertexArray quadColors;
   private static TriangleStripArray quadStrip;
   private static Mesh quadMesh;
   private static Appearance appearance4;
   private static Appearance appearance3;
   private static Material ballMaterial;
   private static Transform ballTransform;
   private static Mesh bodyMesh2;
   private static Appearance appearance2;
   private static Material markMaterial;
   private static Transform markTransform;
   private static PolygonMode polygonMode2;
   private static Mesh bottomMesh;
   private static Appearance appearance6;
   private static Transform topTransform;
   private static Texture2D spriteTexture;
   private static Mesh bodyMesh3;
   private static Appearance appearance5;
   private static Transform spinTransform;
   private static Camera camera2;
   private static Transform sceneTransformA;
   private static Transform inverseTransform;
   private static Transform markerTransform;
   private static Transform itemTransform;
   private static TriangleStripArray markerStrip;
   private static VertexArray markerPositions;
   private static VertexArray[] markerArrays;
   /**
    * Built by loadCompassTextures with six slots, of which only the first five are filled.
    */
   private static VertexBuffer[] markerBuffers;
   private static Appearance flipperAppearance;
   private static World mainScene;
   private static Transform mainSceneTransform;
   private static Camera mainSceneCamera;
   private static Mesh mirrorMesh;
   private static Mesh cornerMeshB;
   private static Mesh cornerMeshC;
   private static Mesh cornerMeshD;
   private static Mesh[] sceneMeshes;
   private static World overlayWorld;
   private static Transform secondSceneTransform;
   private static Camera overlayCamera;
   private static World thirdScene;
   private static Transform shadowTransform;
   private static VertexArray[] bodyVertices;
   private static VertexArray[] ballVertices;
   private static Image2D backImage;
   private static Texture2D backTexture;
   private static Appearance carAppearance;
   /**
    * Indexed by the slot numbers that loadAllMeshes writes into column 2 of meshGroups.
    */
   private static Mesh[] meshes;
   private static int buildStep = 0;
   private static Mesh voidMesh;
   private static int currentStage = -1;
   private static byte jState;

   /**
    * Must run before any loader, because the loaders attach the modes built here to their
    * appearances. If it runs after them, they attach null.
    */
   private static void initRenderState() {
      initDirectionKeyMap();
      random.setSeed(System.currentTimeMillis());
      // The matrices are dropped before being reallocated so the old arrays can be collected
      // first, keeping peak memory lower.
      projectionMatrix = null;
      childMatrix = null;
      inverseMatrix = null;
      projectionMatrix = new float[16];
      childMatrix = new float[16];
      inverseMatrix = new float[16];
      fovTangent = 22.5F;
      // 0.01745328 turns degrees into radians, so this gives tan(22.5°) ≈ 0.4142, and projScaleX
      // becomes 104 / 0.4142 ≈ 251.1.
      fovTangent = (float)Math.tan((double)(fovTangent * 0.01745328F));
      projScaleX = 104.0F / fovTangent;
      projScaleY = projScaleX;
      fillPolygonMode = new PolygonMode();
      fillPolygonMode.setPerspectiveCorrectionEnable(true);
      fillPolygonMode.setWinding(168);
      fillPolygonMode.setShading(165);
      // The three polygon modes differ only in perspective correction, which is off for
      // polygonMode and on for the other two.
      polygonMode2 = new PolygonMode();
      polygonMode2.setPerspectiveCorrectionEnable(true);
      polygonMode2.setWinding(168);
      polygonMode2.setShading(165);
      polygonMode = new PolygonMode();
      polygonMode.setPerspectiveCorrectionEnable(false);
      polygonMode.setWinding(168);
      polygonMode.setShading(165);
      opaqueCompositing = new CompositingMode();
      opaqueCompositing.setBlending(64);
      opaqueCompositing.setDepthWriteEnable(true);
      opaqueCompositing.setDepthTestEnable(true);
      blendCompositing = new CompositingMode();
      blendCompositing.setBlending(68);
      blendCompositing.setDepthWriteEnable(true);
      blendCompositing.setDepthTestEnable(true);
      // Unlike the other three modes, this one neither tests nor writes depth, so anything drawn
      // with it ignores what is already in the depth buffer.
      compositing = new CompositingMode();
      compositing.setBlending(68);
      compositing.setDepthWriteEnable(false);
      compositing.setDepthTestEnable(false);
      compositingMode = new CompositingMode();
      compositingMode.setBlending(68);
      compositingMode.setDepthWriteEnable(true);
      compositingMode.setDepthTestEnable(true);
      camera2 = new Camera();
      camera2.setPerspective(45.0F, 0.84615386F, 1.0F, 23000.0F);
      sceneTransformA = new Transform();
      inverseTransform = new Transform();
      background = new Background();
      background.setColor(11206570);
      // With colour and depth clearing both off, rendering a world with this background leaves the
      // previous frame's colour and depth buffers in place.
      background.setColorClearEnable(false);
      background.setDepthClearEnable(false);
   }

   /**
    * Fills meshes from player.m3g via loadAllMeshes and then drops the loaded world so the rest of
    * its nodes can be collected. If loading throws, meshes and meshTotal keep their previous
    * values.
    */
   private static void loadPlayerModel() {
      try {
         loadedWorld = (World)Loader.load("/player.m3g")[0];
         loadAllMeshes(loadedWorld);
         Object cleared = null;
         loadedWorld = null;
         System.gc();
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Order matters here. quadStrip must exist before buildQuadMesh builds its Mesh, and
    * loadTailMesh must come before duplicateTailMesh, which reads bodyMesh2's appearance. Every
    * mesh except the goal meshes comes from pitch.m3g.
    */
   private static void loadBasicScene() {
      try {
         int[] stripLengths = new int[]{4};
         quadStrip = null;
         System.gc();
         quadStrip = new TriangleStripArray(0, stripLengths);
         loadCompassTextures();
         itemTransform = new Transform();
         buildQuadMesh(0);
         loadedWorld = (World)Loader.load("/basicshadows.m3g")[0];
         initBallMesh(loadedWorld);
         Object cleared = null;
         loadedWorld = null;
         System.gc();
         loadedWorld = (World)Loader.load("/pitch.m3g")[0];
         loadHeadMesh(loadedWorld);
         // For example, variant 0 loads tail user id 2, sets stageIndex to 1 and detaches extra
         // mesh id 10. Variant 1 gives id 3, stageIndex 2 and extra id 11.
         int variant = randomInRange(0, 1, 2);
         loadTailMesh(loadedWorld, variant + 2);
         stageIndex = variant + 1;
         // extraMesh is only assigned for stageIndex 1 or 2; any other value leaves it as it was.
         switch(stageIndex) {
         case 1:
            duplicateTailMesh(loadedWorld, 10);
            break;
         case 2:
            duplicateTailMesh(loadedWorld, 11);
         }

         loadSpinMeshes(loadedWorld);
         loadMarkMesh(loadedWorld);
         loadShadowMesh(loadedWorld);
         Object3D[] goalObjects = null;
         loadedWorld = null;
         System.gc();

         // If goal.m3g fails to load, goalObjects stays null and the next line throws. The outer
         // catch absorbs that, so loadWheelMeshes never runs and bottomMesh and mirrorMesh keep
         // their old values.
         try {
            goalObjects = Loader.load("/goal.m3g");
         } catch (Exception e) {
            ;
         }

         loadedWorld = (World)goalObjects[0];
         loadWheelMeshes(loadedWorld);
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Needs loadBasicScene to have run, since it adds the meshes that loader detached. An M3G node
    * can belong to only one group, so each mesh here must have no parent already. Both worlds
    * share the one background.
    */
   private static void buildScenes() {
      mainScene = null;
      mainScene = new World();
      mainSceneCamera = null;
      mainSceneCamera = new Camera();
      mainSceneTransform = null;
      mainSceneTransform = new Transform();
      ((Group)mainScene).addChild(extraMesh);
      ((Group)mainScene).addChild(mesh);
      overlayWorld = null;
      overlayWorld = new World();
      overlayCamera = null;
      overlayCamera = new Camera();
      secondSceneTransform = null;
      secondSceneTransform = new Transform();
      ((Group)overlayWorld).addChild(bottomMesh);
      ((Group)overlayWorld).addChild(mirrorMesh);
      ((Group)overlayWorld).addChild(bodyMesh3);
      ((Group)overlayWorld).addChild(cornerMeshB);
      ((Group)overlayWorld).addChild(cornerMeshC);
      ((Group)overlayWorld).addChild(cornerMeshD);
      ((Group)overlayWorld).addChild(bodyMesh);
      ((Group)overlayWorld).addChild(quadMesh);
      ((Group)overlayWorld).addChild(bodyMesh2);
      ((Group)overlayWorld).addChild(voidMesh);
      ((Group)mainScene).addChild(mainSceneCamera);
      mainScene.setActiveCamera(mainSceneCamera);
      mainScene.setBackground(background);
      ((Group)overlayWorld).addChild(overlayCamera);
      overlayWorld.setActiveCamera(overlayCamera);
      overlayWorld.setBackground(background);
   }

   /**
    * Nulls nearly every scene reference, with garbage collection between batches. meshes, images,
    * layoutBytes and cellTable are not touched, so the player meshes from loadPlayerModel survive
    * this call.
    */
   private static void releaseResources() {
      System.gc();
      loadedWorld = null;
      background = null;
      fillPolygonMode = null;
      polygonMode = null;
      opaqueCompositing = null;
      blendCompositing = null;
      compositingMode = null;
      System.gc();
      quadBuffer = null;
      quadPositions = null;
      quadNormals = null;
      quadColors = null;
      quadStrip = null;
      quadMesh = null;
      appearance4 = null;
      mesh = null;
      appearance3 = null;
      ballMaterial = null;
      ballTransform = null;
      texture = null;
      bodyMesh2 = null;
      appearance2 = null;
      cameraTransform = null;
      extraMesh = null;
      bodyMesh = null;
      appearance = null;
      markMaterial = null;
      markTransform = null;
      polygonMode2 = null;
      bottomMesh = null;
      appearance6 = null;
      blendMode = null;
      material2 = null;
      transform = null;
      topTransform = null;
      spriteTexture = null;
      bodyMesh3 = null;
      appearance5 = null;
      material = null;
      spinTransform = null;
      camera2 = null;
      sceneTransformA = null;
      inverseTransform = null;
      markerTransform = null;
      itemTransform = null;
      markerStrip = null;
      markerPositions = null;
      markerArrays = null;
      markerBuffers = null;
      flipperAppearance = null;
      mainScene = null;
      mainSceneTransform = null;
      mainSceneCamera = null;
      mirrorMesh = null;
      cornerMeshB = null;
      cornerMeshC = null;
      cornerMeshD = null;
      sceneMeshes = null;
      overlayWorld = null;
      secondSceneTransform = null;
      overlayCamera = null;
      thirdScene = null;
      shadowTransform = null;
      camera = null;
      System.gc();
      vertexBuffers = null;
      bodyVertices = null;
      ballVertices = null;
      backImage = null;
      backTexture = null;
      carAppearance = null;
      appearances = (Appearance[][][])null;
      voidMesh = null;
      System.gc();
      loadedWorld = null;
      System.gc();
   }

   /**
    * Builds a flat quad 24 units wide and 8218 long using the shared quadStrip, so quadStrip must
    * already exist. The variant chooses the vertex colours.
    */
   private static void buildQuadMesh(int variant) {
      quadBuffer = null;
      quadBuffer = new VertexBuffer();
      quadPositions = null;
      System.gc();
      quadPositions = new VertexArray(4, 3, 2);
      byte[] spareBytes = new byte[12];
      int halfWidth = 12;
      // Short positions at scale 1 with zero bias span x from -12 to 12 and y from -4109 to 4109.
      // The 4109 matches the corner x offsets used in loadSpinMeshes.
      short[] positions = new short[]{(short)halfWidth, 4109, 0, (short)halfWidth, -4109, 0, (short)(-halfWidth), 4109, 0, (short)(-halfWidth), -4109, 0};
      float[] bias = new float[]{0.0F, 0.0F, 0.0F, 0.0F};
      quadPositions.set(0, 4, positions);
      quadBuffer.setPositions(quadPositions, 1.0F, bias);
      quadNormals = null;
      quadNormals = new VertexArray(4, 3, 1);
      Object clearedNormals = null;
      byte[] values = new byte[]{0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1};
      quadNormals.set(0, 4, values);
      quadBuffer.setNormals(quadNormals);
      quadColors = new VertexArray(4, 3, 1);
      // Variants 1 to 3 share one colour, and variant 0 has its own. Any other variant skips every
      // case, so values still holds the normal bytes and those become the colours.
      switch(variant) {
      case 0: {
         Object clearedColors = null;
         values = new byte[]{-22, -12, -45, -22, -12, -45, -22, -12, -45, -22, -12, -45};
         break;
      }
      case 1: {
         Object clearedColors = null;
         values = new byte[]{-56, -46, -76, -56, -46, -76, -56, -46, -76, -56, -46, -76};
         break;
      }
      case 2: {
         Object clearedColors = null;
         values = new byte[]{-56, -46, -76, -56, -46, -76, -56, -46, -76, -56, -46, -76};
         break;
      }
      case 3: {
         Object clearedColors = null;
         values = new byte[]{-56, -46, -76, -56, -46, -76, -56, -46, -76, -56, -46, -76};
         break;
      }
      default:
         break;
      }

      quadColors.set(0, 4, values);
      quadBuffer.setColors(quadColors);
      quadBuffer.setDefaultColor(-65536);
      appearance4 = null;
      appearance4 = new Appearance();
      appearance4.setCompositingMode(blendCompositing);
      appearance4.setPolygonMode(fillPolygonMode);
      quadMesh = null;
      quadMesh = new Mesh(quadBuffer, quadStrip, appearance4);
      ((Transformable)quadMesh).setTranslation(0.0F, 0.0F, 0.1F);
      ((Transformable)quadMesh).preRotate(180.0F, 1.0F, 0.0F, 0.0F);
      ((Transformable)quadMesh).preRotate(90.0F, 0.0F, 0.0F, 1.0F);
   }

   /**
    * Builds a 64×64 palettized texture for the compass marks and one textured 16×16 quad buffer
    * per mark. All of them share markerPositions and markerStrip.
    */
   private static void loadCompassTextures() {
      try {
         byte[] spareRgb = new byte[768];
         byte[] paletteRgba = new byte[1024];
         byte[] sparePixels = new byte[4096];
         float[] bias = new float[]{0.0F, 0.0F, 0.0F, 0.0F};
         // Thirty bytes give six bytes each for the five marks that the loop below reads.
         byte[] offsets = ResourceUtil.loadBytes("/compmarksoff.bin", 30);
         markerTransform = new Transform();
         int[] stripLengths = new int[]{4};
         markerStrip = null;
         System.gc();
         markerStrip = new TriangleStripArray(0, stripLengths);
         byte[] palette = ResourceUtil.loadBytes("/compmarkspal.bin", 768);
         byte[] indices = ResourceUtil.loadBytes("/compmarksdata.bin", 4096);

         for (int entry = 0; entry < 256; entry++) {
            // swap the first and third channel of each palette entry
            byte swap = palette[entry * 3];
            palette[entry * 3] = palette[entry * 3 + 2];
            palette[entry * 3 + 2] = swap;
            paletteRgba[entry * 4 + 0] = palette[entry * 3 + 0];
            paletteRgba[entry * 4 + 1] = palette[entry * 3 + 1];
            paletteRgba[entry * 4 + 2] = palette[entry * 3 + 2];
            // Every entry starts fully opaque. The checks after this only lower alpha for the key
            // colour and for entry 0.
            paletteRgba[entry * 4 + 3] = -1;
            // the key colour (0, 252, 0) becomes half-transparent black
            if ((paletteRgba[entry * 4 + 0] & 0xff) == 0 && (paletteRgba[entry * 4 + 1] & 0xff) == 252 && (paletteRgba[entry * 4 + 2] & 0xff) == 0) {
               paletteRgba[entry * 4 + 0] = 0;
               paletteRgba[entry * 4 + 1] = 0;
               paletteRgba[entry * 4 + 2] = 0;
               paletteRgba[entry * 4 + 3] = -128;
            }

            // palette entry 0 is fully transparent
            paletteRgba[3] = 0;
         }

         // There are 4096 indices, one byte per pixel of the 64×64 image, each choosing one of the
         // 256 RGBA entries built above.
         Image2D markImage = new Image2D(100, 64, 64, indices, paletteRgba);
         Texture2D markTexture = new Texture2D(markImage);
         flipperAppearance = new Appearance();
         flipperAppearance.setTexture(0, markTexture);
         // With no material, lighting is off and the texture colours show unlit.
         flipperAppearance.setMaterial((Material)null);
         flipperAppearance.setCompositingMode(opaqueCompositing);
         markerBuffers = null;
         markerBuffers = new VertexBuffer[6];
         markerArrays = null;
         markerArrays = new VertexArray[6];
         markerPositions = null;
         markerPositions = new VertexArray(4, 3, 2);
         Object cleared = null;
         // The four corners lie in the y = 0 plane, spanning -8 to 8 in x and z.
         short[] positions = new short[]{-8, 0, -8, 8, 0, -8, -8, 0, 8, 8, 0, 8};
         markerPositions.set(0, 4, positions);
         // 1/64 turns pixel coordinates into texture coordinates for the 64-pixel image, so pixel
         // 32 maps to 0.5.
         float texScale = 0.015625F;
         int scaleU = 1;
         int scaleV = 1;

         for (int mark = 0; mark < 5; mark++) {
            markerBuffers[mark] = new VertexBuffer();
            markerArrays[mark] = new VertexArray(4, 3, 2);
            Object clearedCoords = null;
            // each mark has 6 bytes: width, height, u, v, ...
            int base = mark * 6;
            // The bytes are signed, so any offset byte above 127 reads as negative. For example,
            // width 16, height 8, u 32, v 0 give texels 32–48 by 0–8, which scale to 0.5–0.75 by
            // 0–0.125.
            short left = (short)(offsets[base + 2] * scaleU);
            short top = (short)(offsets[base + 3] * scaleV);
            short right = (short)((offsets[base + 2] + offsets[base + 0]) * scaleU);
            short bottom = (short)((offsets[base + 3] + offsets[base + 1]) * scaleV);
            short[] coords = new short[]{left, top, 0, right, top, 0, left, bottom, 0, right, bottom, 0};
            markerArrays[mark].set(0, 4, coords);
            markerBuffers[mark].setTexCoords(0, markerArrays[mark], texScale, (float[])null);
            markerBuffers[mark].setPositions(markerPositions, 1.0F, bias);
         }
      } catch (Exception e) {
         ;
      }
   }

   /**
    * Takes mesh user id 5 as bodyMesh, gives it the shared polygonMode2 and no material, and
    * scales it to 83%. markMaterial is built here but not attached by this method.
    */
   private static void loadMarkMesh(World world) {
      markMaterial = new Material();
      markMaterial.setColor(2048, -1);
      markMaterial.setColor(8192, -1);
      markMaterial.setShininess(100.0F);
      markTransform = new Transform();
      markTransform.setIdentity();
      bodyMesh = detachChildByUserId(world, 5);
      appearance = bodyMesh.getAppearance(0);
      appearance.setPolygonMode(polygonMode2);
      appearance.setMaterial((Material)null);
      bodyMesh.setAppearance(0, appearance);
      appearance = null;
      ((Transformable)bodyMesh).setScale(0.83F, 0.83F, 0.83F);
   }

   /**
    * Takes mesh user id 9 as voidMesh with polygonMode and no material. It also replaces the
    * markTransform made by loadMarkMesh with a fresh identity.
    */
   private static void loadShadowMesh(World world) {
      try {
         markTransform = new Transform();
         markTransform.setIdentity();
         voidMesh = detachChildByUserId(world, 9);
         Appearance shadowAppearance = voidMesh.getAppearance(0);
         shadowAppearance.setPolygonMode(polygonMode);
         shadowAppearance.setMaterial((Material)null);
         voidMesh.setAppearance(0, shadowAppearance);
         Object cleared = null;
         System.gc();
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Makes four copies of mesh user id 6, one at each corner (±4109, ±6054), each turned about z
    * by cornerRotation − 60 degrees. With cornerRotation 0 that is −60°.
    */
   private static void loadSpinMeshes(World world) {
      material = new Material();
      material.setColor(2048, -1);
      material.setColor(8192, -1);
      material.setShininess(100.0F);
      spinTransform = new Transform();
      spinTransform.setIdentity();
      bodyMesh3 = detachChildByUserId(world, 6);
      appearance5 = bodyMesh3.getAppearance(0);
      appearance5.setPolygonMode(polygonMode);
      appearance5.setMaterial((Material)null);
      bodyMesh3.setAppearance(0, appearance5);
      appearance5 = null;
      // The copies are taken before any translation or rotation is set, so each starts from the
      // untransformed mesh and gets only its own placement below.
      cornerMeshB = (Mesh)((Object3D)bodyMesh3).duplicate();
      cornerMeshC = (Mesh)((Object3D)bodyMesh3).duplicate();
      cornerMeshD = (Mesh)((Object3D)bodyMesh3).duplicate();
      ((Transformable)bodyMesh3).setTranslation(-4109.0F, -6054.0F, 0.0F);
      ((Transformable)bodyMesh3).preRotate((float)(-60 + cornerRotation), 0.0F, 0.0F, 1.0F);
      ((Transformable)cornerMeshB).setTranslation(4109.0F, -6054.0F, 0.0F);
      ((Transformable)cornerMeshB).preRotate((float)(-60 + cornerRotation), 0.0F, 0.0F, 1.0F);
      ((Transformable)cornerMeshC).setTranslation(-4109.0F, 6054.0F, 0.0F);
      ((Transformable)cornerMeshC).preRotate((float)(-60 + cornerRotation), 0.0F, 0.0F, 1.0F);
      ((Transformable)cornerMeshD).setTranslation(4109.0F, 6054.0F, 0.0F);
      ((Transformable)cornerMeshD).preRotate((float)(-60 + cornerRotation), 0.0F, 0.0F, 1.0F);
   }

   /**
    * Places mesh user id 4 at y = −6054 and a copy at y = +6054 turned 180° about z, so the pair
    * faces each other across the origin. transform and topTransform record the same two
    * placements.
    */
   private static void loadWheelMeshes(World world) {
      try {
         transform = new Transform();
         transform.setIdentity();
         transform.postTranslate(0.0F, -6054.0F, 0.0F);
         topTransform = new Transform();
         topTransform.setIdentity();
         topTransform.postTranslate(0.0F, 6054.0F, 0.0F);
         topTransform.postRotate(180.0F, 0.0F, 0.0F, 1.0F);
         bottomMesh = detachChildByUserId(world, 4);
         appearance6 = bottomMesh.getAppearance(0);
         appearance6.setPolygonMode(polygonMode);
         appearance6.setCompositingMode(opaqueCompositing);
         // The texture is read and set back unchanged, so only the polygon and compositing modes
         // change on this appearance.
         Texture2D meshTexture = appearance6.getTexture(0);
         appearance6.setTexture(0, meshTexture);
         bottomMesh.setAppearance(0, appearance6);
         appearance6 = null;
         mirrorMesh = null;
         mirrorMesh = (Mesh)((Object3D)bottomMesh).duplicate();
         ((Transformable)bottomMesh).setTranslation(0.0F, -6054.0F, 0.0F);
         ((Transformable)mirrorMesh).setTranslation(0.0F, 6054.0F, 0.0F);
         ((Transformable)mirrorMesh).preRotate(180.0F, 0.0F, 0.0F, 1.0F);
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Takes mesh user id 1 as mesh and keeps its texture in the texture field. Its material is
    * removed and it is drawn with fillPolygonMode and blending.
    */
   private static void loadHeadMesh(World world) {
      ballTransform = new Transform();
      ballTransform.setIdentity();
      mesh = detachChildByUserId(world, 1);
      appearance3 = mesh.getAppearance(0);
      texture = appearance3.getTexture(0);
      appearance3.setMaterial((Material)null);
      appearance3.setPolygonMode(fillPolygonMode);
      appearance3.setCompositingMode(blendCompositing);
      mesh.setAppearance(0, appearance3);
   }

   /**
    * If this mesh has no texture, getTexture returns null and setBlending throws. Nothing here
    * catches that, so it reaches loadBasicScene's catch and the rest of that loader is skipped.
    */
   private static void loadTailMesh(World world, int userId) {
      cameraTransform = new Transform();
      cameraTransform.setIdentity();
      cameraTransform.postRotate(180.0F, 0.0F, 0.0F, 1.0F);
      bodyMesh2 = detachChildByUserId(world, userId);
      appearance2 = bodyMesh2.getAppearance(0);
      appearance2.setPolygonMode(polygonMode);
      appearance2.setCompositingMode(blendCompositing);
      appearance2.setMaterial((Material)null);
      Texture2D meshTexture = appearance2.getTexture(0);
      meshTexture.setBlending(228);
      appearance2.setTexture(0, meshTexture);
      bodyMesh2.setAppearance(0, appearance2);
      appearance2 = null;
      System.gc();
   }

   /**
    * extraMesh is given the same Appearance object as bodyMesh2, not a copy, so later changes to
    * one show on both.
    */
   private static void duplicateTailMesh(World world, int userId) {
      try {
         Appearance tailAppearance = bodyMesh2.getAppearance(0);
         extraMesh = detachChildByUserId(world, userId);
         extraMesh.setAppearance(0, tailAppearance);
         Object cleared = null;
         System.gc();
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Reads meshGroups and writes each row's first slot into its column 2. Rows with the same first
    * user id share slots, and each slot is filled only once.
    */
   private static void loadAllMeshes(World world) {
      try {
         // each row of meshGroups: mesh count, first user id, first slot in meshes
         int[][] groupStarts = new int[meshGroups.length][2];
         int groupCount = 0;
         int slotCount = 0;
         int reserved = 0;
         int foundGroup = 0;

         int group;
         boolean isNew;
         for(group = 0; group < meshGroups.length; ++group) {
            isNew = true;

            // Setting known to 9999 ends this search at the first match.
            for(int known = 0; known < groupCount; ++known) {
               if(groupStarts[known][0] == meshGroups[group][1]) {
                  isNew = false;
                  foundGroup = known;
                  known = 9999;
               }
            }

            // For example, rows {3,20}, {2,40}, {3,20} get slots 0, 3 and 0, and slotCount ends at
            // 5.
            if(isNew == true) {
               groupStarts[groupCount][0] = meshGroups[group][1];
               groupStarts[groupCount][1] = slotCount;
               meshGroups[group][2] = slotCount;
               ++groupCount;
               slotCount += meshGroups[group][0];
            } else {
               meshGroups[group][2] = groupStarts[foundGroup][1];
            }
         }

         meshTotal = slotCount;
         meshes = null;
         meshes = new Mesh[slotCount];
         boolean[] loaded = new boolean[slotCount];
         int filledCount = 0;

         for(group = 0; group < meshGroups.length; ++group) {
            for(int part = 0; part < meshGroups[group][0]; ++part) {
               // The loaded flags make a repeated row skip slots already filled. In the example,
               // the third row adds nothing, and ids 20–22 and 40–41 fill slots 0–4.
               if(!loaded[meshGroups[group][2] + part]) {
                  meshes[meshGroups[group][2] + part] = detachChildByUserId(world, meshGroups[group][1] + part);
                  ((Node)meshes[meshGroups[group][2] + part]).setRenderingEnable(true);
                  loaded[meshGroups[group][2] + part] = true;
               }
            }
         }

         System.gc();
      } catch (Exception e) {
         ;
      }

   }

/*
 * Draws one frame of a 3D pitch view with M3G. renderFrame first refreshes shared static state:
 * camera matrices from the ball position, which scene nodes are on screen, and a table that sorts
 * visible units by appearance group. It then renders the main world, clears only the depth buffer,
 * and draws immediate-mode markers, ball copies, the overlay world, units and flipper markers on
 * top. All state is static and shared, so updateViewTransforms must run before the
 * projectToScreen-based tests, and buildSlotTable must run before renderBallSlots and renderUnits.
 * Game positions are 16.16 fixed-point values, mapped into world units with the same scale factors
 * everywhere.
 */

/**
 * Canvas whose static helpers share one set of scene objects and scratch matrices, so they are not
 * reentrant and expect to be called from a single rendering thread.
 */
    private static int[] extraValues;
    private static int extraCount;
    private static boolean extraFlag;
    private static float yawAngle;
    private static float tiltAngle;
    private static float cameraDistance;
    private static int cameraMode = 2;
    private static int extraIndex = 0;
    private static int ballIndex = 0;
    private static boolean promptActive = false;
    private static int focusIndex = 0;
    /**
     * One row per unit (side * 11 + slot, so 22 rows): world x, y, z, rotation in degrees about Z,
     * and the index into meshes to draw.
     */
    private static float[][] objectState = new float[22][5];
    private static boolean paused = false;
    private static boolean aimed = false;
    private static int pulseOutput = 0;
    /**
     * Only column 1 is read here, as the per-flipper enable flag in renderFlippers.
     */
    private static boolean[][] clipEnabled = new boolean[3][2];
    private static int bonusTick = 0;
    private static boolean bonusActive = false;
    /**
     * Offsets added to a base mesh index during the bonus animation; indexed by bonusTick >> 16,
     * so bonusTick is itself 16.16 fixed point.
     */
    private static int[] bonusSteps = {0, 1, 2, 3, 4, 4, 4, 4, 4, 4, 4, 3, 2, 1, 0, 1, 2, 3, 4, 4, 4, 4, 4, 4, 3, 2, 1, 0};
    private static Graphics3D graphics3D = Graphics3D.getInstance();
    private static Appearance pitchAppearance;
    /**
     * Per [side][bank][group] list: element 0 holds the next free index as a float (1 means
     * empty), and elements 1..11 hold unit indices, which is enough for all 11 units of one side.
     */
    private static float[][][][] slotTable = new float[2][2][4][12];
    private static Mesh ballMesh;
    private static boolean firstFrame = true;
    /**
     * Indexed like slotTable, so each group of units is drawn with one shared appearance.
     */
    private static Appearance[][][] appearances;
    private static boolean debugBorder = false;

    /**
     * Rebuilds ballMesh from the world child with user ID 1, giving every one of its 7 vertices a
     * per-vertex colour and a fresh untextured appearance. Any exception is swallowed, and because
     * ballMesh is nulled first, a failure after that point leaves it null.
     */
    private static void initBallMesh(World world) {
        int count = 7;
        int byteCount = count * 3;
        byte[] vertexBytes = new byte[byteCount];
        try {
            VertexArray array = new VertexArray(count, 3, 1);
            switch (colorSet) {
                case 0: {
                    vertexBytes = new byte[byteCount];
                    for (int k = 0; k < byteCount; k += 3) {
                        vertexBytes[k] = 109;
                        vertexBytes[k + 1] = 108;
                        vertexBytes[k + 2] = 49;
                    }
                    break;
                }
                case 1: {
                    vertexBytes = new byte[byteCount];
                    for (int k = 0; k < byteCount; k += 3) {
                        vertexBytes[k] = 98;
                        vertexBytes[k + 1] = -118;
                        vertexBytes[k + 2] = 90;
                    }
                    break;
                }
                case 2: {
                    vertexBytes = new byte[byteCount];
                    for (int k = 0; k < byteCount; k += 3) {
                        vertexBytes[k] = 103;
                        vertexBytes[k + 1] = -114;
                        vertexBytes[k + 2] = 51;
                    }
                    break;
                }
                case 3: {
                    vertexBytes = new byte[byteCount];
                    for (int k = 0; k < byteCount; k += 3) {
                        vertexBytes[k] = 120;
                        vertexBytes[k + 1] = -114;
                        vertexBytes[k + 2] = 97;
                    }
                    break;
                }
                case 4: {
                    vertexBytes = new byte[byteCount];
                    for (int k = 0; k < byteCount; k += 3) {
                        vertexBytes[k] = 87;
                        vertexBytes[k + 1] = 122;
                        vertexBytes[k + 2] = 55;
                    }
                    break;
                }
            }

            // Every vertex receives this same RGB triple, so the mesh is one flat colour. M3G
            // reads colour bytes as unsigned, so negative byte values stand for 128 to 255.
            for (int k = 0; k < byteCount; k += 3) {
                vertexBytes[k] = 70;
                vertexBytes[k + 1] = 100;
                vertexBytes[k + 2] = 70;
            }

            array.set(0, count, vertexBytes);
            ballMesh = null;
            meshAppearance = null;
            meshAppearance = new Appearance();
            meshAppearance.setMaterial(null);
            meshAppearance.setPolygonMode(polygonMode);
            meshAppearance.setCompositingMode(compositing);
            meshAppearance.setTexture(0, null);

            // Removing the node from the world keeps graphics3D.render(mainScene) from drawing it,
            // while renderBallSlots draws copies in immediate mode. The new Mesh reuses the
            // original vertex and index buffers, so setColors also changes that shared buffer.
            ballMesh = detachChildByUserId(world, 1);
            VertexBuffer vertexBuffer = ballMesh.getVertexBuffer();
            IndexBuffer indexBuffer = ballMesh.getIndexBuffer(0);
            vertexBuffer.setColors(array);
            ballMesh = new Mesh(vertexBuffer, indexBuffer, meshAppearance);
            ((Node) ballMesh).setRenderingEnable(true);
        } catch (Exception ex) {
        }
    }

    /**
     * Returns the first child whose user ID matches and removes it from the world. Precondition:
     * such a child exists and is a Mesh; childCount is reused to hold the found index.
     */
    private static Mesh detachChildByUserId(World world, int id) {
        int childCount = ((Group) world).getChildCount();
        for (int idx = 0; idx < childCount; idx++) {
            if (((Object3D) ((Group) world).getChild(idx)).getUserID() == id) {
                childCount = idx;
                break;
            }
        }

        Mesh child = (Mesh) ((Group) world).getChild(childCount);
        ((Group) world).removeChild(child);
        return child;
    }

    /**
     * Loads the pitch texture through ResourceUtil helpers, using a palette resource and a PNG, with level
     * passed to the decoder. The old texture reference is dropped and gc requested first to free
     * memory. If anything throws, pitchAppearance keeps its previous texture while the texture
     * field stays null.
     */
    private static void loadTexture(int level) {
        try {
            texture = null;
            System.gc();
            byte[] bytes = ResourceUtil.loadBytes("/threedpitchpal.bin", 2488);
            Image image = ResourceUtil.loadImageFromBuffer(ResourceUtil.loadBytes("/threedpitch.png", 10475), bytes, 10475, level);
            // 99 is Image2D.RGB, so any alpha in the decoded image is discarded.
            Image2D d = new Image2D(99, image);
            texture = new Texture2D(d);
            // 228 is Texture2D.FUNC_REPLACE: texels replace the fragment colour rather than
            // modulating it.
            texture.setBlending(228);
            pitchAppearance.setTexture(0, texture);
        } catch (Exception ex) {
        }
    }

    /**
     * Order matters here: the update calls fill the transforms, visibility flags and slotTable
     * that every render call below reads.
     */
    private static void renderFrame(Graphics graphics) {
        float[] screenPos = new float[2];
        float[] unusedPos = new float[3];

        updateViewTransforms();
        updateNodeVisibility();
        buildSlotTable();
        updateWobble();
        updateIndicators();

        // Binds with a depth buffer, so later immediate-mode draws are depth tested against each
        // other.
        graphics3D.bindTarget(graphics, true, 0);

        background.setDepthClearEnable(true);
        background.setColorClearEnable(false);

        // Copies camera2's projection into the generic projection of the world cameras, so world
        // and immediate-mode geometry share one projection and one view transform.
        camera2.getProjection(mainSceneTransform);
        mainSceneCamera.setGeneric(mainSceneTransform);
        ((Transformable) mainSceneCamera).setTransform(sceneTransformA);
        ((Node) mainSceneCamera).setRenderingEnable(true);

        graphics3D.render(mainScene);

        // After the world draw, only depth is cleared; the pitch image stays, and markers and
        // units drawn next are never hidden behind world geometry.
        background.setColorClearEnable(false);
        background.setDepthClearEnable(true);
        graphics3D.clear(background);

        markerTransform.setIdentity();
        // Same fixed-point-to-world mapping as everywhere: (v / 65536 - 48) * 85.604164 for x and
        // (v / 65536 - 80) * 75.675 for y. For example, ballState[0] = 96 << 16 gives x = 48 *
        // 85.604164, about 4109.
        markerTransform.postTranslate((ballState[0] / 65536.0F - 48.0F) * 85.604164F, (ballState[1] / 65536.0F - 80.0F) * 75.675F, 0.1F);
        markerTransform.postScale(3.0F, 3.0F, 3.0F);
        markerTransform.postRotate(-90.0F, 1.0F, 0.0F, 0.0F);
        graphics3D.setCamera(camera2, sceneTransformA);
        graphics3D.render(markerBuffers[3], markerStrip, flipperAppearance, markerTransform);

        renderBallSlots();

        overlayCamera.setGeneric(mainSceneTransform);
        ((Transformable) overlayCamera).setTransform(sceneTransformA);
        ((Node) overlayCamera).setRenderingEnable(true);
        graphics3D.render(overlayWorld);

        // inputFlags is compared for equality, so here it acts as a single state value rather than
        // a bit set. The cursor marker appears only in these three states and only when activeSide
        // is 0.
        if ((inputFlags == 2048 || inputFlags == 65536 || inputFlags == 33554432) && activeSide == 0) {
            markerTransform.setIdentity();
            // On the ground (height 0, outside the third state), the marker lies flat just above
            // the pitch; otherwise it is raised to the cursor height, scaled by 37.4 per unit.
            if (cursorPos[2] == 0 && inputFlags != 33554432) {
                markerTransform.postTranslate((cursorPos[0] / 65536.0F - 48.0F) * 85.604164F, (cursorPos[1] / 65536.0F - 80.0F) * 75.675F, 0.1F);
            } else {
                markerTransform.postTranslate((cursorPos[0] / 65536.0F - 48.0F) * 85.604164F, (cursorPos[1] / 65536.0F - 80.0F) * 75.675F, cursorPos[2] / 65536.0F * 37.4F);
            }

            markerTransform.postScale(25.0F, 25.0F, 25.0F);
            if (cursorPos[2] == 0 && inputFlags != 33554432) {
                markerTransform.postRotate(-90.0F, 1.0F, 0.0F, 0.0F);
            } else if (cursorPos[1] < 5242880) {
                markerTransform.postRotate(-180.0F, 0.0F, 0.0F, 1.0F);
            }
            graphics3D.render(markerBuffers[4], markerStrip, flipperAppearance, markerTransform);
        }
        renderUnits();

        // Flipper markers are skipped while paused and in any of the listed inputFlags states.
        if (!paused && inputFlags != 4194304 && inputFlags != 2097152 && inputFlags != 65536 && inputFlags != 2048 && inputFlags != 1024) {
            renderFlippers();
        }

        graphics3D.releaseTarget();

        // Fills the whole 176 x 208 canvas in magenta after the 3D frame, covering it.
        if (debugBorder) {
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(255, 0, 255);
            graphics.fillRect(0, 0, 176, 208);
        }
    }

    /**
     * Draws ballMesh at the pose of every unit listed in slotTable, so buildSlotTable must have
     * run this frame; nothing is drawn unless firstFrame is set.
     */
    private static void renderBallSlots() {
        if (firstFrame) {
            int counterA = 0;
            int counterB = 0;

            for (int side = 0; side < 2; side++) {
                for (int bank = 0; bank < 2; bank++) {
                    for (int group = 0; group < 4; group++) {
                        for (int member = 1; member < slotTable[side][bank][group][0]; member++) {
                            int unit = (int) slotTable[side][bank][group][member];
                            itemTransform.setIdentity();
                            itemTransform.postTranslate(objectState[unit][0], objectState[unit][1], objectState[unit][2]);
                            itemTransform.postRotate(objectState[unit][3], 0.0F, 0.0F, 1.0F);
                            graphics3D.render(ballMesh, itemTransform);
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws up to three markers from markerBuffers[0..2]. Index 0 is drawn whenever its flag is
     * set, and indexes 1 and 2 only when activeSide is not 1. Nothing is drawn while inputFlags is
     * 16 or 8.
     */
    private static void renderFlippers() {
        if (inputFlags != 16 && inputFlags != 8) {
            for (int idx = 0; idx < 3; idx++) {
                if (clipEnabled[idx][1] && (idx == 0 || activeSide != 1)) {
                    markerTransform.setIdentity();
                    markerTransform.postTranslate(flipperPos[idx][0], flipperPos[idx][1], 0.0F);
                    markerTransform.postRotate(180.0F, 1.0F, 0.0F, 0.0F);
                    // Counter-rotates by the camera yaw and tilt so the marker's orientation
                    // follows the view; the -400 translate is applied after these rotations, so it
                    // moves along the rotated Z axis.
                    markerTransform.postRotate(90.0F + (90.0F - yawAngle), 0.0F, 0.0F, 1.0F);
                    markerTransform.postRotate(90.0F - tiltAngle, 1.0F, 0.0F, 0.0F);
                    markerTransform.postTranslate(0.0F, 0.0F, -400.0F);
                    markerTransform.postScale(8.0F, 1.0F, 6.0F);
                    graphics3D.render(markerBuffers[idx], markerStrip, flipperAppearance, markerTransform);
                }
            }
        }
    }

    /**
     * Builds the view transform from cameraPos, which updateCamera computes from the ball's world
     * position, then the yaw and tilt angles. sceneTransformA drives both world cameras and
     * camera2. childMatrix is the same transform with an extra 180-degree X flip, and its inverse
     * is kept in inverseMatrix.
     */
    private static void updateViewTransforms() {
        int[] offsets = new int[4];
        offsets[0] = 102;
        offsets[1] = 74;
        offsets[2] = 60;
        float ballX = (ballState[0] / 65536.0F - 48.0F) * 85.604164F;
        float ballY = (ballState[1] / 65536.0F - 80.0F) * 75.675F;
        float ballZ = 0.0F;

        updateCamera(ballX, ballY, 0.0F);
        float zeroA = 0.0F;
        float zeroB = 0.0F;
        float zeroC = 0.0F;
        float camX = cameraPos[0];
        float camY = cameraPos[1];
        float camZ = cameraPos[2];

        // When the stance entry is 2, the camera sits at cameraPos itself; otherwise it is pushed
        // cameraDistance along its own rotated Z axis, orbiting the target.
        if (cameraPresets[cameraMode][0] == 2.0F) {
            setIdentity(projectionMatrix);
            translateMatrix(camX, camY, camZ, projectionMatrix, projectionMatrix);
            rotateMatrix(yawAngle, 0.0F, 0.0F, 1.0F, projectionMatrix, projectionMatrix);
            rotateMatrix(tiltAngle, 1.0F, 0.0F, 0.0F, projectionMatrix, projectionMatrix);
            sceneTransformA.set(projectionMatrix);
            setIdentity(childMatrix);
            translateMatrix(camX, camY, camZ, childMatrix, childMatrix);
            rotateMatrix(yawAngle, 0.0F, 0.0F, 1.0F, childMatrix, childMatrix);
            rotateMatrix(tiltAngle, 1.0F, 0.0F, 0.0F, childMatrix, childMatrix);
            rotateMatrix(180.0F, 1.0F, 0.0F, 0.0F, childMatrix, childMatrix);
        } else {
            setIdentity(projectionMatrix);
            translateMatrix(camX, camY, camZ, projectionMatrix, projectionMatrix);
            rotateMatrix(yawAngle, 0.0F, 0.0F, 1.0F, projectionMatrix, projectionMatrix);
            rotateMatrix(tiltAngle, 1.0F, 0.0F, 0.0F, projectionMatrix, projectionMatrix);
            translateMatrix(0.0F, 0.0F, cameraDistance, projectionMatrix, projectionMatrix);
            sceneTransformA.set(projectionMatrix);
            setIdentity(childMatrix);
            translateMatrix(camX, camY, camZ, childMatrix, childMatrix);
            rotateMatrix(yawAngle, 0.0F, 0.0F, 1.0F, childMatrix, childMatrix);
            rotateMatrix(tiltAngle, 1.0F, 0.0F, 0.0F, childMatrix, childMatrix);
            translateMatrix(0.0F, 0.0F, cameraDistance, childMatrix, childMatrix);
            rotateMatrix(180.0F, 1.0F, 0.0F, 0.0F, childMatrix, childMatrix);
        }

        // Transform.invert throws when the matrix is singular; the exception is swallowed, and
        // inverseMatrix then keeps its previous value.
        try {
            inverseTransform.set(childMatrix);
            inverseTransform.invert();
            inverseTransform.get(inverseMatrix);
        } catch (Exception ex) {
        }
    }

    /**
     * Enables each scene node only if a fixed world point projects within a margin of the 176 x
     * 208 screen. The corner points plus or minus 4109 and 6054 are game positions 0 or 96 in x
     * and 0 or 160 in y after the usual mapping, since 48 * 85.604164 is about 4109 and 80 *
     * 75.675 = 6054.
     */
    private static void updateNodeVisibility() {
        float[] screenPos = new float[2];
        projectToScreen(0.0F, -6054.0F, 0.0F, screenPos);
        if (screenPos[0] - 20.0F < 176.0F && screenPos[0] + 20.0F > 0.0F && screenPos[1] + 20.0F > 0.0F && screenPos[1] - 20.0F < 208.0F) {
            ((Node) bottomMesh).setRenderingEnable(true);
        } else {
            ((Node) bottomMesh).setRenderingEnable(false);
        }

        projectToScreen(0.0F, 6054.0F, 0.0F, screenPos);
        // This node gets a wider horizontal margin, 60 pixels instead of 20.
        if (screenPos[0] - 60.0F < 176.0F && screenPos[0] + 60.0F > 0.0F && screenPos[1] + 20.0F > 0.0F && screenPos[1] - 20.0F < 208.0F) {
            ((Node) mirrorMesh).setRenderingEnable(true);
        } else {
            ((Node) mirrorMesh).setRenderingEnable(false);
        }

        projectToScreen(-4109.0F, -6054.0F, 0.0F, screenPos);
        // Visible corner nodes are also spun about Z by pulseOutput, which updateWobble refreshes
        // earlier in the same frame.
        if (screenPos[0] - 20.0F < 176.0F && screenPos[0] + 20.0F > 0.0F && screenPos[1] + 20.0F > 0.0F && screenPos[1] - 20.0F < 208.0F) {
            ((Node) bodyMesh3).setRenderingEnable(true);
            ((Transformable) bodyMesh3).setOrientation(-60 + pulseOutput, 0.0F, 0.0F, 1.0F);
        } else {
            ((Node) bodyMesh3).setRenderingEnable(false);
        }

        projectToScreen(4109.0F, -6054.0F, 0.0F, screenPos);
        if (screenPos[0] - 20.0F < 176.0F && screenPos[0] + 20.0F > 0.0F && screenPos[1] + 20.0F > 0.0F && screenPos[1] - 20.0F < 208.0F) {
            ((Node) cornerMeshB).setRenderingEnable(true);
            ((Transformable) cornerMeshB).setOrientation(-60 + pulseOutput, 0.0F, 0.0F, 1.0F);
        } else {
            ((Node) cornerMeshB).setRenderingEnable(false);
        }

        projectToScreen(-4109.0F, 6054.0F, 0.0F, screenPos);
        if (screenPos[0] - 20.0F < 176.0F && screenPos[0] + 20.0F > 0.0F && screenPos[1] + 20.0F > 0.0F && screenPos[1] - 20.0F < 208.0F) {
            ((Node) cornerMeshC).setRenderingEnable(true);
            ((Transformable) cornerMeshC).setOrientation(-60 + pulseOutput, 0.0F, 0.0F, 1.0F);
        } else {
            ((Node) cornerMeshC).setRenderingEnable(false);
        }

        projectToScreen(4109.0F, 6054.0F, 0.0F, screenPos);
        if (screenPos[0] - 20.0F < 176.0F && screenPos[0] + 20.0F > 0.0F && screenPos[1] + 20.0F > 0.0F && screenPos[1] - 20.0F < 208.0F) {
            ((Node) cornerMeshD).setRenderingEnable(true);
            ((Transformable) cornerMeshD).setOrientation(-60 + pulseOutput, 0.0F, 0.0F, 1.0F);
        } else {
            ((Node) cornerMeshD).setRenderingEnable(false);
        }

        ((Transformable) bodyMesh).setTranslation((ballState[0] / 65536.0F - 48.0F) * 85.604164F, (ballState[1] / 65536.0F - 80.0F) * 75.675F, ballState[2] / 65536.0F * 37.4F + 30.0F);
        // bodyMesh has just been moved to the ball, 30 units above its scaled height. Because
        // cameraMode must be 0 on the left, the inner test reduces to bestMinutes being 0 or 3, or
        // bestSeconds at most 1. Both meshes are hidden only when not aimed, cameraMode is 0,
        // bestMinutes is not 2 and that reduced test holds.
        if (!aimed && cameraMode == 0 && bestMinutes != 2 && (cameraMode != 0 || bestMinutes == 0 || bestMinutes == 3 || bestSeconds <= 1)) {
            ((Node) bodyMesh2).setRenderingEnable(false);
            ((Node) extraMesh).setRenderingEnable(false);
        } else {
            ((Node) bodyMesh2).setRenderingEnable(true);
            ((Node) extraMesh).setRenderingEnable(true);
        }

        // The cursor mesh follows cursorPos with the same 30-unit lift as bodyMesh, and only in
        // these two input states for side 0.
        if ((inputFlags == 65536 || inputFlags == 2048) && activeSide == 0) {
            ((Node) voidMesh).setRenderingEnable(true);
            ((Transformable) voidMesh).setTranslation((cursorPos[0] / 65536.0F - 48.0F) * 85.604164F, (cursorPos[1] / 65536.0F - 80.0F) * 75.675F, cursorPos[2] / 65536.0F * 37.4F + 30.0F);
        } else {
            ((Node) voidMesh).setRenderingEnable(false);
        }
    }

    /**
     * Resets every slotTable list to empty, then appends each qualifying unit to the list chosen
     * by its side and field 47. It also fills that unit's row in objectState, so renderUnits and
     * renderBallSlots draw only the units collected here.
     */
    private static void buildSlotTable() {
        float[] screenPos = new float[2];
        int count = 0;
        for (int side = 0; side < 2; side++) {
            for (int bank = 0; bank < 2; bank++) {
                for (int group = 0; group < 4; group++) {
                    slotTable[side][bank][group][0] = 1.0F;
                }
            }
        }

        for (int side = 0; side < 2; side++) {
            for (int slot = 0; slot < 11; slot++) {
                int unitIndex = side * 11 + slot;
                float px = (units[side][slot][0] / 65536.0F - 48.0F) * 85.604164F;
                float py = (units[side][slot][1] / 65536.0F - 80.0F) * 75.675F;
                float pz = units[side][slot][2] / 65536.0F * 37.4F;
                // The test uses ground height 0 rather than pz, so a raised unit is culled by its
                // footprint.
                projectToScreen(px, py, 0.0F, screenPos);
                // A unit is kept if it projects within 10 pixels of the screen, or a prompt is
                // active, or it is the focused unit. It is dropped when field 51 is 2 and field 25
                // is not 80. In gameMode 3 it must also have y at least 7864320 (120 << 16), which
                // is world y = (120 - 80) * 75.675 = 3027.
                if (((screenPos[0] - 10.0F < 176.0F && screenPos[0] + 10.0F > 0.0F && screenPos[1] + 10.0F > 0.0F && screenPos[1] - 10.0F < 208.0F) || promptActive || unitIndex == focusIndex) && (units[side][slot][51] == 2 && units[side][slot][25] != 80 ? 1 : 0) != 1 && (gameMode != 3 || units[side][slot][1] >= 7864320)) {
                    objectState[unitIndex][0] = px;
                    objectState[unitIndex][1] = py;
                    objectState[unitIndex][2] = pz;
                    // Converts a 0..255 heading to degrees with integer maths: 64 gives 64 * 360 /
                    // 256 = 90, so the rotation is 180 - 90 = 90.
                    objectState[unitIndex][3] = 180 - units[side][slot][17] * 360 / 256;
                    // The bound bonusSteps.length << 16 (28 << 16) keeps bonusTick >> 16 inside
                    // the table.
                    if (cameraMode == 10 && unitIndex == ballIndex && bonusActive && bonusTick < bonusSteps.length << 16) {
                        objectState[unitIndex][4] = animTable[48][2] + bonusSteps[bonusTick >> 16];
                    } else {
                        objectState[unitIndex][4] = getActorFrame(unitIndex);
                    }

                    // Pack side (bit 4), variant flag (bit 2) and stage (bits 0-1) to pick the appearance group
                    int code = side << 4 | 0 | (units[side][slot][47] & 1) << 2 | units[side][slot][47] >> 1 & 3;
                    if (colorSet == 4 || colorSet == 3 || colorSet == 0) {
                        code |= 8;
                    }

                    // Example: side 1 with field 47 = 5 gives code 16 | 4 | 2 = 22, which decodes
                    // to sideBit 1, halfBit 1 and stage 2.
                    int sideBit = code >> 4 & 1;
                    int halfBit = code >> 2 & 1;
                    int stage = code & 3;
                    slotTable[sideBit][halfBit][stage][(int) slotTable[sideBit][halfBit][stage][0]] = unitIndex;
                    // The counter is a float in the same array, so it advances by 1.0; with at
                    // most 11 units per side it never passes index 11.
                    slotTable[sideBit][halfBit][stage][0] += 1.0F;
                }

                // Setting slot to 99 ends the inner loop, so in gameMode 2 only the first unit of
                // side 1 (index 11) is considered.
                if (side == 1 && gameMode == 2) {
                    slot = 99;
                }
            }
        }
    }

    /**
     * Draws each collected unit with the mesh chosen in objectState column 4, using its group's
     * appearance. The appearance is set before every draw because several units can share one
     * mesh.
     */
    private static void renderUnits() {
        int stepOne = 1;
        int stepZero = 0;
        // 0.84615386 is 176 / 208, the screen aspect. The far plane is cut to 8000 while units are
        // drawn, and then restored.
        camera2.setPerspective(45.0F, 0.84615386F, 1.0F, 8000.0F);
        for (int side = 0; side < 2; side++) {
            for (int bank = 0; bank < 2; bank++) {
                for (int group = 0; group < 4; group++) {
                    for (int member = 1; member < slotTable[side][bank][group][0]; member++) {
                        int unit = (int) slotTable[side][bank][group][member];
                        meshes[(int) objectState[unit][4]].setAppearance(0, appearances[side][bank][group]);
                        itemTransform.setIdentity();
                        itemTransform.postTranslate(objectState[unit][0], objectState[unit][1], objectState[unit][2]);
                        itemTransform.postRotate(objectState[unit][3], 0.0F, 0.0F, 1.0F);
                        graphics3D.render(meshes[(int) objectState[unit][4]], itemTransform);
                    }
                }
            }
        }

        // Restores the 23000 far plane, the projection the world cameras copy at the start of the
        // next frame.
        camera2.setPerspective(45.0F, 0.84615386F, 1.0F, 23000.0F);
    }

/*
 * Drives a smoothed 3D camera for a ball game from shared static state. updateCamera reads the
 * ball, players, cursor and input flags, picks a camera mode and a look target, and resolves that
 * mode's cameraPresets row into a position, tilt, yaw and distance. The new values are clamped to
 * the field, eased toward the previous call's values, and stored back as the previous values, so
 * the method must run once per frame with that state in place. Its last step picks one of eight
 * yaw sectors and copies that sector's frameTable row into both frame buffers.
 */

	private static float[][] cameraPresets = {
		  {0f,-1f,-1f,-1f,-1f,-1f,-1f,50f,90f,2900f},
		  {1f,-6669f,-6048f,1000f,0f,0f,0f,-1f,-1f,-1f},
		  {2f,-6669f,-6048f,1000f,-1f,-1f,-1f,-1f,-1f,-1f},
		  {1f,-6669f,6048f,1000f,0f,0f,0f,-1f,-1f,-1f},
		  {2f,-6669f,6048f,1000f,-1f,-1f,-1f,-1f,-1f,-1f},
		  {1f,6669f,6048f,1000f,0f,0f,0f,-1f,-1f,-1f},
		  {2f,6669f,6048f,1000f,-1f,-1f,-1f,-1f,-1f,-1f},
		  {1f,6669f,-6048f,1000f,0f,0f,0f,-1f,-1f,-1f},
		  {2f,6669f,-6048f,1000f,-1f,-1f,-1f,-1f,-1f,-1f},
		  {0f,0f,0f,20f,0f,0f,20f,90f,90f,50f},
		  {0f,0f,0f,20f,0f,0f,20f,90f,90f,900f},
		  {2f,0f,0f,20f,-1f,-1f,-1f,-1f,-1f,-1f},
		  {2f,0f,-3360f,500f,-1f,-1f,-1f,-1f,-1f,-1f},
		  {2f,0f,3360f,500f,-1f,-1f,-1f,-1f,-1f,-1f},
		  {2f,0f,0f,800f,-1f,-1f,-1f,-1f,-1f,-1f},
		  {2f,0f,-6054f,500f,-1f,-1f,-1f,-1f,-1f,-1f},
		  {2f,0f,6054f,500f,-1f,-1f,-1f,-1f,-1f,-1f},
		  {0f,0f,6054f,500f,-1f,-1f,-1f,80f,90f,800f},
		  {2f,-4104f,-6048f,1800f,-1f,-1f,-1f,-1f,-1f,-1f},
		  {2f,-6156f,0f,1200f,-1f,-1f,-1f,-1f,-1f,-1f},
		  {2f,-4104f,6048f,1800f,-1f,-1f,-1f,-1f,-1f,-1f},
		  {2f,0f,6048f,1800f,-1f,-1f,-1f,-1f,-1f,-1f},
		  {2f,4104f,6048f,1800f,-1f,-1f,-1f,-1f,-1f,-1f},
		  {2f,6156f,0f,1200f,-1f,-1f,-1f,-1f,-1f,-1f},
		  {2f,4104f,-6048f,1800f,-1f,-1f,-1f,-1f,-1f,-1f},
		  {2f,0f,-6048f,1800f,-1f,-1f,-1f,-1f,-1f,-1f},
		  {0f,-1f,-1f,-1f,-1f,-1f,-1f,50f,90f,2900f},
		  {2f,-1f,-1f,-1f,-1f,-1f,-1f,-1f,-1f,-1f},
		  {0f,-1f,-1f,-1f,-1f,-1f,-1f,90f,-1f,700f},
	};
    private static int frameOffset;
    public static int matchMode;
    private static int animIndex = 0;
    private static int[] receiverPos;
    /**
     * Eased camera position. For preset type 0 it holds the look target, and for type 2 it holds
     * the eye position.
     */
    private static float[] cameraPos = new float[3];
    /**
     * The previous call's smoothed values. Each call eases from these toward the new ones, and
     * resetCamera copies the new values in first so the camera jumps.
     */
    private static float[] lastCameraPos = new float[3];
    private static float lastYaw = 0.0F;
    private static float lastTilt = 0.0F;
    private static boolean resetCamera = false;
    /**
     * Divisor for the easing: each call covers 1/smoothing of the remaining gap. A value of 5
     * closes 20 of a 100-unit gap, and 25 closes only 4.
     */
    private static float smoothing = 5.0F;
    private static float lastDistance = 0.0F;
    private static boolean checkMove = false;
    private static int[] moveThreshold = new int[2];
    private static boolean moveDone = false;
    private static boolean stickToGround = false;
    /**
     * Lowest tilt the ground-stick adjustment allows, in degrees.
     */
    private static float minHeight = 35.0F;
    private static float heightOffset = 0.0F;
    private static float heightStep = 0.25F;
    private static float spinAngle = 0.0F;
    public static int zoomLevel = 0;
    /**
     * Orbit distance for camera mode 0, indexed [gameMode][zoomLevel]. Row 3 is used by matchMode
     * 5.
     */
    private static int[][] distances = {
        { 2000, 2900, 4000 },
        { 2000, 2900, 4000 },
        { 2000, 2900, 4000 },
        { 2500, 3400, 4000 },
        { 2000, 2900, 4000 },
        { 2000, 2900, 4000 }
    };
    private static int lastCameraMode = 0;
    private static int selectedIndex = 0;
    /**
     * Maps [teamSet][selectedIndex] to a camera mode while flag 2097152 or 4194304 is set. Mode 27
     * turns on the ball-chase camera.
     */
    private static int[][] frameTable2 = { { 0, 18, 19, 23, 24, 25 }, { 0, 22, 23, 19, 20, 21 } };
    /**
     * Ring of the last three ball positions in world units, written at historyIndex, which cycles
     * 0, 1, 2.
     */
    private static float[][] history = new float[3][3];
    private static int historyIndex = 0;
    private static float[] panSpeed = { 400.0F };
    private static float[] pointerWorld;
    private static int lastKeyCode = 0;
    private static float[] focusPoint = new float[3];
    private static float focusAngle = 90.0F;
    /**
     * Visit marks for the 22 player slots of mode 10. Slots 11 to 21 are set to true when the
     * marks are reset, so only slots 0 to 10 get chosen.
     */
    private static boolean[] slotFilled = new boolean[22];
    private static int scrollX = 0;
    private static int scrollY = 0;
    private static boolean firstShot = true;
    /**
     * Per-gameMode {minX, minY, maxX, maxY} limits for the mode-0 look target, in world units.
     */
    private static float[][] clampBounds = {
        { -2296.0F, -6776.0F, 3280.0F, 6776.0F },
        { -4264.0F, -6292.0F, 4264.0F, 5324.0F },
        { -4264.0F, -5808.0F, 4264.0F, 4840.0F },
        { -4264.0F, -5808.0F, 4264.0F, 5808.0F },
        { -4264.0F, -6292.0F, 4264.0F, 5324.0F },
        { -4264.0F, -6292.0F, 4264.0F, 5324.0F }
    };
    private static int moveStep;
    /**
     * Largest yaw change per call, in degrees. Each branch of updateCamera sets its own value, and
     * a gap of more than twice this value moves at double the step.
     */
    private static float maxYawStep = 0.5F;
    private static float maxTiltStep = 0.5F;

    /**
     * Reads the shared state, chooses a camera mode and target, and leaves the smoothed camera in
     * cameraPos, tiltAngle, yawAngle and cameraDistance. The targetX, targetY and targetZ
     * arguments are the default look point, kept only by branches that do not overwrite them.
     * Branch order matters because the first matching condition wins; for example, matchMode 3 is
     * tested before the receiver flags and the 256 flag.
     */
    private static void updateCamera(float targetX, float targetY, float targetZ)
    {
        float[] projectedA = new float[3];
        float[] projectedB = new float[3];
        int slowMove = 0;

        // Difficulties 2 and 4 call updateRotation with false and also get the mirrored x clamp
        // further down.
        if (difficulty == 2 || difficulty == 4)
            updateRotation(false);
        else
            updateRotation(true);

        aimed = false;
        focusIndex = -1;

        // Mode 0 takes its orbit distance from the zoom table; gameMode 3 with zoomLevel 0 gives
        // 2500.
        if (inputFlags == 64)
            cameraPresets[0][9] = distances[gameMode][zoomLevel];

        if (inputFlags == 2097152 ||
            inputFlags == 4194304)
        {
            int teamSet = 0;

            // 0x500000 is 80.0 in 16.16, where the world y conversion gives 0, so teamSet picks
            // the row by which half of y the ball is in.
            if (ballState[1] > 0x500000)
                teamSet = 1;

            cameraMode = frameTable2[teamSet][selectedIndex];

            if (cameraMode == 27)
            {
                // Converts 16.16 to world units with x = (v/65536 - 48) * 85.604164, so 0x300000
                // maps to 0. Height is scaled by 37.4 and lifted by 30.
                targetX = (ballState[0] / 65536f - 48.0F) * 85.604164F;
                targetY = (ballState[1] / 65536f - 80.0F) * 75.675F;
                targetZ = (ballState[2] / 65536f) * 37.4F + 30.0F;

                // Selects the slot written two calls ago; subtracting 2 from index 0 or 1 wraps to
                // 1 or 2.
                int prevIdx = historyIndex - 2;

                if (prevIdx < 0)
                    prevIdx += 3;

                // place the camera behind the ball, along its recent path
                cameraPresets[27][1] = targetX + ((history[prevIdx][0] - targetX) * 15);
                cameraPresets[27][2] = targetY + ((history[prevIdx][1] - targetY) * 15);
                cameraPresets[27][3] = targetZ + ((history[prevIdx][2] - targetZ) * 15);
                // The eye is set back from the ball by 15 times the two-call displacement, so 10
                // units of travel in x puts it 150 units behind. It is then raised 74 units.
                cameraPresets[27][3] = cameraPresets[27][3] + 74;

                // Written after the read so that the next call sees this position one slot back.
                history[historyIndex][0] = targetX;
                history[historyIndex][1] = targetY;
                history[historyIndex][2] = targetZ;
                historyIndex++;

                if (historyIndex > 2)
                {
                    historyIndex = 0;
                }

                // The chase camera is snapped each call rather than eased.
                resetCamera = true;
            }
        }
        else if ((inputFlags == 32) && (stateTimer < 0x46))
        {
            // ballState[18] = 7 gives player 3 of team 1. A player index of 0 falls back to
            // animIndex, split the same way.
            int playerIdx = ballState[18] >> 1;
            int teamIdx = ballState[18] & 1;

            // The orbit turns 3 degrees per call, a full circle every 120 calls.
            spinAngle = spinAngle + 3.0F;

            if (spinAngle >= 360.0F)
            {
                spinAngle = spinAngle - 360.0F;
            }

            cameraMode = 28;

            if (playerIdx == 0)
            {
                teamIdx = animIndex & 1;
                playerIdx = animIndex >> 1;
            }

            targetX = (units[teamIdx][playerIdx][0] / 65536f - 48.0F) * 85.604164F;
            targetY = (units[teamIdx][playerIdx][1] / 65536f - 80.0F) * 75.675F;
            targetZ = 300.0F;

            cameraPresets[cameraMode][7] = 90.0F;
            cameraPresets[cameraMode][8] = spinAngle;
            cameraPresets[cameraMode][9] = 900.0F;

            // Zooms in as stateTimer rises: 0 gives 2700 and 30 gives 1800. From 60 until the
            // branch stops at 70, the distance stays at 900.
            if (stateTimer < 60)
            {
                cameraPresets[cameraMode][9] = 900 + ((60 - stateTimer) * 30);
            }

            maxTiltStep = 1.5F;
            maxYawStep = 0.5F;
        }
        else if (((inputFlags == 1024) || (inputFlags == 2048)) && (activeSide == 0))
        {
            int cornerFlag = 0;
            int[] cornerProj = new int[2];

            pointerWorld = null;
            pointerWorld = new float[3];

            pointerWorld[0] = (cursorPos[0] / 65536f - 48.0F) * 85.604164F;
            pointerWorld[1] = (cursorPos[1] / 65536f - 80.0F) * 75.675F;
            pointerWorld[2] = 0.0F;

            targetX = pointerWorld[0];
            targetY = pointerWorld[1];
            targetZ = pointerWorld[2];

            maxTiltStep = 1.0F;
            maxYawStep = 1.0F;

            float cornerX;
            float cornerY;

            // pick the corner camera for the ball's quarter of the field
            if (ballState[0] < 0x50000)
            {
                if (ballState[1] < 0x50000)
                {
                    cameraMode = 2;
                    cornerX = -6669.0F;
                    cornerY = -6054.0F;
                }
                else
                {
                    cameraMode = 4;
                    cornerX = -6669.0F;
                    cornerY = 6054.0F;
                }
            }
            else if (ballState[1] < 0x50000)
            {
                cameraMode = 8;
                cornerX = 6669.0F;
                cornerY = -6054.0F;
            }
            else
            {
                cameraMode = 6;
                cornerX = 6669.0F;
                cornerY = 6054.0F;
            }

            float cornerDist = (float) Math.sqrt((targetX - cornerX) * (targetX - cornerX)
                                               + (targetY - cornerY) * (targetY - cornerY));

            // pull the camera along x when the target is far from the corner
            if (!(cornerDist < 6156.0F))
            {
                // Beyond 6156 units, the corner x moves toward x = 0 by 5/3 of the excess. A
                // distance of 7356 moves it 2000 units.
                if (ballState[0] < 0x50000)
                    cornerX += (cornerDist - 6156.0F) / 3.0F * 5.0F;
                else
                    cornerX -= (cornerDist - 6156.0F) / 3.0F * 5.0F;
            }

            // Only the x of the preset's eye is written; its y and height stay as stored in the
            // preset.
            cameraPresets[cameraMode][1] = cornerX;
        }
        else if (
          ((inputFlags == 65536) || (inputFlags == 0x8000000) || (inputFlags == 0x10000000)) &&
          (activeSide == 0))
        {
            int[] overheadProj = new int[2];

            pointerWorld = null;
            pointerWorld = new float[3];

            pointerWorld[0] = (cursorPos[0] / 65536f - 48.0F) * 85.604164F;
            pointerWorld[1] = (cursorPos[1] / 65536f - 80.0F) * 75.675F;
            pointerWorld[2] = 0.0F;

            targetX = pointerWorld[0];
            targetY = pointerWorld[1];
            targetZ = pointerWorld[2];

            maxTiltStep = 1.0F;
            maxYawStep = 1.0F;

            cameraMode = 11;

            // projectPoint starts from x 0x300000 (world x 0) at y 0xa00000 or 0, matching the
            // ball's half. Its result becomes the eye of preset 11 at height 750.
            if (ballState[1] > 0x500000)
            {
                projectPoint(0x300000, 0xa00000,
                             ballState[0], ballState[1],
                             0x140000, overheadProj);
            }
            else
            {
                projectPoint(0x300000, 0,
                             ballState[0], ballState[1],
                             0x140000, overheadProj);
            }

            cameraPresets[11][1] = (overheadProj[0] / 65536f - 48.0F) * 85.604164F;
            cameraPresets[11][2] = (overheadProj[1] / 65536f - 80.0F) * 75.675F;
            cameraPresets[11][3] = 750.0F;

		}
		else if ((matchMode == 3))
        {
            if (ballState[1] > 0x500000)
            {
                targetX = 0.0F;
                targetY = 6054.0F;
                targetZ = 450.0F;
                cameraMode = 13;
            }
            else
            {
                targetX = 0.0F;
                targetY = -6054.0F;
                targetZ = 450.0F;
                cameraMode = 12;
            }

            maxTiltStep = 1.0F;
            maxYawStep = 1.0F;

            // Players are numbered across both teams, 0 to 10 and then 11 to 21, so activeSide
            // picks the block of 11.
            focusIndex = ballPlayer[13] + (activeSide * 11);
        }
        else if (((inputFlags == 8192) || (inputFlags == 0x40000) || (inputFlags == 0x80000)) &&
                 (activeSide == 0))
        {
            targetX = (fingerPos[0] / 65536f - 48.0F) * 85.604164F;
            targetY = (fingerPos[1] / 65536f - 80.0F) * 75.675F;
            targetZ = 0.0F;

            int[] receiverProj = new int[2];

            if (ballState[1] > 0x500000)
                cameraMode = 16;
            else
                cameraMode = 15;

            projectPoint(fingerPos[0], fingerPos[1],
                         ballState[0], ballState[1],
                         0x140000, receiverProj);

            cameraPresets[cameraMode][1] = (receiverProj[0] / 65536f - 48.0F) * 85.604164F;
            cameraPresets[cameraMode][2] = (receiverProj[1] / 65536f - 80.0F) * 75.675F;
            cameraPresets[cameraMode][3] = 500.0F;

            maxTiltStep = 1.0F;
            maxYawStep = 1.0F;
        }
        else if ((((inputFlags == 256) && (activeSide == 0)) && (ballPlayer != null)))
        {
            focusIndex = ballPlayer[13] + (activeSide * 11);

			// When ballPlayer[25] is 11, aimOffset is forced by which side of x = 0 (0x300000) the
			// ball is on. Otherwise the value from earlier calls stays.
			if (ballPlayer[25] == 11)
            {
                if (ballState[0] > 0x300000)
                {
                    aimOffset = 0xc0;
                }
                else
                {
                    aimOffset = 0x40;
                }
            }

			// aimOffset is on a 256-step circle: 0xc0 gives 270 degrees and a yaw of 90, and 0x40
			// gives 90 degrees and a yaw of 270.
			float angle = ((360 * aimOffset) / 256);
			float length = 3000.0F;

			targetZ = 500.0F;
            cameraPresets[17][8] = 360.0F - angle;

            if (cameraPresets[17][8] > 359.0F)
                cameraPresets[17][8] = cameraPresets[17][8] - 360.0F;
            else if (cameraPresets[17][8] < 0.0F)
                cameraPresets[17][8] = cameraPresets[17][8] + 360.0F;

			cameraMode = 17;

            cameraPresets[17][1] = (ballState[0] / 65536f - 48.0F) * 85.604164F;

			// The eye is set 550 units outward from the ball, on the ball's side of x = 0.
			if (ballState[0] > 0x300000)
                cameraPresets[17][1] = cameraPresets[17][1] + 550.0F;
            else
                cameraPresets[17][1] = cameraPresets[17][1] - 550.0F;

            cameraPresets[17][2] = (ballState[1] / 65536f - 80.0F) * 75.675F;
            cameraPresets[17][3] = 500.0F;

			maxTiltStep = 1.0F;
			maxYawStep = 2.0F;
        }
        else if ((phase == 0) && (((inputFlags == 8) || (inputFlags == 16))))
        {
            cameraMode = 10;

            // 0xc000 is 0.75 in 16.16. The tick wraps at (28 + 15) << 16, so it resets on the 58th
            // call.
            bonusTick = bonusTick + 0xc000;

            if (bonusTick >= (bonusSteps.length + 0xf) << 16)
            {
                bonusTick = 0;
            }

			// base position
			targetX = (units[ballIndex / 11][ballIndex % 11][0] / 65536f - 48.0F) * 85.604164F;
			targetY = (units[ballIndex / 11][ballIndex % 11][1] / 65536f - 80.0F) * 75.675F;
            targetZ = 250.0F;

            // scrollX and scrollY, picked when the target changes, become the preset's tilt and
            // yaw.
            cameraPresets[10][7] = scrollX;
            cameraPresets[10][8] = scrollY;
            cameraPresets[10][9] = 900.0F;

            maxTiltStep = 0.1F;
            maxYawStep = 1.0F;

            // firstShot makes the first call of a run snap. promptActive sets firstShot again, so
            // the next run snaps too.
            if (firstShot)
			{
                resetCamera = true;
                firstShot = false;
            }

            if (promptActive)
			{
                cameraMode = 18;
                resetCamera = true;
                firstShot = true;
            }
            else
			{
                // moveDone is left by the previous call's move check. While the eye is still far
                // from its goal, the yaw is aimed along the line from the last eye to the target
                // and may turn 6 degrees per call.
                if (!moveDone)
                {
                    int dx = (int)lastCameraPos[0] - (int)targetX;
                    int dy = (int)lastCameraPos[1] - (int)targetY;
                    int angle = (atan2( dx, -dy));

                    cameraPresets[10][8] = angle;
                    // atan2's result is scaled by 360/1024, so 256 becomes 90 degrees.
                    cameraPresets[10][8] = (360 * cameraPresets[10][8]) / 1024.0F;

                    maxYawStep = 6.0F;
                }

                moveDone = false;
                // Arms the move check further down in this same call, with a 300-unit box on x and
                // y.
                checkMove = true;
                moveThreshold[0] = 300;
                moveThreshold[1] = 300;
            }

            targetTimer++;

			//count for target change
            if ((targetTimer > 0x78) ||
                ((promptActive) && (targetTimer > 0)))
			{
				targetTimer = 0;

				boolean hasFreeSlot = false;

				// look for a slot not yet visited
				for (int i = 0; i < 11; i++)
				{
                    if (!slotFilled[i])
					{
                        if (i < 11)
                        {
							hasFreeSlot = true;
							break;
						}
						else
						{
                            slotFilled[i] = true;
						}
					}
				}

				// Once slots 0 to 10 have all been visited, the marks are reset with slots 11 to
				// 21 and slot 10 taken, and slot 10 becomes the target.
				if (!hasFreeSlot)
				{
					ballIndex = 10;

                    for (int i = 0; i < 22; i++)
                    {
                        slotFilled[i] = false;
                    }

                    for (int i = 11; i < 22; i++)
                    {
                        slotFilled[i] = true;
                    }

                    slotFilled[10] = true;
                }
				else
                {
					boolean placed = false;

					// Draws until an unvisited slot comes up; the search above has already found
					// that one exists.
					while (!placed)
                    {
						int nextIndex = randomInRange(0, 10, 11);
						if (!slotFilled[nextIndex])
						{
							placed = true;
							ballIndex = nextIndex;
                            slotFilled[nextIndex] = true;

                            // bonusActive is set when the draw is 40 or less.
                            int gold = randomInRange(0, 100, 101);

							if (gold <= 40)
                            {
                                bonusActive = true;
                            }
							else
                            {
                                bonusActive = false;
                            }
                        }
					}
				}

				// An even draw lowers the tilt and an odd draw raises it: n = 4 gives 86 and n = 5
				// gives 95.
				int n = randomInRange(0, 16, 16);
				if ((n & 1) == 0)
                    scrollX = 90 - n;
                else
                    scrollX = 90 + n;

                // A heading of 64 out of 256 is 90 degrees, which gives a yaw of 90. The result is
                // then wrapped into 0 to 359.
                scrollY = 180 - ((units[ballIndex / 11][ballIndex % 11][17] * 360) / 256);

				if (scrollY < 0)
					scrollY += 360;
                else if (scrollY >= 360)
                    scrollY -= 360;

				// After a prompt, slot 5 is used instead of the random pick, and the prompt is
				// cleared.
				if (promptActive)
                    ballIndex = 5;

				promptActive = false;
            }
        }
        else if ((inputFlags == 8) || (inputFlags == 16))
        {
            targetX = 0.0F;
            targetY = 0.0F;
            targetZ = 0.0F;

            // Outside phase 0, flags 8 and 16 use the mode-0 camera aimed at the origin, and it
            // snaps.
            cameraMode = 0;

            maxTiltStep = 1.5F;
            maxYawStep = 1.5F;

            resetCamera = true;
        }
        // keep camera focus
        else if (cameraMode == 9)
        {
            // Mode 9 holds its last focusPoint and focusAngle. It stays in effect until another
            // branch changes cameraMode.
            targetX = focusPoint[0];
            targetY = focusPoint[1];
            targetZ = focusPoint[2];
            targetZ = 20.0F;

            cameraPresets[9][8] = focusAngle;

            maxTiltStep = 1.0F;
            maxYawStep = 1.0F;
        }
        else
        {
			// camera reset
            if (lastKeyCode != inputFlags)
            {
                // Leaving any of the listed flags snaps the camera on the first call of the new
                // mode, instead of easing it from the old view.
                switch (lastKeyCode)
                {
                    // camera mode change reset camera
                    case 0x00000080:
					case 0x00000100:
					case 0x00000800:
					case 0x00002000:
					case 0x00008000:
					case 0x00010000:
					case 0x00040000:
					case 0x00080000:
					case 0x00200000:
					case 0x10000000:
                    {
						resetCamera = true;
						break;
					}

					case 0x00000008:
					{
                        resetCamera = true;
                        break;
                    }

					case 0x00000010:
					{
                        resetCamera = true;
                        break;
                    }

					default:
						break;
                }
            }

            cameraMode = 0;

            maxTiltStep = 1.5F;
            maxYawStep = 1.5F;
        }

        // In gameMode 2 with the 64 flag, the view turns to face the active player.
        // activePlayer[17] = 100 gives 140.6 degrees and a yaw of 219.4, which the ladder below
        // snaps to 225.
        if (gameMode == 2 &&
            inputFlags == 0x40 &&
            (activeSide == 0) &&
            (activePlayer != null))
        {
            maxYawStep = 4.0F;

            cameraPresets[0][8] = activePlayer[17];
            cameraPresets[0][8] = cameraPresets[0][8] / 256;
            cameraPresets[0][8] = cameraPresets[0][8] * 360;

            cameraPresets[0][8] = 360.0F - cameraPresets[0][8];

            if (cameraPresets[0][8] < 0.0F)
                cameraPresets[0][8] = cameraPresets[0][8] + 360.0F;
            else if (cameraPresets[0][8] >= 360.0F)
                cameraPresets[0][8] = cameraPresets[0][8] - 360.0F;

			// snap the yaw to the nearest 45 degrees
			if (cameraPresets[0][8] <= 22.5F)
            {
                cameraPresets[0][8] = 0.0F;
            }
            else if (cameraPresets[0][8] <= 67.5F)
            {
                cameraPresets[0][8] = 45.0F;
            }
            else if (cameraPresets[0][8] <= 112.5F)
            {
                cameraPresets[0][8] = 90.0F;
            }
            else if (cameraPresets[0][8] <= 157.5F)
            {
                cameraPresets[0][8] = 135.0F;
            }
            else if (cameraPresets[0][8] <= 202.5F)
            {
                cameraPresets[0][8] = 180.0F;
            }
            else if (cameraPresets[0][8] <= 247.5F)
            {
                cameraPresets[0][8] = 225.0F;
            }
            else if (cameraPresets[0][8] <= 292.5F)
            {
                cameraPresets[0][8] = 270.0F;
            }
            else if (cameraPresets[0][8] <= 337.5F)
            {
                cameraPresets[0][8] = 315.0F;
            }
            else
            {
                cameraPresets[0][8] = 0.0F;
            }

			cameraPresets[0][7] = 75.0F;
        }
        else if (gameMode == 3)
        {
            cameraPresets[0][7] = 15.0F;
        }
        else
        {
            cameraPresets[0][7] = 50.0F;
        }

        // matchMode 5 overrides the earlier tilt, yaw and distance for mode 0.
        if (matchMode == 5)
        {
            cameraPresets[0][7] = 15.0F;
            cameraPresets[0][8] = 0.0F;
            cameraPresets[0][9] = distances[3][1];
        }

        // Type-0 presets keep the look target in cameraPos, while type-2 presets keep the eye
        // there. So on a switch from type 0 to type 2, the last position is recomputed by
        // getCameraPosition from the old tilt, yaw and distance before easing.
        if (((cameraMode != lastCameraMode) && (((int)cameraPresets[lastCameraMode][0]) == 0)) &&
            (((int)cameraPresets[cameraMode][0]) == 2))
        {
            projectedB = getCameraPosition(lastTilt, lastYaw, lastDistance);

            lastCameraPos[0] = projectedB[0];
            lastCameraPos[1] = projectedB[1];
            lastCameraPos[2] = projectedB[2];
        }

        // Recorded here so the next call can detect a mode change.
        lastCameraMode = cameraMode;

        if (inputFlags == 64)
        {
            promptActive = false;
        }

        // Mode 0 with the 64 flag follows the active player's projection toward the ball when
        // activeSide is 0. With no active player, it follows the ball at ground level.
        if ((cameraMode == 0) && (inputFlags == 64))
        {
            int[] projectedFx = new int[2];

            if (activePlayer != null)
            {
                if (activeSide == 0)
                {
                    projectPoint(activePlayer[0], activePlayer[1],
                                 ballState[0], ballState[1], 0xa0000,
                                 projectedFx);

                    targetX = (projectedFx[0] / 65536f - 48.0F) * 85.604164F;
                    targetY = (projectedFx[1] / 65536f - 80.0F) * 75.675F;

                    // Marks this follow so that smoothing is set to 8 further down.
                    slowMove = 1;
                }
                else
                {
                    // For the other side, the target is panned along y by panSpeed. The sign
                    // depends on sideConfig[0][6] and activeSide.
                    if ((sideConfig[0][6]) == 0)
                    {
                        if (activeSide == 0)
                            targetY = targetY + panSpeed[0];
                        else
                            targetY = targetY - panSpeed[0];
                    }
                    else
                    {
                        if (activeSide == 0)
                            targetY = targetY - panSpeed[0];
                        else
                            targetY = targetY + panSpeed[0];
                    }
                }
            }
            else
            {
                targetX = (ballState[0] / 65536f - 48.0F) * 85.604164F;
                targetY = (ballState[1] / 65536f - 80.0F) * 75.675F;
                targetZ = 0.0F;
            }
        }

		// camera select
        switch ((int)cameraPresets[cameraMode][0])
        {
            // Type 0 orbits the target using the preset's tilt (field 7), yaw (field 8) and
            // distance (field 9).
            case 0:
			{
                cameraPos[0] = targetX;
                cameraPos[1] = targetY;
                cameraPos[2] = targetZ;

                tiltAngle = cameraPresets[cameraMode][7];
                yawAngle = cameraPresets[cameraMode][8];
                cameraDistance = cameraPresets[cameraMode][9];

                smoothing = 5.0F;
                break;
            }

            // Type 1 looks at a fixed point taken from preset fields 4 to 6. Its angles and
            // distance come from computeAngles of the eye in fields 1 to 3 relative to that point.
            case 1:
			{
                cameraPos[0] = cameraPresets[cameraMode][4];
                cameraPos[1] = cameraPresets[cameraMode][5];
                cameraPos[2] = cameraPresets[cameraMode][6];

                projectedA =
                    computeAngles((int)cameraPresets[cameraMode][1],
                                (int)cameraPresets[cameraMode][2],
                                (int)cameraPresets[cameraMode][3],
                                (int)cameraPos[0],
                                (int)cameraPos[1],
                                (int)cameraPos[2]);

                tiltAngle = projectedA[0];
                yawAngle = projectedA[1];
                cameraDistance = projectedA[2];

                smoothing = 5.0F;
                break;
            }

            // Type 2 works out the angles from the fixed eye in fields 1 to 3 toward the target,
            // then stores that eye in cameraPos and eases five times more slowly. Preset types
            // other than 0, 1 and 2 keep the previous call's angles and position.
            case 2:
            {
                cameraPos[0] = targetX;
                cameraPos[1] = targetY;
                cameraPos[2] = targetZ;

                projectedA =
                    computeAngles((int)cameraPresets[cameraMode][1],
                                (int)cameraPresets[cameraMode][2],
                                (int)cameraPresets[cameraMode][3],
                                (int)cameraPos[0],
                                (int)cameraPos[1],
                                (int)cameraPos[2]);

                tiltAngle = projectedA[0];
                yawAngle = projectedA[1];
                cameraDistance = projectedA[2];

                cameraPos[0] = cameraPresets[cameraMode][1];
                cameraPos[1] = cameraPresets[cameraMode][2];
                cameraPos[2] = cameraPresets[cameraMode][3];

                smoothing = 25.0F;
                break;
            }
        }

        if (cameraMode == 27)
        {
            tiltAngle = 90.0F;
        }
		// camera set confine field region
        if ((cameraMode == 0) && (gameMode != 2))
        {
            // Difficulties 2 and 4 clamp x to the negated, swapped bounds; for gameMode 0 the
            // range [-2296, 3280] becomes [-3280, 2296].
            if ((difficulty == 2) ||
                (difficulty == 4))
            {
                if (cameraPos[0] < -clampBounds[gameMode][2])
                {
                    cameraPos[0] = -clampBounds[gameMode][2];
                }
                else if (cameraPos[0] > -clampBounds[gameMode][0])
                {
                    cameraPos[0] = -clampBounds[gameMode][0];
                }

                if (cameraPos[1] > clampBounds[gameMode][3])
                {
                    cameraPos[1] = clampBounds[gameMode][3];
                }
                else if (cameraPos[1] < clampBounds[gameMode][1])
                {
                    cameraPos[1] = clampBounds[gameMode][1];
                }
            }
            else
            {
                if (cameraPos[0] > clampBounds[gameMode][2])
                {
                    cameraPos[0] = clampBounds[gameMode][2];
                }
                else if (cameraPos[0] < clampBounds[gameMode][0])
                {
                    cameraPos[0] = clampBounds[gameMode][0];
                }

                if (cameraPos[1] > clampBounds[gameMode][3])
                {
                    cameraPos[1] = clampBounds[gameMode][3];
                }
                else if (cameraPos[1] < clampBounds[gameMode][1])
                {
                    cameraPos[1] = clampBounds[gameMode][1];
                }
            }
        }

        // When the view looks straight along x, a fixed point on the x axis is projected each
        // call. While its screen y is above 0, the tilt is reduced by a further 0.25 per call but
        // never below minHeight. Once it falls below -5 the reduction shrinks back toward 0, and
        // between -5 and 0 nothing changes.
        if (stickToGround && (cameraMode == 0) &&
            ((yawAngle == 90.0F) || (yawAngle == 270.0F)))
        {
            if (yawAngle == 90.0F)
            {
                projectToScreen(-4965.0415F, 0.0F, 0.0F, projectedA);
            }
            else
            {
                projectToScreen(4965.0415F, 0.0F, 0.0F, projectedA);
            }

            if (projectedA[1] > 0.0F)
            {
                heightOffset = heightOffset + heightStep;

                if (tiltAngle - heightOffset < minHeight)
                {
                    heightOffset = tiltAngle - minHeight;
                }
            }
            else if (projectedA[1] < -5.0F)
            {
                heightOffset = heightOffset - heightStep;

                if (heightOffset < 0.0F)
                {
                    heightOffset = 0.0F;
                }
            }

            tiltAngle = tiltAngle - heightOffset;

            if (tiltAngle < minHeight)
            {
                tiltAngle = minHeight;
            }
        }

        // Mode 10 eases at 15, or at 150 while a prompt is active; the later rules can still
        // override this.
        if (cameraMode == 10)
        {
            if (promptActive)
            {
                smoothing = 150.0F;
            }
            else
            {
                smoothing = 15.0F;
            }
        }

        if (slowMove == 1)
        {
            smoothing = 8.0F;
        }

        if ((inputFlags == 2097152) ||
            (inputFlags == 4194304))
        {
            resetCamera = true;
        }

        // Applied last, so this flag's value of 3 wins over all the other smoothing values.
        if ((ballState[10] & 64) != 0)
        {
            smoothing = 3.0F;
        }

		// camera reset
        if (resetCamera)
        {
            // Copying the new values into the last ones before easing makes every gap zero, so the
            // camera jumps straight to them.
            lastCameraPos[0] = cameraPos[0];
            lastCameraPos[1] = cameraPos[1];
            lastCameraPos[2] = cameraPos[2];

            lastTilt = tiltAngle;
            lastYaw = yawAngle;
            lastDistance = cameraDistance;

            resetCamera = false;
        }

		// camera move check
        if (checkMove)
        {
            // Measured before easing, so moveDone means the goal itself lies within the box around
            // the last eye.
            float[] moveVec = new float[2];

            moveVec[0] = cameraPos[0] - lastCameraPos[0];
            moveVec[1] = cameraPos[1] - lastCameraPos[1];

            if (moveVec[0] < 0.0F)
            {
                moveVec[0] = -moveVec[0];
            }

            if (moveVec[1] < 0.0F)
            {
                moveVec[1] = -moveVec[1];
            }

            if (moveVec[0] < moveThreshold[0] &&
                moveVec[1] < moveThreshold[1])
            {
                moveDone = true;
            }

            checkMove = false;
        }

		// camera position smoothing
        if (cameraPos[0] != lastCameraPos[0])
        {
            // With smoothing 5, a last value of 0 and a goal of 100 give 20, then 36, then 48.8 on
            // later calls.
            cameraPos[0] = lastCameraPos[0] +
                               ((cameraPos[0] - lastCameraPos[0]) / smoothing);
        }

		if (cameraPos[1] != lastCameraPos[1])
        {
            cameraPos[1] = lastCameraPos[1] +
                               ((cameraPos[1] - lastCameraPos[1]) / smoothing);
        }

		if (cameraPos[2] != lastCameraPos[2])
        {
            cameraPos[2] = lastCameraPos[2] +
                               ((cameraPos[2] - lastCameraPos[2]) / smoothing);
        }

		// distance smoothing
        if (lastDistance != cameraDistance)
        {
            cameraDistance = lastDistance +
                                 ((cameraDistance - lastDistance) / smoothing);
        }

        //yaw
        if (lastYaw != yawAngle)
        {
            // turnDir 1 turns upward. The shorter way round is chosen, so going from 350 to 10 (a
            // delta of -340) increases the yaw through 360.
            float yawDelta = yawAngle - lastYaw;
            int turnDir = 0;
            int limitFlag = 0;

			if (yawDelta < 0.0F)
            {
				yawDelta = -yawDelta;

				if (yawDelta > 180.0F)
                {
                    turnDir = 1;
                }
            }
			else if (yawDelta < 180.0F)
            {
                turnDir = 1;
            }

			// A gap within maxYawStep is taken whole. A larger gap moves by maxYawStep, or by
			// twice that when it exceeds two steps; with a step of 1.5, 350 toward 10 moves to
			// 353.
			if (yawDelta <= maxYawStep)
            {
				limitFlag = 1;
            }
			else
			{
				float step = maxYawStep;

				if (yawDelta > step * 2)
                {
                    step = step * 2;
                }

				if (turnDir == 1)
                {
                    yawAngle = (lastYaw + step);
                }
				else
                {
                    yawAngle = (lastYaw - step);
                }

				// Keeps the yaw in the range 0 to 360.
				if (yawAngle >= 360.0F)
                {
                    yawAngle = (yawAngle - 360.0F);
                }
                else if (yawAngle < 0.0F)
                {
                    yawAngle = (yawAngle + 360.0F);
                }
            }
        }

        //tilt
        if (lastTilt != tiltAngle)
        {
            // Uses the same shortest-way stepping as the yaw, but wraps above 359 rather than at
            // 360.
            float tiltDelta = tiltAngle - lastTilt;
            int tiltDir = 0;
            int tiltLimit = 0;

			if (tiltDelta < 0.0F)
            {
				tiltDelta = -tiltDelta;

				if (tiltDelta > 180.0F)
                {
                    tiltDir = 1;
                }
            }
            else if (tiltDelta < 180.0F)
            {
                tiltDir = 1;
            }

			if (tiltDelta <= maxTiltStep)
            {
				tiltLimit = 1;
            }
			else
            {
				float tiltStep = maxTiltStep;
                if (tiltDelta > tiltStep * 2)
                {
                    tiltStep = tiltStep * 2;
                }

				if (tiltDir == 1)
                {
                    tiltAngle = (lastTilt + tiltStep);
                }
				else
                {
                    tiltAngle = (lastTilt - tiltStep);
                }

				if (tiltAngle > 359.0F)
                {
                    tiltAngle = (tiltAngle - 360.0F);
                }
                else if (tiltAngle < 0.0F)
                {
                    tiltAngle = (tiltAngle + 360.0F);
                }
            }
        }

        // Saved for the next call's easing and mode-change checks.
        lastCameraPos[0] = cameraPos[0];
        lastCameraPos[1] = cameraPos[1];
        lastCameraPos[2] = cameraPos[2];
        lastDistance = cameraDistance;
        lastYaw = yawAngle;
        lastTilt = tiltAngle;
        lastKeyCode = inputFlags;

        // Eight 45-degree sectors, numbered backward from 0: a yaw of 45 gives 7, 90 gives 6, and
        // 338 and above wraps to 0.
        if (yawAngle <= 22.0F)
            moveStep = 0;
        else if (yawAngle <= 67.0F)
            moveStep = 7;
        else if (yawAngle <= 112.0F)
            moveStep = 6;
        else if (yawAngle <= 157.0F)
            moveStep = 5;
        else if (yawAngle <= 202.0F)
            moveStep = 4;
        else if (yawAngle <= 247.0F)
            moveStep = 3;
        else if (yawAngle <= 292.0F)
            moveStep = 2;
        else if (yawAngle <= 337.0F)
            moveStep = 1;
        else
            moveStep = 0;

        // Both buffers get the same 16 entries from the sector's row, so every directionKeyMap row and
        // both buffers need at least 16 entries.
        System.arraycopy(directionKeyMap[moveStep], 0, frameBufA, 0, 16);
        System.arraycopy(directionKeyMap[moveStep], 0, frameBufB, 0, 16);
    }

/*
 * Keeps the static state of a 3D view on a Canvas: camera matrices, a scrolling horizon
 * background, a cursor moved by direction keys, actor animation frames and three projected
 * indicators. World points come in as 16.16 fixed-point values. They are scaled to scene units,
 * taken through inverseMatrix by transformVector, and then divided by depth in projectToScreen around
 * the centre (88, 104) of the 176-by-208 area the clamps use. Angles come from a table-driven
 * atan2 with 1024 units per turn, so initBackground must build atanTable before atan2 or
 * computeAngles run. Matrices are row-major 16-float arrays that are composed through
 * multiplyMatrices.
 */
    /**
     * Explicit frame lists, indexed by a non-negative animation mode and then by timer /
     * ticks-per-frame; the row must be long enough for the largest timer used.
     */
    private static int[][] frameSequences;
    private static int currentPlayer;
    /**
     * Indicator positions are {x, y} in 16.16 fixed point; null means that indicator is not shown.
     */
    private static int[] firstIndicatorPosition;
    private static int[] secondIndicatorPosition;
    private static int[] thirdIndicatorPosition;
    /**
     * Stands in for the second indicator only while secondIndicatorPosition is null, player 0 is
     * current and inputFlags is 8192, 262144 or 524288.
     */
    private static int[] altSecondIndicatorPosition;
    private static int[][][] tables;
    /**
     * Arrow records of 6 bytes, 4 per indicator; updateIndicators reads bytes 4 and 5 of a record
     * as pixel offsets from the screen border.
     */
    private static byte[] arrowFrameData;
    /**
     * Degrees; added to the background scroll angle to choose which part of the panorama is
     * centred.
     */
    private static float cameraYaw;
    /**
     * Degrees; 90 puts the background row at y 0, and each degree away moves it 4.5 pixels.
     */
    private static float cameraPitch;
    /**
     * Views 2 and 4 give a direction offset of 2 and views 6 and 8 give 6; any other view leaves
     * the previous offset in place.
     */
    private static int cameraView = 2;
    private static int extraCounter = 0;
    /**
     * Both scales start at 0, which puts every projected point on the centre until they are set.
     */
    private static float projectionScaleX = 0.0f;
    private static float projectionScaleY = 0.0f;
    /**
     * Kept between calls and added to the pressed direction index in moveCursor, so the stick
     * turns with the camera view.
     */
    private static int directionOffset;
    /**
     * 8 rows of 16; only indices 1, 2, 4, 5, 6, 8, 9 and 10 get values, each index rotated by the
     * row number modulo 8, and the rest stay 0.
     */
    private static int[][] directionKeyMap;
    /**
     * Both matrices are row-major with the translation in [3], [7] and [11], so they act on column
     * vectors through transformVector(..., false).
     */
    private static float[] cameraMatrix = new float[16];
    private static float[] viewMatrix = new float[16];
    private static Image[] backgroundImages;
    /**
     * 12 tiles alternating the two images, each 64 pixels wide, forming a 768-pixel panorama that
     * spans 360 degrees.
     */
    private static int[] backgroundTiles;
    /**
     * Degrees in 16.16 fixed point: it grows by 32768 (half a degree) per drawBackground call and
     * wraps at 23592960, which is 360 << 16.
     */
    private static int backgroundScroll = 0;
    private static int backgroundColor = 0;
    /**
     * Indexed by the palette index given to loadBackgrounds, so that index must be 0 to 4.
     */
    private static int[] backgroundColors = {8225593, 7839064, 7576888, 8953195, 6588478};
    // Lookup table for atan2: 8 octant segments of 256 entries plus 8 diagonal values
    private static short[] atanTable;
    /**
     * The phase swings in steps of 5 and turns once it goes past plus or minus wobbleLimit.
     */
    private static int wobblePhase = 0;
    private static int wobbleLimit = 15;
    private static boolean wobbleFalling = false;
    private static boolean wobbleToggle = false;
    // [indicator][0] = shown at the screen edge, [indicator][1] = shown in the scene
    private static boolean[][] indicatorVisibility = new boolean[3][2];
    /**
     * Holds scene x, y when the indicator is in view, or screen x, y plus the arrow record offset
     * in [2] when it sits on the border.
     */
    private static float[][] flipperPos = new float[3][3];
    /**
     * The last frame number that getActorFrame produced, including the animation's base frame.
     */
    private static int currentFrame = 0;
    private static boolean enabled = true;
    private static byte stateByte;

    // Returns {pitch, yaw, distance} from the first point to the second, angles in degrees
    private static float[] computeAngles(float fromX, float fromY, float fromZ, float toX, float toY, float toZ) {
        float[] result = new float[3];
        int[] delta = new int[2];
        delta[0] = (int) (toX - fromX);
        delta[1] = (int) (toY - fromY);
        result[1] = atan2(delta[0], delta[1]);
        // Turns table units into degrees: 256 units give 90 degrees.
        result[1] = result[1] * 360.0f / 1024.0f;
        float planeDistance = (float) Math.sqrt((toX - fromX) * (toX - fromX) + (toY - fromY) * (toY - fromY));
        delta[0] = (int) planeDistance;
        // The drop in height (from minus to) is paired with the flat distance, so the pitch is
        // measured from the vertical the same way yaw is from its axis.
        delta[1] = (int) (fromZ - toZ);
        result[0] = atan2(delta[0], delta[1]);
        result[0] = result[0] * 360.0f / 1024.0f;
        result[2] = (fromZ - toZ) * (fromZ - toZ) + planeDistance * planeDistance;
        result[2] = (float) Math.sqrt(result[2]);
        // Mirrors the yaw, for example 90 to 270, then keeps it within 0 to 360 (exclusive).
        result[1] = 360.0f - result[1];
        if (result[1] < 0.0f) {
            result[1] += 360.0f;
        }
        result[1] %= 360.0f;
        return result;
    }

    /**
     * Gives the point that cameraMatrix maps the origin to, which is its translation entries [3],
     * [7] and [11].
     */
    private static float[] getCameraPosition(float x, float y, float z) {
        float[] result = new float[3];
        float[] origin = {0.0f, 0.0f, 0.0f, 1.0f};
        transformVector(origin, cameraMatrix, origin, false);
        result[0] = origin[0];
        result[1] = origin[1];
        result[2] = origin[2];
        return result;
    }

    /**
     * Fills each row i so that the key index for step k holds (i + k) mod 8.
     */
    private static void initDirectionKeyMap() {
        directionKeyMap = (int[][]) null;
        directionKeyMap = new int[8][16];
        for (int i = 0; i < 8; i++) {
            // Addition binds tighter than &, so each entry is (i + k) & 7; for example, row 3 at
            // index 5 gets (3 + 7) & 7 = 2.
            directionKeyMap[i][4] = i + 0 & 7;
            directionKeyMap[i][6] = i + 1 & 7;
            directionKeyMap[i][2] = i + 2 & 7;
            directionKeyMap[i][10] = i + 3 & 7;
            directionKeyMap[i][8] = i + 4 & 7;
            directionKeyMap[i][9] = i + 5 & 7;
            directionKeyMap[i][1] = i + 6 & 7;
            directionKeyMap[i][5] = i + 7 & 7;
        }
    }

    /**
     * Draws until a value lands within min..max inclusive, so that range must overlap the
     * remainders a modulus can give.
     */
    public static int randomInRange(int min, int max, int modulus) {
        int value = -1;
        int found = 0;
        while (found == 0) {
            // Java's remainder keeps the sign of nextInt, so modulus 10 yields -9 to 9 and
            // negative ranges can be reached.
            value = random.nextInt() % modulus;
            if (value >= min && value <= max) {
                found = 1;
            }
        }
        return value;
    }

    /**
     * Draws two rows of 64-pixel tiles across the 176-pixel width so that panorama column scrollX
     * sits at screen x 88, with a copy 123 pixels above or below.
     */
    private static void drawBackground(Graphics graphics) {
        int totalWidth = backgroundTiles.length * 64;
        int tileWidth = 64;
        // With 12 tiles (768 pixels), yaw 90 and no scroll: 768 * (360 - 90) / 360 = 576, so tile
        // 9 lines up at the centre.
        int scrollX = totalWidth * (360 - ((int) cameraYaw + (backgroundScroll >> 16)) % 360) / 360;
        int unusedA = 0;
        float pitchScale = 4.5f;
        int unusedB = 0;
        int unusedC = 0;
        // Advanced after scrollX is computed, so the drift shows on the next frame.
        backgroundScroll += 32768;
        backgroundScroll %= 23592960;
        // Pitch 100 gives y 45, and the copy is drawn at 45 - 123 = -78, just above it.
        int y = (int) ((cameraPitch - 90.0f) * pitchScale);
        int mirroredY;
        if (y > 0) {
            mirroredY = y - 123;
        } else {
            mirroredY = y + 123;
        }
        int tileIndex = scrollX / 64;
        int x;
        // Walks left from the centre to the first tile that starts at or left of x 0. For scrollX
        // 576 the start is 88, then 24, then -40, so tileIndex goes from 9 to 7.
        for (x = 88 - scrollX % 64; x > 0; x -= 64) {
            tileIndex--;
        }
        if (tileIndex < 0) {
            tileIndex += backgroundTiles.length;
        }
        // Draws tiles until the right edge is passed, wrapping the tile index; for the example
        // above that means tiles 7 to 10 at -40, 24, 88 and 152.
        while (x < 176) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so x and y give the tile's top-left
            // corner.
            graphics.drawImage(backgroundImages[backgroundTiles[tileIndex]], x, y, 20);
            graphics.drawImage(backgroundImages[backgroundTiles[tileIndex]], x, mirroredY, 20);
            x += tileWidth;
            tileIndex++;
            if (tileIndex >= backgroundTiles.length) {
                tileIndex = 0;
            }
        }
    }

    /**
     * Needs initBackground to have allocated backgroundImages. Any exception is swallowed, which
     * can leave either image slot null.
     */
    private static void loadBackgrounds(int paletteIndex) {
        try {
            backgroundColor = backgroundColors[paletteIndex];
            // The old images are dropped and collected before the reads so both sets never sit in
            // memory together.
            backgroundImages[0] = null;
            backgroundImages[1] = null;
            System.gc();
            byte[] imageBytes = ResourceUtil.loadBytes("/background01.png", 1835);
            byte[] paletteBytes = ResourceUtil.loadBytes("/background01pal.bin", 268);
            // Both images are built from the same palette bytes and palette index as
            // backgroundColor.
            backgroundImages[0] = ResourceUtil.loadImageFromBuffer(imageBytes, paletteBytes, 1835, paletteIndex);
            Object released = null;
            System.gc();
            byte[] secondImageBytes = ResourceUtil.loadBytes("/background02.png", 1897);
            backgroundImages[1] = ResourceUtil.loadImageFromBuffer(secondImageBytes, paletteBytes, 1897, paletteIndex);
        } catch (Exception e) {
        }
    }

    /**
     * Must run before loadBackgrounds (which fills the two image slots) and before atan2 (which
     * reads the table built here).
     */
    private static void initBackground() {
        backgroundImages = null;
        backgroundImages = new Image[2];
        backgroundTiles = null;
        backgroundTiles = new int[]{0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1};
        // 8 segments of 256 entries plus 8 diagonal values: 8 * 256 + 8 = 2056.
        atanTable = new short[2056];
        short[] tableData = ResourceUtil.loadShorts("/accatantab.bin", 80);
        // Shorts 32 to 39 of the resource are the diagonal angles and go to the table's last 8
        // entries.
        System.arraycopy(tableData, 32, atanTable, 2048, 8);
        int i = 0;
        int offset = 0;
        // Shorts 0 to 15 are read as 8 (start, step) pairs, one pair per segment.
        while (i < 16) {
            buildAtanSegment(tableData, tableData[i], offset, tableData[i + 1]);
            i += 2;
            offset += 256;
        }
        Object released = null;
    }

    /**
     * Leaves backgroundImages null, so initBackground has to run again before loadBackgrounds.
     */
    private static void freeBackgrounds() {
        try {
            if (backgroundImages != null) {
                backgroundImages[0] = null;
                backgroundImages[1] = null;
                System.gc();
                backgroundImages = null;
            }
        } catch (Exception e) {
        }
        System.gc();
    }

    // Expands one 256-entry segment: each set bit in the bit stream adds the step to the running value
    private static void buildAtanSegment(short[] tableData, int start, int offset, int step) {
        int value = start;
        // Every segment reads the same 256-bit stream in shorts 16 to 31; only the start and step
        // differ between segments.
        int word = 16;
        int bit = 15;
        for (int index = offset; index < offset + 256; index++) {
            // Masking to 0..1023 wraps the value within one full turn.
            atanTable[index] = (short) (value & 1023);
            if ((tableData[word] & (1 << bit)) != 0) {
                value += step;
            }
            bit--;
            if (bit < 0) {
                bit = 15;
                word++;
            }
        }
    }

    // Returns the angle of (x, y) in 1024 units per full turn
    private static int atan2(int x, int y) {
        // Bit 1024 marks a negative x, 512 a negative y and 256 a swap; together they give the
        // segment base 0, 256, ... 1792.
        int octant = 0;
        if (x < 0) {
            octant |= 1024;
            x = -x;
        }
        if (y < 0) {
            octant |= 512;
            y = -y;
        }
        short angle;
        if (x == y) {
            // The swap bit is never set here, so octant >> 8 is 0, 2, 4 or 6; (0, 0) also lands
            // here and reads entry 2048.
            angle = atanTable[2048 + (octant >> 8)];
        } else {
            // Swapping keeps x below y, so (x << 8) / y stays under 256 and inside one segment.
            if (y < x) {
                octant |= 256;
                int swap = x;
                x = y;
                y = swap;
            }
            if (y == 0) {
                angle = atanTable[octant];
            } else {
                // For x = -3, y = 6: octant is 1024, x becomes 3, and the index is 768 / 6 + 1024
                // = 1152.
                angle = atanTable[(x << 8) / y + octant];
            }
        }
        return angle;
    }

    /**
     * Writes only screen[0] and screen[1]. A view-space z of 0 gives an infinite float coordinate,
     * not an exception.
     */
    private static void projectToScreen(float x, float y, float z, float[] screen) {
        float[] point = {x, y, z, 1.0f};
        transformVector(point, inverseMatrix, point, false);
        // Perspective divide: a view point (10, 0, 100) with scale 200 lands at x 10 * 200 / 100 +
        // 88 = 108.
        screen[0] = ((point[0] * projScaleX) / point[2]) + 88.0f;
        screen[1] = ((point[1] * projScaleY) / point[2]) + 104.0f;
    }

    /**
     * Builds the axis-angle rotation for an angle in degrees about a unit-length axis. A 90-degree
     * turn about z gives [0] = 0, [1] = -1, [4] = 1, [5] = 0.
     */
    private static void rotateMatrix(float angle, float axisX, float axisY, float axisZ, float[] source, float[] target) {
        float[] rotation = new float[16];
        // 0.01745328 converts degrees to radians (pi / 180).
        float oneMinusCos = 1.0f - ((float) Math.cos(angle * 0.01745328f));
        float sin = (float) Math.sin(angle * 0.01745328f);
        float cos = (float) Math.cos(angle * 0.01745328f);
        rotation[0] = (axisX * axisX * oneMinusCos) + cos;
        rotation[1] = (axisX * axisY * oneMinusCos) - (axisZ * sin);
        rotation[2] = (axisX * axisZ * oneMinusCos) + (axisY * sin);
        rotation[3] = 0.0f;
        rotation[4] = (axisY * axisX * oneMinusCos) + (axisZ * sin);
        rotation[5] = (axisY * axisY * oneMinusCos) + cos;
        rotation[6] = (axisY * axisZ * oneMinusCos) - (axisX * sin);
        rotation[7] = 0.0f;
        rotation[8] = (axisX * axisZ * oneMinusCos) - (axisY * sin);
        rotation[9] = (axisY * axisZ * oneMinusCos) + (axisX * sin);
        rotation[10] = (axisZ * axisZ * oneMinusCos) + cos;
        rotation[11] = 0.0f;
        rotation[12] = 0.0f;
        rotation[13] = 0.0f;
        rotation[14] = 0.0f;
        rotation[15] = 1.0f;
        // The rotation goes on the right, so with column vectors it acts on a point before the
        // transform already in source.
        multiplyMatrices(source, rotation, target);
    }

    /**
     * Puts the offset in [3], [7] and [11] and multiplies it on the right of source, so it applies
     * before the existing transform.
     */
    private static void translateMatrix(float x, float y, float z, float[] source, float[] target) {
        float[] translation = new float[16];
        translation[0] = 1.0f;
        translation[1] = 0.0f;
        translation[2] = 0.0f;
        translation[3] = x;
        translation[4] = 0.0f;
        translation[5] = 1.0f;
        translation[6] = 0.0f;
        translation[7] = y;
        translation[8] = 0.0f;
        translation[9] = 0.0f;
        translation[10] = 1.0f;
        translation[11] = z;
        translation[12] = 0.0f;
        translation[13] = 0.0f;
        translation[14] = 0.0f;
        translation[15] = 1.0f;
        multiplyMatrices(source, translation, target);
    }

    /**
     * Row-major 4x4 product left * right.
     */
    private static void multiplyMatrices(float[] left, float[] right, float[] result) {
        float[] product = new float[16];
        product[0] = (left[0] * right[0]) + (left[1] * right[4]) + (left[2] * right[8]) + (left[3] * right[12]);
        product[1] = (left[0] * right[1]) + (left[1] * right[5]) + (left[2] * right[9]) + (left[3] * right[13]);
        product[2] = (left[0] * right[2]) + (left[1] * right[6]) + (left[2] * right[10]) + (left[3] * right[14]);
        product[3] = (left[0] * right[3]) + (left[1] * right[7]) + (left[2] * right[11]) + (left[3] * right[15]);
        product[4] = (left[4] * right[0]) + (left[5] * right[4]) + (left[6] * right[8]) + (left[7] * right[12]);
        product[5] = (left[4] * right[1]) + (left[5] * right[5]) + (left[6] * right[9]) + (left[7] * right[13]);
        product[6] = (left[4] * right[2]) + (left[5] * right[6]) + (left[6] * right[10]) + (left[7] * right[14]);
        product[7] = (left[4] * right[3]) + (left[5] * right[7]) + (left[6] * right[11]) + (left[7] * right[15]);
        product[8] = (left[8] * right[0]) + (left[9] * right[4]) + (left[10] * right[8]) + (left[11] * right[12]);
        product[9] = (left[8] * right[1]) + (left[9] * right[5]) + (left[10] * right[9]) + (left[11] * right[13]);
        product[10] = (left[8] * right[2]) + (left[9] * right[6]) + (left[10] * right[10]) + (left[11] * right[14]);
        product[11] = (left[8] * right[3]) + (left[9] * right[7]) + (left[10] * right[11]) + (left[11] * right[15]);
        product[12] = (left[12] * right[0]) + (left[13] * right[4]) + (left[14] * right[8]) + (left[15] * right[12]);
        product[13] = (left[12] * right[1]) + (left[13] * right[5]) + (left[14] * right[9]) + (left[15] * right[13]);
        product[14] = (left[12] * right[2]) + (left[13] * right[6]) + (left[14] * right[10]) + (left[15] * right[14]);
        product[15] = (left[12] * right[3]) + (left[13] * right[7]) + (left[14] * right[11]) + (left[15] * right[15]);
        // The product is built in a temporary array first, so result may be the same array as left
        // or right.
        for (int i = 0; i < 16; i++) {
            result[i] = product[i];
        }
    }

    private static void setIdentity(float[] matrix) {
        matrix[0] = 1.0f;
        matrix[1] = 0.0f;
        matrix[2] = 0.0f;
        matrix[3] = 0.0f;
        matrix[4] = 0.0f;
        matrix[5] = 1.0f;
        matrix[6] = 0.0f;
        matrix[7] = 0.0f;
        matrix[8] = 0.0f;
        matrix[9] = 0.0f;
        matrix[10] = 1.0f;
        matrix[11] = 0.0f;
        matrix[12] = 0.0f;
        matrix[13] = 0.0f;
        matrix[14] = 0.0f;
        matrix[15] = 1.0f;
    }

    // Multiplies a 4-component vector by the matrix, as a row vector or by the matrix's rows
    private static void transformVector(float[] vector, float[] matrix, float[] result, boolean rowVector) {
        // Sums are done in double and narrowed at the end, and result may be the same array as
        // vector because all four sums are done before any write.
        double[] sums = new double[4];
        if (rowVector) {
            sums[0] = (vector[0] * matrix[0]) + (vector[1] * matrix[4]) + (vector[2] * matrix[8]) + (vector[3] * matrix[12]);
            sums[1] = (vector[0] * matrix[1]) + (vector[1] * matrix[5]) + (vector[2] * matrix[9]) + (vector[3] * matrix[13]);
            sums[2] = (vector[0] * matrix[2]) + (vector[1] * matrix[6]) + (vector[2] * matrix[10]) + (vector[3] * matrix[14]);
            sums[3] = (vector[0] * matrix[3]) + (vector[1] * matrix[7]) + (vector[2] * matrix[11]) + (vector[3] * matrix[15]);
        } else {
            sums[0] = (vector[0] * matrix[0]) + (vector[1] * matrix[1]) + (vector[2] * matrix[2]) + (vector[3] * matrix[3]);
            sums[1] = (vector[0] * matrix[4]) + (vector[1] * matrix[5]) + (vector[2] * matrix[6]) + (vector[3] * matrix[7]);
            sums[2] = (vector[0] * matrix[8]) + (vector[1] * matrix[9]) + (vector[2] * matrix[10]) + (vector[3] * matrix[11]);
            sums[3] = (vector[0] * matrix[12]) + (vector[1] * matrix[13]) + (vector[2] * matrix[14]) + (vector[3] * matrix[15]);
        }
        result[0] = (float) sums[0];
        result[1] = (float) sums[1];
        result[2] = (float) sums[2];
        result[3] = (float) sums[3];
    }

    // Moves the cursor (16.16 fixed point) according to the pressed directions and the camera view
    private static void moveCursor(boolean heightMode) {
        // Compass steps {dx, dy}: index 0 is +y, 2 is +x, 4 is -y, 6 is -x, and odd indices are
        // diagonals.
        int[][] steps = {{0, 1}, {1, 1}, {1, 0}, {1, -1}, {0, -1}, {-1, -1}, {-1, 0}, {-1, 1}};
        int direction = -1;
        // The plain mapping applies when "period is 2 or 4" matches flipped, as for the steering
        // keys; otherwise every direction is turned half a circle (up gives 4, down gives 0).
        if ((difficulty != 2 && difficulty != 4 || flipped) && (difficulty == 2 || difficulty == 4 || !flipped)) {
            if (upPressed) {
                direction = 0;
            } else if (rightPressed) {
                direction = 2;
            } else if (downPressed) {
                direction = 4;
            } else if (leftPressed) {
                direction = 6;
            }
        } else if (upPressed) {
            direction = 4;
        } else if (rightPressed) {
            direction = 6;
        } else if (downPressed) {
            direction = 0;
        } else if (leftPressed) {
            direction = 2;
        }
        // The offset turns the pressed direction by a quarter (2) or three quarters (6) of a
        // circle to follow the camera view.
        if (cameraView != 2 && cameraView != 4) {
            if (cameraView == 6 || cameraView == 8) {
                directionOffset = 6;
            }
        } else {
            directionOffset = 2;
        }
        if (direction != -1) {
            // Up with offset 2 gives step 2, which is +x; left (6) with offset 6 gives 12, which
            // wraps to 4, which is -y.
            int stepIndex = direction + directionOffset;
            if (stepIndex > 7) {
                stepIndex -= 8;
            } else if (stepIndex < 0) {
                stepIndex += 8;
            }
            // While raised, up and down change the height, with down stopping at 0. Left and right
            // move x, and player slot 6 flips their sign.
            if (heightMode && cursorPos[2] > 0) {
                switch (direction) {
                    case 0:
                        cursorPos[2] += 65536;
                        break;
                    case 2:
                        if (sideConfig[currentPlayer][6] == 0) {
                            cursorPos[0] += 131072;
                            break;
                        }
                        cursorPos[0] -= 131072;
                        break;
                    case 4:
                        cursorPos[2] -= 65536;
                        if (cursorPos[2] < 0) {
                            cursorPos[2] = 0;
                        }
                        break;
                    case 6:
                        if (sideConfig[currentPlayer][6] == 0) {
                            cursorPos[0] -= 131072;
                            break;
                        }
                        cursorPos[0] += 131072;
                        break;
                    default:
                        break;
                }
            }
            int previousY = cursorPos[1];
            int movedForward = 0;
            int movedBack = 0;
            // In height mode, flat movement happens only at height 0, and that includes the call
            // in which down has just brought z to 0.
            if (heightMode) {
                if (cursorPos[2] == 0) {
                    cursorPos[0] += 131072 * steps[stepIndex][0];
                    cursorPos[1] += 131072 * steps[stepIndex][1];
                }
            } else {
                cursorPos[0] += 131072 * steps[stepIndex][0];
                cursorPos[1] += 131072 * steps[stepIndex][1];
            }
            if (cursorPos[1] != previousY) {
                if (cursorPos[1] > previousY) {
                    movedForward = 1;
                } else {
                    int movedBackward = 1;
                }
            }
            // Reaching the far Y limit while moving forward (player slot 6 zero), or reaching Y
            // 100 in either direction (non-zero), clamps Y and raises the cursor one unit.
            if (heightMode) {
                if (sideConfig[currentPlayer][6] == 0) {
                    if (cursorPos[1] >= 10485660 && movedForward == 1) {
                        cursorPos[2] += 65536;
                        cursorPos[1] = 10485660;
                    }
                } else if (cursorPos[1] <= 100) {
                    cursorPos[2] += 65536;
                    cursorPos[1] = 100;
                }
            }
        }
        // Cleared even when nothing was pressed, so stale presses never carry over to the next
        // call.
        upPressed = false;
        rightPressed = false;
        downPressed = false;
        leftPressed = false;
    }

    // Picks the current animation frame of an actor from its timer (slot 22) and animation (slot 23)
    private static int getActorFrame(int actorIndex) {
        // Actors are stored 11 per group, so index 25 reads actors[2][3].
        int[] actor = units[actorIndex / 11][actorIndex % 11];
        int frame = 0;
        int unused = -1;
        int middleFrame;
        // The middle frame is the lower middle: a count of 7 gives 3, and a count of 8 also gives
        // 3.
        if ((animTable[actor[23]][1] & 1) != 0) {
            middleFrame = animTable[actor[23]][1] / 2;
        } else {
            middleFrame = animTable[actor[23]][1] / 2 - 1;
        }
        int mode = animTable[actor[23]][5];
        // A non-negative mode looks the frame up in a frameSequences row with no bounds clamp.
        if (mode >= 0) {
            frame = frameSequences[mode][actor[22] / animTable[actor[23]][4]];
        } else {
            switch (mode) {
                case -5:
                    // Counts down from the last frame to 0: a count of 4 gives 3, 2, 1, 0 and
                    // repeats.
                    frame = animTable[actor[23]][1] - 1 - actor[22] / animTable[actor[23]][4] % animTable[actor[23]][1];
                    break;
                case -4:
                    // Holds the middle frame until the timer passes it, then plays on and stops on
                    // the last frame.
                    frame = actor[22] / animTable[actor[23]][4];
                    if (frame < middleFrame) {
                        frame = middleFrame;
                    }
                    if (frame > animTable[actor[23]][1] - 1) {
                        frame = animTable[actor[23]][1] - 1;
                    }
                    break;
                case -3:
                    // Plays from frame 0 and stops on the middle frame.
                    frame = actor[22] / animTable[actor[23]][4];
                    if (frame > middleFrame) {
                        frame = middleFrame;
                    }
                    break;
                case -2:
                    // Plays once and holds the last frame.
                    frame = actor[22] / animTable[actor[23]][4];
                    if (frame > animTable[actor[23]][1] - 1) {
                        frame = animTable[actor[23]][1] - 1;
                    }
                    break;
                case -1:
                    // Loops through all frames; any other negative mode leaves frame 0.
                    frame = actor[22] / animTable[actor[23]][4] % animTable[actor[23]][1];
                    break;
                default:
                    break;
            }
        }
        // Adds the animation's base frame from animTable, so the result is an absolute frame
        // number.
        currentFrame = frame + animTable[actor[23]][2];
        return currentFrame;
    }

    /**
     * With a limit of 15 the phase runs 5, 10, 15, 20 and then turns, covering -20 to 20.
     */
    private static void updateWobble() {
        pulseOutput = 0;
        if (wobbleFalling) {
            wobblePhase -= 5;
            if (wobblePhase < 0 - wobbleLimit) {
                wobbleFalling = false;
            }
        } else {
            wobblePhase += 5;
            if (wobblePhase > wobbleLimit) {
                wobbleFalling = true;
            }
        }
        // Adds a jitter of plus or minus 10 that flips every call: phase 5 with the toggle off
        // gives 15, and the next call, at phase 10, gives 0.
        pulseOutput = wobblePhase;
        if (wobbleToggle) {
            pulseOutput -= 10;
        } else {
            pulseOutput += 10;
        }
        wobbleToggle = !wobbleToggle;
    }

    // Projects the three indicators; off-screen ones are clamped to the border with an arrow frame
    private static void updateIndicators() {
        float[] world = new float[2];
        float[] screen = new float[2];
        int i = 0;
        // Both flags of every slot are cleared first, so an indicator that has gone away stops
        // being drawn.
        for (int slot = 0; slot < 3; slot++) {
            for (int kind = 0; kind < 2; kind++) {
                indicatorVisibility[slot][kind] = false;
            }
        }
        for (int slot = 0; slot < 3; slot++) {
            int present = 0;
            switch (slot) {
                case 0:
                    if (firstIndicatorPosition != null) {
                        present = 1;
                        world[0] = firstIndicatorPosition[0];
                        world[1] = firstIndicatorPosition[1];
                    }
                    break;
                case 1:
                    if (secondIndicatorPosition != null) {
                        present = 1;
                        world[0] = secondIndicatorPosition[0];
                        world[1] = secondIndicatorPosition[1];
                        break;
                    }
                    // The alternate position is used only when the second position is null, the
                    // game is in one of the three listed states, player 0 is current and the
                    // alternate is not null.
                    if (inputFlags != 8192 && inputFlags != 262144 && inputFlags != 524288 || currentPlayer != 0 || altSecondIndicatorPosition == null) {
                        break;
                    }
                    present = 1;
                    world[0] = altSecondIndicatorPosition[0];
                    world[1] = altSecondIndicatorPosition[1];
                    break;
                case 2:
                    if (thirdIndicatorPosition != null) {
                        present = 1;
                        world[0] = thirdIndicatorPosition[0];
                        world[1] = thirdIndicatorPosition[1];
                    }
                    break;
                default:
                    break;
            }
            if (present == 1) {
                // Converts 16.16 values to scene units about the point (48, 80); x = 50 << 16
                // becomes 2 * 85.604164, about 171.2.
                world[0] = (world[0] / 65536.0f - 48.0f) * 85.604164f;
                world[1] = (world[1] / 65536.0f - 80.0f) * 75.675f;
                projectToScreen(world[0], world[1], 0.0f, screen);
                // Points more than 10 pixels inside every edge count as in the scene and keep
                // their scene coordinates, not screen ones.
                if (screen[0] < 166.0f && screen[0] > 10.0f && screen[1] > 10.0f && screen[1] < 198.0f) {
                    indicatorVisibility[slot][1] = true;
                    flipperPos[slot][0] = world[0];
                    flipperPos[slot][1] = world[1];
                } else {
                    indicatorVisibility[slot][0] = true;
                    // Edge bits are 1 for top, 2 for right, 4 for bottom and 8 for left. A point
                    // between the 10-pixel margin and the screen edge gets no bit and keeps its
                    // projected coordinates.
                    int edges = 0;
                    if (screen[0] > 176.0f) {
                        screen[0] = 175.0f;
                        edges |= 2;
                    } else if (screen[0] < 0.0f) {
                        screen[0] = 1.0f;
                        edges |= 8;
                    }
                    if (screen[1] > 208.0f) {
                        screen[1] = 207.0f;
                        edges |= 4;
                    } else if (screen[1] < 0.0f) {
                        screen[1] = 1.0f;
                        edges |= 1;
                    }
                    // Each indicator owns 24 bytes, and adding 0, 6, 12 or 18 picks one of its
                    // four records; slot 2 on the left edge uses offset 48 + 6 = 54.
                    int frameOffset = slot * 4 * 6;
                    switch (edges) {
                        case 1:
                            frameOffset += 12;
                            // Byte 5 is read signed here, while the left-edge cases mask it to
                            // 0..255.
                            screen[1] = 0 + arrowFrameData[frameOffset + 5];
                            break;
                        case 2:
                            frameOffset += 18;
                            screen[0] = 176.0f;
                            break;
                        case 3:
                            frameOffset += 12;
                            screen[0] = 176.0f;
                            screen[1] = 0 + arrowFrameData[frameOffset + 5];
                            break;
                        case 4:
                            frameOffset += 0;
                            screen[1] = 208.0f;
                            break;
                        case 6:
                            frameOffset += 18;
                            screen[0] = 176.0f;
                            screen[1] = 208 - arrowFrameData[frameOffset + 5];
                            break;
                        case 8:
                            frameOffset += 6;
                            screen[0] = 0 + (arrowFrameData[frameOffset + 4] & 0xff);
                            break;
                        case 9:
                            frameOffset += 6;
                            screen[0] = 0 + (arrowFrameData[frameOffset + 4] & 0xff);
                            screen[1] = 0 + (arrowFrameData[frameOffset + 5] & 0xff);
                            break;
                        case 12:
                            frameOffset += 6;
                            screen[0] = 0 + (arrowFrameData[frameOffset + 4] & 0xff);
                            screen[1] = 208 - (arrowFrameData[frameOffset + 5] & 0xff);
                            break;
                        // Edge values with no case, including 0, keep the base record of the slot
                        // and the coordinates as they are.
                        default:
                            break;
                    }
                    // Here [0] and [1] are screen pixels, unlike the scene coordinates stored for
                    // indicators in view.
                    flipperPos[slot][0] = screen[0];
                    flipperPos[slot][1] = screen[1];
                    flipperPos[slot][2] = frameOffset;
                }
            }
        }
    }

/*
 * Draws each game frame on a 176x208 canvas, and records and replays recent frames as stored
 * segments. paintFrame lays down the background, renderFrame output, sprites, HUD and text in a
 * fixed order, then adjusts a counter that drives a blackout. startSegment takes the newest frames
 * from the moveBuffer ring into cache and indexes them in bonusTable; compactSegments makes room
 * when cache fills. drawPlayback briefly applies one recorded frame to units and ballState,
 * renders it, then restores them. handleKeys moves the playback cursor that drawPlayback reads and
 * advances.
 */

// Members of this class used here and declared elsewhere in it:
//   private static float[][] angles
//   private static void restorePositions()
//   private static void executeCommand(int, int)
//   public static void changeState(int)
//   private static void drawHud(Graphics)
//   private static void drawMessage(Graphics)
//   private static void drawTimer(Graphics)
//   private static void drawStatus(Graphics)
//   private static void renderFrame(Graphics)
//   public static int randomInRange(int, int, int)
//   private static void drawBackground(Graphics)
//   private static int atan2(int, int)
//   private static void pushSnapshot()
//   private static void drawLabels(Graphics)
//   private static void drawMessage(Graphics, char[], int, int, boolean, int)

	private static  boolean toggled;
	/**
	 * Indexed by hoverIndex, then by currentStage*3, when the playback overlay draws a label.
	 */
	public static  char[][][] glyphTable = null;

	/**
	 * Sprite records at byte offsets: +0 and +1 clip size, +2 and +3 source position in
	 * pointersImage, +4 and +5 anchor offset subtracted from the slot position.
	 */
	private static  byte[] 				frameData = null;

	private static boolean overlayShown=false;

	/**
	 * Set to -50 on reset and advanced only in gameMode 2; while it is below -46, paintFrame
	 * finishes by blacking the screen.
	 */
	private static int targetTimer=0;
	private static int levelType=2;

	private static boolean drawWorld = false;

	/**
	 * Ring of 6500 ints; every index into it wraps modulo 6500.
	 */
	private static int[] 				moveBuffer;

	/**
	 * Oldest frame marker kept by startSegment, where ring playback begins and loops back to.
	 */
	private static int loopStart;

	/**
	 * Ring offset of the newest frame marker, which is the live end that ring playback may not
	 * step onto.
	 */
	private static int frameCount;




	private static Image background2;

	private static Image pointersImage;



	/**
	 * Groups of four bytes per icon: clip width, clip height, then the source x and y inside
	 * background2.
	 */
	private static byte[] replayIconFrames;
	public static byte animTick;



	/**
	 * Size and source offsets of the playback button sprites; entry 5 also sets the height of the
	 * bottom bar.
	 */
	private static byte[] layoutBytes;

	/**
	 * When true, ring playback holds the current frame instead of advancing after drawing it.
	 */
	private static boolean ready=false;


	private static int hoverIndex=-1;


	/**
	 * Draws at most three sprites by clipping to the sprite's rectangle and shifting pointersImage
	 * so that only the wanted cell shows. For example, flipperPos[0] = {50, 60, 8} with
	 * frameData[12] = 3 and frameData[13] = 4 gives a clip origin of (47, 56).
	 */
	private static void drawSlots(Graphics graphics)
	{
		int frame;
		final int maxSlots = 3;
		int s = 0;
		for (; s < maxSlots; s++)
		{
			// Slot 0 is always considered, but slots 1 and 2 are skipped whenever activeSide is 1.
			if (clipEnabled[s][0] && (s == 0 || activeSide != 1))
			{
				frame = (int) flipperPos[s][2];
				int drawX = (int) flipperPos[s][0] - (frameData[frame + 4] & 0xff);
				int drawY = (int) flipperPos[s][1] - (frameData[frame + 5] & 0xff);

				graphics.setClip(drawX, drawY, frameData[frame + 0], frameData[frame + 1]);
				graphics.drawImage(pointersImage,
						drawX - (frameData[frame + 2] & 0xff),
						drawY - (frameData[frame + 3] & 0xff),
						Graphics.TOP | Graphics.LEFT);
			}
		}
	}



	/**
	 * Sets angles[0][8] to 90 when right is true and to 270 when it is false, but only when
	 * bestMinutes is 0 or 2; any other bestMinutes gives 0.
	 */
	private static void updateRotation(boolean right)
	{
		if (right)
		{
			if (bestMinutes == 0 || bestMinutes == 2)
			{
				cameraPresets[0][8] = 90;
			}
			else
			{
				cameraPresets[0][8] = 0;
			}
		}
		else
		{
			if (bestMinutes == 0 || bestMinutes == 2)
			{
				cameraPresets[0][8] = 180 + 90;
			}
			else
			{
				cameraPresets[0][8] = 0;
			}
		}
	}

	/**
	 * Writes into out the point at distance radius from (tx, ty), in the direction atan2
	 * reports for the vector from (x, y) to (tx, ty).
	 */
	private static void projectPoint(int x,int y,int tx,int ty,int radius,int[] out)
	{
		// atan2 uses 1024 steps per turn; the integer scaling truncates, so 256 becomes
		// 92160/1024 = 90 degrees.
		int angle = atan2(tx - x, ty - y)*360/1024;

		float[] offset=new float[2];
		// The constant converts degrees to radians. At 90 degrees sin is 1 and cos is about 0, so
		// out becomes (tx + radius, ty).
		offset[0] = (float) Math.sin(angle*0.0174532800F) * radius;
		offset[1] = (float) Math.cos(angle*0.0174532800F) * radius;
		out[0] = (int) (tx + offset[0]);
		out[1] = (int) (ty + offset[1]);

	}

	/**
	 * Paints one frame. The outer try discards any failure, so a bad frame is skipped rather than
	 * stopping the canvas thread.
	 */
	private static void paintFrame(Graphics graphics)
	{
		int slot=0;
		try
		{
			// While bit 0 is set, every frame clears all 22 slot flags except slot 10, recentres
			// the scroll to 90,90 and restarts the blackout counter.
			if ((inputFlags & 0x1) != 0)
			{
				for (slot = 0; slot < 22; slot++)
				{
					slotFilled[slot] = false;
				}
				ballIndex = 10;
				slotFilled[10] = true;
				scrollX = 90;
				scrollY = 90;
				targetTimer = -50;
				restorePositions();
			}

			// Flags exactly 8 or 16 hide the sprites and the HUD.
			if (inputFlags == 8 || inputFlags == 16)
			{
				drawWorld = false;
			}
			else
			{
				drawWorld = true;
			}

			// Flag value 64 replaces the scrolling background with a flat fill, except in gameMode
			// 2.
			if ((inputFlags == 64) && gameMode != 2)
			{
				graphics.setClip(0, 0, 176, 208);
				graphics.setColor(64, 35, 33);
				graphics.fillRect(0, 0, 176, 208);
			}
			else
			{
				drawBackground(graphics);
			}

			// A renderFrame failure is caught here so the overlays below still draw.
			try
			{
				renderFrame(graphics);
			}
			catch (Exception ignored)
			{

			}
			if (!paused && drawWorld)
			{
				drawSlots(graphics);
			}
			if (drawWorld)
			{
				drawHud(graphics);
			}

			if (resumed && screenId != 7)
			{
				pushSnapshot();
			}

			// Every comparison on inputFlags tests equality, so a combined value such as 3 matches
			// neither 1 nor 2 and falls through to the later branches.
			if (gameMode != 5)
			{
				int textId = -1;
				if (inputFlags != 2048 && inputFlags != 1024)
				{
					if (inputFlags == 65536 || inputFlags == 131072 || gameMode == 4)
					{
						if (cursorPos[2] > 0)
						{
							textId = 6;
						}
						else
						{
							textId = 8;
						}
					}
					else if (inputFlags == 8192)
					{
						textId = 1;
					}
					else if (inputFlags == 524288)
					{
						textId = 1;
					}
					else if (inputFlags == 256)
					{
						textId = 0;
					}
					else if (inputFlags == 1 || inputFlags == 2)
					{
						textId = 3;
					}
					else if (inputFlags != 8 && inputFlags != 16)
					{
						if (gameMode == 2)
						{
							textId = 5;
						}
						else if (inputFlags == 134217728)
						{
							textId = 7;
						}
					}
					else
					{
						textId = 4;
					}
				}
				else
				{
					textId = 2;
				}

				// Any selected text is suppressed while the active side's first config entry is
				// zero.
				if (sideConfig[activeSide][0] == 0)
				{
					textId = -1;
				}

				if (textId != -1)
				{
					char[] text = MenuSystem.textBuffer;
					MenuSystem.getText(text, 0, 10, textId);
					drawMessage(graphics, text, 198, 44, true, 0);
				}
			}

			if ((levelType == 10 || levelType == 18) || gameMode == 4)
			{

			}
			else
			{
				drawStatus(graphics);
			}

			if (screenId != 7 && gameMode == 5)
			{
				drawMessage(graphics);
			}

			if (screenId != 7 && screenId != 13)
			{
				drawTimer(graphics);
			}

			if (phase == 0 && inputFlags != 64 && (levelType == 10 || levelType == 18))
			{
				drawLabels(graphics);
			}

			// Wraps back to 0 past 9999. After a reset the counter reads -49, -48 and -47 on the
			// next three gameMode 2 frames, so those three are blacked out.
			if (gameMode == 2)
			{
				++targetTimer;

				if (targetTimer > 9999)
				{
					targetTimer = 0;
				}
			}

			if (targetTimer < -46)
			{
				graphics.setClip(0, 0, 176, 208);
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 0, 176, 208);
			}

		}
		catch (Exception e)
		{

		}
	}

	/**
	 * Copies the newest run of up to 120 recorded frames from the ring into cache as a new
	 * segment. It then points both ring and cache playback at that segment's start.
	 */
	private static void startSegment()
	{
		hoverIndex=-1;
		currentStage=-1;

		int i=FifaCanvas.bufferPos;
		int[] moves=FifaCanvas.moveBuffer;

		// Steps back one group, wrapping below zero. A bufferPos of 2 becomes -2 and then 6498.
		i-=4;

		if(i<0)
		{
			i+=6500;
		}

		// -0x8000 separates the recorded frames in the ring buffer
		while(moves[i+0]!=-0x8000)
		{
			i-=4;
			if(i<0)
			{
				i+=6500;
			}
		}

		// The first marker found walking back is the newest frame boundary, which becomes the live
		// end.
		frameCount=i;

		i-=4;
		if(i<0)
		{
			i+=6500;
		}

		int count=0;

		int timerCount=0;
		// Keeps walking back until 120 more markers are counted or the scan wraps round to
		// frameCount; loopStart ends at the oldest marker seen.
		while(timerCount<120 && i!=frameCount)
		{
			if(moves[i+0]==-0x8000)
			{
				loopStart=i;
				timerCount++;
			}
			count+=4;
			i-=4;
			if(i<0)
			{
				i+=6500;
			}
		}


		bufferPos=loopStart;
		bufferMode=2;

		keyState=0;

		i=bufferPos;

		// A new segment starts where the previous one ended. If a full ring's 6500 ints could push
		// it to 30000, older segments are thinned first.
		if(credits>0)
		{
			counter=bonusTable[(credits-1)*3+1];
			if((counter+6500)>=30000)
			{
				compactSegments();
			}
		}
		else
			counter=0;

		// bonusTable holds three ints per segment (cache start, cache end, forMode), so its 120
		// entries hold 40 segments; headerBytes counts segments per forMode.
		bonusTable[credits*3+0]=counter;
		while(i!=frameCount && counter<30000)
		{
			cache[counter++]=moveBuffer[i+0];
			cache[counter++]=moveBuffer[i+1];
			cache[counter++]=moveBuffer[i+2];
			cache[counter++]=moveBuffer[i+3];

			i=(i+4)%6500;
		}
		bonusTable[credits*3+1]=counter;
		bonusTable[credits*3+2]=forMode;
		headerBytes[forMode]++;
		credits++;
		// The sentinel after the last segment stops replay; eventEnd marks the point where
		// handleKeys wraps counter back to 0.
		cache[counter]=-0x8000;
		eventEnd=counter;
		counter=0;
	}

	/**
	 * Picks one forMode category and drops every second segment of it, then packs the survivors to
	 * the front of cache. Mode 2 is tried first, then mode 3, then modes 0 and 1.
	 */
	private static void compactSegments()
	{
		int[] toRemove;
		int[] newBonusTable=new int[120];

		int newIndex=0;
		int toggle2=0;
		int toggle=0;

		toRemove=new int[credits];

		int count2=0;

		if(headerBytes[2]<=0)
		{
			if(headerBytes[3]<=0)
			{
				// If mode 0 has at most half as many segments as mode 1, only mode 1 is thinned.
				// For counts {4, 9}, 8 <= 9, so the 2nd, 4th, 6th and 8th mode-1 segments go and
				// headerBytes[1] becomes 5.
				if((headerBytes[0]*2)<=headerBytes[1])
				{
					for(int i=0;i<credits;i++)
					{
						if(bonusTable[i*3+2]==1)
						{
							if(toggle==1)
							{
								toRemove[count2++]=i;
							}
							toggle=toggle==0?1:0;
						}
					}
					headerBytes[1]-=count2;
				}
				else if((headerBytes[1]*2)<=headerBytes[0])
				{
					for(int i=0;i<credits;i++)
					{
						if(bonusTable[i*3+2]==0)
						{
							if(toggle==1)
							{
								toRemove[count2++]=i;
							}
							toggle=toggle==0?1:0;
						}
					}
					headerBytes[0]-=count2;
				}
				else
				{
					// When modes 0 and 1 are roughly balanced, both are thinned, each with its own
					// alternation toggle.
					for(int i=0;i<credits;i++)
					{
						if(bonusTable[i*3+2]==0)
						{
							if(toggle==1)
							{
								toRemove[count2++]=i;
								headerBytes[0]--;
							}
							toggle=toggle==0?1:0;
						}
						if(bonusTable[i*3+2]==1)
						{
							if(toggle2==1)
							{
								toRemove[count2++]=i;
								headerBytes[1]--;
							}
							toggle2=toggle2==0?1:0;
						}
					}
				}
			}
			else
			{
				for(int i=0;i<credits;i++)
				{
					if(bonusTable[i*3+2]==3)
					{
						// With three or fewer mode-3 segments, all of them are removed rather than
						// every second one.
						if(toggle==1 || headerBytes[3]<=3)
						{
							toRemove[count2++]=i;
						}
						toggle=toggle==0?1:0;
					}
				}
				headerBytes[3]-=count2;
			}
		}
		else
		{
			for(int i=0;i<credits;i++)
			{
				if(bonusTable[i*3+2]==2)
				{
					if(toggle==1 || headerBytes[2]<=3)
					{
						toRemove[count2++]=i;
					}
					toggle=toggle==0?1:0;
				}
			}
			headerBytes[2]-=count2;
		}

		int count3=0;
		int kept=0;

		// toRemove is filled in ascending order, so one cursor walks it in step with i.
		for(int i=0;i<credits;i++)
		{
			if(i==toRemove[count3])
			{
				if(count3<(toRemove.length-1))
				{
					count3++;
				}

				continue;
			}
			else
			{
				// The destination never lies after its source, and arraycopy handles overlapping
				// ranges as if through a temporary copy, so packing in place keeps the data
				// intact.
				System.arraycopy(cache,bonusTable[i*3+0],cache,newIndex,bonusTable[i*3+1]-bonusTable[i*3+0]);
				newBonusTable[kept*3+0]=newIndex;
				newIndex+=bonusTable[i*3+1]-bonusTable[i*3];
				newBonusTable[kept*3+1]=newIndex;

				newBonusTable[kept*3+2]=bonusTable[i*3+2];

				kept++;
			}
		}

		bonusTable=null;

		System.gc();

		bonusTable=new int[120];

		for(int i=0;i<kept;i++)
		{
			bonusTable[i*3+0]=newBonusTable[i*3+0];
			bonusTable[i*3+1]=newBonusTable[i*3+1];
			bonusTable[i*3+2]=newBonusTable[i*3+2];
		}

		// cache is now filled only up to newIndex, so the next segment is appended there.
		counter=newIndex;

		credits-=count2;
	}

	/**
	 * With maxX 0 it replays from the ring at bufferPos; with any other value it replays from
	 * cache at counter without wrapping. Afterwards it advances whichever cursor it used.
	 */
	private static void drawPlayback(Graphics graphics,int maxX)
	{
		int cur=0;
		int[] moves = null;

		if(maxX==0)
		{
			cur=bufferPos;
			moves=moveBuffer;
		}
		else
		{
			if (credits > 0)
			{
				cur=counter;
				moves=cache;

				int entry = 0;
				// Whenever counter equals a value in bonusTable, such as a segment boundary,
				// selectedIndex is set to a random element of choiceValues.
				for ( ; entry < bonusTable.length; entry++)
				{
					if (counter == bonusTable[entry])
					{
						bufOffset= randomInRange(0, choiceValues.length - 1, choiceValues.length);
						selectedIndex = choiceValues[bufOffset];
					}
				}
			}
		}

		int i=0;
		int ms=-1;
		int s=-1;

		if (moves!=null)
		{
			i=cur;

			if(moves[i+0]!=-0x8000)
			{

			}

			// The header's fourth int packs two clock parts: 0x0507 gives s = 5 and ms = 7, which
			// format as "05:07".
			ms=moves[i+3]&0xff;
			s=(moves[i+3]>>8);
		}

		if(maxX==0)
			i=(cur+5)%6500;
		else
			i=(cur+5);

		// Saves the live fields that the recorded entries overwrite, so rendering a past frame
		// leaves the game state unchanged.
		int back[][][] = new int[2][11][6];

		for (int doy = 0; doy < 2; doy++)
		{
			for (int kak = 0; kak < 11; kak++)
			{
				back[doy][kak][0] = units[doy][kak][0];
				back[doy][kak][1] = units[doy][kak][1];
				back[doy][kak][2] = units[doy][kak][2];
				back[doy][kak][3] = units[doy][kak][17];
				back[doy][kak][4] = units[doy][kak][23];
				back[doy][kak][5] = units[doy][kak][22];
			}
		}

		int back2[] = new int[3];

		back2[0] = ballState[0];
		back2[1] = ballState[1];
		back2[2] = ballState[2];


		// Each entry is five ints: the target index, three values, and a packed int. For index 13
		// with 0x030201, units[1][2] gets 3 in field 17, 2 in field 23 and 1 in field 22.
		while(moves[i+0]!=-0x8000)
		{
			int index=moves[i+0];

			if(index<=21)
			{
				units[index/11][index%11][0] = moves[i+1];
				units[index/11][index%11][1] = moves[i+2];
				units[index/11][index%11][2] = moves[i+3];
				units[index/11][index%11][17] = moves[i+4] >> 16 & 0xFF;
				units[index/11][index%11][23] = moves[i+4] >> 8 & 0xFF;
				units[index/11][index%11][22] = moves[i+4] >> 0 & 0xFF;
			}
			else if(index==22)
			{
				ballState[0] = moves[i+1];
				ballState[1] = moves[i+2];
				ballState[2] = moves[i+3];
			}

			if(maxX==0)
				i=(i+5)%6500;
			else
				i+=5;

		}

		drawBackground(graphics);
		renderFrame(graphics);

		for (int doy2 = 0; doy2 < 2; doy2++)
		{
			for (int kak2 = 0; kak2 < 11; kak2++)
			{
				units[doy2][kak2][0] = back[doy2][kak2][0];
				units[doy2][kak2][1] = back[doy2][kak2][1];
				units[doy2][kak2][2] = back[doy2][kak2][2];
				units[doy2][kak2][17] = back[doy2][kak2][3];
				units[doy2][kak2][23] = back[doy2][kak2][4];
				units[doy2][kak2][22] = back[doy2][kak2][5];
			}
		}


		ballState[0] = back2[0];
		ballState[1] = back2[1];
		ballState[2] = back2[2];


		// Black bars across the top 12 pixels and along the bottom strip frame the replay.
		graphics.setClip(0, 0,176, 208);
		graphics.setColor(0);
		graphics.fillRect(0, 0,176, 12);

		graphics.fillRect(0, 208-(layoutBytes[5]*2+5),176, layoutBytes[5]*2+5);


		if(maxX==0)
		{
			if(hoverIndex!=-1)
			{
				graphics.setClip(0, 0,176, 208);
				Object var = null;
				char[] chars = FifaCanvas.glyphTable[hoverIndex][(currentStage * 3) + 0];
				MenuSystem.drawText(graphics, 3, 0, 1, chars, 0, chars.length, 0x0, 0xff, 4);
			}

			graphics.setClip(0, 0,176, 208);


			Object var = null;
			String longStr = "" + (s>9?s:("0"+s)) + ":" + (ms>9?ms:("0"+ms));
			char[] chars = longStr.toCharArray();

		}
		else
		{
			drawMessage(graphics,charBuffer, 0, 44, true, 1);
		}

		if(moves!=null)
		{
			// The icon shows on 8 of every 16 frames, making it blink.
			if (((animTick++) & 0xf) > 7)
			{
				int index = 0;

				if (maxX == 0)
				{
					index = 1;
				}
				else
				{
					index = 0;
				}

				int x = 5;
				int y = 21;

				graphics.setClip(x, y, replayIconFrames[index * 4 + 0], replayIconFrames[index * 4 + 1]);
				graphics.drawImage(background2, x - replayIconFrames[index * 4 + 2], y - replayIconFrames[index * 4 + 3], 0);

			}
		}





		// The ring-mode button strip appears only for segments of forMode 0 or 1. Each button uses
		// image 1 while its key bit (0x1, 0x10 or 0x2) is held.
		if(maxX==0 && (forMode==0 || forMode==1))
		{
			int x=88-(layoutBytes[0]*2);

			int y=208-(layoutBytes[5]*2+5);

			Object var = null;

			graphics.setClip(x, y,layoutBytes[0], layoutBytes[1]);

			int index=0;

			if((keyState&0x1)!=0)
			{
				index=1;
			}

			graphics.drawImage(images[index],x-layoutBytes[2],y-layoutBytes[3],0);

			var = null;
			char[] chars = new char[1];
			chars[0] = '4';
			graphics.setClip(0, 0,176, 208);
			MenuSystem.drawText(graphics, x+(layoutBytes[0]/2), y+layoutBytes[5], 1, chars, 0, chars.length, 0x0, 0xff, 1);


			index=0;

			if((keyState&0x10)!=0)
			{
				index=1;
			}

			// The middle button uses layout entries 4..7 when ready is true and 8..11 otherwise.
			if(ready)
			{
				x=88-layoutBytes[4]/2;

				graphics.setClip(x, y,layoutBytes[4], layoutBytes[5]);
				graphics.drawImage(images[index],x-layoutBytes[6],y-layoutBytes[7],0);

			}
			else
			{
				x=88-layoutBytes[8]/2;


				graphics.setClip(x, y,layoutBytes[8], layoutBytes[9]);
				graphics.drawImage(images[index],x-layoutBytes[10],y-layoutBytes[11],0);
			}


			var = null;
			chars = new char[1];
			chars[0] = '5';
			graphics.setClip(0, 0,176, 208);
			MenuSystem.drawText(graphics, 88, y+layoutBytes[5], 1, chars, 0, chars.length, 0x0, 0xff, 1);

			x=88+layoutBytes[12];

			graphics.setClip(x, y,layoutBytes[12], layoutBytes[13]);

			index=0;

			if((keyState&0x2)!=0)
			{
				index=1;
			}

			graphics.drawImage(images[index],x-layoutBytes[14],y-layoutBytes[15],0);


			var = null;
			chars = new char[1];
			chars[0] = '6';
			graphics.setClip(0, 0,176, 208);
			MenuSystem.drawText(graphics, x+(layoutBytes[12]/2), y+layoutBytes[5], 1, chars, 0, chars.length, 0x0, 0xff, 1);


			chars=MenuSystem.textBuffer;
			int len=MenuSystem.getText(chars, 0, 11, 0);

			graphics.setClip(0,0,176, 208);

			MenuSystem.drawText(graphics,0, 208, 1, chars, 0, len, 0x0, 0xff, 36);

			var = null;
			chars = new char[1];
			chars[0] = '8';
			index=0;

			x=88+layoutBytes[12]*3;


			graphics.setClip(x, y-layoutBytes[15], replayIconFrames[index * 4 + 0], replayIconFrames[index * 4 + 1]);
			graphics.drawImage(background2, x - replayIconFrames[index * 4 + 2], (y-layoutBytes[15]) - replayIconFrames[index * 4 + 3], 0);

			graphics.setClip(0, 0,176, 208);
			MenuSystem.drawText(graphics, x+(layoutBytes[12]/2), y+layoutBytes[5], 1, chars, 0, 1, 0x0, 0xff, 20);
		}
		else if(maxX==1)
		{
			drawMessage(graphics,nameBuffer, 208-(layoutBytes[5]*2+5), 44, false,0);
		}

		// When ready is true the ring cursor stays on the frame just drawn, which pauses playback.
		if(maxX==0)
		{
			if(ready)
				i=cur;
			bufferPos=i;
		}
		else
		{
			counter=i;
		}
	}

	/**
	 * magnitude 0x200000 controls ring playback; any other value controls cache playback, which
	 * loops and leaves on key 0x50.
	 */
	private static void handleKeys(int magnitude)
	{
		int back=0;
		int newPos=0;

		if(magnitude==0x200000)
		{
			back=bufferPos;

			if(forMode!=0 && forMode!=1)
			{
				if(bufferPos==frameCount || (keyState&0x50)!=0)
				{
					bufferPos=frameCount;
					keyState=0;

					executeCommand(hitMode, 0);

					return;
				}
			}
			else
			{
				if( (keyState&0x40)!=0)
				{
					bufferPos=frameCount;
					keyState=0;

					jState=1;
					counter=0;
					ready=false;

					executeCommand(hitMode, 0);

					return;
				}

				// Key 0x1 steps back two frame markers and key 0x2 steps forward two. Landing on
				// frameCount, the live end, undoes the step.
				if( (keyState&0x1)!=0)
				{
					ready=true;

					for(int j=0;j<2;j++)
					{
						bufferPos=(bufferPos+6500-4)%6500;
						while(moveBuffer[bufferPos]!=-0x8000)
						{
							bufferPos=(bufferPos+6500-4)%6500;
						}

						if(bufferPos==frameCount)
						{
							bufferPos=back;
						}
					}
				}
				else if( (keyState&0x2)!=0)
				{
					ready=true;

					for(int j=0;j<2;j++)
					{
						bufferPos=(bufferPos+4)%6500;
						while(moveBuffer[bufferPos]!=-0x8000)
						{
							bufferPos=(bufferPos+4)%6500;
						}

						if(bufferPos==frameCount)
						{
							bufferPos=back;
						}
					}
				}
				else if((keyState&0x10)!=0)
				{
					ready=!ready;
					keyState=0;
				}



				// Reaching the live end while running restarts from loopStart; either way playback
				// then holds.
				if(bufferPos==frameCount)
				{
					if(!ready)
						bufferPos=loopStart;
					ready=true;
					keyState=0;
				}
			}

			// Key 0x8 cycles selectedIndex through the six columns of frameTable2, so 5 wraps to
			// 0.
			if((keyState&0x8)!=0)
			{
				selectedIndex++;

				if(selectedIndex>=frameTable2[0].length)
				{
					selectedIndex=0;
				}
				keyState=0;
			}
		}
		else
		{
			if((keyState&0x50)!=0)
			{
				keyState=0;
				if(screenId!=13)
					changeState(14);
			}

			if(counter>=eventEnd)
			{
				counter=0;
			}
		}
	}
	private static int[] choiceValues={1,4,5};
	private static byte[] headerBytes;

	/**
	 * Cache cursor: the playback position during replay, and the fill end while startSegment and
	 * compactSegments run.
	 */
	private static int counter;
	private static int eventEnd;
	private static byte credits;
	private static int[] bonusTable;

/*
 * Match-screen code on a Canvas: it loads replay and pointer assets, builds team kit textures for
 * 3D meshes by recolouring a paletted PNG in memory, records every player and the ball into a ring
 * buffer each frame, and draws outlined text centred on the screen. setupStage takes a stage
 * number: 0 prepares render state and scene textures, 1 builds the kit appearances, and 4
 * allocates the snapshot buffers; any exception there sets errorFlag. buildKitImage and
 * buildPaletteImage overwrite the PLTE bytes of the PNG they are given and rewrite its CRC with
 * crc32, so Image.createImage still accepts the altered file. pushSnapshot needs stage 4 to have
 * run with reset set, since moveBuffer is only allocated there.
 */
    /**
     * One row of five colours per team; setupStage case 1 copies a row into the kit palette and
     * swaps its first two entries.
     */
    private static int[][] carColors = new int[][]{{16777215, 16711680, 16711680, 16711680, 16711680}, {16777215, 2236962, 2236962, 2236962, 2236962}};
    private static int errorFlag;
    private static Image ballImage;
    private static byte[] ballData;
    public static int variant = 2;
    private static short[] pointerState;
    private static int frameIndex = 0;
    /**
     * Next write index in moveBuffer; it is always a multiple of 5 below 6500.
     */
    private static int bufferPos;

    // Appends a frame marker, one record per player and one for the ball to the ring buffer.
    private static void pushSnapshot() {
        // A record whose first int is -32768 marks the start of a snapshot, with its other fields
        // zeroed.
        moveBuffer[bufferPos + 0] = -32768;
        moveBuffer[bufferPos + 1] = 0;
        moveBuffer[bufferPos + 2] = 0;
        moveBuffer[bufferPos + 3] = 0;
        // 6500 is 1300 records of 5 ints, so the wrap always falls on a record boundary and
        // bufferPos + 4 never passes index 6499.
        bufferPos = (bufferPos + 5) % 6500;

        for(int i = 0; i < 2; ++i) {
            for(int j = 0; j < 11; ++j) {
                // Player ids run from 0 to 21 (team 0 takes 0..10, team 1 takes 11..21), so they
                // never clash with the ball id 22 or the marker.
                moveBuffer[bufferPos + 0] = i * 11 + j;
                moveBuffer[bufferPos + 1] = units[i][j][0];
                moveBuffer[bufferPos + 2] = units[i][j][1];
                moveBuffer[bufferPos + 3] = units[i][j][2];
                // Packs three values into one int: field 17 goes in the high bits and fields 23
                // and 22 get a byte each, so those two must stay within 0..255 to be read back
                // separately.
                moveBuffer[bufferPos + 4] = units[i][j][17] << 16;
                moveBuffer[bufferPos + 4] |= units[i][j][23] << 8;
                moveBuffer[bufferPos + 4] |= units[i][j][22];
                bufferPos = (bufferPos + 5) % 6500;
            }
        }

        // The ball record copies only three ball values and leaves slot 4 untouched. Each snapshot
        // takes 1 + 22 + 1 = 24 records, or 120 ints.
        moveBuffer[bufferPos + 0] = 22;
        moveBuffer[bufferPos + 1] = ballState[0];
        moveBuffer[bufferPos + 2] = ballState[1];
        moveBuffer[bufferPos + 3] = ballState[2];
        bufferPos = (bufferPos + 5) % 6500;
    }

    /**
     * Each stage fills a different part of the shared state. Stages other than 0, 1, 4 and 5 do
     * nothing, and any exception from a stage sets errorFlag to 1 instead of propagating.
     */
    private static void setupStage(int stage, boolean reset) {
        int[] baseColors = new int[]{16630723, 7820353};
        int[] altColors = new int[]{15654246, 7820353, 2236962, 13265186};
        int[] palette = new int[10];
        int i;
        int j;

        try {
            switch(stage){
                case 0:
                    initRenderState();       loadBasicScene();        buildScenes();
                    initBackground();
                    // variant selects one of four textures per colour set: with colorSet 4 and
                    // variant 2, loadTexture receives 4 * 4 + 2 = 18.
                    variant = randomInRange(0, 3, 3);
                    loadBackgrounds(colorSet);
                    loadTexture(colorSet * 4 + variant);
                    // Only game modes 1, 2 and 5 raise promptActive, which drawLabels checks.
                    if (gameMode == 1 || gameMode == 5 || gameMode == 2) {
                        promptActive = true;
                    }
                    break;
                case 1:
                    int k;
                    try {
                    	appearances = null;
                    	
                    	// Appearances are indexed by team (2), base colour (2) and alternate
                    	// colour (4), which gives 16 textures built below.
                    	appearances = new Appearance[2][2][4];
                    	
                        for(i = 0; i < 2; ++i) {
                            for(j = 0; j < 2; ++j) {
                                for(k = 0; k < 4; ++k) {
                                	appearances[i][j][k] = new Appearance();
                                	appearances[i][j][k].setPolygonMode(polygonMode);
                                	appearances[i][j][k].setCompositingMode(compositingMode);
                                	appearances[i][j][k].setMaterial(null);
                                }
                            }
                        }
                    	// kitData is one buffer shared by all 16 buildKitImage calls; each call
                    	// overwrites its palette bytes before decoding.
                    	byte[] kitData = ResourceUtil.loadBytes("/player.png", 2072);
                        for(i = 0; i < 2; ++i) {
                            for(j = 0; j < carColors[0].length; ++j) {
                                palette[j] = carColors[i][j];
                            }
                            int temp = 1;
                            int[] buf = new int[8];
                            // With temp fixed at 1, these three loops swap palette[0] and
                            // palette[1]: a team row {A, B, B, B, B} becomes {B, A, B, B, B}.
                            for(k = 0; k < temp; ++k) {
                                buf[k] = palette[temp * 0 + k];
                            }
                            for(k = 0; k < temp; ++k) {
                                palette[temp * 0 + k] = palette[temp * 1 + k];
                            }
                            for(k = 0; k < temp; ++k) {
                                palette[temp * 1 + k] = buf[k];
                            }
                            for(j = 0; j < 2; ++j) {
                            	// For colour sets 4, 3 and 0, entry 5 takes the team's fourth
                            	// colour; for other sets it follows the base colour. If it ends up
                            	// equal to palette[1], buildKitImage shades it in steps of 12
                            	// rather than 15.
                            	if (FifaCanvas.colorSet == 4 
                            			|| FifaCanvas.colorSet == 3 
                            			|| FifaCanvas.colorSet == 0) {
                            		palette[5] =  carColors[i][3];
                            	} else {
                            		palette[5] =  baseColors[j];
                            	}
                                palette[6] =  baseColors[j];
                                for(k = 0; k < 4; ++k) {
                                    System.gc();
                                    // palette[7] and palette[8] are never set here. buildKitImage
                                    // gives those indexes no shades, so their values do not
                                    // matter.
                                    palette[9] =  altColors[k];
                                	Image isrc = buildKitImage(kitData, 2072, palette);
                                	Image2D compressedImage2D = new Image2D(Image2D.RGB, isrc);                                	
                                	Texture2D compressedTexture = new Texture2D(compressedImage2D);
                                	appearances[i][j][k].setTexture(0, compressedTexture);
                                }
                            }
                        }

                    } catch (Exception e) {
                        // deliberately throws so the outer handler sets errorFlag
                        int fail = 5 / 0;
					}

                    break;
                case 4:
                    // Only a reset allocates new buffers and zeroes credits. Without one, the
                    // existing moveBuffer, cache and bonusTable are kept.
                    if (reset) {
                        moveBuffer = null;
                        moveBuffer = new int[6500];
                        cache = null;
                        bonusTable=null;
                        headerBytes = null;
                        System.gc();
                        cache = new int[30000];
                        bonusTable = new int[120];
                        headerBytes = new byte[4];
                        credits=0;
                    }

                    System.gc();
                    break;
                case 5:
                    System.gc();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            errorFlag = 1;   
        }

    }

    private static void resetRenderState(boolean reset) {
        try {
            freeBackgrounds();     releaseResources();     releaseResources();     System.gc();
        } catch (Exception e) {
        }

    }

    /**
     * Assets load in a fixed order inside a single try. If one load fails, the rest are skipped
     * and their fields stay null, because the exception is swallowed.
     */
    private static void loadResources() {
        int i = 0;

        try {
        	frameData = ResourceUtil.loadBytes("/pointers.bin", 72);
        	pointersImage = GameMIDlet.createMIDletImage("/pointers.png");
        	pointerState = new short[6];
        	ballImage = GameMIDlet.createMIDletImage("/freekick.png");
        	ballData = ResourceUtil.loadBytes("/freekick.bin", 24);
        	background2 = GameMIDlet.createMIDletImage("/replay_icons.png");
        	replayIconFrames = ResourceUtil.loadBytes("/replay_icons.bin", 8);
        	images = new Image[4];
        	byte[] bp = ResourceUtil.loadBytes("/replaypal.bin", 144);
        	byte[] bi = ResourceUtil.loadBytes("/replay.png", 255);
        	// Only images[0] and images[1] are built here, each with a different palette index
        	// from replaypal.bin; the other two slots stay null.
        	for(i = 0; i < 2; ++i) {
        		images[i] = ResourceUtil.loadImageFromBuffer(bi, bp, 255, i);
        	}
        	layoutBytes = ResourceUtil.loadBytes("/replay.bin", 16);
        	bp = null;
        	bi = null;
        	System.gc();
        } catch (Exception e) {
        }

    }

    private static void clearPending() {
    }

    private static void releaseBuffers() {
    }

	// Rewrites the PLTE chunk of the PNG in pngSrc from the palette and recomputes its CRC.
	public static Image buildPaletteImage(byte[] pngSrc, int offset, int[] palette) {
		// Takes the pngSrc array itself rather than a copy, so the caller's bytes are changed.
		// offset is the number of bytes handed to Image.createImage.
		Image image = null;
		byte[] data = pngSrc;
		// 41 is where the PLTE data starts when that chunk directly follows the 8-byte PNG
		// signature and the 25-byte IHDR chunk; the 4 bytes at 33..36 hold its length.
		int PLT_OFFSET = 41;
		int BASIC_COLOR_SET_SIZE = 10;
		int SHADE_COLOR_SET_SIZE = 3;
		int ctr = PLT_OFFSET;
		int cs = 0;
		// ps counts bytes, starting at 3, so palette entry 0 is never rewritten.
		int ps = 3;
		int len = (data[PLT_OFFSET - 8] & 0xFF) << 24
				| (data[PLT_OFFSET - 7] & 0xFF) << 16
				| (data[PLT_OFFSET - 6] & 0xFF) << 8
				| (data[PLT_OFFSET - 5] & 0xFF);
		// Colour i fills 3 shade entries, except colour 6, which fills 6. Colour 7 skips 1 entry
		// and colour 8 skips 2, keeping their original bytes. That is 30 entries after the first
		// one.
		for (int i = 0; i < BASIC_COLOR_SET_SIZE; ++i) {
			int k = 3;
			if (i == 6) {
				k = 6;
			} else if (i == 8) {
				k = 2;
			} else if (i == 7) {
				k = 1;
			}
			for (int j = 0; j < k; ++j) {
				if ((i != 7) && (i != 8)) {
					for (int t = 0; t < SHADE_COLOR_SET_SIZE; ++t) {
						int datum = (palette[cs] >> (8 * (SHADE_COLOR_SET_SIZE - 1 - t))) & 0xFF;
						// Three-shade colours are darkened by (50 - 10j) * j, that is 0, 40 and
						// 60, so a channel of 200 gives 200, 160 and 140. Six-shade colours drop
						// by 25 per step if the channel is above 80, else by 15. Results are
						// clamped at 0.
						datum = datum - ((k == 6) ? (datum > 80 ? 25 * j : 15 * j) : ((50 - 10 * j) * j));
						if (datum < 0)
							datum = 0;
						// Bytes past the chunk's declared length are never written, so a short
						// palette keeps the CRC field intact.
						if (ps < len)
							data[PLT_OFFSET + ps + t] = (byte) (datum & 0xFF);
					}
					ps += SHADE_COLOR_SET_SIZE;
				} else {
					ps += SHADE_COLOR_SET_SIZE;
				}
			}
			++cs;
		}
	
		// pos is the PLTE CRC field, which sits right after len data bytes; the CRC is stored
		// there big-endian.
		int pos = PLT_OFFSET + len;
		int crc = crc32(data, ctr, pos);
	
		data[pos + 0] = (byte) ((crc >> 24) & 0xFF);
		data[pos + 1] = (byte) ((crc >> 16) & 0xFF);
		data[pos + 2] = (byte) ((crc >> 8) & 0xFF);
		data[pos + 3] = (byte) ((crc >> 0) & 0xFF);
	
		try {
			image = Image.createImage(data, 0, offset);
		} catch (Exception e) {
		}
		return image;
	}
	
	// Rewrites the PLTE chunk of the kit PNG from the palette, adds the colour set's extra entry and recomputes the CRC.
	public static Image buildKitImage(byte[] pngSrc, int offset, int[] palette) {
		Image image = null;
		byte[] data = pngSrc;
		int PLT_OFFSET = 41;
		int BASIC_COLOR_SET_SIZE = 10;
		int SHADE_COLOR_SET_SIZE = 3;
		int ctr = PLT_OFFSET;
		int cs = 0;
		// ps counts whole palette entries here, so writes go to PLT_OFFSET + ps * 3.
		int ps = 0;
		int len = (data[PLT_OFFSET - 8] & 0xFF) << 24
				| (data[PLT_OFFSET - 7] & 0xFF) << 16
				| (data[PLT_OFFSET - 6] & 0xFF) << 8
				| (data[PLT_OFFSET - 5] & 0xFF);
		// Colours 0..6 and 9 get 8 shades each. Colour 7 skips 8 entries and colour 8 adds none.
		// So colour 9 fills entries 64..71, and the extra colour below lands at entry 72.
		for (int i = 0; i < BASIC_COLOR_SET_SIZE; ++i) {
			int k = 8;
			if (i == 8) {
				k = 0;
			} else if (i == 7) {
				k = 0;
				ps += 8;
			}
			for (int j = 0; j < k; ++j) {
				for (int t = 0; t < SHADE_COLOR_SET_SIZE; ++t) {
					int datum = (palette[cs] >> (8 * (SHADE_COLOR_SET_SIZE - 1 - t))) & 0xFF;
					// Each shade step j subtracts 12 * j for colour 6, colour 9, and colour 5 when
					// it equals palette[1]; the other colours subtract 15 * j. At j = 7 a channel
					// of 100 drops by 105 and is clamped to 0.
					datum = datum - (((i != 6) && !(i == 5 && palette[5] == palette[1])) ? ((i == 9) ? (12 * j)
							: (15 * j)) : (12 * j));
					if (datum < 0)
						datum = 0;
					data[PLT_OFFSET + ps * 3 + t] = (byte) (datum & 0xFF);
				}
				++ps;
			}
			++cs;
		}
	
		// Colour sets outside 0..4 leave this extra entry at 0.
		int color = 0;
		switch (colorSet) {
		case 0:
			color = 7171121;
			break;
		case 1:
			color = 6457946;
			break;
		case 2:
			color = 6786611;
			break;
		case 3:
			color = 7900769;
			break;
		case 4:
			color = 5732919;
			break;
		default:
		}
	
		// Unlike buildPaletteImage, this write is not checked against len, so the chunk must hold
		// at least 73 entries.
		for (int t = 0; t < SHADE_COLOR_SET_SIZE; ++t) {
			data[PLT_OFFSET + ps * 3 + t] = (byte) (color >> (8 * (SHADE_COLOR_SET_SIZE - 1 - t)) & 0xFF & 0xFF);
		}
	
		int pos = PLT_OFFSET + len;
		int crc = crc32(data, ctr, pos);
	
		data[pos + 0] = (byte) ((crc >> 24) & 0xFF);
		data[pos + 1] = (byte) ((crc >> 16) & 0xFF);
		data[pos + 2] = (byte) ((crc >> 8) & 0xFF);
		data[pos + 3] = (byte) ((crc >> 0) & 0xFF);
	
		try {
			image = Image.createImage(data, 0, offset);
		} catch (Exception e) {
		}
		return image;
	}

    // CRC-32 over the chunk type (the 4 bytes before offset) and the data up to end.
    private static int crc32(byte[] data, int offset, int end) {
        // Stepping back 4 bytes makes the checksum cover the chunk type plus its data, as PNG
        // requires for a chunk CRC.
        offset -= 4;
        int size = end - offset;
        // Starting at all ones and complementing the result are the standard CRC-32 pre- and
        // post-conditioning.
        int crc = -1;

        for(int i = 0; i < size; ++i) {
            // & binds tighter than ^, so this is the low byte of crc XOR the unsigned data byte.
            int b = (crc ^ data[i + offset] & 255) & 255;

            for(int j = 0; j < 8; ++j) {
                if ((b & 1) != 0) {
                    // The constant is the CRC-32 polynomial in reflected form; the eight shifts
                    // work out the table value for one byte without a lookup table.
                    b = -306674912 ^ b >>> 1;
                } else {
                    b >>>= 1;
                }
            }

            crc = b ^ crc >>> 8;
        }

        return ~crc;
    }

    /**
     * The clip of 176 by 208 makes 88 and 104 the centre. Every label is drawn four times in
     * colour 3 at diagonal 1-pixel offsets, then once on top at the centre, which gives an
     * outline.
     */
    private static void drawLabels(Graphics g) {
        int height = 0;
        int color = -1;
        height = MenuSystem.lineHeight(0);
        g.setClip(0, 0, 176, 208);
        int i;
        int j;
        int k;
        int fg;
        char[] chars;
        if (promptActive || phase != 0) {
            // Draws only when the prompt is active, phase is 0 and gameMode is 1; otherwise this
            // branch draws nothing and color stays -1. flipped swaps which glyph row goes above
            // centre and which goes below.
            if (promptActive && phase == 0 && gameMode == 1) {
                i = 0;

                // Finds the text length by scanning for a 0 char with no bounds check, so each
                // fontGlyphs row must contain a terminator.
                for(j = flipped ? 1 : 0; fontGlyphs[j][i] != 0; ++i) {
                    ;
                }

                chars = new char[i];

                for(k = 0; k < i; ++k) {
                    chars[k] = fontGlyphs[j][k];
                }

                fg = 1;
                FifaCanvas.engine.drawText(g, 89, 104 - height + 1, 0, chars, 0, chars.length, 3, 255, fg);
                FifaCanvas.engine.drawText(g, 89, 104 - height - 1, 0, chars, 0, chars.length, 3, 255, fg);
                FifaCanvas.engine.drawText(g, 87, 104 - height + 1, 0, chars, 0, chars.length, 3, 255, fg);
                FifaCanvas.engine.drawText(g, 87, 104 - height - 1, 0, chars, 0, chars.length, 3, 255, fg);
                FifaCanvas.engine.drawText(g, 88, 104 - height, 0, chars, 0, chars.length, fg, 255, fg);
                i = 0;

                for(j = flipped ? 0 : 1; fontGlyphs[j][i] != 0; ++i) {
                    ;
                }

                chars = new char[i];

                for(k = 0; k < i; ++k) {
                    chars[k] = fontGlyphs[j][k];
                }

                fg = 1;
                FifaCanvas.engine.drawText(g, 89, 104 + height + 1, 0, chars, 0, chars.length, 3, 255, fg);
                FifaCanvas.engine.drawText(g, 89, 104 + height - 1, 0, chars, 0, chars.length, 3, 255, fg);
                FifaCanvas.engine.drawText(g, 87, 104 + height + 1, 0, chars, 0, chars.length, 3, 255, fg);
                FifaCanvas.engine.drawText(g, 87, 104 + height - 1, 0, chars, 0, chars.length, 3, 255, fg);
                FifaCanvas.engine.drawText(g, 88, 104 + height, 0, chars, 0, chars.length, fg, 255, fg);
                // Setting color makes the block at the end draw the formatted text on the centre
                // line, between the two prompt lines.
                color = 7;
            }
        } else if (animIndex >= 0) {
            i = 0;
            // Picks glyphTable row 0 when sideConfig[0][0] is 1, otherwise row 1. ballIndex
            // chooses every third entry, and it is drawn one line above y 52.
            if (sideConfig[0][0] != 1) {
                i = 1;
            }

            chars = glyphTable[i][ballIndex * 3 + 0];

            for(j = 0; j < chars.length && chars[j] != 0; ++j) {
                ;
            }

            k = 1;
            FifaCanvas.engine.drawText(g, 89, 52 - height + 1, 0, chars, 0, j, 3, 255, k);
            FifaCanvas.engine.drawText(g, 89, 52 - height - 1, 0, chars, 0, j, 3, 255, k);
            FifaCanvas.engine.drawText(g, 87, 52 - height + 1, 0, chars, 0, j, 3, 255, k);
            FifaCanvas.engine.drawText(g, 87, 52 - height - 1, 0, chars, 0, j, 3, 255, k);
            FifaCanvas.engine.drawText(g, 88, 52 - height, 0, chars, 0, j, k, 255, k);
        }

        if (color >= 0) {
            chars = MenuSystem.textBuffer;
            // Fills the shared MenuSystem.textBuffer by calling formatText with 13 and color; the
            // length is then taken up to the first 0 char or the end of the array.
            MenuSystem.getText(chars, 0, 13, color);

            for(i = 0; i < chars.length && chars[i] != 0; ++i) {
                ;
            }

            j = 1;
            FifaCanvas.engine.drawText(g, 89, 104 + 1, 0, chars, 0, i, 3, 255, j);
            FifaCanvas.engine.drawText(g, 89, 104 - 1, 0, chars, 0, i, 3, 255, j);
            FifaCanvas.engine.drawText(g, 87, 104 + 1, 0, chars, 0, i, 3, 255, j);
            FifaCanvas.engine.drawText(g, 87, 104 - 1, 0, chars, 0, i, 3, 255, j);
            FifaCanvas.engine.drawText(g, 88, 104, 0, chars, 0, i, j, 255, j);
        }

    }


    private static void handleExitFlag() {
        // Bit 0x40 of keyState, or an earlier request, latches exitRequested. keyState is cleared
        // so the same press is not handled again.
        if ((keyState & 0x40) != 0 || exitRequested) {
            exitRequested = true;
            keyState = 0;
        }

        if (exitRequested) ;
        // Exceptions from updateGame and releaseBuffers are swallowed separately, so a failure
        // in the first does not stop the second.
        try {
            updateGame();
        	
            for(int i = 0; i < 10; ++i) {
            }
        } catch (Exception e) {
        }

        try {
            releaseBuffers();
        } catch (Exception e) {
        }
        
    }

    public static void configureMoreGames() {
        String wapServerURL = null;
        // Fixed at 1, so only the URL property decides whether WAP mode is possible.
        byte wapBrowserAvailable = 1;
        String operatingMode = GameMIDlet.getAppProperty("MoreGames_Impl");
        if (operatingMode == null) {
            operatingMode = "off";
        } else {
            // Matching ignores case. Any value other than static, wap or wapstatic switches the
            // feature off.
            operatingMode = operatingMode.toLowerCase();
            if (!operatingMode.equals("static") && !operatingMode.equals("wap") && !operatingMode.equals("wapstatic")) {
                operatingMode = "off";
            } else {
                wapServerURL = GameMIDlet.getAppProperty("MoreGames_WAP_URI");
                if (operatingMode.equals("wap") && (wapBrowserAvailable == 0 || wapServerURL == null || wapServerURL.trim().equals(""))) {
                    operatingMode = "off";
                }

                // wapstatic becomes wap when a non-blank URL exists, else static. For example,
                // "WapStatic" with a blank URI gives static and mode 0.
                if (operatingMode.equals("wapstatic")) {
                    if (wapBrowserAvailable != 0 && wapServerURL != null && !wapServerURL.trim().equals("")) {
                        operatingMode = "wap";
                    } else {
                        operatingMode = "static";
                    }
                }
            }
        }

        // Maps the mode to -1 for off, 0 for static and 1 for wap, and passes the URL along only
        // for wap.
        if (operatingMode.equals("off")) {
            MenuSystem.resumeValue = -1;
        } else if (operatingMode.equals("static")) {
            MenuSystem.resumeValue = 0;
        } else {
            MenuSystem.resumeValue = 1;
            MenuSystem.exitUrl = wapServerURL;
        }

    }
    public static int roundFlag;
    private static int rankSeed;
    public static int matchType;
    private static boolean[][] acted;
    private static int penaltyCount;
    public static int screenMode;
    private static Image goalImage;
    private static byte[] goalFrameData;
    private static short[] spritePos;
    private static byte[] spriteStates;
    private static int leftOffset;
    private static int rightOffset;
    private static Image penaltiesImage;
    private static byte[] penaltyFrameData;
    private static char[] glyphMap = {};
    private static byte[] spriteFrameIndex;
    private static int kickSlotY = 1;
    private static int renderIndex = 0;
    private static boolean stateFlag = false;
    private static int auxCounter;

    private static void loadStrings() {
        int index=0;
        MenuSystem.dynamicTexts[0][index++] = 2;
        for(int a=0;a<2;a++)
        {
            int v = a;
            if(flipped)
                v = 1-a;

            int s;
            for(s=0;fontGlyphs[v][s]!=0;s++);
            MenuSystem.dynamicTexts[0][index] = (byte) s;index+=2;
            for(int b=0;b<s;b++)
                MenuSystem.dynamicTexts[0][index+b] = (byte) fontGlyphs[v][b];
            index+=s;
        }
        int len = MenuSystem.getText(MenuSystem.textBuffer, 0, 12,0);
        charBuffer = new char[len];
        System.arraycopy(MenuSystem.textBuffer, 0, charBuffer, 0, len);

        buildResultsData();
        len = MenuSystem.getText(MenuSystem.textBuffer, 0, 9,0);
        nameBuffer = new char[len];
        System.arraycopy(MenuSystem.textBuffer, 0, nameBuffer, 0, len);
    }
    // Scrolls a text line across the screen, drawing a second copy to wrap around.
    private static void drawMessage(Graphics gr,char[] text,int y,int offset,boolean off,int ioff) {
        if(screenMode == 7 || screenMode == 13)
            return;
        int l;
        for(l=0;l<text.length && text[l]!=0;l++);
        int len = MenuSystem.textWidth(1,text,0,l);
        if(off) {
            int yy = y;
            gr.setClip(0, 0, 176, 208);
            gr.setColor((187<<16)|(187<<8)|(187));gr.fillRect(0, yy, 176, MenuSystem.lineHeight(1)-1);
            gr.setColor(0);gr.fillRect(0, yy+1, 176, MenuSystem.lineHeight(1)-3);
        }
        y--;
        gr.setClip(0, 0,176, 208);
        if(modeState[ioff]+len<176)
                MenuSystem.drawText(gr, modeState[ioff]+len+offset, y, 1, text, 0, l, 0, 255, 4);
        if(modeState[ioff]+len<0)
            modeState[ioff] = (short) (offset-3);
        else
                MenuSystem.drawText(gr, modeState[ioff], y, 1, text, 0, l, 0, 255, 4);

        modeState[ioff] -= 3;
    }
    private static void drawStatus(Graphics gr) {

        int fh = MenuSystem.lineHeight(0);
        int sx = 88;
        int sy = 104;
        int id = -1;

        gr.setClip(0, 0, 176, 208);
        if(inputFlags != 32) {
            int sb = (ResourceUtil.nextRandom()) &3;

            switch(sb) {
                case 0:
                case 1:
                    sb = 0;
                    break;
                case 2:
                    sb = 5;
                    break;
            }
            for(int a=0;a<spriteStates.length;a++)
                spriteStates[a] = (byte) sb;
        }
        if(inputFlags == 32)
        {
            if(rankSeed > 50) return;
            for(int a=0;a<spriteStates.length;a++)
            {
                if(spriteStates[a] == 0)
                {
                    spritePos[a*4+0] = spritePos[a*4+2];
                    spritePos[a*4+1] = spritePos[a*4+3];
                    if(a == 0)
                        spriteStates[a] = 1;
                }
                else if(spriteStates[a] == 1)
                {
                    spritePos[a*4+1] -= 3;
                    if(spritePos[a*4+1] < spritePos[a*4+3]-6 && spriteStates[(a+1)%spriteStates.length] == 0)
                        spriteStates[(a+1)%spriteStates.length] = 1;
                    if(spritePos[a*4+1] < spritePos[a*4+3]-15)
                        spriteStates[a] = 2;
                }
                else if(spriteStates[a] == 2)
                {
                    spritePos[a*4+1] += 3;
                    if(spritePos[a*4+1] >= spritePos[a*4+3])
                        spriteStates[a] = 1;
                }
                else if(spriteStates[a] == 3)
                {
                    spritePos[a*4+0] = (short) (spritePos[a*4+2]+176);
                    spritePos[a*4+1] = spritePos[a*4+3];
                    if(a == 0)
                        spriteStates[a] = 4;
                }
                else if(spriteStates[a] == 4)
                {
                    spritePos[a*4+0] = (short) ((spritePos[a*4+0] - spritePos[a*4+2])*2/4+spritePos[a*4+2]);
                    if(spritePos[a*4+0] <= spritePos[a*4+2]+1)
                    {
                        spritePos[a*4+0] = spritePos[a*4+2];
                        spriteStates[ (a + 1) % spriteStates.length] = 4;
                    }
                }
                else if(spriteStates[a] == 5)
                {
                    spritePos[a*4+0] = spritePos[a*4+2];
                    spritePos[a*4+1] = spritePos[a*4+3];
                    spriteStates[a] = 6;
                }
                else if(spriteStates[a] == 6)
                {
                    if(a <= spriteStates.length/2)
                        spritePos[a*4+0] -= (spriteStates.length/2-a)*3;
                    else
                        spritePos[a*4+0] -= (spriteStates.length/2-a)*3;

                    if(a == 0 && spritePos[a*4+0] <= 0)
                        for(int b=0;b<spriteStates.length;b++)
                            spriteStates[b] = 7;
                }
                else if(spriteStates[a] == 7)
                {
                    if(a <= spriteStates.length/2)
                        spritePos[a*4+0] += (spriteStates.length/2-a)*3;
                    else
                        spritePos[a*4+0] += (spriteStates.length/2-a)*3;

                    if(a == 0 && spritePos[a*4+0] >= spritePos[a*4+2])
                        for(int b=0;b<spriteStates.length;b++)
                            spriteStates[b] = 5;
                }
                gr.setClip(spritePos[a*4+0], spritePos[a*4+1], goalFrameData[spriteFrameIndex[a]*6+0], goalFrameData[spriteFrameIndex[a]*6+1]);
                gr.drawImage(goalImage, spritePos[a*4+0]-(int)(goalFrameData[spriteFrameIndex[a]*6+2]&255), spritePos[a*4+1]-(int)(goalFrameData[spriteFrameIndex[a]*6+3]&255), 0);
            }
            if(rankSeed > 40) return;

            int secs = ballState[18]>>1;
            byte ow = (byte) ((byte) ballState[18]&1);
            byte old = 0;
            if(secs != 0)
                old = glyphIndex[(int)ballState[18]&1][(int)ballState[18]>>1];
            else
            {
                ow = (byte) (animIndex & 1);
                old = glyphIndex[animIndex & 1][animIndex>>1];
            }

            int cx = sx - 0;

            char[] str = glyphTable[ow][old*3+0];

            int l;
            for(l=0;l<str.length && str[l]!=0;l++);

            int align = 1;

            gr.setClip(0, 0, 176, 208);
            {
                MenuSystem.drawText(gr, cx + 1, sy + (fh << 1) + 1, 0,
                                str, 0, l, 3, 0xff, 1);

                MenuSystem.drawText(gr, cx + 1, sy + (fh << 1) - 1, 0,
                                str, 0, l, 3, 0xff, 1);
                
                MenuSystem.drawText(gr, cx - 1, sy + (fh << 1) + 1, 0,
                                str, 0, l, 3, 0xff, 1);
                
                MenuSystem.drawText(gr, cx - 1, sy + (fh << 1) - 1, 0,
                                str, 0, l, 3, 0xff, 1);
                
                MenuSystem.drawText(gr, cx, sy + (fh << 1), 0,
                                str, 0, l, align, 0xff, 1);
            }

        }
        else if(inputFlags == 8388608)
        {
            id = 15;
        }
        else if(inputFlags == 16384)
        {
            switch(hitMode)
            {
                case 256:
                    id = 0;
                    break;
                case 1024:
                    id = 1;
                    break;
                case 8192:
                    id = 2;
                    break;
                case 131072:
                    id = 3;
                    break;
            }
            if(gameMode == 3 || gameMode==4)
                id = -1;
        }
        else if(inputFlags == 16777216)
        {
            id = 17;
        }
        else if(inputFlags == 16)
        {
            switch(difficulty)
            {
                case 1:
                    if(phase < 1)
                        id = 4;
                    break;
                case 2:
                    if(phase < 46)
                        id = 5;
                    break;
                case 3:
                case 4:
                    if(phase >= 1 && (phase >= 16 || difficulty != 4))
                        break;
                    id = 6;
                    break;
            }
        }
        else if(inputFlags == 2)
        {
            if(animIndex>=0)
            {
            int ow = 0;
            if(sideConfig[0][0] != 1)
                ow = 1;

            char[] str = glyphTable[ow][glyphIndex[0][animIndex]*3+0];

            int l;
            for(l=0;l<str.length && str[l]!=0;l++);

            int align = 1;
            gr.setClip(0, 0, 176, 208);
            {
                MenuSystem.drawText(gr, 89, sy - fh + 1, 0,
                                str, 0, l, 3, 0xff, 1);
                MenuSystem.drawText(gr, 89, sy - fh - 1, 0,
                                str, 0, l, 3, 0xff, 1);
                MenuSystem.drawText(gr, 87, sy - fh + 1, 0,
                                str, 0, l, 3, 0xff, 1);
                MenuSystem.drawText(gr, 87, sy - fh - 1, 0,
                                str, 0, l, 3, 0xff, 1);
                MenuSystem.drawText(gr, 89 - 1, sy - fh, 0,
                                str, 0, l, align, 0xff, 1);
            }}
        }
        else if(inputFlags == 1)
        {
            if(gameMode == 1)
            {
                int ow = 0;
                if(flipped)
                    ow = 1;

                int l;
                for(l=0;fontGlyphs[ow][l]!=0;l++);

                char[] str = new char[l];
                for(int a=0;a<l;a++)
                    str[a] = fontGlyphs[ow][a];

                int align = 1;
                gr.setClip(0, 0, 176, 208);
                {
                    MenuSystem.drawText(gr, 89+leftOffset, sy - fh + 1, 0,
                                    str, 0, str.length, 3, 0xff, 1);
                    MenuSystem.drawText(gr, 89+leftOffset, sy - fh - 1, 0,
                                    str, 0, str.length, 3, 0xff, 1);
                    MenuSystem.drawText(gr, 87+leftOffset, sy - fh + 1, 0,
                                    str, 0, str.length, 3, 0xff, 1);
                    MenuSystem.drawText(gr, 87+leftOffset, sy - fh - 1, 0,
                                    str, 0, str.length, 3, 0xff, 1);
                    MenuSystem.drawText(gr, 89 - 1+leftOffset, sy - fh, 0,
                                    str, 0, str.length, align, 0xff, 1);
                }

                str = null;

                for(l=0;fontGlyphs[1-ow][l]!=0;l++);

                str = new char[l];
                for(int a=0;a<l;a++)
                    str[a] = fontGlyphs[1-ow][a];

                align = 1;
                gr.setClip(0, 0, 176, 208);
                {
                    MenuSystem.drawText(gr, 89+rightOffset, sy + fh + 1, 0,
                                    str, 0, str.length, 3, 0xff, 1);
                    MenuSystem.drawText(gr, 89+rightOffset, sy + fh - 1, 0,
                                    str, 0, str.length, 3, 0xff, 1);
                    MenuSystem.drawText(gr, 87+rightOffset, sy + fh + 1, 0,
                                    str, 0, str.length, 3, 0xff, 1);
                    MenuSystem.drawText(gr, 87+rightOffset, sy + fh - 1, 0,
                                    str, 0, str.length, 3, 0xff, 1);
                    MenuSystem.drawText(gr, 89 - 1+rightOffset, sy + fh, 0,
                                    str, 0, str.length, align, 0xff, 1);
                }

                id = 7;
                if(leftOffset<-1)
                    leftOffset = leftOffset*3/4;
                else
                    if(rightOffset>1)
                        rightOffset = rightOffset*3/4;
                        
            }
        }
        else if(inputFlags==1048576)
        {
            if(gameMode == 3)
            {
                if(sideConfig[0][8] > sideConfig[1][8])
                    id = 9;
                else
                    id = 11;
            }
            else
            switch(difficulty)
            {
                case 1:
                    id = 8;
                    break;
                case 2:
                    if(sideConfig[0][8] > sideConfig[1][8])
                    {
                        id = 9;
                        break;
                    }
                    if(sideConfig[0][8] == sideConfig[1][8])
                    {
                        if(awayGoals != 0 && choiceFlag != 1)
                        {
                            if(awayGoals==1||awayGoals==3)
                                id = 6;
                            else
                                id = 14;
                        }
                        else
                            id = 10;
                        break;
                    }
                    id = 11;
                    break;
                case 3:
                    id = 18;
                    break;
                case 4:
                    if(sideConfig[0][8] > sideConfig[1][8])
                    {
                        id = 9;
                        break;
                    }
                    if(sideConfig[0][8] < sideConfig[1][8])
                    {
                        id = 11;
                        break;
                    }
                    if(awayGoals==3)
                    {
                        id = 14;
                        break;
                    }
                    id = 10;
                    break;
            }
        } else if(inputFlags == 4 && lastUnitType == 3) {
            int wid = 61, hg =73, col = 0xffff00;
            id = 12;
            gr.setColor(0);gr.fillRoundRect(88 - (wid>>1), 104 - hg, wid, hg, 5, 5);
            wid-=2;hg-=2;
            if(flags[51]==2)
                {col = 0xff0000;id=13;}
            gr.setColor(col);gr.fillRoundRect(88 - (wid>>1), 104 - hg - 1, wid, hg, 5, 5);
        }

        if(id >= 0)
        {
            char[] str = MenuSystem.textBuffer;
            MenuSystem.getText(str, 0, 13, id);

            int l;
            for(l=0;l<str.length && str[l]!=0;l++);

            int align = 1;

            gr.setClip(0, 0, 176, 208);
            {
                MenuSystem.drawText(gr, 89, sy + 1, 0,
                                str, 0, l, 3, 0xff, 1);
                MenuSystem.drawText(gr, 89, sy - 1, 0,
                                str, 0, l, 3, 0xff, 1);
                MenuSystem.drawText(gr, 87, sy + 1, 0,
                                str, 0, l, 3, 0xff, 1);
                MenuSystem.drawText(gr, 87, sy - 1, 0,
                                str, 0, l, 3, 0xff, 1);
                MenuSystem.drawText(gr, 89 - 1, sy, 0,
                                str, 0, l, align, 0xff, 1);
            }
        }
    }
    private static void drawBall(Graphics gr) {
        int sx = 88;
        int sy = 104;
        int ox = (int)(ballData[0]*lifeA*9/1000+ballData[0]/10);
        int oy = (int)(ballData[1]*lifeB*9/1000+ballData[1]/10);
        gr.setClip(0, 0, 176, 208);
        {
            gr.setClip(sx, sy, ballData[0], ballData[1]);
        
            gr.drawImage(ballImage, sx-ballData[2], sy-ballData[3], 0);
        
            gr.setClip(sx+ox-ballData[6]/2, sy+oy-ballData[7]/2, ballData[6], ballData[7]);
        
            gr.drawImage(ballImage, sx+ox-ballData[6]/2-ballData[8], sy+oy-ballData[7]/2-ballData[9], 0);
        }
    }
    private static void drawKickSlots(Graphics gr) {
        int sx = 2;
        for(int bg=0;bg<5;bg++)
        {
            int bid = bg;
            if(penaltyCount>=10)
            bid = (((penaltyCount>>1)-4)&7)+bg;
            bid&=7;
            for(int b=0;b<2;b++)
            {
                int page = 1;
                if((bg*2+b>=penaltyCount || (penaltyCount>=10&&bg==4&&((penaltyCount&1)==0||b==1))))
                    page = 0;
                else
                    if(acted[b][bid])
                        page = 2;
                gr.setClip(sx+b*penaltyFrameData[0]*5, kickSlotY, penaltyFrameData[0], penaltyFrameData[1]);
                gr.drawImage(penaltiesImage, sx+b*penaltyFrameData[0]*5-(int)(penaltyFrameData[page*4+2]), kickSlotY-penaltyFrameData[page*4+3], 0);
            }
            sx += penaltyFrameData[0]-1;
        }
    }
    private static void loadAssets(int type) {
        try
        {
            switch(type)
            {
                case 0:
                    hudData = ResourceUtil.loadBytes("", 44);
                    try {
                    hudImage = Image.createImage(ResourceUtil.loadBytes("", 191), 0, 191);
                    } catch (Exception e) {
                        // The two unnamed HUD resources may be absent: the HUD then goes without icons.
                        hudData = null;
                    }
                    byte[] i = null;
                    goalImage = Image.createImage(ResourceUtil.loadBytes("/goal.png", 1075), 0, 1075);
                    i = null;
                    goalFrameData = ResourceUtil.loadBytes("/goal.bin", 66);
                    penaltyFrameData = ResourceUtil.loadBytes("/penalties.bin", 12);
                    penaltiesImage = Image.createImage(ResourceUtil.loadBytes("/penalties.png", 177), 0, 177);
                    i = null;

                    int skip = MenuSystem.getText(MenuSystem.textBuffer, 0, 13, 16);

                    spriteFrameIndex = new byte[skip];

                    // glyphMap holds pairs of (character, frame index)
                    for(int a=0;a<skip;a++)
                    {
                        int b=0;
                        for(;b<glyphMap.length && glyphMap[b] != MenuSystem.textBuffer[a];b+=2);
                        if(b<glyphMap.length)
                            spriteFrameIndex[a] = (byte) glyphMap[b+1];
                    }

                    spritePos = new short[skip*4];
                    spriteStates = new byte[skip];

                    short X = 88;
                    for(int a=0;a<spriteStates.length;a++)
                        X -= goalFrameData[spriteFrameIndex[a]*6+0]/2;

                    for(int a=0;a<spriteStates.length;a++)
                    {
                        spritePos[a*4+1] = (short) (104 -(goalFrameData[1]<<1));
                        spritePos[a*4+3] = (short) (104 - (goalFrameData[1]+15));
                        spritePos[a*4+0] = X;
                        spritePos[a*4+2] = X;
                        X += goalFrameData[spriteFrameIndex[a]*6+0];

                        spriteStates[a] = 0;
                    }
                    spriteStates[0] = 1;

                    boxWidth = 70;
                    boxHeight = 37;
                    boxX = 176 - boxWidth - 4;
                    boxY = 208 - boxHeight - 2 - 10;

                    leftOffset = -176;
                    rightOffset = -leftOffset;
                    modeState = new int[2];
                    modeState[0] = 176;
                    modeState[1] = 176;
                    break;
            }
        }
        catch(Exception e)
        {
            loadFailed = 1;
        }
    }
    private static void releaseAssets() {
        hudData = null;
        hudImage = null;
        goalImage = null;
        goalFrameData = null;
        penaltiesImage = null;
        penaltyFrameData = null;
        spritePos = null;
        spriteStates = null;
        modeState = null;
    }
}
