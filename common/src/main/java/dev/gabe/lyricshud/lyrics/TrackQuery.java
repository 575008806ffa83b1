/*
 * What a lyrics lookup searches for: the playing track's title, artist, album and duration.
 */
package dev.gabe.lyricshud.lyrics;

import java.util.Locale;

/** A lyrics search for one track. */
public record TrackQuery(String title, String artist, String album, long durationMs) {

    /**
     * Names the lookup: the cache file is a hash of it, so it holds only the query's own values.
     * The duration counts in whole seconds, so a few milliseconds of jitter find the same entry.
     */
    public String key() {
        return (artist + "|" + title + "|" + (album == null ? "" : album) + "|" + Math.round(durationMs / 1000.0))
                .toLowerCase(Locale.ROOT);
    }
}
