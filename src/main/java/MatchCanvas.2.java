/*
 * Places and moves the two sides' units and separates overlapping objects for one match. Every
 * object is an int array: fields 0 and 1 hold x and y in 16.16 fixed point on a pitch 96 wide and
 * 160 long, field 2 its bottom height, 10 flag bits, 11 a radius and 12 a height. sideStates picks
 * each side's formation and zone pattern. computeZoneRanges turns activeZones into clamped 0–160
 * bands, and layoutUnits2 reads those zoneRanges to set every unit's target (fields 18 and 19)
 * from where the ball (playerState) is. planAiMoves then issues chase and run actions through
 * applyAction. All state is static, so these routines share a single match.
 */
import javax.microedition.lcdui.Canvas;

public class MatchCanvas extends Canvas implements Runnable {
    /**
     * units[side][slot] holds 11 objects per side; setupSide gives slot 0 row 0 and numbers the
     * rest in formation-row order.
     */
    private static int[][][] units;
    /**
     * Objects reached by grid ids whose value shifted right by one is 31 or 32, indexed [side][0]
     * and [side][1].
     */
    private static int[][][] entityStates;
    /**
     * Per side: [1] formation index, [2] zone pattern, [5] the activeSide copied at setup, [6] the
     * side's own index, which decides the y mirroring in regionOf and layoutUnits2.
     */
    public static int[][] sideStates;
    private static int[] playerState;
    private static int activeSide;
    public static int gameMode;
    /**
     * Indexed 0–255; reading at (angle + 64) & 0xff gives the component a quarter turn on from the
     * one read at angle.
     */
    private static int[] sinTable;
    private static int[][] pitchRegions;
    private static int segmentWidth;
    /**
     * Pixel margin at each end; layoutUnits2 keeps the other side's targets at least 3 pixels
     * beyond it.
     */
    private static int[] opponentBound;
    /**
     * [row][col][0] is the number of ids in that cell, and ids follow at 1..count; a unit's id is
     * slot * 2 + side.
     */
    private static byte[][][] cellOccupants;
    private static boolean aiEnabled;
    /**
     * inRange[side][line] is true when the ball's y lies inside that line's band; it is rebuilt on
     * every layoutUnits2 call.
     */
    private static boolean[][] inRange = {{false, false, false}, {false, false, false}};
    /**
     * Pixel y of each side's three lines, interpolated from the ball position by layoutUnits2.
     */
    private static int[][] zoneOffsets = {{0, 0, 0}, {0, 0, 0}};
    private static int[][][] activeZones;
    private static int[][][] baseZones;
    private static int[][][] zoneRanges;
    /**
     * Scratch bands for computeUnitPositions; because it is shared and static, two calls must not
     * overlap.
     */
    private static int[][] tempRanges;
    /**
     * zoneSpacing[pattern] holds three pairs of (width percent, shift in pixels), one pair per
     * line.
     */
    private static int[][] zoneSpacing;
    /**
     * Compared both as whole values (4096, 512, 1048576) and as bit masks (0x40, 0xc3000), so
     * several branches may hold at once.
     */
    private static int currentState;
    public static boolean mirrored = false;
    private static int meterMax = 100;
    private static byte[] rawData;
    private static byte animOffset = 0;
    private static int[][] anchorPoints = {{131, 339}, {814, 510}, {1963, 223}, {1279, 52}};
    public static int statusWidth;
    private static int tickCount;
    private static int dataHeight;
    private static int currentAnimationFrame;
    private static byte[] resourceData;
    private static boolean started = false;

    // Tests every pair of objects sharing a grid cell; id 30 is the ball, ids below 30 are units.
    private static void resolveCollisions() {
        // The grid is 13 rows by 21 columns.
        for (int row = 0; row < 13; row++) {
            for (int col = 0; col < 21; col++) {
                byte count = cellOccupants[row][col][0];
                // The count is cleared as it is read, so the grid has to be refilled before the
                // next call or this call's contacts are lost.
                cellOccupants[row][col][0] = 0;
                if (count > 1) {
                    // Visits each unordered pair once.
                    for (int first = 1; first < count; first++) {
                        for (int second = first + 1; second <= count; second++) {
                            byte idA = cellOccupants[row][col][first];
                            byte idB = cellOccupants[row][col][second];
                            if (idA < 30 && idB < 30) {
                                // The low bit of an id is the side and the rest is the slot; for
                                // example id 7 is side 1, slot 3.
                                if (checkCollision(units[idA & 1][idA >> 1], units[idB & 1][idB >> 1])) {
                                    int[] unitA = units[idA & 1][idA >> 1];
                                    int[] unitB = units[idB & 1][idB >> 1];
                                    // Every unit-to-unit contact clears flag 0x2000000 on both
                                    // units; only the action 9 and 48 cases below set it again.
                                    unitA[10] &= 0xfdffffff;
                                    unitB[10] &= 0xfdffffff;
                                    // A unit in action 9 loses 6 from field 6 per contact, with a
                                    // floor of 96; for example 100 becomes 94 and is then raised
                                    // to 96.
                                    if (unitA[25] == 9) {
                                        unitA[6] -= 6;
                                        if (unitA[6] < 96) {
                                            unitA[6] = 96;
                                        }
                                        if (unitB[25] == 48) {
                                            unitB[10] |= 0x2000000;
                                        }
                                    } else if (unitB[25] == 9) {
                                        unitB[6] -= 6;
                                        if (unitB[6] < 96) {
                                            unitB[6] = 96;
                                        }
                                        if (unitA[25] == 48) {
                                            unitA[10] |= 0x2000000;
                                        }
                                    }
                                }
                            } else if (idA >> 1 == 31 && idB == 30 || idB >> 1 == 31 && idA == 30
                                    || idA >> 1 == 32 && idB == 30 || idB >> 1 == 32 && idA == 30) {
                                // Ids 62 to 65 decode to entityStates[side][0 or 1] by taking away
                                // 31 from the slot part.
                                int[] entity = null;
                                if (idA == 30) {
                                    entity = entityStates[idB & 1][(idB >> 1) - 31];
                                } else if (idB == 30) {
                                    entity = entityStates[idA & 1][(idA >> 1) - 31];
                                }
                                if (checkCollision(playerState, entity)) {
                                    entity[10] |= 0x400;
                                }
                            } else if (idA == 30 || idB == 30) {
                                int[] unit = idA == 30 ? units[idB & 1][idB >> 1] : units[idA & 1][idA >> 1];
                                // checkCollision comes first in the condition, so the ball and the
                                // unit are always pushed apart on overlap; flag 0x400 is raised
                                // only when currentState allows it for that unit's slot or action.
                                if (checkCollision(playerState, unit) && ((currentState & 0x40) != 0 || currentState == 4096 && unit[13] == 0
                                        || currentState == 32768 && unit[25] == 22 || currentState == 512 && unit[25] == 18
                                        || currentState == 67108864 && unit[25] == 68)) {
                                    unit[10] |= 0x400;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Moves two overlapping objects apart; a pinned object (flag 1) does not move.
    private static void pushApart(int[] first, int[] second) {
        // Differences are scaled down by 256 so that the squares and the isqrt result share the
        // units of the radius in field 11.
        int dx = first[0] - second[0] >> 8;
        int dy = first[1] - second[1] >> 8;
        int distance = GameMath.isqrt(dx * dx + dy * dy);
        // Positive in practice, because checkCollision calls this only when the squared distance
        // is within the squared radii.
        int overlap = first[11] + second[11] - distance;
        int firstShift;
        int secondShift;
        // Flag bit 1 pins an object, and the other object then takes the whole overlap.
        if ((first[10] & 1) != 0) {
            firstShift = 0;
            secondShift = overlap;
        } else if ((second[10] & 1) != 0) {
            firstShift = overlap;
            secondShift = 0;
        } else {
            // Each object takes half of the overlap, rounded down; an overlap of 5 moves each by
            // 2.
            firstShift = overlap >> 1;
            secondShift = overlap >> 1;
        }
        int angle = GameMath.angleOf(dx, dy);
        // dx points from second to first, so second moves back along the angle and first moves
        // forward, which widens the gap.
        second[0] -= sinTable[angle] * secondShift >> 8;
        second[1] -= sinTable[angle + 64 & 0xff] * secondShift >> 8;
        first[0] += sinTable[angle] * firstShift >> 8;
        first[1] += sinTable[angle + 64 & 0xff] * firstShift >> 8;
    }

    /**
     * Tests for circle overlap in the plane and then for touching vertical spans from field 2 to
     * field 2 + field 12 * 256. On a hit it also separates the pair, and every caller gets that
     * side effect. For example, bottoms 0 and 512 with heights 1 and 3 give spans 0–256 and
     * 512–1280, which do not touch, so the result is false.
     */
    private static boolean checkCollision(int[] first, int[] second) {
        int dx = first[0] - second[0];
        int dxSquared = (dx >> 8) * (dx >> 8);
        int dy = first[1] - second[1];
        int dySquared = (dy >> 8) * (dy >> 8);
        int radii = first[11] + second[11];
        if (dxSquared + dySquared <= radii * radii) {
            int firstBottom = first[2];
            int firstHeight = first[12] << 8;
            int secondBottom = second[2];
            int secondHeight = second[12] << 8;
            if (firstBottom <= secondBottom && firstBottom + firstHeight >= secondBottom
                    || secondBottom <= firstBottom && secondBottom + secondHeight >= firstBottom) {
                pushApart(first, second);
                return true;
            }
        }
        return false;
    }

    /**
     * Zeroes fields 3 to 5; applyPhase uses it on the ball in phase 1.
     */
    private static void clearAttackState(int[] unit) {
        unit[3] = 0;
        unit[4] = 0;
        unit[5] = 0;
    }

    /**
     * Copies the same index range from source to target; offset applies to both arrays.
     */
    private static void copyRange(int[] source, int[] target, int offset, int length) {
        for (int index = 0; index < length; index++) {
            target[offset + index] = source[offset + index];
        }
    }

    /**
     * Writes the side's formation, pattern and duration, and sets [6] to the side index.
     */
    private static void setupSide(int side, int type, int pattern, int duration) {
        sideStates[side][1] = type;
        sideStates[side][2] = pattern;
        sideStates[side][4] = duration;
        sideStates[side][6] = side;
        // When restoring a match, only the settings above are rewritten; counters and unit states
        // keep their restored values.
        if (!GameSession.restoringMatch) {
            sideStates[side][5] = activeSide;
            sideStates[side][8] = 0;
            sideStates[side][3] = 0;
            sideStates[side][12] = 0;
            sideStates[side][9] = 0;
            sideStates[side][13] = 0;
            sideStates[side][11] = 0;
            sideStates[side][10] = 0;
            sideStates[side][14] = 0;

            initPlayerState(units[side][0], side, 0);
            units[side][0][13] = 0;
            int slot = 1;

            // formations[type][0] is the row count and formations[type][row] the units in that
            // row; for {3, 4, 4, 2}, slots 1–4 form row 1, 5–8 row 2 and 9–10 row 3.
            for(int row = 1; row < formations[sideStates[side][1]][0] + 1; ++row) {
                for(int column = 0; column < formations[sideStates[side][1]][row]; ++column) {
                    initPlayerState(units[side][slot], side, row);
                    units[side][slot][13] = slot;
                    ++slot;
                }
            }

        }
    }

    /**
     * Issues the opening actions of a phase to one side's units; phase 2 and unlisted phases do
     * nothing.
     */
    private static void applyPhase(int side, int phase) {
        int n;
        if (phase == 2) {
            return;
        }

        if (phase == 7) {
            // In state 1048576 slots 1 to 10 get action 79; otherwise only slots 1 to 3 do.
            if (currentState == 1048576) {
                n = 11;
            } else {
                n = 4;
            }

            for(int row = 1; row < n; ++row) {
                // Units carrying flag 0x1000000 are left out of phases 7 and 1.
                if ((units[side][row][10] & 16777216) == 0) {
                    applyAction(units[side][row], side, 0, 0, 79);
                }
            }
            return;
        } else if (phase == 1) {
            clearAttackState(playerState);
            setupBeetleSlots();

            for(n = 0; n < 11; ++n) {
                if ((units[side][n][10] & 16777216) == 0) {
                    applyAction(units[side][n], side, units[side][n][18], units[side][n][19], 4);
                }
            }
            return;
        } else if (phase == 4) {
            for(n = 0; n < 11; ++n) {
                if (mirrored) {
                    // Lines the units up just past one edge, at x = 96 + 4n when mirrored and x =
                    // -4n otherwise, so only slot 0 of the unmirrored line starts on the pitch.
                    units[side][n][0] = 96 + n * 4 << 16;
                } else {
                    units[side][n][0] = -(n * 4) << 16;
                }

                // By precedence this is (160 ± 2) << 15, which puts y at 81 or 79 pixels; the
                // target is x 48 with y 81.5 or 78.5.
                units[side][n][1] = 160 + (sideStates[side][6] == 1 ? 1 : -1) * 2 << 15;
                applyAction(units[side][n], side, 3145728, 160 + (sideStates[side][6] == 1 ? 1 : -1) * 3 << 15, 3);
            }
            return;
        } else if (phase == 6) {
            for(n = 0; n < 11; ++n) {
                // The target is x -5 and y 80 in pixels.
                applyAction(units[side][n], side, -327680, 5242880, 78);
            }
            return;
        } else if (phase == 5) {
            for(n = 0; n < 11; ++n) {
                // Snaps each unit onto its layout target before resetting it to action 0.
                units[side][n][0] = units[side][n][18];
                units[side][n][1] = units[side][n][19];
                applyAction(units[side][n], side, 0, 0, 0);
            }
        }

    }

    // Rectangles {left, top, right, bottom} of the nine pitch regions.
    private static void initPitchRegions() {
        // Coordinates are in pixels. Bounds are inclusive and include x 0–96 and y 0–46.
        pitchRegions[0][0] = 0;
        pitchRegions[0][1] = 0;
        pitchRegions[0][2] = 11;
        pitchRegions[0][3] = 37;
        pitchRegions[1][0] = 11;
        pitchRegions[1][1] = 0;
        pitchRegions[1][2] = 19;
        pitchRegions[1][3] = 30;
        pitchRegions[2][0] = 19;
        pitchRegions[2][1] = 0;
        pitchRegions[2][2] = 77;
        pitchRegions[2][3] = 22;
        pitchRegions[3][0] = 77;
        pitchRegions[3][1] = 0;
        pitchRegions[3][2] = 85;
        pitchRegions[3][3] = 30;
        pitchRegions[4][0] = 85;
        pitchRegions[4][1] = 0;
        pitchRegions[4][2] = 96;
        pitchRegions[4][3] = 38;
        pitchRegions[5][0] = 19;
        pitchRegions[5][1] = 22;
        pitchRegions[5][2] = 28;
        pitchRegions[5][3] = 30;
        pitchRegions[6][0] = 28;
        pitchRegions[6][1] = 22;
        pitchRegions[6][2] = 69;
        pitchRegions[6][3] = 30;
        pitchRegions[7][0] = 69;
        pitchRegions[7][1] = 22;
        pitchRegions[7][2] = 77;
        pitchRegions[7][3] = 30;
        pitchRegions[8][0] = 11;
        pitchRegions[8][1] = 30;
        pitchRegions[8][2] = 85;
        pitchRegions[8][3] = 46;
    }

    /**
     * For each side and line, resizes the band from activeZones around its middle by the pattern's
     * width percent, then shifts it. For example, band 40–100 at 50% with shift 10 gives span 60,
     * start 40 + 30 - 15 = 55, end 85, and stored 65–95.
     */
    private static void computeZoneRanges() {
        for (int side = 0; side < 2; ++side) {
            for (int line = 0; line < 3; ++line) {
                int widthPercent = zoneSpacing[sideStates[side][2]][line * 2];
                int shift = zoneSpacing[sideStates[side][2]][line * 2 + 1];
                int low = activeZones[side][line][0];
                int high = activeZones[side][line][1];
                // Lets bands be given in either order.
                if (high < low) {
                    int swap = low;
                    low = high;
                    high = swap;
                }

                int span = high - low;
                int halfSpan = span / 2;
                int scaledSpan = span * widthPercent / 100;
                int start = low + halfSpan - scaledSpan / 2;
                if (start < 0) {
                    start = 0;
                }

                if (start > 160) {
                    start = 160;
                }

                int rawEnd = start + scaledSpan;
                int end = rawEnd;
                if (rawEnd < 0) {
                    end = 0;
                }

                if (end > 160) {
                    end = 160;
                }

                // Each end is clamped on its own after the shift, so a band pushed past 160
                // collapses; 150–160 with shift 20 becomes 160–160.
                int shiftedStart = start + shift;
                int shiftedEnd = end + shift;
                if (shiftedStart < 0) {
                    shiftedStart = 0;
                }

                if (shiftedStart > 160) {
                    shiftedStart = 160;
                }

                if (shiftedEnd < 0) {
                    shiftedEnd = 0;
                }

                if (shiftedEnd > 160) {
                    shiftedEnd = 160;
                }

                zoneRanges[side][line][0] = shiftedStart;
                zoneRanges[side][line][1] = shiftedEnd;
            }
        }

    }

    // Index of the pitch region containing the object, seen from the active side.
    private static int regionOf(int[] object) {
        // Works in whole pixels; y is mirrored about 160 unless the active side's [6] is 1.
        int x = object[0] >> 16;
        int y;
        if (activeSide == 0 && sideStates[0][6] == 1 || activeSide == 1 && sideStates[1][6] == 1) {
            y = object[1] >> 16;
        } else {
            y = 160 - (object[1] >> 16);
        }
        // Bounds are inclusive, so a point on a shared edge goes to the lower-numbered region.
        for (int region = 0; region < 9; region++) {
            if (x >= pitchRegions[region][0] && x <= pitchRegions[region][2] && y >= pitchRegions[region][1] && y <= pitchRegions[region][3]) {
                return region;
            }
        }
        // Points inside no region, for example y 100, also yield 0.
        return 0;
    }

    /**
     * Copies all three fields of each line from the pattern into the side's active zones;
     * computeZoneRanges reads fields 0 and 1.
     */
    private static void loadBaseZones(int side, int pattern) {
        for(int line = 0; line < 3; ++line) {
            for(int field = 0; field < 3; ++field) {
                activeZones[side][line][field] = baseZones[pattern][line][field];
            }
        }

    }

    // Recomputes every unit's target position from the ball position and the side's zones.
    private static void layoutUnits2() {
        int[][] widths = new int[][]{{0, 0, 0}, {0, 0, 0}};
        inRange[0][0] = inRange[0][1] = inRange[0][2] = false;
        inRange[1][0] = inRange[1][1] = inRange[1][2] = false;
        int ballY;
        // In these states the ball's y is replaced by the centre line, 80 pixels.
        if ((currentState & 0xc3000) != 0) {
            int ballX = 0;
            ballY = 5242880;
        } else if ((currentState & 0xe00) != 0) {
            int ballX = 0;
            if (playerState[1] < 5242880) {
                ballY = 1310720;
            } else {
                ballY = 9175040;
            }
        } else if ((currentState & 0x38000) != 0) {
            // A ball deeper than 40 pixels into that end is treated as being at the centre line.
            if (sideStates[activeSide][6] == 0 && playerState[1] < 2621440 || sideStates[activeSide][6] == 1 && playerState[1] > 7864320) {
                int ballX = 0;
                ballY = 5242880;
            } else {
                int ballX = playerState[0];
                ballY = playerState[1];
            }
        } else {
            int ballX = playerState[0];
            ballY = playerState[1];
        }

        for(int side = 0; side < 2; ++side) {
            if (sideStates[side][6] == 1) {
                // 10485760 is 160 << 16; for a side whose [6] is 1 the ball's y is mirrored in
                // place.
                ballY = 10485760 - ballY;
            }

            for(int line = 0; line < 3; ++line) {
                inRange[side][line] = ballY >> 16 >= zoneRanges[side][line][0] && ballY >> 16 <= zoneRanges[side][line][1];
                // widths may be 0 when a band has collapsed to a single value.
                widths[side][line] = zoneRanges[side][line][1] - zoneRanges[side][line][0];
                if (widths[side][line] < 0) {
                    widths[side][line] = -widths[side][line];
                }

                int scale = (widths[side][line] << 8) / 160;
                // The line sits at the band start plus the ball's share of the band; band 40–100
                // gives scale 96, and a ball at 80 pixels gives 20480 * 96 >> 16 = 30, so the
                // offset is 70.
                zoneOffsets[side][line] = zoneRanges[side][line][0] + ((ballY >> 8) * scale >> 16);
            }
        }

        for(int side = 0; side < 2; ++side) {
            int slot = 1;
            int rows = formations[sideStates[side][1]][0];

            for(int row = 1; row < rows + 1; ++row) {
                int count = formations[sideStates[side][1]][row];

                for(int column = 0; column < count; ++column) {
                    int[] unit = units[side][slot];
                    unit[43] = row;
                    // Spaces the units evenly across 96 pixels; a row of 4 gets x 12, 36, 60 and
                    // 84.
                    int x = column * (96 / count) + 96 / (count << 1);
                    unit[18] = x << 16;
                    if (side != sideStates[side][5]) {
                        // A side other than its stored [5] squeezes toward x 48 by three quarters;
                        // x 12 becomes -27 + 48 = 21.
                        unit[18] = ((x - 48) * 3 >> 2) + 48 << 16;
                    }

                    if (row == 1 && inRange[side][0] && side != sideStates[side][5] && widths[side][0] != 0) {
                        int fullWidth = 96;
                        int weight = (zoneOffsets[side][0] << 8) / widths[side][0];
                        // spread blends 96 (weight 256) down to 30 (weight 0), and the added
                        // offset of (256 - weight) * 33 / 256 pixels centres a 30-pixel row at
                        // 33–63.
                        int spread = fullWidth * weight + (256 - weight) * 30 >> 8;
                        int spreadX = (column * (spread / count) + spread / (count << 1) << 16) + ((256 - weight) * 66 << 7);
                        if (spreadX < 0) {
                            spreadX = 0;
                        }

                        // 6225920 is 95 pixels, the right limit.
                        if (spreadX > 6225920) {
                            spreadX = 6225920;
                        }

                        unit[18] = spreadX;
                    }

                    int y;
                    if (row == 4) {
                        y = zoneOffsets[side][2] + 10;
                    } else {
                        y = zoneOffsets[side][row - 1];
                    }

                    if (sideStates[side][6] == 1) {
                        y = 160 - y;
                    }

                    if (y < 0) {
                        y = 0;
                    }

                    if (y > 159) {
                        y = 159;
                    }

                    unit[19] = y << 16;
                    // Outside game mode 2, targets keep 3 pixels clear of the other side's bound;
                    // a bound of 20 caps y at 137 for a side whose [6] is 0.
                    if (gameMode != 2) {
                        if (sideStates[side][6] == 0) {
                            if (unit[19] > 160 - opponentBound[side ^ 1] - 3 << 16) {
                                unit[19] = 160 - opponentBound[side ^ 1] - 3 << 16;
                            }
                        } else if (unit[19] < opponentBound[side ^ 1] + 3 << 16) {
                            unit[19] = opponentBound[side ^ 1] + 3 << 16;
                        }
                    }

                    ++slot;
                }
            }
        }

        clampSegments();
    }

    // Sends the defender nearest to the ball after it and pushes computer-controlled units forward.
    private static void planAiMoves() {
        // nearestDistance starts at 1 << 30, and nearest stays -1 when no unit qualifies.
        int nearest = -1;
        int nearestDistance = 1073741824;
        // A non-active side whose [0] is 1 gets no chaser.
        if (sideStates[activeSide ^ 1][0] != 1) {
            for (int slot = 1; slot < 11; slot++) {
                int[] unit = units[activeSide ^ 1][slot];
                int line = unit[43];
                int action = unit[25];
                if (line > 3) {
                    line = 3;
                }
                // Only units in rows 1 or 2 and in action 0, 76 or 62 are candidates.
                if ((action == 76 || action == 0 || action == 62) && unit[43] != 3 && unit[43] != 4 && line != 0 && (line == 1 || line == 2)) {
                    int dx = playerState[0] - unit[18] >> 8;
                    // Measures from each unit's target, not its current position, to a point 10
                    // pixels past the ball's y.
                    int dy = playerState[1] + 655360 - unit[19] >> 8;
                    if (nearest == -1 || dx * dx + dy * dy < nearestDistance) {
                        nearestDistance = dx * dx + dy * dy;
                        nearest = slot;
                    }
                }
            }
            if (nearest != -1) {
                for (int slot = 0; slot < 11; slot++) {
                    int[] unit = units[activeSide ^ 1][slot];
                    if (slot == nearest) {
                        // A unit already in action 62 is not given the action again.
                        if (unit[25] != 62) {
                            applyAction(unit, activeSide ^ 1, 0, 0, 62);
                        }
                    } else if (unit[25] == 62 && unit[49] > 2) {
                        applyAction(unit, activeSide ^ 1, 0, 0, 0);
                    }
                }
            }
        }
        // Order in which the units of a row of a given size are picked.
        int[][] pickOrder = {{-1, -1, -1, -1, -1}, {0, -1, -1, -1, -1}, {0, 1, -1, -1, -1}, {1, 0, 2, -1, -1},
                {1, 2, 0, 3, -1}, {2, 1, 3, 0, 4}};
        for (int side = 0; side < 2; side++) {
            int slot = 10;
            // Forward runs are made only for the active side, only while aiEnabled, and only when
            // that side is its own [5].
            if (aiEnabled && sideStates[side][5] == side && activeSide == side) {
                for (int row = formations[sideStates[side][1]][0] + 1 - 1; row >= 1; row--) {
                    int count = formations[sideStates[side][1]][row];
                    if (row != 4 && row != 3) {
                        if (row == 2) {
                            int firstSlot = formations[sideStates[side][1]][1] + 1;
                            int sent = 0;
                            int[] maxSent = {3, 0, 5, 2, 2};
                            // maxSent caps the row-2 runs by zone pattern; pattern 1 sends none.
                            for (int pick = 0; pick < count && sent < maxSent[sideStates[side][2]]; pick++) {
                                int target = firstSlot + pickOrder[count][pick];
                                int[] unit = units[side][target];
                                int action = unit[25];
                                int attack = unit[31] + unit[32] + unit[34] + unit[38];
                                // A unit runs only if its sum of fields 31, 32, 34 and 38 is at
                                // least its sum of fields 39, 33, 38 and 40.
                                int defence = unit[39] + unit[33] + unit[38] + unit[40];
                                if (unit[25] != 74 && unit[25] != 73) {
                                    if ((action == 0 || action == 76) && attack >= defence) {
                                        // By precedence the target is (22 - r % 9) << 16 for y and
                                        // (48 - r % 25) << 16 for x, mirrored about 160 when the
                                        // ball is past 80 pixels.
                                        int targetY = 22 - GameMath.random() % 9 << 16;
                                        applyAction(unit, side, 48 - GameMath.random() % 25 << 16,
                                                playerState[1] > 5242880 ? 10485760 - targetY : targetY, 74);
                                        sent++;
                                    }
                                } else {
                                    // Units already in action 73 or 74 count toward the cap.
                                    sent++;
                                }
                            }
                        }
                    } else {
                        for (int pick = 0; pick < count; pick++) {
                            int[] unit = units[side][slot];
                            int action = unit[25];
                            if ((action == 0 || action == 76) && unit[51] < 2) {
                                int targetX;
                                int targetY;
                                // Units with larger fields 33 + 34 aim nearer the end, at y 18
                                // minus a random offset taken modulo 9, with a narrower x spread;
                                // the others aim at 27 minus that offset.
                                if (unit[33] + unit[34] > unit[31] + unit[32]) {
                                    targetX = 3145728 - GameMath.random() % 786432;
                                    targetY = 18 - GameMath.random() % 9 << 16;
                                } else {
                                    targetX = 3145728 - GameMath.random() % 1638400;
                                    targetY = 27 - GameMath.random() % 9 << 16;
                                }
                                applyAction(unit, side, targetX, playerState[1] > 5242880 ? 10485760 - targetY : targetY, 74);
                            }
                            slot--;
                        }
                    }
                }
            }
        }
    }

    // Fills positions[slot] = {x, y} for a formation with the ball at the centre spot.
    public static void computeUnitPositions(int spacing, int formation, int[][] positions) {
        // Uses the same band arithmetic as computeZoneRanges, but starts from baseZones for the
        // given formation and spacing, writes tempRanges, and places the ball on the centre line.
        // There is no side mirroring and no squeeze. Slot 0 is never written, and positions needs
        // one row per slot.
        int[] widths = new int[]{0, 0, 0};
        int[] offsets = new int[]{0, 0, 0};
        int centreX = 3145728;
        int centreY = 5242880;

        for(int line = 0; line < 3; ++line) {
            int widthPercent = zoneSpacing[spacing][line * 2];
            int shift = zoneSpacing[spacing][line * 2 + 1];
            int low = baseZones[formation][line][0];
            int high = baseZones[formation][line][1];
            if (high < low) {
                int swap = low;
                low = high;
                high = swap;
            }

            int span = high - low;
            int halfSpan = span / 2;
            int scaledSpan = span * widthPercent / 100;
            int start = low + halfSpan - scaledSpan / 2;
            if (start < 0) {
                start = 0;
            }

            if (start > 160) {
                start = 160;
            }

            int rawEnd = start + scaledSpan;
            int end = rawEnd;
            if (rawEnd < 0) {
                end = 0;
            }

            if (end > 160) {
                end = 160;
            }

            int shiftedStart = start + shift;
            int shiftedEnd = end + shift;
            if (shiftedStart < 0) {
                shiftedStart = 0;
            }

            if (shiftedStart > 160) {
                shiftedStart = 160;
            }

            if (shiftedEnd < 0) {
                shiftedEnd = 0;
            }

            if (shiftedEnd > 160) {
                shiftedEnd = 160;
            }

            tempRanges[line][0] = shiftedStart;
            tempRanges[line][1] = shiftedEnd;
        }

        for(int line = 0; line < 3; ++line) {
            widths[line] = tempRanges[line][1] - tempRanges[line][0];
            if (widths[line] < 0) {
                widths[line] = -widths[line];
            }

            int scale = (widths[line] << 8) / 160;
            // With the ball at y 80, a band 40–100 gives scale 96 and an offset of 40 + 30 = 70,
            // the middle of the band.
            offsets[line] = tempRanges[line][0] + ((centreY >> 8) * scale >> 16);
        }

        int slot = 1;
        int rows = formations[formation][0];

        for(int row = 1; row < rows + 1; ++row) {
            int count = formations[formation][row];

            for(int column = 0; column < count; ++column) {
                // Row gaps match layoutUnits2; count 3 gives a half gap of 16 and x values 16, 48
                // and 80.
                int halfGap = 96 / (count << 1);
                int x = column * (96 / count) + halfGap;
                positions[slot][0] = x << 16;
                int y;
                if (row == 4) {
                    y = offsets[2] + 10;
                } else {
                    y = offsets[row - 1];
                }

                if (y < 0) {
                    y = 0;
                }

                if (y > 159) {
                    y = 159;
                }

                positions[slot][1] = y << 16;
                ++slot;
            }
        }

    }

}
