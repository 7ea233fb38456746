/*
 * Runs a two-side field game on a full-screen Canvas. Static arrays hold each side's four units,
 * one shared playerState vector and per-side panelStats counters. setUnitAction picks an action
 * for a whole side and passes it to each unit through applyUnitBehavior. That method loads
 * per-kind bytes from frameData[4] and may call updateMotion. updateUnitMotion and planUnitMove
 * aim playerState through launch and set its speed in playerState[8]. Positions are 16.16 fixed
 * point on a field 96 wide (6291456) and 160 tall (10485760). All state is static and shared, so
 * the constructor must run before any helper object is used.
 */
import com.cyreria.GameMIDlet;

import javax.microedition.lcdui.Canvas;

/**
 * Every field is static, so every instance of this Canvas reads and writes the same game state.
 */
public class staghornCoral extends Canvas implements Runnable {

    public static GameMIDlet midlet;
    public static blackDrongo soundManager;
    public static fatTailedDwarfLemur mathUtil;

    /**
     * Bitmask with one bit per unit, the bit stored in unit[14] by applyUnitSide. Behavior kinds
     * 6, 11, 16, 22 and 26 set a unit's bit; frame flag 0x2, kind 2 and some kind-6 and kind-8
     * paths clear it.
     */
    private static int actionFlags;
    public static int keyState;
    private static int phase;
    private static int cooldown;
    private static int controlledSide;
    private static int activeSide;
    private static int spawnCount;
    private static int lastSelection;
    private static int pendingSelection;
    private static int pauseTicks;
    private static int countdown;
    private static int comboCount;
    /**
     * Elements [0] and [1] are read as a 16.16 position, and [6] and [7] as a per-tick step that
     * kind 10 adds to it. [8] takes a speed, [11] a mode (0 from updateUnitMotion, 1 from
     * planUnitMove) and [12] the aimed slot.
     */
    private static int[] playerState;
    private static int[] targetUnit;
    private static int[] cachedPath;
    private static int cameraMode;

    /**
     * Indexed by a 0..255 angle. Adding 64, a quarter of the 256 steps, and masking with 255 reads
     * the second component of a direction.
     */
    private static int[] sinTable;

    private static int[][] panelStats;
    private static int[][] sideUnits;
    /**
     * units[side][slot]: side is 0 or 1 and slot is 0..3. Slot 0 of side ^ 1 is read as the
     * opponent's position in updateUnitMotion.
     */
    public static int[][][] units;

    public static int frameCounter;
    public static int menuState;
    public static boolean musicOn;
    private static boolean canDraw;
    private static boolean replayPending;
    private static boolean shotPending;
    private static boolean boosting;
    private static boolean alarmed;
    private static boolean battleOver;
    private static boolean inputLocked;
    private static boolean holdPending;
    private static byte[][] frameData;
    private static int candidateCount;
    /**
     * Sized 12, but sortCandidates fills only entries 0..3 and then caps candidateCount at 4.
     */
    private static int[] candidateDistances = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    private static int[] candidateIndices = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};

    /**
     * Aims playerState from unit toward the far row and chooses its speed. It always returns true
     * and always plays sound 0. A rate of 0 falls back to unit[43].
     */
    private static boolean updateUnitMotion(int[] unit, int side, int step, int extra, int rate) {
        int slope = 0, nearEdge = 0;
        panelStats[side][12]++;
        if (rate == 0)
            rate = unit[43];
        pauseTicks = 5;
        shotPending = false;
        int x0 = unit[0], y0 = unit[1] >> 8;
        int ox = units[side ^ 1][0][0], oy = units[side ^ 1][0][1] >> 8;
        // unit[23] selects the goal row: 0 for the top edge, 159 for the bottom.
        int baseY = unit[23] == 0 ? 0 : 159;
        int pad = 0;
        baseY <<= 8;
        // Skipped when both units share a row, which would divide by zero; cross then stays 0 and
        // the left branch is taken.
        int cross = (y0 - oy != 0) ? (x0 - (y0 - baseY) * ((x0 - ox) / (y0 - oy))) >> 8 : 0;
        int hi = 15360 - cross, lo = cross - 9216;
        int lane = 48 - (unit[0] >> 16);
        int lateral, dir;
        // Reduces to cross < 12288, the midpoint between 9216 and 15360 (48 << 8, the center line
        // in 8.8 units). For a unit at x = 40 << 16, lane is 8. With step 3 and cross 10000,
        // lateral becomes 11 and dir -1, so edge is 36 << 16.
        if ((lo < hi && lo >= 0) || lo < 0) {
            lateral = lane + step;
            dir = -1;
        } else {
            lateral = lane - step;
            dir = 1;
        }
        int edge = (48 + dir * 12) << 16;
        int ratio = (y0 - baseY != 0) ? (x0 - edge) / (y0 - baseY) : 0;
        // Bit 0 means the unit is right of the opponent, bit 1 below it, and bit 2 that its raw x
        // exceeds its 8.8 y. The switch maps these eight cases to one of four slopes.
        int mask = 0;
        if (x0 > ox) mask = 1;
        if (y0 > oy) mask |= 2;
        if (x0 > y0) mask |= 4;
        switch (mask) {
            case 0:
            case 1:
                slope = ratio;
                break;
            case 2:
            case 5:
                slope = 256;
                break;
            case 3:
            case 6:
                slope = 0;
                break;
            case 4:
            case 7:
                slope = -256;
                break;
            default:
                break;
        }
        int diff = slope - ratio;
        // Equal slopes would divide by zero, and nearEdge is then left as 0 by this test.
        if (diff != 0) {
            int t = (unit[1] - ratio * (x0 >> 8)) / diff;
            int hitX = t * slope;
            int dxh = (ox >> 8) - t >> 8;
            int dyh = oy - (hitX >> 8) >> 8;
            // 36 is 6 squared, so nearEdge is set when the computed point lies within 6 units of
            // the opponent.
            if (dxh * dxh + dyh * dyh < 36)
                nearEdge = 1;
        }
        // Rows left to reach row 0 for side 0, or row 160 for the other.
        int forward = (unit[23] == 0) ? -(unit[1] >> 16) : 160 - (unit[1] >> 16);
        int distSq = forward * forward + lateral * lateral;
        fatTailedDwarfLemur.sqrt(distSq);
        int angle = fatTailedDwarfLemur.angle(lateral, forward);
        launch(unit, angle, rate);
        // Forces the near-edge speed path on about 93 of every 256 random rolls, roughly 36%.
        if ((fatTailedDwarfLemur.random() & 255) < 93)
            nearEdge = 1;
        if (nearEdge != 0) {
            int px = playerState[6] >> 4, py = playerState[7] >> 4;
            int ux = unit[0] >> 8, uy = unit[1] >> 8;
            int ex = units[side ^ 1][0][0] >> 8, ey = units[side ^ 1][0][1] >> 8;
            int dx = ex - ux, dy = ey - uy;
            int dist2 = dx * dx + dy * dy;
            int size = (px * px + py * py) >> 8;
            int scaled = 0;
            // A playerState step under 1 << 16 in size leaves scaled at 0, and speed then falls
            // through to the 69632 fallback below.
            if (size >> 8 != 0)
                scaled = fatTailedDwarfLemur.sqrt(dist2 / (size >> 8));
            if (scaled != 0) {
                int speedBase = ((256 / scaled) * 6144) + (71 * scaled) << 4;
                int speedValue = 3 * (speedBase >> 2) + (speedBase >> 10) * ((unit[44] << 8) / 99);
                playerState[8] = speedValue;
            }
            if (playerState[8] <= 0)
                playerState[8] = 69632;
        } else {
            playerState[8] = 69632;
        }
        playerState[11] = 0;
        blackDrongo.playSound(0, false);
        return true;
    }

    /**
     * Aims playerState at units[side][slot] from playerState's own position. A negative dir uses
     * the reverse formula and also writes an offset into playerState[8]. The target is then
     * switched to kind 5, and reverse lengthens its unit[26] and unit[27] to 72.
     */
    private static void planUnitMove(int[] unit, int side, int dir, int slot) {
        countdown = 5;
        boosting = false;
        alarmed = false;
        int[] target = units[side][slot];
        int dxT = (target[0] - playerState[0] >> 8);
        int dyT = (target[1] - playerState[1] >> 8);
        int angle = fatTailedDwarfLemur.angle(dxT >> 8, dyT >> 8);
        int dist2 = dxT * dxT + dyT * dyT >> 16;
        int offsetA = 0, spare = 0;
        boolean reverse = dir < 0;
        int speed;
        if (!reverse) {
            int level = fatTailedDwarfLemur.sqrt(dist2);
            int t = level * 18841;
            if (t == 0) t = 1;
            speed = 450 + ((level << 16) + (((t >> 8) * (t >> 8) >> 8) * 244 >> 1)) / t * 32;
        } else {
            // Adding 576 (24 squared) keeps the root away from 0 even when the target sits on the
            // player. If sqrt(576) gives 24, t is 24 << 6 >> 4 = 96, which is inside the 4..300
            // clamp, so speed is 192.
            int level = fatTailedDwarfLemur.sqrt(dist2 + 576);
            int t = level << 6 >> 4;
            if (t < 4) t = 4;
            if (t > 300) t = 300;
            int scale = ((level << 14) / t) + 1536;
            speed = t << 1;
            offsetA = (scale * 36408) >> 9;
        }
        launch(unit, angle, speed);
        playerState[8] = offsetA;
        playerState[11] = 1;
        playerState[12] = slot;
        // x and y of 0 pass applyUnitBehavior's bounds test, and kind 5 sets unit[26] to 18 before
        // the reverse override.
        applyUnitBehavior(target, panelStats[side], 0, 0, 5);
        if (reverse) {
            target[26] = 72;
            target[27] = 72;
        }
        blackDrongo.playSound(0, false);
    }

    /**
     * Tags unit as slot side of the team record source and gives it a unique action bit. The shift
     * is (3 - side) * 2 + source[0]: slot 1 of team 0 gets bit 1 << 4, and slot 1 of team 1 gets 1
     * << 5, so the eight units never share a bit. unit[29] becomes +1 or -1 as the facing sign.
     */
    private static void applyUnitSide(int[] unit, int[] source, int side) {
        unit[10] = side;
        unit[14] = 1 << (3 - side) * 2 + source[0];
        unit[23] = source[4];
        if (unit[23] == 1)
            unit[29] = 1;
        else
            unit[29] = -1;
    }

    /**
     * Clears per-exchange flags and counters. It is called from kind 6 and from actions 1, 2, 8
     * and 10.
     */
    private static void resetBattleState() {
        boolean z = false;
        battleOver = z;
        replayPending = z;
        boosting = z;
        lastSelection = -1;
        pendingSelection = -1;
        cachedPath = null;
        pauseTicks = 5;
        replayPending = z;
        boosting = z;
        countdown = 5;
        alarmed = z;
        shotPending = z;
        comboCount = 0;
        holdPending = z;
    }

    /**
     * Switches unit to behavior kind, using 4 bytes per kind from frameData[4]. For kind 5, base
     * is 20, so bytes 20..23 are read. Byte 0 is read unsigned, bytes 1 and 2 signed, and byte 3
     * as flag bits. Team 0 (source[0] == 0) cannot take kinds 10 or 11, and -1 maps to kind 2.
     */
    private static void applyUnitBehavior(int[] unit, int[] source, int x, int y, int kind) {
        // positions outside the field are ignored
        if (x < 0 || y < 0 || x > 6291456 || y > 10485760) {
            return;
        }
        if (source[0] == 0 && (kind == 10 || kind == 11))
            kind = 8;
        if (kind == -1)
            kind = 2;
        int base = kind * 4;
        int prevSide = unit[10];
        unit[17] = kind;
        unit[22] = frameData[4][base + 0] & 255;
        unit[21] = frameData[4][base + 1];
        unit[18] = frameData[4][base + 2];
        unit[27] = 0;
        unit[15] = 0;
        unit[56] = 0;
        unit[39] = -1;
        byte flags = frameData[4][base + 3];
        if ((flags & 0x1) != 0)
            updateMotion(unit, x, y, prevSide);
        if ((flags & 0x2) != 0)
            actionFlags &= ~unit[14];
        if ((flags & 0x4) != 0)
            source[3]++;
        if ((flags & 0x8) != 0) {
            // Left of the center line (x < 48 << 16) faces 8, otherwise 24.
            if (unit[0] < 3145728)
                unit[30] = 8;
            else
                unit[30] = 24;
        }
        if ((flags & 0x10) != 0) {
            if (unit[23] == 0)
                unit[30] = 16;
            else
                unit[30] = 0;
        }
        if ((flags & 0x20) != 0)
            unit[27] = 18;
        if (kind == 2) {
            unit[60] = 0;
            actionFlags &= ~unit[14];
            if (unit[10] == 0) {
                if (playerState[7] * unit[29] <= 0)
                    unit[22] = 94;
                else
                    unit[22] = 78;
            }
        } else if (kind == 5) {
            unit[26] = 18;
        } else if (kind == 6) {
            unit[56] = 0;
            unit[26] = 0;
            unit[35] = 0;
            unit[13] = 10000;
            unit[32] = -1;
            unit[31] = -1;
            unit[33] = -1;
            unit[20] = 1;
            unit[27] = 0;
            resetBattleState();
            if (source[0] == 0) {
                keyState &= -17;
                int vx = unit[6], vy = unit[7];
                int sq = vx * vx + vy * vy;
                if (sq <= 0) {
                    unit[22] = 78;
                    actionFlags &= ~unit[14];
                    unit[6] = 0;
                    unit[7] = 0;
                    if (unit[23] == 0)
                        unit[30] = 16;
                    else
                        unit[30] = 0;
                    playerState[13] = 0;
                    playerState[14] = unit[29] * 5 << 16;
                } else {
                    // Rounds the velocity angle to one of eight 32-step sectors and stores it
                    // scaled by 1/8. For example, angle 70 gives 86 & 224 = 64, so unit[30] is 8.
                    unit[30] = (fatTailedDwarfLemur.angle(unit[6], unit[7]) + 16 & 224) >> 3;
                }
            } else {
                // Random offset in -7..8.
                unit[47] = (fatTailedDwarfLemur.random() & 255 & 15) - 7;
                unit[7] = (unit[29] * (unit[41] & 511)) << 9;
                actionFlags |= unit[14];
                unit[6] = 0;
                if (unit[23] == 0)
                    unit[30] = 16;
                else
                    unit[30] = 0;
                playerState[13] = 0;
                playerState[14] = unit[29] * 5 << 16;
            }
        } else if (kind == 8) {
            if (source[0] == 0) {
                unit[13] = 10000;
                if ((actionFlags & unit[14]) == 0) {
                    keyState &= -17;
                    unit[22] = 78;
                    unit[6] = 0;
                    unit[7] = 0;
                    if (unit[23] == 0)
                        unit[30] = 16;
                    else
                        unit[30] = 0;
                }
            } else {
                // Moves a quarter of the way toward the other team's tracked unit, since (other -
                // unit) >> 2 is a quarter of the gap.
                int[] other = sideUnits[source[0] ^ 1];
                unit[61] = 0;
                int tx = unit[0] + (other[0] - unit[0] >> 2);
                int ty = unit[1] + (other[1] - unit[1] >> 2);
                unit[25] = other[30];
                updateMotion(unit, tx, ty, source[0]);
            }
        } else if (kind == 17 || kind == 18) {
            updateMotion(unit, x, y, unit[10]);
            unit[27] = unit[13] * 100;
        } else if (kind == 10 || kind == 11) {
            int tx, ty;
            if (kind == 10) {
                if (playerState[10] == 0) {
                    tx = playerState[0] + (playerState[6] << 2);
                    ty = playerState[1] + (playerState[7] << 2);
                } else {
                    tx = playerState[0];
                    ty = playerState[1];
                }
            } else {
                int[] other = sideUnits[source[0] ^ 1];
                if ((actionFlags & other[14]) != 0) {
                    tx = other[0] + (other[6] << 4);
                    ty = other[1] + (other[7] << 4);
                } else {
                    tx = other[0];
                    ty = other[1];
                }
            }
            updateMotion(unit, tx, ty, source[0]);
            unit[13] = 10;
            unit[25] = 40000;
            unit[26] = 8;
        } else if (kind == 16) {
            actionFlags |= unit[14];
            // unit[30] holds facing / 8, so shifting by 3 restores the 0..255 angle. diff is
            // folded into 0..128, and the unit turns toward the player only if that is within a
            // quarter turn (64).
            int facing = unit[30] << 3;
            int angle = fatTailedDwarfLemur.angle(playerState[0] - unit[0] >> 8, playerState[1] - unit[1] >> 8);
            int diff = angle - facing;
            if (diff < 0) diff = -diff;
            if (diff > 128) diff = 256 - diff;
            if (diff <= 64) facing = angle;
            unit[6] = sinTable[facing] * (unit[41] & 511) >> 8;
            unit[7] = sinTable[facing + 64 & 255] * (unit[41] & 511) >> 8;
            unit[13] = 36;
            unit[30] = (facing + 16 & 224) >> 3;
        } else if (kind == 3) {
            if (unit[10] == 0 && (y < 0 || y >= 10485760)) {
                if (y < 0) {
                    updateMotion(unit, x, 100, prevSide);
                } else {
                    updateMotion(unit, x, 10420224, prevSide);
                }
            }
        } else if (kind == 12) {
            unit[27] = 18;
        } else if (kind == 9) {
            unit[27] = 8;
        } else if (kind == 26) {
            unit[15] = 0;
            unit[27] = 9;
            unit[13] = 18;
            unit[6] = playerState[6] >> 2;
            unit[7] = playerState[7] >> 2;
            actionFlags |= unit[14];
            int face = (fatTailedDwarfLemur.angle(playerState[0] - unit[0] >> 16, playerState[1] - unit[1] >> 16) + 16 & 224) >> 3;
            if (face == 22 || face == 8)
                face -= 4;
            unit[30] = face;
        } else if (kind == 27) {
            unit[27] = 54;
        } else if (kind == 22) {
            int stage = unit[48];
            // Stages 7 and 8 keep the table data just loaded but skip the movement setup.
            if (stage == 7 || stage == 8)
                return;
            actionFlags |= unit[14];
            unit[6] = sinTable[unit[30] << 3] * (unit[41] & 511) >> 7;
            unit[7] = sinTable[(unit[30] << 3) + 64 & 255] * (unit[41] & 511) >> 7;
            unit[22] = 30;
        }
    }

    /**
     * unit here is a team record rather than a field unit. [0] holds the side, and [4] holds the
     * kind that applyUnitSide copies into each slot's unit[23] and that setUnitAction reads as the
     * end (0 or 1). All four slots of the side are retagged from it.
     */
    private static void initUnit(int[] unit, int side, int kind) {
        unit[2] = 0;
        unit[3] = 0;
        unit[5] = 0;
        unit[6] = 0;
        unit[7] = 0;
        unit[8] = 0;
        unit[11] = 0;
        unit[12] = 0;
        unit[13] = 0;
        unit[14] = 0;
        unit[0] = side;
        unit[4] = kind;
        panelStats[side][9] = 1;
        for (int slot = 0; slot < 4; slot++) {
            applyUnitSide(units[side][slot], unit, slot);
        }
    }

    private static void idleUnit(int[] unit, int index) {
    }

    /**
     * Applies team-level action to every slot of team unit's side. unit[2] records the action and
     * unit[3] restarts at 0. Actions 1, 8 and 10 reset slots 1..3 to kind 2 and, for the
     * controlled side with force, place slot 0 at x 48 and y 10 or 150 as kind 15.
     */
    private static void setUnitAction(int[] unit, int action, boolean force) {
        unit[2] = action;
        int sideIdx = unit[0];
        int[][] sides = units[sideIdx];
        unit[3] = 0;
        switch (action) {
            case 1:
            case 8:
            case 10:
                cooldown = 72;
                resetBattleState();
                for (int k = 1; k < 4; k++) {
                    applyUnitBehavior(sides[k], unit, 0, 0, 2);
                }
                if (controlledSide == sideIdx && force) {
                    int offset = 10;
                    // Team end 0 places slot 0 at row 150 (160 - 10), and end 1 at row 10.
                    if (unit[4] == 0)
                        offset = 160 - offset;
                    spawnCount = 0;
                    applyUnitBehavior(sides[0], unit, 3145728, offset << 16, 15);
                    sideUnits[sideIdx] = sides[0];
                    targetUnit = sides[0];
                }
                break;
            case 2:
                resetBattleState();
                for (int k = 0; k < 4; k++) {
                    applyUnitBehavior(sides[k], unit, 0, 0, 2);
                }
                sideUnits[sideIdx] = sides[3];
                break;
            case 3:
                int active = staghornCoral.activeSide;
                int roll = fatTailedDwarfLemur.random() & 255;
                int x, y;
                // Rolls above 128 (127 of 256) keep the active unit's spot. Otherwise spread is
                // roll * 48 >> 8: roll 100 gives 18, so x is 19 on the left half or 77 on the
                // right, on row 1 or 159.
                if (roll > 128) {
                    x = sides[active][0] >> 16;
                    y = sides[active][1] >> 16;
                } else {
                    int spread = roll * 48 >> 8;
                    if (sides[active][0] < 3145728)
                        x = 1 + spread;
                    else
                        x = 95 - spread;
                    y = 1;
                    if (unit[4] == 1)
                        y = 160 - y;
                }
                int px = x << 16;
                int py = y << 16;
                applyUnitBehavior(sides[active], unit, px, py, 3);
                // Each adjusted unit's unit[13] is lowered by its own slot number.
                sides[active][13] -= active;
                for (int k = 2; k <= 3; k++) {
                    applyUnitBehavior(sides[k], unit, px, py, 3);
                    sides[k][13] -= k;
                }
                break;
            case 4:
                // With force, slot 0 is reset to kind 2 as well.
                for (int k = force ? 0 : 1; k < 4; k++) {
                    applyUnitBehavior(sides[k], unit, 0, 0, 2);
                }
                break;
        }
    }

    /**
     * Accumulates amount times the rate in unit[9] into unit[6]. unit[7] becomes the percentage of
     * 7500 gained above the baseline unit[8]: a gain of 3750 gives 50. It is capped at 100 but has
     * no lower bound.
     */
    private static void addProgress(int[] unit, int amount) {
        unit[6] += amount * unit[9];
        unit[7] = (unit[6] - unit[8]) * 100 / 7500;
        if (unit[7] > 100)
            unit[7] = 100;
    }

    /**
     * Collects squared distances, in 8.8 units, from the player to team 0 slots 1..3. Entry 0
     * holds the fixed distance 500. fatTailedDwarfLemur.sort reorders distances and indices
     * together, and cameraMode is set to 72.
     */
    private static void sortCandidates() {
        cameraMode = 72;
        int count = 1;
        candidateDistances[0] = 500;
        int playerX = playerState[0];
        int playerY = playerState[1];
        for (int idx = 1; idx <= 3; idx++) {
            int[] candidate = units[0][idx];
            int dist = (candidate[0] - playerX >> 8) * (candidate[0] - playerX >> 8) +
                    (candidate[1] - playerY >> 8) * (candidate[1] - playerY >> 8);
            candidateIndices[count] = idx;
            candidateDistances[count] = dist;
            count++;
        }
        candidateCount = count;
        if (count < 2) return;
        fatTailedDwarfLemur.sort(count, candidateDistances, candidateIndices);
        if (candidateCount > 4)
            candidateCount = 4;
        return;
    }

    /**
     * The static midlet must be assigned before the sound and math helpers are built, because both
     * receive it. canDraw is enabled only after that setup.
     */
    public staghornCoral(GameMIDlet midlet) {
        setFullScreenMode(true);
        staghornCoral.midlet = midlet;
        soundManager = new blackDrongo(staghornCoral.midlet);
        mathUtil = new fatTailedDwarfLemur(staghornCoral.midlet);
        setMode(1);
        canDraw = true;
    }

}
