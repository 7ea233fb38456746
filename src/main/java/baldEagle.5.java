/*
 * Runs a two-sided game simulation in 16.16 fixed point on a field 96 units wide and 160 long,
 * with angles as 0 to 255 indexes into sineTable. updatePhysics moves the object held in
 * playerState with gravity, bounces and end-line checks, and calls startRound when that object
 * crosses an end line inside the central opening. startRound picks the new activeSide, updates
 * per-side gauges and roles, and sets gameMode and the moveState countdown that chooseTarget later
 * uses. updateSides steers the cars that are not active by issuing move commands, using the
 * angular gaps between opponents as seen from the active car. All state is static, so these
 * methods share carStates, activeCars, activeSide and the scratch arrays.
 */
import com.hellomoto.fullscreen.FullCn;

public final class baldEagle extends FullCn implements Runnable {
    
    /**
     * Low four bits make pickNextCar advance side 0's selection; bit 0x10 lets chooseTarget return
     * it; chooseTarget clears every bit after each side-0 call.
     */
    public static int eventFlags;
    
    /**
     * Countdown set by startRound to 36 or 54 and decremented on each side-1 chooseTarget call;
     * the selection is returned only once it drops below zero.
     */
    private static int moveState;
    /**
     * Bits 0x120 enable field clamping and the end-line round start in updatePhysics; startRound
     * sets 0x10 or 8, which clears those bits and enables the 0x18 enclosure checks instead, so a
     * round cannot restart at once.
     */
    private static int gameMode;
    /**
     * Index 0 or 1 of the side in play; the other side is always activeSide ^ 1.
     */
    private static int activeSide;
    
    private static int frameCount2;
    
    private static int menuCol;
    private static int menuRow;
    /**
     * Direction of the last step of playerState, from 0 to 7, each sector covering 32 angle steps.
     */
    private static int angleSector;

    // [0,1,2] position, [6,7,8] velocity
    private static int[] playerState;

    /**
     * Car array currently picked by chooseTarget and pickNextCar, shared between calls.
     */
    private static int[] ballSource;
    
    private static int[] activeCar;
    
    /**
     * Indexed by angle masked to 0 to 255; the entry at (a + 64) & 0xff gives the other axis
     * component for the same angle.
     */
    private static int[] sineTable;

    private static int[][] gaugeData;
   
    /**
     * Per side, the car array that is currently active; compared by reference against entries of
     * carStates.
     */
    private static int[][] activeCars;
    /**
     * Indexed [side][car][field]; car 0 serves as a reference point, cars 1 to 3 are steered,
     * field 17 holds a state code and fields 0, 1 and 6, 7 hold position and velocity.
     */
    public static int[][][] carStates;
    
    private static int elseCounter;
    
    private static int charState;
    
    /**
     * Selects whether updatePhysics measures movement from playerState or from the active car.
     */
    private static boolean alive;
    
    /**
     * When set, chooseTarget always returns null.
     */
    private static boolean flagU;
    
    /**
     * Per-opponent sort key (index 1 to 3), an angle from the active car, or the cornerAngles[8]
     * value when the opponent is behind.
     */
    public static int[] scoreBuffer;
    /**
     * Indexes into scoreBuffer and cornerAngles; the sort in updateSides orders only its first
     * four entries.
     */
    public static int[] orderTable;
    /**
     * Four entries per opponent: two points 8 steps either side of it, across the line to the
     * active car.
     */
    public static int[] cornerPoints;
    /**
     * Two angles per opponent index (start and end of its span), with entries 0 and 8 used as the
     * fallback low and high values.
     */
    public static int[] cornerAngles;
    /**
     * Angular gap between consecutive spans in sorted order.
     */
    public static int[] angleDiffs;
    
    private static int cooldown;
    
    private static int tickCount;

    /**
     * Sets each opposing car's field 53 to its own index, so it pairs with the active-side car of
     * the same index.
     */
    private static void updateSides() {
        int side = activeSide;
        int oppside = activeSide ^ 1;
        for (int i = 1; i <= 3; i++) {
            carStates[oppside][i][53] = i;
            if (carStates[oppside][i][27] == 0) {
                int[] opCar = carStates[side][carStates[oppside][i][53]];
                // Acts only when the collides test is negative for this car, the reference car 0
                // and the paired car.
                if (!collides(carStates[oppside][i], carStates[oppside][0], opCar)) {
                    int dx = (carStates[oppside][0][0] - opCar[0]) >> 8;
                    int dy = (carStates[oppside][0][1] - opCar[1]) >> 8;
                    // Coordinates are in 1/256 units, so the shift by 16 turns the squared length
                    // into whole units squared; large distances can exceed the int range here.
                    int l = dx * dx + dy * dy;
                    l = l >> 16;
                    // Half the distance, so the target below is the midpoint between the paired
                    // car and car 0.
                    int d = curlew.isqrt(l) >> 1;
                    int j = curlew.angleOf(dx >> 8, dy >> 8);
                    if (carStates[oppside][i][17] == 2 && carStates[oppside][i] != activeCars[oppside]) {
                        int o_x = opCar[0] + sineTable[j] * d;
                        int o_y = opCar[1] + sineTable[(j + 64) & 0xff] * d;
                        // Clamps the target into the range 5 to 91 by 5 to 155 units, keeping it
                        // off the field edges.
                        if (o_x < 5 * 65536) {
                            o_x = 5 * 65536;
                        }
                        if (o_y < 5 * 65536) {
                            o_y = 5 * 65536;
                        }
                        if (o_x > 91 * 65536) {
                            o_x = 91 * 65536;
                        }
                        if (o_y > 155 * 65536) {
                            o_y = 155 * 65536;
                        }
                        dx = (carStates[oppside][i][0] - o_x) >> 16;
                        dy = (carStates[oppside][i][1] - o_y) >> 16;
                        // Sends a command only if the car is more than 3 units from the target,
                        // which avoids reissuing it when the car is already there.
                        if (dx * dx + dy * dy > 3 * 3) {
                            issueCommand(carStates[oppside][i], gaugeData[oppside], o_x, o_y, 3);
                        }
                    }
                }
            }
        }
        // 是否集体冲门
        if ((activeSide == 0 && activeCars[activeSide][1] > 140 * 65536)
                || (activeSide == 1 && activeCars[activeSide][1] < 20 * 65536)) {
            // Example: for side 0 the offset becomes -25 units and ty is -33 to -18 units, so
            // teammates past the 140 line are pulled back toward their own half.
            int offset = 25 * 65536;
            int tx = (16 + (curlew.nextRandom() & 63)) << 16;
            if (activeSide == 0) {
                offset = -offset;
            }
            int ty = offset + (((curlew.nextRandom() & 15) - 8) << 16);
            for (int i = 1; i <= 3; i++) {
                // Only teammates in state 2 that are themselves past the same line are moved, each
                // to the shared random x.
                if (carStates[activeSide][i] != activeCars[activeSide]) {
                    int[] car = carStates[activeSide][i];
                    if (car[17] == 2) {
                        if ((activeSide == 0 && car[1] > 140 * 65536)
                                || (activeSide == 1 && car[1] < 20 * 65536)) {
                            issueCommand(car, gaugeData[activeSide], tx, car[1] + ty, 3);
                        }
                    }
                }
            }
        } else {
        // 非冲门
            computeEnvelope(activeCars[activeSide], activeSide, cornerAngles, cornerPoints);
            for (int i = 1; i <= 3; i++) {
                int dx = (carStates[oppside][i][0] - activeCars[activeSide][0]) >> 8;
                int dy = (carStates[oppside][i][1] - activeCars[activeSide][1]) >> 8;
                // An opponent counts as ahead when its y lies in the side's direction of play;
                // otherwise it gets the high fallback key so it sorts last.
                if ((activeSide == 0 && dy > 0) || (activeSide == 1 && dy < 0)) {
                    scoreBuffer[i] = 0xff & (curlew.angleOf(dx >> 8, dy >> 8) + 64);
                } else {
                    scoreBuffer[i] = cornerAngles[8];
                }

                // c points from the opponent back to the active car; adding or subtracting 64
                // gives the two perpendicular directions for its span endpoints.
                int c = 0xff & (curlew.angleOf(-(dx >> 8), -(dy >> 8)));
                int ru = 0xff & (c + 64);
                int rd = 0xff & (c - 64);
                cornerPoints[4 * i + 0] = carStates[oppside][i][0] + sineTable[ru] * 8;
                cornerPoints[4 * i + 0 + 1] = carStates[oppside][i][1] + sineTable[(ru + 64) & 0xff] * 8;
                cornerPoints[4 * i + 2 + 0] = carStates[oppside][i][0] + sineTable[rd] * 8;
                cornerPoints[4 * i + 2 + 1] = carStates[oppside][i][1] + sineTable[(rd + 64) & 0xff] * 8;
                

                for (int j = 0; j < 2; j++) {
                    int a = curlew.angleOf(cornerPoints[i * 4 + (j * 2) + 0] - activeCars[activeSide][0] >> 8 >> 8, cornerPoints[i * 4 + (j * 2) + 1] - activeCars[activeSide][1] >> 8 >> 8);
                    a += 0x40;
                    a = 0xff & a;
                    // An angle of exactly 0 maps to the low fallback, and an angle on the far half
                    // (above 128 for side 0, below 128 for side 1) maps to the high fallback.
                    if (a > 0) {
                        if ((activeSide == 0 && a > 128) || (activeSide == 1 && a < 128)) {
                            cornerAngles[i * 2 + j] = cornerAngles[8];
                        } else {
                            cornerAngles[i * 2 + j] = a;
                        }
                    } else {
                        cornerAngles[i * 2 + j] = cornerAngles[0];
                    }
                }
            }
            // 然后排序
            do {
                boolean flag = false;
                for (int i = 0; i < 3; i++) {
                    if (scoreBuffer[orderTable[i]] > scoreBuffer[orderTable[i + 1]]) {
                        int tmp = orderTable[i];
                        orderTable[i] = orderTable[i + 1];
                        orderTable[i + 1] = tmp;
                        flag = true;
                    }
                }
                if (flag != true) {
                    break;
                }
            } while (true);
            // Each gap is the start angle of one span minus the end angle of the span before it; a
            // negative value means overlapping spans.
            angleDiffs[0] = cornerAngles[orderTable[1] * 2 + 0] - cornerAngles[orderTable[0] * 2 + 1];
            angleDiffs[1] = cornerAngles[orderTable[2] * 2 + 0] - cornerAngles[orderTable[1] * 2 + 1];
            angleDiffs[2] = cornerAngles[orderTable[3] * 2 + 0] - cornerAngles[orderTable[2] * 2 + 1];
            angleDiffs[3] = cornerAngles[orderTable[4] * 2 + 0] - cornerAngles[orderTable[3] * 2 + 1];
            
            int[] desiredAngles = {0, 1, 2, 3};
            // Sorts the gap indexes so desiredAngles[0] names the widest gap.
            do {
                boolean flag = false;
                for (int j = 0; j < 3; j++) {
                    if (angleDiffs[desiredAngles[j]] < angleDiffs[desiredAngles[j + 1]]) {
                        int tmp = desiredAngles[j];
                        desiredAngles[j] = desiredAngles[j + 1];
                        desiredAngles[j + 1] = tmp;
                        flag = true;
                    }
                }
                if (flag != true) {
                    break;
                }
            } while (true);
            // Gaps of 128 or more are treated as invalid, so the fallback branch runs instead.
            if (angleDiffs[desiredAngles[0]] > 10 && angleDiffs[desiredAngles[0]] < 128) {
                // send teammates towards the widest gaps between the opponents
                int this_i = 0;
                for (int i = 1; i <= 3; i++) {
                    int[] this_car = carStates[activeSide][i];
                    if (this_car != activeCars[activeSide] && this_car[17] == 2) {
                        // midpoint angle
                        int midpoint_a = cornerAngles[orderTable[desiredAngles[this_i]] * 2 + 1] + (angleDiffs[desiredAngles[this_i]] >> 1);
                        if (angleDiffs[desiredAngles[this_i]] >= 10 && activeCars[activeSide][1] < 140 * 65536 && activeCars[activeSide][1] > 20 * 65536) {
                            // Removes the 64 added when the angles were computed, returning to the
                            // raw angle index used by sineTable.
                            int a = midpoint_a - 64;
                            a = 255 & a;
                            int d_use = distanceToWall(activeCars[activeSide], a);
                            // The target lies three quarters of the way from the active car to the
                            // wall along that angle.
                            d_use = (d_use * 3) >> 2;
                            int x = activeCars[activeSide][0] + sineTable[a] * d_use;
                            int y = activeCars[activeSide][1] + sineTable[(a + 64) & 255] * d_use;
                            // Each qualifying teammate takes the next widest gap.
                            this_i++;
                            if (x < 5 * 65536) {
                                x = 5 * 65536;
                            }
                            if (y < 5 * 65536) {
                                y = 5 * 65536;
                            }
                            if (x > 91 * 65536) {
                                x = 91 * 65536;
                            }
                            if (y > 155 * 65536) {
                                y = 155 * 65536;
                            }
                            int this_dx = (this_car[0] - x) >> 8;
                            int this_dy = (this_car[1] - y) >> 8;
                            // The threshold is 10 units squared in 1/256 units, since 100 * 65536
                            // = (10 * 256)^2.
                            if (this_dy * this_dy + this_dx * this_dx >= 100 * 65536) {
                                boolean this_found = true;
                                for (int k = 1; k <= 3; k++) {
                                    if (carStates[activeSide][k] != this_car) {
                                        // predicted position of the teammate
                                        int p_x = carStates[activeSide][k][0] + carStates[activeSide][k][6] * carStates[activeSide][k][13];
                                        int p_y = carStates[activeSide][k][1] + carStates[activeSide][k][7] * carStates[activeSide][k][13];
                                        int dx_use = p_x - x;
                                        int dy_use = p_y - y;
                                        // 不转化为距离，直接用平方和判断
                                        dx_use = dx_use >> 8;
                                        dy_use = dy_use >> 8;
                                        // 400 * 65536 is 20 units squared in 1/256 units; a
                                        // predicted car that close blocks the command.
                                        if (dx_use * dx_use + dy_use * dy_use < 400 * 65536) {
                                            this_found = false;
                                            break;
                                        }
                                    }
                                }
                                if (this_found == true) {
                                    issueCommand(this_car, gaugeData[activeSide], x, y, 3);
                                }
                                continue;
                            }
                            // Reached only when the teammate is already within 10 units of its
                            // target: motion is zeroed and field 22 is set to 78.
                            this_car[6] = 0;
                            this_car[7] = 0;
                            this_car[8] = 0;
                            this_car[22] = 1 + 77;
                        }
                    }
                }
            } else {
                for (int i = 1; i <= 3; i++) {
                    if (carStates[activeSide][i] == activeCars[activeSide] && carStates[activeSide][i][17] == 2) {
                        // 随机选择
                        int sx = (5 + curlew.nextRandom() % 86) * 65536;
                        int sy = (5 + curlew.nextRandom() % 150) * 65536;
                        if (sx < 5 * 65536) {
                            sx = 5 * 65536;
                        }
                        if (sy < 5 * 65536) {
                            sy = 5 * 65536;
                        }
                        if (sx > 91 * 65536) {
                            sx = 91 * 65536;
                        }
                        if (sy > 155 * 65536) {
                            sy = 155 * 65536;
                        }
                        issueCommand(carStates[activeSide][i], gaugeData[activeSide], sx, sy, 3);
                    }
                }
            }
        }

        // Runs only when playerState fields 10 and 20 are both zero, and skips active cars in
        // states 5, 10 or 22.
        if (playerState[10] == 0 && playerState[20] == 0) {
            for (int i = 0; i <= 1; i++) {
                if (activeCars[i][17] != 5 && activeCars[i][17] != 10 && activeCars[i][17] != 22) {
                    if (activeCars[i][20] == 0) {
                        if (i == 0) {
                            int j = 1;
                            // The do-while tests j as 1, 2 and 3, and sends the first car that is
                            // not the active one toward the playerState position.
                            do {
                                if (i == 0 && carStates[i][j] != activeCars[i]) {
                                    issueCommand(carStates[i][j], gaugeData[i], playerState[0], playerState[1], 3);
                                    break;
                                }
                            } while (j++ < 3);
                        } else {
                            // Side 1 gives its active car command 10 with a zero target.
                            issueCommand(activeCars[1], gaugeData[1], 0, 0, 10);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the distance from the car to the first field edge met along angle angidx; the four
     * axis angles return whole units straight from the coordinates.
     */
    private static int distanceToWall(int[] activeCar, int angidx) {
        if (angidx == 0) {
            return 96 - (activeCar[0] >> 16);
        }
        if (angidx == 64) {
            return 160 - (activeCar[1] >> 16);
        }
        if (angidx == 128) {
            return 0 + (activeCar[0] >> 16);
        }
        if (angidx == 192) {
            return 0 + (activeCar[1] >> 16);
        }
        // For other angles the index is reduced to 1 to 63 within its quadrant, and a and b are
        // the fixed-point gaps to the two walls that quadrant faces, paired so a divides by the
        // sineTable[angidx] component and b by the quarter-shifted one.
        int a, b;
        if (angidx < 64) {
            a = 96 * 65536 - activeCar[0];
            b = 160 * 65536 - activeCar[1];
        } else if (angidx < 128) {
            angidx -= 64;
            b = 96 * 65536 - activeCar[0];
            a = 0 + activeCar[1];
        } else if (angidx < 192) {
            angidx -= 128;
            a = 0 + activeCar[0];
            b = 0 + activeCar[1];
        } else {
            angidx -= 192;
            b = 0 + activeCar[0];
            a = 160 * 65536 - activeCar[1];
        }
        a /= sineTable[angidx];
        b /= sineTable[(angidx + 64) & 0xff];
        // The smaller quotient belongs to the wall that is reached first.
        if (a > b) {
            return b;
        } else {
            return a;
        }
    }

    /**
     * Returns true when delta, shaped as the discriminant of a line-circle test, is non-negative:
     * the line through rectCar along the direction from p1pos against a radius of 1024 in 1/256
     * units, which is 4 units, around corner.
     */
    private static boolean collides(int[] rectCar, int[] p1pos, int[] corner) {
        boolean flag = true;
        int delta = -1;
        try {
            int angle_dir = curlew.angleOf((rectCar[0] - p1pos[0]) >> 8 >> 8, (rectCar[1] - p1pos[1]) >> 8 >> 8);
            int ka = sineTable[angle_dir];
            int kb = sineTable[(angle_dir + 64) & 0xff];

            int pa = (rectCar[0] - corner[0]) >> 8;
            int pb = (rectCar[1] - corner[1]) >> 8;
            // Each factor is shifted down by 4 before multiplying to limit the size of the
            // product.
            int dotprod = ((pa >> 4) * (ka >> 4) + (pb >> 4) * (kb >> 4));
            int half_c = dotprod >> 7;
            delta = half_c * half_c - 4 * (pa * pa + pb * pb - 1024 * 1024);
        } catch (Exception e) {
        }
        if (delta < 0) {
            flag = false;
        }
        return flag;
    }
    
    /**
     * Returns null unless a selection is released: for side 0 when event bit 0x10 is set, and for
     * side 1 once moveState drops below zero.
     */
    private static int[] chooseTarget(int[] activeCar, int activeSide) {
        int[] chosen_car = null;
        if (!flagU) {
            if (activeSide == 0) {
                // A zero field 10 in the given car resets the selection to car 1 before
                // pickNextCar advances it.
                if (activeCar[10] == 0) {
                    ballSource = carStates[0][1];
                }
                pickNextCar(0);
                if ((eventFlags & 0x10) != 0) {
                    chosen_car = ballSource;
                }
                eventFlags = 0;
            } else {
                pickNextCar(1);
                if (--moveState < 0) {
                    chosen_car = ballSource;
                }
            }
        }
        return chosen_car;
    }

    /**
     * Side 1 picks car 1 or 2 at random, since (r & 3) % 2 is 0 or 1, and leaves activeCar
     * unchanged.
     */
    private static void pickNextCar(int side) {
        if (side == 1) {
            ballSource = carStates[1][(curlew.nextRandom() & 3) % 2 + 1];
            return;
        }
        if (ballSource == null) {
            ballSource = carStates[side][2];
        }
        if ((eventFlags & 0xf) != 0) {
            // Field 10 is used as the car's own index; the next index wraps from 3 to 1, so for
            // example a value of 3 gives car 1.
            int car_id = ballSource[10] + 1;
            if (car_id > 3) {
                car_id = 1;
            }
            ballSource = carStates[side][car_id];
        }
        activeCar = ballSource;
    }

    private static void updatePhysics(boolean singlePlayer) {
        int count = 0;
        // The integration and bounce velocity changes below apply only when playerState field 10
        // is zero.
        boolean bl = playerState[10] == 0;
        int kpx;
        int kpy;
        if (alive) {
            kpx = playerState[0];
            kpy = playerState[1];
        } else {
            kpx = activeCars[activeSide][0];
            kpy = activeCars[activeSide][1];
        }

        // py holds the whole x coordinate and px the whole y coordinate from the position before
        // this step; later tests use them as the previous position.
        int py = kpx >> 16;
        int px = kpy >> 16;
        // The upper clamps sit one fixed-point step below 95 and 159 units, so the whole part
        // stays in range.
        if (alive && (gameMode & 0x120) != 0) {
            // keep the position inside the field
            if (py < 0) {
                py = 0;
                playerState[0] = 0;
            } else if (py >= 95) {
                py = 95;
                playerState[0] = 95 * 65536 - 1;
            }
            if (px < 0) {
                px = 0;
                playerState[1] = 0;
            } else if (px >= 159) {
                px = 159;
                playerState[1] = 159 * 65536 - 1;
            }
        }
        if (bl) {
            // Outside single-player mode every step is a quarter, as the shift of 2 divides
            // gravity and all velocity terms by 4.
            int friction_shiftc = singlePlayer ? 0 : 2;
            playerState[8] -= 36408 >> friction_shiftc; // 重力
            playerState[0] += playerState[6] >> friction_shiftc;
            playerState[1] += playerState[7] >> friction_shiftc;

            playerState[2] += playerState[8] >> friction_shiftc;
            // bounce off the ground
            if (playerState[2] <= 0) {
                playerState[2] = 0;
                // The ground bounce keeps 11/16 of the vertical speed and 61/64 of horizontal
                // speed, or 62/64 in quarter-step mode.
                playerState[8] = -(playerState[8] * 11 >> 4);
                playerState[6] = playerState[6] * (0x3d + (friction_shiftc >> 1)) >> 6;
                playerState[7] = playerState[7] * (0x3d + (friction_shiftc >> 1)) >> 6;
                playerState[20] = 0;
            }
        }
        int cx = (playerState[0] >> 16) - 48;
        int y;
        if ((y = (playerState[1] >> 16)) < 0 && px >= 0
                || y >= 0x9f && px < 159) {
            // The opening spans x from 37 to 59 units, so cx lies between -12 and 12, below a
            // height of 34 units; an example is x = 50, which gives cx = 2 and starts a round when
            // gameMode allows it. Outside the opening the end line reflects the object at three
            // quarters of its speed.
            if (!((cx > -12 && cx < 12) && playerState[2] < (0x22 << 16))) {
                if (bl) {
                    playerState[6] = playerState[6] * 3 >> 2;
                    playerState[7] = -(playerState[7] * 3 >> 2);
                }
                if (y < 0) {
                    playerState[1] = 0;
                } else {
                    playerState[1] = 0x9f0000;
                }
            } else if ((gameMode & 0x120) != 0) {
                startRound(y < 0 ? 2 : 3);
            }
        }
        int x;
        // Side walls reverse x velocity at three quarters of its speed and clamp x to 0 or 95
        // units.
        if ((x = (playerState[0] >> 16)) < 0 && py >= 0 || x >= 0x5f && py < 95) {
            if (bl) {
                playerState[6] = -(playerState[6] * 3 >> 2);
                playerState[7] = playerState[7] * 3 >> 2;
            }
            if (x < 0) {
                playerState[0] = 0;
            } else {
                playerState[0] = 0x5f0000;
            }
        }
        
        // Active only after startRound, where the end-line extensions act as enclosure walls: a
        // back wall at -12 and 171 units, posts at x = 36 and 60, and a top at a height of 34
        // units.
        if ((gameMode & 0x18) != 0) {
            cx = (playerState[0] >> 16) - 48;
            py -= 48;
            y = playerState[1] >> 16;
            if ((y > 0x9f || y < 0) && (y < -12 && px >= -12 || y >= 0xab && px < 171)) {
                playerState[6] = playerState[6] >> 2;
                playerState[7] = -(playerState[7] >> 2);
                playerState[8] = playerState[8] >> 2;
                if (y < 0) {
                    // 0xfff40000 is -12 units in 16.16.
                    playerState[1] = 0xfff40000;
                } else {
                    playerState[1] = 0xab0000;
                }
            }
            if ((y >= 0x9f || y < 0) && (cx < -12 && py >= -12
                || cx > 12 && py <= 12)) {
                if (bl) {
                    playerState[6] = -(playerState[6] >> 2); // x reversed
                    playerState[7] = playerState[7] >> 2;
                    playerState[8] = playerState[8] >> 2;
                }
                if (cx < 0) {
                    playerState[0] = 0x240000;
                } else {
                    playerState[0] = 0x3c0000;
                }
            }
            int z = playerState[2] >> 16;
            if ((y >= 0x9f || y < 0) && z > 0x22 && py <= 34) {
                if (bl) {
                    playerState[6] = playerState[6] >> 2;
                    playerState[7] = playerState[7] >> 2;
                    playerState[8] = -(playerState[8] >> 2);
                }
                playerState[2] = 0x220000;
            }
        }
        
        // Field 18 records which half the object is in: 0 beyond y = 80 units, 1 otherwise.
        if (playerState[1] > 0x500000) {
            playerState[18] = 0;
        } else {
            playerState[18] = 1;
        }
        // The displacement is measured backwards, from the new position to the old one, in half
        // units.
        int dx = (kpx - playerState[0]) >> 15;
        int dy = (kpy - playerState[1]) >> 15;
        // Adding 16, half a sector, before masking rounds the angle to the nearest of 8 sectors;
        // for example, 20 gives 36 & 0xe0 = 32, which is sector 1.
        angleSector = ((curlew.angleOf(dx, dy) + 16) & 0xe0) >> 5;
        if (angleSector > 3) {
            if (dx != 0) {
                count = (dx << 1);
                // Field 19 stays in 0 to 15 while x changes and in 16 to 31 when only y changes;
                // it rises for sectors 4 to 7 and falls for sectors 0 to 3.
                playerState[19] = ((playerState[19] + count) & 0xf);
            } else {
                count = (dy << 1);
                playerState[19] = (((playerState[19] + count) & 0xf) + 16);
            }
        } else {
            if (dx != 0) {
                count = (dx << 1);
                playerState[19] = ((playerState[19] - count) & 0xf);
            } else {
                count = (dy << 1);
                playerState[19] = (((playerState[19] - count) & 0xf) + 16);
            }
        }
    }

    /**
     * side is 2 for a crossing at y below 0 and 3 otherwise, then is reused as the role passed to
     * assignRole.
     */
    private static void startRound(int side) {
        int oppside = activeSide;
        // Field 17 of playerState equal to 1 flips the side compared against the new activeSide.
        if (playerState[17] == 1) {
            oppside ^= 1;
        }

        int l = (side == 2) ? 1 : 0;
        gaugeData[0][9] = 1;
        gaugeData[1][9] = 1;
        // The new side depends on which end was crossed, flipped by gaugeData[0][4].
        activeSide = l ^ gaugeData[0][4];
        gaugeData[activeSide ^ 1][5]++;
        
        menuCol = frameCount2;
        menuRow = activeSide ^ 1;
        // Each outcome sets its own gameMode, role and moveState delay; only the matching case
        // adds to lanner.scores, and only the other case updates progress and plays the sound.
        if (oppside == activeSide) {
            gameMode = 0x10;
            side = 4;
            moveState = 36;
            lanner.scores[0 + activeSide]++;
        } else {
            gameMode = 8;
            side = 3;
            moveState = 54;
            updateProgress(gaugeData[activeSide ^ 1], 1000);
            shearwater.stopCurrent();
            shearwater.playSample(1, false);
        }
        assignRole(gaugeData[activeSide ^ 1], side, false);
        assignRole(gaugeData[activeSide], 4, false);
        // Speed is halved after the active car is released.
        releaseActiveCar();
        playerState[6] = (playerState[6] >> 1);
        playerState[7] = (playerState[7] >> 1);
        // When both speed components are small, y speed is replaced with 131071 times field 29 of
        // the other side's active car.
        if (playerState[7] < 131071 && playerState[6] < 8191) {
            playerState[7] = (131071 * activeCars[activeSide ^ 1][29]);
        }
    }
}
