/*
 * Stand-in for Minecraft 26.x's BlockHitResult: a ray cast that hit a block face, or missed.
 */
package net.minecraft.world.phys;

import net.minecraft.core.Direction;

/** A block hit: the point and the face, or a miss at the ray's end. */
public class BlockHitResult extends HitResult {
    private final Direction direction;
    private final boolean miss;

    public BlockHitResult(Vec3 location, Direction direction, boolean miss) {
        super(location);
        this.direction = direction;
        this.miss = miss;
    }

    public Direction getDirection() {
        return direction;
    }

    @Override
    public Type getType() {
        return miss ? Type.MISS : Type.BLOCK;
    }
}
