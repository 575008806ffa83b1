/*
 * Stand-in for Minecraft's HolderLookup: access to the game registries.
 */
package net.minecraft.core;

/** Registry lookups. */
public interface HolderLookup {
    /** Lookups for every registry; the stand-in has no registries to look in. */
    interface Provider {
    }
}
