/*
 * Drives the match logic of a two-team, eleven-a-side football game on a Canvas, with all state
 * kept in static fields shared by every method. The two keeper planners read the shooter and
 * ballData and write targetX, targetY, targetHeight and the two power values. They then call
 * positionPlayer and store an animation in keeper[26]. A shootout runs as startPenaltyShootout,
 * then for each kick recordPenaltyResult followed by nextPenaltyKick, which calls
 * preparePenaltyKick again until it raises the end event. updateTutorial is a per-tick state
 * machine that loads a lesson with loadTutorial and then steps players, camera and ball.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexArray;

public class palmCockatoo extends Canvas implements Runnable {

	public static int inputState;
	private static int[] actionTable;
	/**
	 * Indexed [team][slot][attribute]; indices 0 and 1 are x and y in 16.16 fixed point, 14/15 a
	 * target position and 18/19 a home position.
	 */
	private static int[][][] players;
	private static int[][][] teamObjects;
	private static int targetX;
	private static int targetY;
	private static int targetHeight;
	private static int powerSecondary;
	private static int powerPrimary;
	private static int randomFactor;
	public static int[][] teamStats;
	private static int[] ballPosition;
	private static int[] focusPosition;
	private static int currentTeam;
	public static int gameMode;
	private static int resultTimer;
	private static int matchPhase;
	public static int tutorialMode;
	/**
	 * Indexed with & 0xff, so it holds 256 steps per turn; adding 64 gives the cosine.
	 */
	private static int[] sineTable;
	private static int[] markedPlayer;
	private static int[] ballData;
	private static int kickoffX;
	private static int kickoffY;
	private static int[] shooterIndex;
	/**
	 * Two teams by eight kicks; recordPenaltyResult wraps the kick index at 8.
	 */
	private static boolean[][] penaltyResults;
	private static int penaltyRound;
	private static byte[] tutorialData;
	/**
	 * Lessons run from 1 to 8; updateTutorial leaves tutorial play after lesson 8.
	 */
	private static int tutorialLesson = 1;
	private static int tutorialOffset;
	private static int tutorialState = 0;
	private static int tutorialTimer = 0;
	private static boolean simulationEnabled = true;
	private static boolean playersFrozen = false;
	private static boolean tutorialFlag;
	private static int tutorialCounter;
	public static int nextScreen;
	public static byte[] preferredPlayers = { 2, 3, 4 };
	public static int selectedMenuItem = -1;
	private static boolean shootoutOver;
	private static boolean loaded = false;
	private static Appearance appearance;
	private static PolygonMode polygonMode;
	private static Transform transform;
	private static Camera camera;
	private static VertexArray[] vertexArrays;
	private static Mesh[] meshes;
	private static Appearance[][][] appearances;
	private static Exception lastError = null;
	private static String errorMessage = null;
	private static String errorDetail = null;
	private static int[] buffer;
	private static Image image;
	private static Image[] images;
	private static int selectedIndex = -1;
	private static int[] indexBuffer;
	private static int indexCount;

	/**
	 * Returns 4 at once when the defending keeper's state is 28; otherwise it always returns 8.
	 * For each response it picks an aim point and an animation, and cases 1 to 4, 7 and 8 also
	 * bump teamStats[currentTeam][11].
	 */
	private static int planKeeperResponse(int[] shooter, int playerIndex) {
		int state = 0;
		int keeperAction = -1;
		if (players[currentTeam ^ 1][0][25] == 28) {
			return 4;
		}
		targetY = ballData[1];
		int distance = shooter[1] - targetY >> 16;
		// randomFactor is redrawn only when this stat is 0; otherwise the value from the last plan
		// is kept.
		if (teamStats[currentTeam][0] == 0) {
			randomFactor = 50 + pika.nextRandom() & 0x3f;
			if (randomFactor > 100) {
				randomFactor = 100;
			}
		}
		int response = chooseResponse(shooter, playerIndex, distance, randomFactor);
		int baseFlags = 0;
		int[] keeper = players[currentTeam ^ 1][0];
		int direction = 1;
		targetHeight = ballData[2] >> 8;
		switch (response) {
			case 1:
				targetX = ballData[0];
				if (targetX < keeper[0]) {
					// 196608 is 3 << 16 and 524288 is 8 << 16, which are 3 and 8 whole units from
					// the keeper's x.
					if (targetX > keeper[0] - 196608) {
						targetX = keeper[0] - 196608;
					}
					if (targetX < keeper[0] - 524288) {
						targetX = keeper[0] - 524288;
					}
					targetY = keeper[1];
					keeperAction = 39;
				} else {
					if (targetX > keeper[0] + 196608) {
						targetX = keeper[0] + 196608;
					}
					if (targetX < keeper[0] + 524288) {
						targetX = keeper[0] + 524288;
					}
					targetY = keeper[1];
					keeperAction = 41;
				}
				teamStats[currentTeam][11]++;
				break;
			case 2:
				targetX = ballData[0];
				targetY = keeper[1];
				distance = keeper[30];
				targetHeight = 716800;
				targetHeight >>= 8;
				keeperAction = 49;
				teamStats[currentTeam][11]++;
				break;
			case 3:
				targetX = ballData[0];
				if (targetX < keeper[0]) {
					targetX = ballData[0];
					if (targetX > keeper[0] - 196608) {
						targetX = keeper[0] - 196608;
					}
					if (targetX < keeper[0] - 524288) {
						targetX = keeper[0] - 524288;
					}
					targetY = keeper[1];
					keeperAction = 50;
				} else {
					targetX = ballData[0];
					if (targetX > keeper[0] + 196608) {
						targetX = keeper[0] + 196608;
					}
					if (targetX < keeper[0] + 524288) {
						targetX = keeper[0] + 524288;
					}
					targetY = keeper[1];
					keeperAction = 51;
				}
				teamStats[currentTeam][11]++;
				if (targetY > 10420224) {
					targetY = 10420224;
				}
				if (targetY < 65536) {
					targetY = 65536;
				}
				break;
			case 4:
				targetX = keeper[0];
				targetY = keeper[1];
				distance = keeper[30];
				targetHeight = keeper[2] + (keeper[12] << 7);
				targetHeight >>= 8;
				keeperAction = 54;
				teamStats[currentTeam][11]++;
				break;
			case 5:
				targetX = keeper[0];
				targetY = keeper[1];
				distance = keeper[30];
				targetHeight = keeper[2] + (keeper[12] << 8) + 196608;
				targetHeight >>= 8;
				keeperAction = 52;
				break;
			case 6:
				targetX = keeper[0];
				targetY = keeper[1];
				distance = keeper[30];
				targetHeight = 0;
				targetHeight >>= 8;
				keeperAction = 55;
				break;
			case 7:
				targetX = ballData[0];
				if (targetX < keeper[0]) {
					keeperAction = 58;
				} else {
					keeperAction = 59;
				}
				teamStats[currentTeam][11]++;
				break;
			case 8:
				targetX = ballData[0];
				if (targetX < keeper[0]) {
					keeperAction = 56;
				} else {
					keeperAction = 57;
				}
				distance = 5;
				teamStats[currentTeam][11]++;
				break;
			case 10:
				{
					targetX = ballData[0];
					targetY = ballData[1];
					distance = keeper[30];
					keeperAction = 61;
					int result = 0;
					break;
				}
			default:
				break;
		}
		int result = baseFlags | 8;
		// Keeps the aim inside the pitch length of 160 << 16 with a margin of 100 at each end.
		if (targetY > 10485660) {
			targetY = 10485660;
		}
		if (targetY < 100) {
			targetY = 100;
		}
		if (distance < 0) {
			distance = -distance;
		}
		// The whole sum is shifted, because + binds tighter than >>. For example, height 0,
		// distance 20 and randomFactor 50 give 960 >> 2 = 240 here and 1280 >> 2 = 320 below; a
		// higher randomFactor lowers both.
		powerPrimary = (targetHeight * 3 >> 2) + 48 * distance * (150 - randomFactor) / 100 >> 2;
		powerSecondary = (targetHeight >> 2) + 64 * distance * (150 - randomFactor) / 100 >> 2;
		positionPlayer(keeper, currentTeam ^ 1, 0, 0, 31);
		keeper[26] = keeperAction;
		return result;
	}

	/**
	 * Always returns 0, or 4 when the keeper is in state 28 with keeper[30] at most 1. It chooses
	 * the side to cover from the keeper's x against the posts, then applies the chosen action's
	 * flags from actionTable.
	 */
	private static int planKeeperSave(int[] shooter, int playerIndex) {
		int state = 0;
		int keeperAction = -1;
		int[] keeper = players[currentTeam ^ 1][0];
		if (keeper[25] == 28 && keeper[30] <= 1) {
			return 4;
		}
		// The posts sit at 40.5 and 55.5 units, 2654208 and 3637248 in 16.16, either side of the
		// centre line at 48 units.
		int leftPostDistance = 2654208 - keeper[0];
		int rightPostDistance = 3637248 - keeper[0];
		int leftPostWeight;
		int rightPostWeight;
		// A keeper outside both posts favours the nearer one; between them, the weight of 10 goes
		// to the post with the smaller distance.
		if (leftPostDistance > 0 && rightPostDistance > 0) {
			leftPostWeight = 10;
			rightPostWeight = 1;
		} else if (leftPostDistance < 0 && rightPostDistance < 0) {
			rightPostWeight = 10;
			leftPostWeight = 1;
		} else {
			if (leftPostDistance < 0) {
				leftPostDistance = -leftPostDistance;
			}
			if (rightPostDistance < 0) {
				rightPostDistance = -rightPostDistance;
			}
			if (leftPostDistance > rightPostDistance) {
				rightPostWeight = 10;
				leftPostWeight = 1;
			} else {
				leftPostWeight = 10;
				rightPostWeight = 1;
			}
		}
		targetY = 100;
		// The goal end is y 100 by default and the far end when the opponent's stat 6 is 1 or
		// gameMode is 3.
		if (currentTeam == 1 && teamStats[0][6] == 1 || currentTeam == 0 && teamStats[1][6] == 1 || gameMode == 3) {
			targetY = 10485660;
		}
		int distance = shooter[1] - targetY >> 16;
		if (teamStats[currentTeam][0] == 0) {
			randomFactor = 50 + pika.nextRandom() & 0x3f;
			if (randomFactor > 100) {
				randomFactor = 100;
			}
		}
		int shotType;
		// In gameMode 5 the shot type is fixed by the tutorial lesson, 8 for lessons 3 and 6 and 7
		// otherwise.
		if (gameMode == 5) {
			if (tutorialLesson != 6 && tutorialLesson != 3) {
				shotType = 7;
			} else {
				shotType = 8;
			}
		} else {
			shotType = chooseShotType(shooter, playerIndex, distance, randomFactor);
		}
		int baseFlags = 0;
		int[] target = players[currentTeam ^ 1][0];
		int adjust = 0;
		targetX = target[0];
		targetHeight = 0;
		// each entry holds three ints: flags, animation, mirrored animation
		int actionFlags = actionTable[shotType * 3 + 0];
		if ((actionFlags & 1) != 0) {
			targetX = 3145728;
		} else if ((actionFlags & 2) != 0) {
			int margin = 6;
			// With 0x100 the margin grows from 6 to 519 units before the clamps to 3 to 8 units
			// from the keeper.
			if ((actionFlags & 0x100) != 0) {
				margin += 513;
			}
			if (rightPostWeight > leftPostWeight) {
				targetX = 48 - margin << 16;
				if (targetX > target[0] - 196608) {
					targetX = target[0] - 196608;
				}
				if (targetX < target[0] - 524288) {
					targetX = target[0] - 524288;
				}
			} else {
				targetX = 48 + margin << 16;
				if (targetX > target[0] + 196608) {
					targetX = target[0] + 196608;
				}
				if (targetX < target[0] + 524288) {
					targetX = target[0] + 524288;
				}
			}
		}
		if ((actionFlags & 0x40) != 0) {
			targetY = target[1];
			distance = target[30];
		}
		int animation;
		// Only flag 2 uses the third entry, the mirrored animation, when the left post carries the
		// greater weight.
		if ((actionFlags & 2) != 0) {
			if (rightPostWeight > leftPostWeight) {
				animation = actionTable[shotType * 3 + 1];
			} else {
				animation = actionTable[shotType * 3 + 2];
			}
		} else {
			animation = actionTable[shotType * 3 + 1];
		}
		// Flag 0x20 turns into 8 or 0x10, so the height branch below depends on whether
		// randomFactor exceeds 50.
		if ((actionFlags & 0x20) != 0) {
			if (randomFactor > 50) {
				actionFlags |= 8;
			} else {
				actionFlags |= 0x10;
			}
		}
		if ((actionFlags & 4) != 0) {
			// Flag 4 gives a random height of 0 to 1792 in steps of 256; flag 8 lowers 700 by
			// three times shooter[31] and floors it at 0.
			targetHeight = (pika.nextRandom() & 7) << 8;
		} else if ((actionFlags & 8) != 0) {
			targetHeight = 700 + 3 * shooter[31] * -1;
			if (targetHeight < 0) {
				targetHeight = 0;
			}
		} else if ((actionFlags & 0x10) != 0) {
			targetHeight = 1400 + 3 * shooter[31];
		} else if ((actionFlags & 0x80) != 0) {
			targetHeight = 2800;
		}
		if (shotType != 11 && shotType != 10 && shotType != 12) {
			teamStats[currentTeam][11]++;
		} else {
			// Types 10 to 12 aim halfway between the shooter's x and the nearer post, moved
			// outward. A shooter at 32 units is 8.5 units inside the left post, so the aim is 40.5
			// - 4.25 = 36.25 units.
			if (shooter[0] < 3145728) {
				int postX = 2654208;
				targetX = postX - shooter[0] >> 1;
				if (targetX < 0) {
					targetX = -targetX;
				}
				targetX = postX - targetX;
				if (shotType == 11) {
					animation = 56;
				}
			} else {
				int postX = 3637248;
				targetX = postX - shooter[0] >> 1;
				if (targetX < 0) {
					targetX = -targetX;
				}
				targetX = postX + targetX;
				if (shotType == 11) {
					animation = 57;
				}
			}
			if (shotType == 12) {
				// 2621440 is 40 << 16, so type 12 aims 40 units along y in the direction chosen by
				// shooter[20].
				targetY = shooter[20] == 0 ? shooter[1] + 2621440 : shooter[1] - 2621440;
				distance = 50;
				randomFactor = 30;
			}
		}
		if (adjust != 0) {
			if (distance > 15 && (pika.nextRandom() & 0x3f) < 31) {
				int extraFlags = actionFlags | 1;
			} else if (distance > 25 && (pika.nextRandom() & 0x3f) < 31) {
				int extraFlags = actionFlags | 2;
			}
			teamStats[currentTeam][11]++;
		}
		int result = 0;
		if (targetY > 10485660) {
			targetY = 10485660;
		}
		if (targetY < 100) {
			targetY = 100;
		}
		if (distance < 0) {
			distance = -distance;
		}
		if (targetHeight < 0) {
			targetHeight = -targetHeight;
		}
		powerPrimary = (targetHeight * 3 >> 2) + 48 * distance * (150 - randomFactor) / 100 >> 2;
		powerSecondary = (targetHeight >> 2) + 64 * distance * (150 - randomFactor) / 100 >> 2;
		positionPlayer(target, currentTeam ^ 1, 0, 0, 31);
		target[26] = animation;
		return result;
	}

	private static void setupKickoff() {
		markedPlayer = null;
		currentTeam = 0;
		// The kickoff spot is drawn from x of 48 to 85 units and y of 121 to 130 units.
		kickoffX = 3145728 + (pika.nextRandom() % 38 << 16);
		kickoffY = 7929856 + (pika.nextRandom() % 10 << 16);
		markedPlayer = null;
		ballPosition[0] = kickoffX;
		ballPosition[1] = kickoffY;
		placeBall(ballPosition);
		teamStats[0][5] = currentTeam;
		teamStats[1][5] = currentTeam;
		raiseEvent(131072, 0);
		raiseEvent(65536, 0);
		resetPlayers();
		resetBall();
		setTeamFormation(0, 5);
		setTeamFormation(1, 5);
		raiseEvent(131072, 0);
		raiseEvent(65536, 0);
		// Players left in state 73 by the resets jump straight to their target position in 14/15.
		for (int team = 0; team < 2; team++) {
			for (int slot = 0; slot < 11; slot++) {
				int[] player = players[team][slot];
				if (player[25] == 73) {
					player[0] = player[14];
					player[1] = player[15];
				}
			}
		}
	}

	private static void startPenaltyShootout() {
		shooterIndex[0] = 11;
		shooterIndex[1] = 11;
		penaltyRound = 0;
		for (int team = 0; team < 2; team++) {
			for (int kick = 0; kick < 8; kick++) {
				penaltyResults[team][kick] = false;
			}
		}
		// Each team's shooterIndex starts at 11, so the first decrement picks slot 10.
		preparePenaltyKick();
	}

	private static void preparePenaltyKick() {
		// Even rounds belong to team 0 and odd rounds to team 1.
		currentTeam = penaltyRound & 1;
		// pick the next shooter, skipping players whose state is 2
		do {
			shooterIndex[currentTeam]--;
			if (shooterIndex[currentTeam] < 0) {
				shooterIndex[currentTeam] = 10;
			}
		} while (players[currentTeam][shooterIndex[currentTeam]][51] == 2);
		positionPlayer(players[0][0], 0, 0, 0, 0);
		positionPlayer(players[1][0], 1, 0, 0, 0);
		teamObjects[currentTeam][0][10] = 0;
		teamObjects[currentTeam ^ 1][0][10] = 0;
		raiseEvent(16777216, 0);
		raiseEvent(33554432, 0);
		// This runs before placeKeeper, so the defending keeper's circle spot is then replaced by
		// its own placement.
		arrangePlayersInCircle();
		placeKeeper(currentTeam ^ 1, players[currentTeam ^ 1][0]);
		setTeamFormation(0, 5);
		setTeamFormation(1, 5);
		raiseEvent(16777216, 0);
		raiseEvent(33554432, 0);
	}

	private static void arrangePlayersInCircle() {
		int radius = 100;
		int angle = 0;
		for (int index = 0; index < 22; index++) {
			// Teams alternate by index parity, and the radius grows 80 per player while the angle
			// turns 16 of 256 steps, which lays all 22 players on a spiral around (48, 80) units.
			// The result is stored both as the current position and as the home position.
			int[] player = players[index & 1][index >> 1];
			player[18] = player[0] = 3145728 + (sineTable[angle & 0xff] * radius >> 8);
			player[19] = player[1] = 5242880 + (sineTable[angle + 64 & 0xff] * radius >> 8);
			player[21] = 0;
			radius += 80;
			angle += 16;
		}
	}

	private static void recordPenaltyResult(boolean scored) {
		penaltyResults[penaltyRound & 1][penaltyRound >> 1 & 7] = scored;
		if (scored) {
			teamStats[penaltyRound & 1][8]++;
		}
		resultTimer = 20;
	}

	private static void nextPenaltyKick() {
		penaltyRound++;
		// After ten kicks the shootout ends on any even round with unequal scores. Before that it
		// ends when one side cannot catch up: at round 6 with scores 3 and 0, team 0 leads by more
		// than 5 - 3 = 2.
		if (penaltyRound >= 10 && (penaltyRound & 1) == 0 && teamStats[0][8] != teamStats[1][8]
				|| penaltyRound < 10 && (teamStats[0][8] > teamStats[1][8] + (5 - penaltyRound / 2)
						|| teamStats[1][8] > teamStats[0][8] + (5 - (penaltyRound + 1) / 2))) {
			raiseEvent(1048576, 0);
			shootoutOver = true;
			return;
		}
		ballPosition[0] = 3145728;
		// Resets the ball to the penalty position before the next kick is set up.
		ballPosition[1] = 10485733;
		preparePenaltyKick();
	}

	/**
	 * Prefers the slot listed in preferredPlayers[order], then scans slots 10 down to 1, so the
	 * keeper in slot 0 is never returned. The result is null when every candidate has state 2 or
	 * more or flag 0x1000000 set.
	 */
	private static int[] findAvailablePlayer(int order, int team) {
		int[] candidate = players[team][preferredPlayers[order]];
		if (candidate[51] < 2 && (candidate[10] & 0x1000000) == 0) {
			return candidate;
		}
		for (int slot = 10; slot > 0; slot--) {
			int[] player = players[team][slot];
			if (player[51] < 2 && (player[10] & 0x1000000) == 0) {
				return player;
			}
		}
		return null;
	}

	private static void resetPlayerPositions() {
		resetPlayers();
		for (int team = 0; team < 2; team++) {
			for (int slot = 0; slot < 11; slot++) {
				int[] player = players[team][slot];
				player[0] = player[18];
				player[1] = player[19];
				player[14] = player[18];
				player[15] = player[19];
				// A player whose attribute 43 is 1 gets (4 - 1) * 8 = 24.
				player[27] = (4 - player[43]) * 8;
			}
		}
		raiseEvent(8, 0);
		matchPhase = 2;
		inputState = 0;
	}

	private static void setPlayerAction(int[] player, int action) {
		player[23] = action;
		// player[22] survives only when the new action is 28 or 0.
		if (action != 28 && action != 0) {
			player[22] = 0;
		}
	}

	private static int baseRating(int[] player) {
		return 10;
	}

	/**
	 * The resource begins with a table of 4-byte little-endian lesson lengths. The offset is the
	 * sum of the lengths of all earlier lessons plus a fixed 36-byte header, so lesson 2 starts at
	 * entry 0 plus entry 1 plus 36.
	 */
	private static void loadTutorial(int lesson) {
		tutorialMode = 1;
		if (tutorialData == null) {
			tutorialData = pika.loadResource("tutorial", 1121);
		}
		tutorialOffset = 0;
		// add up the little-endian lengths of all earlier lessons
		while (--lesson >= 0) {
			int length = (tutorialData[(lesson << 2) + 0] & 0xff) << 0 | (tutorialData[(lesson << 2) + 1] & 0xff) << 8
					| (tutorialData[(lesson << 2) + 2] & 0xff) << 16
					| (tutorialData[(lesson << 2) + 3] & 0xff) << 24;
			tutorialOffset += length;
		}
		tutorialOffset += 36;
	}

	private static void updateTutorial() {
		// State 0 loads the lesson, 1 waits 30 ticks, 2 waits for input, 3 runs play, 4 counts
		// down to leave and 5 moves to the next lesson.
		switch (tutorialState) {
			case 0:
				// Drops the old data and calls System.gc before loadTutorial reads the resource
				// again.
				tutorialData = null;
				System.gc();
				tutorialFlag = false;
				loadTutorial(tutorialLesson);
				tutorialState = 1;
				tutorialTimer = 30;
				break;
			case 1:
				if (--tutorialTimer < 0) {
					tutorialState = 3;
					tutorialTimer = 0;
				}
				break;
			case 2:
				if (inputState != 0) {
					tutorialState = 3;
					tutorialTimer = 0;
				}
				break;
			case 3:
				{
					int step = 0;
					playersFrozen = false;
					tutorialCounter = 64;
					processInput();
					focusPosition = ballPosition;
					if (simulationEnabled) {
						for (int team = 0; team < 2; team++) {
							for (int slot = 0; slot < 11; slot++) {
								int[] player = players[team][slot];
								// Shifting by 8 before squaring keeps dx * dx inside int range;
								// after >> 16 the square root is in whole units.
								int dx = ballPosition[0] - player[0] >> 8;
								int dy = ballPosition[1] - player[1] >> 8;
								player[29] = pika.angle(dx, dy) & 0xff;
								player[30] = pika.sqrt(dx * dx + dy * dy >> 16);
								movePlayer(player, team);
								// Clamping happens after movePlayer and before collisions, keeping
								// each player within 96 by 160 units.
								if (player[0] < 0) {
									player[0] = 0;
								}
								if (player[0] > 6291456) {
									player[0] = 6291456;
								}
								if (player[1] < 0) {
									player[1] = 0;
								}
								if (player[1] > 10485760) {
									player[1] = 10485760;
								}
								resolveCollisions(player, slot << 1 | team);
								boolean touching = checkBallContact(player, team);
								// A player other than the keeper who has flag 0x400 but no ball
								// contact is marked. The flag is then cleared on the player and on
								// both team objects so that it lasts only one tick.
								if ((player[10] & 0x400) != 0 && !touching && slot != 0) {
									markPlayer(player, team);
								}
								player[10] &= ~0x400;
								teamObjects[team][0][10] &= ~0x400;
								teamObjects[team][1][10] &= ~0x400;
								if (!playersFrozen) {
									if (player[23] == 28 && player[42] == 0) {
										player[23] = 31;
									}
									animatePlayer(player);
								}
							}
						}
						updateCamera();
						updateBall();
					}
					break;
				}
			case 4:
				if (--tutorialTimer < 0) {
					nextScreen = 4;
					selectedMenuItem = -1;
					changeScreen(3);
				}
				break;
			case 5:
				tutorialOffset = 0;
				tutorialLesson++;
				// After lesson 8 play stops and state 4 waits 30 ticks before returning to screen
				// 3 with nextScreen 4.
				if (tutorialLesson > 8) {
					tutorialState = 4;
					tutorialTimer = 30;
					break;
				}
				tutorialState = 0;
				tutorialTimer = 0;
				break;
			default:
				break;
		}
	}
}
