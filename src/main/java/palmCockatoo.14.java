/*
 * Draws one frame of a 3D pitch view with M3G. renderFrame first refreshes shared static state:
 * camera matrices from the ball position, which scene nodes are on screen, and a table that sorts
 * visible units by appearance group. It then renders the main world, clears only the depth buffer,
 * and draws immediate-mode markers, ball copies, the overlay world, units and flipper markers on
 * top. All state is static and shared, so updateViewTransforms must run before the
 * projectPoint-based tests, and buildSlotTable must run before renderBallSlots and renderUnits.
 * Game positions are 16.16 fixed-point values, mapped into world units with the same scale factors
 * everywhere.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;

/**
 * Canvas whose static helpers share one set of scene objects and scratch matrices, so they are not
 * reentrant and expect to be called from a single rendering thread.
 */
public class palmCockatoo extends Canvas implements Runnable {

    /**
     * Indexed [side][slot][field] with 11 slots per side; fields 0, 1 and 2 are 16.16 fixed-point
     * x, y and height, and field 17 is a heading in 256ths of a turn.
     */
    private static int[][][] units;
    /**
     * Ball x, y and height in 16.16 fixed point; x = 48 << 16 and y = 80 << 16 map to world origin
     * (0, 0).
     */
    private static int[] ballState;
    private static int activeSide;
    public static int gameMode;
    private static int[] cursorPos;
    private static int[] extraValues;
    private static int extraCount;
    private static boolean extraFlag;
    private static int inputFlags;
    public static int colorSet = 4;
    private static float yawAngle;
    private static float tiltAngle;
    private static float cameraDistance;
    private static float[] cameraPos = new float[3];
    public static int bestMinutes = 0;
    public static int bestSeconds = 0;
    private static int cameraMode = 2;
    private static int extraIndex = 0;
    private static int ballIndex = 0;
    private static boolean promptActive = false;
    private static int focusIndex = 0;
    /**
     * One row per unit (side * 11 + slot, so 22 rows): world x, y, z, rotation in degrees about Z,
     * and the index into meshes to draw.
     */
    private static float[][] objectState = new float[22][5];
    private static boolean paused = false;
    private static float[] projectionMatrix = new float[16];
    private static float[] childMatrix = new float[16];
    private static float[] inverseMatrix = new float[16];
    private static boolean aimed = false;
    private static int pulseOutput = 0;
    /**
     * Only column 1 is read here, as the per-flipper enable flag in renderFlippers.
     */
    private static boolean[][] clipEnabled = new boolean[3][2];
    private static float[][] flipperPos = new float[3][3];
    private static int bonusTick = 0;
    private static boolean bonusActive = false;
    /**
     * Offsets added to a base mesh index during the bonus animation; indexed by bonusTick >> 16,
     * so bonusTick is itself 16.16 fixed point.
     */
    private static int[] bonusSteps = {0, 1, 2, 3, 4, 4, 4, 4, 4, 4, 4, 3, 2, 1, 0, 1, 2, 3, 4, 4, 4, 4, 4, 4, 3, 2, 1, 0};
    private static Graphics3D graphics3D = Graphics3D.getInstance();
    private static Background background;
    private static PolygonMode polygonMode;
    private static Appearance pitchAppearance;
    private static Texture2D texture;
    private static Mesh bodyMesh2;
    private static Mesh extraMesh;
    private static Mesh bodyMesh;
    private static Mesh bottomMesh;
    private static Mesh bodyMesh3;
    private static Camera camera2;
    private static Transform sceneTransformA;
    private static Transform inverseTransform;
    private static Transform markerTransform;
    private static Transform itemTransform;
    private static TriangleStripArray markerStrip;
    private static VertexBuffer[] markerBuffers;
    private static Appearance flipperAppearance;
    private static World mainScene;
    private static Transform mainSceneTransform;
    private static Camera mainSceneCamera;
    private static Mesh mirrorMesh;
    private static Mesh cornerMeshB;
    private static Mesh cornerMeshC;
    private static Mesh cornerMeshD;
    private static World overlayWorld;
    private static Camera overlayCamera;
    /**
     * Per [side][bank][group] list: element 0 holds the next free index as a float (1 means
     * empty), and elements 1..11 hold unit indices, which is enough for all 11 units of one side.
     */
    private static float[][][][] slotTable = new float[2][2][4][12];
    private static Mesh[] meshes;
    private static Mesh ballMesh;
    private static Appearance meshAppearance;
    private static CompositingMode compositing;
    private static boolean firstFrame = true;
    /**
     * Indexed like slotTable, so each group of units is drawn with one shared appearance.
     */
    private static Appearance[][][] appearances;
    private static Mesh voidMesh;
    private static boolean debugBorder = false;
    private static Image[] images;
    private static char[] textBuffer;

    /**
     * Rebuilds ballMesh from the world child with user ID 1, giving every one of its 7 vertices a
     * per-vertex colour and a fresh untextured appearance. Any exception is swallowed, and because
     * ballMesh is nulled first, a failure after that point leaves it null.
     */
    private static void initBallMesh(World world) {
        int count = 7;
        int byteCount = count * 3;
        byte[] vertexBytes = new byte[byteCount];
        try {
            VertexArray array = new VertexArray(count, 3, 1);
            switch (colorSet) {
                case 0: {
                    vertexBytes = new byte[byteCount];
                    for (int k = 0; k < byteCount; k += 3) {
                        vertexBytes[k] = 109;
                        vertexBytes[k + 1] = 108;
                        vertexBytes[k + 2] = 49;
                    }
                    break;
                }
                case 1: {
                    vertexBytes = new byte[byteCount];
                    for (int k = 0; k < byteCount; k += 3) {
                        vertexBytes[k] = 98;
                        vertexBytes[k + 1] = -118;
                        vertexBytes[k + 2] = 90;
                    }
                    break;
                }
                case 2: {
                    vertexBytes = new byte[byteCount];
                    for (int k = 0; k < byteCount; k += 3) {
                        vertexBytes[k] = 103;
                        vertexBytes[k + 1] = -114;
                        vertexBytes[k + 2] = 51;
                    }
                    break;
                }
                case 3: {
                    vertexBytes = new byte[byteCount];
                    for (int k = 0; k < byteCount; k += 3) {
                        vertexBytes[k] = 120;
                        vertexBytes[k + 1] = -114;
                        vertexBytes[k + 2] = 97;
                    }
                    break;
                }
                case 4: {
                    vertexBytes = new byte[byteCount];
                    for (int k = 0; k < byteCount; k += 3) {
                        vertexBytes[k] = 87;
                        vertexBytes[k + 1] = 122;
                        vertexBytes[k + 2] = 55;
                    }
                    break;
                }
            }

            // Every vertex receives this same RGB triple, so the mesh is one flat colour. M3G
            // reads colour bytes as unsigned, so negative byte values stand for 128 to 255.
            for (int k = 0; k < byteCount; k += 3) {
                vertexBytes[k] = 70;
                vertexBytes[k + 1] = 100;
                vertexBytes[k + 2] = 70;
            }

            array.set(0, count, vertexBytes);
            ballMesh = null;
            meshAppearance = null;
            meshAppearance = new Appearance();
            meshAppearance.setMaterial(null);
            meshAppearance.setPolygonMode(polygonMode);
            meshAppearance.setCompositingMode(compositing);
            meshAppearance.setTexture(0, null);

            // Removing the node from the world keeps graphics3D.render(mainScene) from drawing it,
            // while renderBallSlots draws copies in immediate mode. The new Mesh reuses the
            // original vertex and index buffers, so setColors also changes that shared buffer.
            ballMesh = detachChildByUserId(world, 1);
            VertexBuffer vertexBuffer = ballMesh.getVertexBuffer();
            IndexBuffer indexBuffer = ballMesh.getIndexBuffer(0);
            vertexBuffer.setColors(array);
            ballMesh = new Mesh(vertexBuffer, indexBuffer, meshAppearance);
            ((Node) ballMesh).setRenderingEnable(true);
        } catch (Exception ex) {
        }
    }

    /**
     * Returns the first child whose user ID matches and removes it from the world. Precondition:
     * such a child exists and is a Mesh; childCount is reused to hold the found index.
     */
    private static Mesh detachChildByUserId(World world, int id) {
        int childCount = ((Group) world).getChildCount();
        for (int idx = 0; idx < childCount; idx++) {
            if (((Object3D) ((Group) world).getChild(idx)).getUserID() == id) {
                childCount = idx;
                break;
            }
        }

        Mesh child = (Mesh) ((Group) world).getChild(childCount);
        ((Group) world).removeChild(child);
        return child;
    }

    /**
     * Loads the pitch texture through pika helpers, using a palette resource and a PNG, with level
     * passed to the decoder. The old texture reference is dropped and gc requested first to free
     * memory. If anything throws, pitchAppearance keeps its previous texture while the texture
     * field stays null.
     */
    private static void loadTexture(int level) {
        try {
            texture = null;
            System.gc();
            byte[] bytes = pika.readResource("/threedpitchpal.bin", 2488);
            Image image = pika.decodeImage(pika.readResource("/threedpitch.png", 10475), bytes, 10475, level);
            // 99 is Image2D.RGB, so any alpha in the decoded image is discarded.
            Image2D d = new Image2D(99, image);
            texture = new Texture2D(d);
            // 228 is Texture2D.FUNC_REPLACE: texels replace the fragment colour rather than
            // modulating it.
            texture.setBlending(228);
            pitchAppearance.setTexture(0, texture);
        } catch (Exception ex) {
        }
    }

    /**
     * Order matters here: the update calls fill the transforms, visibility flags and slotTable
     * that every render call below reads.
     */
    private static void renderFrame(Graphics graphics) {
        float[] screenPos = new float[2];
        float[] unusedPos = new float[3];

        updateViewTransforms();
        updateNodeVisibility();
        buildSlotTable();
        updatePulse();
        updateTouchPoints();

        // Binds with a depth buffer, so later immediate-mode draws are depth tested against each
        // other.
        graphics3D.bindTarget(graphics, true, 0);

        background.setDepthClearEnable(true);
        background.setColorClearEnable(false);

        // Copies camera2's projection into the generic projection of the world cameras, so world
        // and immediate-mode geometry share one projection and one view transform.
        camera2.getProjection(mainSceneTransform);
        mainSceneCamera.setGeneric(mainSceneTransform);
        ((Transformable) mainSceneCamera).setTransform(sceneTransformA);
        ((Node) mainSceneCamera).setRenderingEnable(true);

        graphics3D.render(mainScene);

        // After the world draw, only depth is cleared; the pitch image stays, and markers and
        // units drawn next are never hidden behind world geometry.
        background.setColorClearEnable(false);
        background.setDepthClearEnable(true);
        graphics3D.clear(background);

        markerTransform.setIdentity();
        // Same fixed-point-to-world mapping as everywhere: (v / 65536 - 48) * 85.604164 for x and
        // (v / 65536 - 80) * 75.675 for y. For example, ballState[0] = 96 << 16 gives x = 48 *
        // 85.604164, about 4109.
        markerTransform.postTranslate((ballState[0] / 65536.0F - 48.0F) * 85.604164F, (ballState[1] / 65536.0F - 80.0F) * 75.675F, 0.1F);
        markerTransform.postScale(3.0F, 3.0F, 3.0F);
        markerTransform.postRotate(-90.0F, 1.0F, 0.0F, 0.0F);
        graphics3D.setCamera(camera2, sceneTransformA);
        graphics3D.render(markerBuffers[3], markerStrip, flipperAppearance, markerTransform);

        renderBallSlots();

        overlayCamera.setGeneric(mainSceneTransform);
        ((Transformable) overlayCamera).setTransform(sceneTransformA);
        ((Node) overlayCamera).setRenderingEnable(true);
        graphics3D.render(overlayWorld);

        // inputFlags is compared for equality, so here it acts as a single state value rather than
        // a bit set. The cursor marker appears only in these three states and only when activeSide
        // is 0.
        if ((inputFlags == 2048 || inputFlags == 65536 || inputFlags == 33554432) && activeSide == 0) {
            markerTransform.setIdentity();
            // On the ground (height 0, outside the third state), the marker lies flat just above
            // the pitch; otherwise it is raised to the cursor height, scaled by 37.4 per unit.
            if (cursorPos[2] == 0 && inputFlags != 33554432) {
                markerTransform.postTranslate((cursorPos[0] / 65536.0F - 48.0F) * 85.604164F, (cursorPos[1] / 65536.0F - 80.0F) * 75.675F, 0.1F);
            } else {
                markerTransform.postTranslate((cursorPos[0] / 65536.0F - 48.0F) * 85.604164F, (cursorPos[1] / 65536.0F - 80.0F) * 75.675F, cursorPos[2] / 65536.0F * 37.4F);
            }

            markerTransform.postScale(25.0F, 25.0F, 25.0F);
            if (cursorPos[2] == 0 && inputFlags != 33554432) {
                markerTransform.postRotate(-90.0F, 1.0F, 0.0F, 0.0F);
            } else if (cursorPos[1] < 5242880) {
                markerTransform.postRotate(-180.0F, 0.0F, 0.0F, 1.0F);
            }
            graphics3D.render(markerBuffers[4], markerStrip, flipperAppearance, markerTransform);
        }
        renderUnits();

        // Flipper markers are skipped while paused and in any of the listed inputFlags states.
        if (!paused && inputFlags != 4194304 && inputFlags != 2097152 && inputFlags != 65536 && inputFlags != 2048 && inputFlags != 1024) {
            renderFlippers();
        }

        graphics3D.releaseTarget();

        // Fills the whole 176 x 208 canvas in magenta after the 3D frame, covering it.
        if (debugBorder) {
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(255, 0, 255);
            graphics.fillRect(0, 0, 176, 208);
        }
    }

    /**
     * Draws ballMesh at the pose of every unit listed in slotTable, so buildSlotTable must have
     * run this frame; nothing is drawn unless firstFrame is set.
     */
    private static void renderBallSlots() {
        if (firstFrame) {
            int counterA = 0;
            int counterB = 0;

            for (int side = 0; side < 2; side++) {
                for (int bank = 0; bank < 2; bank++) {
                    for (int group = 0; group < 4; group++) {
                        for (int member = 1; member < slotTable[side][bank][group][0]; member++) {
                            int unit = (int) slotTable[side][bank][group][member];
                            itemTransform.setIdentity();
                            itemTransform.postTranslate(objectState[unit][0], objectState[unit][1], objectState[unit][2]);
                            itemTransform.postRotate(objectState[unit][3], 0.0F, 0.0F, 1.0F);
                            graphics3D.render(ballMesh, itemTransform);
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws up to three markers from markerBuffers[0..2]. Index 0 is drawn whenever its flag is
     * set, and indexes 1 and 2 only when activeSide is not 1. Nothing is drawn while inputFlags is
     * 16 or 8.
     */
    private static void renderFlippers() {
        if (inputFlags != 16 && inputFlags != 8) {
            for (int idx = 0; idx < 3; idx++) {
                if (clipEnabled[idx][1] && (idx == 0 || activeSide != 1)) {
                    markerTransform.setIdentity();
                    markerTransform.postTranslate(flipperPos[idx][0], flipperPos[idx][1], 0.0F);
                    markerTransform.postRotate(180.0F, 1.0F, 0.0F, 0.0F);
                    // Counter-rotates by the camera yaw and tilt so the marker's orientation
                    // follows the view; the -400 translate is applied after these rotations, so it
                    // moves along the rotated Z axis.
                    markerTransform.postRotate(90.0F + (90.0F - yawAngle), 0.0F, 0.0F, 1.0F);
                    markerTransform.postRotate(90.0F - tiltAngle, 1.0F, 0.0F, 0.0F);
                    markerTransform.postTranslate(0.0F, 0.0F, -400.0F);
                    markerTransform.postScale(8.0F, 1.0F, 6.0F);
                    graphics3D.render(markerBuffers[idx], markerStrip, flipperAppearance, markerTransform);
                }
            }
        }
    }

    /**
     * Builds the view transform from cameraPos, which updateCamera computes from the ball's world
     * position, then the yaw and tilt angles. sceneTransformA drives both world cameras and
     * camera2. childMatrix is the same transform with an extra 180-degree X flip, and its inverse
     * is kept in inverseMatrix.
     */
    private static void updateViewTransforms() {
        int[] offsets = new int[4];
        offsets[0] = 102;
        offsets[1] = 74;
        offsets[2] = 60;
        float ballX = (ballState[0] / 65536.0F - 48.0F) * 85.604164F;
        float ballY = (ballState[1] / 65536.0F - 80.0F) * 75.675F;
        float ballZ = 0.0F;

        updateCamera(ballX, ballY, 0.0F);
        float zeroA = 0.0F;
        float zeroB = 0.0F;
        float zeroC = 0.0F;
        float camX = cameraPos[0];
        float camY = cameraPos[1];
        float camZ = cameraPos[2];

        // When the stance entry is 2, the camera sits at cameraPos itself; otherwise it is pushed
        // cameraDistance along its own rotated Z axis, orbiting the target.
        if (stanceTable[cameraMode][0] == 2.0F) {
            setIdentity(projectionMatrix);
            applyTranslation(camX, camY, camZ, projectionMatrix, projectionMatrix);
            applyAxisRotation(yawAngle, 0.0F, 0.0F, 1.0F, projectionMatrix, projectionMatrix);
            applyAxisRotation(tiltAngle, 1.0F, 0.0F, 0.0F, projectionMatrix, projectionMatrix);
            sceneTransformA.set(projectionMatrix);
            setIdentity(childMatrix);
            applyTranslation(camX, camY, camZ, childMatrix, childMatrix);
            applyAxisRotation(yawAngle, 0.0F, 0.0F, 1.0F, childMatrix, childMatrix);
            applyAxisRotation(tiltAngle, 1.0F, 0.0F, 0.0F, childMatrix, childMatrix);
            applyAxisRotation(180.0F, 1.0F, 0.0F, 0.0F, childMatrix, childMatrix);
        } else {
            setIdentity(projectionMatrix);
            applyTranslation(camX, camY, camZ, projectionMatrix, projectionMatrix);
            applyAxisRotation(yawAngle, 0.0F, 0.0F, 1.0F, projectionMatrix, projectionMatrix);
            applyAxisRotation(tiltAngle, 1.0F, 0.0F, 0.0F, projectionMatrix, projectionMatrix);
            applyTranslation(0.0F, 0.0F, cameraDistance, projectionMatrix, projectionMatrix);
            sceneTransformA.set(projectionMatrix);
            setIdentity(childMatrix);
            applyTranslation(camX, camY, camZ, childMatrix, childMatrix);
            applyAxisRotation(yawAngle, 0.0F, 0.0F, 1.0F, childMatrix, childMatrix);
            applyAxisRotation(tiltAngle, 1.0F, 0.0F, 0.0F, childMatrix, childMatrix);
            applyTranslation(0.0F, 0.0F, cameraDistance, childMatrix, childMatrix);
            applyAxisRotation(180.0F, 1.0F, 0.0F, 0.0F, childMatrix, childMatrix);
        }

        // Transform.invert throws when the matrix is singular; the exception is swallowed, and
        // inverseMatrix then keeps its previous value.
        try {
            inverseTransform.set(childMatrix);
            inverseTransform.invert();
            inverseTransform.get(inverseMatrix);
        } catch (Exception ex) {
        }
    }

    /**
     * Enables each scene node only if a fixed world point projects within a margin of the 176 x
     * 208 screen. The corner points plus or minus 4109 and 6054 are game positions 0 or 96 in x
     * and 0 or 160 in y after the usual mapping, since 48 * 85.604164 is about 4109 and 80 *
     * 75.675 = 6054.
     */
    private static void updateNodeVisibility() {
        float[] screenPos = new float[2];
        projectPoint(0.0F, -6054.0F, 0.0F, screenPos);
        if (screenPos[0] - 20.0F < 176.0F && screenPos[0] + 20.0F > 0.0F && screenPos[1] + 20.0F > 0.0F && screenPos[1] - 20.0F < 208.0F) {
            ((Node) bottomMesh).setRenderingEnable(true);
        } else {
            ((Node) bottomMesh).setRenderingEnable(false);
        }

        projectPoint(0.0F, 6054.0F, 0.0F, screenPos);
        // This node gets a wider horizontal margin, 60 pixels instead of 20.
        if (screenPos[0] - 60.0F < 176.0F && screenPos[0] + 60.0F > 0.0F && screenPos[1] + 20.0F > 0.0F && screenPos[1] - 20.0F < 208.0F) {
            ((Node) mirrorMesh).setRenderingEnable(true);
        } else {
            ((Node) mirrorMesh).setRenderingEnable(false);
        }

        projectPoint(-4109.0F, -6054.0F, 0.0F, screenPos);
        // Visible corner nodes are also spun about Z by pulseOutput, which updatePulse refreshes
        // earlier in the same frame.
        if (screenPos[0] - 20.0F < 176.0F && screenPos[0] + 20.0F > 0.0F && screenPos[1] + 20.0F > 0.0F && screenPos[1] - 20.0F < 208.0F) {
            ((Node) bodyMesh3).setRenderingEnable(true);
            ((Transformable) bodyMesh3).setOrientation(-60 + pulseOutput, 0.0F, 0.0F, 1.0F);
        } else {
            ((Node) bodyMesh3).setRenderingEnable(false);
        }

        projectPoint(4109.0F, -6054.0F, 0.0F, screenPos);
        if (screenPos[0] - 20.0F < 176.0F && screenPos[0] + 20.0F > 0.0F && screenPos[1] + 20.0F > 0.0F && screenPos[1] - 20.0F < 208.0F) {
            ((Node) cornerMeshB).setRenderingEnable(true);
            ((Transformable) cornerMeshB).setOrientation(-60 + pulseOutput, 0.0F, 0.0F, 1.0F);
        } else {
            ((Node) cornerMeshB).setRenderingEnable(false);
        }

        projectPoint(-4109.0F, 6054.0F, 0.0F, screenPos);
        if (screenPos[0] - 20.0F < 176.0F && screenPos[0] + 20.0F > 0.0F && screenPos[1] + 20.0F > 0.0F && screenPos[1] - 20.0F < 208.0F) {
            ((Node) cornerMeshC).setRenderingEnable(true);
            ((Transformable) cornerMeshC).setOrientation(-60 + pulseOutput, 0.0F, 0.0F, 1.0F);
        } else {
            ((Node) cornerMeshC).setRenderingEnable(false);
        }

        projectPoint(4109.0F, 6054.0F, 0.0F, screenPos);
        if (screenPos[0] - 20.0F < 176.0F && screenPos[0] + 20.0F > 0.0F && screenPos[1] + 20.0F > 0.0F && screenPos[1] - 20.0F < 208.0F) {
            ((Node) cornerMeshD).setRenderingEnable(true);
            ((Transformable) cornerMeshD).setOrientation(-60 + pulseOutput, 0.0F, 0.0F, 1.0F);
        } else {
            ((Node) cornerMeshD).setRenderingEnable(false);
        }

        ((Transformable) bodyMesh).setTranslation((ballState[0] / 65536.0F - 48.0F) * 85.604164F, (ballState[1] / 65536.0F - 80.0F) * 75.675F, ballState[2] / 65536.0F * 37.4F + 30.0F);
        // bodyMesh has just been moved to the ball, 30 units above its scaled height. Because
        // cameraMode must be 0 on the left, the inner test reduces to bestMinutes being 0 or 3, or
        // bestSeconds at most 1. Both meshes are hidden only when not aimed, cameraMode is 0,
        // bestMinutes is not 2 and that reduced test holds.
        if (!aimed && cameraMode == 0 && bestMinutes != 2 && (cameraMode != 0 || bestMinutes == 0 || bestMinutes == 3 || bestSeconds <= 1)) {
            ((Node) bodyMesh2).setRenderingEnable(false);
            ((Node) extraMesh).setRenderingEnable(false);
        } else {
            ((Node) bodyMesh2).setRenderingEnable(true);
            ((Node) extraMesh).setRenderingEnable(true);
        }

        // The cursor mesh follows cursorPos with the same 30-unit lift as bodyMesh, and only in
        // these two input states for side 0.
        if ((inputFlags == 65536 || inputFlags == 2048) && activeSide == 0) {
            ((Node) voidMesh).setRenderingEnable(true);
            ((Transformable) voidMesh).setTranslation((cursorPos[0] / 65536.0F - 48.0F) * 85.604164F, (cursorPos[1] / 65536.0F - 80.0F) * 75.675F, cursorPos[2] / 65536.0F * 37.4F + 30.0F);
        } else {
            ((Node) voidMesh).setRenderingEnable(false);
        }
    }

    /**
     * Resets every slotTable list to empty, then appends each qualifying unit to the list chosen
     * by its side and field 47. It also fills that unit's row in objectState, so renderUnits and
     * renderBallSlots draw only the units collected here.
     */
    private static void buildSlotTable() {
        float[] screenPos = new float[2];
        int count = 0;
        for (int side = 0; side < 2; side++) {
            for (int bank = 0; bank < 2; bank++) {
                for (int group = 0; group < 4; group++) {
                    slotTable[side][bank][group][0] = 1.0F;
                }
            }
        }

        for (int side = 0; side < 2; side++) {
            for (int slot = 0; slot < 11; slot++) {
                int unitIndex = side * 11 + slot;
                float px = (units[side][slot][0] / 65536.0F - 48.0F) * 85.604164F;
                float py = (units[side][slot][1] / 65536.0F - 80.0F) * 75.675F;
                float pz = units[side][slot][2] / 65536.0F * 37.4F;
                // The test uses ground height 0 rather than pz, so a raised unit is culled by its
                // footprint.
                projectPoint(px, py, 0.0F, screenPos);
                // A unit is kept if it projects within 10 pixels of the screen, or a prompt is
                // active, or it is the focused unit. It is dropped when field 51 is 2 and field 25
                // is not 80. In gameMode 3 it must also have y at least 7864320 (120 << 16), which
                // is world y = (120 - 80) * 75.675 = 3027.
                if (((screenPos[0] - 10.0F < 176.0F && screenPos[0] + 10.0F > 0.0F && screenPos[1] + 10.0F > 0.0F && screenPos[1] - 10.0F < 208.0F) || promptActive || unitIndex == focusIndex) && (units[side][slot][51] == 2 && units[side][slot][25] != 80 ? 1 : 0) != 1 && (gameMode != 3 || units[side][slot][1] >= 7864320)) {
                    objectState[unitIndex][0] = px;
                    objectState[unitIndex][1] = py;
                    objectState[unitIndex][2] = pz;
                    // Converts a 0..255 heading to degrees with integer maths: 64 gives 64 * 360 /
                    // 256 = 90, so the rotation is 180 - 90 = 90.
                    objectState[unitIndex][3] = 180 - units[side][slot][17] * 360 / 256;
                    // The bound bonusSteps.length << 16 (28 << 16) keeps bonusTick >> 16 inside
                    // the table.
                    if (cameraMode == 10 && unitIndex == ballIndex && bonusActive && bonusTick < bonusSteps.length << 16) {
                        objectState[unitIndex][4] = scoreTable[48][2] + bonusSteps[bonusTick >> 16];
                    } else {
                        objectState[unitIndex][4] = resolveRegionIndex(unitIndex);
                    }

                    // Pack side (bit 4), variant flag (bit 2) and stage (bits 0-1) to pick the appearance group
                    int code = side << 4 | 0 | (units[side][slot][47] & 1) << 2 | units[side][slot][47] >> 1 & 3;
                    if (colorSet == 4 || colorSet == 3 || colorSet == 0) {
                        code |= 8;
                    }

                    // Example: side 1 with field 47 = 5 gives code 16 | 4 | 2 = 22, which decodes
                    // to sideBit 1, halfBit 1 and stage 2.
                    int sideBit = code >> 4 & 1;
                    int halfBit = code >> 2 & 1;
                    int stage = code & 3;
                    slotTable[sideBit][halfBit][stage][(int) slotTable[sideBit][halfBit][stage][0]] = unitIndex;
                    // The counter is a float in the same array, so it advances by 1.0; with at
                    // most 11 units per side it never passes index 11.
                    slotTable[sideBit][halfBit][stage][0] += 1.0F;
                }

                // Setting slot to 99 ends the inner loop, so in gameMode 2 only the first unit of
                // side 1 (index 11) is considered.
                if (side == 1 && gameMode == 2) {
                    slot = 99;
                }
            }
        }
    }

    /**
     * Draws each collected unit with the mesh chosen in objectState column 4, using its group's
     * appearance. The appearance is set before every draw because several units can share one
     * mesh.
     */
    private static void renderUnits() {
        int stepOne = 1;
        int stepZero = 0;
        // 0.84615386 is 176 / 208, the screen aspect. The far plane is cut to 8000 while units are
        // drawn, and then restored.
        camera2.setPerspective(45.0F, 0.84615386F, 1.0F, 8000.0F);
        for (int side = 0; side < 2; side++) {
            for (int bank = 0; bank < 2; bank++) {
                for (int group = 0; group < 4; group++) {
                    for (int member = 1; member < slotTable[side][bank][group][0]; member++) {
                        int unit = (int) slotTable[side][bank][group][member];
                        meshes[(int) objectState[unit][4]].setAppearance(0, appearances[side][bank][group]);
                        itemTransform.setIdentity();
                        itemTransform.postTranslate(objectState[unit][0], objectState[unit][1], objectState[unit][2]);
                        itemTransform.postRotate(objectState[unit][3], 0.0F, 0.0F, 1.0F);
                        graphics3D.render(meshes[(int) objectState[unit][4]], itemTransform);
                    }
                }
            }
        }

        // Restores the 23000 far plane, the projection the world cameras copy at the start of the
        // next frame.
        camera2.setPerspective(45.0F, 0.84615386F, 1.0F, 23000.0F);
    }
}
