/*
 * Runs one tick of behaviour for a unit record and derives edge values from its position.
 * stepAgent dispatches on slot 17 of an int[] record. Each case may move or steer the unit, update
 * the shared playerState and the static flags, and pick at most one code that is posted through
 * issueCommand after the switch. Index 0 reacts to eventFlags, comboCount and the planning flags.
 * Other indices decide from field position, blocking masks and random draws. All state is static
 * and read across calls: alive, chosenVariant, ballSource and the slot 48/50 countdown are set in
 * one case and consumed by another on later ticks.
 */
import com.hellomoto.fullscreen.FullCn;

/**
 * Every field is static, so there is a single shared set of this state and each call to stepAgent
 * reads what earlier calls left behind.
 */
public final class baldEagle extends FullCn implements Runnable {

    /**
     * Shared record: slots 0 and 1 hold a 16.16 fixed-point position, slots 6 and 7 are used as a
     * velocity to lead toward, and slots 13 and 14 hold a scaled direction written when a unit
     * turns.
     */
    private static int[] playerState;
    /**
     * One row per side, selected by index or index ^ 1; slots 5, 7, 13 and 14 are compared, or
     * incremented when a command is issued.
     */
    private static int[][] gaugeData;
    /**
     * Current record per side; index ^ 1 picks the other side, so only indices 0 and 1 pair up.
     */
    private static int[][] activeCars;
    /**
     * Records per side and per kind; a kind value taken from slot 10 or slot 32 selects the
     * record.
     */
    public static int[][][] carStates;

    private static int[] ballSource;
    private static int[] ballTarget;
    private static int[] activeState;
    private static int[] activeCar;

    /**
     * 256-step table: x uses angle and y uses angle + 64, a quarter turn later, so each angle
     * value yields a sine/cosine pair.
     */
    private static int[] sineTable;

    public static int screenState;
    private static int gameMode;
    private static int activeSide;
    private static int chosenVariant;
    /**
     * Raised by 20 per trigger and capped at 100; below 6 it triggers neither the pending flag nor
     * the ready flag.
     */
    private static int comboCount;
    private static int anyCarActive;
    private static int attenuation;
    /**
     * Set to slot 30 shifted left by 3, which maps the 0..28 step values back onto the 256-step
     * angle scale.
     */
    private static int heading;
    private static int lastKind;
    private static int cooldown;

    public static int eventFlags;
    private static int abilityMask;

    /**
     * Kept in 0..3 by masking after each increment, and selects among four fixed plays.
     */
    private static byte cycleStep;
    /**
     * Indexed by direction 0..7; a non-zero entry bars that direction.
     */
    private static byte[] blockedDirections;
    /**
     * Bit masks of barred directions, indexed by the clamped grid column 0..23; columnMasks is
     * indexed by the grid row 0..31.
     */
    private static byte[] pitchMask;
    private static byte[] columnMasks;

    private static boolean aiPlanning;
    private static boolean attackReady;
    private static boolean attackPending;
    private static boolean boosting;
    private static boolean active;
    private static boolean alive;
    private static boolean bigKick;
    private static boolean flagY;
    private static boolean flagB;
    private static boolean flagT;
    private static boolean flagR;
    private static boolean flagQ;

    private static int frameCount;
    private static int tickCount;

    /**
     * Carries at most one code in hitIfEnemy; cases set it and break, and the single issueCommand
     * after the switch posts it, so a later assignment overrides an earlier one.
     */
    private static void stepAgent(int[] state, int index) {
        int atkPtr = state[17];
        // Nine-bit speed, 0..511; the case-6 countdown halves it.
        int speedIdx = state[41] & 511;
        int hitIfEnemy = -1;
        // Integer x is doubled and then divided by 8, so x = 48 gives column 12. The y line scales
        // by 256/160 and divides by 8, so y = 80 gives row 16. Both values are clamped to the mask
        // table sizes.
        int gridX = (playerState[0] >> 16) * 192 / 96 >> 3;
        int gridY = ((playerState[1] >> 16) << 8) / 160 >> 3;
        if (gridX < 0) gridX = 0;
        if (gridX > 23) gridX = 23;
        if (gridY < 0) gridY = 0;
        if (gridY > 31) gridY = 31;
        switch (atkPtr) {
            case 6: {
                playerState[10] = 1;
                activeCar = state;
                attenuation = 0;
                active = true;
                // The decrement runs only while slot 48 is 15, because && short-circuits. Cases 8
                // and 11 set slot 50 to 7, so slot 22 stays 254 at half speed for six ticks (7
                // down to 1), then the later branches take over.
                if (state[48] == 15 && --state[50] > 0) {
                    state[22] = 254;
                    speedIdx >>= 1;
                } else if ((abilityMask & state[14]) != 0) {
                    state[22] = 30;
                } else {
                    state[22] = 78;
                }

                if (index == 0) {
                    activeState = state;
                    ++state[35];
                    lastKind = state[10];
                    // With bit 16 set and flagB, comboCount goes up by 20 with a cap at 100.
                    // Otherwise the current value picks a flag: 60 sets attackReady, and 30 sets
                    // attackPending.
                    if ((eventFlags & 16) != 0 && flagB) {
                        boosting = true;
                        comboCount += 20;
                        if (comboCount > 100) {
                            comboCount = 100;
                        }
                    } else if (comboCount > 5) {
                        if (comboCount > 50) {
                            attackReady = true;
                        } else {
                            attackPending = true;
                        }
                    }

                    if (!flagY && !boosting) {
                        ballTarget = null;
                    }

                    if ((eventFlags & 192) != 0 && !aiPlanning) {
                        aiPlanning = true;
                    }

                    if (aiPlanning) {
                        int choice = -1;
                        // When the side-0 gauge reaches screenState, play 6 is chosen and the
                        // cycle does not advance. Otherwise the cycle supplies the play.
                        if (gaugeData[0][7] >= screenState) {
                            choice = 6;
                            ++gaugeData[0][14];
                            setPlayPhase(256);
                        } else {
                            // Cycle through the four set plays
                            ++cycleStep;
                            // The increment happens before the switch, so a cycle starting at 0
                            // first yields step 1. Steps 1 and 3 pick between two plays depending
                            // on whether the side-0 unit's integer x lies in 24..72.
                            cycleStep = (byte)(cycleStep & 3);
                            switch (cycleStep) {
                                case 0:
                                    choice = 0;
                                    break;
                                case 1:
                                    if (activeCars[0][0] >> 16 >= 24 && activeCars[0][0] >> 16 <= 72) {
                                        choice = 1;
                                    } else {
                                        choice = 4;
                                    }
                                    break;
                                case 2:
                                    choice = 3;
                                    break;
                                case 3:
                                    if (activeCars[0][0] >> 16 >= 24 && activeCars[0][0] >> 16 <= 72) {
                                        choice = 2;
                                    } else {
                                        choice = 5;
                                    }
                            }
                        }

                        // Every path above assigns 0..6, so only the null checks can skip the
                        // command.
                        if (choice >= 0 && activeCars != null && activeCars[0] != null) {
                            activeCars[0][48] = choice;
                            activeCars[0][49] = 0;
                            issueCommand(activeCars[0], gaugeData[0], 0, 0, 22);
                            ++gaugeData[0][13];
                            aiPlanning = false;
                            shearwater.playSample(2, false);
                        }

                        // -16 is ~15, so only the low four event bits are cleared.
                        eventFlags &= -16;
                        attackReady = false;
                        resetAiState();
                    }

                    // Slot 32 greater than 0 picks the record of that kind as ballTarget, unless
                    // boosting or flagY is set; kind 0 never does.
                    steerUnit(state, true);
                    if (!boosting && !flagY && state[32] > 0) {
                        ballTarget = carStates[0][state[32]];
                    }

                    if (!aiPlanning) {
                        int randomKind;
                        // Retargets to ballTarget if one is held. Otherwise, from the second tick
                        // onward, it retargets to a random kind. Either way the combo drops back
                        // to 5 and the boost and pending flags clear.
                        if (attackPending && flagB) {
                            if (ballTarget != null) {
                                activeCars[index] = ballTarget;
                                moveToTarget(state, index, state[42], ballTarget[10]);
                                hitIfEnemy = 2;
                            } else if (state[35] > 1) {
                                // Keeps only draws of 1..3 that differ from the unit's own kind in
                                // slot 10. If slot 10 is 2, for example, only 1 or 3 can leave the
                                // loop.
                                do {
                                    randomKind = curlew.nextRandom();
                                    randomKind &= 3;
                                } while (randomKind == state[10] || randomKind == 0);

                                moveToTarget(state, index, state[42], randomKind);
                                activeCars[index] = carStates[index][randomKind];
                                hitIfEnemy = 2;
                            }

                            // -17 is ~16, so only the bit-16 trigger is cleared.
                            eventFlags &= -17;
                            comboCount = 5;
                            boosting = false;
                            attackPending = false;
                        } else if (active && attackReady) {
                            state[48] = 10;
                            state[49] = 0;
                            issueCommand(state, gaugeData[index], 0, 0, 22);
                            flagY = false;
                            attackReady = false;
                            flagT = true;
                        }
                    }
                } else {
                    // Counts the turn-hold timer down toward 0 and never below it.
                    if (state[26] > 0) {
                        --state[26];
                    }

                    // Blocking at the unit's cell is the row mask ORed with the column mask; any
                    // set bit adds 100 to the threshold.
                    int blockMask = pitchMask[gridX] | columnMasks[gridY];
                    int threshold = anyCarActive;
                    if (blockMask != 0) {
                        threshold += 100;
                    }

                    int stamina;
                    // Missing stamina below 100 adds to the threshold, and the 256 cap is applied
                    // only in that case. Example: anyCarActive 20, a blocked cell and stamina 70
                    // give 150; with slot 42 at 50 the attenuation is 256 - 75 = 181.
                    if ((stamina = state[24]) < 100 && ((threshold += 100 - stamina) > 256)) {
                        threshold = 256;
                    }

                    attenuation = 256 - threshold * state[42] / 100;
                    int forwardDist;
                    // Slot 23 chooses which end forward distance is measured to. With slot 23 set
                    // and integer y 150, forwardDist is 160 - 150 = 10.
                    if (state[23] == 0) {
                        forwardDist = state[1] >> 16;
                    } else {
                        forwardDist = 160 - (state[1] >> 16);
                    }

                    int offsetX = (state[0] >> 16) - 48;
                    int preferredDir;
                    // Within 12 of column 48 the unit heads straight (4 when slot 23 is 0, 0
                    // otherwise); further left or right it takes the diagonal on that side.
                    if (state[23] == 0) {
                        if (offsetX > -13 && offsetX < 13) {
                            preferredDir = 4;
                        } else if (offsetX < 0) {
                            preferredDir = 3;
                        } else {
                            preferredDir = 5;
                        }
                    } else if (offsetX > -13 && offsetX < 13) {
                        preferredDir = 0;
                    } else if (offsetX < 0) {
                        preferredDir = 1;
                    } else {
                        preferredDir = 7;
                    }

                    int absOffsetX;
                    if ((absOffsetX = (state[0] >> 16) - 48) < 0) {
                        absOffsetX = -absOffsetX;
                    }

                    ++state[35];
                    // After ten ticks a fresh random kind is drawn into slot 32 once the unit is
                    // within 12 of its end or past fifteen ticks.
                    if (state[35] > 10) {
                        lastKind = state[10];
                        if (forwardDist < 12 || state[35] > 15) {
                            int randomKind;
                            do {
                                randomKind = curlew.nextRandom();
                                randomKind &= 3;
                            } while (randomKind == state[10] || randomKind == 0);

                            state[32] = randomKind;
                        }

                        // Close to the end, the unit either triggers play 6 for side 1 when its
                        // gauge reaches screenState, or sets itself to 10 and issues 22.
                        if (absOffsetX < 80 && forwardDist < 40 - state[47] && active) {
                            if (gaugeData[1][7] >= screenState) {
                                activeCars[1][48] = 6;
                                activeCars[1][49] = 0;
                                ++gaugeData[1][14];
                                setPlayPhase(256);
                                issueCommand(activeCars[1], gaugeData[1], 0, 0, 22);
                                ++gaugeData[1][13];
                                shearwater.playSample(2, false);
                            } else {
                                state[48] = 10;
                                state[49] = 0;
                                issueCommand(state, gaugeData[index], 0, 0, 22);
                            }
                        } else if (state[32] != -1) {
                            // A coin flip (draw below 128 out of 256): heads starts a random play
                            // 0..3 for side 1, tails moves toward the kind in slot 32 and posts
                            // code 2.
                            if ((curlew.nextRandom() & 255) < 128) {
                                int randomPlay;
                                if ((randomPlay = curlew.nextRandom() & 3) >= 0 && activeCars != null && activeCars[1] != null) {
                                    activeCars[1][48] = randomPlay;
                                    activeCars[1][49] = 0;
                                    issueCommand(activeCars[1], gaugeData[1], 0, 0, 22);
                                    ++gaugeData[1][13];
                                    shearwater.playSample(2, false);
                                }
                            } else {
                                moveToTarget(state, index, state[42], state[32]);
                                activeCars[index] = carStates[index][state[32]];
                                hitIfEnemy = 2;
                            }
                        } else {
                            // Slot 30 stores the direction times 4, so shifting right by 2
                            // recovers 0..7.
                            int currentDir = state[30] >> 2;
                            int fallbackDir;
                            if (state[23] == 0) {
                                fallbackDir = 4;
                            } else {
                                fallbackDir = 0;
                            }

                            // Current direction is blocked: try the preferred, the fallback, then neighbouring directions
                            if (blockedDirections[currentDir] != 0 || (blockMask & 1 << currentDir) != 0) {
                                int newDir;
                                if (blockedDirections[preferredDir] == 0 && (blockMask & 1 << preferredDir) == 0) {
                                    newDir = preferredDir;
                                } else if (blockedDirections[fallbackDir] == 0 && (blockMask & 1 << fallbackDir) == 0) {
                                    newDir = fallbackDir;
                                } else {
                                    int tryDir = currentDir + 1 & 7;
                                    if (blockedDirections[tryDir] == 0 && (blockMask & 1 << tryDir) == 0) {
                                        newDir = tryDir;
                                    } else {
                                        tryDir = currentDir - 1 & 7;
                                        if (blockedDirections[tryDir] == 0 && (blockMask & 1 << tryDir) == 0) {
                                            newDir = tryDir;
                                        } else {
                                            tryDir = currentDir + 2 & 7;
                                            if (blockedDirections[tryDir] == 0 && (blockMask & 1 << tryDir) == 0) {
                                                newDir = tryDir;
                                            } else {
                                                tryDir = currentDir - 2 & 7;
                                                if (blockedDirections[tryDir] == 0 && (blockMask & 1 << tryDir) == 0) {
                                                    newDir = tryDir;
                                                } else {
                                                    newDir = currentDir + 4 & 7;
                                                }
                                            }
                                        }
                                    }
                                }

                                // Holds the new direction for eight ticks. Each direction is 32
                                // angle steps (0..224), so the unmasked sineTable[angle] stays in
                                // range. Velocity is the table value times the speed divided by
                                // 128.
                                state[26] = 8;
                                state[30] = newDir << 2;
                                int angle = newDir << 5;
                                state[6] = sineTable[angle & 255] * speedIdx >> 7;
                                state[7] = sineTable[(angle + 64) & 255] * speedIdx >> 7;
                                playerState[13] = sineTable[angle] * 5;
                                playerState[14] = sineTable[(angle + 64) & 255] * 5;
                            }
                        }
                    }
                }

                heading = state[30] << 3;
            }
            break;
            case 8: {
                // index ^ 1 pairs side 0 with side 1. Differences are shifted right by 8 before
                // squaring, so both distance tests compare squares in 1/256 units.
                int[] opponent = activeCars[index ^ 1];
                int dx = state[0] - opponent[0] >> 8;
                int dy = state[1] - opponent[1] >> 8;
                int distSq = dx * dx + dy * dy;
                if (index == 0) {
                    activeState = state;
                    steerUnit(state, false);
                    // A pending bigKick takes priority: it posts 16 and leaves before the
                    // proximity check.
                    if (bigKick) {
                        hitIfEnemy = 16;
                        bigKick = false;
                        flagT = true;
                        break;
                    }

                    if (distSq < 1179648 && activeCars[index ^ 1][20] == 1 && opponent[20] == 1) {
                        alive = tryActivateCar(state, index);
                        if (!alive) {
                            opponent[20] = 0;
                            issueCommand(opponent, gaugeData[index ^ 1], 0, 0, 12);
                            state[48] = 15;
                            state[50] = 7;
                        }
                    }
                    break;
                }

                if (opponent[20] == 0) {
                    hitIfEnemy = 10;
                    break;
                }

                // Slot 61 grows by 4 per tick up to 256, so the guard radius shrinks from 3840 to
                // 0 over 64 ticks; at 128 it is 1920.
                state[61] += 4;
                if (state[61] > 256) {
                    state[61] = 256;
                }

                int goalX = 3145728 - opponent[0];
                int goalY;
                if (state[29] > 0) {
                    goalY = -opponent[1];
                } else {
                    goalY = 10485760 - opponent[1];
                }

                int radius = 3840 - state[61] * 15;
                int angle = curlew.atanLookup(goalX >> 8, goalY >> 8);
                // The guard point sits at radius along the angle from the opponent toward that
                // goal point. Facing angle + 128 therefore looks back at the opponent, rounded to
                // the nearest of eight directions.
                int guardX = opponent[0] + (sineTable[angle] * radius >> 8);
                int guardY = opponent[1] + (sineTable[angle + 64 & 255] * radius >> 8);
                int stepX = guardX - state[0] >> 8;
                int stepY = guardY - state[1] >> 8;
                int stepDistSq;
                // Snap onto the guard point when close, otherwise steer toward it
                if ((stepDistSq = stepX * stepX + stepY * stepY) < 327680) {
                    state[0] = guardX;
                    state[1] = guardY;
                    state[6] = 0;
                    state[7] = 0;
                    state[8] = 0;
                    state[30] = (angle + 16 + 128 & 224) >> 3;
                    state[22] = 255;
                } else {
                    steerToward(state, guardX, guardY);
                    state[22] = 30;
                }

                if (distSq < 1179648) {
                    // 589824 is half of 1179648 and both are squared distances, so the random
                    // strike (draw below slot 45) is tried only in the outer part of the range.
                    if (distSq > 589824 && (curlew.nextRandom() & 255) < state[45]) {
                        hitIfEnemy = 16;
                        break;
                    }

                    // The activation attempt is skipped while the opponent's own slot 17, the
                    // value this switch dispatches on, is 22.
                    if (opponent[17] != 22) {
                        alive = tryActivateCar(state, index);
                        if (!alive) {
                            opponent[20] = 0;
                            issueCommand(opponent, gaugeData[index ^ 1], 0, 0, 12);
                            state[48] = 15;
                            state[50] = 7;
                            flagT = true;
                        }
                    }
                }
            }
            break;
            case 9:
                // Slot 15 splits into three phases. Above 12 the unit commits to chosenVariant.
                // Below 5 and from 5 to 12 it places playerState ahead of the unit, offset in y by
                // slot 29 times -2 or 7 whole units.
                if (state[15] > 12) {
                    state[32] = chosenVariant;
                    moveToTarget(state, index, state[42], chosenVariant);
                    activeCars[index] = carStates[index][chosenVariant];
                    setPlayPhase(32);
                    if (activeSide == 1) {
                        flagT = true;
                    }
                } else if (state[15] < 5) {
                    playerState[0] = state[0] + 65536;
                    playerState[1] = state[1] + -131072 * state[29];
                    playerState[2] = 1179648;
                } else {
                    playerState[0] = state[0] + 65536;
                    playerState[1] = state[1] + 458752 * state[29];
                    playerState[2] = 589824;
                }
                break;
            case 10: {
                int dx = state[0] - playerState[0] >> 8;
                int dy = state[1] - playerState[1] >> 8;
                int distSq = dx * dx + dy * dy;
                // dy is already in 1/256 units, so shifting by 8 more gives whole units. It is
                // negated when slot 29 is positive, so a positive value always means the same way
                // along the field.
                int forward = dy >> 8;
                if (!alive) {
                    if (state[29] > 0) {
                        forward = -forward;
                    }

                    if (index != activeSide) {
                        if (forward > 0) {
                            hitIfEnemy = 8;
                        } else {
                            hitIfEnemy = 11;
                        }
                    } else {
                        hitIfEnemy = 2;
                    }
                } else {
                    // The post-decrement tests the old timer value. Steering is redone when the
                    // timer has run out or the distance has grown, aiming four velocity steps
                    // ahead of playerState.
                    if (state[26]-- <= 0 || distSq > state[25]) {
                        steerToward(state, playerState[0] + (playerState[6] << 2), playerState[1] + (playerState[7] << 2));
                        state[26] = 8;
                    }

                    state[25] = distSq >> 16;
                }
            }
            break;
            case 11: {
                int[] opponent = activeCars[index ^ 1];
                // The unit's position is offset by the direction stored in playerState slots 13
                // and 14 at the last avoidance turn.
                int dx = state[0] + playerState[13] - opponent[0] >> 8;
                int dy = state[1] + playerState[14] - opponent[1] >> 8;
                int distSq = dx * dx + dy * dy;
                int forward = dy >> 8;
                if (alive) {
                    hitIfEnemy = 10;
                } else {
                    if (state[29] > 0) {
                        forward = -forward;
                    }

                    if (index != activeSide) {
                        if (forward > 0) {
                            hitIfEnemy = 8;
                        } else {
                            if (state[26]-- <= 0 || distSq > state[25]) {
                                // Steers to a point three quarters of the separation further away
                                // from the opponent, and then holds that course for 64 ticks.
                                steerToward(state, state[0] + ((state[0] - opponent[0]) * 3 >> 2),
                                        state[1] + ((state[1] - opponent[1]) * 3 >> 2));
                                state[26] = 64;
                            }

                            if (distSq < 1179648) {
                                int chance;
                                // Chance is 32 plus 32 for each point the opponent's gauge slot 5
                                // leads by, floored at 32. A lead of 3 gives 128, a 50% draw.
                                if ((chance = gaugeData[index ^ 1][5] - gaugeData[index][5]) < 0) {
                                    chance = 0;
                                }

                                chance = (chance << 5) + 32;
                                if (opponent[17] != 22) {
                                    alive = tryActivateCar(state, index);
                                    if (!alive) {
                                        opponent[20] = 0;
                                        issueCommand(opponent, gaugeData[index ^ 1], 0, 0, 12);
                                        state[48] = 15;
                                        state[50] = 7;
                                        flagT = true;
                                    }
                                } else if ((curlew.nextRandom() & 255) < chance) {
                                    hitIfEnemy = 16;
                                }
                            }
                        }
                    } else {
                        hitIfEnemy = 2;
                    }

                    state[25] = distSq >> 16;
                }
            }
            break;
            case 15: {
                playerState[0] = state[0];
                playerState[1] = state[1] + 131072 * state[29];
                playerState[2] = 917504;
                state[30] = (state[23] ^ 1) * 16;
                if (index == 0) {
                    activeState = state;
                }

                int[] target;
                // Once chooseTarget returns a record, its kind is kept in chosenVariant for case
                // 9, ballSource is consumed, and code 9 is posted.
                if ((target = chooseTarget(ballSource, index)) != null) {
                    chosenVariant = target[10];
                    ballSource = null;
                    hitIfEnemy = 9;
                }
            }
            // Case 15 falls through to here and simply leaves the switch.
            case 14:
                break;
            case 27: {
                // Adding 16 and masking with 224 rounds the angle to the nearest multiple of 32.
                // Shifting right by 3 stores it as direction times 4.
                state[30] = (curlew.atanLookup(state[0] - playerState[0] >> 8, state[1] - playerState[1] >> 8) + 16 & 224) >> 3;
            }
            break;
            case 5:
                // Checks run in order and each stops the rest. Example: with slot 20 equal to 1
                // the unit posts 6 even when alive is false. Each of the first three outcomes
                // resets slot 26 to 0.
                if (state[20] == 1) {
                    hitIfEnemy = 6;
                    state[26] = 0;
                } else if (!alive) {
                    hitIfEnemy = 2;
                    state[26] = 0;
                } else if (--state[26] < 0) {
                    playerState[11] = 0;
                    hitIfEnemy = 10;
                    state[26] = 0;
                } else if (index == 0) {
                    activeState = state;
                    // Same combo growth as case 6 but without the flagB condition, and it sets
                    // flagR or flagQ instead of the attack flags.
                    if ((eventFlags & 16) != 0) {
                        boosting = true;
                        comboCount += 20;
                        if (comboCount > 100) {
                            comboCount = 100;
                        }
                    } else if (comboCount > 5) {
                        if (comboCount > 50) {
                            flagR = true;
                        } else {
                            flagQ = true;
                        }
                    }

                    if (playerState[20] == 0) {
                        resetAiState();
                    }
                }
        }

        if (hitIfEnemy != -1) {
            issueCommand(state, gaugeData[index], 0, 0, hitIfEnemy);
        }

        // Runs after any code from the switch has been issued and reads slot 17 afresh. It posts 8
        // for unit 0 only when its slot 27 is spent in side-1, mode-32 play.
        if (index == 0 && state[27] <= 0 && activeSide == 1 && gameMode == 32 && state[17] != 8) {
            issueCommand(state, gaugeData[index], 0, 0, 8);
        }

    }

    /**
     * Only buf2[0] and buf1 slots 0, 1, 8 and 9 are written; all other elements keep their values.
     */
    private static void computeEnvelope(int[] state, int index, int[] buf1, int[] buf2) {
        int depth = 0;
        int offset = 128;
        int bound;
        // Near the low edge (x below 10 << 16) depth grows toward 64 at x = 0; x = 327680 gives
        // (327680 >> 10) / 10 = 32. Past 5636096 the offset falls from 128; at x = 6225920 it
        // reaches 128 - 64 = 64.
        if ((bound = state[0]) < 655360) {
            depth = (655360 - bound >> 10) / 10;
        } else if (bound > 5636096) {
            offset = 128 - (655360 - (6225920 - bound) >> 10) / 10;
        }

        // Any non-zero index shifts both values up by 128, placing them in a second 128-wide band.
        if (index != 0) {
            depth += 128;
            offset += 128;
        }

        buf2[0] = depth;
        buf1[0] = depth;
        buf1[1] = depth;
        buf1[8] = offset;
        buf1[9] = offset;
    }
}
