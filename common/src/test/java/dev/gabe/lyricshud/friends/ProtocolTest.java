/*
 * Round-trips our outgoing frames through a simulated relay and parses the relay's other frame
 * types with Protocol.parse. relayEcho rebuilds what the relay would send back for a state frame,
 * so the test can check that our own state returns as a player card whose times land on the local
 * clock through SkewEstimator.
 */
package dev.gabe.lyricshud.friends;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

class ProtocolTest {
    static final Protocol.Track TRACK = new Protocol.Track("Song", "Band", "Album", 200_000, "4uLU6hMCjMI75M1A2tKUQC");

    /** The relay's side: our state becomes our card, stamped with the relay clock. */
    static String relayEcho(String stateFrame, long relayAt) {
        // The copy keeps every field of our state except its type, adds the uuid, name and relay
        // timestamp a card carries, and nests it under a "player" message stamped with the same
        // time.
        JsonObject state = JsonParser.parseString(stateFrame).getAsJsonObject();
        JsonObject card = state.deepCopy();
        card.remove("type");
        card.addProperty("uuid", "AAAA-1");
        card.addProperty("name", "Alex");
        card.addProperty("at", relayAt);
        JsonObject msg = new JsonObject();
        msg.addProperty("type", "player");
        msg.addProperty("at", relayAt);
        msg.add("player", card);
        return msg.toString();
    }

    @Test
    void stateComesBackAsAPlayerCardOnTheLocalClock() {
        AtomicLong clock = new AtomicLong(50_000);
        SkewEstimator skew = new SkewEstimator(clock::get);
        String frame = relayEcho(Protocol.state(TRACK, 30_000, true, "https://spotify.link/abcdef", "bbbb"), 40_000);
        Protocol.PlayerMsg m = (Protocol.PlayerMsg) Protocol.parse(frame, skew);
        Protocol.Player p = m.player();
        assertEquals(TRACK, p.track());
        assertTrue(p.live() && p.sharing() && p.hasJam());
        assertEquals("bbbb", p.following());
        // The relay is 10 s behind us: its stamp 40,000 is our 50,000.
        assertEquals(10_000, skew.skew());
        // Position 30000 at relay time 40000 equals local 50000, so 2000 ms later, at 52000, it
        // reads 32000.
        assertEquals(32_000, p.positionAt(52_000));
        assertEquals(200_000, p.positionAt(10_000_000), "kept within the track");

        Protocol.Player stopped = ((Protocol.PlayerMsg) Protocol.parse(
                relayEcho(Protocol.state(null, 0, false, null, null), 40_000), skew)).player();
        assertFalse(stopped.sharing() || stopped.live() || stopped.hasJam());
        assertNull(stopped.following());
    }

    @Test
    void relayFrames() {
        SkewEstimator skew = new SkewEstimator(() -> 0);
        String queueItem = "{\"id\":\"q1\",\"track\":" + JsonParser.parseString(Protocol.queueAdd(TRACK)).getAsJsonObject().get("track")
                + ",\"by\":{\"uuid\":\"u\",\"name\":\"Sam\"}}";
        Protocol.Welcome w = (Protocol.Welcome) Protocol.parse("{\"type\":\"welcome\",\"you\":{\"uuid\":\"u\",\"name\":\"Sam\"},"
                + "\"players\":[{\"uuid\":\"v\",\"name\":\"Ann\"},{\"name\":\"no uuid\"}],\"queue\":[" + queueItem + "]}", skew);
        assertEquals(new Protocol.By("u", "Sam"), w.you());
        assertEquals(1, w.players().size());
        assertEquals(new Protocol.QueueItem("q1", TRACK, new Protocol.By("u", "Sam")), w.queue().getFirst());
        assertEquals(new Protocol.Challenge("abc"), Protocol.parse("{\"type\":\"challenge\",\"serverId\":\"abc\"}", skew));
        assertEquals(new Protocol.Error("auth", "no", true), Protocol.parse("{\"type\":\"error\",\"code\":\"auth\",\"msg\":\"no\",\"retry\":true}", skew));
        assertEquals(new Protocol.Leave("v"), Protocol.parse("{\"type\":\"leave\",\"uuid\":\"v\"}", skew));
        assertInstanceOf(Protocol.Pong.class, Protocol.parse("{\"type\":\"pong\",\"at\":5}", skew));
        // An unknown type and text that isn't JSON both parse to null rather than throwing.
        assertNull(Protocol.parse("{\"type\":\"later\"}", skew));
        assertNull(Protocol.parse("not json", skew));
        assertEquals("q1", JsonParser.parseString(Protocol.queueRemove("q1")).getAsJsonObject().get("id").getAsString());
    }

    @Test
    void spotifyIds() {
        assertEquals(TRACK.spotifyId(), Protocol.parseResolve("{\"spotifyId\":\"4uLU6hMCjMI75M1A2tKUQC\"}"));
        // Only a bare id is accepted: a spotify: URI, a missing field or a non-JSON body give
        // null, and an id one character short fails validation.
        assertNull(Protocol.parseResolve("{\"spotifyId\":\"spotify:track:x\"}"));
        assertNull(Protocol.parseResolve("{}"));
        assertNull(Protocol.parseResolve("<html>"));
        assertFalse(Protocol.validSpotifyId("4uLU6hMCjMI75M1A2tKUQ"));
        assertFalse(Protocol.validSpotifyId(null));
    }

    @Test
    void roomKeys() {
        assertEquals(RoomKey.of("play.example.com", 25565), RoomKey.of("play.example.com", 25565));
        assertNotEquals(RoomKey.of("play.example.com", 25565), RoomKey.of("play.example.com", 25566));
        // Any host text, spaces and slashes included, becomes a key of only lower-case letters,
        // digits and hyphens.
        assertTrue(RoomKey.of("a b/c?", 1).matches("[a-z0-9-]+"));
        // dev lowercases the name and turns the space and slash into hyphens.
        assertEquals("dev-my-room-1", RoomKey.dev("My Room/1"));
    }
}
