/*
 * World lyrics: the sung line floats in front of the player with the next line under it, lands
 * flat on a wall that faces the player, hides while the player fights, shows the instrumental
 * marker for instrumental songs, and falls back to the HUD when no spot is free.
 */
package dev.gabe.lyricshud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldLyricsTest {
    @Test
    void theLineFloatsAheadThenLandsOnAWall(@TempDir Path dir) {
        try (Game g = new Game(dir)) {
            g.play(Game.SYNCED, true, 55_000);
            g.run("tick 60");
            Vec3 line = face(g, "heard");
            // The player stands at (0.5, 64, 0.5) facing +z: the line floats a few blocks ahead, above the ground.
            assertTrue(line.z > 2.5 && line.z < 5 && line.y > 65 && Math.abs(line.x - 0.5) < 3, line.toString());
            assertTrue(g.worldTexts().stream().anyMatch(s -> s.what().equals("Lighthouse blinking out in morse code") && s.at().y < line.y),
                    "the next line is previewed under it");

            for (int x = -8; x <= 8; x++) for (int y = 64; y <= 70; y++) g.mc().level.setBlock(new BlockPos(x, y, 3), Blocks.STONE);
            g.play(Game.SYNCED, true, 71_000);
            g.run("tick 10");
            assertEquals(3 - 0.06, face(g, "blinking").z, 0.02, "flat on the wall, just off its face");

            g.mc().player.setLastHurtMob(new RemotePlayer(g.mc().level, new GameProfile(UUID.randomUUID(), "Sparring partner")));
            g.run("tick 10");
            assertTrue(g.worldTexts().stream().allMatch(s -> (s.color() >>> 24) < 0x10), "hidden after hitting a mob");

            g.hud().config.worldMode = false;
            g.run("tick");
            assertTrue(g.worldTexts().isEmpty());
        }
    }

    @Test
    void instrumentalSongsShowTheMarkerAndNoRoomFallsBackToTheHud(@TempDir Path dir) {
        try (Game g = new Game(dir)) {
            g.play(Game.INSTRUMENTAL, true, 31_000);
            g.run("tick 45");
            assertTrue(face(g, "Instrumental").z > 1, g.worldTexts().toString());

            // A wall right in front of the face: no spot for the next line, so the HUD shows it.
            for (int x = -2; x <= 2; x++) for (int y = 64; y <= 67; y++) g.mc().level.setBlock(new BlockPos(x, y, 1), Blocks.STONE);
            g.play(Game.SYNCED, true, 55_000);
            g.run("tick 30");
            assertFalse(g.worldTexts().stream().anyMatch(s -> s.what().equals("heard") && (s.color() >>> 24) == 0xFF));
            assertTrue(g.texts().contains("heard"), g.texts().toString());
        }
    }

    /** Where the fully opaque face of {@code word} was drawn in the world. */
    private static Vec3 face(Game g, String word) {
        List<SubmitNodeCollector.Submit> faces = g.worldTexts().stream()
                .filter(s -> s.what().equals(word) && (s.color() >>> 24) == 0xFF).toList();
        assertFalse(faces.isEmpty(), "no face of '" + word + "' in " + g.worldTexts().stream().map(SubmitNodeCollector.Submit::what).toList());
        return faces.getLast().at();
    }
}
