/*
 * Stand-in for Minecraft 26.x's Font: measures text with the default font's glyph advances (most
 * characters 6 pixels, narrow ones less, formatting codes none), cuts it to a width and wraps it
 * into lines. Rows are 9 pixels high.
 */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** The game's text font. */
public class Font {
    public final int lineHeight = 9;

    /** How world text is layered against what is behind it. */
    public enum DisplayMode {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET
    }

    public int width(String text) {
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00A7' && i + 1 < text.length()) {
                i++; // a formatting code and its letter take no room
                continue;
            }
            w += advance(c);
        }
        return w;
    }

    /** The longest start of {@code text} that fits in {@code maxWidth} pixels. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00A7' && i + 1 < text.length()) {
                i++;
                continue;
            }
            w += advance(c);
            if (w > maxWidth) return text.substring(0, i);
        }
        return text;
    }

    /** Wraps the text at spaces into lines of at most {@code maxWidth} pixels. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.getString().split(" ", -1)) {
            String next = line.isEmpty() ? word : line + " " + word;
            if (!line.isEmpty() && width(next) > maxWidth) {
                lines.add(new FormattedCharSequence(line.toString()));
                line.setLength(0);
                line.append(word);
            } else {
                line.setLength(0);
                line.append(next);
            }
        }
        lines.add(new FormattedCharSequence(line.toString()));
        return lines;
    }

    private static int advance(char c) {
        if (c == ' ') return 4;
        if ("!',.:;i|`".indexOf(c) >= 0) return 2;
        if (c == 'l') return 3;
        if ("It[]".indexOf(c) >= 0) return 4;
        if ("\"()*<>fk{}".indexOf(c) >= 0) return 5;
        if (c == '@' || c == '~') return 7;
        return c < 128 ? 6 : 8;
    }
}
