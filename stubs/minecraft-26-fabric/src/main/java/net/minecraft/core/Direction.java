/*
 * Stand-in for Minecraft 26.x's Direction: the six block faces, their axes and unit normals.
 */
package net.minecraft.core;

import net.minecraft.world.phys.Vec3;

/** A face direction. */
public enum Direction {
    DOWN(Axis.Y, 0, -1, 0), UP(Axis.Y, 0, 1, 0), NORTH(Axis.Z, 0, 0, -1), SOUTH(Axis.Z, 0, 0, 1),
    WEST(Axis.X, -1, 0, 0), EAST(Axis.X, 1, 0, 0);

    private final Axis axis;
    private final Vec3 normal;

    Direction(Axis axis, int x, int y, int z) {
        this.axis = axis;
        this.normal = new Vec3(x, y, z);
    }

    public Axis getAxis() {
        return axis;
    }

    public Vec3 getUnitVec3() {
        return normal;
    }

    public Direction getOpposite() {
        return values()[ordinal() ^ 1];
    }

    /** The three axes. */
    public enum Axis {
        X, Y, Z
    }
}
