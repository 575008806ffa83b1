/*
 * Tidies one lyric line for display: no control or zero-width characters, one plain space between
 * words, no padding at either end.
 */
package dev.gabe.lyricshud.lyrics;

import java.util.regex.Pattern;

/** Text clean-up shared by every lyric line. */
public final class LyricText {
    /** Controls other than line and tab spacing, zero-width characters and the byte-order mark. */
    private static final Pattern INVISIBLE = Pattern.compile("[[\\p{Cc}&&[^\\t\\n\\x0B\\f\\r]]\\u200B-\\u200D\\u2060\\uFEFF]");
    /** Runs of any kind of space (no-break and ideographic ones included). */
    private static final Pattern SPACES = Pattern.compile("[\\s\\u00A0\\u2000-\\u200A\\u202F\\u205F\\u3000]+");

    private LyricText() {}

    /** Never null; "" stays "", and cleaning twice gives what cleaning once gave. */
    public static String clean(String s) {
        if (s == null || s.isEmpty()) return "";
        return SPACES.matcher(INVISIBLE.matcher(s).replaceAll("")).replaceAll(" ").strip();
    }
}
