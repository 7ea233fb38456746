/*
 * Steps a ball and positions two sides of eleven units each. All state lives in static arrays in a
 * fixed-point format where 1<<16 is one field unit, and the field spans 0..96 across and 0..160
 * deep. Each unit is an int array holding its position ([0],[1]), velocity ([3],[4]), home spot
 * ([14],[15]), facing and heading ([16],[17]), target ([18],[19]) and state ([25]). Formation
 * methods fill targets or send units to new spots through applyState, and steerSprite turns an aim
 * into a velocity. stepPhysics moves the ball, classifies line crossings and reports them through
 * raiseEvent and scorePoint. Angles are 0..255 steps of a full turn, read from sinTable.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.VertexBuffer;

public class palmCockatoo extends Canvas implements Runnable {
    /**
     * Indexed [side][slot][field], with two sides of 11 slots. Slot 0 is placed apart from the
     * formation slots 1..10.
     */
    private static int[][][] units;
    private static int[] fallbackPath;
    private static int fallbackParam;
    private static int[] targetX;
    private static int[] targetY;
    private static int[] jointZ;
    public static int[][] birdConfig;
    /**
     * Slots 0..2 are x, y, z and 3..5 their velocities, except in path mode. Slot 10 holds flag
     * bits, and slot 18 holds the last thrower packed as slot<<1|side.
     */
    private static int[] ballState;
    private static int activeSide;
    private static int hitMode;
    public static int gameMode;
    /**
     * Set to 20 in mode 4 when a line is crossed; mode 3 scores only while it is at or below 0.
     */
    private static int cooldown;
    private static int stateTimer;
    /**
     * With savedVy and savedVz, the last per-step displacement taken while following a path; it is
     * restored as velocity when the path ends.
     */
    private static int savedVx;
    private static int savedVy;
    private static int savedVz;
    private static int[] sinTable;                   // indexed by a 0..255 angle; the cosine is read at +64
    private static int[] firstPoint;
    private static int[] activePlayer;
    /**
     * Per side, the formation slots in the order positionParts fills its line spots.
     */
    private static int[][] drawOrder;
    private static int[] zoneIndex;
    private static boolean aimAssist;
    private static boolean autoPlay;
    private static int inputFlags;
    private static int bufOffset = 0;
    private static Mesh mesh;
    private static Mesh bodyMesh;
    private static CompositingMode blendMode;
    private static VertexBuffer[] vertexBuffers;
    private static Mesh[] meshes;
    private static CompositingMode compositing;
    private static String debugInfo = null;
    private static int loopStart;
    private static byte forMode;
    private static Image[] images;
    private static boolean ready = false;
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
        // birdConfig[side][6] picks which end line to aim at: y=0 or y=160 (10485760 = 160<<16).
        if (side == 0 && birdConfig[0][6] == 1 || side == 1 && birdConfig[1][6] == 1) {
            aimY = 0;
        } else {
            aimY = 10485760;
        }

        // Differences are shifted down by 8 before angleOf, keeping later squares of them inside
        // int range.
        int angle = pika.angleOf(aimX - ballState[0] >> 8, aimY - ballState[1] >> 8);

        // Steps 15 along the aim direction; the y part reads the cosine of the same angle at +64.
        lineStart[0] += sinTable[angle & 255] * 15;
        lineStart[1] += sinTable[angle + 64 & 255] * 15;
        int startZone = zoneIndex[zoneOf(lineStart)];
        int sideAngle;
        // sideAngle is a quarter turn (64 of 256 steps) off the aim, so the line runs across it;
        // which way depends on the chosen end.
        if (side == 0 && birdConfig[0][6] == 1 || side == 1 && birdConfig[1][6] == 1) {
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
            // zeroed and state becomes 21. Otherwise applyState gets the spot with state 20.
            if (gameMode == 4) {
                units[otherSide][drawOrder[otherSide][n]][14] = units[otherSide][drawOrder[otherSide][n]][0] = lineStart[0] + dir * (sinTable[sideAngle] * (n * 3 - 2) >> 1);
                units[otherSide][drawOrder[otherSide][n]][15] = units[otherSide][drawOrder[otherSide][n]][1] = lineStart[1] + dir * (sinTable[sideAngle + 64 & 255] * (n * 3 - 2) >> 1);
                units[otherSide][drawOrder[otherSide][n]][3] = 0;
                units[otherSide][drawOrder[otherSide][n]][4] = 0;
                units[otherSide][drawOrder[otherSide][n]][25] = 21;
            } else {
                applyState(units[otherSide][drawOrder[otherSide][n]], otherSide, lineStart[0] + dir * (sinTable[sideAngle] * (n * 3 - 2) >> 1), lineStart[1] + dir * (sinTable[sideAngle + 64 & 255] * (n * 3 - 2) >> 1), 20);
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
            int firstRow = formations[birdConfig[side][1]][1];
            int secondRow = formations[birdConfig[side][1]][2];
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
                    int angle = pika.angleOf(dx, dy);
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
        // rowCounts is indexed by the same birdConfig[side][1] value as formations. Its second
        // column is the base number of units sent, which birdConfig[side][2] lowers (1) or raises
        // (2) by one.
        int[][] rowCounts = new int[][]{{0, 3}, {1, 2}, {2, 3}, {3, 4}, {4, 3}, {5, 4}, {6, 3}, {7, 4}, {8, 2}, {9, 2}};
        int[] counts = new int[]{0, 0};

        for (int side = 0; side < 2; ++side) {
            counts[side] = rowCounts[birdConfig[side][1]][1];
            if (birdConfig[side][2] == 1) {
                --counts[side];
            } else if (birdConfig[side][2] == 2) {
                ++counts[side];
            }
        }

        // 50 cells of a 7-wide grid, -1 meaning free; a claimed cell holds slot<<1|side, the same
        // packing ballState[18] uses.
        byte[] cells = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

        for (int side = 0; side < 2; ++side) {
            int slot = 10;

            for (int placed = 0; placed < counts[side]; ++placed) {
                int cell;
                // The index is the product of two values in 0..7, so it lies in 0..49; drawing
                // repeats until a free cell comes up.
                while (cells[cell = (pika.nextRandom() & 7) * (pika.nextRandom() & 7)] != -1) {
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

                applyState(unit, cells[cell] & 1, x, y, 73);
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
            int rows = formations[birdConfig[side][1]][0];

            for (int row = 1; row < rows + 1; ++row) {
                int perRow = formations[birdConfig[side][1]][row];

                for (int n = 0; n < perRow; ++n) {
                    int[] unit = units[side][slot];
                    // Spreads perRow units evenly over the 96-wide field at cell centres: with 4
                    // per row, 24n+12 gives 12, 36, 60, 84.
                    int across = n * (96 / perRow) + 96 / (perRow << 1);
                    // For a side whose index differs from birdConfig[side][5], positions are
                    // pulled to three quarters of their distance from x=48, so 12 becomes 21 and
                    // 84 becomes 75.
                    if (side != birdConfig[side][5]) {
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

                    // Mirrors the depth when birdConfig[side][6] is 1; the clamps keep the result
                    // within 0..159.
                    if (birdConfig[side][6] == 1) {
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
                if (birdConfig[side][6] == 1) {
                    units[side][0][19] = 10485760 - units[side][0][19];
                }
            } else {
                // In mode 3 the active side's slot 0 stands at the centre y=80, and the other
                // side's at y=158 regardless of birdConfig[side][6].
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
        // go to bounceOffEdges.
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
                followPath(ballState, targetX, targetY, jointZ);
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
                followPath(ballState, targetX, targetY, jointZ);
                // Records this step's displacement so free flight can continue from it when the
                // path ends.
                savedVx = ballState[0] - x;
                savedVy = ballState[1] - y;
                savedVz = ballState[2] - z;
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
        aimAssist = checkAimAssist();
        autoPlay = checkAutoPlay();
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
                    // slope is used only when the y step, shifted down by 8, is positive, which
                    // also keeps the divisor above zero.
                    int crossX = (0 - y >> 8) * (newY - y >> 8 > 0 ? (newX - x) / (newY - y >> 8) : 0) + x;
                    // Narrow strips at each edge of the mouth (2654208..2670848 and
                    // 3620608..3637248) reflect vy as a post hit. Between them and under height
                    // 716800 the ball enters the mouth; anything else is a miss.
                    if (crossX > 2654208 && crossX < 2670848 || crossX > 3620608 && crossX < 3637248 && ballState[2] < 716800) {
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
                    if (crossX > 2654208 && crossX < 2670848 || crossX > 3620608 && crossX < 3637248 && ballState[2] < 716800) {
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
                scorePoint(hitSide == 16);
            }

            // A thrower still in state 9 is reset to state 0.
            int thrower = ballState[18];
            if (units[thrower & 1][thrower >> 1][25] == 9) {
                applyState(units[thrower & 1][thrower >> 1], thrower & 1, 0, 0, 0);
            }

            // A crossing ends path mode, turning the last step's displacement into a velocity.
            if ((ballState[10] & 96) != 0) {
                ballState[10] &= -33;
                ballState[3] = ballState[0] - x;
                ballState[4] = ballState[1] - y;
                ballState[5] = ballState[2] - z;
            }

            // Sideline exits (1 or 2) release activePlayer to state 1 at its target and always
            // raise event 256.
            if ((hitSide & 3) != 0) {
                if (activePlayer != null) {
                    applyState(activePlayer, -1, activePlayer[18], activePlayer[19], 1);
                    activePlayer = null;
                }

                raiseEvent(16384, 256);
            }

            // End-line misses (4 or 8) also release activePlayer. In mode 2, 8 raises 8192 and 4
            // raises 1024. In modes 1 and 4, birdConfig[activeSide][6] of 0 with 8, or 1 with 4,
            // raises 1024, and anything else 8192. Other modes raise nothing.
            if ((hitSide & 12) != 0) {
                if (activePlayer != null) {
                    applyState(activePlayer, -1, activePlayer[18], activePlayer[19], 1);
                    activePlayer = null;
                }

                if (gameMode != 1 && gameMode != 4) {
                    if (gameMode == 2) {
                        if (hitSide == 8) {
                            raiseEvent(16384, 8192);
                        } else {
                            raiseEvent(16384, 1024);
                        }
                    }
                } else if (birdConfig[activeSide][6] == 0 && hitSide == 8 || birdConfig[activeSide][6] == 1 && hitSide == 4) {
                    raiseEvent(16384, 1024);
                } else {
                    raiseEvent(16384, 8192);
                }
            }
        }

        // The effect fires whenever bit 512 is clear and inputFlags has any bit of 0x400b640.
        if ((ballState[10] & 512) == 0 && (inputFlags & 0x400b640) != 0) {
            triggerEffect(ballState, 30);
        }

    }

    // Bounces the ball off the two goal posts and the crossbar.
    private static void bounceOffEdges(int oldX, int newX, int newY, int newZ, int hitSide, int oldZ) {
        // Left post: x rises through 2654208 while y is in the near band (-358400..16384) or, only
        // when low enough, in the far band (10469376..10844160).
        int limit = 2654208;
        if (oldX <= limit && newX > limit && (newY <= 16384 && newY > -358400 || newY >= 10469376 && newY <= 10844160 && ballState[2] <= 716800)) {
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
        if (oldX >= limit && newX < limit && (newY <= 16384 && newY > -358400 || newY >= 10469376 && newY <= 10844160 && ballState[2] <= 716800)) {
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
     * before applyState is called with side -1, coordinates 0, 0 and state 37.
     */
    public static void initSprite(int[] unit, int[] path, int param, int mode) {
        fallbackPath = path;
        fallbackParam = param;
        hitMode = mode;
        if ((param & 6) != 0) {
            setUnitState(unit, 27);
        } else {
            setUnitState(unit, 26);
        }

        applyState(unit, -1, 0, 0, 37);
    }

    /**
     * Sets the unit to state 30, then to state 38 through applyState with side -1; when
     * birdConfig[activeSide][0] is 1 the shared firstPoint is also cleared.
     */
    public static void resetSprite(int[] unit) {
        setUnitState(unit, 30);
        applyState(unit, -1, 0, 0, 38);
        if (birdConfig[activeSide][0] == 1) {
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

        int angle = pika.angleOf(dx, dy);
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

}
