/*
 * Stand-in for Minecraft 26.x's Blocks: the two blocks the stand-in world is made of.
 */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

/** Block kinds. */
public final class Blocks {
    public static final BlockState AIR = new BlockState("minecraft:air", false);
    public static final BlockState STONE = new BlockState("minecraft:stone", true);

    private Blocks() {
    }
}
