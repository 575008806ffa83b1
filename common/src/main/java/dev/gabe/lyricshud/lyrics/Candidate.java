/*
 * Holds one provider's match for a track, with its raw synced and unsynced lyric payloads, an
 * instrumental flag and a provider-assigned score.
 */
package dev.gabe.lyricshud.lyrics;

/** A provider's candidate match. It is usable once it carries synced lines,
 *  unsynced text, or is flagged instrumental. */
public record Candidate(
        String source,
        String title,
        String artist,
        long durationMs,
        String syncedLrc,   // raw LRC with timestamps
        String plain,       // unsynced lyrics
        boolean instrumental,
        double score
) {
    /**
     * Synced counts only when the LRC holds at least three timestamp tags, per
     * LrcParser.looksSynced.
     */
    public boolean hasSynced() { return syncedLrc != null && LrcParser.looksSynced(syncedLrc); }
    public boolean hasPlain()  { return plain != null && !plain.isBlank(); }

    /** Whether this candidate carries enough to display. */
    public boolean usable() { return instrumental || hasSynced() || hasPlain(); }
}
