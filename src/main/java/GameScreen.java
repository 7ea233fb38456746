/*
 * Advances one unit by one tick through a state machine keyed on sprite[25]. A shared table-driven
 * block runs first for most states from 39 to 59, and then a switch runs the logic for each state.
 * Units live in units[side][slot] and are named by a packed id, which is the slot shifted left one
 * with the side in the low bit; sprite[28] and playerState[18] hold such ids. Most states count
 * sprite[27] down and, when it reaches zero, pass the unit to applyAction with the follow-up state
 * from sprite[26]. Input edges, target references and the shared playerState array live in static
 * fields, so states pass data to each other through them rather than through return values.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Canvas subclass whose game data lives entirely in static fields, so every unit and the shared
 * playerState array are global to all instances.
 */
public class GameScreen extends Canvas implements Runnable {
    /**
     * Indexed by sprite[23]. Element [2] is the countdown value at which firing and hand-off
     * states act, and element [3] minus element [2] gives a frame window in state 31.
     */
    private static int[][] frameTable2;
    /**
     * Unit arrays indexed [side][slot]. A packed id decodes as units[id & 1][id >> 1], so id 5
     * means side 1, slot 2.
     */
    private static int[][][] units;
    /**
     * Two arrays per side. The flag word [10] of either one is tested for bit 1024 along with the
     * unit's own flags, and entry [0] also carries bit 8388608 for the table-driven states.
     */
    private static int[][][] entityStates;
    public static int difficulty;
    private static int[] extraData;
    private static int extraFlags;
    private static int[] targetX;
    private static int[] targetY;
    private static int[] ghostLimits;
    /**
     * Per-side settings. When [0] is 1 the branches that record targetUnit are taken, and [6]
     * picks which half of the heading circle and which y bound the side uses.
     */
    public static int[][] sideStates;
    /**
     * Shared array that several states reposition every tick: [0] to [2] are position and height,
     * [3] and [4] are per-tick steps, [10] holds flags, [18] is the packed id of the unit it is
     * tied to, and [19] is a heading.
     */
    private static int[] playerState;
    private static int[] activeSprite;
    private static int cycleStep;
    private static int alertLevel;
    private static int activeSide;
    private static int cameraFlags;
    public static int gameMode;
    private static int cooldown;
    private static int actionCooldown;
    /**
     * A 256-step circle. Index (a + 64) & 255 gives the quarter-turn-shifted value, so a pair of
     * lookups yields the x and y components for heading a.
     */
    private static int[] sineTable;
    /**
     * The unit the current side is working with. State 13 keeps running only while the unit is
     * this same reference, and the planning states clear it.
     */
    private static int[] targetUnit;
    private static int[] attackTarget;
    private static int[] altEntity;
    private static int[] currentEntity;
    private static int[] assistantRef;
    private static int[] chosenUnit;
    private static int[] bossPosition;
    private static int startX;
    private static int startY;
    private static int[] flags;
    private static int savedSide;
    private static int[] heldEntity;
    private static int attackType;
    private static int idleTicks;
    /**
     * Per-side value used by states 73 and 74 to clamp a y target to (bound + 3) << 16 from the
     * opposing side's edge.
     */
    private static int[] opponentBound;
    private static int direction;
    /**
     * attackLeft, attackRight, collided and attackFlag are one-shot input edges. Each state that
     * acts on one clears it, so the same press is not applied again on the next tick.
     */
    private static boolean attackLeft;
    private static boolean attackRight;
    private static boolean collided;
    private static boolean attackFlag;
    private static boolean moving;
    private static boolean forceReset;
    private static boolean needsRefresh;
    private static int timerA;
    private static int timerB;
    /**
     * Each record starts at (state - 39) * 7. Entries +3 and +4 are position offsets, +5 is the
     * state that follows the countdown, and +6 is a bit mask of behaviours.
     */
    private static int[] actionTable;
    /**
     * Read directly after findNearestUnit calls and compared with thresholds such as 262144, which
     * is 4 << 16.
     */
    private static int distance;
    /**
     * Bit mask of the game phase. States test single bits or groups of bits, and several steering
     * states require the exact value 64.
     */
    private static int currentState;
    private static char[] hintText;
    private static Image bannerImage;
    private static short[] glyphWidths;
    private static int albumEntry;
    private static int byteIndex;
    private static byte level;
    private static byte gameState2;
    private static byte[] dataBuffer;
    private static boolean started = false;

    /**
     * Runs one tick for the unit array sprite on the given side and returns whether the tick
     * counted as active. That is always true for the table-driven states, for state 15 and for
     * slot 0 in state 0, and otherwise true for states that set changed. Indices used throughout:
     * [25] state, [26] follow-up state, [27] countdown, [16] and [17] wanted and current facing,
     * [29] a stored facing copied back into both, and [10] flags, where bit 1024 gates most
     * decisions.
     */
    private static boolean updatePlayerState(int[] sprite, int side) {
        int dx = 0;
        int dy = 0;
        int stateId = sprite[25];
        boolean changed = false;
        int index = side;
        // The slot is read once, here. In state 0 a slot of 0 sends the unit straight to state 26.
        int slot = sprite[13];
        // states 39..59 (except 47 and 48) are table driven, seven entries per state in actionTable
        if (stateId >= 39 && stateId <= 59 && stateId != 47 && stateId != 48) {
            int[] entity = entityStates[index][0];
            // Example: state 41 gives base 14, so its flags are actionTable[20] and its follow-up
            // state is actionTable[19].
            int base = (sprite[25] - 39) * 7;
            changed = true;
            // direction defaults to 1. Flag 256 in the record flips it to -1, which mirrors both
            // the x offset below and the placement of playerState under flag 128.
            direction = 1;
            sprite[10] |= 1;
            if ((actionTable[base + 6] & 256) != 0) {
                direction = -1;
            }
            // Bit 8388608 on the side's first entity means the unit follows that entity. The x
            // offset comes from entry +3 scaled by direction, and entry +4 is subtracted from
            // index 2.
            if ((entity[10] & 8388608) != 0) {
                int[] array = entityStates[index][0];
                array[10] |= 1;
                if (stepSegment(entityStates[index][0])) {
                    copyRange(entityStates[index][0], sprite, 3, 3);
                }
                copyRange(entityStates[index][0], sprite, 0, 3);
                // Flag 4 makes playerState follow the same entity as the unit.
                if ((actionTable[base + 6] & 4) != 0) {
                    copyRange(entityStates[index][0], playerState, 0, 3);
                }
                sprite[0] += direction * actionTable[base + 3];
                sprite[2] -= actionTable[base + 4];
            } else if (sprite[2] <= 0 && sprite[27] <= 0) {
                if ((actionTable[base + 6] & 132) != 0) {
                    if (gameMode == 1 || gameMode == 2) {
                        enterState(262144, -1);
                    }
                    applyAction(sprite, index, 0, 0, 29);
                } else {
                    if ((playerState[10] & 64) == 0 && sprite[2] <= 0 && playerState[2] <= 0) {
                        applyAction(sprite, index, 0, 0, 26);
                    }
                }
            }
            // The entity is registered again on every tick with key 62 | index. Because index is 0
            // or 1, the key is 62 or 63.
            insertIntoCells(entityStates[index][0], 62 | index);
            // Flag 2 aims the unit at the first target point. targetX[0] is shifted left 10 before
            // subtracting playerState's x, and the difference is shifted down 8 before angleOf.
            if ((actionTable[base + 6] & 2) != 0) {
                dx = (targetX[0] << 10) - playerState[0] >> 8;
                dy = (targetY[0] << 10) - playerState[1] >> 8;
                sprite[17] = geometry.angleOf(dx, dy);
            } else if ((actionTable[base + 6] & 8) != 0) {
                if (gameMode == 3) {
                    sprite[17] = 128;
                } else {
                    sprite[17] = sprite[20];
                }
            }
            // Bit 1024 on the unit or on either side entity lets the unit select and order a
            // target, unless flag 16 suppresses it.
            if (((entityStates[index][0][10] & 1024) != 0 || (sprite[10] & 1024) != 0
                    || (entityStates[index][1][10] & 1024) != 0) &&
                    (actionTable[base + 6] & 16) == 0) {
                selectUnit(sprite, index);
                applyUnitOrder(sprite, index);
            }
            // The follow-up state from entry +5 starts here only on the exact tick the count
            // reaches zero while index 2 is also zero. Later ticks with a negative count depend on
            // the resting branch above.
            sprite[27]--;
            if (sprite[27] == 0 && sprite[2] == 0) {
                // With flag 32 in mode 1, gameState2 is set to 3 and the record is committed
                // before the follow-up state starts.
                if ((actionTable[base + 6] & 32) != 0 && gameMode == 1) {
                    gameState2 = 3;
                    commitRecord();
                }
                // In mode 4, flag 64 keeps the unit in this state. Instead it starts a 20-tick
                // cooldown, and only once the previous cooldown has run out.
                if (gameMode != 4 || (actionTable[base + 6] & 64) == 0) {
                    applyAction(sprite, index, 0, 0, actionTable[base + 5]);
                } else if (cooldown <= 0) {
                    cooldown = 20;
                }
            }
            // Flag 128 keeps playerState beside the unit on every tick: offset 24576 against
            // direction in x and raised by 16384. When sprite[23] is 6, the unit's position is
            // copied instead.
            if ((actionTable[base + 6] & 128) != 0) {
                clearAttackState(playerState);
                if (sprite[23] != 6) {
                    playerState[0] = sprite[0] - direction * 24576;
                    playerState[1] = sprite[1];
                    playerState[2] = sprite[2] + 16384;
                } else {
                    copyRange(sprite, playerState, 0, 3);
                }
            }
        }
        // The switch reads sprite[25] again instead of stateId, so a state stored there by the
        // block above is handled in this same call. Table states that have no case fall through to
        // the final return.
        switch (sprite[25]) {
            case 0:
                if (slot == 0) {
                    applyAction(sprite, index, 0, 0, 26);
                    return true;
                } else {
                    sprite[17] = sprite[29];
                    // While the countdown at index 27 is running it is only decremented. After
                    // that, counter 21 paces a range check.
                    if (sprite[27] == 0) {
                        // Any bit of 528400 in currentState restarts the pacing counter.
                        if ((currentState & 528400) != 0) {
                            sprite[21] = 0;
                        }
                        // The threshold is sprite[41] + (sprite[30] + 1) / 256. With sprite[41] =
                        // 10 and sprite[30] = 100 the added part is 0, so the check fires on the
                        // eleventh tick.
                        if (++sprite[21] > sprite[41] + (sprite[30] + 1) / 256) {
                            sprite[21] = 0;
                            int dxs = sprite[0] - sprite[18] >> 8;
                            int dys = sprite[1] - sprite[19] >> 8;
                            // 160000 is 400 squared. When the unit is more than 400 away (after
                            // the shift by 8) from its point at 18/19, state 1 takes it back;
                            // otherwise it only restores its wanted facing.
                            if (dxs * dxs + dys * dys > 160000) {
                                applyAction(sprite, index, sprite[18], sprite[19], 1);
                            } else {
                                sprite[16] = sprite[29];
                            }
                        }
                    } else {
                        sprite[27]--;
                    }
                }
                return changed;
            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 17:
            case 20:
            case 78:
                // These travel states share one rule: steer with mode 2, and when steerSegment
                // returns true, move on to the follow-up state in sprite[26].
                if (steerSegment(2, sprite)) {
                    applyAction(sprite, index, 0, 0, sprite[26]);
                }
                return changed;
            case 9:
                int heading = sprite[17];
                int moved = 0;
                // activeSprite and counter 48 are updated on every tick in this state, before any
                // target is selected.
                activeSprite = sprite;
                sprite[48]++;
                chooseNearTargets(sprite);
                chooseOtherSideTargets(sprite);

                // A side whose setting [0] is 0 is steered by steerUnit, except in mode 5. Any
                // other side records this unit as targetUnit.
                if (sideStates[index][0] == 0) {
                    if (gameMode != 5) {
                        steerUnit(sprite);
                    }
                } else {
                    targetUnit = sprite;
                }
                if ((sprite[10] & 1024) != 0) {
                    changed = true;
                    int speed = sprite[42];
                    // The unit turns toward playerState's heading byte. A positive gap above 128
                    // is folded to 255 minus the gap, so 240 becomes 15.
                    int dirByte = playerState[19] & 255;
                    if (dirByte != (sprite[16] & 255)) {
                        int diff = dirByte - sprite[16];
                        int sign = diff > 0 ? 1 : -1;
                        if (diff < -128 || diff > 128) {
                            sign *= -1;
                        }
                        int turnLimit = sprite[36];
                        if (diff < 0) {
                            diff = -diff;
                        } else if (diff > 128) {
                            diff = 255 - diff;
                        }
                        // A turn smaller than the limit at index 36 is taken freely, and
                        // playerState[5] is set to 16383 if it was 0. A larger turn lowers index 6
                        // by 12 (never below 128) and cuts this tick's speed to 220/256, so 256
                        // becomes 220.
                        if (diff < turnLimit) {
                            int snap = diff;
                            if (playerState[5] == 0) {
                                playerState[5] = 16383;
                            }
                        } else {
                            sprite[6] -= 12;
                            if (sprite[6] < 128) {
                                sprite[6] = 128;
                            }
                            speed = speed * 220 >> 8;
                        }
                        // Both facings snap to the new heading whatever the size of the turn.
                        sprite[16] = playerState[19];
                        sprite[17] = playerState[19];
                    }
                    // Input is handled in priority order: attack buttons, then collision, then
                    // attackFlag, and otherwise plain movement. Only one of these runs per tick. A
                    // right attack uses type 4 and a left attack type 1, aimed at the unit packed
                    // in sprite[28].
                    if (attackLeft || attackRight) {
                        int shotType = attackRight ? 4 : 1;
                        startAnimation(sprite, units[sprite[28] & 1][sprite[28] >> 1], shotType, -1);
                        attackLeft = false;
                        attackRight = false;
                        moved = 1;
                    } else if (collided) {
                        startAnimation(sprite, units[sprite[28] & 1][sprite[28] >> 1], 4, -1);
                        collided = false;
                        moved = 1;
                    } else if (attackFlag) {
                        // attackFlag is spent only when the facing already lies in the side's half
                        // of the circle: 0–63 or 192–255 when setting [6] is 0, and 64–191
                        // otherwise. If not, playerState's heading is forced to 0 or 128 and the
                        // flag stays set for a later tick.
                        int dirNow = sprite[17];
                        boolean side2 = true;
                        if (sideStates[index][6] == 0) {
                            if ((dirNow < 0 || dirNow >= 64) && (dirNow < 192 || dirNow >= 256)) {
                                side2 = false;
                                playerState[19] = 0;
                            }
                        } else if (dirNow < 64 || dirNow >= 192) {
                            side2 = false;
                            playerState[19] = 128;
                        }
                        if (side2) {
                            stopAnimation(sprite);
                            attackFlag = false;
                            moved = 1;
                        }
                    } else {
                        // Plain movement advances playerState by half of a step vector. pace is
                        // speed * 100 / 256 and the heading is rounded to a multiple of 32; for
                        // example, speed 512 gives pace 200, and heading 47 rounds to 32.
                        int pace = speed * 100 >> 8;
                        int dirBucket = (playerState[19] + 16 & 224) >> 5 << 5;
                        copyRange(sprite, playerState, 0, 2);
                        playerState[3] = sineTable[dirBucket] * pace >> 8;
                        playerState[4] = sineTable[dirBucket + 64 & 255] * pace >> 8;
                        playerState[0] += playerState[3] >> 1;
                        playerState[1] += playerState[4] >> 1;
                    }
                }
                // Steering with mode 84 runs only on ticks where no attack, collision or flag
                // action started.
                if (moved == 0) {
                    steerSegment(84, sprite);
                }
                // If the unit leaves this state on a side whose setting [0] is 1, forceReset is
                // raised, unless the new state is 37.
                if (sideStates[index][0] == 1 && sprite[25] != 9 && sprite[25] != 37) {
                    forceReset = true;
                }
                return changed;
            case 10:
                // On a side with setting 1, the unit stays the target reference for as long as it
                // is in this state.
                if (sideStates[index][0] == 1) {
                    targetUnit = sprite;
                }
                if ((sprite[10] & 1024) == 0) {
                    chooseNearTargets(sprite);
                    chooseOtherSideTargets(sprite);
                    // Without playerState flag 32 the unit drops back to state 0. If flag 32 and
                    // flag 1024 are both set and the countdown is spent, a non-zero slot on a side
                    // with setting 1 moves to state 13.
                    if ((playerState[10] & 32) == 0) {
                        applyAction(sprite, index, 0, 0, 0);
                    } else if (sprite[27] <= 0 && (playerState[10] & 1024) != 0) {
                        if (sideStates[index][0] == 1 && slot != 0) {
                            applyAction(sprite, index, 0, 0, 13);
                            targetUnit = sprite;
                        }
                    } else {
                        sprite[27]--;
                        clearAttackState(sprite);
                        sprite[10] |= 1;
                        // This decision block needs ghostLimits[3] of at least 306, sprite[30]
                        // under 5, and a non-zero cycleStep or alertLevel. State 69 is chosen on a
                        // side with setting 1 when cycleStep is positive; on other sides, where
                        // sprite[23] is not 2, it is chosen when the random value masked to 5 bits
                        // exceeds 25, which is 6 of its 32 values.
                        if ((playerState[10] & 1024) == 0 && ghostLimits[3] >= 306 && sprite[30] < 5
                                && (cycleStep != 0 || alertLevel != 0)) {
                            if ((sideStates[index][0] == 1 && cycleStep > 0)
                                    || (sprite[23] != 2 && sideStates[index][0] == 0
                                    && (geometry.nextRandom() & 31) > 25)) {
                                applyAction(sprite, index, 0, 0, 69);
                            }
                            // gap is (160 << 16) minus y, or y itself when index 20 is 128.
                            // Example: y = 9437184 gives 1048576, which is under 1638400 (25 <<
                            // 16), so the near branch runs.
                            int gap = 10485760 - sprite[1];
                            if (sprite[20] == 128) {
                                gap = 10485760 - gap;
                            }
                            // A near gap leads to state 70, or to 82 once alertLevel reaches 50,
                            // and a far gap leads to 71. The random gate here passes for 11 of 32
                            // values and also needs sprite[43] equal to 3 with x strictly between
                            // 37 << 16 and 59 << 16.
                            if ((sideStates[index][0] == 1 && alertLevel > 0)
                                    || (sprite[23] != 2 && sideStates[index][0] == 0
                                    && sprite[43] == 3 && sprite[0] > 2424832 && sprite[0] < 3866624
                                    && (geometry.nextRandom() & 31) > 20)) {
                                if (gap < 1638400) {
                                    if (alertLevel < 50) {
                                        applyAction(sprite, index, 0, 0, 70);
                                    } else {
                                        setAction(sprite, 35);
                                        sprite[17] = sprite[29];
                                        applyAction(sprite, index, 0, 0, 82);
                                    }
                                } else {
                                    applyAction(sprite, index, 0, 0, 71);
                                }
                            }
                        } else {
                            // Otherwise the unit only sets its shown action: 2 or 23 when
                            // playerState's height is at least 313344, else 3 or 31. The second
                            // value of each pair is used when alertLevel is non-zero.
                            if (sprite[30] < 5) {
                                if (playerState[2] >= 313344) {
                                    if (alertLevel == 0) {
                                        setAction(sprite, 2);
                                    } else {
                                        setAction(sprite, 23);
                                        sprite[17] = sprite[29];
                                    }
                                } else if (alertLevel > 0) {
                                    setAction(sprite, 31);
                                } else {
                                    setAction(sprite, 3);
                                }
                            }
                        }
                    }
                }
                return changed;
            case 11:
                // The unit becomes currentEntity. When steering completes and currentState has bit
                // 128 or 256, it faces 64 if its x is below 48 << 16 and 192 otherwise, then takes
                // its follow-up state.
                currentEntity = sprite;
                changed = true;
                if (steerSegment(42, sprite)) {
                    if ((currentState & 384) != 0) {
                        if (sprite[0] < 3145728) {
                            sprite[17] = 64;
                            sprite[16] = 64;
                        } else {
                            sprite[17] = 192;
                            sprite[16] = 192;
                        }
                    }
                    applyAction(sprite, index, 0, 0, sprite[26]);
                }
                // needsRefresh is a one-shot request shared with states 12 and 29. Whichever of
                // them runs first consumes it by calling updateAnchors.
                if (needsRefresh) {
                    needsRefresh = false;
                    updateAnchors();
                }
                if ((currentState & 50331648) != 0) {
                    activeSprite = sprite;
                }
                return changed;
            case 12:
                // The currentState masks below are tested in order and the first match wins. Each
                // one positions playerState, and most of them turn attack input into an action
                // plus a new game state.
                currentEntity = sprite;
                changed = true;
                if ((currentState & 33622016) == 0) {
                    activeSprite = sprite;
                }
                if (needsRefresh) {
                    needsRefresh = false;
                    updateAnchors();
                }
                // playerState sits frames - 1 steps ahead along the facing, each step being sine *
                // 275 / 256. With sprite[22] = 3 that is two steps, at height 332800.
                if ((currentState & 384) != 0) {
                    int frames = sprite[22];
                    playerState[0] = sprite[0] + (frames - 1) * (sineTable[sprite[17]] * 275 >> 8);
                    playerState[1] = sprite[1] + (frames - 1) * (sineTable[sprite[17] + 64 & 255] * 275 >> 8);
                    playerState[2] = 332800;
                    playerState[19] = sprite[17];
                    playerState[5] = 0;
                    setAction(sprite, 36);
                    chooseNearTargets(sprite);
                    chooseOtherSideTargets(sprite);
                    if (attackLeft || attackRight) {
                        applyAction(sprite, index, playerState[0], playerState[1], 23);
                        enterState(128, 0);
                    }
                } else if ((currentState & 12288) != 0) {
                    setAction(sprite, 29);
                    sprite[17] = sprite[29];
                    if (attackLeft || attackRight) {
                        applyAction(sprite, index, playerState[0], playerState[1], 15);
                        enterState(4096, 0);
                    }
                } else if ((currentState & 786432) != 0) {
                    setAction(sprite, 46);
                    sprite[17] = sprite[20];
                    // playerState is placed along facing 20 at half of the combined reach: index
                    // 11 of the unit plus index 11 of playerState.
                    playerState[0] = sprite[0] + (sineTable[sprite[17]] * (sprite[11] + playerState[11]) >> 8) / 2;
                    playerState[1] = sprite[1]
                            + (sineTable[sprite[17] + 64 & 255] * (sprite[11] + playerState[11]) >> 8) / 2;
                    playerState[2] = 281600;
                    playerState[5] = 0;
                    if (attackLeft || attackRight) {
                        applyAction(sprite, index, playerState[0], playerState[1], 30);
                        enterState(4096, 0);
                    }
                } else if ((currentState & 3584) != 0) {
                    sprite[17] = sprite[29];
                    if (attackLeft || attackRight) {
                        applyAction(sprite, index, playerState[0], playerState[1], 18);
                        enterState(512, 0);
                    }
                } else if ((currentState & 229376) != 0) {
                    sprite[17] = sprite[29];
                    if (attackLeft || attackRight || attackFlag) {
                        applyAction(sprite, index, playerState[0], playerState[1], 22);
                        enterState(32768, 0);
                    }
                } else if ((currentState & 117440512) != 0) {
                    sprite[17] = sprite[29];
                    if (attackFlag) {
                        applyAction(sprite, index, playerState[0], playerState[1], 68);
                        enterState(67108864, 0);
                    }
                } else if (currentState == 268435456) {
                    sprite[17] = sprite[29];
                    if (attackFlag) {
                        applyAction(sprite, index, playerState[0], playerState[1], sprite[26]);
                        enterState(cameraFlags, 0);
                    }
                } else {
                    sprite[17] = sprite[29];
                }
                return changed;
            case 13:
                // The unit stays in this state only while it is the target reference of a side
                // with setting 1 during currentState 64. On any other tick it returns to state 0
                // and the reference is cleared.
                if (sprite == targetUnit && sideStates[index][0] == 1 && currentState == 64) {
                    // Once sprite[30] is past getMaxFrames for the unit, it restores its wanted
                    // facing before steering.
                    if (sprite[30] > getMaxFrames(sprite)) {
                        sprite[16] = sprite[29];
                    }
                    steerSegment(320, sprite);
                    if ((playerState[10] & 128) == 0 && sprite[30] < 6
                            && angleDiff(sprite[29], sprite[17]) < 16) {
                        if (sprite[30] < 7) {
                            sprite[16] = sprite[29];
                        }
                    }
                } else {
                    applyAction(sprite, index, 0, 0, 0);
                    targetUnit = null;
                }
                return changed;
            case 14:
            // There is no break after 77. These states mark the tick as active and then share
            // state 83's countdown to the follow-up state.
            case 72:
            case 77:
                changed = true;
            case 83:
                if (--sprite[27] <= 0) {
                    applyAction(sprite, index, 0, 0, sprite[26]);
                }
                return changed;
            // On bit 1024 of the unit or of the side's second entity, playerState is tied to this
            // unit by packed id. A left attack targets assistantRef with type 1 and a right attack
            // targets chosenUnit with type 4. assistantRef is cleared whether or not it was used.
            case 15: {
                changed = true;
                steerSegment(10, sprite);
                if ((sprite[10] & 1024) != 0 || (entityStates[index][1][10] & 1024) != 0) {
                    playerState[18] = sprite[13] << 1 | side;
                    if (attackLeft) {
                        if (assistantRef != null) {
                            startAnimation(sprite, assistantRef, 1, 64);
                        }
                        attackLeft = false;
                    } else if (attackRight) {
                        if (chosenUnit != null) {
                            startAnimation(sprite, chosenUnit, 4, 64);
                        }
                        attackRight = false;
                    }
                    assistantRef = null;
                }
                return true;
            }
            case 16:
                if ((currentState & 532480) == 0 && (playerState[10] & 32) != 0) {
                    applyAction(sprite, index, 0, 0, 0);
                }
                return changed;
            case 18: {
                // actionCooldown is reset to 10 on every tick in this state.
                actionCooldown = 10;
                changed = true;
                steerSegment(76, sprite);
                if ((sprite[10] & 1024) != 0) {
                    playerState[18] = sprite[13] << 1 | side;
                    // The first result is discarded and only the shared distance is tested. Under
                    // 262144, the nearest unit of the active side is fetched again and targeted;
                    // otherwise the animation aims at bossPosition.
                    findNearestUnit(bossPosition, activeSide, 0);
                    if (distance < 262144) {
                        attackTarget = findNearestUnit(bossPosition, activeSide, 0);
                        startAnimation(sprite, attackTarget, 4, -1);
                    } else {
                        startAnimation(sprite, bossPosition, 4, -1);
                    }
                }
                return changed;
            }
            case 21:
                // When none of the currentState bits in 402898944 are set, the unit waits out its
                // countdown and returns to state 0. Otherwise it steers, and on arrival it
                // restores its facing and clears its attack state.
                if ((currentState & 402898944) == 0) {
                    if (--sprite[27] <= 0) {
                        applyAction(sprite, index, 0, 0, 0);
                    }
                } else if (steerSegment(130, sprite)) {
                    sprite[17] = sprite[29];
                    clearAttackState(sprite);
                }
                return changed;
            case 22: {
                changed = true;
                steerSegment(2, sprite);
                // attackFlag ends the action and sets moving for the next planning step. Attack
                // input targets the nearest active-side unit when distance is under 262144;
                // otherwise both timers are reset to 50 and all input is cleared.
                if ((sprite[10] & 1024) != 0) {
                    playerState[18] = sprite[13] << 1 | side;
                    if (attackFlag) {
                        stopAnimation(sprite);
                        attackFlag = false;
                        moving = true;
                    } else if (attackLeft || attackRight) {
                        findNearestUnit(bossPosition, activeSide, 0);
                        if (distance < 262144) {
                            attackTarget = findNearestUnit(bossPosition, activeSide, 0);
                            startAnimation(sprite, attackTarget, distance > 393216 ? 4 : 1, 64);
                            attackLeft = false;
                            attackRight = false;
                        } else {
                            timerA = 50;
                            timerB = 50;
                            stopAnimation(sprite);
                            attackFlag = false;
                            moving = true;
                            attackLeft = false;
                            attackRight = false;
                        }
                    }
                    // Game state 64 is entered on every tick where bit 1024 is set, after any
                    // input has been handled.
                    enterState(64, -1);
                }
                return changed;
            }
            case 23:
                // Three moments depend on the countdown. At zero the follow-up state starts. At
                // frameTable2[sprite[23]][2], setupShot runs toward the unit packed in sprite[28]
                // and that unit enters state 10. Before that frame, playerState is kept ahead of
                // the unit.
                actionCooldown = 5;
                sprite[27]--;
                if (sprite[27] == 0) {
                    applyAction(sprite, index, 0, 0, sprite[26]);
                }
                if (sprite[27] == frameTable2[sprite[23]][2]) {
                    int[] array = units[sprite[28] & 1][sprite[28] >> 1];
                    setupShot(playerState, array, 4);
                    applyAction(array, sprite[28] & 1, 0, 0, 10);
                    attackLeft = false;
                    attackRight = false;
                }
                if (sprite[27] > frameTable2[sprite[23]][2]) {
                    int frames = sprite[22];
                    // Before the key frame, playerState is frames - 2 steps ahead and rises 25600
                    // per frame above 332800. With sprite[22] = 4 that is two steps at height
                    // 435200.
                    playerState[0] = sprite[0] + (frames - 2) * (sineTable[sprite[17]] * 275 >> 8);
                    playerState[1] = sprite[1] + (frames - 2) * (sineTable[sprite[17] + 64 & 255] * 275 >> 8);
                    playerState[2] = 332800 + frames * 25600;
                    playerState[5] = 0;
                }
                return changed;
            case 24:
            case 25:
                sprite[17] = sprite[29];
                return changed;
            // There is no break, so after the countdown check this state also runs all of state
            // 26's logic on the same tick.
            case 61:
                if (--sprite[27] <= 0) {
                    applyAction(sprite, index, 0, 0, 26);
                }
            case 26:
                // Outside mode 3, the unit keeps action 28 while it is still steering in game
                // state 64 and playerState lacks flag 256. Any other outcome clears its attack
                // state and shows action 8.
                if (gameMode != 3) {
                    if (!steerSegment(9, sprite) && (playerState[10] & 256) == 0
                            && currentState == 64) {
                        setAction(sprite, 28);
                    } else {
                        clearAttackState(sprite);
                        setAction(sprite, 8);
                    }
                } else {
                    clearAttackState(sprite);
                    setAction(sprite, 8);
                }
                // Both facings return to the stored one before refreshUnit and handleUnitAi are
                // called.
                sprite[16] = sprite[17] = sprite[29];
                refreshUnit(index, sprite);
                handleUnitAi(index, sprite);
                return changed;
            case 27: {
                int onScreen = 0;
                // onScreen is set when x is within 29 << 16 of 48 << 16 and y lies in (0, 27 <<
                // 16) or (133 << 16, 160 << 16), with all bounds exclusive.
                int relX = playerState[0] - 3145728;
                int relY = playerState[1];
                if (relX > -1900544 && relX < 1900544
                        && ((relY > 0 && relY < 1769472) || (relY > 8716288 && relY < 10485760))) {
                    onScreen = 1;
                }
                // While the other side is active in game state 64 and playerState is inside that
                // area, only a unit with sprite[30] under 3 switches to state 28. Otherwise the
                // unit returns to state 26.
                if (activeSide != index && (currentState & 64) != 0 && onScreen != 0) {
                    if (sprite[30] < 3) {
                        applyAction(sprite, index, 0, 0, 28);
                    }
                } else {
                    applyAction(sprite, index, 0, 0, 26);
                }
                int savedTarget = playerState[18];
                computeMoveTarget(index, sprite, playerState);
                // After counter 50 expires it is set back to 1, so from then on index 49 halves on
                // every tick: 40, 20, 10, 5, 2, 1, 0.
                if (sprite[50] > 0 && --sprite[50] == 0) {
                    sprite[49] >>= 1;
                    sprite[50] = 1;
                }
                if (steerSegment(9, sprite)) {
                    clearAttackState(sprite);
                }
                sprite[16] = sprite[17] = sprite[29];
                return changed;
            }
            case 28:
                // The attack state is cleared on every tick. When the next state is 26 and bit
                // 1024 is set on the unit or on the side's second entity, the unit selects a
                // target and game state 262144 begins, except in modes 3 and 4.
                clearAttackState(sprite);
                if (--sprite[27] <= 0) {
                    applyAction(sprite, index, 0, 0, sprite[26]);
                }
                if (((sprite[10] & 1024) != 0 || (entityStates[index][1][10] & 1024) != 0)
                        && sprite[26] == 26) {
                    selectUnit(sprite, index);
                    clearAttackState(playerState);
                    if (gameMode != 3 && gameMode != 4) {
                        enterState(262144, -1);
                    }
                }
                changed = true;
                return changed;
            case 29: {
                currentEntity = sprite;
                if (needsRefresh) {
                    needsRefresh = false;
                    updateAnchors();
                }
                // Because of the && order, steerSegment is called only after the countdown has
                // expired during game state 262144. Arrival then moves the game to state 524288.
                if (--sprite[27] <= 0 && currentState == 262144 && steerSegment(10, sprite)) {
                    enterState(524288, 0);
                }
                // playerState is kept sprite[11] in front of the unit, along the heading rounded
                // to one of eight directions, at height 281600 with index 5 cleared.
                int dirIdx = (sprite[17] + 16 & 224) >> 5 << 5;
                playerState[0] = sprite[0] + (sineTable[dirIdx] * sprite[11] >> 8);
                playerState[1] = sprite[1] + (sineTable[dirIdx + 64 & 255] * sprite[11] >> 8);
                playerState[2] = 281600;
                playerState[5] = 0;
                return changed;
            }
            case 30:
                // The unit faces whichever of assistantRef or chosenUnit matches the pending
                // input. If there is neither, dx and dy stay 0 and angleOf receives (0, 0).
                if (attackLeft) {
                    if (assistantRef != null) {
                        dx = assistantRef[0] - sprite[0] >> 8;
                        dy = assistantRef[1] - sprite[1] >> 8;
                    }
                } else if (attackRight && chosenUnit != null) {
                    dx = chosenUnit[0] - sprite[0] >> 8;
                    dy = chosenUnit[1] - sprite[1] >> 8;
                }
                sprite[17] = geometry.angleOf(dx, dy) & 255;
                sprite[27]--;
                if (sprite[27] == 0) {
                    applyAction(sprite, index, 0, 0, sprite[26]);
                }
                // At the key frame, playerState is tied to this unit and sent to the chosen
                // target, which enters state 10. assistantRef and both inputs are cleared, and
                // game state 64 begins even when no target existed.
                if (sprite[27] == frameTable2[sprite[23]][2]) {
                    playerState[18] = sprite[13] << 1 | side;
                    if (attackLeft) {
                        if (assistantRef != null) {
                            setupShot(playerState, assistantRef, 1);
                            applyAction(assistantRef, index, 0, 0, 10);
                        }
                        attackLeft = false;
                    } else if (attackRight) {
                        if (chosenUnit != null) {
                            setupShot(playerState, chosenUnit, 4);
                            applyAction(chosenUnit, -1, 0, 0, 10);
                        }
                        attackRight = false;
                    }
                    enterState(64, 0);
                    assistantRef = null;
                    attackRight = false;
                    attackLeft = false;
                }
                return changed;
            case 31: {
                int maxGap = 10;
                // ratio is (256 - playerState[3]) / (playerState[4] + 1). For example, 56 and 19
                // give 200 / 20 = 10, which meets the default maxGap of 10 and starts the
                // follow-up state.
                int ratio = (256 - playerState[3]) / (playerState[4] + 1);
                // When the follow-up state is 55, the allowed gap is frameTable2[15]'s window:
                // element 3 minus element 2.
                if (sprite[26] == 55) {
                    maxGap = frameTable2[15][3] - frameTable2[15][2];
                }
                if (ratio <= maxGap) {
                    applyAction(sprite, index, 0, 0, sprite[26]);
                }
                // This check runs after the ratio test, so if playerState lacks flag 64, state 26
                // is also issued on the same tick.
                if ((playerState[10] & 64) == 0) {
                    applyAction(sprite, index, 0, 0, 26);
                }
                return changed;
            }
            case 32:
                // Flag 512 is set on playerState on every tick of this state, and the unit moves
                // to state 9 when its countdown ends.
                activeSprite = sprite;
                playerState[10] |= 512;
                if (--sprite[27] <= 0) {
                    applyAction(sprite, index, 0, 0, 9);
                }
                return changed;
            case 34:
                steerSegment(12, sprite);
                // The unit leaves for its follow-up state once playerState gains flag 128 or the
                // game leaves state 64.
                if ((playerState[10] & 128) != 0 || currentState != 64) {
                    applyAction(sprite, index, 0, 0, sprite[26]);
                }
                return changed;
            case 36:
                // Units other than attackTarget and altEntity go back to their point at 18/19
                // through state 1. Those two are pushed five sine lengths forward along their
                // facing when sprite[30] exceeds 13, or back when it is under 9, and counter 50 is
                // set to 20.
                if (sprite != attackTarget && sprite != altEntity) {
                    applyAction(sprite, index, sprite[18], sprite[19], 1);
                }
                if (sprite == attackTarget || sprite == altEntity) {
                    int rank = sprite[30];
                    int facing = sprite[29];
                    if (rank > 13) {
                        setPlayerPosition(sprite, sprite[0] + sineTable[facing & 255] * 5,
                                sprite[1] + sineTable[facing + 64 & 255] * 5);
                        setAction(sprite, 28);
                    }
                    if (rank < 9) {
                        setPlayerPosition(sprite, sprite[0] - sineTable[facing & 255] * 5,
                                sprite[1] - sineTable[facing + 64 & 255] * 5);
                        setAction(sprite, 0);
                    }
                    sprite[50] = 20;
                }
                if (steerSegment(10, sprite)) {
                    clearAttackState(sprite);
                    setAction(sprite, 31);
                }
                return changed;
            case 37:
                changed = true;
                // At the key frame, setupShot runs toward extraData with extraFlags, and extraData
                // enters state 10 unless it is bossPosition. At zero the follow-up state is
                // applied with side -1, and a cameraFlags value of -1 leaves the game state
                // unchanged.
                sprite[27]--;
                if (sprite[27] == frameTable2[sprite[23]][2]) {
                    setupShot(playerState, extraData, extraFlags);
                    if (extraData != bossPosition) {
                        applyAction(extraData, -1, 0, 0, 10);
                    }
                }
                if (sprite[27] == 0) {
                    applyAction(sprite, -1, 0, 0, sprite[26]);
                    if (sideStates[activeSide][0] == 1 && extraData != bossPosition) {
                        targetUnit = extraData;
                    }
                    if (cameraFlags != -1) {
                        enterState(cameraFlags, 0);
                    }
                }
                return changed;
            case 38:
                changed = true;
                sprite[27]--;
                if (sprite[27] == frameTable2[sprite[23]][2]) {
                    // At the key frame, if moving is pending the plan comes from applyTactic and
                    // moving is consumed; otherwise chooseAction supplies the plan.
                    if (moving) {
                        updateSegmentPoints(sprite, applyTactic(sprite, index));
                        moving = false;
                    } else {
                        updateSegmentPoints(sprite, chooseAction(sprite, index));
                    }
                }
                if (sprite[27] == 0) {
                    applyAction(sprite, index, 0, 0, sprite[26]);
                    if (sideStates[activeSide][0] == 1) {
                        targetUnit = null;
                    }
                }
                return changed;
            case 48: {
                // otherId is playerState's packed id, so units[otherId & 1][otherId >> 1] is the
                // unit tied to playerState. The tick sets attackType to 1, 2 or 3, and always sets
                // idleTicks to 10.
                int otherId = playerState[18];
                attackType = 1;
                idleTicks = 10;
                // With bit 33554432 set and the other unit on the opposing side, the angle from
                // that unit to this one is compared with its facing. A difference between 80 and
                // 176 steps opens a random check that passes for 25 of 64 values; a second draw
                // under 20 of 64 then picks type 3, otherwise type 2.
                if ((sprite[10] & 33554432) != 0 && (otherId & 1) != index) {
                    int angle = geometry.angleOf(sprite[0] - units[otherId & 1][otherId >> 1][0], sprite[1] - units[otherId & 1][otherId >> 1][1]);
                    int diff = angleDiff(units[otherId & 1][otherId >> 1][17], angle);
                    if (diff > 80 && diff < 176 && (geometry.nextRandom() & 63) < 25) {
                        if ((geometry.nextRandom() & 63) < 20) {
                            attackType = 3;
                        } else {
                            attackType = 2;
                        }
                        // When a special type is chosen, this unit's position, the opposing side
                        // (in savedSide) and this unit (in flags) are recorded before
                        // vibrate2(300) is called.
                        startX = sprite[0];
                        startY = sprite[1];
                        savedSide = index ^ 1;
                        flags = sprite;
                        vibrate2(300);
                    }
                }
                if ((sprite[10] & 1024) != 0 || (sprite[10] & 33554432) != 0) {
                    // On contact with an opposing unit in state 9, one with sprite[30] of 3 or
                    // more drops to state 0, and this call returns early, skipping the decay and
                    // the shared countdown below. A weaker unit goes to state 77, or to 86 as
                    // heldEntity when attackType is 3, nothing is held yet, and its index 51 is 0.
                    if ((otherId & 1) != index && units[otherId & 1][otherId >> 1][25] == 9) {
                        if (units[otherId & 1][otherId >> 1][30] >= 3) {
                            applyAction(units[otherId & 1][otherId >> 1], index ^ 1, 0, 0, 0);
                            selectUnit(sprite, index);
                            applyAction(sprite, index, 0, 0, 9);
                            return changed;
                        } else {
                            if (attackType != 3 || heldEntity != null || units[otherId & 1][otherId >> 1][51] != 0) {
                                applyAction(units[otherId & 1][otherId >> 1], index ^ 1, 0, 0, 77);
                            } else {
                                heldEntity = units[otherId & 1][otherId >> 1];
                                applyAction(units[otherId & 1][otherId >> 1], index ^ 1, 0, 0, 86);
                            }
                            selectUnit(sprite, index);
                            applyAction(sprite, index, 0, 0, 9);
                        }
                    } else {
                        // In every other contact case the tied unit is put into state 9.
                        applyAction(units[otherId & 1][otherId >> 1], index ^ 1, 0, 0, 9);
                    }
                }
                // Velocity decays to 230/256 per tick, so 1000 becomes 898, and the facing follows
                // the decayed vector. There is no break, so state 47's countdown also runs.
                sprite[3] = sprite[3] * 230 >> 8;
                sprite[4] = sprite[4] * 230 >> 8;
                sprite[17] = geometry.angleOf(sprite[3], sprite[4]);
            }
            case 47:
                changed = true;
                // Once the count has dropped below frameTable2[sprite[23]][2], the attack state is
                // cleared on every tick until the countdown reaches zero.
                sprite[27]--;
                if (sprite[27] == 0) {
                    applyAction(sprite, index, 0, 0, sprite[26]);
                } else if (sprite[27] < frameTable2[sprite[23]][2]) {
                    clearAttackState(sprite);
                }
                return changed;
            case 62: {
                int handled = 0;
                // The unit reacts only while the other side is active in game state 64 and
                // playerState is tied to this unit's packed id. It moves to state 63 when
                // sprite[30] is under 5 and counter 50 exceeds 30, or to 34 when playerState has
                // no flags at all.
                if (activeSide != index && (currentState & 64) != 0 && sprite[28] == playerState[18]) {
                    if (sprite[30] < 5 && sprite[50] > 30) {
                        applyAction(sprite, index, 0, 0, 63);
                        handled = 1;
                    } else if (playerState[10] == 0) {
                        applyAction(sprite, index, 0, 0, 34);
                    }
                } else {
                    applyAction(sprite, index, 0, 0, 0);
                }
                int targetId = playerState[18];
                stepPlayer(index, sprite, playerState);
                // While index 49 is above 5, it drops by 4 (never below 0) each time counter 50
                // expires, and the counter restarts at 5 + (25 * difficulty * (256 - sprite[39])
                // >> 8). Difficulty 2 with sprite[39] = 128 gives 5 + 25 = 30 ticks.
                if (sprite[49] > 5) {
                    if (sprite[50] > 0 && --sprite[50] == 0) {
                        sprite[49] -= 4;
                        if (sprite[49] < 0) {
                            sprite[49] = 0;
                        }
                        sprite[50] = 5 + (25 * difficulty * (256 - sprite[39]) >> 8);
                        setAction(sprite, 28);
                    }
                } else {
                    int[] other = units[targetId & 1][targetId >> 1];
                    // The post-increment compares the old value, so state 48 needs counter 50 to
                    // have reached 16 and both units to have sprite[30] under 3.
                    if (sprite[50]++ > 15 && other != null && other[30] < 3 && sprite[30] < 3) {
                        applyAction(sprite, index, 0, 0, 48);
                        handled = 1;
                    }
                }
                // Steering and the facing reset run only when no new state was chosen above.
                if (handled == 0) {
                    if (steerSegment(9, sprite)) {
                        clearAttackState(sprite);
                    }
                    sprite[16] = sprite[17] = sprite[29];
                }
                return changed;
            }
            case 63:
                // The unit steers toward a point beside the tied unit of the active side. That
                // point lies two sine lengths out, 16 steps to one side of that unit's facing; the
                // side is picked from the sign of the wrapped facing difference.
                if (activeSide != index && sprite[30] <= 10) {
                    sprite[27]--;
                    if (sprite[27] != 0) {
                        int dirDelta = 0;
                        int[] target = units[activeSide][playerState[18] >> 1];
                        dirDelta = sprite[29] - target[17];
                        int sign = dirDelta > 0 ? 1 : -1;
                        if (dirDelta < -128 || dirDelta > 128) {
                            sign *= -1;
                        }
                        int angle;
                        if (sign == -1) {
                            angle = geometry.angleOf(
                                    target[0] + sineTable[target[17] + 16 & 255] * 2 - sprite[0] >> 8,
                                    target[1] + sineTable[target[17] + 16 + 64 & 255] * 2 - sprite[1] >> 8);
                        } else {
                            angle = geometry.angleOf(
                                    target[0] + sineTable[target[17] - 16 & 255] * 2 - sprite[0] >> 8,
                                    target[1] + sineTable[target[17] - 16 + 64 & 255] * 2 - sprite[1] >> 8);
                        }
                        sprite[16] = angle;
                        steerSegment(320, sprite);
                    }
                } else {
                    // The state ends as soon as this side is the active one or sprite[30] exceeds
                    // 10.
                    applyAction(sprite, index, 0, 0, 0);
                }
                return changed;
            case 68: {
                changed = true;
                // On bit 1024, playerState is tied to this unit, the action stops, attackFlag is
                // consumed, moving is set for the next planning step, and game state 64 starts.
                steerSegment(10, sprite);
                if ((sprite[10] & 1024) != 0) {
                    playerState[18] = sprite[13] << 1 | side;
                    stopAnimation(sprite);
                    attackFlag = false;
                    moving = true;
                    enterState(64, -1);
                }
                return changed;
            }
            case 69:
                // The unit returned by findNearestUnit for this side becomes attackTarget. Its
                // packed id goes into sprite[28], it enters state 10, and setupShot runs toward it
                // before this unit moves to state 72. With bit 1024 set, the same steps repeat
                // after selectUnit.
                changed = true;
                clearAttackState(sprite);
                sprite[10] |= 1;
                attackTarget = findNearestUnit(sprite, index, 0);
                sprite[28] = attackTarget[13] << 1 | index;
                applyAction(attackTarget, index, 0, 0, 10);
                setupShot(playerState, attackTarget, 1);
                applyAction(sprite, index, 0, 0, 72);
                if (sideStates[index][0] == 1) {
                    targetUnit = attackTarget;
                }
                if ((sprite[10] & 1024) != 0) {
                    selectUnit(sprite, index);
                    if (attackTarget != null) {
                        sprite[28] = attackTarget[13] << 1 | index;
                        applyAction(attackTarget, index, 0, 0, 10);
                        setupShot(playerState, attackTarget, 1);
                        applyAction(sprite, index, 0, 0, 72);
                        if (sideStates[index][0] == 1) {
                            targetUnit = attackTarget;
                        }
                    }
                }
                return changed;
            case 70:
                // States 70, 71 and 82 share a pattern: clear the attack state, set flag bit 1,
                // drop the target reference on sides with setting 1, and on bit 1024 select a
                // target, plan, and move on. States 70 and 82 plan with chooseAction; state 71
                // uses startHeading.
                changed = true;
                clearAttackState(sprite);
                sprite[10] |= 1;
                if (sideStates[index][0] == 1) {
                    targetUnit = null;
                }
                if ((sprite[10] & 1024) != 0) {
                    selectUnit(sprite, index);
                    updateSegmentPoints(sprite, chooseAction(sprite, index));
                    applyAction(sprite, index, 0, 0, 72);
                }
                return changed;
            case 71:
                changed = true;
                clearAttackState(sprite);
                sprite[10] |= 1;
                if (sideStates[index][0] == 1) {
                    targetUnit = null;
                }
                if ((sprite[10] & 1024) != 0) {
                    selectUnit(sprite, index);
                    startHeading(sprite, index);
                    applyAction(sprite, index, 0, 0, 72);
                }
                return changed;
            case 73:
                // The destination at 18/19 is copied from 14/15. Outside mode 2, its y is then
                // clamped against the opposing bound; with that bound at 20, a side with setting
                // [6] of 0 is capped at (160 - 20 - 3) << 16, which is 137 << 16.
                sprite[18] = sprite[14];
                sprite[19] = sprite[15];
                if (gameMode != 2) {
                    if (sideStates[index][6] == 0) {
                        if (sprite[19] > 160 - opponentBound[index ^ 1] - 3 << 16) {
                            sprite[19] = 160 - opponentBound[index ^ 1] - 3 << 16;
                        }
                    } else {
                        if (sprite[19] < opponentBound[index ^ 1] + 3 << 16) {
                            sprite[19] = opponentBound[index ^ 1] + 3 << 16;
                        }
                    }
                }
                // On arrival the unit restores its facing and shows action 31; otherwise it shows
                // action 28. The countdown runs only during game state 64 and ends in state 0.
                if (steerSegment(1, sprite)) {
                    clearAttackState(sprite);
                    setAction(sprite, 31);
                    sprite[16] = sprite[29];
                } else {
                    setAction(sprite, 28);
                }
                if (currentState == 64 && --sprite[27] <= 0) {
                    applyAction(sprite, index, 0, 0, 0);
                }
                return changed;
            case 74:
                sprite[18] = sprite[14];
                sprite[19] = sprite[15];
                if (gameMode != 2) {
                    if (sideStates[index][6] == 0) {
                        if (sprite[19] > 160 - opponentBound[index ^ 1] - 3 << 16) {
                            sprite[19] = 160 - opponentBound[index ^ 1] - 3 << 16;
                        }
                    } else {
                        if (sprite[19] < opponentBound[index ^ 1] + 3 << 16) {
                            sprite[19] = opponentBound[index ^ 1] + 3 << 16;
                        }
                    }
                }
                if (steerSegment(1, sprite)) {
                    clearAttackState(sprite);
                    setAction(sprite, 31);
                } else {
                    setAction(sprite, 28);
                }
                // Unlike state 73, this state also ends at once when currentState has none of the
                // bits in 402653248, and arrival does not reset the wanted facing.
                if ((currentState & 402653248) == 0) {
                    applyAction(sprite, index, 0, 0, 0);
                } else if (currentState == 64 && --sprite[27] <= 0) {
                    applyAction(sprite, index, 0, 0, 0);
                }
                return changed;
            case 75:
                changed = true;
                sprite[17] = sprite[29];
                // When the countdown ends, the unit goes to state 9 if playerState's packed id
                // names this side and this slot, and to state 0 otherwise.
                if (--sprite[27] == 0) {
                    int sideNow = playerState[18];
                    if ((sideNow & 1) == index && (sideNow >> 1) == sprite[13]) {
                        applyAction(sprite, index, 0, 0, 9);
                    } else {
                        applyAction(sprite, index, 0, 0, 0);
                    }
                }
                return changed;
            case 76:
                if (steerSegment(2, sprite)) {
                    applyAction(sprite, index, 0, 0, sprite[26]);
                } else {
                    // While the unit is still steering, the path start at 14/15 jumps to the
                    // destination once the two are more than 512 apart after the shift by 8;
                    // 262144 is 512 squared.
                    int dxTo = sprite[18] - sprite[14] >> 8;
                    int dyTo = sprite[19] - sprite[15] >> 8;
                    if (dxTo * dxTo + dyTo * dyTo > 262144) {
                        sprite[14] = sprite[18];
                        sprite[15] = sprite[19];
                    }
                }
                return changed;
            case 80:
                if (steerSegment(34, sprite)) {
                    applyAction(sprite, index, 0, 0, sprite[26]);
                }
                return changed;
            case 81:
                // The unit waits for as long as currentState is exactly 4.
                if (currentState != 4) {
                    applyAction(sprite, index, 0, 0, sprite[26]);
                }
                return changed;
            case 82:
                changed = true;
                clearAttackState(sprite);
                sprite[10] |= 1;
                sprite[17] = sprite[29];
                if (sideStates[index][0] == 1) {
                    targetUnit = null;
                }
                if ((sprite[10] & 1024) != 0) {
                    selectUnit(sprite, index);
                    updateSegmentPoints(sprite, chooseAction(sprite, index));
                    applyAction(sprite, index, 0, 0, 83);
                }
                return changed;
            case 84: {
                int handled = 0;
                // dist is playerState's x distance from 48 << 16. The findNearestUnit result is
                // discarded, and distance is read later in the second branch.
                int dist = playerState[0] - 3145728;
                if (dist < 0) {
                    dist = -dist;
                }
                findNearestUnit(playerState, index ^ 1, 0);
                // A unit with sprite[30] under 2 finishes when playerState is within 29 << 16 of
                // that x and the unit's y is at the end that matches its side setting. Otherwise,
                // with bit 1024 set, it turns toward the nearest unit with type 1; failing both,
                // it keeps steering.
                if (sprite[30] < 2) {
                    if (dist <= 1900544
                            && ((sideStates[index][6] != 1 || sprite[1] >= 8716288)
                            && (sideStates[index][6] != 0 || sprite[1] <= 1769472))) {
                        applyAction(sprite, index, 0, 0, sprite[26]);
                        handled = 1;
                    } else if ((sprite[10] & 1024) != 0) {
                        selectUnit(sprite, index);
                        startAnimation(sprite, findNearestUnit(sprite, index, 0), 1, -1);
                        handled = 1;
                    } else {
                        steerSegment(76, sprite);
                    }
                } else if (distance < sprite[30] - 2 << 16 || playerState[10] != 0
                        || dist > 1900544 || currentState != 64) {
                    applyAction(sprite, index, 0, 0, 26);
                    handled = 1;
                }
                if (handled == 0) {
                    // In the remaining case, playerState's position and its position ten steps
                    // ahead, both shifted down 16, are projected against the horizontal line at
                    // the unit's y from x 0 to 96. result[0] becomes the new x target.
                    int midX = playerState[0] + playerState[3] * 10;
                    int midY = playerState[1] + playerState[4] * 10;
                    int[][] points = new int[4][2];
                    int[] result = new int[2];
                    points[0][0] = playerState[0] >> 16;
                    points[0][1] = playerState[1] >> 16;
                    points[1][0] = midX >> 16;
                    points[1][1] = midY >> 16;
                    points[2][0] = 0;
                    points[2][1] = sprite[1] >> 16;
                    points[3][0] = 96;
                    points[3][1] = points[2][1];
                    geometry.projectPointsTo(points, result);
                    int nudge = result[0] - (sprite[0] >> 16);
                    sprite[14] = result[0] << 16;
                    // The target y trails the unit by one playerState y step, and index 6 is set
                    // to 300 before steering.
                    sprite[15] = sprite[1] - playerState[4];
                    sprite[6] = 300;
                    steerSegment(76, sprite);
                }
                return changed;
            }
            case 85:
                if (--sprite[27] <= 0) {
                    applyAction(sprite, index, 0, 0, sprite[26]);
                }
                // Velocity decays to 220/256 per tick, and the exit rule that follows is the same
                // as in state 28.
                sprite[3] = sprite[3] * 220 >> 8;
                sprite[4] = sprite[4] * 220 >> 8;
                if (((sprite[10] & 1024) != 0 || (entityStates[index][1][10] & 1024) != 0)
                        && sprite[26] == 26) {
                    selectUnit(sprite, index);
                    clearAttackState(playerState);
                    if (gameMode != 3 && gameMode != 4) {
                        enterState(262144, -1);
                    }
                }
                changed = true;
                return changed;
            case 86:
                changed = true;
                // Bit 16777216 is set on every tick. At the end, the unit's values at 42, 32 and
                // 31 are scaled by 190/256, so 256 becomes 190, and the cut compounds on each
                // later pass through this state.
                sprite[10] |= 16777216;
                if (--sprite[27] <= 0) {
                    applyAction(sprite, index, 0, 0, sprite[26]);
                    sprite[42] = sprite[42] * 190 >> 8;
                    sprite[32] = sprite[32] * 190 >> 8;
                    sprite[31] = sprite[31] * 190 >> 8;
                }
                return changed;
            case 87:
                changed = true;
                sprite[27]--;
                // Once the count drops below frameTable2[1][2], sprite[23] becomes 1 and velocity
                // decays by 220/256, with sprite[22] set to 1 for the final half of that window.
                // Before that point sprite[23] stays 28.
                if (sprite[27] < frameTable2[1][2]) {
                    sprite[23] = 1;
                    if (sprite[27] <= frameTable2[1][2] >> 1) {
                        sprite[22] = 1;
                    } else {
                        sprite[22] = 0;
                    }
                    sprite[3] = sprite[3] * 220 >> 8;
                    sprite[4] = sprite[4] * 220 >> 8;
                } else {
                    sprite[23] = 28;
                }
                if (sprite[27] <= 0) {
                    applyAction(sprite, index, 0, 0, 0);
                }
                return changed;
        }
        // States without a case, including the table-driven ones, return whatever the shared block
        // set in changed.
        return changed;
    }
}
