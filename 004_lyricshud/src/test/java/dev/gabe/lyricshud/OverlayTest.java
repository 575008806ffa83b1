/*
 * When the HUD overlay shows: config, playback, F1 and the open screen decide, and the HUD fades
 * rather than snapping, so each check lets a second of ticks pass.
 */
package dev.gabe.lyricshud;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OverlayTest {
    private static final String HUD_ONLY = "{\"worldMode\": false, \"hintShown\": true}";
    @TempDir Path dir;

    private static boolean showsLyrics(Game g) {
        g.run("tick 20");
        return g.guiTexts().contains("hello");
    }

    @Test
    void showsWhilePlayingAndHidesForF1AndMenus() {
        try (Game g = Game.start(dir, HUD_ONLY)) {
            assertFalse(showsLyrics(g), "nothing playing");
            g.play("Song", true, 1000, Game.lyrics("hello bright world"));
            assertTrue(showsLyrics(g));
            assertTrue(g.guiTexts().contains("Song"), "now-playing panel");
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
    void pausedTracksShowUnlessHideWhenPausedOrIdle() {
        try (Game g = Game.start(dir, HUD_ONLY)) {
            g.play("Song", false, 1000, Game.lyrics("hello bright world"));
            assertTrue(showsLyrics(g));
            assertTrue(g.guiTexts().contains("paused"));
            LyricsHud.get().config.hideWhenPaused = true;
            assertFalse(showsLyrics(g));
        }
    }

    @Test
    void hideInChatHidesWhileChatIsOpen() {
        try (Game g = Game.start(dir, "{\"worldMode\": false, \"hintShown\": true, \"hideInChat\": true}")) {
            g.play("Song", true, 1000, Game.lyrics("hello bright world"));
            assertTrue(showsLyrics(g));
            g.run("key t");
            assertFalse(showsLyrics(g));
        }
    }
}
