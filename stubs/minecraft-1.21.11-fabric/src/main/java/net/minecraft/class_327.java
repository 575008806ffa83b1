/*
 * Stand-in for Minecraft 1.21.11's Font (intermediary class_327): measures text by the default
 * font's glyph advances (6 px for most glyphs, less for narrow ones, formatting codes take none),
 * cuts text to a width and wraps it into lines.
 */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Measures and wraps text. */
public final class class_327 {
    /** Line height. */
    public static final int LINE_HEIGHT = 9;

    private static int advance(char c) {
        return switch (c) {
            case ' ', 't', 'I', '[', ']', '(', ')', '{', '}', '"', '*', '<', '>', 'f', 'k' -> 4;
            case 'l', '`' -> 3;
            case 'i', '!', '.', ',', ':', ';', '|', '\'' -> 2;
            default -> 6;
        };
    }

    /** Width of a string in GUI pixels; section-sign formatting codes take no room. */
    public int method_1727(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\u00a7') i++;
            else w += advance(s.charAt(i));
        }
        return w;
    }

    /** The longest start of the string that fits in maxWidth. */
    public String method_27523(String s, int maxWidth) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\u00a7') {
                i++;
                continue;
            }
            w += advance(s.charAt(i));
            if (w > maxWidth) return s.substring(0, i);
        }
        return s;
    }

    /** Wraps text into lines no wider than maxWidth, breaking between words where it can. */
    public List<class_5481> method_1728(class_2561 text, int maxWidth) {
        List<class_5481> lines = new ArrayList<>();
        String rest = text.getString();
        while (method_1727(rest) > maxWidth) {
            String head = method_27523(rest, maxWidth);
            int space = head.lastIndexOf(' ');
            int cut = space > 0 ? space : Math.max(1, head.length());
            lines.add(new class_5481(rest.substring(0, cut)));
            rest = rest.substring(cut).stripLeading();
        }
        lines.add(new class_5481(rest));
        return lines;
    }

    /** How text is drawn in the world. */
    public enum class_6415 {
        /** Normal, hidden behind blocks. */
        field_33993
    }
}
