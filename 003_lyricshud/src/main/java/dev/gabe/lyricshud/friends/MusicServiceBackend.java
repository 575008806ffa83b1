/*
 * Implements ListenAlongBackend by turning a track into the chosen ListenService's URI and opening
 * it, and by passing seeks to the poller. The service supplier is asked again on every call, so a
 * service change applies at once. The lyricshud.listenDryRun system property, read once when the
 * class loads, makes both open and seek only log.
 */
package dev.gabe.lyricshud.friends;

import dev.gabe.lyricshud.LyricsHud;

import java.net.URI;
import java.util.function.Supplier;

import net.minecraft.class_156;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Drives the music service Listen Together uses: opens tracks by URI and seeks through the
 * media session. */
public final class MusicServiceBackend implements ListenAlongBackend {
	private static final Logger LOG = LoggerFactory.getLogger("lyricshud");

	static final boolean DRY_RUN = Boolean.getBoolean("lyricshud.listenDryRun");

	private final Supplier<ListenService> service;

	public MusicServiceBackend(Supplier<ListenService> service) {
		this.service = service;
	}

	/** The chosen service, falling back to YouTube when none resolves. */
	private ListenService svc() {
		ListenService s = service.get();
		// Because of this fallback, open and openedHint never see a null service, even when
		// Friends's own check fails.
		return s == null ? ListenService.YOUTUBE : s;
	}

	@Override
	public void open(Protocol.Track track) {
		openUri(svc().uri(track));
	}

	/** Also used for Jam joining, which opens someone else's link rather than a service URI. */
	static void openUri(URI uri) {
		if (DRY_RUN) {
			LOG.info("[LyricsHUD] (dry run) would open {}", uri);
			return;
		}
		class_156.method_668().method_673(uri);
	}

	/** Asks the media session to change position, on the poller's thread. */
	@Override
	public void seek(long positionMs, long validAtNanos) {
		if (DRY_RUN) {
			LOG.info("[LyricsHUD] (dry run) would seek to {} ms", positionMs);
			return;
		}
		LyricsHud.get().poller.submit(s -> {
			// Add the time elapsed since the position was valid.
			long pos = positionMs + (System.nanoTime() - validAtNanos) / 1_000_000L;
			// A refusal is only logged; the seek is not retried.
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
