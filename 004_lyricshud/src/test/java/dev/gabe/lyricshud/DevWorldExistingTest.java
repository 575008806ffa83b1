/*
 * -Dlyricshud.devWorld naming a saved world opens it rather than making a new one.
 */
package dev.gabe.lyricshud;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DevWorldExistingTest {
    @TempDir Path dir;

    /**
     * Cleared after each test because the property is JVM-wide.
     */
    @AfterEach
    void clear() { System.clearProperty("lyricshud.devWorld"); }

    @Test
    void opensTheSavedWorld() throws Exception {
        Files.createDirectories(dir.resolve("saves/old"));
        // The level.dat is plain text naming CREATIVE; a newly made world enters in survival, so
        // creative mode shows the saved world was loaded.
        Files.writeString(dir.resolve("saves/old/level.dat"), "LevelName=old\nGameType=CREATIVE\n");
        System.setProperty("lyricshud.devWorld", "old");
        try (Game g = Game.start(dir, null, "--title")) {
            g.run("tick");
            // A single tick from the title screen is enough to load the world.
            assertEquals(GameType.CREATIVE, g.main.minecraft().gameMode.getPlayerMode());
        }
    }
}
