/*
 * Runs a turn-based contest between two sides of 11 units each on a Canvas. Every unit is an int[]
 * of numbered slots, and positions use 16.16 fixed point, so 0x300000 is 48.0. chooseAction sets
 * shared steering targets for the AI. resetTurns, startTurn, markMove and advanceTurn lay out the
 * units and keep score. computeFrame turns a unit's action and facing into a sprite frame.
 * updateStage is a tick-driven state machine that loads the "tutorial" data and, in state 3, steps
 * every unit. All of these share state through static fields, so the order in which they are
 * called changes the results.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class koreanRelictLongHornedBeetle extends Canvas implements Runnable{
    public static int continueSignal;
    /**
     * One row per action id, as computeFrame reads it: column 0 is the base frame, 1 the frames
     * per direction row, 4 the ticks per frame, 5 a frameTable row or a negative playback code,
     * and 6 the code for the direction layout.
     */
    private static int[][] frameTable2;
    /**
     * Each row lists frame offsets, indexed by the action timer divided by the ticks per frame.
     */
    private static int[][] frameTable;
    private static int defaultSelection;
    private static int expectedChecksum;
    private static int menuState2;
    private static int phaseTimer;
    private static boolean musicOn;

    private static boolean inputLocked;
    /**
     * Indexed [side][0..10]. Slots 0/1 hold the x/y position, 17 the facing on a 0..255 circle, 22
     * the action timer, 23 the action id, and 51 holds the value 2 for units that turns skip.
     */
    private static int[][][] units;
    private static int[][][] entityStates;

    private static boolean resourcesLoaded;

    private static int targetX2;
    private static int targetY2;
    private static int moveSpeed;
    private static int shadeA;

    private static int forwardSpeed;
    private static int aggression;
    public static int[][] sideStates;
    /**
     * Slots 0 and 1 hold a position that every unit measures its angle and distance to in
     * updateStage.
     */
    private static int[] playerState;
    private static int[] activeSprite;
    private static int activeSide;
    public static int gameMode;
    private static int cooldown;
    private static int actionCooldown;
    public static int matchMode;
    /**
     * Always indexed masked with 0xff, and read with a +64 offset to get the component a quarter
     * turn later.
     */
    private static int[] sineTable;
    private static int[] targetUnit;
    private static int startX;
    private static int startY;
    /**
     * A per-side unit index that counts down from 11 and wraps from below 0 back to 10.
     */
    private static int[] turnsLeft;
    /**
     * Indexed [side][round], holding 8 rounds per side, and written by markMove.
     */
    private static boolean[][] kickResults;
    private static int turnCounter;
    /**
     * Covers action ids 0..44 and gives the substitute action used when the view is mirrored; 0
     * means no substitution.
     */
    private static byte[] altSpriteMap;
    /**
     * Three ints per phase: the flag bits, then the range for the rateB > rateA case, then the
     * range for the other case.
     */
    private static int[] actionFlags;
    private static byte[] resourceData;

    public static boolean mirrored;
    public static byte[] unitIndexes;
    public static int lastScreen;
    private static int[][] buttonLayout;

    private static byte[] mouthStartIndex;

    private static byte mode;
    private static final int[] dimensions = {814, 510};
    private static int[][] cornerPoints;
    private static byte[] bytesBuffer;
    private static int tick;
    private static int lastFrameIndex;
    private static int countdown;
    private static int lastCameraX;
    private static short[] glyphWidths;
    private static int animFrame2;
    private static int blinkTicks;
    private static Image backBuffer2;
    private static byte[] animFrames2;
    private static boolean started;
    private static byte[] bufferBytes;
    private static int animationPhase;
    private static boolean gameOver;
    private static int currentState;
    public static int menuState;
    static {
        altSpriteMap = new byte[]{0,0,0,0,0,0,0,0,
                0, 11,12,9,10, 0,0,0, 18,19,16,17, 0,0,0,0,0,0,0,
                0,0,0,0,0,0,0,0,0,0,
                39, 40, 37, 38, 43, 44, 41, 42};
        defaultSelection = 1;
        menuState2 = 0;
        phaseTimer = 0;
        musicOn = true;
        inputLocked = false;
        mirrored = false;
        unitIndexes = new byte[]{2, 3, 4};
        lastScreen = -1;
        buttonLayout = new int[][]{{0x38, 0xa, 0x2f, 2}, {0xa, 0xa, 0x2f, 1}, {0x66, 0xa, 0x2f, 1}, {1, 200, 0x8a, 0}, {32, 215, 3, 6}, {35, 215, 100, 7}, {0x84, 215, 3, 8}, {33, 216, 50, 3}, {0x54, 216, 50, 4}, {33, 216, 0x67, 5}};
        mode = 0;
        cornerPoints = new int[][]{{0x83, 0x153}, {814, 510}, {1963, 223}, {1279, 0x34}};
        tick = 0;
        animFrame2 = 0;
        blinkTicks = 0;
        backBuffer2 = null;
        started = false;
        animationPhase = 0;
        gameOver=false;
    }
    /**
     * Picks a maneuver for `unit` against the other side's unit 0. It writes targetX2, targetY2,
     * moveSpeed, forwardSpeed and shadeA, and stores the chosen range in the opponent's slot 26.
     * It returns 4 straight away when the opponent is in action 28 with slot 30 at most 1, and
     * returns 0 otherwise.
     */
    private static int chooseAction(int[] unit, int slot) {
        int distA = 0;int distB = 0;
        int[] enemy;
        boolean opponentFlag = false;
        int rateA = 0;int rateB = 0;
        int power = 0;
        int speedAdjust = 0;
        int range = 0;
        int[] opponent;
        int phase = 0;
        int flags;
        enemy = units[activeSide ^ 1][0];
        if (enemy[25] == 28 && enemy[30] <= 1) {
            return 4;
        } else {
            // The two marks are 42.5 (0x2a8000) and 53.5 (0x358000). If the enemy is left of both,
            // rateA wins; if right of both, rateB wins; if between them, the nearer mark wins. For
            // example, with the enemy at 45.0, distA = -2.5 and distB = 8.5, so the absolute
            // values are 2.5 and 8.5 and rateA becomes 10.
            distA = 0x2a8000 - enemy[0];
            distB = 0x358000 - enemy[0];
            if ((distA > 0) && (distB > 0)) {
                rateA = 10;
                rateB = 1;
            } else if ((distA < 0) && (distB < 0)) {
                rateA = 1;
                rateB = 10;

            } else {
                if (distA < 0) {
                    distA = -distA;
                }
                if (distB < 0) {
                    distB = -distB;
                }
                if (distA > distB) {
                    rateA = 1;
                    rateB = 10;
                } else {
                    rateA = 10;
                    rateB = 1;
                }
            }
            // 100 is the lower bound and 0x9fff9c the upper bound that targetY2 is clamped to
            // further down.
            targetY2 = 100;

            if ((((activeSide == 1) && (sideStates[0][6] == 1)) || ((activeSide == 0) && (sideStates[1][6] == 1))) || (gameMode == 3)) {
                targetY2 = 0x9fff9c;

            }
            // The subtraction happens before the shift, so this is the vertical gap in whole
            // units, keeping its sign for now.
            power = unit[1] - targetY2 >> 16;
            speedAdjust = 0;
            if (sideStates[activeSide][0] == 0) {
                aggression = 50 + (ruddyKingfisher.nextRandom() & 0x3f);
                if (aggression > 0x64) {
                    aggression = 0x64;

                }
            }
            // gameMode 5 skips selectManeuver and uses a fixed phase chosen by defaultSelection.
            if (gameMode == 5) {

                if ((defaultSelection == 6) || (defaultSelection == 3)) {
                    phase = 8;
                } else {
                    phase = 7;
                }
            } else {
                phase = selectManeuver(unit, slot, power, aggression);
            }
            opponentFlag = false;
            opponent = units[activeSide ^ 1][0];
            flags = 0;
            targetX2 = opponent[0];
            moveSpeed = 0;
            // Flag bits: 1 fixes the x target at 48.0. 2 places the target beside the opponent,
            // and 0x100 widens that offset from 4 to 517 units. 0x40 follows the opponent's y.
            // 0x20 becomes 8 or 16 depending on aggression. 4, 8, 0x10 and 0x80 choose moveSpeed.
            flags = actionFlags[(phase * 3) + 0];
            if ((flags & 1) != 0) {
                targetX2 = 0x300000;
            } else if ((flags & 2) != 0) {
                range = 4;
                if ((flags & 0x100) != 0) {
                    range = range + 513;
                }
                if (rateB > rateA) {
                    // With range 4 this gives 44.0. The value is then pulled to at most 3 units
                    // (196608) and at least 8 units (524288) left of the opponent.
                    targetX2 = ((48 - range) << 16);
                    if (targetX2 > opponent[0] - 196608) {
                        targetX2 = opponent[0] - 196608;
                    }
                    if (targetX2 < opponent[0] - 524288) {
                        targetX2 = opponent[0] - 524288;
                    }
                } else {
                    targetX2 = ((48 + range) << 16);
                    if (targetX2 < opponent[0] + 196608) {
                        targetX2 = opponent[0] + 196608;
                    }
                    if (targetX2 > opponent[0] + 524288) {
                        targetX2 = opponent[0] + 524288;
                    }
                }

            }

            if ((flags & 0x40) != 0) {
                targetY2 = opponent[1];
                power = opponent[30];
            }
            // Only flag 2 makes the range column depend on which side is favoured; otherwise
            // column 1 is always used.
            if ((flags & 2) != 0) {
                if (rateB > rateA) {
                    range = actionFlags[(phase * 3) + 1];
                } else {
                    range = actionFlags[(phase * 3) + 2];
                }
            } else {
                range = actionFlags[(phase * 3) + 1];
            }
            if ((flags & 0x20) != 0) {
                if (aggression > 50) {
                    flags |= 8;
                } else {
                    flags |= 16;
                }
            }
            // Random gives 0..1792 in steps of 256. Flag 8 gives 400 - 3*slot31, floored at 0.
            // Flag 0x10 gives 800 + 3*slot31. Flag 0x80 gives a flat 1600.
            if ((flags & 4) != 0) {
                moveSpeed = (ruddyKingfisher.nextRandom() & 7) << 8;
            } else if ((flags & 8) != 0) {
                moveSpeed = 400 + ((3 * unit[31]) * -1);
                if (moveSpeed < 0) {
                    moveSpeed = 0;
                }
            } else if ((flags & 0x10) != 0) {
                moveSpeed = 800 + (3 * unit[31]);
            } else if ((flags & 0x80) != 0) {
                moveSpeed = 1600;
            }
            // Phases 10..12 steer half the way toward the nearer mark. For example, a unit at x =
            // 40.0 gets (42.5-40)/2 = 1.25, so targetX2 = 42.5 - 1.25 = 41.25. All other phases
            // count into sideStates[activeSide][11].
            if ((phase == 0xb) || (phase == 0xa) || (phase == 0xc)) {
                if (unit[0] < 0x300000) {
                    distA = 0x2a8000;

                    targetX2 = distA - unit[0] >> 1;
                    if (targetX2 < 0) {
                        targetX2 = -targetX2;
                    }

                    targetX2 = distA - targetX2;
                    if (phase == 0xb) {
                        range = 56;
                    }
                } else {
                    distA = 0x358000;

                    targetX2 = distA - unit[0] >> 1;
                    if (targetX2 < 0) {
                        targetX2 = -targetX2;
                    }

                    targetX2 = distA + targetX2;
                    if (phase == 0xb) {
                        range = 57;
                    }
                }
                // Phase 12 moves the y target 40 units (0x280000) in the direction given by slot
                // 20, and fixes power and aggression so the speed formulas below give set values.
                if (phase == 0xc) {
                    if (unit[20] == 0) {
                        targetY2 = unit[1] + 0x280000;
                    } else {
                        targetY2 = unit[1] - 0x280000;
                    }
                    power = 50;
                    aggression = 30;

                }
            } else {
                sideStates[activeSide][0xb]++;
            }
            if (opponentFlag) {
                if ((power > 15) && ((ruddyKingfisher.nextRandom() & 0x3f) < 31)) {
                    flags = (flags | 1);
                } else if ((power > 25) && ((ruddyKingfisher.nextRandom() & 0x3f) < 31)) {
                    flags = (flags | 2);
                }
                sideStates[activeSide][0xb]++;
            }
            if (targetY2 > 0x9fff9c) {
                targetY2 = 0x9fff9c;

            }
            if (targetY2 < 100) {
                targetY2 = 100;

            }
            if (power < 0) {
                power = -power;
            }
            if (moveSpeed < 0) {
                moveSpeed = -moveSpeed;
            }
            // For example, with moveSpeed 800, power 10 and aggression 50: forwardSpeed = (600 +
            // 480) >> 2 = 270 and shadeA = (200 + 640) >> 2 = 210. Higher aggression lowers the
            // power term.
            forwardSpeed = ((((moveSpeed * 3) >> 2) + (power * 48 * (150 - aggression) / 100) >> 2));
            shadeA = ((((moveSpeed) >> 2) + (power * 64 * (150 - aggression) / 100) >> 2));

            applyAction(opponent, activeSide ^ 1, 0, 0, 31);
        }
        opponent[26] = range;
        return 0;
    }

    /**
     * Places playerState at 48 plus nextRandom()%38 whole units in x, and 121 plus nextRandom()%10
     * whole units in y. It then sets up the beetle slots and the unit layout for both sides.
     */
    private static void setupRound() {
        targetUnit = null;
        activeSide = 0;
        startX = 3145728 + (((ruddyKingfisher.nextRandom() % 38) << 16));
        startY = 7929856 + (((ruddyKingfisher.nextRandom() % 10) << 16));
        targetUnit = null;
        playerState[0] = startX;
        playerState[1] = startY;
        clearAttackState(playerState);
        // Both sides record activeSide, which is 0 here, in slot 5.
        sideStates[0][5] = (sideStates[1][5] = activeSide);
        enterState(0x20000, 0);
        enterState(0x10000, 0);
        setupBeetleSlots();
        layoutUnits2();
        applyPhase(0, 5);
        applyPhase(1, 5);
        enterState(0x20000, 0);
        enterState(0x10000, 0);
        // Units in state 73 are moved to the position stored in their slots 14/15 once the layout
        // has run.
        for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < 11; ++j) {
                final int[] array = units[i][j];
                if (array[25] == 73) {
                    array[0] = array[14];
                    array[1] = array[15];
                }
            }
        }
    }

    /**
     * Starting at 11 means the first decrement in startTurn selects unit 10. This must run before
     * the first startTurn so the result table and counter are empty.
     */
    private static void resetTurns() {
        turnsLeft[0] = 11;
        turnsLeft[1] = 11;
        turnCounter = 0;
        for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < 8; ++j) {
                kickResults[i][j] = false;
            }
        }
        startTurn();
    }

    private static void startTurn() {
        // Even turns belong to side 0 and odd turns to side 1.
        activeSide = (turnCounter & 1);
        // skip units whose state slot 51 marks them as unavailable
        do {
            final int n = activeSide;
            --turnsLeft[n];
            if (turnsLeft[activeSide] < 0) {
                turnsLeft[activeSide] = 10;
            }
        } while (units[activeSide][turnsLeft[activeSide]][51] == 2);
        applyAction(units[0][0], 0, 0, 0, 0);
        applyAction(units[1][0], 1, 0, 0, 0);
        // Slot 10 of entity state 0 is cleared for both sides before the new layout, so neither
        // carries flags over from the previous turn.
        entityStates[activeSide][0][10] = 0;
        entityStates[activeSide ^ 1][0][10] = 0;
        enterState(0x1000000, 0);
        enterState(0x2000000, 0);
        // Layout runs before computeRetargetPoint so the defending side's unit 0 is already at its
        // new position.
        layoutUnits();
        computeRetargetPoint(activeSide ^ 1, units[activeSide ^ 1][0]);
        applyPhase(0, 5);
        applyPhase(1, 5);
        enterState(0x1000000, 0);
        enterState(0x2000000, 0);
    }

    /**
     * Units alternate between sides (i&1) with index i>>1. They are placed around (48.0, 80.0) at
     * angle steps of 16/256, with a radius factor that grows from 100 by 80 each step, reaching
     * 1780 for the last unit. The position is also copied into slots 18/19, which resetRound
     * restores from.
     */
    private static void layoutUnits() {
        int n = 100;
        int n2 = 0;
        // spiral the 22 units around the centre using the sine table
        for (int i = 0; i < 22; ++i) {
            final int[] array = units[i & 1][i >> 1];
            array[18] = (array[0] = 3145728 + (sineTable[n2 & 0xff] * n >> 8));
            array[19] = (array[1] = 5242880 + (sineTable[64 + n2 & 0xff] * n >> 8));
            array[21] = 0;
            n = 80 + n;
            n2 += 16;
        }
    }

    private static void markMove(final boolean b) {
        // turnCounter 5, for example, writes side 1, round 2; the &7 wraps the round into the 8
        // slots.
        kickResults[turnCounter & 1][turnCounter >> 1 & 7] = b;
        if (b) {
            final int n = turnCounter & 1;
            // Slot 8 of sideStates is the side's success count, which advanceTurn compares.
            ++sideStates[n][8];
        }
        cooldown = 20;
    }

    private static void advanceTurn() {
        ++turnCounter;
        // The contest ends on an even count of 10 or more when the scores differ, or earlier when
        // one side leads by more than the other can still make up. For example, at turnCounter 4
        // side 0 may lead by at most 5 - 2 = 3; a score of 4 to 0 ends it.
        if (turnCounter >= 10 && (turnCounter & 1) == 0x0 && sideStates[0][8] != sideStates[1][8] || ((turnCounter < 10) && ((sideStates[0][8] > sideStates[1][8] + (5 - turnCounter / 2)) || sideStates[1][8] > sideStates[0][8] + (5 - (turnCounter + 1) / 2)))) {
            enterState(0x100000, 0);
            gameOver=true;
            return;
        }

        playerState[0] = 3145728;
        // 10485733 is 27 raw units below 160<<16.
        playerState[1] = 10485733;
        startTurn();
    }

    /**
     * Tries the unit named by unitIndexes[n] first, then scans indexes 10 down to 1; index 0 is
     * never returned by the scan. A unit qualifies only if slot 51 is below 2 and bit 0x1000000 of
     * slot 10 is clear. Returns null when none qualify, so callers must check for it.
     */
    private static int[] findFreeUnit(final int n, final int n2) {
        final int[] array = units[n2][unitIndexes[n]];
        if (array[51] < 2 && (array[10] & 0x1000000) == 0x0) {
            return array;
        }
        for (int n3 = 10; n3 > 0; --n3) {
            final int[] array2 = units[n2][n3];
            if (array2[51] < 2 && (array2[10] & 0x1000000) == 0x0) {
                return array2;
            }
        }
        return null;
    }

    private static void resetRound() {
        setupBeetleSlots();
        for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < 11; ++j) {
                final int[] array = units[i][j];
                // Restores the layout position saved in slots 18/19 into both the current position
                // (0/1) and slots 14/15.
                array[0] = array[18];
                array[1] = array[19];
                array[14] = array[18];
                array[15] = array[19];
                // For example, slot 43 = 1 gives (4-1)*8 = 24.
                array[27] = (4 - array[43]) * 8;
            }
        }
        enterState(8, 0);
        actionCooldown = 2;
        continueSignal = 0;
    }

    /**
     * Actions 28 and 0 keep their running timer in slot 22; any other action restarts it from 0.
     */
    private static void setAction(final int[] array, final int n) {
        array[23] = n;
        if (n != 28 && n != 0) {
            array[22] = 0;
        }
    }



    /**
     * Frame = base frame + frame within the sequence + direction row × frames per row. While
     * mirrored, the action id and facing are swapped in temporary form and restored before
     * returning, so the unit's stored slots 23 and 17 are not changed by this call.
     */
    private static int computeFrame(final int[] array) {
        int n = 0;
        int n2 = 0;
        int n4 = 0;
        final int n5 = -1;
        int n6 = 0;
        n6 = array[23];
        // swap in the alternate action while the view is mirrored
        if ((((matchMode == 2) || (matchMode == 4)) && !mirrored) || ((matchMode != 2 && matchMode != 4) && mirrored)) {
            if (n6 >= 0 && n6 <= 44 && altSpriteMap[n6] != 0) {
                array[23] = altSpriteMap[n6];
            }
        }
        int n7;
        // n7 is the middle frame: 2 for a 5-frame sequence (odd count) and 2 for a 6-frame
        // sequence (count/2 - 1).
        if ((frameTable2[array[23]][1] & 0x1) != 0x0) {
            n7 = frameTable2[array[23]][1] / 2;
        } else {
            n7 = frameTable2[array[23]][1] / 2 - 1;
        }
        final int n8 = frameTable2[array[23]][5];
        // Negative codes: -9 starts at frame 3. -8 picks frame 0..2 from the opposing side's
        // entity state slot 3 (<64, <192, otherwise). -2 holds on the last frame. -1 loops. -3
        // stops at the middle frame. -4 runs from the middle to the end. -5 counts down. -6 uses
        // only the first two frames. -7 runs from frame 2 to the end.
        if (n8 >= 0) {
            n = frameTable[n8][array[22] / frameTable2[array[23]][4]];
        } else if (n8 == -9) {
            n = 3 + array[22] / frameTable2[array[23]][4];
            if (n > frameTable2[array[23]][1] - 1) {
                n = frameTable2[array[23]][1] - 1;
            }
        } else if (n8 == -8) {
            int n9 = 1;
            // n9 is the side whose slot-20 value differs from side 0 unit 5, so the frame follows
            // the other side's entity state.
            if (array[20] != units[0][5][20]) {
                n9 = 0;
            }
            if (entityStates[n9][0][3] < 64) {
                n = 0;
            } else if (entityStates[n9][0][3] < 192) {
                n = 1;
            } else {
                n = 2;
            }
            if (n > frameTable2[array[23]][1] - 1) {
                n = frameTable2[array[23]][1] - 1;
            }
        } else if (n8 == -2) {
            n = array[22] / frameTable2[array[23]][4];
            if (n > frameTable2[array[23]][1] - 1) {
                n = frameTable2[array[23]][1] - 1;
            }
        } else if (n8 == -1) {
            n = array[22] / frameTable2[array[23]][4] % frameTable2[array[23]][1];
        } else if (n8 == -3) {
            n = array[22] / frameTable2[array[23]][4];
            if (n > n7) {
                n = n7;
            }
        } else if (n8 == -4) {
            n = array[22] / frameTable2[array[23]][4];
            if (n < n7) {
                n = n7;
            }
            if (n > frameTable2[array[23]][1] - 1) {
                n = frameTable2[array[23]][1] - 1;
            }
        } else if (n8 == -5) {
            n = frameTable2[array[23]][1] - 1 - array[22] / frameTable2[array[23]][4] % frameTable2[array[23]][1];
        } else if (n8 == -6) {
            n = array[22] / frameTable2[array[23]][4];
            if (n > 1) {
                n = 1;
            }
        } else if (n8 == -7) {
            n = array[22] / frameTable2[array[23]][4];
            if (n < 2) {
                n = 2;
            }
            if (n > frameTable2[array[23]][1] - 1) {
                n = frameTable2[array[23]][1] - 1;
            }
        }
        int n10 = n + frameTable2[array[23]][0];
        int n11 = 0;
        final int n12 = array[17];
        if ((array[23] != 4) && ((((matchMode == 2) || (matchMode == 4)) && !mirrored) || ((matchMode != 2 && matchMode != 4) && mirrored))) {
            // Turning the facing by 128, half of the 0..255 circle, makes the direction row match
            // the flipped view; action 4 is left unturned.
            array[17] = array[17] + 128 & 0xff;
        }
        // pick the direction row from the facing angle
        switch (frameTable2[array[23]][6]) {
            case 34: {
                n11 = ((array[17] + 16 & 0x80) >> 7);
                break;
            }
            // Eight rows of 32 angle steps; the +16 centres each sector on its direction. For
            // example, facing 100 gives 116 & 0xe0 = 96, which is row 3.
            case 254:
            case 255: {
                n11 = ((array[17] + 16 & 0xe0) >> 5);
                break;
            }
            case 170: {
                n11 = ((array[17] + 16 & 0xc0) >> 6);
                break;
            }
            case 136: {
                n11 = ((array[17] + 20 + 64 & 0x80) >> 7);
                break;
            }
            // Six uneven sectors, with the 16-wide ones at both ends of the circle meeting in row
            // 5. For example, facing 0 becomes 16, which falls under 64 and gives row 0.
            case 221: {
                if ((array[17] + 16 & 0xff) >= 0 && (array[17] + 16 & 0xff) < 16) {
                    n11 = 5;
                    break;
                }
                if ((array[17] + 16 & 0xff) < 64) {
                    n11 = 0;
                    break;
                }
                if ((array[17] + 16 & 0xff) < 112) {
                    n11 = 1;
                    break;
                }
                if ((array[17] + 16 & 0xff) < 144) {
                    n11 = 2;
                    break;
                }
                if ((array[17] + 16 & 0xff) < 192) {
                    n11 = 3;
                    break;
                }
                if ((array[17] + 16 & 0xff) < 240) {
                    n11 = 4;
                    break;
                }
                n11 = 5;
                break;
            }
            case 119: {
                if ((array[17] + 16 & 0xff) < 32) {
                    n11 = 0;
                    break;
                }
                if ((array[17] + 16 & 0xff) < 128) {
                    n11 = (array[17] + 16 - 32 & 0xe0) >> 5;
                    break;
                }
                if ((array[17] + 16 & 0xff) < 160) {
                    n11 = 3;
                    break;
                }
                n11 = (array[17] + 16 - 64 & 0xe0) >> 5;
                break;
            }
        }
        // Restore the stored facing and action so the mirror swap above has no lasting effect.
        array[17] = n12;
        array[23] = n6;
        n10 += n11 * frameTable2[array[23]][1];
        return n10;
    }

    private static int getMaxFrames(final int[] array) {
        // Always 10, whatever unit is passed.
        return 10;
    }

    /**
     * Loads "tutorial" only when no data is held; updateStage clears resourceData first so each
     * selection reloads it. The expected checksum is the int sum of the first n little-endian
     * 32-bit words plus 36. It wraps on overflow, and n=0 gives just 36.
     */
    private static void loadTutorial(final int n) {
        matchMode = 1;
        if (resourceData == null) {
            resourceData = ruddyKingfisher.loadResource("tutorial", 1121);
        }
        expectedChecksum = 0;
        int n2 = n;
        // sum the little-endian 32-bit words of the preceding entries
        while (--n2 >= 0) {
            expectedChecksum += ((resourceData[(n2 << 2) + 0] & 0xff) << 0 | (resourceData[(n2 << 2) + 1] & 0xff) << 8 | (resourceData[(n2 << 2) + 2] & 0xff) << 16 | (resourceData[(n2 << 2) + 3] & 0xff) << 24);
        }
        expectedChecksum += 36;
    }

    private static void updateStage() {
        // 0 loads data, then 1 waits 30 ticks, then 3 simulates. 2 waits for continueSignal. 5
        // moves to the next selection and goes back to 0, or after selection 8 goes to 4, which
        // waits 30 ticks and then leaves for menuState 4.
        switch (menuState2) {
            case 0: {
                resourceData = null;
                System.gc();
                resourcesLoaded = false;
                loadTutorial(defaultSelection);
                menuState2 = 1;
                phaseTimer = 30;
                break;
            }
            case 1: {
                // From 30, the timer reaches -1 on the 31st call, so the switch to state 3 happens
                // on that call.
                if (--phaseTimer < 0) {
                    menuState2 = 3;
                    phaseTimer = 0;
                    break;
                }
                break;
            }
            case 2: {
                if (continueSignal != 0) {
                    menuState2 = 3;
                    phaseTimer = 0;
                    break;
                }
                break;
            }
            case 4: {
                if (--phaseTimer < 0) {
                    menuState = 4;
                    lastScreen = -1;
                    setState(3);
                    break;
                }
                break;
            }
            case 5: {
                expectedChecksum = 0;
                defaultSelection++;
                if (defaultSelection > 8) {
                    menuState2 = 4;
                    phaseTimer = 30;
                    break;
                }
                menuState2 = 0;
                phaseTimer = 0;
                break;
            }
            case 3: {

                int thickness=0;
                // Reset before runScript, so anything runScript sets in inputLocked applies to
                // this tick's loop.
                inputLocked = false;
                currentState = 64;
                runScript();

                activeSprite = playerState;
                // Units are stepped only while musicOn is set.
                if (musicOn) {
                    for (int i = 0; i < 2; ++i) {
                        for (int j = 0; j < 11; ++j) {
                            final int[] array = units[i][j];
                            // Shifting by 8 leaves 8.8 fixed-point deltas. The squared sum is
                            // shifted back by 16, so the sqrt gives whole units. For example, dx =
                            // 3.0 gives 768, 768² >> 16 = 9, and the distance is 3.
                            final int n = playerState[0] - array[0] >> 8;
                            final int n2 = playerState[1] - array[1] >> 8;
                            array[29] = ruddyKingfisher.angleOf(n, n2) & 0xff;
                            array[30] = ruddyKingfisher.sqrt(n * n + n2 * n2 >> 16);
                            moveUnit(array, i);
                            // Keeps units inside x 0..96.0 (6291456) and y 0..160.0 (10485760)
                            // before they enter the cell grid.
                            if (array[0] < 0) {
                                array[0] = 0;
                            }
                            if (array[0] > 6291456) {
                                array[0] = 6291456;
                            }
                            if (array[1] < 0) {
                                array[1] = 0;
                            }

                            if (array[1] > 10485760) {
                                array[1] = 10485760;
                            }
                            // j<<1|i gives every unit a distinct key 0..21, the same order
                            // layoutUnits uses.
                            insertIntoCells(array, j << 1 | i);
                            final boolean updatePlayerState = updatePlayerState(array, i);
                            // A unit flagged 0x400 is selected only if updatePlayerState returned
                            // false, and unit 0 is never selected this way.
                            if ((array[10] & 0x400) != 0x0 && !updatePlayerState && j != 0) {
                                selectUnit(array, i);
                            }
                            final int[] array2 = array;
                            final int n3 = 10;
                            // The 0x400 flag lasts one tick, so it is cleared here on the unit and
                            // on both of its side's entity states.
                            array2[n3] &= ~0x400;
                            final int[] array3 = entityStates[i][0];
                            final int n4 = 10;
                            array3[n4] &= ~0x400;
                            final int[] array4 = entityStates[i][1];
                            final int n5 = 10;
                            array4[n5] &= ~0x400;
                            if (!inputLocked) {
                                // Action 28 with slot 42 at 0 is switched to 31 before
                                // advanceState steps it.
                                if (array[23] == 28 && array[42] == 0) {
                                    array[23] = 31;
                                }

                                advanceState(array);
                            }
                        }
                    }
                    // Player physics and cell collisions run once per tick, after every unit has
                    // moved and been inserted into the cells.
                    updatePlayerPhysics();
                    resolveCellCollisions();
                }

                break;
            }
        }
    }

}
