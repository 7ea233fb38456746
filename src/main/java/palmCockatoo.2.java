/*
 * Advances one sprite record by one frame. updateSprite reads the state code in sp[25] and runs
 * that state's behaviour: it steers the sprite, counts down its timer, switches state through
 * applyState and, while the sprite holds or releases it, moves the shared ballState array. States
 * 39 to 59, other than 47 and 48, are driven by seven-entry rows of flagTable before the switch;
 * every other state has its own case. Sprites coordinate through static fields such as ballState,
 * activeSelection, firstPoint and the one-shot flags finished, fireB, flagU and autoFirePending,
 * which a case clears once it acts on them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.VertexBuffer;

public class palmCockatoo extends Canvas implements Runnable {
    /**
     * Per-pose timing rows; entry [2] is read as the frame count at which a pose releases the ball
     * or changes look.
     */
    private static int[][] animTable;
    /**
     * Sprite records by side and index; a packed tag t selects units[t & 1][t >> 1].
     */
    private static int[][][] units;
    /**
     * Per-side part records; [side][0] is moved along the scripted path and registered in the
     * grid.
     */
    private static int[][][] bodyParts;
    public static int difficulty2;
    private static int[] fallbackPath;
    private static int fallbackParam;
    private static int[] targetX;
    private static int[] targetY;
    private static int[] clockState;
    public static int[][] birdConfig;
    private static int[] ballState;
    private static int[] activeSelection;
    private static int chargeLevel;
    private static int bonusTime;
    private static int activeSide;
    private static int hitMode;
    public static int gameMode;
    private static int cooldown;
    private static int stateTimer;
    /**
     * 256-entry table indexed by angle; sinTable[a + 64 & 255] gives the other axis, so one table
     * serves both components.
     */
    private static int[] sinTable;
    private static int[] firstPoint;
    private static int[] closestFront;
    private static int[] altEntity;
    private static int[] ballPlayer;
    private static int[] fingerPos;
    private static int[] nextUnitB;
    private static int[] cursorPos;
    private static int savedX;
    private static int savedY;
    private static int[] savedUnit;
    private static int savedSide;
    private static int[] interceptTarget;
    private static int tackleKind;
    private static int tackleTimer;
    private static int[] boundary;
    private static int facing;
    private static boolean finished;
    private static boolean fireB;
    private static boolean autoFirePending;
    private static boolean flagU;
    private static boolean dropPending;
    private static boolean goalScored;
    private static boolean endTurnPending;
    private static int lifeA;
    private static int lifeB;
    /**
     * Seven ints per scripted state: [3] horizontal offset, [4] height drop, [5] next state, [6]
     * behaviour bits.
     */
    private static int[] flagTable;
    /**
     * In this code it is read only right after a findNearest call.
     */
    private static int distance;
    private static int inputFlags;
    private static Material material2;
    private static VertexBuffer[] vertexBuffers;
    private static String errorMessage = null;
    private static String debugInfo = null;
    private static int bufferPos;
    private static int loopStart;
    private static int frameCount;
    private static byte forMode;
    private static byte[] ifBuffer;
    private static Image[] images;
    
	/**
	 * Returns true when the sprite is in a state counted as busy. Index roles seen here: 0 to 2
	 * position, 3 and 4 velocity, 16 wanted angle, 17 current angle, 25 state, 26 follow-up state,
	 * 27 countdown, 28 packed tag of a partner unit.
	 */
	private static boolean updateSprite(int[] sp, int u) {
		int vx = 0;
		int vy = 0;
		int animState = sp[25];
		boolean active = false;
		int side = u;
		int isFallback = sp[13];

		// scripted states 39..59 (except 47 and 48) read a 7-entry row of flagTable
		if (animState >= 39 && animState <= 59 && animState != 47 && animState != 48) {
			// The row offset is seven per state, so state 41 reads flagTable[14] to flagTable[20].
			int[] ss = bodyParts[side][0];
			int fi = (sp[25] - 39) * 7;
			active = true;
			facing = 1;
			sp[10] |= 1;
			// Bit 256 mirrors the horizontal offset and the ball placement below.
			if ((flagTable[fi + 6] & 256) != 0) facing = -1;

			// While this part is still on its path, the sprite and, with bit 4, the ball follow
			// it, shifted by the row's offset and raised by its drop.
			if ((ss[10] & 8388608) != 0) {
				bodyParts[side][0][10] |= 1;
				if (stepTowardTarget(bodyParts[side][0]))
					copyRange(bodyParts[side][0], sp, 3, 3);
				copyRange(bodyParts[side][0], sp, 0, 3);
				if ((flagTable[fi + 6] & 4) != 0)
					copyRange(bodyParts[side][0], ballState, 0, 3);

				sp[0] += facing * flagTable[fi + 3];
				sp[2] -= flagTable[fi + 4];
			} else if (sp[2] <= 0 && sp[27] <= 0) {
				if ((flagTable[fi + 6] & 132) != 0) {
					if (gameMode == 1 || gameMode == 2) executeCommand(262144, -1);
					applyState(sp, side, 0, 0, 29);
				} else if ((ballState[10] & 64) == 0 && sp[2] <= 0 && ballState[2] <= 0) {
					applyState(sp, side, 0, 0, 26);
				}
			}

			registerInGrid(bodyParts[side][0], 62 | side);
			if ((flagTable[fi + 6] & 2) != 0) {
				// Shift binds looser than minus, so this is ((targetX << 10) minus ball x) >> 8, a
				// scaled vector from ball to target whose angle becomes the heading.
				vx = (targetX[0] << 10) - ballState[0] >> 8;
				vy = (targetY[0] << 10) - ballState[1] >> 8;
				sp[17] = pika.angleOf(vx, vy);
			} else if ((flagTable[fi + 6] & 8) != 0) {
				if (gameMode == 3) sp[17] = 128;
				else sp[17] = sp[20];
			}
			// A contact bit 1024 on the sprite or either part hands over control, unless the row
			// sets bit 16.
			if ((((bodyParts[side][0][10] & 1024) != 0)
			        || ((sp[10] & 1024) != 0)
			        || ((bodyParts[side][1][10] & 1024) != 0))
			        && (flagTable[fi + 6] & 16) == 0) {
				selectUnit(sp, side);
				applyAction(sp, side);
			}
			sp[27]--;
			// Only the exact zero crossing at ground height fires here; a sprite still in the air
			// when the timer hits zero is left to the grounded branch above.
			if (sp[27] == 0 && sp[2] == 0) {
				if ((flagTable[fi + 6] & 32) != 0 && gameMode == 1) {
					forMode = 3;
					startSegment();
				}
				if (gameMode == 4 && (flagTable[fi + 6] & 64) != 0) {
					// In mode 4 with bit 64 the state is held and only the shared cooldown is
					// started; an already running cooldown is not restarted.
					if (cooldown <= 0) cooldown = 20;
				} else {
					applyState(sp, side, 0, 0, flagTable[fi + 5]);
				}
			}
			if ((flagTable[fi + 6] & 128) != 0) {
				clearVelocity(ballState);
				if (sp[23] != 6) {
					// The ball is put 24576 units behind the facing and 16384 up, except in pose
					// 6, where it sits on the sprite.
					ballState[0] = sp[0] - facing * 24576;
					ballState[1] = sp[1];
					ballState[2] = sp[2] + 16384;
				} else {
					copyRange(sp, ballState, 0, 3);
				}
			}
		}

		// The switch reads sp[25] again, so a state entered above is handled in this same call.
		switch (sp[25]) {
			case 0: {
				if (isFallback == 0) {
					applyState(sp, side, 0, 0, 26);
					active = true;
				} else {
					sp[17] = sp[29];
					if (sp[27] == 0) {
						// Any of these input bits restarts the idle counter, so the sprite stays
						// put while input goes on.
						if ((inputFlags & 528400) != 0) sp[21] = 0;
						sp[21]++;
						// The wait grows by one frame per 256 of sp[30]. Once it is over, a sprite
						// more than 400 shifted units from its home point (for example dx 300 and
						// dy 300 gives 180000 > 160000) walks back through state 1.
						if (sp[21] > sp[41] + (sp[30] + 1) / 256) {
							sp[21] = 0;
							int dx = sp[0] - sp[18] >> 8;
							int dy = sp[1] - sp[19] >> 8;
							if (dx * dx + dy * dy > 160000) {
								applyState(sp, side, sp[18], sp[19], 1);
							} else {
								sp[16] = sp[29];
							}
						}
					} else {
						sp[27]--;
					}
				}
				break;
			}
			case 1:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 17:
			case 20:
			case 78: {
				// All these movement states share one rule: steer with mode 2, and when
				// steerSprite returns true, go on to the follow-up state.
				if (steerSprite(2, sp))
					applyState(sp, side, 0, 0, sp[26]);
				break;
			}
			case 9: {
				activeSelection = sp;
				sp[48]++;
				chooseFrontTarget(sp);
				chooseRearTarget(sp);
				// Sides whose birdConfig[0] is zero are run by updateAi, except in mode 5; the
				// other side marks this sprite as firstPoint.
				if (birdConfig[side][0] == 0) {
					if (gameMode != 5) updateAi(sp);
				} else {
					firstPoint = sp;
				}

				boolean skip = false;
				if ((sp[10] & 1024) != 0) {
					active = true;
					int prevSpeed = sp[42];
					int var = ballState[19] & 255;
					// Turning: when the ball's heading differs from the wanted angle by at least
					// sp[36], speed drops by 12, floored at 128, and this step's push is cut to
					// 220/256 (512 becomes 440); a smaller turn only sets ballState[5] if it is
					// zero.
					if (var != (sp[16] & 255)) {
						int diff = var - sp[16];
						int sign = diff > 0 ? 1 : -1;
						if (diff < -128 || diff > 128) sign = -sign;
						int limit = sp[36];
						if (diff < 0) diff = -diff;
						else if (diff > 128) diff = 255 - diff;
						if (diff < limit) {
							if (ballState[5] == 0) ballState[5] = 16383;
						} else {
							sp[6] -= 12;
							if (sp[6] < 128) sp[6] = 128;
							prevSpeed = 220 * prevSpeed >> 8;
						}
						sp[16] = ballState[19];
						sp[17] = ballState[19];
					}
					if (finished || fireB) {
						// A pending fire passes to the unit named by the tag in sp[28], kind 4 for
						// fireB and 1 for finished; for example tag 5 picks units[1][2].
						int ac = fireB ? 4 : 1;
						initSprite(sp, units[sp[28] & 1][sp[28] >> 1], ac, -1);
						finished = false;
						fireB = false;
						skip = true;
					} else if (autoFirePending) {
						initSprite(sp, units[sp[28] & 1][sp[28] >> 1], 4, -1);
						autoFirePending = false;
						skip = true;
					} else if (flagU) {
						int fire = sp[17];
						boolean flag_ok = true;
						// flagU acts only while the heading lies in the half of the circle the
						// side plays toward, 192 to 63 with the wrap when birdConfig[side][6] is 0
						// and 64 to 191 otherwise. If not, the ball heading is snapped to 0 or 128
						// and flagU stays set, so the test runs again next frame.
						if (birdConfig[side][6] == 0) {
							if (!((fire >= 0 && fire < 64) || (fire >= 192 && fire < 256))) {
								flag_ok = false;
								ballState[19] = 0;
							}
						} else {
							if (!(fire >= 64 && fire < 192)) {
								flag_ok = false;
								ballState[19] = 128;
							}
						}
						if (flag_ok) {
							resetSprite(sp);
							flagU = false;
							skip = true;
						}
					} else {
						prevSpeed = 100 * prevSpeed >> 8;
						// The heading is snapped to the nearest multiple of 32: 50 becomes 66 &
						// 224 = 64. The ball is placed half a step ahead at 100/256 of the speed.
						int as = (ballState[19] + 16 & 224) >> 5 << 5;
						copyRange(sp, ballState, 0, 2);
						ballState[3] = sinTable[as] * prevSpeed >> 8;
						ballState[4] = sinTable[as + 64 & 255] * prevSpeed >> 8;
						ballState[0] += ballState[3] >> 1;
						ballState[1] += ballState[4] >> 1;
					}
				}
				// Steering is skipped in a frame where the sprite already passed, shot or dropped
				// the ball.
				if (!skip) steerSprite(84, sp);
				// A side with birdConfig[0] of 1 that leaves states 9 and 37 in this frame raises
				// goalScored.
				if (birdConfig[side][0] == 1 && sp[25] != 9 && sp[25] != 37) {
					goalScored = true;
				}
				break;
			}
			case 10: {
				if (birdConfig[side][0] == 1) firstPoint = sp;
				if ((sp[10] & 1024) == 0) {
					chooseFrontTarget(sp);
					chooseRearTarget(sp);
					// While ball bit 32 is set, the sprite stands still and counts down; once the
					// timer is out and ball bit 1024 is set, a sprite with a non-zero sp[13] on a
					// side with birdConfig[0] of 1 is put in state 13.
					if ((ballState[10] & 32) != 0) {
						if (sp[27] <= 0 && (ballState[10] & 1024) != 0) {
							if (birdConfig[side][0] == 1 && isFallback != 0) {
								applyState(sp, side, 0, 0, 13);
								firstPoint = sp;
							}
							break;
						}
						sp[27]--;
						clearVelocity(sp);
						sp[10] |= 1;
						// Special moves need ball bit 1024 clear, clockState[3] of at least 306,
						// sp[30] under 5 and charge or bonus time. AI units also need a random
						// draw: values 26 to 31 of 0..31 (6 in 32) for state 69.
						if ((ballState[10] & 1024) == 0 && clockState[3] >= 306 && sp[30] < 5
						        && (chargeLevel != 0 || bonusTime != 0)) {
							if (birdConfig[side][0] == 1 && chargeLevel > 0
							        || sp[23] != 2 && birdConfig[side][0] == 0 && (pika.nextRandom() & 31) > 25) {
								applyState(sp, side, 0, 0, 69);
							}
							// The distance is measured along y from 10485760, and mirrored for
							// sprites whose sp[20] is 128, so both ends use the same threshold.
							int goalDist = 10485760 - sp[1];
							if (sp[20] == 128) goalDist = 10485760 - goalDist;
							// If state 69 was applied above, this test can apply a second state in
							// the same frame, and the later applyState call comes last.
							if (birdConfig[side][0] == 1 && bonusTime > 0
							        || sp[23] != 2 && birdConfig[side][0] == 0 && sp[43] == 3
							        && sp[0] > 2162688 && sp[0] < 4128768 && (pika.nextRandom() & 31) > 20) {
								// Closer than 1638400: under 50 bonus frames gives state 70,
								// otherwise state 82 with pose 35 facing sp[29]; farther away
								// gives state 71.
								if (goalDist < 1638400) {
									if (bonusTime < 50) {
										applyState(sp, side, 0, 0, 70);
										break;
									}
									setUnitState(sp, 35);
									sp[17] = sp[29];
									applyState(sp, side, 0, 0, 82);
									break;
								}
								applyState(sp, side, 0, 0, 71);
							}
							break;
						}
						// Without a special move, the pose follows the ball height, with a
						// threshold of 313344, and the bonus time.
						if (sp[30] < 5) {
							if (ballState[2] >= 313344) {
								if (bonusTime == 0) setUnitState(sp, 2);
								else {
									setUnitState(sp, 23);
									sp[17] = sp[29];
								}
							} else {
								if (bonusTime > 0) setUnitState(sp, 31);
								else setUnitState(sp, 3);
							}
						}
						break;
					}
					applyState(sp, side, 0, 0, 0);
				}
				break;
			}
			case 11: {
				active = true;
				ballPlayer = sp;
				if (steerSprite(42, sp)) {
					if ((inputFlags & 384) != 0) {
						// When it arrives and input bits 384 are set, the sprite turns to 64 or
						// 192, depending on which side of x = 3145728 it stands.
						if (sp[0] < 3145728) {
							sp[16] = 64;
							sp[17] = 64;
						} else {
							sp[16] = 192;
							sp[17] = 192;
						}
					}
					applyState(sp, side, 0, 0, sp[26]);
				}
				// endTurnPending is consumed by the first carrier state that sees it, so
				// resetTargets runs once.
				if (endTurnPending) {
					endTurnPending = false;
					resetTargets();
				}
				if ((inputFlags & 50331648) != 0) activeSelection = sp;
				break;
			}
			case 12: {
				active = true;
				ballPlayer = sp;
				if ((inputFlags & 33622016) == 0) activeSelection = sp;
				if (endTurnPending) {
					endTurnPending = false;
					resetTargets();
				}
				// Command groups are tried in this order and the first matching mask wins. Each
				// aims the sprite, and when the matching trigger is pending, it enters its action
				// state and sends the group's command code.
				if ((inputFlags & 384) != 0) {
					int dist = sp[22] - 1;
					// The ball preview lies sp[22] - 1 steps of 275/256 along the heading, at a
					// fixed height of 563200.
					ballState[0] = sp[0] + dist * (sinTable[sp[17]] * 275 >> 8);
					ballState[1] = sp[1] + dist * (sinTable[sp[17] + 64 & 255] * 275 >> 8);
					ballState[2] = 563200;
					ballState[19] = sp[17];
					ballState[5] = 0;
					setUnitState(sp, 36);
					chooseFrontTarget(sp);
					chooseRearTarget(sp);
					if (finished || fireB) {
						applyState(sp, side, ballState[0], ballState[1], 23);
						executeCommand(128, 0);
					}
				} else if ((inputFlags & 12288) != 0) {
					setUnitState(sp, 29);
					sp[17] = sp[29];
					if (finished || fireB) {
						applyState(sp, side, ballState[0], ballState[1], 15);
						executeCommand(4096, 0);
					}
				} else if ((inputFlags & 786432) != 0) {
					setUnitState(sp, 46);
					sp[17] = sp[20];
					ballState[0] = sp[0] + (sinTable[sp[17]] * (sp[11] + ballState[11]) >> 8) / 2;
					ballState[1] = sp[1] + (sinTable[sp[17] + 64 & 255] * (sp[11] + ballState[11]) >> 8) / 2;
					ballState[2] = 358400;
					ballState[5] = 0;
					if (finished || fireB) {
						applyState(sp, side, ballState[0], ballState[1], 30);
						executeCommand(4096, 0);
					}
				} else if ((inputFlags & 3584) != 0) {
					sp[17] = sp[29];
					if (finished || fireB) {
						applyState(sp, side, ballState[0], ballState[1], 18);
						executeCommand(512, 0);
					}
				} else if ((inputFlags & 229376) != 0) {
					sp[17] = sp[29];
					if (finished || fireB || flagU) {
						applyState(sp, side, ballState[0], ballState[1], 22);
						executeCommand(32768, 0);
					}
				} else if ((inputFlags & 117440512) != 0) {
					sp[17] = sp[29];
					if (flagU) {
						applyState(sp, side, ballState[0], ballState[1], 68);
						executeCommand(67108864, 0);
					}
				} else if (inputFlags == 268435456) {
					sp[17] = sp[29];
					if (flagU) {
						applyState(sp, side, ballState[0], ballState[1], sp[26]);
						executeCommand(hitMode, 0);
					}
				} else {
					sp[17] = sp[29];
				}
				break;
			}
			case 13: {
				// State 13 lasts only while this sprite is firstPoint on a side with birdConfig[0]
				// of 1 and the input is exactly 64; otherwise it drops to state 0 and clears
				// firstPoint.
				if (sp == firstPoint && birdConfig[side][0] == 1 && inputFlags == 64) {
					if (sp[30] > defaultRange(sp)) sp[16] = sp[29];
					steerSprite(320, sp);
					if ((ballState[10] & 128) == 0 && sp[30] < 6 && angleDelta(sp[29], sp[17]) < 16 && sp[30] < 7) {
						sp[16] = sp[29];
					}
				} else {
					applyState(sp, side, 0, 0, 0);
					firstPoint = null;
				}
				break;
			}
			case 14:
			case 72:
			case 77:
			case 83: {
				// Shared countdown; state 83 runs it without counting as busy.
				if (sp[25] != 83) active = true;
				sp[27]--;
				if (sp[27] <= 0) applyState(sp, side, 0, 0, sp[26]);
				break;
			}
			case 15: {
				active = true;
				steerSprite(10, sp);
				if ((sp[10] & 1024) != 0 || (bodyParts[side][1][10] & 1024) != 0) {
					// The ball tag packs the unit index with the side: unit 3 on side 1 gives (3
					// << 1) | 1 = 7, the same form as sp[28].
					ballState[18] = (sp[13] << 1) | side;
					// Only one of finished and fireB is used per contact, and fingerPos is cleared
					// either way.
					if (finished) {
						if (fingerPos != null) initSprite(sp, fingerPos, 1, 64);
						finished = false;
					} else if (fireB) {
						if (nextUnitB != null) initSprite(sp, nextUnitB, 4, 64);
						fireB = false;
					}
					fingerPos = null;
				}
				break;
			}
			case 16: {
				if ((inputFlags & 532480) == 0 && (ballState[10] & 32) != 0) {
					applyState(sp, side, 0, 0, 0);
				}
				break;
			}
			case 18: {
				stateTimer = 10;
				active = true;
				steerSprite(76, sp);
				if ((sp[10] & 1024) != 0) {
					ballState[18] = (sp[13] << 1) | side;
					// The first call is made to read distance. Within 262144 the ball goes to the
					// nearest unit, otherwise to cursorPos.
					findNearest(cursorPos, activeSide, 0);
					if (distance < 262144) {
						closestFront = findNearest(cursorPos, activeSide, 0);
						initSprite(sp, closestFront, 4, -1);
					} else {
						initSprite(sp, cursorPos, 4, -1);
					}
				}
				break;
			}
			case 21: {
				if ((inputFlags & 402898944) == 0) {
					sp[27]--;
					if (sp[27] <= 0) applyState(sp, side, 0, 0, 0);
				} else {
					if (steerSprite(130, sp)) {
						sp[17] = sp[29];
						clearVelocity(sp);
					}
				}
				break;
			}
			case 22: {
				active = true;
				steerSprite(2, sp);
				if ((sp[10] & 1024) != 0) {
					ballState[18] = (sp[13] << 1) | side;
					// flagU takes precedence: the sprite resets and dropPending is set for state
					// 38.
					if (flagU) {
						resetSprite(sp);
						flagU = false;
						dropPending = true;
					} else if (finished || fireB) {
						findNearest(cursorPos, activeSide, 0);
						if (distance < 262144) {
							closestFront = findNearest(cursorPos, activeSide, 0);
							initSprite(sp, closestFront, distance > 393216 ? 4 : 1, 64);
						} else {
							// No unit is close enough, so both life values are set to 50 and the
							// ball is dropped as for flagU, with every trigger cleared.
							lifeA = 50;
							lifeB = 50;
							resetSprite(sp);
							flagU = false;
							dropPending = true;
							finished = false;
							fireB = false;
						}
					}
					executeCommand(64, -1);
				}
				break;
			}
			case 23: {
				stateTimer = 5;
				sp[27]--;
				if (sp[27] == 0) applyState(sp, side, 0, 0, sp[26]);
				// At the release frame the ball is planned toward the unit in sp[28], which enters
				// receive state 10. Before that frame, the ball is carried ahead and raised by
				// 25600 per step of sp[22].
				if (sp[27] == animTable[sp[23]][2]) {
					int unit[] = units[sp[28] & 1][sp[28] >> 1];
					planMove(ballState, unit, 4);
					applyState(unit, sp[28] & 1, 0, 0, 10);
					finished = false;
					fireB = false;
				}
				if (sp[27] > animTable[sp[23]][2]) {
					int dist = sp[22];
					ballState[0] = sp[0] + (dist - 2) * (sinTable[sp[17]] * 275 >> 8);
					ballState[1] = sp[1] + (dist - 2) * (sinTable[sp[17] + 64 & 255] * 275 >> 8);
					ballState[2] = 563200 + dist * 25600;
					ballState[5] = 0;
				}
				break;
			}
			case 24:
			case 25: {
				sp[17] = sp[29];
				break;
			}
			case 61: {
				sp[27]--;
				// No break: once the timer expires, state 61 goes on into the idle logic of state
				// 26 in the same frame.
				if (sp[27] <= 0) applyState(sp, side, 0, 0, 26);
			}
			case 26: {
				if (gameMode != 3) {
					// The sprite stands in pose 8 on arrival, when ball bit 256 is set or the
					// input is not exactly 64; otherwise it walks in pose 28.
					if (steerSprite(9, sp) || (ballState[10] & 256) != 0 || inputFlags != 64) {
						clearVelocity(sp);
						setUnitState(sp, 8);
					} else {
						setUnitState(sp, 28);
					}
				} else {
					clearVelocity(sp);
					setUnitState(sp, 8);
				}
				sp[16] = sp[17] = sp[29];
				computeAimPoint(side, sp);
				considerAttack(side, sp);
				break;
			}
			case 27: {
				boolean close = false;
				// The zone is a band within 1900544 of x = 3145728, crossed with either y end
				// band, 0 to 1769472 or 8716288 to 10485760.
				int acc = ballState[0] - 3145728;
				int wy = ballState[1];
				if (acc > -1900544 && acc < 1900544) {
					if ((wy > 0 && wy < 1769472) || (wy > 8716288 && wy < 10485760)) close = true;
				}
				if (activeSide != side && (inputFlags & 64) != 0 && close) {
					if (sp[30] < 3) applyState(sp, side, 0, 0, 28);
				} else {
					applyState(sp, side, 0, 0, 26);
				}
				int b1val = ballState[18];
				computeTarget(side, sp, ballState);
				// Once sp[50] runs out it is set back to 1, so sp[49] is halved every frame after
				// that: 40, 20, 10 and so on.
				if (sp[50] > 0) {
					sp[50]--;
					if (sp[50] <= 0) {
						sp[49] >>= 1;
						sp[50] = 1;
					}
				}
				if (steerSprite(9, sp)) clearVelocity(sp);
				sp[16] = sp[17] = sp[29];
				break;
			}
			case 28: {
				active = true;
				clearVelocity(sp);
				sp[27]--;
				if (sp[27] <= 0) applyState(sp, side, 0, 0, sp[26]);
				// On contact, and only when the follow-up state is 26, the sprite takes the ball,
				// stops it and, outside modes 3 and 4, sends command 262144.
				if (((sp[10] & 1024) != 0 || (bodyParts[side][1][10] & 1024) != 0) && sp[26] == 26) {
					selectUnit(sp, side);
					clearVelocity(ballState);
					if (gameMode != 3 && gameMode != 4) executeCommand(262144, -1);
				}
				break;
			}
			case 29: {
				ballPlayer = sp;
				if (endTurnPending) {
					endTurnPending = false;
					resetTargets();
				}
				sp[27]--;
				if (sp[27] <= 0 && inputFlags == 262144 && steerSprite(10, sp))
					executeCommand(524288, 0);
				// As in state 9, the heading is snapped to a multiple of 32; the ball is held
				// sp[11] ahead at height 358400.
				int dist = sp[17] + 16 & 224;
				dist = dist >> 5 << 5;
				ballState[0] = sp[0] + (sinTable[dist] * sp[11] >> 8);
				ballState[1] = sp[1] + (sinTable[dist + 64 & 255] * sp[11] >> 8);
				ballState[2] = 358400;
				ballState[5] = 0;
				break;
			}
			case 30: {
				// Aims at whichever receiver the pending trigger names; with none, vx and vy stay
				// 0.
				if (finished) {
					if (fingerPos != null) {
						vx = fingerPos[0] - sp[0] >> 8;
						vy = fingerPos[1] - sp[1] >> 8;
					}
				} else if (fireB && nextUnitB != null) {
					vx = nextUnitB[0] - sp[0] >> 8;
					vy = nextUnitB[1] - sp[1] >> 8;
				}
				sp[17] = pika.angleOf(vx, vy) & 255;
				sp[27]--;
				if (sp[27] == 0) applyState(sp, side, 0, 0, sp[26]);
				// At the release frame the pass goes to the named receiver, kind 1 for fingerPos
				// and 4 for nextUnitB, command 64 is sent and every trigger is cleared whether or
				// not a receiver existed.
				if (sp[27] == animTable[sp[23]][2]) {
					ballState[18] = (sp[13] << 1) | side;
					if (finished) {
						if (fingerPos != null) {
							planMove(ballState, fingerPos, 1);
							applyState(fingerPos, side, 0, 0, 10);
						}
						finished = false;
					} else if (fireB) {
						if (nextUnitB != null) {
							planMove(ballState, nextUnitB, 4);
							applyState(nextUnitB, -1, 0, 0, 10);
						}
						fireB = false;
					}
					executeCommand(64, 0);
					finished = false;
					fireB = false;
					fingerPos = null;
				}
				break;
			}
			case 31: {
				int limit = 10;
				// The +1 keeps the divisor non-zero when ballState[4] is 0. Losing ball bit 64
				// sends the sprite back to state 26.
				int frac = (256 - ballState[3]) / (ballState[4] + 1);
				if (sp[26] == 55) limit = animTable[15][3] - animTable[15][2];
				if (frac <= limit) applyState(sp, side, 0, 0, sp[26]);
				if ((ballState[10] & 64) == 0) applyState(sp, side, 0, 0, 26);
				break;
			}
			case 32: {
				activeSelection = sp;
				// Ball bit 512 is kept set while this countdown runs; at zero the sprite becomes
				// the carrier in state 9.
				ballState[10] |= 512;
				sp[27]--;
				if (sp[27] <= 0) applyState(sp, side, 0, 0, 9);
				break;
			}
			case 34: {
				steerSprite(12, sp);
				if ((ballState[10] & 128) != 0 || inputFlags != 64)
					applyState(sp, side, 0, 0, sp[26]);
				break;
			}
			case 36: {
				// Only the units picked as closestFront or altEntity stay here; any other unit
				// heads home through state 1.
				if (sp != closestFront && sp != altEntity)
					applyState(sp, side, sp[18], sp[19], 1);
				if (sp == closestFront || sp == altEntity) {
					int zone = sp[30];
					int a = sp[29];
					// Zone values above 13 step the unit 5 sine units forward and below 9 step it
					// back, each with its own pose.
					if (zone > 13) {
						setPosition(sp, sp[0] + sinTable[a & 255] * 5, sp[1] + sinTable[a + 64 & 255] * 5);
						setUnitState(sp, 28);
					}
					if (zone < 9) {
						setPosition(sp, sp[0] - sinTable[a & 255] * 5, sp[1] - sinTable[a + 64 & 255] * 5);
						setUnitState(sp, 0);
					}
					sp[50] = 20;
				}
				if (steerSprite(10, sp)) {
					clearVelocity(sp);
					setUnitState(sp, 31);
				}
				break;
			}
			case 87: {
				active = true;
				sp[27]--;
				// The first frames use pose 28; after that comes pose 1 with a lean switch at half
				// the row's frame count, and speed decays by 220/256 each frame.
				if (sp[27] < animTable[1][2]) {
					sp[23] = 1;
					if (sp[27] <= animTable[1][2] >> 1) sp[22] = 1;
					else sp[22] = 0;
					sp[3] = 220 * sp[3] >> 8;
					sp[4] = 220 * sp[4] >> 8;
				} else {
					sp[23] = 28;
				}
				if (sp[27] <= 0) applyState(sp, side, 0, 0, 0);
				break;
			}
			case 48: {
				int tag = ballState[18];
				tackleKind = 1;
				tackleTimer = 10;
				// Contact bit 33554432 against an opposing carrier may turn a plain tackle into
				// kind 2 or 3: the approach must be 80 to 176 off the carrier's facing and win a
				// 25 in 64 draw, then kind 3 takes 20 in 64 and kind 2 the rest.
				if ((sp[10] & 33554432) != 0 && (tag & 1) != side) {
					int angle = pika.angleOf(sp[0] - units[tag & 1][tag >> 1][0], sp[1] - units[tag & 1][tag >> 1][1]);
					int facingDiff = angleDelta(units[tag & 1][tag >> 1][17], angle);
					if (facingDiff > 80 && facingDiff < 176 && (pika.nextRandom() & 63) < 25) {
						if ((pika.nextRandom() & 63) < 20) tackleKind = 3;
						else tackleKind = 2;
						savedX = sp[0];
						savedY = sp[1];
						savedSide = side ^ 1;
						savedUnit = sp;
					}
				}
				if ((sp[10] & 1024) != 0 || (sp[10] & 33554432) != 0) {
					if ((tag & 1) != side && units[tag & 1][tag >> 1][25] == 9) {
						// A carrier with sp[30] of at least 3 loses the ball outright, and the
						// tackler takes it; the break skips the countdown below.
						if (units[tag & 1][tag >> 1][30] >= 3) {
							applyState(units[tag & 1][tag >> 1], side ^ 1, 0, 0, 0);
							selectUnit(sp, side);
							applyState(sp, side, 0, 0, 9);
							break;
						}
						// Only one interceptTarget is held at a time, and only a carrier whose
						// sp[51] is 0 can become it.
						if (tackleKind == 3 && interceptTarget == null && units[tag & 1][tag >> 1][51] == 0) {
							interceptTarget = units[tag & 1][tag >> 1];
							applyState(units[tag & 1][tag >> 1], side ^ 1, 0, 0, 86);
						} else {
							applyState(units[tag & 1][tag >> 1], side ^ 1, 0, 0, 77);
						}
						selectUnit(sp, side);
						applyState(sp, side, 0, 0, 9);
					} else {
						applyState(units[tag & 1][tag >> 1], side ^ 1, 0, 0, 9);
					}
				}
				// Speed decays by 230/256 each frame, and the heading follows the remaining
				// velocity.
				sp[3] = sp[3] * 230 >> 8;
				sp[4] = sp[4] * 230 >> 8;
				sp[17] = pika.angleOf(sp[3], sp[4]);
			}
			// continues into the shared countdown of state 47
			case 47: {
				active = true;
				sp[27]--;
				if (sp[27] == 0) {
					applyState(sp, side, 0, 0, sp[26]);
					break;
				}
				if (sp[27] < animTable[sp[23]][2]) clearVelocity(sp);
				break;
			}
			case 37: {
				active = true;
				sp[27]--;
				// At the release frame the ball is planned toward fallbackPath, and that unit is
				// put in receive state 10 unless the target is the cursor.
				if (sp[27] == animTable[sp[23]][2]) {
					planMove(ballState, fallbackPath, fallbackParam);
					if (fallbackPath != cursorPos) applyState(fallbackPath, -1, 0, 0, 10);
				}
				if (sp[27] == 0) {
					applyState(sp, -1, 0, 0, sp[26]);
					if (birdConfig[activeSide][0] == 1 && fallbackPath != cursorPos)
						firstPoint = fallbackPath;
					if (hitMode != -1) executeCommand(hitMode, 0);
				}
				break;
			}
			case 38: {
				active = true;
				sp[27]--;
				if (sp[27] == animTable[sp[23]][2]) {
					// dropPending, set by a drop, selects planAttackLane over planSpecialMove for
					// this one release.
					if (dropPending) {
						configureMotion(sp, planAttackLane(sp, side));
						dropPending = false;
					} else {
						configureMotion(sp, planSpecialMove(sp, side));
					}
				}
				if (sp[27] == 0) {
					applyState(sp, side, 0, 0, sp[26]);
					if (birdConfig[activeSide][0] == 1) firstPoint = null;
				}
				break;
			}
			case 62: {
				boolean skip = false;
				// The sprite marks only while the other side has the ball, the input has bit 64
				// and the carrier's tag equals sp[28].
				if (activeSide != side && (inputFlags & 64) != 0 && sp[28] == ballState[18]) {
					if (sp[30] < 5 && sp[50] > 30) {
						applyState(sp, side, 0, 0, 63);
						skip = true;
					} else {
						if (ballState[10] == 0) applyState(sp, side, 0, 0, 34);
					}
				} else {
					applyState(sp, side, 0, 0, 0);
				}
				int b18 = ballState[18];
				syncBall(side, sp, ballState);
				// Above 5, pressure counts down: every time sp[50] expires, sp[49] drops by 4, and
				// the next wait grows with difficulty2 and with lower sp[39].
				if (sp[49] > 5) {
					if (sp[50] > 0) {
						sp[50]--;
						if (sp[50] <= 0) {
							sp[49] -= 4;
							if (sp[49] < 0) sp[49] = 0;
							sp[50] = 5 + (25 * difficulty2 * (256 - sp[39]) >> 8);
							setUnitState(sp, 28);
						}
					}
				} else {
					// At 5 or below, after 16 marking frames, a tackle (state 48) starts when both
					// sprites are within range 3.
					int[] b2 = units[b18 & 1][b18 >> 1];
					sp[50]++;
					if (sp[50] > 16 && b2 != null) {
						if (b2[30] < 3 && sp[30] < 3) {
							applyState(sp, side, 0, 0, 48);
							skip = true;
						}
					}
				}
				if (!skip) {
					if (steerSprite(9, sp)) clearVelocity(sp);
					sp[16] = sp[17] = sp[29];
				}
				break;
			}
			case 63: {
				if (activeSide != side && sp[30] <= 10) {
					sp[27]--;
					if (sp[27] == 0) {
						break;
					}
					int[] b18 = units[activeSide][ballState[18] >> 1];
					// The sprite steers toward a point two sine steps beside the carrier, offset
					// 16 to one side or the other depending on which way the two headings differ.
					int diff2 = sp[29] - b18[17];
					int sign2 = diff2 > 0 ? 1 : -1;
					if (diff2 < -128 || diff2 > 128) sign2 = -sign2;
					int heading;
					if (sign2 == -1) {
						heading = pika.angleOf(b18[0] + sinTable[b18[17] + 16 & 255] * 2 - sp[0] >> 8,
						                       b18[1] + sinTable[b18[17] + 16 + 64 & 255] * 2 - sp[1] >> 8);
					} else {
						heading = pika.angleOf(b18[0] + sinTable[b18[17] - 16 & 255] * 2 - sp[0] >> 8,
						                       b18[1] + sinTable[b18[17] - 16 + 64 & 255] * 2 - sp[1] >> 8);
					}
					sp[16] = heading;
					steerSprite(320, sp);
					break;
				}
				applyState(sp, side, 0, 0, 0);
				break;
			}
			case 68: {
				active = true;
				steerSprite(10, sp);
				if ((sp[10] & 1024) != 0) {
					ballState[18] = (sp[13] << 1) | side;
					resetSprite(sp);
					flagU = false;
					dropPending = true;
					executeCommand(64, -1);
				}
				break;
			}
			case 69: {
				active = true;
				clearVelocity(sp);
				sp[10] |= 1;
				closestFront = findNearest(sp, side, 0);
				sp[28] = (closestFront[13] << 1) | side;
				applyState(closestFront, side, 0, 0, 10);
				planMove(ballState, closestFront, 1);
				applyState(sp, side, 0, 0, 72);
				if (birdConfig[side][0] == 1) firstPoint = closestFront;
				if ((sp[10] & 1024) != 0) {
					selectUnit(sp, side);
					if (closestFront != null) {
						sp[28] = (closestFront[13] << 1) | side;
						applyState(closestFront, side, 0, 0, 10);
						planMove(ballState, closestFront, 1);
						applyState(sp, side, 0, 0, 72);
						if (birdConfig[side][0] == 1) firstPoint = closestFront;
					}
				}
				break;
			}
			case 70: {
				active = true;
				clearVelocity(sp);
				sp[10] |= 1;
				if (birdConfig[side][0] == 1) firstPoint = null;
				if ((sp[10] & 1024) != 0) {
					selectUnit(sp, side);
					configureMotion(sp, planSpecialMove(sp, side));
					applyState(sp, side, 0, 0, 72);
				}
				break;
			}
			case 71: {
				active = true;
				clearVelocity(sp);
				sp[10] |= 1;
				if (birdConfig[side][0] == 1) firstPoint = null;
				if ((sp[10] & 1024) != 0) {
					selectUnit(sp, side);
					resetVelocity(sp, side);
					applyState(sp, side, 0, 0, 72);
				}
				break;
			}
			case 73: {
				sp[18] = sp[14];
				sp[19] = sp[15];
				if (gameMode != 2) {
					// The home y is clamped to stay 3 units short of the opposing boundary entry,
					// on the side birdConfig[side][6] names: boundary 20 gives at most 137 << 16.
					if (birdConfig[side][6] == 0) {
						if (sp[19] > (160 - boundary[side ^ 1] - 3 << 16))
							sp[19] = (160 - boundary[side ^ 1] - 3) << 16;
					} else if (sp[19] < (boundary[side ^ 1] + 3 << 16)) {
						sp[19] = (boundary[side ^ 1] + 3) << 16;
					}
				}
				if (steerSprite(1, sp)) {
					clearVelocity(sp);
					setUnitState(sp, 31);
					sp[16] = sp[29];
				} else {
					setUnitState(sp, 28);
				}
				// Only an exact input of 64 runs the timer down.
				if (inputFlags == 64) {
					sp[27]--;
					if (sp[27] <= 0) applyState(sp, side, 0, 0, 0);
				}
				break;
			}
			case 74: {
				sp[18] = sp[14];
				sp[19] = sp[15];
				if (gameMode != 2) {
					if (birdConfig[side][6] == 0) {
						if (sp[19] > (160 - boundary[side ^ 1] - 3 << 16))
							sp[19] = (160 - boundary[side ^ 1] - 3) << 16;
					} else if (sp[19] < (boundary[side ^ 1] + 3 << 16)) {
						sp[19] = (boundary[side ^ 1] + 3) << 16;
					}
				}
				if (steerSprite(1, sp)) {
					clearVelocity(sp);
					setUnitState(sp, 31);
				} else {
					setUnitState(sp, 28);
				}
				// Input outside mask 402653248 ends the state at once.
				if ((inputFlags & 402653248) != 0) {
					if (inputFlags == 64) {
						sp[27]--;
						if (sp[27] <= 0) applyState(sp, side, 0, 0, 0);
					}
				} else {
					applyState(sp, side, 0, 0, 0);
				}
				break;
			}
			case 75: {
				active = true;
				sp[17] = sp[29];
				sp[27]--;
				if (sp[27] == 0) {
					int b18 = ballState[18];
					if ((b18 & 1) == side && b18 >> 1 == sp[13])
						applyState(sp, side, 0, 0, 9);
					else
						applyState(sp, side, 0, 0, 0);
				}
				break;
			}
			case 76: {
				if (steerSprite(2, sp)) {
					applyState(sp, side, 0, 0, sp[26]);
				} else {
					int dx2 = sp[18] - sp[14] >> 8;
					int dy2 = sp[19] - sp[15] >> 8;
					// A home point that drifts more than 512 shifted units from the aim point is
					// moved onto it.
					if (dx2 * dx2 + dy2 * dy2 > 262144) {
						sp[14] = sp[18];
						sp[15] = sp[19];
					}
				}
				break;
			}
			case 80: {
				if (steerSprite(34, sp)) applyState(sp, side, 0, 0, sp[26]);
				break;
			}
			case 81: {
				if (inputFlags != 4) applyState(sp, side, 0, 0, sp[26]);
				break;
			}
			case 82: {
				active = true;
				clearVelocity(sp);
				sp[10] |= 1;
				sp[17] = sp[29];
				if (birdConfig[side][0] == 1) firstPoint = null;
				if ((sp[10] & 1024) != 0) {
					selectUnit(sp, side);
					configureMotion(sp, planSpecialMove(sp, side));
					applyState(sp, side, 0, 0, 83);
				}
				break;
			}
			case 84: {
				boolean skip = false;
				int bx = ballState[0] - 3145728;
				if (bx < 0) bx = -bx;
				findNearest(ballState, side ^ 1, 0);
				// Close in, the sprite returns to its follow-up state inside its own end zone,
				// takes the ball on contact and passes it to the nearest teammate, or keeps
				// closing in.
				if (sp[30] < 2) {
					boolean isClose = bx <= 1900544
					                  && (birdConfig[side][6] != 1 || sp[1] >= 8716288)
					                  && (birdConfig[side][6] != 0 || sp[1] <= 1769472);
					if (isClose) {
						applyState(sp, side, 0, 0, sp[26]);
						skip = true;
					} else if ((sp[10] & 1024) != 0) {
						selectUnit(sp, side);
						initSprite(sp, findNearest(sp, side, 0), 1, -1);
						skip = true;
					} else {
						steerSprite(76, sp);
					}
				} else {
					// Farther out, the chase ends once the opponent nearest the ball is close
					// enough, the ball has flags, it leaves the central band or the input is not
					// 64.
					if (distance < (sp[30] - 2 << 16) || ballState[10] != 0
					        || bx > 1900544 || inputFlags != 64) {
						applyState(sp, side, 0, 0, 26);
						skip = true;
					}
				}
				if (!skip) {
					// intersect the ball's projected path with this unit's horizontal line
					int aheadX = ballState[0] + ballState[3] * 10;
					int aheadY = ballState[1] + ballState[4] * 10;
					int b5[][] = new int[4][2];
					int b6[] = new int[2];
					b5[0][0] = ballState[0] >> 16;
					b5[0][1] = ballState[1] >> 16;
					b5[1][0] = aheadX >> 16;
					b5[1][1] = aheadY >> 16;
					b5[2][0] = 0;
					b5[2][1] = sp[1] >> 16;
					b5[3][0] = 96;
					b5[3][1] = b5[2][1];
					pika.intersect(b5, b6);
					int diff = b6[0] - (sp[0] >> 16);
					// The crossing point becomes the sprite's aim, with its y shifted back by one
					// ball step, and speed is set to 300.
					sp[14] = b6[0] << 16;
					sp[15] = sp[1] - ballState[4];
					sp[6] = 300;
					steerSprite(76, sp);
				}
				break;
			}
			case 85: {
				active = true;
				sp[27]--;
				if (sp[27] <= 0) applyState(sp, side, 0, 0, sp[26]);
				sp[3] = 220 * sp[3] >> 8;
				sp[4] = 220 * sp[4] >> 8;
				// On contact with follow-up state 26, the sprite takes the ball as in state 28.
				if (((sp[10] & 1024) != 0) || (bodyParts[side][1][10] & 1024) != 0) {
					if (sp[26] == 26) {
						selectUnit(sp, side);
						clearVelocity(ballState);
						if (gameMode != 3 && gameMode != 4)
							executeCommand(262144, -1);
					}
				}
				break;
			}
			case 86: {
				active = true;
				// When the timer ends, three of the unit's values (indexes 42, 32 and 31) are cut
				// to 190/256, for example 256 becomes 190.
				sp[10] |= 16777216;
				sp[27]--;
				if (sp[27] <= 0) {
					applyState(sp, side, 0, 0, sp[26]);
					sp[42] = sp[42] * 190 >> 8;
					sp[32] = sp[32] * 190 >> 8;
					sp[31] = sp[31] * 190 >> 8;
				}
				break;
			}
			default:
				break;
		}
		// The result comes from the state checks above; the switch sets it, and the scripted block
		// sets it for its own states.
		return active;
	}
    
}
