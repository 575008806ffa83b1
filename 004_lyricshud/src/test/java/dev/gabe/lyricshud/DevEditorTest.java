/*
 * -Dlyricshud.devEditor: the editor opens over the title screen once, and returns to it.
 */
package dev.gabe.lyricshud;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DevEditorTest {
    @TempDir Path dir;

    /**
     * System properties are shared by the whole test JVM, so the flag is cleared after each test
     * to keep it from reaching other tests.
     */
    @AfterEach
    void clear() { System.clearProperty("lyricshud.devEditor"); }

    @Test
    void opensTheEditorOnTheTitleScreenOnce() {
        System.setProperty("lyricshud.devEditor", "true");
        // No config is written, and "--title" starts the game on the title screen instead of in a
        // world.
        try (Game g = Game.start(dir, null, "--title")) {
            assertTrue(g.run("tick").contains("EditorScreen"));
            assertTrue(g.run("key escape").contains("TitleScreen"));
            // Two more ticks still show the title screen, so the flag opens the editor only once
            // per run.
            assertTrue(g.run("tick 2").contains("TitleScreen"), "not opened again");
        }
    }
}
