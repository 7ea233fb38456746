/*
 * Runs a two-sided ball match. loadAssets fills static image and table slots one numbered stage
 * per call. setGameState switches top-level states such as setup, results, menu and replay.
 * setPlayPhase and updatePlay drive the per-frame phases of play. All state is static and shared,
 * so order matters: buffers allocated by loadAssets stages 5 and 6 with the flag true must exist
 * before resetState or setGameState(6) runs. Positions and velocities are 16.16 fixed-point ints,
 * shifted right by 16 for whole units and by 8 before squaring so the squares stay within int
 * range.
 */
import com.hellomoto.fullscreen.FullCn;
import javax.microedition.lcdui.Image;

public final class baldEagle
  extends FullCn
  implements Runnable
{
  /**
   * Top-level state; once it is 8, setGameState ignores every later request.
   */
  public static int gameState;
  public static int pendingAction;
  public static boolean finishedFlag;
  private static int gameMode;
  private static Image[] spriteImages;
  /**
   * Indexed by side, then unit, then field; fields 0 and 1 hold the 16.16 position and field 17 a
   * state code that the AI tests.
   */
  public static int[][][] carStates;
  private static int[] activeCar;
  private static short[][] frameTables;
  public static int eventFlags;
  private static byte[] pitchMask;
  private static byte[] columnMasks;
  private static byte[] eventSlotFlags;
  private static byte[][] animData;
  private static byte[][] animFrames;
  private static int cooldown;
  private static int pendingCount;
  private static int messageId;
  private static int abilityMask;
  public static int matchType;
  private static int bannerTimer;
  /**
   * Reused per state and phase: a countdown of 3 or 40 frames, an up-counter in phase 256, or the
   * truncated clock in state 2.
   */
  private static int moveState;
  private static int barHeight;
  private static int pauseTimer;
  private static int cooldown2;
  private static int cooldown3;
  private static int lastKind;
  private static int heading;
  private static int attenuation;
  private static int errorFlag;
  private static boolean flagT;
  private static boolean flagS;
  private static int kickIndex;
  private static int[] ballSource;
  private static int[] ballTarget;
  private static boolean active;
  private static boolean canEngage;
  private static int activeSide;
  private static int[][] activeCars;
  private static int[][] cellOf;
  private static int[][] gaugeData;
  private static int[][] formationTable;
  private static int[] lastShot;
  private static int[] sineTable;
  private static int anyCarActive;
  private static int ballIdleTimer;
  private static int ballOwner;
  /**
   * Shares the unit field layout; fields 0 and 1 are the 16.16 position and 6 and 7 the per-frame
   * velocity that the AI adds to it to project ahead.
   */
  private static int[] playerState;
  private static boolean bigKick;
  private static boolean alive;
  private static int frameCount;
  /**
   * Ring buffer of 8000 shorts stored as 4-short records; a record whose first short is -32768
   * marks a frame boundary, which the replay setup walks back to.
   */
  private static short[] eventQueue;
  private static int queueCursor;
  private static int queueEnd;
  private static int replayStart;
  private static int menuCol;
  public static boolean restartMatch;
  private static boolean flagB;
  private static int[] activeState;
  private static int[] cellIndex;
  private static int subRole;
  private static long deadline;
  private static byte[] blockedDirections;
  private static byte[] angleHistogram;
  private static int scrollLimit = 0;
  
  /**
   * Unknown stage numbers return without work. Stage 1 builds the tile buffer from the image and
   * map loaded in stage 0, so 0 must run first. Any exception only sets errorFlag to 1, leaving
   * the rest of that stage's slots unset.
   */
  private static void loadAssets(boolean paramBoolean, int paramInt)
  {
    try
    {
      int i;
      byte[] arrayOfByte2;
      switch (paramInt)
      {
      default: 
        return;
      case 0: 
        byte[] arrayOfByte1 = curlew.readBytes("/pitchpal.bin", 1468);
        arrayOfByte2 = curlew.readBytes("/pitch.png", 31453);
        i = lanner.settings[10];
        spriteImages[0] = curlew.createPalettedImage(arrayOfByte2, arrayOfByte1, 31453, i);
        System.gc();
        frameTables[0] = curlew.loadShorts("/pitch.map", 2058);
        return;
      case 1: 
        initTileBuffer(spriteImages[0], frameTables[0], 49, 21);
        return;
      case 2: 
        spriteImages[1] = curlew.loadImage("/pitch_fence.png");
        animData[1] = curlew.readBytes("/pitch_fence.bin", 16);
        return;
      case 3: 
        byte[] arrayOfByte3 = curlew.readBytes("/players_newpal.bin", 1214);
        byte[] arrayOfByte4 = curlew.readBytes("/players_new.png", 15600);
        i = lanner.settings[11];
        spriteImages[2] = curlew.createPalettedImage(arrayOfByte4, arrayOfByte3, 15600, i);
        i = lanner.settings[12];
        spriteImages[3] = curlew.createPalettedImage(arrayOfByte4, arrayOfByte3, 15600, i);
        gaugeData[0][10] = lanner.settings[4];
        gaugeData[1][10] = lanner.settings[5];
        System.gc();
        frameTables[2] = curlew.loadShorts("/players_new.bin", 1368);
        return;
      case 4: 
        spriteImages[6] = curlew.loadImage("/markers.png");
        animData[6] = curlew.readBytes("/markers.bin", 52);
        animData[4] = curlew.readBytes("/pstate.bin", 116);
        return;
      case 5: 
        sineTable = curlew.createTable();
        byte[] arrayOfByte5 = curlew.readBytes("/ballpal.bin", 92);
        arrayOfByte2 = curlew.readBytes("/ball.png", 618);
        spriteImages[5] = curlew.createPalettedImage(arrayOfByte2, arrayOfByte5, 618, lanner.matchOptions[3]);
        System.gc();
        // Per-match buffers are allocated only when the flag is true; with it false the arrays
        // from an earlier load are kept, and resetState needs them to exist.
        if (paramBoolean)
        {
          cellOf = new int[2][4];
          lastShot = new int[4];
          cellIndex = new int[4];
          animFrames = new byte[2][384];
          pitchMask = new byte[24];
          columnMasks = new byte[32];
          blockedDirections = new byte[8];
          angleHistogram = new byte[32];
          eventQueue = new short[8000];
        }
        return;
      case 6: 
        if (paramBoolean)
        {
          eventSlotFlags = new byte[85];
          // Every slot starts at -1.
          for (i = 0; i < 85; i++) {
            eventSlotFlags[i] = -1;
          }
        }
        return;
      case 7: 
        spriteImages[8] = curlew.loadImage("/flags.png");
        animData[8] = curlew.readBytes("/flags.bin", 80);
        return;
      case 8: 
        spriteImages[9] = curlew.loadImage("/hud2.png");
        animData[9] = curlew.readBytes("/hud2.bin", 28);
        byte[] arrayOfByte6 = curlew.readBytes("/shadowspal.bin", 73);
        arrayOfByte2 = curlew.readBytes("/shadows.png", 603);
        i = lanner.settings[10];
        spriteImages[10] = curlew.createPalettedImage(arrayOfByte2, arrayOfByte6, 603, i);
        System.gc();
        animData[10] = curlew.readBytes("/shadows.bin", 108);
        return;
      case 9: 
        spriteImages[11] = curlew.loadImage("/ball_trail.png");
        animData[11] = curlew.readBytes("/ball_trail.bin", 18);
        return;
      case 10: 
        // Reuses the palette file and palette option of the stage 5 ball image.
        byte[] arrayOfByte7 = curlew.readBytes("/ballpal.bin", 92);
        arrayOfByte2 = curlew.readBytes("/ball_net.png", 155);
        spriteImages[17] = curlew.createPalettedImage(arrayOfByte2, arrayOfByte7, 155, lanner.matchOptions[3]);
        System.gc();
        spriteImages[12] = curlew.loadImage("/post.png");
        animData[12] = curlew.readBytes("/post.bin", 56);
        return;
      }
    }
    catch (Exception localException)
    {
      errorFlag = 1;
    }
  }
  
  /**
   * Drops all 18 image and animation slots. The event queue is dropped only when the flag is true,
   * so setGameState(3), which passes false, keeps recorded replay data.
   */
  public static void unloadAssets(boolean paramBoolean)
  {
    for (int i = 0; i < 18; i++)
    {
      spriteImages[i] = null;
      animData[i] = null;
    }
    if (paramBoolean) {
      eventQueue = null;
    }
    releaseTileBuffer();
  }
  
  /**
   * Both mask arrays get nonzero values only at their edges (two entries at each end of pitchMask,
   * four at each end of columnMasks) and zero inside. The slot arrays go to -1 and the histograms
   * and frame buffers are zeroed.
   */
  private static void resetState()
  {
    int i;
    for (i = 0; i < 24; i++)
    {
      if (i < 2) {
        pitchMask[i] = -32;
      } else if (i > 21) {
        pitchMask[i] = 14;
      } else {
        pitchMask[i] = 0;
      }
    }
    for (i = 0; i < 32; i++)
    {
      if (i < 4) {
        columnMasks[i] = 56;
      } else if (i > 27) {
        columnMasks[i] = -125;
      } else {
        columnMasks[i] = 0;
      }
    }
    anyCarActive = 0;
    for (i = 0; i < 4; i++)
    {
      cellOf[0][i] = -1;
      cellOf[1][i] = -1;
      cellIndex[i] = -1;
      lastShot[i] = -1;
    }
    for (i = 0; i < 8; i++) {
      blockedDirections[i] = 0;
    }
    for (i = 0; i < 32; i++) {
      angleHistogram[i] = 0;
    }
    for (i = 0; i < 384; i++)
    {
      animFrames[0][i] = 0;
      animFrames[1][i] = 0;
    }
    // The idle countdown restarts at 1000 and ballOwner is cleared to -1.
    ballIdleTimer = 1000;
    ballOwner = -1;
  }
  
  /**
   * Combines two bytes low byte first; masking with 0xFF stops sign extension, so bytes 0x34,0x12
   * give 0x1234 (4660) and 0xFF,0xFF give 65535 rather than -1.
   */
  public static int readShortLE(byte[] paramArrayOfByte, int paramInt)
  {
    return paramArrayOfByte[paramInt] & 0xFF | (paramArrayOfByte[(paramInt + 1)] & 0xFF) << 8;
  }
  
  public static int readUnsignedByte(byte[] paramArrayOfByte, int paramInt)
  {
    return paramArrayOfByte[paramInt] & 0xFF;
  }
  
  public static void setPendingScreen(int paramInt)
  {
    pendingAction = paramInt;
  }
  
  /**
   * Runs the entry actions of the new state and clears eventFlags on every accepted change. State
   * 9 copies statistics and then calls this method again with 3, so one call can pass through two
   * states.
   */
  public static void setGameState(int paramInt)
  {
    if (gameState == 8) {
      return;
    }
    eventFlags = 0;
    // The previous state decides below whether entering state 6 sets a new deadline.
    int i = gameState;
    gameState = paramInt;
    switch (paramInt)
    {
    case 1: 
      moveState = 3;
      return;
    case 2: 
      // The cast keeps only the low 32 bits of the clock.
      moveState = (int)System.currentTimeMillis();
      return;
    case 3: 
      pauseTimer = 20;
      unloadAssets(false);
      lanner.resetMenu();
      lanner.showMenu(0, 2, -1, -1);
      return;
    case 5: 
      pauseTimer = 20;
      lanner.showMenu(-1, -1, 3, 4);
      return;
    case 6: 
      // Full match setup runs only when restartMatch is set; otherwise entering 6 only clears
      // per-kickoff data through resetState.
      if (restartMatch)
      {
        abilityMask = 0;
        pendingCount = 0;
        eventFlags = 0;
        for (int j = 0; j < 21; j++) {
          playerState[j] = 0;
        }
        activeSide = 0;
        // activeSide was just set to 0, so j is 1: side 0 passes 1 and side 1 passes 0 to
        // setupTeam.
        int j = activeSide ^ 0x1;
        setupTeam(gaugeData[0], 0, j);
        setupTeam(gaugeData[1], 1, j ^ 0x1);
        // Handicap: the weaker side starts with a goal lead
        int k = lanner.matchOptions[1] - 5;
        // Example: option 3 gives k = -2, so side 0 starts on 2; option 8 gives k = 3 for side 1;
        // option 5 leaves index 5 as setupTeam left it.
        if (k < 0) {
          gaugeData[0][5] = -k;
        }
        if (k > 0) {
          gaugeData[1][5] = k;
        }
        assignRole(gaugeData[0], 0, true);
        assignRole(gaugeData[1], 0, true);
        active = true;
        flagB = true;
        bigKick = false;
        canEngage = false;
        restartMatch = false;
        setPlayPhase(1);
        queueCursor = 0;
        scrollLimit = 1073741824;
        activeCar = playerState;
        resetPositions();
        alive = tryActivateCar(carStates[0][2], 0);
        updateCars(true);
        activeCars[0][30] = 0;
      }
      resetState();
      // Coming back from replay state 10 keeps the existing deadline; any other entry sets it 60
      // seconds ahead.
      if (i != 10)
      {
        deadline = System.currentTimeMillis() + 60000L;
        return;
      }
      break;
    case 7: 
      lanner.openScreen(44, 0);
      return;
    case 9: 
      setPendingScreen(4);
      matchType = 9;
      for (int j = 0; j <= 1; j++)
      {
        // resultStats holds side 0 at even and side 1 at odd indices; field 6 is divided by 1000
        // when copied.
        lanner.resultStats[(0 + j)] = gaugeData[j][5];
        lanner.resultStats[(2 + j)] = gaugeData[j][12];
        lanner.resultStats[(4 + j)] = gaugeData[j][11];
        lanner.resultStats[(8 + j)] = gaugeData[j][13];
        lanner.resultStats[(6 + j)] = gaugeData[j][6] / 1000;
        lanner.resultStats[(10 + j)] = gaugeData[j][14];
      }
      // A set forfeit flag is cleared and replaces both copied scores with a fixed 5 to 0 (flag 0)
      // or 0 to 5 (flag 1); if both are set, flag 1 wins because it is checked last.
      if (lanner.forfeitFlags[0])
      {
        lanner.forfeitFlags[0] = false;
        lanner.resultStats[0] = 5;
        lanner.resultStats[1] = 0;
      }
      if (lanner.forfeitFlags[1])
      {
        lanner.forfeitFlags[1] = false;
        lanner.resultStats[0] = 0;
        lanner.resultStats[1] = 5;
      }
      setGameState(3);
      return;
    case 10: 
      pendingCount = 0;
      short[] arrayOfShort = eventQueue;
      // Walk the ring buffer of 4-short records backwards to the last frame marker
      int m = queueCursor - 4;
      // Stepping below index 0 wraps to the end, so a cursor of 0 gives 7996, the last record. The
      // walk ends only on a marker, so at least one must have been recorded.
      if (m < 0) {
        m += 8000;
      }
      while (arrayOfShort[(m + 0)] != -32768) {
        if ((m -= 4) < 0) {
          m += 8000;
        }
      }
      queueEnd = m;
      // Go back up to 120 more frame markers to find the start position
      int n = m - 4;
      if (n < 0) {
        n += 8000;
      }
      int i1 = 0;
      // Stops after 120 markers or on wrapping back to queueEnd. replayStart keeps the earliest
      // marker seen, or its old value if none was found.
      while ((i1 < 120) && (n != queueEnd))
      {
        if (arrayOfShort[(n + 0)] == -32768)
        {
          replayStart = n;
          i1++;
        }
        if ((n -= 4) < 0) {
          n += 8000;
        }
      }
      queueCursor = replayStart;
      eventFlags = 0;
      break;
    default: 
      break;
    }
  }
  
  /**
   * Phase codes are single bits (1, 4, 8, 16, 32, 64, 128, 256), which lets updatePlay test groups
   * of phases with a mask. Each case sets moveState and the units involved; other codes only store
   * gameMode.
   */
  private static void setPlayPhase(int paramInt)
  {
    gameMode = paramInt;
    switch (paramInt)
    {
    default: 
      return;
    case 1: 
      activeCars[0] = carStates[0][2];activeCars[1] = carStates[1][0];
      moveState = 40;
      break;
    case 4: 
      moveState = 40;
      assignRole(gaugeData[0], 4, true);
      assignRole(gaugeData[1], 4, true);
      break;
    case 256: 
      moveState = 0;
      gaugeData[activeSide][8] = gaugeData[activeSide][6];
      shearwater.trigger(3, false);
      break;
    case 128: 
      // Puts playerState on the active side's first unit with zero velocity before objects move.
      playerState[0] = carStates[activeSide][0][0];
      playerState[1] = carStates[activeSide][0][1];
      playerState[2] = 0;
      playerState[6] = 0;playerState[7] = 0;playerState[8] = 0;
      tryActivateCar(carStates[activeSide][0], activeSide);
      activeCars[activeSide] = carStates[activeSide][0];
      // The target coordinate depends on whether the active side's gaugeData field 4 is 0, the
      // same test steerDefender uses to mirror its y target.
      issueCommand(carStates[activeSide][0], gaugeData[activeSide], 3145728, gaugeData[activeSide][4] == 0 ? 10354688 : 131072, 15);
      moveObjects();
      
      moveState = 40;
      break;
    case 64: 
      // Each side's assignRole flag is true unless its first unit's state code is 17 to 20.
      assignRole(gaugeData[0], 10, carStates[0][0][17] < 17 || carStates[0][0][17] > 20);
      assignRole(gaugeData[1], 10, carStates[1][0][17] < 17 || carStates[1][0][17] > 20);
      moveObjects();
      break;
    case 32: 
      canEngage = true;
      barHeight = 0;
      pendingCount = 0;
      eventFlags = 0;
      prepareSides();
      break;
    }
  }
  
  /**
   * Countdown phases decrement moveState and switch phase or state once it drops below 0, so a
   * countdown of 40 lasts 41 frames. Afterwards ballTarget and ballSource are cleared when they
   * are the same array object as activeState.
   */
  private static void updatePlay()
  {
    // alive is true whenever playerState field 10 is 0.
    alive = playerState[10] == 0;
    recordTrail();
    if ((eventFlags & 0x20) != 0) {
      finishedFlag = true;
    }
    switch (gameMode)
    {
    default: 
      break;
    case 1: 
      if (--moveState < 0) {
        setPlayPhase(32);
      }
      break;
    case 256: 
      eventFlags = 0;
      activeCar = playerState;
      
      // Counts up from the 0 set when phase 256 began and hands over to phase 32 at 126.
      moveState += 1;
      
      stepAgent(activeCars[0], 0);
      stepAgent(activeCars[1], 1);
      updateTeamAI();
      if (++barHeight > 40) {
        barHeight = 40;
      }
      updateCars(false);
      updatePhysics(false);
      if (moveState >= 126) {
        setPlayPhase(32);
      }
      break;
    case 4: 
      if (--moveState < 0) {
        setGameState(9);
      }
      break;
    case 8: 
      activeCar = carStates[(activeSide ^ 0x1)][menuCol];
      
      moveState -= 1;
      if (moveState < 0) {
        setGameState(10);
      }
      updateCars(true);
      updatePhysics(true);
      break;
    case 16: 
      moveState -= 1;
      if (moveState < 0) {
        // Play continues only while both sides are below the limit in matchOptions[2]; otherwise
        // phase 4 counts down to results state 9.
        if ((gaugeData[0][5] < lanner.matchOptions[2]) && (gaugeData[1][5] < lanner.matchOptions[2])) {
          setPlayPhase(128);
        } else {
          setPlayPhase(4);
        }
      }
      updatePhysics(true);
      break;
    case 32: 
      updateSides();
      if ((activeCars[0] == ballTarget) || (activeCars[1] == ballTarget)) {
        ballTarget = null;
      }
      // fall through: the open-play update below runs for phases 32, 64 and 128
    case 64: 
    case 128: 
      if ((gameMode == 128) && (carStates[activeSide][0][17] == 2))
      {
        issueCommand(carStates[activeSide][0], gaugeData[activeSide], 0, 0, 15);
        alive = tryActivateCar(carStates[activeSide][0], activeSide);
      }
      if (pendingCount > 0) {
        pendingCount -= 1;
      }
      activeCar = playerState;
      if (cooldown3 > 0) {
        cooldown3 -= 1;
      }
      // Post-decrement: starting from 1000, the reset fires on the 1001st frame.
      if (ballIdleTimer-- <= 0)
      {
        ballIdleTimer = 1000;
        ballOwner = -1;
      }
      updateTeamAI();
      // Reset every frame before stepAgent runs, then passed to chooseTargets.
      attenuation = 1000;
      heading = 0;
      lastKind = -1;
      stepAgent(activeCars[0], 0);
      stepAgent(activeCars[1], 1);
      // Masking with 0xC0 is zero only in phase 32 here, so charging and kicking are skipped in
      // phases 64 and 128.
      if ((gameMode & 0xC0) == 0)
      {
        if ((activeSide == 1) || (alive))
        {
          // While bit 0x10 is held, the charge grows by 20 per frame up to 100. A release above 5
          // sets bigKick if the charge is over 50, otherwise flagS. Example: from 5, one held
          // frame gives 25 and release sets flagS; three frames give 65 and set bigKick.
          if ((eventFlags & 0x10) != 0)
          {
            frameCount += 20;
            if (frameCount > 100) {
              frameCount = 100;
            }
          }
          else if (frameCount > 5)
          {
            if (frameCount > 50) {
              bigKick = true;
            } else {
              flagS = true;
            }
            frameCount = 5;
          }
        }
        if ((flagT) || (flagS))
        {
          cooldown2 -= 1;
          if ((activeSide == 1) || ((alive) && (activeCars[0][17] != 5) && (activeCars[0][17] != 22)))
          {
            sortNearestUnits();
            flagT = false;flagS = false;
            selectSlot(0, kickIndex, 10);
            // kickIndex cycles 1, 2, 3, then back to 1.
            kickIndex += 1;
            if (kickIndex > 3) {
              kickIndex = 1;
            }
          }
        }
      }
      chooseTargets(lastKind, heading, attenuation);
      updateCars(true);
      updatePhysics(true);
      break;
    }
    if (activeState == ballTarget) {
      ballTarget = null;
    }
    if (activeState == ballSource) {
      ballSource = null;
    }
  }
  
  /**
   * Runs the AI of the first unit of side i, the side opposite playerState field 18. The other
   * side's first unit is reset to command 2 unless it is already in state 2. Each early return
   * stops all later steps: state 21 with field 20 set moves play to phase 64, and a nonzero field
   * 27 ends the work.
   */
  private static void updateTeamAI()
  {
    int i = playerState[18] ^ 0x1;
    if (carStates[(i ^ 0x1)][0][17] != 2) {
      issueCommand(carStates[(i ^ 0x1)][0], gaugeData[i], 0, 0, 2);
    }
    int[] arrayOfInt1 = carStates[i][0];
    if (arrayOfInt1[17] == 21)
    {
      if (arrayOfInt1[20] != 0)
      {
        setPlayPhase(64);
        return;
      }
      issueCommand(arrayOfInt1, gaugeData[i], 0, 0, 2);
    }
    if (arrayOfInt1[27] != 0) {
      return;
    }
    int j = i ^ 0x1;
    if (activeCars[j][20] == 1)
    {
      // Differences are shifted by 8 before squaring and the sum by 16, giving squared whole
      // units. A 10-unit gap on one axis gives 2560*2560>>16 = 100, so n < 100 means closer than
      // 10 units.
      int k = arrayOfInt1[0] - activeCars[j][0] >> 8;
      int m = arrayOfInt1[1] - activeCars[j][1] >> 8;
      int n = k * k + m * m >> 16;
      if (n < 100)
      {
        arrayOfInt1[25] = 0;
        activeCars[j][20] = 0;
        playerState[10] = 0;
        issueCommand(activeCars[j], gaugeData[j], 0, 0, 2);
        alive = tryActivateCar(arrayOfInt1, i);
        return;
      }
      // Each axis is checked separately: both gaps must be under 15 units, since 225 is 15
      // squared.
      if ((k * k >> 16 < 225) && (m * m >> 16 < 225) && ((arrayOfInt1[17] < 17) || (arrayOfInt1[17] > 20))) {
        issueCommand(arrayOfInt1, gaugeData[i], activeCars[j][0], arrayOfInt1[1], 3);
      }
    }
    if (arrayOfInt1[21] == 0)
    {
      steerDefender(arrayOfInt1, i);
      // Goes on only when playerState's y velocity and field 29 differ in sign, or either is zero.
      if (playerState[7] * arrayOfInt1[29] <= 0)
      {
        if (!alive) {
          return;
        }
        // Projects playerState 30 frames ahead, in whole units, as the segment end.
        int i1 = playerState[0] + 30 * playerState[6] >> 16;
        int i2 = playerState[1] + 30 * playerState[7] >> 16;
        int[] arrayOfInt2 = { 0, 0 };
        // Ball path segment and the keeper's horizontal line, intersected below
        formationTable[0][0] = (playerState[0] >> 16);
        formationTable[0][1] = (playerState[1] >> 16);
        formationTable[1][0] = i1;
        formationTable[1][1] = i2;
        formationTable[2][0] = (arrayOfInt1[0] >> 16);
        formationTable[2][1] = (arrayOfInt1[1] >> 16);
        formationTable[3][0] = ((arrayOfInt1[0] >> 16) + 10);
        formationTable[3][1] = (arrayOfInt1[1] >> 16);
        if (curlew.intersectLines(formationTable, arrayOfInt2))
        {
          // i4 measures the crossing from x = 48; only crossings within 14 units of it are
          // handled.
          int i4 = arrayOfInt2[0] - 48;
          int i5 = arrayOfInt2[0] - (arrayOfInt1[0] >> 16);
          int i6 = playerState[1] - arrayOfInt1[1];
          // i7 is the number of frames playerState needs to close the y gap at its current y
          // velocity, made positive. With no y velocity it is 6, which always fails the < 5 tests.
          int i7;
          if (playerState[7] != 0) {
            i7 = i6 / playerState[7];
          } else {
            i7 = 6;
          }
          if (i7 < 0) {
            i7 = -i7;
          }
          if ((i4 < 15) && (i4 > -15))
          {
            // Crossings 3 to 19 units from the unit and reached within 4 frames get command 17 for
            // negative offsets or 18 for positive ones. Field 8 is then set to 6 in 16.16 and
            // field 2 is cleared.
            if ((i5 <= -3) && (i5 > -20) && (i7 < 5))
            {
              issueCommand(arrayOfInt1, gaugeData[i], arrayOfInt2[0] << 16, arrayOfInt1[1], 17);
              arrayOfInt1[8] = 393216;
              arrayOfInt1[2] = 0;
              return;
            }
            if ((i5 > 3) && (i5 < 20) && (i7 < 5))
            {
              issueCommand(arrayOfInt1, gaugeData[i], arrayOfInt2[0] << 16, arrayOfInt1[1], 18);
              arrayOfInt1[8] = 393216;
              arrayOfInt1[2] = 0;
              return;
            }
            // i9 is the x gap in 1/256 units; above 256, more than one whole unit, the unit is
            // sent to the crossing with command 25, else it gets command 23.
            int i9 = arrayOfInt1[0] - (arrayOfInt2[0] << 16) >> 8;
            if (i9 * i9 > 65536)
            {
              issueCommand(arrayOfInt1, gaugeData[i], arrayOfInt2[0] << 16, arrayOfInt1[1], 25);
              return;
            }
            issueCommand(arrayOfInt1, gaugeData[i], 0, 0, 23);
          }
        }
      }
    }
  }
  
  /**
   * Steers the unit toward a point derived from playerState projected two frames ahead. It does
   * nothing while alive is true. It acts only for a unit in state 2, or in state 3 within about 11
   * units (squared distance under 120).
   */
  private static void steerDefender(int[] paramArrayOfInt, int paramInt)
  {
    int i = playerState[0] + (playerState[6] << 1);
    int j = playerState[1] + (playerState[7] << 1);
    int k = i - paramArrayOfInt[0];
    int m = j - paramArrayOfInt[1];
    int n = k >> 8;int i1 = m >> 8;
    if (alive) {
      return;
    }
    if ((paramArrayOfInt[17] != 2) && ((n * n + i1 * i1 >> 16 >= 120) || (paramArrayOfInt[17] != 3))) {
      return;
    }
    if (j < 0) {
      j = -j;
    }
    // When the side's gaugeData field 4 is 0, the y values are mirrored by subtracting them from
    // 10485760.
    if (gaugeData[paramInt][4] == 0) {
      j = 10485760 - j;
    }
    // The target x scales the projected whole-unit x and adds a fixed offset, giving a 16.16 value
    // again.
    int i2 = 24576 * (i >> 16) + 1966080;
    
    int i3 = 12320 * (j >> 16);
    if (gaugeData[paramInt][4] == 0) {
      i3 = 10485760 - i3;
    }
    int i4 = i2 - paramArrayOfInt[0] >> 8;
    int i5 = i3 - paramArrayOfInt[1] >> 8;
    if ((n * n + i1 * i1 >> 16 < 0) && ((i4 > 50) || (i4 < -50)))
    {
      issueCommand(paramArrayOfInt, gaugeData[paramInt], playerState[0], i3, 3);
      return;
    }
    // i4 and i5 are in 1/256 units, so the squared sum shifted by 8 exceeds 150 only for a gap
    // over about 0.77 units; smaller gaps leave the current command in place.
    if ((i4 * i4 + i5 * i5 >> 8 > 150) || (i4 * i4 + i5 * i5 >> 8 < -150)) {
      issueCommand(paramArrayOfInt, gaugeData[paramInt], i2, i3, 3);
    }
  }
}
