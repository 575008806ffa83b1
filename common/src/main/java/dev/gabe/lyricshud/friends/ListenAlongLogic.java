/*
 * Decides, one tick at a time, whether to open, seek to or stop following a friend's shared track,
 * without touching the player itself. The caller calls start to enter WAITING_PLAY, then calls
 * step on every poll with the friend's latest card and our playback, and carries out the one
 * Action returned. A Stop, or a direct call to stop, drops back to IDLE. Across ticks it keeps the
 * followed uuid and name, the key of the last track seen, when the current phase began, and when
 * it last seeked, which rate-limits drift corrections.
 */
package dev.gabe.lyricshud.friends;

import dev.gabe.lyricshud.lyrics.Match;

/**
 * Pure state machine behind the listen-along button: "play what they're
 * playing". Two things must be true before it follows — they are sharing a
 * track, and we are playing that same song — so it walks IDLE → WAITING_PLAY →
 * FOLLOWING, dropping back to idle when they leave or stop sharing, on a song
 * change, a pause, the wait timing out, or a manual stop. It performs no side
 * effects itself; {@link #step} returns the one action the caller should carry
 * out.
 */
public final class ListenAlongLogic {

    public enum Phase { IDLE, WAITING_PLAY, FOLLOWING }

    /** The local player's playback. */
    public record Ours(String title, String artist, boolean playing, long positionMs) {}

    /**
     * Sealed, so a switch over a result must cover exactly these four cases.
     */
    public sealed interface Action permits None, Open, Seek, Stop {}
    /** Nothing to do. */
    public record None() implements Action {}
    /** Hand the track to the music service (a fresh track was observed). */
    public record Open(Protocol.Track track) implements Action {}
    /** Jump the local player to this position. */
    public record Seek(long positionMs) implements Action {}
    /** Stop following, with a user-facing reason. */
    public record Stop(String reason) implements Action {}

    /**
     * One shared instance stands for every no-op, so a quiet tick allocates nothing.
     */
    public static final Action NONE = new None();

    /** How long to wait for the user to start the track before giving up. */
    public static final long WAIT_TIMEOUT_MS = 60_000;
    /** Seek only when we're this far off their position (beyond normal poll jitter). */
    public static final long SEEK_THRESHOLD_MS = 2_000;
    /** Right after a sync, don't second-guess it — the seek hasn't landed yet. */
    public static final long GRACE_MS = 3_000;
    /** A drift seek needs this much of a gap before it acts… */
    public static final long DRIFT_MS = 3_000;
    /** …and at most one correction per this window, so it never feels like spam. */
    public static final long DRIFT_COOLDOWN_MS = 10_000;

    private Phase phase = Phase.IDLE;
    private String uuid;
    private String name = "";
    /**
     * Key of the friend's track last seen; null after start or stop, so the first tick with a
     * track always counts as fresh.
     */
    private String targetKey;
    private Protocol.Track target;
    /**
     * When the current phase or target began; both the wait timeout and the post-sync grace are
     * measured from it.
     */
    private long phaseSince;
    /**
     * Starts far in the past so the first drift check clears the cooldown; it is halved so that
     * now minus it cannot overflow.
     */
    private long lastSeekAt = Long.MIN_VALUE / 2;

    public Phase phase()            { return phase; }
    /** Their uuid while following/waiting, else null. */
    public String followedUuid()    { return phase == Phase.IDLE ? null : uuid; }
    /**
     * Not cleared by stop, so the reason text of a Stop can still name them.
     */
    public String followedName()    { return name; }
    public Protocol.Track target()  { return target; }

    /** Begin following a player. */
    public void start(String uuid, String name, long now) {
        this.uuid = uuid;
        this.name = name == null ? "" : name;
        // Clearing the key makes the next step treat their current track as new and return Open or
        // sync.
        this.targetKey = null;
        this.target = null;
        this.phase = Phase.WAITING_PLAY;
        this.phaseSince = now;
    }

    /** Stop following. */
    public void stop() {
        phase = Phase.IDLE;
        uuid = null;
        target = null;
        targetKey = null;
    }

    /**
     * One tick. {@code friend} is their card (or {@code null} when they left the
     * room), {@code ours} is the local playback (or {@code null} when nothing is
     * playing). Returns the single side effect to perform, if any.
     */
    public Action step(long now, Protocol.Player friend, Ours ours) {
        // While idle the inputs are ignored entirely.
        if (phase == Phase.IDLE) return NONE;
        if (friend == null) return end(name + " left");
        if (!friend.sharing() || friend.track() == null) return end(name + " stopped sharing");

        Protocol.Track ft = friend.track();

        // A freshly observed track restarts the wait: sync at once if we're
        // already playing it, otherwise open it and wait for the user to press play.
        if (!ft.key().equals(targetKey)) {
            targetKey = ft.key();
            target = ft;
            phaseSince = now;
            // Already playing it: go straight to FOLLOWING, seeking only when more than
            // SEEK_THRESHOLD_MS off.
            if (matches(ft, ours)) return sync(now, friend, ours);
            // This also moves FOLLOWING back to waiting when they switch songs.
            phase = Phase.WAITING_PLAY;
            return new Open(ft);
        }

        return switch (phase) {
            case WAITING_PLAY -> {
                if (matches(ft, ours)) yield sync(now, friend, ours);
                // The comparison is strict. Starting at 1,000, a tick at 61,000 still waits and a
                // tick at 61,001 ends.
                if (now - phaseSince > WAIT_TIMEOUT_MS)
                    yield end("timed out waiting for you to press play");
                yield NONE;
            }
            case FOLLOWING -> {
                // Right after a sync the seek is still landing; don't
                // second-guess it.
                if (now - phaseSince < GRACE_MS) yield NONE;
                // Only a different song or a pause ends it — a seek never does.
                if (ours == null || !sameSong(ft, ours)) yield end("you changed the song");
                // A pause ends it only while they are still playing; if both are paused, following
                // continues.
                if (!ours.playing() && friend.playing()) yield end("you paused");
                // They seeked (or we drifted): pull us to their live position.
                // Only while both are playing, only past a threshold, and at
                // most once per cooldown.
                long want = friend.positionAt(now);
                // Example: they are at 45,000 and we are at 41,500. The gap is 3,500 > DRIFT_MS,
                // so if the last seek was at least 10,000 ms ago this yields Seek(45,000);
                // otherwise NONE.
                if (ours.playing() && friend.playing()
                    && Math.abs(want - ours.positionMs()) > DRIFT_MS
                    && now - lastSeekAt >= DRIFT_COOLDOWN_MS) {
                    lastSeekAt = now;
                    yield new Seek(want);
                }
                yield NONE;
            }
            default -> NONE;
        };
    }

    /**
     * Enters FOLLOWING and restarts the phase clock so the grace period covers the seek just
     * issued. Callers reach it only after matches, so ours is non-null. Example: want 30,000, ours
     * 31,500, diff 1,500 → NONE.
     */
    private Action sync(long now, Protocol.Player friend, Ours ours) {
        phase = Phase.FOLLOWING;
        phaseSince = now;
        long want = friend.positionAt(now);
        if (Math.abs(want - ours.positionMs()) > SEEK_THRESHOLD_MS) {
            lastSeekAt = now;
            return new Seek(want);
        }
        return NONE;
    }

    /**
     * State is cleared before returning, so every later step returns NONE until start.
     */
    private Action end(String reason) {
        stop();
        return new Stop(reason);
    }

    /** We're playing and it's the same song they're on. */
    static boolean matches(Protocol.Track t, Ours ours) {
        // Unlike sameSong, this requires us to be playing, so a paused local copy never triggers a
        // sync.
        return ours != null && ours.playing() && sameSong(t, ours);
    }

    /** A title/artist fuzzy match; a blank artist on either side matches any artist. */
    public static boolean sameSong(Protocol.Track t, Ours ours) {
        if (ours == null || t == null) return false;
        // A title similarity below 0.8 fails whatever the artists say.
        if (Match.titleSim(t.title(), ours.title()) < 0.8) return false;
        // The artist needs only 0.6, a looser bar than the title, and missing artist info on
        // either side does not count against a match.
        return t.artist().isBlank()
            || ours.artist() == null || ours.artist().isBlank()
            || Match.artistSim(t.artist(), ours.artist()) >= 0.6;
    }
}
