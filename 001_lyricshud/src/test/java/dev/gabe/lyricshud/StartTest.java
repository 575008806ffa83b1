/*
 * Registration: the launcher loads the mod as Fabric Loader would, with its keys and HUD layers.
 */
package dev.gabe.lyricshud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @Test
    void theLauncherLoadsTheModItsKeysAndHudLayers(@TempDir Path dir) {
        try (Game g = new Game(dir, "--username", "Alex")) {
            String log = g.main.startLog();
            assertTrue(log.contains("loaded mod lyricshud 1.1.0"), log);
            assertTrue(log.contains("mixin config lyricshud.mixins.json: 3 client mixins"), log);
            assertTrue(log.contains("client entry point dev.gabe.lyricshud.LyricsHudClient done"), log);
            assertTrue(log.contains("key mapping \"Open Lyrics HUD editor\" in \"Lyrics HUD\": ;"), log);
            assertFalse(log.contains("\"key."), "a key mapping or its category has no English name:\n" + log);
            assertEquals(List.of("minecraft:hotbar", "lyricshud:art_slot", "minecraft:info_bar", "minecraft:experience_level",
                    "minecraft:chat", "lyricshud:overlay"),
                    HudElementRegistry.layers().stream().map(l -> l.id().toString()).toList());
            // The first-run hint shows once the player is in the world, and the config lands in run/config.
            assertTrue(g.texts().contains("Lyrics HUD: press ; to customise"), g.texts().toString());
            assertTrue(dir.resolve("run/config").toFile().isDirectory());
        }
    }
}
