/*
 * Stand-in for Minecraft's BlockAndTintGetter: blocks plus the light at each position.
 */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/** A block view that also reports light levels. */
public interface BlockAndTintGetter extends BlockGetter {
    /** Light of the given channel at the position, 0..15. */
    int getBrightness(LightLayer layer, BlockPos pos);
}
