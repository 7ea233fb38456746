/*
 * Advances cars and the ball by one step for a two-team ball game, decides which car holds the
 * ball, and runs scripted moves. updateCars visits every car: it moves and clamps it, applies
 * gravity, carries the ball with its holder and tests ball contact. A take goes through
 * tryActivateCar, and kicks go through launchFromAngle, applyChaseSteering or releaseActiveCar.
 * All methods share the static arrays playerState (ball), carStates, activeCars and gaugeData,
 * plus flags such as alive, activeSide and ballOwner. resetCarPositions puts every car back on its
 * start spot.
 */
import com.hellomoto.fullscreen.FullCn;

public final class baldEagle extends FullCn implements Runnable {
    private static int abilityMask; // bits of the cars (by id [14]) whose ability is active
    private static int ballHeight;
    private static int ballIdleTimer;
    private static int ballOwner; // id of the car that last released the ball, -1 while held
    /**
     * Bit 0 slows car timers and gates animation in updateCars; in game mode 0x100 any take or
     * deflection raises it to at least 0x5a.
     */
    private static int moveState;
    private static int gameMode; // bit flags
    private static int activeSide; // the team holding the ball
    private static int frameCount2;
    private static int comboCount;
    private static int anyCarActive;
    private static int kickIndex;
    private static int pendingCount;
    private static int elseCounter;
    private static int messageId;
    private static int[] playerState; // ball state: [0]-[2] = position, [6]-[8] = velocity, [10] = held flag
    private static int[] kickXTable; // start x per car slot
    private static int[] kickYTable; // start y per car slot
    private static int cooldown2;
    private static int[] sineTable; // 256-entry sine table, +64 gives the cosine
    /**
     * Indexed by team. [9] is kept between 1 and 3 by the code here, [11] only counts up, and [4]
     * being zero mirrors that team's start positions in y.
     */
    private static int[][] gaugeData; // per-team state
    private static int[][] activeCars; // the controlled car of each team
    /**
     * Attributes used here: [0]-[2] position, [6]-[8] velocity, [10] slot number, [13] step timer,
     * [14] ability bit, [17] kind, [20] set while holding the ball, [27] timer, [30] heading 0-31,
     * [39] targeted rival slot or -1, [48]/[49] script and step, and [50] up as script scratch.
     */
    public static int[][][] carStates; // [team][car][attribute]
    /**
     * A step whose opcode is 8 or 9 ends the car's script run for the frame; every other opcode
     * runs and moves on to the next step in the same frame.
     */
    private static int[][][] playScripts; // [script][step][opcode, arguments...]
    private static int cooldownMax2;
    private static boolean aiPlanning;
    /**
     * Must be true for any car to take or deflect a loose ball in updateCars.
     */
    private static boolean canEngage;
    private static boolean bigKick;
    /**
     * Assigned from tryActivateCar's result, so it goes false once a car has taken the ball; while
     * false, only the steal branch in updateCars can move the ball to the other team.
     */
    private static boolean alive;
    private static boolean boosting;
    private static boolean flagT;
    private static boolean flagR;
    private static boolean flagQ;
    private static int barHeight;

    /**
     * checkImpact true applies full velocities and gravity, while false applies a quarter of each
     * (shifted right by 2), so several false calls can make up one full step.
     */
    private static void updateCars(boolean checkImpact) {
        int i;
        int j;
        int move;
        int[][] holder;
        int[] car;
        int[] step;
        int kind;
        int fact;
        int disq;
        int yp;
        int xp;
        int trials;
        int lastVal2;
        int carActive = 0;
        // move starts as abilityMask and is shifted right once per car, so the k-th car visited
        // reads bit k. The visit order is team 0 slot 3, team 1 slot 3, team 0 slot 2 and so on,
        // which means bit 2 belongs to team 0 slot 2.
        for (i = 3, move = abilityMask; i >= 0; i--) {
            for (j = 0; j <= 1; j++) {
                car = (carStates[j])[i];
                if (j == 0) {
                    // A team-0 car in kind 8 that is no longer its team's controlled car is sent
                    // back to command 2.
                    if ((car[17]) == 8) {
                        if (activeCars[0] != car) {
                            issueCommand(car, gaugeData[j], 0, 0, 2);
                        }
                    }
                }
                // A countdown in [27] that reaches zero on this frame returns the car to its
                // stored state [18]. A value of zero or below is left alone.
                if ((car[27]) > 0 && --car[27] <= 0) {
                    issueCommand(car, gaugeData[j], 0, 0, car[18]);
                }
                // Only cars whose bit is set in the mask move, have their timer run down and can
                // time out of their state.
                if (((move) & 1) != 0) {
                    if (checkImpact) {
                        (car[0]) = car[0] + (car[6]);
                        car[1] += car[7];
                    } else {
                        car[0] += (car[6]) >> 2;
                        car[1] += (car[7]) >> 2;
                    }
                    // Keeps positions inside 0..0x5F0000 in x and 0..0x9F0000 in y. A car pushed
                    // past an edge stops at it, and its velocity is left unchanged.
                    if ((car[0]) < 0) {
                        car[0] = 0;
                    }
                    if ((car[0]) > 0x5F0000) {
                        car[0] = 0x5F0000;
                    }
                    if ((car[1]) < 0) {
                        car[1] = 0;
                    }
                    if ((car[1]) > 0x9F0000) {
                        car[1] = 0x9F0000;
                    }
                    // On quarter steps with moveState odd, the timer is bumped first so the
                    // decrement below cancels it. For example, 3 goes to 4 and back to 3, so the
                    // car's state lasts longer.
                    if (!checkImpact) {
                        if (((moveState) & 1) == 1) {
                            car[13]++;
                        }
                    }
                    kind = car[17];
                    // When the step timer runs out, the car returns to state [18]. Scripted kind
                    // 22 on script 10, kinds 17-20 and kind 8 are exempt.
                    if (--(car[13]) <= 0) {
                        if ((kind != 22) || ((car[48]) != 10)) {
                            if ((kind < 17) || (kind > 20)) {
                                if (kind != 8) {
                                    issueCommand(car, gaugeData[j], 0, 0, car[18]);
                                }
                            }
                        }
                    }
                    // Slot 0 in kinds 17 or 18 ends that state once it has landed and is no longer
                    // rising.
                    if (i == 0 && ((kind == 17) || (kind == 18))) {
                        if (car[2] <= 0 && (car[8]) <= 0) {
                            issueCommand(car, gaugeData[j], 0, 0, car[18]);
                        }
                    }
                }
                // Vertical motion runs while the car is airborne or still has vertical speed. Cars
                // with [10] zero lose speed twice as fast as the others.
                if (((car[8]) != 0) || ((car[2]) != 0)) {
                    if (checkImpact) {
                        car[2] = car[2] + (car[8]);
                        (car[8]) = car[8] - ((car[10]) != 0 ? 0x10000 : 0x20000);
                    } else {
                        car[2] += (car[8]) >> 2;
                        (car[8]) = car[8] - ((car[10]) != 0 ? 0x4000 : 0x8000);
                    }
                    // Landing clamps the height to the ground and clears the vertical speed, so
                    // the car cannot sink or keep falling.
                    if ((car[2]) < 0) {
                        car[2] = 0;
                        (car[8]) = 0;
                    }
                }
                kind = car[17];
                // While a car carries the ball, the ball sits at the car's position plus half the
                // offset held in playerState[13]/[14]. The ball is dropped to the ground whenever
                // the carrier is on the ground.
                if (((kind) == 6) || ((kind == 22) && ((car[20]) == 1))) {
                    playerState[0] = (car[0]) + ((playerState[13]) >> 1);
                    (playerState[1]) = (car[1]) + ((playerState[14]) >> 1);
                    if ((car[2]) <= 0) {
                        playerState[2] = 0;
                    }
                }
                // Animation advances on full steps, or on quarter steps when moveState is even.
                // Animation 0x1e steps by 1 and wraps from 10 back to 0, so 9 goes to 10 and then
                // 0. Any other animation steps by 2, modulo 16.
                if ((checkImpact) || ((moveState & 1) == 0)) {
                    if (((move & 1) != 0) || ((car[22]) == 0x68)) {
                        if ((car[22]) == 0x1e) {
                            car[15] = car[15] + 1 & 0xf;
                            if ((car[15] >> 1) >= 5) {
                                (car[15]) = 0;
                            }
                        } else {
                            (car[15]) = car[15] + 2 & 0xf;
                        }
                    }
                }
                kind = car[17];
                // Contact testing uses squared distance, with each coordinate shifted right by 8
                // first. The car must be within the 0x120000 squared-distance radius of the ball.
                if (alive && ((gameMode & 0x120) != 0)) {
                    xp = (playerState[0] - car[0]) >> 8;
                    yp = (playerState[1] - car[1]) >> 8;
                    disq = xp * xp + yp * yp;
                    if (disq < 0x120000) {
                        int mins;
                        int maxs;
                        // Slot 0 can touch the ball from just below its own height up to 0x180000
                        // above it. Other slots reach from the ground up to 0x140000 above
                        // themselves.
                        if (i == 0) {
                            maxs = (car[2] + 0x180000) & 0x7fffffff; // Limit ball contact height
                            mins = car[2] - 0x8000; // Lowest ball height for contact
                        } else {
                            maxs = car[2] + 0x140000;
                            mins = 0;
                        }
                        // The car that last let go of the ball (ballOwner) cannot touch it again
                        // here. A car with a running [27] timer is skipped too, unless its kind is
                        // one of those listed.
                        if (canEngage && (car[14] != ballOwner)) {
                            if (((car[27]) == 0) || ((kind == 5) || (i == 0) || ((kind == 22) || ((kind == 3) || ((kind == 2) || ((kind == 16) || ((kind >= 17) && (kind <= 20))))))))
                                if (playerState[2] <= maxs) {
                                    xp = (playerState[6]) >> 8;
                                    yp = (playerState[7]) >> 8;
                                    disq = xp * xp + yp * yp;
                                    // A ball slower than the 0x280000 squared-speed limit can be
                                    // taken. A faster one is deflected instead.
                                    if (disq < 0x280000) {
                                        // Slot 0 takes the ball only if it is no lower than the
                                        // window's bottom. Unless its kind is 17-20, it is first
                                        // put in state 2 and grounded.
                                        if ((car[10]) == 0) {
                                            if (playerState[2] >= mins) {
                                                if ((car[17]) != 17 && (car[17]) != 18 && (car[17]) != 19 && (car[17]) != 20) {
                                                    issueCommand(car, gaugeData[j], 0, 0, 2);
                                                    car[2] = 0;
                                                }
                                                (car[25]) = 0;
                                                alive = tryActivateCar(car, j);
                                            }
                                        } else {
                                            alive = tryActivateCar(car, j);
                                        }
                                    } else { // Ball moving too fast to take: deflect it
                                        // Deflecting sends a non-zero slot to command 0x1a. In
                                        // game mode 0x100, slot 0 halves the ball's velocity
                                        // before steering it.
                                        if ((car[10]) != 0) {
                                            issueCommand(car, gaugeData[j], 0, 0, 0x1a);
                                        } else if (gameMode == 0x100) {
                                            playerState[6] = (playerState[6]) >> 1;
                                            playerState[7] = (playerState[7]) >> 1;
                                        }
                                        applyChaseSteering(car);
                                        if ((gameMode == 0x100) && (moveState < 0x5a)) {
                                            moveState = 0x5a;
                                        }
                                    }
                                } else {
                                    // Ball above the car
                                    if (((car[10]) != 0) && ((car[17]) != 27) && ((car[17]) != 12)) {
                                        // A kind-22 car may reach up only while running script 8
                                        // or 9. The reach allowed is its own height plus both
                                        // window heights.
                                        if (((car[17]) != 22) || ((car[48] == 8) || (car[48] == 9))) {
                                            alive = true;
                                            if (playerState[2] <= car[2] + 0x180000 + 0x140000) {
                                                alive = tryActivateCar(car, j);
                                                if (!alive) {
                                                    // Lift the active car towards the ball's height
                                                    (activeCars[0])[2] = playerState[2] - 0x180000;
                                                    // After a successful reach, team 0's controlled car
                                                    // is lifted to 0x180000 below the ball. Its height
                                                    // is clamped to 0..0x140000.
                                                    if ((activeCars[0])[2] < 0) {
                                                        (activeCars[0])[2] = 0;
                                                    } else if ((activeCars[0])[2] > 0x140000) {
                                                        (activeCars[0])[2] = 0x140000;
                                                    }
                                                }
                                            }
                                            // A kind-5 car that has just taken the ball can chain
                                            // into a special move when a flag is pending or
                                            // boosting is set.
                                            if ((!alive) && ((car[10]) != 0) && ((car[17]) == 5)) {
                                                if (playerState[20] == 0) {
                                                    resetAiState();
                                                }
                                                // When boosting, comboCount above 50 picks flagR and
                                                // anything lower picks flagQ, so 51 gives flagR and
                                                // 50 gives flagQ.
                                                if ((flagR || flagQ) || (boosting)) {
                                                    if ((boosting)) {
                                                        if (comboCount > 50) {
                                                            flagR = true;
                                                        } else {
                                                            flagQ = true;
                                                        }
                                                    }
                                                    // flagR starts script 10 on team 0's controlled car
                                                    // through command 22, then sets flagT and clears
                                                    // bigKick.
                                                    if (flagR) {
                                                        (activeCars[0])[48] = 10;
                                                        (activeCars[0])[49] = 0; // Start script 10
                                                        issueCommand(activeCars[0], gaugeData[0], 0, 0, 22);
                                                        resetAiState();
                                                        flagR = false;
                                                        flagT = true;
                                                        bigKick = false;
                                                    } else if (flagQ) {
                                                        int holdKey;
                                                        if (playerState[20] == 1) {
                                                            holdKey = 8;
                                                        } else {
                                                            holdKey = 9;
                                                        }
                                                        playerState[2] = car[2] + 0x140000;
                                                        (activeCars[0])[48] = holdKey;
                                                        (activeCars[0])[49] = 0;
                                                        issueCommand(activeCars[0], gaugeData[0], 0, 0, 22);
                                                        resetAiState();
                                                        flagQ = false;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                        }
                    }
                } else { // Ball held by the other team: a rival may take it
                    // Only non-zero slots of the team without the ball, in kinds 2, 3, 10 or 16,
                    // try to steal. The holder must still have [20] set.
                    if (!alive) {
                        if (((gameMode & 0x120) != 0) && (i != 0)) {
                            if (activeSide != j) {
                                if (((kind == 2) || ((kind == 3) || ((kind == 10) || (kind == 16))))) {
                                    xp = (car[0] - playerState[0]) >> 8;
                                    yp = (car[1] - playerState[1]) >> 8;
                                    disq = xp * xp + yp * yp;
                                    if (disq < 0x120000) {
                                        if ((activeCars[activeSide])[20] == 1) {
                                            xp = (playerState[6]) >> 8;
                                            yp = (playerState[7]) >> 8;
                                            disq = xp * xp + yp * yp;
                                            // A slow enough ball is stolen through tryActivateCar.
                                            // The loser's controlled car gets command 12, and the
                                            // stealer is put on script 15 with scratch [50] set to
                                            // 7 whether or not the take succeeded.
                                            if (disq < 0x280000) {
                                                alive = tryActivateCar(car, j);
                                                // Clearing the old holder's flag and the stealer's
                                                // timer here makes the new holder the only car with
                                                // [20] set.
                                                if (!alive) {
                                                    (activeCars[j ^ 1])[20] = 0;
                                                    car[27] = 0;
                                                    issueCommand((activeCars[j ^ 1]), gaugeData[j ^ 1], 0, 0, 12);
                                                    if (j == 1) {
                                                        flagT = true;
                                                    }
                                                }
                                                car[48] = 15;
                                                car[50] = 7;
                                            } else {
                                                if ((car[10]) != 0) {
                                                    issueCommand(car, gaugeData[j], 0, 0, 0x1a);
                                                }
                                                applyChaseSteering(car);
                                                if ((gameMode == 0x100) && (moveState < 0x5a)) {
                                                    moveState = 0x5a;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // [27] counts the frames spent in the script. Each later step advances [49],
                // including the 8 or 9 step that ends the run, so the next frame resumes after it.
                if ((car[17]) == 22) {
                    car[27]++;
                    // Run the car's script until a step ends the frame
                    do {
                        // Every script must reach an opcode 8 or 9. Without one, the loop reads
                        // past the end of the script array and throws
                        // ArrayIndexOutOfBoundsException.
                        step = playScripts[car[48]][car[49]];
                        fact = step[0];
                        switch (fact) {
                            case 1: // Set animation and frame
                                car[22] = (playScripts[car[48]][car[49]])[1];
                                (car[15]) = (playScripts[car[48]][car[49]])[2];
                                break;
                            // Heading 0-31 times 8 gives an index 0-248 into the 256-entry table,
                            // so heading 4 aims at index 32. A zero argument uses stored data plus
                            // 0x32 as the power.
                            case 5: // Kick the ball along the car's heading
                                if (((playScripts[car[48]][car[49]])[1]) == 0) {
                                    int power = car[50 + step[3]] + 0x32;
                                    launchFromAngle(car, car[30] << 3, power);
                                } else {
                                    launchFromAngle(car, car[30] << 3, (playScripts[car[48]][car[49]])[1]);
                                }
                                // When step[2] is non-zero, the kick continues into case 6, which
                                // also sets the release timer to 4 and ballOwner to the car's
                                // [10].
                                if (step[2] == 0) {
                                    break;
                                }
                            case 6: // Release ball
                                playerState[10] = 0;
                                (car[20]) = 0;
                                (ballIdleTimer) = 4;
                                ballOwner = (car[10]);
                                break;
                            case 7: // Pick the state to return to
                                // Chooses the return state: 6 while holding the ball, 8 for team
                                // 0's controlled car, and 2 otherwise. State 8 also turns on the
                                // car's ability bit.
                                trials = (car[20]) == 1 ? 6 : ((activeCars[0]) == car ? 8 : 2);
                                (car[18]) = trials;
                                if (trials == 8) {
                                    abilityMask |= (car[14]);
                                }
                                break;
                            case 9: // Return to that state
                                issueCommand(car, gaugeData[j], 0, 0, car[18]);
                                (car[56]) = 0;
                                // Any state other than 2 resumes running along the heading at
                                // speed [41] masked to 0-511, with velocity equal to the sine
                                // times speed, shifted right by 7.
                                if ((car[18]) != 2) {
                                    (car[6]) = sineTable[(car[30]) << 3] * ((car[41]) & 511) >> 7;
                                    (car[7]) = sineTable[(((car[30]) << 3) + 64) & 0xff] * ((car[41]) & 511) >> 7;
                                }
                                break;
                            case 10: // Set or clear the car's ability bit
                                if (((playScripts[(car[48])][(car[49])])[1]) != 0) {
                                    abilityMask |= (car[14]);
                                } else {
                                    abilityMask &= ~car[14];
                                }
                                break;
                            case 11: // Increase ability gauge
                                updateProgress(gaugeData[j], (playScripts[car[48]][car[49]])[1]);
                                break;
                            case 12: // Command the nearest rival in front of the car
                                {
                                    int[] rival = findNearestRival(car, j);
                                    // The angle to the rival is compared with the heading on the
                                    // 256 scale and wrapped into 0..128. For example, 8 against
                                    // 250 gives 242, which becomes 14.
                                    int diff = (car[58]) - ((car[30]) << 3);
                                    if (diff < 0) {
                                        diff = -diff;
                                    }
                                    if (diff > 128) {
                                        diff = 256 - diff;
                                    }
                                    // The rival is commanded only if it is within the step's range
                                    // and within 32 units, an eighth of a turn, of straight ahead;
                                    // then its slot is stored as the target.
                                    if ((car[24]) <= step[1] && diff <= 32) {
                                        issueCommand(rival, gaugeData[j ^ 1], 0, 0, step[2]);
                                        (car[39]) = rival[10];
                                        break;
                                    }
                                    (car[24]) = -1;
                                    (car[39]) = -1;
                                    break;
                                }
                            case 13:
                                (car[56]) = 1;
                                (car[6]) = sineTable[(car[30]) << 3] * ((car[54]) & 255) >> 7;
                                (car[7]) = sineTable[(((car[30]) << 3) + 64) & 0xff] * ((car[54]) & 255) >> 7;
                                break;
                            case 14: // Move along a stored angle
                                (car[0]) = car[0] + ((((playScripts[car[48]][car[49]])[1]) >> 12) * sineTable[(car[50 + ((playScripts[car[48]][car[49]])[2])])] >> 4);
                                (car[1]) = car[1] + ((((playScripts[car[48]][car[49]])[1]) >> 12) * sineTable[((car[50 + ((playScripts[car[48]][car[49]])[2])])) + 64 & 0xff] >> 4);
                                break;
                            // An argument of 0xFF is the same offset of 5 that tryActivateCar uses
                            // for carrying the ball.
                            case 15: // Set the ball's offset along the car's heading
                                lastVal2 = ((playScripts[car[48]][car[49]])[1]);
                                if (lastVal2 == 0xFF) {
                                    lastVal2 = 0x05;
                                }
                                (playerState[13]) = sineTable[(car[30]) << 3] * lastVal2;
                                (playerState[14]) = sineTable[((car[30]) << 3) + 64 & 0xff] * lastVal2;
                                break;
                            case 16: // Turn by a stored amount
                                // Only argument 3 turns the heading. Stored data times 4 is
                                // subtracted from the heading, and the result is wrapped to 0-31.
                                if (((playScripts[car[48]][car[49]])[1]) == 3) {
                                    (car[30]) = car[30] - (car[50 + ((playScripts[car[48]][car[49]])[2])]) * 4 & 31;
                                }
                                break;
                            case 17: // Store data
                                (car[50 + ((playScripts[car[48]][car[49]])[1])]) = car[(playScripts[car[48]][car[49]])[2]];
                                break;
                            case 18: // Restore data
                                (car[(playScripts[car[48]][car[49]])[2]]) = car[50 + ((playScripts[car[48]][car[49]])[1])];
                                break;
                            case 19: // Set a ball or car attribute
                                int type = (playScripts[car[48]][car[49]])[1];
                                if (type == 0) // ball attribute
                                    {
                                    playerState[(playScripts[car[48]][car[49]])[2]] = ((playScripts[car[48]][car[49]])[3]);
                                } else if (type == 1) { // car attribute
                                    car[((playScripts[car[48]][car[49]])[2])] = (playScripts[car[48]][car[49]])[3];
                                }
                                break;
                            case 20: // Shoot toward the goal
                                // The shot goes toward x 0 from the half below 0x300000 and toward
                                // x 0x600000 from the other half.
                                int current = car[0] < 0x300000 ? 0 : 1;
                                int goalx = current == 0 ? 0x000000 : 0x600000;
                                int goaly;
                                // With no target, headings 0, 4 and 28 aim 0x140000 further along
                                // y, and 12, 16 and 20 aim 0x140000 back. Any other heading uses
                                // [29] and resets the heading to 0 for team 0 or 16 for team 1.
                                if ((car[39]) < 0) {
                                    int vector1;
                                    switch (car[30]) {
                                        case 0:
                                        case 4:
                                        case 28:
                                            vector1 = 0x140000;
                                            break;
                                        case 12:
                                        case 16:
                                        case 20:
                                            vector1 = -0x140000;
                                            break;
                                        default:
                                            vector1 = car[29] * 0xA0000;
                                            (car[30]) = j << 4;
                                            break;
                                    }
                                    goaly = (car[1]) + vector1;
                                } else {
                                    goaly = (carStates[j ^ 1][car[39]])[1];
                                }
                                xp = goalx - (car[0]);
                                yp = goaly - (car[1]);
                                // The steering point doubles the y gap. The shot angle uses the
                                // actual gap, with fraction bits dropped before atanLookup and
                                // squaring.
                                int aimY = (car[1] + (yp << 1));
                                xp = xp >> 8;
                                yp = yp >> 8;
                                int angle = curlew.atanLookup(xp, yp);
                                // isqrt of the squared distance shifted right by 15 gives a
                                // distance measure for the power formula.
                                disq = xp * xp + yp * yp >> 15;
                                steerToward(car, (car[0]), aimY);
                                int root = curlew.isqrt(disq);
                                // Shot power grows with distance and falls with the car's timer
                                // [13]. Example: [13]=1 gives holdTime 0x10000, and distance root
                                // 4 gives sum 0x47A00. That is 4 after dividing by holdTime, times
                                // 0x28 for 160, so the speed is 0x1C2+160=610.
                                int holdTime = car[13] << 16;
                                int boost;
                                // A ball whose vertical value [8] is below 0xC8 uses constants
                                // 0xF4 and 0x28, and any other uses 0x100 and 0x20.
                                if (playerState[8] < 0xC8) {
                                    int sum = (root << 16) + ((((holdTime >> 8) * (holdTime >> 8) >> 8) * 0xF4 >> 1));
                                    if (holdTime == 0) {
                                        holdTime = 1; // prevent division by zero
                                    }
                                    boost = sum / holdTime * 0x28;
                                } else {
                                    int sum = (root << 16) + ((((holdTime >> 8) * (holdTime >> 8) >> 8) * 0x100 >> 1));
                                    if (holdTime == 0) {
                                        holdTime = 1;
                                    }
                                    boost = sum / holdTime * 0x20;
                                }
                                // Setting [13] to 1000 afterwards keeps the step timer from
                                // running out soon after the shot.
                                launchFromAngle(car, angle, 0x1C2 + boost);
                                (car[13]) = 1000;
                                break;
                            case 21: // Face and run toward where the ball is heading
                                // Aims at the ball's position plus one frame of its velocity. The
                                // heading rounds the angle to a multiple of 32 and divides by 8,
                                // so angle 50 gives 66&0xE0=64 and heading 8.
                                angle = curlew.atanLookup((playerState[0] + ((playerState[6]) - (car[0]))) >> 8, (playerState[1] + ((playerState[7]) - (car[1]))) >> 8);
                                (car[30]) = (angle + 0x10 & 0xE0) >> 3;
                                // Velocity follows the exact angle, not the rounded heading, at
                                // speed [41] masked to 0-511.
                                xp = angle;
                                (car[6]) = sineTable[xp] * ((car[41]) & 511) >> 7;
                                (car[7]) = sineTable[xp + 64 & 0xFF] * ((car[41]) & 511) >> 7;
                                break;
                            case 22: // Aim car at target
                                updateAim(car, j, 0xA, ((playScripts[car[48]][car[49]])[1]));
                                break;
                            case 23: // Hand control to a teammate
                                if ((car[20]) == 1) {
                                    // A holder in slot 2 passes to slot 1, and any other holder
                                    // passes to slot 2. The receiver becomes its team's controlled
                                    // car with [26] set to 0x36.
                                    int ts = car[10] == 2 ? 1 : 2;
                                    moveToTarget(car, j, -1, ts);
                                    (activeCars[j]) = (carStates[j][ts]);
                                    (activeCars[j])[26] = 0x36;
                                }
                                break;
                            case 25:
                                if ((car[39]) >= 0) {
                                    // A targeted rival in kind 27 while this car holds the ball
                                    // raises team counter [11] and gauge [9], with [9] capped at
                                    // 3.
                                    if (((carStates[j ^ 1])[car[39]][17]) == 27) {
                                        if ((car[20]) == 1) {
                                            ++((gaugeData[j])[11]);
                                            if ((++((gaugeData[j])[9])) > 3) {
                                                gaugeData[j][9] = 3;
                                            }
                                        }
                                    }
                                }
                                break;
                            case 26:
                                (playerState[6]) = sineTable[(car[30]) << 3] * ((car[41]) + 20) >> 7;
                                (playerState[7]) = sineTable[((car[30]) << 3) + 64 & 0xff] * ((car[41]) + 20) >> 7;
                                break;
                            case 27: // Store a heading at right angles to the target
                                if ((car[39]) != -1) {
                                    int aim_pos = curlew.atanLookup(((car[0]) - ((carStates[j ^ 1])[(car[39])][0])) >> 8, ((car[1]) - ((carStates[j ^ 1])[(car[39])][1])) >> 8);
                                    int diff = aim_pos - ((car[30]) << 3);
                                    int dir = diff > 0 ? 1 : -1;
                                    // The sign picks the turning side. A gap beyond half a turn
                                    // (128) is flipped, so the stored heading is a quarter turn
                                    // (64) toward the shorter side.
                                    if ((diff < (-128)) || (diff > 128)) {
                                        dir = -dir;
                                    }
                                    // The new heading and its side (+1 or -1) go into two scratch
                                    // slots chosen by the step's arguments.
                                    aim_pos = ((car[30]) << 3) + ((64 * dir)) & 0xff;
                                    (car[50 + ((playScripts[car[48]][car[49]])[1])]) = aim_pos;
                                    (car[50 + ((playScripts[car[48]][car[49]])[2])]) = dir;
                                } else {
                                    int aim_pos = ((car[30]) << 3) - 64 & 0xff;
                                    (car[50 + ((playScripts[car[48]][car[49]])[1])]) = aim_pos;
                                    (car[50 + ((playScripts[car[48]][car[49]])[2])]) = -1;
                                }
                                break;
                            case 28:
                                if ((car[39]) != -1) {
                                    // Both x values are rounded down to multiples of 32. The
                                    // target is dropped when it lies beyond the car on the side
                                    // away from the car's own goal.
                                    if ((car[0] < 0x300000 ? 0 : 1) == 0) {
                                        yp = (((((carStates[j ^ 1])[(car[39])])[0]) >> 5) << 5);
                                        xp = (car[0] >> 5) << 5;
                                        if (yp > xp) {
                                            (car[39]) = -1;
                                        }
                                    } else {
                                        yp = (((((carStates[j ^ 1])[(car[39])])[0]) >> 5) << 5);
                                        xp = (car[0] >> 5) << 5;
                                        if (yp < xp) {
                                            (car[39]) = -1;
                                        }
                                    }
                                }
                                break;
                            case 29:
                                (elseCounter) = 0x1E;
                                (messageId) = ((playScripts[car[48]][car[49]])[1]);
                                break;
                            case 30: // Command the cars near this one
                                // Commands the slot 1-3 cars of both teams within range step[1] of
                                // this car, measured by squared distance shifted right by 16. The
                                // car of the holding team in the slot equal to this car's [10] is
                                // skipped.
                                for (int team = 0; team <= 1; team++) {
                                    holder = carStates[team];
                                    for (int slot = 1; slot <= 3; slot++) {
                                        if ((slot != (car[10])) || (team != (activeSide))) {
                                            xp = (holder[slot][0] - car[0]) >> 8;
                                            yp = (holder[slot][1] - car[1]) >> 8;
                                            disq = xp * xp + yp * yp >> 16;
                                            if (disq < step[1]) {
                                                issueCommand(holder[slot], gaugeData[team], 0, 0, step[2]);
                                            }
                                        }
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        (car[49])++;
                    } while (((fact) != 8) && ((fact) != 9));
                }
                // carActive records whether any car still has its holding flag set after the whole
                // pass.
                if ((car[20]) != 0) {
                    carActive = 1;
                }
                move >>= 1;
            }
        }
        // A ball marked as held with no holder left is marked free.
        if ((playerState[10]) == 1) {
            if (carActive == 0) {
                playerState[10] = 0;
            }
        }
        // Once the ball is free, a controlled car still marked as holding has the flag cleared and
        // gets command 8.
        if ((playerState[10]) == 0) {
            if ((activeCars[0])[20] == 1) {
                (activeCars[0])[20] = 0;
                issueCommand(activeCars[0], gaugeData[0], 0, 0, 8);
                return;
            }
            if ((activeCars[1])[20] == 1) {
                (activeCars[0])[20] = 0;
                issueCommand(activeCars[1], gaugeData[1], 0, 0, 8);
            }
        }
    }

    private static void applyChaseSteering(int[] car) {
        // The ball's heading comes from its velocity. Half its speed, with components shifted
        // right by 16 in total, becomes the new speed sra.
        int mp = playerState[6] >> 8;
        int mps = playerState[7] >> 8;
        int angle = curlew.atanLookup(mp, mps);
        int sta = sineTable[angle & 0xff];
        int cta = sineTable[((angle + 0x40)) & 0xff];
        // sra scales both new velocity components below. A slow ball gives a small or zero sra and
        // so a weak deflection.
        int sra = curlew.isqrt((mp >> 8) * (mp >> 8) + (mps >> 8) * (mps >> 8)) >> 1;
        int xp = (car[0] - playerState[0]) >> 8;
        int yp = (car[1] - playerState[1]) >> 8;
        angle = curlew.atanLookup(xp, yp);
        int sa = sineTable[angle];
        int sa2 = sineTable[((angle + 0x40)) & 0xff];
        // Dot product of the ball's heading and the ball-to-car direction, using sines shifted
        // right by 4, each product shifted right by 8, and the sum shifted right by 7. It then
        // feeds the new x direction.
        int sdr = ((((sa >> 4) * (sta >> 4) >> 8)) + ((sa2 >> 4) * (cta >> 4) >> 8)) >> 7;
        sdr = sdr * (sa >> 8) - sta;
        int sdy = (yp * (sa2 >> 8) - cta);
        (playerState[6]) = sra * sdr;
        (playerState[7]) = sra * sdy;
        (playerState[8]) += 0x3ffff;
    }

    private static void launchFromAngle(int[] car, int angle, int velocity) {
        // angle must already be 0-255, since only the cosine index is masked. Speeds scale by the
        // sine shifted right by 7, and the vertical speed is zeroed.
        playerState[6] = sineTable[(angle)] * velocity >> 7;
        (playerState[7]) = sineTable[((angle + 0x40)) & 0xff] * velocity >> 7;

        (playerState[8]) = 0;

        (ballIdleTimer) = 8;
        // Recording the kicker in ballOwner stops it from touching the ball again at once in
        // updateCars, and the idle timer is set to 8.
        ballOwner = car[14];
        (car[20]) = 0;
        (playerState[10]) = 0;
        resetAiState();
    }

    private static int[] findNearestRival(int[] car, int j) {
        int xp;
        int yp;
        int disq;
        // 20000 is the starting limit, so only rivals closer than that on the scaled squared
        // distance count. Ties keep the lower slot.
        int lastVal2 = 20000;
        int[] car2 = (carStates[j ^ 1])[1];
        for (int i = 1; i <= 3; i++) {
            // Rivals in kinds 16 and 27 are skipped. The closest rival's distance goes into [24]
            // and its angle into [58].
            if ((carStates[j ^ 1])[i][17] != 16) {
                if ((carStates[j ^ 1])[i][17] != 27) {
                    xp = (carStates[j ^ 1][i][0] - car[0]) >> 8;
                    yp = (carStates[j ^ 1][i][1] - car[1]) >> 8;
                    if (((disq = xp * xp + yp * yp >> 16) < lastVal2)) {
                        lastVal2 = disq;
                        (car[24]) = disq;
                        (car[58]) = curlew.atanLookup(xp, yp);
                        car2 = (carStates[j ^ 1])[i];
                    }
                }
            }
        }
        // Returns slot 1 when no rival qualifies, and then [24] and [58] keep their old values.
        return car2;
    }

    static private boolean tryActivateCar(int[] car, int j) {
        // Returns true when the car may not take the ball and the ball stays loose, and false
        // after the take succeeds. Callers store the result in alive.
        boolean suspAction = false;
        int sub;
        int kind = (car[17]);
        aiPlanning = false;
        // A pending AI state tied to a different slot ([12]) is reset before ownership changes.
        if (playerState[11] == 1) {
            if (playerState[12] != car[10]) {
                resetAiState();
            }
        }
        if ((car[10]) != 0) {
            playerState[17] = 0;
            // A non-zero slot still on its [27] timer is refused unless it is kind 5, 22 or 16,
            // and a kind-22 car is also refused while [40] is 1.
            if (((car[27]) > 0) && (kind != 5) && (kind != 22) && (kind != 16)) {
                return true;
            }
            if (kind == 22) {
                if ((car[40]) == 1) {
                    return true;
                }
            } 
        }
        if (gameMode == 0x100) {
            if (moveState < 0x5a) {
                moveState = 0x5a;
            }
        }
        
        playerState[17] = 0;
        frameCount2 = (car[10]);
        // After a take, ballOwner is -1, so the last-kicker exclusion in updateCars no longer
        // depends on the previous kicker.
        ballOwner = -1;
        // On a change of side, the losing team's gauge [9] drops to 1 and kickIndex is set to 1. A
        // scripted controlled car of that team is sent command 12.
        if (activeSide != j) {
            (gaugeData[activeSide][9]) = 1;
            kickIndex = 1;
            if ((activeCars[activeSide][17]) == 22) {
                issueCommand(activeCars[activeSide], gaugeData[activeSide], 0, 0, 12);
            }
        }
        activeSide = j;
        (playerState[10]) = 1;
        (playerState[11]) = 0;
        (playerState[2]) = 0;
        (playerState[6]) = 0;
        (playerState[7]) = 0;
        (playerState[8]) = 0;
        (playerState[13]) = sineTable[(car[30]) << 3] * 5; // Carry the ball in the facing direction
        (playerState[14]) = sineTable[((car[30]) << 3) + 0x40 & 0xff] * 5;
        ((activeCars)[j]) = car;
        // The ball stops, sits on the ground and is carried 5 units along the car's heading. The
        // taker becomes its team's controlled car.
        resetAiState();
        (car[20]) = 1; // This car now holds the ball
        if ((kind) == 22) {
             // Scripts 0, 4 and 5 give 500 gauge progress on a take, and any other script gives 0.
             if ((sub = (car[48])) == 0 || sub == 4 || sub == 5) {
                   suspAction = true;
             }
             updateProgress(gaugeData[j], suspAction ? 500 : 0);
             if ((car[39]) > 0) {
                 if (((carStates[j ^ 1])[(car[39])][17]) == 27) {
                     ++((gaugeData[j])[11]);
                     if ((++((gaugeData[j])[9])) > 3) {
                         gaugeData[j][9] = 3;
                     }
                 }
             }
         }
        // A take by slot 0 sets ball fields [15] and [16], transitions both gauges with 10 and
        // triggers 0x40. The flag passed to transition is false only for kinds 17-20 in game mode
        // 32.
        if ((car[10]) == 0) {
            playerState[15] = 12;
            playerState[16] = 0x10;
            suspAction = ((kind) >= 17) && ((kind) <= 20) && ((gameMode) == 32);
            transition(gaugeData[0], 10, suspAction ? false : true);
            transition(gaugeData[1], 10, suspAction ? false : true);
            trigger(0x40);
        } else {
            // A non-zero slot is put in state 6 unless [21] is already 1.
            if ((car[21]) != 1) {
                issueCommand(car, gaugeData[j], 0, 0, 6);
            }
        }
        return false;
    }  

    private static void releaseActiveCar() {
        // Does nothing unless the ball is held. It then stops the ball, frees it from the holder
        // and sets the idle timer to 5.
        if ((playerState[10]) == 1) {
            int myj = activeSide;
            playerState[6] = 0;
            playerState[7] = 0;
            playerState[8] = 0;
            playerState[10] = 0;
            (activeCars[myj][20]) = 0;
            (ballIdleTimer) = 5;
            // The former holder is excluded from touching the ball again, just as a kicker is.
            ballOwner = (activeCars[myj][14]);
        }
    }

    private static void resetCarPositions() {
        for (int j = 0; j <= 1; j++)
            for (int i = 0; i < 4; i++) {
                int[] car = carStates[(j)][i];
                int xp = kickXTable[i];
                int yp = kickYTable[i];
                // Teams whose gauge [4] is zero have their y mirrored, so a table y of 0x100000
                // becomes 0x900000.
                if (((gaugeData[j][4]) == 0)) {
                    yp = 0xA00000 - yp;
                }
                // Each car is put in state 2, with heading j*16 (0 for team 0 and 16, half a turn,
                // for team 1) and animation 0x4E.
                setPosition(car, xp, yp);
                issueCommand(car, gaugeData[j], 0, 0, 2);
                (car[30]) = j * 4 << 2;
                (car[22]) = 4 << 4 | 14;
            }
    }

}
