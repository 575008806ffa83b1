/*
 * Stand-in for Minecraft's Direction: the six block faces and their axes.
 */
package net.minecraft.core;

/** A face direction with its unit normal. */
public enum Direction {
    DOWN(0, -1, 0, Axis.Y), UP(0, 1, 0, Axis.Y), NORTH(0, 0, -1, Axis.Z), SOUTH(0, 0, 1, Axis.Z),
    WEST(-1, 0, 0, Axis.X), EAST(1, 0, 0, Axis.X);

    private final Vec3i normal;
    private final Axis axis;

    Direction(int x, int y, int z, Axis axis) {
        this.normal = new Vec3i(x, y, z);
        this.axis = axis;
    }

    public Axis getAxis() { return axis; }
    public Vec3i getNormal() { return normal; }

    /** The direction along one axis, positive or negative. */
    public static Direction fromAxisAndSign(Axis axis, boolean positive) {
        return switch (axis) {
            case X -> positive ? EAST : WEST;
            case Y -> positive ? UP : DOWN;
            case Z -> positive ? SOUTH : NORTH;
        };
    }

    /** The three coordinate axes. */
    public enum Axis { X, Y, Z }
}
