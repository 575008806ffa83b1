/*
 * The keys: ';' opens the editor, '.' and ',' move the song's sync offset by 250 ms per press, and
 * the (unbound) toggle mapping switches the overlay; each change is saved.
 */
package dev.gabe.lyricshud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeysTest {
    @TempDir
    Path dir;

    @Test
    void keysOpenEditorNudgeOffsetAndToggle() throws Exception {
        Game game = new Game(dir, null);
        assertTrue(game.run("key ;").endsWith("screen: Lyrics HUD Editor"));
        assertTrue(game.run("key escape").endsWith("screen: none"));

        // No track: the offset keys do nothing.
        game.run("key .");
        assertTrue(LyricsHud.get().config.offsets.isEmpty());

        game.play(Game.SYNCED, true, 56_000);
        game.run("key .", "key .", "key ,");
        assertEquals(250, LyricsHud.get().config.offsetFor("harbour lights - slow tide radio"));
        assertTrue(game.savedConfig().contains("\"harbour lights - slow tide radio\": 250"), game::toString);

        game.run("key key.lyricshud.toggle");
        assertFalse(LyricsHud.get().config.enabled);
        assertTrue(game.savedConfig().contains("\"enabled\": false"));
        game.run("key key.lyricshud.toggle");
        assertTrue(LyricsHud.get().config.enabled);
    }
}
