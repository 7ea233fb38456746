/*
 * Stand-in for the JSR-184 (Mobile 3D Graphics) renderer, which no registry serves and the emulator
 * lacks: it keeps what it is given and draws nothing; only the members the game calls are here.
 * Colour targets as JSR-184 numbers them: AMBIENT 1024, DIFFUSE 2048, EMISSIVE 4096,
 * SPECULAR 8192 (a bit mask).
 */
package javax.microedition.m3g;

public class Material extends Object3D {
    private final int[] colors = {0xFF333333, 0xFFCCCCCC, 0, 0};
    private float shininess;

    public void setColor(int target, int argb) {
        for (int i = 0; i < 4; i++) {
            if ((target & (1024 << i)) != 0) {
                colors[i] = argb;
            }
        }
    }

    public void setShininess(float shininess) {
        this.shininess = shininess;
    }
}
