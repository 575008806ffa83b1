/*
 * Timed lyric line whose text always passes through LyricText.clean on construction.
 */
package dev.gabe.lyricshud.lyrics;

/** One lyric line with its timestamp range in the track timeline. */
public record LyricLine(long timeMs, long endMs, String text) {
    public LyricLine {
        text = LyricText.clean(text);
    }
}
