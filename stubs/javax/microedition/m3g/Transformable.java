/*
 * Stand-in for the JSR-184 (Mobile 3D Graphics) renderer, which no registry serves and the emulator
 * lacks: it keeps what it is given and draws nothing; only the members the game calls are here.
 * The node transformation is T R S M: translation, orientation, scale and the generic matrix.
 */
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
    float[] translation = new float[3];
    float[] scale = {1.0F, 1.0F, 1.0F};
    Transform orientation = new Transform();
    Transform transform = new Transform();

    public void setTranslation(float tx, float ty, float tz) {
        translation[0] = tx;
        translation[1] = ty;
        translation[2] = tz;
    }

    public void setScale(float sx, float sy, float sz) {
        scale[0] = sx;
        scale[1] = sy;
        scale[2] = sz;
    }

    public void setOrientation(float angle, float ax, float ay, float az) {
        orientation.setIdentity();
        orientation.postRotate(angle, ax, ay, az);
    }

    /** R' = R_new R */
    public void preRotate(float angle, float ax, float ay, float az) {
        Transform rotation = new Transform();
        rotation.postRotate(angle, ax, ay, az);
        orientation.m = Transform.multiply(rotation.m, orientation.m);
    }

    public void setTransform(Transform t) {
        transform.set(t.m);
    }

    void copyTransformable(Transformable from) {
        System.arraycopy(from.translation, 0, translation, 0, 3);
        System.arraycopy(from.scale, 0, scale, 0, 3);
        orientation.set(from.orientation.m);
        transform.set(from.transform.m);
    }
}
