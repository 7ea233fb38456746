/*
 * Stand-in for the JSR-184 (Mobile 3D Graphics) renderer, which no registry serves and the emulator
 * lacks: it keeps what it is given and draws nothing; only the members the game calls are here.
 * Formats as JSR-184 numbers them: ALPHA 96, LUMINANCE 97, LUMINANCE_ALPHA 98, RGB 99, RGBA 100.
 */
package javax.microedition.m3g;

public class Image2D extends Object3D {
    public static final int RGB = 99;

    private final int format;
    private final Object image;
    private int width;
    private int height;
    private byte[] pixels;
    private byte[] palette;

    /** image: a javax.microedition.lcdui.Image */
    public Image2D(int format, Object image) {
        this.format = format;
        this.image = image;
    }

    /** A palettised image: one index byte per pixel into palette. */
    public Image2D(int format, int width, int height, byte[] pixels, byte[] palette) {
        this.format = format;
        this.image = null;
        this.width = width;
        this.height = height;
        this.pixels = pixels;
        this.palette = palette;
    }
}
