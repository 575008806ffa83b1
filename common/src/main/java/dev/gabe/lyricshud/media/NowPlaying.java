/*
 * One snapshot of what the media session reports: track metadata, the position as of a sample
 * time on the nanoTime clock, whether it is playing, and the app that plays it. positionNow moves
 * the sampled position on by the time since the sample while playing.
 */
package dev.gabe.lyricshud.media;

import java.util.Locale;

/** What the PC is playing, as of {@code sampledAtNanos}. */
public record NowPlaying(String title, String artist, String album, long durationMs, long positionMs,
                         long sampledAtNanos, boolean playing, String app) {

    /** The position now: the sample plus the time since it while playing, within a known duration. */
    public long positionNow() {
        long pos = positionMs;
        if (playing) pos += (System.nanoTime() - sampledAtNanos) / 1_000_000L;
        if (durationMs > 0) pos = Math.min(pos, durationMs);
        return Math.max(0, pos);
    }

    /** Names the track (not the moment): the same for every poll of one song. */
    public String trackKey() {
        return (artist + "\u0001" + title + "\u0001" + album).toLowerCase(Locale.ROOT);
    }
}
