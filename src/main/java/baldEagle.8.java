/*
 * Keeps the game's shared state in statics and drives a scrolling tile view plus per-car command
 * logic for two four-car teams. Cars are int arrays in carStates[team][car], with positions in
 * 16.16 fixed point on a 96-by-160 field; each team's counters sit in a separate int array.
 * initTileBuffer must run before redrawTiles, which fills a wrapping back buffer and copies it to
 * the screen. issueCommand sets a car's fields from a four-byte record in animData[4] and then
 * applies per-command setup. steerToward, updateAim and moveToTarget turn geometry into car
 * velocities and into values stored in the shared playerState array.
 */
import com.hellomoto.fullscreen.FullCn;
import com.cyreria.GameMIDlet;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class baldEagle extends FullCn implements Runnable {
    /**
     * Set by the constructor; static, so every instance shares it.
     */
    public static GameMIDlet midlet;

    /**
     * drawTeamIcons takes its frames from entry 1.
     */
    private static Image[] spriteImages;

    /**
     * One bit per car, taken from that car's field 14 (see setSide); a set bit marks a car that
     * has been given a velocity.
     */
    private static int abilityMask;

    /**
     * Only bit 4 (value 16) is touched here: the team-0 branches of commands 6 and 8 clear it.
     */
    public static int eventFlags;

    private static int moveState;

    private static int activeSide;

    private static int menuCol;

    private static int comboCount;

    private static int lastKind;

    private static int frameCount;

    private static int pendingCount;

    /**
     * Shared object with position in 0 and 1 and velocity in 6 and 7; updateAim and moveToTarget
     * write its fields 8, 11 and 12.
     */
    private static int[] playerState;

    private static int[] ballSource;

    private static int[] ballTarget;

    private static int cooldown2;

    /**
     * 256-step angle table; indexing with angle + 64 & 255 reads a quarter turn ahead, giving the
     * cosine.
     */
    private static int[] sineTable;

    /**
     * Per-team int arrays, indexed by team id; moveToTarget passes one to issueCommand as the team
     * record.
     */
    private static int[][] gaugeData;

    /**
     * Per-team reference to the car currently in charge, set by assignRole; commands 8 and 11 read
     * the other team's entry.
     */
    private static int[][] activeCars;

    /**
     * Indexed [team][car 0..3][field]; fields 0 and 1 hold x and y in 16.16 fixed point, 6 and 7
     * velocity, and 30 a facing in eighth-turn steps of 4.
     */
    public static int[][][] carStates;

    private static boolean initialized;

    private static boolean flagY;

    private static boolean attackReady;

    private static boolean boosting;

    private static boolean attackPending;

    /**
     * Entry 1 holds icon frame data and entry 4 the command table of four bytes per command.
     */
    private static byte[][] animData;

    private static byte[] iconX;

    /**
     * Tile map, intState entries per row; each entry selects a 16-pixel tile from bufferImage.
     */
    private static short[] colorShorts;

    private static Image bufferImage;

    /**
     * Wrapping cache of 16 by 21 tiles, created by initTileBuffer and dropped by
     * releaseTileBuffer.
     */
    private static Image backBuffer;

    private static Graphics backBufferGraphics;

    private static int intState;

    private static int forState;

    /**
     * Scroll x from the previous redrawTiles call; together with ifState it decides between an
     * edge update and a full redraw.
     */
    private static int cooldown;

    private static int ifState;

    private static int tickCount;

    /**
     * hitTable and indices are filled as parallel arrays by sortNearestUnits, which then passes
     * both to curlew.sortPairs.
     */
    private static int[] hitTable;

    private static int[] indices;

    /**
     * Draws one icon per iconX entry, spaced 16 pixels apart and shifted by the stage offset; for
     * example, with stageX 0, icon 2 lands at x 43.
     */
    private static void drawTeamIcons(int stageX, int stageY, Graphics g) {
        for (int i = 0; i < iconX.length; i++) {
            curlew.drawByteFrame(g, spriteImages[1], animData[1],
                    iconX[i], 11 - stageX + i * 16,
                    280 - stageY, 4, 0);
        }
    }

    /**
     * Resetting both last-position fields to Integer.MAX_VALUE makes the next redrawTiles call
     * differ by more than 16 pixels, so it takes the full-redraw path.
     */
    private static void initTileBuffer(Image img, short[] pos, int widTiles, int heiTiles) {
        bufferImage = img;
        colorShorts = pos;
        baldEagle.intState = widTiles;
        baldEagle.forState = heiTiles;
        cooldown = Integer.MAX_VALUE;
        ifState = Integer.MAX_VALUE;
        // 256 by 336 is 16 by 21 tiles, one tile more in each direction than the 240 and 320 pixel
        // edge offsets used in redrawTiles.
        backBuffer = Image.createImage(256, 336);
        backBufferGraphics = backBuffer.getGraphics();
    }

    /**
     * Drops the tile-buffer references; redrawTiles must not run again until initTileBuffer has
     * been called.
     */
    private static void releaseTileBuffer() {
        bufferImage = null;
        colorShorts = null;
        backBufferGraphics = null;
        backBuffer = null;
    }

    /**
     * Updates the cached tiles for the scroll position (leftX, topY) and blits the cache onto dst.
     * If the view moved at most 16 pixels on both axes, only a newly exposed column and/or row is
     * drawn; otherwise all 16 by 21 cells are redrawn. The position is then stored for the next
     * call.
     */
    private static void redrawTiles(int leftX, int topY, Graphics dst) {
        int _lx = leftX;
        int _ty = topY;
        int aid = 0;
        int tempx2 = 0;
        int tempy2 = 0;
        Graphics g = backBufferGraphics;
        // The back buffer is a wrapping 256x336 tile cache; scroll position is taken modulo its size
        int screenLX = _lx % 256;
        int screenTY = _ty % 336;
        int tempX = _lx - cooldown;
        int tempY = _ty - ifState;
        if (tempX < 0) {
            tempX = -tempX;
        }
        if (tempY < 0) {
            tempY = -tempY;
        }
        // Rounds the buffer position down to a 16-pixel tile boundary, as the next line does with
        // a mask.
        int ix = (screenLX >> 4) << 4;
        int iy = screenTY & 0xfffffff0;
        if ((tempX <= 16) && (tempY <= 16)) {
            // New tile column at the scrolled edge
            if ((_lx >> 4) != (cooldown >> 4)) {
                ix = (screenLX >> 4) << 4;
                iy = screenTY & 0xfffffff0;
                aid = (_ty >> 4) * intState + (_lx >> 4);
                if (_lx > cooldown) {
                    // Moving right exposes the column 240 pixels (15 tiles) ahead of the left
                    // edge, so both the buffer x and the map index move 15 tiles.
                    ix += 240;
                    if (ix >= 256) {
                        ix -= 256;
                    }
                    aid += 15;
                }
                // Starts one map row above, because the loop adds a row before each read; it then
                // fills 21 rows from the top tile row.
                aid -= intState;
                for (tempx2 = 21; tempx2 > 0;
                        tempx2--) {
                    aid += intState;
                    // Decodes a map entry v into a source offset in the tileset: x = (v >> 4) *
                    // 16, y = (v & 15) * 16. For example, v = 0x23 selects the tile at (32, 48).
                    tempy2 = (colorShorts[aid] & 0xffff) << 4;
                    g.setClip(
                            ix,
                            iy,
                            16,
                            16);
                    g.drawImage(
                            bufferImage,
                            ix
                            - ((tempy2 >> 8) << 4),
                            iy
                            - (tempy2 & 0xff),
                            Graphics.TOP | Graphics.LEFT);
                    iy += 16;
                    if (iy >= 336) {
                        iy = 0;
                    }
                }
            }
            // New tile row at the scrolled edge
            if ((_ty >> 4) != (ifState >> 4)) {
                ix = (screenLX >> 4) << 4;
                iy = screenTY & 0xfffffff0;
                aid = (_ty >> 4) * intState + (_lx >> 4);
                if (_ty > ifState) {
                    // Moving down exposes the row 320 pixels (20 tiles) below the top, so the map
                    // index moves 20 rows.
                    iy += 320;
                    if (iy >= 336) {
                        iy -= 336;
                    }
                    aid += 20 * intState;
                }
                aid--;
                for (tempx2 = 16; tempx2 > 0;
                        tempx2--) {
                    aid++;
                    tempy2 = (colorShorts[aid] & 0xffff) << 4;
                    g.setClip(
                            ix,
                            iy,
                            16,
                            16);
                    // Fills the cell with whatever colour backBufferGraphics currently has before
                    // the tile is drawn; the column path has no such fill.
                    g.fillRect(ix, iy, 16, 16);
                    g.drawImage(
                            bufferImage,
                            ix
                            - ((tempy2 >> 8) << 4),
                            iy
                            - (tempy2 & 0xff),
                            Graphics.TOP | Graphics.LEFT);
                    ix += 16;
                    if (ix >= 256) {
                        ix = 0;
                    }
                }
            }
        } else {
            // Full redraw: iy is not reset between columns, because 21 steps of 16 wrap exactly
            // once through 336 and return to the starting row.
            for (tempx2 = 0; tempx2 < 16;
                    tempx2++) {
                tempy2 = (_ty >> 4) * intState;
                tempy2 -= intState;
                tempy2 += _lx >> 4;
                tempy2 += tempx2;
                for (int dy = 21; dy > 0;
                        dy--) {
                    tempy2 += intState;
                    aid = (colorShorts[tempy2] & 0xffff);
                    aid <<= 4;
                    g.setClip(
                            ix,
                            iy,
                            16,
                            16);
                    g.drawImage(
                            bufferImage,
                            ix
                            - ((aid >> 8) << 4),
                            iy
                            - (aid & 0xff),
                            Graphics.TOP | Graphics.LEFT);
                    iy += 16;
                    if (iy >= 336) {
                        iy = 0;
                    }
                }
                ix += 16;
                if (ix >= 256) {
                    ix = 0;
                }
            }
        }
        // The buffer wraps, so four copies offset by its width and height are drawn to cover the
        // seam. For example, with screenLX 100 the first copy covers dst x 0 to 155 and the second
        // starts at x 156.
        dst.drawImage(backBuffer, -screenLX, -screenTY,
                Graphics.TOP | Graphics.LEFT);
        dst.drawImage(backBuffer, -screenLX + 256, -screenTY,
                Graphics.TOP | Graphics.LEFT);
        dst.drawImage(backBuffer, -screenLX, -screenTY + 336,
                Graphics.TOP | Graphics.LEFT);
        dst.drawImage(backBuffer, -screenLX + 256, -screenTY + 336,
                Graphics.TOP | Graphics.LEFT);
        cooldown = _lx;
        ifState = _ty;
    }

    /**
     * Writes the 16.16 position fields 0 and 1 directly, with no velocity or facing change.
     */
    private static void setPosition(int[] q, int x, int y) {
        q[0] = x;
        q[1] = y;
    }

    /**
     * Sets q's velocity toward (x, y) in 16.16 units. The distance and angle are worked out in
     * whole units. Beyond 35 units, field 56 latches to 1, so the speed comes from fields 54/55
     * instead of 41/38 until issueCommand clears it. Field 13 gets distance times rate over 256.
     * The car's bit is then added to abilityMask.
     */
    private static void steerToward(int[] q, int x, int y) {
        int dx = (x - q[0]) >> 16;
        int dy = (y - q[1]) >> 16;
        int _whtd = dx * dx + dy * dy;
        _whtd = curlew.isqrt(_whtd);
        int angle = curlew.atanLookup(dx, dy);
        if (_whtd > 35) {
            q[56] = 1;
        }
        int spd = 0;
        int nacc = 0;
        if (0 != q[56]) {
            spd = q[54] & 511;
            nacc = q[55];
        } else {
            spd = q[41] & 511;
            nacc = q[38];
        }
        _whtd = _whtd * nacc;
        q[13] = _whtd >> 8;
        q[6] = sineTable[(int) angle] * spd >> 7;
        q[7] = sineTable[(int) (angle + 64 & 255)] * spd >> 7;
        // Random field 15 value from 0, 4, 8 or 12.
        q[15] = (curlew.nextRandom() & 3) << 2;
        // Rounds the angle to the nearest of eight 32-step sectors, giving 0, 4, and so on up to
        // 28; for example, angle 70 gives (86 & 224) >> 3 = 8.
        q[30] = ((int) angle + 16 & 224) >> 3;
        abilityMask |= q[14];
    }

    /**
     * Aims who relative to the opposing leader, car 0 of the other team, and launches through
     * launchFromAngle. It then stores a power in playerState[8] and always returns true. Each call
     * increments field 12 of gaugeData[anotherTeam], and an iflag of 0 is replaced by who[43].
     */
    private static boolean updateAim(int[] who, int anotherTeam, int intensity,
                                     int iflag) {
        int slope = 0;
        boolean back = false;
        gaugeData[anotherTeam][12]++;
        if (iflag == 0) {
            iflag = who[43];
        }
        attackReady = false;
        int _col = who[0];
        int _tCol = who[1] >> 8;
        int distx = carStates[anotherTeam ^ 1][0][0];
        int disty = carStates[anotherTeam ^ 1][0][1] >> 8;
        // Picks 0 or 159 as the y of the line being aimed at, depending on the side in who[23].
        int area = who[23] == 0 ? 0 : 159;
        int _shipDist = area << 8;
        int _baseShoot;
        if (_tCol - disty != 0) {
            _baseShoot = _col - (_tCol - _shipDist)
                    * ((_col - distx) / (_tCol - disty)) >> 8;
        } else {
            _baseShoot = 0;
        }
        int _tBalldist = 15360 - _baseShoot;
        int _goalDist = _baseShoot - 9216;
        int tau = 48 - (who[0] >> 16);
        int h;
        int oldy;
        // Reduces to _baseShoot < 12288, the midpoint of 9216 and 15360. For example, _baseShoot
        // 10000 gives _goalDist 784 and _tBalldist 5360, so the first branch is taken: h = tau +
        // intensity, and the best point is x 36.
        if ((_goalDist < _tBalldist) && (_goalDist >= 0) || (_goalDist < 0)) {
            h = tau + intensity;
            oldy = -1;
        } else {
            h = tau - intensity;
            oldy = 1;
        }
        // Shift binds after the addition, so this is 36 or 60 whole units in 16.16.
        int _bestpt_x = 48 + oldy * 12 << 16;
        int eps = 0;
        if (_tCol - (_shipDist << 8) != 0) {
            eps = (_col - _bestpt_x)
                    / (_tCol - (_shipDist << 8));
        }
        // Relative position of this player to the opponent's leader
        int quadrant = 0;
        if (_col > distx) {
            quadrant = 1;
        }
        if (_tCol > disty) {
            quadrant |= 2;
        }
        if (_col > _tCol) {
            quadrant |= 4;
        }
        switch (quadrant) {
            case 0:
            case 1:
                slope = eps;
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
        int slopeDiff = slope - eps;
        if (slopeDiff != 0) {
            int crossX = (who[1] - eps * (_col >> 8)) / slopeDiff;
            int crossY = crossX * slope;
            int offX = (distx >> 8) - crossX >> 8;
            int offY = disty - (crossY >> 8) >> 8;
            if (offX * offX + offY * offY < 36) {
                back = true;
            }
        }
        int d;
        if (who[23] == 0) {
            d = -(who[1] >> 16);
        } else {
            d = 160 - (who[1] >> 16);
        }
        launchFromAngle(who, curlew.atanLookup(h, d), iflag);
        // About 93 in 256 calls take the power calculation whatever the geometry gave.
        if ((curlew.nextRandom() & 255) < 93) {
            back = true;
        }
        if (back) {
            int tempx = playerState[6] >> 4;
            int tempy = playerState[7] >> 4;
            int ownX = who[0] >> 8;
            int ownY = who[1] >> 8;
            int nextBallx = carStates[anotherTeam ^ 1][0][0] >> 8;
            int nextBally = carStates[anotherTeam ^ 1][0][1] >> 8;
            int dx = nextBallx - ownX;
            int dy = nextBally - ownY;
            int distSq = dx * dx + dy * dy;
            int speedSq = tempx * tempx + tempy * tempy >> 8;
            int steps = 0;
            // The shifted speed is tested first so that a very slow playerState cannot divide by
            // zero.
            if ((speedSq >> 8) != 0) {
                steps = curlew.isqrt(distSq / (speedSq >> 8));
            }
            if (steps != 0) {
                // Power falls as steps grows; for steps 8 the first part is (6144 * 32 + 568) << 4
                // = 3154816. When steps is above 256, 256 / steps is 0 and only the 71 * steps
                // term is left.
                int power = 6144 * (256 / steps) + 71 * steps << 4;
                power = 3 * (power >> 2) + (power >> 10)
                        * ((who[44] << 8) / 99);
                playerState[8] = power;
            }
            // Falls back to the fixed default when the formula gives a non-positive power.
            if (playerState[8] <= 0) {
                playerState[8] = 69632;
            }
        } else {
            playerState[8] = 69632;
        }
        playerState[11] = 0;
        shearwater.playSample(0, false);
        return true;
    }

    /**
     * Launches toward car idx of team anotherTeam. A negative flag selects the clamped timing
     * branch, which also sets a speed; otherwise the speed stays 0. The target then receives
     * command 5 with gaugeData[anotherTeam] as its team.
     */
    private static void moveToTarget(int[] who, int anotherTeam, int flag,
                                     int idx) {
        comboCount = 5;
        boosting = false;
        attackPending = false;
        int[] ball = carStates[anotherTeam][idx];
        int tempx = ball[0] - playerState[0] >> 8;
        int distx = ball[1] - playerState[1] >> 8;
        int tAngle = curlew.atanLookup(tempx >> 8, distx >> 8);
        // Squared distance in whole units, since both deltas hold 8 fractional bits here.
        int _tempx = tempx * tempx + distx * distx >> 16;
        int speed = 0;
        int _ro;
        boolean sprt = flag < 0;
        if (!sprt) {
            int dist = curlew.isqrt(_tempx);
            int k1 = dist * 18841;
            int k2 = (dist << 16) + (((k1 >> 8) * (k1 >> 8) >> 8) * 244 >> 1);
            _ro = 450 + k2 / k1 * 32;
        } else {
            // Adding 576 (24 squared) keeps the distance from reaching zero when the target is
            // near.
            int dist = curlew.isqrt(_tempx + 576);
            // steps is four times the distance, held between 4 and 300; the value passed on to
            // launchFromAngle is twice that.
            int steps = dist << 6 >> 4;
            if (steps < 4) {
                steps = 4;
            }
            if (steps > 300) {
                steps = 300;
            }
            int k2 = (dist << 14) / steps + 1536;
            _ro = steps << 1;
            speed = k2 * 36408 >> 9;
        }
        launchFromAngle(who, tAngle, _ro);
        playerState[8] = speed;
        playerState[11] = 1;
        playerState[12] = idx;
        // Command 5 sets the target's field 26 to 18 and clears field 27, so the overrides below
        // must come after it.
        issueCommand(ball, gaugeData[anotherTeam], 0, 0, 5);
        if (sprt) {
            ball[26] = 72;
            ball[27] = 72;
        }
        shearwater.playSample(0, false);
    }

    /**
     * Links car q to team t as car number i. Field 14 gets the bit 1 << ((3 - i) * 2 + t[0]): for
     * team 0 that is bits 6, 4, 2, 0 for cars 0 to 3, and team 1 uses the odd bits 7 to 1, so
     * every car has its own abilityMask bit. Field 29 is +1 on side 1 and -1 otherwise.
     */
    private static void setSide(int[] q, int[] t, int i) {
        q[10] = i;
        q[14] = 1 << (3 - i) * 2 + t[0];
        q[23] = t[4];
        if (q[23] == 1) {
            q[29] = 1;
        } else {
            q[29] = -1;
        }
    }

    /**
     * Clears the AI flags and target, and sets comboCount back to 5; assignRole and command 6 call
     * it.
     */
    private static void resetAiState() {
        flagY = false;
        boosting = false;
        ballTarget = null;
        flagY = false;
        boosting = false;
        comboCount = 5;
        attackPending = false;
        attackReady = false;
        frameCount = 0;
    }

    /**
     * Gives car who command a with target (i, j) in 16.16. Nothing happens unless the target lies
     * within 0 to 96 by 0 to 160 whole units. The table record supplies fields 22, 21 and 18 and a
     * flag byte. The flag actions run first, then the command-specific branch, which may override
     * them.
     */
    private static void issueCommand(int[] who, int[] team, int i, int j, int a) {
        if ((i >= 0 && j >= 0) && (i <= 6291456
                && j <= 10485760)) {
            // Team 0 never runs commands 10 or 11; they become 8, and -1 becomes 2.
            if (team[0] == 0 && (a == 10 || a == 11)) {
                a = 8;
            }
            if (a == -1) {
                a = 2;
            }
            // Each command has four bytes in the table
            int base = a * 4;
            who[17] = a;
            // Field 22 is read unsigned; fields 21 and 18 keep the byte's sign.
            who[22] = animData[4][base + 0] & 255;
            who[21] = animData[4][base + 1];
            who[18] = animData[4][base + 2];
            who[27] = 0;
            who[15] = 0;
            who[56] = 0;
            who[39] = -1;
            byte flags = animData[4][base + 3];
            if ((flags & 1) != 0) {
                steerToward(who, i, j);
            }
            if ((flags & 2) != 0) {
                abilityMask &= ~who[14];
            }
            if ((flags & 4) != 0) {
                team[3]++;
            }
            if ((flags & 8) != 0) {
                // Faces 8 in the left half (x below 48 units) and 24 in the right half.
                if (who[0] < 3145728) {
                    who[30] = 8;
                } else {
                    who[30] = 24;
                }
            }
            if ((flags & 16) != 0) {
                if (who[23] == 0) {
                    who[30] = 16;
                } else {
                    who[30] = 0;
                }
            }
            if ((flags & 32) != 0) {
                who[27] = 18;
            }
            // Command 2 takes the car's abilityMask bit away. Car 0 then gets pose 94 or 78,
            // depending on whether playerState's y velocity runs against the car's direction sign.
            if (a == 2) {
                who[60] = 0;
                abilityMask &= ~who[14];
                if (who[10] == 0) {
                    if (playerState[7] * who[29] <= 0) {
                        who[22] = 94;
                        return;
                    }
                    who[22] = 78;
                    return;
                }
            } else if (a == 5) {
                who[26] = 18;
            } else if (a == 6) {
                who[56] = 0;
                who[26] = 0;
                who[35] = 0;
                who[13] = 10000;
                who[32] = -1;
                who[31] = -1;
                who[33] = -1;
                who[20] = 1;
                who[27] = 0;
                resetAiState();
                if (team[0] != 0) {
                    // Random offset from -7 to 8 for team 1.
                    who[47] = curlew.nextRandom() & 255;
                    who[47] = (who[47] & 15) - 7;
                    // Team 1 starts moving straight along its y direction sign at its base speed.
                    who[7] = who[29] * (who[41] & 511) << 9;
                    abilityMask |= who[14];
                    who[6] = 0;
                    int dir = 16;
                    if (who[23] == 0) {
                        dir = 16;
                    } else {
                        dir = 0;
                    }
                    who[30] = dir;
                    playerState[13] = 0;
                    playerState[14] = who[29] * 5 << 16;
                } else {
                    eventFlags &= 0xffffffef;
                    int _sx = who[6];
                    int _sy = who[7];
                    // Team 0: a stationary car gets pose 78, a facing set by its side, and a
                    // return; a moving car faces along its velocity.
                    if (_sx * _sx + _sy * _sy <= 0) {
                        who[22] = 78;
                        abilityMask &= ~who[14];
                        who[6] = 0;
                        who[7] = 0;
                        int dir = 16;
                        if (who[23] == 0) {
                            dir = 16;
                        } else {
                            dir = 0;
                        }
                        who[30] = dir;
                        playerState[13] = 0;
                        playerState[14] = who[29] * 5 << 16;
                        return;
                    }
                    int dir = curlew.atanLookup(who[6], who[7]);
                    who[30] = (dir + 16 & 224) >> 3;
                }
            } else if (a == 8) {
                if (team[0] == 0) {
                    who[13] = 10000;
                    if ((abilityMask & who[14]) == 0) {
                        eventFlags &= 0xffffffef;
                        who[22] = 78;
                        who[6] = who[7] = 0;
                        int dir = 16;
                        if (who[23] == 0) {
                            dir = 16;
                        } else {
                            dir = 0;
                        }
                        who[30] = dir;
                    }
                } else {
                    int y;
                    int _getx;
                    int[] f = activeCars[team[0] ^ 1];
                    who[61] = 0;
                    _getx = who[0];
                    y = who[1];
                    // Moves a quarter of the way toward the other team's active car; for example,
                    // from x 40 toward 48 units gives a target x of 42.
                    _getx += f[0] - _getx >> 2;
                    y += f[1] - y >> 2;
                    who[25] = f[30];
                    steerToward(who, _getx, y);
                }
            } else if (a == 17 || a == 18) {
                steerToward(who, i, j);
                who[27] = who[13] * 100;
            } else if (a == 10 || a == 11) {
                int _getx = 0;
                int _gety = 0;
                if (a == 10) {
                    if (playerState[10] == 0) {
                        _getx = playerState[0] + (playerState[6] << 2);
                        _gety = playerState[1] + (playerState[7] << 2);
                    } else {
                        _getx = playerState[0];
                        _gety = playerState[1];
                    }
                } else {
                    int[] f = activeCars[team[0] ^ 1];
                    if ((abilityMask & f[14]) != 0) {
                        _getx = f[0] + (f[6] << 4);
                        _gety = f[1] + (f[7] << 4);
                    } else {
                        _getx = f[0];
                        _gety = f[1];
                    }
                }
                steerToward(who, _getx, _gety);
                who[13] = 10;
                who[25] = 40000;
                who[26] = 8;
            } else if (a == 16) {
                abilityMask |= who[14];
                // Current facing converted to the 256-step angle scale.
                j = who[30] << 3;
                int target = curlew.atanLookup(
                        playerState[0] - who[0] >> 8,
                        playerState[1] - who[1] >> 8);
                int diff = target - j;
                if (diff < 0) {
                    diff = -diff;
                }
                // Wraps the difference into 0 to 128. For example, facing 8 (angle 64) and a
                // target at 100 give 36, so the car turns to 100.
                if (diff > 128) {
                    diff = 256 - diff;
                }
                // Turn toward the target only when it lies within a quarter turn
                if (diff <= 64) {
                    j = target;
                }
                // Shifting by 8 here, against 7 in steerToward and command 22, gives half that
                // speed scale.
                who[6] = sineTable[j] * (who[41] & 511) >> 8;
                who[7] = sineTable[j + 64 & 255] * (who[41] & 511) >> 8;
                who[13] = 36;
                who[30] = (j + 16 & 224) >> 3;
            } else if (a == 3) {
                if (who[10] == 0 && (j < 0 || j >= 10485760)) {
                    if (j < 0) {
                        steerToward(who, i, 100);
                    } else {
                        steerToward(who, i, 10420224);
                    }
                }
            } else if (a == 26) {
                who[15] = 0;
                who[27] = 9;
                who[13] = 18;
                who[6] = playerState[6] >> 2;
                who[7] = playerState[7] >> 2;
                abilityMask |= who[14];
                int dir = (curlew.atanLookup(playerState[0] - who[0] >> 16,
                        playerState[1] - who[1] >> 16) + 16 & 224) >> 3;
                if (dir == 22 || dir == 8) {
                    dir -= 4;
                }
                who[30] = dir;
            } else if (a == 9) {
                who[27] = 8;
            } else if (a == 12) {
                who[27] = 18;
            } else if (a == 27) {
                who[27] = 54;
            } else if (a == 22) {
                // j is reused to hold field 48; cars whose field 48 is 7 or 8 keep their state.
                if ((j = who[48]) != 7 && j != 8) {
                    abilityMask |= who[14];
                    who[6] = sineTable[who[30] << 3] * (who[41] & 511) >> 7;
                    who[7] = sineTable[(who[30] << 3) + 64 & 255] * (who[41] & 511) >> 7;
                    who[22] = 30;
                }
            }
        }
    }

    /**
     * Clears the team's counters, stores its id in 0 and its side in 4, and links all four cars
     * with setSide. It must run before assignRole, which reads team[0] and team[4].
     */
    private static void initTeam(int[] team, int anotherTeam, int side) {
        team[2] = 0;
        team[3] = 0;
        team[5] = 0;
        team[6] = 0;
        team[7] = 0;
        team[8] = 0;
        team[11] = 0;
        team[12] = 0;
        team[13] = 0;
        team[14] = 0;
        team[0] = anotherTeam;
        team[4] = side;
        // Sets gaugeData's field 9 for this id to 1, the multiplier that updateProgress reads from
        // team[9].
        gaugeData[anotherTeam][9] = 1;
        int[][] car = carStates[anotherTeam];
        for (int i = 0; i < 4; i++) {
            setSide(car[i], team, i);
        }
    }

    /**
     * Stores the role in team[2] and gives the team's cars commands to match. nType is then reused
     * as a loop variable, so only team[2] keeps the role.
     */
    private static void assignRole(int[] team, int nType, boolean headAiplayer) {
        team[2] = nType;
        int[][] car = carStates[team[0]];
        team[3] = 0;
        switch (nType) {
            case 1:
            case 8:
            case 10:
                moveState = 18;
                resetAiState();
                for (nType = 1; nType < 4; nType++) {
                    issueCommand(car[nType], team, 0, 0, 2);
                }
                // Only the active side with a head AI player sends car 0 toward x 48 and y 150 or
                // 10, depending on side. That car also becomes both activeCars' entry and
                // ballSource.
                if (activeSide == team[0] && headAiplayer) {
                    nType = team[4] == 0 ? 150 : 10;
                    issueCommand(car[0], team, 3145728,
                            nType << 16, 15);
                    activeCars[team[0]] = car[0];
                    ballSource = car[0];
                }
                break;
            case 2:
                resetAiState();
                for (nType = 0; nType < 4; nType++) {
                    issueCommand(car[nType], team, 0, 0, 2);
                }
                activeCars[team[0]] = car[3];
                break;
            case 4:
                for (nType = headAiplayer ? 0 : 1; nType < 4; nType++) {
                    issueCommand(car[nType], team, 0, 0, 2);
                }
                break;
            case 6:
                break;
            case 3:
                // Car menuCol is chosen as leader; if it is 2 or 3, the loop below commands it
                // again and lowers its field 13 a second time.
                nType = menuCol;
                int _x, _y, _dw;
                // Above 128 the cars head to the leader's own spot. Otherwise x is scaled to 0 to
                // 47 from the team's near edge, so a roll of 64 gives 12 and an x of 13 or 83, and
                // y is 1 or 159 by side.
                if ((_dw = curlew.nextRandom() & 255) > 128) {
                    _x = car[nType][0] >> 16;
                    _y = car[nType][1] >> 16;
                } else {
                    _dw = 48 * _dw >> 8;
                    if (car[nType][0] < 3145728) {
                        _x = 1 + _dw;
                    } else {
                        _x = 95 - _dw;
                    }
                    _y = 1;
                    if (team[4] == 1) {
                        _y = 159;
                    }
                }
                _x <<= 16;
                _y <<= 16;

                issueCommand(car[nType], team, _x, _y, 3);
                // Lowering field 13 by the car index gives each car a different field-13 value.
                car[nType][13] -= nType;
                for (int z = 2; z <= 3; z++) {
                    issueCommand(car[z], team, _x, _y, 3);
                    car[z][13] -= z;
                }
                break;
        }
    }

    /**
     * Adds i times the multiplier in team[9] to team[6] and turns the amount above team[8] into a
     * percentage of 7500, capped at 100 but not at 0. For example, team[6] 3000 with team[8] 0
     * gives 40.
     */
    private static void updateProgress(int[] team, int i) {
        team[6] += i * team[9];
        team[7] = (team[6] - team[8]) * 100 / 7500;
        if (team[7] > 100) {
            team[7] = 100;
        }
    }

    /**
     * Fills slot 0 with the fixed value 500 and slots 1 to 3 with the squared distances of team-0
     * cars 1 to 3 from playerState. It then hands the four pairs to curlew.sortPairs; indices[0]
     * is not written here.
     */
    private static void sortNearestUnits() {
        cooldown2 = 72;
        hitTable[0] = 500;
        int a = 1;
        int _tCol = playerState[0];
        int _tRow = playerState[1];
        for (int i = 1; i <= 3; i++) {
            int[] _peek = carStates[0][i];
            int _tempCol = (_peek[0] - _tCol >> 8) * (_peek[0] - _tCol >> 8)
                    + (_peek[1] - _tRow >> 8) * (_peek[1] - _tRow >> 8);
            indices[a] = i;
            hitTable[a] = _tempCol;
            a++;
        }
        tickCount = 4;
        curlew.sortPairs(4, hitTable, indices);
        if (tickCount > 4) {
            tickCount = 4;
        }
    }

    /**
     * Switches to full-screen mode and keeps the midlet before constructing the shearwater and
     * curlew helpers with it. It then sets game state 1 and marks the class initialized.
     */
    public baldEagle(GameMIDlet dlet) {
        setFullScreenMode(true);
        midlet = dlet;
        new shearwater(midlet);
        new curlew(midlet);
        setGameState(1);
        initialized = true;
    }

}
