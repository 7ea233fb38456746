/*
 * Stand-in for the JSR-184 (Mobile 3D Graphics) renderer, which no registry serves and the emulator
 * lacks: it keeps what it is given and draws nothing; only the members the game calls are here.
 * The matrix work is real, since the game reads matrices back: a 4x4 float matrix, row-major as
 * set() and get() pass it, and post-operations multiply from the right (M' = M T).
 */
package javax.microedition.m3g;

public class Transform {
    float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            m[i] = i % 5 == 0 ? 1.0F : 0.0F;
        }
    }

    public void set(float[] matrix) {
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    public void get(float[] matrix) {
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    public void postTranslate(float tx, float ty, float tz) {
        for (int row = 0; row < 4; row++) {
            m[row * 4 + 3] += m[row * 4] * tx + m[row * 4 + 1] * ty + m[row * 4 + 2] * tz;
        }
    }

    public void postScale(float sx, float sy, float sz) {
        for (int row = 0; row < 4; row++) {
            m[row * 4] *= sx;
            m[row * 4 + 1] *= sy;
            m[row * 4 + 2] *= sz;
        }
    }

    /** angle in degrees about the axis (ax, ay, az), counter-clockwise looking down the axis */
    public void postRotate(float angle, float ax, float ay, float az) {
        float length = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        float x = ax / length;
        float y = ay / length;
        float z = az / length;
        float c = (float) Math.cos(Math.toRadians(angle));
        float s = (float) Math.sin(Math.toRadians(angle));
        float t = 1.0F - c;
        m = multiply(m, new float[] {
            t * x * x + c, t * x * y - s * z, t * x * z + s * y, 0.0F,
            t * x * y + s * z, t * y * y + c, t * y * z - s * x, 0.0F,
            t * x * z - s * y, t * y * z + s * x, t * z * z + c, 0.0F,
            0.0F, 0.0F, 0.0F, 1.0F});
    }

    /** Gauss-Jordan elimination with partial pivoting; a singular matrix throws. */
    public void invert() {
        float[] a = new float[16];
        System.arraycopy(m, 0, a, 0, 16);
        float[] inverse = new Transform().m;
        for (int col = 0; col < 4; col++) {
            int pivot = col;
            for (int row = col + 1; row < 4; row++) {
                if (Math.abs(a[row * 4 + col]) > Math.abs(a[pivot * 4 + col])) {
                    pivot = row;
                }
            }
            if (a[pivot * 4 + col] == 0.0F) {
                throw new ArithmeticException("singular matrix");
            }
            for (int k = 0; k < 4; k++) {
                float swap = a[col * 4 + k];
                a[col * 4 + k] = a[pivot * 4 + k];
                a[pivot * 4 + k] = swap;
                swap = inverse[col * 4 + k];
                inverse[col * 4 + k] = inverse[pivot * 4 + k];
                inverse[pivot * 4 + k] = swap;
            }
            float divisor = a[col * 4 + col];
            for (int k = 0; k < 4; k++) {
                a[col * 4 + k] /= divisor;
                inverse[col * 4 + k] /= divisor;
            }
            for (int row = 0; row < 4; row++) {
                float factor = a[row * 4 + col];
                if (row != col && factor != 0.0F) {
                    for (int k = 0; k < 4; k++) {
                        a[row * 4 + k] -= factor * a[col * 4 + k];
                        inverse[row * 4 + k] -= factor * inverse[col * 4 + k];
                    }
                }
            }
        }
        m = inverse;
    }

    /** a b, both row-major 4x4 */
    static float[] multiply(float[] a, float[] b) {
        float[] product = new float[16];
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                float sum = 0.0F;
                for (int k = 0; k < 4; k++) {
                    sum += a[row * 4 + k] * b[k * 4 + col];
                }
                product[row * 4 + col] = sum;
            }
        }
        return product;
    }
}
