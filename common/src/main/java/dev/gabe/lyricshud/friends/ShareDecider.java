/*
 * Decides whether a playback update should be sent, using a clock value the caller passes in and a
 * snapshot of the last update that went out. Each shouldSend call compares its arguments against
 * that snapshot. A true result overwrites the snapshot, so later comparisons assume that update
 * was delivered.
 */
package dev.gabe.lyricshud.friends;

import java.util.Objects;

/**
 * Pure share-gating decision: whether a playback update should go out.
 * Deterministic — {@code now} is a parameter — so it's directly testable.
 * Worst case is one update per 600ms while scrubbing; steady playback sends
 * only on change (track/extra/pause) or the 30s heartbeat.
 */
public final class ShareDecider {
    public static final long MIN_GAP_MS = 600;
    public static final long HEARTBEAT_MS = 30_000;
    public static final long SEEK_JUMP_MS = 2_000;

    private boolean sentAny;
    private Protocol.Track lastTrack;
    private String lastExtra;
    private boolean lastPlaying;
    private long lastPos;
    private long lastSentAt;

    /** Forget the remembered state so the next update always sends. */
    public void reset() {
        sentAny = false;
        lastTrack = null;
        lastExtra = null;
    }

    /**
     * Whether to send this update; a true return also commits it. Sends when:
     * track, extra, or play/pause changed; the position is off the expected one
     * by more than {@link #SEEK_JUMP_MS} (tolerant of tick drift); or playback is
     * playing and the heartbeat is overdue.
     */
    public boolean shouldSend(long now, Protocol.Track track, long positionMs, boolean playing, String extra) {
        // The minimum gap applies to every kind of change, including a track switch, and only the
        // very first send skips it. A change inside the gap returns false here and goes out only
        // if a later call still differs.
        if (sentAny && now - lastSentAt < MIN_GAP_MS) return false;
        boolean send = !sentAny || !Objects.equals(extra, lastExtra);
        if (!send) {
            if (track == null || lastTrack == null) {
                // When either track is null, only a switch between null and non-null sends. Two
                // nulls in a row never send, so there is no heartbeat without a track.
                send = track != lastTrack;
            } else if (!track.equals(lastTrack) || playing != lastPlaying) {
                send = true;
            } else {
                // This projects where playback should be now. For example, if the last send was at
                // 10,000 with position 5,000 while playing, a call at 12,000 expects 7,000. A
                // reported 9,500 is then 2,500 off and counts as a seek.
                long expected = lastPos + (lastPlaying ? now - lastSentAt : 0);
                send = Math.abs(positionMs - expected) > SEEK_JUMP_MS
                        || (playing && now - lastSentAt >= HEARTBEAT_MS);
            }
        }
        if (send) {
            sentAny = true;
            lastTrack = track;
            lastExtra = extra;
            lastPlaying = playing;
            lastPos = positionMs;
            lastSentAt = now;
        }
        return send;
    }
}
