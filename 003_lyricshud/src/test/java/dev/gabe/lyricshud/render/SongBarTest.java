/*
 * Song bar and art slot: while a track plays the XP bar shows its progress and title; an XP change
 * brings the real bar back for three seconds; once the cover is fetched it sits in a slot beside
 * the hotbar.
 */
package dev.gabe.lyricshud.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.gabe.lyricshud.Game;

import java.nio.file.Path;

import net.minecraft.class_332;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SongBarTest {
    @TempDir
    Path dir;

    private static class_332.Draw sprite(Game game, String id) {
        return game.main.lastGui.draws.stream().filter(d -> d.kind().equals("sprite") && d.text().equals(id))
                .findFirst().orElse(null);
    }

    @Test
    void xpBarBecomesSongBarAndArtSlotShowsCover() throws Exception {
        Game game = new Game(dir, null);
        game.play(Game.SYNCED, true, 102_000);
        assertNull(sprite(game, "minecraft:hud/hotbar_offhand_right"), "no cover yet");
        // Half-way through the song: half of the 182 px bar, the title where the level goes.
        assertEquals(91, sprite(game, "minecraft:hud/experience_bar_progress").w(), 1);
        // Outlined in black, then in the level's green.
        class_332.Draw title = game.main.lastGui.draws.stream().filter(d -> "Slow Tide Radio".equals(d.text()) && d.color() == 0xFF80FF20)
                .findFirst().orElseThrow();
        assertEquals(240 - 35, title.y());

        game.run("xp 20");
        assertNull(game.text("Slow Tide Radio"));
        assertNotNull(game.text("2"), game.texts()::toString);
        game.run("tick 62");
        assertNotNull(game.text("Slow Tide Radio"));

        // The media session has no thumbnail, so the cover comes from iTunes. Right-handed: the
        // slot sits right of the hotbar (GUI width 427: centre 213 + 91).
        game.until(() -> sprite(game, "minecraft:hud/hotbar_offhand_right") != null);
        assertEquals(304, sprite(game, "minecraft:hud/hotbar_offhand_right").x());
        assertTrue(game.main.lastGui.draws.stream().anyMatch(d -> d.kind().equals("texture") && d.text().equals("lyricshud:cover")));
    }
}
