/*
 * Overlay visibility: the HUD panel shows while a track plays and hides for F1, for a pause with
 * "Hide paused", and for open chat with "Hide in chat"; with nothing playing it stays away. Plain
 * lyrics show with the unsynced notice, and a cached sheet with no lines shows a note.
 */
package dev.gabe.lyricshud;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.gabe.lyricshud.config.LyricsHudConfig;
import dev.gabe.lyricshud.lyrics.TrackQuery;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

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
        assertNull(game.text("Slow Tide Radio"));

        game.play(Game.SYNCED, true, 56_000);
        game.run("tick 20");
        assertNotNull(game.text("Slow Tide Radio"), game.texts()::toString);
        assertTrue(game.texts().contains("heard"), game.texts()::toString);

        game.run("key f1", "tick 20");
        assertNull(game.text("Slow Tide Radio"));
        game.run("key f1", "tick 20");
        assertNotNull(game.text("Slow Tide Radio"));

        // Paused: shown until "Hide paused" is on.
        game.play(Game.SYNCED, false, 56_000);
        assertNotNull(game.text("Slow Tide Radio"));
        cfg.hideWhenPaused = true;
        game.run("tick 20");
        assertNull(game.text("Slow Tide Radio"));
        game.play(Game.SYNCED, true, 56_000);

        // Chat open: shown until "Hide in chat" is on.
        assertTrue(game.run("key t").endsWith("screen: Chat"));
        game.run("tick 20");
        assertNotNull(game.text("Slow Tide Radio"));
        cfg.hideInChat = true;
        game.run("tick 20");
        assertNull(game.text("Slow Tide Radio"));
        game.run("key escape", "tick 20");
        assertNotNull(game.text("Slow Tide Radio"));

        // Plain lyrics: lines on an estimated timeline, marked as such.
        game.play(Game.PLAIN, true, 16_000);
        game.run("tick 20");
        assertTrue(game.texts().contains("I kept them in a shoebox by the door"), game.texts()::toString);
        assertTrue(game.texts().contains("unsynced · estimated timing"), game.texts()::toString);

        // A cached sheet with no lines shows a note in the current line's place.
        String key = new TrackQuery(Game.INSTRUMENTAL.title(), Game.INSTRUMENTAL.artist(), Game.INSTRUMENTAL.album(),
                Game.INSTRUMENTAL.durationMs()).key();
        String name = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8)));
        Files.writeString(Files.createDirectories(dir.resolve("config/lyricshud/cache")).resolve(name + ".json"),
                "{\"time\": " + System.currentTimeMillis() + ", \"synced\": true, \"times\": [], \"texts\": []}");
        game.play(Game.INSTRUMENTAL, true, 16_000);
        game.run("tick 20");
        assertTrue(game.texts().contains("♪"), game.texts()::toString);
    }
}
