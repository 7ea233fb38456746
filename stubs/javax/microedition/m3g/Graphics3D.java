/*
 * Stand-in for the JSR-184 (Mobile 3D Graphics) renderer, which no registry serves and the emulator
 * lacks: it keeps what it is given and draws nothing; only the members the game calls are here.
 * Binding, clearing and rendering draw nothing, so the 2D drawing on the target stays as it is.
 */
package javax.microedition.m3g;

public class Graphics3D {
    private static final Graphics3D instance = new Graphics3D();

    private Graphics3D() {
    }

    public static Graphics3D getInstance() {
        return instance;
    }

    /** target: a javax.microedition.lcdui.Graphics */
    public void bindTarget(Object target, boolean depthBuffer, int hints) {
    }

    public void releaseTarget() {
    }

    public void clear(Background background) {
    }

    public void setCamera(Camera camera, Transform transform) {
    }

    public void render(World world) {
    }

    public void render(Node node, Transform transform) {
    }

    public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform) {
    }
}
