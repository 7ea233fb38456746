/*
 * Draws a camera-scrolled playfield on a 320x240 MIDP canvas and can recolour PNG palettes before
 * decoding them. paintScene first draws the map and the outline paths, arcs and dots, then the
 * boss ball. It then walks activeEntityIds in order, so each entity's drawOrder row picks what is
 * drawn or recorded. Particles, HUD, labels and slot icons are drawn last. While hudHidden is set
 * and gameState is not 7, each drawn item is also logged as a four-short record into the
 * glyphWidths ring. The static arrays are shared with other code, which must fill them before any
 * paint. The two PNG helpers rewrite palette bytes in place, refresh the chunk CRC through crc32
 * and decode the bytes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class koreanRelictLongHornedBeetle extends Canvas implements Runnable {

  public static int pickIndex = -1;

  private static int[][] frameTable2;
  private static int[][][] units;
  private static int cursorX;
  private static int cursorY;

  public static int[][] sideStates;

  private static int[] playerState;
  private static int activeSide;
  public static int gameMode;

  private static int[] bossPosition;
  private static int currentState;
  public static int gameState;

  /**
   * Row is chosen by bit 0 of playerState[18] and column by the bits above it, in paintScene's
   * record for entity kind 101.
   */
  public static byte[][] frameIndexTable = {
      {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10},
      {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}};

  public static int cursor;
  private static Image spriteSheet;
  private static byte[] ballFrame;

  private static int cameraX = 0;
  private static int cameraY = 0;

  private static int[][] bufferTable;

  /**
   * Point lists passed to drawPath, in map coordinates; the camera offset is subtracted when
   * drawing.
   */
  private static int[][] boardRects = {
      {131, 339},
      {48, 319},
      {1197, 32},
      {1279, 52}};

  private static int[][] anchorPoints = {{624, 176}, {707, 196}};
  private static int[][] cornerPoints = {
      {131, 339},
      {814, 510},
      {1963, 223},
      {1279, 52}};
  private static int[][] bridgePoints = {
      {196, 356},
      {389, 308},
      {859, 425},
      {668, 473},
      {536, 441},
      {599, 425},
      {385, 372},
      {324, 387}};
  private static int[][] fenceZones = {
      {1343, 69},
      {1152, 116},
      {1622, 234},
      {1815, 186},
      {1687, 154},
      {1622, 170},
      {1408, 116},
      {1471, 101}};
  private static int[][] frameRects = {{707, 196}, {1387, 366}};
  /**
   * Ellipse box for the arcSpecsA arcs as x and y offsets from the arc's anchor, then width and
   * height, so the box is 300x76 and starts 150 left of and 38 above the anchor.
   */
  private static int[] leftArcOffsets = {-150, -38, 300, 76};
  /**
   * Same layout as leftArcOffsets for the arcSpecsB arcs: a 35x10 box starting 18 left of and 5
   * above each anchor.
   */
  private static int[] bigArcBox = {-18, -5, 35, 10};
  /**
   * Each row is anchor x, anchor y, start angle and arc angle, in the order Graphics.drawArc takes
   * its angles.
   */
  private static int[][] arcSpecsA = {
      {560, 382, -8, 108},
      {1006, 271, 0, 360},
      {1452, 159, -82, -105}};

  private static int[][] arcSpecsB = {
      {48, 319, -30, 60},
      {1197, 32, -140, 100},
      {1963, 223, -210, 80},
      {814, 510, -317, 100}};

  private static int[][] arcSpecsC = {
      {560, 382, 0, 360},
      {1006, 271, 0, 360},
      {1459, 159, 0, 360}};

  /**
   * Dot box: the first two values are subtracted from the projected point and the last two are the
   * width and height, giving a 6x4 ellipse that starts 3 left of and 2 above the point.
   */
  private static int[] fillArcBox = {3, 2, 6, 4};

  public static int colorScheme;
  /**
   * Indexed by colorScheme; column 0 colours the first group of outlines and column 1 the second
   * group in paintScene.
   */
  private static int[][] palettes = {
      {11251347, 13158575},
      {13362621, 13362621},
      {11253396, 12833454},
      {14277081, 16777215},
      {10729121, 11981498}};

  /**
   * Per-particle rows used by drawWeatherEffect: [0] x, [1] ground y, [2] current fall position
   * and [3] streak length or rest countdown. Scheme 3 reads 40 rows; schemes 0 and 4 read 10.
   */
  private static int[][] particleStates;
  /**
   * Four points forming two lines, filled before each intersectLines call; cameraOffset receives
   * the crossing point.
   */
  private static int[][] effectStates;
  private static int[] cameraOffset;

  private static int particleFrame;
  private static Image[][][] playerSprites;
  private static byte[][] playerSpriteData;
  private static Image hudSprite;
  private static byte[] hudRects;
  private static int[][] screenPositions;
  private static int[][] drawOrder;
  private static byte[] activeEntityIds;
  /**
   * Three x,y pairs filled by entity kinds 103 to 105 during the entity pass and read back by the
   * slot-icon loop, where -999 in both coordinates means no icon.
   */
  private static short[] frameData;
  private static Image backgroundImage;
  private static int tick;
  private static int lastFrameIndex;
  private static int countdown;
  /**
   * Ring of 1800 shorts holding 450 four-short draw records; animFrame2 is the next write index
   * and wraps modulo 1800.
   */
  private static short[] glyphWidths;
  private static int animFrame2;

  /**
   * Draw order decides overlap: later steps cover earlier ones, so the entity pass sits between
   * the boss ball and the redrawn ball. The pos buffer is reused, and it ends up holding a
   * projectPoint result or a screenPositions row.
   */
  private static void paintScene(Graphics graphics) {
    int[] pos = new int[2];

    // Camera record: header 32768, camera x and y, then cursorX in the high byte and the low byte
    // of cursorY packed into one short.
    if ((hudHidden) && (gameState != 7)) {
      glyphWidths[animFrame2 + 0] = (short) 32768;

      glyphWidths[animFrame2 + 1] = (short) cameraX;
      glyphWidths[animFrame2 + 2] = (short) cameraY;
      glyphWidths[animFrame2 + 3] = (short) (cursorX << 8 | cursorY & 0xFF);
      animFrame2 = ((animFrame2 + 4) % 1800);
    }
    drawMap(cameraX, cameraY, graphics);
    // Reset the clip because drawMap may leave a narrower one, and the outlines below need the
    // full screen.
    graphics.setClip(0, 0, 320, 240);

    graphics.setColor(palettes[colorScheme][0]);
    drawPath(graphics, boardRects, cameraX, cameraY);
    drawPath(graphics, anchorPoints, cameraX, cameraY);

    graphics.drawArc(
        arcSpecsB[0][0] + bigArcBox[0] - cameraX,
        arcSpecsB[0][1] + bigArcBox[1] - cameraY,
        bigArcBox[2],
        bigArcBox[3],
        arcSpecsB[0][2],
        arcSpecsB[0][3]);

    graphics.drawArc(
        arcSpecsB[1][0] + bigArcBox[0] - cameraX,
        arcSpecsB[1][1] + bigArcBox[1] - cameraY,
        bigArcBox[2],
        bigArcBox[3],
        arcSpecsB[1][2],
        arcSpecsB[1][3]);

    graphics.setColor(palettes[colorScheme][1]);
    drawPath(graphics, cornerPoints, cameraX, cameraY);
    drawPath(graphics, bridgePoints, cameraX, cameraY);
    drawPath(graphics, fenceZones, cameraX, cameraY);
    drawPath(graphics, frameRects, cameraX, cameraY);

    graphics.drawArc(
        arcSpecsA[0][0] + leftArcOffsets[0] - cameraX,
        arcSpecsA[0][1] + leftArcOffsets[1] - cameraY,
        leftArcOffsets[2],
        leftArcOffsets[3],
        arcSpecsA[0][2],
        arcSpecsA[0][3]);

    graphics.drawArc(
        arcSpecsA[1][0] + leftArcOffsets[0] - cameraX,
        arcSpecsA[1][1] + leftArcOffsets[1] - cameraY,
        leftArcOffsets[2],
        leftArcOffsets[3],
        arcSpecsA[1][2],
        arcSpecsA[1][3]);

    graphics.drawArc(
        arcSpecsA[2][0] + leftArcOffsets[0] - cameraX,
        arcSpecsA[2][1] + leftArcOffsets[1] - cameraY,
        leftArcOffsets[2],
        leftArcOffsets[3],
        arcSpecsA[2][2],
        arcSpecsA[2][3]);

    graphics.drawArc(
        arcSpecsB[2][0] + bigArcBox[0] - cameraX,
        arcSpecsB[2][1] + bigArcBox[1] - cameraY,
        bigArcBox[2],
        bigArcBox[3],
        arcSpecsB[2][2],
        arcSpecsB[2][3]);

    graphics.drawArc(
        arcSpecsB[3][0] + bigArcBox[0] - cameraX,
        arcSpecsB[3][1] + bigArcBox[1] - cameraY,
        bigArcBox[2],
        bigArcBox[3],
        arcSpecsB[3][2],
        arcSpecsB[3][3]);
    // Three filled dots at fixed projected points; arcSpecsC[2] supplies the angles 0 and 360, so
    // each dot is a full ellipse.
    int[] ptLeft = projectPoint(3145728, 5242880, 0);
    graphics.fillArc(
        ptLeft[0] - fillArcBox[0] - cameraX, ptLeft[1] - fillArcBox[1] - cameraY, fillArcBox[2], fillArcBox[3],
        arcSpecsC[2][2], arcSpecsC[2][3]);

    int[] ptMid = projectPoint(3145728, 1114112, 0);
    graphics.fillArc(
        ptMid[0] - fillArcBox[0] - cameraX, ptMid[1] - fillArcBox[1] - cameraY, fillArcBox[2], fillArcBox[3],
        arcSpecsC[2][2], arcSpecsC[2][3]);

    pos = projectPoint(3145728, 9371648, 0);
    graphics.fillArc(
        pos[0] - fillArcBox[0] - cameraX, pos[1] - fillArcBox[1] - cameraY, fillArcBox[2], fillArcBox[3],
        arcSpecsC[2][2], arcSpecsC[2][3]);

    graphics.setClip(0, 0, 320, 240);

    // The boss ball is drawn only in these three states and only while the active side's first
    // flag is 1. A positive height uses the frame box in ballFrame[18..21]; otherwise
    // ballFrame[12..15] is used.
    if (((currentState == 2048) || (currentState == 65536) || (currentState == 33554432)) && (sideStates[activeSide][0] == 1)) {
      pos = projectPoint(bossPosition[0], bossPosition[1], bossPosition[2]);
      pos[0] -= cameraX;
      pos[1] -= cameraY;

      if (bossPosition[2] > 0) {
        // Clip to the frame's width and height centred on the point, then offset the whole sheet
        // so only that frame shows through.
        graphics.setClip(pos[0] - ballFrame[18] / 2, pos[1] - ballFrame[19] / 2, ballFrame[18], ballFrame[19]);
        graphics.drawImage(spriteSheet, pos[0] - ballFrame[18] / 2 - ballFrame[20], pos[1] - ballFrame[19] / 2 - ballFrame[21], 20);
      } else {
        graphics.setClip(pos[0] - ballFrame[12] / 2, pos[1] - ballFrame[13] / 2, ballFrame[12], ballFrame[13]);
        graphics.drawImage(spriteSheet, pos[0] - ballFrame[12] / 2 - ballFrame[14], pos[1] - ballFrame[13] / 2 - ballFrame[15], 20);
      }
    }
    // Negative ids are empty slots. For each live id, column 0 of drawOrder selects the kind and
    // column 3 selects the screen position row.
    for (int idx = 0; idx < activeEntityIds.length; idx++) {
      if (activeEntityIds[idx] >= 0) {
        pos = screenPositions[(drawOrder[activeEntityIds[idx]][3])];
        if (drawOrder[activeEntityIds[idx]][0] == 100) {
          // Columns 1 and 2 of the drawOrder row pick the side and the unit within that side.
          int[] unit = units[drawOrder[activeEntityIds[idx]][1]][drawOrder[activeEntityIds[idx]][2]];

          graphics.setClip(0, 0, 320, 240);

          int frame = computeFrame(unit);
          // hudRects holds six bytes per entry: width, height and the sheet offsets at +2 and +3.
          // Entry 1 is used unless unit[23] is 28 or 0, in which case the entry is the frame minus
          // frameTable2[28][0].
          int frameOffset = 1;
          if ((unit[23] == 28) || (unit[23] == 0)) {
            frameOffset = frame - frameTable2[28][0];
          }
          // Vertical lift from unit[2] as fixed-point: unit[2] is shifted down 12 bits and the
          // scale down 4, and their product down 16 bits. For example, unit[2]=1048576 and a scale
          // of 65536 give 256*4096>>16 = 16 pixels.
          int drawY = pos[1] + ((unit[2] >> 8 >> 4) * (bufferTable[2][1] >> 4) >> 16);

          graphics.setClip(pos[0] - hudRects[(frameOffset * 6 + 0)] / 2, drawY - hudRects[(frameOffset * 6 + 1)] / 2, hudRects[(frameOffset * 6 + 0)], hudRects[(frameOffset * 6 + 1)]);

          graphics.drawImage(hudSprite, pos[0] - hudRects[(frameOffset * 6 + 2)] - hudRects[(frameOffset * 6 + 0)] / 2, drawY - hudRects[(frameOffset * 6 + 3)] - hudRects[(frameOffset * 6 + 1)] / 2, 20);

          if (((hudHidden) && (gameState != 7)) && (drawOrder[activeEntityIds[idx]][2] == 0)) {
            // The high byte tags the record and the low byte carries frameOffset. This record is
            // written only for unit index 0.
            glyphWidths[animFrame2 + 0] = (short) (28416 | frameOffset & 0xFF);

            glyphWidths[animFrame2 + 1] = (short) pos[0];
            glyphWidths[animFrame2 + 2] = (short) drawY;
            glyphWidths[animFrame2 + 3] = (short) frame;
            animFrame2 = ((animFrame2 + 4) % 1800);
          }
          // Bit 4 holds the low bit of the side, bit 2 the low bit of unit[47] and bits 0-1 the
          // next two bits of unit[47]. For example, side 1 with unit[47]=5 gives 16|4|2 = 22. Bit
          // 3 is added below for colour schemes 0, 3 and 4.
          int flags = ((drawOrder[activeEntityIds[idx]][1] & 0x1) << 4 | 0 | (unit[47] & 0x1) << 2 | unit[47] >> 1 & 0x3);

          if ((colorScheme == 4) || (colorScheme == 3) || (colorScheme == 0)) {
            flags |= 8;
          }
          drawSpriteRegions(graphics, pos[0], pos[1], frame, flags);
          if (((hudHidden) && (gameState != 7))) {
            if (drawOrder[activeEntityIds[idx]][2] == 0) {
              // Unit 0 and the other units get different record tags; the low byte keeps the flags
              // used for the draw.
              glyphWidths[animFrame2 + 0] = (short) (28160 | flags & 0xFF);
            } else {
              glyphWidths[animFrame2 + 0] = (short) (25600 | flags & 0xFF);
            }
            glyphWidths[animFrame2 + 1] = (short) pos[0];
            glyphWidths[animFrame2 + 2] = (short) pos[1];
            glyphWidths[animFrame2 + 3] = (short) frame;
            animFrame2 = ((animFrame2 + 4) % 1800);
          }
        } else if (drawOrder[activeEntityIds[idx]][0] == 101) {
          graphics.setClip(0, 0, 320, 240);
          if (((hudHidden) && (gameState != 7))) {
            glyphWidths[animFrame2 + 0] = (short) ((drawOrder[activeEntityIds[idx]][0]) << 8 | 0);

            glyphWidths[animFrame2 + 1] = (short) pos[0];
            glyphWidths[animFrame2 + 2] = (short) pos[1];
            // frameIndexTable value doubled, with bit 0 of playerState[18] kept as the low bit.
            int code = (frameIndexTable[playerState[18] & 0x1][(playerState[18] >> 1)] << 1 | playerState[18] & 0x1);

            glyphWidths[animFrame2 + 3] = (short) code;
            animFrame2 = ((animFrame2 + 4) % 1800);
          }
          // hudRects entry 64, at byte 384 = 64*6, drawn just below and 2 pixels left of the
          // position.
          graphics.setClip(pos[0] - 2 - hudRects[384] / 2, pos[1] + 1, hudRects[384], hudRects[385]);

          graphics.drawImage(hudSprite, pos[0] - 2 - hudRects[386] - hudRects[384] / 2, pos[1] + 1 - hudRects[387], 0);

          // The second sprite is a 7x7 cell placed at the projected player position, moved up and
          // left by 3 so it is centred.
          pos = projectPoint(playerState[0], playerState[1], playerState[2]);
          pos[0] -= cameraX;
          pos[1] -= cameraY;
          pos[0] -= 3;
          pos[1] -= 3;
          graphics.setClip(pos[0], pos[1], 7, 7);

          // Cell index from bits 2-3 of playerState[17] plus 4 per lastFrameIndex.
          int step = (playerState[17] >> 2 & 0x3) + 4 * lastFrameIndex;
          if (((hudHidden) && (gameState != 7))) {
            glyphWidths[animFrame2 + 0] = (short) ((drawOrder[activeEntityIds[idx]][0]) << 8 | 0);

            glyphWidths[animFrame2 + 1] = (short) pos[0];
            glyphWidths[animFrame2 + 2] = (short) pos[1];
            glyphWidths[animFrame2 + 3] = (short) step;
            animFrame2 = ((animFrame2 + 4) % 1800);
          }
          // Cells are 7 pixels tall, stacked in one column and then continuing in a second column
          // 7 pixels to the right. For example, step 3 shifts the sheet up 21 pixels in the first
          // column, while step 12 gives 84 > 80 and shifts it left 7 and up 4.
          pos[0] -= step * 7 > 80 ? 7 : 0;
          pos[1] -= step * 7 > 80 ? step * 7 - 80 : step * 7;

          graphics.drawImage(backgroundImage, pos[0], pos[1], 20);
        } else if ((drawOrder[activeEntityIds[idx]][0] == 103) || (drawOrder[activeEntityIds[idx]][0] == 104) || (drawOrder[activeEntityIds[idx]][0] == 105)) {
          // Kinds 103 to 105 draw nothing here; they only store their screen position in slot 0 to
          // 2 for the icon loop further down.
          frameData[((drawOrder[activeEntityIds[idx]][0] - 103) * 2 + 0)] = (short) pos[0];

          frameData[((drawOrder[activeEntityIds[idx]][0] - 103) * 2 + 1)] = (short) pos[1];
        } else if ((drawOrder[activeEntityIds[idx]][0] >= 106) && (drawOrder[activeEntityIds[idx]][0] <= 109)) {
          drawSpriteGroup(graphics, drawOrder[activeEntityIds[idx]][0] - 106);
          if (((hudHidden) && (gameState != 7))) {
            glyphWidths[animFrame2 + 0] = (short) ((drawOrder[activeEntityIds[idx]][0]) << 8 | 0);

            glyphWidths[animFrame2 + 1] = 0;
            glyphWidths[animFrame2 + 2] = 0;
            glyphWidths[animFrame2 + 3] = 0;
            animFrame2 = ((animFrame2 + 4) % 1800);
          }
        }
      }
    }
    // The ball is redrawn over the entities when it is airborne and its second coordinate is past
    // 5242880. This puts it in front of entities drawn after its first pass.
    if (((currentState == 2048) || (currentState == 65536) || (currentState == 33554432)) && (sideStates[activeSide][0] == 1) && (bossPosition[2] > 0) && (bossPosition[1] > 5242880)) {
      pos = projectPoint(bossPosition[0], bossPosition[1], bossPosition[2]);

      pos[0] -= cameraX;
      pos[1] -= cameraY;

      graphics.setClip(pos[0] - ballFrame[18] / 2, pos[1] - ballFrame[19] / 2, ballFrame[18], ballFrame[19]);
      graphics.drawImage(spriteSheet, pos[0] - ballFrame[18] / 2 - ballFrame[20], pos[1] - ballFrame[19] / 2 - ballFrame[21], 20);
    }
    graphics.setClip(0, 0, 320, 240);
    drawPillars(graphics);
    drawWeatherEffect(graphics, cameraX, cameraY);
    drawHud(graphics);
    // Pick one label per frame from the first matching state in this chain; a zero first flag for
    // the active side suppresses it. Mode 5 shows no label here.
    if (gameMode != 5) {
      int icon = -1;
      if ((currentState == 2048) || (currentState == 1024)) {
        icon = 2;
      } else if ((currentState == 65536) || (currentState == 131072) || (gameMode == 4)) {
        if (bossPosition[2] > 0) {
          icon = 6;
        } else {
          icon = 8;
        }
      } else if (currentState == 8192) {
        icon = 1;
      } else if (currentState == 524288) {
        icon = 1;
      } else if (currentState == 256) {
        icon = 0;
      } else if ((currentState == 1) || (currentState == 2)) {
        icon = 3;
      } else if ((currentState == 8) || (currentState == 16)) {
        icon = 4;
      } else if (gameMode == 2) {
        icon = 5;
      } else if (currentState == 134217728) {
        icon = 7;
      }
      if (sideStates[activeSide][0] == 0) {
        icon = -1;
      }
      if (icon != -1) {
        char[] v = blackBelliedWhistlingDuck.textBuffer;
        blackBelliedWhistlingDuck.loadText(v, 0, 10, icon);
        drawLabel(graphics, v, 225, 80, true, 0);
      }
    }
    // A slot is drawn unless both of its stored coordinates are -999.
    for (int slot = 0; slot < 3; slot++) {
      pos[0] = frameData[(slot * 2 + 0)];

      pos[1] = frameData[(slot * 2 + 1)];
      if ((pos[0] != -999) || (pos[1] != -999)) {
        drawSlotIcon(graphics, slot, pos);
      }
    }
    if (gameState != 7) {
      drawScene(graphics);
    }
    if ((gameState != 7) && (gameMode == 5)) {
      drawMessage(graphics);
    }
    if ((gameState != 7) && (gameState != 13)) {
      drawTimerBox(graphics);
    }
  }

  /**
   * Schemes 0 and 4 draw falling streaks, scheme 3 draws drifting flakes and other schemes draw
   * nothing. Particle state advances only while this runs, so motion is tied to paint calls.
   */
  private static void drawWeatherEffect(Graphics graphics, int cameraX, int cameraY) {
    if ((colorScheme == 4) || (colorScheme == 0)) {
      graphics.setColor(11061416);

      // Stroke style 1 is Graphics.DOTTED; it is reset to 0 (SOLID) after the loop.
      graphics.setStrokeStyle(1);
      for (int p = 0; p < 10; p++) {
        // The streak is one long diagonal line from (x,0) down to (x-160,240). The clip keeps it
        // above the ground line and inside a band of length [3] ending at [2], so only a moving
        // segment shows.
        graphics.setClip(0, 0, 320, particleStates[p][1] - cameraY);

        graphics.clipRect(0, particleStates[p][2] - particleStates[p][3], 320, particleStates[p][3]);

        graphics.drawLine(particleStates[p][0] - cameraX, 0, particleStates[p][0] - 160 - cameraX, 240);

        // The head moves 50 per frame. Once head plus length reaches ground y, a 3x3 splash box is
        // drawn where the streak line crosses the horizontal ground line.
        particleStates[p][2] += 50;
        if (particleStates[p][2] + particleStates[p][3] >= particleStates[p][1]) {
          effectStates[0][0] = (particleStates[p][0] - cameraX);

          effectStates[0][1] = 0;
          effectStates[1][0] = (particleStates[p][0] - 160 - cameraX);

          effectStates[1][1] = 240;
          effectStates[2][0] = 0;
          effectStates[2][1] = (particleStates[p][1] - cameraY);

          effectStates[3][0] = 320;
          effectStates[3][1] = (particleStates[p][1] - cameraY);

          // splash where the drop line meets its ground line
          ruddyKingfisher.intersectLines(effectStates, cameraOffset);

          graphics.setClip(0, 0, 320, 240);
          graphics.drawRect(cameraOffset[0] - 1, cameraOffset[1] - 1, 3, 3);
        }
        // A streak respawns once its tail passes the ground. x is 320*r>>7 (0 to 637) and ground y
        // is 240*r>>8 (0 to 239), both offset by the camera. Length is 24 + (320*r>>10): for
        // example, r=255 gives 24+79 = 103.
        if (particleStates[p][2] - particleStates[p][3] >= particleStates[p][1]) {
          particleStates[p][0] = ((320 * (ruddyKingfisher.nextRandom() & 0xFF) >> 7) + cameraX);

          particleStates[p][1] = ((240 * (ruddyKingfisher.nextRandom() & 0xFF) >> 8) + cameraY);

          particleStates[p][2] = 0;

          particleStates[p][3] = (24 + (320 * (ruddyKingfisher.nextRandom() & 0xFF) >> 10));
        }
      }

      graphics.setStrokeStyle(0);
    } else {
      if (colorScheme == 3) {
        graphics.setColor(16777215);
        graphics.setStrokeStyle(1);
        for (int p = 0; p < 40; p++) {
          graphics.setClip(0, 0, 320, 240);
          graphics.drawRect(particleStates[p][0] - cameraX - 1, particleStates[p][2] - 1 - cameraY, 2, 2);
          // A flake that reached its ground y counts [3] down from 10 frames and then respawns
          // from the top with a new random x and ground y.
          if (particleStates[p][2] >= particleStates[p][1]) {
            if (--particleStates[p][3] <= 0) {
              particleStates[p][0] = ((320 * (ruddyKingfisher.nextRandom() & 0xFF) - 127) >> 5);

              particleStates[p][1] = ((240 * (ruddyKingfisher.nextRandom() & 0xFF) - 127) >> 7);

              particleStates[p][2] = 0;
              particleStates[p][3] = 10;
            }
          } else {
            // Each flake falls 2 per frame and sways 2 pixels right for five frames, then left for
            // five. Adding p to the frame offsets the phase between flakes.
            switch ((particleFrame + p) % 10) {
              case 0:
              case 1:
              case 2:
              case 3:
              case 4:
                particleStates[p][2] += 2;
                particleStates[p][0] += 2;
                break;
              case 5:
              case 6:
              case 7:
              case 8:
              case 9:
                particleStates[p][0] -= 2;
                particleStates[p][2] += 2;
                break;
            }
          }
        }
        particleFrame = ((particleFrame + 1) % 10);

        graphics.setStrokeStyle(0);
      }
    }
  }

  /**
   * Each layer's byte table starts its group headers at index 4, three bytes per group: a part
   * count and a 16-bit little-endian offset. For example, group 2 reads its count at 10 and its
   * offset from 11 (low) and 12 (high). Each part record is 7 bytes: image index, source x, source
   * y, width, height, and x and y relative to the point 24 left of and 52 above the given
   * position.
   */
  private static void drawSpriteRegions(Graphics graphics, int x, int y, int group, int flags) {
    int groupCount = 4;

    int baseIdx = groupCount + group * 3;
    x -= 24;
    y -= 52;
    for (int layer = 0; layer < 4; layer++) {
      int sel;
      int offset = ((playerSpriteData[layer][(baseIdx + 1 + 1)] & 0xFF) << 8 | playerSpriteData[layer][(baseIdx + 1 + 0)] & 0xFF);

      for (int n = 0; n < playerSpriteData[layer][(baseIdx + 0)]; n++) {
        // sel picks the image variant per layer from flags. Layer 0 follows bit 4, layer 1 follows
        // bit 4 when bit 3 is set and bit 2 otherwise, layer 2 follows bit 2, and layer 3 follows
        // bits 0-1.
        sel = flags;
        if (layer == 0) {
          sel = flags >> 4;
        } else if (layer == 1) {
          if ((flags >> 3 & 0x1) == 1) {
            sel = flags >> 4;
          } else {
            sel = flags >> 2 & 0x1;
          }
        } else if (layer == 2) {
          sel = flags >> 2 & 0x1;
        } else {

          sel = flags & 0x3;
        }

        int dx = x + (playerSpriteData[layer][(offset + 5)] & 0xFF);

        int dy = y + (playerSpriteData[layer][(offset + 6)] & 0xFF);

        int w = playerSpriteData[layer][(offset + 3)] & 0xFF;
        int h = playerSpriteData[layer][(offset + 4)] & 0xFF;

        graphics.setClip(0, 0, 320, 240);

        int srcX = playerSpriteData[layer][(offset + 1)] & 0xFF;
        int srcY = playerSpriteData[layer][(offset + 2)] & 0xFF;

        graphics.drawRegion(playerSprites[sel][layer][playerSpriteData[layer][(offset + 0)]], srcX, srcY, w, h, 0, dx, dy, 0);
        offset += 7;
      }
    }
  }

  // Rewrites the palette chunk of a PNG held in data and refreshes that chunk's CRC.
  public static Image createColoredImage(byte[] data, int length, int[] colors) {
    // One colour per band, ten bands in all; the image is rebuilt only from data up to length.
    int colorIdx = 0;

    // Palette entries are written from byte offset 3, entry 1, so entry 0 is left as it is.
    int pos = 3;

    // Big-endian chunk length at bytes 33-36, just after the PNG signature and IHDR chunk; the
    // chunk data starts at 41.
    int dataSize = (data[(0x21)] & 0xFF) << 24 | (data[(0x22)] & 0xFF) << 16 | (data[(0x23)] & 0xFF) << 8 | data[(0x24)] & 0xFF;
    // Bands write 3 entries each, except band 6 which writes 6. Bands 7 and 8 skip 1 and 2 entries
    // without writing, and their colours are not read.
    for (int band = 0; band < 10; band++) {
      int steps;

      if (band == 6) {
        steps = 6;
      } else if (band == 8) {
        steps = 2;
      } else if (band == 7) {
        steps = 1;
      } else {
        steps = 3;
      }
      for (int step = 0; step < steps; step++) {
        if ((band != 7) && (band != 8)) {
          for (int channel = 0; channel < 3; channel++) {
            int value = colors[colorIdx] >> (2 - channel) * 8 & 0xFF;
            int shade;
            if (steps == 6) {
              if (value > 80) {
                shade = value - 25 * step;
              } else {
                shade = value - 15 * step;
              }
            } else {
              // Three-step shade ramp subtracting 0, 40 and 60: a channel of 200 becomes 200, 160
              // and 140. The six-step ramp subtracts 25 per step above 80 and 15 per step
              // otherwise, and any result is clamped at 0.
              shade = value - (50 - 10 * step) * step;
            }
            if (shade < 0) {
              shade = 0;
            }
            // Writes stop once the entry offset reaches the chunk length, but the offset keeps
            // advancing.
            if (pos < dataSize) {
              data[(0x29 + pos + channel)] = (byte) (shade & 0xFF);
            }
          }
          pos += 3;
        } else {
          pos += 3;
        }
      }
      colorIdx++;
    }
    // The CRC follows the chunk data, so it must be recomputed after the palette edits or the
    // decoder may reject the chunk.
    int crc = crc32(data, 41, 41 + dataSize);

    data[(41 + dataSize + 0)] = (byte) (crc >> 24 & 0xFF);
    data[(41 + dataSize + 1)] = (byte) (crc >> 16 & 0xFF);
    data[(41 + dataSize + 2)] = (byte) (crc >> 8 & 0xFF);
    data[(41 + dataSize + 3)] = (byte) (crc >> 0 & 0xFF);
    try {
      // A decode failure is swallowed and the method returns null.
      return Image.createImage(data, 0, length);
    } catch (Exception e) {
    }
    return null;
  }

  // CRC-32 over the chunk type (the 4 bytes before start) and the bytes up to end.
  private static int crc32(byte[] data, int start, int end) {
    start -= 4;
    int len = end - start;

    int crc = -1;
    for (int n = 0; n < len; n++) {
      // Bitwise CRC-32 without a table, using the reflected polynomial that PNG specifies. The
      // register starts at all ones and is inverted at the end.
      int c = (crc ^ (byte) (data[(n + start)] & 0xFF)) & 0xFF;
      for (int k = 0; k < 8; k++) {
        if ((c & 0x1) != 0) {
          c = -306674912 ^ c >>> 1;
        } else {
          c >>>= 1;
        }
      }
      crc = c ^ crc >>> 8;
    }
    return crc ^ 0xFFFFFFFF;
  }

  /**
   * Fills palette entries 3, 4 and 5 with a three-step ramp of one colour, for example 200, 160
   * and 140 for a channel of 200. It then refreshes the CRC exactly as createColoredImage does.
   */
  public static Image createSolidPngImage(byte[] data, int length, int value) {
    int steps = 0;

    int band = 0;

    int pos = 0;

    steps = 3;
    band = 3;

    pos = 3;
    int dataSize = (data[(0x21)] & 0xFF) << 24 | (data[(0x22)] & 0xFF) << 16 | (data[(0x23)] & 0xFF) << 8 | data[(0x24)] & 0xFF;
    for (int step = 0; step < steps; step++) {
      for (int channel = 0; channel < 3; channel++) {
        int channelValue = value >> (2 - channel) * 8 & 0xFF;
        int shade;
        if (steps == 6) {
          if (channelValue > 80) {
            shade = channelValue - 25 * step;
          } else {
            shade = channelValue - 15 * step;
          }
        } else {
          shade = channelValue - (50 - 10 * step) * step;
        }
        if (shade < 0) {
          shade = 0;
        }
        // Entry index band is 3 to 5, so the bytes written run from offset 41+9 to 41+17.
        data[(41 + band * 3 + channel)] = (byte) (shade & 0xFF);
      }
      band++;
    }
    int crc = crc32(data, 41, 41 + dataSize);

    data[(41 + dataSize + 0)] = (byte) (crc >> 24 & 0xFF);
    data[(41 + dataSize + 1)] = (byte) (crc >> 16 & 0xFF);
    data[(41 + dataSize + 2)] = (byte) (crc >> 8 & 0xFF);
    data[(41 + dataSize + 3)] = (byte) (crc >> 0 & 0xFF);
    try {

      return Image.createImage(data, 0, length);
    } catch (Exception e) {
    }
    return null;
  }

  private static boolean started = false;
  /**
   * When true and gameState is not 7, paintScene records each drawn item into the glyphWidths
   * ring.
   */
  private static boolean hudHidden = false;
}
