/*
 * Stand-in for Minecraft's Font: measures, wraps and draws text. Widths follow the default font's
 * advances for the common narrow characters and 6 px for the rest; section-sign formatting codes
 * take no width. Drawing into a buffer source records the text with its position.
 */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.main.Drawn;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** The game font: 9 px lines. */
public class Font {
    public final int lineHeight = 9;

    /** Advance of one character in GUI pixels. */
    static int advance(int c) {
        return switch (c) {
            case ' ', 't', 'I', '[', ']', '"', '*' -> 4;
            case 'i', '!', '.', ',', ':', ';', '|', '\'' -> 2;
            case 'l', '`' -> 3;
            case 'f', 'k', '<', '>', '(', ')', '{', '}' -> 5;
            default -> 6;
        };
    }

    public int width(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\u00A7' && i + 1 < s.length()) { i++; continue; } // formatting code
            w += advance(c);
        }
        return w;
    }

    public int width(FormattedText text) { return width(text.getString()); }

    /** The longest start of s no wider than maxWidth. */
    public String plainSubstrByWidth(String s, int maxWidth) {
        int end = 0;
        while (end < s.length() && width(s.substring(0, end + 1)) <= maxWidth) end++;
        return s.substring(0, end);
    }

    /** Word-wraps the text into lines no wider than maxWidth; a word longer than that is cut. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String para : text.getString().split("\n", -1)) {
            String line = "";
            for (String word : para.split(" ")) {
                String next = line.isEmpty() ? word : line + " " + word;
                if (width(next) <= maxWidth) { line = next; continue; }
                if (!line.isEmpty()) lines.add(new FormattedCharSequence(line));
                line = word;
                while (width(line) > maxWidth && line.length() > 1) {
                    String head = plainSubstrByWidth(line, maxWidth);
                    if (head.isEmpty()) head = line.substring(0, 1);
                    lines.add(new FormattedCharSequence(head));
                    line = line.substring(head.length());
                }
            }
            lines.add(new FormattedCharSequence(line));
        }
        return lines;
    }

    /** A colour whose alpha is below 4 is drawn opaque, as the game does. */
    static int adjustColor(int argb) {
        return (argb & 0xFC000000) == 0 ? argb | 0xFF000000 : argb;
    }

    public int drawInBatch(FormattedCharSequence text, float x, float y, int color, boolean dropShadow,
                           Matrix4f pose, MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int light) {
        record(text.text(), x, y, adjustColor(color), pose, buffers);
        return (int) x + width(text.text()) + (dropShadow ? 1 : 0);
    }

    /** Text ringed by an outline in outlineColor, as glowing sign text is drawn. */
    public void drawInBatch8xOutline(FormattedCharSequence text, float x, float y, int color, int outlineColor,
                                     Matrix4f pose, MultiBufferSource buffers, int light) {
        record(text.text(), x, y, adjustColor(color), pose, buffers);
    }

    private void record(String s, float x, float y, int argb, Matrix4f pose, MultiBufferSource buffers) {
        if (!(buffers instanceof MultiBufferSource.BufferSource source)) return;
        Vector3f p = pose.transformPosition(new Vector3f(x, y, 0));
        float scale = new Vector3f(pose.m00(), pose.m01(), pose.m02()).length();
        source.addText(new Drawn("world-text", p.x, p.y, p.z, scale, argb, '"' + s + '"'));
    }

    /** How text is layered against the world. */
    public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }
}
