/*
 * Stand-in for Minecraft 26.x's NativeImage: an ARGB pixel buffer of a fixed size, kept in a Java
 * array instead of native memory.
 */
package com.mojang.blaze3d.platform;

/** A width-by-height ARGB image. */
public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public void setPixel(int x, int y, int argb) {
        pixels[index(x, y)] = argb;
    }

    private int index(int x, int y) {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
        }
        return y * width + x;
    }

    /** Frees the pixels; the image is unusable afterwards. */
    @Override
    public void close() {
        pixels = null;
    }
}
