/*
 * Declares the game's LCDUI canvas, which is also a Runnable, and holds the game's state in
 * fields: all of them are static except lastTickNanos. The public ones can be reached from other
 * classes through GameCanvas. The fields hold shared references to the application, image loader,
 * engine, sound player and thread; flags, counters and timers; lookup tables given inline, such as
 * the shot tables and the 29-row curve table; float vectors for camera tracking; and M3G worlds,
 * cameras, meshes, appearances and transforms for 3D drawing. Static initializers run in
 * declaration order the first time the class is used, so the inline tables, the HUD box
 * coordinates and the Graphics3D instance exist before any other class can read them. Every field
 * without an initializer starts at zero, false or null.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;

/**
 * Because it is a Canvas, an instance can be shown by the LCDUI Display. Because it implements
 * Runnable, an instance can be passed to a Thread constructor.
 */
public class GameCanvas extends	Canvas implements Runnable {				
	/**
	 * Starts at -1, which is not a valid array index, so it cannot equal any real side or index
	 * until code assigns it.
	 */
	public static int lastSide = -1;
	public static int lastIndex = -1;
	/**
	 * These shared references have no initializer, so each stays null until code assigns it. Any
	 * call through one before then throws NullPointerException.
	 */
	public static FIFA2007 app;
	public static ImageLoader imageLoader;
	public static Engine engine;
	public static SoundPlayer soundPlayer;
	/**
	 * Starts false by default, because no initializer is given.
	 */
	private static boolean initialized;
	public	static	Thread gameThread;
	private static byte[] configData;
	public static int pendingCount;
	/**
	 * These tables have no initializer, so they are null until allocated. Indexing one before that
	 * throws NullPointerException, not an out-of-bounds error.
	 */
	private static int[][] tableA;
	private static int[][] tableB;
	private static byte[] byteTable;
	private static int[] intTable;
	private static int[][][] cubeTable;
	private static int[][][] cubeTable2;
	/**
	 * Starts at 3 and is public, so other classes can read it or change it at run time.
	 */
	public static int maxLevel = 3;
	private static int stepCount;
	private static int frameTicks;
	private static int startTime;
	private static int phase;
	private static int pauseCount;
	/**
	 * Unlike most of the boolean fields here, this one starts true.
	 */
	private static boolean timerRunning = true;
	public static int difficulty2;
	private static int[] fallbackPath;
	private static int fallbackParam;
	private static int posX;
	private static int scoreLeft;
	private static int strength;
	private static int impactC;
	private static int impactD;
	private static int aggression;
	private static int[] goalieTable;
	private static int[] targetX;
	private static int[] targetY;
	private static int[] jointZ;
	private static int[] segmentX;
	private static int[] segmentY;
	private static int[] segmentZ;
	public static int[][] sideConfig;
	private static int[] ballState;
	private static int[] activeSelection;
	private static int chargeLevel;
	private static int bonusTime;
	private static int activeSide;
	private static int[] inputBuffer;
	/**
	 * An empty array, not null. Its length is zero, so a loop over it runs no times, but any index
	 * throws ArrayIndexOutOfBoundsException until a new array replaces it.
	 */
	private static int[][] rowBuffers = {};
	private static int[] pendingRows;
	private static int[] pendingCols;
	private static int bufferIndex;
	private static int bufferTail;
	private static int cooldown3;
	private static int lastFrame;
	private static int hitMode;
	public static int gameMode;
	public static int choiceFlag;		
	public static int modeCode;
	private static int cooldown;
	private static int stateTimer;
	public static int difficulty;
	public static int awayGoals;
	private static int savedVx;
	private static int savedVy;
	private static int savedVz;
	private static int animIndex = 0;
	private static int[] sinTable;
	private static int[] firstPoint;
	private static int[] cosTable;
	private static int[] sideCounts;
	private static int[] sideBest;
	private static int[] sideRear;
	private static int[] ballPlayer;
	private static int[] fingerPos;
	private static int[] nextUnitA;
	private static int[] nextUnitB;
	private static int[] cursorPos;
	private static int[] launchPosition;
	private static int[] endPosition;
	private static int[][] formationSlots;
	private static int[][] formationRows;
	private static int[] bonusSlots;
	private static int bonusCount;
	private static int frameIndex2;
	private static int[] rankTable;
	private static int rankCount;
	private static int[] extraX;
	private static int cooldown2;
	private static int lastRepathAngle;
	private static int lastUnitType;
	private static int idleTicks;
	private static int[] boundaries;
	private static int facing;
	private static boolean needsRedraw;
	private static boolean firstFrame2;
	private static byte[][][] byteCube;
	private static boolean finished;
	private static boolean fireB;
	private static boolean whistleBlown;
	private static boolean kickPending;
	private static boolean passPending;
	private static boolean shotPending;
	private static boolean autoFirePending;
	private static boolean tacklePending;
	private static boolean dropPending;
	private static boolean replayPending;
	private static boolean pendingExit;
	private static boolean aimAssist;
	private static boolean autoPlay;
	private static boolean goalScored;
	private static int aimMode;
	private static boolean keepRear;
	private static boolean keepFront;
	private static boolean leftPressed;
	private static boolean rightPressed;
	private static boolean upPressed;
	private static boolean downPressed;
	private static boolean endTurnPending;
	private static boolean advancedMode;
	/**
	 * Written out as a literal, this is two rows of three false flags, the same shape and content
	 * as new boolean[2][3].
	 */
	private static boolean[][] flagGrid = {{false, false, false}, {false, false, false}};
	/**
	 * Two rows of three zeros, the same shape as flagGrid, so one row and column index can address
	 * both grids.
	 */
	private static int[][] valueGrid = {{0, 0, 0}, {0, 0, 0}};
	private static int[][][] poseTable;
	private static int[][][] stanceTable;
	private static int[][][] rangeTable;
	private static int[][] formationCounts;
	private static int[][] formationTable;
	private static int[][] zoneBounds;
	private static boolean pendingReset;
	private static int[] rankOrder;
	private static boolean[][] touchFlags;
	private static int tickCounter;
	private static int lifeA;
	private static int lifeB;
	private static int[] flagTable;
	private static int distance;
	/**
	 * An explicit zero, the same as the default for a static int.
	 */
	private static int lastOffset =0;
	private	static	int stunTimer=0; 
	/**
	 * An empty array with length zero, like rowBuffers. rowSpans, stateData, scoreList and the
	 * other fields initialized with {} behave the same way.
	 */
	private static byte[] rawData =	{};
	private static byte[] resourceData;
	private static int levelCount =	1;
	private static int scriptDelay;
	private static int checksum;
	private static int messageStep;
	private static int argA;
	private static int argB;
	private static int argC;
	private static int argD;
	private static int currentBank;
	private static	int messageState = 0;
	private static int sceneTimer =	0;
	private static char[] messageText;
	private static boolean active =	true;	
	private	static boolean scriptFlag = false; 
	private	static boolean	inputSeen = false;
	private static boolean introPlayed;
	private static Image logoImage;
	public static boolean exitRequested;
	private static int inputFlags;
	public static int timer;
	public static int countdown;
	public static int screenId;
	public static int menuIndex;
	public static boolean finishSignaled = false;
	public static boolean repaintPending = false;
	public static long frameTimeMillis;
	/**
	 * Three sound names, so any index into this array must be 0, 1 or 2.
	 */
	private static String[] soundNames = {
		"whistle1",
		"whistle2",
		"crowd"
	};
	/**
	 * Holds a single entry, so index 0 is the only valid one.
	 */
	private static String[] musicNames = {
		"music"
	};
	public	static	boolean	flipped	= false;
	public static char[][] playerNames = {};
	public static char[][] fontGlyphs;
	public static char[][][] glyphTable;
	private	static byte byteSetting	= 0;
	/**
	 * Two rows of eleven bytes each. Row 0 holds 0 to 10, and row 1 holds each row-0 value plus
	 * one, so shotTable[1][i] == shotTable[0][i] + 1 for i from 0 to 10.
	 */
	public static byte[][] shotTable = {
		{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10	},	
		{ 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11	}
	};
	/**
	 * Twenty entries where each value equals its own index (shotOrder[i] == i). Reading through it
	 * gives the same order as reading directly, until code rewrites the entries.
	 */
	public static byte[] shotOrder = {
		0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19
	};
	/**
	 * Three values, 2, 3 and 4, stored as bytes.
	 */
	public static byte[] shotRange = { 2, 3, 4 };	
	private static int[][] rowSpans = {};
	private	static int[] rowSpanSizes;
	private	static boolean loadFailed=false;
	public static boolean settingsChanged=false;
	public static int settingsVersion=0;
	public static int settingsIndex=0;
	public long lastTickNanos = 0L;
	private static Image loadingBanner;
	public static int menuCursor;
	public static int menuCount;
	/**
	 * Five localized labels, so a valid index runs from 0 to 4. An index of 5 or more throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static String[] loadingTexts = {
		"Loading","Chargement","Ladt","Caricamento","Cargando"
	};
	private static int loadIndex;
	/**
	 * Starts at -1, outside any array index range, like lastSide.
	 */
	public static int bannerId = -1;
	public static byte[][] stateData = {};			
	public static byte[] rowFlags = { 0, 0, 0 };	
	/**
	 * Six press flags, all false at start.
	 */
	public static boolean[] pressedFlags = { false, false, false, false, false, false };
	public static boolean konamiSucceeded=false;
	private static byte lastMode;
	private	static int[] scoreList = {	};
	private	static int[] blinkColorsB = { };
	private	static int[] trackColors = { };
	public	static int colorIndexA,colorIndexB;
	private static Image bannerImage;
	private static byte[] stageData;
	private static short[] stageTable;
	private static byte[] stageBytes;
	private	static int leftOffset, rightOffset;
	private static Image whistleImage;
	private	static byte[] penaltyFrameData;
	private	static char[] glyphMap = {	};
	private	static byte[] penaltyBytes;
	private	static Image hudImage;
	private	static byte[] dataBuffer;
	private static int boxWidth = 70;
	private static int boxHeight = 37;
	// HUD box placed near the bottom-right corner of a 176x208 screen
	private static int boxX = 176 - boxWidth - 4;
	/**
	 * Evaluates to 208 - 37 - 2 - 10 = 159, and boxX above evaluates to 176 - 70 - 4 = 102. The
	 * box therefore covers x 102 to 171 and y 159 to 195. boxWidth and boxHeight must be declared
	 * above these lines, because Java rejects a simple-name forward reference in a static
	 * initializer.
	 */
	private static int boxY = 208 - boxHeight - 2 - 10;
	private static int[][] hudLayout = {};
	/**
	 * The first row sits at y = 1. Rows are 66 pixels apart, so a third row would start at 1 + 2 *
	 * 66 = 133.
	 */
	private static int rowY = 1;	
	private static int rowSpacing = 66;
	private static char[] nameBuffer;
	private	static int[] choiceCounts;
	private static Image ballImage;
	private	static byte[] ballData;
	public	static int maxSlots =4;
	public	static	int variant=2;
	private static boolean animating;	
	private static Image pointersImage;
	private static byte[] frameData;
	private static short[] shortFrames;
	private static int speedLimit = 25;
	public	static	boolean	softMode=true;
	public	static int tickPhase = 0;
	
	public static int zoneCount =0;
	public static boolean assetsLoaded = false;
	/**
	 * Two identical rows of {0, 1, 1}.
	 */
	private static int[][] pathWeights = {
    { 0, 1, 1 }, {0, 1, 1} };
	
	private static float distanceToTarget;
	private static float sideAngle;
	private static float tiltAngle;

	/**
	 * Each of these vectors is allocated with three components at class load, so code can write
	 * into them without a null check.
	 */
	private static float[] eyePos = new float[3];
	private static float[] clampedDirection = new float[3];

	private static float	lastSideAngle	= 0.0f;
	private static float	lastTiltAngle	= 0.0f;
	private static float[] lastPos = new float[3];
	private static float[] currentMatrix = new float[3];
	private static float[] currentRotation = new float[3];
	private static float[] smoothedMatrix = new float[3];

	private static boolean	forceUpdate	=	false;

	/**
	 * These float settings start at the values shown: smoothing 5.0, minimum height 35.0 and a
	 * previous delta of 0.25.
	 */
	private static float	cameraSmoothing	=	5.0f;

	private	static float	lastCameraDist	=	0.0f;

	private static boolean	firstTick	=	false;

	/**
	 * Two int counters, both starting at zero.
	 */
	private static int[]	frameCount2	=	new	int[2];

	private static boolean	renderFrame	=	false;

	private static boolean	skipLoop	=	false;

	private static float	minCameraHeight	=	35.0f;

	private static float	deltaTime	=	0.0f;

	private static float	lastDeltaTime	=	0.25f;

	private	static float	deltaA	=	0.0f;

	public static int totalLaps = 0;
	public static int currentStageLaps = 0;
	
	private static int[][] rows = {};
	/**
	 * cameraMode starts at 2 and lastCameraMode at 0, so the two differ until one of them is
	 * assigned.
	 */
	private static int cameraMode = 2;
	private static int lastCameraMode = 0;
	/**
	 * Twenty-nine rows of ten floats each. Column 0 is always 0, 1 or 2. Rows with 1 give three
	 * values in columns 1 to 3, such as -6669, -6048, 1000, and zeros in columns 4 to 6. Rows with
	 * 2 give only columns 1 to 3. Rows with 0 give values in the last columns, such as 50, 90,
	 * 2900. Columns a row does not set hold -1. The corner rows repeat ±6669 and ±6048 in all four
	 * sign combinations.
	 */
	private static float[][] curveTable = {
		  {0f,-1f,-1f,-1f,-1f,-1f,-1f,50f,90f,2900f},
		  {1f,-6669f,-6048f,1000f,0f,0f,0f,-1f,-1f,-1f},
		  {2f,-6669f,-6048f,1000f,-1f,-1f,-1f,-1f,-1f,-1f},
		  {1f,-6669f,6048f,1000f,0f,0f,0f,-1f,-1f,-1f},
		  {2f,-6669f,6048f,1000f,-1f,-1f,-1f,-1f,-1f,-1f},
		  {1f,6669f,6048f,1000f,0f,0f,0f,-1f,-1f,-1f},
		  {2f,6669f,6048f,1000f,-1f,-1f,-1f,-1f,-1f,-1f},
		  {1f,6669f,-6048f,1000f,0f,0f,0f,-1f,-1f,-1f},
		  {2f,6669f,-6048f,1000f,-1f,-1f,-1f,-1f,-1f,-1f},
		  {0f,0f,0f,20f,0f,0f,20f,90f,90f,50f},
		  {0f,0f,0f,20f,0f,0f,20f,90f,90f,900f},
		  {2f,0f,0f,20f,-1f,-1f,-1f,-1f,-1f,-1f},
		  {2f,0f,-3360f,500f,-1f,-1f,-1f,-1f,-1f,-1f},
		  {2f,0f,3360f,500f,-1f,-1f,-1f,-1f,-1f,-1f},
		  {2f,0f,0f,800f,-1f,-1f,-1f,-1f,-1f,-1f},
		  {2f,0f,-6054f,500f,-1f,-1f,-1f,-1f,-1f,-1f},
		  {2f,0f,6054f,500f,-1f,-1f,-1f,-1f,-1f,-1f},
		  {0f,0f,6054f,500f,-1f,-1f,-1f,80f,90f,800f},
		  {2f,-4104f,-6048f,1800f,-1f,-1f,-1f,-1f,-1f,-1f},
		  {2f,-6156f,0f,1200f,-1f,-1f,-1f,-1f,-1f,-1f},
		  {2f,-4104f,6048f,1800f,-1f,-1f,-1f,-1f,-1f,-1f},
		  {2f,0f,6048f,1800f,-1f,-1f,-1f,-1f,-1f,-1f},
		  {2f,4104f,6048f,1800f,-1f,-1f,-1f,-1f,-1f,-1f},
		  {2f,6156f,0f,1200f,-1f,-1f,-1f,-1f,-1f,-1f},
		  {2f,4104f,-6048f,1800f,-1f,-1f,-1f,-1f,-1f,-1f},
		  {2f,0f,-6048f,1800f,-1f,-1f,-1f,-1f,-1f,-1f},
		  {0f,-1f,-1f,-1f,-1f,-1f,-1f,50f,90f,2900f},
		  {2f,-1f,-1f,-1f,-1f,-1f,-1f,-1f,-1f,-1f},
		  {0f,-1f,-1f,-1f,-1f,-1f,-1f,90f,-1f,700f},
	};
	private static int selectedIndex =0;
	private static int[][] frameTable2 = {};
	private static int bufOffset=0;
	/**
	 * Three values: 1, 4 and 5.
	 */
	private static int[] choiceValues = {1,4,5};
	/**
	 * Three rows of three floats, all 0.0 at start. historyIndex below starts at row 0.
	 */
	private static float[][] history =	new	float[3][3];
	private static int historyIndex = 0;
	/**
	 * A one-element array holding 400.0. Code that holds a reference to the array sees any change
	 * written to panSpeed[0].
	 */
	private static float[] panSpeed = { 400.0f };				
	private static float[] pointerWorld;
	private static int lastKeyCode	= 0;
	private static float[] focusPoint = new float[3];
	private static float focusAngle	   = 90.0f;
	private static int ballIndex =0;
	/**
	 * Has 22 entries, the same count as the rows of stateFloats, so one index from 0 to 21 is
	 * valid for both.
	 */
	private static boolean[] unitFlags = new boolean[22];
	private static int targetTimer = 0;
	private	static	int	scrollX = 0; 					 
	private	static	int	scrollY = 0; 					 
	private	static	boolean	promptActive = false;				
	private static int focusIndex =0;
	private static int aimOffset =0;
	private static boolean firstShot = true;
	/**
	 * Four rows of four floats. In every row, column 0 is less than column 2 and column 1 is less
	 * than column 3. For example, row 0 runs from -2296 to 3280 and from -6776 to 6776.
	 */
	private static float[][] rectTable = {
		{-2296.0f,-6776.0f,3280.0f,6776.0f},
		{-4264.0f,-6292.0f,4264.0f,5324.0f},
		{-4264.0f,-5808.0f,4264.0f,4840.0f},
		{-4264.0f,-5808.0f,4264.0f,5808.0f},
	};
	/**
	 * These fixed-size tables are allocated at class load and filled with zeros. indexTable has 33
	 * entries, one more than the 32 rows of slotTable2.
	 */
	private static float[][] vecTable = new float[27][3];
	private static int[][] tileTable = new int[800][3];
	private static int[] indexTable	=	new int[33];
	private static int[][] slotTable2 = new int[32][3];
	private static float[][] stateFloats = new float[22][5];
	private static int tickIndex =0;
	private static float fovTangent =0.0f;
	private	static	float	projScaleX = 0.0f;				
	private	static	float	projScaleY = 0.0f;				
	private static int[] axisA = new int[3];
	private static int[] axisB = new int[3];
	private static int[] axisC = new int[3];
	private static int[] vertexIndex = new int[4];
	/**
	 * Three rows of eight image slots, all null until images are assigned. sizeTable and
	 * scaleTable below also have three entries each.
	 */
	private static Image[][] atlasImages =	new Image[3][8];
	private static int[] sizeTable = new int[3];
	private static float[] scaleTable = new float[3];
	private static int stageStep;
	private static boolean wrapEnabled	=	false;
	public	static boolean drawEnabled	=	false;
	public	static int scoreOffset =0;
	public static int volumeMax = 250;
	public	static int[]	scoreTable = { };
	public	static int scoreIndex =0;
	/**
	 * Both weights are 0.5, so together they sum to 1.0.
	 */
	private static float sideWeight	   = 0.5f;
	private static float midWeight	   = 0.5f;
	private static int lastSlot = -1;
	private static int maxDepth = 40;
	private static int minRange			=	5; 		 
	private static int[] anchorXY		=	new	int[2];
	/**
	 * 210 is larger than the 208-pixel height used for boxY above.
	 */
	private static int screenLimit =	210;
	private static int scaleLevel= 0;
	private static int scaleIndex = 0;
	private static int scaleCount = 0;
	/**
	 * A single Random created with the default constructor, so its seed differs from run to run
	 * and every user of the class draws from the same sequence.
	 */
	public static Random random = new Random();
	private static boolean transformDirty = false;
	private static int[] bufferSizes = new int[3];
	private static int[][] bufferRows;
	/**
	 * Each holds sixteen floats, the size of the 4x4 row-major matrix that M3G
	 * Transform.get(float[]) fills and Transform.set(float[]) reads.
	 */
	private	static	float[]	matA = new float[16];	
	private static float[] matB = new float[16];	
	private static float[] matC = new float[16];		 
	private static Image[] sceneImages;
	private static int[] sceneOffsets;
	private static int sceneCount =0;
	private static int sceneIndex =0;
	private static int[] sceneOrder	=	{};
	private static short[] sceneShorts;
	private	static boolean[]	sceneFlags	=	new boolean[4]; 
	private	static boolean[]	sideFlags = new boolean[2];
	private	static boolean	mirrored	=	false; 
	public	static int playerA =0;
	public	static int playerB =0;
	private static int rowIndex = 0;
	private	static int maxRows = 15;
	private	static boolean lockedFlag = false;
	private static boolean overlayShown = false;
	private static int overlayTick = 0;
	/**
	 * hitFlags has three rows of two flags, and hitPositions below has three rows of three floats,
	 * so one row index from 0 to 2 addresses both.
	 */
	private	static	boolean[][]	hitFlags = new boolean[3][2];
	private static float[][] hitPositions = new float[3][3];
	private static boolean replayMode = false;
	private static int replayIndex =0;
	private	static int nextIndex; 				
	private static int nextCounter = 0;
	private	static	boolean	showHud = false;
	private static int[] replayLog = {};
	private static int resolvedIndex =0;
	private static int meshTotal = 0;
	private static int[][] replayRows =	{};
	/**
	 * Graphics3D.getInstance() runs during class initialization, so the first use of GameCanvas
	 * also obtains the M3G Graphics3D singleton. This happens after every field declared above it
	 * has been set.
	 */
	private static Graphics3D graphics3D = Graphics3D.getInstance();
	private	static	World loadedWorld;
	private static Background background;
	private	static	PolygonMode	fillPolygonMode;
	private static PolygonMode polygonMode;
	private static CompositingMode opaqueCompositing;
	private static CompositingMode blendCompositing;
	private	static	CompositingMode	compositingMode;
	private	static	VertexBuffer quadBuffer;
	private static VertexArray quadPositions;
	private static VertexArray quadNormals;
	private static VertexArray quadColors;
	private static TriangleStripArray quadStrip;
	private static Mesh quadMesh;
	private static Appearance appearance4;
	private	static	Mesh mesh;
	private	static	Appearance appearance3;
	private	static	Material ballMaterial;
	private	static	Transform	ballTransform;
	private static Texture2D texture;
	private static Mesh bodyMesh2;
	private static Appearance appearance2;
	private static Transform cameraTransform;
	private static Mesh extraMesh;
	private	static	Mesh bodyMesh;
	private	static	Appearance appearance;
	private	static	Material markMaterial;
	private	static	Transform markTransform;
	private static PolygonMode polygonMode2;
	private static Mesh bottomMesh;
	private	static	Appearance appearance6;
	private	static	CompositingMode blendMode;
	private	static	Material material2;
	private	static	Transform	transform;
	private	static	Transform	topTransform;
	private	static	Texture2D spriteTexture;
	private	static	Mesh bodyMesh3;
	private	static	Appearance appearance5;
	private	static	Material material;
	private	static	Transform	spinTransform;
	private static Camera	camera2;
	private static Transform sceneTransformA;
	private static Transform inverseTransform;
	private	static Transform markerTransform;
	private static Transform itemTransform;
	private static TriangleStripArray markerStrip;
	private static VertexArray  markerPositions;
	private static VertexArray[] markerArrays;
	private	static	VertexBuffer[] markerBuffers;
	private	static	Appearance	flipperAppearance;
	private	static	World mainScene;
	private	static	Transform	mainSceneTransform;
	private static Camera	mainSceneCamera;
	private static Mesh mirrorMesh;
	private static Mesh cornerMeshB;
	private static Mesh cornerMeshC;
	private	static	Mesh cornerMeshD;
	private	static	Mesh[]	sceneMeshes;
	private	static	World	overlayWorld;
	private	static	Transform	secondSceneTransform;
	private  static Camera  overlayCamera;
	private static World thirdScene;
	private static Transform shadowTransform;
	private	static	Camera	camera;
	/**
	 * Allocates 2 * 2 * 4 * 12 = 192 floats up front, all 0.0.
	 */
	private static float[][][][] matrixCache	=new float[2][2][4][12];
	private static VertexBuffer[] vertexBuffers;
	private static VertexArray[] bodyVertices;
	private static VertexArray[] ballVertices;
	private	static	Image2D	overlayImage;
	private static Texture2D backTexture;
	private static Appearance carAppearance;
	private static Mesh[] meshes;
	private	static	Mesh ballMesh;
	private static Appearance meshAppearance;
	private static CompositingMode compositing;
	private static boolean visible =true;
	private static Appearance[][][]	appearances;
	private	static int frameIndex =0;
	private	static int frameCounter =0;			     
	private static Mesh voidMesh;
	private static boolean debugBorder =false;
	/**
	 * Both start null. Code that reads them must handle the null case before any error has been
	 * stored.
	 */
	private	static Exception lastError = null;
	private	static	String errorMessage = null;
	private	static	String debugInfo=null;
	private static int[] moveBuffer;
	private static int bufferPos;
	private	static	int	loopStart;
	private	static	int	frameCount;
	private static byte bufferMode;
	private	static	byte secondaryMode;
	private	static Image background2;
	private static byte[] imageBytes;
	public static byte keyLatch;
	private	static Image[] images;
	private	static	byte[]	layoutBytes;
	private static boolean ready = false;
	/**
	 * hoverIndex and currentStage start at -1, outside any array index range, so neither can match
	 * a real entry until it is assigned.
	 */
	private	static	int	hoverIndex=-1;
	private	static	int	currentStage=-1;	
	private	static	boolean	pendingSwap=false;	
	private static char[]	charBuffer; 
}
