import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MatchCanvas
extends Canvas
implements Runnable
{
    public static int replayTick;
    public static int[][] sideStates;
    private static int activeSide;
    public static int matchMode;
    private static int[] targetUnit;
    private static int[] attackTarget;
    private static int[] altEntity;
    private static int[] assistantRef;
    private static int[] fallbackUnit;
    private static int currentState;
    public static boolean mirrored = false;
    public static char[][][] labelStrings;
    public static byte[][] frameIndexTable = {{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}};
    public static int counterValue;
    private static int stepCount = 1;
    private static Image bannerImage;
    private static byte[] cornerFlagData;
    private static byte mode = 0;
    private static int cameraX = 0;
    private static int cameraY = 0;
    private static final int[] baseOffset = new int[]{48, 319};
    private static int[][] bufferTable;
    private static int[][] arcSpecsB = {{48, 319, -30, 60}, {1197, 32, -140, 100}, {1963, 223, -210, 80},
            {814, 510, -317, 100}};
    private static Image netsImage;
    private static byte[] netsData;
    private static int[] rowCounts = {4, 7, 5, 7};
    private static int[][] netSpritePositions;
    private static Image pointersImage;
    private static byte[] bytesBuffer;
    private static int lineHeight = 35;
    private static short[] tileIndices;
    private static Image iconImage;
    private static Image backBuffer;
    private static Graphics graphics;
    private static int countdown;
    private static int liftTimer;
    private static int lastCameraX;
    private static int fieldOffset;
    private static short[] glyphWidths;
    private static int animFrame2;
    private static int blinkTicks;
    private static int byteIndex;
    private static byte level;
    private static byte gameState2;
    private static boolean flagEnabled = false;
    private static int markStart = -1;
    private static int markEnd = -1;
    private static short[] altScript;
    private static int altScriptPos;
    private static int altLimit;
    private static byte altState;
    private static byte[] bufferBytes;
    private static int[] cameraHistory;

    private static void drawSlotLabel(Graphics g, int number, int[] pt) {
        int[] otPoint = new int[]{-100, -100};
        if (number == -1) {
            return;
        }
        boolean showLabel = true;
        if (number == 0 && targetUnit == null && currentState != 8192 && currentState != 524288) {
            showLabel = false;
        } else if (number == 1 && (attackTarget == null && assistantRef == null || sideStates[activeSide][0] == 0)) {
            showLabel = false;
        } else if (number == 2 && (altEntity == null && fallbackUnit == null || sideStates[activeSide][0] == 0)) {
            showLabel = false;
        }
        if (number != 0 && (currentState == 2048 || currentState == 65536 || currentState == 33554432)) {
            showLabel = false;
        }
        if (!showLabel) {
            return;
        }
        int n = 0;
        // Points off screen are pinned to the nearest edge and use that edge's pointer frame
        if (pt[0] < 0) {
            n = (int)((number << 2) + 1) * 6;
            pt[0] = 0 + (bytesBuffer[n + 4] & 0xFF);
            if (pt[1] - lineHeight < 0) {
                pt[1] = 0 + (bytesBuffer[n + 5] & 0xFF);
            } else if (pt[1] > 240) {
                pt[1] = 240 - (bytesBuffer[n + 5] & 0xFF);
            }
            otPoint[0] = pt[0] + (bytesBuffer[n + 0] & 0xFF) + 8;
            otPoint[1] = pt[1] - (bytesBuffer[n + 1] & 0xFF) / 3 - TextRenderer.getFontHeight((int)1) / 3;
        } else if (pt[0] > 320) {
            n = (int)((number << 2) + 3) * 6;
            pt[0] = 320;
            if (pt[1] - lineHeight < 0) {
                pt[1] = 0 + bytesBuffer[n + 5];
            } else if (pt[1] > 240) {
                pt[1] = 240 - bytesBuffer[n + 5];
            }
            otPoint[0] = pt[0] - (bytesBuffer[n + 0] & 0xFF) - 8;
            otPoint[1] = pt[1] - (bytesBuffer[n + 1] & 0xFF) / 3 - TextRenderer.getFontHeight((int)1) / 3;
        } else if (pt[1] - lineHeight < 0) {
            n = (int)((number << 2) + 2) * 6;
            pt[1] = 0 + bytesBuffer[n + 5];
            otPoint[0] = pt[0];
            otPoint[1] = pt[1] + (bytesBuffer[n + 1] & 0xFF);
        } else if (pt[1] > 240) {
            n = (int)(number << 2) * 6;
            pt[1] = 240;
            otPoint[0] = pt[0];
            otPoint[1] = pt[1] - (bytesBuffer[n + 1] & 0xFF) - 16;
        } else {
            n = (int)(number << 2) * 6;
            pt[1] = pt[1] - lineHeight;
            otPoint[0] = pt[0];
            otPoint[1] = pt[1] - (bytesBuffer[n + 1] & 0xFF) - 16;
        }
        g.setClip(pt[0] - (bytesBuffer[n + 4] & 0xFF), pt[1] - (bytesBuffer[n + 5] & 0xFF), (int)bytesBuffer[n + 0], (int)bytesBuffer[n + 1]);
        g.drawImage(pointersImage, pt[0] - (bytesBuffer[n + 4] & 0xFF) - (int)(bytesBuffer[n + 2] & 0xFF), pt[1] - (bytesBuffer[n + 5] & 0xFF) - (int)(bytesBuffer[n + 3] & 0xFF), 20);
        g.setClip(0, 0, 320, 240);
        char[] cArray = new char[2];
        switch (number) {
            case 0: {
                if (currentState == 8192 || currentState == 524288) {
                    cArray = labelStrings[activeSide][frameIndexTable[activeSide][0] * 3 + 1];
                    break;
                }
                cArray = labelStrings[0][frameIndexTable[0][targetUnit[13]] * 3 + 1];
                break;
            }
            case 1: {
                if (attackTarget != null) {
                    cArray = labelStrings[0][frameIndexTable[0][attackTarget[13]] * 3 + 1];
                    break;
                }
                if (assistantRef != null) {
                    cArray = labelStrings[0][assistantRef[13] * 3 + 1];
                    break;
                }
                break;
            }
            case 2: {
                if (altEntity != null) {
                    cArray = labelStrings[0][altEntity[13] * 3 + 1];
                    break;
                }
                if (fallbackUnit != null) {
                    cArray = labelStrings[0][fallbackUnit[13] * 3 + 1];
                    break;
                }
                break;
            }
        }
        n = 2;
        if (cArray[1] == '\u0000') {
            n = 1;
        }
        TextRenderer.drawText(g, (int)otPoint[0], (int)otPoint[1], (int)1, (char[])cArray, (int)0, (int)n, (int)0, (int)255, (int)1);
    }

    private static void drawPath(Graphics g, int[][] t, int n, int n2) {
        if (n >= (countdown << 4) - 320) {
            n = (countdown << 4) - 320 - 1;
        }
        if (n < 0) {
            n = 0;
        }
        if (n2 >= (liftTimer << 4) - 240) {
            n2 = (liftTimer << 4) - 240 - 1;
        }
        if (n2 < 0) {
            n2 = 0;
        }
        int n3 = 0;
        while (n3 < t.length - 1) {
            g.drawLine(t[n3][0] - n, t[n3][1] - n2, t[n3 + 1][0] - n, t[n3 + 1][1] - n2);
            ++n3;
        }
    }

    private static void drawPillars(Graphics g) {
        g.setClip(arcSpecsB[0][0] - cameraX, arcSpecsB[0][1] - cornerFlagData[mode * 4 + 1] - cameraY, (int)cornerFlagData[mode * 4 + 0], (int)cornerFlagData[mode * 4 + 1]);
        g.drawImage(bannerImage, arcSpecsB[0][0] - (int)cornerFlagData[mode * 4 + 2] - cameraX, arcSpecsB[0][1] - (int)cornerFlagData[mode * 4 + 1] - (int)cornerFlagData[mode * 4 + 3] - cameraY, 0);
        g.setClip(arcSpecsB[1][0] - cameraX, arcSpecsB[1][1] - cornerFlagData[mode * 4 + 1] - cameraY, (int)cornerFlagData[mode * 4 + 0], (int)cornerFlagData[mode * 4 + 1]);
        g.drawImage(bannerImage, arcSpecsB[1][0] - (int)cornerFlagData[mode * 4 + 2] - cameraX, arcSpecsB[1][1] - (int)cornerFlagData[mode * 4 + 1] - (int)cornerFlagData[mode * 4 + 3] - cameraY, 0);
        g.setClip(arcSpecsB[2][0] - cameraX, arcSpecsB[2][1] - cornerFlagData[mode * 4 + 1] - cameraY, (int)cornerFlagData[mode * 4 + 0], (int)cornerFlagData[mode * 4 + 1]);
        g.drawImage(bannerImage, arcSpecsB[2][0] - (int)cornerFlagData[mode * 4 + 2] - cameraX, arcSpecsB[2][1] - (int)cornerFlagData[mode * 4 + 1] - (int)cornerFlagData[mode * 4 + 3] - cameraY, 0);
        g.setClip(arcSpecsB[3][0] - cameraX, arcSpecsB[3][1] - cornerFlagData[mode * 4 + 1] - cameraY, (int)cornerFlagData[mode * 4 + 0], (int)cornerFlagData[mode * 4 + 1]);
        g.drawImage(bannerImage, arcSpecsB[3][0] - (int)cornerFlagData[mode * 4 + 2] - cameraX, arcSpecsB[3][1] - (int)cornerFlagData[mode * 4 + 1] - (int)cornerFlagData[mode * 4 + 3] - cameraY, 0);
        mode = (byte)((mode + 1) % 4);
    }

    private static void drawSpriteGroup(Graphics g, int group) {
        int t = 0;
        for (int i = 0; i < group; ++i) {
            t += rowCounts[i];
        }
        int i = t;
        while (i < t + rowCounts[group]) {
            int rr = netSpritePositions[i][2] * 4;
            g.setClip(netSpritePositions[i][0] - cameraX, netSpritePositions[i][1] - cameraY, (int)(netsData[rr + 0] & 0xFF), (int)(netsData[rr + 1] & 0xFF));
            g.drawImage(netsImage, netSpritePositions[i][0] - cameraX - (int)(netsData[rr + 2] & 0xFF), netSpritePositions[i][1] - cameraY - (int)(netsData[rr + 3] & 0xFF), 20);
            ++i;
        }
    }

    private static void setupMap(Image img, short[] t, int n, int n2) {
        MatchCanvas.iconImage = img;
        MatchCanvas.tileIndices = t;
        MatchCanvas.countdown = n;
        MatchCanvas.liftTimer = n2;
        lastCameraX = Integer.MAX_VALUE;
        fieldOffset = Integer.MAX_VALUE;
        backBuffer = Image.createImage((int)336, (int)256);
        graphics = backBuffer.getGraphics();
    }

    private static void drawMap(int n, int n2, Graphics g) {
        if (n >= (countdown << 4) - 320) {
            n = (countdown << 4) - 320 - 1;
        }
        if (n < 0) {
            n = 0;
        }
        if (n2 >= (liftTimer << 4) - 240) {
            n2 = (liftTimer << 4) - 240 - 1;
        }
        if (n2 < 0) {
            n2 = 0;
        }
        int n3 = n;
        int n4 = n2;
        Graphics g2 = graphics;
        // The back buffer is a wrapping 336x256 ring; only tiles that scrolled into view are redrawn
        int n5 = n3 % 336;
        int n6 = n4 % 256;
        int n7 = n3 - lastCameraX;
        int n8 = n4 - fieldOffset;
        if (n7 < 0) {
            int n9 = -n7;
        }
        if (n8 < 0) {
            int n9 = -n8;
        }
        int n9 = (n3 >> 4) - (lastCameraX >> 4);
        int n10 = (n4 >> 4) - (fieldOffset >> 4);
        if (n9 < 0) {
            n9 = -n9;
        }
        if (n10 < 0) {
            n10 = -n10;
        }
        int n11 = n5 >> 4 << 4;
        int n12 = n6 & ~0xF;
        if (n9 > 8 || n10 > 8) {
            n9 = 21;
            n10 = 0;
        }
        if (n9 > 0) {
            int n21 = n5 >> 4 << 4;
            int n22 = n6 & ~0xF;
            int n16 = (n4 >> 4) * countdown + (n3 >> 4);
            if (n3 > lastCameraX) {
                n21 += 320 - (n9 - 1 << 4);
                if (n21 >= 336) {
                    n21 -= 336;
                }
                n16 += 20 - (n9 - 1);
            }
            int n17 = n16;
            int n19 = 0;
            while (n19 < n9) {
                int n24 = n17 - countdown;
                for (int n20 = 16; n20 > 0; --n20) {
                    int n18 = (tileIndices[n24 += countdown] & 0xFFFF) << 4;
                    g2.setClip(n21, n22, (int)16, (int)16);
                    g2.drawImage(iconImage, n21 - (n18 >> 8 << 4), n22 - (n18 & 0xFF), 20);
                    n22 += 16;
                    if (n22 < 256) continue;
                    n22 = 0;
                }
                n21 += 16;
                if (n21 >= 336) {
                    n21 = 0;
                }
                ++n19;
                ++n17;
            }
        }
        if (n10 > 0) {
            int n21 = n5 >> 4 << 4;
            int n22 = n6 & ~0xF;
            int n16 = (n4 >> 4) * countdown + (n3 >> 4);
            if (n4 > fieldOffset) {
                n22 += 240 - (n10 - 1 << 4);
                if (n22 >= 256) {
                    n22 -= 256;
                }
                n16 += (15 - (n10 - 1)) * countdown;
            }
            int n17 = n16;
            int n19 = 0;
            while (n19 < n10) {
                int n25 = n17;
                --n25;
                for (int n20 = 21; n20 > 0; --n20) {
                    int n18 = (tileIndices[++n25] & 0xFFFF) << 4;
                    g2.setClip(n21, n22, (int)16, (int)16);
                    g2.drawImage(iconImage, n21 - (n18 >> 8 << 4), n22 - (n18 & 0xFF), 20);
                    n21 += 16;
                    if (n21 < 336) continue;
                    n21 = 0;
                }
                n22 += 16;
                if (n22 >= 256) {
                    n22 = 0;
                }
                ++n19;
                n17 += countdown;
            }
        }
        g.drawImage(backBuffer, -n5, -n6, 20);
        g.drawImage(backBuffer, -n5 + 336, -n6, 20);
        g.drawImage(backBuffer, -n5, -n6 + 256, 20);
        g.drawImage(backBuffer, -n5 + 336, -n6 + 256, 20);
        lastCameraX = n3;
        fieldOffset = n4;
    }

    private static int[] projectPoint(int x, int y, int z) {
        // Field coordinates are mirrored depending on the match mode and side
        if ((matchMode == 2 || matchMode == 4) && !mirrored || matchMode != 2 && matchMode != 4 && mirrored) {
            x = 6291456 - x;
            y = 10485760 - y;
        }
        int px = x >> 8;
        int py = y >> 8;
        int pz = z >> 8;
        int[] out = new int[2];
        out[0] = 0;
        out[1] = 0;
        out[0] += baseOffset[0];
        out[1] += baseOffset[1];
        out[0] += (px >> 4) * (bufferTable[0][0] >> 4) >> 16;
        out[1] += (px >> 4) * (bufferTable[0][1] >> 4) >> 16;
        out[0] += (py >> 4) * (bufferTable[1][0] >> 4) >> 16;
        out[1] += (py >> 4) * (bufferTable[1][1] >> 4) >> 16;
        out[1] -= (pz >> 4) * (bufferTable[2][1] >> 4) >> 16;
        return out;
    }

    private static void commitRecord() {
        markStart = -1;
        markEnd = -1;
        short[] oa = MatchCanvas.glyphWidths;
        // Walk back through the 1800-entry ring to the most recent record marker
        int playersTurn = MatchCanvas.animFrame2 - 4;
        if (playersTurn < 0) {
            playersTurn += 1800;
        }
        while (oa[playersTurn + 0] != Short.MIN_VALUE) {
            playersTurn -= 4;
            if (playersTurn >= 0) continue;
            playersTurn += 1800;
        }
        byteIndex = playersTurn;
        int n2 = playersTurn - 4;
        if (n2 < 0) {
            n2 += 1800;
        }
        int n3 = 0;
        int noClearCounter = 0;
        while (noClearCounter < 120 && n2 != byteIndex) {
            if (oa[n2 + 0] == Short.MIN_VALUE) {
                blinkTicks = n2;
                ++noClearCounter;
            }
            n3 += 4;
            n2 -= 4;
            if (n2 >= 0) continue;
            n2 += 1800;
        }
        MatchCanvas.animFrame2 = blinkTicks;
        level = 2;
        replayTick = 0;
        playersTurn = MatchCanvas.animFrame2;
        if (altState > 0) {
            altScriptPos = cameraHistory[(altState - 1) * 3 + 1];
            if (altScriptPos + 1800 >= 20000) {
                compactRecords();
            }
        } else {
            altScriptPos = 0;
        }
        cameraHistory[altState * 3 + 0] = altScriptPos;
        while (playersTurn != byteIndex && altScriptPos < 20000) {
            altScript[altScriptPos++] = MatchCanvas.glyphWidths[playersTurn + 0];
            altScript[altScriptPos++] = MatchCanvas.glyphWidths[playersTurn + 1];
            altScript[altScriptPos++] = MatchCanvas.glyphWidths[playersTurn + 2];
            altScript[altScriptPos++] = MatchCanvas.glyphWidths[playersTurn + 3];
            playersTurn = (playersTurn + 4) % 1800;
        }
        cameraHistory[altState * 3 + 1] = altScriptPos;
        cameraHistory[altState * 3 + 2] = gameState2;
        bufferBytes[gameState2]++;
        ++altState;
        altScript[altScriptPos] = -32768;
        altLimit = altScriptPos;
        altScriptPos = 0;
    }

    // Drops some stored records to free space, preferring record types 2 and 3, then balancing 0 and 1
    private static void compactRecords() {
        int[] result = new int[altState];
        int[] n2 = new int[120];
        int n3 = 0;
        int n4 = 0;
        int n5 = 0;
        int n6 = 0;
        int playersTurn;
        if (bufferBytes[2] > 0) {
            for (int i = 0; i < altState; ++i) {
                if (cameraHistory[i * 3 + 2] != 2) continue;
                if (n4 == 1 || bufferBytes[2] <= 3) {
                    result[n3++] = i;
                }
                n4 = n4 == 0 ? 1 : 0;
            }
            playersTurn = n3;
            bufferBytes[2] = (byte)(bufferBytes[2] - playersTurn);
        } else if (bufferBytes[3] > 0) {
            for (int i = 0; i < altState; ++i) {
                if (cameraHistory[i * 3 + 2] == 3) {
                    if (n4 == 1 || bufferBytes[3] <= 3) {
                        result[n3++] = i;
                    }
                    n4 = n4 == 0 ? 1 : 0;
                }
            }
            playersTurn = n3;
            bufferBytes[3] = (byte)(bufferBytes[3] - playersTurn);
        } else if (bufferBytes[0] * 2 <= bufferBytes[1]) {
            for (int i = 0; i < altState; ++i) {
                if (cameraHistory[i * 3 + 2] != 1) continue;
                if (n4 == 1) {
                    result[n3++] = i;
                }
                n4 = n4 == 0 ? 1 : 0;
            }
            playersTurn = n3;
            bufferBytes[1] = (byte)(bufferBytes[1] - playersTurn);
        } else if (bufferBytes[1] * 2 <= bufferBytes[0]) {
            for (int i = 0; i < altState; ++i) {
                if (cameraHistory[i * 3 + 2] != 0) continue;
                if (n4 == 1) {
                    result[n3++] = i;
                }
                n4 = n4 == 0 ? 1 : 0;
            }
            playersTurn = n3;
            bufferBytes[0] = (byte)(bufferBytes[0] - playersTurn);
        } else {
            for (int i = 0; i < altState; ++i) {
                if (cameraHistory[i * 3 + 2] == 0) {
                    if (n4 == 1) {
                        result[n3++] = i;
                        bufferBytes[0] = (byte)(bufferBytes[0] - 1);
                    }
                    n4 = n4 == 0 ? 1 : 0;
                }
                if (cameraHistory[i * 3 + 2] != 1) continue;
                if (n5 == 1) {
                    result[n3++] = i;
                    bufferBytes[1] = (byte)(bufferBytes[1] - 1);
                }
                n5 = n5 == 0 ? 1 : 0;
            }
            playersTurn = n3;
        }
        int n7 = 0;
        int n8 = 0;
        int i = 0;
        while (i < altState) {
            if (playersTurn > 0 && i == result[n7]) {
                if (n7 < playersTurn - 1) {
                    ++n7;
                }
            } else {
                System.arraycopy(altScript, cameraHistory[i * 3 + 0], altScript, n6, cameraHistory[i * 3 + 1] - cameraHistory[i * 3 + 0]);
                n2[n8 * 3 + 0] = n6;
                n6 += cameraHistory[i * 3 + 1] - cameraHistory[i * 3];
                n2[n8 * 3 + 1] = n6;
                n2[n8 * 3 + 2] = cameraHistory[i * 3 + 2];
                ++n8;
            }
            ++i;
        }
        cameraHistory = null;
        System.gc();
        cameraHistory = new int[120];
        i = 0;
        while (i < n8) {
            cameraHistory[i * 3 + 0] = n2[i * 3 + 0];
            cameraHistory[i * 3 + 1] = n2[i * 3 + 1];
            cameraHistory[i * 3 + 2] = n2[i * 3 + 2];
            ++i;
        }
        altScriptPos = n6;
        altState -= playersTurn;
    }

}
