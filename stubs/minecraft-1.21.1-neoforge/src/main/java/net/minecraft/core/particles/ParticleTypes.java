/*
 * Stand-in for Minecraft's ParticleTypes: the particle kinds the mod spawns.
 */
package net.minecraft.core.particles;

/** Particle kinds. */
public final class ParticleTypes {
    public static final SimpleParticleType END_ROD = new SimpleParticleType("end_rod");
    public static final SimpleParticleType NOTE = new SimpleParticleType("note");
    public static final SimpleParticleType WAX_ON = new SimpleParticleType("wax_on");
    public static final SimpleParticleType ELECTRIC_SPARK = new SimpleParticleType("electric_spark");

    private ParticleTypes() {}
}
