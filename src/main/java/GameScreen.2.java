/*
 * Loads match graphics and layout data in numbered stages, frees them again, and each frame runs
 * the game update and then a camera pass. The camera pass turns world positions of units, ball,
 * highlight markers and goal posts into screen positions, then fills a table of slots ordered by
 * screen row. All state is static and shared between these steps. loadStage(7) must run before
 * updateCamera, because it allocates screenPositions, drawOrder, activeEntityIds and bufferTable.
 * It also derives bufferTable from the corner tables, so scaleTables should run before that stage
 * if it runs at all. configureMoreGames is separate: it turns application properties into
 * MenuState settings.
 */
import com.cyreria.GameMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Every field and every shown method is static, so all callers share one set of loaded assets and
 * one camera.
 */
public class GameScreen extends Canvas implements Runnable
{
  public static int pickIndex = -1;
  public static FIFA2007 host;
  public static int keyState;
  /**
   * Indexed [side][unit][field]; fields 0, 1 and 2 are projected as world x, y and height. Field
   * 51 equal to 2 hides a unit unless field 25 is 80.
   */
  private static int[][][] units;
  /**
   * Only element 0 of each side's row is read: 1 enables the highlight markers, and 0 sets the
   * camera's look-ahead offset.
   */
  public static int[][] sideStates;
  /**
   * Fields 0 to 2 are projected into slots 22 (ground) and 23 (with height). Field 17 is a counter
   * that updateCamera moves from frame motion, and bit 0x100 of field 10 shifts sort rows.
   */
  private static int[] playerState;
  /**
   * The camera follows elements 0 and 1 of this array. Its length of 52 selects which set of clamp
   * limits applies, element 6 dampens camera easing when it is zero or less, and element 17 gives
   * the heading.
   */
  private static int[] activeSprite;
  private static int activeSide;
  public static int gameMode;
  public static int matchMode;
  private static int[] targetUnit;
  private static int[] attackTarget;
  private static int[] altEntity;
  private static int[] assistantRef;
  public static boolean finished;
  private static int currentState;
  public static boolean mirrored = false;
  /**
   * One row of five colours per team variant, copied into colorBuffer slots 0 to 4 by stage 1;
   * element 3 also feeds stage 2.
   */
  private static int[][] palette = { { 16777215, 16711680, 16711680, 16711680, 16711680 }, { 16777215, 2236962, 2236962, 2236962, 2236962 } };

  private static int errorFlag;
  private static int boardWidth2 = 128;
  private static Image spriteSheet;
  private static byte[] ballFrame;

  private static Image bannerImage;

  private static byte[] cornerFlagData;

  /**
   * Top-left corner of the 320x240 view, in projected pixels, after clamping and easing.
   */
  private static int cameraX = 0;
  private static int cameraY = 0;
  /**
   * These three corner tables are final references, but scaleTables still changes their contents.
   */
  private static final int[] baseOffset = { 48, 319 };
  private static final int[] boardBounds = { 1197, 32 };
  private static final int[] dimensions = { 814, 510 };

  /**
   * Row 0 and row 1 hold 16.16 step vectors derived in stage 7. Element 1 of row 2 scales a unit's
   * height into a screen-row offset.
   */
  private static int[][] bufferTable;
  private static int[][] boardRects = { { 131, 339 }, { 48, 319 }, { 1197, 32 }, { 1279, 52 } };

  private static int[][] anchorPoints = { { 624, 176 }, { 707, 196 } };

  private static int[][] cornerPoints = { { 131, 339 }, { 814, 510 }, { 1963, 223 }, { 1279, 52 } };

  private static int[][] bridgePoints = { { 196, 356 }, { 389, 308 }, { 859, 425 }, { 668, 473 }, { 536, 441 }, { 599, 425 }, { 385, 372 }, { 324, 387 } };

  private static int[][] fenceZones = { { 1343, 69 }, { 1152, 116 }, { 1622, 234 }, { 1815, 186 }, { 1687, 154 }, { 1622, 170 }, { 1408, 116 }, { 1471, 101 } };

  private static int[][] frameRects = { { 707, 196 }, { 1387, 366 } };

  private static int[] leftArcOffsets = { -150, -38, 300, 76 };

  private static int[] bigArcBox = { -18, -5, 35, 10 };

  private static int[][] arcSpecsA = { { 560, 382, -8, 108 }, { 1006, 271, 0, 360 }, { 1452, 159, -82, -105 } };

  private static int[][] arcSpecsB = { { 48, 319, -30, 60 }, { 1197, 32, -140, 100 }, { 1963, 223, -210, 80 }, { 814, 510, -317, 100 } };

  private static int[][] arcSpecsC = { { 560, 382, 0, 360 }, { 1006, 271, 0, 360 }, { 1459, 159, 0, 360 } };

  public static int colorScheme;
  public static int kitOffset;
  private static int[][] particleStates;
  private static int[][] effectStates;
  private static int[] cameraOffset;
  private static Image netsImage;
  private static byte[] netsData;
  /**
   * Four world points projected into slots 27 to 30, either as written or reflected, depending on
   * matchMode and mirrored.
   */
  private static final int[][] goalPosts = { {
      2785280, -153600 }, { 3506176, -153600 }, { 2785280, 10485760 }, { 3506176, 10485760 } };

  private static Image[][][] bufferSprites;
  private static byte[][] bufferData;
  private static Image hudSprite;
  private static byte[] hudRects;
  /**
   * Slots 0 to 21 are units (side * 11 + unit), 22 is the ball on the ground, 23 is the ball with
   * height, 24 to 26 are markers and 27 onward are goal posts.
   */
  private static int[][] screenPositions;
  /**
   * Each row is {kind code, side, unit, source slot in screenPositions}; drawCount says how many
   * rows are valid.
   */
  private static int[][] drawOrder;
  private static int drawCount;
  /**
   * 140 slots, two per screen row up to row 279; each holds a drawOrder index, or -1 when empty.
   */
  private static byte[] activeEntityIds;
  private static Image pointersImage;

  private static byte[] bytesBuffer;
  private static short[] frameData;
  private static int lineHeight = 35;

  private static Image backgroundImage;
  /**
   * tick and ballY keep the previous frame's playerState x and y, so updateCamera can measure
   * motion.
   */
  private static int tick;
  private static int ballY;
  private static Image iconImage;
  private static int countdown;
  private static int fieldOffset;
  private static short[] glyphWidths;

  private static Image backBuffer2;

  private static byte[] animFrames2;
  private static Image[] beetleFrames;
  private static byte[] dataBuffer;
  private static boolean started = false;
  private static int previousIndex = -1;
  private static short[] altScript;
  private static byte altState;
  private static byte[] bufferBytes;
  private static int[] cameraHistory;
  /**
   * mode2 and frameX keep the eased camera position from the previous call.
   */
  private static int mode2 = 0;
  private static int frameX = 0;
  private static int cameraWorldX = 0;
  private static int cameraWorldY = 0;
  /**
   * Offset added to the camera's world y; it moves toward a target by 32768 per call.
   */
  private static int animationPhase = 0;
  /**
   * When set, the next updateCamera snaps to its target instead of easing, then clears the flag.
   */
  private static boolean gameOver;

  /**
   * Each stage loads one group of assets, so loading can be spread over calls. Any exception sets
   * errorFlag to 1 and skips the rest of that stage.
   */
  private static void loadStage( int stage, boolean reset )
  {
    int[] colorsA = { 15657386, 7820353 };
    int[] colorsB = { 15654246, 7820353, 2236962, 13378099 };
    int[] colorBuffer = new int[ 10 ];
    try 
    {
      switch ( stage )
      {
      case 0:
        // Four palette entries per scheme; for example, colorScheme 2 with kitOffset 1 gives entry
        // 9.
        int paletteIndex = colorScheme * 4 + kitOffset;
        byte[] pitchBin = ResourceUtil.loadResource( "/pitchpal.bin", 5848 );
        Image pitchImage = ResourceUtil.createPalettedImage( ResourceUtil.loadResource( "/pitch.png", 42848 ), pitchBin, 42848, paletteIndex );

        pitchBin = null;
        pitchBin = null;
        // References are dropped before gc so the decoded pitch and the raw palette data are not
        // held together with the map built next.
        System.gc();
        setupMap( pitchImage, ResourceUtil.loadData( "/pitch.chr", 19278 ), 189, 51 );

        pitchImage = null;
        pitchImage = null;
        System.gc();
        break;
      case 1:
        int[] sizes = { 26041, 13046 };
        // Indexed [variant][group][page]. Stage 1 fills group 0, pages 0 and 1, for variants 0 and
        // 1. Stage 2 fills page 0 of groups 1 to 3, and group 3 alone gets all four variants.
        bufferSprites = new Image[ 4 ][ 4 ][ 3 ];
        byte[] pageData;
        for ( int page = 0; page < 2; page++ )
        {
          pageData = ResourceUtil.loadResource( "/fifa_pg00_" + page + ".png", sizes[ page ] );

          for ( int variant = 0; variant < 2; variant++ )
          {
            // Copies the variant's five palette colours into slots 0 to 4 before the page image is
            // recoloured.
            for ( int c = 0; c < palette[ 0 ].length; c++ )
            {
              colorBuffer[ c ] = palette[ variant ][ c ];
            }

            bufferSprites[ variant ][ 0 ][ page ] = createColoredImage( pageData, sizes[ page ], colorBuffer );
          }

          pageData = null;
          System.gc();
        }
        break;
      case 2:
        pageData = ResourceUtil.loadResource( "/fifa_pg01_0.png", 1478 );
        for ( int page = 0; page < 2; page++ )
        {
          // Schemes 0, 3 and 4 take slot 5 from element 3 of the palette row; other schemes use
          // colorsA.
          if ( ( colorScheme == 4 ) || ( colorScheme == 3 ) || ( colorScheme == 0 ) )
          {
            colorBuffer[ 5 ] = palette[ page ][ 3 ];
          }
          else
          {
            colorBuffer[ 5 ] = colorsA[ page ];
          }
          bufferSprites[ page ][ 1 ][ 0 ] = createColoredImage( pageData, 1478, colorBuffer );
        }
        pageData = null;
        pageData = ResourceUtil.loadResource( "/fifa_pg02_0.png", 5017 );
        for ( int page = 0; page < 2; page++ )
        {
          colorBuffer[ 6 ] = colorsA[ page ];
          bufferSprites[ page ][ 2 ][ 0 ] = createColoredImage( pageData, 5017, colorBuffer );
        }
        pageData = null;
        pageData = ResourceUtil.loadResource( "/fifa_pg03_0.png", 1242 );
        for ( int page = 0; page < 4; page++ )
        {
          colorBuffer[ 9 ] = colorsB[ page ];
          bufferSprites[ page ][ 3 ][ 0 ] = createColoredImage( pageData, 1242, colorBuffer );
        }
        pageData = null;
        break;
      case 3:
        bufferData = new byte[ 4 ][];
        bufferData[ 0 ] = ResourceUtil.loadResource( "/fifa_pg00_mb.mbn", 36770 );
        bufferData[ 1 ] = ResourceUtil.loadResource( "/fifa_pg01_mb.mbn", 15602 );
        bufferData[ 2 ] = ResourceUtil.loadResource( "/fifa_pg02_mb.mbn", 28713 );
        bufferData[ 3 ] = ResourceUtil.loadResource( "/fifa_pg03_mb.mbn", 8014 );
        break;
      case 4:
        // Only a reset allocates these buffers. releaseResources(false) keeps them, so a reload
        // without reset reuses them.
        if ( reset )
        {
          glyphWidths = new short[ 2 * 60 * 15 ];
          altScript = new short[ 10000 * 2 ];
          cameraHistory = new int[ 3 * 40 ];
          bufferBytes = new byte[ 4 ];
          altState = 0;
        }
        hudRects = ResourceUtil.loadResource( "/shadows.bin", 390 );
        byte[] shadowPal = ResourceUtil.loadResource( "/shadowspal.bin", 73 );
        byte[] shadowPng = ResourceUtil.loadResource( "/shadows.png", 1185 );
        hudSprite = ResourceUtil.createPalettedImage( shadowPng, shadowPal, 1185, colorScheme );

        bytesBuffer = ResourceUtil.loadResource( "/pointers.bin", 72 );
        pointersImage = Image.createImage( ResourceUtil.loadResource( "/pointers.png", 540 ), 0, 540 );
        frameData = new short[ 6 ];

        byte[] ballPal = ResourceUtil.loadResource( "/ballpal.bin", 52 );
        byte[] ballPng = ResourceUtil.loadResource( "/ball.png", 621 );
        backgroundImage = null;
        // Scheme 3 decodes the ball with palette index 1; every other scheme uses index 0.
        if ( colorScheme == 3 )
        {
          backgroundImage = ResourceUtil.createPalettedImage( ballPng, 
              ballPal, 621, 1 );
        }
        else
        {
          backgroundImage = ResourceUtil.createPalettedImage( ballPng, 
              ballPal, 621, 0 );
        }

        ballPal = null;
        ballPal = null;
        System.gc();
        break;
      case 5:
        byte[] freekickPng = ResourceUtil.loadResource( "/freekick.png", 1082 );
        ballFrame = ResourceUtil.loadResource( "/freekick.bin", 24 );
        spriteSheet = Image.createImage( freekickPng, 0, 1082 );

        bannerImage = createSolidPngImage( ResourceUtil.loadResource( "/cornerflag.png", 214 ), 214, palette[ 0 ][ 1 ] );
        cornerFlagData = ResourceUtil.loadResource( "/cornerflag.bin", 16 );

        netsData = ResourceUtil.loadResource( "/nets.bin", 56 );
        byte[] netsPal = ResourceUtil.loadResource( "/netspal.bin", 148 );
        byte[] netsPng = ResourceUtil.loadResource( "/nets.png", 1794 );
        netsImage = null;
        netsImage = ResourceUtil.createPalettedImage( netsPng, netsPal, 1794, colorScheme );

        netsPal = null;
        netsPng = null;
        netsPal = null;
        netsPng = null;
        System.gc();
        break;
      case 6:
        backBuffer2 = Image.createImage( ResourceUtil.loadResource( "/replay_icons.png", 272 ), 0, 272 );
        animFrames2 = ResourceUtil.loadResource( "/replay_icons.bin", 8 );

        byte[] replayPal = ResourceUtil.loadResource( "/replaypal.bin", 144 );
        byte[] replayPng = ResourceUtil.loadResource( "/replay.png", 288 );
        beetleFrames = new Image[ 4 ];
        // Only indexes 0 and 1 are filled; releaseResources still clears all four entries.
        for ( int page = 0; page < 2; page++ )
        {
          beetleFrames[ page ] = ResourceUtil.createPalettedImage( replayPng, replayPal, 288, page );
        }
        dataBuffer = ResourceUtil.loadResource( "/replay.bin", 16 );

        replayPal = null;
        replayPal = null;
        System.gc();
        break;
      case 7:
        bufferTable = ( int[][] )null;
        bufferTable = new int[ 3 ][ 2 ];

        // Step per unit from baseOffset toward dimensions over 96 units, in 16.16. With the
        // unscaled tables, dx = 766 gives 522922 and dy = 191 gives 130389.
        int dx = dimensions[ 0 ] - baseOffset[ 0 ];
        int dy = dimensions[ 1 ] - baseOffset[ 1 ];
        bufferTable[ 0 ][ 0 ] = ( dx << 16 ) / ( 120 - 24 );
        bufferTable[ 0 ][ 1 ] = ( dy << 16 ) / ( 120 - 24 );

        // Same step toward boardBounds over 160 units: dx = 1149 gives 470630, and dy = -287 gives
        // -117555 because Java division truncates toward zero.
        dx = boardBounds[ 0 ] - baseOffset[ 0 ];
        dy = boardBounds[ 1 ] - baseOffset[ 1 ];
        bufferTable[ 1 ][ 0 ] = ( dx << 16 ) / ( 240 - 80 );
        bufferTable[ 1 ][ 1 ] = ( dy << 16 ) / ( 240 - 80 );

        bufferTable[ 2 ][ 0 ] = 0;
        bufferTable[ 2 ][ 1 ] = 471859;

        screenPositions = ( int[][] )null;
        // 3 + 24 + 4 = 31 rows, matching the slot layout described at screenPositions.
        screenPositions = new int[ 3 + 24 + goalPosts.length ][ 2 ];
        particleStates = new int[ 40 ][ 4 ];
        effectStates = new int[ 4 ][ 2 ];
        cameraOffset = new int[ 2 ];

        for ( int i = 0; i < 40; i++ )
        {
          // Particles are seeded along a diagonal, 20 pixels across and 10 down apart; for
          // example, particle 3 starts at (260, 210).
          particleStates[ i ][ 0 ] = 320 - i * 20;
          particleStates[ i ][ 1 ] = 240 - i * 10;
          particleStates[ i ][ 2 ] = 0;
          particleStates[ i ][ 3 ] = 5;
        }

        // The camera starts at world (3 << 20, 5 << 20), centred in the 320x240 view.
        cameraWorldX = 3 * 1048576;
        cameraWorldY = 5 * 1048576;
        int[] center = projectPoint( cameraWorldX, cameraWorldY, 0 );
        cameraX = center[ 0 ] - 320 / 2;
        cameraY = center[ 1 ] - 240 / 2;
        activeEntityIds = ( byte[] )null;
        activeEntityIds = new byte[ 2 * 70 ];
        drawOrder = ( int[][] )null;
        drawOrder = new int[ screenPositions.length ][ 4 ];
        center = null;
      }
    }
    catch ( Exception ex )
    {
      errorFlag = 1;
    }
  }

  /**
   * Drops every per-match image and data array so they can be collected. Layout tables,
   * bufferTable, screenPositions, drawOrder and activeEntityIds stay allocated.
   */
  private static void releaseResources( boolean reset )
  {
    if ( bufferSprites != null )
    {
      for ( int axis = 0; axis < 4; axis++ )
      {
        for ( int j = 0; j < 4; j++ )
        {
          for ( int k = 0; k < 3; k++ )
          {
            bufferSprites[ axis ][ j ][ k ] = null;
          }
        }
      }
      bufferSprites = ( Image[][][] )null;
    }
    if ( bufferData != null )
    {
      for ( int axis = 0; axis < 4; axis++ )
      {
        bufferData[ axis ] = null;
      }
      bufferData = ( byte[][] )null;
    }

    hudRects = null;
    bytesBuffer = null;
    pointersImage = null;
    frameData = null;
    spriteSheet = null;
    ballFrame = null;
    bannerImage = null;
    cornerFlagData = null;
    
    netsData = null;
    netsImage = null;
    backBuffer2 = null;
    animFrames2 = null;
    if ( beetleFrames != null )
    {
      for ( int axis = 0; axis < 4; axis++ )
      {
        beetleFrames[ axis ] = null;
      }
      beetleFrames = null;
    }
    dataBuffer = null;
    particleStates = ( int[][] )null;
    effectStates = ( int[][] )null;
    cameraOffset = null;

    hudSprite = null;
    backgroundImage = null;

    // Only a reset drops the buffers that stage 4 allocates on reset.
    if ( reset )
    {
      glyphWidths = null;
      altScript = null;
      cameraHistory = null;
      bufferBytes = null;
    }
    System.gc();
  }

  /**
   * Nudges three corner values, then multiplies every layout coordinate by 1.5 using *3 >> 1. Each
   * call compounds the change, so two calls give 2.25 and nudge twice.
   */
  private static void scaleTables()
  {
    // Example: baseOffset y goes from 319 to 320 and then becomes 480. boardBounds {1197, 32}
    // becomes {1202, 34} and then {1803, 51}.
    baseOffset[ 1 ]++;
    boardBounds[ 0 ] += 5;
    boardBounds[ 1 ] += 2;

    // Scale every layout table by 1.5
    for ( int axis = 0; axis < 2; axis++ )
    {
      baseOffset[ axis ] = ( baseOffset[ axis ] * 3 >> 1 );
      boardBounds[ axis ] = ( boardBounds[ axis ] * 3 >> 1 );
      dimensions[ axis ] = ( dimensions[ axis ] * 3 >> 1 );
      // Indexes axis and axis + 2 together cover all four entries. A negative value rounds toward
      // minus infinity: -5 becomes -8.
      leftArcOffsets[ axis ] = ( leftArcOffsets[ axis ] * 3 >> 1 );
      bigArcBox[ axis ] = ( bigArcBox[ axis ] * 3 >> 1 );
      leftArcOffsets[ ( axis + 2 ) ] = ( leftArcOffsets[ ( axis + 2 ) ] * 3 >> 1 );
      bigArcBox[ ( axis + 2 ) ] = ( bigArcBox[ ( axis + 2 ) ] * 3 >> 1 );

      for ( int j = 0; j < 2; j++ )
      {
        anchorPoints[ j ][ axis ] = ( anchorPoints[ j ][ axis ] * 3 >> 1 );
        frameRects[ j ][ axis ] = ( frameRects[ j ][ axis ] * 3 >> 1 );
      }

      for ( int j = 0; j < 4; j++ )
      {
        boardRects[ j ][ axis ] = ( boardRects[ j ][ axis ] * 3 >> 1 );
        cornerPoints[ j ][ axis ] = ( cornerPoints[ j ][ axis ] * 3 >> 1 );
        arcSpecsB[ j ][ axis ] = ( arcSpecsB[ j ][ axis ] * 3 >> 1 );
      }

      for ( int j = 0; j < 8; j++ )
      {
        bridgePoints[ j ][ axis ] = ( bridgePoints[ j ][ axis ] * 3 >> 1 );
        fenceZones[ j ][ axis ] = ( fenceZones[ j ][ axis ] * 3 >> 1 );
      }

      // Only the first two columns of each arc spec row are scaled; columns 2 and 3 keep their
      // values.
      for ( int j = 0; j < 3; j++ )
      {
        arcSpecsA[ j ][ axis ] = ( arcSpecsA[ j ][ axis ] * 3 >> 1 );
        arcSpecsC[ j ][ axis ] = ( arcSpecsC[ j ][ axis ] * 3 >> 1 );
      }
    }
  }

  private static void rescaleLayout()
  {
    scaleTables();
  }

  /**
   * Updates playerState[17] from motion, moves the camera target with clamps, eases the view,
   * projects all drawables and fills activeEntityIds by screen row.
   */
  private static void updateCamera()
  {
    int dx = tick - playerState[ 0 ];
    int dy = ballY - playerState[ 1 ];
    // The coarse motion angle is rounded to the nearest 32 and masked into one of eight sectors, 0
    // to 7.
    int tier = ( ResourceUtil.angle( dx >> 15, dy >> 15 ) + 16 & 0xE0 ) >> 5;

    // Sectors 4 to 7 add the step and sectors 0 to 3 subtract it. x is used when nonzero, giving 0
    // to 15; otherwise y gives 16 to 31.
    int stepX = dx >> 12;
    int stepY = dy >> 12;
    
    if ( tier > 3 )
    {
      if ( stepX != 0 )
      {
        playerState[ 17 ] = ( playerState[ 17 ] + stepX & 0xF );
      }
      else
      {
        playerState[ 17 ] = ( playerState[ 17 ] + stepY & 0xF ) + 16;
      }
    }
    else if ( stepX != 0 )
    {
      playerState[ 17 ] = ( playerState[ 17 ] - stepX & 0xF );
    }
    else
    {
      playerState[ 17 ] = ( playerState[ 17 ] - stepY & 0xF ) + 16;
    }

    // Stores the current position so the next call measures one frame of motion.
    tick = playerState[ 0 ];
    ballY = playerState[ 1 ];

    int targetZ = 0;
    if ( ( activeSprite.length != 52 ) || ( currentState == 32 ) )
    {
      animationPhase = 0;
    }
    else if ( sideStates[ activeSide ][ 0 ] == 0 )
    {
      // Side 0 gives 0 and side 1 gives -196608.
      targetZ = -1 * activeSide * 196608;
    }
    else
    {
      // Headings 125 to 132 and 250 to 5 give no offset, 133 to 249 give -6.0 and 6 to 124 give
      // +6.0 in 16.16. For example, element 17 at 200 gives heading 232 and a target of -393216.
      int heading = activeSprite[ 17 ] + 32 & 0xFF;
      if ( ( ( heading >= 125 ) && ( heading <= 132 ) ) || ( heading >= 250 ) || ( heading <= 5 ) )
      {
        targetZ = 0;
      }
      else if ( heading >= 128 )
      {
        targetZ = ( int )( -6.0F * 65536.0F );
      }
      else
      {
        targetZ = ( int )( 6.0F * 65536.0F );
      }
    }

    // Every target is a multiple of 32768, so stepping by 32768 lands on it exactly and stops.
    if ( animationPhase < targetZ )
    {
      animationPhase += 32768;
    }

    if ( animationPhase > targetZ )
    {
      animationPhase -= 32768;
    }

    cameraWorldX = activeSprite[ 0 ];
    cameraWorldY = activeSprite[ 1 ] + animationPhase;

    // Excess x slides into y, so the target moves along a diagonal. For example, x = 5500000 adds
    // 257120 to y and sets x to 5242880.
    if ( cameraWorldX > 5242880 )
    {
      cameraWorldY += cameraWorldX - 5242880;
      cameraWorldX = 5242880;
    }

    // Arrays of length 52 start their y slide at 9830400, others at 10813440. Both push excess
    // into x, cap x at 5636096 and then cap y at 10485760.
    if ( activeSprite.length == 52 )
    {
      if ( cameraWorldY > 9830400 )
      {
        cameraWorldX += cameraWorldY - 9830400;
        cameraWorldY = 9830400;
        if ( cameraWorldX > 5636096 )
        {
          cameraWorldY += cameraWorldX - 5636096;
          cameraWorldX = 5636096;
        }
      }
      if ( cameraWorldY > 10485760 )
      {
        cameraWorldY = 10485760;
      }
    }
    else
    {
      if ( cameraWorldY > 10813440 )
      {
        cameraWorldX += cameraWorldY - 10813440;
        cameraWorldY = 10813440;
        if ( cameraWorldX > 5636096 )
        {
          cameraWorldY += cameraWorldX - 5636096;
          cameraWorldX = 5636096;
        }
      }
      if ( cameraWorldY > 10485760 )
      {
        cameraWorldY = 10485760;
      }
    }

    // Shortfall below the minimum x is taken from y, mirroring the upper clamp.
    if ( cameraWorldX < 1048576 )
    {
      cameraWorldY -= 1048576 - cameraWorldX;
      cameraWorldX = 1048576;
    }

    if ( activeSprite.length == 52 )
    {
      if ( cameraWorldY < 1179648 )
      {
        cameraWorldX -= 1179648 - cameraWorldY;
        cameraWorldY = 1179648;
        if ( cameraWorldX < 0 )
        {
          cameraWorldY += cameraWorldX;
          cameraWorldX = 0;
        }
      }
      if ( cameraWorldY < 786432 )
      {
        cameraWorldY = 786432;
      }
    }
    else
    {
      if ( cameraWorldY < 327680 )
      {
        cameraWorldX -= 327680 - cameraWorldY;
        cameraWorldY = 327680;
        if ( cameraWorldX < 0 )
        {
          cameraWorldY += cameraWorldX;
          cameraWorldX = 0;
        }
      }
      if ( cameraWorldY < 786432 )
      {
        cameraWorldY = 786432;
      }
    }

    int[] cam = projectPoint( cameraWorldX, cameraWorldY, 0 );
    cameraX = cam[ 0 ] - 320 / 2;
    cameraY = cam[ 1 ] - 240 / 2;

    // The view is kept within x 0 to 2704 and y 0 to 576.
    if ( cameraX < 0 )
    {
      cameraX = 0;
    }
    if ( cameraX > 2704 )
    {
      cameraX = 2704;
    }
    if ( cameraY < 0 )
    {
      cameraY = 0;
    }
    if ( cameraY > 816 - 240 )
    {
      cameraY = 816 - 240;
    }

    int camDx = cameraX - mode2;
    int camDy = cameraY - frameX;

    if ( !gameOver )
    {
      // Ease toward the target, with a capped step per frame
      int moveX = camDx >> 1;
      int moveY = camDy >> 1;

      if ( activeSprite[ 6 ] <= 0 )
      {
        moveX >>= -activeSprite[ 6 ];
        moveY >>= -activeSprite[ 6 ];
      }
      if ( moveX > 100 + 12 )
      {
        moveX = 100 + 12;
      }
      if ( moveY > 100 + 12 )
      {
        moveY = 100 + 12;
      }
      if ( moveX < -( 100 + 12 ) )
      {
        moveX = -( 100 + 12 );
      }
      if ( moveY < -( 100 + 12 ) )
      {
        moveY = -( 100 + 12 );
      }

      mode2 = ( cameraX = mode2 + moveX );
      frameX = ( cameraY = frameX + moveY );
    }
    else
    {
      // Snaps to the target with no easing and clears the flag, so the snap happens only once.
      gameOver = false;

      mode2 = cameraX;
      frameX = cameraY;
    }

    // Marker slots are parked at -999 so they stay off screen when no unit matches this frame.
    screenPositions[ 24 ][ 0 ] = -999;
    screenPositions[ 24 ][ 1 ] = -999;
    screenPositions[ 25 ][ 0 ] = -999;
    screenPositions[ 25 ][ 1 ] = -999;
    screenPositions[ 26 ][ 0 ] = -999;
    screenPositions[ 26 ][ 1 ] = -999;

    int[] screenY = new int[ screenPositions.length ];
    for ( int side = 0; side < 2; side++ )
    {
      for ( int unit = 0; unit < 11; unit++ )
      {
        // In gameMode 2, side 1 projects only unit 0; its other slots keep their earlier contents.
        if ( ( gameMode != 2 ) || ( side != 1 ) || ( unit <= 0 ) )
        {
          if ( ( units[ side ][ unit ][ 51 ] != 2 ) || ( units[ side ][ unit ][ 25 ] == 80 ) )
          {
            screenPositions[ side * 11 + unit ] = projectPoint( units[ side ][ unit ][ 0 ], units[ side ][ unit ][ 1 ], units[ side ][ unit ][ 2 ] );
            screenY[ side * 11 + unit ] = screenPositions[ side * 11 + unit ][ 1 ] + ( ( units[ side ][ unit ][ 2 ] >> 8 >> 4 ) * ( bufferTable[ 2 ][ 1 ] >> 4 ) >> 16 );
            
            if ( sideStates[ side ][ 0 ] == 1 )
            {
              // The units are matched by array identity, not by value. States 8192 and 524288 mark
              // unit 0 instead of targetUnit.
              if ( ( units[ side ][ unit ] == targetUnit ) || ( ( ( currentState == 8192 ) || ( currentState == 524288 ) ) && ( unit == 0 ) ) )
              {
                screenPositions[ 24 ] = projectPoint( units[ side ][ unit ][ 0 ], units[ side ][ unit ][ 1 ], units[ side ][ unit ][ 2 ] );
                screenY[ 24 ] = screenPositions[ 24 ][ 1 ];
              }
              else if ( ( units[ side ][ unit ] == attackTarget ) || ( units[ side ][ unit ] == assistantRef ) )
              {
                screenPositions[ 25 ] = projectPoint( units[ side ][ unit ][ 0 ], units[ side ][ unit ][ 1 ], units[ side ][ unit ][ 2 ] );
                screenY[ 25 ] = screenPositions[ 25 ][ 1 ];
              }
              else if ( units[ side ][ unit ] == altEntity )
              {
                screenPositions[ 26 ] = projectPoint( units[ side ][ unit ][ 0 ], units[ side ][ unit ][ 1 ], units[ side ][ unit ][ 2 ] );
                screenY[ 26 ] = screenPositions[ 26 ][ 1 ];
              }
            }
          }
        }
      }
    }
    screenPositions[ 22 ] = projectPoint( playerState[ 0 ], playerState[ 1 ], 0 );
    screenY[ 22 ] = screenPositions[ 22 ][ 1 ];
    screenPositions[ 23 ] = projectPoint( playerState[ 0 ], playerState[ 1 ], playerState[ 2 ] );
    screenY[ 23 ] = screenPositions[ 23 ][ 1 ] + ( ( playerState[ 2 ] >> 8 >> 4 ) * ( bufferTable[ 2 ][ 1 ] >> 4 ) >> 16 );

    if ( ( currentState == 16384 ) && ( ( playerState[ 10 ] & 0x100 ) == 0 ) )
    {
      screenY[ 23 ] -= 10;
    }

    for ( int side = 0; side < goalPosts.length; side++ )
    {
      // Posts are used as written when mirrored equals (matchMode is 2 or 4). Otherwise they are
      // reflected: (2785280, -153600) becomes (3506176, 10639360).
      if ( ( ( ( matchMode != 2 ) && ( matchMode != 4 ) ) || mirrored )
          && ( ( matchMode == 2 ) || ( matchMode == 4 ) || !mirrored ) )
      {
        screenPositions[ 27 + side ] = projectPoint( goalPosts[ side ][ 0 ], goalPosts[ side ][ 1 ], 0 );
      }
      else
      {
        screenPositions[ 27 + side ] = projectPoint( 16384 * 384 - goalPosts[ side ][ 0 ], 10485760 - goalPosts[ side ][ 1 ], 0 );
      }
      screenY[ 27 + side ] = screenPositions[ 27 + side ][ 1 ];

      if ( ( side == 2 ) && ( ( playerState[ 10 ] & 0x100 ) != 0 ) )
      {
        screenY[ 27 + side ] -= 10;
      }
    }

    // Converts every projected point to coordinates relative to the view.
    for ( int side = 0; side < screenPositions.length; side++ )
    {
      screenPositions[ side ][ 0 ] -= cameraX;
      screenPositions[ side ][ 1 ] -= cameraY;
    }
    drawCount = 0;
    for ( int side = 0; side < screenPositions.length; side++ )
    {
      // Points within 10 pixels of the 320x240 view are kept. Slots 24 and up are always kept,
      // whatever their position.
      if ( ( ( screenPositions[ side ][ 0 ] > -10 )
          && ( screenPositions[ side ][ 0 ] < 330 ) ) && ( ( screenPositions[ side ][ 1 ] > -10 ) && ( screenPositions[ side ][ 1 ] < 260 ) ) || ( ( ( side >= 24 ) && ( side <= screenPositions.length ) ) ) )
      {
        if ( side < 22 )
        {
          // Kind codes: 100 is a unit with side and unit, 101 and 102 are the ball, 103 to 105 are
          // markers and 106 onward are goal posts.
          drawOrder[ drawCount ][ 0 ] = 100;
          drawOrder[ drawCount ][ 1 ] = ( side / 11 );
          drawOrder[ drawCount ][ 2 ] = ( ( side - side / 11 * 11 ) % 11 );
        }
        else if ( side == 22 )
        {
          drawOrder[ drawCount ][ 0 ] = 101;
        }
        else if ( side == 23 )
        {
          drawOrder[ drawCount ][ 0 ] = 102;
        }
        else if ( side == 24 )
        {
          drawOrder[ drawCount ][ 0 ] = 103;
        }
        else if ( side == 25 )
        {
          drawOrder[ drawCount ][ 0 ] = 104;
        }
        else if ( side == 26 )
        {
          drawOrder[ drawCount ][ 0 ] = 105;
        }
        else
        {
          drawOrder[ drawCount ][ 0 ] = side - 27 + 106;
        }
        drawOrder[ drawCount ][ 3 ] = side;

        drawCount += 1;
      }
    }
    int slot = 0;
    // Clears every slot to -1 so the probe below can find free ones.
    for ( int idx = 0; idx < activeEntityIds.length; idx++ )
    {
      activeEntityIds[ idx ] = -1;
    }
    // Sort visible entries into slots by screen row, moving to the nearest free slot
    for ( byte entry = 0; entry < drawCount; entry = ( byte )( entry + 1 ) )
    {
      int sy = screenY[ drawOrder[ entry ][ 3 ] ] - cameraY;
      int sx = screenPositions[ drawOrder[ entry ][ 3 ] ][ 0 ];
      // Markers are forced to rows 279, 278 and 277 so they take the last slots: 139, then 138,
      // then 137 once those are taken.
      if ( drawOrder[ entry ][ 0 ] == 103 )
      {
        sy = 279;
      }
      else if ( drawOrder[ entry ][ 0 ] == 104 )
      {
        sy = 278;
      }
      else if ( drawOrder[ entry ][ 0 ] == 105 )
      {
        sy = 277;
      }
      // Entries outside rows 0 to 279 get no slot.
      if ( ( sy >= 0 ) && ( sy < 240 + 40 ) )
      {
        int slotIdx = sy >> 1;
        if ( slotIdx < 0 )
        {
          slotIdx = 0;
        }
        while ( activeEntityIds[ slotIdx ] >= 0 )
        {
          if ( sy >= 120 )
          {
            slotIdx--;
          }
          else
          {
            slotIdx++;
          }
        }
        activeEntityIds[ slotIdx ] = entry;
      }
    }
  }

  /**
   * Key bit 0x40 latches finished and clears keyState. The game update and the camera pass have
   * separate try blocks, so a failure in one still lets the other run, and both exceptions are
   * dropped.
   */
  private static void updateFrame()
  {
    if ( ( ( keyState & 0x40 ) != 0 ) || finished )
    {
      finished = true;
      keyState = 0;
    }

    if ( finished );

    try
    {
      updateGame();

      for ( int n = 0; n < 10; n++ )
      {
      }
    }
    catch ( Exception ex )
    {
    }
    try
    {
      updateCamera();
    }
    catch ( Exception e )
    {
    }
  }

  /**
   * Maps the MoreGames_Impl property, compared case-insensitively, to MenuState.moreGamesMode: -1
   * for off, 0 for static, 1 for wap with its URL.
   */
  public static void configureMoreGames()
  {
    String wapUri = null;
    boolean hasInternet = true;
    
    String appProperty = GameMIDlet.getAppProperty( "MoreGames_Impl" );

    String mode;
    if ( appProperty == null )
    {
      mode = "off";
    }
    else
    {
      mode = appProperty.toLowerCase();

      // Any value other than static, wap or wapstatic, including an absent property, turns the
      // feature off.
      if ( ( !( mode.equals( "static" ) ) ) && ( !( mode.equals( "wap" ) ) ) && ( !( mode.equals( "wapstatic" ) ) ) )
      {
        mode = "off";
      }
      else
      {
        wapUri = GameMIDlet.getAppProperty( "MoreGames_WAP_URI" );

        // wap needs a non-blank URI; otherwise it becomes off.
        if ( ( mode.equals( "wap" ) ) && ( ( !( hasInternet ) ) || ( wapUri == null ) || ( wapUri.trim().equals( "" ) ) ) )
        {
          mode = "off";
        }
        // wapstatic becomes wap when a non-blank URI exists, and static otherwise.
        if ( mode.equals( "wapstatic" ) )
        {
          if ( ( hasInternet ) && ( wapUri != null ) && ( !( wapUri.trim().equals( "" ) ) ) )
          {
            mode = "wap";
          }
          else
          {
            mode = "static";
          }
        }
      }
    }
    if ( mode.equals( "off" ) )
    {
      MenuState.moreGamesMode = -1;
    }
    else if ( mode.equals( "static" ) )
    {
      MenuState.moreGamesMode = 0;
    }
    else
    {
      MenuState.moreGamesMode = 1;
      MenuState.moreGamesUrl = wapUri;
    }
  }

}
