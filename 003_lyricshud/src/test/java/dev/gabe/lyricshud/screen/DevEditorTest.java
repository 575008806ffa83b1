/*
 * -Dlyricshud.devEditor: the editor opens once over the title screen (here reached by leaving the
 * world), not in a world, and returns to the title screen.
 */
package dev.gabe.lyricshud.screen;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.gabe.lyricshud.Game;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DevEditorTest {
    @TempDir
    Path dir;

    @Test
    void opensTheEditorOverTheTitleScreenOnce() throws Exception {
        System.setProperty("lyricshud.devEditor", "true");
        Game game = new Game(dir, null);
        assertTrue(game.run("tick 2").endsWith("screen: none"), "not over a world");
        assertTrue(game.run("leave").endsWith("screen: Lyrics HUD Editor"));
        assertTrue(game.run("key escape").endsWith("screen: Minecraft"));
        assertTrue(game.run("tick 2").endsWith("screen: Minecraft"), "opened once");
    }
}
