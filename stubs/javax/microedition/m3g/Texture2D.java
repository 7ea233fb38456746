/*
 * Stand-in for the JSR-184 (Mobile 3D Graphics) renderer, which no registry serves and the emulator
 * lacks: it keeps what it is given and draws nothing; only the members the game calls are here.
 * Blending functions as JSR-184 numbers them: FUNC_ADD 224, FUNC_BLEND 225, FUNC_DECAL 226,
 * FUNC_MODULATE 227, FUNC_REPLACE 228.
 */
package javax.microedition.m3g;

public class Texture2D extends Transformable {
    private final Image2D image;
    private int blending = 227;

    public Texture2D(Image2D image) {
        this.image = image;
    }

    public void setBlending(int func) {
        blending = func;
    }
}
