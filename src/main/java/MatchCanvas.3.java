/*
 * Drives a two-sided game on a 16.16 fixed-point field through a state machine whose codes are
 * single bits. enterState records the new code and flags, then for each code repositions
 * playerState, the units and the auxiliary points, arms actionCooldown and raises per-side
 * counters in sideStates. nextRound, endTurn and selectUnit decide which state comes next or which
 * unit takes control, and steerUnit writes a heading into playerState[19] for one unit. All state
 * is static and shared. units[side][index] arrays are the entities, and playerState holds the
 * controlled position and the packed index of the current holder. activeSide, targetUnit,
 * attackTarget and altEntity carry context from one call to the next.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Every field and method shown is static, so all code reads and writes one shared copy of the game
 * state.
 */
public class MatchCanvas extends Canvas implements Runnable {
    /**
     * Set to 0 on entering state 0x20000, so keys held from before that state are dropped.
     */
    public static int keyState;

    /**
     * Entities indexed [side][index][slot], with side 0 or 1 and index 0 to 10; the loops treat a
     * unit as available only while slot 51 is below 2 and bit 0x1000000 of slot 10 is clear, and
     * slots 0 and 1 hold its 16.16 position.
     */
    private static int[][][] units;

    /**
     * startMillis is rebuilt in state 64 as the current time minus cursorX times frameMs and
     * cursorY times frameMillis, so the two cursors act as elapsed counts and these two fields as
     * their step lengths.
     */
    private static int frameMs;
    private static int frameMillis;
    private static int startMillis;

    /**
     * Reset by nextRound on each round: cursorY always to 0, cursorX to 0, 45 or 15 depending on
     * the round.
     */
    private static int cursorX;
    private static int cursorY;

    /**
     * Copy of playerState[0..2] taken on entering state 0x4000; states 256, 1024 and 8192 read it
     * to place the player and to pick a half of the field.
     */
    private static int[] savedPos;

    /**
     * Per-side values indexed [side][slot]: slot 6 picks which end of the y axis steerUnit aims a
     * side at (0 when it is 1, 10485760 otherwise), slot 5 mirrors activeSide in gameMode 1, and
     * slot 0 equal to 1 makes selectUnit set targetUnit and state 4 copy bookings.
     */
    public static int[][] sideStates;
    /**
     * Controlled position and state: slots 0 to 2 are 16.16 coordinates, slot 10 holds flag bits,
     * slot 18 packs the current holder as index << 1 | side, and slot 19 receives the heading
     * chosen by steerUnit.
     */
    private static int[] playerState;
    /**
     * Points at playerState after state 16 or at auxBuffer after state 0x100000.
     */
    private static int[] activeSprite;

    private static int cycleStep;
    private static int alertLevel;
    /**
     * Always 0 or 1; it indexes units and sideStates, and ^ 1 reaches the other side.
     */
    private static int activeSide;
    private static int cameraFlags;

    public static int gameMode;
    public static int optionFlag;

    private static int cooldown;
    /**
     * Set on most state entries, from 5 to 250; nextRound stores -1 right after entering state 8,
     * so that value replaces the 50 state 8 sets.
     */
    private static int actionCooldown;
    public static int matchMode;
    /**
     * Read by nextRound in round 3 when both sides' slot 8 counts are equal: 1 or 3 repeats the
     * state 8 setup, 2 switches to gameMode 3, and 0 falls through to the menu.
     */
    public static int choice;

    /**
     * 256-step table always read with & 0xff; adding 64, a quarter of the circle, gives the second
     * component, so [a] drives x and [a + 64] drives y throughout.
     */
    private static int[] sineTable;

    /**
     * Released with action 0 by endTurn and cleared by several states; selectUnit sets it only
     * when the chosen side's slot 0 is 1.
     */
    private static int[] targetUnit;
    /**
     * attackTarget and altEntity are dropped when control crosses to the other side, and steerUnit
     * tries them in that order of preference.
     */
    private static int[] attackTarget;
    private static int[] altEntity;
    private static int[] currentEntity;
    private static int[] assistantRef;
    private static int[] fallbackUnit;
    /**
     * Set by states 8192 and 0x80000 to the nearer of two candidate units, one from each side.
     */
    private static int[] chosenUnit;

    /**
     * Reset to (3145728, 1376256, 0) by several states, with y mirrored to 9109504 when the player
     * is in the half beyond y 5242880.
     */
    private static int[] bossPosition;
    /**
     * Moved to the field centre (3145728, 5242880) with slot 6 set to -5 by states 32, 0x800000
     * and 0x100000.
     */
    private static int[] auxBuffer;
    /**
     * startX and startY are the restart position read by endTurn and by state 0x20000.
     */
    private static int startX;
    private static int startY;

    private static int[] flags;
    private static int savedSide;

    private static int[] heldEntity;

    /**
     * endTurn adds to sideStates slot 15 of the receiving side when this is 4, and to slot 12
     * otherwise.
     */
    private static int attackType;
    private static int idleTicks;

    private static boolean attackLeft;
    private static boolean attackRight;
    private static boolean collided;
    private static boolean attackFlag;
    private static boolean chaseFlag;
    private static boolean escapeAllowed;
    private static int fleeLevel;
    private static boolean fadeFlag;
    private static boolean dirtyA;
    private static boolean dirtyB;
    private static boolean dirtyC;
    private static boolean needsRedraw;

    /**
     * In gameMode 3, state 0x1000000 uses turnsLeft[activeSide] directly as the unit index on that
     * side.
     */
    private static int[] turnsLeft;
    private static int timerA;
    private static int timerB;
    /**
     * Read right after findNearestUnit calls; since the one field holds a single value, callers
     * repeat a call when they need the value for a particular side.
     */
    private static int distance;

    /**
     * Kept across steerUnit calls; it falls once for each nearby opposing unit checked and is set
     * to 15 after a swerve, so the next swerve has to wait.
     */
    private static int retargetCountdown = 0;

    /**
     * Single-bit state code last passed to enterState.
     */
    private static int currentState;

    public static int menuState;
    public static boolean mirrored = false;

    public static char[][][] labelStrings;

    /**
     * Row 0 maps an index to itself and row 1 to the index plus one; state 4 uses it to turn
     * flags[13] into a slot of labelStrings and TeamData.bookings, e.g. row 1 with flags[13] = 3
     * gives 4.
     */
    public static byte[][] frameIndexTable =
            {
                    new byte[]
                            {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10},
                    new byte[]
                            {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}};

    public static int lastScreen = -1;

    /**
     * Slot 0 is set back to 400 by each state that restarts play.
     */
    private static int[] timeLimit;
    private static Image bannerImage;
    private static byte mode = 0;

    private static final int[] boardBounds = {1197, 32};
    private static int[][] boardRects =
            {
                    {131, 339},
                    {48, 319},
                    {1197, 32},
                    {1279, 52}
            };

    private static int tick;
    private static int countdown;

    private static int liftTimer;

    private static byte[] animFrames2;
    private static byte[] dataBuffer;
    private static boolean started = false;
    private static boolean hudHidden = false;
    private static byte altState;

    private static boolean gameOver;

    // Positions are 16.16 fixed point; the field spans 0..6291456 by 0..10485760.
    private static void enterState(int newState, int newFlags)
    {
        // enterState stores the code and flags first, then runs the setup for that code; a code
        // not listed changes only those two fields. This 13-slot scratch entity serves states 8192
        // and 0x80000 only as a probe point for findNearestUnit, while states 1024 and 0x1000000
        // replace it with a real unit array.
        int[] entity = new int[13];
        // Kept only so state 0x4000 can tell whether it was entered from state 64.
        int prevState = currentState;
        currentState = newState;
        cameraFlags = newFlags;
        switch (newState)
        {
            case 1:
                applyPhase(0, 4);
                applyPhase(1, 4);

                actionCooldown = 70;
                break;
            case 2:
                setupBeetleSlots();

                actionCooldown = 250;
                break;
            case 4:
            {
                applyPhase(0, 0);
                applyPhase(1, 0);

                actionCooldown = 50;

                // Label index for the side opposite savedSide, looked up before the flags[51]
                // increment below.
                byte player = frameIndexTable[savedSide ^ 1][flags[13]];
                // flags[51] counts events on this entity. On the second event the other side's
                // slot 13 rises and action 80 sends it to (0, 5242880); on any other, slot 14
                // rises and action 81 applies. At 2 or more, the unit loops elsewhere skip it,
                // since they need slot 51 below 2.
                if (++flags[51] == 2)
                {
                    sideStates[savedSide ^ 1][13]++;
                    applyAction(flags, savedSide, 0, 5242880, 80);
                }
                else
                {
                    sideStates[savedSide ^ 1][14]++;
                    applyAction(flags, savedSide, 0, 0, 81);
                    if (heldEntity != null && heldEntity[25] == 86)
                    {
                        // A held entity of type 86 is pushed to x = -262144, four whole units
                        // beyond the 0 edge of the field.
                        heldEntity[0] = -262144;
                    }
                }
                // The count is stored as a char in every third label from index 2, so player 4
                // writes label 14.
                labelStrings[savedSide ^ 1][player * 3 + 2][0] = (char) flags[51];
                if (sideStates[savedSide ^ 1][0] == 1)
                {
                    // The count reaches TeamData.bookings only for a side whose slot 0 is 1.
                    TeamData.bookings[player] = (byte) labelStrings[savedSide ^ 1][player * 3 + 2][0];
                }
                break;
            }
            case 8:
            {
                actionCooldown = 50;

                int noFly = 0;
                // Scans from index 10 down to 1, so the highest-numbered available unit goes to
                // (3080192, 5242880) with action 5; index 0 is never picked.
                for (int i = 10; i > 0; i--)
                {
                    if (units[activeSide][i][51] < 2 &&
                            (units[activeSide][i][10] & 0x1000000) == 0)
                    {
                        applyAction(units[activeSide][i],
                                activeSide,
                                3080192,
                                5242880,
                                5);
                        noFly = i;

                        break;
                    }
                }
                // The second pass skips the unit just placed and sends the next available one to
                // (3473408, 5242880) with action 6; returning here ends the method just as the
                // break would.
                for (int i = 10; i > 0; i--)
                {
                    if (units[activeSide][i][51] < 2 && i != noFly &&
                            (units[activeSide][i][10] & 0x1000000) == 0)
                    {
                        applyAction(units[activeSide][i],
                                activeSide,
                                3473408,
                                5242880,
                                6);

                        return;
                    }
                }

                break;
            }
            case 16:
                // Centres playerState and clears its flags, then makes it the drawn sprite before
                // gameOver is set.
                playerState[0] = 3145728;
                playerState[1] = 5242880;
                playerState[2] = 0;
                clearAttackState(playerState);
                playerState[10] = 0;

                activeSprite = playerState;

                gameOver = true;

                actionCooldown = 20;
                break;
            case 32:
            case 0x800000:
                auxBuffer[0] = 3145728;
                auxBuffer[1] = 5242880;
                auxBuffer[6] = -5;

                SoundPlayer.play(2, false);
                vibrate2(1000);

                actionCooldown = 80;

                // Outside gameModes 3 and 4, the side is picked from the player's half and
                // sideStates[0][6]. For example, player y 3000000 with sideStates[0][6] = 0 gives
                // side 0, so sideStates[1][8] rises and side 0 gets phase 7.
                if (gameMode != 4 && gameMode != 3)
                {
                    int side;
                    if (playerState[1] < 5242880)
                    {
                        side = sideStates[0][6] == 0 ? 0 : 1;
                    }
                    else
                    {
                        side = sideStates[0][6] == 1 ? 0 : 1;
                    }

                    sideStates[side ^ 1][8]++;

                    applyPhase(side, 7);
                }
                break;
            case 64:
                idleTicks = 0;

                hudHidden = true;

                // Rewinds startMillis so elapsed time resumes from the cursors; with cursorX = 2,
                // frameMs = 1000 and cursorY = 0 it becomes now minus 2000. The clock is cut to
                // int first, so only differences taken against the same cast are meaningful.
                startMillis = (int) System.currentTimeMillis() -
                        cursorX * frameMs - cursorY * frameMillis;
                playerState[10] &= (~0x100);

                for (int i = 0; i < 2; i++)
                {
                    // Unit 0 of each side gets action 26 unless its slot 25 type is 68 or 38.
                    if (units[i][0][25] != 68 && units[i][0][25] != 38)
                    {
                        MatchCanvas.applyAction(
                                units[i][0],
                                0,
                                0,
                                0,
                                26);
                    }
                }
                break;
            case 128:
                actionCooldown = 5;
                break;
            case 256:
                timeLimit[0] = 400;

                targetUnit = null;
                attackTarget = null;
                altEntity = null;
                playerState[0] = savedPos[0];
                playerState[1] = savedPos[1];
                playerState[2] = savedPos[2];
                MatchCanvas.clearAttackState(playerState);

                // Picks one helper. Index 10 always qualifies; any other index qualifies only if
                // it lies on the same side of x 3145728 as savedPos. The first available one in
                // order 1 to 10 is sent with action 11 to a point 196608 (three whole units)
                // further from centre than savedPos.
                for (int i = 1; i < 11; i++)
                {
                    int[] unit = units[activeSide][i];

                    if (i == 10 ||
                            (unit[0] < 3145728 &&
                                    savedPos[0] < 3145728) ||
                            (unit[0] > 3145728 &&
                                    savedPos[0] > 3145728))
                    {
                        if (unit[51] < 2 &&
                                (unit[10] & 0x1000000) == 0)
                        {
                            MatchCanvas.applyAction(
                                    unit,
                                    -1,
                                    savedPos[0] + (savedPos[0] < 3145728 ? -196608 : 196608),
                                    savedPos[1],
                                    11);

                            break;
                        }
                    }
                }

                break;
            case 512:
                actionCooldown = 5;
                break;
            case 1024:
                timeLimit[0] = 400;

                targetUnit = null;
                // Player goes to the corner of the quadrant savedPos lies in: x 1 or 6225920, y 1
                // or 10420224.
                playerState[0] = savedPos[0] < 3145728 ? 1 : 6225920;
                playerState[1] = savedPos[1] < 5242880 ? 1 : 10420224;
                playerState[2] = 0;
                clearAttackState(playerState);

                entity = findFreeUnit(0, activeSide);
                currentEntity = entity;
                layoutUnits2();
                // The free unit stands 262144 (four whole units) beyond the player on the outer
                // side, at the player's y.
                applyAction(entity,
                        -1,
                        playerState[0] + (playerState[0] < 3145728 ? -262144 : 262144),
                        playerState[1],
                        11);
                scatterItems();

                bossPosition[0] = 3145728;
                bossPosition[1] = 1376256;
                bossPosition[2] = 0;
                if (playerState[1] > 5242880)
                {
                    // Mirror into the far half: 10485760 - 1376256 = 9109504.
                    bossPosition[1] = 10485760 - bossPosition[1];
                }
                break;
            // Sets its own cooldown, then runs the same reset as 2048 and 65536.
            case 33554432:
                actionCooldown = 20;
                // falls through
            case 2048:
            case 65536:
                fadeFlag = false;
                dirtyA = false;
                dirtyB = false;
                dirtyC = false;

                bossPosition[0] = 3145728;
                bossPosition[1] = 1376256;
                bossPosition[2] = 0;
                if (playerState[1] > 5242880)
                {
                    bossPosition[1] = 10485760 - bossPosition[1];
                }
                break;
            case 4096:
                actionCooldown = 10;
                break;
            case 8192:
            {
                timeLimit[0] = 400;

                currentEntity = null;
                targetUnit = null;
                assistantRef = null;
                fallbackUnit = null;
                chosenUnit = null;

                actionCooldown = 40;

                // Player x is 917504 (14 whole units) from centre toward savedPos's half, giving
                // 2228224 or 4063232; y lands near the end savedPos was closer to.
                playerState[0] = 3145728 + (savedPos[0] < 3145728 ? -917504 : 917504);
                playerState[1] = savedPos[1] < 5242880 ? 589824 : 9895936;
                playerState[2] = 0;
                clearAttackState(playerState);

                layoutUnits2();

                int baseX;
                int baseY;
                baseX = 3145728 + (savedPos[0] < 3145728 ? -917504 : 917504);
                baseY = savedPos[1] < 5242880 ? 131072 : 10354688;

                // Unit 0 of the active side takes the same x and y 131072 or 10354688, nearer that
                // end than the player.
                applyAction(units[activeSide][0],
                        activeSide,
                        baseX,
                        baseY,
                        11);

                // Every available unit on both sides acts. The first active-side unit that is
                // index 1 with the player on the left half, or the zoneTable index for that side
                // with the player on the right, becomes assistantRef. It gets action 17 at its
                // slot 18/19 spot shifted by -20 times the y component of slot 20. Every other
                // unit gets action 76 at its own spot.
                boolean found = false;
                for (int s = 0; s < 2; s++)
                {
                    for (int i = 1; i < 11; i++)
                    {
                        int[] unit = units[s][i];

                        if (unit[51] < 2 && (unit[10] & 0x1000000) == 0)
                        {
                            if (s == activeSide &&
                                    !found &&
                                    ((i == 1 &&
                                            playerState[0] <= 3145728) ||
                                            (i == zoneTable[sideStates[s][1]][1] &&
                                                    playerState[0] > 3145728)))
                            {
                                assistantRef = unit;

                                applyAction(unit,
                                        -1,
                                        unit[18],
                                        unit[19] + -sineTable[unit[20] + 64 & 0xff] * 20,
                                        17);

                                found = true;
                            }
                            else
                            {
                                applyAction(
                                        unit,
                                        s,
                                        unit[18],
                                        unit[19],
                                        76);
                            }
                        }
                    }
                }

                entity[0] = playerState[0];
                // The probe shares the player's x and sits MathUtil.random() % 10 whole units from
                // centre y; a value of 7 gives 5242880 + 458752 = 5701632.
                entity[1] = 5242880 + (MathUtil.random() % 10 << 16);

                int[] unit1;
                int[] unit2;

                unit1 = findNearestUnit(entity, activeSide, 1);
                unit2 = findNearestUnit(entity, activeSide ^ 1, 1);

                // These repeated calls only read distance for each side in turn: ndist keeps the
                // active side's value, then distance holds the other side's. The nearer unit wins,
                // and a tie keeps unit1.
                findNearestUnit(entity, activeSide, 1);

                int ndist = distance;

                findNearestUnit(entity, activeSide ^ 1, 1);

                if (ndist > distance)
                {
                    chosenUnit = unit2;
                }
                else
                {
                    chosenUnit = unit1;
                }

                // gameMode 2 ignores the distances: side 1 always gets the other side's nearest
                // unit, side 0 its own.
                if (gameMode == 2)
                {
                    if (activeSide == 1)
                    {
                        chosenUnit = unit2;
                    }
                    else
                    {
                        chosenUnit = unit1;
                    }
                }

                break;
            }
            case 0x4000:
            {
                SoundPlayer.play(0, false);
                // Snapshot read later by states 256, 1024 and 8192.
                savedPos[0] = playerState[0];
                savedPos[1] = playerState[1];
                savedPos[2] = playerState[2];

                actionCooldown = 25;

                // Decode the holder; packed 15 means side 1, unit 7. A holder of type 9 is given
                // action 0.
                int packed = playerState[18];
                if (units[packed & 1][packed >> 1][25] == 9)
                {
                    MatchCanvas.applyAction(
                            units[packed & 1][packed >> 1],
                            packed & 1,
                            0,
                            0,
                            0);
                }

                // gameMode 1 alternates sides and copies the new side into both slot 5 values;
                // every other mode resets to side 0.
                if (gameMode == 1)
                {
                    activeSide ^= 1;

                    sideStates[0][5] = activeSide;
                    sideStates[1][5] = activeSide;
                }
                else
                {
                    activeSide = 0;
                }

                if (gameMode == 4)
                {
                    // In gameMode 4, arriving here from state 64 sets cooldown to 20.
                    if (prevState == 64)
                    {
                        cooldown = 20;
                    }
                }

                needsRedraw = true;

                playerState[10] = 0;
                break;
            }
            case 0x20000:
            {
                keyState = 0;
                currentEntity = null;
                targetUnit = null;
                timeLimit[0] = 400;

                for (int i = 0; i < 5; i++)
                {
                    playerState[i] = 0;
                }

                playerState[0] = startX;
                playerState[1] = startY;

                layoutUnits2();
                layoutBeetle();

                // Aim x is 360448 (5.5 whole units) past centre on the side opposite the player; a
                // player at x 1000000 gives 3506176.
                int targetX = (playerState[0] < 3145728 ? 1 : -1) * 360448 + 3145728;
                int targetY;

                // Aim y is the end given by the active side's slot 6: 0 when it is 1, 10485760
                // otherwise.
                if (activeSide == 0 && sideStates[0][6] == 1 ||
                        activeSide == 1 && sideStates[1][6] == 1)
                {
                    targetY = 0;
                }
                else
                {
                    targetY = 10485760;
                }

                // Deltas are cut to 8 fractional bits before angleOf.
                int angle = MathUtil.angleOf(
                        (targetX - playerState[0]) >> 8,
                        (targetY - playerState[1]) >> 8);

                int[] fresh = findFreeUnit(1, activeSide);
                // The sine terms are subtracted, so the fresh unit stands 10 table steps behind
                // the player on the line away from the aim point.
                applyAction(
                        fresh,
                        activeSide,
                        playerState[0] - (sineTable[angle & 0xff] * 10),
                        playerState[1] -
                                (sineTable[angle + 64 & 0xff] * 10),
                        11);

                if (gameMode == 4)
                {
                    // gameMode 4 then moves it to its own slot 14/15 position instead.
                    fresh[0] = fresh[14];
                    fresh[1] = fresh[15];
                }

                scatterItems();
                break;
            }
            case 0x40000:
            {
                currentEntity = null;
                // Unit 0's slot 14/15 becomes one of four points chosen by the player's quadrant:
                // x 2097152 or 4194304, y 1310720 or 9175040.
                if (playerState[0] < 3145728)
                {
                    units[activeSide][0][14] = 2097152;
                }
                else
                {
                    units[activeSide][0][14] = 4194304;
                }

                if (playerState[1] < 5242880)
                {
                    units[activeSide][0][15] = 1310720;
                }
                else
                {
                    units[activeSide][0][15] = 9175040;
                }

                layoutUnits2();

                boolean found = false;
                for (int i = 0; i < 2; i++)
                {
                    for (int j = 1; j < 11; j++)
                    {
                        int[] unit = units[i][j];

                        if (unit[51] < 2 && (unit[10] & 0x1000000) == 0)
                        {
                            if (i == activeSide &&
                                    !found &&
                                    ((j == 1 &&
                                            playerState[0] <= 3145728) ||
                                            (j == zoneTable[sideStates[i][1]][1] &&
                                                    playerState[0] > 3145728)))
                            {
                                assistantRef = unit;

                                applyAction(
                                        unit,
                                        -1,
                                        unit[18],
                                        unit[19] + -sineTable[unit[20] + 64 & 0xff] * 20,
                                        17);

                                found = true;
                            }
                            else
                            {
                                applyAction(
                                        unit,
                                        i,
                                        unit[18],
                                        unit[19],
                                        76);
                            }
                        }
                    }
                }

                break;
            }
            case 0x80000:
            {
                timeLimit[0] = 400;

                currentEntity = null;
                targetUnit = null;
                assistantRef = null;
                fallbackUnit = null;
                chosenUnit = null;

                actionCooldown = 40;

                // Unlike 8192, nobody is placed by hand here: unit 0 gets action 12, and
                // findNearestUnit below is called with 0 instead of 1.
                applyAction(units[activeSide][0],
                        activeSide,
                        0,
                        0,
                        12);

                layoutUnits2();

                boolean found = false;
                for (int i = 0; i < 2; i++)
                {
                    for (int j = 1; j < 11; j++)
                    {
                        int[] unit = units[i][j];

                        if (unit[51] < 2 && (unit[10] & 0x1000000) == 0)
                        {
                            if (i == activeSide &&
                                    !found &&
                                    ((j == 1 &&
                                            playerState[0] <= 3145728) ||
                                            (j == zoneTable[sideStates[i][1]][1] &&
                                                    playerState[0] > 3145728)))
                            {
                                assistantRef = unit;

                                applyAction(unit,
                                        -1,
                                        unit[18],
                                        unit[19] + -sineTable[unit[20] + 64 & 0xff] * 20,
                                        17);

                                found = true;
                            }
                            else
                            {
                                applyAction(
                                        unit,
                                        i,
                                        unit[18],
                                        unit[19],
                                        76);
                            }
                        }
                    }
                }

                entity[0] = playerState[0];
                entity[1] = 5242880 + (MathUtil.random() % 10 << 16);

                int[] unit1 = findNearestUnit(entity, activeSide, 0);
                int[] unit2 = findNearestUnit(entity, activeSide ^ 1, 0);
                findNearestUnit(entity, activeSide, 0);

                int ndist = distance;
                findNearestUnit(entity, activeSide ^ 1, 0);

                if (ndist > distance)
                {
                    chosenUnit = unit2;
                }
                else
                {
                    chosenUnit = unit1;
                }

                if (gameMode == 2)
                {
                    if (activeSide == 1)
                    {
                        chosenUnit = unit2;
                    }
                    else
                    {
                        chosenUnit = unit1;
                    }
                }
                break;
            }
            case 0x100000:
                auxBuffer[0] = 3145728;
                auxBuffer[1] = 5242880;
                auxBuffer[6] = -5;

                activeSprite = auxBuffer;

                SoundPlayer.play(1, false);

                applyPhase(0, 6);
                applyPhase(1, 6);

                actionCooldown = 100;
                break;
            case 0x200000:
                commitRecord();
                // Written again after commitRecord, so this state stays recorded whatever that
                // call does.
                currentState = 0x200000;
                break;
            case 0x400000:
                initText();
                break;
            case 0x1000000:
                timeLimit[0] = 400;

                targetUnit = null;

                playerState[0] = 3145728;
                // Player goes to centre x and to y 1114112 or 9371648 by half; the unit then
                // stands 393216 (six whole units) from it toward the centre.
                playerState[1] = playerState[1] < 5242880 ? 1114112 : 9371648;
                playerState[10] = 0;
                playerState[2] = 0;
                clearAttackState(playerState);

                if (gameMode == 3)
                {
                    entity = units[activeSide][turnsLeft[activeSide]];
                }
                else
                {
                    entity = findFreeUnit(2, activeSide);
                }

                currentEntity = entity;
                applyAction(entity,
                        -1,
                        playerState[0],
                        playerState[1] + (playerState[1] < 5242880 ? 393216 : -393216),
                        11);

                bossPosition[0] = 3145728;
                bossPosition[1] = 1376256;
                bossPosition[2] = 0;
                if (playerState[1] > 5242880)
                {
                    bossPosition[1] = 10485760 - bossPosition[1];
                }
                break;
            case 0x8000000:
                fadeFlag = false;
                dirtyA = false;
                dirtyB = false;
                dirtyC = false;

                // Clears the redraw flags and starts both timers at 50 before marking the game
                // over.
                timerA = 50;
                timerB = 50;

                gameOver = true;
                break;
            default:
                break;
        }
    }

    /**
     * Advances matchMode and sets up the round; the switch sees the incremented value. Values not
     * listed change only the counter, cursorY and heldEntity.
     */
    private static void nextRound()
    {
        matchMode++;

        cursorY = 0;
        heldEntity = null;

        switch (matchMode)
        {
            case 1:
                cursorX = 0;

                // Parsed as (matchMode + 1) & 1, since + binds tighter: round 1 gives side 0,
                // rounds 2 and 4 give side 1, and mirrored swaps it.
                activeSide = matchMode + 1 & 1;

                if (mirrored)
                {
                    activeSide = 1 - activeSide;
                }

                enterState(1, 0);

                break;
            case 2:
            case 4:
                if (matchMode == 2)
                {
                    // 45 or 15 feeds the clock rebuilt in state 64.
                    cursorX = 45;
                }
                else
                {
                    cursorX = 15;
                }

                activeSide = matchMode + 1 & 1;

                if (mirrored)
                {
                    activeSide = 1 - activeSide;
                }

                playerState[0] = 3145728;
                playerState[1] = 5242880;
                playerState[10] &= (~0x60);

                MatchCanvas.applyPhase(0, 0x01);
                MatchCanvas.applyPhase(1, 0x01);

                MatchCanvas.enterState(0x08, 0);
                // Overrides the 50 that state 8 just set.
                actionCooldown = -1;

                break;
            case 3:
                // Round 3 goes on only if both sides' slot 8 counts, raised in states 32 and
                // 0x800000, are equal and a choice is set. Choice 2, like round 5, moves the
                // player to y 10354688 and switches to gameMode 3.
                if (sideStates[0][8] == sideStates[1][8] && choice != 0)
                {
                    switch (choice)
                    {
                        case 1:
                        case 3:
                            cursorX = 0;

                            activeSide = matchMode + 1 & 1;

                            if (mirrored)
                            {
                                activeSide = 1 - activeSide;
                            }

                            playerState[0] = 3145728;
                            playerState[1] = 5242880;
                            playerState[10] &= (~0x60);
                            applyPhase(0, 1);
                            applyPhase(1, 1);

                            enterState(0x08, 0);
                            actionCooldown = -1;
                            break;
                        case 2:
                            playerState[0] = 3145728;
                            playerState[1] = 10354688;
                            gameMode = 3;
                            setState(6);
                            break;
                    }
                }
                else
                {
                    // Otherwise the menu opens at state 4, with lastScreen 23 when optionFlag is 1
                    // and -1 otherwise.
                    menuState = 4;
                    lastScreen = -1;
                    if (optionFlag == 1)
                    {
                        lastScreen = 23;
                    }
                    setState(3);
                }
                break;
            case 5:
                playerState[0] = 3145728;
                playerState[1] = 10354688;
                gameMode = 3;
                setState(6);
                break;
        }
    }

    /**
     * Hands play to the other side after savedSide's action and picks the restart flags from where
     * startX/startY lies.
     */
    private static void endTurn()
    {
        int i = startX - 3145728;
        int startYLocal = startY;

        // Mirror y so the check below always measures from y = 0; with slot 6 equal to 0, startY
        // 9000000 becomes 1485760.
        if (sideStates[savedSide][6] == 0)
        {
            startYLocal = 10485760 - startYLocal;
        }

        activeSide = savedSide ^ 1;

        if (attackType == 4)
        {
            sideStates[savedSide ^ 1][15]++;
        }
        else
        {
            sideStates[savedSide ^ 1][12]++;
        }

        // A start within 1769472 (27 whole units) of that end and within 1900544 (29) of centre x
        // gives flags 0x1000000, anything else 0x20000. enterState(0x4000) then rewrites
        // activeSide, toggling it in gameMode 1 and zeroing it otherwise, so the value set above
        // is the one it toggles.
        if (startYLocal <= 1769472 &&
                i >= -1900544 &&
                i <= 1900544)
        {
            enterState(0x4000, 0x1000000);
        }
        else
        {
            enterState(0x4000, 0x20000);
        }

        // Released after the state change, so state 0x4000's own release of a type-9 holder runs
        // first.
        if (targetUnit != null)
        {
            applyAction(targetUnit, -1, 0, 0, 0);
            targetUnit = null;
        }
    }

    /**
     * Gives control to unit on side: releases the previous holder, moves playerState next to the
     * unit, repacks playerState[18] and starts the unit's action.
     */
    private static void selectUnit(int[] unit, int side)
    {
        // Compared before activeSide is overwritten below.
        int changed = MatchCanvas.activeSide != side ? 1 : 0;

        MatchCanvas.sideStates[0][3] = 0;
        MatchCanvas.sideStates[1][3] = 0;

        int cur = playerState[18];
        int curType = units[cur & 1][cur >> 1][25];
        // A previous holder of type 9, 38 or 37 is released: action 0 when control stays on the
        // same side, action 14 when it crosses. A crossing also drops targetUnit if it pointed at
        // that holder on a side whose slot 0 is 1.
        if (curType == 9 ||
                curType == 38 ||
                curType == 37)
        {
            if (side == activeSide)
            {
                MatchCanvas.applyAction(units[cur & 1][cur >> 1],
                        -1, 0, 0, 0);
            }
            else
            {
                MatchCanvas.applyAction(units[cur & 1][cur >> 1],
                        -1, 0, 0, 14);

                if (sideStates[cur & 1][0] == 1)
                {
                    if (units[cur & 1][cur >> 1] == targetUnit)
                    {
                        targetUnit = null;
                    }
                }
            }
        }

        // The alert and attack flags reset unless one of bits 0x400, 0x40 or 0x20 is set and the
        // new unit matches the packed side and index stored in the old holder's slot 28.
        if ((playerState[10] & 0x460) == 0)
        {
            alertLevel = 0;
            cycleStep = 0;
            MatchCanvas.chaseFlag = false;
            MatchCanvas.collided = false;
            MatchCanvas.attackFlag = false;
            MatchCanvas.attackLeft = false;
        }
        else
        {
            int savedFlags = units[cur & 1][cur >> 1][28];

            if (side != (savedFlags & 1) ||
                    unit[13] != savedFlags >> 1)
            {
                alertLevel = 0;
                cycleStep = 0;
                MatchCanvas.chaseFlag = false;
                MatchCanvas.collided = false;
                MatchCanvas.attackFlag = false;
                MatchCanvas.attackLeft = false;
            }
        }

        copyRange(unit, playerState, 3, 2);

        // The control point sits 200/256 of a table step ahead of the unit along its slot 17
        // heading; a sine entry of 256 adds 200.
        MatchCanvas.playerState[0] = unit[0] +
                (sineTable[unit[17] & 0xff] * 200 >> 8);
        MatchCanvas.playerState[1] = unit[1] +
                (sineTable[unit[17] + 64 & 0xff] * 200 >> 8);

        MatchCanvas.playerState[6] = 0;
        MatchCanvas.playerState[10] = 0;
        MatchCanvas.playerState[10] |= 0x80;
        MatchCanvas.activeSide = side;
        // Unit 7 on side 1 packs to 15.
        MatchCanvas.playerState[18] = unit[13] << 1 | side;

        // Unit 0 only gets slot 26 = 29. Any other unit gets action 75 when playerState[2] is at
        // least 0x4C800 (313344, about 4.78 whole units) and action 9 below that.
        if (unit[13] == 0)
        {
            unit[26] = 29;
        }
        else
        {
            if (MatchCanvas.playerState[2] >= 0x4C800)
            {
                MatchCanvas.applyAction(
                        unit,
                        side,
                        0,
                        0,
                        75);

                if (sideStates[side][0] == 1)
                {
                    targetUnit = unit;
                }
            }
            else
            {
                MatchCanvas.applyAction(
                        unit,
                        side,
                        0,
                        0,
                        9);

                if (sideStates[side][0] == 1)
                {
                    targetUnit = unit;
                }
            }
        }

        if (changed != 0)
        {
            attackTarget = null;
            altEntity = null;
        }

        // gameMode 4 sets cooldown to 20 only on a side change; gameMode 3 calls markMove(false)
        // on every selection.
        if (gameMode == 4)
        {
            if (changed != 0)
            {
                cooldown = 20;
            }
        }
        else if (gameMode == 3)
        {
            markMove(false);
        }
    }

    /**
     * Chooses a heading for unit and writes it to playerState[19]; it may then set attackFlag, or
     * store a packed target in unit[28] and set attackLeft or attackRight.
     */
    private static void steerUnit(int[] unit)
    {
        // Offsets from the unit's slot 18/19 spot, cut to 8 fractional bits so the squares below
        // stay within int range.
        int deltaX = (unit[0] -
                unit[18]) >> 8;
        int deltaY = (unit[1] -
                unit[19]) >> 8;

        boolean flee = false;
        boolean threatened = false;
        boolean phase = false;

        // 26214400 is 5120 squared, i.e. 20 whole units at 8 fractional bits. The unit counts as
        // fleeing only beyond that, only if slot 48 exceeds 15, and only if either its y offset
        // points the way slot 6 picks or slot 48 exceeds 100.
        if (deltaX * deltaX +
                deltaY * deltaY
                > 26214400
                &&
                (
                        (deltaY < 0 && sideStates[activeSide][6] == 1) ||
                                (deltaY > 0 && sideStates[activeSide][6] == 0) ||
                                unit[48] > 100
                )
                && unit[48] > 15)
        {
            flee = true;
        }

        if (escapeAllowed && (fleeLevel == 0 || fleeLevel == 1))
        {
            threatened = true;
        }

        // phase holds when the player is within 40 whole units (2621440) of centre x and also
        // beyond y 133 (8716288) for a slot 6 value of 0, or below y 26 (1703936) for 1.
        if ((sideStates[activeSide][6] == 0 && playerState[1] > 8716288) ||
                (sideStates[activeSide][6] == 1 && playerState[1] < 1703936))
        {
            int relX = playerState[0] - 3145728;
            if (relX > -2621440 &&
                    relX < 2621440)
            {
                phase = true;
            }
        }

        int heading = unit[17];

        boolean deflect = false;

        // Look-ahead point 10 table steps along the current heading.
        int targetX = unit[0] + sineTable[heading] * 10;
        int targetY = unit[1] + sineTable[heading + 64 & 0xff]
                * 10;
        // Past the left or right edge, the heading turns 32 steps, an eighth of the circle. The
        // direction depends on slot 20 being 0 or 128 and on which edge was crossed. deflect then
        // blocks the straight aim below.
        if (targetX < 0 || targetX > 6291456)
        {
            if (unit[20] == 0 && targetX < 0 ||
                    unit[20] == 128 && targetX > 6291456)
            {
                playerState[19] = heading + 32 & 0xff;
            }
            else
            {
                playerState[19] = heading - 32 & 0xff;
            }
            deflect = true;
        }
        else if (targetY < 0 || targetY > 10485760)
        {
            // Past the top or bottom, the turn uses which half the look-ahead x is in; deflect
            // stays false, so the straight aim below can still replace this heading.
            if (unit[20] == 0 && targetX < 3145728 ||
                    unit[20] == 128 && targetX > 3145728)
            {
                playerState[19] = heading + 32 & 0xff;
            }
            else
            {
                playerState[19] = heading - 32 & 0xff;
            }
        }
        else
        {
            for (int i = 0; i < 11; i++)
            {
                // Only opposing units whose slot 30 is below 15 are checked.
                if (units[activeSide ^ 1][i][30] < 15)
                {
                    // diff compares the reverse of their slot 29 heading with ours and folds it to
                    // 0..128; our heading 10 against their 140 gives (140 + 128) & 0xff = 12, so
                    // diff is 2 and sign 1.
                    int diff = (units[activeSide ^ 1][i][29] + 128 & 0xff) - heading;

                    int sign = diff > 0 ? 1 : -1;

                    if (diff < -128 || diff > 128)
                    {
                        sign *= -1;
                    }

                    if (diff < 0)
                    {
                        diff = -diff;
                    }

                    if (diff > 128)
                    {
                        diff = 255 - diff;
                    }

                    // The countdown falls once per checked unit. When it has run out and diff is
                    // at most 16, the heading turns 32 steps against sign and the countdown
                    // restarts at 15. In the example, 10 - 32 & 0xff gives 234.
                    if (--retargetCountdown <= 0)
                    {
                        if (diff <= 16)
                        {
                            deflect = true;

                            playerState[19] = heading + 32 *
                                    (sign * -1) & 0xff;
                            retargetCountdown = 15;
                        }
                    }
                }
            }
        }

        // Sets distance for the check below.
        findNearestUnit(unit, activeSide ^ 1, 0);
        if (!deflect && (unit[48] < 5 || distance > 983040))
        {
            // Straight aim toward the unit's slot 18 x and the end y chosen by slot 6; the
            // subtraction binds before >> 8.
            int dirX = (unit[18] - unit[0]) >> 8;
            int dirY = (sideStates[activeSide][6] == 1 ? 0 : 10485760) -
                    unit[1] >> 8;
            playerState[19] = MathUtil.angleOf(
                    dirX,
                    dirY);
        }

        // phase takes priority over the target checks. Otherwise a fleeing or threatened unit
        // targets attackTarget, else altEntity, packing index << 1 | activeSide into slot 28. A
        // target at index 0 never qualifies.
        if (phase)
        {
            attackFlag = true;
        }
        else
        {
            if (threatened || flee)
            {
                if (attackTarget != null && attackTarget[13] > 0)
                {
                    unit[28] = (attackTarget[13] << 1) |
                            activeSide;
                    attackLeft = true;
                }
                else if (altEntity != null && altEntity[13] > 0)
                {
                    unit[28] = (altEntity[13] << 1) |
                            activeSide;
                    attackRight = true;
                }
            }
        }
    }
}
