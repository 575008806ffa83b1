/*
 * The song bar and the art slot: while a song plays the experience bar shows its progress and its
 * title, giving the bar back for a while when experience changes; the cover, found on iTunes when
 * the media session has none, sits in a slot beside the hotbar on the main-hand side.
 */
package dev.gabe.lyricshud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.HumanoidArm;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SongBarTest {
    @Test
    void theExperienceBarShowsTheSongUntilExperienceChanges(@TempDir Path dir) {
        try (Game g = new Game(dir)) {
            g.play(Game.SYNCED, false, 102_500);
            g.run("tick");
            // Paused halfway through: half of the 182-pixel bar, the title marked paused in experience green above it.
            assertTrue(sprites(g).contains("minecraft:hud/experience_bar_progress part 91/182"), sprites(g).toString());
            GuiGraphicsExtractor.Draw title = g.draws("text").stream().filter(d -> d.color() == 0xFF80FF20).findFirst().orElseThrow();
            assertEquals("\u275a\u275a Slow Tide Radio", title.what());
            assertEquals(270 - 35, title.y());

            g.run("xp 3");
            assertFalse(g.texts().contains("\u275a\u275a Slow Tide Radio"), "the vanilla bar comes back after an experience change");
            assertTrue(sprites(g).contains("minecraft:hud/experience_bar_progress part 78/182"), sprites(g).toString());

            g.play(Game.SYNCED, true, 102_500);
            g.run("tick 61");
            assertTrue(g.texts().contains("Slow Tide Radio"), "three seconds later the song is back, playing");
            g.hud().config.xpSongBar = false;
            g.run("tick");
            assertFalse(g.texts().contains("Slow Tide Radio"));
        }
    }

    @Test
    void theCoverSitsBesideTheHotbarOnTheMainHandSide(@TempDir Path dir) {
        try (Game g = new Game(dir)) {
            g.play(Game.SYNCED, true, 1000);
            g.run("tick");
            assertFalse(sprites(g).contains("minecraft:hud/hotbar_offhand_right"), "no cover yet: no slot");

            // The session has no thumbnail, so the cover comes from iTunes after the poller's last try.
            g.until(() -> sprites(g).contains("minecraft:hud/hotbar_offhand_right"));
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
