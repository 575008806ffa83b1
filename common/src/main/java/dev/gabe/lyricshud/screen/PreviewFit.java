/*
 * Computes one uniform scale and offset that shrink an sw by sh preview into the available area
 * minus margin m. It also tests whether the scaled result stays left of and above given edges.
 */
package dev.gabe.lyricshud.screen;

/**
 * Whether the live HUD preview fits and, if not, how small to draw it
 * so it does.
 */
public record PreviewFit(float scale, int x, int y) {
    public static PreviewFit fit(int sw, int sh, int availW, int availH, int m) {
        if (sw <= 0 || sh <= 0) return new PreviewFit(1f, 0, 0);
        // For example, a 400x200 preview in 300x300 with m = 20 gives k = min(0.7, 1.4) = 0.7,
        // drawn at (20, 20).
        float k = Math.min((float) (availW - m) / sw, (float) (availH - m) / sh);
        // Only shrinks, never grows.
        if (k >= 1f) return new PreviewFit(1f, 0, 0);
        // But never below something legible.
        return new PreviewFit(Math.max(0.2f, k), m, m);
    }

    /**
     * Is the preview drawn entirely left of {@code left} and above
     * {@code bottom}? Half a pixel of tolerance absorbs float rounding.
     */
    public boolean clearOf(int sw, int sh, int left, int bottom) {
        float eps = 0.5f;
        return x + sw * scale <= left + eps && y + sh * scale <= bottom + eps;
    }
}
