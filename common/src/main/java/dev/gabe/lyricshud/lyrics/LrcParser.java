/*
 * Turns LRC text into time-sorted lyric lines: leading timestamp tags become milliseconds, a
 * file-wide [offset:N] shifts them, credit and title padding lines are dropped, blank runs
 * collapse, and Lyrics.withEnds closes each range. looksSynced is the cheap pre-check, and toPlain
 * reuses parse to strip timing.
 */
package dev.gabe.lyricshud.lyrics;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parses timestamped LRC text into a line-by-line lyric sheet. */
public final class LrcParser {

    /**
     * Minutes, seconds and an optional 1-3 digit fraction after '.' or ':'; the fraction's digit
     * count sets its unit.
     */
    private static final Pattern TAG = Pattern.compile("\\[(\\d{1,3}):(\\d{1,2})(?:[.:](\\d{1,3}))?]");
    private static final Pattern OFFSET = Pattern.compile("\\[offset:\\s*([+-]?\\d+)\\s*]", Pattern.CASE_INSENSITIVE);
    // inline enhanced-LRC word timestamps, e.g. "word<00:12.34>"
    private static final Pattern INLINE = Pattern.compile("<\\d{1,3}:\\d{1,2}(?:[.:]\\d{1,3})?>");
    // Credit lines show up as timed lyric entries too ("词: x", "Produced by y").
    private static final Pattern CREDIT = Pattern.compile(
            "^(作词|作曲|编曲|制作人|词|曲|混音|母带|Lyrics by|Composed by|Producer|Produced by|Written by|Arranged by|Mixed by|Mastered by|Recorded by|Composer|Lyricist)\\s*[:：].*",
            Pattern.CASE_INSENSITIVE);

    private LrcParser() {}

    public static List<LyricLine> parse(String lrc, long durationMs) {
        List<LyricLine> raw = new ArrayList<>();
        if (lrc == null) return raw;

        // Only the first offset tag is used; an unparseable value leaves the offset at zero.
        long offset = 0;                       // [offset:±N] in ms, positive = lyrics earlier
        Matcher om = OFFSET.matcher(lrc);
        if (om.find()) {
            try { offset = Long.parseLong(om.group(1)); } catch (NumberFormatException ignored) {}
        }

        for (String line : lrc.replace("\r", "").split("\n")) {
            Matcher m = TAG.matcher(line);
            List<Long> times = new ArrayList<>();
            int end = 0;
            // Only tags packed together at the start of the line count; the first gap ends the
            // loop, leaving any later tags in the text.
            while (m.find() && m.start() == end) {
                long min = Long.parseLong(m.group(1));
                long sec = Long.parseLong(m.group(2));
                long frac = 0;
                if (m.group(3) != null) {
                    String f = m.group(3);
                    // Example: [01:23.45] gives 1*60000 + 23*1000 + 45*10 = 83450 ms; one digit
                    // means tenths, three means milliseconds.
                    frac = switch (f.length()) {
                        case 1 -> Long.parseLong(f) * 100;
                        case 2 -> Long.parseLong(f) * 10;
                        default -> Long.parseLong(f);        // 3 digits = ms
                    };
                }
                times.add(min * 60_000 + sec * 1000 + frac);
                end = m.end();
            }
            if (times.isEmpty()) continue;     // untagged lines carry no timing

            String text = INLINE.matcher(line.substring(end)).replaceAll("").strip();
            // One line per tag, so "[00:10.00][00:50.00]chorus" yields two lines; subtracting the
            // offset is clamped so no time goes negative.
            for (long t : times) raw.add(new LyricLine(Math.max(0, t - offset), 0, text));
        }

        // Sorting is required because repeated-tag lines arrive out of order, and indexAt's binary
        // search depends on ascending times.
        raw.sort(Comparator.comparingLong(LyricLine::timeMs));

        // drop credit lines that appear within the first 40 seconds
        raw.removeIf(l -> l.timeMs() < 40_000 && CREDIT.matcher(l.text()).matches());

        // providers pad the top with an "Artist - Title" credit line; drop it if it precedes
        // several real lyrics
        if (!raw.isEmpty() && raw.getFirst().timeMs() < 1500
                && raw.getFirst().text().contains(" - ") && raw.size() > 3) {
            raw.removeFirst();
        }

        // collapse runs of blank lines to one, dropping leading and trailing blanks
        List<LyricLine> cleaned = new ArrayList<>();
        for (LyricLine l : raw) {
            if (l.text().isEmpty() && (cleaned.isEmpty() || cleaned.getLast().text().isEmpty())) continue;
            cleaned.add(l);
        }
        while (!cleaned.isEmpty() && cleaned.getLast().text().isEmpty()) cleaned.removeLast();

        return Lyrics.withEnds(cleaned, durationMs);
    }

    /**
     * Counts tags anywhere in the text and needs at least three, so a stray tag or two in plain
     * lyrics does not count as synced.
     */
    public static boolean looksSynced(String lrc) {
        if (lrc == null) return false;
        Matcher m = TAG.matcher(lrc);
        int n = 0;
        while (m.find()) if (++n >= 3) return true;
        return false;
    }

    /** Render synced lines as plain text (for display-only synced fallback). */
    public static String toPlain(String lrc) {
        StringBuilder sb = new StringBuilder();
        // Duration 0 matters only for end times, which are discarded here.
        for (LyricLine l : parse(lrc, 0)) sb.append(l.text()).append('\n');
        return sb.toString();
    }
}
