/*
 * Drives the match flow of a canvas game through shared static state. executeCommand switches into
 * a new phase: it places the ball record, moves units through applyState and sets a countdown in
 * stateTimer. advanceTurn steps period along its sequence and either restarts play through command
 * 8 or hands over to changeState. finishTurn and selectUnit react to play events: one credits the
 * other side and picks the restart command, the other records which unit now holds the ball.
 * Everything passes through static fields, so ballState, goalieTable and activeSide must be
 * current before any command that reads them runs.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Texture2D;

/**
 * Every field below is static, so the shown methods act on one shared game state whatever instance
 * is running.
 */
public class palmCockatoo extends Canvas implements Runnable {
    public static int keyState;
    /**
     * Indexed [side][slot][field] with two sides and slots 0 to 10. Loops that pick units only
     * accept slots whose field 51 is below 2 and whose field 10 lacks bit 0x01000000.
     */
    private static int[][][] units;
    private static int stepMillis;
    private static int frameTicks;
    /**
     * Derived in command 0x40 from the current time minus phase steps and paused frames, so
     * elapsed time resumes where phase and pauseCount left it.
     */
    private static int startTime;
    private static int phase;
    private static int pauseCount;
    private static int[] goalieTable;
    public static int[][] birdConfig;
    /**
     * Fields 0 to 2 hold the position and field 10 a bit set. Field 18 encodes the holding unit as
     * unit[13] << 1 | side, decoded as units[v & 1][v >> 1].
     */
    private static int[] ballState;
    /**
     * Points at whichever record is currently followed, either ballState (command 16) or
     * mannikinState (command 0x00100000).
     */
    private static int[] activeSelection;
    private static int chargeLevel;
    private static int bonusTime;
    private static int activeSide;
    private static int hitMode;
    public static int gameMode;
    public static int matchType;
    private static int cooldown;
    /**
     * Countdown chosen by each command. advanceTurn sets it to -1 after command 8 has set 50.
     */
    private static int stateTimer;
    /**
     * Advanced only by advanceTurn, which acts on values 1 to 5; other values do nothing there.
     */
    public static int period;
    public static int tieBreak;
    private static int[] sinTable;
    private static int[] firstPoint;
    private static int[] closestFront;
    private static int[] altEntity;
    private static int[] ballPlayer;
    private static int[] fingerPos;
    private static int[] nextUnitA;
    private static int[] nextUnitB;
    private static int[] cursorPos;
    private static int[] mannikinState;
    private static int savedX;
    private static int frameIndex2;
    private static int[] flags;
    private static int playerSide;
    private static int[] extraX;
    private static int lastUnitType;
    private static int idleTicks;
    private static boolean finished;
    private static boolean autoFirePending;
    private static boolean spinHeld;
    private static boolean aimHeld;
    private static boolean upPressed;
    private static boolean leftPressed;
    private static boolean rightPressed;
    private static boolean downPressed;
    private static boolean dirty;
    private static int[] rankOrder;
    private static int lifeA;
    private static int lifeB;
    /**
     * Read right after findNearest calls as the result of the latest search, so each call
     * overwrites the value the previous one left.
     */
    private static int distance;
    /**
     * Holds the current command code; executeCommand keeps the previous value as prev before
     * replacing it.
     */
    private static int inputFlags;
    public static int menuIndex;
    public static boolean flipped = false;
    public static char[][][] glyphTable;
    /**
     * Row 1 repeats row 0 shifted up by one, so the same flags[13] picks a glyph one higher for
     * side 1 than for side 0.
     */
    public static byte[][] glyphIndex = {{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}};
    public static int bannerId = -1;
    private static int[] modeState;
    private static boolean animating;
    private static Texture2D texture;
    private static Mesh bodyMesh;
    private static Material material1;
    private static Material material2;
    private static Appearance appearance;
    private static Mesh[] meshes;
    private static CompositingMode compositing;
    private static int frameCount = 0;
    private static Mesh extraMesh;
    private static Exception lastError = null;
    private static byte[] dataBuffer;
    private static Image[] images;
    private static boolean resumed = false;
    private static int[] indexBuffer;

    /**
     * Sets inputFlags and hitMode first, then runs the setup for the given command code. Codes
     * with no case still update those two fields. Only prev and probe are local; every other
     * effect lands in the shared fields.
     */
    private static void executeCommand(int state, int hitModeValue) {
        // Only entries 0 and 1 are filled; they serve as the search point for findNearest.
        int[] probe = new int[13];
        // Saved so command 0x00004000 can tell whether it followed command 0x40.
        int prev = palmCockatoo.inputFlags;
        palmCockatoo.inputFlags = state;
        palmCockatoo.hitMode = hitModeValue;
        switch (state) {
            case 1:
                setTeamState(0, 4);
                setTeamState(1, 4);
                stateTimer = 70;
                break;
            case 2:
                layoutParts();
                stateTimer = 250;
                break;
            case 4:
                {
                    setTeamState(0, 0);
                    setTeamState(1, 0);
                    stateTimer = 50;
                    byte glyph = glyphIndex[playerSide ^ 1][flags[13]];
                    // flags[51] is the same field other cases require to be below 2. On its second
                    // increment the unit gets state 80 at (0, 0x500000) instead of state 81.
                    if (++flags[51] == 2) {
                        birdConfig[playerSide ^ 1][13]++;
                        applyState(flags, playerSide, 0, 0x500000, 80);
                    } else {
                        birdConfig[playerSide ^ 1][14]++;
                        applyState(flags, playerSide, 0, 0, 81);
                        if (extraX != null && extraX[25] == 86) {
                            extraX[0] = -0x40000;
                        }
                    }
                    // The count is stored as a char in slot glyph * 3 + 2 of the opposing side's
                    // table. It is copied to dalmatian.shotCounts only when that side's
                    // birdConfig[...][0] is 1.
                    glyphTable[playerSide ^ 1][glyph * 3 + 2][0] = (char) flags[51];
                    if (birdConfig[playerSide ^ 1][0] == 1) {
                        dalmatian.shotCounts[glyph] = (byte) glyphTable[playerSide ^ 1][glyph * 3 + 2][0];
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
                            applyState(units[activeSide][slot], activeSide, 0x2F0000, 0x500000, 5);
                            idx = slot;
                            break;
                        }
                    }
                    for (int slot = 10; slot > 0; slot--) {
                        if (units[activeSide][slot][51] < 2 && slot != idx
                                && (units[activeSide][slot][10] & 0x01000000) == 0) {
                            applyState(units[activeSide][slot], activeSide, 0x350000, 0x500000, 6);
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
                mannikinState[0] = 3145728;
                mannikinState[1] = 5242880;
                mannikinState[6] = -5;
                mannikin.playTune(2, false);
                stateTimer = 80;
                // Skipped in game modes 3 and 4. Otherwise, with birdConfig[0][6] == 0 and ball y
                // = 0x200000 (below 0x500000), idx becomes 0: side 1's field 8 is incremented and
                // side 0 gets team state 7.
                if (gameMode != 4 && gameMode != 3) {
                    int idx;
                    if (ballState[1] < 5242880) {
                        idx = birdConfig[0][6] == 0 ? 0 : 1;
                    } else {
                        idx = birdConfig[0][6] == 1 ? 0 : 1;
                    }
                    // Field 8 is the per-side count that advanceTurn compares to detect a draw in
                    // period 3.
                    birdConfig[idx ^ 1][8]++;
                    setTeamState(idx, 7);
                }
                break;
            case 0x00000040:
                idleTicks = 0;
                resumed = true;
                // Example: phase 45 and pauseCount 0 set startTime 45 * stepMillis before now, so
                // the clock continues from phase 45.
                startTime = (int) System.currentTimeMillis() - phase * stepMillis - pauseCount * frameTicks;
                ballState[10] &= ~0x00000100;
                for (int idx = 0; idx < 2; idx++) {
                    // Every side's slot 0 goes to state 26 unless its field 25 is 68 or 38. The
                    // side argument passed is always 0.
                    if (units[idx][0][25] != 68 && units[idx][0][25] != 38) {
                        applyState(units[idx][0], 0, 0, 0, 26);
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
                ballState[0] = goalieTable[0];
                ballState[1] = goalieTable[1];
                ballState[2] = goalieTable[2];
                clearVelocity(ballState);
                // Takes the first eligible slot from 1 upward that is on the same side of 0x300000
                // as goalieTable[0]; slot 10 is accepted regardless of half. The chosen unit is
                // placed 0x30000 farther from the centre than the saved x.
                for (int idx = 1; idx < 11; idx++) {
                    int[] candidate = units[activeSide][idx];
                    if ((idx == 10
                            || candidate[0] < 3145728 && goalieTable[0] < 3145728
                            || candidate[0] > 3145728 && goalieTable[0] > 3145728)
                            && candidate[51] < 2 && (candidate[10] & 0x01000000) == 0) {
                        applyState(candidate, -1,
                                goalieTable[0] + (goalieTable[0] < 3145728 ? -0x30000 : 0x30000),
                                goalieTable[1], 11);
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
                // 0x9F0000, each chosen by the half that goalieTable's saved position was in.
                ballState[0] = (goalieTable[0] < 3145728 ? 1 : 0x5F0000);
                ballState[1] = (goalieTable[1] < 5242880 ? 1 : 0x9F0000);
                ballState[2] = 0;
                clearVelocity(ballState);
                int[] spawn = findFreeUnit(0, activeSide);
                ballPlayer = spawn;
                layoutTargets();
                // The unit found for the restart stands 0x40000 outward from the ball in x, on the
                // same y.
                applyState(spawn, -1,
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
                // The ball starts 0xE0000 from the 0x300000 centre line on goalieTable's side, and
                // near the y edge (0x90000 or 0x970000) of goalieTable's half.
                ballState[0] = 3145728 + (goalieTable[0] < 3145728 ? -0xE0000 : 0xE0000);
                ballState[1] = (goalieTable[1] < 5242880 ? 0x90000 : 0x970000);
                ballState[2] = 0;
                clearVelocity(ballState);
                layoutTargets();
                int keeperX = 3145728 + (goalieTable[0] < 3145728 ? -0xE0000 : 0xE0000);
                int keeperY = (goalieTable[1] < 5242880 ? 0x20000 : 0x9E0000);
                // Slot 0 of the active side takes the nearby edge spot, keeperX by keeperY, with
                // state 11.
                applyState(units[activeSide][0], activeSide, keeperX, keeperY, 11);
                boolean feederFound = false;
                for (int side = 0; side < 2; side++) {
                    for (int slot = 1; slot < 11; slot++) {
                        int[] candidate = units[side][slot];
                        if (candidate[51] < 2 && (candidate[10] & 0x01000000) == 0) {
                            // Only the first match becomes fingerPos: slot 1 when the ball is at
                            // or left of 0x300000, otherwise the slot named by slotTable for this
                            // side's birdConfig[side][1]. It gets state 17 at its field 18/19
                            // position shifted by 20 times the table value at field 20 + 64.
                            if (side == activeSide && !feederFound
                                    && ((slot == 1 && ballState[0] <= 3145728)
                                    || (slot == slotTable[birdConfig[side][1]][1] && ballState[0] > 3145728))) {
                                fingerPos = candidate;
                                applyState(candidate, -1, candidate[18],
                                        candidate[19] + -sinTable[candidate[20] + 64 & 0xFF] * 20, 17);
                                feederFound = true;
                            } else {
                                // Every other eligible unit of both sides returns to its field
                                // 18/19 position with state 76.
                                applyState(candidate, side, candidate[18], candidate[19], 76);
                            }
                        }
                    }
                }
                probe[0] = ballState[0];
                // Search point: the ball's x and a y of 0x500000 plus 0 to 9 whole units. The
                // shift by 16 makes each random step one unit of the upper half-word.
                probe[1] = 5242880 + (pika.nextRandom() % 10 << 16);
                int[] nearSelf = findNearest(probe, activeSide, 1);
                int[] nearRival = findNearest(probe, activeSide ^ 1, 1);
                // Repeated because distance only keeps the latest search. Rerunning the own-side
                // search lets its distance be saved in distSelf before the rival search overwrites
                // it.
                findNearest(probe, activeSide, 1);
                int distSelf = distance;
                findNearest(probe, activeSide ^ 1, 1);
                // The closer side's unit becomes nextUnitB, and a tie goes to the own side. In
                // game mode 2 this choice is replaced by one fixed on activeSide alone.
                if (distSelf > distance) {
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
                mannikin.playTune(0, false);
                // Records where the ball stopped. Commands 0x100, 0x400, 0x2000 and 0x80000 later
                // place the restart from this saved position.
                goalieTable[0] = ballState[0];
                goalieTable[1] = ballState[1];
                goalieTable[2] = ballState[2];
                stateTimer = 25;
                int idx = ballState[18];
                // Decodes field 18, for example 11 gives side 1 and slot 5. The holder is reset to
                // state 0 only if its field 25 is 9, the state selectUnit gives a new holder.
                if ((units[idx & 1][idx >> 1][25]) == 9) {
                    applyState(units[idx & 1][idx >> 1], idx & 1, 0, 0, 0);
                }
                // Only game mode 1 alternates the active side and copies it into both sides' field
                // 5; every other mode resets it to side 0.
                if (gameMode == 1) {
                    activeSide = activeSide ^ 1;
                    birdConfig[0][5] = activeSide;
                    birdConfig[1][5] = activeSide;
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
                // frameIndex2.
                for (int idx = 0; idx < 5; idx++) {
                    ballState[idx] = 0;
                }
                ballState[0] = savedX;
                ballState[1] = frameIndex2;
                layoutTargets();
                positionParts();
                // Aims 0x78000 past the centre line toward the ball's side. With ball x = 0x100000
                // this gives targetX = 0x300000 - 0x78000 = 0x288000.
                int targetX = (ballState[0] < 3145728 ? 1 : -1) * 0x78000 + 3145728;
                int goalY;
                if ((activeSide == 0 && birdConfig[0][6] == 1)
                        || (activeSide == 1 && birdConfig[1][6] == 1)) {
                    goalY = 0;
                } else {
                    goalY = 10485760;
                }
                // The differences are shifted right by 8 before pika.atan2. Like sinTable lookups,
                // the result is masked with 0xFF before use.
                int angle = pika.atan2((targetX - ballState[0]) >> 8, ((goalY - ballState[1]) >> 8));
                int[] candidate = findFreeUnit(1, activeSide);
                // The unit stands 10 table steps behind the ball, opposite the direction to the
                // target.
                applyState(candidate, activeSide,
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
                                    || (slot == slotTable[birdConfig[side][1]][1] && ballState[0] > 3145728))) {
                                fingerPos = candidate;
                                applyState(candidate, -1, candidate[18],
                                        candidate[19] + -sinTable[candidate[20] + 64 & 0xFF] * 20, 17);
                                feederFound = true;
                            } else {
                                applyState(candidate, side, candidate[18], candidate[19], 76);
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
                // position and passes 0 rather than 1 to findNearest.
                applyState(units[activeSide][0], activeSide, 0, 0, 12);
                layoutTargets();
                boolean feederFound = false;
                for (int side = 0; side < 2; side++) {
                    for (int slot = 1; slot < 11; slot++) {
                        int[] candidate = units[side][slot];
                        if (candidate[51] < 2 && (candidate[10] & 0x01000000) == 0) {
                            if (side == activeSide && !feederFound
                                    && ((slot == 1 && ballState[0] <= 3145728)
                                    || (slot == slotTable[birdConfig[side][1]][1] && ballState[0] > 3145728))) {
                                fingerPos = candidate;
                                applyState(candidate, -1, candidate[18],
                                        candidate[19] + -sinTable[candidate[20] + 64 & 0xFF] * 20, 17);
                                feederFound = true;
                            } else {
                                applyState(candidate, side, candidate[18], candidate[19], 76);
                            }
                        }
                    }
                }
                probe[0] = ballState[0];
                probe[1] = 5242880 + (pika.nextRandom() % 10 << 16);
                int[] nearSelf = findNearest(probe, activeSide, 0);
                int[] nearRival = findNearest(probe, activeSide ^ 1, 0);
                findNearest(probe, activeSide, 0);
                int distSelf = distance;
                findNearest(probe, activeSide ^ 1, 0);
                if (distSelf > distance) {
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
                mannikinState[0] = 3145728;
                mannikinState[1] = 5242880;
                mannikinState[6] = -5;
                activeSelection = mannikinState;
                mannikin.playTune(1, false);
                setTeamState(0, 6);
                setTeamState(1, 6);
                stateTimer = 100;
                break;
            case 0x00200000:
                startSegment();
                // Set again after startSegment, so the stored command is 0x00200000 whatever that
                // call left in inputFlags.
                palmCockatoo.inputFlags = 0x00200000;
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
                    // asking findFreeUnit.
                    spawn = units[activeSide][rankOrder[activeSide]];
                } else {
                    spawn = findFreeUnit(2, activeSide);
                }
                ballPlayer = spawn;
                // That unit stands 0x60000 from the ball, toward the middle y of 0x500000.
                applyState(spawn, -1, ballState[0],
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
        period++;
        pauseCount = 0;
        extraX = null;
        switch (period) {
            case 1:
                phase = 0;
                // period + 1 & 1 gives side 0 for period 1 and side 1 for periods 2 and 4; flipped
                // swaps both.
                activeSide = period + 1 & 1;
                if (flipped) {
                    activeSide = 1 - activeSide;
                }
                executeCommand(1, 0);
                break;
            case 2:
            case 4:
                if (period == 2) {
                    // phase feeds the startTime calculation when command 0x40 resumes play, so
                    // play resumes at phase 45 in period 2 and phase 15 in period 4.
                    phase = 45;
                } else {
                    phase = 15;
                }
                activeSide = period + 1 & 1;
                if (flipped) {
                    activeSide = 1 - activeSide;
                }
                ballState[0] = 3145728;
                ballState[1] = 5242880;
                ballState[10] &= ~0x60;
                setTeamState(0, 1);
                setTeamState(1, 1);
                executeCommand(8, 0);
                // Overrides the 50 that command 8 has just set.
                stateTimer = -1;
                break;
            case 3:
                // a drawn match goes on according to the tie-break setting
                if (birdConfig[0][8] == birdConfig[1][8] && tieBreak != 0) {
                    // tieBreak 1 and 3 restart play with phase 0 while period stays 3, so the next
                    // call moves on to period 4. tieBreak 2 goes straight to the game mode 3
                    // setup. Any other nonzero value returns without changing state.
                    switch (tieBreak) {
                        case 1:
                        case 3:
                            phase = 0;
                            activeSide = period + 1 & 1;
                            if (flipped) {
                                activeSide = 1 - activeSide;
                            }
                            ballState[0] = 3145728;
                            ballState[1] = 5242880;
                            ballState[10] &= ~0x60;
                            setTeamState(0, 1);
                            setTeamState(1, 1);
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
                // Reached when the counts differ or tieBreak is 0. bannerId stays -1 unless
                // matchType is 1.
                menuIndex = 4;
                bannerId = -1;
                if (matchType == 1) {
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
        int egg = palmCockatoo.frameIndex2;
        if (birdConfig[playerSide][6] == 0) {
            // Mirrors y when the side's field 6 is 0, so the test below always measures from the
            // same end.
            egg = 10485760 - egg;
        }
        activeSide = playerSide ^ 1;
        // lastUnitType 4 counts in field 15; anything else counts in field 12.
        if (lastUnitType == 4) {
            birdConfig[playerSide ^ 1][15]++;
        } else {
            birdConfig[playerSide ^ 1][12]++;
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
            applyState(firstPoint, -1, 0, 0, 0);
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
        boolean sideChanged = palmCockatoo.activeSide != side;
        birdConfig[0][3] = 0;
        birdConfig[1][3] = 0;
        int cell = ballState[18];
        int kind = units[cell & 1][cell >> 1][25];
        // A previous holder in state 9, 38 or 37 returns to state 0 if the new holder is on the
        // active side, or goes to state 14 otherwise. firstPoint is dropped if it pointed at that
        // unit.
        if (kind == 9 || kind == 38 || kind == 37) {
            if (side == palmCockatoo.activeSide) {
                applyState(units[cell & 1][cell >> 1], -1, 0, 0, 0);
            } else {
                applyState(units[cell & 1][cell >> 1], -1, 0, 0, 14);
                if (birdConfig[cell & 1][0] == 1 && units[cell & 1][cell >> 1] == palmCockatoo.firstPoint) {
                    palmCockatoo.firstPoint = null;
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
        palmCockatoo.activeSide = side;
        // Example: unit[13] = 5 on side 1 stores 11, which command 0x00004000 and this method
        // decode back to side 1, slot 5.
        ballState[18] = unit[13] << 1 | side;
        // Slot 0 only gets field 26 set to 0x1D. Other units get state 75 when ballState[2] is at
        // least 313344, otherwise state 9. On a side whose field 0 is 1, they are also remembered
        // in firstPoint.
        if (unit[13] == 0) {
            unit[26] = 0x1D;
        } else if (ballState[2] >= 313344) {
            applyState(unit, side, 0, 0, 75);
            if (birdConfig[side][0] == 1) {
                palmCockatoo.firstPoint = unit;
            }
        } else {
            applyState(unit, side, 0, 0, 9);
            if (birdConfig[side][0] == 1) {
                palmCockatoo.firstPoint = unit;
            }
        }
        if (sideChanged) {
            closestFront = null;
            altEntity = null;
        }
        // A side change in game mode 4 sets the cooldown. Game mode 3 instead calls
        // markActed(false) on every selection.
        if (gameMode == 4 && sideChanged) {
            cooldown = 20;
        } else if (gameMode == 3) {
            markActed(false);
        }
    }
}
