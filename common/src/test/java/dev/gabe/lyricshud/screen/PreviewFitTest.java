/*
 * Checks that PreviewFit shrinks a preview into a space with a margin and a lower scale limit, and
 * that PlacementOffsets orders candidate offsets by side.
 */
package dev.gabe.lyricshud.screen;

import static org.junit.jupiter.api.Assertions.*;

import dev.gabe.lyricshud.render.PlacementOffsets;

import org.junit.jupiter.api.Test;

class PreviewFitTest {
    @Test
    void previewShrinksToFitButStaysLegible() {
        assertEquals(new PreviewFit(0.7f, 20, 20), PreviewFit.fit(400, 200, 300, 300, 20));
        assertEquals(new PreviewFit(1f, 0, 0), PreviewFit.fit(100, 100, 300, 300, 20));
        // A 4000-wide preview would need a far smaller scale, but the scale stops at 0.2.
        assertEquals(0.2f, PreviewFit.fit(4000, 200, 300, 300, 20).scale());
        assertTrue(new PreviewFit(0.7f, 20, 20).clearOf(400, 200, 300, 160));
        assertFalse(new PreviewFit(0.7f, 20, 20).clearOf(400, 200, 299, 160));
    }

    @Test
    void placementTriesTheGivenSideFirst() {
        assertArrayEquals(new double[]{0.5, -0.5, 0.0}, PlacementOffsets.narrow(0.5));
        assertArrayEquals(new double[]{-1.2, 1.2, -1.8, 1.8}, PlacementOffsets.wide(-0.3));
        assertArrayEquals(new double[]{1.2, -1.2, 1.8, -1.8}, PlacementOffsets.wide(0));
    }
}
