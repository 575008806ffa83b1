/*
 * Stand-in for Minecraft 26.x's BlockState: one block as placed, here air or a full solid cube.
 */
package net.minecraft.world.level.block.state;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A placed block. */
public final class BlockState {
    private final String name;
    private final boolean solid;

    public BlockState(String name, boolean solid) {
        this.name = name;
        this.solid = solid;
    }

    public boolean isAir() {
        return !solid;
    }

    public VoxelShape getCollisionShape(ClientLevel level, BlockPos pos) {
        return solid ? VoxelShape.BLOCK : VoxelShape.EMPTY;
    }

    @Override
    public String toString() {
        return name;
    }
}
