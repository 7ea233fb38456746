/*
 * Keeps the static state of a 3D view on a Canvas: camera matrices, a scrolling horizon
 * background, a cursor moved by direction keys, actor animation frames and three projected
 * indicators. World points come in as 16.16 fixed-point values. They are scaled to scene units,
 * taken through viewMatrix by transformVector, and then divided by depth in projectToScreen around
 * the centre (88, 104) of the 176-by-208 area the clamps use. Angles come from a table-driven
 * atan2 with 1024 units per turn, so initBackground must build atanTable before atan2 or
 * computeAngles run. Matrices are row-major 16-float arrays that are composed through
 * multiplyMatrices.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;

public class palmCockatoo extends Canvas implements Runnable {
    /**
     * One row per animation, picked by an actor's slot 23: [1] is the frame count, [4] the timer
     * ticks per frame, and [5] either a frameSequences row (when 0 or more) or a negative playback
     * mode.
     */
    private static int[][] animations;
    /**
     * Explicit frame lists, indexed by a non-negative animation mode and then by timer /
     * ticks-per-frame; the row must be long enough for the largest timer used.
     */
    private static int[][] frameSequences;
    /**
     * Actor records, grouped 11 per row; getActorFrame reads slot 22 as the timer and slot 23 as
     * the animation index.
     */
    private static int[][][] actors;
    /**
     * Per-player int records; slot 6 being zero or non-zero flips the sideways cursor moves and
     * picks which Y limit raises the cursor height.
     */
    public static int[][] players;
    private static int currentPlayer;
    /**
     * Modes 2 and 4 reverse the four cursor directions unless invertControls is set; for every
     * other mode, invertControls does the reversing.
     */
    public static int controlMode;
    /**
     * Indicator positions are {x, y} in 16.16 fixed point; null means that indicator is not shown.
     */
    private static int[] firstIndicatorPosition;
    private static int[] secondIndicatorPosition;
    private static int[] thirdIndicatorPosition;
    /**
     * Stands in for the second indicator only while secondIndicatorPosition is null, player 0 is
     * current and gameState is 8192, 262144 or 524288.
     */
    private static int[] altSecondIndicatorPosition;
    /**
     * {x, y, z} in 16.16 fixed point; moveCursor never lets z drop below 0.
     */
    private static int[] cursorPosition;
    private static boolean extraFlag;
    /**
     * Press flags are consumed and cleared by every moveCursor call, so each press moves the
     * cursor once.
     */
    private static boolean upPressed;
    private static boolean downPressed;
    private static boolean leftPressed;
    private static boolean rightPressed;
    private static int[][][] tables;
    /**
     * Compared as single values (8192, 262144, 524288) when choosing the second indicator's
     * source.
     */
    private static int gameState;
    public static boolean invertControls = false;
    /**
     * Arrow records of 6 bytes, 4 per indicator; updateIndicators reads bytes 4 and 5 of a record
     * as pixel offsets from the screen border.
     */
    private static byte[] arrowFrameData;
    /**
     * Degrees; added to the background scroll angle to choose which part of the panorama is
     * centred.
     */
    private static float cameraYaw;
    /**
     * Degrees; 90 puts the background row at y 0, and each degree away moves it 4.5 pixels.
     */
    private static float cameraPitch;
    /**
     * Views 2 and 4 give a direction offset of 2 and views 6 and 8 give 6; any other view leaves
     * the previous offset in place.
     */
    private static int cameraView = 2;
    private static int extraCounter = 0;
    /**
     * Both scales start at 0, which puts every projected point on the centre until they are set.
     */
    private static float projectionScaleX = 0.0f;
    private static float projectionScaleY = 0.0f;
    /**
     * Kept between calls and added to the pressed direction index in moveCursor, so the stick
     * turns with the camera view.
     */
    private static int directionOffset;
    public static Random random = new Random();
    /**
     * 8 rows of 16; only indices 1, 2, 4, 5, 6, 8, 9 and 10 get values, each index rotated by the
     * row number modulo 8, and the rest stay 0.
     */
    private static int[][] directionKeyMap;
    /**
     * Both matrices are row-major with the translation in [3], [7] and [11], so they act on column
     * vectors through transformVector(..., false).
     */
    private static float[] cameraMatrix = new float[16];
    private static float[] viewMatrix = new float[16];
    private static Image[] backgroundImages;
    /**
     * 12 tiles alternating the two images, each 64 pixels wide, forming a 768-pixel panorama that
     * spans 360 degrees.
     */
    private static int[] backgroundTiles;
    /**
     * Degrees in 16.16 fixed point: it grows by 32768 (half a degree) per drawBackground call and
     * wraps at 23592960, which is 360 << 16.
     */
    private static int backgroundScroll = 0;
    private static int backgroundColor = 0;
    /**
     * Indexed by the palette index given to loadBackgrounds, so that index must be 0 to 4.
     */
    private static int[] backgroundColors = {8225593, 7839064, 7576888, 8953195, 6588478};
    // Lookup table for atan2: 8 octant segments of 256 entries plus 8 diagonal values
    private static short[] atanTable;
    /**
     * The phase swings in steps of 5 and turns once it goes past plus or minus wobbleLimit.
     */
    private static int wobblePhase = 0;
    private static int wobbleLimit = 15;
    private static boolean wobbleFalling = false;
    private static boolean wobbleToggle = false;
    private static int wobbleOffset = 0;
    // [indicator][0] = shown at the screen edge, [indicator][1] = shown in the scene
    private static boolean[][] indicatorVisibility = new boolean[3][2];
    /**
     * Holds scene x, y when the indicator is in view, or screen x, y plus the arrow record offset
     * in [2] when it sits on the border.
     */
    private static float[][] indicatorScreenData = new float[3][3];
    /**
     * The last frame number that getActorFrame produced, including the animation's base frame.
     */
    private static int currentFrame = 0;
    private static Appearance appearance;
    private static Transform transform;
    private static Mesh[] meshes;
    private static boolean enabled = true;
    private static Image[] images;
    private static byte stateByte;

    // Returns {pitch, yaw, distance} from the first point to the second, angles in degrees
    private static float[] computeAngles(float fromX, float fromY, float fromZ, float toX, float toY, float toZ) {
        float[] result = new float[3];
        int[] delta = new int[2];
        delta[0] = (int) (toX - fromX);
        delta[1] = (int) (toY - fromY);
        result[1] = atan2(delta[0], delta[1]);
        // Turns table units into degrees: 256 units give 90 degrees.
        result[1] = result[1] * 360.0f / 1024.0f;
        float planeDistance = (float) Math.sqrt((toX - fromX) * (toX - fromX) + (toY - fromY) * (toY - fromY));
        delta[0] = (int) planeDistance;
        // The drop in height (from minus to) is paired with the flat distance, so the pitch is
        // measured from the vertical the same way yaw is from its axis.
        delta[1] = (int) (fromZ - toZ);
        result[0] = atan2(delta[0], delta[1]);
        result[0] = result[0] * 360.0f / 1024.0f;
        result[2] = (fromZ - toZ) * (fromZ - toZ) + planeDistance * planeDistance;
        result[2] = (float) Math.sqrt(result[2]);
        // Mirrors the yaw, for example 90 to 270, then keeps it within 0 to 360 (exclusive).
        result[1] = 360.0f - result[1];
        if (result[1] < 0.0f) {
            result[1] += 360.0f;
        }
        result[1] %= 360.0f;
        return result;
    }

    /**
     * Gives the point that cameraMatrix maps the origin to, which is its translation entries [3],
     * [7] and [11].
     */
    private static float[] getCameraPosition(float x, float y, float z) {
        float[] result = new float[3];
        float[] origin = {0.0f, 0.0f, 0.0f, 1.0f};
        transformVector(origin, cameraMatrix, origin, false);
        result[0] = origin[0];
        result[1] = origin[1];
        result[2] = origin[2];
        return result;
    }

    /**
     * Fills each row i so that the key index for step k holds (i + k) mod 8.
     */
    private static void initDirectionKeyMap() {
        directionKeyMap = (int[][]) null;
        directionKeyMap = new int[8][16];
        for (int i = 0; i < 8; i++) {
            // Addition binds tighter than &, so each entry is (i + k) & 7; for example, row 3 at
            // index 5 gets (3 + 7) & 7 = 2.
            directionKeyMap[i][4] = i + 0 & 7;
            directionKeyMap[i][6] = i + 1 & 7;
            directionKeyMap[i][2] = i + 2 & 7;
            directionKeyMap[i][10] = i + 3 & 7;
            directionKeyMap[i][8] = i + 4 & 7;
            directionKeyMap[i][9] = i + 5 & 7;
            directionKeyMap[i][1] = i + 6 & 7;
            directionKeyMap[i][5] = i + 7 & 7;
        }
    }

    /**
     * Draws until a value lands within min..max inclusive, so that range must overlap the
     * remainders a modulus can give.
     */
    public static int randomInRange(int min, int max, int modulus) {
        int value = -1;
        int found = 0;
        while (found == 0) {
            // Java's remainder keeps the sign of nextInt, so modulus 10 yields -9 to 9 and
            // negative ranges can be reached.
            value = random.nextInt() % modulus;
            if (value >= min && value <= max) {
                found = 1;
            }
        }
        return value;
    }

    /**
     * Draws two rows of 64-pixel tiles across the 176-pixel width so that panorama column scrollX
     * sits at screen x 88, with a copy 123 pixels above or below.
     */
    private static void drawBackground(Graphics graphics) {
        int totalWidth = backgroundTiles.length * 64;
        int tileWidth = 64;
        // With 12 tiles (768 pixels), yaw 90 and no scroll: 768 * (360 - 90) / 360 = 576, so tile
        // 9 lines up at the centre.
        int scrollX = totalWidth * (360 - ((int) cameraYaw + (backgroundScroll >> 16)) % 360) / 360;
        int unusedA = 0;
        float pitchScale = 4.5f;
        int unusedB = 0;
        int unusedC = 0;
        // Advanced after scrollX is computed, so the drift shows on the next frame.
        backgroundScroll += 32768;
        backgroundScroll %= 23592960;
        // Pitch 100 gives y 45, and the copy is drawn at 45 - 123 = -78, just above it.
        int y = (int) ((cameraPitch - 90.0f) * pitchScale);
        int mirroredY;
        if (y > 0) {
            mirroredY = y - 123;
        } else {
            mirroredY = y + 123;
        }
        int tileIndex = scrollX / 64;
        int x;
        // Walks left from the centre to the first tile that starts at or left of x 0. For scrollX
        // 576 the start is 88, then 24, then -40, so tileIndex goes from 9 to 7.
        for (x = 88 - scrollX % 64; x > 0; x -= 64) {
            tileIndex--;
        }
        if (tileIndex < 0) {
            tileIndex += backgroundTiles.length;
        }
        // Draws tiles until the right edge is passed, wrapping the tile index; for the example
        // above that means tiles 7 to 10 at -40, 24, 88 and 152.
        while (x < 176) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so x and y give the tile's top-left
            // corner.
            graphics.drawImage(backgroundImages[backgroundTiles[tileIndex]], x, y, 20);
            graphics.drawImage(backgroundImages[backgroundTiles[tileIndex]], x, mirroredY, 20);
            x += tileWidth;
            tileIndex++;
            if (tileIndex >= backgroundTiles.length) {
                tileIndex = 0;
            }
        }
    }

    /**
     * Needs initBackground to have allocated backgroundImages. Any exception is swallowed, which
     * can leave either image slot null.
     */
    private static void loadBackgrounds(int paletteIndex) {
        try {
            backgroundColor = backgroundColors[paletteIndex];
            // The old images are dropped and collected before the reads so both sets never sit in
            // memory together.
            backgroundImages[0] = null;
            backgroundImages[1] = null;
            System.gc();
            byte[] imageBytes = pika.readResource("/background01.png", 1835);
            byte[] paletteBytes = pika.readResource("/background01pal.bin", 268);
            // Both images are built from the same palette bytes and palette index as
            // backgroundColor.
            backgroundImages[0] = pika.createImageWithPalette(imageBytes, paletteBytes, 1835, paletteIndex);
            Object released = null;
            System.gc();
            byte[] secondImageBytes = pika.readResource("/background02.png", 1897);
            backgroundImages[1] = pika.createImageWithPalette(secondImageBytes, paletteBytes, 1897, paletteIndex);
        } catch (Exception e) {
        }
    }

    /**
     * Must run before loadBackgrounds (which fills the two image slots) and before atan2 (which
     * reads the table built here).
     */
    private static void initBackground() {
        backgroundImages = null;
        backgroundImages = new Image[2];
        backgroundTiles = null;
        backgroundTiles = new int[]{0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1};
        // 8 segments of 256 entries plus 8 diagonal values: 8 * 256 + 8 = 2056.
        atanTable = new short[2056];
        short[] tableData = pika.readShorts("/accatantab.bin", 80);
        // Shorts 32 to 39 of the resource are the diagonal angles and go to the table's last 8
        // entries.
        System.arraycopy(tableData, 32, atanTable, 2048, 8);
        int i = 0;
        int offset = 0;
        // Shorts 0 to 15 are read as 8 (start, step) pairs, one pair per segment.
        while (i < 16) {
            buildAtanSegment(tableData, tableData[i], offset, tableData[i + 1]);
            i += 2;
            offset += 256;
        }
        Object released = null;
    }

    /**
     * Leaves backgroundImages null, so initBackground has to run again before loadBackgrounds.
     */
    private static void freeBackgrounds() {
        try {
            if (backgroundImages != null) {
                backgroundImages[0] = null;
                backgroundImages[1] = null;
                System.gc();
                backgroundImages = null;
            }
        } catch (Exception e) {
        }
        System.gc();
    }

    // Expands one 256-entry segment: each set bit in the bit stream adds the step to the running value
    private static void buildAtanSegment(short[] tableData, int start, int offset, int step) {
        int value = start;
        // Every segment reads the same 256-bit stream in shorts 16 to 31; only the start and step
        // differ between segments.
        int word = 16;
        int bit = 15;
        for (int index = offset; index < offset + 256; index++) {
            // Masking to 0..1023 wraps the value within one full turn.
            atanTable[index] = (short) (value & 1023);
            if ((tableData[word] & (1 << bit)) != 0) {
                value += step;
            }
            bit--;
            if (bit < 0) {
                bit = 15;
                word++;
            }
        }
    }

    // Returns the angle of (x, y) in 1024 units per full turn
    private static int atan2(int x, int y) {
        // Bit 1024 marks a negative x, 512 a negative y and 256 a swap; together they give the
        // segment base 0, 256, ... 1792.
        int octant = 0;
        if (x < 0) {
            octant |= 1024;
            x = -x;
        }
        if (y < 0) {
            octant |= 512;
            y = -y;
        }
        short angle;
        if (x == y) {
            // The swap bit is never set here, so octant >> 8 is 0, 2, 4 or 6; (0, 0) also lands
            // here and reads entry 2048.
            angle = atanTable[2048 + (octant >> 8)];
        } else {
            // Swapping keeps x below y, so (x << 8) / y stays under 256 and inside one segment.
            if (y < x) {
                octant |= 256;
                int swap = x;
                x = y;
                y = swap;
            }
            if (y == 0) {
                angle = atanTable[octant];
            } else {
                // For x = -3, y = 6: octant is 1024, x becomes 3, and the index is 768 / 6 + 1024
                // = 1152.
                angle = atanTable[(x << 8) / y + octant];
            }
        }
        return angle;
    }

    /**
     * Writes only screen[0] and screen[1]. A view-space z of 0 gives an infinite float coordinate,
     * not an exception.
     */
    private static void projectToScreen(float x, float y, float z, float[] screen) {
        float[] point = {x, y, z, 1.0f};
        transformVector(point, viewMatrix, point, false);
        // Perspective divide: a view point (10, 0, 100) with scale 200 lands at x 10 * 200 / 100 +
        // 88 = 108.
        screen[0] = ((point[0] * projectionScaleX) / point[2]) + 88.0f;
        screen[1] = ((point[1] * projectionScaleY) / point[2]) + 104.0f;
    }

    /**
     * Builds the axis-angle rotation for an angle in degrees about a unit-length axis. A 90-degree
     * turn about z gives [0] = 0, [1] = -1, [4] = 1, [5] = 0.
     */
    private static void rotateMatrix(float angle, float axisX, float axisY, float axisZ, float[] source, float[] target) {
        float[] rotation = new float[16];
        // 0.01745328 converts degrees to radians (pi / 180).
        float oneMinusCos = 1.0f - ((float) Math.cos(angle * 0.01745328f));
        float sin = (float) Math.sin(angle * 0.01745328f);
        float cos = (float) Math.cos(angle * 0.01745328f);
        rotation[0] = (axisX * axisX * oneMinusCos) + cos;
        rotation[1] = (axisX * axisY * oneMinusCos) - (axisZ * sin);
        rotation[2] = (axisX * axisZ * oneMinusCos) + (axisY * sin);
        rotation[3] = 0.0f;
        rotation[4] = (axisY * axisX * oneMinusCos) + (axisZ * sin);
        rotation[5] = (axisY * axisY * oneMinusCos) + cos;
        rotation[6] = (axisY * axisZ * oneMinusCos) - (axisX * sin);
        rotation[7] = 0.0f;
        rotation[8] = (axisX * axisZ * oneMinusCos) - (axisY * sin);
        rotation[9] = (axisY * axisZ * oneMinusCos) + (axisX * sin);
        rotation[10] = (axisZ * axisZ * oneMinusCos) + cos;
        rotation[11] = 0.0f;
        rotation[12] = 0.0f;
        rotation[13] = 0.0f;
        rotation[14] = 0.0f;
        rotation[15] = 1.0f;
        // The rotation goes on the right, so with column vectors it acts on a point before the
        // transform already in source.
        multiplyMatrices(source, rotation, target);
    }

    /**
     * Puts the offset in [3], [7] and [11] and multiplies it on the right of source, so it applies
     * before the existing transform.
     */
    private static void translateMatrix(float x, float y, float z, float[] source, float[] target) {
        float[] translation = new float[16];
        translation[0] = 1.0f;
        translation[1] = 0.0f;
        translation[2] = 0.0f;
        translation[3] = x;
        translation[4] = 0.0f;
        translation[5] = 1.0f;
        translation[6] = 0.0f;
        translation[7] = y;
        translation[8] = 0.0f;
        translation[9] = 0.0f;
        translation[10] = 1.0f;
        translation[11] = z;
        translation[12] = 0.0f;
        translation[13] = 0.0f;
        translation[14] = 0.0f;
        translation[15] = 1.0f;
        multiplyMatrices(source, translation, target);
    }

    /**
     * Row-major 4x4 product left * right.
     */
    private static void multiplyMatrices(float[] left, float[] right, float[] result) {
        float[] product = new float[16];
        product[0] = (left[0] * right[0]) + (left[1] * right[4]) + (left[2] * right[8]) + (left[3] * right[12]);
        product[1] = (left[0] * right[1]) + (left[1] * right[5]) + (left[2] * right[9]) + (left[3] * right[13]);
        product[2] = (left[0] * right[2]) + (left[1] * right[6]) + (left[2] * right[10]) + (left[3] * right[14]);
        product[3] = (left[0] * right[3]) + (left[1] * right[7]) + (left[2] * right[11]) + (left[3] * right[15]);
        product[4] = (left[4] * right[0]) + (left[5] * right[4]) + (left[6] * right[8]) + (left[7] * right[12]);
        product[5] = (left[4] * right[1]) + (left[5] * right[5]) + (left[6] * right[9]) + (left[7] * right[13]);
        product[6] = (left[4] * right[2]) + (left[5] * right[6]) + (left[6] * right[10]) + (left[7] * right[14]);
        product[7] = (left[4] * right[3]) + (left[5] * right[7]) + (left[6] * right[11]) + (left[7] * right[15]);
        product[8] = (left[8] * right[0]) + (left[9] * right[4]) + (left[10] * right[8]) + (left[11] * right[12]);
        product[9] = (left[8] * right[1]) + (left[9] * right[5]) + (left[10] * right[9]) + (left[11] * right[13]);
        product[10] = (left[8] * right[2]) + (left[9] * right[6]) + (left[10] * right[10]) + (left[11] * right[14]);
        product[11] = (left[8] * right[3]) + (left[9] * right[7]) + (left[10] * right[11]) + (left[11] * right[15]);
        product[12] = (left[12] * right[0]) + (left[13] * right[4]) + (left[14] * right[8]) + (left[15] * right[12]);
        product[13] = (left[12] * right[1]) + (left[13] * right[5]) + (left[14] * right[9]) + (left[15] * right[13]);
        product[14] = (left[12] * right[2]) + (left[13] * right[6]) + (left[14] * right[10]) + (left[15] * right[14]);
        product[15] = (left[12] * right[3]) + (left[13] * right[7]) + (left[14] * right[11]) + (left[15] * right[15]);
        // The product is built in a temporary array first, so result may be the same array as left
        // or right.
        for (int i = 0; i < 16; i++) {
            result[i] = product[i];
        }
    }

    private static void setIdentity(float[] matrix) {
        matrix[0] = 1.0f;
        matrix[1] = 0.0f;
        matrix[2] = 0.0f;
        matrix[3] = 0.0f;
        matrix[4] = 0.0f;
        matrix[5] = 1.0f;
        matrix[6] = 0.0f;
        matrix[7] = 0.0f;
        matrix[8] = 0.0f;
        matrix[9] = 0.0f;
        matrix[10] = 1.0f;
        matrix[11] = 0.0f;
        matrix[12] = 0.0f;
        matrix[13] = 0.0f;
        matrix[14] = 0.0f;
        matrix[15] = 1.0f;
    }

    // Multiplies a 4-component vector by the matrix, as a row vector or by the matrix's rows
    private static void transformVector(float[] vector, float[] matrix, float[] result, boolean rowVector) {
        // Sums are done in double and narrowed at the end, and result may be the same array as
        // vector because all four sums are done before any write.
        double[] sums = new double[4];
        if (rowVector) {
            sums[0] = (vector[0] * matrix[0]) + (vector[1] * matrix[4]) + (vector[2] * matrix[8]) + (vector[3] * matrix[12]);
            sums[1] = (vector[0] * matrix[1]) + (vector[1] * matrix[5]) + (vector[2] * matrix[9]) + (vector[3] * matrix[13]);
            sums[2] = (vector[0] * matrix[2]) + (vector[1] * matrix[6]) + (vector[2] * matrix[10]) + (vector[3] * matrix[14]);
            sums[3] = (vector[0] * matrix[3]) + (vector[1] * matrix[7]) + (vector[2] * matrix[11]) + (vector[3] * matrix[15]);
        } else {
            sums[0] = (vector[0] * matrix[0]) + (vector[1] * matrix[1]) + (vector[2] * matrix[2]) + (vector[3] * matrix[3]);
            sums[1] = (vector[0] * matrix[4]) + (vector[1] * matrix[5]) + (vector[2] * matrix[6]) + (vector[3] * matrix[7]);
            sums[2] = (vector[0] * matrix[8]) + (vector[1] * matrix[9]) + (vector[2] * matrix[10]) + (vector[3] * matrix[11]);
            sums[3] = (vector[0] * matrix[12]) + (vector[1] * matrix[13]) + (vector[2] * matrix[14]) + (vector[3] * matrix[15]);
        }
        result[0] = (float) sums[0];
        result[1] = (float) sums[1];
        result[2] = (float) sums[2];
        result[3] = (float) sums[3];
    }

    // Moves the cursor (16.16 fixed point) according to the pressed directions and the camera view
    private static void moveCursor(boolean heightMode) {
        // Compass steps {dx, dy}: index 0 is +y, 2 is +x, 4 is -y, 6 is -x, and odd indices are
        // diagonals.
        int[][] steps = {{0, 1}, {1, 1}, {1, 0}, {1, -1}, {0, -1}, {-1, -1}, {-1, 0}, {-1, 1}};
        int direction = -1;
        // The plain mapping applies when "mode is 2 or 4" matches invertControls; otherwise every
        // direction is turned half a circle (up gives 4, down gives 0).
        if ((controlMode != 2 && controlMode != 4 || invertControls) && (controlMode == 2 || controlMode == 4 || !invertControls)) {
            if (upPressed) {
                direction = 0;
            } else if (rightPressed) {
                direction = 2;
            } else if (downPressed) {
                direction = 4;
            } else if (leftPressed) {
                direction = 6;
            }
        } else if (upPressed) {
            direction = 4;
        } else if (rightPressed) {
            direction = 6;
        } else if (downPressed) {
            direction = 0;
        } else if (leftPressed) {
            direction = 2;
        }
        // The offset turns the pressed direction by a quarter (2) or three quarters (6) of a
        // circle to follow the camera view.
        if (cameraView != 2 && cameraView != 4) {
            if (cameraView == 6 || cameraView == 8) {
                directionOffset = 6;
            }
        } else {
            directionOffset = 2;
        }
        if (direction != -1) {
            // Up with offset 2 gives step 2, which is +x; left (6) with offset 6 gives 12, which
            // wraps to 4, which is -y.
            int stepIndex = direction + directionOffset;
            if (stepIndex > 7) {
                stepIndex -= 8;
            } else if (stepIndex < 0) {
                stepIndex += 8;
            }
            // While raised, up and down change the height, with down stopping at 0. Left and right
            // move x, and player slot 6 flips their sign.
            if (heightMode && cursorPosition[2] > 0) {
                switch (direction) {
                    case 0:
                        cursorPosition[2] += 65536;
                        break;
                    case 2:
                        if (players[currentPlayer][6] == 0) {
                            cursorPosition[0] += 131072;
                            break;
                        }
                        cursorPosition[0] -= 131072;
                        break;
                    case 4:
                        cursorPosition[2] -= 65536;
                        if (cursorPosition[2] < 0) {
                            cursorPosition[2] = 0;
                        }
                        break;
                    case 6:
                        if (players[currentPlayer][6] == 0) {
                            cursorPosition[0] -= 131072;
                            break;
                        }
                        cursorPosition[0] += 131072;
                        break;
                    default:
                        break;
                }
            }
            int previousY = cursorPosition[1];
            int movedForward = 0;
            int movedBack = 0;
            // In height mode, flat movement happens only at height 0, and that includes the call
            // in which down has just brought z to 0.
            if (heightMode) {
                if (cursorPosition[2] == 0) {
                    cursorPosition[0] += 131072 * steps[stepIndex][0];
                    cursorPosition[1] += 131072 * steps[stepIndex][1];
                }
            } else {
                cursorPosition[0] += 131072 * steps[stepIndex][0];
                cursorPosition[1] += 131072 * steps[stepIndex][1];
            }
            if (cursorPosition[1] != previousY) {
                if (cursorPosition[1] > previousY) {
                    movedForward = 1;
                } else {
                    int movedBackward = 1;
                }
            }
            // Reaching the far Y limit while moving forward (player slot 6 zero), or reaching Y
            // 100 in either direction (non-zero), clamps Y and raises the cursor one unit.
            if (heightMode) {
                if (players[currentPlayer][6] == 0) {
                    if (cursorPosition[1] >= 10485660 && movedForward == 1) {
                        cursorPosition[2] += 65536;
                        cursorPosition[1] = 10485660;
                    }
                } else if (cursorPosition[1] <= 100) {
                    cursorPosition[2] += 65536;
                    cursorPosition[1] = 100;
                }
            }
        }
        // Cleared even when nothing was pressed, so stale presses never carry over to the next
        // call.
        upPressed = false;
        rightPressed = false;
        downPressed = false;
        leftPressed = false;
    }

    // Picks the current animation frame of an actor from its timer (slot 22) and animation (slot 23)
    private static int getActorFrame(int actorIndex) {
        // Actors are stored 11 per group, so index 25 reads actors[2][3].
        int[] actor = actors[actorIndex / 11][actorIndex % 11];
        int frame = 0;
        int unused = -1;
        int middleFrame;
        // The middle frame is the lower middle: a count of 7 gives 3, and a count of 8 also gives
        // 3.
        if ((animations[actor[23]][1] & 1) != 0) {
            middleFrame = animations[actor[23]][1] / 2;
        } else {
            middleFrame = animations[actor[23]][1] / 2 - 1;
        }
        int mode = animations[actor[23]][5];
        // A non-negative mode looks the frame up in a frameSequences row with no bounds clamp.
        if (mode >= 0) {
            frame = frameSequences[mode][actor[22] / animations[actor[23]][4]];
        } else {
            switch (mode) {
                case -5:
                    // Counts down from the frame count to 1: a count of 4 gives 4, 3, 2, 1 and
                    // repeats.
                    frame = animations[actor[23]][1] - actor[22] / animations[actor[23]][4] % animations[actor[23]][1];
                    break;
                case -4:
                    // Holds the middle frame until the timer passes it, then plays on and stops on
                    // the last frame.
                    frame = actor[22] / animations[actor[23]][4];
                    if (frame < middleFrame) {
                        frame = middleFrame;
                    }
                    if (frame > animations[actor[23]][1] - 1) {
                        frame = animations[actor[23]][1] - 1;
                    }
                    break;
                case -3:
                    // Plays from frame 0 and stops on the middle frame.
                    frame = actor[22] / animations[actor[23]][4];
                    if (frame > middleFrame) {
                        frame = middleFrame;
                    }
                    break;
                case -2:
                    // Plays once and holds the last frame.
                    frame = actor[22] / animations[actor[23]][4];
                    if (frame > animations[actor[23]][1] - 1) {
                        frame = animations[actor[23]][1] - 1;
                    }
                    break;
                case -1:
                    // Loops through all frames; any other negative mode leaves frame 0.
                    frame = actor[22] / animations[actor[23]][4] % animations[actor[23]][1];
                    break;
                default:
                    break;
            }
        }
        // Adds the animation's base frame from animationInfo, so the result is an absolute frame
        // number.
        currentFrame = frame + animationInfo[actor[23]][2];
        return currentFrame;
    }

    /**
     * With a limit of 15 the phase runs 5, 10, 15, 20 and then turns, covering -20 to 20.
     */
    private static void updateWobble() {
        wobbleOffset = 0;
        if (wobbleFalling) {
            wobblePhase -= 5;
            if (wobblePhase < 0 - wobbleLimit) {
                wobbleFalling = false;
            }
        } else {
            wobblePhase += 5;
            if (wobblePhase > wobbleLimit) {
                wobbleFalling = true;
            }
        }
        // Adds a jitter of plus or minus 10 that flips every call: phase 5 with the toggle off
        // gives 15, and the next call, at phase 10, gives 0.
        wobbleOffset = wobblePhase;
        if (wobbleToggle) {
            wobbleOffset -= 10;
        } else {
            wobbleOffset += 10;
        }
        wobbleToggle = !wobbleToggle;
    }

    // Projects the three indicators; off-screen ones are clamped to the border with an arrow frame
    private static void updateIndicators() {
        float[] world = new float[2];
        float[] screen = new float[2];
        int i = 0;
        // Both flags of every slot are cleared first, so an indicator that has gone away stops
        // being drawn.
        for (int slot = 0; slot < 3; slot++) {
            for (int kind = 0; kind < 2; kind++) {
                indicatorVisibility[slot][kind] = false;
            }
        }
        for (int slot = 0; slot < 3; slot++) {
            int present = 0;
            switch (slot) {
                case 0:
                    if (firstIndicatorPosition != null) {
                        present = 1;
                        world[0] = firstIndicatorPosition[0];
                        world[1] = firstIndicatorPosition[1];
                    }
                    break;
                case 1:
                    if (secondIndicatorPosition != null) {
                        present = 1;
                        world[0] = secondIndicatorPosition[0];
                        world[1] = secondIndicatorPosition[1];
                        break;
                    }
                    // The alternate position is used only when the second position is null, the
                    // game is in one of the three listed states, player 0 is current and the
                    // alternate is not null.
                    if (gameState != 8192 && gameState != 262144 && gameState != 524288 || currentPlayer != 0 || altSecondIndicatorPosition == null) {
                        break;
                    }
                    present = 1;
                    world[0] = altSecondIndicatorPosition[0];
                    world[1] = altSecondIndicatorPosition[1];
                    break;
                case 2:
                    if (thirdIndicatorPosition != null) {
                        present = 1;
                        world[0] = thirdIndicatorPosition[0];
                        world[1] = thirdIndicatorPosition[1];
                    }
                    break;
                default:
                    break;
            }
            if (present == 1) {
                // Converts 16.16 values to scene units about the point (48, 80); x = 50 << 16
                // becomes 2 * 85.604164, about 171.2.
                world[0] = (world[0] / 65536.0f - 48.0f) * 85.604164f;
                world[1] = (world[1] / 65536.0f - 80.0f) * 75.675f;
                projectToScreen(world[0], world[1], 0.0f, screen);
                // Points more than 10 pixels inside every edge count as in the scene and keep
                // their scene coordinates, not screen ones.
                if (screen[0] < 166.0f && screen[0] > 10.0f && screen[1] > 10.0f && screen[1] < 198.0f) {
                    indicatorVisibility[slot][1] = true;
                    indicatorScreenData[slot][0] = world[0];
                    indicatorScreenData[slot][1] = world[1];
                } else {
                    indicatorVisibility[slot][0] = true;
                    // Edge bits are 1 for top, 2 for right, 4 for bottom and 8 for left. A point
                    // between the 10-pixel margin and the screen edge gets no bit and keeps its
                    // projected coordinates.
                    int edges = 0;
                    if (screen[0] > 176.0f) {
                        screen[0] = 175.0f;
                        edges |= 2;
                    } else if (screen[0] < 0.0f) {
                        screen[0] = 1.0f;
                        edges |= 8;
                    }
                    if (screen[1] > 208.0f) {
                        screen[1] = 207.0f;
                        edges |= 4;
                    } else if (screen[1] < 0.0f) {
                        screen[1] = 1.0f;
                        edges |= 1;
                    }
                    // Each indicator owns 24 bytes, and adding 0, 6, 12 or 18 picks one of its
                    // four records; slot 2 on the left edge uses offset 48 + 6 = 54.
                    int frameOffset = slot * 4 * 6;
                    switch (edges) {
                        case 1:
                            frameOffset += 12;
                            // Byte 5 is read signed here, while the left-edge cases mask it to
                            // 0..255.
                            screen[1] = 0 + arrowFrameData[frameOffset + 5];
                            break;
                        case 2:
                            frameOffset += 18;
                            screen[0] = 176.0f;
                            break;
                        case 3:
                            frameOffset += 12;
                            screen[0] = 176.0f;
                            screen[1] = 0 + arrowFrameData[frameOffset + 5];
                            break;
                        case 4:
                            frameOffset += 0;
                            screen[1] = 208.0f;
                            break;
                        case 6:
                            frameOffset += 18;
                            screen[0] = 176.0f;
                            screen[1] = 208 - arrowFrameData[frameOffset + 5];
                            break;
                        case 8:
                            frameOffset += 6;
                            screen[0] = 0 + (arrowFrameData[frameOffset + 4] & 0xff);
                            break;
                        case 9:
                            frameOffset += 6;
                            screen[0] = 0 + (arrowFrameData[frameOffset + 4] & 0xff);
                            screen[1] = 0 + (arrowFrameData[frameOffset + 5] & 0xff);
                            break;
                        case 12:
                            frameOffset += 6;
                            screen[0] = 0 + (arrowFrameData[frameOffset + 4] & 0xff);
                            screen[1] = 208 - (arrowFrameData[frameOffset + 5] & 0xff);
                            break;
                        // Edge values with no case, including 0, keep the base record of the slot
                        // and the coordinates as they are.
                        default:
                            break;
                    }
                    // Here [0] and [1] are screen pixels, unlike the scene coordinates stored for
                    // indicators in view.
                    indicatorScreenData[slot][0] = screen[0];
                    indicatorScreenData[slot][1] = screen[1];
                    indicatorScreenData[slot][2] = frameOffset;
                }
            }
        }
    }
}
