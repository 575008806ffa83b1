/*
 * Stand-in for Minecraft 1.21.11's ParticleOptions (intermediary class_2394): a particle kind.
 */
package net.minecraft;

/** A particle kind, known by its id. */
public record class_2394(String id) {
}
