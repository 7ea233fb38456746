/*
 * Runs the per-frame simulation of a 96-by-160 area in 16.16 fixed point (X up to 0x600000, Y up
 * to 0xA00000), with two sides of eleven units in units[side][index][field] and one shared moving
 * state vector, playerState. updatePlayerPhysics advances that vector along a curve or by
 * velocity, resolves the field edges and the goal frame centred on each end line, and turns
 * crossings into state changes through enterState. The other methods place units at setup, push
 * them clear of restricted points, line up the opposing side and steer one unit by writing its
 * velocity. All state is static and shared, so sineTable, depthTable, drawOrder2, teamSetup and
 * units must be filled before any of these methods run.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class koreanRelictLongHornedBeetle extends Canvas implements Runnable {

    public static int pickIndex = -1;

    /**
     * Indexed [side 0 or 1][unit 0..10][field]: 0/1 current X/Y, 3/4 velocity, 14/15 the home
     * point, 16/17 headings, 18/19 the layout slot, 25 the current action code.
     */
    private static int[][][] units;

    private static int[] extraData;
    private static int extraFlags;
    /**
     * Handed with playerState to interpolateBezier on every step while a curve flag is set.
     */
    private static int[] targetX;
    private static int[] targetY;
    private static int[] ghostLimits;

    /**
     * One row per side: [1] selects a formation row, [2] adjusts the scatter count, [5] compared
     * with the side narrows columns, [6] == 1 mirrors that side to the far end, [0] == 1 lets
     * stopAnimation clear targetUnit.
     */
    public static int[][] teamSetup;
    /**
     * Slots 0..2 are X, Y, Z; 3..5 are velocity, except during a curve, when 3 is the curve
     * parameter (0..256) and 4 its step; 10 holds flag bits; 18 packs an owner as (unit << 1) |
     * side.
     */
    private static int[] playerState;

    /**
     * Always 0 or 1, so activeSide ^ 1 is the other side.
     */
    private static int activeSide;
    private static int cameraFlags;
    public static int gameMode;

    /**
     * Set to 20 on events in mode 4; in mode 3 markMove only runs while it is at or below zero.
     */
    private static int cooldown;
    private static int actionCooldown;

    /** Last per-step displacement along the curve; becomes the velocity once the curve ends. */
    private static int savedVelX;
    private static int savedVelY;
    private static int savedVelZ;

    /**
     * Read with angles masked to 0..255, and at angle + 64 (a quarter of that period) for the
     * second component.
     */
    private static int[] sineTable;

    private static int[] targetUnit;
    private static int[] activeEntity;
    /**
     * Per side, unit indices in the order buildDrawOrder produces; layoutBeetle takes the leading
     * entries.
     */
    private static int[][] drawOrder2;
    /**
     * Indexed by zoneOf(point) to give how many units layoutBeetle places.
     */
    private static int[] depthTable;

    /**
     * Both flags are refreshed on every updatePlayerPhysics call from isInZone and isInLowerBand.
     */
    private static boolean escapeAllowed;
    private static boolean aiEnabled;

    /**
     * A bit mask; the exact value 1 << 6 enables the edge and event handling in
     * updatePlayerPhysics.
     */
    private static int currentState;

    private static char[] hintText;

    private static Image image;

    private static byte mode = 0;

    private static final int[] unit = {1197, 32};

    private static int[][] fences = {
        {1343, 69},
        {1152, 116},
        {1622, 234},
        {1815, 186},
        {1687, 154},
        {1622, 170},
        {1408, 116},
        {1471, 101}
    };

    private static int tick;
    private static int liftTimer;
    private static int animFrame2;

    private static Image backBuffer2;

    private static boolean started = false;

    private static int mode2 = 0;

    /**
     * Places the other side's leading units in a row across a point 15 sine steps from the state
     * position, heading toward the goal post nearest it on the end line given by the active side's
     * orientation.
     */
    private static void layoutBeetle() {
        int enemySide = activeSide ^ 1;
        int side = activeSide;

        int[] origin = new int[13];
        int[] forwardTarget = new int[13];
        origin[0] = playerState[0];
        origin[1] = playerState[1];

        // -1 when the state is in the left half (below the midpoint 0x300000 of the 0x600000
        // width).
        int flipSign = playerState[0] < 0x300000 ? -1 : 1;

        // Gives 0x2A8000 or 0x358000, the left or right goal post, the same values the post tests
        // below use.
        int targetBx = 0x300000 + (flipSign * 0x58000);
        int targetBy;
        if ((side == 0 && teamSetup[0][6] == 1) || (side == 1 && teamSetup[1][6] == 1)) {
            targetBy = 0x0;
        } else {
            targetBy = 0xa00000;
        }

        // Coordinate differences are shifted down 8 bits before angleTo, as everywhere in this
        // class.
        int justAngle = ruddyKingfisher.angleTo((targetBx - playerState[0]) >> 8, (targetBy - playerState[1]) >> 8);

        origin[0] += (sineTable[justAngle & 0xFF] * 15);
        origin[1] += (sineTable[(justAngle + 64) & 0xFF] * 15);

        // Row length is read at the row's start point.
        int depth = depthTable[zoneOf(origin)];
        int targetAngle;
        // The row runs a quarter turn (64 steps) from the heading, the side depending on
        // orientation, so it lies across the path to the post.
        if ((side == 0 && teamSetup[0][6] == 1) || (side == 1 && teamSetup[1][6] == 1)) {
            targetAngle = (justAngle + 64) & 0xFF;
        }
        else {
            targetAngle = (justAngle - 64)  & 0xFF;
        }

        // Far end of a row of depth units: for depth 3 the offset is (3*2 - 1) = 5 sine units,
        // halved, mirrored by flipSign.
        forwardTarget[0] = origin[0] + (flipSign * ((sineTable[targetAngle] * ((depth - 1) * 3 - 1)) >> 1));
        forwardTarget[1] = origin[1] + (flipSign * ((sineTable[(targetAngle + 64) & 0xFF] * ((depth - 1) * 3 - 1)) >> 1));
            
        // Averages the counts at both ends, rounding down: 3 and 4 give 3.
        int future = (depth + depthTable[zoneOf(forwardTarget)]) >> 1;

        // Unit k sits at (3k - 2)/2 sine units from origin: k = 0 gives -1, k = 1 gives 0.5, k = 2
        // gives 2, so spacing is 1.5 units.
        for (int k = 0; k < future; k++) {
            // In mode 4 units are placed at once, current and home points both set, velocity
            // zeroed and action 21; otherwise applyAction with action 20 sends them to the same
            // point.
            if (gameMode == 4) {
                units[enemySide][drawOrder2[enemySide][k]][14] = units[enemySide][drawOrder2[enemySide][k]][0] = origin[0] + (flipSign * ((sineTable[targetAngle] * ((3 * k) - 2)) >> 1));
                units[enemySide][drawOrder2[enemySide][k]][15] = units[enemySide][drawOrder2[enemySide][k]][1] = origin[1] + (flipSign * ((sineTable[(targetAngle + 64) & 0xFF] * ((3 * k) - 2)) >> 1));
                units[enemySide][drawOrder2[enemySide][k]][3] = 0;
                units[enemySide][drawOrder2[enemySide][k]][4] = 0;
                units[enemySide][drawOrder2[enemySide][k]][25] = 21;
            }
            else {
                applyAction(units[enemySide][drawOrder2[enemySide][k]], enemySide, origin[0] + (flipSign * ((sineTable[targetAngle] * ((3 * k) - 2)) >> 1)),
                                                           origin[1] + (flipSign * ((sineTable[(targetAngle + 64) & 0xFF] * ((3 * k) - 2)) >> 1)), 20);
            }
        }
    }

    /**
     * Rebuilds the draw-order lookup for both sides from each side's formation.
     */
private static void buildDrawOrder() {
    for (int side = 0; side < 2; side++) {
        int idx = 0;
        int half = formations[teamSetup[side][1]][1];
        int count = formations[teamSetup[side][1]][2];

        // Order is unit 1, then half, half + 1, half + count, the rest of that block, the units
        // below half, and those after the block; half 5 and count 4 give 1,5,6,9,7,8,2,3,4,10, so
        // unit 0 is never listed.
        drawOrder2[side][idx++] = 1;
        drawOrder2[side][idx++] = half;
        drawOrder2[side][idx++] = half + 1;
        drawOrder2[side][idx++] = half + count;

        for (int i = half + 2; i < half + count; i++) {
            drawOrder2[side][idx++] = i;
        }

        for (int i = 2; i < half; i++) {
            drawOrder2[side][idx++] = i;
        }

        for (int i = half + count + 1; i < 11; i++) {
            drawOrder2[side][idx++] = i;
        }
    }
}

    /**
     * Applies the restrictions selected by bits of currentState to the layout slots (fields 18/19)
     * of all 22 units, so it must run after the slots are filled, as setupBeetleSlots does.
     */
    private static void clampSegments() {
        // Keeps slot Y at or beyond 0x1D0000 when the state is in the upper half and at or before
        // 0x830000 otherwise.
        if ((currentState & 0x7000000) != 0) {
            for (int k = 0; k < 2; k++) {
                for (int i = 0; i < 11; i++) {
                    int[] u = units[k][i];
                    if (playerState[1] < 0x500000) {
                        if (u[19] < 0x1d0000) {
                            u[19] = 0x1D0000;
                        }
                    } else if (u[19] > 0x830000) {
                        u[19] = 0x830000;
                    }
                }
            }
        }

        // Clears a radius of 15 units around the centre point (0x300000, 0x500000).
        if ((currentState & 0b11011) != 0) {
            pullSegmentsToward(0x300000, 0x500000, 15);
        }

        // Clears the same radius around the state position.
        if ((currentState & 0x38000) != 0) {
            pullSegmentsToward(playerState[0], playerState[1], 15);
        }
    }

    /**
     * Moves every slot lying within radius whole units of (tx, ty) out onto that circle, keeping
     * its direction from the point.
     */
    private static void pullSegmentsToward(int tx, int ty, int radius) {
        for (int k = 0; k < 2; k++) {
            for (int i = 0; i < 11; i++) {
                int[] u = units[k][i];
                int dx = (tx - u[18]) >> 8;
                int dy = (ty - u[19]) >> 8;
                // Distances are in 8.8 units, so radius 15 compares against 225 << 16, which is
                // (15 * 256) squared.
                if ((dx * dx) + (dy * dy) < ((radius * radius) << 16)) {
                    int velCurveAngle = ruddyKingfisher.angleTo(dx, dy);
                    // Adding 128, half of the 256-step circle, reverses the heading toward the
                    // point, so the unit lands on its own side of it.
                    u[18] = tx + (sineTable[(velCurveAngle + 128) & 0xFF] * radius);
                    u[19] = ty + (sineTable[(velCurveAngle + 128 + 64) & 0xFF] * radius);
                }
            }
        }
    }

    /**
     * Chooses, per side, a number of units from the highest index downward and sends them with
     * action 73 to random cells of a seven-column grid that both sides share.
     */
    private static void scatterItems() {
        int[] segments = new int[2];
        int[][] data = { {0, 3}, {1, 2}, {2, 3}, {3, 4}, {4, 3}, {5, 4}, {6, 3}, {7, 4}, {8, 2}, {9, 2} };

        for (int k = 0; k < 2; k++) {
            // Base count comes from the formation row; teamSetup[k][2] of 1 takes one away and 2
            // adds one.
            segments[k] = data[teamSetup[k][1]][1];
            if (teamSetup[k][2] == 1) segments[k]--;
            else if (teamSetup[k][2] == 2) segments[k]++;
        }

        // Fifty grid cells, -1 meaning empty; a filled cell holds (unit << 1) | side.
        byte[] list = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        for (int k = 0; k < 2; k++) {
            int i = 10;
            int j = 0;
            while (j < segments[k] && i >= 0) {
                int pos;
                while (true) {
                    // The product of two 3-bit random values falls in 0..49, matching the 50
                    // cells; the loop retries until it hits an empty one.
                    pos = (ruddyKingfisher.nextRandom() & 7) * (ruddyKingfisher.nextRandom() & 7);
                    if (list[pos] == -1) break;
                }
                
                boolean good = false;
                while (true) {
                    // Walks down from unit i, skipping units busy with actions 11, 12, 18, 20, 21
                    // or 22; a unit already on 73 counts as done without taking the cell.
                    int t = units[k][i][25];
                    if (t == 73) { good = true; }
                    else if (t != 12 && t != 11 && t != 18 && t != 22 && t != 73 && t != 21 && t != 20) {
                        good = true;
                        list[pos] = (byte)((i << 1) | k);
                    } else {
                        i--;
                    }
                    
                    if (good || i <= 0) break;
                }
                // The next search starts below the unit just handled.
                i--;
                j++;
            }
        }

        for (int ai = 0; ai <= 49; ai++) {
            if (list[ai] != -1) {
                // Low bit is the side, remaining bits the unit index.
                int[] u = units[list[ai] & 1][list[ai] >> 1];
                // Cell ai maps to column ai % 7 and row ai / 7, so ai = 9 is column 2, row 1,
                // offset 2 * 1459 << 8 in X and 658 << 8 in Y.
                int wx = 1835008 + ((ai % 7) * 1459 << 8);
                int wy = 262144 + ((ai / 7) * 658 << 8);
                // The grid is mirrored to the lower end when the state is in the lower half.
                if (playerState[1] > 0x500000) wy = 0xA00000 - wy;
                applyAction(u, list[ai] & 1, wx, wy, 73);
            }
        }
    }

    /**
     * Puts units 1..10 back on their home points; unit 0 is left where it is.
     */
    private static void resetSegmentPositions() {
        for (int k = 0; k < 2; k++) {
            for (int i = 1; i < 11; i++) {
                int[] u = units[k][i];
                u[0] = u[14];
                u[1] = u[15];
                // Field 43 of 1 gives 24, of 4 gives 0.
                u[27] = (4 - u[43]) * 8;
            }
        }
    }

    /**
     * Fills the layout slot (fields 18/19) of every unit from the side's formation rows, then runs
     * clampSegments on the result.
     */
    private static void setupBeetleSlots() {
        int[] rows = {40, 60, 70};
        for (int k = 0; k < 2; k++) {
            int idx = 1;
            int rowCount = formations[teamSetup[k][1]][0];
            for (int row = 1; row < rowCount + 1; row++) {
                // Each row entry gives that row's column count; formations[..][0] is the row
                // count.
                int colCount = formations[teamSetup[k][1]][row];
                for (int col = 0; col < colCount; col++) {
                    int[] u = units[k][idx];
                    // Centres columns in the 96-unit width: 4 columns give 12, 36, 60, 84.
                    int tx = (col * (96 / colCount)) + (96 / (colCount << 1));
                    if (k != teamSetup[k][5]) {
                        tx = ((tx - 48) * 3 >> 2) + 48;
                    }

                    int ty;
                    // Rows 1..3 use 40, 60, 70; a fourth row reuses 70.
                    if (row == 4) {
                        ty = rows[2];
                    } else {
                        ty = rows[row - 1];
                    }
                    if (teamSetup[k][6] == 1) {
                        ty = 160 - ty;
                    }

                    if (ty < 0) ty = 0;
                    if (ty > 159) ty = 159;

                    // Whole units shifted into 16.16 fixed point.
                    u[18] = tx << 16;
                    u[19] = ty << 16;
                    idx++;
                }
            }

            // Unit 0 is centred in X, 2 units from its own end line (0x9E0000 when mirrored); in
            // mode 3 it starts at mid-height, with the non-active side at 0x9E0000.
            units[k][0][18] = 0x300000;
            if (gameMode != 3) {
                units[k][0][19] = 0x20000;
                if (teamSetup[k][6] == 1) {
                    units[k][0][19] = 0xA00000 - units[k][0][19];
                }
            } else {
                units[k][0][19] = 0x500000;
                if (k == (activeSide ^ 1)) {
                    units[k][0][19] = 0x9e0000;
                }
            }
        }

        clampSegments();
    }

    /**
     * Moves every unit to the point its action selects: actions 0, 76 and 26 use the layout slot,
     * 86 moves X 4 units outside the nearer side edge (0x600000 + 0x40000 = 0x640000), and others
     * use the home point.
     */
    private static void updateAnchors() {
        actionCooldown = 2;

        for (int k = 0; k < 2; k++) {
            for (int i = 0; i < 11; i++) {
                int[] u = units[k][i];
                int t = u[25];
                if (t != 0 && t != 76 && t != 26) {
                    if (t == 86) {
                        if (u[0] < 0x300000) {
                            u[0] = -0x40000;
                        } else {
                            u[0] = 0x640000;
                        }
                    } else {
                        u[0] = u[14];
                        u[1] = u[15];
                    }
                } else {
                    u[0] = u[18];
                    u[1] = u[19];
                }
            }
        }
    }

    private static void updatePlayerPhysics() {
        // Moves the state along its curve or by its velocity, then resolves
        // the field edges and the goal area.
        // eventFlags reports which edge was crossed.
        int eventFlags = 0;
        // checkPosts selects the goal post and roof tests; bounced means the state is inside a
        // goal frame.
        boolean checkPosts = false;
        boolean bounced = false;

        int rawX;
        // rawX and rawZ keep the unclamped previous values for the post and roof tests, while
        // prevX/Y/Z are clamped into the field so edge tests see a start point inside it.
        int prevX = rawX = playerState[0];
        int prevY = playerState[1];
        int rawZ;
        int prevZ = rawZ = playerState[2];

        if ((prevX < 0)) prevX = 0;
        if ((prevY < 0)) prevY = 0;
        if ((prevZ < 0)) prevZ = 0;

        if ((prevX > 0x5FFFFF)) prevX = 0x5FFFFF;
        if ((prevY > 0x9FFFFF)) prevY = 0x9FFFFF;

        // Curve motion runs when bit 0x20 is set without 0x400, or when 0x40 is set.
        if (((playerState[10] & 0x20) != 0) && ((playerState[10] & 0x400) == 0) || ((playerState[10] & 0x40) != 0)) {
            // When the next step would reach 256, the parameter is pinned at the end point, and
            // the last recorded displacement becomes ordinary velocity.
            if ((playerState[3] + playerState[4]) >= (1 << 8)) {
                playerState[3] = (1 << 8);
                koreanRelictLongHornedBeetle.interpolateBezier(playerState, targetX, targetY, ghostLimits);

                playerState[3] = savedVelX; 
                playerState[4] = savedVelY;
                playerState[5] = savedVelZ;
                playerState[10] &= ~0x60;

                // A curve ending below the floor bounces like a fall: Z reversed and all three
                // components scaled by 180/256.
                if ((playerState[2] < 0)) {
                    playerState[2] = 0;
                    playerState[5] = -playerState[5];
                    playerState[3] = ((playerState[3] * 180) >> 8);
                    playerState[4] = ((playerState[4] * 180) >> 8);
                    playerState[5] = ((playerState[5] * 180) >> 8);
                }
            } else {
                playerState[3] += playerState[4];
                koreanRelictLongHornedBeetle.interpolateBezier(playerState, targetX, targetY, ghostLimits);

                // Kept each step so the curve's final motion can carry on after it ends or is
                // interrupted.
                savedVelX = playerState[0] - prevX;
                savedVelY = playerState[1] - prevY;
                savedVelZ = playerState[2] - prevZ;
            }
        }

        else {
            int velX = playerState[3];
            int velY = playerState[4];

            if (playerState[2] > 0) {
                // Applied only above the floor, so a resting state keeps zero vertical speed.
                playerState[5] -= 0x7748; // Gravity
            }
            int velZ = playerState[5];

            playerState[0] += velX;
            playerState[1] += velY;
            playerState[2] += velZ;

            if ((playerState[2] < 0)) {
                // Landed
                playerState[2] = 0;
                // Impacts slower than 0x165D8 stop; faster ones, say 0x20000 downward, come back
                // at 0x20000 * 180 >> 8 = 0x16800.
                if (((velZ > -0x165D8) && (velZ < 0x165D8))) {
                    // Slow impact, rest on the floor
                    playerState[5] = 0;
                } else {
                    // High impact bounce
                    playerState[5] = -playerState[5];
                    playerState[3] = ((playerState[3] * 180) >> 8);
                    playerState[4] = ((playerState[4] * 180) >> 8);
                    playerState[5] = ((playerState[5] * 180) >> 8);
                }
            }

            // Tested after landing, so a bounce frame also loses 7/64 of its horizontal speed.
            if ((playerState[2] == 0)) {
                // On the floor, apply friction
                playerState[3] = ((playerState[3] * 57) >> 6);
                playerState[4] = ((playerState[4] * 57) >> 6);
            }
        }

        int nextX = playerState[0];
        int nextY = playerState[1];
        int nextZ = playerState[2];

        escapeAllowed = koreanRelictLongHornedBeetle.isInZone();
        aiEnabled = koreanRelictLongHornedBeetle.isInLowerBand();
        
        // Bit 0x100 marks the state as inside a goal frame; edge events only apply outside it, and
        // only in state 1 << 6.
        if ((playerState[10] & 0x100) == 0) {
            checkPosts = true;

            // Event bits: 1 left edge, 2 right edge, 4 bottom end line, 8 top end line, 0x10 into
            // the bottom goal, 0x20 into the top goal.
            if ((currentState == (1 << 6))) {
                // Left edge (X = 0)
                if (!((prevX < 0)) && ((nextX < 0))) {
                    eventFlags = 1;
                }
                // Top edge (Y = 0)
                if (!((prevY < 0)) && ((nextY < 0))) {
                    // Interpolates the X where the path meets the edge: X change per 8.8 step of
                    // Y, times the Y distance; a zero Y step gives slope 0, so
                    // crossX is prevX.
                    int crossX = ((0 - prevY) >> 8) * (((nextY - prevY) >> 8) != 0 ? (nextX - prevX) / ((nextY - prevY) >> 8) : 0) + prevX;
                    // Narrow bands on the inner faces of the posts reflect Y; the height limit
                    // applies to both bands.
                    if (((crossX > 0x2A8000) && (crossX < 0x2AC100) || (crossX > 0x353F00) && (crossX < 0x358000)) && (playerState[2] < 0x64000)) {
                        playerState[1] = 0;
                        playerState[0] = crossX;
                        playerState[4] = -playerState[4];
                        if (gameMode == 3) eventFlags = 4;
                    } else if ((crossX > 0x2A8000) && (crossX < 0x358000) && (playerState[2] < 0x64000)) {
                        if (playerState[0] > 0x358000) playerState[0] = 0x358000;
                        if (playerState[0] < 0x2A8000) playerState[0] = 0x2A8000;
                        nextX = playerState[0];
                        eventFlags = 0x20;
                        bounced = true;
                        checkPosts = false;
                        playerState[10] |= 0x100;
                    } else {
                        eventFlags = (1 << 3);
                        checkPosts = true;
                    }
                }
                // Right edge (X = 0x600000)
                if (!((prevX > 0x5FFFFF)) && ((nextX > 0x5FFFFF))) {
                    eventFlags = (1 << 1);
                }
                // Bottom edge (Y = 0xA00000)
                if (!((prevY > 0x9FFFFF)) && ((nextY > 0x9FFFFF))) {
                    // For example prevY 0x9F0000 to nextY 0xA10000 with X moving 0x2000 gives
                    // slope 16 per 8.8 step and crossX prevX + 0x1000.
                    int crossX = ((0xA00000 - prevY) >> 8) * (((nextY - prevY) >> 8) > 0 ? (nextX - prevX) / ((nextY - prevY) >> 8) : 0) + prevX;
                    if (((crossX > 0x2A8000) && (crossX < 0x2AC100) || (crossX > 0x353F00) && (crossX < 0x358000)) && (playerState[2] < 0x064000)) {
                        playerState[1] = 0x009FFFFF;
                        playerState[0] = crossX;
                        playerState[4] = -playerState[4];
                        if (gameMode == 3) eventFlags = (1 << 2);
                    } else if ((crossX > 0x2A8000) && (crossX < 0x358000) && (playerState[2] < 0x64000)) {
                        if (playerState[0] > 0x358000) playerState[0] = 0x358000;
                        if (playerState[0] < 0x2A8000) playerState[0] = 0x2A8000;
                        nextX = playerState[0];
                        playerState[10] |= 0x100;
                        bounced = true;
                        checkPosts = false;
                        eventFlags = (1 << 4);
                        if (gameMode == 4) cooldown = 20;
                    } else {
                        eventFlags = (1 << 2);
                        checkPosts = true;
                    }
                }
            }

            else if (((nextY <= 0) && (nextY > -0x25800)) || ((nextY > 0xA00000) && (nextY <= 0xA25800)) && (playerState[2] <= 0x064000)) {
                checkPosts = true;
            }
        } else {
            bounced = true;
        }

        if (bounced) {
            // Inside the frame all velocity loses 56/256 every step.
            playerState[3] = ((playerState[3] * 200) >> 8);
            playerState[4] = ((playerState[4] * 200) >> 8);
            playerState[5] = ((playerState[5] * 200) >> 8);

            // The frame's back sits 0x25800 beyond each end line and its sides at the posts;
            // crossing one pins the coordinate, reverses the velocity across it and halves both
            // horizontal components.
            if ((nextY <= 0) || (nextY >= 0xA00000)) {
                // Bottom limit
                if ((prevY <= 0xA25800) && (nextY > 0xA25800)) {
                    playerState[1] = 0xA25800;
                    playerState[3] = (playerState[3]) >> 1;
                    playerState[4] = -(playerState[4]) >> 1;
                }
                // Top limit
                if ((prevY >= -0x25800) && (nextY < -0x25800)) {
                    playerState[1] = -0x25800;
                    playerState[3] = (playerState[3]) >> 1;
                    playerState[4] = -(playerState[4]) >> 1;
                }
                // Offsets from the centre line, where the posts sit at plus or minus 0x58000.
                int prevOffsetX = prevX - 0x300000;
                int nextOffsetX = nextX - 0x300000;
                // Left limit
                if (prevOffsetX >= -0x58000 && nextOffsetX < -0x58000) {
                    playerState[0] = 0x2A8000;
                    playerState[3] = -(playerState[3]) >> 1;
                    playerState[4] = (playerState[4]) >> 1;
                }
                // Right limit
                if (prevOffsetX <= 0x58000 && nextOffsetX > 0x58000) {
                    playerState[0] = 0x358000;
                    playerState[3] = -(playerState[3]) >> 1;
                    playerState[4] = (playerState[4]) >> 1;
                }
                // Height limit
                if ((prevZ <= 0x64000) && (nextZ > 0x64000)) {
                    // Only Z is pinned at the roof; the velocity is left unchanged.
                    playerState[2] = 0x64000;
                }
            }
        }

        if (checkPosts) {
            int boundaryX;

            boundaryX = 0x2A8000;
            // Left post - only triggers when entering from the left.
            if ((rawX <= boundaryX) && (nextX > boundaryX)) {
                int crossY = ((boundaryX - prevX) >> 8) * (((nextX - prevX) >> 8) > 0 ? ((nextY - prevY)
                        / ((nextX - prevX) >> 8)) : 0) + prevY;
                // Applies only near an end line, from 0x4000 inside it to 0x25800 beyond it.
                if (((nextY <= 0x4000) && (nextY > -0x25800) || (nextY >= 0x9FC000) && (nextY <= 0xA25800)) && (playerState[2] <= 0x064000)) {
                    // An active curve is stopped: saved velocity restored and all flags cleared,
                    // which also clears 0x100.
                    if (((playerState[10] & 0x60) != 0) && ((playerState[10] & 0x400) == 0)) {
                        playerState[3] = savedVelX;
                        playerState[4] = savedVelY;
                        playerState[5] = savedVelZ;
                        playerState[10] = 0;
                    }
                    // Hitting a post clears any event found earlier this step.
                    eventFlags = 0;
                    playerState[10] &= ~0x100;

                    playerState[0] = boundaryX;
                    playerState[3] = -(playerState[3]) >> 1;
                    playerState[4] = (playerState[4]) >> 1;
                }
            }

            boundaryX = 0x358000;
            // Right post - only triggers when entering from the right.
            if ((rawX >= boundaryX) && (nextX < boundaryX)) {
                int crossY = ((boundaryX - prevX) >> 8) * (((nextX - prevX) >> 8) > 0 ? ((nextY - prevY)
                        / ((nextX - prevX) >> 8)) : 0) + prevY;
                if (((nextY <= 0x4000) && (nextY > -0x25800) || (nextY >= 0x9FC000) && (nextY <= 0xA25800)) && (playerState[2] <= 0x064000)) {
                    if (((playerState[10] & 0x60) != 0) && ((playerState[10] & 0x400) == 0)) {
                        playerState[3] = savedVelX;
                        playerState[4] = savedVelY;
                        playerState[5] = savedVelZ;
                        playerState[10] = 0;
                    }
                    eventFlags = 0;
                    playerState[10] &= ~0x100;

                    playerState[0] = boundaryX;
                    playerState[3] = -(playerState[3]) >> 1;
                    playerState[4] = (playerState[4]) >> 1;
                }
            }

            // The roof spans the gap between the posts near either end line.
            int topZ = 0x64000;
            // Top of the goal area - only triggers when falling from above.
            if ((rawZ >= topZ) && (nextZ < topZ) && (nextX > 0x2A8000) && (nextX < 0x358000)
                    && ((nextY <= 0x4000) && (nextY >= -0x25800) || (nextY >= 0x9FC000) && (nextY <= 0xA25800))) {
                if (((playerState[10] & 0x60) != 0) && ((playerState[10] & 0x400) == 0)) {
                    playerState[3] = savedVelX;
                    playerState[4] = savedVelY;
                    playerState[5] = savedVelZ;
                    playerState[10] = 0;
                }
                eventFlags = 0;
                playerState[10] &= ~0x100;
                playerState[2] = topZ;
                // Downward speed is reversed and scaled by 200/256.
                if ((playerState[5]) < 0) {
                    playerState[5] = -((playerState[5]) * 200) >> 8;
                }
            }

        }

        if ((currentState == (1 << 6))) {
            if (eventFlags != 0) {
                // In mode 3 markMove gets true only for entry into the bottom goal (0x10).
                if (gameMode == 4) cooldown = 20;
                else if (gameMode == 3 && cooldown <= 0) {
                    koreanRelictLongHornedBeetle.markMove(eventFlags == (1 << 4));
                }

                // Unpacks the owner as side = low bit, unit = remaining bits; an owner on action 9
                // is reset to action 0.
                int player = playerState[18];
                if ((units[player & 0x1][player >> 1][25]) == 9) {
                    applyAction(units[player & 0x1][player >> 1], player & 0x1, 0, 0, 0);
                }

                // A curve interrupted by an event continues with the displacement of this step as
                // velocity.
                if ((playerState[10] & 0x60) != 0) {
                    playerState[10] &= ~0x60;
                    playerState[3] = playerState[0] - prevX;
                    playerState[4] = playerState[1] - prevY;
                    playerState[5] = playerState[2] - prevZ;
                }

                // Side-edge exits release activeEntity toward its slot with action 1 before
                // switching state.
                if ((eventFlags & 3) != 0) {
                    if (activeEntity != null) {
                        applyAction(activeEntity, -1, activeEntity[18], activeEntity[19], 1);
                        activeEntity = null;
                    }

                    enterState((1 << 14), 0x100);
                }

                // End-line exits outside the goal choose the next state by orientation in modes 1
                // and 4 and by which end was crossed in mode 2; goal entries (0x10, 0x20) match
                // neither test.
                if ((eventFlags & (3 << 2)) != 0) {
                    if (activeEntity != null) {
                        applyAction(
                                activeEntity, -1, activeEntity[18], activeEntity[19], 1);
                        activeEntity = null;
                    }

                    if ((gameMode == 1) || (gameMode == 4)) {
                        if (((teamSetup[activeSide][6] == 0) && (eventFlags == 8))
                                || ((teamSetup[activeSide][6] == 1) && (eventFlags == 4))) {
                            enterState((1 << 14), (1 << 10));
                        } else {
                            enterState((1 << 14), (1 << 13));
                        }
                    } else if (gameMode == 2) {
                        if (eventFlags == 8) {
                            enterState((1 << 14), (1 << 13));
                        } else {
                            enterState((1 << 14), (1 << 10));
                        }
                    }
                }
            }

        }
        // Unless bit 0x200 is set, the state is entered into the cell structure with 30 whenever
        // currentState has any bit of 0x400B640.
        if (((playerState[10] & 0x200) == 0)) {
            if ((currentState & 0x400b640) != 0) {
                insertIntoCells(playerState, 30);
            }
        }
    }

    /**
     * Stores flags, num and style in the shared fields, picks action 27 when num has bit 2 or 4
     * and 26 otherwise, then applies action 37 with side -1.
     */
    public static void startAnimation(int[] player, int[] flags, int num, int style) {
        extraData = flags;
        extraFlags = num;
        cameraFlags = style;

        if ((extraFlags & 6) != 0) {
            setAction(player, 27);
        } else {
            setAction(player, 26);
        }

        applyAction(player, -1, 0, 0, 37);
    }

    /**
     * Sets action 30, applies action 38, and drops targetUnit when the active side's teamSetup[0]
     * is 1.
     */
    public static void stopAnimation(int[] player) {
        setAction(player, 30);
        applyAction(player, -1, 0, 0, 38);

        if (teamSetup[activeSide][0] == 1) {
            targetUnit = null;
        }
    }

    /**
     * Writes a velocity into flags[3]/[4] toward the target chosen by the action bits and returns
     * true, changing nothing, once the unit is close enough.
     */
    public static boolean steerSegment(int action, int[] flags) {
        int dx = 0;
        int dy = 0;
        int speed = 0xFF;
        boolean arrived = false;

        if (gameMode == 5) {
            speed = (flags[42]);
        }

        // Bit 1 targets the layout slot, bit 2 the home point, bit 4 the state position; with
        // none, dx and dy stay 0 and the unit counts as arrived unless bit 64 is set.
        if ((action & 1) != 0) {
            dx = (flags[18] - flags[0]) >> 8;
            dy = (flags[19] - flags[1]) >> 8;
        } else if ((action & 2) != 0) {
            dx = (flags[14] - flags[0]) >> 8;
            dy = (flags[15] - flags[1]) >> 8;
        } else if ((action & 4) != 0) {
            dx = (playerState[0] - flags[0]) >> 8;
            dy = (playerState[1] - flags[1]) >> 8;
        }

        if ((action & 32) != 0) {
            // For example flags[30] of 35 gives 256 + 0x109 = 521.
            speed = (((flags[30] << 8) / 35) + 0x109);
        }

        // Distances are in 8.8 units, so 2 << 16 is about 1.41 units; bit 64 disables arrival and
        // bit 128 tightens it to 1 << 15, about 0.71 units.
        if ((((dx * dx) + (dy * dy)) <= (2 << 16)) && ((action & 64) == 0) && (((action & 128) == 0) || (((dx * dx)
                + (dy * dy)) <= (1 << 15)))) {
            arrived = true;
            return arrived;

        }

        int newAngle = ruddyKingfisher.angleTo(dx, dy);

        // Bits 8 and 16 set both headings to the target; 0x100 keeps moving along heading 16;
        // otherwise 16 records the target angle while motion follows heading 17.
        if ((action & 8) != 0) {
            flags[17] = newAngle;
            flags[16] = newAngle;
        } else if ((action & (1 << 8)) != 0) {
            newAngle = (flags[16] & 0xFF);
        } else if ((action & 16) != 0) {
            flags[17] = newAngle;
            flags[16] = (newAngle & 0xFF);
        } else {
            flags[16] = (newAngle & 0xFF);
            newAngle = (flags[17] & 0xFF);
        }

        // Two angle sectors speed up by 320/256 (0xFF becomes 318) and two slow to 190/256 (0xFF
        // becomes 189).
        if (((newAngle >= 80) && (newAngle < 112)) || ((newAngle >= 208) && (newAngle < 240))) {
            speed = ((speed * 320) >> 8);
        } else if (((newAngle >= 16) && (newAngle < 48)) || ((newAngle >= 144) && (newAngle < 176))) {
            speed = ((speed * 190) >> 8);
        }

        flags[3] = ((sineTable[newAngle] * speed) >> 8);
        flags[4] = ((sineTable[(newAngle + 64) & 0xFF] * speed) >> 8);

        return arrived;
    }

}
