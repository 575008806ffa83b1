/*
 * Stand-in for Minecraft 26.x's Entity: a thing in the level with a position, facing, size, id and
 * age in ticks.
 */
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

/** Something in the level. */
public abstract class Entity {
    /** Ticks since the entity was added. */
    public int tickCount;
    private final UUID uuid;
    private double x, y, z;
    private float yRot, xRot;
    private boolean invisible;

    protected Entity(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUUID() {
        return uuid;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public float getBbHeight() {
        return 1.8f;
    }

    public float getEyeHeight() {
        return 1.62f;
    }

    public boolean isInvisible() {
        return invisible;
    }

    /** One game tick of ageing. */
    public void tick() {
        tickCount++;
    }
}
