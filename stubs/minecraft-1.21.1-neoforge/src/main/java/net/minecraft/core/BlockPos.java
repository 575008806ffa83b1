/*
 * Stand-in for Minecraft's BlockPos: the integer position of one block.
 */
package net.minecraft.core;

/** A block position; the block at (x, y, z) spans x..x+1, y..y+1, z..z+1. */
public class BlockPos extends Vec3i {
    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    /** The block containing the point. */
    public static BlockPos containing(Position p) {
        return containing(p.x(), p.y(), p.z());
    }

    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }
}
