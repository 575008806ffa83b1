/*
 * Stand-in for the friends relay. WebSocket rooms at /v1/room/<key> speak the mod's wire format
 * (friends.Protocol): the relay sends a challenge, takes a hello, answers with a welcome holding
 * the room's players and shared queue, then passes player state, leaves and queue changes to
 * everyone in the room and answers pings; every frame it sends carries its clock in "at". The
 * sign-in check is not rebuilt: a hello that carries a dev key is taken as signed in under the
 * offline UUID of its name, one without is refused. The same port answers GET /v1/resolve from the
 * catalogue's Spotify ids.
 */
package dev.gabe.lyricshud.web;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.gabe.lyricshud.web.Catalogue.Song;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.Fields;
import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler;

/** The friends relay: rooms over WebSocket plus the resolve endpoint, on one plain-HTTP port. */
public final class Relay {
    /** Close code for a refused sign-in. */
    static final int CLOSE_AUTH = 4001;
    /** Close code for a connection taken over by the same account elsewhere. */
    static final int CLOSE_REPLACED = 4002;
    private static final String ROOM_PATH = "/v1/room/";

    /** A room: its connections by player and its shared queue. */
    private static final class Room {
        final Map<String, Peer> peers = new LinkedHashMap<>();
        final List<JsonObject> queue = new ArrayList<>();
    }

    private final Catalogue catalogue;
    private final Server server;
    /** Rooms by key; all relay state is guarded by this object's lock. */
    private final Map<String, Room> rooms = new HashMap<>();
    /** Every signed-in connection by player UUID, across rooms. */
    private final Map<String, Peer> online = new HashMap<>();
    private long queueIds;

    private Relay(Catalogue catalogue, Server server) {
        this.catalogue = catalogue;
        this.server = server;
    }

    /** Serves on {@code bind}:{@code port} (0 picks a free port). */
    public static Relay start(Catalogue catalogue, String bind, int port) throws Exception {
        Server server = new Server();
        Relay relay = new Relay(catalogue, server);
        ServerConnector connector = new ServerConnector(server);
        connector.setHost(bind);
        connector.setPort(port);
        server.addConnector(connector);
        WebSocketUpgradeHandler ws = WebSocketUpgradeHandler.from(server, container -> {
            container.setIdleTimeout(Duration.ofMinutes(5));
            container.addMapping("regex|^" + ROOM_PATH + "[A-Za-z0-9-]{1,80}$", (rq, rs, cb) ->
                    relay.new Peer(rq.getHttpURI().getPath().substring(ROOM_PATH.length())));
        });
        ws.setHandler(new Handler.Abstract() {
            @Override
            public boolean handle(Request rq, Response rs, org.eclipse.jetty.util.Callback cb) {
                if (!"GET".equals(rq.getMethod()) || !"/v1/resolve".equals(rq.getHttpURI().getPath())) return false;
                rs.getHeaders().put(HttpHeader.CONTENT_TYPE, "application/json; charset=utf-8");
                Content.Sink.write(rs, true, relay.resolve(Request.extractQueryParameters(rq, StandardCharsets.UTF_8)), cb);
                return true;
            }
        });
        server.setHandler(ws);
        server.start();
        return relay;
    }

    /** The port it listens on. */
    public int port() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /** {@code {"spotifyId": ...}} for the catalogue song with that artist and title (and length, when given). */
    private String resolve(Fields q) {
        Song s = catalogue.find(q.getValue("artist"), q.getValue("title"));
        long dur = parseLong(q.getValue("durationMs"));
        if (s != null && dur > 0 && Math.abs(dur - s.durationMs()) > 5_000) s = null;
        JsonObject o = new JsonObject();
        o.addProperty("spotifyId", s == null ? null : s.spotifyId());
        return o.toString();
    }

    // ---- rooms ----

    private synchronized void onText(Peer p, String text) {
        JsonObject in;
        try {
            in = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            p.send(error("bad", "not a JSON object", false));
            return;
        }
        String type = str(in, "type");
        if (type.equals("hello")) {
            hello(p, in);
            return;
        }
        if (p.uuid == null) {
            p.send(error("hello", "say hello first", false));
            return;
        }
        try {
            roomMessage(p, rooms.get(p.room), type, in);
        } catch (RuntimeException e) {
            p.send(error("bad", e.toString(), false));
        }
    }

    private void roomMessage(Peer p, Room room, String type, JsonObject in) {
        switch (type) {
            case "state" -> {
                JsonObject card = new JsonObject();
                card.addProperty("uuid", p.uuid);
                card.addProperty("name", p.name);
                JsonElement track = in.get("track");
                card.add("track", track != null && track.isJsonObject() ? track : JsonNull.INSTANCE);
                card.addProperty("positionMs", parseLong(str(in, "positionMs")));
                card.addProperty("playing", in.has("playing") && in.get("playing").getAsBoolean());
                card.addProperty("at", System.currentTimeMillis());
                card.add("jam", in.has("jam") ? in.get("jam") : JsonNull.INSTANCE);
                card.add("following", in.has("following") ? in.get("following") : JsonNull.INSTANCE);
                p.card = card;
                broadcast(room, p, player(card));
            }
            case "queue_add" -> {
                JsonElement track = in.get("track");
                if (track == null || !track.isJsonObject() || str(track.getAsJsonObject(), "title").isBlank()) {
                    p.send(error("bad", "queue_add needs a track", false));
                    return;
                }
                JsonObject item = new JsonObject();
                item.addProperty("id", "q" + ++queueIds);
                item.add("track", track);
                item.add("by", by(p));
                room.queue.add(item);
                broadcast(room, null, queue(room));
            }
            case "queue_remove" -> {
                if (room.queue.removeIf(item -> str(item, "id").equals(str(in, "id")))) broadcast(room, null, queue(room));
            }
            case "ping" -> {
                JsonObject pong = frame("pong");
                pong.add("t", in.get("t"));
                p.send(pong);
            }
            default -> p.send(error("bad", "unknown message type " + type, false));
        }
    }

    /** Signs a connection in with its dev key, or refuses it; a second connection of the same account replaces the first. */
    private void hello(Peer p, JsonObject in) {
        if (p.uuid != null) return;
        String name = str(in, "name").strip();
        if (str(in, "devKey").isEmpty() || name.isEmpty()) {
            p.send(error("auth", "sign-in is not available here: start with a dev key", false));
            p.session.close(CLOSE_AUTH, "not signed in", Callback.NOOP);
            return;
        }
        p.name = name.length() > 16 ? name.substring(0, 16) : name;
        p.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + p.name).getBytes(StandardCharsets.UTF_8)).toString();
        Peer old = online.put(p.uuid, p);
        if (old != null) {
            left(old);
            old.session.close(CLOSE_REPLACED, "connected from another client", Callback.NOOP);
        }
        Room room = rooms.computeIfAbsent(p.room, k -> new Room());
        p.card = new JsonObject();
        p.card.addProperty("uuid", p.uuid);
        p.card.addProperty("name", p.name);
        p.card.add("track", JsonNull.INSTANCE);
        p.card.addProperty("positionMs", 0);
        p.card.addProperty("playing", false);
        p.card.addProperty("at", System.currentTimeMillis());
        p.card.add("jam", JsonNull.INSTANCE);
        p.card.add("following", JsonNull.INSTANCE);
        JsonObject welcome = frame("welcome");
        welcome.add("you", by(p));
        JsonArray players = new JsonArray();
        for (Peer o : room.peers.values()) players.add(o.card);
        welcome.add("players", players);
        welcome.add("queue", queue(room).get("queue"));
        room.peers.put(p.uuid, p);
        p.send(welcome);
        broadcast(room, p, player(p.card));
    }

    /** Takes a connection out of its room and tells the others; the last one out closes the room. */
    private synchronized void left(Peer p) {
        Room room = rooms.get(p.room);
        if (p.uuid == null || room == null || room.peers.get(p.uuid) != p) return;
        room.peers.remove(p.uuid);
        online.remove(p.uuid, p);
        JsonObject leave = frame("leave");
        leave.addProperty("uuid", p.uuid);
        broadcast(room, null, leave);
        if (room.peers.isEmpty()) rooms.remove(p.room);
    }

    private static void broadcast(Room room, Peer except, JsonObject frame) {
        for (Peer o : room.peers.values()) if (o != except) o.send(frame);
    }

    // ---- frames ----

    private static JsonObject frame(String type) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        o.addProperty("at", System.currentTimeMillis());
        return o;
    }

    private static JsonObject player(JsonObject card) {
        JsonObject o = frame("player");
        o.add("player", card);
        return o;
    }

    private static JsonObject queue(Room room) {
        JsonObject o = frame("queue");
        JsonArray a = new JsonArray();
        room.queue.forEach(a::add);
        o.add("queue", a);
        return o;
    }

    private static JsonObject by(Peer p) {
        JsonObject o = new JsonObject();
        o.addProperty("uuid", p.uuid);
        o.addProperty("name", p.name);
        return o;
    }

    private static JsonObject error(String code, String msg, boolean retry) {
        JsonObject o = frame("error");
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        o.addProperty("retry", retry);
        return o;
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || !e.isJsonPrimitive() ? "" : e.getAsString();
    }

    private static long parseLong(String s) {
        try {
            return s == null ? 0 : (long) Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** One WebSocket connection in a room; signed in once {@code uuid} is set. Public, as the server calls it reflectively. */
    public final class Peer extends Session.Listener.AbstractAutoDemanding {
        final String room;
        Session session;
        String uuid;
        String name;
        JsonObject card;

        Peer(String room) {
            this.room = room;
        }

        void send(JsonObject frame) {
            session.sendText(frame.toString(), Callback.NOOP);
        }

        @Override
        public void onWebSocketOpen(Session s) {
            super.onWebSocketOpen(s);
            session = s;
            JsonObject challenge = frame("challenge");
            byte[] id = new byte[20];
            ThreadLocalRandom.current().nextBytes(id);
            challenge.addProperty("serverId", HexFormat.of().formatHex(id));
            send(challenge);
        }

        @Override
        public void onWebSocketText(String text) {
            onText(this, text);
        }

        @Override
        public void onWebSocketClose(int code, String reason, Callback done) {
            left(this);
            done.succeed();
        }
    }
}
