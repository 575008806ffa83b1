/*
 * The friends relay through the mod's RelayClient: two players in one room, the resolve endpoint,
 * and the two refusals (no sign-in, and the same account connecting again).
 */
package dev.gabe.lyricshud.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.gabe.lyricshud.friends.FriendsSnapshot;
import dev.gabe.lyricshud.friends.JamLink;
import dev.gabe.lyricshud.friends.ListenAlongLogic;
import dev.gabe.lyricshud.friends.Protocol;
import dev.gabe.lyricshud.friends.RelayClient;
import dev.gabe.lyricshud.friends.RoomKey;
import dev.gabe.lyricshud.lyrics.Http;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.Predicate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RelayTest {
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        base = "ws://" + TestWeb.BIND + ":" + TestWeb.get().port();
    }

    private static RelayClient join(String name, String devKey, String room) {
        RelayClient c = new RelayClient(serverId -> { throw new IllegalStateException("no session service here"); },
                () -> new RelayClient.Hello(name, "1.1.0", "26.1", devKey));
        c.setRoom(room, room, base);
        return c;
    }

    private static FriendsSnapshot await(RelayClient c, Predicate<FriendsSnapshot> until) throws InterruptedException {
        long end = System.currentTimeMillis() + 5_000;
        while (!until.test(c.snapshot())) {
            assertTrue(System.currentTimeMillis() < end, "still " + c.snapshot());
            Thread.sleep(20);
        }
        return c.snapshot();
    }

    @Test
    void twoPlayersSeeEachOthersStateQueueAndJamAndOneListensAlong() throws Exception {
        String room = RoomKey.of("play.example.net", 25565);
        RelayClient alex = join("Alex", "dev", room);
        await(alex, FriendsSnapshot::connected);
        RelayClient sam = join("Sam", "dev", room);
        await(alex, s -> s.players().size() == 1);
        String jam = "https://open.spotify.com/socialsession/Jam4Friends2024";
        Protocol.Track song = new Protocol.Track("Copper Skyline", "Mira Vale", "Signal Fires", 178_000, "eIFk4vu2hyS448q7SM7mIu");
        await(sam, FriendsSnapshot::connected);
        alex.send(Protocol.state(song, 60_000, true, jam, null));
        Protocol.Player a = await(sam, s -> s.players().size() == 1 && s.players().getFirst().sharing()).players().getFirst();
        assertEquals(UUID.nameUUIDFromBytes("OfflinePlayer:Alex".getBytes(StandardCharsets.UTF_8)).toString(), a.uuid());
        assertEquals(song, a.track());
        assertEquals(jam, JamLink.normalize(a.jam()));

        sam.send(Protocol.queueAdd(song));
        Protocol.QueueItem item = await(alex, s -> s.queue().size() == 1).queue().getFirst();
        assertEquals("Sam", item.by().name());
        alex.send(Protocol.queueRemove(item.id()));
        await(sam, s -> s.queue().isEmpty() && s.version() > 0);

        // Sam follows Alex: the song opens, then Sam playing it at 0:05 is pulled to Alex's place.
        ListenAlongLogic listen = new ListenAlongLogic();
        long now = System.currentTimeMillis();
        listen.start(a.uuid(), a.name(), now);
        Protocol.Player friend = sam.snapshot().player(UUID.fromString(a.uuid()));
        assertEquals(song, assertInstanceOf(ListenAlongLogic.Open.class, listen.step(now, friend, null)).track());
        long seek = assertInstanceOf(ListenAlongLogic.Seek.class,
                listen.step(now, friend, new ListenAlongLogic.Ours("Copper Skyline", "Mira Vale", true, 5_000))).positionMs();
        assertTrue(seek >= 60_000 && seek < 65_000, "seek to " + seek);
        alex.shutdown();
        await(sam, s -> s.players().isEmpty());
        sam.shutdown();
    }

    @Test
    void resolveAnswersTheCatalogueSpotifyIdOrNone() throws Exception {
        HttpClient http = HttpClient.newHttpClient();
        String origin = RelayClient.httpUrl(base) + "/v1/resolve?title=";
        String known = http.send(HttpRequest.newBuilder(URI.create(origin + Http.enc("Slow Tide Radio") + "&artist="
                + Http.enc("Harbour Lights") + "&durationMs=205000")).build(), HttpResponse.BodyHandlers.ofString()).body();
        assertEquals("Vk8XxPZyBd0XYFohWAHDkb", Protocol.parseResolve(known));
        HttpResponse<String> missing = http.send(HttpRequest.newBuilder(URI.create(origin + "Nothing&artist=Nobody&durationMs=0")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, missing.statusCode());
        assertNull(Protocol.parseResolve(missing.body()));
    }

    @Test
    void refusesAHelloWithoutDevKeyAndReplacesAnEarlierConnectionOfTheSameAccount() throws Exception {
        RelayClient anonymous = join("Quinn", "", RoomKey.dev("refusals"));
        await(anonymous, s -> s.status() == FriendsSnapshot.Status.AUTH_FAILED);
        anonymous.shutdown();

        RelayClient first = join("Robin", "dev", RoomKey.dev("refusals"));
        await(first, FriendsSnapshot::connected);
        RelayClient second = join("Robin", "dev", RoomKey.dev("elsewhere"));
        await(first, s -> s.status() == FriendsSnapshot.Status.REPLACED);
        assertEquals("Robin", await(second, FriendsSnapshot::connected).you().name());
        first.shutdown();
        second.shutdown();
    }
}
