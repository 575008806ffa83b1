/*
 * Stand-in for Minecraft 1.21.11's LightTexture (intermediary class_765): packing block and sky
 * light into one lightmap coordinate.
 */
package net.minecraft;

/** Packed light coordinates. */
public final class class_765 {
    /** Packs block and sky light (0..15 each). */
    public static int method_23687(int block, int sky) {
        return block << 4 | sky << 20;
    }

    /** The block light of a packed value. */
    public static int method_24186(int packed) {
        return (packed & 0xFFFF) >> 4;
    }

    /** The sky light of a packed value. */
    public static int method_24187(int packed) {
        return packed >>> 20 & 15;
    }

    private class_765() {
    }
}
