/*
 * Contract for one lyrics source: a stable id, a display label, and candidate search.
 */
package dev.gabe.lyricshud.lyrics;

import java.util.List;

public interface LyricsProvider {
    String id();

    /** Human label shown in config and status. */
    String label();

    /** Candidate matches for the query. */
    List<Candidate> find(TrackQuery q) throws Exception;
}
