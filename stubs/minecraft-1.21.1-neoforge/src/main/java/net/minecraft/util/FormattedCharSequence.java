/*
 * Stand-in for Minecraft's FormattedCharSequence: text laid out for drawing.
 */
package net.minecraft.util;

/** The characters to draw, in order. */
public record FormattedCharSequence(String text) {
}
