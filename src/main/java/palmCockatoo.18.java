/*
 * Match-screen code on a Canvas: it loads replay and pointer assets, builds team kit textures for
 * 3D meshes by recolouring a paletted PNG in memory, records every player and the ball into a ring
 * buffer each frame, and draws outlined text centred on the screen. setupStage takes a stage
 * number: 0 prepares render state and scene textures, 1 builds the kit appearances, and 4
 * allocates the snapshot buffers; any exception there sets errorFlag. buildKitImage and
 * buildPaletteImage overwrite the PLTE bytes of the PNG they are given and rewrite its CRC with
 * crc32, so Image.createImage still accepts the altered file. pushSnapshot needs stage 4 to have
 * run with reset set, since moveBuffer is only allocated there.
 */
import com.cyreria.GameMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexBuffer;

public class palmCockatoo extends Canvas implements Runnable {
    public static FIFA2007 app;
    public static dalmatian engine;
    public static int keyState;
    /**
     * Indexed by team (0..1), player (0..10) and field; pushSnapshot reads fields 0, 1, 2, 17, 22
     * and 23.
     */
    private static int[][][] units;
    private static int phase;
    public static int[][] birdConfig;
    private static int[] ballState;
    private static int activeSide;
    public static int gameMode;
    private static int animIndex = 0;
    private static int frameIndex2;
    public static boolean exitRequested;
    public static boolean flipped = false;

    public static char[][] fontGlyphs;
    public static char[][][] glyphTable;
    /**
     * One row of five colours per team; setupStage case 1 copies a row into the kit palette and
     * swaps its first two entries.
     */
    private static int[][] carColors = new int[][]{{16777215, 16711680, 16711680, 16711680, 16711680}, {16777215, 2236962, 2236962, 2236962, 2236962}};
    private static int errorFlag;
    private static Image ballImage;
    private static byte[] ballData;
    public static int colorSet = 4;
    public static int variant = 2;
    private static Image pointersImage;
    private static byte[] frameData;
    private static short[] pointerState;
    private static int bufOffset = 0;
    private static int ballIndex = 0;
    private static boolean promptActive = false;

    private static int[][] slotTable2 = new int[32][3];

    private static boolean overlayShown = false;
    private static PolygonMode polygonMode;
    private static CompositingMode compositingMode;
    private static Mesh mesh;
    private static Appearance appearance3;
    private static Transform ballTransform;
    private static Texture2D spriteTexture;
    private static VertexBuffer[] vertexBuffers;

    private static Image2D backImage;
    private static Texture2D backTexture;


    private static Mesh[] meshes;
    private static Appearance[][][] appearances;
    private static int frameIndex = 0;
    private static int frameCounter = 0;

    /**
     * Ring of 6500 ints that holds 5-int records; pushSnapshot writes into it.
     */
    private static int[] moveBuffer;
    /**
     * Next write index in moveBuffer; it is always a multiple of 5 below 6500.
     */
    private static int bufferPos;
    private static Image background2;
    private static byte[] ifBuffer;

    private static Image[] images;
    private static byte[] layoutBytes;
    private static int currentStage = -1;
    private static int[] cache;
    private static byte jState;
    private static byte credits;
    private static byte[] headerBytes;
    private static int[] bonusTable;

    // Appends a frame marker, one record per player and one for the ball to the ring buffer.
    private static void pushSnapshot() {
        // A record whose first int is -32768 marks the start of a snapshot, with its other fields
        // zeroed.
        moveBuffer[bufferPos + 0] = -32768;
        moveBuffer[bufferPos + 1] = 0;
        moveBuffer[bufferPos + 2] = 0;
        moveBuffer[bufferPos + 3] = 0;
        // 6500 is 1300 records of 5 ints, so the wrap always falls on a record boundary and
        // bufferPos + 4 never passes index 6499.
        bufferPos = (bufferPos + 5) % 6500;

        for(int i = 0; i < 2; ++i) {
            for(int j = 0; j < 11; ++j) {
                // Player ids run from 0 to 21 (team 0 takes 0..10, team 1 takes 11..21), so they
                // never clash with the ball id 22 or the marker.
                moveBuffer[bufferPos + 0] = i * 11 + j;
                moveBuffer[bufferPos + 1] = units[i][j][0];
                moveBuffer[bufferPos + 2] = units[i][j][1];
                moveBuffer[bufferPos + 3] = units[i][j][2];
                // Packs three values into one int: field 17 goes in the high bits and fields 23
                // and 22 get a byte each, so those two must stay within 0..255 to be read back
                // separately.
                moveBuffer[bufferPos + 4] = units[i][j][17] << 16;
                moveBuffer[bufferPos + 4] |= units[i][j][23] << 8;
                moveBuffer[bufferPos + 4] |= units[i][j][22];
                bufferPos = (bufferPos + 5) % 6500;
            }
        }

        // The ball record copies only three ball values and leaves slot 4 untouched. Each snapshot
        // takes 1 + 22 + 1 = 24 records, or 120 ints.
        moveBuffer[bufferPos + 0] = 22;
        moveBuffer[bufferPos + 1] = ballState[0];
        moveBuffer[bufferPos + 2] = ballState[1];
        moveBuffer[bufferPos + 3] = ballState[2];
        bufferPos = (bufferPos + 5) % 6500;
    }

    /**
     * Each stage fills a different part of the shared state. Stages other than 0, 1, 4 and 5 do
     * nothing, and any exception from a stage sets errorFlag to 1 instead of propagating.
     */
    private static void setupStage(int stage, boolean reset) {
        int[] baseColors = new int[]{16630723, 7820353};
        int[] altColors = new int[]{15654246, 7820353, 2236962, 13265186};
        int[] palette = new int[10];
        int i;
        int j;

        try {
            switch(stage){
                case 0:
                    initRenderState();       loadBasicScene();        buildScenes();
                    loadTileTable();
                    // variant selects one of four textures per colour set: with colorSet 4 and
                    // variant 2, loadTexture receives 4 * 4 + 2 = 18.
                    variant = randomInRange(0, 3, 3);
                    loadBackgrounds(colorSet);
                    loadTexture(colorSet * 4 + variant);
                    // Only game modes 1, 2 and 5 raise promptActive, which drawLabels checks.
                    if (gameMode == 1 || gameMode == 5 || gameMode == 2) {
                        promptActive = true;
                    }
                    break;
                case 1:
                    int k;
                    try {
                    	appearances = null;
                    	
                    	// Appearances are indexed by team (2), base colour (2) and alternate
                    	// colour (4), which gives 16 textures built below.
                    	appearances = new Appearance[2][2][4];
                    	
                        for(i = 0; i < 2; ++i) {
                            for(j = 0; j < 2; ++j) {
                                for(k = 0; k < 4; ++k) {
                                	appearances[i][j][k] = new Appearance();
                                	appearances[i][j][k].setPolygonMode(polygonMode);
                                	appearances[i][j][k].setCompositingMode(compositingMode);
                                	appearances[i][j][k].setMaterial(null);
                                }
                            }
                        }
                    	// kitData is one buffer shared by all 16 buildKitImage calls; each call
                    	// overwrites its palette bytes before decoding.
                    	byte[] kitData = pika.loadBytes("/player.png", 2072);
                        for(i = 0; i < 2; ++i) {
                            for(j = 0; j < carColors[0].length; ++j) {
                                palette[j] = carColors[i][j];
                            }
                            int temp = 1;
                            int[] buf = new int[8];
                            // With temp fixed at 1, these three loops swap palette[0] and
                            // palette[1]: a team row {A, B, B, B, B} becomes {B, A, B, B, B}.
                            for(k = 0; k < temp; ++k) {
                                buf[k] = palette[temp * 0 + k];
                            }
                            for(k = 0; k < temp; ++k) {
                                palette[temp * 0 + k] = palette[temp * 1 + k];
                            }
                            for(k = 0; k < temp; ++k) {
                                palette[temp * 1 + k] = buf[k];
                            }
                            for(j = 0; j < 2; ++j) {
                            	// For colour sets 4, 3 and 0, entry 5 takes the team's fourth
                            	// colour; for other sets it follows the base colour. If it ends up
                            	// equal to palette[1], buildKitImage shades it in steps of 12
                            	// rather than 15.
                            	if (palmCockatoo.colorSet == 4 
                            			|| palmCockatoo.colorSet == 3 
                            			|| palmCockatoo.colorSet == 0) {
                            		palette[5] =  carColors[i][3];
                            	} else {
                            		palette[5] =  baseColors[j];
                            	}
                                palette[6] =  baseColors[j];
                                for(k = 0; k < 4; ++k) {
                                    System.gc();
                                    // palette[7] and palette[8] are never set here. buildKitImage
                                    // gives those indexes no shades, so their values do not
                                    // matter.
                                    palette[9] =  altColors[k];
                                	Image isrc = buildKitImage(kitData, 2072, palette);
                                	Image2D compressedImage2D = new Image2D(Image2D.RGB, isrc);                                	
                                	Texture2D compressedTexture = new Texture2D(compressedImage2D);
                                	appearances[i][j][k].setTexture(0, compressedTexture);
                                }
                            }
                        }

                    } catch (Exception e) {
                        // deliberately throws so the outer handler sets errorFlag
                        int fail = 5 / 0;
					}

                    break;
                case 4:
                    // Only a reset allocates new buffers and zeroes credits. Without one, the
                    // existing moveBuffer, cache and bonusTable are kept.
                    if (reset) {
                        moveBuffer = null;
                        moveBuffer = new int[6500];
                        cache = null;
                        bonusTable=null;
                        headerBytes = null;
                        System.gc();
                        cache = new int[30000];
                        bonusTable = new int[120];
                        headerBytes = new byte[4];
                        credits=0;
                    }

                    System.gc();
                    break;
                case 5:
                    System.gc();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            errorFlag = 1;   
        }

    }

    private static void resetRenderState(boolean reset) {
        try {
            unloadBackgrounds();     releaseResources();     releaseResources();     System.gc();
        } catch (Exception e) {
        }

    }

    /**
     * Assets load in a fixed order inside a single try. If one load fails, the rest are skipped
     * and their fields stay null, because the exception is swallowed.
     */
    private static void loadResources() {
        int i = 0;

        try {
        	frameData = pika.loadBytes("/pointers.bin", 72);
        	pointersImage = GameMIDlet.createMIDletImage("/pointers.png");
        	pointerState = new short[6];
        	ballImage = GameMIDlet.createMIDletImage("/freekick.png");
        	ballData = pika.loadBytes("/freekick.bin", 24);
        	background2 = GameMIDlet.createMIDletImage("/replay_icons.png");
        	ifBuffer = pika.loadBytes("/replay_icons.bin", 8);
        	images = new Image[4];
        	byte[] bp = pika.loadBytes("/replaypal.bin", 144);
        	byte[] bi = pika.loadBytes("/replay.png", 255);
        	// Only images[0] and images[1] are built here, each with a different palette index
        	// from replaypal.bin; the other two slots stay null.
        	for(i = 0; i < 2; ++i) {
        		images[i] = pika.createPalettedImage(bi, bp, 255, i);
        	}
        	layoutBytes = pika.loadBytes("/replay.bin", 16);
        	bp = null;
        	bi = null;
        	System.gc();
        } catch (Exception e) {
        }

    }

    private static void clearPending() {
    }

    private static void releaseBuffers() {
    }

	// Rewrites the PLTE chunk of the PNG in pngSrc from the palette and recomputes its CRC.
	public static Image buildPaletteImage(byte[] pngSrc, int offset, int[] palette) {
		// Takes the pngSrc array itself rather than a copy, so the caller's bytes are changed.
		// offset is the number of bytes handed to Image.createImage.
		Image image = null;
		byte[] data = pngSrc;
		// 41 is where the PLTE data starts when that chunk directly follows the 8-byte PNG
		// signature and the 25-byte IHDR chunk; the 4 bytes at 33..36 hold its length.
		int PLT_OFFSET = 41;
		int BASIC_COLOR_SET_SIZE = 10;
		int SHADE_COLOR_SET_SIZE = 3;
		int ctr = PLT_OFFSET;
		int cs = 0;
		// ps counts bytes, starting at 3, so palette entry 0 is never rewritten.
		int ps = 3;
		int len = (data[PLT_OFFSET - 8] & 0xFF) << 24
				| (data[PLT_OFFSET - 7] & 0xFF) << 16
				| (data[PLT_OFFSET - 6] & 0xFF) << 8
				| (data[PLT_OFFSET - 5] & 0xFF);
		// Colour i fills 3 shade entries, except colour 6, which fills 6. Colour 7 skips 1 entry
		// and colour 8 skips 2, keeping their original bytes. That is 30 entries after the first
		// one.
		for (int i = 0; i < BASIC_COLOR_SET_SIZE; ++i) {
			int k = 3;
			if (i == 6) {
				k = 6;
			} else if (i == 8) {
				k = 2;
			} else if (i == 7) {
				k = 1;
			}
			for (int j = 0; j < k; ++j) {
				if ((i != 7) && (i != 8)) {
					for (int t = 0; t < SHADE_COLOR_SET_SIZE; ++t) {
						int datum = (palette[cs] >> (8 * (SHADE_COLOR_SET_SIZE - 1 - t))) & 0xFF;
						// Three-shade colours are darkened by (50 - 10j) * j, that is 0, 40 and
						// 60, so a channel of 200 gives 200, 160 and 140. Six-shade colours drop
						// by 25 per step if the channel is above 80, else by 15. Results are
						// clamped at 0.
						datum = datum - ((k == 6) ? (datum > 80 ? 25 * j : 15 * j) : ((50 - 10 * j) * j));
						if (datum < 0)
							datum = 0;
						// Bytes past the chunk's declared length are never written, so a short
						// palette keeps the CRC field intact.
						if (ps < len)
							data[PLT_OFFSET + ps + t] = (byte) (datum & 0xFF);
					}
					ps += SHADE_COLOR_SET_SIZE;
				} else {
					ps += SHADE_COLOR_SET_SIZE;
				}
			}
			++cs;
		}
	
		// pos is the PLTE CRC field, which sits right after len data bytes; the CRC is stored
		// there big-endian.
		int pos = PLT_OFFSET + len;
		int crc = crc32(data, ctr, pos);
	
		data[pos + 0] = (byte) ((crc >> 24) & 0xFF);
		data[pos + 1] = (byte) ((crc >> 16) & 0xFF);
		data[pos + 2] = (byte) ((crc >> 8) & 0xFF);
		data[pos + 3] = (byte) ((crc >> 0) & 0xFF);
	
		try {
			image = Image.createImage(data, 0, offset);
		} catch (Exception e) {
		}
		return image;
	}
	
	// Rewrites the PLTE chunk of the kit PNG from the palette, adds the colour set's extra entry and recomputes the CRC.
	public static Image buildKitImage(byte[] pngSrc, int offset, int[] palette) {
		Image image = null;
		byte[] data = pngSrc;
		int PLT_OFFSET = 41;
		int BASIC_COLOR_SET_SIZE = 10;
		int SHADE_COLOR_SET_SIZE = 3;
		int ctr = PLT_OFFSET;
		int cs = 0;
		// ps counts whole palette entries here, so writes go to PLT_OFFSET + ps * 3.
		int ps = 0;
		int len = (data[PLT_OFFSET - 8] & 0xFF) << 24
				| (data[PLT_OFFSET - 7] & 0xFF) << 16
				| (data[PLT_OFFSET - 6] & 0xFF) << 8
				| (data[PLT_OFFSET - 5] & 0xFF);
		// Colours 0..6 and 9 get 8 shades each. Colour 7 skips 8 entries and colour 8 adds none.
		// So colour 9 fills entries 64..71, and the extra colour below lands at entry 72.
		for (int i = 0; i < BASIC_COLOR_SET_SIZE; ++i) {
			int k = 8;
			if (i == 8) {
				k = 0;
			} else if (i == 7) {
				k = 0;
				ps += 8;
			}
			for (int j = 0; j < k; ++j) {
				for (int t = 0; t < SHADE_COLOR_SET_SIZE; ++t) {
					int datum = (palette[cs] >> (8 * (SHADE_COLOR_SET_SIZE - 1 - t))) & 0xFF;
					// Each shade step j subtracts 12 * j for colour 6, colour 9, and colour 5 when
					// it equals palette[1]; the other colours subtract 15 * j. At j = 7 a channel
					// of 100 drops by 105 and is clamped to 0.
					datum = datum - (((i != 6) && !(i == 5 && palette[5] == palette[1])) ? ((i == 9) ? (12 * j)
							: (15 * j)) : (12 * j));
					if (datum < 0)
						datum = 0;
					data[PLT_OFFSET + ps * 3 + t] = (byte) (datum & 0xFF);
				}
				++ps;
			}
			++cs;
		}
	
		// Colour sets outside 0..4 leave this extra entry at 0.
		int color = 0;
		switch (colorSet) {
		case 0:
			color = 7171121;
			break;
		case 1:
			color = 6457946;
			break;
		case 2:
			color = 6786611;
			break;
		case 3:
			color = 7900769;
			break;
		case 4:
			color = 5732919;
			break;
		default:
		}
	
		// Unlike buildPaletteImage, this write is not checked against len, so the chunk must hold
		// at least 73 entries.
		for (int t = 0; t < SHADE_COLOR_SET_SIZE; ++t) {
			data[PLT_OFFSET + ps * 3 + t] = (byte) (color >> (8 * (SHADE_COLOR_SET_SIZE - 1 - t)) & 0xFF & 0xFF);
		}
	
		int pos = PLT_OFFSET + len;
		int crc = crc32(data, ctr, pos);
	
		data[pos + 0] = (byte) ((crc >> 24) & 0xFF);
		data[pos + 1] = (byte) ((crc >> 16) & 0xFF);
		data[pos + 2] = (byte) ((crc >> 8) & 0xFF);
		data[pos + 3] = (byte) ((crc >> 0) & 0xFF);
	
		try {
			image = Image.createImage(data, 0, offset);
		} catch (Exception e) {
		}
		return image;
	}

    // CRC-32 over the chunk type (the 4 bytes before offset) and the data up to end.
    private static int crc32(byte[] data, int offset, int end) {
        // Stepping back 4 bytes makes the checksum cover the chunk type plus its data, as PNG
        // requires for a chunk CRC.
        offset -= 4;
        int size = end - offset;
        // Starting at all ones and complementing the result are the standard CRC-32 pre- and
        // post-conditioning.
        int crc = -1;

        for(int i = 0; i < size; ++i) {
            // & binds tighter than ^, so this is the low byte of crc XOR the unsigned data byte.
            int b = (crc ^ data[i + offset] & 255) & 255;

            for(int j = 0; j < 8; ++j) {
                if ((b & 1) != 0) {
                    // The constant is the CRC-32 polynomial in reflected form; the eight shifts
                    // work out the table value for one byte without a lookup table.
                    b = -306674912 ^ b >>> 1;
                } else {
                    b >>>= 1;
                }
            }

            crc = b ^ crc >>> 8;
        }

        return ~crc;
    }

    /**
     * The clip of 176 by 208 makes 88 and 104 the centre. Every label is drawn four times in
     * colour 3 at diagonal 1-pixel offsets, then once on top at the centre, which gives an
     * outline.
     */
    private static void drawLabels(Graphics g) {
        int height = 0;
        int color = -1;
        height = dalmatian.getLineHeight(0);
        g.setClip(0, 0, 176, 208);
        int i;
        int j;
        int k;
        int fg;
        char[] chars;
        if (promptActive || phase != 0) {
            // Draws only when the prompt is active, phase is 0 and gameMode is 1; otherwise this
            // branch draws nothing and color stays -1. flipped swaps which glyph row goes above
            // centre and which goes below.
            if (promptActive && phase == 0 && gameMode == 1) {
                i = 0;

                // Finds the text length by scanning for a 0 char with no bounds check, so each
                // fontGlyphs row must contain a terminator.
                for(j = flipped ? 1 : 0; fontGlyphs[j][i] != 0; ++i) {
                    ;
                }

                chars = new char[i];

                for(k = 0; k < i; ++k) {
                    chars[k] = fontGlyphs[j][k];
                }

                fg = 1;
                palmCockatoo.engine.drawChars(g, 89, 104 - height + 1, 0, chars, 0, chars.length, 3, 255, fg);
                palmCockatoo.engine.drawChars(g, 89, 104 - height - 1, 0, chars, 0, chars.length, 3, 255, fg);
                palmCockatoo.engine.drawChars(g, 87, 104 - height + 1, 0, chars, 0, chars.length, 3, 255, fg);
                palmCockatoo.engine.drawChars(g, 87, 104 - height - 1, 0, chars, 0, chars.length, 3, 255, fg);
                palmCockatoo.engine.drawChars(g, 88, 104 - height, 0, chars, 0, chars.length, fg, 255, fg);
                i = 0;

                for(j = flipped ? 0 : 1; fontGlyphs[j][i] != 0; ++i) {
                    ;
                }

                chars = new char[i];

                for(k = 0; k < i; ++k) {
                    chars[k] = fontGlyphs[j][k];
                }

                fg = 1;
                palmCockatoo.engine.drawChars(g, 89, 104 + height + 1, 0, chars, 0, chars.length, 3, 255, fg);
                palmCockatoo.engine.drawChars(g, 89, 104 + height - 1, 0, chars, 0, chars.length, 3, 255, fg);
                palmCockatoo.engine.drawChars(g, 87, 104 + height + 1, 0, chars, 0, chars.length, 3, 255, fg);
                palmCockatoo.engine.drawChars(g, 87, 104 + height - 1, 0, chars, 0, chars.length, 3, 255, fg);
                palmCockatoo.engine.drawChars(g, 88, 104 + height, 0, chars, 0, chars.length, fg, 255, fg);
                // Setting color makes the block at the end draw the formatted text on the centre
                // line, between the two prompt lines.
                color = 7;
            }
        } else if (animIndex >= 0) {
            i = 0;
            // Picks glyphTable row 0 when birdConfig[0][0] is 1, otherwise row 1. ballIndex
            // chooses every third entry, and it is drawn one line above y 52.
            if (birdConfig[0][0] != 1) {
                i = 1;
            }

            chars = glyphTable[i][ballIndex * 3 + 0];

            for(j = 0; j < chars.length && chars[j] != 0; ++j) {
                ;
            }

            k = 1;
            palmCockatoo.engine.drawChars(g, 89, 52 - height + 1, 0, chars, 0, j, 3, 255, k);
            palmCockatoo.engine.drawChars(g, 89, 52 - height - 1, 0, chars, 0, j, 3, 255, k);
            palmCockatoo.engine.drawChars(g, 87, 52 - height + 1, 0, chars, 0, j, 3, 255, k);
            palmCockatoo.engine.drawChars(g, 87, 52 - height - 1, 0, chars, 0, j, 3, 255, k);
            palmCockatoo.engine.drawChars(g, 88, 52 - height, 0, chars, 0, j, k, 255, k);
        }

        if (color >= 0) {
            chars = dalmatian.textBuffer;
            // Fills the shared dalmatian.textBuffer by calling formatText with 13 and color; the
            // length is then taken up to the first 0 char or the end of the array.
            dalmatian.formatText(chars, 0, 13, color);

            for(i = 0; i < chars.length && chars[i] != 0; ++i) {
                ;
            }

            j = 1;
            palmCockatoo.engine.drawChars(g, 89, 104 + 1, 0, chars, 0, i, 3, 255, j);
            palmCockatoo.engine.drawChars(g, 89, 104 - 1, 0, chars, 0, i, 3, 255, j);
            palmCockatoo.engine.drawChars(g, 87, 104 + 1, 0, chars, 0, i, 3, 255, j);
            palmCockatoo.engine.drawChars(g, 87, 104 - 1, 0, chars, 0, i, 3, 255, j);
            palmCockatoo.engine.drawChars(g, 88, 104, 0, chars, 0, i, j, 255, j);
        }

    }


    private static void handleExitFlag() {
        // Bit 0x40 of keyState, or an earlier request, latches exitRequested. keyState is cleared
        // so the same press is not handled again.
        if ((keyState & 0x40) != 0 || exitRequested) {
            exitRequested = true;
            keyState = 0;
        }

        if (exitRequested) ;
        // Exceptions from updateState2 and releaseBuffers are swallowed separately, so a failure
        // in the first does not stop the second.
        try {
            updateState2();
        	
            for(int i = 0; i < 10; ++i) {
            }
        } catch (Exception e) {
        }

        try {
            releaseBuffers();
        } catch (Exception e) {
        }
        
    }

    public static void configureMoreGames() {
        String wapServerURL = null;
        // Fixed at 1, so only the URL property decides whether WAP mode is possible.
        byte wapBrowserAvailable = 1;
        String operatingMode = GameMIDlet.getAppProperty("MoreGames_Impl");
        if (operatingMode == null) {
            operatingMode = "off";
        } else {
            // Matching ignores case. Any value other than static, wap or wapstatic switches the
            // feature off.
            operatingMode = operatingMode.toLowerCase();
            if (!operatingMode.equals("static") && !operatingMode.equals("wap") && !operatingMode.equals("wapstatic")) {
                operatingMode = "off";
            } else {
                wapServerURL = GameMIDlet.getAppProperty("MoreGames_WAP_URI");
                if (operatingMode.equals("wap") && (wapBrowserAvailable == 0 || wapServerURL == null || wapServerURL.trim().equals(""))) {
                    operatingMode = "off";
                }

                // wapstatic becomes wap when a non-blank URL exists, else static. For example,
                // "WapStatic" with a blank URI gives static and mode 0.
                if (operatingMode.equals("wapstatic")) {
                    if (wapBrowserAvailable != 0 && wapServerURL != null && !wapServerURL.trim().equals("")) {
                        operatingMode = "wap";
                    } else {
                        operatingMode = "static";
                    }
                }
            }
        }

        // Maps the mode to -1 for off, 0 for static and 1 for wap, and passes the URL along only
        // for wap.
        if (operatingMode.equals("off")) {
            dalmatian.moreGamesMode = -1;
        } else if (operatingMode.equals("static")) {
            dalmatian.moreGamesMode = 0;
        } else {
            dalmatian.moreGamesMode = 1;
            dalmatian.moreGamesUrl = wapServerURL;
        }

    }
  
}
