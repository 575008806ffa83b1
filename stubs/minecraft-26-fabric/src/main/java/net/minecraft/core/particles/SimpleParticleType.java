/*
 * Stand-in for Minecraft 26.x's SimpleParticleType: a particle kind without settings.
 */
package net.minecraft.core.particles;

/** A plain particle kind, known by name. */
public final class SimpleParticleType implements ParticleOptions {
    private final String name;

    SimpleParticleType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
