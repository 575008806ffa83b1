/*
 * The keys: the editor key opens the editor only over the world, the sync keys move the playing
 * song's offset and save it, the toggle key switches the HUD off and saves that.
 */
package dev.gabe.lyricshud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.gabe.lyricshud.media.NowPlaying;
import dev.gabe.lyricshud.screen.EditorScreen;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.gui.screens.ChatScreen;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeysTest {
    @Test
    void editorKeyOpensTheEditorOverTheWorldOnly(@TempDir Path dir) {
        try (Game g = new Game(dir)) {
            assertTrue(g.run("key ;").endsWith("screen: Lyrics HUD Editor"));
            assertTrue(g.mc().screen instanceof EditorScreen);
            g.run("key escape");
            assertNull(g.mc().screen);
            // A press made while another screen is open is drained, not kept for later.
            g.run("key t");
            g.run("key key.lyricshud.editor");
            assertTrue(g.mc().screen instanceof ChatScreen);
            g.run("key escape");
            g.run("tick");
            assertNull(g.mc().screen);
        }
    }

    @Test
    void theDevEditorPropertyOpensTheEditorOnceOverTheTitleScreen(@TempDir Path dir) {
        System.setProperty("lyricshud.devEditor", "true");
        try (Game g = new Game(dir)) {
            assertTrue(g.run("leave").endsWith("screen: Lyrics HUD Editor"), "the first tick on the title screen opens it");
            assertTrue(g.run("key escape").endsWith("screen: Minecraft"), "Escape goes back to the title screen");
            assertTrue(g.run("tick 3").endsWith("screen: Minecraft"), "only once");
        } finally {
            System.clearProperty("lyricshud.devEditor");
        }
    }

    @Test
    void syncKeysNudgeThePlayingSongsOffsetAndToggleSwitchesTheHudOff(@TempDir Path dir) throws Exception {
        try (Game g = new Game(dir)) {
            g.run("key .");
            assertTrue(g.hud().config.offsets.isEmpty(), "nothing playing: nothing to nudge");
            NowPlaying np = g.play(Game.SYNCED, true, 1000);
            g.run("key .");
            g.run("key .");
            g.run("key ,");
            assertEquals(250, g.hud().config.offsetFor(LyricsHud.songKey(np)));
            Path saved = dir.resolve("run/config/lyricshud.json");
            assertTrue(Files.readString(saved).contains("\"harbour lights - slow tide radio\": 250"), Files.readString(saved));
            // The panel shows the sync toast right after a nudge.
            g.hud().config.worldMode = false;
            g.run("tick");
            assertTrue(g.texts().contains("Sync offset +0.25 s"), g.texts().toString());

            g.run("key key.lyricshud.toggle");
            assertFalse(g.hud().config.enabled);
            assertTrue(Files.readString(saved).contains("\"enabled\": false"));
        }
    }
}
