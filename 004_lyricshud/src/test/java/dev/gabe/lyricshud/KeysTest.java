/*
 * The editor, sync-offset and toggle keys, pressed as a player presses them.
 */
package dev.gabe.lyricshud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeysTest {
    @TempDir Path dir;

    @Test
    void editorKeyOpensTheEditorOnlyWhenNoScreenIsOpen() {
        try (Game g = Game.start(dir, null)) {
            // "t" opens chat, and keys pressed while chat is open are typed into it.
            assertTrue(g.run("key t").contains("ChatScreen"));
            assertTrue(g.run("key ;").contains("ChatScreen"), "typing ; into chat opens nothing");
            g.run("key escape");
            assertTrue(g.run("key ;").contains("EditorScreen"));
            // Escape closes the editor and leaves no screen open.
            assertTrue(g.run("key escape").contains("screen: none"));
        }
    }

    @Test
    void offsetKeysNudgeAndSaveThePerSongOffset() {
        try (Game g = Game.start(dir, null)) {
            // With nothing playing there is no song to hold an offset, so the offsets object stays
            // empty.
            g.run("key .");
            assertTrue(g.savedConfig().getAsJsonObject("offsets").isEmpty(), "nothing playing: no offset");
            g.play(Game.SYNCED, true, 56_000);
            g.run("key .");
            g.run("key .");
            g.run("key ,");
            // Each press is a 250 ms step: +250 +250 -250 = 250. Each press saves the offset under
            // the lowercased "artist - title" key.
            assertEquals(250, g.savedConfig().getAsJsonObject("offsets").get("harbour lights - slow tide radio").getAsInt());
        }
    }

    @Test
    void toggleKeyFlipsAndSavesTheHud() {
        try (Game g = Game.start(dir, null)) {
            // The toggle has no default key, so pressing it by name reports that it is not bound.
            assertTrue(g.run("key key.lyricshud.toggle").contains("not bound"));
            g.run("bind key.lyricshud.toggle k");
            // Each press flips enabled and saves it straight away: off after the first press, on
            // after the second.
            g.run("key k");
            assertFalse(g.savedConfig().get("enabled").getAsBoolean());
            g.run("key k");
            assertTrue(g.savedConfig().get("enabled").getAsBoolean());
        }
    }
}
