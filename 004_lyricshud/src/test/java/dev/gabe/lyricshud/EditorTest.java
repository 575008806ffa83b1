/*
 * The editor's controls change the live config, and leaving the editor saves it.
 */
package dev.gabe.lyricshud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EditorTest {
    @TempDir Path dir;

    @Test
    void buttonsAndSlidersChangeTheConfigAndEscapeSavesIt() {
        try (Game g = Game.start(dir, null)) {
            // ";" is the editor key; with no saved config the editor previews sample lyrics.
            g.run("key ;");
            assertTrue(g.guiTexts().contains("Nothing playing - showing sample lyrics"));
            assertTrue(g.guiTexts().contains("Sample Song"), "preview shows the sample track");
            // The reply gives the label before and after the click, then the screen that is open.
            assertEquals("clicked 'Panel: ON' -> 'Panel: OFF' (screen: EditorScreen)", g.run("click Panel"));
            // Clicking the slider with the value 0 moves it to its lowest end, 0%.
            assertTrue(g.run("click Opacity 0").contains("'Opacity: 0%'"));
            assertTrue(g.run("click Theme").contains("'Theme: Minimal'"));
            // The file still holds showPanel true, as written at load, so edits change only the
            // live config until the editor is left.
            assertTrue(g.savedConfig().get("showPanel").getAsBoolean(), "not saved while editing");
            g.run("key escape");
            JsonObject saved = g.savedConfig();
            // Escape saves everything changed while editing.
            assertFalse(saved.get("showPanel").getAsBoolean());
            assertEquals("MINIMAL", saved.get("theme").getAsString());
            // Choosing the Minimal theme also set align LEFT and opacity 0, values that were never
            // edited directly.
            assertEquals("LEFT", saved.get("align").getAsString(), "theme preset applied");
            assertEquals(0.0, saved.get("opacity").getAsDouble(), 1e-6, "preset opacity");
        }
    }

    @Test
    void worldPageAndCompactListScroll() {
        try (Game g = Game.start(dir, null)) {
            g.run("key ;");
            // The compact list shows only a band of its rows; "Reset layout" starts below that
            // band.
            assertFalse(g.guiTexts().contains("Reset layout"), "below the visible band of the compact list");
            // Scrolling 20 notches down at (370, 100) brings the row into view; scrolling 20 up
            // returns the list to where it was before the page buttons are clicked.
            g.run("scroll 370 100 -20");
            assertTrue(g.guiTexts().contains("Reset layout"));
            g.run("scroll 370 100 20");
            g.run("click World settings");
            g.run("click World mode");
            g.run("click HUD settings"); // the page shown last is kept for the next opening
            g.run("click Done");
            // Done saves as Escape does; world mode, on when no config is written, was turned off.
            assertFalse(g.savedConfig().get("worldMode").getAsBoolean());
        }
    }

    @Test
    void draggingAndScrollingTheLyricsPlaceAndSizeThem() {
        try (Game g = Game.start(dir, null)) {
            g.run("key ;");
            // The rect is read as x, y, width, height, so its centre is where the drag grabs the
            // lyrics.
            float[] lr = LyricsHud.get().renderer.lyricsRect;
            double cx = lr[0] + lr[2] / 2, cy = lr[1] + lr[3] / 2;
            // Moves the lyrics 60 px left and 80 px up.
            g.run("drag " + cx + " " + cy + " " + (cx - 60) + " " + (cy - 80));
            // One notch up, over the lyrics' new position, changes their scale.
            g.run("scroll " + (cx - 60) + " " + (cy - 80) + " 1");
            g.run("key escape");
            JsonObject saved = g.savedConfig();
            // Positions are saved as fractions of the 427 x 240 GUI: 0.5 - 60/427 ≈ 0.3595 for x,
            // and 0.62 - 80/240 ≈ 0.2867 for y.
            assertEquals(0.5 - 60 / 427.0, saved.get("lyricsX").getAsDouble(), 0.01);
            assertEquals(0.62 - 80 / 240.0, saved.get("lyricsY").getAsDouble(), 0.01);
            assertEquals(1.05, saved.get("lyricsScale").getAsDouble(), 1e-4);
        }
    }
}
