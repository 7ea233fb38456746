/*
 * Runs a full-screen canvas game: run() on the game thread dispatches on screenId to an update
 * step each frame, then repaint makes paint() dispatch on the same screenId. changeState is the
 * one place that switches screenId and does each screen's setup. The constructor enters screen 0,
 * which loads keys, sounds and assets. Screen 2 then cycles logos and hands over to screen 4. Key
 * presses become action bits in the shared static keyState through keyMap, and runScript reads
 * command bytes from resourceData that set unit and ball values or wait for keys.
 */
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexArray;

/**
 * Every field is static and shared between the game thread (run) and the UI callbacks (paint, key
 * and show/hide handlers). Only startThread and stopThread are synchronized.
 */
public class palmCockatoo extends Canvas implements Runnable {
    public static FIFA2007 app;
    public static pika imageLoader;
    public static dalmatian engine;
    public static mannikin soundPlayer;
    private static boolean initialized;
    public static Thread gameThread;
    /**
     * Has 256 entries indexed by the key code masked to a byte, so negative codes wrap, e.g. -3
     * becomes 253. It stays null until updateLoading builds it, which is why keyPressed checks for
     * null.
     */
    private static byte[] keyMap;
    /**
     * Holds the bits of the most recent key only. changeState, showNotify, most key releases and
     * the per-frame menu handling clear it.
     */
    public static int keyState;

    private static int[][][] units;
    /**
     * Used with startTime, phase and pausePhase: on resume, changeState(6) rewinds startTime by
     * phase*stepMillis plus pausePhase*pauseStepMillis.
     */
    private static int stepMillis;
    private static int pauseStepMillis;
    private static int startTime;
    private static int phase;
    private static int pausePhase;
    private static int aggression;
    public static int[][] birdConfig;
    private static int[] ballState;
    private static int chargeLevel;
    private static int bonusTime;
    private static int selectedSide;
    public static int gameMode;
    public static int choiceFlag;
    private static int suspendTime;
    private static int actionTimer;
    public static int difficulty;
    public static int awayGoals;
    private static int[] closestFront;
    private static int[] altEntity;
    private static boolean finished;
    private static boolean fireB;
    private static boolean shotQueued;

    /**
     * Command bytes for runScript; checksum serves as the read position into this array.
     */
    private static byte[] resourceData;
    private static int level = 1;
    /**
     * Counted down once per runScript call; only a positive value makes a call stop early.
     */
    private static int scriptDelay;
    private static int checksum;
    private static int messageStep;
    private static int argA;
    private static int argB;
    private static int argC;
    private static int argD;
    private static int currentBank;
    private static int messageState = 0;
    private static int sceneTimer = 0;
    private static boolean active = true;
    private static boolean scriptFlag = false;
    private static boolean inputSeen = false;
    public static boolean exitRequested;
    private static int inputFlags;
    public static int countdown;
    public static int screenId;
    public static int menuIndex;
    public static boolean finishSignaled = false;

    private static String[] soundNames = {
            "whistle1",
            "whistle2",
            "crowd"
    };
    private static String[] musicNames = {"music"};
    public static char[][] fontGlyphs;
    public static char[][][] glyphTable;
    public static long frameTimeMillis;

    public static byte[][] sequenceTable = {{1, 1, 4, 8, 4, 8, -1}, {2, 2, 4, 8, 4, 8, -1},
            {2, 2, 2, 1, 1, 1, 4, 4, 8, 8, 2, -1}};
    public static byte[] sequenceIndex = {0, 0, 0};
    public static boolean[] sequenceMatched = {false, false, false, false, false, false};
    public static boolean konamiSucceeded = false;
    private static char[] nameBuffer;
    public static boolean assetsLoaded = false;
    private static int[][] slotData = new int[32][3];
    private static int slotCount = 0;

    private static Material primaryMaterial;
    private static Transform worldTransform;
    private static Transform objectTransform;
    private static Appearance primaryAppearance;
    private static Material secondaryMaterial;
    private static Transform modelTransform;
    private static Appearance secondaryAppearance;
    private static Transform cameraTransform;
    private static Camera camera;
    private static VertexArray[] vertexArrays;
    private static VertexArray[] secondaryVertexArrays;
    private static Image2D textureImage;
    private static Texture2D texture;
    private static Appearance texturedAppearance;
    private static Mesh[] meshes;
    private static Appearance[][][] appearances;
    private static int activeMesh = 0;
    private static boolean modelsReady = false;
    private static byte modelState;
    private static byte[] modelData;
    private static Image[] images;
    private static byte[] layoutBytes;
    private static int selectedIndex = -1;
    private static boolean reloadPending = false;
    private static char[] charBuffer;
    private static byte[] extraData;

    // Runs script commands until one of them sets a delay or waits for input.
    private static void runScript() {
        // The decrement runs on every call, so a delay of N set by opcode 15 makes the next N-1
        // calls return early and lets the Nth resume. With no delay pending, the counter just
        // drifts below zero.
        if (--scriptDelay > 0) {
            return;
        }

        while (true) {
            // Each command is one opcode byte followed by its operands, and checksum always ends
            // past them, so several commands can run back to back within one call.
            messageStep = resourceData[checksum++];
            switch (messageStep) {
            case 16: // stop
                messageState = 5;
                return;
            case 1: // store value in array
                // These operands are masked to 0..255, while the other opcodes read signed bytes.
                // The stored value is argC shifted left by argD, e.g. 3 and 2 give 12.
                argA = resourceData[checksum++] & 0xFF;
                argB = resourceData[checksum++] & 0xFF;
                argC = resourceData[checksum++] & 0xFF;
                argD = resourceData[checksum++] & 0xFF;
                units[currentBank][argA][argB] = argC << argD;
                break;
            case 2: // store value in ball state
                // Signed operands: ballState slot argA gets argB << argC.
                argA = resourceData[checksum++];
                argB = resourceData[checksum++];
                argC = resourceData[checksum++];
                ballState[argA] = argB << argC;
                break;
            case 3: // select array
                currentBank = resourceData[checksum++];
                break;
            case 5: // select a unit
                argA = resourceData[checksum++];
                selectUnit(units[currentBank][argA], currentBank);
                break;
            case 6:
                argA = resourceData[checksum++];
                argB = resourceData[checksum++];
                // ballState[18] packs side and unit: the low bit picks the side and the rest picks
                // the index, e.g. 7 gives units[1][3]. Slot 28 of that unit gets argA<<1 |
                // currentBank, e.g. argA 4 in bank 1 gives 9.
                int pos = ballState[18];
                units[pos & 1][pos >> 1][28] = argA << 1 | currentBank;
                copyRange(units[pos & 1][pos >> 1], ballState, 0, 2);
                // Any argB other than 0 or 1 sets neither flag; only opcode 0 clears them again.
                if (argB == 0) {
                    finished = true;
                } else if (argB == 1) {
                    fireB = true;
                }
                break;
            case 7: { // controls
                boolean success = false;
                inputSeen = true;
                argA = resourceData[checksum++];

                // For argA 0 and 1, holding key bit 16 adds 20 to chargeLevel per call, up to 100.
                // Once it is above 50 while still held, the bit is dropped so the command
                // resolves. Argument 0 needs a release below 50 and argument 1 needs 50 or more; a
                // wrong level resets to 0 and the wait goes on. Example, argA 1 held from 0: 20,
                // 40, 60, then on the fourth call the bit is dropped and 60 succeeds.
                if (argA == 0 || argA == 1) {
                    if ((keyState & 0x10) != 0 && chargeLevel > 50) {
                        keyState &= ~0x10;
                    }
                    if ((keyState & 0x10) != 0 && chargeLevel != 100) {
                        chargeLevel += 20;
                        if (chargeLevel > 100) {
                            chargeLevel = 100;
                        }
                    } else if (chargeLevel != 0) {
                        if (argA == 0 && chargeLevel < 50) {
                            success = true;
                        } else if (argA == 1 && chargeLevel >= 50) {
                            success = true;
                        } else {
                            chargeLevel = 0;
                        }
                    }
                }
                // Same scheme for argA 2 and 3, using key bit 32 and bonusTime; opcode 8 later
                // copies bonusTime into aggression.
                if (argA == 2 || argA == 3) {
                    if ((keyState & 0x20) != 0 && bonusTime > 50) {
                        keyState &= ~0x20;
                    }
                    if ((keyState & 0x20) != 0 && bonusTime != 100) {
                        bonusTime += 20;
                        if (bonusTime > 100) {
                            bonusTime = 100;
                        }
                    } else if (bonusTime != 0) {
                        if (argA == 2 && bonusTime < 50) {
                            success = true;
                        } else if (argA == 3 && bonusTime >= 50) {
                            success = true;
                        } else {
                            bonusTime = 0;
                        }
                    }
                }

                // Argument 4 succeeds as soon as bit 32 is set, with no charging.
                if (argA == 4 && (keyState & 0x20) != 0) {
                    success = true;
                }

                if (!success) {
                    // Stepping back over the opcode and its single operand makes the same command
                    // run again on the next call, which is how the script waits.
                    checksum -= 2;
                    // introPlayed is set before opening menu 2, so only the first failed wait in
                    // opcode 4 or 7 opens it.
                    if (!introPlayed) {
                        introPlayed = true;
                        messageState = 2;
                        sceneTimer = 50;
                        dalmatian.menuParams[2] = 25;
                        dalmatian.menuParams[3] = level;
                        dalmatian.openMenu(2);
                    }
                    return;
                }

                break;
            }
            case 8:
                argA = resourceData[checksum++];
                argB = resourceData[checksum++];
                int pos1 = ballState[18];
                units[pos1 & 1][pos1 >> 1][28] = argA << 1 | currentBank;
                copyRange(units[pos1 & 1][pos1 >> 1], ballState, 0, 2);

                // Like opcode 6, but instead of setting finished or fireB it queues a shot and
                // takes aggression from the current bonusTime.
                shotQueued = true;
                aggression = bonusTime;
                break;
            case 9:
                argA = resourceData[checksum++];
                // Argument 1 reactivates. Any other value deactivates and opens menu 2 with the
                // same parameters as the waits, without checking introPlayed.
                if (argA == 1) {
                    active = true;
                } else {
                    active = false;
                    messageState = 2;
                    sceneTimer = 50;
                    dalmatian.menuParams[2] = 25;
                    dalmatian.menuParams[3] = level;
                    dalmatian.openMenu(2);
                }
                break;
            case 10:
                argA = resourceData[checksum++];
                applyState(units[currentBank][argA], currentBank, 0, 0, 6 << 3);
                break;
            case 11:
                argA = resourceData[checksum++];
                argB = resourceData[checksum++];
                if (argB == 0) {
                    // Java array assignment keeps a reference to the unit's row, so later writes
                    // through units show through closestFront or altEntity.
                    closestFront = units[currentBank][argA];
                } else if (argB == 1) {
                    altEntity = units[currentBank][argA];
                }
                break;
            case 15: // wait
                argA = resourceData[checksum++];
                argB = resourceData[checksum++];
                // Delay is argA << argB calls, e.g. 3 and 2 give 12. The check after the switch
                // then ends this call.
                scriptDelay = argA << argB;
                break;
            case 4: // wait for a key
                inputSeen = true;
                argA = resourceData[checksum++];
                // An operand of -1 (255 once masked) accepts any non-zero keyState; any other
                // operand needs keyState to equal it exactly, e.g. operand 4 passes only when
                // keyState is 4.
                if (keyState != argA && ((argA & 0xFF) != 255 || keyState == 0)) {
                    checksum -= 2;
                    if (!introPlayed) {
                        introPlayed = true;
                        messageState = 2;
                        sceneTimer = 50;
                        dalmatian.menuParams[2] = 25;
                        dalmatian.menuParams[3] = level;
                        dalmatian.openMenu(2);
                    }
                    return;
                }
                break;
            case 0: // reset
                // Zeroes all 13<<2 = 52 slots of the 11 units on both sides except slots 6, 11, 12
                // and 13, then writes each unit's own index into slot 13.
                for (int j = 0; j < 2; j++) {
                    for (int i = 0; i < 11; i++) {
                        for (int k = 0; k < 13 << 2; k++) {
                            if (k != 12 && k != 11 && k != 6 && k != 13) {
                                units[j][i][k] = 0;
                            }
                        }
                        units[j][i][13] = i;
                    }
                }
                // Clears ballState slots 0 to 20 except 11 and 12.
                for (int i = 0; i < 21; i++) {
                    if (i != 12 && i != 11) {
                        ballState[i] = 0;
                    }
                }

                finished = false;
                fireB = false;
                break;
            default:
                break;
            }

            // A command that set a positive delay ends this call; any other command continues with
            // the next opcode.
            if (scriptDelay > 0) {
                return;
            }
        }
    }

    private static Image logoImage;

    private static void drawLoadingScreen(Graphics g) {
        // inputFlags serves as the logo counter here: the background is white except on the third
        // logo (value 2), which gets black. Anchor 3 is HCENTER|VCENTER, so the logo is centred on
        // the 176x208 area.
        g.setGrayScale(255);
        if (inputFlags == 2)
            g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        if (inputFlags < 3 && logoImage != null)
            g.drawImage(logoImage, 88, 104, 3);
    }

    private static boolean introPlayed;
    private static void updateLogoScreen() {
        // timer holds a millisecond timestamp cut to int. Each 2000 ms the next logo loads, so
        // logos 0, 1 and 2 show in turn before screen 4.
        if ((int) System.currentTimeMillis() - timer > 2000) {
            timer = (int) System.currentTimeMillis();
            inputFlags += 1;
            if (inputFlags >= 3) {
                if (logoImage != null) {
                    logoImage = null;
                    System.gc();
                }
                // bannerId is handed to items 0 to 16 of dalmatian list 2 before the switch to
                // screen 4.
                for (int i = 0; i < 17; i++) {
                    dalmatian.setItem(2, i, bannerId);
                }
                changeState(4);
            } else {
                logoImage = null;
                System.gc();
                logoImage = pika.loadImage("/logo" + inputFlags + ".png", -1);
            }
        } else {
            // Keeps trying the load on each frame while logoImage is null.
            if (logoImage == null) {
                logoImage = pika.loadImage("/logo" + inputFlags + ".png", -1);
            }
        }
    }

    /**
     * Only the loaders are built here; the rest of the loading happens on the game thread through
     * updateLoading once startThread has run.
     */
    public palmCockatoo(FIFA2007 app) {
        setFullScreenMode(true);
        palmCockatoo.app = app;
        soundPlayer = new mannikin(palmCockatoo.app);
        imageLoader = new pika(palmCockatoo.app);
        initialized = true;
        // changeState(0) has no case of its own, so it only clears keys and sets screenId.
        changeState(0);
    }

    public static void updateLoading() {
        // timer starts at 0, so the first call already goes below zero and loads. The same field
        // is a timestamp on screen 2 and is set to 5 by changeState(12).
        if (--timer < 0) {
            loadData();
            clearPending();

            // Each of the 20 glyph entries gets buffers of 17, 3 and 1 chars, in both tables.
            fontGlyphs = new char[2][16];
            glyphTable = new char[2][3 * 20][];
            for (int i = 0; i < 20; i++) {
                glyphTable[0][3 * i + 0] = new char[17];
                glyphTable[0][3 * i + 1] = new char[3];
                glyphTable[0][3 * i + 2] = new char[1];
                glyphTable[1][3 * i + 0] = new char[17];
                glyphTable[1][3 * i + 1] = new char[3];
                glyphTable[1][3 * i + 2] = new char[1];
            }
            rowOffsets = new int[10];

            // key code to action bits
            keyMap = new byte[256];

            mannikin.loadSounds(soundNames, 3, musicNames, 1);

            engine = new dalmatian(FIFA2007.instance);
            configureMoreGames();

            for (int i = 0; i < 256; i++) {
                keyMap[i] = (byte) 0;
            }

            keyMap[50] = (byte) 4; // 2
            keyMap[56] = (byte) 8; // 8
            keyMap[52] = (byte) 1; // 4
            keyMap[54] = (byte) 2; // 6
            keyMap[53] = (byte) 16; // 5
            keyMap[48] = (byte) 16; // 0
            keyMap[48] = (byte) 16; // 0
            keyMap[42] = (byte) 32; // *
            keyMap[35] = (byte) 32; // #

            keyMap[253] = (byte) 1; // left -3
            keyMap[252] = (byte) 2; // right -4
            keyMap[255] = (byte) 4; // up -1
            keyMap[254] = (byte) 8; // down -2
            keyMap[251] = (byte) 16; // -5
            keyMap[250] = (byte) 64; // -6
            keyMap[249] = (byte) 32; // -7

            System.gc();
            // changeState(2) loads logo 0 and stamps timer, but the asset loading below takes
            // time. Stamping timer again at the end makes the first 2000 ms logo period start
            // after loading.
            changeState(2);

            // assetsLoaded keeps resource, render state and model loading to a single pass even if
            // this runs again.
            if (!assetsLoaded) {
                System.gc();
                loadResources();
                initRenderState();
                loadPlayerModel();

                assetsLoaded = true;
                System.gc();
            }
            timer = (int) System.currentTimeMillis();
        }
    }

    /**
     * Synchronized with stopThread; a second call while a thread exists starts nothing.
     */
    public synchronized void startThread() {
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    public synchronized void stopThread() {
        // run checks gameThread at the top of each pass, so the loop ends after the frame in
        // progress.
        gameThread = null;
    }

    public void hideNotify() {
        // exitRequested is taken up by run on screens 3, 6, 15 and 17.
        exitRequested = true;
        countdown = 0;
        mannikin.stopAll();
    }

    public void showNotify() {
        // Lets screen 14 redraw its playback background on the first paint after the canvas is
        // shown again; paint clears the flag after every frame.
        repaintPending = true;
        keyState = 0;
    }

    public void keyRepeated(int keyCode) {}

    public void keyReleased(int keyCode) {
        // On screens 4, 7 and 14 a release keeps the bits, so a quick tap still reaches the next
        // frame's menu handling, which then clears keyState itself.
        switch (screenId) {
        case 4:
        case 7:
        case 14:
            break;
        default:
            keyState = 0;
            break;
        }
    }

    public void keyPressed(int keyCode) {
        // map the key code to action bits
        if (keyMap != null) {
            // Assigns rather than combines, so only the last key's bits remain; masking negative
            // codes gives indices 249 to 255.
            keyState = keyMap[keyCode & 255] & 255;
        }
        if ((keyState & (1 << 7)) != 0) {
            keyState |= 0x20;
            hideNotify();
            showNotify();
        }
    }

    public static int timer;

    public void run() {
        while (gameThread != null) {

            try {
                // This fixed 40 ms sleep falls outside both frameTimeMillis and the 66 ms budget
                // below.
                Thread.sleep(40L);
            } catch (Exception e) {
            }
            if (!isShown())
                exitRequested = true;

            long frameStartTime = System.currentTimeMillis();

            switch (screenId) {
            case 0:
                updateLoading();
                break;
            case 1:
                updateTitle();
                break;
            case 2:
                updateLogoScreen();
                break;
            case 3:
            case 15:
            case 17:
                if (exitRequested) {
                    exitRequested = false;
                    dalmatian.setEnabled(false);
                    changeState(3);
                }
                updateEndCountdown();
                break;
            case 14:
                // Bits 16, 32 or 64 leave screen 14 for 13. changeState clears keyState, so the
                // code below sees no key on that frame.
                if ((keyState & 0x70) != 0) {
                    changeState(13);
                }
            // Screens 14, 7, 4 and 13 fall through into one another and all end in
            // dalmatian.handleKey. Only 14 and 7 track the first two key sequences.
            case 7:
                exitRequested = false;

                if (keyState != 0) {
                    for (int i = 0; i < 2; i++) {
                        // Each sequence keeps its own position: a matching key advances it and any
                        // other key restarts it. When the next entry is the -1 terminator and
                        // konamiSucceeded is set, a sound plays and the matched flag toggles.
                        // Without konamiSucceeded the position rests on the terminator until the
                        // next key, which can never equal -1, resets it.
                        if (keyState == sequenceTable[i][sequenceIndex[i]]) {
                            sequenceIndex[i]++;
                            if (sequenceTable[i][sequenceIndex[i]] < 0 && konamiSucceeded) {
                                mannikin.stopAll();
                                mannikin.play(1, false);

                                sequenceIndex[i] = 0;
                                sequenceMatched[i] = !sequenceMatched[i];
                                if (sequenceMatched[0]) {
                                    phase = 91;
                                    difficulty = 2;
                                    birdConfig[0][8] = birdConfig[1][8] + 1 + 1;
                                    sequenceMatched[0] = false;
                                }
                                if (sequenceMatched[1]) {
                                    if (difficulty <= 2) {
                                        phase = 91;
                                        difficulty = 2;
                                    } else {
                                        phase = 130;
                                        difficulty = 4;
                                    }
                                    birdConfig[0][8] = birdConfig[1][8] = 1;
                                    sequenceMatched[1] = false;
                                }
                            }
                        } else {
                            sequenceIndex[i] = 0;
                        }
                    }
                }
            case 4:
            case 13:
                // The third sequence is tracked only on screen 4 while menu type 1 is at item 1;
                // finishing it sets konamiSucceeded, which the two sequences above need.
                if (keyState != 0 && screenId == 4 && dalmatian.menuType == 1
                        && dalmatian.menuItem == 1) {
                    if (keyState == sequenceTable[2][sequenceIndex[2]]) {
                        sequenceIndex[2]++;
                        if (sequenceTable[2][sequenceIndex[2]] < 0) {
                            konamiSucceeded = true;
                        }
                    } else {
                        sequenceIndex[2] = 0;
                    }
                }
            case 16:
            case 18:
                // Keys are handed to the menu and consumed in the same frame.
                dalmatian.handleKey(keyState);
                keyState = 0;
                break;
            case 5:
                updateCountdown();
                break;

            case 6:
                if (FIFA2007.instance == null) {
                    break;
                }
                if (exitRequested) {
                    exitRequested = false;
                    changeState(7);
                    break;
                }
                try {
                    // Same condition that changeState(6) uses to reopen menu 2, so keys reach that
                    // menu only while it is up.
                    if ((gameMode == 5 && messageState == 2) ||
                            (messageState == 3 && messageStep == 7)) {
                        dalmatian.handleKey(keyState);
                    }
                    // The two large inputFlags values switch screen 6 from live play to
                    // updatePlayback. Exceptions from either are swallowed, so a failing frame is
                    // skipped and the thread keeps running.
                    if (inputFlags != 2097152 && inputFlags != 4194304) {
                        updateGame();
                        // In the 1048576 state, key bit 16 resets actionTimer and is consumed.
                        if (inputFlags == 1048576 && (keyState & 0x10) != 0) {
                            actionTimer = 0;
                            keyState = 0;
                        }
                        break;
                    }
                    try {
                        updatePlayback(inputFlags);
                    } catch (Exception e) {
                    }
                } catch (Exception ex) {
                }
                break;
            default:
                break;
            }
            repaint();
            serviceRepaints();

            // Covers update and paint only.
            frameTimeMillis = System.currentTimeMillis() - frameStartTime;

            // Sleeps out the rest of a 66 ms budget, e.g. a 20 ms frame sleeps 46 ms; a frame that
            // overruns goes straight on.
            long sleepTime = 66L - (System.currentTimeMillis() - frameStartTime);
            if (sleepTime < 0)
                sleepTime = 0;
            try {
                if (sleepTime > 0) {
                    Thread.sleep(sleepTime);
                }
            } catch (Exception e) {
            }

            // paint sets finishSignaled on screen 9, so the app finishes only after the black
            // screen has been drawn.
            if (screenId == 9 && finishSignaled) {
                app.finish();
            }
        }
    }

    public long frameCounter = 0L;

    public void paint(Graphics g) {
        // Wraps at 256, so DeviceControl.setLights(0, 100) is reapplied once every 256 paints.
        frameCounter++;
        frameCounter %= 256;
        if (!isShown())
            return;
        if (frameCounter == 0) {
            DeviceControl.setLights(0, 100);
        }
        boolean ret = false;

        if (initialized && !ret) {
            switch (screenId) {
            case 0:
                g.setClip(0, 0, 176, 208);
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                break;
            case 1:
                drawTitleScreen(g);
                break;
            case 2:
                drawLoadingScreen(g);
                break;
            case 3:
                drawTransitionScreen(g);
                break;
            case 4:
            case 16:
            case 18:
                dalmatian.draw(g);
                break;
            case 5:
                drawTransitionScreen(g);
                break;
            case 6:
                try {
                    if (!exitRequested) {
                        // Mirrors run's inputFlags split between playback and live play.
                        if (inputFlags == 2097152)
                            drawPlayback(g, 0);
                        else if (inputFlags == 4194304)
                            drawPlayback(g, 1);
                        else
                            paintFrame(g);
                    }
                } catch (Exception ex) {
                }
                break;
            case 7:
            case 13:
                paintFrame(g);
                dalmatian.draw(g);
                break;
            case 9:
                g.setClip(0, 0, 176, 208);
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                finishSignaled = true;
                break;
            case 14:
                if (repaintPending) {
                    drawPlayback(g, 1);
                }
                buildResultsData();
                dalmatian.draw(g);
                drawMessage(g, charBuffer, 0, 44, true, 1);
                // The name's offset is 208 less twice layoutBytes[5] plus 5, e.g. 10 gives 183.
                drawMessage(g, nameBuffer, 208 - (layoutBytes[5] * 2 + 5), 44, true, 0);
                break;
            default:
                break;
            }
        }
        repaintPending = false;
    }

    public static void changeState(int id) {
        // Clearing keys first keeps the key that caused the change from acting on the new screen.
        keyState = 0;
        int oldScreenId = screenId;
        screenId = id;

        switch (screenId) {
        case 1:
            dalmatian.setEnabled(false);
            break;
        case 2:
            dalmatian.setEnabled(false);
            logoImage = pika.loadImage("/logo0.png", -1);
            timer = (int) System.currentTimeMillis();
            inputFlags = 0;
            break;
        case 3:
        case 5:
            menuCursor = 0;
            menuCount = 0;
            createLoadingBanner();
            countdown = 4;
            break;
        case 4:
            releaseLoadingBanner();
            break;
        case 6:
            releaseLoadingBanner();
            // When entering play in the menu-2 script state, the menu is reopened.
            if ((gameMode == 5 && messageState == 2)
                    || (messageState == 3 && messageStep == 7)) {
                dalmatian.menuParams[2] = 25;
                dalmatian.menuParams[3] = level;
                dalmatian.openMenu(2);
            }

            // A fresh entry (not from pause screen 7 and no resume pending) starts play according
            // to gameMode; otherwise the clock is resumed.
            if (oldScreenId != 7 && !dalmatian.resumePending) {
                if (gameMode == 1) {
                    advanceTurn();
                } else if (gameMode == 4) {
                    suspendTime = 1;
                } else if (gameMode == 3) {
                    resetTurns();
                } else if (gameMode == 2) {
                    executeCommand(1, 0);
                } else if (gameMode == 5) {
                    // Mode 5 restarts the script from byte 0 and clears slots 0 to 5 of every
                    // unit.
                    level = 0;
                    checksum = 0;
                    messageStep = 0;
                    messageState = 0;
                    active = true;
                    scriptFlag = false;
                    for (int j = 0; j < 2; j++) {
                        for (int l = 0; l < 11; l++) {
                            for (int m = 0; m < 6; m++) {
                                units[j][l][m] = 0;
                            }
                        }
                    }
                }
            } else {
                dalmatian.resumePending = false;
                // shift by the elapsed phases
                startTime = (int) System.currentTimeMillis() - phase * stepMillis - pausePhase
                        * pauseStepMillis;
            }
            if (needsCamera) {
                applySettings();
            }
            break;
        case 7:
            dalmatian.menuParams[1] = 0;
            // Modes 1 and 2 get menu 0 and the others menu 5; menuParams[1] is cleared first
            // either way.
            if (gameMode != 1 && gameMode != 2) {
                dalmatian.openMenu(5);
                break;
            }
            dalmatian.openMenu(0);
            break;
        case 12:
            timer = 5;
            break;
        case 13:
            // && binds before ||, so the test is either difficulty 2 with choiceFlag 1, awayGoals
            // 0 or unequal birdConfig[0][8] and [1][8], or difficulty 4 with awayGoals 1 or
            // unequal birdConfig values. When it holds, control goes to screen 3 with menuIndex 4,
            // and bannerId is 23 only if choiceFlag is 1, else -1.
            if (difficulty == 2 && (choiceFlag == 1 || awayGoals == 0
                    || birdConfig[0][8] != birdConfig[1][8])
                    || difficulty == 4 && (awayGoals == 1
                            || birdConfig[0][8] != birdConfig[1][8])) {
                dalmatian.resumePending = false;
                menuIndex = 4;
                bannerId = -1;
                if (choiceFlag == 1) {
                    bannerId = 23;
                }
                changeState(3);
                break;
            }
            // Otherwise menuParams[1] is chosen before menu 0 opens: difficulty 2 with awayGoals 1
            // or 3 gives 2, with awayGoals 2 gives 4, difficulty 4 gives 4, difficulty 3 gives 3,
            // and any other value passes through.
            if (difficulty == 2 && (awayGoals == 1 || awayGoals == 3)) {
                dalmatian.menuParams[1] = 2;
            } else if (difficulty == 2 && awayGoals == 2 || difficulty == 4) {
                dalmatian.menuParams[1] = 4;
            } else if (difficulty == 3) {
                dalmatian.menuParams[1] = 3;
            } else {
                dalmatian.menuParams[1] = difficulty;
            }
            dalmatian.openMenu(0);
            break;
        case 14:
            dalmatian.openMenu(4);
            loadStrings();
            break;
        case 15:
            menuIndex = 16;
            dalmatian.setEnabled(false);
            // Screens 15 and 17 start the countdown at 5, one more than screens 3 and 5.
            countdown = 5;
            break;
        case 16:
        case 18:
            menuIndex = 3;
            break;
        case 17:
            menuIndex = 18;
            dalmatian.setEnabled(false);
            countdown = 5;
            break;
        default:
            break;
        }

    }

    private static String[] loadingTexts = {"Loading", "Chargement", "Ladt", "Caricamento", "Cargando"};
    public static int menuCursor;
    public static int menuCount;
    public static boolean repaintPending = false;
    public static int bannerId = -1;

    public static void createLoadingBanner() {
        char[] b;
        try {
            if (loadingBanner == null) {
                // A negative language falls back to the first text. An index past the five texts
                // throws and is caught, which leaves loadingBanner null so a later call tries
                // again.
                if (dalmatian.language >= 0) {
                    b = loadingTexts[dalmatian.language].toCharArray();
                } else {
                    b = loadingTexts[0].toCharArray();
                }

                // Menu types 1 and 2 double the text scale.
                int scale = 1;
                if (dalmatian.menuType == 1 || dalmatian.menuType == 2) {
                    scale = 2;
                }
                int h = dalmatian.fontHeight(scale);
                int w = dalmatian.textWidth(scale, b, 0, b.length);
                // Adds one pixel on each side, e.g. 40x10 text gives a 42x12 black image with the
                // text drawn at (1,1).
                loadingBanner = Image.createImage(w + 2, h + 2);
                Graphics g = loadingBanner.getGraphics();
                g.setClip(0, 0, w + 2, h + 2);
                g.setColor(0);
                g.fillRect(0, 0, w + 2, h + 2);
                dalmatian.drawText(g, 1, 1, scale, b, 0, b.length, 0x00, 255, 4);
            }
        } catch (Exception e) {
        }
    }

    public static void releaseLoadingBanner() {
        // Dropping the cached image makes the next createLoadingBanner render it again with the
        // language and menu type current at that time.
        loadingBanner = null;
        System.gc();
    }

    private static int[] rowOffsets;
    private static boolean needsCamera = false;

    private static void drawTransitionScreen(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, 176, 208);
        g.fillRect(0, 0, 176, 208);
        // countdown is passed negated, e.g. 4 becomes -4.
        drawProgressBar(g, -countdown);
    }

    private static Image loadingBanner;

}
