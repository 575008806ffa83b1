/*
 * Stand-in for Minecraft 26.x's VoxelShape: a block's collision shape, here either empty or one
 * box.
 */
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

/** A block-local shape. */
public final class VoxelShape {
    public static final VoxelShape EMPTY = new VoxelShape(null);
    public static final VoxelShape BLOCK = new VoxelShape(new AABB(0, 0, 0, 1, 1, 1));

    private final AABB box;

    private VoxelShape(AABB box) {
        this.box = box;
    }

    public boolean isEmpty() {
        return box == null;
    }

    /** The box around the shape, in block-local coordinates. */
    public AABB bounds() {
        if (box == null) throw new UnsupportedOperationException("No bounds for empty shape.");
        return box;
    }
}
