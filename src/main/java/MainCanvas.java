/*
 * Switches a game object, held as an int array, into a new state by rewriting its slots from the
 * per-state byte table and then running setup specific to that state. The shared tables
 * stateTable, actionTable, typeTable and sinTable drive the changes, while player, activeObject,
 * focusObject and targetIndex are shared state that some states update. Order matters: table
 * defaults are applied first, state branches may overwrite them, and flag 0x40 rewrites obj[27]
 * last.
 */
import javax.microedition.lcdui.Canvas;

public class MainCanvas extends Canvas implements Runnable
{
   private static int[][] typeTable;            //種別ごとの設定 [3]はタイマー初期値
   private static byte[] stateTable;            //状態ごとの設定 4バイトずつ
   private static int[][][] objectGroups;
   public static int difficulty;
   public static int[][] groupInfo;
   private static int[] player;
   private static int targetIndex;
   /**
    * Indexed with & 0xff; adding 64 to the index reads the quarter-turn value, used as the second
    * velocity component throughout.
    */
   private static int[] sinTable;               //256分割のサインテーブル
   private static int[] activeObject;
   private static int[] focusObject;
   private static int spinCount;
   private static int lastAngle;
   private static boolean altMode;
   /**
    * Rows serve states 39 to 59 in order: element 0 or 1 is the animation, chosen by whether
    * obj[20] is zero, and element 2 is the action handed to applyAction.
    */
   private static int[] actionTable;            //7要素ずつ
   private static int modeFlags;
   private static byte[] auxBytes;
   private static boolean ready = false;

   //オブジェクトの状態を切り替える
   private static void setState(int[] obj, int group, int x, int y, int state)
   {
      int work = 0;
      // Each state owns four bytes: animation, flag bits, value for obj[27] and value for obj[26];
      // a negative byte leaves that slot unchanged.
      int base = state << 2;
      if (obj == null)
      {
         return;
      }
      int prevState = obj[25];
      obj[25] = state;
      // Clearing obj[10] first means the bits set below for states 9, 77 and 14 start from an
      // empty word.
      obj[10] = 0;
      if (stateTable[base + 0] >= 0)
      {
         setAnimation(obj, stateTable[base + 0]);
      }
      if (stateTable[base + 2] >= 0)
      {
         obj[27] = stateTable[base + 2];
      }
      if (stateTable[base + 3] >= 0)
      {
         obj[26] = stateTable[base + 3];
      }
      byte flags = stateTable[base + 1];
      if ((flags & 1) != 0)
      {
         resetMotion(obj);
      }
      if ((flags & 2) != 0)
      {
         obj[6] = 32;
      }
      if ((flags & 4) != 0)
      {
         aimAt(obj, x, y);
      }
      else if ((flags & 8) != 0)
      {
         aimAt(obj, obj[18], obj[19]);
      }
      if ((flags & 0x10) != 0)
      {
         obj[18] = x;
         obj[19] = y;
      }
      if ((flags & 0x20) != 0)
      {
         MainCanvas.focusObject = obj;
      }
      if (state == 9)
      {
         obj[10] |= 1;
         // prevState was read before obj[25] was overwritten, so it still holds the state being
         // left.
         if (prevState != 32)
         {
            obj[48] = 0;
         }
         else
         {
            player[10] &= ~0x200;
         }
         activeObject = obj;
         if (groupInfo[group][0] == 1)
         {
            targetIndex = -1;
         }
      }
      else if (state == 48)
      {
         //プレイヤーの予測位置へ向ける
         if (obj[30] < 10)
         {
            // Aims at the player position advanced by its velocity for obj[30] steps, shifted down
            // 8 bits; when obj[30] is 10 or more the current velocity is kept.
            int angle = GameMath.angle(player[0] + player[3] * obj[30] - obj[0] >> 8, player[1] + player[4] * obj[30] - obj[1] >> 8);
            obj[3] = sinTable[angle & 0xff];
            obj[4] = sinTable[angle + 64 & 0xff];
            obj[17] = angle;
         }
         // Scales velocity by 1.5 either way, so 100 becomes 150.
         obj[3] = obj[3] * 3 >> 1;
         obj[4] = obj[4] * 3 >> 1;
      }
      else if (state == 62)
      {
         int limit = 5;
         if (difficulty == 3)
         {
            limit = 10;
         }
         // Clamps obj[30] into the range (limit-2)*difficulty to limit*difficulty; difficulty 2
         // gives 6 to 10, so 20 becomes 10, and difficulty 3 gives 24 to 30.
         obj[49] = obj[30];
         if (obj[49] > limit * difficulty)
         {
            obj[49] = limit * difficulty;
         }
         if (obj[49] < (limit - 2) * difficulty)
         {
            obj[49] = (limit - 2) * difficulty;
         }
         // With difficulty 2 and obj[39] 128: 25*2*128 = 6400, shifted right 8 gives 25, so
         // obj[50] is 26.
         obj[50] = 1 + (25 * difficulty * (256 - obj[39]) >> 8);
         obj[28] = player[18];
      }
      else if (state == 75)
      {
         if (player[2] >= 313344)
         {
            setAnimation(obj, 2);
         }
         else
         {
            setAnimation(obj, 3);
         }
      }
      else if (state == 79)
      {
         if (modeFlags != 32 && modeFlags != 8388608)
         {
            // Picks one of six angles 0, 32 up to 160; the other branch yields only 0 or 192.
            obj[17] = obj[13] % 6 * 32;
         }
         else
         {
            obj[17] = (obj[13] & 1) * 6 * 32;
         }
         obj[16] = obj[17];
      }
      else if (state == 81)
      {
         obj[17] = (obj[13] & 1) * 6 * 32;
         obj[16] = obj[17];
      }
      else if (state != 77 && state != 14)
      {
         if (state == 86)
         {
            obj[27] = 200;
            obj[26] = 47;
         }
         else if (state == 10)
         {
            // With obj[30] 128 this is 10 + 21 = 31.
            obj[27] = 10 + (42 * obj[30] >> 8);
            player[19] = obj[16] = obj[20];
            obj[17] = obj[29];
            spinCount = 0;
            lastAngle = obj[17];
         }
         else if (state == 13)
         {
            obj[17] = obj[16] = obj[29];
            targetIndex = -1;
         }
         else if (state == 26)
         {
            objectGroups[group][0][10] = 0;
         }
         else if (state == 27)
         {
            obj[49] = obj[30] >> 1;
            obj[50] = 4;
         }
         else if (state == 30)
         {
            if (altMode)
            {
               if ((GameMath.random() & 0x7f) < 64)
               {
                  setAnimation(obj, 20);
               }
               else
               {
                  setAnimation(obj, 21);
               }
            }
            else
            {
               setAnimation(obj, 13);
            }
         }
         else if (state == 32)
         {
            obj[22] = 1;
            resetMotion(player);
         }
         else if (state == 36)
         {
            obj[50] = 0;
         }
         else if (state != 37 && state != 38)
         {
            if (state >= 39 && state <= 59)
            {
               // States 39 to 59 map to rows 0 to 20 of seven entries each.
               int row = (state - 39) * 7;
               if (actionTable[row + 0] >= 0)
               {
                  setAnimation(obj, obj[20] == 0 ? actionTable[row + 0] : actionTable[row + 1]);
               }
               if (actionTable[row + 2] >= 0)
               {
                  applyAction(obj, objectGroups[group][0], objectGroups[group][1], actionTable[row + 2]);
               }
               if (state == 40 || state == 42 || state == 44 || state == 46)
               {
                  player[10] = 0;
               }
            }
         }
         else
         {
            obj[3] >>= 1;
            obj[4] >>= 1;
         }
      }
      else
      {
         obj[10] |= 0x800;
      }
      // Separate from the chain above, so states 87 and 85 get this setup after passing through it
      // unchanged.
      if (state == 87)
      {
         int spare = 0;
         int dir;
         if (obj[0] < 3145728)
         {
            obj[17] = 190;
            obj[16] = 190;
            dir = 190;
         }
         else
         {
            obj[17] = 64;
            obj[16] = 64;
            dir = 64;
         }
         // Speed is scaled by 300/256, about 1.17 times the table amplitude.
         obj[3] = sinTable[dir & 0xff] * 300 >> 8;
         obj[4] = sinTable[dir + 64 & 0xff] * 300 >> 8;
         obj[27] = 15;
         obj[6] = 255;
         obj[23] = 28;
      }
      else if (state == 85)
      {
         // Like state 48 but always re-aims with no obj[30] limit, scaling the new direction by
         // 1.5 at once.
         int angle = GameMath.angle(player[0] + player[3] * obj[30] - obj[0] >> 8, player[1] + player[4] * obj[30] - obj[1] >> 8);
         obj[3] = sinTable[angle & 0xff] * 3 >> 1;
         obj[4] = sinTable[angle + 64 & 0xff] * 3 >> 1;
         obj[17] = angle;
      }
      // Runs last, so it overrides obj[27] from the table or from states 86, 10 and 87; for state
      // 87 it reads type 28 because obj[23] was just set.
      if ((flags & 0x40) != 0)
      {
         obj[27] = typeTable[obj[23]][3];
      }
   }
}
