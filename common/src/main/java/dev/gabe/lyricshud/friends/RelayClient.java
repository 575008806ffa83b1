/*
 * Keeps one WebSocket to a relay room and turns its traffic into an immutable FriendsSnapshot for
 * the rest of the mod. setRoom leads to connect. The server's Challenge triggers authenticate,
 * which joins the session and replies with hello. A Welcome marks the link verified, resets the
 * backoff, loads players and the queue, and starts the ping. Later PlayerMsg, Leave and Queue
 * messages patch that state, and every change is republished through publish. Errors and closes go
 * through onClosed and failed, which schedule connect again; the gen counter turns callbacks from
 * any older socket into no-ops.
 */
package dev.gabe.lyricshud.friends;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maintains the room connection: one WebSocket, joined with the Mojang-auth
 * handshake, reconnecting with jittered exponential backoff, after which the
 * server replays the room (everyone's presence) in the welcome.
 *
 * <p>All state is owned by a single worker thread ({@link #exec}); the
 * published {@code snapshot} is volatile for readers on other threads.
 * WebSocket callbacks marshal onto the worker.
 */
public final class RelayClient {
    private static final Logger LOG = LoggerFactory.getLogger("lyricshud");

    /**
     * The backoff doubles from 2 s with each failed attempt and is capped at 60 s.
     */
    static final long BACKOFF_MIN_MS = 2_000;
    static final long BACKOFF_MAX_MS = 60_000;
    /**
     * A ping is sent this often once welcomed.
     */
    private static final long PING_MS = 30_000;

    /** The bits of mod identity the client sends in {@code hello}. */
    public record Hello(String name, String modVersion, String mcVersion, String devKey) {}

    /** The Mojang session join handshake. */
    public interface Authenticator {
        void join(String serverId) throws Exception;
    }

    /** Notified on the worker thread once a connection is verified and usable. */
    public interface Listener {
        void onWelcome();
    }

    private final Authenticator auth;
    private final Supplier<Hello> hello;
    final ScheduledExecutorService exec;
    private final HttpClient http;

    /**
     * The default does nothing, so handle can call it unconditionally.
     */
    private Listener listener = () -> {};
    /**
     * Replaced whole by publish, so readers always get a fully built snapshot.
     */
    private volatile FriendsSnapshot snapshot = FriendsSnapshot.OFF;

    // Last requested room and relay, for the change filter in setRoomIfChanged.
    private volatile String reqRoom, reqBase;

    // ---- worker-thread state ----
    private String room;          // what we're trying to be in (null = off)
    private String roomLabel = "";
    private String wsBase = "";
    private WebSocket ws;
    /**
     * Count of failures that feeds backoff. A Welcome or a room change resets it, and a rejected
     * session raises it to at least 5.
     */
    private int attempt;
    private ScheduledFuture<?> retry, pinger;
    private FriendsSnapshot.Status status = FriendsSnapshot.Status.OFF;
    private String detail = "";
    /**
     * Wall-clock time of the next scheduled connect; published only while RETRYING or AUTH_FAILED.
     */
    private long retryAt;
    /**
     * Becomes true only on a Welcome, and goes false on every disconnect, failure or replacement.
     */
    private boolean verified;
    /**
     * Makes only the first failure in a run log at warn level; a Welcome or a room change re-arms
     * it.
     */
    private boolean loggedFailure;

    private Protocol.By you = new Protocol.By("", "");
    /** uuid (lowercase) → last known card, insertion-ordered. */
    private final Map<String, Protocol.Player> players = new LinkedHashMap<>();
    private List<Protocol.QueueItem> queue = List.of();
    /**
     * Fed with clock samples during parse, and reset on every room change.
     */
    private final SkewEstimator skew = new SkewEstimator();
    /**
     * Tail of pending sends. Each send waits on it, which keeps frames in call order, since a
     * WebSocket allows only one outstanding text send.
     */
    private CompletableFuture<?> sendChain = CompletableFuture.completedFuture(null);
    /**
     * Rises with every publish.
     */
    private long version;
    private int gen;               // bumped per connection; callbacks from a stale gen are ignored

    public RelayClient(Authenticator auth, Supplier<Hello> hello) {
        this.auth = auth;
        this.hello = hello;
        // One daemon thread applies every state change, so the worker fields need no locks, and
        // the thread never keeps the JVM alive.
        this.exec = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "LyricsHUD-friends");
            t.setDaemon(true);
            return t;
        });
        this.http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();
    }

    public void setListener(Listener l) { this.listener = l; }
    public FriendsSnapshot snapshot()   { return snapshot; }
    public SkewEstimator skew()         { return skew; }
    HttpClient http()                   { return http; }

    /** Applies {@link #setRoom} only when the room or relay actually changed. */
    public void setRoomIfChanged(String roomKey, String label, String baseUrl) {
        // Compared on the caller's thread; a call that changes only the label is ignored.
        if (Objects.equals(roomKey, reqRoom) && Objects.equals(baseUrl, reqBase)) return;
        reqRoom = roomKey;
        reqBase = baseUrl;
        setRoom(roomKey, label, baseUrl);
    }

    /**
     * Join {@code roomKey} on {@code baseUrl} (a relay origin, e.g.
     * {@code https://relay.example}), or leave and stay idle when
     * {@code null}. Safe from any thread; a room change drops the current
     * connection and connects to the new one.
     */
    public void setRoom(String roomKey, String label, String baseUrl) {
        exec.execute(() -> {
            String base = wsUrl(baseUrl);
            // Same room and relay: the existing connection is kept, even if the label differs.
            if (Objects.equals(roomKey, room) && base.equals(wsBase)) return;
            // disconnect bumps gen, so any callbacks still arriving from the old socket are
            // dropped.
            disconnect("leaving room");
            room = roomKey;
            roomLabel = label == null ? "" : label;
            wsBase = base;
            attempt = 0;
            loggedFailure = false;
            skew.reset();
            // A null room means off. No connect is attempted, and the snapshot says OFF.
            if (room == null) setStatus(FriendsSnapshot.Status.OFF, "");
            else connect();
        });
    }

    /** Queue a pre-built message for sending, in order. */
    public void send(String json) {
        // Routed through the worker so it is ordered with connection changes; it is dropped if no
        // socket is open when it runs.
        exec.execute(() -> sendNow(json));
    }

    /** End the connection for good (game closing). Not retried. */
    public void shutdown() {
        // disconnect is queued first, so it cancels any pending retry and the pinger before the
        // executor stops taking work.
        exec.execute(() -> disconnect("game closing"));
        exec.shutdown();
    }

    // ---- internals ----

    private void connect() {
        // A scheduled retry may fire after the room was cleared.
        if (room == null) return;
        URI uri;
        try {
            uri = URI.create(wsBase + "/v1/room/" + room);
        } catch (IllegalArgumentException e) {
            setStatus(FriendsSnapshot.Status.ERROR, "bad relay URL");
            logFailure("bad relay URL " + wsBase + ": " + e.getMessage());
            return;
        }
        setStatus(FriendsSnapshot.Status.CONNECTING, "");
        // A new attempt starts with no remembered auth verdict.
        authRetry = false;
        verified = false;
        String target = room;
        // The new generation tags this attempt's listener and its completion, so whichever one is
        // stale can tell.
        int g = ++gen;
        http.newWebSocketBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .header("User-Agent", "LyricsHUD/" + hello.get().modVersion())
            .buildAsync(uri, new SocketListener(g))
            .whenComplete((conn, err) -> exec.execute(() -> {
                if (g != gen || !target.equals(room)) {
                    // Stale attempt: the room changed (or shut down) under the handshake.
                    if (conn != null) conn.abort();
                    return;
                }
                if (err != null) {
                    // A failed handshake goes through the same backoff as a dropped connection.
                    failed(rootMessage(err));
                    return;
                }
                ws = conn;
                // A fresh chain, so sends on the new socket never wait on futures left over from
                // an old one.
                sendChain = CompletableFuture.completedFuture(null);
                // Now waiting for the server's Challenge, unless it and the welcome came first.
                if (!verified) setStatus(FriendsSnapshot.Status.AUTHENTICATING, "");
            }));
    }

    private void disconnect(String why) {
        // Bumped first, so this socket's own close and error callbacks are ignored.
        gen++;
        cancel(retry);
        cancel(pinger);
        pinger = null;
        retry = null;
        if (ws != null) {
            WebSocket w = ws;
            ws = null;
            try {
                // A normal close gets two seconds, then the socket is aborted whatever the
                // outcome; if sendClose throws, it is aborted at once.
                w.sendClose(WebSocket.NORMAL_CLOSURE, why)
                    .orTimeout(2, TimeUnit.SECONDS)
                    .whenComplete((res, e) -> w.abort());
            } catch (Exception ignored) {
                w.abort();
            }
        }
        verified = false;
        // Nothing is published here; setRoom follows with a status change that publishes.
        players.clear();
        queue = List.of();
        you = new Protocol.By("", "");
    }

    /**
     * Used for handshake errors and unexpected closes. room is kept, so the scheduled connect
     * retries the same room.
     */
    private void failed(String why) {
        ws = null;
        verified = false;
        cancel(pinger);
        pinger = null;
        players.clear();
        queue = List.of();
        if (room == null) return; // already disconnected deliberately
        // attempt++ uses the current count, then increments it. The first failure waits
        // backoff(0)=2,000 ms, jittered to 1,000–3,000 ms.
        long delay = jitter(backoff(attempt++), ThreadLocalRandom.current().nextDouble());
        // Wall-clock time, so the UI can count down to the next attempt.
        retryAt = System.currentTimeMillis() + delay;
        logFailure(why);
        setStatus(FriendsSnapshot.Status.RETRYING, why);
        // Any earlier retry is cancelled first, so only one connect is ever pending.
        cancel(retry);
        retry = exec.schedule(this::connect, delay, TimeUnit.MILLISECONDS);
    }

    /** Scales {@code base} by 0.5–1.5× with {@code random}, floored at 500 ms. */
    public static long jitter(long base, double random) {
        // Example: base 60,000 and random 0.9 give 84,000. Through backoff the result is never
        // below 1,000, so the 500 floor binds only for smaller bases.
        return Math.max(500, Math.round(base * (0.5 + random)));
    }

    public static long backoff(int attempt) {
        // Example: attempt 0 → 2,000, 3 → 16,000, 5 → 64,000, capped to 60,000. Limiting the shift
        // to 10 keeps very large attempt counts from overflowing.
        long delay = BACKOFF_MIN_MS << Math.min(attempt, 10);
        return Math.min(BACKOFF_MAX_MS, delay);
    }

    private void logFailure(String why) {
        if (!loggedFailure) {
            loggedFailure = true;
            LOG.warn("[LyricsHUD] friends relay unavailable ({}); retrying quietly in the background", why);
        } else {
            LOG.debug("[LyricsHUD] friends relay: {}", why);
        }
    }

    private void onClosed(int g, int code, String reason) {
        if (g != gen || room == null) return; // already handled (e.g. error then close)
        // Bumped so that a later error or close for the same socket is ignored.
        gen++;
        ws = null;
        switch (code) {
            case 4001 -> {
                // authRetry was set by an auth Error with the retry flag, which arrives before
                // this close.
                if (authRetry) {
                    authRetry = false;
                    failed("Mojang session check unavailable");  // transient upstream: ordinary backoff
                } else {
                    attempt = Math.max(attempt, 5);         // a bad session: back off long
                    failed("session check failed");
                    // failed set RETRYING and scheduled a retry. This overrides the status only,
                    // so the retry still runs and retryAt stays in the snapshot.
                    status = FriendsSnapshot.Status.AUTH_FAILED;
                    publish();
                }
            }
            case 4002 -> {
                // Another client took over this seat; don't reconnect.
                cancel(pinger);
                players.clear();
                queue = List.of();
                verified = false;
                setStatus(FriendsSnapshot.Status.REPLACED,
                    "connected from another client");
            }
            // Any other code, including -1 from onError, takes the ordinary backoff path.
            default -> failed(reason == null || reason.isBlank()
                ? "closed (" + code + ")" : reason);
        }
    }

    /** Receives one connection's frames and routes them to the worker thread, tagged with its generation. */
    private final class SocketListener implements WebSocket.Listener {
        /**
         * The connection generation this listener belongs to; the worker compares it with gen to
         * ignore stale sockets.
         */
        private final int g;
        private final StringBuilder buf = new StringBuilder();

        SocketListener(int g) {
            this.g = g;
        }

        @Override
        public void onOpen(WebSocket webSocket) {
            // Flow is pull-based: one message part is requested at a time, and each callback
            // requests the next.
            webSocket.request(1);
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            buf.append(data);
            // Past 65,536 characters, the text gathered so far is discarded and gathering
            // continues with the next part.
            if (buf.length() > 65_536) {
                buf.setLength(0); // refuse oversized frames rather than grow without bound
            }
            if (last) {
                String text = buf.toString();
                buf.setLength(0);
                // Handled on the worker with this generation attached, so text from a stale socket
                // is ignored there.
                exec.execute(() -> handle(g, webSocket, text));
            }
            webSocket.request(1);
            // Returning null tells the WebSocket the data may be released immediately.
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            exec.execute(() -> onClosed(g, statusCode, reason));
            return null;
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            // An error is treated as a close with code -1 and the deepest cause as its reason.
            exec.execute(() -> onClosed(g, -1, rootMessage(error)));
        }
    }

    /**
     * Set by an auth Error and read by the 4001 close that follows it; connect clears it.
     */
    private boolean authRetry;

    private void handle(int g, WebSocket w, String text) {
        if (g != gen || room == null) return;
        if (ws == null) ws = w; // onText can land before the connect continuation runs
        // parse may sample the clock into skew; it returns null for text it does not recognize.
        Protocol.Msg m = Protocol.parse(text, skew);
        if (m == null) return;

        try {
            switch (m) {
                // auth.join runs inline, so the worker is busy until the session join returns.
                case Protocol.Challenge c -> authenticate(w, c.serverId());

                case Protocol.Welcome wel -> {
                    verified = true;
                    // Only a verified Welcome resets the backoff and the warn-once logging.
                    attempt = 0;
                    loggedFailure = false;
                    you = wel.you();
                    players.clear();
                    // Keys are lowercased, so later updates and leaves match whatever the uuid's
                    // case.
                    for (Protocol.Player p : wel.players()) players.put(key(p.uuid()), p);
                    queue = List.copyOf(wel.queue());
                    cancel(pinger);
                    // Any earlier pinger is cancelled first, so a repeated Welcome never stacks
                    // ping schedules.
                    pinger = exec.scheduleAtFixedRate(() -> sendNow(Protocol.ping()),
                        PING_MS, PING_MS, TimeUnit.MILLISECONDS);
                    setStatus(FriendsSnapshot.Status.CONNECTED, "");
                    LOG.info("[LyricsHUD] friends relay: joined room as {} ({} other player(s))", you.name(), players.size());
                    listener.onWelcome();
                }

                case Protocol.PlayerMsg pm -> {
                    // Inserts or replaces this player's card; publish re-sorts, so the insertion
                    // position does not matter.
                    players.put(key(pm.player().uuid()), pm.player());
                    publish();
                }

                case Protocol.Leave l -> {
                    players.remove(key(l.uuid()));
                    publish();
                }

                case Protocol.Queue q -> {
                    queue = List.copyOf(q.queue());
                    publish();
                }

                case Protocol.Error e -> {
                    LOG.debug("[LyricsHUD] relay error {}: {}", e.code(), e.msg());
                    // authRetry decides whether the 4001 close that follows uses ordinary backoff
                    // or a long one.
                    if ("auth".equals(e.code())) {
                        // Remember whether the auth failure is transient, for
                        // the close that follows.
                        authRetry = e.retry();
                        detail = e.retry()
                            ? "Mojang session check unavailable"
                            : "session check failed";
                    } else if ("rate".equals(e.code())) {
                        detail = "slow down (rate limited)";
                    } else detail = e.msg();
                    // Only the detail changes; the status stays as it was.
                    publish();
                }

                case Protocol.Pong p -> {} // clock already sampled in parse()
            }
        } catch (RuntimeException ex) {
            // A bad message must not kill the read loop.
            LOG.debug("[LyricsHUD] relay message failed: {}", ex.toString());
        }
    }

    private void authenticate(WebSocket w, String serverId) {
        Hello h = hello.get();
        // A non-empty dev key skips the session join, and the key is sent in hello instead.
        boolean devMode = h.devKey() != null && !h.devKey().isEmpty();
        if (!devMode) {
            try {
                auth.join(serverId);
            } catch (Exception e) {
                // Still send hello; the relay decides what to do with an unjoined session.
                LOG.debug("[LyricsHUD] session join failed: {}", e.toString());
                detail = "Mojang session join failed";
            }
        }
        // Skip if the connection changed while joining.
        if (w == ws) sendNow(Protocol.hello(h.name(), h.modVersion(), h.mcVersion(), h.devKey()));
    }

    /** Sends go out strictly in order; send failures are swallowed here. */
    void sendNow(String json) {
        // Captured now, so a queued send targets the socket that was current at call time.
        WebSocket w = ws;
        if (w == null) return;
        // handle clears an earlier failure so one failed send does not block the rest, and
        // exceptionally swallows this send's own failure.
        sendChain = sendChain.handle((x, e) -> null)
            .thenCompose(v -> w.sendText(json, true))
            .exceptionally(e -> null);
    }

    public boolean verified() { return verified; }

    private void setStatus(FriendsSnapshot.Status s, String d) {
        status = s;
        // A null detail is published as an empty string.
        detail = d == null ? "" : d;
        publish();
    }

    private void publish() {
        List<Protocol.Player> list = new ArrayList<>(players.values());
        // Never show ourselves in the friends list.
        list.removeIf(p -> key(p.uuid()).equals(key(you.uuid())));
        // Sorted by name, ignoring case.
        list.sort(Comparator.comparing(p -> p.name().toLowerCase(Locale.ROOT)));
        // Map.copyOf gives no iteration order, so the sorted order is carried by the list alone.
        Map<String, Protocol.Player> byUuid = new LinkedHashMap<>();
        for (Protocol.Player p : list) byUuid.put(key(p.uuid()), p);
        snapshot = new FriendsSnapshot(
            status, detail, roomLabel, you,
            List.copyOf(list),
            Map.copyOf(byUuid),
            queue,
            status == FriendsSnapshot.Status.RETRYING
                || status == FriendsSnapshot.Status.AUTH_FAILED ? retryAt : 0L,
            ++version);
    }

    static String key(String uuid) {
        // A null uuid maps to an empty key.
        return uuid == null ? "" : uuid.toLowerCase(Locale.ROOT);
    }

    /**
     * {@code https://host} (or a bare {@code host}, which assumes TLS) → the
     * relay's socket origin {@code wss://host}; {@code http://} maps to
     * {@code ws://}. Trailing slashes are dropped.
     */
    public static String wsUrl(String base) {
        String b = base == null ? "" : base.strip();
        while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        if (b.startsWith("https://")) return "wss://" + b.substring(8);
        if (b.startsWith("http://")) return "ws://" + b.substring(7);
        if (!b.contains("://")) return "wss://" + b; // a host: default to TLS
        return b; // an explicit ws(s):// wins
    }

    /** The http(s) origin of a {@link #wsUrl}. */
    public static String httpUrl(String base) {
        String ws = wsUrl(base);
        if (ws.startsWith("wss://")) return "https://" + ws.substring(6);
        if (ws.startsWith("ws://")) return "http://" + ws.substring(5);
        return ws;
    }

    private static void cancel(ScheduledFuture<?> f) {
        // false lets a task that is already running finish.
        if (f != null) f.cancel(false);
    }

    /** A short, human message: the deepest cause's type plus message. */
    private static String rootMessage(Throwable t) {
        Throwable c = t;
        while (c.getCause() != null && c.getCause() != c) c = c.getCause();
        String m = c.getMessage();
        return c.getClass().getSimpleName() + (m == null || m.isBlank() ? "" : ": " + m);
    }
}
