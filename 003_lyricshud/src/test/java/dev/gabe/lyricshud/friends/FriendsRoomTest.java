/*
 * The friends room per server: joining a multiplayer server connects to that server's room on the
 * relay, another server to another room; singleplayer and LAN worlds have none, and leaving
 * disconnects. Without a dev key the session join is asked first and refused (sign-in is not
 * rebuilt), and the hello still goes out.
 */
package dev.gabe.lyricshud.friends;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.gabe.lyricshud.Game;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FriendsRoomTest {
    @TempDir
    Path dir;

    @Test
    void eachServerHasItsRoom() throws Exception {
        Relay relay = new Relay("[]");
        Game game = new Game(dir, null);
        game.run("tick 10");
        assertNull(relay.next("open", 500), "singleplayer has no room");

        game.run("join Play.Example.org:25565");
        assertEquals("open /v1/room/" + RoomKey.of("play.example.org", 25565), relay.next("open", 5000));
        String hello = relay.next("hello", 5000);
        assertNotNull(hello);
        assertFalse(hello.contains("devKey"), hello);

        game.run("join play.example.org:25566");
        assertEquals("open /v1/room/" + RoomKey.of("play.example.org", 25566), relay.next("open", 5000));

        game.run("join lan-host:25565 lan");
        assertNotNull(relay.next("close", 5000));
        assertNull(relay.next("open", 1000), "a LAN world has no room");

        game.run("join play.example.org:25565");
        assertNotNull(relay.next("open", 5000));
        game.run("leave");
        assertNotNull(relay.next("close", 5000));
    }
}
