/*
 * When the HUD overlay shows: config, playback, F1 and the open screen decide, and the HUD fades
 * rather than snapping, so each check lets a second of ticks pass. Plain lyrics show with the
 * unsynced notice, and the panel never shows the previous song's cover; a cached sheet with no
 * lines shows a note.
 */
package dev.gabe.lyricshud;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.gabe.lyricshud.lyrics.TrackQuery;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OverlayTest {
    private static final String HUD_ONLY = "{\"worldMode\": false, \"hintShown\": true}";
    @TempDir Path dir;

    private static boolean showsLyrics(Game g) {
        g.run("tick 20");
        return g.guiTexts().contains("heard");
    }

    @Test
    void showsWhilePlayingAndHidesForF1AndMenus() {
        try (Game g = Game.start(dir, HUD_ONLY)) {
            assertFalse(showsLyrics(g), "nothing playing");
            g.play(Game.SYNCED, true, 56_000);
            assertTrue(showsLyrics(g));
            assertTrue(g.guiTexts().contains("Slow Tide Radio"), "now-playing panel");
            g.run("key f1");
            assertFalse(showsLyrics(g), "F1 hides the HUD");
            g.run("key f1");
            assertTrue(showsLyrics(g));
            g.run("key t");
            assertTrue(showsLyrics(g), "chat is not a menu, and hideInChat is off");
            g.run("key escape");
            assertTrue(g.run("key escape").contains("PauseScreen"));
            assertFalse(showsLyrics(g), "hideInMenus");
        }
    }

    @Test
    void pausedTracksShowUnlessHideWhenPaused() {
        try (Game g = Game.start(dir, HUD_ONLY)) {
            g.play(Game.SYNCED, false, 56_000);
            assertTrue(showsLyrics(g));
            assertTrue(g.guiTexts().contains("paused"));
            LyricsHud.get().config.hideWhenPaused = true;
            assertFalse(showsLyrics(g));
        }
    }

    @Test
    void hideInChatHidesWhileChatIsOpen() {
        try (Game g = Game.start(dir, "{\"worldMode\": false, \"hintShown\": true, \"hideInChat\": true}")) {
            g.play(Game.SYNCED, true, 56_000);
            assertTrue(showsLyrics(g));
            g.run("key t");
            assertFalse(showsLyrics(g));
        }
    }

    @Test
    void plainLyricsShowMarkedUnsyncedWithoutThePreviousCover() throws Exception {
        try (Game g = Game.start(dir, HUD_ONLY)) {
            g.play(Game.SYNCED, true, 56_000);
            g.until(() -> !g.drawn("blit", "lyricshud:cover/0 40.0x40.0").isEmpty());
            // The media session has no thumbnail, so the new song's cover is looked up seconds later.
            g.play(Game.PLAIN, true, 16_000);
            assertTrue(g.drawn("blit", "lyricshud:cover").isEmpty(), "the panel shows no cover of the previous song");
            g.run("tick 20");
            assertTrue(g.guiTexts().contains("I kept them in a shoebox by the door"), g.guiTexts()::toString);
            assertTrue(g.guiTexts().contains("unsynced · estimated timing"), g.guiTexts()::toString);

            // A cached sheet with no lines shows a note in the current line's place.
            String key = new TrackQuery(Game.INSTRUMENTAL.title(), Game.INSTRUMENTAL.artist(), Game.INSTRUMENTAL.album(),
                    Game.INSTRUMENTAL.durationMs()).key();
            String name = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8)));
            Files.writeString(Files.createDirectories(dir.resolve("config/lyricshud/cache")).resolve(name + ".json"),
                    "{\"time\": " + System.currentTimeMillis() + ", \"synced\": true, \"times\": [], \"texts\": []}");
            g.play(Game.INSTRUMENTAL, true, 16_000);
            g.run("tick 20");
            assertTrue(g.guiTexts().contains("♪"), g.guiTexts()::toString);
        }
    }
}
