/*
 * Stand-in for the JSR-184 (Mobile 3D Graphics) renderer, which no registry serves and the emulator
 * lacks: it keeps what it is given and draws nothing; only the members the game calls are here.
 * The projection matrix is real (JSR-184 formulas), since the game copies it between cameras.
 */
package javax.microedition.m3g;

public class Camera extends Node {
    /** GENERIC 48, PERSPECTIVE 50 */
    private int projectionType = 48;
    private final Transform projection = new Transform();

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        float h = (float) Math.tan(Math.toRadians(fovy / 2.0F));
        float w = aspectRatio * h;
        float d = far - near;
        projection.set(new float[] {
            1.0F / w, 0.0F, 0.0F, 0.0F,
            0.0F, 1.0F / h, 0.0F, 0.0F,
            0.0F, 0.0F, -(near + far) / d, -2.0F * near * far / d,
            0.0F, 0.0F, -1.0F, 0.0F});
        projectionType = 50;
    }

    public void setGeneric(Transform transform) {
        projection.set(transform.m);
        projectionType = 48;
    }

    public int getProjection(Transform transform) {
        transform.set(projection.m);
        return projectionType;
    }
}
