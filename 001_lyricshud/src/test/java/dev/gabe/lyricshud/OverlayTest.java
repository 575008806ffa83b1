/*
 * Overlay visibility: the panel and the lyrics show while a song plays, and go away under F1, in
 * chat or a menu when set to, while paused when set to, and in world mode (the panel; the lyrics
 * then live in the world).
 */
package dev.gabe.lyricshud;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.gabe.lyricshud.config.LyricsHudConfig;

import java.nio.file.Path;

import net.minecraft.client.gui.screens.TitleScreen;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OverlayTest {
    @Test
    void theOverlayShowsWhilePlayingAndHidesWhereItIsSetTo(@TempDir Path dir) {
        try (Game g = new Game(dir)) {
            LyricsHudConfig cfg = g.hud().config;
            cfg.worldMode = false;
            g.play(true, 31_000, Game.synced("first line", "second line", "third line"));
            assertTrue(shows(g, "Song") && shows(g, "second") && shows(g, "lrclib"), g.texts().toString());
            assertTrue(g.texts().contains("first line") && g.texts().contains("third line"), "neighbour lines");

            g.run("key F1");
            assertFalse(shows(g, "second"), "F1 hides the HUD");
            g.run("key F1");
            assertTrue(shows(g, "second"));

            g.run("key t");
            assertTrue(shows(g, "second"), "chat: shown unless hideInChat");
            cfg.hideInChat = true;
            assertFalse(shows(g, "second"));
            g.run("key escape");
            g.mc().setScreenAndShow(new TitleScreen());
            assertFalse(shows(g, "second"), "another screen counts as a menu (hideInMenus is on)");
            cfg.hideInMenus = false;
            assertTrue(shows(g, "second"));
            g.mc().setScreenAndShow(null);

            g.play(false, 31_000, Game.synced("first line", "second line", "third line"));
            assertTrue(shows(g, "paused"), "paused: the panel says so");
            cfg.hideWhenPaused = true;
            assertFalse(shows(g, "Song"));
            cfg.hideWhenPaused = false;

            cfg.worldMode = true;
            assertFalse(shows(g, "Song"), "world mode: no panel on the HUD");
            assertFalse(shows(g, "second"), "world mode: the lyrics are in the world");
        }
    }

    /** Whether {@code text} is on screen, fully shown, after a second of fading in or out. */
    private static boolean shows(Game g, String text) {
        g.run("tick 20");
        return g.main.frame().gui().draws().stream()
                .anyMatch(d -> d.kind().equals("text") && d.what().equals(text) && (d.color() >>> 24) > 0xC0);
    }
}
