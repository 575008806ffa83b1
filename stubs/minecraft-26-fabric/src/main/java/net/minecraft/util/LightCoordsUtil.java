/*
 * Stand-in for Minecraft 26.x's LightCoordsUtil: block and sky light (0 to 15 each) packed into one
 * int, and the packed light of a block in a level.
 */
package net.minecraft.util;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;

/** Packed light coordinates. */
public final class LightCoordsUtil {
    public static final int FULL_BRIGHT = 0xF000F0;

    private LightCoordsUtil() {
    }

    public static int pack(int block, int sky) {
        return block << 4 | sky << 20;
    }

    public static int block(int packed) {
        return (packed & 0xFFFF) >> 4;
    }

    public static int sky(int packed) {
        return packed >>> 20 & 0xFFFF;
    }

    /** The brighter of each channel. */
    public static int max(int a, int b) {
        return pack(Math.max(block(a), block(b)), Math.max(sky(a), sky(b)));
    }

    public static int getLightCoords(ClientLevel level, BlockPos pos) {
        return pack(level.getBlockLight(pos), level.getSkyLight(pos));
    }
}
