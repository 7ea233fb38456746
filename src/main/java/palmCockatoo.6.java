/*
 * Runs one tick of a football match simulation kept entirely in static fields, and plans the
 * ball's flight for shots and passes. updateGame is called once per tick and switches on the
 * single-bit value in state. It reads keys, advances timers, moves from one state to the next
 * through setState, and then always updates the ball, teams, camera and effects unless an early
 * return skips them. Shots and passes store four control points in curveX, curveY and curveZ.
 * While the ball follows that curve, evalCurve turns a parameter from 0 to 256 into a position in
 * aimPoint, and the camera tracks that point.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;

public class palmCockatoo extends Canvas implements Runnable{
	/**
	 * Indexed as [team][index][field]; index 0 is never picked by the kickoff scans in updateGame,
	 * which only walk indexes 10 down to 1.
	 */
	private static int[][][] players;
	private static int timeDivisor;
	private static int matchStartTime;
	private static int matchMinutes;
	private static int matchSeconds;
	private static boolean endAllowed = true;
	private static int targetX;
	private static int targetY;
	private static int targetZ;
	private static int curveHeight1;
	private static int curveHeight2;
	private static int shotPower;
	private static int[] replayTarget;
	/**
	 * Bezier control points at coordinates shifted right by 10. passBall and updateState write
	 * them, and evalCurve scales them back up.
	 */
	private static int[] curveX;
	private static int[] curveY;
	private static int[] curveZ;
	public static int[][] teams;
	/**
	 * ball[3] and ball[4] serve two purposes: fire and the lofted pass put velocities in them,
	 * while curve flights use them as the start parameter and the per-step increment.
	 */
	private static int[] ball;
	private static int[] cameraTarget;
	private static int passCounter;
	private static int shotCounter;
	private static int activeTeam;
	private static int pendingState;
	public static int gameMode;
	private static int modeTimer;
	private static int stateTimer;
	public static int matchLength;
	/**
	 * Packs a player as index << 1 | team, so 7 means team 1, player 3; state 2 also uses it as a
	 * plain index from 0 to 10, or -1 when idle.
	 */
	private static int shooterIndex = 0;
	private static int[] sinTable;
	private static int[] focusPlayer;
	private static int[] firstChaser;
	private static int[] secondChaser;
	private static int[] setPiecePlayer;
	private static int[] cursor;
	/**
	 * Slot 3 holds the curve parameter, slot 4 the step and slot 6 a tick count capped at 10;
	 * evalCurve writes the position into slots 0 to 2.
	 */
	private static int[] aimPoint;
	private static int inputDelay;
	private static int pendingEvent;
	private static int eventTimer;
	private static boolean shotTaken;
	private static boolean ballKicked;
	private static boolean passIntercepted;
	private static boolean passDeflected;
	private static boolean passCompleted;
	private static boolean shotBlocked;
	private static boolean shotSaved;
	private static boolean kickoffReady;
	private static boolean keyUp;
	private static boolean keyDown;
	private static boolean keyLeft;
	private static boolean keyRight;
	private static boolean cursorOnGround;
	private static boolean hudDirty;
	private static int aimX;
	private static int aimY;
	/**
	 * Holds one power-of-two value at a time, and updateGame dispatches on it.
	 */
	private static int state;
	public static int nextScreen;
	public static int menuSelection = -1;
	private static int[] effectTimers;
	private static boolean focusChanged;
	private static boolean loaded = false;
	private static PolygonMode polygonMode;
	private static Appearance appearance;
	private static CompositingMode compositingMode;
	private static Transform transform;
	private static Mesh mesh;
	private static Material material;
	private static Camera camera;
	private static Image2D image2D;
	private static Appearance[][][] appearances;
	private static Mesh backgroundMesh;
	private static Exception lastError = null;
	private static byte restartType;
	private static byte[] data;
	private static Image[] images;
	private static boolean showBanner = false;
	private static int tickCount;
	private static byte penaltyRounds;

	private static void updateState(int[] player, int argc) {
		int stretch = 0;
		shotTaken = true;
		// Records the shooter in the packed form that states 32 and 8388608 read back when
		// ball[18] has index 0.
		shooterIndex = player[13] << 1 | activeTeam;
		teams[activeTeam][10]++;
		// Set to -1 when the target lies at larger x than the ball; it flips the sideways bend for
		// flags 1 and 2.
		int patchSize = ball[0] - targetX < 0 ? -1 : 1;
		int deltaX = targetX - ball[0] >> 8;
		int deltaY = targetY - ball[1] >> 8;
		// Each delta is divided by 256 before squaring, and the sum by 65536, so distance is in
		// units of 65536. For example, a gap of 655360 gives deltaX 2560, a squared sum of
		// 6553600, then 100 after the shift, so the distance is 10.
		int distance = pika.isqrt(deltaX * deltaX + deltaY * deltaY >> 16);
		int angle = pika.angle(deltaX, deltaY);
		int sin_delta_y = sinTable[angle];
		int cos_delta_x = sinTable[angle + 64 & 0xFF];
		// Bit 1 bends by distance/16 * 64 and bit 2 by distance/8 * 64; with distance 32 that
		// gives 128 or 256 in curve units. When bit 8 is also set, its aim-based value replaces
		// either one.
		if ((argc & 1) != 0) {
			stretch = (distance >> 4 << 6) * patchSize;
		} else if ((argc & 2) != 0) {
			stretch = (distance >> 3 << 6) * patchSize;
		}
		if ((argc & 8) != 0) {
			// aimX runs from 0 to 100, and 50 means no bend; with aimX 70 the stretch is 80. The
			// same offset, scaled by shotPower, also moves the target sideways and changes its
			// height.
			stretch = (aimX - 50 << 2);
			targetX -= ((aimX - 50 << 8) * shotPower >> 2);
			targetZ += ((aimY - 50) * shotPower >> 2);
		}
		// Bit 64 of ball[10] blocks the match from ending while it is set, because endAllowed
		// tests it.
		ball[10] = 64;
		ball[3] = 0;
		ball[4] = 12;
		// Keeps the shortest shot at 4, so segments below is always at least 1.
		if (distance < 4) {
			distance = 4;
		}
		// control points of the shot curve
		curveX[0] = ball[0] >> 10;
		curveY[0] = ball[1] >> 10;
		curveZ[0] = ball[2] >> 10;
		curveX[1] = (ball[0] + sin_delta_y * (distance / 4) >> 10) + stretch;
		curveY[1] = (ball[1] + cos_delta_x * (distance / 4) >> 10);
		curveZ[1] = curveHeight1;
		curveX[2] = (ball[0] + sin_delta_y * (distance * 3 / 4) >> 10) + stretch;
		curveY[2] = (ball[1] + cos_delta_x * (distance * 3 / 4) >> 10);
		curveZ[2] = curveHeight2;
		curveX[3] = targetX >> 10;
		curveY[3] = targetY >> 10;
		curveZ[3] = targetZ >> 2;
		// Weaker shots get more segments and so a smaller step per tick. For example, distance 30
		// at power 60 gives 7 segments and a step of 256/7 = 36.
		int segments = distance / (shotPower < 50 ? 3 : 4);
		int i;
		if (segments != 0) {
			i = 256 / segments;
		} else {
			i = 4;
		}
		ball[4] = i;
		// Only an exact argc of 4 clears bit 64 again, so that kind of shot does not hold off the
		// end of the match.
		if (argc == 4) {
			ball[10] = 0;
		}
		shotBlocked = false;
		shotSaved = false;
		shotCounter = 0;
	}

	private static void fire(int[] player, int argc) {
		int curve = 0;
		ball[10] = 0;
		ballKicked = true;
		int power = 100;
		// The first lookup is not masked, so player[17] must already lie between 0 and 255; the
		// second lookup wraps with & 0xFF.
		ball[3] = sinTable[player[17]] * 2;
		ball[4] = sinTable[player[17] + 64 & 0xFF] * 2;
		ball[5] = 131072;
		shotBlocked = false;
		shotSaved = false;
		shotCounter = 0;
	}

	private static void passBall(int[] from, int[] to, int argc) {
		int baseHeight = 0;
		int heightPerUnit = 0;
		ballKicked = true;
		// Resets the tick count that updateGame uses to move along the new curve.
		aimPoint[6] = 0;
		// Bit 2 and bit 4 give a raised flight and set its height per unit of distance. With
		// neither bit the curve stays at height 0 from start to end.
		if ((argc & 2) != 0) {
			baseHeight = 313344;
			heightPerUnit = 18092;
		} else if ((argc & 4) != 0) {
			baseHeight = 384000;
			heightPerUnit = 18092;
		}
		ball[3] = 0;
		ball[4] = 12;
		// Clears bit 128 and sets bit 32. Bit 32 with bit 1024 clear is what makes updateGame
		// drive the ball along the curve.
		ball[10] &= -129;
		ball[10] |= 32;
		int deltaX = to[0] - from[0] >> 8;
		int deltaY = to[1] - from[1] >> 8;
		int distance = pika.isqrt(deltaX * deltaX + deltaY * deltaY >> 16);
		int angle = pika.angle(deltaX, deltaY);
		int sin_delta_y = sinTable[angle];
		int cos_delta_x = sinTable[angle + 64 & 0xFF];
		// With bit 1 set, bit 1024 turns the curve following off and the ball moves on the
		// velocities set here. speedScale is the divisor, so this branch needs a nonzero distance.
		if ((argc & 1) != 0) {
			// lofted pass: direct velocity instead of a curve
			ball[10] |= 1024;
			int speedScale = distance * 24576;
			int flightTime = ((distance << 16) + (((speedScale >> 8) * (speedScale >> 8) >> 8) * 232 >> 1)) / speedScale;
			int spanX = to[0] - from[0];
			int spanY = to[1] - from[1];
			// Passes shorter than 8 units have their span doubled, so short lofted passes start at
			// about twice the speed.
			if (distance < 8) {
				spanX <<= 1;
				spanY <<= 1;
			}
			int stepX = spanX / (flightTime + 5);
			int stepY = spanY / (flightTime + 5);
			// The boost shrinks as distance grows: distance 10 gives 290, which is about 1.13
			// times the step.
			int boost = 260 + (40 - distance);
			ball[3] = stepX * boost >> 8;
			ball[4] = stepY * boost >> 8;
			ball[5] = distance * 503807 >> 7;
		} else {
			ball[10] &= -1025;
			curveX[0] = from[0] >> 10;
			curveY[0] = from[1] >> 10;
			curveZ[0] = from[2] >> 10;
			// For passes of 10 units or less, both middle control points share the halfway point.
			if (distance > 10) {
				curveX[1] = (from[0] + sin_delta_y * (distance / 4) >> 10);
				curveY[1] = (from[1] + cos_delta_x * (distance / 4) >> 10);
				curveX[2] = (from[0] + sin_delta_y * (distance * 3 / 4) >> 10);
				curveY[2] = (from[1] + cos_delta_x * (distance * 3 / 4) >> 10);
			} else {
				curveX[1] = (from[0] + sin_delta_y * (distance / 2) >> 10);
				curveY[1] = (from[1] + cos_delta_x * (distance / 2) >> 10);
				curveX[2] = curveX[1];
				curveY[2] = curveY[1];
			}
			// For example, with bit 2 and distance 20: (313344 + 361840) >> 10 = 659.
			curveZ[1] = (baseHeight + distance * heightPerUnit) >> 10;
			curveZ[2] = (baseHeight + distance * heightPerUnit) >> 10;
			curveX[3] = to[0] >> 10;
			curveY[3] = to[1] >> 10;
			curveZ[3] = (baseHeight + 0) >> 10;
			// One segment per 2 units of distance: distance 20 gives 10 segments and a step of 25.
			int segments = distance / 2;
			int i;
			if (segments != 0) {
				i = 256 / segments;
			} else {
				i = 4;
			}
			ball[4] = i;
		}
		passCounter = 0;
		passIntercepted = false;
		passDeflected = false;
		// Clearing the chasers lets state 256 skip them until something assigns new ones.
		firstChaser = null;
		secondChaser = null;
		passCompleted = false;
	}

	// cubic Bezier point at t = point[3] (0..256)
	private static void evalCurve(int[] point, int[] xs, int[] ys, int[] zs) {
		// The weights use a scale of 256 cubed shifted right by 12, so they add up to about 4096.
		// The final shift by 2 multiplies the control points by 1024, which undoes their earlier
		// shift by 10. At t = 128 the weights are 512, 1536, 1536 and 512, and at t = 0 the result
		// is the first point.
		int t = point[3];
		int inv = 256 - t;
		int b2 = (inv * inv * inv) >> 12;
		int b3 = (3 * (inv * inv) * t) >> 12;
		int b4 = (3 * inv * (t * t)) >> 12;
		int b5 = (t * t * t) >> 12;
		point[0] = (xs[0] * b2 + xs[1] * b3 + xs[2] * b4 + xs[3] * b5 + 0) >> 2;
		point[1] = (ys[0] * b2 + ys[1] * b3 + ys[2] * b4 + ys[3] * b5 + 0) >> 2;
		point[2] = (zs[0] * b2 + zs[1] * b3 + zs[2] * b4 + zs[3] * b5 + 0) >> 2;
	}

	private static void updateGame() {
		if (gameMode == 5) {
			updateReplay();
			return;
		}
		int pointer = 0;
		readKeys();
		// Replay state 16384 aims the camera at replayTarget; every other state starts from the
		// ball, and the branches below may override that.
		if (state != 16384) {
			cameraTarget = ball;
		} else {
			cameraTarget = replayTarget;
		}
		// While a team's slot 5 differs from activeTeam, slot 3 counts up. Once it passes slot 4,
		// slot 5 takes the active team and the HUD is marked for redraw; slot 3 is not reset here.
		for (int team = 0; team < 2; team++) {
			if (teams[team][5] != activeTeam) {
				teams[team][3] += 1;
				if (teams[team][3] > teams[team][4]) {
					teams[team][5] = activeTeam;
					hudDirty = true;
				}
			}
		}
		if (state == 1) {
			if (teams[0][0] == 1) {
				cameraTarget = players[0][0];
				focusPlayer = players[0][0];
			} else {
				cameraTarget = players[1][0];
				focusPlayer = players[1][0];
			}
			stateTimer -= 1;
			if (stateTimer <= 0) {
				setState(2, 0);
			}
			// Set to -1 so state 2 stays idle until its timer reaches 220.
			shooterIndex = -1;
		} else if (state == 2) {
			int side = 0;
			updateIntro();
			if (teams[side][0] == 0) {
				side = 1;
			}
			if (stateTimer == 220) {
				shooterIndex = 0;
			}
			// Moves on one player each 20 ticks: at timer 199 the index goes to 1, and at 179 to
			// 2. After player 10 it returns to -1 and the camera goes back to the ball.
			if (stateTimer < 220 && shooterIndex >= 0) {
				if (stateTimer < 220 - (shooterIndex + 1) * 20) {
					shooterIndex += 1;
				}
				if (shooterIndex < 0 || shooterIndex >= 11) {
					cameraTarget = ball;
				} else {
					cameraTarget = players[side][shooterIndex];
					focusPlayer = players[side][shooterIndex];
					focusChanged = true;
				}
				if (shooterIndex >= 11) {
					shooterIndex = -1;
				}
			}
			stateTimer -= 1;
			if (stateTimer <= 0) {
				setState(8, 0);
			}
		} else if (state == 8) {
			updateIntro();
			stateTimer -= 1;
			if (stateTimer <= 0) {
				resetPlayers();
				resetBall();
				int first = 0;
				// Picks the first eligible player from index 10 down. Players with slot 51 at 2 or
				// more, or with bit 16777216 set in slot 10, are skipped. The second loop also
				// skips the first pick, so the two takers always differ.
				for (int index = 10; index > 0; index--) {
					if (players[activeTeam][index][51] >= 2) {
						continue;
					}
					if ((players[activeTeam][index][10] & 16777216) != 0) {
						continue;
					}
					int kickX = 3080192;
					int kickY = 5242880;
					setPlayerAction(players[activeTeam][index], activeTeam, kickX, kickY, 5);
					first = index;
					players[activeTeam][index][0] = kickX;
					players[activeTeam][index][1] = kickY;
					break;
				}
				for (int index = 10; index > 0; index -= 1) {
					if (players[activeTeam][index][51] >= 2) {
						continue;
					}
					if (index == first) {
						continue;
					}
					if ((players[activeTeam][index][10] & 16777216) != 0) {
						continue;
					}
					int kickX = 3473408;
					int kickY = 5242880;
					setPlayerAction(players[activeTeam][index], activeTeam, kickX, kickY, 6);
					players[activeTeam][index][0] = kickX;
					players[activeTeam][index][1] = kickY;
					break;
				}
				setState(16, 0);
				focusChanged = true;
			}
		} else if (state == 16) {
			updateIntro();
			// The short-circuit means stateTimer drops exactly once per tick for either value of
			// slot 0. A team whose slot 0 is 1 must also have kickoffReady set.
			if (teams[activeTeam][0] == 0 && --stateTimer <= 0 || teams[activeTeam][0] == 1 && --stateTimer <= 0 && kickoffReady) {
				mannikin.setMode(0, false);
				setState(64, 0);
				int taker = 0;
				for (int index = 10; index > 0; index -= 1) {
					if (players[activeTeam][index][51] >= 2) {
						continue;
					}
					if ((players[activeTeam][index][10] & 16777216) != 0) {
						continue;
					}
					setPlayerAction(players[activeTeam][index], activeTeam, 0, 0, 0);
					taker = index;
					break;
				}
				for (int index = 10; index > 0; index -= 1) {
					if (players[activeTeam][index][51] >= 2) {
						continue;
					}
					if (index == taker) {
						continue;
					}
					if ((players[activeTeam][index][10] & 16777216) != 0) {
						continue;
					}
					// A bit-1 pass, so the ball flies on direct velocities. passBall also resets
					// the chasers and the pass flags.
					passBall(ball, players[activeTeam][index], 1);
					setPlayerAction(players[activeTeam][index], activeTeam, 0, 0, 10);
					if (teams[activeTeam][0] == 1) {
						focusPlayer = players[activeTeam][index];
					}
					break;
				}
				kickoffReady = false;
			}
		} else if (state != 64) {
			if (state == 32 || state == 8388608) {
				stateTimer -= 1;
				if (stateTimer < 70) {
					showBanner = false;
					// ball[18] uses the packed index << 1 | team form; for example, 7 gives team
					// 1, player 3. Index 0 falls back to shooterIndex.
					int index = ball[18] >> 1;
					int side = ball[18] & 1;
					if (index == 0) {
						side = shooterIndex & 1;
						index = shooterIndex >> 1;
					}
					cameraTarget = players[side][index];
				}
				if (stateTimer == 50) {
					int scorerId = ball[18];
					int[] scorer = players[scorerId & 1][scorerId >> 1];
					int attackingSide;
					// Works out a side from the half the ball is in and teams[0][6]. A player
					// whose team differs from it is given action 87.
					if (ball[1] < 5242880) {
						if (teams[0][6] == 0) {
							attackingSide = 0;
						} else {
							attackingSide = 1;
						}
					} else {
						if (teams[0][6] == 1) {
							attackingSide = 0;
						} else {
							attackingSide = 1;
						}
					}
					if ((scorerId & 1) != attackingSide) {
						setPlayerAction(scorer, scorerId & 1, 0, 0, 87);
					}
				}
				if (stateTimer <= 0) {
					// In mode 1 the restart side depends on the ball's y compared with 3145728;
					// mode 2 always restarts with team 0. Other modes keep activeTeam.
					if (gameMode == 1) {
						if (ball[1] < 3145728) {
							activeTeam = 0;
						} else {
							activeTeam = 1;
						}
					} else if (gameMode == 2) {
						activeTeam = 0;
					}
					ball[0] = 3145728;
					ball[1] = 5242880;
					resetFormation(0, 1);
					resetFormation(1, 1);
					if (activeTeam == 0) {
						restartType = 0;
					} else {
						restartType = 1;
					}
					if (gameMode != 2) {
						setState(2097152, 8);
					} else {
						setState(8, 0);
					}
				}
			} else if (state == 16384) {
				stateTimer -= 1;
				if (stateTimer < 20) {
					showBanner = false;
				}
				if (stateTimer <= 0) {
					restartType = 2;
					// Only pending states 1024 and 8192 pass through state 2097152, and in mode 2
					// even they go straight on.
					if (pendingState != 1024 && pendingState != 8192) {
						setState(pendingState, 0);
					} else if (gameMode != 2) {
						setState(2097152, pendingState);
					} else {
						setState(pendingState, 0);
					}
				}
			} else if (state == 256) {
				// Actions 36 and 1 are left alone, so a chaser already in either is not told again
				// on every tick.
				if (firstChaser != null && firstChaser[25] != 36 && firstChaser[25] != 1) {
					setPlayerAction(firstChaser, -1, 0, 0, 36);
				}
				if (secondChaser != null && secondChaser[25] != 36 && secondChaser[25] != 1) {
					setPlayerAction(secondChaser, -1, 0, 0, 36);
				}
				if (playersInPosition()) {
					setState(128, 0);
				}
			} else if (state == 128) {
				// Moves on only while ball[0] is strictly between 0 and 6225920.
				if (ball[0] > 0) {
					if (ball[0] < 6225920) {
						setState(64, 0);
					}
				}
			} else if (state == 1024) {
				if (setPiecePlayer != null) {
					if (setPiecePlayer[25] == 12) {
						setState(2048, 0);
					}
				}
			} else if (state == 131072) {
				if (setPiecePlayer != null) {
					if (setPiecePlayer[25] == 12) {
						setState(65536, 0);
					}
				}
			} else if (state == 2048) {
				processInput();
				hudDirty = true;
				if (teams[activeTeam][0] == 1) {
					cameraTarget = cursor;
				} else {
					aimPoint[0] = 3145728;
					aimPoint[1] = ball[1];
					cameraTarget = aimPoint;
				}
				moveCursor(false);
				// Keeps the cursor in the half the ball is in, split at y 5242880, and between x
				// 1310720 and 4980736.
				if (ball[1] < 5242880) {
					if (cursor[1] > 2621440) {
						cursor[1] = 2621440;
					}
					if (cursor[1] < 100) {
						cursor[1] = 100;
					}
				} else {
					if (cursor[1] > 10485660) {
						cursor[1] = 10485660;
					}
					if (cursor[1] < 7864320) {
						cursor[1] = 7864320;
					}
				}
				if (cursor[0] < 1310720) {
					cursor[0] = 1310720;
				}
				if (cursor[0] > 4980736) {
					cursor[0] = 4980736;
				}
			} else if (state == 512) {
				stateTimer -= 1;
				if (stateTimer == 0) {
					setState(64, 0);
				}
			} else if ((state & 0x83000) != 0) {
				processInput();
				hudDirty = true;
			} else if (state == 65536) {
				boolean wasOnGround = cursorOnGround;
				processInput();
				hudDirty = true;
				cursorOnGround = true;
				if (teams[activeTeam][0] == 1) {
					cameraTarget = cursor;
				} else {
					aimPoint[0] = ball[0];
					aimPoint[1] = ball[1];
					cameraTarget = aimPoint;
				}
				moveCursor(true);
				// The cursor stays within 3276800 of the ball's y. The lower limit is 100 for slot
				// 6 equal to 1 and 0 otherwise, and the upper limit 10485760 or 10485660.
				if (teams[activeTeam][6] == 1) {
					if (cursor[1] > ball[1] + 3276800) {
						cursor[1] = ball[1] + 3276800;
					}
					if (cursor[1] > 10485760) {
						cursor[1] = 10485760;
					}
					if (cursor[1] < ball[1] - 3276800) {
						cursor[1] = ball[1] - 3276800;
					}
					if (cursor[1] < 100) {
						cursor[1] = 100;
					}
				} else {
					if (cursor[1] > ball[1] + 3276800) {
						cursor[1] = ball[1] + 3276800;
					}
					if (cursor[1] < ball[1] - 3276800) {
						cursor[1] = ball[1] - 3276800;
					}
					if (cursor[1] < 0) {
						cursor[1] = 0;
					}
					if (cursor[1] > 10485660) {
						cursor[1] = 10485660;
					}
				}
				// A raised cursor gets the narrow x range 2523136 to 3768320; on the ground it can
				// cover 0 to 6291456.
				if (cursor[2] > 0) {
					if (cursor[0] < 2523136) {
						cursor[0] = 2523136;
					}
					if (cursor[0] > 3768320) {
						cursor[0] = 3768320;
					}
				} else {
					if (cursor[0] < 0) {
						cursor[0] = 0;
					}
					if (cursor[0] > 6291456) {
						cursor[0] = 6291456;
					}
				}
				if (cursor[2] < 0) {
					cursor[2] = 0;
				}
				if (cursor[2] > 655360) {
					cursor[2] = 655360;
				}
				if (cursor[2] > 0) {
					cursorOnGround = false;
				}
				// Starts effect timer 0 whenever the cursor leaves or returns to the ground.
				if (cursorOnGround != wasOnGround) {
					effectTimers[0] = 176;
				}
			} else if (state == 33554432) {
				pointer = 0;
				if (gameMode != 3) {
					processInput();
				}
				hudDirty = true;
				if (teams[activeTeam][0] == 1) {
					cameraTarget = cursor;
				} else {
					aimPoint[0] = 3145728;
					aimPoint[1] = ball[1];
					cameraTarget = aimPoint;
				}
				// Each key flag is cleared after use, so a press moves the cursor one step: 65536
				// in height or 131072 in x. Slot 6 of the team reverses up and down.
				if (keyUp) {
					if (teams[activeTeam][6] == 0) {
						cursor[2] += 65536;
					} else {
						cursor[2] -= 65536;
					}
					keyUp = false;
				}
				if (keyDown) {
					if (teams[activeTeam][6] == 0) {
						cursor[2] -= 65536;
					} else {
						cursor[2] += 65536;
					}
					keyDown = false;
				}
				if (keyLeft) {
					cursor[0] -= 131072;
					keyLeft = false;
				}
				if (keyRight) {
					cursor[0] += 131072;
					keyRight = false;
				}
				// y is pinned to one end chosen by the ball's half, so only x and height can
				// change here.
				if (ball[1] < 5242880) {
					cursor[1] = 100;
				} else {
					cursor[1] = 10485660;
				}
				if (cursor[2] >= 0) {
					if (cursor[0] < 2523136) {
						cursor[0] = 2523136;
					}
					if (cursor[0] > 3768320) {
						cursor[0] = 3768320;
					}
				}
				if (cursor[2] < 0) {
					cursor[2] = 0;
				}
				if (cursor[2] > 655360) {
					cursor[2] = 655360;
				}
			} else if (state == 32768) {
				;
			} else if (state == 1048576) {
				cameraTarget = aimPoint;
				stateTimer -= 1;
				if (stateTimer <= 0) {
					if (gameMode == 3) {
						nextScreen = 4;
						menuSelection = -1;
						changeScreen(3);
					} else if (penaltyRounds > 0) {
						setState(4194304, -1);
					} else {
						changeScreen(14);
					}
				}
			} else if (state == 2097152) {
				// Returning here also skips the clock, ball, teams, camera and effects updates and
				// the inputDelay countdown, so everything stays frozen.
				int waiting = 0;
				return;
			} else if (state == 4194304) {
				return;
			} else if (state == 16777216) {
				if (setPiecePlayer != null) {
					if (setPiecePlayer[25] == 12) {
						setState(33554432, 0);
					}
				}
			} else if (state == 134217728) {
				// Handles only one key per tick, and moves aimX or aimY by 5 within 0 to 100.
				if (keyUp) {
					keyUp = false;
					aimY -= 5;
					if (aimY < 0) {
						aimY = 0;
					}
				} else if (keyDown) {
					keyDown = false;
					aimY += 5;
					if (aimY > 100) {
						aimY = 100;
					}
				} else if (keyLeft) {
					keyLeft = false;
					aimX -= 5;
					if (aimX < 0) {
						aimX = 0;
					}
				} else if (keyRight) {
					keyRight = false;
					aimX += 5;
					if (aimX > 100) {
						aimX = 100;
					}
				}
			} else if (state == 4) {
				stateTimer -= 1;
				if (stateTimer <= 0) {
					restartPlay();
				}
			}
		} else {
			// Only this state starts the match clock, and the game mode can still turn it off
			// below.
			pointer = 1;
			if ((ball[10] & 256) != 0) {
				int scorerId = ball[18];
				if (gameMode != 3) {
					// A ball at y exactly 5242880 fails both halves and leads to state 32.
					if ((ball[1] < 5242880 && teams[scorerId & 1][6] == 0) || (ball[1] > 5242880 && teams[scorerId & 1][6] == 1)) {
						setState(8388608, 0);
					} else {
						setState(32, 0);
					}
				} else {
					setState(32, 0);
				}
				focusPlayer = null;
				firstChaser = null;
				secondChaser = null;
			} else {
				// Counts ticks of play for the active team.
				teams[activeTeam][9] += 1;
				if (eventTimer > 0) {
					eventTimer -= 1;
					// Pending events 2 and 4 restart play at once, while 3 goes through state
					// 2097152 with 4 passed on.
					if (eventTimer == 0) {
						if (pendingEvent == 2 || pendingEvent == 4) {
							restartPlay();
						}
						if (pendingEvent == 3) {
							restartType = 2;
							setState(2097152, 4);
						}
					}
				}
				checkCollisions();
				// Mode 3 skips player input, so updatePlayerAi alone drives the players.
				if (gameMode != 3) {
					processInput();
				}
				updatePlayerAi();
			}
			// ball follows the pass curve
			if ((ball[10] & 32) != 0 && (ball[10] & 1024) == 0) {
				// For example, with ball[3] 0, step 25 and a count of 6, t = 0 + 25 * 3 = 75. The
				// count stops at 10, so t grows only up to ball[3] + 5 * step here.
				aimPoint[3] = ball[3] + ball[4] * (aimPoint[6] / 2);
				if (aimPoint[3] > 256) {
					aimPoint[3] = 256;
				}
				aimPoint[4] = ball[4];
				aimPoint[6] += 1;
				if (aimPoint[6] > 10) {
					aimPoint[6] = 10;
				}
				evalCurve(aimPoint, curveX, curveY, curveZ);
				cameraTarget = aimPoint;
			}
		}
		// modeTimer at 0 means no countdown, so the mode ends only when it goes from 1 to 0.
		if (gameMode == 4) {
			if (modeTimer > 0) {
				modeTimer -= 1;
				if (modeTimer == 0) {
					endTraining();
				}
			}
		}
		if (gameMode == 3) {
			if (modeTimer > 0) {
				modeTimer -= 1;
				if (modeTimer == 0) {
					endDemo();
				}
			}
		}
		if (gameMode == 4 || gameMode == 2 || gameMode == 3) {
			pointer = 0;
		}
		if (pointer != 0) {
			// match clock
			int elapsed = (int) System.currentTimeMillis() - matchStartTime;
			matchMinutes = elapsed / timeDivisor / 60;
			matchSeconds = elapsed / timeDivisor % 60;
			// The match cannot end while ball[10] bit 64 is set. It also cannot end with team 0
			// active and the ball's y >> 16 above 120, or with team 1 active and it below 40.
			endAllowed = (ball[10] & 64) == 0 && ((activeTeam != 0 || (ball[1] >> 16) - 120 <= 0) && (activeTeam != 1 || (ball[1] >> 16) - 40 >= 0));
			if (endAllowed) {
				// matchLength values 1 to 4 end the match at 45, 90, 15 and 30 minutes; any other
				// value never ends it here.
				if ((matchMinutes >= 45 && matchLength == 1) || (matchMinutes >= 90 && matchLength == 2) || (matchMinutes >= 15 && matchLength == 3) || (matchMinutes >= 30 && matchLength == 4)) {
					setState(1048576, 0);
				}
			}
		}
		updateBall();
		updateTeams();
		updateCamera();
		updateEffects();
		if (inputDelay > 0) {
			inputDelay -= 1;
		}
		// Counts ticks with zero ball velocity during play. After 15 of them, each team whose slot
		// 0 is 0 sends the nearest player found for activeTeam to action 34, and any movement
		// resets the count.
		if (state == 64 && ball[3] == 0 && ball[4] == 0) {
			ball[20] += 1;
			if (ball[20] > 15) {
				for (int team = 0; team < 2; team++) {
					if (teams[team][0] == 0) {
						int[] nearest = findNearestPlayer(ball, activeTeam, 1);
						if (nearest[25] != 34) {
							setPlayerAction(nearest, team, 0, 0, 34);
						}
					}
				}
			}
		} else {
			ball[20] = 0;
		}
	}
}
