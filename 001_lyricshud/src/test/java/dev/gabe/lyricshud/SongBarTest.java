/*
 * The song bar and the art slot: while a song plays the experience bar shows its progress and its
 * title, giving the bar back for a while when experience changes; the cover sits in a slot beside
 * the hotbar on the main-hand side.
 */
package dev.gabe.lyricshud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.gabe.lyricshud.art.CoverArt;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.HumanoidArm;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SongBarTest {
    @Test
    void theExperienceBarShowsTheSongUntilExperienceChanges(@TempDir Path dir) {
        try (Game g = new Game(dir)) {
            g.play(true, 45_000, null);
            g.run("tick");
            // 45 s of 180 s: a quarter of the 182-pixel bar, the title in experience green above it.
            assertTrue(sprites(g).stream().anyMatch(s -> s.startsWith("minecraft:hud/experience_bar_progress part 46/182")), sprites(g).toString());
            GuiGraphicsExtractor.Draw title = g.draws("text").stream().filter(d -> d.color() == 0xFF80FF20).findFirst().orElseThrow();
            assertEquals("Song", title.what());
            assertEquals(270 - 35, title.y());

            g.run("xp 3");
            assertFalse(g.texts().contains("Song"), "the vanilla bar comes back after an experience change");
            assertTrue(sprites(g).contains("minecraft:hud/experience_bar_progress part 78/182"), sprites(g).toString());

            g.play(false, 45_000, null);
            g.run("tick 61");
            assertTrue(g.texts().contains("\u275a\u275a Song"), "three seconds later the song is back, marked paused");
            g.hud().config.xpSongBar = false;
            g.run("tick");
            assertFalse(g.texts().contains("\u275a\u275a Song"));
        }
    }

    @Test
    void theCoverSitsBesideTheHotbarOnTheMainHandSide(@TempDir Path dir) throws Exception {
        try (Game g = new Game(dir)) {
            var np = g.play(true, 1000, null);
            g.run("tick");
            assertFalse(sprites(g).contains("minecraft:hud/hotbar_offhand_right"), "no cover yet: no slot");

            BufferedImage img = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
            var gr = img.createGraphics();
            gr.setColor(new Color(200, 40, 40));
            gr.fillRect(0, 0, 300, 200);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            g.hud().art.offer(CoverArt.decode(np.trackKey(), png.toByteArray()));
            g.run("tick");
            assertTrue(sprites(g).contains("minecraft:hud/hotbar_offhand_right"), sprites(g).toString());
            GuiGraphicsExtractor.Draw cover = g.draws("blit").stream().filter(d -> d.what().equals("lyricshud:cover")).findFirst().orElseThrow();
            // The icon pops in around its centre, 8 pixels into the 29-pixel slot right of the hotbar.
            assertEquals(480 / 2 + 91 + 10 + 8, cover.x() + cover.w() / 2, 0.01f);

            g.mc().options.mainHand().set(HumanoidArm.LEFT);
            g.run("tick");
            assertTrue(sprites(g).contains("minecraft:hud/hotbar_offhand_left"));
            g.hud().config.hotbarArt = false;
            g.run("tick");
            assertTrue(g.draws("blit").isEmpty());
        }
    }

    private static List<String> sprites(Game g) {
        return g.draws("sprite").stream().map(GuiGraphicsExtractor.Draw::what).toList();
    }
}
