/*
 * The friends room per server: joining a multiplayer server connects to that server's room on the
 * relay, where another player in it sees this one arrive; another server is another room;
 * singleplayer and LAN worlds have none, and leaving disconnects.
 */
package dev.gabe.lyricshud.friends;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.gabe.lyricshud.Game;
import dev.gabe.lyricshud.friends.FriendsSnapshot.Status;

import java.nio.file.Path;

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
}
