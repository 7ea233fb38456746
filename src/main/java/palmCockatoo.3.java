/*
 * Runs one simulation tick for two teams of eleven entities and a shared ball, each stored as an
 * int array of numbered slots. updatePlayers drives the tick. For each active player it turns the
 * heading, calls movePlayer, clamps the position to the pitch, registers it with addToGrid, checks
 * ball contact and calls advanceAnimation. Positions carry 16 fraction bits on a pitch of 96 by
 * 160 whole units. Angles use a 256-step circle read from sineTable, with +64 giving the other
 * axis. prepareCurve fills the shared curve points that stepCurve later walks, so it must run
 * first.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Mesh;

public class palmCockatoo extends Canvas
        implements Runnable {
    /**
     * Per-animation rows read by advanceAnimation. Column 3, when positive, is a total tick
     * length; otherwise column 4 is ticks per frame and column 1 the last frame. Column 7 is the
     * animation that follows.
     */
    private static int[][] animationTable;
    /**
     * Indexed by team, player index 0 to 10, then slot: 0-2 position, 3-4 velocity, 5 vertical
     * speed, 6 speed factor, 10 flags, 16/17 wanted and current heading, 18-19 destination, 22-23
     * animation tick and id, 25 action, 29-30 angle and whole-unit distance to the ball.
     */
    private static int[][][] players;
    /**
     * Two bodies per team that movePlayer moves alongside player index 0, using the same slots for
     * position, velocity, flags (10) and radius (11).
     */
    private static int[][][] attachedBodies;
    private static int[] targetX;
    private static int[] targetY;
    private static int[] targetZ;
    /**
     * Four control points at 1/1024 of position scale, written by prepareCurve and read by
     * stepCurve through evaluateCurve.
     */
    private static int[] curveX;
    private static int[] curveY;
    private static int[] curveZ;
    /**
     * Per-team slots: 1 a formation index, 6 the side (0 or 1, which swaps pitch ends), 7 the
     * rearmost outfield row in whole units from that side's end.
     */
    public static int[][] teams;
    /**
     * Ball slots follow the player layout; slot 18 holds the owner packed as index << 1 | team.
     */
    private static int[] ball;
    private static int activeTeam;
    private static int nextState;
    public static int gameMode;
    private static int[] sineTable;
    private static int[] selectedPlayer;
    private static int[] previousBackLine;
    private static boolean primaryEventFlag;
    private static boolean secondaryEventFlag;
    /**
     * 12 columns by 20 rows. In each cell byte 0 counts entries and bytes 1 to 9 hold ids.
     */
    private static byte[][][] spatialGrid;
    private static int periodCounter;
    /**
     * Squared distance in position >> 8 units, set by findNearestPlayer; it stays 1073741824 when
     * no player qualifies.
     */
    private static int nearestDistanceSquared;
    private static int gameState;
    private static Appearance appearance;
    private static Mesh[] meshes;
    private static String primaryText = null;
    private static String secondaryText = null;
    private static int[] valueBuffer;
    private static int auxValue;
    private static Image mainImage;
    private static Image[] images;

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

                changeAction(player, team, 0, 0, nextAction);
                setGameState(262144, -1);
                break;
            }
            case 49: {
                setAnimation(player, 45);

                // aim at the target point with a small random spread
                int angle = pika.angleTo((targetX[0] << 10) - ball[0] >> 8, (targetY[0] << 10) - ball[1] >> 8)
                        + (128 + (pika.nextRandom() & 0x1F));
                // The angle points from the ball towards target point 0, plus a half turn (128)
                // and 0 to 31 random steps. The ball starts one whole unit (65536) above the
                // player's height plus slot 12 × 256.
                ball[2] = player[2] + (player[12] << 8) + 65536;
                // x takes the sine entry and y the entry a quarter turn (64) later, the pairing
                // used for every direction here.
                ball[3] = sineTable[angle & 0xFF];
                ball[4] = sineTable[angle + 64 & 0xFF];
                ball[5] = 358400;
                break;
            }
            case 50:
            case 51: {
                int offsetX;
                if (player[25] == 50) {
                    // These are x = 33 and x = 63 whole units; the y aim is 0 or 160 depending on
                    // the team's side.
                    offsetX = 2162688 - ball[0];
                } else {
                    offsetX = 4128768 - ball[0];
                }
                int angle = pika.angleTo(offsetX >> 8, ((teams[team][6] == 1 ? 160 : 0) << 16) - ball[1] >> 8);
                ball[3] = sineTable[angle & 0xFF];
                ball[4] = sineTable[angle + 64 & 0xFF];
                // The ball is placed on a circle around attached body 0, with radius twice its
                // slot 11, along the direction just given to it.
                ball[0] = attachedBodies[team][0][0] + (sineTable[angle & 0xFF] * (attachedBodies[team][0][11] << 1) >> 8);
                ball[1] = attachedBodies[team][0][1] + (sineTable[angle + 64 & 0xFF] * (attachedBodies[team][0][11] << 1) >> 8);
                break;
            }
            case 52:
                changeAction(player, team, 0, 0, 53);
                break;
            case 54:
                setGameState(262144, -1);
                changeAction(player, team, 0, 0, 29);
                break;
            case 55:
                setGameState(262144, -1);
                changeAction(player, team, 0, 0, 29);
                break;
            default:
                break;
        }
    }

    private static void movePlayer(int[] player, int team) {
        int role = player[13];

        int stepX;
        int stepY;

        if (gameState == 64) {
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
        } else if ((gameState & 0x82000) != 0) {
            stepX = player[3] * 200 >> 8;
            stepY = player[4] * 200 >> 8;
        } else {
            stepX = player[3] * 128 >> 8;
            stepY = player[4] * 128 >> 8;
        }

        if (role == 0) {
            // Bit 0x800000 marks a body driven by stepCurve, so free motion is skipped. Role 0
            // tests attached body 0's flag, not its own.
            if ((attachedBodies[team][0][10] & 0x800000) == 0) {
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
                int[] body = attachedBodies[team][part];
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
            if (animationTable[player[23]][3] > 0) {
                if (player[22] >= animationTable[player[23]][3]) {
                    player[22] = 0;
                    player[23] = animationTable[player[23]][7];
                }
            } else if (player[22] / animationTable[player[23]][4] > animationTable[player[23]][1]) {
                player[22] = 0;
                player[23] = animationTable[player[23]][7];
            }
        }
    }

    private static void updatePlayers() {
        primaryEventFlag = false;
        secondaryEventFlag = false;

        previousBackLine[0] = teams[0][7];
        previousBackLine[1] = teams[1][7];

        for (int team = 0; team < 2; ++team) {
            // 160 is the full pitch length, so any outfield player lowers it; with none active it
            // stays 160.
            teams[team][7] = 160;

            for (int index = 0; index < 11; ++index) {
                int[] player = players[team][index];

                // In gameMode 2 only index 0 of team 1 runs. Players with slot 51 equal to 2 are
                // skipped unless their action is 80.
                if ((gameMode != 2 || team != 1 || index <= 0) && (player[51] != 2 || player[25] == 80)) {
                    // track the rearmost outfield player of each team
                    if (index != 0) {
                        // Side 1 measures from the far end, so a player at y = 150 counts as 10.
                        if ((teams[team][6] == 0) && (player[1] >> 16 < teams[team][7])) {
                            teams[team][7] = player[1] >> 16;
                        } else if ((teams[team][6] == 1) && (160 - (player[1] >> 16) < teams[team][7])) {
                            teams[team][7] = 160 - (player[1] >> 16);
                        }
                    }

                    int flag = 0;

                    // The selected player is switched to action 13 when no gameState bit in 0x1B
                    // is set, team slot 0 is 1, and either the team is not active or ball bits
                    // 0xA0 are clear. The listed actions are never interrupted.
                    if (((gameState & 0x1B) == 0) && (player == selectedPlayer) && (teams[team][0] == 1)
                            && ((team != activeTeam) || ((ball[10] & 0xA0) == 0))) {
                        int action = player[25];
                        if ((action != 13) && (action != 14) && (action != 69) && (action != 71) && (action != 70)
                                && (action != 77) && (action != 82) && (action != 83) && (action != 86) && (action != 10))
                            changeAction(player, team, 0, 0, 13);
                    }

                    // dx and dy keep 8 fraction bits. For a ball 10 units away, dx = 2560 and
                    // 2560² >> 16 = 100, so slot 30 becomes 10.
                    int dx = ball[0] - player[0] >> 8;
                    int dy = ball[1] - player[1] >> 8;
                    player[29] = pika.angleTo(dx, dy) & 0xFF;
                    player[30] = pika.squareRoot(dx * dx + dy * dy >> 16);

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
                            copyValues(player, attachedBodies[team][0], 0, 3);
                            attachedBodies[team][0][2] += player[12] << 8;
                            copyValues(player, attachedBodies[team][1], 0, 3);

                            addToGrid(attachedBodies[team][0], 0x3E | team);
                        }
                    }

                    // Flag 0x400 is cleared on the player and both bodies right after the check,
                    // so it lasts one tick.
                    boolean hasBallContact = checkBallContact(player, team);
                    if ((player[10] & 0x400) != 0 && !hasBallContact && index != 0) {
                        selectPlayer(player, team);
                    }
                    player[10] &= ~0x400;
                    attachedBodies[team][0][10] &= ~0x400;
                    attachedBodies[team][1][10] &= ~0x400;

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
        int steps = (256 - (ball[3] + ball[4])) / (ball[4] > 0 ? ball[4] : 1);
        if (mode == 1) {
            int endX = targetX[3] << 10;
            int endY = targetY[3] << 10;
            int endZ = targetZ[3] << 10;

            curveX[0] = body[0] >> 10;
            curveY[0] = body[1] >> 10;
            curveZ[0] = 0;

            curveX[1] = body[0] + (endX - body[0] >> 1) >> 10;
            curveY[1] = body[1] + (endY - body[1] >> 1) >> 10;
            // Modes 1 and 3 lift the middle points 44800 above the end height; mode 2 keeps them
            // level with it.
            curveZ[1] = endZ + 44800 >> 10;

            curveX[2] = curveX[1];
            curveY[2] = curveY[1];
            curveZ[2] = curveZ[1];

            curveX[3] = endX >> 10;
            curveY[3] = endY >> 10;
            curveZ[3] = endZ >> 10;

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
            int endX = targetX[3] << 10;
            int endY = targetY[3] << 10;
            int endZ = targetZ[3] << 10;

            curveX[0] = body[0] >> 10;
            curveY[0] = body[1] >> 10;
            curveZ[0] = 0;

            curveX[1] = body[0] + (endX - body[0] >> 1) >> 10;
            curveY[1] = body[1] + (endY - body[1] >> 1) >> 10;
            curveZ[1] = endZ >> 10;

            curveX[2] = curveX[1];
            curveY[2] = curveY[1];
            curveZ[2] = curveZ[1];

            curveX[3] = endX >> 10;
            curveY[3] = endY >> 10;
            curveZ[3] = endZ >> 10;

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
            int endX = targetX[3] << 10;
            int endY = targetY[3] << 10;
            int dx = endX - body[0] >> 8;
            int dy = endY - body[1] >> 8;
            // limit the reach of the curve
            if (dx * dx + dy * dy > 4194304) {
                int angle = pika.angleTo(dx, dy);
                endX = body[0] + sineTable[angle & 0xFF] * 8;
                endY = body[1] + sineTable[angle + 64 & 0xFF] * 8;
            }

            int endZ = targetZ[3] << 10;
            if (endZ > 358400)
                endZ = 358400;

            curveX[0] = body[0] >> 10;
            curveY[0] = body[1] >> 10;
            curveZ[0] = 0;

            curveX[1] = body[0] + (endX - body[0] >> 1) >> 10;
            curveY[1] = body[1] + (endY - body[1] >> 1) >> 10;
            curveZ[1] = endZ + 44800 >> 10;

            curveX[2] = curveX[1];
            curveY[2] = curveY[1];
            curveZ[2] = curveZ[1];

            curveX[3] = endX >> 10;
            curveY[3] = endY >> 10;
            curveZ[3] = endZ >> 10;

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
            evaluateCurve(body, curveX, curveY, curveZ);
            int lastX = body[0];
            int lastY = body[1];
            int lastZ = body[2];
            body[3] = 256;
            evaluateCurve(body, curveX, curveY, curveZ);
            body[3] = body[0] - lastX;
            body[4] = body[1] - lastY;
            body[5] = body[2] - lastZ;
            body[10] &= ~0x800000;

            return true;
        }

        body[3] += body[4];
        evaluateCurve(body, curveX, curveY, curveZ);

        return false;
    }

    /**
     * Sets slots 18-19 on the line from the goal point (x 48, y 0 or 160) to target, 1/divisor of
     * the way out. The divisor is slot 49 clamped to at least 1, then to at most slot 30; a
     * divisor of 4 gives a quarter.
     */
    private static void setBlockingTarget(int team, int[] player, int[] target) {
        int goalX = 3145728;
        int goalY = teams[team][6] == 0 ? 0 : 10485760;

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
        int goalY = teams[team][6] == 0 ? 0 : 10485760;

        // approach is positive when target is further from the team's end than the player; the aim
        // then uses target's position five ticks ahead.
        int approach = keeper[1] - target[1];
        if (teams[team][6] == 0)
            approach = -approach;

        // Animation 0 is used when angleDifference exceeds a quarter turn (64), otherwise 28.
        if (angleDifference(pika.angleTo(keeper[3], keeper[4]), keeper[17]) > 64)
            setAnimation(keeper, 0);
        else
            setAnimation(keeper, 28);

        int angle;
        int distance;
        if (approach > 0) {
            keeper[6] = 200;
            int dx = aimX - (target[0] + target[3] * 5) >> 8;
            int dy = goalY - (target[1] + target[4] * 5) >> 8;

            int length = pika.squareRoot(dx * dx + dy * dy >> 16);
            angle = pika.angleTo(dx, dy);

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
            angle = pika.angleTo(dx, target[1] >> 8);
        }

        int destX = target[0] + sineTable[angle & 0xFF] * distance;
        int destY = target[1] + sineTable[angle + 64 & 0xFF] * distance;

        keeper[18] = destX;
        keeper[19] = destY;
    }

    private static void setKeeperHomeTarget(int team, int[] keeper) {
        // Home x is 29/256 of ball x plus 40.5 units, so a ball at 0 gives 40.5 and at 96 about
        // 51.4.
        int homeX = (ball[0] >> 8) * 29 + 2654208;
        int homeY = teams[team][6] == 0 ? 0 : 10485760;

        int angle;
        int reach;
        // In this case the point is x 48 with y 160 or 80, chosen by periodCounter's parity
        // against the team, with no offset.
        if ((gameMode == 3) && (((gameState & 0x7000000) != 0) || (((gameState & 0x18000000) != 0) && (nextState == 67108864)))) {
            if ((periodCounter & 1) == (team ^ 1))
                homeY = 10485760;
            else {
                homeY = 5242880;
            }
            homeX = 3145728;
            angle = 0;
            reach = 0;
        } else {
            int dx = ball[0] - homeX;
            int dy = ball[1] - homeY;
            angle = pika.angleTo(dx >> 8, dy >> 8);

            // Otherwise the point is pushed towards the ball by |dy >> 8| × 35, further as the
            // ball gets further from the end.
            reach = (dy >> 8) * 35;
            if (reach < 0)
                reach = -reach;
        }

        keeper[18] = homeX + ((sineTable[angle & 0xFF] >> 8) * reach >> 8);
        keeper[19] = homeY + ((sineTable[angle + 64 & 0xFF] >> 8) * reach >> 8);
    }

    private static void updateKeeper(int team, int[] keeper) {
        if (keeper[25] == 26 && (gameState & 0x7000000) == 0) {
            // no outfield player between the ball and the goal line
            int pathClear = 1;
            // The bound comes from the formation row in teams slot 1; starting at 1 skips index 0.
            for (int index = 1; index < formationTable[teams[team][1]][1]; ++index) {
                int offsetX = ball[0] - 3145728;
                if ((offsetX > -1900544) && (offsetX < 7602176)) {
                    int offsetY = ball[1] - players[team][index][1];
                    if (teams[team][6] == 1)
                        offsetY = -offsetY;
                    if (offsetY > 0)
                        pathClear = 0;
                }
            }

            int inArea = 0;
            int offsetX = ball[0] - 3145728;
            int ballY = ball[1];

            // The zone lies within 29 units of the centre across and within 27 units of either
            // end.
            if ((offsetX > -1900544) && (offsetX < 1900544)
                    && (((ballY > 0) && (ballY < 1769472)) || ((ballY > 8716288) && (ballY < 10485760)))) {
                inArea = 1;
            }

            if ((pathClear != 0) && (inArea != 0) && (keeper[30] < 27)
                    && (players[ball[18] & 1][ball[18] >> 1][25] == 9) && (gameState == 64)) {
                changeAction(keeper, team, 0, 0, 27);
            }
        }

        // Only the side effect on nearestDistanceSquared is used; the returned array is ignored.
        findNearestPlayer(ball, team ^ 1, 0);

        if ((keeper[25] == 26) && (nearestDistanceSquared > keeper[30] << 16) && (ball[2] < 313344)
                && (gameState == 64) && (gameMode != 3) && (ball[10] == 0)) {
            changeAction(keeper, team, ball[0], ball[1], 84);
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
            if ((players[team][index] != from) && (players[team][index][51] < 2)
                    && ((players[team][index][10] & 0x1000000) == 0)) {
                int dx;
                int dy;
                // mode bit 0 compares against the players' targets instead of their positions
                if ((mode & 1) == 0) {
                    dx = from[0] - players[team][index][0] >> 8;
                    dy = from[1] - players[team][index][1] >> 8;
                } else {
                    dx = from[0] - players[team][index][18] >> 8;
                    dy = from[1] - players[team][index][19] >> 8;
                }

                if (dx * dx + dy * dy < bestDistance) {
                    bestDistance = dx * dx + dy * dy;
                    nearest = players[team][index];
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
}
