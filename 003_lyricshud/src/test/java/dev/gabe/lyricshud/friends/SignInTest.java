/*
 * Without a dev key, joining a server's room asks the session service first, which refuses (the
 * sign-in is not rebuilt); the hello still goes out, and the relay refuses it: the room shows the
 * failed account check and retries later.
 */
package dev.gabe.lyricshud.friends;

import dev.gabe.lyricshud.Game;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SignInTest {
    @TempDir
    Path dir;

    @Test
    void relayRefusesAHelloWithoutSignIn() throws Exception {
        Game game = new Game(dir, null);
        game.run("join play.example.org:25565");
        game.until(() -> Friends.get().snapshot().status() == FriendsSnapshot.Status.AUTH_FAILED);
    }
}
