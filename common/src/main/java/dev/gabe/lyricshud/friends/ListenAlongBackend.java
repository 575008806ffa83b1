package dev.gabe.lyricshud.friends;

/**
 * The action surface for listen-along: what "open this track" and "seek to this position" mean
 * locally.
 */
public interface ListenAlongBackend {
    /** Open/play the track. */
    void open(Protocol.Track track);

    /** Seek the open track to {@code positionMs}, as of monotonic {@code nanoTime}. */
    void seek(long positionMs, long nanoTime);

    /** Panel hint right after opening. */
    String openedHint(Protocol.Track track);

    /** Panel hint while waiting for playback. */
    String waitingHint();
}
