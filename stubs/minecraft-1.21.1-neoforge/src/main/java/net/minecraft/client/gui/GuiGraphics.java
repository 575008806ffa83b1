/*
 * Stand-in for Minecraft's GuiGraphics: the 2D drawing surface of one frame. Nothing is
 * rasterised: each draw is recorded in drawn, in GUI pixels after the pose transform, with its
 * colour (tinted by setColor for textures). Fully transparent fills are skipped, as they draw
 * nothing.
 */
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.main.Drawn;
import net.minecraft.resources.ResourceLocation;

import org.joml.Vector3f;

/** GUI drawing for one frame of guiWidth × guiHeight GUI pixels. */
public class GuiGraphics {
    private final int width;
    private final int height;
    private final PoseStack pose = new PoseStack();
    private float[] tint = {1f, 1f, 1f, 1f};
    /** Everything drawn so far this frame, in order. */
    public final List<Drawn> drawn = new ArrayList<>();

    public GuiGraphics(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() { return width; }
    public int guiHeight() { return height; }
    public PoseStack pose() { return pose; }

    /** Draws what is batched; recording is immediate, so there is nothing left to send. */
    public void flush() {}

    public void setColor(float r, float g, float b, float a) {
        tint = new float[]{r, g, b, a};
    }

    public void fill(int x0, int y0, int x1, int y1, int argb) {
        box("fill", x0, y0, x1, y1, argb, "");
    }

    public void fillGradient(int x0, int y0, int x1, int y1, int from, int to) {
        box("gradient", x0, y0, x1, y1, from, String.format("to #%08X", to));
    }

    /** A one-pixel frame around the rectangle. */
    public void renderOutline(int x, int y, int w, int h, int argb) {
        box("outline", x, y, x + w, y + h, argb, "");
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        Vector3f p = at(x, y);
        float scale = new Vector3f(pose.last().pose().m00(), pose.last().pose().m01(), 0).length();
        drawn.add(new Drawn("text", p.x, p.y, 0, scale, Font.adjustColor(color), '"' + text + '"'));
        return x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public void blitSprite(ResourceLocation sprite, int x, int y, int w, int h) {
        blitSprite(sprite, w, h, 0, 0, x, y, w, h);
    }

    /** The part u..u+w, v..v+h of a sprite sized texW × texH, drawn at x, y. */
    public void blitSprite(ResourceLocation sprite, int texW, int texH, int u, int v, int x, int y, int w, int h) {
        image("sprite", sprite, x, y, w, h, w == texW && h == texH ? "" : String.format(" part %d,%d %dx%d of %dx%d", u, v, w, h, texW, texH));
    }

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int w, int h, int texW, int texH) {
        image("blit", texture, x, y, w, h, "");
    }

    private void image(String kind, ResourceLocation id, int x, int y, int w, int h, String part) {
        Vector3f a = at(x, y), b = at(x + w, y + h);
        int argb = Math.round(tint[3] * 255) << 24 | Math.round(tint[0] * 255) << 16
                | Math.round(tint[1] * 255) << 8 | Math.round(tint[2] * 255);
        drawn.add(new Drawn(kind, a.x, a.y, 0, 1f, argb,
                String.format("%s %.1fx%.1f%s", id, b.x - a.x, b.y - a.y, part)));
    }

    private void box(String kind, int x0, int y0, int x1, int y1, int argb, String extra) {
        if ((argb >>> 24) == 0 && !kind.equals("gradient")) return;
        Vector3f a = at(x0, y0), b = at(x1, y1);
        drawn.add(new Drawn(kind, a.x, a.y, 0, 1f, argb,
                String.format("to (%.1f, %.1f)%s", b.x, b.y, extra.isEmpty() ? "" : " " + extra)));
    }

    private Vector3f at(float x, float y) {
        return pose.last().pose().transformPosition(new Vector3f(x, y, 0));
    }
}
