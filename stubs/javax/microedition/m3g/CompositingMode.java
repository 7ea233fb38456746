/*
 * Stand-in for the JSR-184 (Mobile 3D Graphics) renderer, which no registry serves and the emulator
 * lacks: it keeps what it is given and draws nothing; only the members the game calls are here.
 * Blending modes as JSR-184 numbers them: ALPHA 64, ALPHA_ADD 65, MODULATE 66, MODULATE_X2 67,
 * REPLACE 68.
 */
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
    private int blending = 68;
    private boolean depthTest = true;
    private boolean depthWrite = true;

    public void setBlending(int mode) {
        blending = mode;
    }

    public void setDepthTestEnable(boolean enable) {
        depthTest = enable;
    }

    public void setDepthWriteEnable(boolean enable) {
        depthWrite = enable;
    }
}
