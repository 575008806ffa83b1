/*
 * Runs the friends feature. It derives a relay room from the current multiplayer server, publishes
 * the local now-playing state, drives listen-along through ListenAlongLogic and the backend, and
 * resolves tracks to Spotify ids over the relay's HTTP endpoint. A single instance is created by
 * init, and get returns null until then. A fixed-delay task on relay.exec runs shareTick and then
 * step every 500 ms. UI actions schedule their work on that same executor, so the resolve caches,
 * the listen logic and the rate-limit time are touched only from its tasks. clientTick runs on the
 * game thread and uses its own fields. Results reach the UI through the relay snapshot and the
 * volatile fields.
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
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Orchestrator for the friends feature. Owns the relay connection, the presence snapshot
 * ({@link #snapshot()}), our listening-share state (deduplicated by {@link ShareDecider}), and the
 * listen-along driver that feeds {@link ListenAlongLogic}.
 *
 * <p>Threading: {@link #safeTick} and most user-triggered actions run on the relay executor; the
 * client tick reports room/config changes. Published UI state is the immutable snapshot plus
 * volatile scalars.
 */
public final class Friends {
    private static final Logger LOG = LoggerFactory.getLogger("lyricshud");

    /**
     * Null until init runs; Badges.enabled checks for that.
     */
    private static Friends INSTANCE;

    private final LyricsHud hud;
    private final RelayClient relay;
    private final ListenAlongBackend backend;
    /**
     * Read once from JVM system properties. A non-empty devRoom replaces server-based room
     * detection in clientTick, and devKey is sent in the hello.
     */
    private final String devKey = System.getProperty("lyricshud.devKey", "");
    private final String devRoom = System.getProperty("lyricshud.devRoom", "");

    // Executor-owned state
    private final ShareDecider share = new ShareDecider();
    private final ListenAlongLogic listen = new ListenAlongLogic();
    /**
     * Maps a track key to its Spotify id. A missing key means never resolved, and an empty
     * Optional means the relay answered with no id. Only 2xx answers are stored.
     */
    private final Map<String, Optional<String>> resolved = new HashMap<>();
    /**
     * Keys with a resolve request in flight, so each track is requested at most once at a time.
     */
    private final Set<String> resolving = new HashSet<>();
    /**
     * The add to run once the resolve in flight for its key finishes, when addMySong came while
     * it was already in flight.
     */
    private final Map<String, Runnable> waiting = new HashMap<>();
    /**
     * Time of the last accepted queue add, used for the 5-second spacing.
     */
    private long lastQueueAdd;

    /** Listen-along progress for the panel badge (volatile, published each step). */
    public record ListenStatus(String uuid, String name, ListenAlongLogic.Phase phase, String text) {
        public static final ListenStatus IDLE = new ListenStatus(null, "", ListenAlongLogic.Phase.IDLE, "");
    }

    private volatile ListenStatus listenStatus = ListenStatus.IDLE;
    private volatile String myJam;
    /**
     * Together with flashAt, this is shown by flash() for 5 seconds after it is set.
     */
    private volatile String flash = "";
    private volatile long flashAt;

    /**
     * Game-thread state: the last server address and its room key, cached so the address is parsed
     * only when it changes.
     */
    private String lastAddress;
    private String lastRoom;
    private boolean toastChecked;

    public static final String PICK_SERVICE = "Pick your music service first (the \"Service\" button)";
    public static final String JAM_HELP = "Copy your Jam invite link in Spotify first (Start a Jam → Invite → Copy link)";

    private Friends(LyricsHud hud) {
        this.hud = hud;
        // The backend gets a method reference rather than a fixed service, so it sees the current
        // service choice on each call.
        this.backend = new MusicServiceBackend(this::service);
        this.relay = new RelayClient(Friends::joinServer, this::hello);
        // The ShareDecider reset is registered as the relay listener, so whenever the relay fires
        // it, the record of what was last sent is dropped.
        relay.setListener(share::reset);
        // Fixed delay rather than fixed rate, so a slow tick never overlaps the next one.
        relay.exec.scheduleWithFixedDelay(this::safeTick, 500, 500, TimeUnit.MILLISECONDS);
    }

    public static Friends init(LyricsHud hud) {
        INSTANCE = new Friends(hud);
        return INSTANCE;
    }

    public static Friends get() {
        return INSTANCE;
    }

    // ---- public surface for the UI ----

    public FriendsSnapshot snapshot() {
        return relay.snapshot();
    }

    public ListenStatus listenStatus() {
        return listenStatus;
    }

    /** Latest action error/confirmation, shown until it times out. */
    public String flash() {
        // After 5000 ms the message is hidden without being cleared.
        return System.currentTimeMillis() - flashAt < 5000 ? flash : "";
    }

    public long now() {
        return System.currentTimeMillis();
    }

    public void shutdown() {
        relay.shutdown();
    }

    // ---- session detection (client tick) ----

    public void clientTick(Minecraft mc) {
        LyricsHudConfig cfg = hud.config;
        // The room stays null when friends are off, there is no world, the game is singleplayer or
        // LAN, or there is no connection; that null room is also passed to the relay.
        String room = null;
        String label = "";
        if (cfg.friendsEnabled && mc.level != null) {
            if (!devRoom.isEmpty()) {
                room = RoomKey.dev(devRoom);
                label = "dev room " + devRoom;
            } else {
                ServerData sd = mc.getCurrentServer();
                if (sd != null && !sd.isLan() && !mc.isLocalServer() && mc.getConnection() != null) {
                    if (!sd.ip.equals(lastAddress)) {
                        lastAddress = sd.ip;
                        ServerAddress addr = ServerAddress.parseString(sd.ip);
                        // The room key is built from the parsed host and port, so the same server
                        // reached by the same host string maps to the same room.
                        lastRoom = RoomKey.of(addr.getHost(), addr.getPort());
                    }
                    room = lastRoom;
                    label = sd.name;
                }
            }
        }
        relay.setRoomIfChanged(room, label, relayBase(cfg));
        if (room == null) {
            // Leaving a room allows the toast check to run again in the next session. The saved
            // shareToastShown flag still limits the toast to one showing.
            toastChecked = false;
        }
        maybeShareToast(mc, cfg);
    }

    private static String relayBase(LyricsHudConfig cfg) {
        String p = System.getProperty("lyricshud.relay");
        // A non-blank lyricshud.relay system property overrides the configured relay URL.
        return p != null && !p.isBlank() ? p : cfg.relayUrl;
    }

    private void maybeShareToast(Minecraft mc, LyricsHudConfig cfg) {
        if (toastChecked || cfg.shareToastShown || cfg.shareListening) {
            return;
        }
        FriendsSnapshot snap = relay.snapshot();
        if (!snap.connected()) {
            return;
        }
        // The share prompt appears only once someone else in the room is already sharing.
        boolean someoneShares = snap.players().stream().anyMatch(Protocol.Player::sharing);
        if (!someoneShares) {
            return;
        }
        toastChecked = true;
        // Saved to config right away so the toast is not repeated in later sessions.
        cfg.shareToastShown = true;
        cfg.save();
        String key = LyricsHudClient.editorKey.getTranslatedKeyMessage().getString();
        SystemToast.addOrUpdate(mc.gui.toastManager(), new SystemToast.SystemToastId(10_000),
                Component.literal("Lyrics HUD friends"),
                Component.literal("Share what you're listening to? [" + key + "] to open settings"));
    }

    private void toast(String title, String body) {
        Minecraft mc = Minecraft.getInstance();
        // Queued onto the game thread with mc.execute, because callers run on the relay executor.
        mc.execute(() -> SystemToast.addOrUpdate(mc.gui.toastManager(), new SystemToast.SystemToastId(6_000),
                Component.literal(title), Component.literal(body)));
    }

    // ---- listen-along control ----

    /** The user's music service for actions, or null when not yet picked. */
    public ListenService service() {
        NowPlaying np = hud.nowPlaying();
        // When nothing is playing, only the configured service is used to resolve one.
        return ListenService.resolve(hud.config.listenService, np == null ? "" : np.app());
    }

    public void listenAlong(Protocol.Player target) {
        // The service check and its flash happen on the calling thread, before any work is queued.
        if (service() == null) {
            flash(PICK_SERVICE);
            return;
        }
        relay.exec.execute(() -> {
            listen.start(target.uuid(), target.name(), now());
            publishListen("Starting\u2026");
            // Runs a step right away instead of waiting up to 500 ms for the next scheduled one.
            step(); // open immediately, don't wait for the next polling tick
        });
    }

    public void stopFollowing() {
        relay.exec.execute(() -> {
            listen.stop();
            publishListen("");
        });
    }

    public void queueAdd(Protocol.Track track) {
        relay.exec.execute(() -> {
            if (!relay.verified()) return; // no queue ops before verification
            long now = now();
            // Only accepted adds update lastQueueAdd. For example, a second attempt 3 s after an
            // accepted add is refused, and the 5-second wait still counts from the first add.
            if (now - lastQueueAdd < 5_000) {
                flash("Wait a moment before adding another song");
                return;
            }
            lastQueueAdd = now;
            Protocol.Track t = track;
            // Fills in a cached Spotify id when one is known; otherwise the track is sent without
            // one.
            if (t.spotifyId() == null) {
                Optional<String> id = resolved.get(t.key());
                if (id != null && id.isPresent()) {
                    t = t.withSpotifyId(id.get());
                }
            }
            relay.sendNow(Protocol.queueAdd(t));
            flash("Added " + t.title() + " to the queue");
        });
    }

    /** Queue the song currently playing. */
    public void addMySong() {
        NowPlaying np = hud.nowPlaying();
        if (np == null) {
            flash("Nothing is playing");
            return;
        }
        // The track is built on the calling thread from the current now-playing value; resolution
        // happens later on the executor.
        Protocol.Track t = trackOf(np);
        relay.exec.execute(() -> {
            // Any cached answer, even an empty one, goes straight to queueAdd. Otherwise the add
            // waits for a resolve attempt to finish.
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

    public void play(Protocol.QueueItem item) {
        if (service() == null) {
            flash(PICK_SERVICE);
            return;
        }
        // Only opens the track through the local backend; nothing is sent to the relay.
        backend.open(item.track());
        flash(backend.openedHint(item.track()));
        toast("Lyrics HUD", backend.openedHint(item.track()));
    }

    public String myJam() {
        return myJam;
    }

    public void shareJamFromClipboard(Minecraft mc) {
        String link = JamLink.normalize(mc.keyboardHandler.getClipboard());
        if (link == null) {
            flash(JAM_HELP);
            return;
        }
        // Picked up by the next shareTick as part of the state key, which causes a new state
        // message.
        myJam = link;
        flash("Sharing your Jam with players here");
    }

    public void stopJam() {
        myJam = null;
        flash("Stopped sharing your Jam");
    }

    public void joinJam(Protocol.Player player) {
        // The link comes from another player, so it is normalized again. Only the two canonical
        // Jam shapes ever reach openUri.
        String link = JamLink.normalize(player.jam());
        if (link == null) {
            flash("That isn't a Spotify Jam link");
            return;
        }
        MusicServiceBackend.openUri(URI.create(link));
        flash("Opened " + player.name() + "'s Jam in Spotify");
    }

    public static boolean canPlay(Protocol.Track track) {
        return track != null;
    }

    // ---- executor work ----

    private void safeTick() {
        // Catching Throwable keeps the fixed-delay task alive, because a scheduled executor
        // cancels later runs once a task throws.
        try {
            shareTick();
            step();
        } catch (Throwable t) {
            LOG.debug("[LyricsHUD] friends tick failed: {}", t.toString());
        }
    }

    private void shareTick() {
        // No presence state is sent until the relay reports verification.
        if (!relay.verified()) return;
        NowPlaying np = hud.nowPlaying();
        Protocol.Track track = null;
        long pos = 0;
        boolean playing = false;
        if (hud.config.shareListening && np != null && !np.title().isBlank()) {
            track = trackOf(np);
            Optional<String> id = resolved.get(track.key());
            // The first time a track is seen, resolution starts in the background and this tick
            // sends it without an id. A later tick adds the id once it is cached.
            if (id == null) {
                resolve(track, null);
            } else if (id.isPresent()) {
                track = track.withSpotifyId(id.get());
            }
            pos = np.positionNow();
            playing = np.playing();
        }
        String jam = myJam;
        String following = listen.followedUuid();
        // Jam and followed uuid are joined into one string, so a change in either counts as a
        // state change. Null values appear in it as "null".
        if (share.shouldSend(now(), track, pos, playing, jam + "|" + following)) {
            relay.sendNow(Protocol.state(track, pos, playing, jam, following));
        }
    }

    private void step() {
        if (listen.phase() == ListenAlongLogic.Phase.IDLE) return;
        FriendsSnapshot snap = relay.snapshot();
        String uuid = listen.followedUuid();
        // friend is null when the followed player has no entry in this snapshot; ListenAlongLogic
        // receives that null.
        Protocol.Player friend = snap.byUuid().get(RelayClient.key(uuid));

        if (!snap.connected()) {
            publishListen(listen.followedName() + " \u00b7 reconnecting\u2026");
            // Only a status of OFF ends listen-along. Other disconnected states keep the follow
            // and show a reconnecting hint.
            if (snap.status() == FriendsSnapshot.Status.OFF) {
                listen.stop();
                publishListen("");
            }
            return;
        }

        NowPlaying np = hud.nowPlaying();
        // ours is null when nothing is playing locally.
        ListenAlongLogic.Ours ours = np == null ? null
                : new ListenAlongLogic.Ours(np.title(), np.artist(), np.playing(), np.positionNow());
        long now = now();
        switch (listen.step(now, friend, ours)) {
            case ListenAlongLogic.Open o -> {
                backend.open(o.track());
                toast("Listening with " + listen.followedName(), backend.openedHint(o.track()));
            }
            // System.nanoTime gives the backend a monotonic reference time for the target
            // position.
            case ListenAlongLogic.Seek s -> backend.seek(s.positionMs(), System.nanoTime());
            case ListenAlongLogic.Stop s -> {
                toast("Stopped listening with " + listen.followedName(), s.reason());
                flash("Stopped listening: " + s.reason());
            }
            case ListenAlongLogic.None ignored -> {}
        }
        // Read after the step, so the hint matches the phase the step left, and IDLE maps to an
        // empty hint.
        String hint = switch (listen.phase()) {
            case IDLE -> "";
            case WAITING_PLAY -> backend.waitingHint();
            case FOLLOWING -> "In sync";
        };
        publishListen(hint);
    }

    private void publishListen(String text) {
        ListenAlongLogic.Phase ph = listen.phase();
        // In the IDLE phase the text is discarded and the shared IDLE value is published.
        listenStatus = ph == ListenAlongLogic.Phase.IDLE ? ListenStatus.IDLE
                : new ListenStatus(listen.followedUuid(), listen.followedName(), ph, text);
    }

    private void flash(String msg) {
        flash = msg;
        flashAt = System.currentTimeMillis();
    }

    // ---- resolution ----

    private void resolve(Protocol.Track track, Runnable then) {
        String key = track.key();
        // Set.add returns false when the key is already present, so an in-flight duplicate leaves
        // then to run when that resolve finishes.
        if (!resolving.add(key)) { // a resolve for this track is already in flight
            if (then != null) waiting.put(key, then);
            return;
        }
        String url = RelayClient.httpUrl(relayBase(hud.config)) + "/v1/resolve?title="
                + Http.enc(track.title()) + "&artist=" + Http.enc(track.artist())
                + "&durationMs=" + track.durationMs();
        HttpRequest req;
        try {
            req = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(15))
                    .header("User-Agent", "LyricsHUD/1.1.0 (Minecraft Fabric client mod by jordan)")
                    .GET().build();
        } catch (IllegalArgumentException e) {
            resolving.remove(key);
            return;
        }
        relay.http().sendAsync(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .whenComplete((r, err) -> relay.exec.execute(() -> {
                    resolving.remove(key);
                    // An id is parsed only from a 200 answer. Another 2xx status, such as 204, is
                    // cached as an empty Optional and not asked for again. Errors and non-2xx
                    // answers are not cached, so the next shareTick retries.
                    String id = err == null && r.statusCode() == 200 ? Protocol.parseResolve(r.body()) : null;
                    if (err == null && r.statusCode() / 100 == 2) {
                        resolved.put(key, Optional.ofNullable(id));
                    }
                    // The cache is bounded by clearing it entirely once it passes 500 entries.
                    if (resolved.size() > 500) {
                        resolved.clear();
                    }
                    // then, and an add that waited for this resolve, run whether or not an id was
                    // found, so addMySong still queues the track without an id after a failed
                    // lookup.
                    if (then != null) {
                        then.run();
                    }
                    Runnable add = waiting.remove(key);
                    if (add != null) add.run();
                }));
    }

    static Protocol.Track trackOf(NowPlaying np) {
        // The Spotify id starts as null and is filled in later from the resolve cache.
        return new Protocol.Track(np.title(), np.artist(), np.album(), np.durationMs(), null);
    }

    private RelayClient.Hello hello() {
        Minecraft mc = Minecraft.getInstance();
        // Fallback strings are used when the mod container cannot be found.
        String mod = FabricLoader.getInstance().getModContainer("lyricshud")
                .map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse("dev");
        String mcv = FabricLoader.getInstance().getModContainer("minecraft")
                .map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse("26.3");
        // Version strings are cut to at most 32 characters before they go into the hello.
        return new RelayClient.Hello(mc.getUser().getName(), cut(mod), cut(mcv), devKey);
    }

    private static String cut(String s) {
        return s.length() > 32 ? s.substring(0, 32) : s;
    }

    /** Session join with the given server id, used by the relay's account check. */
    private static void joinServer(String serverHash) throws Exception {
        Minecraft mc = Minecraft.getInstance();
        User u = mc.getUser();
        UUID id = u.getProfileId();
        // Exceptions from the session service propagate to the RelayClient caller.
        mc.services().sessionService().joinServer(id, u.getAccessToken(), serverHash);
    }
}
