/*
 * The editor's three pages: HUD (live preview of the sample track, drag to move, theme cycling),
 * World (toggles and sliders writing world settings) and Friends (player list and settings);
 * Escape saves.
 */
package dev.gabe.lyricshud.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.gabe.lyricshud.Game;
import dev.gabe.lyricshud.LyricsHud;
import dev.gabe.lyricshud.config.LyricsHudConfig;

import java.nio.file.Path;

import net.minecraft.class_332;
import net.minecraft.class_339;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EditorTest {
    @TempDir
    Path dir;

    @Test
    void editorPagesEditTheConfig() throws Exception {
        Game game = new Game(dir, null);
        // The live config object, read directly after each action rather than reloaded from disk.
        LyricsHudConfig cfg = LyricsHud.get().config;
        // ";" opens the editor; the ticks let the sample preview draw before the texts are read.
        game.run("key ;", "tick 10");
        assertTrue(game.texts().contains("Nothing playing - showing sample lyrics"));
        assertTrue(game.texts().contains("Sample Song"), game.texts()::toString);

        // The panel's frame is the first white outline; dragging it left moves the panel.
        class_332.Draw frame = game.main.lastGui.draws.stream()
                .filter(d -> d.kind().equals("outline") && d.color() == 0x80FFFFFF).findFirst().orElseThrow();
        // Centre of the frame's outline, truncated to whole GUI pixels for the drag command.
        int cx = (int) (frame.x() + frame.w() / 2), cy = (int) (frame.y() + frame.h() / 2);
        // Drags 60 px left and 20 px down from the centre.
        game.run("drag " + cx + " " + cy + " " + (cx - 60) + " " + (cy + 20));
        assertTrue(cfg.panelX < 0.9f, () -> "panelX " + cfg.panelX);
        // One click cycles the theme once from its default, landing on MINIMAL.
        game.run("click Theme");
        assertEquals(LyricsHudConfig.Theme.MINIMAL, cfg.theme);

        // The first click switches to the World page, the second toggles world mode off from its
        // default.
        game.run("click World settings", "click World mode");
        assertFalse(cfg.worldMode);
        // Found by label prefix because the slider's message includes its current value.
        class_339 size = game.main.mc.field_1755.widgets.stream()
                .filter(w -> w.message().getString().startsWith("Size")).findFirst().orElseThrow();
        // Drags from 50 px inside the slider back to its left edge; ending at 0.5 shows that edge
        // maps to a worldScale of 0.5.
        game.run("drag " + (size.x + 50) + " " + (size.y + 8) + " " + size.x + " " + (size.y + 8));
        assertEquals(0.5f, cfg.worldScale, 1e-6);

        game.run("click Friends");
        assertTrue(game.texts().contains("Players with Lyrics HUD"));
        assertTrue(game.texts().contains("Not connected (join a multiplayer server)"));
        game.run("click Share music");
        assertTrue(cfg.shareListening);

        // Escape both closes the editor and writes the config file that savedConfig reads.
        assertTrue(game.run("key escape").endsWith("screen: none"));
        String saved = game.savedConfig();
        // The substring checks depend on the saved JSON putting a space after each colon.
        assertTrue(saved.contains("\"shareListening\": true") && saved.contains("\"worldMode\": false")
                && saved.contains("\"theme\": \"MINIMAL\""), saved);
    }
}
