/*
 * World lyrics: in world mode the current line is placed as text in front of the player, and an
 * instrumental track shows the instrumental marker instead of nothing.
 */
package dev.gabe.lyricshud.render;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.gabe.lyricshud.Game;
import dev.gabe.lyricshud.lyrics.Lyrics;

import java.nio.file.Path;

import net.minecraft.class_11659;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldLyricsTest {
    @TempDir
    Path dir;

    @Test
    void currentLineAndInstrumentalMarkerArePlacedInTheWorld() throws Exception {
        Game game = new Game(dir, null);
        Game.play("Song A", true, 5_000);
        Game.lyrics(Game.synced("hello bright world", "second line"));
        game.run("tick 30");
        // Nothing until the player has been in the world for 40 ticks.
        assertTrue(game.worldTexts().isEmpty(), game.worldTexts()::toString);
        game.run("tick 15");
        assertTrue(game.worldTexts().contains("bright"), game.worldTexts()::toString);
        // The player looks south (+z): the line floats ahead of them.
        class_11659.Submit word = game.main.lastWorld.submits.stream().filter(s -> "bright".equals(s.text())).findFirst().orElseThrow();
        assertTrue(word.at().z > 1, word::toString);

        Game.lyrics(Lyrics.instrumental("lrclib"));
        game.run("tick 20");
        assertTrue(game.worldTexts().contains("Instrumental"), game.worldTexts()::toString);
        assertFalse(game.worldTexts().contains("bright"));
    }
}
