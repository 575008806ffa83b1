/*
 * Overlay visibility: the HUD panel shows while a track plays and hides for F1, for a pause with
 * "Hide paused", and for open chat with "Hide in chat"; with nothing playing it stays away.
 */
package dev.gabe.lyricshud;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.gabe.lyricshud.config.LyricsHudConfig;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OverlayTest {
    @TempDir
    Path dir;

    @Test
    void overlayShowsWhilePlayingAndHidesWhereConfigured() throws Exception {
        Game game = new Game(dir, "{\"worldMode\": false, \"xpSongBar\": false}");
        LyricsHudConfig cfg = LyricsHud.get().config;
        game.run("tick 20");
        assertNull(game.text("Song A"));

        Game.play("Song A", true, 5_000);
        Game.lyrics(Game.synced("hello bright world", "second line"));
        game.run("tick 20");
        assertNotNull(game.text("Song A"), game.texts()::toString);
        assertTrue(game.texts().contains("hello"), game.texts()::toString);

        game.run("key f1", "tick 20");
        assertNull(game.text("Song A"));
        game.run("key f1", "tick 20");
        assertNotNull(game.text("Song A"));

        // Paused: shown until "Hide paused" is on.
        Game.play("Song A", false, 5_000);
        game.run("tick 5");
        assertNotNull(game.text("Song A"));
        cfg.hideWhenPaused = true;
        game.run("tick 20");
        assertNull(game.text("Song A"));
        Game.play("Song A", true, 5_000);

        // Chat open: shown until "Hide in chat" is on.
        assertTrue(game.run("key t").endsWith("screen: Chat"));
        game.run("tick 20");
        assertNotNull(game.text("Song A"));
        cfg.hideInChat = true;
        game.run("tick 20");
        assertNull(game.text("Song A"));
        game.run("key escape", "tick 20");
        assertNotNull(game.text("Song A"));
    }
}
