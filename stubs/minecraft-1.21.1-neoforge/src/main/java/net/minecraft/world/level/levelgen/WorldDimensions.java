/*
 * Stand-in for Minecraft's WorldDimensions: the dimensions a new world generates, by preset.
 */
package net.minecraft.world.level.levelgen;

/** The generated dimensions, named by their preset. */
public record WorldDimensions(String preset) {
}
