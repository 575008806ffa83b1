/*
 * The editor's three pages, clicked through as a user would: on the HUD page the preview's panel
 * and lyrics are dragged and resized and the toggles flip; on the World page the world settings
 * change and reset; on the Friends page the service, the Jam and the friends switch; leaving saves.
 */
package dev.gabe.lyricshud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.gabe.lyricshud.config.LyricsHudConfig;
import dev.gabe.lyricshud.friends.ListenService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives a running game through the editor opened with the ; key, checking both the live config
 * object and the JSON file written on leaving. The first test finds the preview's panel and lyrics
 * by the order of their drawn outlines, drags the panel, scrolls once over the lyrics, flips the
 * panel toggle and leaves with Escape. The second flips world mode, nudges the distance and resets
 * it after scrolling to the bottom. It then switches to Friends, where it picks a service, tries
 * two clipboard contents for the Jam and turns friends off before Done.
 */
class EditorTest {
    @Test
    void hudPageMovesResizesAndTogglesWhatThePreviewShows(@TempDir Path dir) throws Exception {
        try (Game g = new Game(dir)) {
            // This is the mod's live config, so each assertion sees a click's effect at once,
            // before anything is saved.
            LyricsHudConfig cfg = g.hud().config;
            g.run("key ;");
            assertTrue(g.texts().contains("Sample Song"), "nothing plays: the preview shows the sample track");
            // Outlines: the preview's frame, then the panel, then the lyrics.
            List<GuiGraphicsExtractor.Draw> boxes = g.draws("outline");
            GuiGraphicsExtractor.Draw panel = boxes.get(1), lyrics = boxes.get(2);
            float x0 = cfg.panelX;
            // The outline's centre, cut to whole pixels because commands take integer coordinates.
            int px = (int) (panel.x() + panel.w() / 2), py = (int) (panel.y() + panel.h() / 2);
            assertTrue(g.run("drag " + px + " " + py + " " + (px - 60) + " " + (py + 20)).startsWith("dragged"));
            // A 0.1 margin checks only the direction of the move, not how pixels map to config
            // units.
            assertTrue(cfg.panelX < x0 - 0.1f, "panel dragged left: " + cfg.panelX);
            g.run("scroll " + (int) (lyrics.x() + lyrics.w() / 2) + " " + (int) (lyrics.y() + lyrics.h() / 2) + " 1");
            assertEquals(1.05f, cfg.lyricsScale, 1e-4);

            // The reply quotes the clicked label, showing a button with that text was found.
            String r = g.run("click Panel: ON");
            assertTrue(r.contains("'Panel: ON'"), r);
            assertFalse(cfg.showPanel);
            assertTrue(g.texts().contains("Panel: OFF"));
            g.run("key h");
            assertFalse(g.texts().contains("Panel: OFF"), "H hides the controls");
            g.run("key escape");
            assertNull(g.mc().screen);
            // Escape closed the screen and wrote the config, so the file already holds the
            // changes.
            String saved = Files.readString(dir.resolve("run/config/lyricshud.json"));
            assertTrue(saved.contains("\"showPanel\": false") && saved.contains("\"lyricsScale\": 1.05"), saved);
        }
    }

    @Test
    void worldAndFriendsPagesChangeTheirSettings(@TempDir Path dir) throws Exception {
        try (Game g = new Game(dir)) {
            LyricsHudConfig cfg = g.hud().config;
            g.run("key ;");
            g.run("click World settings");
            // The label names the state before the click, so clicking "ON" turns world mode off.
            g.run("click World mode: ON");
            assertFalse(cfg.worldMode);
            g.run("click Distance");
            assertEquals(4.75f, cfg.worldDistance, 0.1f);
            assertTrue(g.texts().stream().anyMatch(t -> t.startsWith("Distance: 4.")), g.texts().toString());
            // The narrow window shows one scrolled column of controls: scroll to its end first.
            for (int i = 0; i < 12; i++) g.run("scroll 420 100 -1");
            g.run("click Reset world settings");
            assertEquals(4.2f, cfg.worldDistance);
            // labels() also lists widgets scrolled out of view, so this holds even while the
            // column is scrolled to its end.
            assertTrue(g.labels().contains("Distance: 4.2 m"), "the page is rebuilt with the reset values");

            // Twelve notches back up undo the twelve taken down, returning the column to its top.
            for (int i = 0; i < 12; i++) g.run("scroll 420 100 1");
            g.run("click Friends");
            g.run("click Service: pick one");
            // One click moves the service to the enum's second constant.
            assertEquals(ListenService.values()[1], cfg.listenService);
            // With no link on the clipboard, Share my Jam only prompts for the invite link and
            // does not start sharing.
            g.run("clipboard not a link");
            g.run("click Share my Jam");
            assertTrue(g.texts().stream().anyMatch(t -> t.startsWith("Copy your Jam invite link")), g.texts().toString());
            g.run("clipboard https://open.spotify.com/socialsession/AbCdEf123456");
            g.run("click Share my Jam");
            assertTrue(g.texts().contains("Sharing your Jam with players here") && g.texts().contains("Stop sharing Jam"));
            g.run("click Friends: ON");
            assertTrue(g.texts().contains("Friends are off"));
            // Done saves like Escape, so the file reflects the World and Friends changes.
            g.run("click Done");
            String saved = Files.readString(dir.resolve("run/config/lyricshud.json"));
            assertTrue(saved.contains("\"worldMode\": false") && saved.contains("\"friendsEnabled\": false"), saved);
        }
    }
}
