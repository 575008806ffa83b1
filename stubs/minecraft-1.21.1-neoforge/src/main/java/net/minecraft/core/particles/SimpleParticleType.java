/*
 * Stand-in for Minecraft's SimpleParticleType: a particle kind with no settings.
 */
package net.minecraft.core.particles;

/** A particle kind known by name. */
public class SimpleParticleType implements ParticleOptions {
    private final String name;

    public SimpleParticleType(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return name; }
}
