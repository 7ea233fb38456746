/*
 * Steers units on two sides: a direction input becomes an eight-way turn of at most one step, the
 * computer side picks which unit to follow with some hysteresis, teammates and opponents ahead or
 * behind are scored by distance and angle, and action codes are drawn from random tables that
 * depend on position. All state is static and shared, with angles on a 256-step circle and
 * positions shifted right by 16 to get whole units. updateFacing and chooseFrontTarget share
 * cooldown2, so a turn holds off re-picking targets, and selectTarget asks shouldHoldTarget first
 * and clears goalScored after every pass.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Mesh;

public class palmCockatoo extends Canvas implements Runnable
{
	/**
	 * Indexed as [side][slot][field]; the loops visit slots 1 to 10, and slot 0 of the other side
	 * is read as a reference unit. Fields 0 and 1 are positions, 16 and 29 are angles, 25 is a
	 * state code and 30 is compared as a distance.
	 */
	private static int[][][] units;
	
	private static int aggression;
	private static int[] targetX;
	private static int[] targetY;
	public static int[][] birdConfig;
	/**
	 * Field 19 holds the heading written by updateFacing, fields 3 and 4 give a movement angle,
	 * field 10 holds flag bits and field 18 shifted right by one picks a slot.
	 */
	private static int[] ballState;
	private static int bonusTime;
	private static int activeSide; // index of the controlled side in units
	private static int[] frameBufA;
	private static int[] frameBufB;
	/**
	 * cooldown3 and lastFrame together make updateFacing ignore a repeat of the same input until
	 * cooldown3 runs out.
	 */
	private static int cooldown3;
	private static int lastFrame;
	public static int difficulty;
	/**
	 * Read with indices masked by 0xff, and with 64 added to get the value a quarter turn later,
	 * so it needs 256 entries.
	 */
	private static int[] sinTable;
	private static int[] firstPoint;
	private static int[] activePlayer;
	private static int[] closestFront;
	private static int[] altEntity;
	private static int[] sideBest;
	private static int[] sideRear;
	private static int[] cursorPos;
	/**
	 * Set to 3 or 5 by updateFacing and to 5 by chooseFrontTarget; while it is above zero, small
	 * heading changes do not trigger a new target pick.
	 */
	private static int cooldown2;
	private static int lastRepathAngle;
	private static boolean finished;
	private static boolean fireB;
	private static boolean aimAssist, goalScored, keepRear, keepFront;
	private static int aimMode;
	private static int lifeA, lifeB, inputFlags;
	
	public static boolean flipped = false;
	private static boolean aiFlag = false;
	private static Appearance appearance;
	private static Mesh mesh;
	private static Mesh[] meshes;
	private static int meshIndex;
	private static Image[] images;
	
	
	private static void updateFacing(int[] unit, int frame)
	{
		// A frame of 0 is no direction and leaves everything unchanged.
		if (frame == 0) { return; }
		if (cooldown3 > 0 && lastFrame == frame)
		{
			return;
		}
		int newpos;
		// table A when "difficulty is 2 or 4" agrees with flipped
		if ((difficulty != 2 && difficulty != 4 || flipped) && (difficulty == 2 || difficulty == 4 || !flipped))
		{
			newpos = frameBufA[frame];
		} else
		{
			newpos = frameBufB[frame];
		}
		
		// Rounds the 256-step angle to one of eight 32-step sectors; for example 24 + 8 = 32,
		// shifted right by 5 gives sector 1.
		int cur = unit[16] + 8 >> 5;
		
		int dir = newpos - cur;
		
		int state = 0;
		// These pairs lie far apart on the circle; forcing dir to plus or minus 2 turns them into
		// a single step in a fixed direction instead of a jump.
		if ((newpos == 1 && cur == 7) || (newpos == 0 && cur == 6) || (newpos == 6 && cur == 3)
				|| (newpos == 0 && cur == 5) || (newpos == 2 && cur == 7) || (newpos == 4 && cur == 1))
		{
			dir = 2;
		}
		
		if ((newpos == 7 && cur == 1) || (newpos == 6 && cur == 0) || (newpos == 0 && cur == 3)
				|| (newpos == 2 && cur == 5) || (newpos == 4 && cur == 7) || (newpos == 6 && cur == 1))
		{
			dir = -2;
		}
		
		int absdir = dir;
		if (absdir < 0)
		{
			absdir = -absdir;
		}
		
		// A gap of two sectors moves only one sector: cur 1 and newpos 3 give dir 2, so newpos
		// becomes 2. The & 7 wraps cur 7 + 1 back to 0.
		if (absdir == 2)
		{
			if (dir > 0)
			{
				state = cur + 1;
			} else
			{
				state = cur - 1;
			}
			
			newpos = state & 7;
			cooldown2 = 3;
		} else
		{
			cooldown2 = 5;
		}
		
		cooldown3 = 3;
		lastFrame = frame;
		
		// Turns the sector back into an angle, for example sector 2 gives 64.
		int angle = newpos << 5;
		
		if (unit[25] == 9)
		{
			// Circular distance between the old and new heading; above 110 (nearly a half turn of
			// 128) the unit is moved into state 32 through applyState.
			int tatr = ballState[19] - angle;
			if (tatr < 0)
			{
				tatr = -tatr;
			}
			if (tatr > 128)
			{
				tatr = 256 - tatr;
			}
			
			if (tatr > 110 && unit[25] != 32)
			{
				applyState(unit, activeSide, 0, 0, 32);
			}
			
			ballState[19] = angle;
			
		} else if (unit[25] == 13)
		{
			int[] unit2 = units[activeSide][ballState[18] >> 1];
			int tatr = unit[29] - angle;
			// ts records which way the turn runs and is flipped when the raw difference wraps past
			// half a circle.
			int ts = tatr > 0 ? 1 : -1;
			
			if (tatr < -128 || tatr > 127)
			{
				ts *= -1;
			}
			
			if (tatr < 0)
			{
				tatr = -tatr;
			}
			
			if (tatr > 128)
			{
				tatr = 256 - tatr;
			}
			
			// Only when the unit is already within 16 steps of unit[29] and close (unit[30] under
			// 7) is the heading bent. It aims at a point beside unit2, offset 16 steps either side
			// of unit2's heading, with the side chosen by ts; otherwise it snaps to unit[29].
			if (tatr < 16 && unit[30] < 7)
			{
				if ((ballState[10] & 128) != 0x0
						&& unit2[25] == 9 && unit2[30] < unit[30])
				{
					tatr = unit[29] - unit2[17];
					ts = tatr > 0 ? 1 : -1;
					
					if (tatr < -128 || tatr > 128)
					{
						ts *= -1;
					}
					
					if (tatr < 0)
					{
						tatr = -tatr;
					}
					
					if (tatr > 128)
					{
						tatr = 256 - tatr;
					}
					
					if (ts == -1)
					{
						angle = (pika.angle(
								((unit2[0] + (sinTable[(unit2[17] + 16 & 0xff)] << 1)) - unit[0]) >> 8,
								((unit2[1] + (sinTable[((unit2[17] + 16 + 64) & 0xff)] << 1)) - unit[1])
										>> 8));
					} else
					{
						angle = (pika.angle(
								((unit2[0] + (sinTable[(unit2[17] - 16 & 0xff)] << 1)) - unit[0]) >> 8,
								((unit2[1] + (sinTable[((unit2[17] - 16 + 64) & 0xff)] << 1)) - unit[1])
										>> 8));
					}
					
				} else
				{
					angle = unit[29];
				}
			}
			
			unit[16] = angle;
		} else if (unit[25] == 12)
		{
			unit[16] = angle;
		}
	}
	
	//false keeps the current target, true lets a new one be selected
	private static boolean shouldHoldTarget()
	{
		int side = -1;
		// side is the opposite of the side whose birdConfig entry 0 is zero.
		if (birdConfig[0][0] == 0)
		{
			side = 1;
		} else
		{
			side = 0;
		}
		
		if (firstPoint == null)
		{
			return true;
		}
		
		int unitState = firstPoint[25];
		// While the controlled side is the picking side and the unit is in any non-zero state, the
		// current pick is kept.
		if (activeSide == side && unitState != 0)
		{
			return false;
		}
		
		if (goalScored || (firstPoint[27] > 0 && firstPoint[25] != 32))
		{
			return true; //reselect
		}
		
		int tatr = pika.angle(ballState[3], ballState[4]);
		int rank = firstPoint[30];
		// Adding 128 reverses unit[29] before comparing it with the ball's movement angle. For
		// example 10 + 128 = 138 against 150 gives 12, inside the 64-step quarter turn, so a rank
		// under 25 keeps the target.
		int tatr2 = ((firstPoint[29] + 128) & 0xff) - tatr;
		
		if (tatr2 < 0)
		{
			tatr2 = -tatr2;
		}
		
		if (tatr2 > 128)
		{
			tatr2 = 256 - tatr2;
		}
		
		if (rank < 25 && tatr2 < 64)
		{
			return false; //dont reselect
		} else if (activePlayer != null)
		{
			tatr = firstPoint[29] & 0xff;
			// activePlayer[20] of 128 or 0 selects which half of the circle counts as favourable;
			// favourable facings keep the target up to rank 50, the others only up to 30. With
			// activePlayer null, anything past the first test is re-picked.
			if ((activePlayer[20] == 128 && (tatr > 192 || tatr < 64))
					|| ((activePlayer[20] == 0) && (tatr <= 192 && tatr >= 64)))
			{
				if (rank < 50)
				{
					return false; //dont reselect
				}
			} else
			{
				if (rank < 30)
				{
					return false; //dont reselect
				}
			}
		}
		
		return true; //reselect
	}
	
	//ai selecting new target if necessary
	private static void selectTarget()
	{
		if (!shouldHoldTarget())
		{
			return;
		}
		
		// Each pair is {best distance, slot}; slot -1 means none found, and since slots start at 1
		// the later > 0 tests mean a candidate exists.
		int[] closest = new int[] { 1000, -1 };
		int[] closest2 = new int[] { 1000, -1 };
		int[] closest3 = new int[] { 1000, -1 };
		int[] nearest = new int[] { 1000, -1 };
		int ballAngle = pika.angle(ballState[3], ballState[4]);
		int side = 0;
		
		if (birdConfig[0][0] == 0)
		{
			side = 1;
		}
		
		for (int i = 1; i < 11; i++)
		{
			int[] unit = units[side][i];
			
			if (unit[27] > 0 && unit[25] != 74)
			{
				continue;
			}
			
			if (unit[25] == 38 || unit[25] == 37)
			{
				continue;
			}
			
			// Right after a goal, the previously picked slot is excluded so a different unit is
			// chosen.
			if (goalScored && firstPoint != null && i == firstPoint[13])
			{
				continue;
			}
			
			int tatr2 = 0;
			int tatr = 0;
			
			if ((ballState[10] & 32) == 0)
			{
				tatr2 = unit[30];
				tatr = (unit[29] + 128) & 0xFF;
			} else
			{ // distance and angle from the target point
				// Measures from targetX[3] and targetY[3], which are shifted up by 16 to match
				// unit positions, and turns the difference back into whole units before the square
				// root.
				int tatr3 = (targetX[3] << 16) - unit[0] >> 16;
				int tatr4 = (targetY[3] << 16) - unit[1] >> 16;
				tatr2 = pika.isqrt(tatr3 * tatr3 + tatr4 * tatr4);
				tatr = pika.angle(tatr3, tatr4);
			}
			
			int tatr3 = tatr - ballAngle;
			
			if (tatr3 < 0)
			{
				tatr3 = -tatr3;
			}
			
			if (tatr3 > 128)
			{
				tatr3 = 256 - tatr3;
			}
			
			// The thresholds match shouldHoldTarget, so a freshly picked unit is not dropped on
			// the next call. A unit taken as closest is not offered to the two softer lists but
			// can still become nearest.
			if (tatr2 < closest[0] && tatr2 < 25 && tatr3 < 64)
			{
				closest[0] = tatr2;
				closest[1] = i;
			} else if (activePlayer != null)
			{
				int facing = unit[29] & 0xff;
				if ((activePlayer[20] == 128 && (facing > 192 || facing < 64))
						|| ((activePlayer[20] == 0) && (facing <= 192 && facing >= 64)))
				{
					if (tatr2 < 50 && tatr2 < closest2[0])
					{
						closest2[0] = tatr2;
						closest2[1] = i;
					}
				} else
				{
					if (tatr2 < 30 && tatr2 < closest3[0])
					{
						closest3[0] = tatr2;
						closest3[1] = i;
					}
				}
			}
			
			if (tatr2 < nearest[0])
			{
				nearest[0] = tatr2;
				nearest[1] = i;
			}
			
		}
		
		// Priority is closest, then the favourable-half pick, then the other half, then plain
		// nearest; nothing changes unless birdConfig[side][0] is 1, but goalScored is cleared in
		// every case.
		if (birdConfig[side][0] == 1)
		{
			if (closest[1] > 0)
			{
				firstPoint = units[side][closest[1]];
			} else if (closest2[1] > 0)
			{
				firstPoint = units[side][closest2[1]];
			} else if (closest3[1] > 0)
			{
				firstPoint = units[side][closest3[1]];
			} else if (nearest[1] > 0)
			{
				firstPoint = units[side][nearest[1]];
			}
		}
		
		goalScored = false;
	}
	
	private static int angleDelta(int first, int second)
	{
		// Circular gap between two 256-step angles; for example 10 and 250 give 240, and 255 - 240
		// = 15.
		int tatr = first - second;
		if (tatr < 0) { tatr = -tatr; }
		if (tatr > 128)
		{
			tatr = 255 - tatr;
		}
		return tatr;
	}
	
	private static void chooseFrontTarget(int[] unit2)
	{
		// Holds off re-picking during the cooldown unless the heading has swung 32 steps or more
		// from the last re-pick.
		if (cooldown2 > 0 && angleDelta(lastRepathAngle, ballState[19]) < 32)
		{
			return;
		}
		
		int[] prevFront = closestFront;
		int[] prevAlt = altEntity;
		int wdist = 256;
		int best0 = (1 << 30);
		int best1 = (1 << 30);
		int frontRange = 45;
		int rearRange = 90;
		
		// Bit 256 of inputFlags narrows the rear band, moving the split to 55 and the rear limit
		// to 65.
		if ((inputFlags & 256) != 0)
		{
			frontRange = 55;
			rearRange = 65;
		}
		
		if (!keepFront)
		{
			closestFront = null;
		}
		if (!keepRear)
		{
			altEntity = null;
		}
		
		for (int i = 1; i < 11; i++)
		{
			int[] unit = units[activeSide][i];
			
			// Skips the unit whose slot unit2[13] names, along with units where unit[51] is 2 or
			// more or bit 0x1000000 of field 10 is set.
			if (unit2[13] == i)
			{
				continue;
			}
			
			if (unit[51] >= 2)
			{
				continue;
			}
			
			if ((unit[10] & 0x1000000) != 0)
			{
				continue;
			}
			
			int tatr = ballState[19];
			
			if (aimAssist && (aimMode == 0 || aimMode == 1))
			{ // measure against a fixed point instead
				// (3 << 20) equals 48 << 16, so the fixed point is x 48 and y 15 or 145, picked by
				// birdConfig[activeSide][6].
				int tatr2 = (3 << 20) - unit2[0];
				int tatr3 = 0;
				
				if ((activeSide == 0 && birdConfig[0][6] == 1)
						|| (activeSide == 1 && birdConfig[1][6] == 1))
				{
					tatr3 = (15 << 16) - unit2[1];
				} else
				{
					tatr3 = (145 << 16) - unit2[1];
				}
				
				tatr = pika.angle(tatr2, tatr3);
			}
			
			int tatr2 = unit[29] + 128 & 0xff;
			
			int tatr3 = angleDelta(tatr2, tatr);
			
			int dist = unit[30];
			
			if (dist < frontRange)
			{
				if (!keepFront)
				{
					// Lower scores win; for example distance 20 and gap 30 score 20*640 + 30*426 =
					// 25580. Only candidates within a quarter turn count.
					int tatr4 = dist * 640 + tatr3 * 426;
					
					if (tatr3 < 64 && tatr4 < best0)
					{
						best0 = tatr4;
						closestFront = unit;
					}
				}
			} else if (!keepRear)
			{
				int tatr4 = dist * 640 + tatr3 * 426;
				
				// A rear candidate only needs a gap under 10 and a distance inside the rear range,
				// so the last such slot in the loop is kept.
				if (tatr3 < 10 && dist < rearRange)
				{
					best1 = tatr4;
					altEntity = unit;
				}
			}
		}
		
		// Any change of either choice, including one cleared to null, restarts the cooldown and
		// records the heading it was made at.
		if (prevFront != closestFront || prevAlt != altEntity)
		{
			cooldown2 = 5;
			lastRepathAngle = ballState[19];
		}
	}
	
	private static void chooseRearTarget(int[] unit2)
	{
		int wdist = 256;
		int best0 = (1 << 30);
		int best1 = (1 << 30);
		int tatr3 = 45;
		int tatr4 = 90;
		
		if ((inputFlags & 256) != 0)
		{
			tatr3 = 55;
			tatr4 = 65;
		}
		
		if (!keepFront)
		{
			sideBest = null;
		}
		if (!keepRear)
		{
			sideRear = null;
		}
		
		for (int i = 1; i < 11; i++)
		{
			// Same scoring as chooseFrontTarget, but over the other side's units, measured against
			// unit2[17], with an angle weight of 226 and no cooldown.
			int[] unit = units[activeSide ^ 1][i];
			
			if (unit[51] == 2)
			{
				continue;
			}
			
			if ((unit[10] & 0x1000000) != 0)
			{
				continue;
			}
			
			int tatr = unit2[17];
			
			if (aimAssist && (aimMode == 0 || aimMode == 1))
			{ // measure against a fixed point instead
				int tatr5 = (3 << 20) - unit2[0];
				int tatr6 = 0;
				
				if ((activeSide == 0 && birdConfig[0][6] == 1)
						|| (activeSide == 1 && birdConfig[1][6] == 1))
				{
					tatr6 = (15 << 16) - unit2[1];
				} else
				{
					tatr6 = (145 << 16) - unit2[1];
				}
				
				tatr = pika.angle(tatr5, tatr6);
			}
			
			int tatr2 = ((unit[29] + 128) & 0xff) - tatr;
			int tatr5 = unit[30];
			
			if (tatr2 < 0)
			{
				tatr2 = -tatr2;
			} else if (tatr2 > 128)
			{
				tatr2 = 255 - tatr2;
			}
			
			// Within the split distance a unit can become sideBest; beyond it, the last unit with
			// a gap under 10 inside the rear range becomes sideRear.
			if (tatr5 < tatr3)
			{
				if (!keepFront)
				{
					int tatr6 = tatr5 * 640 + tatr2 * 226;
					
					if (tatr2 < 64 && tatr6 < best1)
					{
						best1 = tatr6;
						sideBest = unit;
					}
				}
				
			} else if (!keepRear)
			{
				int tatr6 = tatr5 * 640 + tatr2 * 226;
				
				if (tatr2 < 10 && tatr5 < tatr4)
				{
					best0 = tatr6;
					sideRear = unit;
				}
			}
			
		}
	}
	
	private static boolean isAttackPressed()
	{
		// When birdConfig[activeSide][0] is 0 no input bits are needed; otherwise at least one bit
		// of the mask 532736 must be set in inputFlags.
		if (birdConfig[activeSide][0] == 0)
		{
			if (finished || fireB)
			{
				return true;
			}
		} else if ((inputFlags & 532736) != 0)
		{
			if (finished || fireB)
			{
				return true;
			}
		}
		return false;
	}
	
	private static int pickAction(int[] unit, int player, int offset, int distance)
	{
		int[][] tatr0 = new int[4][2];
		int[] tatr1 = new int[] { 0, 0 };
		int netline = cursorPos[0] - ((lifeA - 50 << 8) * aggression >> 2);
		int tatr3 = (cursorPos[0] >> 8) + ((lifeB - 50) * aggression >> 2);
		int cursorX = cursorPos[0];
		int cursorZ = cursorPos[2] >> 8;
		
		int[] bball = units[player ^ 1][0];
		
		// four points: ball, cursor and the two ends of a horizontal line
		tatr0[0][0] = ballState[0] >> 16;
		tatr0[0][1] = ballState[1] >> 16;
		tatr0[1][0] = cursorX >> 16;
		tatr0[1][1] = cursorPos[1] >> 16;
		tatr0[2][0] = 0;
		tatr0[2][1] = (birdConfig[player][6] == 0) ? 160 : 0;
		tatr0[3][0] = 96;
		tatr0[3][1] = tatr0[2][1];
		
		pika.intersect(tatr0, tatr1);
		
		int tatr5 = 0;
		
		// The x result is shifted back to the position scale and has to lie strictly between the
		// two bounds, or the method returns 10.
		if ((tatr1[0] << 16) > 2588672 && (tatr1[0] << 16) < 3702784)
		{
			tatr5 = 1;
		}
		
		// Horizontal distance from the cursor to the other side's slot 0 unit; under 196608 (3 <<
		// 16) the choice depends on cursor height and bonusTime, otherwise it is random.
		int tatr3a = cursorX - bball[0];
		if (tatr3a < 0) { tatr3a = -tatr3a; }
		int tatr3b = cursorPos[1] - bball[1];
		if (tatr3b < 0) { tatr3b = -tatr3b; }
		
		if (tatr5 != 0)
		{
			if (tatr3a < 196608)
			{
				// cursorZ drops the low 8 bits of cursorPos[2], and shifting it back keeps those
				// comparisons on the same scale as the constants.
				if (cursorZ << 8 < 409600 && bonusTime <= 50)
				{
					if (cursorZ << 8 < 313344 && bonusTime <= 25)
					{
						return 6;
					}
					if (cursorZ << 8 >= 716800)
					{
						return 10;
					}
					return 4;
				}
				if (bonusTime > 50)
				{
					return 2;
				}
				return 5;
			}
			// Four equal cases, two of them returning 7, so 7 comes up half the time and 1 and 3 a
			// quarter each.
			switch ((pika.nextRandom() & 255) % 4)
			{
				case 0:
					return 7;
				case 1:
					return 1;
				case 2:
					return 3;
				case 3:
					return 7;
				default:
					return 1;
			}
		}
		return 10;
	}
	
	
	private static int pickStance(int[] unit, int player, int offset, int distance)
	{
		
		int[] unit2 = units[player ^ 1][0];
		
		// Angle from the other side's slot 0 unit to this unit, used below for the facing windows.
		int dir = pika.angle(
				(unit[0] - unit2[0] >> 16),
				(unit[1] - unit2[1] >> 16));
		
		int tatr3 = 0;
		
		// Measures x from the nearer of two fixed positions, left or right of 2654208.
		if (unit[0] < 2654208)
		{
			tatr3 = unit[0] - 2654208;
		} else
		{
			tatr3 = unit[0] - 3637248;
		}
		
		int bnet;
		
		// unit[20] of 0 measures y from 160 and sets bnet to 160 minus the reference unit's y; any
		// other value measures from 0.
		if (unit[20] == 0)
		{
			
			int tatr4 = pika.angle((tatr3 >> 16), (unit[1] - (160 << 16)) >> 16);
			
			bnet = (160 << 16) - unit2[1] >> 16;
			
			// Inside the 64–96 or 160–192 windows the result is random: 10 or 4 when bonusTime is
			// over 50, otherwise 11 or 6.
			if ((tatr4 > 160 && tatr4 < 192) || (tatr4 > 64 && tatr4 < 96))
			{
				if (bonusTime > 50)
				{
					switch ((pika.nextRandom() & 127) % 2)
					{
						case 0:
							return 10;
						case 1:
							return 4;
					}
				} else
				{
					switch ((pika.nextRandom() & 255) % 2)
					{
						case 0:
							return 11;
						case 1:
							return 6;
					}
				}
			}
		} else
		{
			int tatr4 = pika.angle((tatr3 >> 16), (unit[1] >> 16));
			
			bnet = (unit2[1] >> 16);
			
			if ((tatr4 > 160 && tatr4 < 192) || (tatr4 > 64 && tatr4 < 96))
			{
				if (bonusTime > 50)
				{
					switch ((pika.nextRandom() & 127) % 2)
					{
						case 0:
							return 10;
						case 1:
							return 4;
					}
				} else
				{
					switch ((pika.nextRandom() & 255) % 2)
					{
						case 0:
							return 11;
						case 1:
							return 6;
					}
				}
			}
		}
		
		if (offset < 0)
		{
			offset = -offset;
		}
		
		// Thresholds grow with unit[31] and unit[32]; for example unit[31] of 40 gives 25 + 5 =
		// 30, so an offset of -45 counts as 45 and returns 10.
		if (offset > 25 + (unit[31] >> 3))
		{
			if (offset < 60)
			{
				return 10;
			} else
			{
				return 12;
			}
		} else if (offset > 25 + (unit[32] >> 3))
		{
			return 11;
		} else if (distance < 50)
		{
			if (bnet < 10)
			{
				switch ((pika.nextRandom() & 255) % 3)
				{
					case 0:
						return 1;
					case 1:
						return 8;
					case 2:
						return 3;
				}
			} else
			{
				if (unit[20] == 0)
				{
					// This window covers dir 105 to 151 for unit[20] of 0, and 233 to 256 or 0 to
					// 23 for the other side. Inside it, 6 and 8 each come up in two cases out of
					// six.
					if (dir > 104 && dir < 152)
					{
						switch ((pika.nextRandom() & 255) % 6)
						{
							case 0:
								return 6;
							case 1:
								return 6;
							case 2:
								return 4;
							case 3:
								return 1;
							case 4:
								return 8;
							case 5:
								return 8;
						}
					} else
					{
						switch ((pika.nextRandom() & 255) % 3)
						{
							case 0:
								return 1;
							case 1:
								return 8;
							case 2:
								return 8;
						}
					}
				} else
				{
					if ((dir > 232 && dir <= 256) || (dir < 24 && dir >= 0))
					{
						switch ((pika.nextRandom() & 255) % 6)
						{
							case 0:
								return 6;
							case 1:
								return 6;
							case 2:
								return 4;
							case 3:
								return 1;
							case 4:
								return 8;
							case 5:
								return 8;
						}
					} else
					{
						switch ((pika.nextRandom() & 255) % 3)
						{
							case 0:
								return 1;
							case 1:
								return 8;
							case 2:
								return 8;
						}
					}
				}
			}
		} else
		{
			if (bnet < 10)
			{
				if (unit[20] == 0)
				{
					if (dir > 104 && dir < 152)
					{
						switch ((pika.nextRandom() & 255) % 5)
						{
							case 0:
								return 2;
							case 1:
								return 4;
							case 2:
								return 7;
							case 3:
								return 7;
							case 4:
								return 11;
						}
					} else
					{
						switch ((pika.nextRandom() & 255) % 5)
						{
							case 0:
								return 3;
							case 1:
								return 4;
							case 2:
								return 7;
							case 3:
								return 7;
							case 4:
								return 11;
						}
					}
				} else
				{
					if ((dir > 232 && dir <= 256) || (dir < 24 && dir >= 0))
					{
						switch ((pika.nextRandom() & 255) % 5)
						{
							case 0:
								return 2;
							case 1:
								return 4;
							case 2:
								return 7;
							case 3:
								return 7;
							case 4:
								return 11;
						}
					} else
					{
						switch ((pika.nextRandom() & 255) % 5)
						{
							case 0:
								return 3;
							case 1:
								return 4;
							case 2:
								return 7;
							case 3:
								return 7;
							case 4:
								return 11;
						}
					}
				}
			} else
			{
				// Far from the reference line and not near it on y, six equally likely codes.
				switch ((pika.nextRandom() & 255) % 6)
				{
					case 0:
						return 1;
					case 1:
						return 4;
					case 2:
						return 6;
					case 3:
						return 7;
					case 4:
						return 10;
					case 5:
						return 11;
				}
			}
		}
		return 3;
	}
	
}
