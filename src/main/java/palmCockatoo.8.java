/*
 * Runs each frame's control decisions for a two-sided game with eleven units per side. handleInput
 * turns the human side's key bits into steering, charging, aiming and phase-specific flags.
 * triggerEvent and updateAi make the same kinds of choices for the computer side from random
 * draws, distances and headings. All of them share static state: positions in 16.16 fixed point,
 * headings on a 0..255 circle, and the selection flags finished, fireB, keepFront and keepRear,
 * plus a target packed into a unit's field 28. The inputFlags phase value and birdConfig[side][0]
 * choose which branch runs, and aimMode reflects whatever the last isInZone call matched.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;

/**
 * Every field and method is static, so all calls read and write one shared set of state and none
 * of the methods shown needs an instance.
 */
public class palmCockatoo extends Canvas implements Runnable {

    /**
     * Bit mask of keys held this frame: bits 1, 2, 4 and 8 steer or aim, and their combinations
     * index frameBufA and frameBufB, while 0x10 and 0x20 are the two action keys. handleInput
     * clears bits in place, so later checks in the same call see those keys as released.
     */
    public static int keyState;

    /**
     * Indexed [side][unit][field], with eleven units per side as the loops show. Field 13 is the
     * unit's own index, field 25 its state, fields 0 and 1 its fixed-point position, and field 28
     * receives a packed target (index << 1 | side).
     */
    private static int[][][] units;

    /**
     * On the human paths it receives the bonusTime value when key 0x20 is released with a nonzero
     * bonus.
     */
    private static int aggression;
    /**
     * Per-side settings: [side][0] is 1 when handleInput acts on keys for that side and 0 when
     * triggerEvent decides for it. [side][6] is 0 or 1 and reverses the y-direction tests made for
     * that side.
     */
    public static int[][] birdConfig;
    /**
     * Fields 0 and 1 hold a position in 16.16 fixed point (isInZone shifts them right by 16).
     * Field 10 holds state bits tested against 0x460, and field 19 receives the steering heading
     * on the 0..255 circle.
     */
    private static int[] ballState;
    /**
     * Rises from 0 to 100 in steps of 20 while the action key is held. On release, a value below
     * 50 selects closestFront and 50 or more selects altEntity.
     */
    private static int chargeLevel;
    /**
     * Counts up by 20 to at most 100 while key 0x20 is held; the release path copies it to
     * aggression and raises flagU.
     */
    private static int bonusTime;
    /**
     * Either 0 or 1; activeSide ^ 1 indexes the opposing side, and a packed target ORs activeSide
     * into bit 0.
     */
    private static int activeSide;
    // ring buffer of recent key states
    private static int[] inputBuffer;
    /**
     * Maps a direction key combination (1, 2, 4, 8 or a pair such as 5 or 10) to a sector that is
     * shifted left by 5, so sector 3 becomes heading 96. frameBufB is the alternative table picked
     * by the difficulty/flipped test.
     */
    private static int[] frameBufA;
    private static int[] frameBufB;
    /**
     * Write index into inputBuffer, wrapped with & 0x3F so it stays in 0..63; bufferTail is set
     * equal to it after each read.
     */
    private static int bufferHead;
    private static int bufferTail;
    private static int cooldown3;
    private static int hitMode;
    /**
     * Values 1 and 2 choose the computer's behaviour in the 0x82000 phases, and 3 disables the
     * end-of-turn request at the end of handleInput.
     */
    public static int gameMode;
    /**
     * Decremented only after the rest of a phase test has passed, so the computer acts once it
     * reaches zero or below; nothing here resets it.
     */
    private static int stateTimer;
    public static int difficulty;
    /**
     * Read with a 0..255 heading. Adding 64, a quarter of 256, before masking gives the cosine
     * term, so the pair steps along the heading.
     */
    private static int[] sinTable;
    private static int[] firstPoint;
    /**
     * Candidate targets for a short and a long selection: a charge under 50 uses closestFront, and
     * 50 or more uses altEntity. Either may be null, and most uses test for that first.
     */
    private static int[] closestFront;
    private static int[] altEntity;
    /**
     * The unit that the computer and aim code act on; state 12 in its field 25 gates almost every
     * branch that aims, charges or commits a target for it.
     */
    private static int[] ballPlayer;
    private static int[] fingerPos;
    private static int[] nextUnitB;
    /**
     * Target point filled by triggerEvent: x and y in 16.16 fixed point, and a third component
     * built from 0x57800 plus a random part or set to 0.
     */
    private static int[] cursorPos;
    /**
     * Set when a front target is committed, while fireB is the rear counterpart. While either is
     * set, further charging is blocked.
     */
    private static boolean finished;
    private static boolean fireB;
    /**
     * Takes the place of finished and fireB when fireSelected runs with aim assist in aimMode 0 or
     * 1; it also blocks charging.
     */
    private static boolean autoFirePending;
    private static boolean flagU;
    private static boolean dropPending;
    private static boolean pendingExit;
    private static boolean aimAssist;
    private static boolean goalScored;
    /**
     * Index 0..2 of the zoneBounds rectangle that isInZone last matched; it keeps its old value
     * when no zone matches.
     */
    private static int aimMode;
    /**
     * Cleared at the start of every handleInput call and set again while a target stays selected,
     * so each holds only for the current frame unless re-asserted.
     */
    private static boolean keepRear;
    private static boolean keepFront;
    /**
     * Set from direction keys in phases 0x800, 0x10000, 0x2000000 and 0x8000000; the shown code
     * only sets these, never clears them.
     */
    private static boolean flagDQ;
    private static boolean flagDN;
    private static boolean flagDK;
    private static boolean downPressed;
    private static boolean endTurnPending;
    private static boolean advancedMode;
    /**
     * Three inclusive rectangles {x0, y0, x1, y1} in whole units (16.16 values shifted right by
     * 16), tested in order by isInZone.
     */
    private static int[][] zoneBounds;
    private static int lifeA;
    private static int lifeB;
    /**
     * Read in updateAi right after findNearest and compared there with 0xF0000.
     */
    private static int distance;
    /**
     * Counts down once for each qualifying opponent checked in updateAi, not once per frame; a
     * steer resets it to 15.
     */
    private static int aiCooldown = 0;
    /**
     * Decremented on every handleInput call. goalScored may be raised only while this is below
     * zero, after which it is set to 3, so at least four calls pass between two raises.
     */
    private static int stunTimer = 0;
    /**
     * Phase value that chooses the branch in handleInput and triggerEvent. Some tests use exact
     * equality and others a mask such as 0xB or 0x82000, so the order of the else-if chain decides
     * which branch wins.
     */
    private static int inputFlags;
    /**
     * Combined with difficulty 2 or 4 to choose frameBufA or frameBufB and to swap the direction
     * flags.
     */
    public static boolean flipped = false;
    /**
     * Manual aim heading on the 0..255 circle, held in [16, 112] or [144, 239] depending on which
     * half of the field ballPlayer stands in.
     */
    private static int aimOffset = 0;
    private static Mesh primaryMesh;
    private static Mesh secondaryMesh;
    private static Appearance primaryAppearance;
    private static Transform transform;
    private static Mesh tertiaryMesh;
    private static Mesh[] meshes;
    private static Appearance secondaryAppearance;
    private static Image[] images;

    /**
     * Sets the computer unit's heading in ballState[19] and decides whether to commit a target.
     * Three triggers are computed first, then the unit steers: away from an edge the probe point
     * crosses, away from an opponent facing it head-on, or back toward a target point. Finally
     * flagD raises flagU and stops, or else flagC or flagB commit closestFront or altEntity
     * through unit[28].
     */
    private static void updateAi(int[] unit) {
        // Subtraction binds tighter than >>, so this is (unit[0] - unit[18]) >> 8; dropping 8 bits
        // shrinks the values before they are squared.
        int altDx = unit[0] - unit[18] >> 8;
        int altDy = unit[1] - unit[19] >> 8;
        int flagB = 0;
        int flagC = 0;
        int flagD = 0;
        // 0x1900000 is 5120 squared, so flagB needs the unit more than 5120 (0x140000 before the
        // shift) from (unit[18], unit[19]). It also needs a y offset whose sign matches
        // birdConfig[activeSide][6] or unit[48] above 100, and in every case unit[48] above 15.
        if (altDx * altDx + altDy * altDy > 0x1900000
                && (altDy < 0 && birdConfig[activeSide][6] == 1
                        || altDy > 0 && birdConfig[activeSide][6] == 0
                        || unit[48] > 100)
                && unit[48] > 15) {
            flagB = 1;
        }
        // aimMode here is whatever the last isInZone call stored.
        if (aimAssist && (aimMode == 0 || aimMode == 1)) {
            flagC = 1;
        }
        // 0x850000 and 0x1A0000 lie near the two ends of the 0xA00000 y range, and
        // birdConfig[activeSide][6] picks which one applies.
        if ((birdConfig[activeSide][6] == 0 && ballState[1] > 8716288)
                || (birdConfig[activeSide][6] == 1 && ballState[1] < 1703936)) {
            // flagD also needs x strictly within 0x280000 of 0x300000: x 0x100000 gives diff
            // -0x200000 and qualifies, while x 0x40000 gives -0x2C0000 and does not.
            int diff = ballState[0] - 3145728;
            if (diff > -2621440 && diff < 2621440) {
                flagD = 1;
            }
        }
        int heading = unit[17];
        int steered = 0;
        // probe point ahead of the unit along its heading
        int probeX = unit[0] + sinTable[heading] * 10;
        // & 0xff wraps heading + 64 back onto the circle, so heading 200 reads entry 8.
        int probeY = unit[1] + sinTable[heading + 64 & 0xff] * 10;
        // 0x600000 and 0xA00000 are the x and y limits. A probe outside the x range always counts
        // as steered, but one outside only the y range turns without setting steered, so the
        // homing step below may overwrite it.
        if (probeX >= 0 && probeX <= 6291456) {
            if (probeY >= 0 && probeY <= 10485760) {
                for (int k = 0; k < 11; k++) {
                    // Only opponents whose field 30 is below 15 are considered.
                    if (units[activeSide ^ 1][k][30] < 15) {
                        int opponentFacing = units[activeSide ^ 1][k][29];
                        // Adding 128 turns the opponent's facing around, so an angleDiff near zero
                        // means the two face opposite ways.
                        int reversedFacing = opponentFacing + 128 & 0xff;
                        int angleDiff = reversedFacing - heading;
                        int turnSign = angleDiff > 0 ? 1 : -1;
                        // When the raw difference passes ±128, the short way round is the other
                        // direction, so the sign flips. For example, reversedFacing 10 and heading
                        // 250 give -240, so turnSign starts at -1 and flips to +1.
                        if (angleDiff < -128 || angleDiff > 128) {
                            turnSign *= -1;
                        }

                        if (angleDiff < 0) {
                            angleDiff = -angleDiff;
                        }
                        if (angleDiff > 128) {
                            // Continuing the example, 240 folds to 255 - 240 = 15.
                            angleDiff = 255 - angleDiff; // make sure its the small rotation
                        }

                        // --aiCooldown runs before the angle test for every qualifying opponent,
                        // so it drains faster when more opponents qualify. In the example, 15
                        // passes, and the new heading is 250 - 32 = 218, an eighth of a circle
                        // against turnSign.
                        if (--aiCooldown <= 0 && angleDiff <= 16) { // angle diff
                            steered = 1;
                            ballState[19] = heading + 32 * (-1 * turnSign) & 0xff;
                            aiCooldown = 15;
                        }
                    }
                }
            } else if ((unit[20] == 0 && probeX < 3145728)
                    || (unit[20] == 128 && probeX > 3145728)) {
                ballState[19] = heading + 32 & 0xff;
            } else {
                ballState[19] = heading - 32 & 0xff;
            }
        } else {
            // Probe beyond the x limits: the same unit[20] test, made against the edges 0 and
            // 0x600000 instead of the midline.
            if ((unit[20] == 0 && probeX < 0)
                    || (unit[20] == 128 && probeX > 6291456)) {
                ballState[19] = heading + 32 & 0xff;
            } else {
                ballState[19] = heading - 32 & 0xff;
            }
            steered = 1;
        }
        // The returned unit is dropped; only distance is read afterwards.
        findNearest(unit, activeSide ^ 1, 0);
        // With no steer this frame, a low unit[48] or a distance above 0xF0000 sends the unit
        // toward x = unit[18] and the y end chosen by birdConfig[activeSide][6].
        if (steered == 0 && (unit[48] < 5 || distance > 983040)) {
            // Both components are shifted right by 8 before pika.angle, the same scale the flagB
            // test uses.
            int targetDx = unit[18] - unit[0] >> 8;
            int targetDy = (birdConfig[activeSide][6] == 1 ? 0 : 0xA00000)
                    - unit[1] >> 8;

            int angle = pika.angle(targetDx, targetDy);
            ballState[19] = angle;
        }
        // flagD takes priority over target selection: flagU is raised and no target is committed.
        if (flagD != 0) {
            flagU = true;
            return;
        }
        // The target is stored as index << 1 | activeSide with the front candidate preferred;
        // index 0 is never committed here, because field 13 must be positive.
        if (flagC != 0 || flagB != 0) {
            if (closestFront != null && closestFront[13] > 0) {
                unit[28] = (closestFront[13] << 1 | activeSide);
                finished = true;
            } else if (altEntity != null && altEntity[13] > 0) {
                unit[28] = (altEntity[13] << 1 | activeSide);
                fireB = true;
            }
        }
    }

    /**
     * Makes the computer side's decision for the current phase and returns at once for a human
     * side. Phases 0x2000000 and 0x10000 wait for stateTimer to run out, and the masked phases
     * pick a random point and commit the unit nearest to it.
     */
    private static void triggerEvent() {
        if (birdConfig[activeSide][0] != 0) {
            return;
        }

        // Immediate decision: commit the front candidate, else the rear one, else nudge
        // ballPlayer[16] by nextRandom() % 55 and mask it back to 0..255.
        if (inputFlags == 256 && ballPlayer != null && ballPlayer[25] == 12) {
            if (closestFront != null) {
                keepFront = true;
                finished = true;
                ballPlayer[28] = (closestFront[13] << 1 | activeSide);
            } else if (altEntity != null) {
                keepRear = true;
                fireB = true;
                ballPlayer[28] = (altEntity[13] << 1 | activeSide);
            } else {
                ballPlayer[16] += pika.nextRandom() % 55;
                ballPlayer[16] &= 0xFF;
            }
        }
        if (inputFlags == 33554432 && ballPlayer != null
                && ballPlayer[25] == 12 && --stateTimer <= 0) {
            // The offset is forced to a magnitude of at least 0x50000: 0x20000 becomes 0x50000,
            // -0x10000 and 0 become -0x50000, and 0x70000 is kept. The modulus keeps its magnitude
            // under 0xA0000.
            int offset = pika.nextRandom() % 0xA0000;
            if (offset > 0) {
                if (offset < 0x50000) {
                    offset = 0x50000;
                }
            } else if (offset > -0x50000) {
                offset = -0x50000;
            }
            // lifeA and lifeB are 0x32 (50) plus a remainder modulo 50.
            lifeA = 0x32 + pika.nextRandom() % 0x32;
            lifeB = 0x32 + pika.nextRandom() % 0x32;
            cursorPos[0] = 0x300000 + offset;
            cursorPos[2] = 0x57800 + pika.nextRandom() % 0x30000;

            flagU = true;
            dropPending = true;
        }

        if (inputFlags == 65536 && ballPlayer != null
                && ballPlayer[25] == 12 && --stateTimer <= 0) {
            // depth is measured from the 0xA00000 end, or from 0 when birdConfig[activeSide][6] is
            // 1. For example, ballState[1] 0x900000 gives depth 0x100000 with setting 0.
            int depth = 0xA00000 - ballState[1];
            if (birdConfig[activeSide][6] == 1) {
                depth = 0xA00000 - depth;
            }
            // Draws whose low byte is 65..255, about three quarters of them, take the drop path,
            // and only while depth is under 0x280000.
            if ((pika.nextRandom() & 0xFF) > 64 && depth < 0x280000) {
                int offset = pika.nextRandom() % 0xA0000;
                if (offset > 0) {
                    if (offset < 0x50000) {
                        offset = 0x50000;
                    }
                } else if (offset > -0x50000) {
                    offset = -0x50000;
                }

                lifeA = 0x32 + pika.nextRandom() % 0x32;
                lifeB = 0x32 + pika.nextRandom() % 0x32;
                dropPending = true;
                cursorPos[0] = 0x300000 + offset;
                // y is placed 100 in from the end chosen by birdConfig[activeSide][6].
                cursorPos[1] = birdConfig[activeSide][6] == 1 ? 100
                        : 0xA00000 - 100;
                cursorPos[2] = 0x57800 + pika.nextRandom() % 0x30000;
                flagU = true;
            } else {
                int[] bestUnit = null;
                int bestScore = 0;
                // Picks the teammate with the highest field 30 below 50 that is in state 0 or 76,
                // is not ballPlayer itself, and lies on the side of ballPlayer given by
                // ballPlayer[20]: smaller x for 0, larger otherwise.
                for (int i = 0; i < 11; i++) {
                    int[] unit = units[activeSide][i];
                    if ((unit[25] == 0 || unit[25] == 76) && i != ballPlayer[13]
                            && unit[30] < 50 && unit[30] > bestScore) {
                        if (ballPlayer[20] == 0) {
                            if (unit[0] < ballPlayer[0]) {
                                bestScore = unit[30];
                                bestUnit = unit;
                            }
                        } else if (unit[0] > ballPlayer[0]) {
                            bestScore = unit[30];
                            bestUnit = unit;
                        }
                    }
                }
                // Fallback when no teammate qualified: the own-side unit nearest to ballPlayer.
                if (bestUnit == null) {
                    closestFront = findNearest(ballPlayer, activeSide, 0);
                } else {
                    closestFront = bestUnit;
                }
                keepFront = true;
                finished = true;
                ballPlayer[28] = (closestFront[13] << 1 | activeSide);
                // The cursor moves onto the chosen unit, with the third component zeroed.
                cursorPos[0] = closestFront[0];
                cursorPos[1] = closestFront[1];
                cursorPos[2] = 0;
            }
        }

        // Masked test, so any phase with bit 0x2000 or 0x80000 matches, and stateTimer is
        // decremented only when one of them does.
        if ((inputFlags & 0x82000) != 0 && --stateTimer <= 0) {
            if (gameMode == 1) {
                // In gameMode 1, draws with a low nibble of 11..15 (5 of 16) take the fingerPos
                // branch and the rest take nextUnitB.
                if ((pika.nextRandom() & 0xF) > 10) {
                    if (fingerPos != null) {
                        finished = true;
                    }
                } else if (nextUnitB != null) {
                    fireB = true;
                }
            } else if (gameMode == 2) {
                if (nextUnitB != null) {
                    fireB = true;
                }
            }
        }

        // pick a random cursor target within the clamped area
        if ((inputFlags & 0xC00) == 0) {
            return;
        }
        if (ballPlayer == null || ballPlayer[25] != 12) {
            return;
        }
        // x is 0x300000 plus 0x10000 times the draw modulo 20, then clamped to 0x140000..0x4C0000.
        cursorPos[0] = (pika.nextRandom() % 20) * 0x10000 + 0x300000;
        if (cursorPos[0] < 0x140000) {
            cursorPos[0] = 0x140000;
        }
        if (cursorPos[0] > 0x4C0000) {
            cursorPos[0] = 0x4C0000;
        }
        // 0x500000 is half of 0xA00000. Below it, y lands in 0x20000..0x280000, otherwise in
        // 0x780000..0x9E0000; a draw of 3 gives 0x140000 or 0x920000.
        if (ballState[1] < 0x500000) {
            cursorPos[1] = (pika.nextRandom() % 10) * 0x10000 + 0x110000;
            if (cursorPos[1] > 0x280000) {
                cursorPos[1] = 0x280000;
            }
            if (cursorPos[1] < 0x20000) {
                cursorPos[1] = 0x20000;
            }
        } else {
            cursorPos[1] = (pika.nextRandom() % 10) * 0x10000 + 0x8F0000;
            if (cursorPos[1] > 0x9E0000) {
                cursorPos[1] = 0x9E0000;
            }
            if (cursorPos[1] < 0x780000) {
                cursorPos[1] = 0x780000;
            }
        }
        // The own-side unit nearest the random point becomes the committed front target.
        closestFront = findNearest(cursorPos, activeSide, 0);
        if (closestFront != null) {
            keepFront = true;
            finished = true;
            ballPlayer[28] = (closestFront[13] << 1 | activeSide);
        }
    }

    /**
     * Turns keyState into actions for the current phase. It first records the key in the ring
     * buffer and, in steering phases, maps the newest entry to a heading. Then an else-if chain on
     * inputFlags handles charging, aiming and direction flags, and a fire press may finally
     * request the end of the turn. Several branches modify keyState in place, which changes what
     * the later checks see.
     */
    private static void handleInput() {
        // Reset every frame; the charging branches set them again while a target is still held.
        keepFront = keepRear = false;
        int flagA = 0;
        int flagB = 0;
        int flagC = 0;
        int flagD = 0;
        if (keyState != 0) {
            // store last input
            inputBuffer[bufferHead] = keyState;
            // & 0x3F wraps index 63 back to 0.
            bufferHead = (bufferHead + 1) & 0x3F;
            if (palmCockatoo.bufferTail != bufferHead) {
                int tail = palmCockatoo.bufferTail;
                // Steering applies only to a human side, outside phases with any of bits 0x13, and
                // while ballState[10] carries one of the 0x460 bits.
                if ((inputFlags & 0x13) == 0
                        && birdConfig[activeSide][0] == 1
                        && (ballState[10] & 0x460) != 0) {
                    // Only the entry at the tail is read, and the tail then jumps to the head, so
                    // any entries between them are skipped.
                    switch (inputBuffer[tail]) {
                    default:
                        break;
                    case 1:
                    case 2:
                    case 4:
                    case 5:
                    case 6:
                    case 8:
                    case 9:
                    case 10:
                        // steering
                        if (firstPoint != null && firstPoint[25] == 10) {
                            int direction;
                            // frameBufA is used when "difficulty is 2 or 4" equals flipped,
                            // otherwise frameBufB; for example, difficulty 1 and not flipped uses
                            // frameBufA.
                            if (((difficulty == 2)|| (difficulty == 4)) && flipped || ((difficulty != 2)&& (difficulty != 4))&& !flipped) {
                                direction = frameBufA[(inputBuffer[tail])];
                            } else {
                                direction = frameBufB[(inputBuffer[tail])];
                            }
                            // The sector times 32 (<< 5) gives a 0..255 heading, written to both
                            // ballState[19] and firstPoint[16].
                            ballState[19] = firstPoint[16] = (direction << 5)
                                    & 0xFF;
                        }
                        bufferTail = bufferHead;
                        break;
                    case 16:
                        if (firstPoint != null && firstPoint[25] == 10) {
                            if (bonusTime != 0) {
                                bonusTime = 0;
                            }
                            if (closestFront != null) {
                                if (altEntity == null) {
                                }
                            }
                            // Key 0x10 in this phase charges by 20, up to 100, after clearing
                            // bonusTime.
                            chargeLevel += 20;
                            if (chargeLevel > 100) {
                                chargeLevel = 100;
                            }
                        }
                        break;
                    case 32:
                        if (firstPoint != null && firstPoint[25] == 10) {
                            if (chargeLevel != 0) {
                                chargeLevel = 0;
                            }
                            bonusTime += 20;
                            if (bonusTime > 100) {
                                bonusTime = 100;
                            }
                            // Key 0x20 resets the charge, adds to bonusTime and copies
                            // firstPoint[20] into firstPoint[16].
                            firstPoint[16] = firstPoint[20];
                        }
                        break;
                    }
                }
                bufferTail = bufferHead;
            }
        }
        // Counts down on every call; the goalScored branches below depend on it.
        stunTimer--;
        // if charging and you have a valid front target
        if (closestFront != null && chargeLevel > 0) {
            keepFront = true;
        }
        if (altEntity != null && chargeLevel > 0) {
            keepRear = true;
        }
        // Phases with any of bits 0xB: either action key restores the units.
        if ((inputFlags & 0xB) != 0) {
            if ((keyState & 0x30) != 0) {
                restoreUnits();
            }
        } else if (inputFlags == 0x10) {
            if (keyState != 0) {
                pendingExit = true;
            }
        } else if ((inputFlags & 0x40) != 0) {
            if (firstPoint != null) {
                updateFacing(firstPoint, (keyState & 0xF));
            }
            if (firstPoint != null && firstPoint[25] == 9) {
                // Once the charge passes 50 the held key is stripped, which forces the release
                // path. Holding gives 20, 40, 60, and on the next call fireSelected runs with 60
                // and picks the rear target.
                if ((keyState & 0x10) != 0 && chargeLevel > 50) {
                    keyState &= ~0x10;
                }
                // Charging is blocked while any selection (finished, fireB or autoFirePending) is
                // pending.
                if ((keyState & 0x10) != 0 && chargeLevel != 100 && !finished
                        && !autoFirePending && !fireB) {
                    if (closestFront != null) {
                        keepFront = true;
                    }
                    if (altEntity != null) {
                        keepRear = true;
                    }
                    chargeLevel += 20;
                    if (chargeLevel > 100) {
                        chargeLevel = 100;
                    }
                } else {
                    if (chargeLevel != 0) {
                        fireSelected();
                        chargeLevel = 0;
                    }
                }
                // bonusTime grows by 20 per call up to 100 while 0x20 is held and flagU is clear.
                // On release, a nonzero value becomes aggression and raises flagU.
                if ((keyState & 0x20) != 0 && bonusTime != 100 && !flagU) {
                    bonusTime += 20;
                    if (chargeLevel > 100) {
                        chargeLevel = 100;
                    }
                } else {
                    if (bonusTime != 0) {
                        flagU = true;
                        aggression = bonusTime;
                        bonusTime = 0;
                    }
                }

            } else if (firstPoint != null && firstPoint[25] == 13) {
                // Fire clears keyState, so the 0x20 check below cannot also act in the same call.
                if ((keyState & 0x10) != 0) {
                    if (stunTimer < 0) {
                        goalScored = true;
                        stunTimer = 3;
                    }
                    keyState = 0;
                }
                if ((keyState & 0x20) != 0) {
                    keyState = 0;
                    applyState(firstPoint, -1, 0, 0, 48);
                }
            } else if (activeSide != 0) {
                // When firstPoint is in neither state 9 nor 13, only activeSide 1 reacts here,
                // whatever keys are held.
                if (stunTimer < 0) {
                    goalScored = true;
                    stunTimer = 3;
                }
                keyState = 0;
            }
        } else if (inputFlags == 256 && birdConfig[activeSide][0] == 1) {
            if (ballPlayer != null && ballPlayer[25] == 12) {
                // manual aim
                if ((keyState & 1) != 0) {
                    // Keys 1 and 2 move the aim by 4 heading steps per call.
                    aimOffset -= 4;
                } else if ((keyState & 2) != 0) {
                    aimOffset += 4;
                }
                int margin = 16;
                // The aim is held in [16, 112] when ballPlayer[0] is below the 0x300000 midline,
                // and in [144, 239] otherwise. For example, 130 becomes 112 on the left half and
                // 144 on the right.
                if (ballPlayer[0] < 0x300000) {
                    if (aimOffset < margin) {
                        aimOffset = margin;
                    } else if (aimOffset > 128 - margin) {
                        aimOffset = 128 - margin;
                    }
                } else if (aimOffset < 128 + margin) {
                    aimOffset = 128 + margin;
                } else if (aimOffset > 0xFF - margin) {
                    aimOffset = 0xFF - margin;
                }
                ballPlayer[17] = aimOffset;
                ballPlayer[16] = aimOffset;
                // charge and fire
                if ((keyState & 0x10) != 0 && chargeLevel > 50) {
                    keyState &= ~0x10;
                }
                if ((keyState & 0x10) != 0 && chargeLevel != 100 && !finished
                        && !autoFirePending && !fireB) {
                    if (closestFront != null) {
                        keepFront = true;
                    }
                    if (altEntity != null) {
                        keepRear = true;
                    }
                    chargeLevel += 20;
                    if (chargeLevel > 100) {
                        chargeLevel = 100;
                    }
                } else {
                    if (chargeLevel != 0) {
                        // a charge of 50 or more targets the rear unit
                        if (chargeLevel < 50 && closestFront != null) {
                            keepFront = true;
                            finished = true;
                            ballPlayer[28] = (closestFront[13] << 1 | activeSide);
                        } else if (chargeLevel >= 50 && altEntity != null) {
                            keepRear = true;
                            fireB = true;
                            ballPlayer[28] = (altEntity[13] << 1 | activeSide);
                        }
                    }
                    chargeLevel = 0;
                }
            }
        } else if ((inputFlags & 0x82000) != 0
                && birdConfig[activeSide][0] == 1) {
            if (ballPlayer != null && ballPlayer[25] == 12) {
                // Release here chooses by charge strength but only raises a flag; no target is
                // written into ballPlayer[28].
                if ((keyState & 0x10) != 0 && chargeLevel > 50) {
                    keyState &= ~0x10;
                }
                if ((keyState & 0x10) != 0 && chargeLevel != 100 && !finished
                        && !autoFirePending && !fireB) {
                    if (closestFront != null) {
                        keepFront = true;
                    }
                    if (altEntity != null) {
                        keepRear = true;
                    }
                    chargeLevel += 20;
                    if (chargeLevel > 100) {
                        chargeLevel = 100;
                    }
                } else {
                    if (chargeLevel != 0) {
                        if (chargeLevel < 50) {
                            if (fingerPos != null) {
                                finished = true;
                            }
                        } else if (chargeLevel >= 50) {
                            if (nextUnitB != null) {
                                fireB = true;
                            }
                        }
                    }
                    chargeLevel = 0;
                }
            }
        } else if (inputFlags == 0x800 && birdConfig[activeSide][0] == 1) {
            // Direction keys set flagDQ, flagDN, flagDK or downPressed, swapped when "difficulty
            // is 2 or 4" differs from flipped, the opposite of the test that chooses the steering
            // table.
            if ((keyState & 4) != 0) {
                if ( ((difficulty == 2)|| (difficulty == 4))&& !flipped || ((difficulty != 2)&& (difficulty != 4))&& flipped) {
                    flagDN = true;
                } else {
                    flagDQ = true;
                }
            }
            if ((keyState & 8) != 0) {
                if ( ((difficulty == 2)|| (difficulty == 4))&& !flipped || ((difficulty != 2)&& (difficulty != 4))&& flipped) {
                    flagDQ = true;
                } else {
                    flagDN = true;
                }
            }
            if ((keyState & 1) != 0) {
                if ( ((difficulty == 2)|| (difficulty == 4))&& !flipped || ((difficulty != 2)&& (difficulty != 4))&& flipped) {
                    downPressed = true;
                } else {
                    flagDK = true;
                }
            }
            if ((keyState & 2) != 0) {
                if ( ((difficulty == 2)|| (difficulty == 4))&& !flipped || ((difficulty != 2)&& (difficulty != 4))&& flipped) {
                    flagDK = true;
                } else {
                    downPressed = true;
                }
            }
            if (ballPlayer != null && ballPlayer[25] == 12) {
                if ((keyState & 0x10) != 0 && chargeLevel > 50) {
                    keyState &= ~0x10;
                }
                // Charging in this phase ignores closestFront and altEntity, and release only
                // raises finished or fireB.
                if ((keyState & 0x10) != 0 && chargeLevel != 100 && !finished && !autoFirePending && !fireB) {
                    chargeLevel += 20;
                    if (chargeLevel > 100) {
                        chargeLevel = 100;
                    }
                } else {
                    if (chargeLevel != 0) {
                        if (chargeLevel < 50) {
                            finished = true;
                        } else if (chargeLevel >= 50) {
                            fireB = true;
                        }
                    }
                    chargeLevel = 0;
                }
            }
        } else if (inputFlags == 0x10000) {
            if ((keyState & 4) != 0) {
                if ( ((difficulty == 2)|| (difficulty == 4))&& !flipped || ((difficulty != 2)&& (difficulty != 4))&& flipped) {
                    flagDN = true;
                } else {
                    flagDQ = true;
                }
            }
            if ((keyState & 8) != 0) {
                if ( ((difficulty == 2)|| (difficulty == 4))&& !flipped || ((difficulty != 2)&& (difficulty != 4))&& flipped) {
                    flagDQ = true;
                } else {
                    flagDN = true;
                }
            }
            if ((keyState & 1) != 0) {
                if ( ((difficulty == 2)|| (difficulty == 4))&& !flipped || ((difficulty != 2)&& (difficulty != 4))&& flipped) {
                    downPressed = true;
                } else {
                    flagDK = true;
                }
            }
            if ((keyState & 2) != 0) {
                if ( ((difficulty == 2)|| (difficulty == 4))&& !flipped || ((difficulty != 2)&& (difficulty != 4))&& flipped) {
                    flagDK = true;
                } else {
                    downPressed = true;
                }
            }
            if (ballPlayer != null && ballPlayer[25] == 12) {
                // Without advancedMode, key 0x20 instead sets ballPlayer[26] and calls
                // executeCommand with 0x8000000, the value the branch below matches.
                if (advancedMode) {
                    if ((keyState & 0x10) != 0 && chargeLevel > 50) {
                        keyState &= ~0x10;
                    }
                    if ((keyState & 0x10) != 0 && chargeLevel != 100
                            && !finished && !autoFirePending && !fireB) {
                        chargeLevel += 20;
                        if (chargeLevel > 100) {
                            chargeLevel = 100;
                        }
                    } else {
                        if (chargeLevel != 0) {
                            if (chargeLevel < 50) {
                                finished = true;
                            } else if (chargeLevel >= 50) {
                                fireB = true;
                            }
                        }
                        chargeLevel = 0;
                    }
                } else if ((keyState & 0x20) != 0) {
                    keyState = 0;
                    ballPlayer[26] = 0x16;
                    executeCommand(0x8000000, 0x8000);
                }
            }
        } else if (inputFlags == 0x2000000
                && birdConfig[activeSide][0] == 1) {
            // Direction flags in this phase are never swapped by difficulty or flipped.
            if ((keyState & 4) != 0) {
                flagDQ = true;
            }
            if ((keyState & 8) != 0) {
                flagDN = true;
            }
            if ((keyState & 1) != 0) {
                flagDK = true;
            }
            if ((keyState & 2) != 0) {
                downPressed = true;
            }
            if (ballPlayer != null && ballPlayer[25] == 12) {
                if ((keyState & 0x20) != 0) {
                    keyState = 0;
                    ballPlayer[26] = 68;
                    // 134217728 is 0x8000000 and 67108864 is 0x4000000.
                    executeCommand(134217728, 67108864);
                }
            }
        } else if (inputFlags == 0x8000000) {
            if ((keyState & 4) != 0) {
                flagDQ = true;
            }
            if ((keyState & 8) != 0) {
                flagDN = true;
            }
            if ((keyState & 1) != 0) {
                flagDK = true;
            }
            if ((keyState & 2) != 0) {
                downPressed = true;
            }
            if ((keyState & 0x20) != 0) {
                keyState = 0;
                // Passes 0x10000000, the value the next branch matches, together with the current
                // hitMode.
                executeCommand(268435456, hitMode);
            }
        } else if (inputFlags == 0x10000000) {
            if (ballPlayer != null && ballPlayer[25] == 12) {
                if ((keyState & 0x20) != 0 && bonusTime != 100 && !flagU) {
                    bonusTime += 20;
                    if (chargeLevel > 100) {
                        chargeLevel = 100;
                    }
                } else {
                    if (bonusTime != 0) {
                        flagU = true;
                        aggression = bonusTime;
                        bonusTime = 0;
                    }
                }
            }
        } else if (inputFlags == 0x400000 && (keyState & 0x30) != 0) {
            keyState = 0;
        }

        // Runs after the phase branch, so a keyState cleared or stripped of 0x10 above, for
        // example by the charge cap, makes no end-of-turn request. ballPlayer must be in state 11
        // or 29, or be unit 0 in state 12.
        if ((inputFlags & 0xF2D00) != 0 && ballPlayer != null
                && (ballPlayer[25] == 11 || ballPlayer[25] == 29
                        || (ballPlayer[13] == 0 && ballPlayer[25] == 12))
                && gameMode != 3) {
            if ((keyState & 0x10) != 0) {
                endTurnPending = true;
            }
        }
    }

    /**
     * Converts ballState's position to whole units and reports whether it lies in one of the three
     * zoneBounds rectangles, storing the first match in aimMode. When the opposing side's
     * birdConfig[..][6] is 1, y is mirrored so the zones serve both orientations.
     */
    private static boolean isInZone() {
        int zX;
        int zY;

        zX = ballState[0] >> 16;
        zY = ballState[1] >> 16;
        if ((activeSide == 1 && birdConfig[0][6] == 1)
                || (activeSide == 0 && birdConfig[1][6] == 1)) {
            // Mirror example: ballState[1] 0x140000 gives y 20, which becomes 140.
            zY = 160 - zY;
        }

        for (int i = 0; i < 3; i++) {
            if (zX >= zoneBounds[i][0] && zX <= zoneBounds[i][2]) {
                if (zY >= zoneBounds[i][1] && zY <= zoneBounds[i][3]) {
                    aimMode = i;
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Applies the same mirroring as isInZone, then tests y against 0..53 inclusive: y 53 passes,
     * while 54 and any negative value fail.
     */
    private static boolean isInBottomBand() {
        int zX = ballState[0] >> 16;
        int zY = ballState[1] >> 16;
        if ((activeSide == 1 && birdConfig[0][6] == 1) ||
            (activeSide == 0 && birdConfig[1][6] == 1)) {
            zY = 160 - zY;
        }

        if (zY >= 0 && zY <= 53) {
            return true;
        }
        return false;
    }

    /**
     * Commits the charged selection for firstPoint. Under 50, only the front candidate qualifies;
     * at 50 or more the rear is preferred, with the front as fallback. Candidates whose field 13
     * is 0 are skipped, and with nothing chosen the charge is cleared.
     */
    private static void fireSelected() { // finish charge
        int chargeSelected = 0;

        if (chargeLevel < 50) {
            if (closestFront != null && closestFront[13] != 0) {
                chargeSelected = 1; // fire front unit
            }
        } else {
            if (altEntity != null && altEntity[13] != 0) {
                chargeSelected = 2;
            } else if (closestFront != null && closestFront[13] != 0) {
                chargeSelected = 1;
            }
        }

        switch (chargeSelected) {
        case 2:
            fireB = true;
            keepRear = true;
            // The target is written to firstPoint, not ballPlayer; index 4 on side 1 packs to 9.
            firstPoint[28] = (altEntity[13] << 1 | activeSide);
            break;
        case 1:
            finished = true;
            keepFront = true;
            firstPoint[28] = (closestFront[13] << 1 | activeSide);
            break;
        default:
            chargeLevel = 0;
            break;
        }

        // Aim assist turns any choice into autoFirePending, clearing finished and fireB but
        // leaving keepFront, keepRear and firstPoint[28] as set above.
        if (aimAssist && (aimMode == 0 || aimMode == 1)) {
            autoFirePending = true;
            finished  = false;
            fireB  = false;
        }
    }

    /**
     * Per-tick entry point: cooldown3 is counted down before handleInput reads the keys.
     */
    private static void tickAndHandleInput() {
        cooldown3--;
        handleInput();
    }

}
