/*
 * Stand-in for Minecraft 26.x's ParticleTypes: the particle kinds the mod spawns.
 */
package net.minecraft.core.particles;

/** Particle kinds. */
public final class ParticleTypes {
    public static final SimpleParticleType END_ROD = new SimpleParticleType("minecraft:end_rod");
    public static final SimpleParticleType NOTE = new SimpleParticleType("minecraft:note");
    public static final SimpleParticleType WAX_ON = new SimpleParticleType("minecraft:wax_on");
    public static final SimpleParticleType ELECTRIC_SPARK = new SimpleParticleType("minecraft:electric_spark");

    private ParticleTypes() {
    }
}
