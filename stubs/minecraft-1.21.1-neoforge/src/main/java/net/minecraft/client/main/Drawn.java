/*
 * Part of the game stand-in's host: one recorded draw of a frame. GuiGraphics records GUI draws
 * in GUI pixels; the buffer source records world draws relative to the camera, which the
 * launcher turns into world coordinates.
 */
package net.minecraft.client.main;

/**
 * What was drawn, where and in which colour. kind is text, fill, gradient, outline, sprite or
 * blit in the GUI, and world-text or world-quad in the level; what holds the text, sprite or
 * texture; scale is the text scale (GUI) or the size of one font pixel in blocks (world).
 */
public record Drawn(String kind, double x, double y, double z, float scale, int argb, String what) {

    public boolean world() { return kind.startsWith("world"); }

    /** The same draw moved by an offset (camera-relative to world coordinates). */
    public Drawn moved(double dx, double dy, double dz) {
        return new Drawn(kind, x + dx, y + dy, z + dz, scale, argb, what);
    }

    @Override
    public String toString() {
        String at = world() ? String.format("(%.2f, %.2f, %.2f)", x, y, z) : String.format("(%.1f, %.1f)", x, y);
        String size = kind.endsWith("text") ? String.format(" x%.3f", scale) : "";
        return String.format("%-10s %s #%08X%s %s", kind, at, argb, size, what);
    }
}
