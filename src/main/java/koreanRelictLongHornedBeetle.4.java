import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class koreanRelictLongHornedBeetle extends Canvas implements Runnable {

    public static blackBelliedWhistlingDuck textEngine;
    private static Image spriteSheet;
    private static final int[] baseOffset = {48, 319};
    private static int tick;
    private static int timerA;
    private static int timerB;
    private static char[] menuText;
    private static int currentState;
    public static int gameMode;
    private static int optionFlag;
    public static int tieRule;
    public static int gameState;
    public static boolean mirrored = false;
    public static char[][] labels;
    public static char[][][] labelStrings;
    private static Image backBuffer;
    private static int cursorX;
    private static int errorFlag;
    private static int flags2 = 0;
    private static int[] flags;
    private static int[][] bufferTable;
    private static int actionCooldown;
    public static int matchMode;
    public static int choice;
    private static char[] hintText;
    public static int cursor;

    public static byte[][] frameIndexTable = {{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}};
    private static Image goalImage;
    private static byte[] goalFrames;

    private static short[] spritePos;
    private static byte[] spriteStates;
    private static int[] healthBar;
    private static int offsetLeft;
    private static int offsetRight;
    private static int boardWidth2 = 128;

    // Данные для рисования пиктограм (итоги результатов пенальти):
    private static Image kickerImage;
    private static byte[] kickerFrames;
    private static char[] glyphMap = {};
    private static int panelHeight = 43;
    private static int boardWidth = 320 - boardWidth2 - 4;
    private static int mode3 = 1;

    private static short[] altScript;
    private static byte[] spriteIndex;
    private static int countdown;
    private static boolean enabled = false;

    public static int[][] sideStates;
    private static int turnCounter;
    private static boolean[][] kickResults;
    private static byte[] ballFrame;
    private static int attackType;
    private static int[] playerState;
    private static byte[] imageData;
    private static Image backImage;


    private static void initText(){
        int i;
        int j;
        int k;
        int iter;
        iter=0;
        blackBelliedWhistlingDuck.dataBuffers[0][iter++] = 2;   // количество блоков текста

        for (int slide=0;slide<2;slide++){
            j=slide;
            if (mirrored) {
                j=1-slide;
            }
            i=0;
            while (labels[j][i]!='\u0000') {
                i++;
            }

            blackBelliedWhistlingDuck.dataBuffers[0][iter] = (byte)i;
            iter+=2;

            for (k=0;k<i;++k) {
                blackBelliedWhistlingDuck.dataBuffers[0][iter + k] = (byte)labels[j][k];
            }
            iter+=i;
        }

        // Текстовые. Стандартные надписи:
        i = blackBelliedWhistlingDuck.loadText(blackBelliedWhistlingDuck.textBuffer,0,12,0);
        menuText = new char[i];
        System.arraycopy(blackBelliedWhistlingDuck.textBuffer, 0, menuText, 0, i);
        fillMenuData();

        // Текстовые. Подсказки на кнопки:
        i = blackBelliedWhistlingDuck.loadText(blackBelliedWhistlingDuck.textBuffer,0,9,0);
        hintText = new char[i];
        System.arraycopy(blackBelliedWhistlingDuck.textBuffer, 0, hintText, 0, i);
    }

    private static void drawLabel(Graphics g, char[] hint, int yPos, int xPos, boolean refresh, int index){
        if (gameState==7 || gameState==13)
        {
           return;
        }
        int o;
        int j;
        int len;
        for (len=0;len<hint.length;++len) {
            if (hint[len]=='\u0000') break;
        }
        j=1;
        j = blackBelliedWhistlingDuck.textWidth(j, hint, 0, len);

        if (refresh) {
            g.setClip(0, 0, 320, 240);
            g.setColor(0xbbbbbb);
            g.fillRect(0, yPos, 320, blackBelliedWhistlingDuck.fontHeight(1) - 1);
            g.setColor(0x000000);
            g.fillRect(0, yPos + 1, 320, blackBelliedWhistlingDuck.fontHeight(1) - 3);
        }
        --yPos;

        g.setClip(0, 0, 320, 240);
        o = 0;
        if (healthBar[index] +j < 320) {
            blackBelliedWhistlingDuck.drawText(g, xPos+healthBar[index] +j, yPos, 0x1, hint, 0, len, o, 0xff, 4);
        }
        if (healthBar[index] +j<0) {
            healthBar[index] = (short)(xPos-3);
        }
        else
        {
            blackBelliedWhistlingDuck.drawText(g, healthBar[index], yPos, 0x1, hint, 0, len, o, 0xff, 4);
        }
        healthBar[index] -=3;

    }

    private static void drawScene(Graphics g){
        int i2;
        int yPos;
        int mode;
        int i;
        int j;
        int o;
        int xPos;
        int width2;
        int height2;
        int color;
        int xp;

        int w = blackBelliedWhistlingDuck.fontHeight(0);
        char[] hint = null;
        i2 = -1;
        g.setClip(0, 0, 320, 240);
        if (currentState!=32) {
            i = (ruddyKingfisher.random() & 0x3);
            if (i==0 || i==1) {
                i = 0;
            }
            else if (i==2) {
                i = 5;
            }
            for (yPos=0;yPos<spriteStates.length;yPos++) {
                spriteStates[yPos] = (byte)i;
            }
        }

        if (currentState==32) {
            if (actionCooldown > 50) {
                return;
            }
            for (yPos = 0; yPos < spriteStates.length; yPos++) {
                if (spriteStates[yPos]==0) {
                    // Активация нового спрайта
                    spritePos[yPos * 4 + 0] = spritePos[yPos * 4 + 2];
                    spritePos[yPos * 4 + 1] = spritePos[yPos * 4 + 3];
                    if (yPos==0) {
                        spriteStates[yPos] = 1;
                    }
                } else if (spriteStates[yPos]==1) {
                    // Прыжок. Перемещение вверх.
                    spritePos[yPos * 4 + 1] -= 3;
                    if (spritePos[yPos * 4 + 1]< spritePos[yPos * 4 + 3]-6 && spriteStates[(yPos+1)%spriteStates.length]==0) {
                        spriteStates[(yPos+1)%spriteStates.length] = 1;
                    }
                    if (spritePos[yPos * 4 + 1]< spritePos[yPos * 4 + 3]-15) {
                        spriteStates[yPos] = 2;
                    }
                }
                else if (spriteStates[yPos]==2) {
                    // Перемещение вниз.
                    spritePos[yPos * 4 + 1] += 3;
                    if (spritePos[yPos * 4 + 1]>= spritePos[yPos * 4 + 3]) {
                        spriteStates[yPos] = 1;
                    }
                }
                else if (spriteStates[yPos]==3) {
                    // Размещение спрайта за правым краем экрана
                    spritePos[yPos * 4 + 0] = (short)(spritePos[yPos * 4 + 2]+320);
                    spritePos[yPos * 4 + 1] = spritePos[yPos * 4 + 3];
                    if (yPos==0) {
                        spriteStates[yPos] = 4;
                    }
                }
                else if (spriteStates[yPos]==4) {
                    // Перемещение влево с замедлением
                    spritePos[yPos * 4 + 0] = (short)(spritePos[yPos * 4 + 2]+(spritePos[yPos * 4 + 0]-spritePos[yPos * 4 + 2])*2/4);
                    if (spritePos[yPos * 4 + 0]<= spritePos[yPos * 4 + 2]+1) {
                        // Конец перемещения
                        // Корекция позиции
                        spritePos[yPos * 4 + 0] = spritePos[yPos * 4 + 2];
                        // Активация следующего спрайта
                        spriteStates[(yPos+1)%spriteStates.length] = 4;
                    }
                }
                else if (spriteStates[yPos]==5) {
                    // Подготовка к разлёту
                    spritePos[yPos * 4 + 0] = spritePos[yPos * 4 + 2];
                    spritePos[yPos * 4 + 1] = spritePos[yPos * 4 + 3];
                    spriteStates[yPos] = 6;
                }
                else if (spriteStates[yPos]==6) {
                    // Разлёт в стороны
                    if (yPos<=spriteStates.length/2) {
                        spritePos[yPos * 4 + 0] -= (spriteStates.length/2-yPos)*3;
                    } else {
                        spritePos[yPos * 4 + 0] -= (spriteStates.length/2-yPos)*3;
                    }
                    if (yPos==0 && spritePos[yPos * 4 + 0]<=0) {
                        for (j=0; j< spriteStates.length; ++j) {
                            spriteStates[j] = 7;
                        }
                    }
                }
                else if (spriteStates[yPos]==7) {
                    // Возврат на места
                    if (yPos<=spriteStates.length/2) {
                        spritePos[yPos * 4 + 0] += (spriteStates.length/2-yPos)*3;
                    } else {
                        spritePos[yPos * 4 + 0] += (spriteStates.length/2-yPos)*3;
                    }
                    if (yPos==0 && spritePos[yPos * 4 + 0]>= spritePos[yPos * 4 + 2]) {
                        for (j=0; j< spriteStates.length; ++j) {
                            spriteStates[j] = 5;
                        }
                    }
                }

                // Рисование спрайта.
                g.setClip(spritePos[yPos * 4 + 0], spritePos[yPos * 4 + 1], goalFrames[spriteIndex[yPos]*6+0], goalFrames[spriteIndex[yPos]*6+1]);
                g.drawImage(goalImage, spritePos[yPos * 4 + 0]-(goalFrames[spriteIndex[yPos]*6+2]&0xff), spritePos[yPos * 4 + 1]-(goalFrames[spriteIndex[yPos]*6+3]&0xff), Graphics.TOP | Graphics.LEFT);
            }



            if (actionCooldown > 40) {
                return;
            }
            mode = playerState[18] >> 1;
            j = playerState[18] & 1;
            if (mode != 0) {
                mode = frameIndexTable[j][mode];
            } else {
                mode = frameIndexTable[j = flags2 & 1][flags2 >> 1];
            }
            hint = labelStrings[j][mode*3+0];
            for (i=0;i<hint.length;i++) {
                if (hint[i]=='\u0000') break;
            }
            j = 0;
            o = 0;
            mode = 1;
            g.setClip(0, 0, 320, 240);
            blackBelliedWhistlingDuck.drawText(g, 160+o+1, 120+ (w<<1)+2, 0x0, hint, j, i, 3, 0xff, 1);
            blackBelliedWhistlingDuck.drawText(g, 160+o, 120+ (w<<1), 0x0, hint, j, i, mode, 0xff, 1);
            return;
        }
        if (currentState==0x800000) {
            i2 = 15;
        }
        else if (currentState==16384) {
            o = -1;
            switch (optionFlag) {
                case 256:
                    o = 0;
                    break;
                case 1024:
                    o = 1;
                    break;
                case 8192:
                    o = 2;
                    break;
                case 131072:
                    o = 3;
                    break;
            }
            if (gameMode==3 || gameMode== 4) {
                o = -1;
            }
            i2 = o;
        }
        else if (currentState==0x1000000) {
            i2 = 17;
        }
        else if (currentState==16) {
            o = -1;
            if (matchMode==1) {
                if (cursorX<1) {
                    o = 4;
                }
            }
            else if (matchMode==2) {
                if (cursorX<46) {
                    o = 5;
                }
            }
            else if (matchMode==3 || matchMode== 4) {
                if (cursorX>=1 && (cursorX>=16 || matchMode!= 4)) {

                }
                else {
                    o = 6;
                }
            }
            i2 = o;
        }
        else if (currentState==2) {
            if (flags2>=0) {
                i = flags2;
                if (sideStates[0][0]==1) {
                    mode = 0;
                } else {
                    mode = 1;
                }
                hint = labelStrings[mode][frameIndexTable[0][i]*3+0];
                for (i=0;i<hint.length;i++) {
                    if (hint[i]=='\u0000') break;
                }
                j = 0;
                o = 0;
                mode = 1;
                g.setClip(0, 0, 320, 240);
                blackBelliedWhistlingDuck.drawText(g, 160+o+1, 120 -w+2, 0x0, hint, j, i, 3, 0xff, 1);
                blackBelliedWhistlingDuck.drawText(g, 160+o, 120 -w, 0x0, hint, j, i, mode, 0xff, 1);
            }
        }
        else if (currentState==1 && gameMode==1) {
            mode = 0;
            if (mirrored) {
                mode = 1;
            }
            for (i=0;labels[mode][i]!='\u0000';++i) {
            }

            hint = new char[i];
            for (j=0;j<i;j++) {
                hint[j] = labels[mode][j];
            }
            j = 0;
            o = 0;
            color = 1;
            g.setClip(0, 0, 320, 240);
            blackBelliedWhistlingDuck.drawText(g, 160+offsetLeft+o+1, 120 -w+2, 0x0, hint, j, hint.length, 1-color, 0xff, 1);
            blackBelliedWhistlingDuck.drawText(g, 160+offsetLeft+o, 120 -w, 0x0, hint, j, hint.length, color, 0xff, 1);

            for (j = 0; labels[1-mode][j]!='\u0000'; ++j) {
            }
            hint = new char[j];
            for (i=0;i<j;i++) {
                hint[i] = labels[1-mode][i];
            }
            j = 0;
            o = 0;
            color = 1;
            g.setClip(0, 0, 320, 240);
            blackBelliedWhistlingDuck.drawText(g, 160+offsetRight+o+1, 120+ w+2, 0x0, hint, j, hint.length, 3, 0xff, 1);
            blackBelliedWhistlingDuck.drawText(g, 160+offsetRight+o, 120+ w, 0x0, hint, j, hint.length, color, 0xff, 1);
            i2 = 7;
            if (offsetLeft<-1) {
                offsetLeft = offsetLeft*3/4;
            }
            else if (offsetRight>1) {
                offsetRight = offsetRight*3/4;
            }
        }
        else if (currentState==0x100000) {
            if (gameMode==3) {
                if (sideStates[0][8]>sideStates[1][8]) {
                    i2 = 9;
                }
                else {
                    i2 = 11;
                }
            }
            else {
                i2 = -1;
                if (matchMode==1) {
                    i2 = 8;
                }
                else if (matchMode==2) {
                    if (sideStates[0][8]>sideStates[1][8]) {
                        i2 = 9;
                    } else if (sideStates[0][8]==sideStates[1][8]) {
                        if (choice==0 || tieRule==1) {
                            i2 = 10;
                        } else if (choice==1 || choice==3) {
                            i2 = 6;
                        } else {
                            i2 = 14;
                        }
                    } else {
                        i2 = 11;
                    }
                }
                else if (matchMode==3) {
                    i2 = 18;
                }
                else if (matchMode== 4) {
                    if (sideStates[0][8]>sideStates[1][8]) {
                        i2 = 9;
                    }
                    else if (sideStates[0][8]<sideStates[1][8]) {
                        i2 = 11;
                    }
                    else if (choice==3) {
                        i2 = 14;
                    } else {
                        i2 = 10;
                    }
                }
            }
        }
        else if (currentState==4 && attackType==3) {
            width2 = 112;
            height2 = 84;
            color = 0xffff00;
            i2 = 12;
            g.setColor(0x000000);
            g.fillRoundRect(160 - (width2>>1), 120 -height2, width2, height2, 5, 5);
            width2 -= 2;
            height2 -= 2;
            if (flags[51]==2) {
                color = 0xff0000;
                i2 = 13;
            }
            g.setColor(color);
            g.fillRoundRect(160 - (width2>>1), 120 -height2-1, width2, height2, 5, 5);
        }

        if (i2>=0) {
            xPos = 1;
            hint = blackBelliedWhistlingDuck.textBuffer;
            blackBelliedWhistlingDuck.loadText(hint, 0, 0xd, i2);
            for (xp=0;xp<hint.length;xp++) {
                if (hint[xp]=='\u0000') break;
            }
            o = 1;
            g.setClip(0, 0, 320, 240);
            blackBelliedWhistlingDuck.drawText(g, 160 +xPos, 122, 0x0, hint, 0, xp, 3, 0xff, 1);
            blackBelliedWhistlingDuck.drawText(g, 160+xPos-1, 120, 0x0, hint, 0, xp, o, 0xff, 1);
        }
    }

    private static void drawBall(Graphics g){
        int dx, dy, dw1, dh1;
        int xPos = 160;
        int yPos = 120;
        int correction = 0;

        dx = (int)((ballFrame[0] * timerA)*9/1000);
        dy = (int)((ballFrame[1] * timerB)*9/1000);
        dw1 = dx + (ballFrame[0]/10);
        dh1 = dy + (ballFrame[1]/10);
        g.setClip(0, correction, 320, 240);
        g.setClip(xPos, yPos, ballFrame[0], ballFrame[1]);
        g.drawImage(spriteSheet, xPos-ballFrame[2], yPos-ballFrame[3], Graphics.TOP | Graphics.LEFT);
        g.setClip(xPos+dw1-ballFrame[6]/2, yPos + dh1-ballFrame[7]/2, ballFrame[6], ballFrame[7]);
        g.drawImage(spriteSheet, xPos+dw1-ballFrame[6]/2-ballFrame[8], yPos + dh1-ballFrame[7]/2-ballFrame[9], Graphics.TOP | Graphics.LEFT);
    }

    private static void drawKickRecord(Graphics g){
        int shift = 5;
        int offset = 2;
        int k;
        int offset2;
        int state;
        int j;
        for (k=0;k<shift;k++) {
            // Определение очередности списка
            if (turnCounter<10) {
                offset2 = k;
            } else {
                offset2 = ((((turnCounter >> 1)-4) & 0x7) + k) & 0x7;
            }
            for (j=0;j<2;j++) {
                // Выбор кадра результата удара
                if ((k*2)+j<turnCounter && (turnCounter<10 || k!=shift-1 || (turnCounter&1)!=0 && j!=1)) {
                    if (kickResults[j][offset2]) {
                        state = 2;
                    } else {
                        state = 1;
                    }
                } else {
                    state = 0;
                }

                g.setClip(offset+j*kickerFrames[0]*5, mode3, kickerFrames[0], kickerFrames[1]);
                g.drawImage(kickerImage, offset+j*kickerFrames[0]*5-kickerFrames[state*4+2], mode3 -kickerFrames[state*4+3], Graphics.TOP | Graphics.LEFT);
            }
            offset += kickerFrames[0]-1;
        }
    }

    private static void loadStage(int mode){

        try {
            switch (mode) {
                case 0:
                    imageData = ruddyKingfisher.loadResource("", 44);
                    backImage = Image.createImage(ruddyKingfisher.loadResource("", 204), 0, 204);

                    goalImage = Image.createImage(ruddyKingfisher.loadResource("/goal.png", 1390), 0, 1390);

                    goalFrames = ruddyKingfisher.loadResource("/goal.bin", 66);

                    kickerFrames = ruddyKingfisher.loadResource("/penalties.bin", 12);

                    kickerImage = Image.createImage(ruddyKingfisher.loadResource("/penalties.png", 212), 0, 212);

                    int i;
                    int j;


                    i = blackBelliedWhistlingDuck.loadText(blackBelliedWhistlingDuck.textBuffer, 0, 0xd, 16);
                    spriteIndex = new byte[i];
                    for (j = 0; j < i; ++j) {
                        int z;
                        for (z = 0; z < glyphMap.length; z += 2) {
                            if (glyphMap[z] == blackBelliedWhistlingDuck.textBuffer[j]) break;
                        }
                        if (z < glyphMap.length) {
                            spriteIndex[j] = (byte) glyphMap[z + 1];
                        }
                    }

                    spritePos = new short[spriteIndex.length * 4];
                    spriteStates = new byte[spriteIndex.length];
                    int xp = 160;
                    for (j = 0; j < spriteStates.length; ++j) {
                        xp -= goalFrames[spriteIndex[j] * 6 + 0] / 2;
                    }
                    for (j = 0; j < spriteStates.length; ++j) {
                        spritePos[j * 4 + 1] = (short) (120 - (goalFrames[1] << 1));
                        spritePos[j * 4 + 3] = (short) (120 - (goalFrames[1] << 1));
                        spritePos[j * 4 + 0] = (short) xp;
                        spritePos[j * 4 + 2] = (short) xp;
                        xp += goalFrames[spriteIndex[j] * 6 + 0];
                        spriteStates[j] = 0;
                    }
                    spriteStates[0] = 1;
                    boardWidth2 = 91;
                    panelHeight = 48;
                    boardWidth = 320 - boardWidth2 - 4;
                    offsetLeft = -320;
                    offsetRight = -offsetLeft;

                    healthBar = new int[2];
                    healthBar[0] = 320;
                    healthBar[1] = 320;
                    break;

            }
        } catch (Exception z) {
            errorFlag = 1;
        }
    }

    private static void releaseImages() {
        imageData = null;
        backImage = null;
        goalImage = null;
        goalFrames = null;

        kickerImage = null;
        kickerFrames = null;
        spritePos = null;
        spriteStates = null;
        healthBar = null;
    }

}
