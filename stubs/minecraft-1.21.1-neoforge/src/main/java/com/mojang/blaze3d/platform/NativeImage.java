/*
 * Stand-in for Minecraft's NativeImage: an image in memory, pixels stored as ABGR ints.
 */
package com.mojang.blaze3d.platform;

/** A width × height image of ABGR pixels. */
public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }

    public void setPixelRGBA(int x, int y, int abgr) { pixels[y * width + x] = abgr; }

    @Override
    public void close() {}
}
