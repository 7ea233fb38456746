/*
 * Runs the per-tick control logic of a two-sided unit game drawn on a MIDP Canvas, with every
 * shown method sharing the static fields below. tickTimer drives handleInput, which buffers the
 * key bitmask and, depending on the value of currentState, steers units through steerUnit, fills
 * the cycleStep and alertLevel meters, or raises flags. decideActions sets the same flags and
 * bossPosition from random values when sideStates[activeSide][0] is 0. A committed attack is
 * recorded as attackLeft or attackRight, plus a target id packed as index << 1 | side in the
 * acting unit's field 28. Positions are 16.16 fixed point and angles run 0 to 255 per turn, with y
 * flipped to 160 minus y for one orientation.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so every instance shares one game, and the shown methods talk to each other
 * only through these fields.
 */
public class koreanRelictLongHornedBeetle extends Canvas implements Runnable {
    /** Key state bitmask. */
    public static int keyState;
    /**
     * Indexed units[side][index][field]; decideActions scans indices 0 to 10 of a side, and a unit
     * keeps its own index in field 13, its state code in field 25 and its facing angle (0 to 255)
     * in field 16.
     */
    private static int[][][] units;
    private static int aggression;
    /** Per-side state arrays. */
    public static int[][] sideStates;
    /**
     * Fields 0 and 1 are x and y in 16.16 fixed point, since isInZone shifts them right by 16;
     * field 19 receives the facing angle set by key steering.
     */
    private static int[] playerState;
    /**
     * Meter for key 16: rises by 20 per tick while held, capped at 100, and is read on release as
     * under 50 for the near target or 50 and over for the far one.
     */
    private static int cycleStep;
    /**
     * Meter for key 32, stepping by 20 up to 100 and copied into aggression on release.
     */
    private static int alertLevel;
    /**
     * Index of the side being processed; also the low bit of every packed target id.
     */
    private static int activeSide;
    // Ring buffer of 64 recent key states
    private static int[] inputQueue;
    /**
     * Both tables map a 4-bit direction mask from keyState to one of eight directions; dirTableA
     * is used exactly when mirrored equals whether matchMode is 2 or 4.
     */
    private static int[] dirTableA;
    private static int[] dirTableB;
    /**
     * Positions in inputQueue, wrapped with & 63.
     */
    private static int queueHead;
    private static int queueTail;
    /**
     * Ticks before the same direction may steer again; tickTimer decrements it and steerUnit
     * resets it to 3.
     */
    private static int moveCooldown;
    private static int lastMoveDir;
    private static int cameraFlags;
    public static int gameMode;
    private static int actionCooldown;
    public static int matchMode;
    /**
     * Indexed with & 255, so it holds one full turn of 256 entries; adding 64, a quarter turn, to
     * an index reads the cosine.
     */
    private static int[] sineTable;
    private static int[] targetUnit;
    private static int[] activeEntity;
    /**
     * Near target, chosen by a short charge; its field 13 packed with activeSide goes into the
     * acting unit's field 28.
     */
    private static int[] attackTarget;
    /**
     * Far target, chosen by a charge of 50 or more.
     */
    private static int[] altEntity;
    private static int[] currentEntity;
    private static int[] assistantRef;
    private static int[] chosenUnit;
    /**
     * Destination written by decideActions: [0] is x and [1] is y in 16.16 fixed point, [2] is
     * 204800 plus a random remainder or 0.
     */
    private static int[] bossPosition;
    /**
     * Set by steerUnit to 3 for a one-step turn and to 5 for a direct snap.
     */
    private static int animFrames;
    /**
     * attackLeft commits the near target and attackRight the far one; while either of them or
     * collided is set, key 16 cannot start a new charge.
     */
    private static boolean attackLeft;
    private static boolean attackRight;
    private static boolean collided;
    private static boolean attackFlag;
    private static boolean moving;
    private static boolean attackQueued;
    private static boolean escapeAllowed;
    private static boolean forceReset;
    /**
     * Index of the zone last matched by isInZone; left as it was when no zone matches.
     */
    private static int fleeLevel;
    private static boolean keepFarTarget;
    private static boolean keepNearTarget;
    private static boolean fadeFlag;
    private static boolean dirtyA;
    private static boolean dirtyB;
    private static boolean dirtyC;
    private static boolean needsRefresh;
    private static boolean cameraLocked;
    /**
     * Three inclusive rectangles of the form {x0, y0, x1, y1} in whole units.
     */
    private static int[][] zones;
    private static int timerA;
    private static int timerB;
    /**
     * Decremented on every handleInput call; a forced reset sets it to 3, so the next one can
     * happen only four calls later, when it drops below zero.
     */
    private static int reloadTimer = 0;
    private static int currentState;
    public static boolean mirrored = false;
    private static Image spriteSheet;
    private static int cameraY = 0;
    private static int cameraWorldY = 0;
    private static int[][] bridgePoints;
    private static byte[] bytesBuffer;

    private static Image backgroundImage;
    private static int tick;
    private static int countdown;
    private static boolean started = false;
    static {
        // Eight {x, y} pairs, filled once when the class loads.
        bridgePoints = new int[][] { { 196, 356 }, { 389, 308 }, { 859, 425 }, { 668, 473 },
                { 536, 441 }, { 599, 425 }, { 385, 372 }, { 324, 387 } };
    }
    /** Picks the computer-controlled side's actions for the current state. */
    private static void decideActions() {
        // Acts only for a side whose field 0 is 0; every branch except the 532480 one also needs
        // currentEntity in state 12.
        if (sideStates[activeSide][0] == 0) {
            // An existing near target is always preferred, then the far one; with neither, the
            // unit turns by nextRandom() % 55, and & 255 wraps the angle into 0..255 even if the
            // sum passes 255 or goes negative.
            if (currentState == 256 && currentEntity != null
                    && currentEntity[25] == 12) {
                if (attackTarget != null) {
                    keepNearTarget = true;
                    attackLeft = true;
                    // Packs the target index with the side in the low bit, e.g. unit 5 on side 1
                    // gives 5 << 1 | 1 = 11.
                    currentEntity[28] = attackTarget[13] << 1
                            | activeSide;
                } else if (altEntity != null) {
                    keepFarTarget = true;
                    attackRight = true;
                    currentEntity[28] = altEntity[13] << 1
                            | activeSide;
                } else {
                    currentEntity[16] += ruddyKingfisher.nextRandom() % 55;
                    currentEntity[16] &= 255;
                }
            }
            // actionCooldown is decremented only when the earlier conditions hold, because &&
            // short-circuits.
            if (currentState == 33554432 && currentEntity != null
                    && currentEntity[25] == 12
                    && --actionCooldown <= 0) {
                // Pushes the random offset to a size of at least 327680 (5 whole units), so the
                // destination never lies right at 3145728 (48 units); zero takes the else branch
                // and becomes -327680, and 200000 becomes 327680.
                int offset = ruddyKingfisher.nextRandom() % 655360;
                if (offset > 0) {
                    if (offset < 327680) {
                        offset = 327680;
                    }
                } else if (offset > -327680) {
                    offset = -327680;
                }
                // Each timer is 50 plus a remainder, so 50 to 99 when nextRandom() is
                // non-negative.
                timerA = 50 + ruddyKingfisher.nextRandom()
                        % 50;
                timerB = 50 + ruddyKingfisher.nextRandom()
                        % 50;
                bossPosition[0] = 3145728 + offset;
                bossPosition[2] = 204800 + ruddyKingfisher.nextRandom()
                        % 196608;
                attackFlag = true;
                moving = true;
            }
            if (currentState == 65536 && currentEntity != null
                    && currentEntity[25] == 12) {
                if (--actionCooldown <= 0) {
                    // Distance from playerState[1] to 10485760 (160 units); for a flipped side it
                    // becomes playerState[1] itself, the distance from zero.
                    int offset = 10485760 - playerState[1];
                    if (sideStates[activeSide][6] == 1) {
                        offset = 10485760 - offset;
                    }
                    // The low byte exceeds 64 for 191 of 256 values, so when the player is within
                    // 2621440 (40 units) of that edge the move is usually taken; otherwise a unit
                    // target is picked.
                    if ((ruddyKingfisher.nextRandom() & 0xFF) > 64 && offset < 2621440) {
                        int offset2 = ruddyKingfisher.nextRandom() % 655360;
                        if (offset2 > 0) {
                            if (offset2 < 327680) {
                                offset2 = 327680;
                            }
                        } else if (offset2 > -327680) {
                            offset2 = -327680;
                        }
                        timerA = 50
                                + ruddyKingfisher.nextRandom() % 50;
                        timerB = 50
                                + ruddyKingfisher.nextRandom() % 50;
                        moving = true;
                        bossPosition[0] = 3145728 + offset2;
                        // Heads for 100 or 10485660, each 100 fixed-point steps inside an end of
                        // the 0..10485760 range, depending on the flip flag.
                        bossPosition[1] = sideStates[activeSide][6] == 1 ? 100
                                : 10485660;
                        bossPosition[2] = 204800 + ruddyKingfisher
                                .nextRandom() % 196608;
                        attackFlag = true;
                    } else {
                        int[] best = null;
                        int bestScore = 0;
                        // Looks among the side's 11 units for one in state 0 or 76, not the acting
                        // unit, with field 30 under 50, behind it (smaller x) when
                        // currentEntity[20] is 0 and ahead otherwise; the highest field 30 wins
                        // and ties keep the lower index, and field 30 of 0 or less never qualifies
                        // because bestScore starts at 0.
                        for (int index = 0; index < 11; index++) {
                            int[] candidate = units[activeSide][index];
                            if ((candidate[25] == 0 || candidate[25] == 76)
                                    && index != currentEntity[13]
                                    && candidate[30] < 50
                                    && candidate[30] > bestScore) {
                                if (currentEntity[20] == 0) {
                                    if (candidate[0] < currentEntity[0]) {
                                        bestScore = candidate[30];
                                        best = candidate;
                                    }
                                } else if (candidate[0] > currentEntity[0]) {
                                    bestScore = candidate[30];
                                    best = candidate;
                                }
                            }
                        }
                        // With no candidate it falls back to findNearestUnit around the acting
                        // unit.
                        if (best == null) {
                            attackTarget = findNearestUnit(currentEntity, activeSide,
                                    0);
                        } else {
                            attackTarget = best;
                        }
                        keepNearTarget = true;
                        attackLeft = true;
                        currentEntity[28] = attackTarget[13] << 1
                                | activeSide;
                        // The destination copies the target's position, with [2] set to 0.
                        bossPosition[0] = attackTarget[0];
                        bossPosition[1] = attackTarget[1];
                        bossPosition[2] = 0;
                    }
                }
            }
            // 532480 has bits 13 and 19 set, so this runs in either of those states.
            if ((currentState & 532480) != 0 && --actionCooldown <= 0) {
                if (gameMode == 1) {
                    // Low-nibble values 11 to 15, 5 chances in 16, pick attackLeft, and the rest
                    // pick attackRight, each only if its target exists, so a tick can pass without
                    // any flag set.
                    if ((ruddyKingfisher.nextRandom() & 0xF) > 10) {
                        if (assistantRef != null) {
                            attackLeft = true;
                        }
                    } else if (chosenUnit != null) {
                        attackRight = true;
                    }
                } else if (gameMode == 2 && chosenUnit != null) {
                    attackRight = true;
                }
            }
            // 3072 covers bits 10 and 11.
            if ((currentState & 3072) != 0 && currentEntity != null
                    && currentEntity[25] == 12) {
                // % binds tighter than <<, so this is (nextRandom() % 20) in whole units added to
                // 48 units, then clamped to 20..76 units.
                bossPosition[0] = (ruddyKingfisher.nextRandom() % 20 << 16)
                        + 3145728;
                if (bossPosition[0] < 1310720) {
                    bossPosition[0] = 1310720;
                }
                if (bossPosition[0] > 4980736) {
                    bossPosition[0] = 4980736;
                }
                // 5242880 is 80 units, half of 160, and the player's half picks the band: 17 units
                // plus the random term clamped to 2..40 units, or 143 units plus it clamped to
                // 120..158 units.
                if (playerState[1] < 5242880) {
                    bossPosition[1] = (ruddyKingfisher.nextRandom() % 10 << 16) + 1114112;
                    if (bossPosition[1] > 2621440) {
                        bossPosition[1] = 2621440;
                    }
                    if (bossPosition[1] < 131072) {
                        bossPosition[1] = 131072;
                    }
                } else {
                    bossPosition[1] = (ruddyKingfisher.nextRandom() % 10 << 16) + 9371648;
                    if (bossPosition[1] > 10354688) {
                        bossPosition[1] = 10354688;
                    }
                    if (bossPosition[1] < 7864320) {
                        bossPosition[1] = 7864320;
                    }
                }
                // Whatever findNearestUnit returns for that random point becomes the target; a
                // null result leaves the flags untouched.
                attackTarget = findNearestUnit(bossPosition, activeSide, 0);
                if (attackTarget != null) {
                    keepNearTarget = true;
                    attackLeft = true;
                    currentEntity[28] = attackTarget[13] << 1
                            | activeSide;
                }
            }
        }
    }
    /**
     * Reads keyState, where bits 1, 2, 4 and 8 are directions and 16 and 32 are the two action
     * keys, and dispatches on currentState. Besides setting flags it may clear bits of keyState
     * itself, so later code in the same call, including the final needsRefresh test, sees the
     * edited value.
     */
    private static void handleInput() {
        // Both are recomputed each call, so they hold only for the tick that set them.
        keepNearTarget = false;
        keepFarTarget = false;
        int countA = 0;
        int countB = 0;
        int countC = 0;
        int countD = 0;
        if (keyState != 0) {
            // Only nonzero key states are queued; & 63 wraps the head, so 63 + 1 becomes 0.
            inputQueue[queueHead] = keyState;
            queueHead = queueHead + 1 & 63;
            // The tail is always moved up to the head afterwards, so a push leaves exactly the one
            // new entry between them, and that entry is handled here.
            if (queueTail != queueHead) {
                int tail = queueTail;
                // Applies only when currentState has none of bits 0, 1 and 4, the side is
                // key-driven, and playerState[10] has any of bits 5, 6 or 10.
                if ((currentState & 19) == 0
                        && sideStates[activeSide][0] == 1
                        && (playerState[10] & 1120) != 0) {
                    // Matches the exact key value, so combinations such as 16 | 1 miss every case;
                    // cases 1 to 10 are the single directions and the diagonals made of one of 1
                    // or 2 with one of 4 or 8.
                    switch (inputQueue[tail]) {
                    case 1:
                    case 2:
                    case 4:
                    case 5:
                    case 6:
                    case 8:
                    case 9:
                    case 10:
                        if (targetUnit != null && targetUnit[25] == 10) {
                            int dirIndex;
                            // True exactly when mirrored equals matchMode being 2 or 4; e.g.
                            // matchMode 2 with mirrored false fails it and uses dirTableB.
                            if ((matchMode != 2 && matchMode != 4 || mirrored)
                                    && (matchMode == 2 || matchMode == 4 || !mirrored)) {
                                dirIndex = dirTableA[inputQueue[tail]];
                            } else {
                                dirIndex = dirTableB[inputQueue[tail]];
                            }
                            // A direction index 0..7 shifted by 5 gives an angle in steps of 32
                            // out of 256, stored both as the unit's facing and in playerState[19].
                            playerState[19] = targetUnit[16] = dirIndex << 5
                                    & 255;
                        }
                        queueTail = queueHead;
                        break;

                    case 16:
                        if (targetUnit != null && targetUnit[25] == 10) {
                            if (alertLevel != 0) {
                                alertLevel = 0;
                            }
                            if (attackTarget != null && altEntity == null) {
                            }
                            // Key 16 fills the charge meter after clearing the alert meter; key 32
                            // below does the reverse and restores the facing from field 20.
                            cycleStep += 20;
                            if (cycleStep > 100) {
                                cycleStep = 100;
                            }
                        }
                        break;

                    case 32:
                        if (targetUnit != null && targetUnit[25] == 10) {
                            if (cycleStep != 0) {
                                cycleStep = 0;
                            }
                            alertLevel += 20;
                            if (alertLevel > 100) {
                                alertLevel = 100;
                            }
                            targetUnit[16] = targetUnit[20];
                        }
                        break;
                    }
                }
                queueTail = queueHead;
            }
        }
        // Runs every call, so the limit on forced resets counts ticks.
        reloadTimer--;
        // A charge in progress keeps the current targets flagged.
        if (attackTarget != null && cycleStep > 0) {
            keepNearTarget = true;
        }
        if (altEntity != null && cycleStep > 0) {
            keepFarTarget = true;
        }
        // With bits 0, 1 or 3 set, either action key restarts the round.
        if ((currentState & 11) != 0) {
            if ((keyState & 48) != 0) {
                resetRound();
            }
        } else if (currentState == 16) {
            if (keyState != 0) {
                attackQueued = true;
            }
        } else if ((currentState & 64) != 0) {
            if (targetUnit != null) {
                // Only the four direction bits are passed to steering.
                steerUnit(targetUnit, keyState & 15);
            }
            if (targetUnit != null && targetUnit[25] == 9) {
                // Once the meter passes 50 the held key is dropped, which forces the release path:
                // holding gives 20, 40, 60, and the next tick resolves with 60 toward the far
                // target, while letting go at 20 or 40 resolves toward the near one.
                if ((keyState & 16) != 0 && cycleStep > 50) {
                    keyState &= -17;
                }
                if ((keyState & 16) != 0 && cycleStep != 100
                        && !attackLeft && !collided && !attackRight) {
                    if (attackTarget != null) {
                        keepNearTarget = true;
                    }
                    if (altEntity != null) {
                        keepFarTarget = true;
                    }
                    cycleStep += 20;
                    if (cycleStep > 100) {
                        cycleStep = 100;
                    }
                } else if (cycleStep != 0) {
                    // resolveBattle reads cycleStep, so it must run before the meter is cleared.
                    resolveBattle();
                    cycleStep = 0;
                }
                // Key 32 fills alertLevel by 20 per tick up to 100 while no attack is pending; on
                // release the level becomes aggression and attackFlag is raised.
                if ((keyState & 32) != 0 && alertLevel != 100
                        && !attackFlag) {
                    alertLevel += 20;
                    if (cycleStep > 100) {
                        cycleStep = 100;
                    }
                } else if (alertLevel != 0) {
                    attackFlag = true;
                    aggression = alertLevel;
                    alertLevel = 0;
                }
            } else if (targetUnit != null && targetUnit[25] == 13) {
                // In state 13, key 16 forces a reset at most once every four ticks, and the key is
                // swallowed either way.
                if ((keyState & 16) != 0) {
                    if (reloadTimer < 0) {
                        forceReset = true;
                        reloadTimer = 3;
                    }
                    keyState = 0;
                }
                if ((keyState & 32) != 0) {
                    keyState = 0;
                    applyAction(targetUnit, -1, 0, 0, 48);
                }
            } else if (activeSide != 0) {
                if (reloadTimer < 0) {
                    forceReset = true;
                    reloadTimer = 3;
                }
                keyState = 0;
            }
        } else if (currentState == 256 && sideStates[activeSide][0] == 1) {
            if (currentEntity != null && currentEntity[25] == 12) {
                // The acting unit may not use key 1 while below x of 48 units, nor key 2 at or
                // above it; keyState itself is edited before steering.
                if (currentEntity[0] < 3145728) {
                    keyState &= -2;
                } else {
                    keyState &= -3;
                }
                steerUnit(currentEntity, keyState & 15);
                if ((keyState & 16) != 0 && cycleStep > 50) {
                    keyState &= -17;
                }
                if ((keyState & 16) != 0 && cycleStep != 100
                        && !attackLeft && !collided && !attackRight) {
                    if (attackTarget != null) {
                        keepNearTarget = true;
                    }
                    if (altEntity != null) {
                        keepFarTarget = true;
                    }
                    cycleStep += 20;
                    if (cycleStep > 100) {
                        cycleStep = 100;
                    }
                } else {
                    // On release the meter picks the target, under 50 the near one and 50 or more
                    // the far one, each only if it exists; the meter is then cleared either way.
                    if (cycleStep != 0) {
                        if (cycleStep < 50 && attackTarget != null) {
                            keepNearTarget = true;
                            attackLeft = true;
                            currentEntity[28] = attackTarget[13]
                                    << 1 | activeSide;
                        } else if (cycleStep >= 50 && altEntity != null) {
                            keepFarTarget = true;
                            attackRight = true;
                            currentEntity[28] = altEntity[13]
                                    << 1 | activeSide;
                        }
                    }
                    cycleStep = 0;
                }
            }
        } else if ((currentState & 532480) != 0
                && sideStates[activeSide][0] == 1) {
            if (currentEntity != null && currentEntity[25] == 12) {
                if ((keyState & 16) != 0 && cycleStep > 50) {
                    keyState &= -17;
                }
                if ((keyState & 16) != 0 && cycleStep != 100
                        && !attackLeft && !collided && !attackRight) {
                    if (attackTarget != null) {
                        keepNearTarget = true;
                    }
                    if (altEntity != null) {
                        keepFarTarget = true;
                    }
                    cycleStep += 20;
                    if (cycleStep > 100) {
                        cycleStep = 100;
                    }
                } else {
                    if (cycleStep != 0) {
                        // Same charge and release as above, but the release picks assistantRef or
                        // chosenUnit and writes no packed target id.
                        if (cycleStep < 50 && assistantRef != null) {
                            attackLeft = true;
                        } else if (cycleStep >= 50
                                && chosenUnit != null) {
                            attackRight = true;
                        }
                    }
                    cycleStep = 0;
                }
            }
        } else if (currentState == 2048
                && sideStates[activeSide][0] == 1) {
            // Direction keys raise one of four flags; when the mirror test fails, keys 4 and 8
            // swap their flags, and so do keys 1 and 2.
            if ((keyState & 4) != 0) {
                if ((matchMode != 2 && matchMode != 4 || mirrored)
                        && (matchMode == 2 || matchMode == 4 || !mirrored)) {
                    fadeFlag = true;
                } else {
                    dirtyA = true;
                }
            }
            if ((keyState & 8) != 0) {
                if ((matchMode != 2 && matchMode != 4 || mirrored)
                        && (matchMode == 2 || matchMode == 4 || !mirrored)) {
                    dirtyA = true;
                } else {
                    fadeFlag = true;
                }
            }
            if ((keyState & 1) != 0) {
                if ((matchMode != 2 && matchMode != 4 || mirrored)
                        && (matchMode == 2 || matchMode == 4 || !mirrored)) {
                    dirtyB = true;
                } else {
                    dirtyC = true;
                }
            }
            if ((keyState & 2) != 0) {
                if ((matchMode != 2 && matchMode != 4 || mirrored)
                        && (matchMode == 2 || matchMode == 4 || !mirrored)) {
                    dirtyC = true;
                } else {
                    dirtyB = true;
                }
            }
            if (currentEntity != null && currentEntity[25] == 12) {
                if ((keyState & 16) != 0 && cycleStep > 50) {
                    keyState &= -17;
                }
                // Here the release commits by meter value alone, with no check that a target
                // exists.
                if ((keyState & 16) != 0 && cycleStep != 100
                        && !attackLeft && !collided && !attackRight) {
                    cycleStep += 20;
                    if (cycleStep > 100) {
                        cycleStep = 100;
                    }
                } else {
                    if (cycleStep != 0) {
                        if (cycleStep < 50) {
                            attackLeft = true;
                        } else if (cycleStep >= 50) {
                            attackRight = true;
                        }
                    }
                    cycleStep = 0;
                }
            }
        } else if (currentState == 65536) {
            if ((keyState & 4) != 0) {
                if ((matchMode != 2 && matchMode != 4 || mirrored)
                        && (matchMode == 2 || matchMode == 4 || !mirrored)) {
                    fadeFlag = true;
                } else {
                    dirtyA = true;
                }
            }
            if ((keyState & 8) != 0) {
                if ((matchMode != 2 && matchMode != 4 || mirrored)
                        && (matchMode == 2 || matchMode == 4 || !mirrored)) {
                    dirtyA = true;
                } else {
                    fadeFlag = true;
                }
            }
            if ((keyState & 1) != 0) {
                if ((matchMode != 2 && matchMode != 4 || mirrored)
                        && (matchMode == 2 || matchMode == 4 || !mirrored)) {
                    dirtyB = true;
                } else {
                    dirtyC = true;
                }
            }
            if ((keyState & 2) != 0) {
                if ((matchMode != 2 && matchMode != 4 || mirrored)
                        && (matchMode == 2 || matchMode == 4 || !mirrored)) {
                    dirtyC = true;
                } else {
                    dirtyB = true;
                }
            }
            if (currentEntity != null && currentEntity[25] == 12) {
                // Charging works only while cameraLocked; otherwise key 32 leaves this state, with
                // keyState cleared first so the final key-16 test sees no keys.
                if (cameraLocked) {
                    if ((keyState & 16) != 0 && cycleStep > 50) {
                        keyState &= -17;
                    }
                    if ((keyState & 16) != 0 && cycleStep != 100
                            && !attackLeft && !collided && !attackRight) {
                        cycleStep += 20;
                        if (cycleStep > 100) {
                            cycleStep = 100;
                        }
                    } else {
                        if (cycleStep != 0) {
                            if (cycleStep < 50) {
                                attackLeft = true;
                            } else if (cycleStep >= 50) {
                                attackRight = true;
                            }
                        }
                        cycleStep = 0;
                    }
                } else if ((keyState & 32) != 0) {
                    keyState = 0;
                    currentEntity[26] = 22;
                    enterState(134217728, 32768);
                }
            }
        } else if (currentState == 33554432
                && sideStates[activeSide][0] == 1) {
            // Unlike the other states, this one maps directions to flags without the mirror swap.
            if ((keyState & 4) != 0) {
                fadeFlag = true;
            }
            if ((keyState & 8) != 0) {
                dirtyA = true;
            }
            if ((keyState & 1) != 0) {
                dirtyB = true;
            }
            if ((keyState & 2) != 0) {
                dirtyC = true;
            }
            if (currentEntity != null && currentEntity[25] == 12) {
                if ((keyState & 32) != 0) {
                    keyState = 0;
                    currentEntity[26] = 68;
                    enterState(134217728, 67108864);
                }
            }
        } else if (currentState == 134217728) {
            if ((keyState & 4) != 0) {
                if ((matchMode != 2 && matchMode != 4 || mirrored)
                        && (matchMode == 2 || matchMode == 4 || !mirrored)) {
                    fadeFlag = true;
                } else {
                    dirtyA = true;
                }
            }
            if ((keyState & 8) != 0) {
                if ((matchMode != 2 && matchMode != 4 || mirrored)
                        && (matchMode == 2 || matchMode == 4 || !mirrored)) {
                    dirtyA = true;
                } else {
                    fadeFlag = true;
                }
            }
            if ((keyState & 1) != 0) {
                if ((matchMode != 2 && matchMode != 4 || mirrored)
                        && (matchMode == 2 || matchMode == 4 || !mirrored)) {
                    dirtyB = true;
                } else {
                    dirtyC = true;
                }
            }
            if ((keyState & 2) != 0) {
                if ((matchMode != 2 && matchMode != 4 || mirrored)
                        && (matchMode == 2 || matchMode == 4 || !mirrored)) {
                    dirtyC = true;
                } else {
                    dirtyB = true;
                }
            }
            // Key 32 moves on to state 268435456, passing cameraFlags.
            if ((keyState & 32) != 0) {
                keyState = 0;
                enterState(268435456, cameraFlags);
            }
        } else if (currentState == 268435456) {
            if (currentEntity != null && currentEntity[25] == 12) {
                if ((keyState & 32) != 0 && alertLevel != 100
                        && !attackFlag) {
                    alertLevel += 20;
                    if (cycleStep > 100) {
                        cycleStep = 100;
                    }
                } else if (alertLevel != 0) {
                    attackFlag = true;
                    aggression = alertLevel;
                    alertLevel = 0;
                }
            }
        } else if (currentState == 4194304) {
            // Action keys are discarded in this state, so the final test cannot fire.
            if ((keyState & 48) != 0) {
                keyState = 0;
            }
        }
        // 994560 covers bits 8, 10, 11, 13, 16, 17, 18 and 19; && binds tighter than ||, so the
        // last alternative is unit index 0 in state 12.
        if ((currentState & 994560) != 0 && currentEntity != null
                && (currentEntity[25] == 11 || currentEntity[25] == 29
                || currentEntity[13] == 0 && currentEntity[25] == 12)
                && gameMode != 3 && (keyState & 16) != 0) {
            needsRefresh = true;
        }
    }
    /** Checks whether the player's position lies in one of the three zones and records which. */
    private static boolean isInZone() {
        // Shifting by 16 takes the whole-unit part of the fixed-point position.
        int x = playerState[0] >> 16;
        int y = playerState[1] >> 16;
        // The y axis is flipped when the other side's field 6 is 1, so zones need to be given for
        // one orientation only; e.g. y 30 becomes 130.
        if (activeSide == 1 && sideStates[0][6] == 1
                || activeSide == 0 && sideStates[1][6] == 1) {
            y = 160 - y;
        }
        // Bounds are inclusive and the first matching zone wins.
        for (int zone = 0; zone < 3; zone++) {
            if (x >= zones[zone][0] && x <= zones[zone][2]
                    && y >= zones[zone][1] && y <= zones[zone][3]) {
                fleeLevel = zone;
                return true;
            }
        }
        return false;
    }
    /**
     * Uses the same conversion and flip as isInZone, then returns true only for y from 0 to 53
     * inclusive; e.g. y 150 on a flipped board becomes 10 and passes.
     */
    private static boolean isInLowerBand() {
        int x = playerState[0] >> 16;
        int y = playerState[1] >> 16;
        if (activeSide == 1 && sideStates[0][6] == 1
                || activeSide == 0 && sideStates[1][6] == 1) {
            y = 160 - y;
        }
        if (y >= 0 && y <= 53) {
            return true;
        }
        return false;
    }
    /** Commits the charged action to the near or far target. */
    private static void resolveBattle() {
        int choice = 0;
        // A meter under 50 considers only the near target; at 50 or more the far one is preferred
        // and the near one is the fallback. A target whose field 13 is 0 never counts, so e.g.
        // cycleStep 60 with no far target and a near unit of index 3 on side 0 gives choice 1 and
        // a packed id of 6.
        if (cycleStep < 50) {
            if (attackTarget != null && attackTarget[13] != 0) {
                choice = 1;
            }
        } else if (altEntity != null && altEntity[13] != 0) {
            choice = 2;
        } else if (attackTarget != null && attackTarget[13] != 0) {
            choice = 1;
        }
        switch (choice) {
        case 0:
            // With no valid target the meter is just cleared and no attack flag is set.
            cycleStep = 0;
            break;

        case 1:
            attackLeft = true;
            keepNearTarget = true;
            targetUnit[28] = attackTarget[13] << 1 | activeSide;
            break;

        case 2:
            attackRight = true;
            keepFarTarget = true;
            targetUnit[28] = altEntity[13] << 1 | activeSide;
            break;
        }
        // Inside zone 0 or 1, per the last isInZone result, an allowed escape overrides the
        // attack: both flags are cleared, and collided blocks new charges.
        if (escapeAllowed && (fleeLevel == 0 || fleeLevel == 1)) {
            collided = true;
            attackLeft = false;
            attackRight = false;
        }
    }
    /**
     * Decrements the steering cooldown before handling input, so steerUnit in the same call sees
     * the new value; after a turn sets it to 3, the same direction can steer again on the third
     * call after.
     */
    private static void tickTimer() {
        moveCooldown--;
        handleInput();
    }
    /** Turns a unit toward the pressed direction. */
    private static void steerUnit(int[] unit, int dir) {
        // Skips when no direction is held; a repeated direction waits for the cooldown, but a new
        // direction acts at once.
        if (dir != 0
                && (moveCooldown <= 0 || lastMoveDir != dir)) {
            int targetDir;
            if ((matchMode != 2 && matchMode != 4 || mirrored)
                    && (matchMode == 2 || matchMode == 4 || !mirrored)) {
                targetDir = dirTableA[dir];
            } else {
                targetDir = dirTableB[dir];
            }
            // Angles use 256 per turn and 32 per direction, so >> 5 gives 0..7.
            int currentDir = unit[16] >> 5;
            int delta = targetDir - currentDir;
            // These pairs would give a wrapped or larger difference, e.g. target 1 from current 7
            // is -6, so they are forced to +2, a one-step turn upward, here from 7 to (7 + 1) & 7
            // = 0.
            if (targetDir == 1 && currentDir == 7 || targetDir == 0
                    && currentDir == 6 || targetDir == 6
                    && currentDir == 3 || targetDir == 0
                    && currentDir == 5 || targetDir == 2
                    && currentDir == 7 || targetDir == 4
                    && currentDir == 1) {
                delta = 2;
            }
            // These pairs are forced to -2, a one-step turn downward, e.g. target 7 from current 1
            // moves to 0.
            if (targetDir == 7 && currentDir == 1 || targetDir == 6
                    && currentDir == 0 || targetDir == 0
                    && currentDir == 3 || targetDir == 2
                    && currentDir == 5 || targetDir == 4
                    && currentDir == 7 || targetDir == 6
                    && currentDir == 1) {
                delta = -2;
            }
            int absDelta = delta;
            if (absDelta < 0) {
                absDelta = -absDelta;
            }
            // A difference of two directions turns only one step, with & 7 wrapping; any other
            // difference snaps straight to the target, e.g. current 1 and target 3 gives 2, while
            // current 1 and target 4 goes to 4 directly.
            if (absDelta == 2) {
                int nextDir;
                if (delta > 0) {
                    nextDir = currentDir + 1;
                } else {
                    nextDir = currentDir - 1;
                }
                targetDir = nextDir & 7;
                animFrames = 3;
            } else {
                animFrames = 5;
            }
            moveCooldown = 3;
            lastMoveDir = dir;
            // Converts the direction back to an angle, e.g. direction 2 gives 64.
            int angle = targetDir << 5;
            // State 9 compares the new angle with playerState[19], folded to 0..128; a turn of
            // more than 110, close to half a turn, triggers applyAction with code 32. The unit's
            // own field 16 is not set in this branch.
            if (unit[25] == 9) {
                int diff = playerState[19] - angle;
                if (diff < 0) {
                    diff = -diff;
                }
                if (diff > 128) {
                    diff = 256 - diff;
                }
                if (diff > 110 && unit[25] != 32) {
                    applyAction(unit, activeSide, 0, 0, 32);
                }
                playerState[19] = angle;
            } else if (unit[25] == 13) {
                // playerState[18] holds a packed id, so >> 1 drops the side bit and leaves the
                // leader's index.
                int[] leader = units[activeSide][playerState[18] >> 1];
                int diff = unit[29] - angle;
                int sign = diff > 0 ? 1 : -1;
                if (diff < -128 || diff > 128) {
                    int diff2 = sign * -1;
                }
                if (diff < 0) {
                    diff = -diff;
                }
                if (diff > 128) {
                    diff = 255 - diff;
                }
                // When the requested angle is within 16 of field 29 and field 30 is under 7, the
                // angle is replaced: it aims at a point beside the leader if playerState[10] bit 7
                // is set and the leader is in state 9 with a lower field 30, and otherwise it is
                // field 29 itself.
                if (diff < 16 && unit[30] < 7) {
                    if ((playerState[10] & 128) != 0
                            && leader[25] == 9
                            && leader[30] < unit[30]) {
                        int diff2 = unit[29] - leader[17];
                        int sign2 = diff2 > 0 ? 1 : -1;
                        if (diff2 < -128 || diff2 > 128) {
                            sign2 *= -1;
                        }
                        if (diff2 < 0) {
                            diff2 = -diff2;
                        }
                        if (diff2 > 128) {
                            int excess = 255 - diff2;
                        }
                        // The sign of field 29 minus the leader's field 17, inverted when the raw
                        // difference passes 128 either way, picks the side; the point lies 16
                        // angle units to that side of field 17, with sineTable scaled by 2, and
                        // the vector to it is shifted right by 8 before angleOf.
                        if (sign2 == -1) {
                            angle = ruddyKingfisher.angleOf(
                                    leader[0]
                                            + sineTable[leader[17] + 16 & 255]
                                            * 2 - unit[0]
                                            >> 8,
                                    leader[1]
                                            + sineTable[leader[17] + 16 + 64
                                                    & 255]
                                            * 2 - unit[1]
                                            >> 8);
                        } else {
                            angle = ruddyKingfisher.angleOf(
                                    leader[0]
                                            + sineTable[leader[17] - 16 & 255]
                                            * 2 - unit[0]
                                            >> 8,
                                    leader[1]
                                            + sineTable[leader[17] - 16 + 64
                                                    & 255]
                                            * 2 - unit[1]
                                            >> 8);
                        }
                    } else {
                        angle = unit[29];
                    }
                }
                unit[16] = angle;
            } else if (unit[25] == 12) {
                unit[16] = angle;
            }
        }
    }
    /** Returns false when the target unit's angle or range rules the action out. */
    private static boolean isTargetClear() {
        int none = -1;
        // side is 0 unless side 0's field 0 is 0, in which case it is 1.
        int side = 0;
        if (sideStates[side][0] == 0) {
            side = 1;
        }
        // With no target, nothing blocks the action.
        if (targetUnit == null) {
            return true;
        }
        int targetState = targetUnit[25];
        // On that side the target must be in state 0.
        if (activeSide == side && targetState != 0) {
            return false;
        }
        // A pending forced reset, or a positive field 27 outside state 32, passes without the
        // angle tests.
        if (forceReset || targetUnit[27] > 0 && targetUnit[25] != 32) {
            return true;
        }
        // angleOf of playerState fields 3 and 4 is compared with field 29 turned half a turn
        // (+128), and the difference is folded to 0..128.
        int distance = ruddyKingfisher.angleOf(playerState[3],
                playerState[4]);
        int targetHeight = targetUnit[30];
        int angleDiff = (targetUnit[29] + 128 & 255) - distance;
        if (angleDiff < 0) {
            angleDiff = -angleDiff;
        }
        if (angleDiff > 128) {
            angleDiff = 256 - angleDiff;
        }
        // A field 30 under 25 within a quarter turn of that direction blocks the action.
        if (targetHeight < 25 && angleDiff < 64) {
            return false;
        }
        if (activeEntity != null) {
            int facing = targetUnit[29] & 255;
            // The required field 30 is 50 when activeEntity[20] is 128 and the facing is within a
            // quarter turn of 0, or when it is 0 and the facing lies in 64..192; otherwise it is
            // 30. E.g. facing 200 with field 30 at 40 fails when activeEntity[20] is 128 and
            // passes when it is 0.
            if (activeEntity[20] == 128 && (facing > 192 || facing < 64)
                    || activeEntity[20] == 0 && facing <= 192
                            && facing >= 64) {
                if (targetHeight < 50) {
                    return false;
                }
            } else if (targetHeight < 30) {
                return false;
            }
        }
        return true;
    }
}
