/*
 * Stand-in for Minecraft 1.21.11's VoxelShape (intermediary class_265): the collision shape of a
 * block, here either a full cube or nothing.
 */
package net.minecraft;

/** A block's collision shape. */
public final class class_265 {
    static final class_265 EMPTY = new class_265(null);
    static final class_265 BLOCK = new class_265(new class_238(0, 0, 0, 1, 1, 1));

    private final class_238 bounds;

    private class_265(class_238 bounds) {
        this.bounds = bounds;
    }

    /** Whether the shape has no volume. */
    public boolean method_1110() {
        return bounds == null;
    }

    /** The bounding box, in block-local coordinates. */
    public class_238 method_1107() {
        if (bounds == null) throw new UnsupportedOperationException("No bounds for empty shape.");
        return bounds;
    }
}
