/*
 * Stand-in for Minecraft's HitResult: where a ray cast ended.
 */
package net.minecraft.world.phys;

/** The end point of a cast and what kind of thing it hit there. */
public abstract class HitResult {
    protected final Vec3 location;

    protected HitResult(Vec3 location) {
        this.location = location;
    }

    public Vec3 getLocation() { return location; }

    public abstract Type getType();

    /** What a cast ran into. */
    public enum Type { MISS, BLOCK, ENTITY }
}
