/*
 * The loader's part as the launcher does it: the mod is found through its mods.toml, constructed,
 * and registers its key mappings, HUD layers and config screen.
 */
package dev.gabe.lyricshud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.gabe.lyricshud.screen.EditorScreen;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.main.Drawn;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RegistrationTest {
    @TempDir Path dir;

    @Test
    void loadsTheModWithItsKeysLayersAndConfigScreen() throws Exception {
        try (Game g = Game.start(dir, null, "--title")) {
            // The reply lists the mod's id and display name, and "[Config]" because it registered
            // a config screen.
            assertEquals("[lyricshud (Lyrics HUD) [Config]]", g.run("mods"));
            // Loading writes a config file even though the test gave none.
            assertTrue(Files.exists(dir.resolve("config/lyricshud.json")), "config written on load");

            // Only the mod's own category is kept, in the order the options list holds them, which
            // the next check relies on.
            List<KeyMapping> keys = g.main.minecraft().options.keyMappings.stream()
                    .filter(k -> k.getCategory().equals(LyricsHudClient.CATEGORY)).toList();
            assertEquals(List.of("key.lyricshud.editor", "key.lyricshud.offset_minus", "key.lyricshud.offset_plus",
                    "key.lyricshud.toggle"), keys.stream().map(KeyMapping::getName).toList());
            // Default bindings in the same order; the toggle is left unbound.
            assertEquals(List.of(";", ",", ".", "Not bound"),
                    keys.stream().map(k -> k.getTranslatedKeyMessage().getString()).toList());
            JsonObject lang;
            // Read from the classpath, the language file must translate the category and every
            // mapping name.
            try (var in = getClass().getResourceAsStream("/assets/lyricshud/lang/en_us.json")) {
                lang = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            }
            assertTrue(lang.has(LyricsHudClient.CATEGORY));
            for (KeyMapping k : keys) assertTrue(lang.has(k.getName()), k.getName() + " has a name");

            // The mod list's config button opens the editor over the calling screen and returns to it.
            assertTrue(g.run("config lyricshud").contains("EditorScreen"));
            // The editor opens over the title screen that was current when the config command ran.
            assertTrue(g.main.minecraft().screen instanceof EditorScreen);
            g.run("click Done");
            // Done returns to that same title screen.
            assertTrue(g.main.minecraft().screen instanceof TitleScreen);
        }
    }

    @Test
    void hudLayersDrawInTheirRegisteredOrder() {
        try (Game g = Game.start(dir, null)) {
            g.run("tick");
            List<Drawn> frame = g.frame();
            // The trailing space keeps names that only begin with "hud/hotbar" from matching.
            int hotbar = indexOf(frame, "hud/hotbar ");
            int hint = indexOf(frame, "press ; to customise");
            // A missing hotbar gives -1 and fails; the hint must come after it in the frame, so it
            // is drawn on top.
            assertTrue(hotbar >= 0 && hint > hotbar, "the overlay (first-run hint) draws above all vanilla layers");
        }
    }

    /**
     * Returns the index of the first draw whose description contains the text, or -1 when none
     * does.
     */
    private static int indexOf(List<Drawn> frame, String what) {
        for (int i = 0; i < frame.size(); i++) if (frame.get(i).what().contains(what)) return i;
        return -1;
    }
}
