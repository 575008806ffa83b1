/*
 * The relay's wire format: JSON text frames with a "type" field. Builders make the frames the
 * client sends (hello, ping, state, queue_add, queue_remove); parse reads the ones the relay sends
 * into the sealed Msg family. Relay frames carry the relay's clock in "at"; parse samples it into
 * the SkewEstimator and moves each player's state time onto the local clock, so positionAt can
 * compare it with System.currentTimeMillis.
 */
package dev.gabe.lyricshud.friends;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/** Messages between the mod and the friends relay. */
public final class Protocol {
    private static final Pattern SPOTIFY_ID = Pattern.compile("[A-Za-z0-9]{22}");

    private Protocol() {}

    /** A song as shared: what the media session reports, plus a Spotify id once resolved. */
    public record Track(String title, String artist, String album, long durationMs, String spotifyId) {
        /** The song's identity: artist and title, ignoring case. */
        public String key() {
            return (artist + "|" + title).toLowerCase(Locale.ROOT);
        }

        /** "Artist – Title", or the title alone without an artist. */
        public String label() {
            return artist.isBlank() ? title : artist + " \u2013 " + title;
        }

        public Track withSpotifyId(String id) {
            return new Track(title, artist, album, durationMs, id);
        }
    }

    /** A player by account. */
    public record By(String uuid, String name) {}

    /**
     * Another mod user's card: their shared track (null when not sharing) with its position as of
     * {@code atMs} on the local clock, their Jam link and whom they follow.
     */
    public record Player(String uuid, String name, Track track, long positionMs, boolean playing, long atMs,
                         String jam, String following) {
        public boolean sharing() {
            return track != null;
        }

        /** Sharing a track that is playing right now. */
        public boolean live() {
            return track != null && playing;
        }

        public boolean hasJam() {
            return jam != null && !jam.isBlank();
        }

        /** Their position at local time {@code nowMs}, moved on while playing and kept within the track. */
        public long positionAt(long nowMs) {
            long pos = positionMs + (playing ? Math.max(0, nowMs - atMs) : 0);
            if (track != null && track.durationMs() > 0) pos = Math.min(pos, track.durationMs());
            return Math.max(0, pos);
        }
    }

    /** One entry of the room's shared queue. */
    public record QueueItem(String id, Track track, By by) {}

    /** What the relay sends. */
    public sealed interface Msg permits Challenge, Welcome, PlayerMsg, Leave, Queue, Error, Pong {}
    /** Join the session with this server id, then say hello. */
    public record Challenge(String serverId) implements Msg {}
    /** Verified: who we are, and the room as it stands. */
    public record Welcome(By you, List<Player> players, List<QueueItem> queue) implements Msg {}
    /** A player's new card. */
    public record PlayerMsg(Player player) implements Msg {}
    public record Leave(String uuid) implements Msg {}
    /** The whole queue after a change. */
    public record Queue(List<QueueItem> queue) implements Msg {}
    /** A refusal; {@code retry} says whether trying again later may work. */
    public record Error(String code, String msg, boolean retry) implements Msg {}
    public record Pong() implements Msg {}

    // ---- client -> relay ----

    public static String hello(String name, String modVersion, String mcVersion, String devKey) {
        JsonObject o = type("hello");
        o.addProperty("name", name);
        o.addProperty("mod", modVersion);
        o.addProperty("mc", mcVersion);
        if (devKey != null && !devKey.isEmpty()) o.addProperty("devKey", devKey);
        return o.toString();
    }

    public static String ping() {
        JsonObject o = type("ping");
        o.addProperty("t", System.currentTimeMillis());
        return o.toString();
    }

    /** Our card: the shared track (null = not sharing), where it is, the Jam we host and whom we follow. */
    public static String state(Track track, long positionMs, boolean playing, String jam, String following) {
        JsonObject o = type("state");
        o.add("track", track(track));
        o.addProperty("positionMs", positionMs);
        o.addProperty("playing", playing);
        o.addProperty("jam", jam);
        o.addProperty("following", following);
        return o.toString();
    }

    public static String queueAdd(Track track) {
        JsonObject o = type("queue_add");
        o.add("track", track(track));
        return o.toString();
    }

    public static String queueRemove(String id) {
        JsonObject o = type("queue_remove");
        o.addProperty("id", id);
        return o.toString();
    }

    // ---- relay -> client ----

    /** Reads one relay frame; null for anything unknown or malformed. Samples the relay clock into {@code skew}. */
    public static Msg parse(String text, SkewEstimator skew) {
        try {
            JsonObject o = JsonParser.parseString(text).getAsJsonObject();
            if (o.has("at") && o.get("at").isJsonPrimitive()) skew.sample(o.get("at").getAsLong());
            return switch (str(o, "type")) {
                case "challenge" -> new Challenge(str(o, "serverId"));
                case "welcome" -> new Welcome(by(o.getAsJsonObject("you")), players(o.getAsJsonArray("players"), skew),
                        queue(o.getAsJsonArray("queue")));
                case "player" -> {
                    Player p = player(o.getAsJsonObject("player"), skew);
                    yield p == null ? null : new PlayerMsg(p);
                }
                case "leave" -> new Leave(str(o, "uuid"));
                case "queue" -> new Queue(queue(o.getAsJsonArray("queue")));
                case "error" -> new Error(str(o, "code"), str(o, "msg"), o.has("retry") && o.get("retry").getAsBoolean());
                case "pong" -> new Pong();
                default -> null;
            };
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The Spotify id in a {@code /v1/resolve} answer, or null when there is no valid one. */
    public static String parseResolve(String body) {
        try {
            String id = str(JsonParser.parseString(body).getAsJsonObject(), "spotifyId");
            return validSpotifyId(id) ? id : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A Spotify track id: exactly 22 base-62 characters. */
    public static boolean validSpotifyId(String id) {
        return id != null && SPOTIFY_ID.matcher(id).matches();
    }

    // ---- JSON helpers ----

    private static JsonObject type(String type) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        return o;
    }

    private static JsonElement track(Track t) {
        if (t == null) return null;
        JsonObject o = new JsonObject();
        o.addProperty("title", t.title());
        o.addProperty("artist", t.artist());
        o.addProperty("album", t.album());
        o.addProperty("durationMs", t.durationMs());
        o.addProperty("spotifyId", t.spotifyId());
        return o;
    }

    private static Track track(JsonObject o) {
        if (o == null || str(o, "title").isEmpty()) return null;
        return new Track(str(o, "title"), str(o, "artist"), str(o, "album"), num(o, "durationMs"),
                o.has("spotifyId") && !o.get("spotifyId").isJsonNull() ? o.get("spotifyId").getAsString() : null);
    }

    private static By by(JsonObject o) {
        return o == null ? new By("", "") : new By(str(o, "uuid"), str(o, "name"));
    }

    private static Player player(JsonObject o, SkewEstimator skew) {
        if (o == null || str(o, "uuid").isEmpty()) return null;
        JsonElement t = o.get("track");
        return new Player(str(o, "uuid"), str(o, "name"), t != null && t.isJsonObject() ? track(t.getAsJsonObject()) : null,
                num(o, "positionMs"), o.has("playing") && o.get("playing").getAsBoolean(), skew.toLocal(num(o, "at")),
                opt(o, "jam"), opt(o, "following"));
    }

    private static List<Player> players(JsonArray a, SkewEstimator skew) {
        List<Player> out = new ArrayList<>();
        if (a != null) for (JsonElement e : a) {
            Player p = player(e.getAsJsonObject(), skew);
            if (p != null) out.add(p);
        }
        return out;
    }

    private static List<QueueItem> queue(JsonArray a) {
        List<QueueItem> out = new ArrayList<>();
        if (a != null) for (JsonElement e : a) {
            JsonObject o = e.getAsJsonObject();
            Track t = o.get("track") != null && o.get("track").isJsonObject() ? track(o.getAsJsonObject("track")) : null;
            if (t != null) out.add(new QueueItem(str(o, "id"), t, by(o.getAsJsonObject("by"))));
        }
        return out;
    }

    /** A string field, "" when missing or null. */
    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /** A string field, null when missing, null or blank. */
    private static String opt(JsonObject o, String k) {
        String s = str(o, k);
        return s.isBlank() ? null : s;
    }

    private static long num(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? 0 : e.getAsLong();
    }
}
