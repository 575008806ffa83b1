/*
 * Stand-in for Minecraft 1.21.11's ParticleTypes (intermediary class_2398): the particle kinds the
 * mod spawns.
 */
package net.minecraft;

/** Particle kinds. */
public final class class_2398 {
    public static final class_2394 field_11207 = new class_2394("minecraft:end_rod");
    public static final class_2394 field_11224 = new class_2394("minecraft:note");
    public static final class_2394 field_29642 = new class_2394("minecraft:wax_on");
    public static final class_2394 field_29644 = new class_2394("minecraft:electric_spark");

    private class_2398() {
    }
}
