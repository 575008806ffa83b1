/*
 * Coordinates the friends feature. The constructor wires a RelayClient and a MusicServiceBackend,
 * then schedules safeTick every 500 ms on the relay's executor, which publishes this player's
 * state and advances listen-along following. UI actions mostly hand their work to that executor,
 * which keeps resolved, resolving, lastQueueAdd and the ListenAlongLogic there. Results reach the
 * UI through volatile fields: listenStatus, myJam and the flash message. clientTick, on the client
 * thread, maps the current server to a relay room. init must run before get() returns anything but
 * null.
 */
package dev.gabe.lyricshud.friends;

import dev.gabe.lyricshud.LyricsHud;
import dev.gabe.lyricshud.LyricsHudClient;
import dev.gabe.lyricshud.config.LyricsHudConfig;
import dev.gabe.lyricshud.lyrics.Http;
import dev.gabe.lyricshud.media.NowPlaying;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_320;
import net.minecraft.class_370;
import net.minecraft.class_639;
import net.minecraft.class_642;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Orchestrator: owns the relay and the listen-along machine, and bridges them to the local
 * player's media app and the shared queue. Relay-side work runs on the relay's executor; the UI
 * reads published immutable state. */
public final class Friends {
	private static final Logger LOG = LoggerFactory.getLogger("lyricshud");
	private static Friends INSTANCE;

	/** Immutable view of the follow state for the UI. */
	public record ListenStatus(String uuid, String name, ListenAlongLogic.Phase phase, String text) {
		/**
		 * publishListen hands out this shared instance whenever the phase is IDLE, dropping any
		 * text.
		 */
		public static final ListenStatus IDLE = new ListenStatus(null, "", ListenAlongLogic.Phase.IDLE, "");
	}

	public static final String PICK_SERVICE = "Pick your music service first (the \"Service\" button)";
	public static final String JAM_HELP = "Copy your Jam invite link in Spotify first (Start a Jam \u2192 Invite \u2192 Copy link)";

	private final LyricsHud hud;
	private final RelayClient relay;
	private final ListenAlongBackend backend;
	/** Development only: sent in the relay hello. Empty unless set as a system property. */
	private final String devKey = System.getProperty("lyricshud.devKey", "");
	private final String devRoom = System.getProperty("lyricshud.devRoom", "");

	private final ShareDecider share = new ShareDecider();
	private final ListenAlongLogic listen = new ListenAlongLogic();
	/** Spotify ids looked up already by track key, misses included. Relay thread only. */
	private final Map<String, Optional<String>> resolved = new HashMap<>();
	/**
	 * Keys with a lookup in flight; resolve uses this set to refuse duplicate requests.
	 */
	private final Set<String> resolving = new HashSet<>();
	/**
	 * Adds that came while their track's lookup was in flight, run when it finishes.
	 */
	private final Map<String, Runnable> waiting = new HashMap<>();
	/**
	 * Time of the last accepted queue add, for the five-second limit in queueAdd.
	 */
	private long lastQueueAdd;

	private volatile ListenStatus listenStatus = ListenStatus.IDLE;
	/** The Jam link this player is sharing, or null. */
	private volatile String myJam;
	private volatile String flash = "";
	private volatile long flashAt;

	/**
	 * The last server address and its room key, so the address is parsed only when it changes.
	 */
	private String lastAddress;
	private String lastRoom;
	private boolean toastChecked;

	private Friends(LyricsHud hud) {
		this.hud = hud;
		// The backend gets a method reference, so the service is resolved again on every call.
		this.backend = new MusicServiceBackend(this::service);
		this.relay = new RelayClient(Friends::joinServer, this::hello);
		relay.setListener(share::reset);
		// With a fixed delay, each tick starts 500 ms after the previous one ends, so slow ticks
		// do not pile up.
		relay.exec.scheduleWithFixedDelay(this::safeTick, 500, 500, TimeUnit.MILLISECONDS);
	}

	public static Friends init(LyricsHud hud) {
		INSTANCE = new Friends(hud);
		return INSTANCE;
	}

	public static Friends get() {
		return INSTANCE;
	}

	// ---- read side (UI thread) -------------------------------------------------------------

	public FriendsSnapshot snapshot() {
		return relay.snapshot();
	}

	public ListenStatus listenStatus() {
		return listenStatus;
	}

	/** The flash message for the HUD, or blank once five seconds have passed. */
	public String flash() {
		// A flash set at time t is still shown at t + 4999 ms and is blank from t + 5000 ms.
		return System.currentTimeMillis() - flashAt < 5_000 ? flash : "";
	}

	public long now() {
		return System.currentTimeMillis();
	}

	public void shutdown() {
		relay.shutdown();
	}

	// ---- client thread: room following, config changes, share toast ------------------------

	public void clientTick(class_310 mc) {
		LyricsHudConfig cfg = hud.config;
		String room = null;
		String label = "";
		// room stays null unless friends are enabled and field_1687 is set; a null room is still
		// passed on below.
		if (cfg.friendsEnabled && mc.field_1687 != null) {
			// A dev room set through the system property takes priority over the server's address.
			if (!devRoom.isEmpty()) {
				room = RoomKey.dev(devRoom);
				label = "dev room " + devRoom;
			} else {
				class_642 server = mc.method_1558();
				if (server != null && !server.method_2994() && !mc.method_1542()
						&& mc.method_1562() != null) {
					// The same address reuses lastRoom without parsing it again.
					if (!server.field_3761.equals(lastAddress)) {
						lastAddress = server.field_3761;
						class_639 addr = class_639.method_2950(server.field_3761);
						lastRoom = RoomKey.of(addr.method_2952(), addr.method_2954());
					}
					room = lastRoom;
					label = server.field_3752;
				}
			}
		}
		// Called on every tick, including with a null room.
		relay.setRoomIfChanged(room, label, relayBase(cfg));
		if (room == null) {
			// Leaving a room allows the toast check to run again, though shareToastShown still
			// stops it after it has been shown once.
			toastChecked = false;
		}
		maybeShareToast(mc, cfg);
	}

	private static String relayBase(LyricsHudConfig cfg) {
		String p = System.getProperty("lyricshud.relay");
		// A non-blank lyricshud.relay system property overrides the configured relay URL.
		return p != null && !p.isBlank() ? p : cfg.relayUrl;
	}

	/** Once, when someone in the room shares and this player doesn't, suggest sharing. */
	private void maybeShareToast(class_310 mc, LyricsHudConfig cfg) {
		if (toastChecked || cfg.shareToastShown || cfg.shareListening) {
			return;
		}
		FriendsSnapshot s = relay.snapshot();
		if (!s.connected()) {
			return;
		}
		boolean someoneShares = s.players().stream().anyMatch(Protocol.Player::sharing);
		if (!someoneShares) {
			return;
		}
		// Both flags are set before the toast is shown, and the config is saved, so the toast
		// appears at most once.
		toastChecked = true;
		cfg.shareToastShown = true;
		cfg.save();
		String key = LyricsHudClient.editorKey.method_16007().getString();
		class_370.method_1990(mc.method_1566(), new class_370.class_9037(10000),
				class_2561.method_43470("Lyrics HUD friends"),
				class_2561.method_43470("Share what you're listening to? [" + key + "] to open settings"));
	}

	private void toast(String title, String msg) {
		class_310 mc = class_310.method_1551();
		mc.execute(() -> class_370.method_1990(mc.method_1566(), new class_370.class_9037(6000),
				class_2561.method_43470(title), class_2561.method_43470(msg)));
	}

	// ---- UI thread: actions -----------------------------------------------------------------

	/** The service Listen Together drives, or null when none resolves. */
	public ListenService service() {
		NowPlaying np = hud.nowPlaying();
		return ListenService.resolve(hud.config.listenService, np == null ? "" : np.app());
	}

	public void listenAlong(Protocol.Player p) {
		// The service is checked on the caller's thread before any work is scheduled.
		if (service() == null) {
			flash(PICK_SERVICE);
			return;
		}
		relay.exec.execute(() -> {
			listen.start(p.uuid(), p.name(), now());
			publishListen("Starting…");
			// Steps right away rather than waiting up to 500 ms for the next tick.
			step();
		});
	}

	public void stopFollowing() {
		relay.exec.execute(() -> {
			listen.stop();
			publishListen("");
		});
	}

	public void queueAdd(Protocol.Track t) {
		relay.exec.execute(() -> {
			if (!relay.verified()) {
				// An unverified relay drops the add silently and leaves lastQueueAdd unchanged.
				return;
			}
			long now = now();
			// An add at 10000 ms blocks one at 14000 ms (4000 < 5000) but allows one at 15000 ms;
			// a rejected add does not move the timestamp.
			if (now - lastQueueAdd < 5000) {
				flash("Wait a moment before adding another song");
				return;
			}
			lastQueueAdd = now;
			Protocol.Track track = t;
			// Only an id already in the cache is used here; no lookup is started.
			if (track.spotifyId() == null) {
				Optional<String> id = resolved.get(t.key());
				if (id != null && id.isPresent()) {
					track = t.withSpotifyId(id.get());
				}
			}
			relay.sendNow(Protocol.queueAdd(track));
			flash("Added " + track.title() + " to the queue");
		});
	}

	/** Queue what's playing right now, resolving its Spotify id first if that hasn't been tried. */
	public void addMySong() {
		NowPlaying np = hud.nowPlaying();
		if (np == null) {
			flash("Nothing is playing");
			return;
		}
		// The track is captured now, on the caller's thread, so a song change before the task runs
		// does not alter it.
		Protocol.Track t = trackOf(np);
		relay.exec.execute(() -> {
			// containsKey is also true for a cached miss, so a known miss is queued without asking
			// the relay again.
			if (resolved.containsKey(t.key())) {
				queueAdd(t);
			} else {
				resolve(t, () -> queueAdd(t));
			}
		});
	}

	public void queueRemove(Protocol.QueueItem item) {
		relay.send(Protocol.queueRemove(item.id()));
	}

	/** Open a queue entry in the music service. */
	public void play(Protocol.QueueItem item) {
		if (service() == null) {
			flash(PICK_SERVICE);
			return;
		}
		// Unlike listen-along, this opens the track directly on the calling thread; the hint is
		// shown both as a flash and as a toast.
		backend.open(item.track());
		flash(backend.openedHint(item.track()));
		toast("Lyrics HUD", backend.openedHint(item.track()));
	}

	public String myJam() {
		return myJam;
	}

	/** Share the Jam link on the clipboard with the other players. */
	public void shareJamFromClipboard(class_310 mc) {
		String link = JamLink.normalize(mc.field_1774.method_1460());
		if (link == null) {
			flash(JAM_HELP);
			return;
		}
		// Nothing is sent here; the next shareTick sees the new myJam value and includes it.
		myJam = link;
		flash("Sharing your Jam with players here");
	}

	public void stopJam() {
		myJam = null;
		flash("Stopped sharing your Jam");
	}

	/** Open another player's shared Jam link. */
	public void joinJam(Protocol.Player p) {
		String link = JamLink.normalize(p.jam());
		if (link == null) {
			flash("That isn't a Spotify Jam link");
			return;
		}
		// Opens the link directly, without checking the chosen service.
		MusicServiceBackend.openUri(URI.create(link));
		flash("Opened " + p.name() + "'s Jam in Spotify");
	}

	/** Whether an entry has something to open: any non-null track. */
	public static boolean canPlay(Protocol.Track t) {
		return t != null;
	}

	// ---- relay thread -----------------------------------------------------------------------

	private void safeTick() {
		try {
			// shareTick runs before step, both in one try block, so a failure in shareTick also
			// skips step for that tick.
			shareTick();
			step();
		} catch (Throwable t) {
			// A faulting tick would otherwise silently kill all future scheduled runs.
			LOG.debug("[LyricsHUD] friends tick failed: {}", t.toString());
		}
	}

	private void shareTick() {
		// No state is sent until the relay reports the player as verified.
		if (!relay.verified()) {
			return;
		}
		NowPlaying np = hud.nowPlaying();
		Protocol.Track t = null;
		long pos = 0;
		boolean playing = false;
		// When sharing is off or nothing is playing, t stays null with position 0 and not playing,
		// yet jam and following are still sent.
		if (hud.config.shareListening && np != null && !np.title().isBlank()) {
			t = trackOf(np);
			Optional<String> id = resolved.get(t.key());
			// The first time a track is seen, a lookup starts and this tick sends it without an
			// id; later ticks add the id once it is cached.
			if (id == null) {
				resolve(t, null);
			} else if (id.isPresent()) {
				t = t.withSpotifyId(id.get());
			}
			pos = np.positionNow();
			playing = np.playing();
		}
		String jam = myJam;
		String following = listen.followedUuid();
		// jam and following are joined into one string for change detection; nulls become the text
		// "null", for example "null|abc".
		if (share.shouldSend(now(), t, pos, playing, jam + "|" + following)) {
			relay.sendNow(Protocol.state(t, pos, playing, jam, following));
		}
	}

	private void step() {
		if (listen.phase() == ListenAlongLogic.Phase.IDLE) {
			return;
		}
		FriendsSnapshot s = relay.snapshot();
		String uuid = listen.followedUuid();
		// friend is null when the followed player is not in the snapshot; listen.step receives it
		// as is.
		Protocol.Player friend = s.byUuid().get(RelayClient.key(uuid));
		// A dropped connection only shows "reconnecting"; following ends only when the status is
		// OFF.
		if (!s.connected()) {
			publishListen(listen.followedName() + " \u00b7 reconnecting\u2026");
			if (s.status() == FriendsSnapshot.Status.OFF) {
				listen.stop();
				publishListen("");
			}
			return;
		}
		NowPlaying np = hud.nowPlaying();
		// ours is null when nothing is playing.
		ListenAlongLogic.Ours ours = np == null ? null
				: new ListenAlongLogic.Ours(np.title(), np.artist(), np.playing(), np.positionNow());

		long now = now();
		ListenAlongLogic.Action action = listen.step(now, friend, ours);
		switch (action) {
			case ListenAlongLogic.Open open -> {
				backend.open(open.track());
				toast("Listening with " + listen.followedName(), backend.openedHint(open.track()));
			}
			case ListenAlongLogic.Seek seek -> {
				// Stamp the time the position was computed, so the backend can add the elapsed time.
				backend.seek(seek.positionMs(), System.nanoTime());
			}
			case ListenAlongLogic.Stop stop -> {
				toast("Stopped listening with " + listen.followedName(), stop.reason());
				flash("Stopped listening: " + stop.reason());
			}
			case ListenAlongLogic.None none -> {
			}
		}
		// The text comes from the phase after the step, so a Stop that moved the machine to IDLE
		// publishes a blank status.
		publishListen(switch (listen.phase()) {
			case IDLE -> "";
			case WAITING_PLAY -> backend.waitingHint();
			case FOLLOWING -> "In sync";
		});
	}

	private void publishListen(String text) {
		ListenAlongLogic.Phase ph = listen.phase();
		listenStatus = ph == ListenAlongLogic.Phase.IDLE ? ListenStatus.IDLE
				: new ListenStatus(listen.followedUuid(), listen.followedName(), ph, text);
	}

	private void flash(String msg) {
		flash = msg;
		flashAt = System.currentTimeMillis();
	}

	// ---- shared helpers ----------------------------------------------------------------------

	/** Look up the track's Spotify id through the relay, at most one request in flight per track.
	 * Only answered lookups are cached, hits and misses alike. Relay thread only. */
	private void resolve(Protocol.Track t, Runnable then) {
		String key = t.key();
		// add returns false when a lookup for this key is already in flight; then waits for it.
		if (!resolving.add(key)) {
			if (then != null) waiting.put(key, then);
			return;
		}
		String url = RelayClient.httpUrl(relayBase(hud.config)) + "/v1/resolve"
				+ "?title=" + Http.enc(t.title()) + "&artist=" + Http.enc(t.artist())
				+ "&durationMs=" + t.durationMs();
		HttpRequest req;
		try {
			req = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(15))
					.header("User-Agent", "LyricsHUD/1.1.0 (Minecraft Fabric client mod by lyricshud-dev)").GET().build();
		} catch (IllegalArgumentException e) {
			resolving.remove(key);
			return;
		}
		relay.http().sendAsync(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
				.whenComplete((r, err) -> relay.exec.execute(() -> {
					resolving.remove(key);
					// Only a 200 response is parsed. Any other 2xx, such as 204, is cached as a
					// miss. Errors and non-2xx responses are not cached, so the next shareTick
					// tries again.
					String id = err == null && r.statusCode() == 200 ? Protocol.parseResolve(r.body()) : null;
					// A failed request is not a failed search: only cache when the relay answered.
					if (err == null && r.statusCode() / 100 == 2) {
						resolved.put(key, Optional.ofNullable(id));
					}
					// A size bound checked after each put: the 501st entry clears the whole cache.
					if (resolved.size() > 500) {
						resolved.clear();
					}
					// then, and an add that waited for this lookup, run whatever the outcome, so
					// addMySong still queues the song without an id when the lookup fails.
					if (then != null) {
						then.run();
					}
					Runnable add = waiting.remove(key);
					if (add != null) add.run();
				}));
	}

	/** The playing track without a Spotify id; that is added from resolution. */
	static Protocol.Track trackOf(NowPlaying np) {
		return new Protocol.Track(np.title(), np.artist(), np.album(), np.durationMs(), null);
	}

	private RelayClient.Hello hello() {
		class_310 mc = class_310.method_1551();
		String mod = FabricLoader.getInstance().getModContainer("lyricshud")
				.map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse("dev");
		String mcv = FabricLoader.getInstance().getModContainer("minecraft")
				.map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse("26.3");
		return new RelayClient.Hello(mc.method_1548().method_1676(), cut(mod), cut(mcv), devKey);
	}

	private static String cut(String s) {
		// A 40-character version string keeps only its first 32 characters.
		return s.length() > 32 ? s.substring(0, 32) : s;
	}

	/** Session-server join with the given server id, used by the relay to verify this player. */
	private static void joinServer(String serverId) throws Exception {
		class_310 mc = class_310.method_1551();
		class_320 user = mc.method_1548();
		UUID id = user.method_44717();
		mc.method_73361().comp_837().joinServer(id, user.method_1674(), serverId);
	}
}
