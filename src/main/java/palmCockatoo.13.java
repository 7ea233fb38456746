/*
 * Loads M3G models and hand-built geometry into static fields, then puts them into two World
 * scenes. initRenderState must run first. It creates the shared PolygonMode, CompositingMode and
 * Background objects that the loaders attach to mesh appearances. loadBasicScene pulls meshes out
 * of several .m3g files by user id, and buildScenes adds them to mainScene and overlayWorld.
 * loadPlayerModel fills the meshes array on its own. releaseResources drops the scene references
 * so they can be collected. Most loaders catch and ignore exceptions, so a failed load leaves
 * every field it had not yet reached unchanged.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Material;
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

public class palmCockatoo extends Canvas implements Runnable {
   private static int controlState;
   private static int drawState;
   private static boolean sceneFlag;
   private static int[][][] cellTable;
   private static int loadCounter = 0;
   /**
    * Holds tan(22.5°) once initRenderState runs, which is about 0.4142.
    */
   private static float fovTangent = 0.0F;
   /**
    * Set to 104 / fovTangent, about 251.1, and projScaleY copies it, so both axes share one scale.
    */
   private static float projScaleX = 0.0F;
   private static float projScaleY = 0.0F;
   public static Random random = new Random();
   private static float[] projectionMatrix = new float[16];
   private static float[] childMatrix = new float[16];
   private static float[] inverseMatrix = new float[16];
   private static int viewMode = 0;
   private static int cornerRotation = 0;
   /**
    * Set by loadBasicScene to the random variant plus one, and it picks which extra tail mesh is
    * detached.
    */
   private static int stageIndex;
   /**
    * Number of distinct slots in meshes after loadAllMeshes; rows that share a first user id share
    * slots.
    */
   private static int meshTotal = 0;
   private static World loadedWorld;
   private static Background background;
   /**
    * These PolygonMode and CompositingMode objects are shared by reference across many
    * appearances, so changing one changes every mesh that uses it.
    */
   private static PolygonMode fillPolygonMode;
   private static PolygonMode polygonMode;
   private static CompositingMode opaqueCompositing;
   private static CompositingMode blendCompositing;
   private static CompositingMode compositingMode;
   private static VertexBuffer quadBuffer;
   private static VertexArray quadPositions;
   private static VertexArray quadNormals;
   private static VertexArray quadColors;
   private static TriangleStripArray quadStrip;
   private static Mesh quadMesh;
   private static Appearance appearance4;
   private static Mesh mesh;
   private static Appearance appearance3;
   private static Material ballMaterial;
   private static Transform ballTransform;
   private static Texture2D texture;
   private static Mesh bodyMesh2;
   private static Appearance appearance2;
   private static Transform cameraTransform;
   private static Mesh extraMesh;
   private static Mesh bodyMesh;
   private static Appearance appearance;
   private static Material markMaterial;
   private static Transform markTransform;
   private static PolygonMode polygonMode2;
   private static Mesh bottomMesh;
   private static Appearance appearance6;
   private static CompositingMode blendMode;
   private static Material material2;
   private static Transform transform;
   private static Transform topTransform;
   private static Texture2D spriteTexture;
   private static Mesh bodyMesh3;
   private static Appearance appearance5;
   private static Material material;
   private static Transform spinTransform;
   private static Camera camera2;
   private static Transform sceneTransformA;
   private static Transform inverseTransform;
   private static Transform markerTransform;
   private static Transform itemTransform;
   private static TriangleStripArray markerStrip;
   private static VertexArray markerPositions;
   private static VertexArray[] markerArrays;
   /**
    * Built by loadCompassTextures with six slots, of which only the first five are filled.
    */
   private static VertexBuffer[] markerBuffers;
   private static Appearance flipperAppearance;
   private static World mainScene;
   private static Transform mainSceneTransform;
   private static Camera mainSceneCamera;
   private static Mesh mirrorMesh;
   private static Mesh cornerMeshB;
   private static Mesh cornerMeshC;
   private static Mesh cornerMeshD;
   private static Mesh[] sceneMeshes;
   private static World overlayWorld;
   private static Transform secondSceneTransform;
   private static Camera overlayCamera;
   private static World thirdScene;
   private static Transform shadowTransform;
   private static Camera camera;
   private static VertexBuffer[] vertexBuffers;
   private static VertexArray[] bodyVertices;
   private static VertexArray[] ballVertices;
   private static Image2D backImage;
   private static Texture2D backTexture;
   private static Appearance carAppearance;
   /**
    * Indexed by the slot numbers that loadAllMeshes writes into column 2 of meshGroups.
    */
   private static Mesh[] meshes;
   private static CompositingMode compositing;
   private static Appearance[][][] appearances;
   private static int buildStep = 0;
   private static Mesh voidMesh;
   private static Image[] images;
   private static byte[] layoutBytes;
   private static int currentStage = -1;
   private static byte jState;

   /**
    * Must run before any loader, because the loaders attach the modes built here to their
    * appearances. If it runs after them, they attach null.
    */
   private static void initRenderState() {
      initRotationTable();
      random.setSeed(System.currentTimeMillis());
      // The matrices are dropped before being reallocated so the old arrays can be collected
      // first, keeping peak memory lower.
      projectionMatrix = null;
      childMatrix = null;
      inverseMatrix = null;
      projectionMatrix = new float[16];
      childMatrix = new float[16];
      inverseMatrix = new float[16];
      fovTangent = 22.5F;
      // 0.01745328 turns degrees into radians, so this gives tan(22.5°) ≈ 0.4142, and projScaleX
      // becomes 104 / 0.4142 ≈ 251.1.
      fovTangent = (float)Math.tan((double)(fovTangent * 0.01745328F));
      projScaleX = 104.0F / fovTangent;
      projScaleY = projScaleX;
      fillPolygonMode = new PolygonMode();
      fillPolygonMode.setPerspectiveCorrectionEnable(true);
      fillPolygonMode.setWinding(168);
      fillPolygonMode.setShading(165);
      // The three polygon modes differ only in perspective correction, which is off for
      // polygonMode and on for the other two.
      polygonMode2 = new PolygonMode();
      polygonMode2.setPerspectiveCorrectionEnable(true);
      polygonMode2.setWinding(168);
      polygonMode2.setShading(165);
      polygonMode = new PolygonMode();
      polygonMode.setPerspectiveCorrectionEnable(false);
      polygonMode.setWinding(168);
      polygonMode.setShading(165);
      opaqueCompositing = new CompositingMode();
      opaqueCompositing.setBlending(64);
      opaqueCompositing.setDepthWriteEnable(true);
      opaqueCompositing.setDepthTestEnable(true);
      blendCompositing = new CompositingMode();
      blendCompositing.setBlending(68);
      blendCompositing.setDepthWriteEnable(true);
      blendCompositing.setDepthTestEnable(true);
      // Unlike the other three modes, this one neither tests nor writes depth, so anything drawn
      // with it ignores what is already in the depth buffer.
      compositing = new CompositingMode();
      compositing.setBlending(68);
      compositing.setDepthWriteEnable(false);
      compositing.setDepthTestEnable(false);
      compositingMode = new CompositingMode();
      compositingMode.setBlending(68);
      compositingMode.setDepthWriteEnable(true);
      compositingMode.setDepthTestEnable(true);
      camera2 = new Camera();
      camera2.setPerspective(45.0F, 0.84615386F, 1.0F, 23000.0F);
      sceneTransformA = new Transform();
      inverseTransform = new Transform();
      background = new Background();
      background.setColor(11206570);
      // With colour and depth clearing both off, rendering a world with this background leaves the
      // previous frame's colour and depth buffers in place.
      background.setColorClearEnable(false);
      background.setDepthClearEnable(false);
   }

   /**
    * Fills meshes from player.m3g via loadAllMeshes and then drops the loaded world so the rest of
    * its nodes can be collected. If loading throws, meshes and meshTotal keep their previous
    * values.
    */
   private static void loadPlayerModel() {
      try {
         loadedWorld = (World)Loader.load("/player.m3g")[0];
         loadAllMeshes(loadedWorld);
         Object cleared = null;
         loadedWorld = null;
         System.gc();
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Order matters here. quadStrip must exist before buildQuadMesh builds its Mesh, and
    * loadTailMesh must come before duplicateTailMesh, which reads bodyMesh2's appearance. Every
    * mesh except the goal meshes comes from pitch.m3g.
    */
   private static void loadBasicScene() {
      try {
         int[] stripLengths = new int[]{4};
         quadStrip = null;
         System.gc();
         quadStrip = new TriangleStripArray(0, stripLengths);
         loadCompassTextures();
         itemTransform = new Transform();
         buildQuadMesh(0);
         loadedWorld = (World)Loader.load("/basicshadows.m3g")[0];
         loadBasicShadows(loadedWorld);
         Object cleared = null;
         loadedWorld = null;
         System.gc();
         loadedWorld = (World)Loader.load("/pitch.m3g")[0];
         loadHeadMesh(loadedWorld);
         // For example, variant 0 loads tail user id 2, sets stageIndex to 1 and detaches extra
         // mesh id 10. Variant 1 gives id 3, stageIndex 2 and extra id 11.
         int variant = randomInRange(0, 1, 2);
         loadTailMesh(loadedWorld, variant + 2);
         stageIndex = variant + 1;
         // extraMesh is only assigned for stageIndex 1 or 2; any other value leaves it as it was.
         switch(stageIndex) {
         case 1:
            duplicateTailMesh(loadedWorld, 10);
            break;
         case 2:
            duplicateTailMesh(loadedWorld, 11);
         }

         loadSpinMeshes(loadedWorld);
         loadMarkMesh(loadedWorld);
         loadShadowMesh(loadedWorld);
         Object3D[] goalObjects = null;
         loadedWorld = null;
         System.gc();

         // If goal.m3g fails to load, goalObjects stays null and the next line throws. The outer
         // catch absorbs that, so loadWheelMeshes never runs and bottomMesh and mirrorMesh keep
         // their old values.
         try {
            goalObjects = Loader.load("/goal.m3g");
         } catch (Exception e) {
            ;
         }

         loadedWorld = (World)goalObjects[0];
         loadWheelMeshes(loadedWorld);
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Needs loadBasicScene to have run, since it adds the meshes that loader detached. An M3G node
    * can belong to only one group, so each mesh here must have no parent already. Both worlds
    * share the one background.
    */
   private static void buildScenes() {
      mainScene = null;
      mainScene = new World();
      mainSceneCamera = null;
      mainSceneCamera = new Camera();
      mainSceneTransform = null;
      mainSceneTransform = new Transform();
      ((Group)mainScene).addChild(extraMesh);
      ((Group)mainScene).addChild(mesh);
      overlayWorld = null;
      overlayWorld = new World();
      overlayCamera = null;
      overlayCamera = new Camera();
      secondSceneTransform = null;
      secondSceneTransform = new Transform();
      ((Group)overlayWorld).addChild(bottomMesh);
      ((Group)overlayWorld).addChild(mirrorMesh);
      ((Group)overlayWorld).addChild(bodyMesh3);
      ((Group)overlayWorld).addChild(cornerMeshB);
      ((Group)overlayWorld).addChild(cornerMeshC);
      ((Group)overlayWorld).addChild(cornerMeshD);
      ((Group)overlayWorld).addChild(bodyMesh);
      ((Group)overlayWorld).addChild(quadMesh);
      ((Group)overlayWorld).addChild(bodyMesh2);
      ((Group)overlayWorld).addChild(voidMesh);
      ((Group)mainScene).addChild(mainSceneCamera);
      mainScene.setActiveCamera(mainSceneCamera);
      mainScene.setBackground(background);
      ((Group)overlayWorld).addChild(overlayCamera);
      overlayWorld.setActiveCamera(overlayCamera);
      overlayWorld.setBackground(background);
   }

   /**
    * Nulls nearly every scene reference, with garbage collection between batches. meshes, images,
    * layoutBytes and cellTable are not touched, so the player meshes from loadPlayerModel survive
    * this call.
    */
   private static void releaseResources() {
      System.gc();
      loadedWorld = null;
      background = null;
      fillPolygonMode = null;
      polygonMode = null;
      opaqueCompositing = null;
      blendCompositing = null;
      compositingMode = null;
      System.gc();
      quadBuffer = null;
      quadPositions = null;
      quadNormals = null;
      quadColors = null;
      quadStrip = null;
      quadMesh = null;
      appearance4 = null;
      mesh = null;
      appearance3 = null;
      ballMaterial = null;
      ballTransform = null;
      texture = null;
      bodyMesh2 = null;
      appearance2 = null;
      cameraTransform = null;
      extraMesh = null;
      bodyMesh = null;
      appearance = null;
      markMaterial = null;
      markTransform = null;
      polygonMode2 = null;
      bottomMesh = null;
      appearance6 = null;
      blendMode = null;
      material2 = null;
      transform = null;
      topTransform = null;
      spriteTexture = null;
      bodyMesh3 = null;
      appearance5 = null;
      material = null;
      spinTransform = null;
      camera2 = null;
      sceneTransformA = null;
      inverseTransform = null;
      markerTransform = null;
      itemTransform = null;
      markerStrip = null;
      markerPositions = null;
      markerArrays = null;
      markerBuffers = null;
      flipperAppearance = null;
      mainScene = null;
      mainSceneTransform = null;
      mainSceneCamera = null;
      mirrorMesh = null;
      cornerMeshB = null;
      cornerMeshC = null;
      cornerMeshD = null;
      sceneMeshes = null;
      overlayWorld = null;
      secondSceneTransform = null;
      overlayCamera = null;
      thirdScene = null;
      shadowTransform = null;
      camera = null;
      System.gc();
      vertexBuffers = null;
      bodyVertices = null;
      ballVertices = null;
      backImage = null;
      backTexture = null;
      carAppearance = null;
      appearances = (Appearance[][][])null;
      voidMesh = null;
      System.gc();
      loadedWorld = null;
      System.gc();
   }

   /**
    * Builds a flat quad 24 units wide and 8218 long using the shared quadStrip, so quadStrip must
    * already exist. The variant chooses the vertex colours.
    */
   private static void buildQuadMesh(int variant) {
      quadBuffer = null;
      quadBuffer = new VertexBuffer();
      quadPositions = null;
      System.gc();
      quadPositions = new VertexArray(4, 3, 2);
      byte[] spareBytes = new byte[12];
      int halfWidth = 12;
      // Short positions at scale 1 with zero bias span x from -12 to 12 and y from -4109 to 4109.
      // The 4109 matches the corner x offsets used in loadSpinMeshes.
      short[] positions = new short[]{(short)halfWidth, 4109, 0, (short)halfWidth, -4109, 0, (short)(-halfWidth), 4109, 0, (short)(-halfWidth), -4109, 0};
      float[] bias = new float[]{0.0F, 0.0F, 0.0F, 0.0F};
      quadPositions.set(0, 4, positions);
      quadBuffer.setPositions(quadPositions, 1.0F, bias);
      quadNormals = null;
      quadNormals = new VertexArray(4, 3, 1);
      Object clearedNormals = null;
      byte[] values = new byte[]{0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1};
      quadNormals.set(0, 4, values);
      quadBuffer.setNormals(quadNormals);
      quadColors = new VertexArray(4, 3, 1);
      // Variants 1 to 3 share one colour, and variant 0 has its own. Any other variant skips every
      // case, so values still holds the normal bytes and those become the colours.
      switch(variant) {
      case 0: {
         Object clearedColors = null;
         values = new byte[]{-22, -12, -45, -22, -12, -45, -22, -12, -45, -22, -12, -45};
         break;
      }
      case 1: {
         Object clearedColors = null;
         values = new byte[]{-56, -46, -76, -56, -46, -76, -56, -46, -76, -56, -46, -76};
         break;
      }
      case 2: {
         Object clearedColors = null;
         values = new byte[]{-56, -46, -76, -56, -46, -76, -56, -46, -76, -56, -46, -76};
         break;
      }
      case 3: {
         Object clearedColors = null;
         values = new byte[]{-56, -46, -76, -56, -46, -76, -56, -46, -76, -56, -46, -76};
         break;
      }
      default:
         break;
      }

      quadColors.set(0, 4, values);
      quadBuffer.setColors(quadColors);
      quadBuffer.setDefaultColor(-65536);
      appearance4 = null;
      appearance4 = new Appearance();
      appearance4.setCompositingMode(blendCompositing);
      appearance4.setPolygonMode(fillPolygonMode);
      quadMesh = null;
      quadMesh = new Mesh(quadBuffer, quadStrip, appearance4);
      ((Transformable)quadMesh).setTranslation(0.0F, 0.0F, 0.1F);
      ((Transformable)quadMesh).preRotate(180.0F, 1.0F, 0.0F, 0.0F);
      ((Transformable)quadMesh).preRotate(90.0F, 0.0F, 0.0F, 1.0F);
   }

   /**
    * Builds a 64×64 palettized texture for the compass marks and one textured 16×16 quad buffer
    * per mark. All of them share markerPositions and markerStrip.
    */
   private static void loadCompassTextures() {
      try {
         byte[] spareRgb = new byte[768];
         byte[] paletteRgba = new byte[1024];
         byte[] sparePixels = new byte[4096];
         float[] bias = new float[]{0.0F, 0.0F, 0.0F, 0.0F};
         // Thirty bytes give six bytes each for the five marks that the loop below reads.
         byte[] offsets = pika.readResource("/compmarksoff.bin", 30);
         markerTransform = new Transform();
         int[] stripLengths = new int[]{4};
         markerStrip = null;
         System.gc();
         markerStrip = new TriangleStripArray(0, stripLengths);
         byte[] palette = pika.readResource("/compmarkspal.bin", 768);
         byte[] indices = pika.readResource("/compmarksdata.bin", 4096);

         for (int entry = 0; entry < 256; entry++) {
            // swap the first and third channel of each palette entry
            byte swap = palette[entry * 3];
            palette[entry * 3] = palette[entry * 3 + 2];
            palette[entry * 3 + 2] = swap;
            paletteRgba[entry * 4 + 0] = palette[entry * 3 + 0];
            paletteRgba[entry * 4 + 1] = palette[entry * 3 + 1];
            paletteRgba[entry * 4 + 2] = palette[entry * 3 + 2];
            // Every entry starts fully opaque. The checks after this only lower alpha for the key
            // colour and for entry 0.
            paletteRgba[entry * 4 + 3] = -1;
            // the key colour (0, 252, 0) becomes half-transparent black
            if ((paletteRgba[entry * 4 + 0] & 0xff) == 0 && (paletteRgba[entry * 4 + 1] & 0xff) == 252 && (paletteRgba[entry * 4 + 2] & 0xff) == 0) {
               paletteRgba[entry * 4 + 0] = 0;
               paletteRgba[entry * 4 + 1] = 0;
               paletteRgba[entry * 4 + 2] = 0;
               paletteRgba[entry * 4 + 3] = -128;
            }

            // palette entry 0 is fully transparent
            paletteRgba[3] = 0;
         }

         // There are 4096 indices, one byte per pixel of the 64×64 image, each choosing one of the
         // 256 RGBA entries built above.
         Image2D markImage = new Image2D(100, 64, 64, indices, paletteRgba);
         Texture2D markTexture = new Texture2D(markImage);
         flipperAppearance = new Appearance();
         flipperAppearance.setTexture(0, markTexture);
         // With no material, lighting is off and the texture colours show unlit.
         flipperAppearance.setMaterial((Material)null);
         flipperAppearance.setCompositingMode(opaqueCompositing);
         markerBuffers = null;
         markerBuffers = new VertexBuffer[6];
         markerArrays = null;
         markerArrays = new VertexArray[6];
         markerPositions = null;
         markerPositions = new VertexArray(4, 3, 2);
         Object cleared = null;
         // The four corners lie in the y = 0 plane, spanning -8 to 8 in x and z.
         short[] positions = new short[]{-8, 0, -8, 8, 0, -8, -8, 0, 8, 8, 0, 8};
         markerPositions.set(0, 4, positions);
         // 1/64 turns pixel coordinates into texture coordinates for the 64-pixel image, so pixel
         // 32 maps to 0.5.
         float texScale = 0.015625F;
         int scaleU = 1;
         int scaleV = 1;

         for (int mark = 0; mark < 5; mark++) {
            markerBuffers[mark] = new VertexBuffer();
            markerArrays[mark] = new VertexArray(4, 3, 2);
            Object clearedCoords = null;
            // each mark has 6 bytes: width, height, u, v, ...
            int base = mark * 6;
            // The bytes are signed, so any offset byte above 127 reads as negative. For example,
            // width 16, height 8, u 32, v 0 give texels 32–48 by 0–8, which scale to 0.5–0.75 by
            // 0–0.125.
            short left = (short)(offsets[base + 2] * scaleU);
            short top = (short)(offsets[base + 3] * scaleV);
            short right = (short)((offsets[base + 2] + offsets[base + 0]) * scaleU);
            short bottom = (short)((offsets[base + 3] + offsets[base + 1]) * scaleV);
            short[] coords = new short[]{left, top, 0, right, top, 0, left, bottom, 0, right, bottom, 0};
            markerArrays[mark].set(0, 4, coords);
            markerBuffers[mark].setTexCoords(0, markerArrays[mark], texScale, (float[])null);
            markerBuffers[mark].setPositions(markerPositions, 1.0F, bias);
         }
      } catch (Exception e) {
         ;
      }
   }

   /**
    * Takes mesh user id 5 as bodyMesh, gives it the shared polygonMode2 and no material, and
    * scales it to 83%. markMaterial is built here but not attached by this method.
    */
   private static void loadMarkMesh(World world) {
      markMaterial = new Material();
      markMaterial.setColor(2048, -1);
      markMaterial.setColor(8192, -1);
      markMaterial.setShininess(100.0F);
      markTransform = new Transform();
      markTransform.setIdentity();
      bodyMesh = detachChildByUserId(world, 5);
      appearance = bodyMesh.getAppearance(0);
      appearance.setPolygonMode(polygonMode2);
      appearance.setMaterial((Material)null);
      bodyMesh.setAppearance(0, appearance);
      appearance = null;
      ((Transformable)bodyMesh).setScale(0.83F, 0.83F, 0.83F);
   }

   /**
    * Takes mesh user id 9 as voidMesh with polygonMode and no material. It also replaces the
    * markTransform made by loadMarkMesh with a fresh identity.
    */
   private static void loadShadowMesh(World world) {
      try {
         markTransform = new Transform();
         markTransform.setIdentity();
         voidMesh = detachChildByUserId(world, 9);
         Appearance shadowAppearance = voidMesh.getAppearance(0);
         shadowAppearance.setPolygonMode(polygonMode);
         shadowAppearance.setMaterial((Material)null);
         voidMesh.setAppearance(0, shadowAppearance);
         Object cleared = null;
         System.gc();
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Makes four copies of mesh user id 6, one at each corner (±4109, ±6054), each turned about z
    * by cornerRotation − 60 degrees. With cornerRotation 0 that is −60°.
    */
   private static void loadSpinMeshes(World world) {
      material = new Material();
      material.setColor(2048, -1);
      material.setColor(8192, -1);
      material.setShininess(100.0F);
      spinTransform = new Transform();
      spinTransform.setIdentity();
      bodyMesh3 = detachChildByUserId(world, 6);
      appearance5 = bodyMesh3.getAppearance(0);
      appearance5.setPolygonMode(polygonMode);
      appearance5.setMaterial((Material)null);
      bodyMesh3.setAppearance(0, appearance5);
      appearance5 = null;
      // The copies are taken before any translation or rotation is set, so each starts from the
      // untransformed mesh and gets only its own placement below.
      cornerMeshB = (Mesh)((Object3D)bodyMesh3).duplicate();
      cornerMeshC = (Mesh)((Object3D)bodyMesh3).duplicate();
      cornerMeshD = (Mesh)((Object3D)bodyMesh3).duplicate();
      ((Transformable)bodyMesh3).setTranslation(-4109.0F, -6054.0F, 0.0F);
      ((Transformable)bodyMesh3).preRotate((float)(-60 + cornerRotation), 0.0F, 0.0F, 1.0F);
      ((Transformable)cornerMeshB).setTranslation(4109.0F, -6054.0F, 0.0F);
      ((Transformable)cornerMeshB).preRotate((float)(-60 + cornerRotation), 0.0F, 0.0F, 1.0F);
      ((Transformable)cornerMeshC).setTranslation(-4109.0F, 6054.0F, 0.0F);
      ((Transformable)cornerMeshC).preRotate((float)(-60 + cornerRotation), 0.0F, 0.0F, 1.0F);
      ((Transformable)cornerMeshD).setTranslation(4109.0F, 6054.0F, 0.0F);
      ((Transformable)cornerMeshD).preRotate((float)(-60 + cornerRotation), 0.0F, 0.0F, 1.0F);
   }

   /**
    * Places mesh user id 4 at y = −6054 and a copy at y = +6054 turned 180° about z, so the pair
    * faces each other across the origin. transform and topTransform record the same two
    * placements.
    */
   private static void loadWheelMeshes(World world) {
      try {
         transform = new Transform();
         transform.setIdentity();
         transform.postTranslate(0.0F, -6054.0F, 0.0F);
         topTransform = new Transform();
         topTransform.setIdentity();
         topTransform.postTranslate(0.0F, 6054.0F, 0.0F);
         topTransform.postRotate(180.0F, 0.0F, 0.0F, 1.0F);
         bottomMesh = detachChildByUserId(world, 4);
         appearance6 = bottomMesh.getAppearance(0);
         appearance6.setPolygonMode(polygonMode);
         appearance6.setCompositingMode(opaqueCompositing);
         // The texture is read and set back unchanged, so only the polygon and compositing modes
         // change on this appearance.
         Texture2D meshTexture = appearance6.getTexture(0);
         appearance6.setTexture(0, meshTexture);
         bottomMesh.setAppearance(0, appearance6);
         appearance6 = null;
         mirrorMesh = null;
         mirrorMesh = (Mesh)((Object3D)bottomMesh).duplicate();
         ((Transformable)bottomMesh).setTranslation(0.0F, -6054.0F, 0.0F);
         ((Transformable)mirrorMesh).setTranslation(0.0F, 6054.0F, 0.0F);
         ((Transformable)mirrorMesh).preRotate(180.0F, 0.0F, 0.0F, 1.0F);
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Takes mesh user id 1 as mesh and keeps its texture in the texture field. Its material is
    * removed and it is drawn with fillPolygonMode and blending.
    */
   private static void loadHeadMesh(World world) {
      ballTransform = new Transform();
      ballTransform.setIdentity();
      mesh = detachChildByUserId(world, 1);
      appearance3 = mesh.getAppearance(0);
      texture = appearance3.getTexture(0);
      appearance3.setMaterial((Material)null);
      appearance3.setPolygonMode(fillPolygonMode);
      appearance3.setCompositingMode(blendCompositing);
      mesh.setAppearance(0, appearance3);
   }

   /**
    * If this mesh has no texture, getTexture returns null and setBlending throws. Nothing here
    * catches that, so it reaches loadBasicScene's catch and the rest of that loader is skipped.
    */
   private static void loadTailMesh(World world, int userId) {
      cameraTransform = new Transform();
      cameraTransform.setIdentity();
      cameraTransform.postRotate(180.0F, 0.0F, 0.0F, 1.0F);
      bodyMesh2 = detachChildByUserId(world, userId);
      appearance2 = bodyMesh2.getAppearance(0);
      appearance2.setPolygonMode(polygonMode);
      appearance2.setCompositingMode(blendCompositing);
      appearance2.setMaterial((Material)null);
      Texture2D meshTexture = appearance2.getTexture(0);
      meshTexture.setBlending(228);
      appearance2.setTexture(0, meshTexture);
      bodyMesh2.setAppearance(0, appearance2);
      appearance2 = null;
      System.gc();
   }

   /**
    * extraMesh is given the same Appearance object as bodyMesh2, not a copy, so later changes to
    * one show on both.
    */
   private static void duplicateTailMesh(World world, int userId) {
      try {
         Appearance tailAppearance = bodyMesh2.getAppearance(0);
         extraMesh = detachChildByUserId(world, userId);
         extraMesh.setAppearance(0, tailAppearance);
         Object cleared = null;
         System.gc();
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Reads meshGroups and writes each row's first slot into its column 2. Rows with the same first
    * user id share slots, and each slot is filled only once.
    */
   private static void loadAllMeshes(World world) {
      try {
         // each row of meshGroups: mesh count, first user id, first slot in meshes
         int[][] groupStarts = new int[meshGroups.length][2];
         int groupCount = 0;
         int slotCount = 0;
         int reserved = 0;
         int foundGroup = 0;

         int group;
         boolean isNew;
         for(group = 0; group < meshGroups.length; ++group) {
            isNew = true;

            // Setting known to 9999 ends this search at the first match.
            for(int known = 0; known < groupCount; ++known) {
               if(groupStarts[known][0] == meshGroups[group][1]) {
                  isNew = false;
                  foundGroup = known;
                  known = 9999;
               }
            }

            // For example, rows {3,20}, {2,40}, {3,20} get slots 0, 3 and 0, and slotCount ends at
            // 5.
            if(isNew == true) {
               groupStarts[groupCount][0] = meshGroups[group][1];
               groupStarts[groupCount][1] = slotCount;
               meshGroups[group][2] = slotCount;
               ++groupCount;
               slotCount += meshGroups[group][0];
            } else {
               meshGroups[group][2] = groupStarts[foundGroup][1];
            }
         }

         meshTotal = slotCount;
         meshes = null;
         meshes = new Mesh[slotCount];
         boolean[] loaded = new boolean[slotCount];
         int filledCount = 0;

         for(group = 0; group < meshGroups.length; ++group) {
            for(int part = 0; part < meshGroups[group][0]; ++part) {
               // The loaded flags make a repeated row skip slots already filled. In the example,
               // the third row adds nothing, and ids 20–22 and 40–41 fill slots 0–4.
               if(!loaded[meshGroups[group][2] + part]) {
                  meshes[meshGroups[group][2] + part] = detachChildByUserId(world, meshGroups[group][1] + part);
                  ((Node)meshes[meshGroups[group][2] + part]).setRenderingEnable(true);
                  loaded[meshGroups[group][2] + part] = true;
               }
            }
         }

         System.gc();
      } catch (Exception e) {
         ;
      }

   }
}
