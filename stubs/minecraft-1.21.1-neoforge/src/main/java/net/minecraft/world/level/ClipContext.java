/*
 * Stand-in for Minecraft's ClipContext: the segment and rules of a block ray cast.
 */
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** A cast from one point to another against block collision shapes. */
public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
    }

    public Vec3 getFrom() { return from; }
    public Vec3 getTo() { return to; }

    /** Which block shape the cast tests; the stand-in world has collision shapes only. */
    public enum Block { COLLIDER }

    /** Whether fluids stop the cast; the stand-in world has no fluids. */
    public enum Fluid { NONE, ANY }
}
