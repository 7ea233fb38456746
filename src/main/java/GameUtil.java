/*
 * Static helpers for the game: resource loaders for raw bytes, little-endian shorts and images,
 * sprite-frame drawers that clip one cell of a sheet, a linear congruential generator, Newton
 * square root, atan and sine tables unpacked from small resources, 8.8 fixed-point line
 * intersection and a paired insertion sort. Loaders need the constructor to have stored a MIDlet,
 * and atanLookup needs initAtanTable to have run first.
 */
import com.cyreria.GameMIDlet;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtil {
    /**
     * Set by the constructor; each loader dereferences it first, so loads return null until a
     * GameUtil exists.
     */
    private static GameMIDlet midlet;
    private static long randomSeed;
    private static byte[] atanTable;

    /**
     * Reads data fully into buffer.
     */
    private static void readFully(InputStream stream, byte[] buffer, int offset, int length) throws Exception {
        // One read may return fewer bytes than asked, hence the loop; end of stream leaves the
        // rest of the buffer unfilled and read errors are swallowed, so callers cannot tell a
        // short read.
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
                // Little-endian: bytes 0x34, 0x12 give 0x1234, values from 0x8000 up turn negative
                // in the cast, and an odd byteCount drops its last byte.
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
    public static Image loadImage(String name) {
        try {
            return GameMIDlet.createMIDletImage(name);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Draw sprite frame described by a byte array.
     */
    public static void drawByteFrame(Graphics g, Image sprite, byte[] data, int frame, int x, int y, int vertsPerFrame, int align) {
        // A frame is vertsPerFrame entries: width, height, the cell's x and y in the sheet, and
        // with 6 entries a hotspot subtracted from the draw point; frame 3 of a 4-entry table
        // starts at 12.
        int idx = frame * vertsPerFrame;
        if (vertsPerFrame == 6) {
            x -= data[idx + 4] & 0xFF;
            y -= data[idx + 5] & 0xFF;
        }
        int w = data[idx + 0] & 0xFF;
        int h = data[idx + 1] & 0xFF;
        
        // Bits match Graphics RIGHT 8, HCENTER 1, BOTTOM 32 and VCENTER 2; width 20 with align 1
        // moves x left by 10.
        if ((align & 8) != 0) x -= w;
        if ((align & 1) != 0) x -= w / 2;
        if ((align & 32) != 0) y -= h;
        if ((align & 2) != 0) y -= h / 2;
        
        g.setClip(x, y, w, h);
        g.drawImage(sprite, x - (data[idx + 2] & 0xFF), y - (data[idx + 3] & 0xFF), 20);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Draw sprite frame described by a short array.
     */
    public static void drawShortFrame(Graphics g, Image sprite, short[] data, int frame, int x, int y, int vertsPerFrame, int align) {
        // Same layout as drawByteFrame but read as signed shorts, so offsets may be negative or
        // above 255; the clip stays on the frame rectangle afterwards.
        int idx = frame * vertsPerFrame;
        if (vertsPerFrame == 6) {
            x -= data[idx + 4];
            y -= data[idx + 5];
        }
        short w = data[idx + 0];
        short h = data[idx + 1];

        if ((align & 8) != 0) x -= w;
        if ((align & 1) != 0) x -= w / 2;
        if ((align & 32) != 0) y -= h;
        if ((align & 2) != 0) y -= h / 2;

        g.setClip(x, y, w, h);
        g.drawImage(sprite, x - data[idx + 2], y - data[idx + 3], 20);
    }

    /**
     * Draw image at position.
     */
    public static void drawImageAt(Graphics g, Image image, int x, int y, int anchor) {
        g.setClip(0, 0, 240, 320);
        g.drawImage(image, x, y, anchor);
    }

    /**
     * LCG random number generator.
     */
    public static int nextRandom() {
        // No modulus, so the seed wraps at 2^64; the result is bits 16..47 of the new seed.
        randomSeed = 1103515245L * randomSeed + 12345L;
        return (int) (randomSeed >> 16);
    }

    /**
     * Random number modulo.
     */
    public static int nextRandomBelow(int maxVal) {
        // The 28-bit mask keeps the value non-negative, giving 0..maxVal-1; maxVal 0 throws
        // ArithmeticException.
        return (nextRandom() & 0x0FFFFFFF) % maxVal;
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
            // Newton step, repeated while the estimate falls: x 10 goes 10, 5, 3, 3, returning 3.
            newValue = (newValue + (x / newValue)) >> 1;
        } while (newValue < oldValue && newValue > 0);
        return newValue;
    }

    /**
     * Initialize atan table.
     */
    public static void initAtanTable() {
        atanTable = new byte[520]; // 512 + 8
        // Bytes 0..15 hold 8 (start, step) pairs, 16..23 a 64-bit step mask shared by every row
        // and 24..31 the x == y entries; an unreadable resource makes temp null and the copy below
        // throws.
        byte[] temp = loadBytes("/atan.bin", 32);
        
        // Copy the last 8 bytes into the table
        System.arraycopy(temp, 24, atanTable, 512, 8);
        
        int startBase = 0;
        for (int i = 0; i < 16; i += 2) {
            fillAtanRow(temp, temp[i], startBase, temp[i + 1]);
            startBase += 64;
        }
        System.gc();
    }

    private static void fillAtanRow(byte[] temp, int start, int idx, int inc) {
        int value = start;
        // Mask bits are read high bit first; entry j is the start plus one step per set bit before
        // bit j, wrapped to a byte.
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
            // The row is chosen by signBits: 256 for negative x, 128 for negative y, 64 when
            // swapped so the smaller magnitude is the numerator.
            int signBits = 0;
            if (x < 0) {
                signBits = 256;
                x = -x;
            }
            if (y < 0) {
                signBits |= 128;
                y = -y;
            }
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
                    // Here x < y, so the index is 0..63; x -3, y 6 gives signBits 256 and index
                    // 32, entry 288; any exception leaves result 0.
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
        // sintab.bin holds 64 little-endian unsigned 16-bit values.
        int[] sinTable = new int[256];
        byte[] temp = loadBytes("/sintab.bin", 128);
        
        int idx = 0;
        for (int half = 0; half < 2; half++) {
            int inc = 2;
            int count = 0;
            int arrIdx = 0;
            while (count < 128) {
                int val;
                // Each pass reads values 0..63, puts 65536 at count 64, then reads back from 63
                // down to 1, so entry 64+k equals entry 64-k; pass 1 negates, putting -65536 at
                // 192.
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
        System.gc();
        return sinTable;
    }

    /**
     * Line intersection.
     */
    public static boolean lineIntersection(int[][] lines, int[] results) {
        // lines[0] to lines[1] is the first line and lines[2] to lines[3] the second; a zero denom
        // means they are parallel.
        int num = ((lines[3][0] - lines[2][0]) * (lines[0][1] - lines[2][1])) - ((lines[3][1] - lines[2][1]) * (lines[0][0] - lines[2][0]));
        int denom = ((lines[3][1] - lines[2][1]) * (lines[1][0] - lines[0][0])) - ((lines[3][0] - lines[2][0]) * (lines[1][1] - lines[0][1]));
        if (denom == 0) {
            return false;
        }
        // time is the position along the first line in 8.8, 256 at lines[1], unclamped so the
        // point may lie off either segment: (0,0)-(10,0) with (5,-5)-(5,5) gives num 50, denom
        // 100, time 128, point (5,0).
        int time = (num << 8) / denom;
        results[0] = lines[0][0] + ((time * (lines[1][0] - lines[0][0])) >> 8);
        results[1] = lines[0][1] + ((time * (lines[1][1] - lines[0][1])) >> 8);
        return true;
    }

    /**
     * Load image from byte buffer.
     */
    public static Image loadImageFromBuffer(byte[] tempArr, byte[] data, int imageLength, int chunkIndex) {
        // Header bytes 0..1 give the patch offset in tempArr and 4..5 the chunk size; chunk k
        // starts at 8 + size*k, so size 100, chunk 2 starts at 208, and tempArr must already hold
        // the rest of the image.
        int size = ((data[4] & 0xFF) | ((data[5] & 0xFF) << 8));
        System.arraycopy(data, 8 + size * chunkIndex, tempArr, ((data[0] & 0xFF) | ((data[1] & 0xFF) << 8)), size);
        return Image.createImage(tempArr, 0, imageLength);
    }

    /**
     * Sort arrays using insertion sort.
     */
    public static void sortPairs(int len, int[] keys, int[] values) {
        // Entry 0 is never compared or moved; keys 1..len-1 sort ascending with values following,
        // and strict > keeps equal keys in order, so [9,3,1] becomes [9,1,3].
        for (int i = 2; i < len; i++) {
            int key = keys[i];
            int value = values[i];
            int j = i - 1;
            while (j > 0 && keys[j] > key) {
                keys[j + 1] = keys[j];
                values[j + 1] = values[j];
                j--;
            }
            keys[j + 1] = key;
            values[j + 1] = value;
        }
    }

    public GameUtil(GameMIDlet owner) {
        midlet = owner;
    }
}
