/*
 * Builds ordered lists of horizontal offsets to try when placing a line beside the character. One
 * list mirrors a given offset and ends centred, and the other alternates sides for each fixed
 * distance.
 */
package dev.gabe.lyricshud.render;

/**
 * Candidate horizontal offsets for placing a line beside the character.
 */
public final class PlacementOffsets {
    // Distances tried on each side, nearest first.
    static final double[] WIDE = { 1.2, 1.8 };

    private PlacementOffsets() {}

    /**
     * Try the given side, then the mirrored side, then centred.
     */
    public static double[] narrow(double side) {
        return new double[] { side, -side, 0.0 };
    }

    /**
     * For each distance in WIDE, try the side given by the sign of
     * {@code side} first, then the opposite side at the same distance.
     */
    public static double[] wide(double side) {
        // Only the sign of side is used, and zero counts as positive. A side of -0.3 gives {-1.2,
        // 1.2, -1.8, 1.8}.
        double s = side < 0 ? -1 : 1;
        double[] out = new double[WIDE.length * 2];
        for (int i = 0; i < WIDE.length; i++) {
            out[i * 2]     = s * WIDE[i];
            out[i * 2 + 1] = -s * WIDE[i];
        }
        return out;
    }
}
