/*
 * Holds an immutable, time-ordered lyric sheet with its match metadata, plus the timeline helpers:
 * estimate builds a timeline for unsynced text, withEnds fills each line's end from the next
 * start, and indexAt finds the current line for a playback position.
 */
package dev.gabe.lyricshud.lyrics;

import java.util.ArrayList;
import java.util.List;

/** Renderable lyric sheet: lyric lines when available, or an instrumental marker. */
public final class Lyrics {
    public final List<LyricLine> lines;
    public final boolean synced;          // real timestamps vs estimated distribution
    public final boolean instrumental;
    public final String source;
    // what was actually matched
    public final String matchedTitle;
    public final String matchedArtist;
    public final double score;

    public Lyrics(List<LyricLine> lines, boolean synced, boolean instrumental, String source,
                  String matchedTitle, String matchedArtist, double score) {
        // List.copyOf makes the sheet immutable and rejects null lines.
        this.lines = List.copyOf(lines);
        this.synced = synced;
        this.instrumental = instrumental;
        this.source = source;
        this.matchedTitle = matchedTitle;
        this.matchedArtist = matchedArtist;
        this.score = score;
    }

    /**
     * Instrumental sheets have no lines, count as synced and carry a full score.
     */
    public static Lyrics instrumental(String source) {
        return new Lyrics(List.of(), true, true, source, "", "", 1.0);
    }

    /** Index of the line active at playback position posMs, or -1 before the first line. */
    public int indexAt(long posMs) {
        // Binary search for the last line starting at or before posMs; lines must be sorted by
        // timeMs. Example: starts 0, 5000, 9000 and posMs 6000 give 1.
        int lo = 0, hi = lines.size() - 1, ans = -1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            if (lines.get(mid).timeMs() <= posMs) { ans = mid; lo = mid + 1; }
            else hi = mid - 1;
        }
        return ans;
    }

    /**
     * Estimate a timeline for plain (unsynced) lyrics: lines are spread between a short
     * intro and outro, each getting time in proportion to its length.
     */
    public static List<LyricLine> estimate(String plain, long durationMs) {
        List<String> texts = new ArrayList<>();
        for (String s : plain.replace("\r", "").split("\n")) {
            String t = s.strip();
            if (!t.isEmpty()) texts.add(t);
        }
        List<LyricLine> out = new ArrayList<>();
        if (texts.isEmpty()) return out;

        // Example: 180000 ms gives start 15000 and end 171000; with no duration, each line is
        // budgeted 3500 ms.
        long dur = durationMs > 0 ? durationMs : texts.size() * 3500L;
        long start = Math.min(15_000, dur / 12);
        long end = dur - Math.min(10_000, dur / 20);
        long totalChars = 0;
        for (String t : texts) totalChars += Math.max(8, t.length());

        long t0 = start;
        for (int i = 0; i < texts.size(); i++) {
            // Lines under eight characters weigh as eight; e.g. lengths 4 and 16 over 156000 ms
            // get 52000 and 104000 ms.
            long span = (end - start) * Math.max(8, texts.get(i).length()) / Math.max(1, totalChars);
            out.add(new LyricLine(t0, t0 + span, texts.get(i)));
            t0 += span;
        }
        return out;
    }

    /** Give each line an explicit end time (next line's start, or a sane tail). */
    public static List<LyricLine> withEnds(List<LyricLine> in, long durationMs) {
        List<LyricLine> out = new ArrayList<>(in.size());
        for (int i = 0; i < in.size(); i++) {
            long start = in.get(i).timeMs();
            // The last line ends no earlier than start+5000, and no later than start+8000 when the
            // duration allows; e.g. start 170000 with duration 172000 gives 175000.
            long end = i + 1 < in.size() ? in.get(i + 1).timeMs()
                    : Math.max(start + 5000, durationMs > start ? Math.min(durationMs, start + 8000) : start + 5000);
            out.add(new LyricLine(start, end, in.get(i).text()));
        }
        return out;
    }
}
