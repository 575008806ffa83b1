/*
 * Checks that the config survives a save and reload through lyricshud.json in a temporary
 * directory. It also checks that hand-edited or out-of-range values come back repaired and are
 * written back, that an unparseable file is set aside as lyricshud.json.broken while defaults
 * load, and that theme presets change only look fields. Each test gets its own directory, so no
 * test sees another's file.
 */
package dev.gabe.lyricshud.config;

import static org.junit.jupiter.api.Assertions.*;

import dev.gabe.lyricshud.friends.ListenService;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LyricsHudConfigTest {
    @Test
    void loadSaveAndLoadAgain(@TempDir Path dir) throws Exception {
        LyricsHudConfig c = LyricsHudConfig.load(dir);
        assertTrue(Files.exists(dir.resolve("lyricshud.json")), "a first load writes the defaults");
        c.theme = LyricsHudConfig.Theme.KARAOKE;
        c.worldDistance = 5.5f;
        c.providers.put("kugou", false);
        c.setOffset("band - song", 250);
        c.save();
        LyricsHudConfig back = LyricsHudConfig.load(dir);
        assertEquals(LyricsHudConfig.Theme.KARAOKE, back.theme);
        assertEquals(5.5f, back.worldDistance);
        assertFalse(back.providerEnabled("kugou"));
        // A provider with no entry in the map counts as enabled; only an explicit false turns one
        // off.
        assertTrue(back.providerEnabled("unknown"));
        assertEquals(250, back.offsetFor("band - song"));
        // An offset of zero is removed from the map rather than stored, so only tracks with a real
        // shift keep an entry.
        back.setOffset("band - song", 0);
        assertFalse(back.offsets.containsKey("band - song"));
        // No lyricshud.json.tmp may be left next to the file once save has returned.
        assertFalse(Files.exists(dir.resolve("lyricshud.json.tmp")));
    }

    @Test
    void repairsHandEdits(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("lyricshud.json"), """
                {"theme":"NEON","panelY":1.4,"worldDistance":10,"fontScale":"NaN","maxWidth":50,
                 "providers":{"lrclib":null,"custom":false},"offsets":{"a":null,"b":-500},
                 "relayUrl":"wss://lyrics-hud-relay-legacy.example","listenService":null}""");
        LyricsHudConfig c = LyricsHudConfig.load(dir);
        // NEON is not a theme the load accepts, so it falls back to GLASS; panelY 1.4,
        // worldDistance 10, fontScale "NaN" and maxWidth 50 likewise come back as 1.0, 7, 1.5 and
        // 120.
        assertEquals(LyricsHudConfig.Theme.GLASS, c.theme);
        assertEquals(1.0f, c.panelY);
        assertEquals(7f, c.worldDistance);
        assertEquals(1.5f, c.fontScale);
        assertEquals(120, c.maxWidth);
        // A null provider value reads as enabled and a null offset is dropped, while the valid
        // false and -500 survive.
        assertTrue(c.providerEnabled("lrclib"));
        assertFalse(c.providerEnabled("custom"));
        assertEquals(-500, c.offsetFor("b"));
        assertFalse(c.offsets.containsKey("a"));
        assertEquals(new LyricsHudConfig().relayUrl, c.relayUrl);
        assertEquals(ListenService.AUTO, c.listenService);
        assertTrue(Files.readString(dir.resolve("lyricshud.json")).contains("\"theme\": \"GLASS\""), "the repair is saved");
    }

    @Test
    void unreadableFileIsKeptAsBroken(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("lyricshud.json"), "{ not json");
        LyricsHudConfig c = LyricsHudConfig.load(dir);
        assertTrue(c.enabled);
        assertEquals("{ not json", Files.readString(dir.resolve("lyricshud.json.broken")));
    }

    @Test
    void themePresetsChangeTheLookOnly() {
        LyricsHudConfig c = new LyricsHudConfig();
        c.panelX = 0.1f;
        c.applyThemePreset(LyricsHudConfig.Theme.SUBTITLES);
        assertFalse(c.showPrev);
        assertEquals(0.70f, c.lyricsY);
        assertEquals(0.1f, c.panelX);
        c.applyThemePreset(LyricsHudConfig.Theme.MINIMAL);
        assertEquals(LyricsHudConfig.Align.LEFT, c.align);
        assertFalse(c.showPrev, "no preset turns it back");
    }
}
