/*
 * Stand-in for Minecraft 26.x's MouseButtonInfo: which mouse button, and the modifier keys held.
 */
package net.minecraft.client.input;

/** A mouse button and modifiers. */
public record MouseButtonInfo(int button, int modifiers) {
}
