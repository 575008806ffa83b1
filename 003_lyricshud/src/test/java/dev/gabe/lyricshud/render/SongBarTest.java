/*
 * Song bar and art slot: while a track plays the XP bar shows its progress and title; an XP change
 * brings the real bar back for three seconds; once cover art is loaded it sits in a slot beside
 * the hotbar.
 */
package dev.gabe.lyricshud.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.gabe.lyricshud.Game;
import dev.gabe.lyricshud.LyricsHud;
import dev.gabe.lyricshud.art.CoverArt;
import dev.gabe.lyricshud.media.NowPlaying;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;

import javax.imageio.ImageIO;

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
        NowPlaying np = Game.play("Song A", true, 90_000);
        game.run("tick 2");
        // Half-way through a 3-minute song: half of the 182 px bar, the title where the level goes.
        assertEquals(91, sprite(game, "minecraft:hud/experience_bar_progress").w(), 1);
        // Outlined in black, then in the level's green.
        class_332.Draw title = game.main.lastGui.draws.stream().filter(d -> "Song A".equals(d.text()) && d.color() == 0xFF80FF20)
                .findFirst().orElseThrow();
        assertEquals(240 - 35, title.y());

        game.run("xp 20");
        assertNull(game.text("Song A"));
        assertNotNull(game.text("2"), game.texts()::toString);
        game.run("tick 62");
        assertNotNull(game.text("Song A"));

        assertNull(sprite(game, "minecraft:hud/hotbar_offhand_right"));
        BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        LyricsHud.get().art.offer(CoverArt.decode(np.trackKey(), png.toByteArray()));
        game.run("tick");
        // Right-handed: the slot sits right of the hotbar (GUI width 427: centre 213 + 91).
        assertEquals(304, sprite(game, "minecraft:hud/hotbar_offhand_right").x());
        assertTrue(game.main.lastGui.draws.stream().anyMatch(d -> d.kind().equals("texture") && d.text().equals("lyricshud:cover")));
    }
}
