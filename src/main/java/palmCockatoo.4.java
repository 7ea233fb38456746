/*
 * Simulates two sides of units and a ball on a 96-by-160 pixel field, with positions held as 16.16
 * fixed point in shared static int arrays. The contact grid feeds checkCollisions, which tests
 * pairs through testCollision and pushes overlapping bodies apart with resolveCollision. For
 * placement, copyPose fills poseCurrent, computeBounds turns it and the tactic table into per-line
 * ranges, and layoutTargets spreads units over those ranges as targets in slots 18 and 19.
 * updateAi then reads those targets to pick a chaser and forward runners, while applyState moves
 * whole sides into scripted states.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;

public class palmCockatoo extends Canvas implements Runnable
{
	/**
	 * Indexed [side][unit]; a unit array holds x and y in 16.16 at 0 and 1, a vertical base at 2,
	 * flag bits at 10, a radius at 11, a height at 12, target x and y at 18 and 19, a state at 25
	 * and a line number at 43.
	 */
	private static int[][][] units;
	private static int[][][] extraUnits;
	public static int[][] birdConfig;
	private static int[] ballState;
	private static int activeSide;
	public static int playMode;
	private static int[] sinTable;
	private static int[][] formationSlots;
	private static int[] boundary;
	// contact grid: [row][column][0] holds the count, the following entries the ids
	private static byte[][][] contacts;
	private static boolean fZero;
	/**
	 * Per side and per line, whether the current target height falls inside that line's range;
	 * rewritten by each layoutTargets call.
	 */
	private static boolean[][] inRange = {{false, false, false}, {false, false, false}};
	private static int[][] rangeStart = {{0, 0, 0}, {0, 0, 0}};
	private static int[][][] poseCurrent;
	private static int[][][] formationData;
	private static int[][][] rangeBounds;
	private static int[][] formationCounts;
	private static int[][] formationTable;
	private static int inputFlags;
	public static boolean flipped = false;
	private static int limit = 37;
	private static int level;
	private static int step = 15;
	private static Texture2D texture;
	private static PolygonMode polygonMode;
	private static Material material;
	private static Mesh[] meshes;
	private static int phase = 0;
	private static Exception lastError = null;
	private static Image[] images;
	private static int[] extraData;

	/**
	 * Each of the 13 by 21 cells lists contact ids: an id below 30 is a unit with side id & 1 and
	 * index id >> 1, 30 is the ball, and ids whose half is 31 or 32 are extra units.
	 */
	private static void checkCollisions() {
		for(int row = 0; row < 13; ++row) {
			for(int col = 0; col < 21; ++col) {
				// The count is zeroed right after reading, so every pass empties the grid and it
				// must be refilled before the next call.
				byte count = contacts[row][col][0];
				contacts[row][col][0] = 0;
				if(count > 1) {
					// Entries sit at 1..count and each unordered pair is visited once; a count of
					// 3 gives the pairs (1,2), (1,3) and (2,3).
					for(int first = 1; first < count; ++first) {
						for(int second = first + 1; second <= count; ++second) {
							byte idA = contacts[row][col][first];
							byte idB = contacts[row][col][second];
							if(idA < 30 && idB < 30) {
								// two units touching each other
								if(testCollision(units[idA & 1][idA >> 1], units[idB & 1][idB >> 1])) {
									int[] unitA = units[idA & 1][idA >> 1];
									int[] unitB = units[idB & 1][idB >> 1];
									// The 0x2000000 flag is cleared on both units, then set again
									// only when a state-9 unit meets a state-48 one; in both
									// branches it is set on unitA.
									unitA[10] &= 0xfdffffff;
									unitB[10] &= 0xfdffffff;
									if(unitA[25] == 9) {
										// The state-9 unit loses 6 from slot 6, floored at 96, so
										// 100 becomes 96 rather than 94.
										unitA[6] -= 6;
										if(unitA[6] < 96) {
											unitA[6] = 96;
										}
										if(unitB[25] == 48) {
											unitA[10] |= 0x2000000;
										}
									} else if(unitB[25] == 9) {
										unitB[6] -= 6;
										if(unitB[6] < 96) {
											unitB[6] = 96;
										}
										if(unitA[25] == 48) {
											unitA[10] |= 0x2000000;
										}
									}
								}
							} else if(idA >> 1 == 31 && idB == 30 || idB >> 1 == 31 && idA == 30
									|| idA >> 1 == 32 && idB == 30 || idB >> 1 == 32 && idA == 30) {
								// ball touching one of the extra units
								int[] unit = null;
								if(idA == 30) {
									// The id decodes as side id & 1 and index (id >> 1) - 31, so
									// 62 and 63 map to index 0 and 64 and 65 to index 1.
									unit = extraUnits[idB & 1][(idB >> 1) - 31];
								} else if(idB == 30) {
									unit = extraUnits[idA & 1][(idA >> 1) - 31];
								}
								if(testCollision(ballState, unit)) {
									unit[10] |= 0x400;
								}
							} else if(idA == 30 || idB == 30) {
								// ball touching a unit
								int[] unit = idA == 30 ? units[idB & 1][idB >> 1] : units[idA & 1][idA >> 1];
								// testCollision runs first and already pushes the two apart, so
								// the overlap is resolved even when none of the inputFlags
								// conditions lets the 0x400 flag be set.
								if(testCollision(ballState, unit) && ((inputFlags & 0x40) != 0 || inputFlags == 4096 && unit[13] == 0
										|| inputFlags == 32768 && unit[25] == 22 || inputFlags == 512 && unit[25] == 18
										|| inputFlags == 67108864 && unit[25] == 68)) {
									unit[10] |= 0x400;
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Distances are taken from 16.16 coordinates shifted down by 8, the same scale as the radii in
	 * slot 11, and the overlap is split according to the anchor bit.
	 */
	private static void resolveCollision(int[] first, int[] second) {
		int dx = first[0] - second[0] >> 8;
		int dy = first[1] - second[1] >> 8;
		int distance = pika.isqrt(dx * dx + dy * dy);
		int overlap = first[11] + second[11] - distance;
		int pushFirst;
		int pushSecond;
		// A body with bit 1 set in slot 10 never moves; the other one takes the whole overlap.
		if((first[10] & 1) != 0) {
			pushFirst = 0;
			pushSecond = overlap;
		} else if((second[10] & 1) != 0) {
			pushFirst = overlap;
			pushSecond = 0;
		} else {
			// The halves are truncated, so an overlap of 7 moves each body by 3.
			pushFirst = overlap >> 1;
			pushSecond = overlap >> 1;
		}

		// sinTable holds 256 steps per turn, so adding 64 is a quarter turn and reads the cosine;
		// the atan result is used unmasked and must already lie in 0..255.
		int angle = pika.atan(dx, dy);
		second[0] -= sinTable[angle] * pushSecond >> 8;
		second[1] -= sinTable[angle + 64 & 255] * pushSecond >> 8;
		first[0] += sinTable[angle] * pushFirst >> 8;
		first[1] += sinTable[angle + 64 & 255] * pushFirst >> 8;
	}

	/**
	 * Circles overlap when the squared distance is at most the squared sum of the radii, for
	 * example radii 4 and 4 allow a squared distance up to 64; the vertical spans must also touch.
	 */
	private static boolean testCollision(int[] first, int[] second) {
		int distSquared = (first[0] - second[0] >> 8) * (first[0] - second[0] >> 8) + (first[1] - second[1] >> 8) * (first[1] - second[1] >> 8);
		int radius = first[11] + second[11];
		if(distSquared <= radius * radius) {
			int firstBottom = first[2];
			int firstHeight = first[12] << 8;
			int secondBottom = second[2];
			int secondHeight = second[12] << 8;
			// Each span starts at slot 2 and extends by the height in slot 12 shifted left by 8;
			// spans that only share an end point still count as touching.
			if(firstBottom <= secondBottom && firstBottom + firstHeight >= secondBottom || secondBottom <= firstBottom && secondBottom + secondHeight >= firstBottom) {
				resolveCollision(first, second);
				return true;
			}
		}

		return false;
	}

	private static void clearVelocity(int[] unit) {
		unit[3] = 0;
		unit[4] = 0;
		unit[5] = 0;
	}

	/**
	 * Source and target use the same offsets, so start + length must fit inside both arrays.
	 */
	private static void copyRange(int[] source, int[] target, int start, int length) {
		for(int offset = 0; offset < length; ++offset) {
			target[start + offset] = source[start + offset];
		}
	}

	/**
	 * Formation, tactic and setting are always stored, but the counters and unit setup are skipped
	 * while dalmatian.restoring is set.
	 */
	private static void initSide(int side, int formation, int tactic, int setting) {
		birdConfig[side][1] = formation;
		birdConfig[side][2] = tactic;
		birdConfig[side][4] = setting;
		birdConfig[side][6] = side;
		if(!dalmatian.restoring) {
			birdConfig[side][5] = activeSide;
			birdConfig[side][8] = 0;
			birdConfig[side][3] = 0;
			birdConfig[side][12] = 0;
			birdConfig[side][9] = 0;
			birdConfig[side][13] = 0;
			birdConfig[side][11] = 0;
			birdConfig[side][10] = 0;
			birdConfig[side][14] = 0;
			initPart(units[side][0], side, 0);
			units[side][0][13] = 0;
			int unitIndex = 1;
			// formationGroups[formation][0] gives the number of lines and each later entry the
			// units in that line; units are numbered on from 1, so lines of 4, 4 and 2 take
			// indices 1..4, 5..8 and 9..10.
			for(int line = 1; line < formationGroups[birdConfig[side][1]][0] + 1; ++line) {
				for(int slot = 0; slot < formationGroups[birdConfig[side][1]][line]; ++slot) {
					initPart(units[side][unitIndex], side, line);
					units[side][unitIndex][13] = unitIndex;
					++unitIndex;
				}
			}
		}
	}

	/**
	 * State 2 and any unlisted state change nothing; the other states hand each unit a target and
	 * a state through setPartParams.
	 */
	private static void applyState(int side, int state) {
		if(state != 2) {
			if(state == 7) {
				int count;
				// Units 1..10 are sent when inputFlags is exactly 1048576, otherwise only units
				// 1..3; units with flag 0x1000000 are always skipped.
				if(inputFlags == 1048576) {
					count = 11;
				} else {
					count = 4;
				}

				for(int index = 1; index < count; ++index) {
					if((units[side][index][10] & 16777216) == 0) {
						setPartParams(units[side][index], side, 0, 0, 79);
					}
				}
			} else if(state == 1) {
				clearVelocity(ballState);
				layoutParts();

				for(int index = 0; index < 11; ++index) {
					if((units[side][index][10] & 16777216) == 0) {
						setPartParams(units[side][index], side, units[side][index][18], units[side][index][19], 4);
					}
				}
			} else if(state == 4) {
				for(int index = 0; index < 11; ++index) {
					if(flipped) {
						// Units line up 4 pixels apart, for example index 2 at 104 when flipped or
						// at -8 otherwise.
						units[side][index][0] = 96 + index * 4 << 16;
					} else {
						units[side][index][0] = -(index * 4) << 16;
					}

					// The sum is taken before the shift, so (160 + 2) << 15 puts y at 81 pixels
					// and (160 - 2) << 15 at 79.
					units[side][index][1] = 160 + (birdConfig[side][6] == 1?1: -1) * 2 << 15;
					setPartParams(units[side][index], side, 3145728, 160 + (birdConfig[side][6] == 1?1: -1) * 3 << 15, 3);
				}
			} else if(state == 6) {
				for(int index = 0; index < 11; ++index) {
					// The target is x = -5 and y = 80 pixels in 16.16.
					setPartParams(units[side][index], side, -327680, 5242880, 78);
				}
			} else if(state == 5) {
				for(int index = 0; index < 11; ++index) {
					int[] unit = units[side][index];
					// Each unit is snapped onto its stored target before its state is reset to 0.
					unit[0] = unit[18];
					unit[1] = unit[19];
					setPartParams(unit, side, 0, 0, 0);
				}
			}
		}
	}

	// zone rectangles: left, top, right, bottom
	private static void initZones() {
		// zoneOf returns the first rectangle that matches, so a point on an edge shared by two
		// zones goes to the lower-numbered zone.
		formationSlots[0][0] = 0;
		formationSlots[0][1] = 0;
		formationSlots[0][2] = 11;
		formationSlots[0][3] = 37;
		formationSlots[1][0] = 11;
		formationSlots[1][1] = 0;
		formationSlots[1][2] = 19;
		formationSlots[1][3] = 30;
		formationSlots[2][0] = 19;
		formationSlots[2][1] = 0;
		formationSlots[2][2] = 77;
		formationSlots[2][3] = 22;
		formationSlots[3][0] = 77;
		formationSlots[3][1] = 0;
		formationSlots[3][2] = 85;
		formationSlots[3][3] = 30;
		formationSlots[4][0] = 85;
		formationSlots[4][1] = 0;
		formationSlots[4][2] = 96;
		formationSlots[4][3] = 38;
		formationSlots[5][0] = 19;
		formationSlots[5][1] = 22;
		formationSlots[5][2] = 28;
		formationSlots[5][3] = 30;
		formationSlots[6][0] = 28;
		formationSlots[6][1] = 22;
		formationSlots[6][2] = 69;
		formationSlots[6][3] = 30;
		formationSlots[7][0] = 69;
		formationSlots[7][1] = 22;
		formationSlots[7][2] = 77;
		formationSlots[7][3] = 30;
		formationSlots[8][0] = 11;
		formationSlots[8][1] = 30;
		formationSlots[8][2] = 85;
		formationSlots[8][3] = 46;
	}

	/**
	 * For each side and line, the tactic gives a percentage and an offset; with low 20, high 60,
	 * 50 percent and offset 10 the span is 20, centred at 40, so 30..50, which the offset shifts
	 * to 40..60.
	 */
	private static void computeBounds() {
		for(int side = 0; side < 2; ++side) {
			for(int line = 0; line < 3; ++line) {
				int spanPercent = formationTable[birdConfig[side][2]][line * 2];
				int offset = formationTable[birdConfig[side][2]][line * 2 + 1];
				int low = poseCurrent[side][line][0];
				int high = poseCurrent[side][line][1];
				if(high < low) {
					int swap = low;
					low = high;
					high = swap;
				}

				int range = high - low;
				int half = range / 2;
				int span = range * spanPercent / 100;
				int start = low + half - span / 2;
				if(start < 0) {
					start = 0;
				}

				if(start > 160) {
					start = 160;
				}

				int end = start + span;
				if(end < 0) {
					end = 0;
				}

				if(end > 160) {
					end = 160;
				}

				// The offset is added after the first clamp and clamped again, so a range near 160
				// can shrink or collapse when it is shifted.
				int shiftedStart = start + offset;
				int shiftedEnd = end + offset;
				if(shiftedStart < 0) {
					shiftedStart = 0;
				}

				if(shiftedStart > 160) {
					shiftedStart = 160;
				}

				if(shiftedEnd < 0) {
					shiftedEnd = 0;
				}

				if(shiftedEnd > 160) {
					shiftedEnd = 160;
				}

				rangeBounds[side][line][0] = shiftedStart;
				rangeBounds[side][line][1] = shiftedEnd;
			}
		}
	}

	private static int zoneOf(int[] unit) {
		int x = unit[0] >> 16;
		int y;
		// This amounts to birdConfig[activeSide][6] == 1; otherwise y is mirrored, so a unit at
		// 150 pixels is tested as 10.
		if(activeSide == 0 && birdConfig[0][6] == 1 || activeSide == 1 && birdConfig[1][6] == 1) {
			y = unit[1] >> 16;
		} else {
			y = 160 - (unit[1] >> 16);
		}

		for(int zone = 0; zone < 9; ++zone) {
			if(x >= formationSlots[zone][0] && x <= formationSlots[zone][2] && y >= formationSlots[zone][1] && y <= formationSlots[zone][3]) {
				return zone;
			}
		}

		// A point outside all nine rectangles, such as y above 46 after mirroring, falls back to
		// zone 0.
		return 0;
	}

	private static void copyPose(int side, int formation) {
		for(int line = 0; line < 3; ++line) {
			for(int entry = 0; entry < 3; ++entry) {
				poseCurrent[side][line][entry] = formationData[formation][line][entry];
			}
		}
	}

	/**
	 * Chooses a reference height from inputFlags and the ball, maps it proportionally into each
	 * line's range, then writes every unit's target to slots 18 and 19.
	 */
	private static void layoutTargets() {
		int[][] widths = {{0, 0, 0}, {0, 0, 0}};
		inRange[0][0] = inRange[0][1] = inRange[0][2] = false;
		inRange[1][0] = inRange[1][1] = inRange[1][2] = false;
		int targetY;
		// The constants are pixel heights in 16.16: 5242880 is 80, 1310720 is 20, 9175040 is 140,
		// 2621440 is 40 and 7864320 is 120.
		if((inputFlags & 0xc3000) != 0) {
			int targetX = 0;
			targetY = 5242880;
		} else if((inputFlags & 0xe00) != 0) {
			int targetX = 0;
			if(ballState[1] < 5242880) {
				targetY = 1310720;
			} else {
				targetY = 9175040;
			}
		} else if((inputFlags & 0x38000) != 0) {
			if(birdConfig[activeSide][6] == 0 && ballState[1] < 2621440 || birdConfig[activeSide][6] == 1 && ballState[1] > 7864320) {
				int targetX = 0;
				targetY = 5242880;
			} else {
				int targetX = ballState[0];
				targetY = ballState[1];
			}
		} else {
			int targetX = ballState[0];
			targetY = ballState[1];
		}

		for(int side = 0; side < 2; ++side) {
			if(birdConfig[side][6] == 1) {
				// targetY keeps its value across the side loop, so the mirror is applied to
				// whatever the previous side left in it.
				targetY = 10485760 - targetY;
			}

			for(int line = 0; line < 3; ++line) {
				inRange[side][line] = targetY >> 16 >= rangeBounds[side][line][0] && targetY >> 16 <= rangeBounds[side][line][1];
				widths[side][line] = rangeBounds[side][line][1] - rangeBounds[side][line][0];
				if(widths[side][line] < 0) {
					widths[side][line] = -widths[side][line];
				}

				// scale is width * 256 / 160, so the target lands at the same fraction of the
				// range; for bounds 40..60 and a target at 80, scale is 32 and rangeStart becomes
				// 40 + 10 = 50.
				int scale = (widths[side][line] << 8) / 160;
				rangeStart[side][line] = rangeBounds[side][line][0] + ((targetY >> 8) * scale >> 16);
			}
		}

		for(int side = 0; side < 2; ++side) {
			int unitIndex = 1;
			int lineCount = formationGroups[birdConfig[side][1]][0];
			for(int line = 1; line < lineCount + 1; ++line) {
				int perLine = formationGroups[birdConfig[side][1]][line];
				int slot = 0;
				while(slot < perLine) {
					int[] unit = units[side][unitIndex];
					unit[43] = line;
					// Slot centres are spread evenly over 96 pixels; 4 per line gives 12, 36, 60
					// and 84.
					int x = slot * (96 / perLine) + 96 / (perLine << 1);
					unit[18] = x << 16;
					if(side != birdConfig[side][5]) {
						// Pulls x a quarter of the way toward 48, so 12 becomes 21 and 84 becomes
						// 75.
						unit[18] = ((x - 48) * 3 >> 2) + 48 << 16;
					}

					if(line == 1 && inRange[side][0] && side != birdConfig[side][5]) {
						int fullWidth = 96;
						int ratio = (rangeStart[side][0] << 8) / widths[side][0];
						// ratio is the first line's start over its width in 1/256 units, and it
						// blends the spread width between 30 pixels at ratio 0 and 96 at ratio
						// 256.
						int width = fullWidth * ratio + (256 - ratio) * 30 >> 8;
						// The added (256 - ratio) * 66 << 7 is up to 33 pixels, so at ratio 0 the
						// 30-pixel band runs from 33 to 63 and is centred on 48; the result is
						// then clamped to 0..95 pixels.
						int spreadX = (slot * (width / perLine) + width / (perLine << 1) << 16) + ((256 - ratio) * 66 << 7);
						if(spreadX < 0) {
							spreadX = 0;
						}

						if(spreadX > 6225920) {
							spreadX = 6225920;
						}

						unit[18] = spreadX;
					}

					int y;
					if(line == 4) {
						y = rangeStart[side][2] + 10;
					} else {
						y = rangeStart[side][line - 1];
					}

					if(birdConfig[side][6] == 1) {
						y = 160 - y;
					}

					if(y < 0) {
						y = 0;
					}

					if(y > 159) {
						y = 159;
					}

					unit[19] = y << 16;
					if(playMode != 2) {
						if(birdConfig[side][6] == 0) {
							// Outside playMode 2, targets stay at least 3 pixels short of the
							// boundary value kept for the other side, measured from the far end of
							// this side's direction.
							if(unit[19] > 160 - boundary[side ^ 1] - 3 << 16) {
								unit[19] = 160 - boundary[side ^ 1] - 3 << 16;
							}
						} else if(unit[19] < boundary[side ^ 1] + 3 << 16) {
							unit[19] = boundary[side ^ 1] + 3 << 16;
						}
					}

					++slot;
					++unitIndex;
				}
			}
		}

		constrainParts();
	}

	/**
	 * The unit closest to the ball on the inactive side becomes the chaser in state 62, and the
	 * active side can send line-2 and rear units forward in state 74.
	 */
	private static void updateAi() {
		int chaser = -1;
		int bestDistance = 1073741824;
		if(birdConfig[activeSide ^ 1][0] != 1) {
			// pick the unit closest to the ball as the chaser
			for(int index = 1; index < 11; ++index) {
				int[] unit = units[activeSide ^ 1][index];
				int line = unit[43];
				int state = unit[25];
				if(line > 3) {
					line = 3;
				}

				if((state == 76 || state == 0 || state == 62) && unit[43] != 3 && unit[43] != 4 && line != 0 && (line == 1 || line == 2)) {
					int dx = ballState[0] - unit[18] >> 8;
					// Distance is measured from the unit's target in slots 18 and 19 rather than
					// its position, with the ball 10 pixels further down.
					int dy = ballState[1] + 655360 - unit[19] >> 8;
					if(chaser == -1 || dx * dx + dy * dy < bestDistance) {
						bestDistance = dx * dx + dy * dy;
						chaser = index;
					}
				}
			}

			if(chaser != -1) {
				for(int index = 0; index < 11; ++index) {
					int[] unit = units[activeSide ^ 1][index];
					if(index == chaser) {
						if(unit[25] != 62) {
							setPartParams(unit, activeSide ^ 1, 0, 0, 62);
						}
					} else if(unit[25] == 62 && unit[49] > 2) {
						setPartParams(unit, activeSide ^ 1, 0, 0, 0);
					}
				}
			}
		}

		// Indexed by units per line, it lists slots from the centre outward, so 5 units are
		// visited as 2, 1, 3, 0, 4; lines longer than 5 have no row.
		int[][] order = new int[][]{{-1, -1, -1, -1, -1}, {0, -1, -1, -1, -1}, {0, 1, -1, -1, -1}, {1, 0, 2, -1, -1}, {1, 2, 0, 3, -1}, {2, 1, 3, 0, 4}};

		for(int side = 0; side < 2; ++side) {
			int unitIndex = 10;
			if(fZero && birdConfig[side][5] == side && activeSide == side) {
				for(int line = formationGroups[birdConfig[side][1]][0] + 1 - 1; line >= 1; --line) {
					int perLine = formationGroups[birdConfig[side][1]][line];
					if(line != 4 && line != 3) {
						if(line == 2) {
							int firstIndex = formationGroups[birdConfig[side][1]][1] + 1;
							int sent = 0;
							// The cap is read by tactic, so birdConfig[side][2] must be 0..4;
							// units already in state 74 or 73 count toward it.
							int[] maxSent = new int[]{3, 0, 5, 2, 2};

							for(int slot = 0; slot < perLine && sent < maxSent[birdConfig[side][2]]; ++slot) {
								int index = firstIndex + order[perLine][slot];
								int[] unit = units[side][index];
								int state = unit[25];
								// Slot 38 appears in both sums; a unit is sent only when its
								// forward sum is at least its back sum.
								int forwardSum = unit[31] + unit[32] + unit[34] + unit[38];
								int backSum = unit[39] + unit[33] + unit[38] + unit[40];
								if(unit[25] != 74 && unit[25] != 73) {
									if((state == 0 || state == 76) && forwardSum >= backSum) {
										int y = 22 - pika.nextRandom() % 9 << 16;
										// Targets are 48 pixels minus up to 24 across and 14..22
										// pixels deep, mirrored toward the far end when the ball
										// is past 80 pixels.
										setPartParams(unit, side, 48 - pika.nextRandom() % 25 << 16, ballState[1] > 5242880 ? 10485760 - y : y, 74);
										++sent;
									}
								} else {
									++sent;
								}
							}
						}
					} else {
						for(int slot = 0; slot < perLine; ++slot) {
							int[] unit = units[side][unitIndex];
							int state = unit[25];
							if((state == 0 || state == 76) && unit[51] < 2) {
								int x;
								int y;
								if(unit[33] + unit[34] > unit[31] + unit[32]) {
									x = 3145728 - pika.nextRandom() % 786432;
									y = 18 - pika.nextRandom() % 9 << 16;
								} else {
									x = 3145728 - pika.nextRandom() % 1638400;
									y = 27 - pika.nextRandom() % 9 << 16;
								}

								setPartParams(unit, side, x, ballState[1] > 5242880 ? 10485760 - y : y, 74);
							}

							--unitIndex;
						}
					}

					--unitIndex;
				}
			}
		}
	}

	/**
	 * Repeats the range arithmetic of computeBounds straight from formationData for a given
	 * tactic, with no mirroring, compression or clamping against the other side, and fills
	 * positions from index 1 upward.
	 */
	public static void computeLayout(int tactic, int formation, int[][] positions) {
		int[] widths = new int[]{0, 0, 0};
		int[] starts = new int[]{0, 0, 0};
		int centerX = 3145728;
		int centerY = 5242880;

		for(int line = 0; line < 3; ++line) {
			int spanPercent = formationTable[tactic][line * 2];
			int offset = formationTable[tactic][line * 2 + 1];
			int low = formationData[formation][line][0];
			int high = formationData[formation][line][1];
			if(high < low) {
				int swap = low;
				low = high;
				high = swap;
			}

			int range = high - low;
			int half = range / 2;
			int span = range * spanPercent / 100;
			int start = low + half - span / 2;
			if(start < 0) {
				start = 0;
			}

			if(start > 160) {
				start = 160;
			}

			int end = start + span;
			if(end < 0) {
				end = 0;
			}

			if(end > 160) {
				end = 160;
			}

			int shiftedStart = start + offset;
			int shiftedEnd = end + offset;
			if(shiftedStart < 0) {
				shiftedStart = 0;
			}

			if(shiftedStart > 160) {
				shiftedStart = 160;
			}

			if(shiftedEnd < 0) {
				shiftedEnd = 0;
			}

			if(shiftedEnd > 160) {
				shiftedEnd = 160;
			}

			// formationCounts is shared scratch and is overwritten by every call.
			formationCounts[line][0] = shiftedStart;
			formationCounts[line][1] = shiftedEnd;
		}

		for(int line = 0; line < 3; ++line) {
			widths[line] = formationCounts[line][1] - formationCounts[line][0];
			if(widths[line] < 0) {
				widths[line] = -widths[line];
			}

			int scale = (widths[line] << 8) / 160;
			// With the fixed centre of 80 pixels, each line sits at its start plus half its width,
			// so bounds 40..60 give 50.
			starts[line] = formationCounts[line][0] + ((centerY >> 8) * scale >> 16);
		}

		int unitIndex = 1;
		int lineCount = formationGroups[formation][0];
		for(int line = 1; line < lineCount + 1; ++line) {
			int perLine = formationGroups[formation][line];
			int slot = 0;
			while(slot < perLine) {
				int x = slot * (96 / perLine) + 96 / (perLine << 1);
				// positions[0] is never written; the array needs a row for every unit the
				// formation lists.
				positions[unitIndex][0] = x << 16;
				int y;
				if(line == 4) {
					y = starts[2] + 10;
				} else {
					y = starts[line - 1];
				}

				if(y < 0) {
					y = 0;
				}

				if(y > 159) {
					y = 159;
				}

				positions[unitIndex][1] = y << 16;
				++slot;
				++unitIndex;
			}
		}
	}

}
