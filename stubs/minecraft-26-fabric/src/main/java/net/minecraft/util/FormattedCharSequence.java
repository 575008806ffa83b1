/*
 * Stand-in for Minecraft 26.x's FormattedCharSequence: text laid out for drawing, here its plain
 * characters.
 */
package net.minecraft.util;

/** Drawable text. */
public record FormattedCharSequence(String text) {
}
