/*
 * Stand-in for Minecraft 1.21.11's NativeImage (intermediary class_1011): an image in memory, one
 * ARGB int per pixel.
 */
package net.minecraft;

/** An ARGB image. */
public final class class_1011 implements AutoCloseable {
    private final int width;
    private int[] pixels;

    public class_1011(int width, int height, boolean calloc) {
        this.width = width;
        this.pixels = new int[width * height];
    }

    /** Sets one pixel (ARGB). */
    public void method_61941(int x, int y, int argb) {
        pixels[y * width + x] = argb;
    }

    @Override
    public void close() {
        pixels = null;
    }
}
