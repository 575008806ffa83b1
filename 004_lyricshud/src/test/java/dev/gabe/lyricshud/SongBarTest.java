/*
 * The XP bar as a song bar, giving way to vanilla XP for a while after experience changes, and
 * the cover art in the offhand-style slot beside the hotbar.
 */
package dev.gabe.lyricshud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.gabe.lyricshud.art.CoverArt;

import java.nio.file.Path;
import java.util.Arrays;

import net.minecraft.client.main.Drawn;
import net.minecraft.world.entity.HumanoidArm;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SongBarTest {
    @TempDir Path dir;

    @Test
    void xpBarShowsSongProgressUntilExperienceChanges() {
        try (Game g = Game.start(dir, "{\"hintShown\": true}")) {
            g.play("Song", true, 90_000, Game.lyrics("la"));
            g.run("tick");
            assertEquals(1, g.drawn("sprite", "experience_bar_progress 91.0x5.0 part 0,0 91x5 of 182x5").size(),
                    "half the song: half the bar");
            assertTrue(g.frame().stream().anyMatch(d -> d.what().equals("\"Song\"") && d.argb() == 0xFF80FF20));

            g.run("xp 30");
            assertTrue(g.guiTexts().contains("3"), "vanilla level number is back");
            assertFalse(g.guiTexts().contains("Song"));
            g.run("tick 62");
            assertTrue(g.guiTexts().contains("Song"), "song bar returns after 3 s");

            g.run("gamemode creative");
            assertFalse(g.guiTexts().contains("Song"), "no experience, no song bar");
        }
    }

    @Test
    void artSlotSitsOppositeTheMainHand() {
        try (Game g = Game.start(dir, "{\"hintShown\": true}")) {
            g.play("Song", true, 1000, Game.lyrics("la"));
            g.run("tick");
            assertTrue(g.drawn("blit", "lyricshud:cover").isEmpty(), "no art yet");
            int[] red = new int[CoverArt.SIZE * CoverArt.SIZE];
            Arrays.fill(red, 0xFFFF0000);
            LyricsHud.get().art.offer(new CoverArt.Decoded(LyricsHud.get().nowPlaying().trackKey(), red, 0xFFFF4040));
            g.run("tick 10");
            Drawn right = g.drawn("blit", "lyricshud:cover/0 16.0x16.0").get(0);
            assertEquals(213 + 91 + 10, right.x(), 0.5);
            assertEquals(1, g.drawn("sprite", "hotbar_offhand_right").size());

            g.main.minecraft().options.mainHand().set(HumanoidArm.LEFT);
            g.run("tick");
            Drawn left = g.drawn("blit", "lyricshud:cover/0").get(0);
            assertEquals(213 - 91 - 29 + 3, left.x(), 0.5);

            g.play("Other Song", true, 1000, Game.lyrics("la"));
            g.run("tick");
            assertTrue(g.drawn("blit", "lyricshud:cover").isEmpty(), "art of another track is not shown");
        }
    }
}
