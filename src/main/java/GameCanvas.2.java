import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Texture2D;

public class GameCanvas extends Canvas implements Runnable {
    public static TextEngine engine;
    private static int awayGoals;
    public static int[][] teamData;
    private static int[] ballState;
    private static int choiceFlag;
    public static int gameMode;
    public static int roundFlag;
    private static int rankSeed;
    public static int difficulty;
    public static int matchType;
    private static int animIndex = 0;
    private static int[] flags;
    private static int lastUnitType;
    private static boolean[][] acted;
    private static int penaltyCount;
    private static int lifeA;
    private static int lifeB;
    private static int phase;
    public static int screenMode;
    public static boolean flipped = false;
    public static char[][] fontGlyphs;
    public static char[][][] glyphTable;
    public static byte[][] glyphIndex = {{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}};
    private static int loadFailed;
    private static Image goalImage;
    private static byte[] goalFrameData;
    private static short[] spritePos;
    private static byte[] spriteStates;
    private static int leftOffset;
    private static int rightOffset;
    private static Image penaltiesImage;
    private static byte[] penaltyFrameData;
    private static char[] glyphMap = {};
    private static byte[] spriteFrameIndex;
    private static Image hudImage;
    private static byte[] dataBuffer;
    private static int boxWidth = 70;
    private static int boxHeight = 37;
    private static int boxX = 176 - boxWidth - 4;
    private static int boxY = 208 - boxHeight - 2 - 10;
    private static int kickSlotY = 1;
    private static char[] nameBuffer;
    private static int[] modeState;
    private static Image ballImage;
    private static byte[] ballData;
    private static int[][] cellTable = new int[32][3];
    private static Mesh mesh;
    private static Texture2D texture;
    private static Appearance appearance;
    private static Appearance[][][] appearances;
    private static int renderIndex = 0;
    private static boolean stateFlag = false;
    private static Image[] images;
    private static char[] charBuffer;
    private static int auxCounter;

    private static void loadStrings() {
        int index=0;
        TextEngine.argBuffer[0][index++] = 2;
        for(int a=0;a<2;a++)
        {
            int v = a;
            if(flipped)
                v = 1-a;

            int s;
            for(s=0;fontGlyphs[v][s]!=0;s++);
            TextEngine.argBuffer[0][index] = (byte) s;index+=2;
            for(int b=0;b<s;b++)
                TextEngine.argBuffer[0][index+b] = (byte) fontGlyphs[v][b];
            index+=s;
        }
        int len = TextEngine.loadString(TextEngine.textBuffer, 0, 12,0);
        charBuffer = new char[len];
        System.arraycopy(TextEngine.textBuffer, 0, charBuffer, 0, len);

        buildResultsData();
        len = TextEngine.loadString(TextEngine.textBuffer, 0, 9,0);
        nameBuffer = new char[len];
        System.arraycopy(TextEngine.textBuffer, 0, nameBuffer, 0, len);
    }
    // Scrolls a text line across the screen, drawing a second copy to wrap around.
    private static void drawMessage(Graphics gr,char[] text,int y,int offset,boolean off,int ioff) {
        if(screenMode == 7 || screenMode == 13)
            return;
        int l;
        for(l=0;l<text.length && text[l]!=0;l++);
        int len = TextEngine.textWidth(1,text,0,l);
        if(off) {
            int yy = y;
            gr.setClip(0, 0, 176, 208);
            gr.setColor((187<<16)|(187<<8)|(187));gr.fillRect(0, yy, 176, TextEngine.fontHeight(1)-1);
            gr.setColor(0);gr.fillRect(0, yy+1, 176, TextEngine.fontHeight(1)-3);
        }
        y--;
        gr.setClip(0, 0,176, 208);
        if(modeState[ioff]+len<176)
                TextEngine.drawText(gr, modeState[ioff]+len+offset, y, 1, text, 0, l, 0, 255, 4);
        if(modeState[ioff]+len<0)
            modeState[ioff] = (short) (offset-3);
        else
                TextEngine.drawText(gr, modeState[ioff], y, 1, text, 0, l, 0, 255, 4);

        modeState[ioff] -= 3;
    }
    private static void drawStatus(Graphics gr) {

        int fh = TextEngine.fontHeight(0);
        int sx = 88;
        int sy = 104;
        int id = -1;

        gr.setClip(0, 0, 176, 208);
        if(phase != 32) {
            int sb = (GameUtil.random()) &3;

            switch(sb) {
                case 0:
                case 1:
                    sb = 0;
                    break;
                case 2:
                    sb = 5;
                    break;
            }
            for(int a=0;a<spriteStates.length;a++)
                spriteStates[a] = (byte) sb;
        }
        if(phase == 32)
        {
            if(rankSeed > 50) return;
            for(int a=0;a<spriteStates.length;a++)
            {
                if(spriteStates[a] == 0)
                {
                    spritePos[a*4+0] = spritePos[a*4+2];
                    spritePos[a*4+1] = spritePos[a*4+3];
                    if(a == 0)
                        spriteStates[a] = 1;
                }
                else if(spriteStates[a] == 1)
                {
                    spritePos[a*4+1] -= 3;
                    if(spritePos[a*4+1] < spritePos[a*4+3]-6 && spriteStates[(a+1)%spriteStates.length] == 0)
                        spriteStates[(a+1)%spriteStates.length] = 1;
                    if(spritePos[a*4+1] < spritePos[a*4+3]-15)
                        spriteStates[a] = 2;
                }
                else if(spriteStates[a] == 2)
                {
                    spritePos[a*4+1] += 3;
                    if(spritePos[a*4+1] >= spritePos[a*4+3])
                        spriteStates[a] = 1;
                }
                else if(spriteStates[a] == 3)
                {
                    spritePos[a*4+0] = (short) (spritePos[a*4+2]+176);
                    spritePos[a*4+1] = spritePos[a*4+3];
                    if(a == 0)
                        spriteStates[a] = 4;
                }
                else if(spriteStates[a] == 4)
                {
                    spritePos[a*4+0] = (short) ((spritePos[a*4+0] - spritePos[a*4+2])*2/4+spritePos[a*4+2]);
                    if(spritePos[a*4+0] <= spritePos[a*4+2]+1)
                    {
                        spritePos[a*4+0] = spritePos[a*4+2];
                        spriteStates[ (a + 1) % spriteStates.length] = 4;
                    }
                }
                else if(spriteStates[a] == 5)
                {
                    spritePos[a*4+0] = spritePos[a*4+2];
                    spritePos[a*4+1] = spritePos[a*4+3];
                    spriteStates[a] = 6;
                }
                else if(spriteStates[a] == 6)
                {
                    if(a <= spriteStates.length/2)
                        spritePos[a*4+0] -= (spriteStates.length/2-a)*3;
                    else
                        spritePos[a*4+0] -= (spriteStates.length/2-a)*3;

                    if(a == 0 && spritePos[a*4+0] <= 0)
                        for(int b=0;b<spriteStates.length;b++)
                            spriteStates[b] = 7;
                }
                else if(spriteStates[a] == 7)
                {
                    if(a <= spriteStates.length/2)
                        spritePos[a*4+0] += (spriteStates.length/2-a)*3;
                    else
                        spritePos[a*4+0] += (spriteStates.length/2-a)*3;

                    if(a == 0 && spritePos[a*4+0] >= spritePos[a*4+2])
                        for(int b=0;b<spriteStates.length;b++)
                            spriteStates[b] = 5;
                }
                gr.setClip(spritePos[a*4+0], spritePos[a*4+1], goalFrameData[spriteFrameIndex[a]*6+0], goalFrameData[spriteFrameIndex[a]*6+1]);
                gr.drawImage(goalImage, spritePos[a*4+0]-(int)(goalFrameData[spriteFrameIndex[a]*6+2]&255), spritePos[a*4+1]-(int)(goalFrameData[spriteFrameIndex[a]*6+3]&255), 0);
            }
            if(rankSeed > 40) return;

            int secs = ballState[18]>>1;
            byte ow = (byte) ((byte) ballState[18]&1);
            byte old = 0;
            if(secs != 0)
                old = glyphIndex[(int)ballState[18]&1][(int)ballState[18]>>1];
            else
            {
                ow = (byte) (animIndex & 1);
                old = glyphIndex[animIndex & 1][animIndex>>1];
            }

            int cx = sx - 0;

            char[] str = glyphTable[ow][old*3+0];

            int l;
            for(l=0;l<str.length && str[l]!=0;l++);

            int align = 1;

            gr.setClip(0, 0, 176, 208);
            {
                TextEngine.drawText(gr, cx + 1, sy + (fh << 1) + 1, 0,
                                str, 0, l, 3, 0xff, 1);

                TextEngine.drawText(gr, cx + 1, sy + (fh << 1) - 1, 0,
                                str, 0, l, 3, 0xff, 1);
                
                TextEngine.drawText(gr, cx - 1, sy + (fh << 1) + 1, 0,
                                str, 0, l, 3, 0xff, 1);
                
                TextEngine.drawText(gr, cx - 1, sy + (fh << 1) - 1, 0,
                                str, 0, l, 3, 0xff, 1);
                
                TextEngine.drawText(gr, cx, sy + (fh << 1), 0,
                                str, 0, l, align, 0xff, 1);
            }

        }
        else if(phase == 8388608)
        {
            id = 15;
        }
        else if(phase == 16384)
        {
            switch(choiceFlag)
            {
                case 256:
                    id = 0;
                    break;
                case 1024:
                    id = 1;
                    break;
                case 8192:
                    id = 2;
                    break;
                case 131072:
                    id = 3;
                    break;
            }
            if(gameMode == 3 || gameMode==4)
                id = -1;
        }
        else if(phase == 16777216)
        {
            id = 17;
        }
        else if(phase == 16)
        {
            switch(difficulty)
            {
                case 1:
                    if(awayGoals < 1)
                        id = 4;
                    break;
                case 2:
                    if(awayGoals < 46)
                        id = 5;
                    break;
                case 3:
                case 4:
                    if(awayGoals >= 1 && (awayGoals >= 16 || difficulty != 4))
                        break;
                    id = 6;
                    break;
            }
        }
        else if(phase == 2)
        {
            if(animIndex>=0)
            {
            int ow = 0;
            if(teamData[0][0] != 1)
                ow = 1;

            char[] str = glyphTable[ow][glyphIndex[0][animIndex]*3+0];

            int l;
            for(l=0;l<str.length && str[l]!=0;l++);

            int align = 1;
            gr.setClip(0, 0, 176, 208);
            {
                TextEngine.drawText(gr, 89, sy - fh + 1, 0,
                                str, 0, l, 3, 0xff, 1);
                TextEngine.drawText(gr, 89, sy - fh - 1, 0,
                                str, 0, l, 3, 0xff, 1);
                TextEngine.drawText(gr, 87, sy - fh + 1, 0,
                                str, 0, l, 3, 0xff, 1);
                TextEngine.drawText(gr, 87, sy - fh - 1, 0,
                                str, 0, l, 3, 0xff, 1);
                TextEngine.drawText(gr, 89 - 1, sy - fh, 0,
                                str, 0, l, align, 0xff, 1);
            }}
        }
        else if(phase == 1)
        {
            if(gameMode == 1)
            {
                int ow = 0;
                if(flipped)
                    ow = 1;

                int l;
                for(l=0;fontGlyphs[ow][l]!=0;l++);

                char[] str = new char[l];
                for(int a=0;a<l;a++)
                    str[a] = fontGlyphs[ow][a];

                int align = 1;
                gr.setClip(0, 0, 176, 208);
                {
                    TextEngine.drawText(gr, 89+leftOffset, sy - fh + 1, 0,
                                    str, 0, str.length, 3, 0xff, 1);
                    TextEngine.drawText(gr, 89+leftOffset, sy - fh - 1, 0,
                                    str, 0, str.length, 3, 0xff, 1);
                    TextEngine.drawText(gr, 87+leftOffset, sy - fh + 1, 0,
                                    str, 0, str.length, 3, 0xff, 1);
                    TextEngine.drawText(gr, 87+leftOffset, sy - fh - 1, 0,
                                    str, 0, str.length, 3, 0xff, 1);
                    TextEngine.drawText(gr, 89 - 1+leftOffset, sy - fh, 0,
                                    str, 0, str.length, align, 0xff, 1);
                }

                str = null;

                for(l=0;fontGlyphs[1-ow][l]!=0;l++);

                str = new char[l];
                for(int a=0;a<l;a++)
                    str[a] = fontGlyphs[1-ow][a];

                align = 1;
                gr.setClip(0, 0, 176, 208);
                {
                    TextEngine.drawText(gr, 89+rightOffset, sy + fh + 1, 0,
                                    str, 0, str.length, 3, 0xff, 1);
                    TextEngine.drawText(gr, 89+rightOffset, sy + fh - 1, 0,
                                    str, 0, str.length, 3, 0xff, 1);
                    TextEngine.drawText(gr, 87+rightOffset, sy + fh + 1, 0,
                                    str, 0, str.length, 3, 0xff, 1);
                    TextEngine.drawText(gr, 87+rightOffset, sy + fh - 1, 0,
                                    str, 0, str.length, 3, 0xff, 1);
                    TextEngine.drawText(gr, 89 - 1+rightOffset, sy + fh, 0,
                                    str, 0, str.length, align, 0xff, 1);
                }

                id = 7;
                if(leftOffset<-1)
                    leftOffset = leftOffset*3/4;
                else
                    if(rightOffset>1)
                        rightOffset = rightOffset*3/4;
                        
            }
        }
        else if(phase==1048576)
        {
            if(gameMode == 3)
            {
                if(teamData[0][8] > teamData[1][8])
                    id = 9;
                else
                    id = 11;
            }
            else
            switch(difficulty)
            {
                case 1:
                    id = 8;
                    break;
                case 2:
                    if(teamData[0][8] > teamData[1][8])
                    {
                        id = 9;
                        break;
                    }
                    if(teamData[0][8] == teamData[1][8])
                    {
                        if(matchType != 0 && roundFlag != 1)
                        {
                            if(matchType==1||matchType==3)
                                id = 6;
                            else
                                id = 14;
                        }
                        else
                            id = 10;
                        break;
                    }
                    id = 11;
                    break;
                case 3:
                    id = 18;
                    break;
                case 4:
                    if(teamData[0][8] > teamData[1][8])
                    {
                        id = 9;
                        break;
                    }
                    if(teamData[0][8] < teamData[1][8])
                    {
                        id = 11;
                        break;
                    }
                    if(matchType==3)
                    {
                        id = 14;
                        break;
                    }
                    id = 10;
                    break;
            }
        } else if(phase == 4 && lastUnitType == 3) {
            int wid = 61, hg =73, col = 0xffff00;
            id = 12;
            gr.setColor(0);gr.fillRoundRect(88 - (wid>>1), 104 - hg, wid, hg, 5, 5);
            wid-=2;hg-=2;
            if(flags[51]==2)
                {col = 0xff0000;id=13;}
            gr.setColor(col);gr.fillRoundRect(88 - (wid>>1), 104 - hg - 1, wid, hg, 5, 5);
        }

        if(id >= 0)
        {
            char[] str = TextEngine.textBuffer;
            TextEngine.loadString(str, 0, 13, id);

            int l;
            for(l=0;l<str.length && str[l]!=0;l++);

            int align = 1;

            gr.setClip(0, 0, 176, 208);
            {
                TextEngine.drawText(gr, 89, sy + 1, 0,
                                str, 0, l, 3, 0xff, 1);
                TextEngine.drawText(gr, 89, sy - 1, 0,
                                str, 0, l, 3, 0xff, 1);
                TextEngine.drawText(gr, 87, sy + 1, 0,
                                str, 0, l, 3, 0xff, 1);
                TextEngine.drawText(gr, 87, sy - 1, 0,
                                str, 0, l, 3, 0xff, 1);
                TextEngine.drawText(gr, 89 - 1, sy, 0,
                                str, 0, l, align, 0xff, 1);
            }
        }
    }
    private static void drawBall(Graphics gr) {
        int sx = 88;
        int sy = 104;
        int ox = (int)(ballData[0]*lifeA*9/1000+ballData[0]/10);
        int oy = (int)(ballData[1]*lifeB*9/1000+ballData[1]/10);
        gr.setClip(0, 0, 176, 208);
        {
            gr.setClip(sx, sy, ballData[0], ballData[1]);
        
            gr.drawImage(ballImage, sx-ballData[2], sy-ballData[3], 0);
        
            gr.setClip(sx+ox-ballData[6]/2, sy+oy-ballData[7]/2, ballData[6], ballData[7]);
        
            gr.drawImage(ballImage, sx+ox-ballData[6]/2-ballData[8], sy+oy-ballData[7]/2-ballData[9], 0);
        }
    }
    private static void drawKickSlots(Graphics gr) {
        int sx = 2;
        for(int bg=0;bg<5;bg++)
        {
            int bid = bg;
            if(penaltyCount>=10)
            bid = (((penaltyCount>>1)-4)&7)+bg;
            bid&=7;
            for(int b=0;b<2;b++)
            {
                int page = 1;
                if((bg*2+b>=penaltyCount || (penaltyCount>=10&&bg==4&&((penaltyCount&1)==0||b==1))))
                    page = 0;
                else
                    if(acted[b][bid])
                        page = 2;
                gr.setClip(sx+b*penaltyFrameData[0]*5, kickSlotY, penaltyFrameData[0], penaltyFrameData[1]);
                gr.drawImage(penaltiesImage, sx+b*penaltyFrameData[0]*5-(int)(penaltyFrameData[page*4+2]), kickSlotY-penaltyFrameData[page*4+3], 0);
            }
            sx += penaltyFrameData[0]-1;
        }
    }
    private static void loadAssets(int type) {
        try
        {
            switch(type)
            {
                case 0:
                    dataBuffer = GameUtil.loadResource("", 44);
                    hudImage = Image.createImage(GameUtil.loadResource("", 191), 0, 191);
                    byte[] i = null;
                    goalImage = Image.createImage(GameUtil.loadResource("/goal.png", 1075), 0, 1075);
                    i = null;
                    goalFrameData = GameUtil.loadResource("/goal.bin", 66);
                    penaltyFrameData = GameUtil.loadResource("/penalties.bin", 12);
                    penaltiesImage = Image.createImage(GameUtil.loadResource("/penalties.png", 177), 0, 177);
                    i = null;

                    int skip = TextEngine.loadString(TextEngine.textBuffer, 0, 13, 16);

                    spriteFrameIndex = new byte[skip];

                    // glyphMap holds pairs of (character, frame index)
                    for(int a=0;a<skip;a++)
                    {
                        int b=0;
                        for(;b<glyphMap.length && glyphMap[b] != TextEngine.textBuffer[a];b+=2);
                        if(b<glyphMap.length)
                            spriteFrameIndex[a] = (byte) glyphMap[b+1];
                    }

                    spritePos = new short[skip*4];
                    spriteStates = new byte[skip];

                    short X = 88;
                    for(int a=0;a<spriteStates.length;a++)
                        X -= goalFrameData[spriteFrameIndex[a]*6+0]/2;

                    for(int a=0;a<spriteStates.length;a++)
                    {
                        spritePos[a*4+1] = (short) (104 -(goalFrameData[1]<<1));
                        spritePos[a*4+3] = (short) (104 - (goalFrameData[1]+15));
                        spritePos[a*4+0] = X;
                        spritePos[a*4+2] = X;
                        X += goalFrameData[spriteFrameIndex[a]*6+0];

                        spriteStates[a] = 0;
                    }
                    spriteStates[0] = 1;

                    boxWidth = 70;
                    boxHeight = 37;
                    boxX = 176 - boxWidth - 4;
                    boxY = 208 - boxHeight - 2 - 10;

                    leftOffset = -176;
                    rightOffset = -leftOffset;
                    modeState = new int[2];
                    modeState[0] = 176;
                    modeState[1] = 176;
                    break;
            }
        }
        catch(Exception e)
        {
            loadFailed = 1;
        }
    }
    private static void releaseAssets() {
        dataBuffer = null;
        hudImage = null;
        goalImage = null;
        goalFrameData = null;
        penaltiesImage = null;
        penaltyFrameData = null;
        spritePos = null;
        spriteStates = null;
        modeState = null;
    }
}
