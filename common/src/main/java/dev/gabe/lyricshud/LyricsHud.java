/*
 * Holds the single runtime state of the lyrics HUD. The media poller calls back into onTrackEvent,
 * which starts an async lyrics lookup and cover-art decoding, and the renderer reads the results
 * through lyrics(), isSearching() and smoothedPosition(). Lyrics results are written from
 * background threads into volatile fields, and a generation counter throws away late answers. The
 * clock and pause fields are changed only by the render-side getters, so those getters must be
 * called from one thread. init must run before get() returns anything.
 */
package dev.gabe.lyricshud;

import dev.gabe.lyricshud.art.CoverArt;
import dev.gabe.lyricshud.config.LyricsHudConfig;
import dev.gabe.lyricshud.lyrics.LyricLine;
import dev.gabe.lyricshud.lyrics.Lyrics;
import dev.gabe.lyricshud.lyrics.LyricsService;
import dev.gabe.lyricshud.lyrics.TrackQuery;
import dev.gabe.lyricshud.media.MediaPoller;
import dev.gabe.lyricshud.media.NowPlaying;
import dev.gabe.lyricshud.render.HudRenderer;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Client runtime core: the media poller, the track/lyrics/art scheduling, and
 * the per-frame state the HUD renders from. One instance per client session,
 * created by {@link #init}.
 *
 * <p>{@link #smoothedPosition} keeps a local clock that advances while playing,
 * slews gently toward the reported position, and snaps on seeks.
 *
 * <p>Lookup lifecycle: {@link #onTrackEvent} clears the lyrics immediately on a
 * track change and starts the async lookup; the {@code searching} flag drives
 * the HUD's searching/no-lyrics states.
 */
public final class LyricsHud {

    /**
     * Replaced on each init call; get() returns null until the first one.
     */
    private static LyricsHud INSTANCE;

    public final LyricsHudConfig config;
    public final LyricsService service;
    public final MediaPoller poller;
    public final CoverArt art = new CoverArt();
    public final HudRenderer renderer = new HudRenderer();

    /** Current track's lyrics; null while unknown. */
    private volatile Lyrics lyrics;
    /** True while a lookup for the current track is in flight. */
    private volatile boolean searching;
    /** Track key of the lyrics currently held (stale detection). */
    private volatile String lyricsTrack = "";
    /** Bumped per track change; lookups from an older generation are discarded. */
    private final AtomicLong generation = new AtomicLong();

    /** Nanos of the last offset nudge; drives the transient sync toast. */
    private volatile long offsetToastAt;

    /** Smoothed-clock state (render thread only). */
    private String clockTrack = "";
    /**
     * clockPos is the last smoothed position in ms; clockNanos is the nanoTime at which it was
     * computed.
     */
    private long clockPos, clockNanos;

    /**
     * Config loads first because the service's provider filter reads it. The poller is only built
     * here, and init starts it once the instance is fully built.
     */
    private LyricsHud(Path configDir) {
        this.config = LyricsHudConfig.load(configDir);
        // The lyrics cache lives at configDir/lyricshud/cache.
        this.service = new LyricsService(configDir.resolve("lyricshud").resolve("cache"), config::providerEnabled);
        this.poller = new MediaPoller(this::onTrackEvent);
    }

    /**
     * A placeholder track used when nothing is playing, so the editor has
     * something to preview; the position it loops at comes from
     * {@link #samplePosition()}.
     */
    public static final NowPlaying SAMPLE_TRACK = new NowPlaying(
        "Sample Song", "Lyrics HUD", "Preview", 60_000L, 0L, System.nanoTime(), true, "");

    /** A 30-second loop of short lines. */
    public static final Lyrics SAMPLE_LYRICS = new Lyrics(Lyrics.withEnds(List.of(
        new LyricLine(0L, 0L, "Nothing is playing right now"),
        new LyricLine(5_000L, 0L, "so here are some sample lyrics"),
        new LyricLine(10_000L, 0L, "drag me around and scroll to resize"),
        new LyricLine(15_000L, 0L, "the karaoke sweep follows every word"),
        new LyricLine(20_000L, 0L, "pick a theme and an animation"),
        new LyricLine(25_000L, 0L, "then press Done to save")), 30_000L), true, false, "sample", "", "", 1.0);

    /** Paused-since timestamp in nanos; 0 while playing. */
    private long pausedSince;

    /** Current looped sample-track position (millis), driven by the system clock. */
    public static long samplePosition() {
        // Wraps every 30 s to match the sample lyrics' 30,000 ms end, so any wall-clock
        // millisecond value ending in 12,345 within the cycle shows the third line.
        return System.currentTimeMillis() % 30_000L;
    }

    /**
     * The poller starts after construction, so its callbacks always see initialised fields.
     */
    public static LyricsHud init(Path configDir) {
        INSTANCE = new LyricsHud(configDir);
        INSTANCE.poller.start();
        return INSTANCE;
    }

    public static LyricsHud get() {
        return INSTANCE;
    }

    /** Key for "this song" used as the per-song offset identity: lowercased "artist - title". */
    public static String songKey(NowPlaying np) {
        // Uses the default-locale toLowerCase, so "Artist"/"Song" and "ARTIST"/"song" share the
        // key "artist - song".
        return (np.artist() + " - " + np.title()).toLowerCase();
    }

    public NowPlaying nowPlaying() {
        return poller.current();
    }

    /** Lyrics to display (null = nothing playing, still unknown, or held for another track). */
    public Lyrics lyrics() {
        NowPlaying np = nowPlaying();
        // Hides lyrics fetched for an earlier track when the poller has already moved on but the
        // keys differ.
        if (np == null || !np.trackKey().equals(lyricsTrack)) return null;
        return lyrics;
    }

    public boolean isSearching() {
        return searching;
    }

    /** Nanos of the most recent offset nudge (the toast renders while it is fresh). */
    public long offsetToastAt() {
        return offsetToastAt;
    }

    /** Nudge the current song's karaoke offset (ms), persist it immediately and pop the toast. */
    public void nudgeOffset(int deltaMs) {
        NowPlaying np = nowPlaying();
        if (np == null) return;
        String k = songKey(np);
        // Offsets accumulate, so two +250 presses on a song with offset 0 store 500; the config is
        // saved on every press.
        config.setOffset(k, config.offsetFor(k) + deltaMs);
        config.save();
        offsetToastAt = System.nanoTime();
    }

    /**
     * The thumb argument selects the path: null means a track change, an empty array means the
     * track has no thumbnail, and non-empty bytes are a thumbnail to decode.
     */
    private void onTrackEvent(NowPlaying np, byte[] thumb) {
        String key = np.trackKey();
        if (thumb == null) {
            // Track change: drop the old lyrics immediately and start the search.
            long gen = generation.incrementAndGet();
            lyricsTrack = key;
            lyrics = null;
            searching = true;
            TrackQuery q = new TrackQuery(np.title(), np.artist(), np.album(), np.durationMs());
            // whenComplete also runs on failure, where l is null, so an error ends in the
            // no-lyrics state rather than searching forever.
            service.lookupAsync(q).whenComplete((l, err) -> {
                if (generation.get() != gen) return; // superseded by a newer track
                lyrics = l;
                searching = false;
            });
        } else if (thumb.length > 0) {
            CompletableFuture.runAsync(() -> {
                CoverArt.Decoded d = CoverArt.decode(key, thumb);
                if (d != null) {
                    art.offer(d);
                } else fetchItunes(np); // undecodable thumbnail: fall back to iTunes
            });
        } else {
            CompletableFuture.runAsync(() -> fetchItunes(np)); // no thumbnail: fall back to iTunes
        }
    }

    private void fetchItunes(NowPlaying np) {
        // Art is offered only when both the fetch and the decode give a result; otherwise the art
        // is left as it was.
        byte[] b = CoverArt.fetchItunes(np.artist(), np.title(), np.album());
        if (b != null) {
            CoverArt.Decoded d = CoverArt.decode(np.trackKey(), b);
            if (d != null) art.offer(d);
        }
    }

    /** Drop cached entries for the current track and re-search. */
    public void refreshLyrics() {
        NowPlaying np = nowPlaying();
        if (np == null) return;
        // The cache is cleared first so that the repeated lookup cannot just return the cached
        // entry.
        service.invalidate(new TrackQuery(np.title(), np.artist(), np.album(), np.durationMs()));
        onTrackEvent(np, null); // reuse the track-change path
    }

    /**
     * True when nothing is playing or playback has been paused for more than 20 seconds.
     */
    public boolean idleTooLong() {
        NowPlaying np = nowPlaying();
        if (np == null) return true;
        if (np.playing()) {
            pausedSince = 0;
            return false;
        }
        long now = System.nanoTime();
        // The pause is timed from the first call that sees it paused, not from when playback
        // actually stopped.
        if (pausedSince == 0) pausedSince = now;
        return now - pausedSince > 20_000_000_000L;
    }

    /**
     * Example: with clockPos 10,000 and 16 ms elapsed while playing, est is 10,016; a target of
     * 10,066 gives err 50, so the result is 10,021. A target of 15,000 gives err 4,984, which is
     * over 600, so the clock snaps to 15,000.
     */
    public long smoothedPosition() {
        NowPlaying np = nowPlaying();
        if (np == null) return 0;
        long now = System.nanoTime();
        long target = np.positionNow();
        if (!np.trackKey().equals(clockTrack)) {
            clockTrack = np.trackKey();
            clockPos = target;
            clockNanos = now; // a new track starts at its reported position
            return target;
        }
        // Advance the local clock by elapsed time while playing; hold it when paused.
        long dt = (now - clockNanos) / 1_000_000;
        clockNanos = now;
        long est = clockPos + (np.playing() ? dt : 0);
        long err = target - est;
        // While paused, the position always snaps straight to the reported value.
        if (Math.abs(err) <= 600 && np.playing()) {
            est += err / 10; // gentle slew on resync, no visible jumps
        } else {
            est = target; // seek or large drift
        }
        // Clamped to the duration only when it is known (above 0), and never below 0.
        if (np.durationMs() > 0) est = Math.min(est, np.durationMs());
        return clockPos = Math.max(0, est);
    }

}
