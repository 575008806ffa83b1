/*
 * Stand-in for Minecraft 1.21.11's GuiGraphics (intermediary class_332), what the HUD and screens
 * draw with. It renders nothing: each draw is recorded with its kind, text or texture, colour and
 * its place on screen after the current 2D pose, so a frame can be read back.
 */
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

/** Records what a GUI frame draws. */
public final class class_332 {
    /** One draw in screen pixels: position, size (0 for text), scale of the pose and colour. */
    public record Draw(String kind, String text, float x, float y, float w, float h, float scale, int color) {
    }

    public final List<Draw> draws = new ArrayList<>();
    private final int width, height;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(32);

    public class_332(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** GUI width. */
    public int method_51421() {
        return width;
    }

    /** GUI height. */
    public int method_51443() {
        return height;
    }

    /** The 2D pose later draws go through. */
    public Matrix3x2fStack method_51448() {
        return pose;
    }

    private void add(String kind, String text, float x1, float y1, float x2, float y2, int color) {
        Vector2f a = pose.transformPosition(x1, y1, new Vector2f());
        Vector2f b = pose.transformPosition(x2, y2, new Vector2f());
        draws.add(new Draw(kind, text, Math.min(a.x, b.x), Math.min(a.y, b.y), Math.abs(b.x - a.x),
                Math.abs(b.y - a.y), (float) Math.hypot(pose.m00(), pose.m01()), color));
    }

    /** Fills a rectangle. */
    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        add("fill", null, x1, y1, x2, y2, color);
    }

    /** Fills a rectangle with a vertical gradient. */
    public void method_25296(int x1, int y1, int x2, int y2, int colorTop, int colorBottom) {
        add("gradient", null, x1, y1, x2, y2, colorTop);
    }

    /** One-pixel outline of a rectangle. */
    public void method_73198(int x, int y, int w, int h, int color) {
        add("outline", null, x, y, x + w, y + h, color);
    }

    /** Draws a string; a fully transparent colour draws nothing. */
    public void method_51433(class_327 font, String text, int x, int y, int color, boolean shadow) {
        if ((color >>> 24) != 0) add("text", text, x, y, x, y, color);
    }

    /** Draws a GUI sprite stretched over a rectangle. */
    public void method_52706(RenderPipeline pipeline, class_2960 sprite, int x, int y, int w, int h) {
        add("sprite", sprite.toString(), x, y, x + w, y + h, -1);
    }

    /** Draws part (u, v, w, h) of a GUI sprite of size texW x texH at x, y. */
    public void method_70846(RenderPipeline pipeline, class_2960 sprite, int texW, int texH, int u, int v, int x, int y,
            int w, int h) {
        add("sprite", sprite.toString(), x, y, x + w, y + h, -1);
    }

    /** Draws part of a texture, tinted by color. */
    public void method_25291(RenderPipeline pipeline, class_2960 texture, int x, int y, float u, float v, int w, int h,
            int texW, int texH, int color) {
        add("texture", texture.toString(), x, y, x + w, y + h, color);
    }

    /** Clips later draws to a rectangle. */
    public void method_44379(int x1, int y1, int x2, int y2) {
        add("scissor", null, x1, y1, x2, y2, 0);
    }

    /** Ends the last clip. */
    public void method_44380() {
        draws.add(new Draw("scissor end", null, 0, 0, 0, 0, 1, 0));
    }
}
