/*
 * Stand-in for Minecraft's DeltaTracker: the partial tick handed to renderers.
 */
package net.minecraft.client;

/** The fraction of a tick that has passed since the last one. */
public interface DeltaTracker {
    DeltaTracker ONE = runsNormally -> 1.0f;

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
