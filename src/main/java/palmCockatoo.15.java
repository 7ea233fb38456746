/*
 * Drives a smoothed 3D camera for a ball game from shared static state. updateCamera reads the
 * ball, players, cursor and input flags, picks a camera mode and a look target, and resolves that
 * mode's cameraPresets row into a position, tilt, yaw and distance. The new values are clamped to
 * the field, eased toward the previous call's values, and stored back as the previous values, so
 * the method must run once per frame with that state in place. Its last step picks one of eight
 * yaw sectors and copies that sector's frameTable row into both frame buffers.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class palmCockatoo extends Canvas implements Runnable
{
    /**
     * Indexed [team][player][field]. Fields 0 and 1 are 16.16 fixed-point positions, converted to
     * world units the same way as the ball, and field 17 is a heading on a 256-step circle.
     */
    private static int[][][] units;
    private static int phase;
    public static int[][] birdConfig;
    /**
     * Fields 0 to 2 are the ball's 16.16 fixed-point x, y and height. Bit 64 of field 10 forces
     * the fastest smoothing, and field 18 packs a player index above a one-bit team.
     */
    private static int[] ballState;
    private static int activeSide;
    private static int[] frameBufA;
    private static int[] frameBufB;
    private static int frameOffset;
    private static int frameCount;
    private static int frameIndex;
    public static int matchMode;
    private static int stateTimer;
    public static int difficulty;
    private static int animIndex = 0;
    private static int[] activePlayer;
    private static int[] ballPlayer;
    private static int[] receiverPos;
    private static int[] cursorPos;
    private static boolean dropPending;
    /**
     * Compared for equality with single flag values, so a branch in updateCamera matches only when
     * exactly that one mode flag is set. The value from the previous call is kept in lastKeyCode.
     */
    private static int inputFlags;
    private static float yawAngle;
    private static float tiltAngle;
    private static float cameraDistance;
    /**
     * Eased camera position. For preset type 0 it holds the look target, and for type 2 it holds
     * the eye position.
     */
    private static float[] cameraPos = new float[3];
    /**
     * The previous call's smoothed values. Each call eases from these toward the new ones, and
     * resetCamera copies the new values in first so the camera jumps.
     */
    private static float[] lastCameraPos = new float[3];
    private static float lastYaw = 0.0F;
    private static float lastTilt = 0.0F;
    private static boolean resetCamera = false;
    /**
     * Divisor for the easing: each call covers 1/smoothing of the remaining gap. A value of 5
     * closes 20 of a 100-unit gap, and 25 closes only 4.
     */
    private static float smoothing = 5.0F;
    private static float lastDistance = 0.0F;
    private static boolean checkMove = false;
    private static int[] moveThreshold = new int[2];
    private static boolean moveDone = false;
    private static boolean stickToGround = false;
    /**
     * Lowest tilt the ground-stick adjustment allows, in degrees.
     */
    private static float minHeight = 35.0F;
    private static float heightOffset = 0.0F;
    private static float heightStep = 0.25F;
    private static float spinAngle = 0.0F;
    public static int gameMode = 0;
    public static int zoomLevel = 0;
    /**
     * Orbit distance for camera mode 0, indexed [gameMode][zoomLevel]. Row 3 is used by matchMode
     * 5.
     */
    private static int[][] distances = {
        { 2000, 2900, 4000 },
        { 2000, 2900, 4000 },
        { 2000, 2900, 4000 },
        { 2500, 3400, 4000 }
    };
    private static int cameraMode = 2;
    private static int lastCameraMode = 0;
    private static int selectedIndex = 0;
    /**
     * Maps [teamSet][selectedIndex] to a camera mode while flag 2097152 or 4194304 is set. Mode 27
     * turns on the ball-chase camera.
     */
    private static int[][] frameTable2 = { { 0, 18, 19, 23, 24, 25 }, { 0, 22, 23, 19, 20, 21 } };
    /**
     * Ring of the last three ball positions in world units, written at historyIndex, which cycles
     * 0, 1, 2.
     */
    private static float[][] history = new float[3][3];
    private static int historyIndex = 0;
    private static float[] panSpeed = { 400.0F };
    private static float[] pointerWorld;
    private static int lastKeyCode = 0;
    private static float[] focusPoint = new float[3];
    private static float focusAngle = 90.0F;
    private static int ballIndex = 0;
    /**
     * Visit marks for the 22 player slots of mode 10. Slots 11 to 21 are set to true when the
     * marks are reset, so only slots 0 to 10 get chosen.
     */
    private static boolean[] slotFilled = new boolean[22];
    private static int targetTimer = 0;
    private static int scrollX = 0;
    private static int scrollY = 0;
    private static boolean promptActive = false;
    private static int focusIndex = 0;
    private static int aimOffset = 0;
    private static boolean firstShot = true;
    /**
     * Per-gameMode {minX, minY, maxX, maxY} limits for the mode-0 look target, in world units.
     */
    private static float[][] clampBounds = {
        { -2296.0F, -6776.0F, 3280.0F, 6776.0F },
        { -4264.0F, -6292.0F, 4264.0F, 5324.0F },
        { -4264.0F, -5808.0F, 4264.0F, 4840.0F },
        { -4264.0F, -5808.0F, 4264.0F, 5808.0F }
    };
    private static int moveStep;
    /**
     * Largest yaw change per call, in degrees. Each branch of updateCamera sets its own value, and
     * a gap of more than twice this value moves at double the step.
     */
    private static float maxYawStep = 0.5F;
    private static float maxTiltStep = 0.5F;
    private static int[][] frameTable;
    private static boolean aimed = false;
    private static int bonusTick = 0;
    private static boolean bonusActive = false;
    /**
     * Only the length (28) is read here; it sets how far bonusTick runs before it wraps.
     */
    private static int[] bonusSteps = {
        0, 1, 2, 3, 4, 4, 4, 4, 4, 4, 4, 3, 2, 1, 0,
        1, 2, 3, 4, 4, 4, 4, 4, 4, 3, 2, 1, 0
    };
    private static Image[] images;

    /**
     * Reads the shared state, chooses a camera mode and target, and leaves the smoothed camera in
     * cameraPos, tiltAngle, yawAngle and cameraDistance. The targetX, targetY and targetZ
     * arguments are the default look point, kept only by branches that do not overwrite them.
     * Branch order matters because the first matching condition wins; for example, matchMode 3 is
     * tested before the receiver flags and the 256 flag.
     */
    private static void updateCamera(float targetX, float targetY, float targetZ)
    {
        float[] projectedA = new float[3];
        float[] projectedB = new float[3];
        int slowMove = 0;

        // Difficulties 2 and 4 call updateRotation with false and also get the mirrored x clamp
        // further down.
        if (difficulty == 2 || difficulty == 4)
            updateRotation(false);
        else
            updateRotation(true);

        aimed = false;
        focusIndex = -1;

        // Mode 0 takes its orbit distance from the zoom table; gameMode 3 with zoomLevel 0 gives
        // 2500.
        if (inputFlags == 64)
            cameraPresets[0][9] = distances[gameMode][zoomLevel];

        if (inputFlags == 2097152 ||
            inputFlags == 4194304)
        {
            int teamSet = 0;

            // 0x500000 is 80.0 in 16.16, where the world y conversion gives 0, so teamSet picks
            // the row by which half of y the ball is in.
            if (ballState[1] > 0x500000)
                teamSet = 1;

            cameraMode = frameTable2[teamSet][selectedIndex];

            if (cameraMode == 27)
            {
                // Converts 16.16 to world units with x = (v/65536 - 48) * 85.604164, so 0x300000
                // maps to 0. Height is scaled by 37.4 and lifted by 30.
                targetX = (ballState[0] / 65536f - 48.0F) * 85.604164F;
                targetY = (ballState[1] / 65536f - 80.0F) * 75.675F;
                targetZ = (ballState[2] / 65536f) * 37.4F + 30.0F;

                // Selects the slot written two calls ago; subtracting 2 from index 0 or 1 wraps to
                // 1 or 2.
                int prevIdx = historyIndex - 2;

                if (prevIdx < 0)
                    prevIdx += 3;

                // place the camera behind the ball, along its recent path
                cameraPresets[27][1] = targetX + ((history[prevIdx][0] - targetX) * 15);
                cameraPresets[27][2] = targetY + ((history[prevIdx][1] - targetY) * 15);
                cameraPresets[27][3] = targetZ + ((history[prevIdx][2] - targetZ) * 15);
                // The eye is set back from the ball by 15 times the two-call displacement, so 10
                // units of travel in x puts it 150 units behind. It is then raised 74 units.
                cameraPresets[27][3] = cameraPresets[27][3] + 74;

                // Written after the read so that the next call sees this position one slot back.
                history[historyIndex][0] = targetX;
                history[historyIndex][1] = targetY;
                history[historyIndex][2] = targetZ;
                historyIndex++;

                if (historyIndex > 2)
                {
                    historyIndex = 0;
                }

                // The chase camera is snapped each call rather than eased.
                resetCamera = true;
            }
        }
        else if ((inputFlags == 32) && (stateTimer < 0x46))
        {
            // ballState[18] = 7 gives player 3 of team 1. A player index of 0 falls back to
            // animIndex, split the same way.
            int playerIdx = ballState[18] >> 1;
            int teamIdx = ballState[18] & 1;

            // The orbit turns 3 degrees per call, a full circle every 120 calls.
            spinAngle = spinAngle + 3.0F;

            if (spinAngle >= 360.0F)
            {
                spinAngle = spinAngle - 360.0F;
            }

            cameraMode = 28;

            if (playerIdx == 0)
            {
                teamIdx = animIndex & 1;
                playerIdx = animIndex >> 1;
            }

            targetX = (units[teamIdx][playerIdx][0] / 65536f - 48.0F) * 85.604164F;
            targetY = (units[teamIdx][playerIdx][1] / 65536f - 80.0F) * 75.675F;
            targetZ = 300.0F;

            cameraPresets[cameraMode][7] = 90.0F;
            cameraPresets[cameraMode][8] = spinAngle;
            cameraPresets[cameraMode][9] = 900.0F;

            // Zooms in as stateTimer rises: 0 gives 2700 and 30 gives 1800. From 60 until the
            // branch stops at 70, the distance stays at 900.
            if (stateTimer < 60)
            {
                cameraPresets[cameraMode][9] = 900 + ((60 - stateTimer) * 30);
            }

            maxTiltStep = 1.5F;
            maxYawStep = 0.5F;
        }
        else if (((inputFlags == 1024) || (inputFlags == 2048)) && (activeSide == 0))
        {
            int cornerFlag = 0;
            int[] cornerProj = new int[2];

            pointerWorld = null;
            pointerWorld = new float[3];

            pointerWorld[0] = (cursorPos[0] / 65536f - 48.0F) * 85.604164F;
            pointerWorld[1] = (cursorPos[1] / 65536f - 80.0F) * 75.675F;
            pointerWorld[2] = 0.0F;

            targetX = pointerWorld[0];
            targetY = pointerWorld[1];
            targetZ = pointerWorld[2];

            maxTiltStep = 1.0F;
            maxYawStep = 1.0F;

            float cornerX;
            float cornerY;

            // pick the corner camera for the ball's quarter of the field
            if (ballState[0] < 0x50000)
            {
                if (ballState[1] < 0x50000)
                {
                    cameraMode = 2;
                    cornerX = -6669.0F;
                    cornerY = -6054.0F;
                }
                else
                {
                    cameraMode = 4;
                    cornerX = -6669.0F;
                    cornerY = 6054.0F;
                }
            }
            else if (ballState[1] < 0x50000)
            {
                cameraMode = 8;
                cornerX = 6669.0F;
                cornerY = -6054.0F;
            }
            else
            {
                cameraMode = 6;
                cornerX = 6669.0F;
                cornerY = 6054.0F;
            }

            float cornerDist = (float) Math.sqrt((targetX - cornerX) * (targetX - cornerX)
                                               + (targetY - cornerY) * (targetY - cornerY));

            // pull the camera along x when the target is far from the corner
            if (!(cornerDist < 6156.0F))
            {
                // Beyond 6156 units, the corner x moves toward x = 0 by 5/3 of the excess. A
                // distance of 7356 moves it 2000 units.
                if (ballState[0] < 0x50000)
                    cornerX += (cornerDist - 6156.0F) / 3.0F * 5.0F;
                else
                    cornerX -= (cornerDist - 6156.0F) / 3.0F * 5.0F;
            }

            // Only the x of the preset's eye is written; its y and height stay as stored in the
            // preset.
            cameraPresets[cameraMode][1] = cornerX;
        }
        else if (
          ((inputFlags == 65536) || (inputFlags == 0x8000000) || (inputFlags == 0x10000000)) &&
          (activeSide == 0))
        {
            int[] overheadProj = new int[2];

            pointerWorld = null;
            pointerWorld = new float[3];

            pointerWorld[0] = (cursorPos[0] / 65536f - 48.0F) * 85.604164F;
            pointerWorld[1] = (cursorPos[1] / 65536f - 80.0F) * 75.675F;
            pointerWorld[2] = 0.0F;

            targetX = pointerWorld[0];
            targetY = pointerWorld[1];
            targetZ = pointerWorld[2];

            maxTiltStep = 1.0F;
            maxYawStep = 1.0F;

            cameraMode = 11;

            // projectPoint starts from x 0x300000 (world x 0) at y 0xa00000 or 0, matching the
            // ball's half. Its result becomes the eye of preset 11 at height 750.
            if (ballState[1] > 0x500000)
            {
                projectPoint(0x300000, 0xa00000,
                             ballState[0], ballState[1],
                             0x140000, overheadProj);
            }
            else
            {
                projectPoint(0x300000, 0,
                             ballState[0], ballState[1],
                             0x140000, overheadProj);
            }

            cameraPresets[11][1] = (overheadProj[0] / 65536f - 48.0F) * 85.604164F;
            cameraPresets[11][2] = (overheadProj[1] / 65536f - 80.0F) * 75.675F;
            cameraPresets[11][3] = 750.0F;

		}
		else if ((matchMode == 3))
        {
            if (ballState[1] > 0x500000)
            {
                targetX = 0.0F;
                targetY = 6054.0F;
                targetZ = 450.0F;
                cameraMode = 13;
            }
            else
            {
                targetX = 0.0F;
                targetY = -6054.0F;
                targetZ = 450.0F;
                cameraMode = 12;
            }

            maxTiltStep = 1.0F;
            maxYawStep = 1.0F;

            // Players are numbered across both teams, 0 to 10 and then 11 to 21, so activeSide
            // picks the block of 11.
            focusIndex = ballPlayer[13] + (activeSide * 11);
        }
        else if (((inputFlags == 8192) || (inputFlags == 0x40000) || (inputFlags == 0x80000)) &&
                 (activeSide == 0))
        {
            targetX = (receiverPos[0] / 65536f - 48.0F) * 85.604164F;
            targetY = (receiverPos[1] / 65536f - 80.0F) * 75.675F;
            targetZ = 0.0F;

            int[] receiverProj = new int[2];

            if (ballState[1] > 0x500000)
                cameraMode = 16;
            else
                cameraMode = 15;

            projectPoint(receiverPos[0], receiverPos[1],
                         ballState[0], ballState[1],
                         0x140000, receiverProj);

            cameraPresets[cameraMode][1] = (receiverProj[0] / 65536f - 48.0F) * 85.604164F;
            cameraPresets[cameraMode][2] = (receiverProj[1] / 65536f - 80.0F) * 75.675F;
            cameraPresets[cameraMode][3] = 500.0F;

            maxTiltStep = 1.0F;
            maxYawStep = 1.0F;
        }
        else if ((((inputFlags == 256) && (activeSide == 0)) && (ballPlayer != null)))
        {
            focusIndex = ballPlayer[13] + (activeSide * 11);

			// When ballPlayer[25] is 11, aimOffset is forced by which side of x = 0 (0x300000) the
			// ball is on. Otherwise the value from earlier calls stays.
			if (ballPlayer[25] == 11)
            {
                if (ballState[0] > 0x300000)
                {
                    aimOffset = 0xc0;
                }
                else
                {
                    aimOffset = 0x40;
                }
            }

			// aimOffset is on a 256-step circle: 0xc0 gives 270 degrees and a yaw of 90, and 0x40
			// gives 90 degrees and a yaw of 270.
			float angle = ((360 * aimOffset) / 256);
			float length = 3000.0F;

			targetZ = 500.0F;
            cameraPresets[17][8] = 360.0F - angle;

            if (cameraPresets[17][8] > 359.0F)
                cameraPresets[17][8] = cameraPresets[17][8] - 360.0F;
            else if (cameraPresets[17][8] < 0.0F)
                cameraPresets[17][8] = cameraPresets[17][8] + 360.0F;

			cameraMode = 17;

            cameraPresets[17][1] = (ballState[0] / 65536f - 48.0F) * 85.604164F;

			// The eye is set 550 units outward from the ball, on the ball's side of x = 0.
			if (ballState[0] > 0x300000)
                cameraPresets[17][1] = cameraPresets[17][1] + 550.0F;
            else
                cameraPresets[17][1] = cameraPresets[17][1] - 550.0F;

            cameraPresets[17][2] = (ballState[1] / 65536f - 80.0F) * 75.675F;
            cameraPresets[17][3] = 500.0F;

			maxTiltStep = 1.0F;
			maxYawStep = 2.0F;
        }
        else if ((phase == 0) && (((inputFlags == 8) || (inputFlags == 16))))
        {
            cameraMode = 10;

            // 0xc000 is 0.75 in 16.16. The tick wraps at (28 + 15) << 16, so it resets on the 58th
            // call.
            bonusTick = bonusTick + 0xc000;

            if (bonusTick >= (bonusSteps.length + 0xf) << 16)
            {
                bonusTick = 0;
            }

			// base position
			targetX = (units[ballIndex / 11][ballIndex % 11][0] / 65536f - 48.0F) * 85.604164F;
			targetY = (units[ballIndex / 11][ballIndex % 11][1] / 65536f - 80.0F) * 75.675F;
            targetZ = 250.0F;

            // scrollX and scrollY, picked when the target changes, become the preset's tilt and
            // yaw.
            cameraPresets[10][7] = scrollX;
            cameraPresets[10][8] = scrollY;
            cameraPresets[10][9] = 900.0F;

            maxTiltStep = 0.1F;
            maxYawStep = 1.0F;

            // firstShot makes the first call of a run snap. promptActive sets firstShot again, so
            // the next run snaps too.
            if (firstShot)
			{
                resetCamera = true;
                firstShot = false;
            }

            if (promptActive)
			{
                cameraMode = 18;
                resetCamera = true;
                firstShot = true;
            }
            else
			{
                // moveDone is left by the previous call's move check. While the eye is still far
                // from its goal, the yaw is aimed along the line from the last eye to the target
                // and may turn 6 degrees per call.
                if (!moveDone)
                {
                    int dx = (int)lastCameraPos[0] - (int)targetX;
                    int dy = (int)lastCameraPos[1] - (int)targetY;
                    int angle = (angleLookup( dx, -dy));

                    cameraPresets[10][8] = angle;
                    // angleLookup's result is scaled by 360/1024, so 256 becomes 90 degrees.
                    cameraPresets[10][8] = (360 * cameraPresets[10][8]) / 1024.0F;

                    maxYawStep = 6.0F;
                }

                moveDone = false;
                // Arms the move check further down in this same call, with a 300-unit box on x and
                // y.
                checkMove = true;
                moveThreshold[0] = 300;
                moveThreshold[1] = 300;
            }

            targetTimer++;

			//count for target change
            if ((targetTimer > 0x78) ||
                ((promptActive) && (targetTimer > 0)))
			{
				targetTimer = 0;

				boolean hasFreeSlot = false;

				// look for a slot not yet visited
				for (int i = 0; i < 11; i++)
				{
                    if (!slotFilled[i])
					{
                        if (i < 11)
                        {
							hasFreeSlot = true;
							break;
						}
						else
						{
                            slotFilled[i] = true;
						}
					}
				}

				// Once slots 0 to 10 have all been visited, the marks are reset with slots 11 to
				// 21 and slot 10 taken, and slot 10 becomes the target.
				if (!hasFreeSlot)
				{
					ballIndex = 10;

                    for (int i = 0; i < 22; i++)
                    {
                        slotFilled[i] = false;
                    }

                    for (int i = 11; i < 22; i++)
                    {
                        slotFilled[i] = true;
                    }

                    slotFilled[10] = true;
                }
				else
                {
					boolean placed = false;

					// Draws until an unvisited slot comes up; the search above has already found
					// that one exists.
					while (!placed)
                    {
						int nextIndex = randomInRange(0, 10, 11);
						if (!slotFilled[nextIndex])
						{
							placed = true;
							ballIndex = nextIndex;
                            slotFilled[nextIndex] = true;

                            // bonusActive is set when the draw is 40 or less.
                            int gold = randomInRange(0, 100, 101);

							if (gold <= 40)
                            {
                                bonusActive = true;
                            }
							else
                            {
                                bonusActive = false;
                            }
                        }
					}
				}

				// An even draw lowers the tilt and an odd draw raises it: n = 4 gives 86 and n = 5
				// gives 95.
				int n = randomInRange(0, 16, 16);
				if ((n & 1) == 0)
                    scrollX = 90 - n;
                else
                    scrollX = 90 + n;

                // A heading of 64 out of 256 is 90 degrees, which gives a yaw of 90. The result is
                // then wrapped into 0 to 359.
                scrollY = 180 - ((units[ballIndex / 11][ballIndex % 11][17] * 360) / 256);

				if (scrollY < 0)
					scrollY += 360;
                else if (scrollY >= 360)
                    scrollY -= 360;

				// After a prompt, slot 5 is used instead of the random pick, and the prompt is
				// cleared.
				if (promptActive)
                    ballIndex = 5;

				promptActive = false;
            }
        }
        else if ((inputFlags == 8) || (inputFlags == 16))
        {
            targetX = 0.0F;
            targetY = 0.0F;
            targetZ = 0.0F;

            // Outside phase 0, flags 8 and 16 use the mode-0 camera aimed at the origin, and it
            // snaps.
            cameraMode = 0;

            maxTiltStep = 1.5F;
            maxYawStep = 1.5F;

            resetCamera = true;
        }
        // keep camera focus
        else if (cameraMode == 9)
        {
            // Mode 9 holds its last focusPoint and focusAngle. It stays in effect until another
            // branch changes cameraMode.
            targetX = focusPoint[0];
            targetY = focusPoint[1];
            targetZ = focusPoint[2];
            targetZ = 20.0F;

            cameraPresets[9][8] = focusAngle;

            maxTiltStep = 1.0F;
            maxYawStep = 1.0F;
        }
        else
        {
			// camera reset
            if (lastKeyCode != inputFlags)
            {
                // Leaving any of the listed flags snaps the camera on the first call of the new
                // mode, instead of easing it from the old view.
                switch (lastKeyCode)
                {
                    // camera mode change reset camera
                    case 0x00000080:
					case 0x00000100:
					case 0x00000800:
					case 0x00002000:
					case 0x00008000:
					case 0x00010000:
					case 0x00040000:
					case 0x00080000:
					case 0x00200000:
					case 0x10000000:
                    {
						resetCamera = true;
						break;
					}

					case 0x00000008:
					{
                        resetCamera = true;
                        break;
                    }

					case 0x00000010:
					{
                        resetCamera = true;
                        break;
                    }

					default:
						break;
                }
            }

            cameraMode = 0;

            maxTiltStep = 1.5F;
            maxYawStep = 1.5F;
        }

        // In gameMode 2 with the 64 flag, the view turns to face the active player.
        // activePlayer[17] = 100 gives 140.6 degrees and a yaw of 219.4, which the ladder below
        // snaps to 225.
        if (gameMode == 2 &&
            inputFlags == 0x40 &&
            (activeSide == 0) &&
            (activePlayer != null))
        {
            maxYawStep = 4.0F;

            cameraPresets[0][8] = activePlayer[17];
            cameraPresets[0][8] = cameraPresets[0][8] / 256;
            cameraPresets[0][8] = cameraPresets[0][8] * 360;

            cameraPresets[0][8] = 360.0F - cameraPresets[0][8];

            if (cameraPresets[0][8] < 0.0F)
                cameraPresets[0][8] = cameraPresets[0][8] + 360.0F;
            else if (cameraPresets[0][8] >= 360.0F)
                cameraPresets[0][8] = cameraPresets[0][8] - 360.0F;

			// snap the yaw to the nearest 45 degrees
			if (cameraPresets[0][8] <= 22.5F)
            {
                cameraPresets[0][8] = 0.0F;
            }
            else if (cameraPresets[0][8] <= 67.5F)
            {
                cameraPresets[0][8] = 45.0F;
            }
            else if (cameraPresets[0][8] <= 112.5F)
            {
                cameraPresets[0][8] = 90.0F;
            }
            else if (cameraPresets[0][8] <= 157.5F)
            {
                cameraPresets[0][8] = 135.0F;
            }
            else if (cameraPresets[0][8] <= 202.5F)
            {
                cameraPresets[0][8] = 180.0F;
            }
            else if (cameraPresets[0][8] <= 247.5F)
            {
                cameraPresets[0][8] = 225.0F;
            }
            else if (cameraPresets[0][8] <= 292.5F)
            {
                cameraPresets[0][8] = 270.0F;
            }
            else if (cameraPresets[0][8] <= 337.5F)
            {
                cameraPresets[0][8] = 315.0F;
            }
            else
            {
                cameraPresets[0][8] = 0.0F;
            }

			cameraPresets[0][7] = 75.0F;
        }
        else if (gameMode == 3)
        {
            cameraPresets[0][7] = 15.0F;
        }
        else
        {
            cameraPresets[0][7] = 50.0F;
        }

        // matchMode 5 overrides the earlier tilt, yaw and distance for mode 0.
        if (matchMode == 5)
        {
            cameraPresets[0][7] = 15.0F;
            cameraPresets[0][8] = 0.0F;
            cameraPresets[0][9] = distances[3][1];
        }

        // Type-0 presets keep the look target in cameraPos, while type-2 presets keep the eye
        // there. So on a switch from type 0 to type 2, the last position is recomputed by
        // projectedPoint from the old tilt, yaw and distance before easing.
        if (((cameraMode != lastCameraMode) && (((int)cameraPresets[lastCameraMode][0]) == 0)) &&
            (((int)cameraPresets[cameraMode][0]) == 2))
        {
            projectedB = projectedPoint(lastTilt, lastYaw, lastDistance);

            lastCameraPos[0] = projectedB[0];
            lastCameraPos[1] = projectedB[1];
            lastCameraPos[2] = projectedB[2];
        }

        // Recorded here so the next call can detect a mode change.
        lastCameraMode = cameraMode;

        if (inputFlags == 64)
        {
            promptActive = false;
        }

        // Mode 0 with the 64 flag follows the active player's projection toward the ball when
        // activeSide is 0. With no active player, it follows the ball at ground level.
        if ((cameraMode == 0) && (inputFlags == 64))
        {
            int[] projectedFx = new int[2];

            if (activePlayer != null)
            {
                if (activeSide == 0)
                {
                    projectPoint(activePlayer[0], activePlayer[1],
                                 ballState[0], ballState[1], 0xa0000,
                                 projectedFx);

                    targetX = (projectedFx[0] / 65536f - 48.0F) * 85.604164F;
                    targetY = (projectedFx[1] / 65536f - 80.0F) * 75.675F;

                    // Marks this follow so that smoothing is set to 8 further down.
                    slowMove = 1;
                }
                else
                {
                    // For the other side, the target is panned along y by panSpeed. The sign
                    // depends on birdConfig[0][6] and activeSide.
                    if ((birdConfig[0][6]) == 0)
                    {
                        if (activeSide == 0)
                            targetY = targetY + panSpeed[0];
                        else
                            targetY = targetY - panSpeed[0];
                    }
                    else
                    {
                        if (activeSide == 0)
                            targetY = targetY - panSpeed[0];
                        else
                            targetY = targetY + panSpeed[0];
                    }
                }
            }
            else
            {
                targetX = (ballState[0] / 65536f - 48.0F) * 85.604164F;
                targetY = (ballState[1] / 65536f - 80.0F) * 75.675F;
                targetZ = 0.0F;
            }
        }

		// camera select
        switch ((int)cameraPresets[cameraMode][0])
        {
            // Type 0 orbits the target using the preset's tilt (field 7), yaw (field 8) and
            // distance (field 9).
            case 0:
			{
                cameraPos[0] = targetX;
                cameraPos[1] = targetY;
                cameraPos[2] = targetZ;

                tiltAngle = cameraPresets[cameraMode][7];
                yawAngle = cameraPresets[cameraMode][8];
                cameraDistance = cameraPresets[cameraMode][9];

                smoothing = 5.0F;
                break;
            }

            // Type 1 looks at a fixed point taken from preset fields 4 to 6. Its angles and
            // distance come from polarCoords of the eye in fields 1 to 3 relative to that point.
            case 1:
			{
                cameraPos[0] = cameraPresets[cameraMode][4];
                cameraPos[1] = cameraPresets[cameraMode][5];
                cameraPos[2] = cameraPresets[cameraMode][6];

                projectedA =
                    polarCoords((int)cameraPresets[cameraMode][1],
                                (int)cameraPresets[cameraMode][2],
                                (int)cameraPresets[cameraMode][3],
                                (int)cameraPos[0],
                                (int)cameraPos[1],
                                (int)cameraPos[2]);

                tiltAngle = projectedA[0];
                yawAngle = projectedA[1];
                cameraDistance = projectedA[2];

                smoothing = 5.0F;
                break;
            }

            // Type 2 works out the angles from the fixed eye in fields 1 to 3 toward the target,
            // then stores that eye in cameraPos and eases five times more slowly. Preset types
            // other than 0, 1 and 2 keep the previous call's angles and position.
            case 2:
            {
                cameraPos[0] = targetX;
                cameraPos[1] = targetY;
                cameraPos[2] = targetZ;

                projectedA =
                    polarCoords((int)cameraPresets[cameraMode][1],
                                (int)cameraPresets[cameraMode][2],
                                (int)cameraPresets[cameraMode][3],
                                (int)cameraPos[0],
                                (int)cameraPos[1],
                                (int)cameraPos[2]);

                tiltAngle = projectedA[0];
                yawAngle = projectedA[1];
                cameraDistance = projectedA[2];

                cameraPos[0] = cameraPresets[cameraMode][1];
                cameraPos[1] = cameraPresets[cameraMode][2];
                cameraPos[2] = cameraPresets[cameraMode][3];

                smoothing = 25.0F;
                break;
            }
        }

        if (cameraMode == 27)
        {
            tiltAngle = 90.0F;
        }
		// camera set confine field region
        if ((cameraMode == 0) && (gameMode != 2))
        {
            // Difficulties 2 and 4 clamp x to the negated, swapped bounds; for gameMode 0 the
            // range [-2296, 3280] becomes [-3280, 2296].
            if ((difficulty == 2) ||
                (difficulty == 4))
            {
                if (cameraPos[0] < -clampBounds[gameMode][2])
                {
                    cameraPos[0] = -clampBounds[gameMode][2];
                }
                else if (cameraPos[0] > -clampBounds[gameMode][0])
                {
                    cameraPos[0] = -clampBounds[gameMode][0];
                }

                if (cameraPos[1] > clampBounds[gameMode][3])
                {
                    cameraPos[1] = clampBounds[gameMode][3];
                }
                else if (cameraPos[1] < clampBounds[gameMode][1])
                {
                    cameraPos[1] = clampBounds[gameMode][1];
                }
            }
            else
            {
                if (cameraPos[0] > clampBounds[gameMode][2])
                {
                    cameraPos[0] = clampBounds[gameMode][2];
                }
                else if (cameraPos[0] < clampBounds[gameMode][0])
                {
                    cameraPos[0] = clampBounds[gameMode][0];
                }

                if (cameraPos[1] > clampBounds[gameMode][3])
                {
                    cameraPos[1] = clampBounds[gameMode][3];
                }
                else if (cameraPos[1] < clampBounds[gameMode][1])
                {
                    cameraPos[1] = clampBounds[gameMode][1];
                }
            }
        }

        // When the view looks straight along x, a fixed point on the x axis is projected each
        // call. While its screen y is above 0, the tilt is reduced by a further 0.25 per call but
        // never below minHeight. Once it falls below -5 the reduction shrinks back toward 0, and
        // between -5 and 0 nothing changes.
        if (stickToGround && (cameraMode == 0) &&
            ((yawAngle == 90.0F) || (yawAngle == 270.0F)))
        {
            if (yawAngle == 90.0F)
            {
                projectToScreen(-4965.0415F, 0.0F, 0.0F, projectedA);
            }
            else
            {
                projectToScreen(4965.0415F, 0.0F, 0.0F, projectedA);
            }

            if (projectedA[1] > 0.0F)
            {
                heightOffset = heightOffset + heightStep;

                if (tiltAngle - heightOffset < minHeight)
                {
                    heightOffset = tiltAngle - minHeight;
                }
            }
            else if (projectedA[1] < -5.0F)
            {
                heightOffset = heightOffset - heightStep;

                if (heightOffset < 0.0F)
                {
                    heightOffset = 0.0F;
                }
            }

            tiltAngle = tiltAngle - heightOffset;

            if (tiltAngle < minHeight)
            {
                tiltAngle = minHeight;
            }
        }

        // Mode 10 eases at 15, or at 150 while a prompt is active; the later rules can still
        // override this.
        if (cameraMode == 10)
        {
            if (promptActive)
            {
                smoothing = 150.0F;
            }
            else
            {
                smoothing = 15.0F;
            }
        }

        if (slowMove == 1)
        {
            smoothing = 8.0F;
        }

        if ((inputFlags == 2097152) ||
            (inputFlags == 4194304))
        {
            resetCamera = true;
        }

        // Applied last, so this flag's value of 3 wins over all the other smoothing values.
        if ((ballState[10] & 64) != 0)
        {
            smoothing = 3.0F;
        }

		// camera reset
        if (resetCamera)
        {
            // Copying the new values into the last ones before easing makes every gap zero, so the
            // camera jumps straight to them.
            lastCameraPos[0] = cameraPos[0];
            lastCameraPos[1] = cameraPos[1];
            lastCameraPos[2] = cameraPos[2];

            lastTilt = tiltAngle;
            lastYaw = yawAngle;
            lastDistance = cameraDistance;

            resetCamera = false;
        }

		// camera move check
        if (checkMove)
        {
            // Measured before easing, so moveDone means the goal itself lies within the box around
            // the last eye.
            float[] moveVec = new float[2];

            moveVec[0] = cameraPos[0] - lastCameraPos[0];
            moveVec[1] = cameraPos[1] - lastCameraPos[1];

            if (moveVec[0] < 0.0F)
            {
                moveVec[0] = -moveVec[0];
            }

            if (moveVec[1] < 0.0F)
            {
                moveVec[1] = -moveVec[1];
            }

            if (moveVec[0] < moveThreshold[0] &&
                moveVec[1] < moveThreshold[1])
            {
                moveDone = true;
            }

            checkMove = false;
        }

		// camera position smoothing
        if (cameraPos[0] != lastCameraPos[0])
        {
            // With smoothing 5, a last value of 0 and a goal of 100 give 20, then 36, then 48.8 on
            // later calls.
            cameraPos[0] = lastCameraPos[0] +
                               ((cameraPos[0] - lastCameraPos[0]) / smoothing);
        }

		if (cameraPos[1] != lastCameraPos[1])
        {
            cameraPos[1] = lastCameraPos[1] +
                               ((cameraPos[1] - lastCameraPos[1]) / smoothing);
        }

		if (cameraPos[2] != lastCameraPos[2])
        {
            cameraPos[2] = lastCameraPos[2] +
                               ((cameraPos[2] - lastCameraPos[2]) / smoothing);
        }

		// distance smoothing
        if (lastDistance != cameraDistance)
        {
            cameraDistance = lastDistance +
                                 ((cameraDistance - lastDistance) / smoothing);
        }

        //yaw
        if (lastYaw != yawAngle)
        {
            // turnDir 1 turns upward. The shorter way round is chosen, so going from 350 to 10 (a
            // delta of -340) increases the yaw through 360.
            float yawDelta = yawAngle - lastYaw;
            int turnDir = 0;
            int limitFlag = 0;

			if (yawDelta < 0.0F)
            {
				yawDelta = -yawDelta;

				if (yawDelta > 180.0F)
                {
                    turnDir = 1;
                }
            }
			else if (yawDelta < 180.0F)
            {
                turnDir = 1;
            }

			// A gap within maxYawStep is taken whole. A larger gap moves by maxYawStep, or by
			// twice that when it exceeds two steps; with a step of 1.5, 350 toward 10 moves to
			// 353.
			if (yawDelta <= maxYawStep)
            {
				limitFlag = 1;
            }
			else
			{
				float step = maxYawStep;

				if (yawDelta > step * 2)
                {
                    step = step * 2;
                }

				if (turnDir == 1)
                {
                    yawAngle = (lastYaw + step);
                }
				else
                {
                    yawAngle = (lastYaw - step);
                }

				// Keeps the yaw in the range 0 to 360.
				if (yawAngle >= 360.0F)
                {
                    yawAngle = (yawAngle - 360.0F);
                }
                else if (yawAngle < 0.0F)
                {
                    yawAngle = (yawAngle + 360.0F);
                }
            }
        }

        //tilt
        if (lastTilt != tiltAngle)
        {
            // Uses the same shortest-way stepping as the yaw, but wraps above 359 rather than at
            // 360.
            float tiltDelta = tiltAngle - lastTilt;
            int tiltDir = 0;
            int tiltLimit = 0;

			if (tiltDelta < 0.0F)
            {
				tiltDelta = -tiltDelta;

				if (tiltDelta > 180.0F)
                {
                    tiltDir = 1;
                }
            }
            else if (tiltDelta < 180.0F)
            {
                tiltDir = 1;
            }

			if (tiltDelta <= maxTiltStep)
            {
				tiltLimit = 1;
            }
			else
            {
				float tiltStep = maxTiltStep;
                if (tiltDelta > tiltStep * 2)
                {
                    tiltStep = tiltStep * 2;
                }

				if (tiltDir == 1)
                {
                    tiltAngle = (lastTilt + tiltStep);
                }
				else
                {
                    tiltAngle = (lastTilt - tiltStep);
                }

				if (tiltAngle > 359.0F)
                {
                    tiltAngle = (tiltAngle - 360.0F);
                }
                else if (tiltAngle < 0.0F)
                {
                    tiltAngle = (tiltAngle + 360.0F);
                }
            }
        }

        // Saved for the next call's easing and mode-change checks.
        lastCameraPos[0] = cameraPos[0];
        lastCameraPos[1] = cameraPos[1];
        lastCameraPos[2] = cameraPos[2];
        lastDistance = cameraDistance;
        lastYaw = yawAngle;
        lastTilt = tiltAngle;
        lastKeyCode = inputFlags;

        // Eight 45-degree sectors, numbered backward from 0: a yaw of 45 gives 7, 90 gives 6, and
        // 338 and above wraps to 0.
        if (yawAngle <= 22.0F)
            moveStep = 0;
        else if (yawAngle <= 67.0F)
            moveStep = 7;
        else if (yawAngle <= 112.0F)
            moveStep = 6;
        else if (yawAngle <= 157.0F)
            moveStep = 5;
        else if (yawAngle <= 202.0F)
            moveStep = 4;
        else if (yawAngle <= 247.0F)
            moveStep = 3;
        else if (yawAngle <= 292.0F)
            moveStep = 2;
        else if (yawAngle <= 337.0F)
            moveStep = 1;
        else
            moveStep = 0;

        // Both buffers get the same 16 entries from the sector's row, so every frameTable row and
        // both buffers need at least 16 entries.
        System.arraycopy(frameTable[moveStep], 0, frameBufA, 0, 16);
        System.arraycopy(frameTable[moveStep], 0, frameBufB, 0, 16);
    }

}
