/*
 * Stand-in for Minecraft's WorldPresets: the built-in world types.
 */
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.levelgen.WorldDimensions;

/** World presets. */
public final class WorldPresets {
    public static WorldDimensions createNormalWorldDimensions(HolderLookup.Provider registries) {
        return new WorldDimensions("normal");
    }

    private WorldPresets() {}
}
