/*
 * Stand-in for Minecraft 26.x's ParticleOptions: what kind of particle to spawn.
 */
package net.minecraft.core.particles;

/** A particle kind with its settings. */
public interface ParticleOptions {
}
