/*
 * Stand-in for Minecraft 1.21.11's BlockState (intermediary class_2680): air or a solid block.
 */
package net.minecraft;

/** The state of one block. */
public final class class_2680 {
    static final class_2680 AIR = new class_2680("air", class_265.EMPTY);
    static final class_2680 GRASS_BLOCK = new class_2680("grass_block", class_265.BLOCK);

    private final String name;
    private final class_265 shape;

    private class_2680(String name, class_265 shape) {
        this.name = name;
        this.shape = shape;
    }

    /** Whether this is air. */
    public boolean method_26215() {
        return this == AIR;
    }

    /** The collision shape at a position. */
    public class_265 method_26220(class_1920 level, class_2338 pos) {
        return shape;
    }

    @Override
    public String toString() {
        return name;
    }
}
