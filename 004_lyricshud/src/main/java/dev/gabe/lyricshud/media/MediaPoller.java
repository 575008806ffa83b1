/*
 * Runs a background loop that keeps a WindowsMediaSession open, samples it every 500 ms and
 * publishes a NowPlaying snapshot through current(). When the track key changes, the callback
 * first gets the new track with null bytes. Up to three later attempts then deliver the thumbnail
 * bytes, or an empty array after the last failure. Any session error clears the snapshot and
 * reopens the session after a growing delay, all on the poller thread.
 */
package dev.gabe.lyricshud.media;

import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Polls the OS media session and reports now-playing state plus thumbnail bytes.
 */
public final class MediaPoller implements Runnable {
    private static final Logger LOG = LoggerFactory.getLogger("lyricshud");
    /**
     * Called on the poller thread: null bytes mean a new track, non-empty bytes carry its
     * thumbnail, and an empty array means no thumbnail after three attempts.
     */
    private final BiConsumer<NowPlaying, byte[]> onTrackChange;
    /**
     * Volatile because the poller thread writes it while other threads read it through current();
     * null means no session or no titled media.
     */
    private volatile NowPlaying current;
    private volatile boolean running = true;
    /**
     * lastKey and the thumbnail retry state are read and written only inside poll, on the poller
     * thread.
     */
    private String lastKey = "";
    private int thumbAttempts;
    private long thumbRetryAt;

    public MediaPoller(BiConsumer<NowPlaying, byte[]> onTrackChange) {
        this.onTrackChange = onTrackChange;
    }

    public NowPlaying current() { return current; }

    public void start() {
        Thread t = new Thread(this, "LyricsHUD-media");
        // Daemon so the polling thread never keeps the JVM alive on exit.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Takes effect only when the loop next checks the flag, after the current 500 ms sleep or
     * backoff delay.
     */
    public void stop() { running = false; }

    @Override
    public void run() {
        // On any other OS the thread ends at once and current stays null forever.
        if (!System.getProperty("os.name", "").toLowerCase().contains("win")) {
            LOG.warn("[LyricsHUD] Windows media session is only available on Windows; now-playing disabled");
            return;
        }
        int failures = 0;
        while (running) {
            // The session is opened on this thread, which WindowsMediaSession requires, and is
            // closed by try-with-resources before any reconnect.
            try (WindowsMediaSession session = WindowsMediaSession.open()) {
                LOG.info("[LyricsHUD] connected to Windows media session");
                failures = 0;
                while (running) {
                    poll(session);
                    Thread.sleep(500);
                }
            } catch (InterruptedException ie) {
                return;
            } catch (Throwable t) {
                current = null;
                // Only the first three consecutive failures are logged; the counter resets after a
                // successful open.
                if (failures++ < 3) LOG.warn("[LyricsHUD] media session error: {}", t.toString());
                try {
                    // The delay grows by 2 s per failure (2 s, 4 s, 6 s, …) and reaches its 30 s
                    // cap at the 15th failure.
                    Thread.sleep(Math.min(30_000L, 2_000L * failures));
                } catch (InterruptedException ignored) {
                    return;
                }
            }
        }
    }

    private void poll(WindowsMediaSession session) throws Throwable {
        if (!session.refreshSession()) { current = null; return; }
        WindowsMediaSession.Props p = session.props();
        if (p == null || p.title().isBlank()) { current = null; return; }
        int status = session.playbackStatus();
        WindowsMediaSession.Timeline tl = session.timeline();
        boolean playing = status == 4; // GlobalSystemMediaTransportControlsSessionPlaybackStatus.Playing
        long nanoNow = System.nanoTime();
        long pos = tl == null ? 0 : tl.positionMs();
        long dur = tl == null ? 0 : tl.durationMs();
        // The timeline position dates from its last update, so wall-clock time since then is
        // added: 60000 ms reported 3000 ms ago becomes 63000. A non-positive gap, or one at least
        // as long as a known duration, is ignored.
        if (playing && tl != null && tl.lastUpdatedEpochMs() > 0L) {
            long elapsed = System.currentTimeMillis() - tl.lastUpdatedEpochMs();
            if (elapsed > 0 && (dur <= 0 || elapsed < dur)) pos += elapsed;
        }
        // Clamping keeps extrapolation from pushing the position past the track end.
        if (dur > 0) pos = Math.min(pos, dur);
        String artist = p.artist().isBlank() ? p.albumArtist() : p.artist();

        // The sample time in nanoTime is stored with the position so that the position is tied to
        // when it was read.
        NowPlaying np = new NowPlaying(p.title(), artist, p.album(), dur, pos, nanoNow, playing, "");
        current = np;
        String key = np.trackKey();
        // A new key restarts the thumbnail sequence, with the first attempt 700 ms after the
        // change.
        if (!key.equals(lastKey)) {
            lastKey = key;
            thumbAttempts = 0;
            thumbRetryAt = System.currentTimeMillis() + 700;
            onTrackChange.accept(np, null);
        }
        // Retry the thumbnail a small bounded number of times without blocking the poller.
        if (thumbAttempts < 3 && System.currentTimeMillis() >= thumbRetryAt) {
            thumbAttempts++;
            byte[] thumb = null;
            try {
                thumb = session.thumbnail(4 << 20);
            } catch (Throwable t) {
                LOG.debug("[LyricsHUD] thumbnail read failed: {}", t.toString());
            }
            if (thumb != null && thumb.length > 0) {
                // 99 blocks further attempts until the next track change resets the counter.
                thumbAttempts = 99;
                onTrackChange.accept(np, thumb);
            } else {
                thumbRetryAt = System.currentTimeMillis() + 1_500;
                // The third failed attempt tells the callback to give up with an empty array;
                // earlier failures retry 1.5 s later.
                if (thumbAttempts == 3) onTrackChange.accept(np, new byte[0]);
            }
        }
    }
}
