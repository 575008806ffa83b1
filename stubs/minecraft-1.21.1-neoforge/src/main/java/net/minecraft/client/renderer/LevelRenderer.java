/*
 * Stand-in for Minecraft's LevelRenderer: here only its light lookup.
 */
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;

/** The level renderer's static helpers. */
public final class LevelRenderer {
    /** Packed light at the position, read from the level's sky and block channels. */
    public static int getLightColor(BlockAndTintGetter level, BlockPos pos) {
        return LightTexture.pack(level.getBrightness(LightLayer.BLOCK, pos), level.getBrightness(LightLayer.SKY, pos));
    }

    private LevelRenderer() {}
}
