/*
 * -Dlyricshud.devWorld: from the title screen, the named world is created on first use.
 */
package dev.gabe.lyricshud;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DevWorldTest {
    @TempDir Path dir;

    /**
     * Cleared after each test because the property is JVM-wide.
     */
    @AfterEach
    void clear() { System.clearProperty("lyricshud.devWorld"); }

    @Test
    void createsTheNamedWorldAndEntersIt() {
        System.setProperty("lyricshud.devWorld", "dev");
        try (Game g = Game.start(dir, null, "--title")) {
            // Before any tick the game is still on the title screen, so there is no player.
            assertNull(g.main.minecraft().player);
            // One tick creates the world named by the property and enters it.
            g.run("tick");
            assertNotNull(g.main.minecraft().player);
            // The world is saved under the game directory's saves folder, in a folder named after
            // the property value.
            assertTrue(Files.exists(dir.resolve("saves/dev/level.dat")));
            // A newly created world starts the player in survival mode.
            assertTrue(g.main.minecraft().gameMode.getPlayerMode() == GameType.SURVIVAL);
        }
    }
}
