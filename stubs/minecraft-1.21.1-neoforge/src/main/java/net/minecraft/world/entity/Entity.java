/*
 * Stand-in for Minecraft's Entity: position, facing and the tick counter of a thing in the world.
 */
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

/** Something in the world with a position, a facing and an age in ticks. */
public abstract class Entity {
    /** Ticks this entity has existed. */
    public int tickCount;
    private double x, y, z;
    private float yRot, xRot;
    private boolean invisible;

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public boolean isInvisible() { return invisible; }

    /** Height of the bounding box, in blocks. */
    public float getBbHeight() { return 1.8f; }

    public float getEyeHeight() { return 1.62f; }

    public Vec3 getEyePosition() { return new Vec3(x, y + getEyeHeight(), z); }

    /** Moves the entity and sets its facing in degrees (yaw 0 faces +Z, pitch down is positive). */
    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yRot = yRot;
        this.xRot = xRot;
    }

    /** One game tick. */
    public void tick() { tickCount++; }
}
