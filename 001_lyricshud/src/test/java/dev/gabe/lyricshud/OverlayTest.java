/*
 * Overlay visibility: the panel and the lyrics show while a song plays, and go away under F1, in
 * chat or a menu when set to, while paused when set to, and in world mode (the panel; the lyrics
 * then live in the world). Lyrics found only as plain text are marked as estimated, and a cached
 * sheet with no lines shows a note.
 */
package dev.gabe.lyricshud;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.gabe.lyricshud.config.LyricsHudConfig;
import dev.gabe.lyricshud.lyrics.TrackQuery;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

import net.minecraft.client.gui.screens.TitleScreen;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OverlayTest {
    @Test
    void theOverlayShowsWhilePlayingAndHidesWhereItIsSetTo(@TempDir Path dir) throws Exception {
        try (Game g = new Game(dir)) {
            LyricsHudConfig cfg = g.hud().config;
            cfg.worldMode = false;
            g.play(Game.SYNCED, true, 55_000);
            assertTrue(shows(g, "Slow Tide Radio") && shows(g, "heard") && shows(g, "lrclib"), g.texts().toString());
            assertTrue(g.texts().contains("Every signal finds the shore") && g.texts().contains("Lighthouse blinking out in morse code"),
                    "neighbour lines");

            g.run("key F1");
            assertFalse(shows(g, "heard"), "F1 hides the HUD");
            g.run("key F1");
            assertTrue(shows(g, "heard"));

            g.run("key t");
            assertTrue(shows(g, "heard"), "chat: shown unless hideInChat");
            cfg.hideInChat = true;
            assertFalse(shows(g, "heard"));
            g.run("key escape");
            g.mc().setScreenAndShow(new TitleScreen());
            assertFalse(shows(g, "heard"), "another screen counts as a menu (hideInMenus is on)");
            cfg.hideInMenus = false;
            assertTrue(shows(g, "heard"));
            g.mc().setScreenAndShow(null);

            g.play(Game.SYNCED, false, 55_000);
            assertTrue(shows(g, "paused"), "paused: the panel says so");
            cfg.hideWhenPaused = true;
            assertFalse(shows(g, "Slow Tide Radio"));
            cfg.hideWhenPaused = false;

            cfg.worldMode = true;
            assertFalse(shows(g, "Slow Tide Radio"), "world mode: no panel on the HUD");
            assertFalse(shows(g, "heard"), "world mode: the lyrics are in the world");

            cfg.worldMode = false;
            g.play(Game.PLAIN, true, 30_000);
            assertTrue(shows(g, "unsynced \u00B7 estimated timing"), "plain lyrics only: their timing is estimated");

            String key = new TrackQuery(Game.INSTRUMENTAL.title(), Game.INSTRUMENTAL.artist(), Game.INSTRUMENTAL.album(),
                    Game.INSTRUMENTAL.durationMs()).key();
            String name = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8)));
            Files.writeString(Files.createDirectories(dir.resolve("run/config/lyricshud/cache")).resolve(name + ".json"),
                    "{\"time\": " + System.currentTimeMillis() + ", \"synced\": true, \"times\": [], \"texts\": []}");
            g.play(Game.INSTRUMENTAL, true, 16_000);
            assertTrue(shows(g, "\u266A"), "a cached sheet with no lines: a note in the current line's place");
        }
    }

    /** Whether {@code text} is on screen, fully shown, after a second of fading in or out. */
    private static boolean shows(Game g, String text) {
        g.run("tick 20");
        return g.draws("text").stream().anyMatch(d -> d.what().equals(text) && (d.color() >>> 24) > 0xC0);
    }
}
