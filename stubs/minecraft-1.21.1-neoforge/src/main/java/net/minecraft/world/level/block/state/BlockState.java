/*
 * Stand-in for Minecraft's BlockState: a block kind that is air, a full solid cube, or a plant
 * without collision.
 */
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A named block state whose collision shape is a full cube or empty. */
public class BlockState {
    private static final VoxelShape CUBE = new VoxelShape(new AABB(0, 0, 0, 1, 1, 1));
    private static final VoxelShape EMPTY = new VoxelShape(null);
    private final String name;
    private final boolean solid;

    public BlockState(String name, boolean solid) {
        this.name = name;
        this.solid = solid;
    }

    public boolean isAir() { return name.equals("air"); }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return solid ? CUBE : EMPTY;
    }

    @Override
    public String toString() { return name; }
}
