/*
 * Stand-in for Minecraft 1.21.11's DeltaTracker (intermediary class_9779): frame timing handed to
 * HUD layers.
 */
package net.minecraft;

/** Frame timing. */
public final class class_9779 {
}
