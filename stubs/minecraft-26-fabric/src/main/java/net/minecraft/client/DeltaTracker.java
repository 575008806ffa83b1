/*
 * Stand-in for Minecraft 26.x's DeltaTracker: how far the frame is between two game ticks.
 */
package net.minecraft.client;

/** Partial-tick time for a frame. */
@FunctionalInterface
public interface DeltaTracker {
    /** Always a whole tick. */
    DeltaTracker ONE = ignored -> 1.0F;

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
