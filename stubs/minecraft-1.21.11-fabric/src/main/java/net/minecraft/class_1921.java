/*
 * Stand-in for Minecraft 1.21.11's RenderType (intermediary class_1921): how geometry is drawn,
 * known by its name.
 */
package net.minecraft;

/** A render type. */
public record class_1921(String name) {
}
