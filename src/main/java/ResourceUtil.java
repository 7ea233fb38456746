/*
 * Loaders and fixed-point maths matching GameUtil's, but with a separately stored MIDlet, so
 * ResourceUtil must itself be constructed before its loaders return data. It can also seed its
 * generator from the clock through seedRandom, and its loadImage takes a second argument it does
 * not read.
 */
import com.cyreria.GameMIDlet;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ResourceUtil {
    /**
     * Independent of GameUtil's field; set only by this class's constructor.
     */
    private static GameMIDlet midlet;
    private static long randomSeed;
    private static byte[] atanTable;
    public static String filesPath = "/files.bin"; // the bin path

    /**
     * Reads data fully into buffer.
     */
    private static void readFully(InputStream stream, byte[] buffer, int offset, int length) throws Exception {
        // Reads until length bytes arrive or the stream ends; exceptions are swallowed, so short
        // data goes unreported.
        int bytesRead;
        try {
            while (length > 0) {
                bytesRead = stream.read(buffer, offset, length);
                if (bytesRead < 0) break;
                offset += bytesRead;
                length -= bytesRead;
            }
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Load bytes from resource file.
     */
    public static byte[] loadBytes(String resourceName, int byteCount) {
        byte[] data = null;
        try {
            midlet.getClass(); // fails while no MIDlet is set
            InputStream stream = GameMIDlet.getMIDletResourceAsStream(resourceName);
            data = new byte[byteCount];
            readFully(stream, data, 0, byteCount);
            stream.close();
        } catch (Exception e) {
            // Null on any failure, including no MIDlet yet.
            data = null;
        }
        return data;
    }

    /**
     * Load shorts from resource file.
     */
    public static short[] loadShorts(String resourceName, int byteCount) {
        short[] data = null;
        byte[] temp = new byte[2];
        try {
            midlet.getClass(); // fails while no MIDlet is set
            InputStream stream = GameMIDlet.getMIDletResourceAsStream(resourceName);
            data = new short[byteCount >> 1];
            for (int i = 0; i < (byteCount >> 1); i++) {
                readFully(stream, temp, 0, 2);
                // Little-endian short; an odd byteCount ignores the final byte, so 7 bytes give 3
                // shorts.
                data[i] = (short) ((temp[0] & 0xFF) | ((temp[1] & 0xFF) << 8));
            }
            stream.close();
        } catch (Exception e) {
            data = null;
        }
        return data;
    }

    /**
     * Load image from resource file.
     */
    public static Image loadImage(String name, int unused) {
        try {
            return GameMIDlet.createMIDletImage(name);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Initialize random seed.
     */
    public static void seedRandom() {
        // Starts from a fixed seed, then advances it by the low 8 bits of the clock, 0..255 steps:
        // a time ending in 0x05 gives 5 calls, and the same low byte reproduces the same sequence.
        randomSeed = -739132197L;
        int seed = (int) System.currentTimeMillis();
        for (int time = seed & 255; time > 0; time--) {
            nextRandom();
        }
    }

    /**
     * LCG random number generator.
     */
    public static int nextRandom() {
        // Returns bits 16..47 of the 64-bit seed, which wraps instead of being reduced.
        randomSeed = 1103515245L * randomSeed + 12345L;
        return (int) (randomSeed >> 16);
    }

    /**
     * Integer square root approximation.
     */
    public static int isqrt(int x) {
        if (x <= 0) return 1;
        int oldValue = x;
        int newValue = x;
        do {
            oldValue = newValue;
            // Newton iteration; x 16 gives 16, 8, 5, 4, 4, returning 4; non-positive input returns
            // 1.
            newValue = (newValue + (x / newValue)) >> 1;
        } while (newValue < oldValue && newValue > 0);
        return newValue;
    }

    /**
     * Initialize atan table.
     */
    public static void initAtanTable() {
        // Rows of 64 at offsets 0..448 plus 8 diagonal entries at 512..519.
        atanTable = new byte[520]; // 512 + 8
        byte[] temp = loadBytes("/atan.bin", 32);
        
        // Copy the last 8 bytes into the table
        System.arraycopy(temp, 24, atanTable, 512, 8);
        
        int startBase = 0;
        for (int i = 0; i < 16; i += 2) {
            // temp[i] and temp[i + 1] are a row's signed start and step; the shared mask in bytes
            // 16..23 decides where steps occur.
            fillAtanRow(temp, temp[i], startBase, temp[i + 1]);
            startBase += 64;
        }
        temp = null;
        System.gc();
    }

    private static void fillAtanRow(byte[] temp, int start, int idx, int inc) {
        int value = start;
        int arrIdx = 16;
        int shift = 7;
        
        for (int j = 0; j < 64; j++) {
            atanTable[j + idx] = (byte) value;
            if ((temp[arrIdx] & (1 << shift)) != 0) {
                value += inc;
            }
            shift--;
            if (shift < 0) {
                shift = 7;
                arrIdx++;
            }
        }
    }

    /**
     * Atan calculation.
     */
    public static int atanLookup(int x, int y) {
        int result = 0;
        try {
            int signBits = 0;
            if (x < 0) {
                signBits |= 256;
                x = -x;
            }
            if (y < 0) {
                signBits |= 128;
                y = -y;
            }
            // Equal magnitudes, including 0,0, read diagonal entry 512 + signBits/64, so x 5, y -5
            // gives 514.
            if (x == y) {
                result = atanTable[512 + (signBits >> 6)] & 0xFF;
            } else {
                if (y < x) {
                    signBits |= 64;
                    int temp = x;
                    x = y;
                    y = temp;
                }
                if (y == 0) {
                    result = atanTable[signBits] & 0xFF;
                } else {
                    // After any swap x < y, so (x << 6) / y is 0..63: x 1, y 4 gives 16 within the
                    // selected row; exceptions return 0.
                    result = atanTable[((x << 6) / y) + signBits] & 0xFF;
                }
            }
        } catch (Exception e) {
            // Ignore
        }
        return result;
    }

    /**
     * Build sine table.
     */
    public static int[] buildSinTable() {
        int[] sinTable = new int[256];
        byte[] temp = loadBytes("/sintab.bin", 128);
        
        int idx = 0;
        for (int half = 0; half < 2; half++) {
            int inc = 2;
            int count = 0;
            int arrIdx = 0;
            while (count < 128) {
                int val;
                // Count 64 holds the 1.0 peak and reverses the walk, so entries 65..127 mirror
                // 63..1 and the second pass repeats all 128 negated.
                if (count == 64) {
                    val = 65536; // 65536 = 1.0 in fixed point (1 << 16)
                    inc = -inc;
                } else {
                    val = temp[arrIdx + 0] & 0xFF;
                    int hi = temp[arrIdx + 1] & 0xFF;
                    val |= hi << 8;
                }
                
                if (half == 1) {
                    val = -val;
                }
                
                sinTable[idx] = val;
                idx++;
                count++;
                arrIdx += inc;
            }
        }
        temp = null;
        System.gc();
        return sinTable;
    }

    /**
     * Line intersection.
     */
    public static boolean lineIntersection(int[][] lines, int[] results) {
        // Cross products of the two lines' directions; denom 0 means they never cross at a single
        // point.
        int num = ((lines[3][0] - lines[2][0]) * (lines[0][1] - lines[2][1])) - ((lines[3][1] - lines[2][1]) * (lines[0][0] - lines[2][0]));
        int denom = ((lines[3][1] - lines[2][1]) * (lines[1][0] - lines[0][0])) - ((lines[3][0] - lines[2][0]) * (lines[1][1] - lines[0][1]));
        if (denom == 0) {
            return false;
        }
        // 8.8 parameter from lines[0] to lines[1]; time 64 places the point a quarter of the way
        // from lines[0].
        int time = (num << 8) / denom;
        results[0] = lines[0][0] + ((time * (lines[1][0] - lines[0][0])) >> 8);
        results[1] = lines[0][1] + ((time * (lines[1][1] - lines[0][1])) >> 8);
        return true;
    }

    /**
     * Load image from byte buffer.
     */
    public static Image loadImageFromBuffer(byte[] tempArr, byte[] data, int imageLength, int chunkIndex) {
        int size = ((data[4] & 0xFF) | ((data[5] & 0xFF) << 8));
        // Copies chunk chunkIndex, found at 8 + size * chunkIndex, into tempArr at the header's
        // offset before imageLength bytes are decoded.
        System.arraycopy(data, 8 + size * chunkIndex, tempArr, ((data[0] & 0xFF) | ((data[1] & 0xFF) << 8)), size);
        return Image.createImage(tempArr, 0, imageLength);
    }

    /**
     * The only writer of midlet; loaders return null before this runs.
     */
    public ResourceUtil(GameMIDlet owner) {
        midlet = owner;
    }
}
