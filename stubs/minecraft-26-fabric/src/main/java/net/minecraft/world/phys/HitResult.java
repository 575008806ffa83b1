/*
 * Stand-in for Minecraft 26.x's HitResult: where a ray cast ended and whether it hit anything.
 */
package net.minecraft.world.phys;

/** The end of a ray cast. */
public abstract class HitResult {
    protected final Vec3 location;

    protected HitResult(Vec3 location) {
        this.location = location;
    }

    public Vec3 getLocation() {
        return location;
    }

    public abstract Type getType();

    /** What the ray met. */
    public enum Type {
        MISS, BLOCK, ENTITY
    }
}
