/*
 * The XP bar as a song bar, giving way to vanilla XP for a while after experience changes and
 * hidden with the rest of the HUD by F1, and the cover art in the offhand-style slot beside the
 * hotbar.
 */
package dev.gabe.lyricshud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.client.main.Drawn;
import net.minecraft.world.entity.HumanoidArm;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SongBarTest {
    @TempDir Path dir;

    @Test
    void xpBarShowsSongProgressUntilExperienceChanges() {
        try (Game g = Game.start(dir, "{\"hintShown\": true}")) {
            g.play(Game.SYNCED, true, 102_000);
            // Half-way through (give or take the second the lookup took): half of the 182 px bar.
            String bar = g.drawn("sprite", "experience_bar_progress").get(0).what();
            assertTrue(bar.matches(".* part 0,0 9[12]x5 of 182x5"), bar);
            assertTrue(songBarTitle(g));
            g.run("key f1");
            assertFalse(songBarTitle(g), "F1 hides the song bar");
            g.run("key f1");

            g.run("xp 30");
            assertTrue(g.guiTexts().contains("3"), "vanilla level number is back");
            assertFalse(g.guiTexts().contains("Slow Tide Radio"));
            g.run("tick 62");
            assertTrue(g.guiTexts().contains("Slow Tide Radio"), "song bar returns after 3 s");

            g.run("gamemode creative");
            assertFalse(g.guiTexts().contains("Slow Tide Radio"), "no experience, no song bar");
        }
    }

    private static boolean songBarTitle(Game g) {
        return g.frame().stream().anyMatch(d -> d.what().equals("\"Slow Tide Radio\"") && d.argb() == 0xFF80FF20);
    }

    @Test
    void artSlotSitsOppositeTheMainHand() {
        try (Game g = Game.start(dir, "{\"hintShown\": true}")) {
            g.play(Game.SYNCED, true, 56_000);
            assertTrue(g.drawn("blit", "lyricshud:cover").isEmpty(), "no art yet");
            // The media session has no thumbnail, so the cover comes from iTunes.
            g.until(() -> !g.drawn("blit", "lyricshud:cover").isEmpty());
            g.run("tick 10");
            Drawn right = g.drawn("blit", "lyricshud:cover/0 16.0x16.0").get(0);
            assertEquals(213 + 91 + 10, right.x(), 0.5);
            assertEquals(1, g.drawn("sprite", "hotbar_offhand_right").size());

            g.main.minecraft().options.mainHand().set(HumanoidArm.LEFT);
            g.run("tick");
            Drawn left = g.drawn("blit", "lyricshud:cover/0").get(0);
            assertEquals(213 - 91 - 29 + 3, left.x(), 0.5);

            g.play(Game.PLAIN, true, 16_000);
            assertTrue(g.drawn("blit", "lyricshud:cover").isEmpty(), "art of another track is not shown");
        }
    }
}
