/*
 * Carries out listen-along actions against the real machine. An Open becomes an OS link open for
 * the currently chosen service, and a Seek is queued on the mod's poller to move the local media
 * session. A JVM system property turns both into log lines instead. The service supplier is read
 * again on every call, and a null choice falls back to a YouTube search.
 */
package dev.gabe.lyricshud.friends;

import dev.gabe.lyricshud.LyricsHud;

import java.net.URI;
import java.util.function.Supplier;

import net.minecraft.util.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The live {@link ListenAlongBackend}: open a track by handing a link to the
 * chosen music service, seek by changing the local player's position.
 *
 * <p>{@code -Dlyricshud.listenDryRun=true} logs opens and seeks instead of
 * executing them.
 */
public final class MusicServiceBackend implements ListenAlongBackend {
    private static final Logger LOG = LoggerFactory.getLogger("lyricshud");

    /**
     * Simulate the music-service side effects (URL open + seek) instead of
     * performing them.
     */
    static final boolean DRY_RUN = Boolean.getBoolean("lyricshud.listenDryRun");

    /** Read on every use, so a changed setting applies at once. */
    private final Supplier<ListenService> service;

    public MusicServiceBackend(Supplier<ListenService> service) {
        this.service = service;
    }

    private ListenService svc() {
        ListenService s = service.get();
        // A null choice falls back to YouTube.
        return s == null ? ListenService.YOUTUBE : s;
    }

    @Override
    public void open(Protocol.Track track) {
        openUri(svc().uri(track));
    }

    /**
     * Hand {@code uri} to the OS default handler, or just log it in dry-run.
     */
    static void openUri(URI uri) {
        if (DRY_RUN) {
            LOG.info("[LyricsHUD] (dry run) would open {}", uri);
            return;
        }
        Util.getPlatform().openUri(uri);
    }

    @Override
    public void seek(long positionMs, long validAtNanos) {
        if (DRY_RUN) {
            LOG.info("[LyricsHUD] (dry run) would seek to {} ms", positionMs);
            return;
        }
        // The seek runs later, on the poller's thread, not here.
        LyricsHud.get().poller.submit(s -> {
            // Account for the position's age by the time the poller runs the seek.
            long pos = positionMs + (System.nanoTime() - validAtNanos) / 1_000_000L;
            // A refusal is only logged and is neither retried nor reported back.
            if (!s.tryChangePlaybackPosition(pos)) {
                LOG.info("[LyricsHUD] the media app refused the seek");
            }
        });
    }

    @Override
    public String openedHint(Protocol.Track track) {
        return svc().openedHint(track);
    }

    @Override
    public String waitingHint() {
        return "Waiting for you to press play…";
    }
}
