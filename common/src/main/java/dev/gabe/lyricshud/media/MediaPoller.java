/*
 * Polls the Windows media session on a daemon thread about every 500 ms and publishes each
 * NowPlaying snapshot through the volatile current field, which other threads read through
 * current(). Commands queued with submit from any thread run on the poll thread before each poll.
 * On a new track key, onTrackChange fires first with a null thumbnail and later once more with the
 * image bytes or an empty array, always on the poll thread.
 */
package dev.gabe.lyricshud.media;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs on its own thread and owns the Windows media session.
 * Publishes the current snapshot via a volatile reference.
 */
public final class MediaPoller implements Runnable {
    private static final Logger LOG = LoggerFactory.getLogger("lyricshud");
    private volatile NowPlaying current;
    private volatile boolean running = true;
    private final BiConsumer<NowPlaying, byte[]> onTrackChange; // (track, thumbnail; null while pending, empty when none)
    /**
     * lastKey, thumbAttempts and thumbRetryAt are touched only by the poll thread, so they need no
     * volatile.
     */
    private String lastKey = "";
    // Thumbnail reads are retried a few times after each track change.
    private int thumbAttempts;
    private long thumbRetryAt;

    public MediaPoller(BiConsumer<NowPlaying, byte[]> onTrackChange) {
        this.onTrackChange = onTrackChange;
    }

    public NowPlaying current() { return current; }

    private final ConcurrentLinkedQueue<Command> commands =
            new ConcurrentLinkedQueue<>();

    /** A media action, run on the poll thread against the current session. */
    public interface Command { void run(WindowsMediaSession session) throws Throwable; }

    public void submit(Command c) {
        // At most 8 pending commands are kept, and extra ones are dropped without notice.
        // notifyAll is sent under the queue's monitor so it can't slip in between the poll loop's
        // isEmpty check and its wait, and the command runs without sitting out the 500 ms.
        if (commands.size() < 8) commands.add(c);
        synchronized (commands) { commands.notifyAll(); }
    }

    private void runCommands(WindowsMediaSession s) {
        Command c;
        while ((c = commands.poll()) != null) {
            // A command that has already been polled is discarded when no session is active. A
            // failing command is logged, and the rest still run.
            try { if (s.refreshSession()) c.run(s); }
            catch (Throwable t) { LOG.warn("[LyricsHUD] media command failed: {}", t.toString()); }
        }
    }

    public void start() {
        Thread t = new Thread(this, "LyricsHUD-media");
        // Daemon, so this thread doesn't keep the JVM alive at exit.
        t.setDaemon(true);
        t.start();
    }

    /**
     * The loop sees the flag only after its current wait, up to 500 ms, and then closes the
     * session.
     */
    public void stop() { running = false; }

    @Override
    public void run() {
        // The media session is only available on Windows.
        if (!System.getProperty("os.name", "").toLowerCase().contains("win")) {
            LOG.warn("[LyricsHUD] Windows media session is only available on Windows; now-playing disabled");
            return;
        }
        int failures = 0;
        // Each iteration owns one session. On an error the session is closed
        // and re-opened after an escalating backoff.
        while (running) {
            try (WindowsMediaSession s = WindowsMediaSession.open()) {
                LOG.info("[LyricsHUD] connected to Windows media session");
                failures = 0; // a successful open resets the backoff
                while (running) {
                    runCommands(s);
                    poll(s);
                    synchronized (commands) {
                        if (commands.isEmpty()) commands.wait(500);
                    }
                }
            } catch (InterruptedException e) {
                return;
            } catch (Throwable t) {
                current = null;
                if (failures++ < 3) LOG.warn("[LyricsHUD] media session error: {}", t.toString());
                // The backoff grows by 2 s per consecutive failure (2000, 4000, 6000 ms and so on)
                // and reaches its 30 s cap at the fifteenth failure. Only the first three failures
                // are logged.
                try { Thread.sleep(Math.min(30_000, 2000L * failures)); }
                catch (InterruptedException e) { return; }
            }
        }
    }

    private void poll(WindowsMediaSession s) throws Throwable {
        if (!s.refreshSession()) {
            // lastKey is not cleared here, so if the same track comes back, no new track-change
            // callback fires.
            current = null;
            return;
        }
        WindowsMediaSession.Props p = s.props();
        if (p == null || p.title().isBlank()) {
            current = null;
            return;
        }
        int status = s.playbackStatus();
        WindowsMediaSession.Timeline tl = s.timeline();
        boolean playing = status == 4;
        long now = System.nanoTime();
        long pos = tl == null ? 0 : tl.positionMs();
        long dur = tl == null ? 0 : tl.durationMs();
        // The reported position is as of the last timeline update; while
        // playing (status 4), advance it by the wall-clock age of that update.
        if (playing && tl != null && tl.lastUpdatedEpochMs() > 0) {
            long age = System.currentTimeMillis() - tl.lastUpdatedEpochMs();
            // Example: a reported 30000 ms, updated 2000 ms ago, gives 32000. An age as long as
            // the track itself is ignored as stale.
            if (age > 0 && (dur <= 0 || age < dur)) pos += age;
        }
        if (dur > 0) pos = Math.min(pos, dur);

        String artist = p.artist().isBlank() ? p.albumArtist() : p.artist();
        String app = "";
        try { app = s.sourceAppId(); } catch (Throwable ignored) {}
        NowPlaying np = new NowPlaying(p.title(), artist, p.album(), dur, pos, now, playing, app);
        current = np;

        String key = np.trackKey();
        if (!key.equals(lastKey)) {
            lastKey = key;
            thumbAttempts = 0;
            thumbRetryAt = System.currentTimeMillis() + 700; // delay the first thumbnail read
            onTrackChange.accept(np, null); // announce the new track before its thumbnail
        }
        // The first read comes 700 ms after the change, and retries follow 1500 ms apart. After
        // the third empty or failed read, an empty array is sent once.
        if (thumbAttempts < 3 && System.currentTimeMillis() >= thumbRetryAt) {
            thumbAttempts++;
            byte[] t;
            try { t = s.thumbnail(4 * 1024 * 1024); }
            catch (Throwable th) { LOG.debug("[LyricsHUD] thumbnail read failed: {}", th.toString()); t = null; }
            if (t != null && t.length > 0) {
                thumbAttempts = 99; // got it; stop retrying for this track
                onTrackChange.accept(np, t);
            } else {
                thumbRetryAt = System.currentTimeMillis() + 1500;
                // out of attempts: report that no thumbnail is available
                if (thumbAttempts == 3) onTrackChange.accept(np, new byte[0]);
            }
        }
    }
}
