/*
 * Stand-in for Minecraft 26.x's GuiGraphicsExtractor: what GUI code draws into for one frame.
 * Nothing is drawn; each call is recorded as a Draw with its on-screen box (after the current pose
 * transform), its colour and what it shows. Draws wholly outside the scissor area are dropped.
 */
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

/** One frame's GUI draws. */
public class GuiGraphicsExtractor {
    /**
     * One recorded draw: kind (text, fill, gradient, outline, sprite, blit), what it shows (the
     * text or the texture), the top-left corner and size on screen, the colour, and for text the
     * scale it is drawn at.
     */
    public record Draw(String kind, String what, float x, float y, float w, float h, int color, float scale) {
    }

    private final int width;
    private final int height;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Deque<float[]> scissors = new ArrayDeque<>();
    private final List<Draw> draws = new ArrayList<>();

    public GuiGraphicsExtractor(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    /** Every draw so far, in order. */
    public List<Draw> draws() {
        return draws;
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        box("fill", "", x0, y0, x1, y1, color);
    }

    public void fillGradient(int x0, int y0, int x1, int y1, int colorTop, int colorBottom) {
        box("gradient", String.format("to #%08X", colorBottom), x0, y0, x1, y1, colorTop);
    }

    public void outline(int x, int y, int w, int h, int color) {
        box("outline", "", x, y, x + w, y + h, color);
    }

    public void text(Font font, String text, int x, int y, int color, boolean dropShadow) {
        Vector2f p = pose.transformPosition(x, y, new Vector2f());
        float scale = (float) Math.hypot(pose.m10(), pose.m11());
        add(new Draw("text", text, p.x, p.y, font.width(text) * scale, font.lineHeight * scale, color, scale));
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int w, int h) {
        box("sprite", sprite.toString(), x, y, x + w, y + h, 0xFFFFFFFF);
    }

    /** Draws the {@code w}x{@code h} part at (u, v) of a sprite whose full size is texW x texH. */
    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int texW, int texH, int u, int v, int x, int y, int w, int h) {
        box("sprite", sprite + " part " + w + "/" + texW, x, y, x + w, y + h, 0xFFFFFFFF);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int w, int h,
                     int texW, int texH, int color) {
        box("blit", texture.toString(), x, y, x + w, y + h, color);
    }

    public void enableScissor(int x0, int y0, int x1, int y1) {
        Vector2f a = pose.transformPosition(x0, y0, new Vector2f());
        Vector2f b = pose.transformPosition(x1, y1, new Vector2f());
        scissors.push(new float[]{Math.min(a.x, b.x), Math.min(a.y, b.y), Math.max(a.x, b.x), Math.max(a.y, b.y)});
    }

    public void disableScissor() {
        scissors.pop();
    }

    private void box(String kind, String what, float x0, float y0, float x1, float y1, int color) {
        Vector2f a = pose.transformPosition(x0, y0, new Vector2f());
        Vector2f b = pose.transformPosition(x1, y1, new Vector2f());
        float left = Math.min(a.x, b.x), top = Math.min(a.y, b.y);
        add(new Draw(kind, what, left, top, Math.max(a.x, b.x) - left, Math.max(a.y, b.y) - top, color, 1f));
    }

    private void add(Draw d) {
        float[] s = scissors.peek();
        if (s != null && (d.x() >= s[2] || d.y() >= s[3] || d.x() + d.w() <= s[0] || d.y() + d.h() <= s[1])) return;
        draws.add(d);
    }
}
