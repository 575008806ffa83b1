/*
 * Lyrics placed in the world: floating ahead of the player in open air, flat on a wall in front,
 * the instrumental marker, and the HUD taking over when no spot is free.
 */
package dev.gabe.lyricshud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.gabe.lyricshud.render.WorldLyrics;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.main.Drawn;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldLyricsTest {
    private static final String NO_EXTRAS = "{\"hintShown\": true, \"worldNotes\": false, \"showNext\": false}";
    @TempDir Path dir;

    /** The front faces of a word: drawn last of its copies, so the last draw with that text. */
    private static Drawn face(Game g, String word) {
        List<Drawn> all = g.worldTexts().stream().filter(d -> d.what().equals('"' + word + '"')).toList();
        assertFalse(all.isEmpty(), word + " drawn in the world");
        return all.get(all.size() - 1);
    }

    @Test
    void floatsAheadInOpenAirThenMovesOntoAWall() {
        try (Game g = Game.start(dir, NO_EXTRAS)) {
            g.play(Game.SYNCED, true, 56_000);
            g.until(() -> !g.worldTexts().isEmpty());
            assertTrue(g.main.minecraft().player.tickCount >= 40, "nothing before the player has been in the world 2 s");
            g.run("tick 10");
            Drawn mid = face(g, "I've");
            // Eye at (0.5, 65.62, 0.5) looking along +Z; the default distance is 4.2 blocks.
            assertEquals(0.5 + 4.2, mid.z(), 0.6);
            assertTrue(mid.y() > 66 && mid.y() < 67.5, "a little above eye height: " + mid.y());
            assertTrue(face(g, "Every").x() > face(g, "before").x(), "reads left to right as seen from the player");

            g.run("fill -3 64 4 3 68 4 stone");
            g.run("tick 20");
            // Wall face at z 4; text stands off it by the 3D depth (0.03) plus 0.03.
            assertEquals(4 - 0.06, face(g, "I've").z(), 0.02);
        }
    }

    @Test
    void instrumentalTracksShowTheirMarker() {
        try (Game g = Game.start(dir, NO_EXTRAS)) {
            g.play(Game.INSTRUMENTAL, true, 60_000);
            g.until(() -> !g.worldTexts().isEmpty());
            assertTrue(g.worldTexts().stream().anyMatch(d -> d.what().equals("\"Instrumental\"")));
        }
    }

    @Test
    void hudShowsTheLyricsWhenNoSpotIsFree() {
        try (Game g = Game.start(dir, NO_EXTRAS)) {
            g.run("fill -2 64 -2 2 68 2 stone");
            g.run("fill 0 64 0 0 65 0 air");
            g.play(Game.SYNCED, true, 56_000);
            g.run("tick 40");
            assertTrue(g.worldTexts().isEmpty());
            assertTrue(WorldLyrics.hudFallback);
            assertTrue(g.guiTexts().contains("heard"), "lyrics on the HUD instead");

            g.run("key f1");
            assertFalse(WorldLyrics.hudFallback, "hidden GUI clears the world state");
        }
    }
}
