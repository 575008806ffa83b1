/*
 * Registration: the launcher finds the mod through fabric.mod.json, calls its client entry point,
 * and the mod's HUD layers and keys end up where the game uses them.
 */
package dev.gabe.lyricshud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RegistrationTest {
    @TempDir
    Path dir;

    @Test
    void entryPointRegistersLayersAndKeys() throws Exception {
        Game game = new Game(dir, null);
        // The art slot follows the hotbar, the overlay comes after every other layer.
        assertEquals(List.of("minecraft:hotbar", "lyricshud:art_slot", "minecraft:info_bar", "minecraft:experience_level",
                "minecraft:chat", "lyricshud:overlay"),
                HudElementRegistry.ELEMENTS.stream().map(e -> e.id().toString()).toList());
        assertEquals(List.of("key.lyricshud.editor ;", "key.lyricshud.offset_minus ,", "key.lyricshud.offset_plus .",
                "key.lyricshud.toggle Not bound"),
                KeyBindingHelper.REGISTERED.stream().map(k -> k.name() + " " + k.method_16007().getString()).toList());
        assertTrue(KeyBindingHelper.REGISTERED.stream().allMatch(k -> k.category().id().toString().equals("lyricshud:main")));
        // The first frame in the world shows the one-time hint naming the editor key.
        game.run("tick");
        assertTrue(game.texts().contains("Lyrics HUD: press ; to customise"), game.texts()::toString);
    }
}
