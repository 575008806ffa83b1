/*
 * World lyrics: in world mode the current line is placed as text in front of the player, and an
 * instrumental track shows the instrumental marker instead of nothing.
 */
package dev.gabe.lyricshud.render;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.gabe.lyricshud.Game;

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
        game.play(Game.SYNCED, true, 56_000);
        // Nothing until the player has been in the world for 40 ticks.
        game.until(() -> !game.worldTexts().isEmpty());
        assertTrue(game.main.mc.field_1724.field_6012 >= 40);
        game.run("tick 5");
        assertTrue(game.worldTexts().contains("heard"), game.worldTexts()::toString);
        // The player looks south (+z): the line floats ahead of them.
        class_11659.Submit word = game.main.lastWorld.submits.stream().filter(s -> "heard".equals(s.text())).findFirst().orElseThrow();
        assertTrue(word.at().z > 1, word::toString);

        game.play(Game.INSTRUMENTAL, true, 60_000);
        game.run("tick 20");
        assertTrue(game.worldTexts().contains("Instrumental"), game.worldTexts()::toString);
        assertFalse(game.worldTexts().contains("heard"));
    }
}
