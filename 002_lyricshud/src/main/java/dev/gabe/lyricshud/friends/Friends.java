/*
 * Connects the player's now-playing track to a shared relay room. On each client tick it picks a
 * room, either from a dev property or from the current multiplayer server. A 500ms task on the
 * relay's executor publishes our playback state and advances listen-along. ShareDecider decides
 * when a state message goes out, and ListenAlongLogic decides open, seek and stop actions that the
 * backend then carries out. A per-song lookup against the relay's /v1/resolve endpoint attaches a
 * Spotify id when one is known. The maps, the cooldown and the listen logic are touched only from
 * tasks on relay.exec, and results reach the UI through volatile fields.
 */
package dev.gabe.lyricshud.friends;

import dev.gabe.lyricshud.LyricsHud;
import dev.gabe.lyricshud.LyricsHudClient;
import dev.gabe.lyricshud.config.LyricsHudConfig;
import dev.gabe.lyricshud.lyrics.Http;
import dev.gabe.lyricshud.media.NowPlaying;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thin facade: wires the logic ({@link ShareDecider}, {@link ListenAlongLogic},
 * {@link ListenAlongBackend}) to Minecraft and the relay. Runs a 500ms tick on the relay's scheduler
 * thread.
 */
public final class Friends {
    private static final Logger LOG = LoggerFactory.getLogger("lyricshud");
    /**
     * Set by init and null until then.
     */
    private static Friends INSTANCE;

    public static Friends get() {
        return INSTANCE;
    }

    private final LyricsHud hud;
    private final RelayClient relay;
    private final ListenAlongBackend backend;
    /**
     * Both default to empty, which means off. An empty devRoom makes clientTick use the real
     * server instead.
     */
    private final String devKey = System.getProperty("lyricshud.devKey", "");
    private final String devRoom = System.getProperty("lyricshud.devRoom", "");

    private final ShareDecider share = new ShareDecider();
    private final ListenAlongLogic listen = new ListenAlongLogic();

    /** Spotify track id per track key, so we call /v1/resolve once per song. */
    private final Map<String, Optional<String>> resolved = new HashMap<>();

    /**
     * Keys of tracks with a resolve request in flight, so the same song is never requested twice
     * at once. In resolved, an empty Optional means "answered, but no id", and a missing key means
     * "never answered". Both collections are used only on relay.exec.
     */
    private final Set<String> resolving = new HashSet<>();

    /**
     * Time of the last accepted queue add. It is only touched on relay.exec.
     */
    private long lastQueueAdd; // client-side cooldown

    private Friends(LyricsHud hud) {
        this.hud = hud;
        this.backend = new MusicServiceBackend(this::service);
        // The relay receives the session join and the hello builder as callbacks and decides when
        // to call them.
        this.relay = new RelayClient(Friends::joinServer, this::hello);
        this.relay.setListener(share::reset);
        // The first tick runs 500ms after construction and each later one 500ms after the previous
        // run finishes, all on the relay's executor.
        relay.exec.scheduleWithFixedDelay(this::safeTick, 500, 500, TimeUnit.MILLISECONDS);
    }

    public static Friends init(LyricsHud hud) {
        INSTANCE = new Friends(hud);
        return INSTANCE;
    }

    public FriendsSnapshot snapshot() {
        return relay.snapshot();
    }

    /** Client-side listen-along status: who we follow, the phase and a status text. */
    public record ListenStatus(String uuid, String name, ListenAlongLogic.Phase phase, String text) {
        public static final ListenStatus IDLE = new ListenStatus(null, "", ListenAlongLogic.Phase.IDLE, "");
    }

    /**
     * Written from relay tasks or from UI actions and read by the UI each frame. They are volatile
     * so readers on another thread see the latest value.
     */
    private volatile ListenStatus listenStatus = ListenStatus.IDLE;
    private volatile String myJam; // null = not sharing one
    private volatile String flash = "";
    private volatile long flashAt;

    public ListenStatus listenStatus() {
        return listenStatus;
    }

    /** Latest flash message, empty once 5s have passed. */
    public String flash() {
        // Example: a flash set 4s ago is returned, but at 5s or later the empty string is
        // returned.
        return System.currentTimeMillis() - flashAt < 5000 ? flash : "";
    }

    public long now() {
        return System.currentTimeMillis();
    }

    public void shutdown() {
        relay.shutdown();
    }

    /** Client tick: picks the relay room from the dev room or the multiplayer server we're on. */
    public void clientTick(Minecraft mc) {
        LyricsHudConfig cfg = hud.config;
        String room = null;
        String label = "";
        // If friends are disabled or there is no world, room stays null.
        if (cfg.friendsEnabled && mc.level != null) {
            if (!devRoom.isEmpty()) {
                room = RoomKey.dev(devRoom);
                label = "dev room " + devRoom;
            } else {
                ServerData sd = mc.getCurrentServer();
                // Real multiplayer only: skip LAN and singleplayer.
                if (sd != null && !sd.isLan() && !mc.isLocalServer() && mc.getConnection() != null) {
                    // The room key is cached per server address string, so RoomKey.of runs only
                    // when that string changes.
                    if (!sd.ip.equals(lastAddress)) {
                        lastAddress = sd.ip;
                        ServerAddress a = ServerAddress.parseString(sd.ip);
                        lastRoom = RoomKey.of(a.getHost(), a.getPort());
                    }
                    room = lastRoom;
                    label = sd.name;
                }
            }
        }
        // The relay is given the room on every tick, including null outside a multiplayer world.
        // The change check lives in setRoomIfChanged.
        relay.setRoomIfChanged(room, label, relayBase(cfg));
        if (room == null) toastChecked = false; // re-check next time we're on a server
        maybeShareToast(mc, cfg);
    }

    /**
     * A non-blank lyricshud.relay system property takes precedence over the configured relay URL.
     */
    private static String relayBase(LyricsHudConfig cfg) {
        String p = System.getProperty("lyricshud.relay");
        return p != null && !p.isBlank() ? p : cfg.relayUrl;
    }

    /**
     * Address and room key from the last parse, used by clientTick as a one-entry cache.
     */
    private String lastAddress;
    private String lastRoom;

    /** One-shot: toast once per config (shareToastShown) with the menu hotkey. */
    private boolean toastChecked;

    /**
     * Skipped if we already share or the toast was ever shown. Otherwise it rechecks every tick
     * until the room is connected and at least one player is sharing.
     */
    private void maybeShareToast(Minecraft mc, LyricsHudConfig cfg) {
        if (toastChecked || cfg.shareToastShown || cfg.shareListening) return;
        FriendsSnapshot s = relay.snapshot();
        if (!s.connected()) return; // keep waiting for the room
        boolean someoneShares = s.players().stream().anyMatch(Protocol.Player::sharing);
        if (!someoneShares) return;
        // Both flags are set before the toast is shown. toastChecked covers this session, and the
        // saved shareToastShown keeps the toast off after a restart.
        toastChecked = true;
        cfg.shareToastShown = true;
        cfg.save();
        String key = LyricsHudClient.editorKey.getTranslatedKeyMessage().getString();
        SystemToast.addOrUpdate(mc.getToastManager(),
                new SystemToast.SystemToastId(10000L),
                Component.literal("Lyrics HUD friends"),
                Component.literal("Share what you're listening to? [" + key + "] to open settings"));
    }

    /** Shows a system toast on the render thread. */
    private void toast(String title, String msg) {
        Minecraft mc = Minecraft.getInstance();
        // mc.execute hands the toast to the client thread, because toast() is also called from
        // relay.exec tasks.
        mc.execute(() -> SystemToast.addOrUpdate(mc.getToastManager(),
                new SystemToast.SystemToastId(6000L),
                Component.literal(title), Component.literal(msg)));
    }

    // ==================== listen-along / queue actions (render thread) ====================

    /** The music service to open tracks with, from the config and the playing app; null if none. */
    public ListenService service() {
        // When nothing is playing, an empty app name is passed instead of null.
        NowPlaying np = hud.nowPlaying();
        return ListenService.resolve(hud.config.listenService, np == null ? "" : np.app());
    }

    public void listenAlong(Protocol.Player p) {
        // The service check runs on the calling thread. Start, status and the first step then run
        // on relay.exec, so they never overlap with the scheduled tick.
        if (service() == null) { flash(PICK_SERVICE); return; }
        relay.exec.execute(() -> {
            listen.start(p.uuid(), p.name(), now());
            publishListen("Starting…");
            // Steps at once instead of waiting up to 500ms for the next tick.
            step();
        });
    }

    public void stopFollowing() {
        relay.exec.execute(() -> {
            listen.stop();
            publishListen("");
        });
    }

    /** Adds a track to the shared queue, with a 5s client-side cooldown. */
    public void queueAdd(Protocol.Track t) {
        relay.exec.execute(() -> {
            // The add is silently dropped while the relay connection is not verified.
            if (!relay.verified()) return;
            long now = now();
            // Example: an add at 12,000ms followed by one at 15,000ms is refused. The cooldown
            // only moves forward on accepted adds.
            if (now - lastQueueAdd < 5000) {
                flash("Wait a moment before adding another song");
                return;
            }
            lastQueueAdd = now;
            // Attach the resolved Spotify id if we have one.
            Protocol.Track track = t;
            // An id is filled in from the cache only when the track has none. An empty cached
            // Optional leaves the track without one.
            if (track.spotifyId() == null) {
                Optional<String> id = resolved.get(track.key());
                if (id != null && id.isPresent()) track = track.withSpotifyId(id.get());
            }
            relay.sendNow(Protocol.queueAdd(track));
            flash("Added " + track.title() + " to the queue");
        });
    }

    /** "Please play this song": our own current track onto the shared queue. */
    public void addMySong() {
        NowPlaying np = hud.nowPlaying();
        if (np == null) {
            flash("Nothing is playing");
            return;
        }
        // The track is built on the calling thread from the current media snapshot, and the lookup
        // then runs on relay.exec.
        Protocol.Track t = trackOf(np);
        relay.exec.execute(() -> {
            // A cached answer, even one with no id, goes straight to queueAdd. Otherwise the add
            // waits for the resolve reply.
            if (resolved.containsKey(t.key())) {
                queueAdd(t);
                return;
            }
            resolve(t, () -> queueAdd(t));
        });
    }

    public void queueRemove(Protocol.QueueItem item) {
        // Sent straight through the relay, without the verification or cooldown checks that
        // queueAdd applies.
        relay.send(Protocol.queueRemove(item.id()));
    }

    /** Play a queue item on our own music service. */
    public void play(Protocol.QueueItem item) {
        if (service() == null) { flash(PICK_SERVICE); return; }
        // Opens the track locally only; nothing is sent to the room.
        backend.open(item.track());
        flash(backend.openedHint(item.track()));
        toast("Lyrics HUD", backend.openedHint(item.track()));
    }

    // ==================== Spotify Jam sharing ====================

    /** The link we're currently sharing, or null. */
    public String myJam() {
        return myJam;
    }

    /** Reads + validates the clipboard: accept a Jam invite link, nothing else. */
    public void shareJamFromClipboard(Minecraft mc) {
        String link = JamLink.normalize(mc.keyboardHandler.getClipboard());
        if (link == null) {
            flash(JAM_HELP);
            return;
        }
        // The link is only stored here. The next shareTick sends it, because the Jam is part of
        // the change key.
        myJam = link;
        flash("Sharing your Jam with players here");
    }

    public void stopJam() {
        myJam = null;
        flash("Stopped sharing your Jam");
    }

    /** Opens a player's Jam link in Spotify. */
    public void joinJam(Protocol.Player p) {
        // The other player's link goes through the same normalization check before anything is
        // opened.
        String link = JamLink.normalize(p.jam());
        if (link == null) {
            flash("That isn't a Spotify Jam link");
            return;
        }
        MusicServiceBackend.openUri(java.net.URI.create(link));
        flash("Opened " + p.name() + "'s Jam in Spotify");
    }

    public static final String PICK_SERVICE = "Pick your music service first (the \"Service\" button)";
    public static final String JAM_HELP =
            "Copy your Jam invite link in Spotify first (Start a Jam → Invite → Copy link)";

    /** Any non-null track can be played. */
    public static boolean canPlay(Protocol.Track t) {
        return t != null;
    }

    // ==================== tick (scheduler thread) ====================

    private void safeTick() {
        try {
            shareTick();
            step();
        } catch (Throwable t) {
            // Failures are logged at debug level and swallowed. An exception that escaped would
            // stop scheduleWithFixedDelay from ever running the task again.
            LOG.debug("[LyricsHUD] friends tick failed: {}", t.toString());
        }
    }

    private void shareTick() {
        if (!relay.verified()) return;
        NowPlaying np = hud.nowPlaying();
        Protocol.Track t = null;
        long pos = 0;
        boolean playing = false;
        // Only a non-blank title is shared. Otherwise the state carries a null track, position 0
        // and playing false.
        if (hud.config.shareListening && np != null && !np.title().isBlank()) {
            t = trackOf(np);
            Optional<String> id = resolved.get(t.key());
            // A null entry means the track was never answered, so a background resolve starts and
            // this tick sends the track without an id.
            if (id == null) {
                resolve(t, null); // resolve for the next tick / queue button
            } else if (id.isPresent()) {
                t = t.withSpotifyId(id.get());
            }
            pos = np.positionNow();
            playing = np.playing();
        }
        String jam = myJam;
        // Read once into locals, so the change key and the message use the same values. Example:
        // with no Jam and following uuid abc, the key is "null|abc".
        String following = listen.followedUuid();
        // the combined key makes a change of Jam or follow count as a change
        if (share.shouldSend(now(), t, pos, playing, jam + "|" + following)) {
            // Sent only when ShareDecider accepts the current values.
            relay.sendNow(Protocol.state(t, pos, playing, jam, following));
        }
    }

    private void step() {
        // Nothing happens unless we are following someone. This runs from safeTick every 500ms and
        // once right after listenAlong.
        if (listen.phase() == ListenAlongLogic.Phase.IDLE) return;

        FriendsSnapshot s = relay.snapshot();
        String uuid = listen.followedUuid();
        // friend is null when the followed player is not in the room, and that null is passed to
        // ListenAlongLogic.step.
        Protocol.Player friend = s.byUuid().get(RelayClient.key(uuid));

        if (!s.connected()) {
            publishListen(listen.followedName() + " · reconnecting…");
            // A dropped connection only shows "reconnecting". The follow ends only when the relay
            // status is OFF.
            if (s.status() == FriendsSnapshot.Status.OFF) {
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
        ListenAlongLogic.Action a = listen.step(now, friend, ours);
        switch (a) {
            case ListenAlongLogic.Open o -> {
                backend.open(o.track());
                toast("Listening with " + listen.followedName(), backend.openedHint(o.track()));
            }
            // The current nano time is passed along with the target position.
            case ListenAlongLogic.Seek sk -> backend.seek(sk.positionMs(), System.nanoTime());
            case ListenAlongLogic.Stop st -> {
                toast("Stopped listening with " + listen.followedName(), st.reason());
                flash("Stopped listening: " + st.reason());
            }
            case ListenAlongLogic.None ignored -> { }
        }
        // Published after the action, so any phase change made by this step shows at once.
        publishListen(switch (listen.phase()) {
            case IDLE -> "";
            case WAITING_PLAY -> backend.waitingHint();
            case FOLLOWING -> "In sync";
        });
    }

    private void publishListen(String text) {
        ListenAlongLogic.Phase ph = listen.phase();
        // The idle phase always maps to the shared IDLE instance, and any text is dropped.
        listenStatus = ph == ListenAlongLogic.Phase.IDLE ? ListenStatus.IDLE
                : new ListenStatus(listen.followedUuid(), listen.followedName(), ph, text);
    }

    private void flash(String msg) {
        flash = msg;
        flashAt = System.currentTimeMillis();
    }

    // ==================== /v1/resolve ====================

    private void resolve(Protocol.Track t, Runnable then) {
        String key = t.key();
        // add returns false when a request for this key is already pending. In that case the
        // method returns without running the callback.
        if (!resolving.add(key)) return;
        // Title and artist are encoded with Http.enc, and the duration is appended as a number.
        String url = RelayClient.httpUrl(relayBase(hud.config)) + "/v1/resolve?title=" + Http.enc(t.title())
                + "&artist=" + Http.enc(t.artist()) + "&durationMs=" + t.durationMs();
        java.net.http.HttpRequest req;
        try {
            req = java.net.http.HttpRequest.newBuilder(java.net.URI.create(url))
                    .timeout(java.time.Duration.ofSeconds(15))
                    .header("User-Agent", "LyricsHUD/1.1.0 (Minecraft Fabric client mod by jdoe)")
                    .GET().build();
        } catch (IllegalArgumentException e) {
            // bad relay url config; resolution is best-effort
            resolving.remove(key);
            // A malformed relay URL is rejected while the request is built. The key is released so
            // a later call can try again.
            return;
        }
        relay.http().sendAsync(req, java.net.http.HttpResponse.BodyHandlers.ofString(java.nio.charset.StandardCharsets.UTF_8))
                .whenComplete((r, err) -> relay.exec.execute(() -> {
                    resolving.remove(key);
                    // Only cache 2xx answers (with or without an id); failed requests are retried later.
                    String id = (err == null && r.statusCode() == 200) ? Protocol.parseResolve(r.body()) : null;
                    // A 200 body is parsed for an id, and any other 2xx reply is cached as an
                    // empty Optional. Errors and non-2xx replies stay uncached, so shareTick asks
                    // again later. The callback runs in every case.
                    if (err == null && r.statusCode() / 100 == 2) resolved.put(key, Optional.ofNullable(id));
                    // Keeps the cache bounded: once it passes 500 entries it is emptied entirely,
                    // and songs are resolved again as they come up.
                    if (resolved.size() > 500) resolved.clear();
                    if (then != null) then.run();
                }));
    }

    // ==================== helpers ====================

    static Protocol.Track trackOf(NowPlaying np) {
        // The Spotify id starts as null, and callers add it from the resolve cache.
        return new Protocol.Track(np.title(), np.artist(), np.album(), np.durationMs(), null);
    }

    private RelayClient.Hello hello() {
        var mc = Minecraft.getInstance();
        // Falls back to "dev" when the lyricshud container is not found.
        String mod = FabricLoader.getInstance().getModContainer("lyricshud")
                .map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse("dev");
        String mcv = FabricLoader.getInstance().getModContainer("minecraft")
                .map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse("26.3");
        // Version strings are cut to at most 32 characters. devKey stays empty unless the
        // lyricshud.devKey property is set.
        return new RelayClient.Hello(mc.getUser().getName(), cut(mod), cut(mcv), devKey);
    }

    private static String cut(String s) {
        return s.length() > 32 ? s.substring(0, 32) : s;
    }

    /** sessionService().joinServer with own token + profile id. */
    private static void joinServer(String serverId) throws Exception {
        var mc = Minecraft.getInstance();
        var u = mc.getUser();
        UUID id = u.getProfileId();
        mc.services().sessionService().joinServer(id, u.getAccessToken(), serverId);
    }
}
