/*
 * Stand-in for the JSR-184 (Mobile 3D Graphics) renderer, which no registry serves and the emulator
 * lacks: it keeps what it is given and draws nothing; only the members the game calls are here.
 * Values as JSR-184 numbers them: SHADE_FLAT 164, SHADE_SMOOTH 165, WINDING_CCW 168, WINDING_CW 169.
 */
package javax.microedition.m3g;

public class PolygonMode extends Object3D {
    private int shading = 165;
    private int winding = 168;
    private boolean perspectiveCorrection;

    public void setShading(int mode) {
        shading = mode;
    }

    public void setWinding(int mode) {
        winding = mode;
    }

    public void setPerspectiveCorrectionEnable(boolean enable) {
        perspectiveCorrection = enable;
    }
}
