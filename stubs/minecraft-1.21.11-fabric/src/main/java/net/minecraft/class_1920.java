/*
 * Stand-in for Minecraft 1.21.11's BlockAndTintGetter (intermediary class_1920): a world that
 * answers block lookups.
 */
package net.minecraft;

/** Reads blocks of a world. */
public interface class_1920 {
    /** The block state at a position. */
    class_2680 method_8320(class_2338 pos);
}
