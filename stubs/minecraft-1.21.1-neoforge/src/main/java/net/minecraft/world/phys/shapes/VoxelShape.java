/*
 * Stand-in for Minecraft's VoxelShape: a block's shape, here one box or nothing.
 */
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

/** A block-local shape: one box in 0..1 block coordinates, or empty when the box is null. */
public class VoxelShape {
    private final AABB box;

    public VoxelShape(AABB box) {
        this.box = box;
    }

    public boolean isEmpty() { return box == null; }

    /** The bounding box in block-local coordinates; an empty shape has none. */
    public AABB bounds() {
        if (box == null) throw new UnsupportedOperationException("No bounds for empty shape.");
        return box;
    }
}
