/*
 * Stand-in for Minecraft 26.x's BlockPos: the whole-number position of one block.
 */
package net.minecraft.core;

import net.minecraft.world.phys.Vec3;

/** A block position. */
public record BlockPos(int getX, int getY, int getZ) {
    /** The block that holds the point. */
    public static BlockPos containing(Vec3 p) {
        return new BlockPos((int) Math.floor(p.x), (int) Math.floor(p.y), (int) Math.floor(p.z));
    }
}
