/*
 * The friends room per server: joining a multiplayer server connects to that server's room on the
 * relay, where another player in it sees this one arrive; another server is another room;
 * singleplayer and LAN worlds have none, and leaving disconnects. On the editor's Friends page the
 * player queues a friend's song, shares a Jam and listens along, and "Add my song" queues the song
 * playing.
 */
package dev.gabe.lyricshud.friends;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.gabe.lyricshud.Game;
import dev.gabe.lyricshud.LyricsHud;
import dev.gabe.lyricshud.friends.FriendsSnapshot.Status;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FriendsRoomTest {
    @TempDir
    Path dir;

    private static Status status() {
        return Friends.get().snapshot().status();
    }

    @Test
    void eachServerHasItsRoom() throws Exception {
        System.setProperty("lyricshud.devKey", "test-key");
        Game game = new Game(dir, null);
        RelayClient alex = Game.friend("Alex", "play.example.org", 25565);
        game.run("tick 10");
        assertEquals(Status.OFF, status(), "singleplayer has no room");

        game.run("join play.example.org:25565");
        game.until(() -> alex.snapshot().players().size() == 1);
        assertEquals("Player", alex.snapshot().players().getFirst().name());

        game.run("join play.example.org:25566");
        game.until(() -> alex.snapshot().players().isEmpty() && status() == Status.CONNECTED);

        game.run("join lan-host:25565 lan");
        game.until(() -> status() == Status.OFF);

        game.run("join play.example.org:25565");
        game.until(() -> alex.snapshot().players().size() == 1);
        game.run("leave");
        game.until(() -> alex.snapshot().players().isEmpty() && status() == Status.OFF);
    }

    @Test
    void theFriendsPageQueuesSharesAJamAndListensAlong() throws Exception {
        System.setProperty("lyricshud.devKey", "test-key");
        Game game = new Game(dir, null);
        // Bob shares the song 100 s in; the player plays it 10 s in.
        RelayClient bob = Game.friend("Bob", "friends.example.org", 25565);
        game.until(() -> bob.snapshot().connected());
        bob.send(Protocol.state(new Protocol.Track(Game.SYNCED.title(), Game.SYNCED.artist(), Game.SYNCED.album(),
                Game.SYNCED.durationMs(), null), 100_000, true, null, null));
        game.play(Game.SYNCED, true, 10_000);
        game.run("join friends.example.org:25565");
        game.until(() -> Friends.get().snapshot().players().size() == 1);
        game.run("key ;", "click Friends");

        game.run("click + Queue");
        game.until(() -> bob.snapshot().queue().size() == 1 && Friends.get().snapshot().queue().size() == 1);
        assertEquals(Game.SYNCED.title(), bob.snapshot().queue().getFirst().track().title());
        game.run("tick", "click Remove");
        game.until(() -> bob.snapshot().queue().isEmpty());

        game.run("clipboard https://open.spotify.com/socialsession/AbCdEf123456", "click Share my Jam");
        game.until(() -> bob.snapshot().players().size() == 1 && bob.snapshot().players().getFirst().hasJam());
        assertEquals("https://open.spotify.com/socialsession/AbCdEf123456", JamLink.normalize(bob.snapshot().players().getFirst().jam()));

        // The media session names no app, so the player picks the music service first.
        game.run("click Service", "click Listen");
        game.until(() -> game.texts().contains("Listening with Bob · In sync"));
        String media = Files.readString(Path.of(System.getenv("LYRICSHUD_MEDIA")));
        long pos = Long.parseLong(media.replaceAll("(?s).*positionMs=(\\d+).*", "$1"));
        assertTrue(pos > 100_000 && pos < 130_000, "seeked to Bob's position: " + pos);
    }

    @Test
    void addMySongWaitsForTheShareTicksLookupInFlight() throws Exception {
        System.setProperty("lyricshud.devKey", "test-key");
        Game game = new Game(dir, null);
        RelayClient bob = Game.friend("Bob", "share.example.org", 25565);
        game.until(() -> bob.snapshot().connected());
        LyricsHud.get().config.shareListening = true;
        game.run("join share.example.org:25565");
        game.until(() -> Friends.get().snapshot().players().size() == 1);
        game.run("key ;", "click Friends ▸"); // unless the editor reopened on the Friends page
        // The relay's worker is held while the song starts, so the share tick's lookup of it is
        // still in flight when "Add my song" runs.
        Field relay = Friends.class.getDeclaredField("relay");
        relay.setAccessible(true);
        CountDownLatch hold = new CountDownLatch(1);
        ((RelayClient) relay.get(Friends.get())).exec.execute(() -> {
            try { hold.await(); } catch (InterruptedException ignored) {}
        });
        game.play(Game.SYNCED, true, 10_000);
        Thread.sleep(600);
        game.run("click Add my song");
        hold.countDown();
        game.until(() -> bob.snapshot().queue().size() == 1);
        assertEquals(Game.SYNCED.title(), bob.snapshot().queue().getFirst().track().title());
    }
}
