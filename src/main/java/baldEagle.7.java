/*
 * Draws each game frame for a 240 by 320 screen and can redraw a past frame from a log.
 * renderFrame moves a camera toward the active car and projects every actor through
 * projectOnScreen. queueEvent sorts the draw codes by screen y in eventSlotFlags, and renderFrame
 * then draws them back to front. While drawing, it appends each draw as a four-short entry to the
 * eventQueue ring. drawQueuedEvents reads that ring from the write index and repaints the scene
 * without recomputing positions, so every writer must keep the same code, x, y and packed-value
 * layout. All state is static and shared between the methods; drawTrail only shows what
 * recordTrail has stored.
 */
import com.hellomoto.fullscreen.FullCn;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class baldEagle extends FullCn implements Runnable {
    /**
     * Sprite sheets at fixed indexes: 2 and 3 for the two sides' cars, 5 and 17 for code 22 and 23
     * objects, 6 for markers, 8 to 12 for gauges, trail and hit boxes.
     */
    private static Image[]   spriteImages;
    /**
     * Height of the black strips drawTopBar paints in gameMode 256; drawQueuedEvents sets it to
     * 40.
     */
    private static int       barHeight;
    private static int       gameMode;
    private static int       activeSide;
    private static int       menuCol;
    private static int       menuRow;
    private static int       comboCount;
    /**
     * Camera centre x in screen pixels; renderFrame treats the value 1073741824 as not placed and
     * snaps to the target.
     */
    private static int       scrollLimit = 0;
    /**
     * Camera centre y, moved together with scrollLimit.
     */
    private static int       scrollY     = 0;
    private static int       tickCount;
    private static int       frameCount;
    private static int       pendingCount;
    private static int       messageId;
    private static int       bannerTimer;
    private static int[]     palette;
    private static int[]     workObject;
    private static int[]     playerState;
    private static int[]     ballSource;
    private static int[]     ballTarget;
    private static int[]     activeCar;
    private static int[]     laneX;
    private static int[]     laneY;
    private static int[]     activeState;
    /**
     * Per-side rows: [4] selects mirroring in moveObjects, [5] to [7] feed the HUD panels and bar
     * ([7] runs 0..100), [9] and [10] pick marker and gauge frames.
     */
    private static int[][]   gaugeData;
    private static int[][]   activeCars;
    public static int[][][]  carStates;
    /**
     * Indexed modulo 8000; an entry whose first short is 0x8000 starts a frame and carries that
     * frame's camera position.
     */
    private static short[]   eventQueue; // event ring buffer, 4 shorts per entry
    private static int       elseCounter; // queue write index
    private static short[][] frameTables;
    private static byte[][]  animData;
    public static byte[][]   menuImages;
    /**
     * Depth buckets, one per 4 pixels of screen y, holding draw codes; -1 (read back as 0xFF)
     * marks an empty bucket, and renderFrame scans 0x55 of them.
     */
    private static byte[]    eventSlotFlags;
    private static int[]     frameIndexMap;
    /**
     * x,y pairs: entry i sits at [2i] and [2i+1]; renderFrame draws pairs 0..9 or 10..19.
     */
    private static int[]     hitBoxTable;
    private static int       byteState; // visible trail length
    private static int       trailHead; // trail ring head index
    /**
     * Trail ring of 16 first coordinates; biasTable and rateTable hold the matching second and
     * third coordinates at the same trailHead index.
     */
    private static int[]     trailX;
    private static int[]     biasTable;
    private static int[]     rateTable;
    private static int[]     phaseTable;
    public static byte[][]   dataBytesA;
    public static byte[][]   bannerImages;
    private static byte[]    textBytes;
    /**
     * Advanced once per side inside drawTopBar, so it moves by 2 on each call.
     */
    private static int       blinkCounter;
    /**
     * Map width and, in forState, map height, both in 16-pixel units, used to clamp the camera.
     */
    private static int       intState;
    private static int       forState;
    private static int       cooldown;
    private static int       sideSelect;

    /** Sends every lane slot of both sides toward its lane position. */
    private static void moveObjects() {
        for (int side = 0; side <= 1; side++) { // team loop
            for (int slot = 0; slot < 4; slot++) {
                int[] obj = carStates[side][slot];
                // Slot 0 is left alone while its [20] is 1.
                if (slot == 0 && obj[20] == 1) {
                    continue;
                }
                int x = laneX[slot];
                int y = laneY[slot];
                // The side that is not active gets its lane y shifted by 40.
                if (side != activeSide)
                    y += 40;
                // When the side's gauge [4] is zero, y is reflected about 10485760, so a lane y of
                // 1000000 becomes 9485760.
                if (gaugeData[side][4] == 0)
                    y = 10485760 - y; // mirrored side
                issueCommand(obj, gaugeData[side], x, y, 3);
            }
        }
    }

    /** Draws the playfield: tiles, sprites, queued overlays, trail and HUD. */
    private static void renderFrame(Graphics graphics) {
        // Only ten values are copied, enough for projectOnScreen, which reads [0] to [2] and
        // writes [3] to [5] and [9].
        System.arraycopy(activeCar, 0, workObject, 0, 10);
        // When playerState[10] is 1, gameMode has bit 0x20 and the active side has a car, the
        // focus point moves along [1] by 8 whole units per step of that car's [29].
        if (playerState[10] == 1 && activeCars[activeSide] != null && (gameMode & 0x20) != 0) {
            workObject[1] += (8 * activeCars[activeSide][29]) << 16;
        }
        // Projecting with a camera offset of 0 gives the focus point's absolute screen position.
        projectOnScreen(workObject, 0, 0);
        int curX = workObject[3];
        int curY = workObject[4];
        if (scrollLimit == 1073741824) { // camera not placed yet
            scrollLimit = curX;
            scrollY = curY;
            cooldown = Integer.MAX_VALUE;
        }
        // follow the target with half the distance, at most 16 pixels per frame
        int dx = curX - scrollLimit;
        int dy = curY - scrollY;
        // Example: target x 300 with centre 200 gives dx 100, halved to 50 and clamped to 16, so
        // the centre moves to 216; a gap of 10 moves by 5.
        int stepX = dx >> 1;
        int stepY = dy >> 1;
        if (stepX > 16)
            stepX = 16;
        if (stepY > 16)
            stepY = 16;
        if (stepX < -16)
            stepX = -16;
        if (stepY < -16)
            stepY = -16;
        scrollLimit += stepX;
        scrollY += stepY;
        // Subtracting half the screen (120, 160) turns the centre into the top-left corner.
        int camX = scrollLimit - 120;
        int camY = scrollY - 160;

        // Clamp the camera to the map bounds
        if (camX >= (intState << 4) - 240)
            camX = (intState << 4) - 240 - 1;
        // The lower bound is applied last, so on a map narrower than 240 pixels camX ends at 0.
        if (camX < 0)
            camX = 0;
        if (camY >= (forState << 4) - 320)
            camY = (forState << 4) - 320 - 1;
        if (camY < 0)
            camY = 0;

        // Each frame's log opens with a marker entry holding the clamped camera; drawQueuedEvents
        // reads x and y from it to redraw the tiles.
        eventQueue[elseCounter + 0] = (short) 0x8000; // frame marker
        eventQueue[elseCounter + 1] = (short) camX;
        eventQueue[elseCounter + 2] = (short) camY;
        eventQueue[elseCounter + 3] = (short) (0 << 8 | 0);
        // Every writer advances by 4 modulo 8000, and 8000 is a multiple of 4, so an entry never
        // splits across the wrap.
        elseCounter = (elseCounter + 4) % 8000;
        redrawTiles(camX, camY, graphics);

        graphics.setClip(0, 0, 240, 320);
        // sprite layer: objects of both sides, then the player
        for (int side = 0; side <= 1; side++) {
            for (int slot = 0; slot <= 3; slot++) {
                int[] obj;
                if (!projectOnScreen(obj = carStates[side][slot], camX, camY))
                    continue;
                // The code packs slot and side as slot << 1 | side, so slot 2 of side 1 becomes 5;
                // drawObject logs the ground marker and queueEvent files the code by screen y.
                drawObject(graphics, obj, slot << 1 | side);
                queueEvent(obj[4], slot << 1 | side);
            }
        }
        // The player always uses the fixed code 22.
        if (projectOnScreen(playerState, camX, camY)) {
            drawObject(graphics, playerState, 22);
            queueEvent(playerState[4], 22);
        }
        // A visible activeState is drawn as frame gaugeData[0][9] of sheet 6; otherwise
        // clampToScreen pins it to an edge for the marker drawn at the end.
        if (activeState != null) {
            if (projectOnScreen(activeState, camX, camY)) {
                curlew.drawFrame(graphics, spriteImages[6], animData[6], 0 + gaugeData[0][9], activeState[3] - 10,
                        activeState[4] - 5, 4, 0);
            } else {
                clampToScreen(activeState);
            }
        }
        // ballTarget keeps the last non-null ballSource seen here.
        if (ballSource != null) {
            ballTarget = ballSource;
        }
        // The ball marker is drawn only while side 0 is active.
        if (ballTarget != null && activeSide == 0) {
            if (projectOnScreen(ballTarget, camX, camY)) {
                curlew.drawFrame(graphics, spriteImages[6], animData[6], 0, ballTarget[3] - 10, ballTarget[4] - 5, 4, 0);
            } else {
                clampToScreen(ballTarget);
            }
        }
        // The hit-box group is filed under code 0x7F at a depth taken from hitBoxTable[7] plus an
        // offset byte of sheet 12.
        queueEvent((hitBoxTable[7] - camY) + animData[12][13], 0x7F);

        // draw the queued codes in depth order
        int code;
        int x;
        int y;
        // Buckets are read in ascending screen y, so items lower on screen are drawn later and
        // cover those above. Each bucket is reset to -1 as it is read, so the next frame starts
        // empty.
        for (int idx = 0; idx < 0x55; idx++) {
            if ((code = eventSlotFlags[idx] & 0xFF) == 0xFF)
                continue;
            eventSlotFlags[idx] = -1;
            if (code < 8) {
                int[] obj;
                // code & 1 recovers the side and code >> 1 the slot, the inverse of the packing
                // used when queuing.
                int frameIdx = getFrameIndex(obj = carStates[code & 1][code >> 1]);
                eventQueue[elseCounter + 0] = (short) (code << 8);
                eventQueue[elseCounter + 1] = (short) obj[3];
                eventQueue[elseCounter + 2] = (short) obj[4];
                eventQueue[elseCounter + 3] = (short) (((obj[5] & 0xFF) << 8) | frameIdx);
                eventQueue[elseCounter + 3] = (short) frameIdx;
                elseCounter = (elseCounter + 4) % 8000;
                // The sprite is raised by the height obj[5] and moved down 3 pixels.
                curlew.drawFrame(graphics, spriteImages[2 + (code & 1)], frameTables[2], frameIdx, obj[3],
                        obj[4] - obj[5] + 3, 6, 0);
            } else if (code == 22) {
                x = playerState[3] - 4;
                y = playerState[4] - 4 - playerState[5];
                graphics.setClip(x, y, 8, 8);
                // When [1] is outside 0..10420224 the player switches to image 17 and is logged as
                // code 23, so the replay picks the same image.
                if (playerState[1] >= 0 && playerState[1] <= 10420224) {
                    graphics.drawImage(spriteImages[5], x, y, 20);
                } else {
                    code = 23;
                    graphics.drawImage(spriteImages[17], x, y, 20);
                }
                eventQueue[elseCounter + 0] = (short) (code << 8);
                eventQueue[elseCounter + 1] = (short) x;
                // The logged y leaves out the height; the height goes into the high byte of the
                // last short and the replay subtracts it.
                eventQueue[elseCounter + 2] = (short) (playerState[4] - 4);
                eventQueue[elseCounter + 3] = (short) ((playerState[5] & 0xFF) << 8 | 0);
                elseCounter = (elseCounter + 4) % 8000;
            } else if (code == 0x7F) {
                int from;
                int to;
                // The whole part of playerState[1] (after >> 16) picks the first or the second
                // group of ten hit boxes.
                if ((playerState[1] >> 16) < 80) {
                    from = 0;
                    to = 10;
                } else {
                    from = 10;
                    to = 20;
                }
                eventQueue[elseCounter + 0] = (short) (127 << 8);
                eventQueue[elseCounter + 1] = (short) camX;
                eventQueue[elseCounter + 2] = (short) camY;
                // from and to are packed into the last short; the replay reads them back as the
                // high and low bytes.
                eventQueue[elseCounter + 3] = (short) (from << 8 | to);
                elseCounter = (elseCounter + 4) % 8000;
                for (; from < to; from++) {
                    int frame = frameIndexMap[from];
                    // Hit-box positions are shifted by the camera here, so the table holds map
                    // positions.
                    int px = hitBoxTable[from * 2] - camX;
                    int py = hitBoxTable[from * 2 + 1] - camY;
                    curlew.drawFrame(graphics, spriteImages[12], animData[12], frame, px, py, 4, 0);
                }
            }
        }

        // trail streak
        drawTrail(graphics, camX, camY);
        drawTeamIcons(camX, camY, graphics);
        drawTopBar(graphics);
        drawStatusText(graphics);
        // edge markers for off-screen actors
        if (activeState != null && activeState[9] == 0) {
            // Edge markers use frame 4 plus the edge index, or 8 plus it for the ball, from
            // clampToScreen's [57]; [9] is 0 only after a failed projection.
            curlew.drawFrame(graphics, spriteImages[6], animData[6], activeState[57] + 4, activeState[3], activeState[4], 4, 0);
        }
        if (ballTarget != null && ballTarget[9] == 0 && activeSide == 0) {
            curlew.drawFrame(graphics, spriteImages[6], animData[6], ballTarget[57] + 8, ballTarget[3], ballTarget[4], 4, 0);
        }
    }

    /** Records the player position into the trail ring and grows or shrinks the trail. */
    private static void recordTrail() {
        // The head moves first, so it always points at the newest sample; & 15 wraps 16 back to 0.
        trailHead = (trailHead + 1) & 15;
        int vx = playerState[6] >> 8; // velocity
        int vy = playerState[7] >> 8;
        int vz = playerState[8] >> 8;
        trailX[trailHead] = playerState[0];
        biasTable[trailHead] = playerState[1];
        rateTable[trailHead] = playerState[2];
        // Velocities lose 8 bits before squaring. When the sum of squares shifted by 16 exceeds 14
        // and gameMode is 256, the trail grows by one per call up to 11; otherwise it shrinks by
        // one down to 0.
        if ((((vx * vx) + (vy * vy)) + (vz * vz)) >> 16 > 14 && gameMode == 256) {
            if (++byteState > 11) {
                byteState = 11;
            }
        } else if (--byteState < 0) {
            byteState = 0;
        }
    }

    /** Draws the streak behind the player from the recorded trail positions. */
    private static void drawTrail(Graphics graphics, int camX, int camY) {
        graphics.setClip(0, 0, 240, 320);
        // Walks back from the newest sample for byteState samples; (q3 - 1) & 0xF wraps index 0 to
        // 15.
        for (int n = 0, q3 = trailHead; n < byteState; n++, q3 = (q3 - 1) & 0xF) {
            workObject[0] = trailX[q3];
            workObject[1] = biasTable[q3];
            workObject[2] = rateTable[q3];
            projectOnScreen(workObject, camX, camY);
            // Sample 0 is the current position, so no streak piece is drawn there.
            if (n > 0) {
                int frame;
                // n * 21 >> 6 capped at 2: samples 1 to 3 give frame 0, 4 to 6 give frame 1, 7 and
                // older give frame 2.
                if ((frame = (n * 21) >> 6) > 2) {
                    frame = 2;
                }
                curlew.drawFrame(graphics, spriteImages[11], animData[11], frame, workObject[3] - 4,
                        workObject[4] - 8 - workObject[5] + 4, 4, 0);
            }
        }
    }

    /** Draws the ground marker of an object; codes 22 and 30 are drawn as a filled circle. */
    private static void drawObject(Graphics graphics, int[] obj, int code) {
        // Codes 22 and 30 go to the filled circle at the end; 30 is the code the replay passes for
        // a logged 22.
        if ((code != 22) && (code != 30)) {
            if (code < 8) {
                // The base frame is obj[30] >> 1. State 30 adds a palette entry chosen by obj[15]
                // >> 3. Slot 0 objects with a positive [2] use 16 instead, or 17 when [6] is
                // positive.
                int frame = obj[30] >> 1;
                if (obj[22] == 30) {
                    frame += palette[obj[15] >> 3];
                } else if ((code >> 1) == 0 && obj[2] > 0) {
                    frame = 16;
                    if (obj[6] > 0) {
                        frame++;
                    }
                }

                // The marker is logged as 8 + code, so the replay can tell it from the same
                // object's sprite entry. The computed frame is logged, but the marker itself is
                // drawn with frame 0.
                eventQueue[elseCounter + 0] = (short) ((8 + code) << 8);
                eventQueue[elseCounter + 1] = (short) (obj[3] - 3);
                eventQueue[elseCounter + 2] = (short) obj[4];
                eventQueue[elseCounter + 3] = (short) frame;
                elseCounter = (elseCounter + 4) % 8000;

                curlew.drawFrame(graphics, spriteImages[10], animData[10], 0, obj[3] - 3, obj[4], 6, 0);
                return;
            }

            // Codes 8 to 15 reach here only from drawQueuedEvents; they draw the marker without
            // logging it again.
            if (code >= 8 && code < 16) {
                curlew.drawFrame(graphics, spriteImages[10], animData[10], 0, obj[3] - 3, obj[4], 6, 0);
            }
            return;
        }

        int px = obj[3] - 4;
        int py = obj[4] - 4;
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(3351091);
        // Only the live call with code 22 logs an entry; the replay call with code 30 just draws.
        if (code == 22) {
            eventQueue[elseCounter + 0] = (short) ((8 + code) << 8);
            eventQueue[elseCounter + 1] = (short) (obj[3] - 3);
            eventQueue[elseCounter + 2] = (short) obj[4];
            eventQueue[elseCounter + 3] = 0;
            elseCounter = (elseCounter + 4) % 8000;
        }

        graphics.fillArc(px, py, 8, 8, 0, 360);
    }

    /** Draws the mode banner, the corner marker and the pending message. */
    private static void drawStatusText(Graphics graphics) {
        // gameMode 1, 16 and 8 pick banners 0, 8 and 7; other modes show no banner.
        int idx = -1;
        graphics.setClip(0, 0, 240, 320);
        if (gameMode == 1) {
            idx = 0;
        }
        if (gameMode == 16) {
            idx = 8;
        }
        if (gameMode == 8) {
            idx = 7;
        }
        lanner.setFontMode(3);
        if (idx >= 0) {
            // Byte 0 of the text array is passed as the length and drawing starts at byte 1;
            // anchor 17 centres the text horizontally on x 120.
            lanner.drawText(graphics, bannerImages[idx], 1, bannerImages[idx][0], 120, 160, 17);
        }
        // Anchor 20 places the mark by its top-left corner at 216,312.
        lanner.drawTextWithFont(3, graphics, "*".getBytes(), 0, 1, 216, 312, 20);

        // The pending message is shown while pendingCount is positive, except for messageId 6.
        if (pendingCount > 0 && messageId != 6) {
            lanner.drawText(graphics, dataBytesA[messageId], 1, dataBytesA[messageId][0], 120, 80, 17);
        }
    }

    /** Maps a projected object to a sprite frame. */
    private static int getFrameIndex(int[] obj) {
        // Unknown states return 0. The replay keeps only the low 8 bits of a logged frame.
        int result = 0;
        int[] mapA = { 0, 1, 1, 2, 3, 4, 5, 5 };
        int[] mapB = { 5, 0, 1, 4, 3, 2 };

        // obj[22] chooses a base frame, and most cases add an offset from the counter obj[30].
        switch (obj[22]) {
            case 0:
                // (obj[30] & 31) >> 4 gives 0 for counts 0..15 and 1 for 16..31.
                result = (((obj[30] & 31) >> 4) + 0);
                break;
            case 4:
                // Base 4 when [23] is 1, else 10. A [17] of 19 or 20 adds 2, and a negative [8]
                // adds 1; case 10 follows the same pattern from 7 or 13.
                if (obj[23] == 1) {
                    result = 4;
                } else {
                    result = 10;
                }
                if (obj[17] == 19 || obj[17] == 20) {
                    result += 2;
                } else if (obj[8] < 0) {
                    result++;
                } else if (obj[8] > 0) {
                    result += 0;
                }
                break;
            case 10:
                if (obj[23] == 1) {
                    result = 7;
                } else {
                    result = 13;
                }
                if (obj[17] == 19 || obj[17] == 20) {
                    result += 2;
                } else if (obj[8] < 0) {
                    result++;
                } else if (obj[8] > 0) {
                    result += 0;
                }
                break;
            case 16:
                result = (((obj[30] & 31) >> 4) + 16);
                break;
            case 22:
                result = ((obj[30] >> 2) + 22);
                break;
            case 30:
                // The frame row grows by 6 per step of obj[30] >> 2, and obj[15] >> 1 picks the
                // column within it.
                result = (((obj[30] >> 2) * 6) + 30 + (obj[15] >> 1));
                break;
            case 78:
                result = (((obj[30] & 31) >> 2) + 78);
                break;
            case 86:
                result = ((obj[30] >> 2) + 86);
                break;
            case 94:
                {
                    // pick a facing from the half of the court and the x offset to the player
                    int side;
                    // Example: obj[1] 6000000 gives side 3; an x gap of -700000 is at most
                    // -655360, so side becomes 5 and mapB[5] yields frame 96.
                    if (obj[1] < 5242880) {
                        side = 0;
                    } else {
                        side = 3;
                    }
                    int dist;
                    if ((((dist = obj[0]
                            - playerState[0]) > -655360)
                            && (dist < 655360))) {
                        side++;
                    } else if (dist <= -655360) {
                        side += 2;
                    }
                    result = (94 + mapB[side]);
                    break;
                }
            case 100:
                if (obj[1] < 5242880) {
                    result = 100;
                } else {
                    result = 102;
                }
                if (obj[6] >= 0) {
                    result++;
                }
                // While playerState[2] is below 1310720, the case 94 facing replaces the frame
                // chosen above.
                if (playerState[2] < 1310720) {
                    int side;
                    if (obj[1] < 5242880) {
                        side = 0;
                    } else {
                        side = 3;
                    }
                    int dist;
                    if ((((dist = obj[0]
                            - playerState[0]) > -655360)
                            && (dist < 655360))) {
                        side++;
                    } else if (dist <= -655360) {
                        side += 2;
                    }
                    result = (94 + mapB[side]);
                    break;
                }
                break;
            case 104:
                if (obj[1] < 5242880) {
                    result = 104;
                } else {
                    result = 106;
                }
                if (obj[15] > 5) {
                    result++;
                }
                break;
            case 108:
                int base;
                if (obj[29] > 0) {
                    base = 108;
                } else {
                    base = 111;
                }
                // obj[29] picks the base 108 or 111, and phaseTable indexed by obj[15] >> 2 adds
                // the offset.
                result = (base + phaseTable[obj[15] >> 2]);
                break;
            case 200:
                result = (obj[15]);
                break;
            case 254:
                {
                    int[] sizes = { 3, 1, 1, 5, 3, 1, 1, 5 };
                    int step;
                    // Example: obj[15] 6 gives index 3 and step 5; with obj[30] 8 the result is 2
                    // * 6 + 30 + 5 = 47. A step of 1 switches to 16 + mapA instead.
                    if ((step = sizes[(obj[15] >> 1)]) == 1) {
                        result = (16 + mapA[obj[30] >> 2]);
                        break;
                    }
                    result = (((obj[30] >> 2) * 6) + 30 + step);
                    break;
                }
            case 255:
                result = (94 + mapA[obj[30] >> 2]);
                break;
            default:
                break;
        }
        return result;
    }

    /** Redraws the scene from the entries stored in the event queue. */
    private static void drawQueuedEvents(Graphics graphics) {
        // The entry at the write index is read as a frame marker, and its x and y become the
        // camera position for the redraw.
        int queueHead = elseCounter;
        short startX = eventQueue[queueHead + 1];
        short startY = eventQueue[queueHead + 2];
        short[] ss = eventQueue;
        // Both passes start after the marker and stop at the next entry whose first short is
        // 0x8000, which reads as -32768 because shorts are signed.
        int i = (queueHead + 4) % 8000;
        redrawTiles(startX, startY, graphics);
        // first pass: ground markers
        while (ss[i + 0] != -32768) {
            int code = (ss[i + 0] >> 8) & 0xFF;
            workObject[3] = ss[i + 1];
            workObject[4] = ss[i + 2];
            workObject[5] = (ss[i + 3] >> 8) & 0xFF;
            int low = ss[i + 3] & 0xFF;

            // The first pass draws only ground markers (8..15) and code 30 circles, so the second
            // pass's sprites cover them.
            if (code >= 8 && code < 16 || code == 30) {
                workObject[9] = (low);
                drawObject(graphics, workObject, code);
            }
            i = (i + 4) % 8000;
        }

        // second pass: sprites
        for (int j = (queueHead + 4) % 8000; ss[j + 0] != -32768; j = (j + 4) % 8000) {
            int code = (ss[j + 0] >> 8) & 0xFF;
            short x = ss[j + 1];
            short y = ss[j + 2];
            int p8 = (ss[j + 3] >> 8) & 0xFF;
            int frame = (ss[j + 3] & 0xFF);
            if (code < 8) {
                // Same placement as the live draw: y minus the stored height plus 3, with the
                // frame taken from the low byte.
                curlew.drawFrame(graphics, spriteImages[2 + (code & 1)], frameTables[2], frame, x, y - p8 + 3, 6, 0);
            } else if (code == 22) {
                graphics.setClip(x, y - p8, 8, 8);
                graphics.drawImage(spriteImages[5], x, y - p8, 20);
            } else if (code == 23) {
                graphics.setClip(x, y - p8, 8, 8);
                graphics.drawImage(spriteImages[17], x, y - p8, 20);
            } else if (code == 127) {
                // For code 127 the high and low bytes are the hit-box range, and x,y are that
                // frame's camera, not a position.
                int to = frame;
                for (int from = p8; from < to; from++) {
                    int fi = frameIndexMap[from];
                    int bx = hitBoxTable[from * 2] - x;
                    int by = hitBoxTable[from * 2 + 1] - y;
                    // Each hit-box frame uses four bytes of animData[12]: clip width and height,
                    // then offsets subtracted from the draw position.
                    graphics.setClip(bx, by, animData[12][(fi * 4) + 0], animData[12][(fi * 4) + 1]);
                    graphics.drawImage(spriteImages[12], bx - animData[12][(fi * 4) + 2],
                            by - animData[12][(fi * 4) + 3], 20);
                }
            }
        }

        drawTeamIcons(startX, startY, graphics);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        // The replay covers 40-pixel strips at the top and bottom; barHeight is set to match, so
        // drawTopBar's strips in gameMode 256 are the same height.
        graphics.fillRect(0, 0, 240, 40);
        graphics.fillRect(0, 280, 240, 40);
        // The corner frame appears only once bannerTimer passes 8.
        if (bannerTimer > 8) {
            curlew.drawFrame(graphics, spriteImages[6], animData[6], 12, 20 - (animData[6][48] >> 1),
                    20 - (animData[6][49] >> 1), 4, 20);
        }
        barHeight = 40;
        lanner.setFontMode(3);
        // menuRow ^ 1 picks the other row for the bottom-left text (anchor 20), and menuRow * 4 +
        // menuCol the top-right one (anchor 24). Example: row 1, column 2 shows text 0 at the
        // bottom and text 6 at the top.
        lanner.drawText(graphics, menuImages[((menuRow ^ 1) * 4) + 0], 1, menuImages[((menuRow ^ 1) * 4) + 0][0], 10, 300, 20);
        lanner.drawText(graphics, menuImages[(menuRow * 4) + menuCol], 1, menuImages[(menuRow * 4) + menuCol][0], 230,
                20, 24);
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Clamps an off-screen actor to the visible border and writes the edge index into [57].
     */
    private static void clampToScreen(int[] workObject) {
        // Only one edge is chosen, tested left, right, top, then bottom; flag stays -1 when the
        // point is already inside.
        int flag = -1;
        int px = workObject[3];
        int py = workObject[4];
        if (px < 0) {
            px = 0;
            flag = 3; // left edge
        } else if (px > 231) {
            px = 231;
            flag = 1; // right edge
        } else if (py < 0) { // top edge
            py = 0;
            flag = 0;
        } else if (py > 311) {
            py = 311;
            flag = 2; // bottom edge
        }
        // For the left and right edges, y is also clamped to 0..310, so a corner point lands on
        // the side edge.
        if (flag == 3 || flag == 1) {
            if (py < 0) {
                py = 0;
            }
            if (py > 310) {
                py = 310;
            }
        }
        workObject[3] = px;
        workObject[4] = py;
        workObject[57] = flag;
    }

    /** Stores a draw code in the depth slot for screen y, moving on to the next free slot. */
    private static void queueEvent(int x, int code) {
        // The parameter named x is a screen y, and the bucket is y / 4, so y 130 goes to bucket
        // 32; negative y goes to 0.
        int slot;
        if ((slot = x >> 2) < 0) {
            slot = 0;
        }
        // On a taken bucket, items in the lower half (y of 160 or more) look upward and the others
        // downward.
        while (eventSlotFlags[slot] >= 0) {
            if (x >= 160) {
                slot--;
            } else {
                slot++;
            }
        }
        // Codes are stored as bytes, and 0xFF (-1) means empty, so the codes used here (up to
        // 0x7F) never collide with it.
        eventSlotFlags[slot] = ((byte) code);
    }

    /** Draws the top bar with both gauges, the counters and the meter. */
    private static void drawTopBar(Graphics graphics) {
        int y;
        lanner.setFontMode(3);
        graphics.setClip(0, 0, 240, 320);
        // y is the measured width of textBytes from 0 to 6 plus half the gauge icon width; it sets
        // the reach of both strips and later the bar length.
        y = lanner.measureText(3, textBytes, 0, 6) + (animData[8][12] >> 1);
        lanner.drawStrip(graphics, spriteImages[9], animData[9], 4, 0, 1, 2, animData[8][12] >> 1,
                y + (animData[8][12] >> 1), 10, false);
        // The right strip mirrors the left one against x 240.
        lanner.drawStrip(graphics, spriteImages[9], animData[9], 4, 0, 1, 2, 240 - y - (animData[8][12] >> 1),
                240 - (animData[8][12] >> 1), 10, false);
        curlew.drawFrame(graphics, spriteImages[8], animData[8], gaugeData[0][10], 0, 10, 4, 0);
        curlew.drawFrame(graphics, spriteImages[8], animData[8], gaugeData[1][10], 240 - animData[8][12], 10, 4, 0);

        // The spacing of font 3 is zeroed for the panels and then restored, so later text keeps
        // its spacing.
        int savedSpacing = lanner.fontSpacing[3];
        lanner.fontSpacing[3] = 0;
        drawPanel(graphics, 1 + animData[8][12], 10 + (animData[9][1] - 2) - 1, 36, 6, gaugeData[0][6]);
        drawPanel(graphics, 240 - animData[8][12], 10 + (animData[9][1] - 2) - 1, 40, 6, gaugeData[1][6]);
        lanner.fontSpacing[3] = savedSpacing;

        // barX is the room left for each bar after the icon half and a 2-pixel gap.
        int barX = y - (animData[8][12] >> 1) - 2;
        graphics.setClip(0, 0, 240, 320);
        int side;
        int offset;
        for (side = 0, offset = -1; side <= 1; side++, offset += 2) {
            // Computes barX * value / 100 through value << 16 over 6553600; for example, barX 60
            // and value 50 give 30.
            y = (barX * ((gaugeData[side][7] << 16))) / 6553600; // bar width for 0..100
            blinkCounter = (blinkCounter + 1) & 15;
            int colA;
            int colB;
            // A full bar switches to the alternate colours during 8 of every 16 counter steps.
            if (gaugeData[side][7] == 100 && blinkCounter > 7) { // flash when full
                colA = 16720940;
                colB = 16776960;
            } else {
                colA = 12413708;
                colB = 15043617;
            }
            graphics.setColor(colA);
            // Side 0's bar starts at the icon width and grows right; side 1's ends at 240 minus
            // the icon width and grows left because side * y is subtracted.
            graphics.fillRect(((side * 240) - (offset * animData[8][12])) - (side * y), 12, y, 9);
            graphics.setColor(colB);
            graphics.fillRect(((side * 240) - (offset * animData[8][12])) - (side * y), 14, y, 4);
        }
        lanner.setFontMode(4);
        drawPanel(graphics, 107, 15, 33, 2, gaugeData[0][5]);
        drawPanel(graphics, 133, 15, 33, 2, gaugeData[1][5]);
        int comboValue;
        // The meter shows comboCount while side 0 is active, and frameCount otherwise.
        if (activeSide == 0) {
            comboValue = baldEagle.comboCount;
        } else {
            comboValue = frameCount;
        }
        drawMeter(graphics, comboValue, 10, 300);

        if (gameMode == 256) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, barHeight);
            graphics.fillRect(0, 320 - barHeight, 240, barHeight);
        }
    }

    /** Draws a 0..100 value as a small gauge. */
    private static void drawMeter(Graphics graphics, int value, int x, int top) {
        graphics.setClip(0, 0, 240, 320);
        // A value of 5 is drawn as empty.
        if (value == 5) {
            value = 0;
        }
        lanner.drawStrip(graphics, spriteImages[9], animData[9], 4, 3, 5, 6, x, x + 40, top, false);
        // Scales 0..100 to 0..32 pixels: 50 becomes (50 << 16) / 100 = 32768, times 32 shifted
        // right by 16 = 16, and 100 becomes 32.
        value = 32 * (((value << 16) / 100)) >> 16;
        // double-colour bar (dark bottom + bright top)
        graphics.setColor(12290048);
        graphics.fillRect(x + 4, top + 3, value, 7);
        graphics.setColor(14531345);
        graphics.fillRect(x + 4, top + 3 + 2, value, 3);

        curlew.drawFrame(graphics, spriteImages[9], animData[9], 4, x + 18, top, 4, 0);
    }

    /** Formats value into the number buffer and draws it. */
    private static void drawPanel(Graphics graphics, int x, int y, int w, int h, int value) {
        // h serves as both the formatted width and the length of text drawn from
        // lanner.numberText.
        lanner.formatNumber(value, 0, h, false, true);
        lanner.drawText(graphics, lanner.numberText, 0, h, x, y, w);
    }

    /** Projects world coordinates into screen space ([3]..[5]) and flags visibility in [9]. */
    private static boolean projectOnScreen(int[] workObject, int x, int y) {
        // Depth comes from [0]: sx and then scale grow with it and give py after adding 112.
        int sx = (workObject[0] >> 4) * 32;
        int scale = (65536 - (12582912 - sx) / 384) >> 8;
        scale *= (sx >> 8);

        // The horizontal position is [1] measured from 5242880, multiplied by a factor that
        // depends on scale, then shifted right by 16 and offset by 376 + 15.
        int px = ((workObject[1] - 5242880) >> 8) * ((24641536 - ((12582912 - scale) >> 8) * 192) >> 8) / 80;
        px = (px >> 16) + 376;
        px += 15;
        int py = (scale >> 16) + 112;
        workObject[3] = px - x;
        workObject[4] = py - y;
        // [5] receives the whole part of the height [2].
        workObject[5] = workObject[2] >> 16;

        // The height also shifts the image: x by a signed lift that depends on [1], and y by its
        // absolute value.
        int lift = (workObject[2] / 4 >> 8) * (((workObject[1] / 80) - 65536) >> 8) >> 16; // height offset
        workObject[3] += lift;
        if (lift < 0) {
            lift = -lift;
        }
        workObject[4] += lift;
        // Visible means inside the 240 by 320 screen widened by a 10-pixel margin; [9] records the
        // same result as the return value.
        if (workObject[3] > -10 && workObject[3] < 250 && workObject[4] > -10
                && workObject[4] < 330) {
            workObject[9] = 1;
            return true;
        } else {
            workObject[9] = 0;
            return false;
        }
    }

}
