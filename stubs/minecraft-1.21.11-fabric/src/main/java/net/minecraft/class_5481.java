/*
 * Stand-in for Minecraft 1.21.11's FormattedCharSequence (intermediary class_5481): text ready to
 * draw.
 */
package net.minecraft;

/** Text ready to draw. */
public record class_5481(String text) {
}
