/*
 * Stand-in for Minecraft 26.x's LivingEntity: an entity that can be hurt, remembers the mob it last
 * hurt and when, and can glide.
 */
package net.minecraft.world.entity;

import java.util.UUID;

/** A creature or player. */
public abstract class LivingEntity extends Entity {
    /** Ticks of the red hurt flash left. */
    public int hurtTime;
    private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;
    private boolean fallFlying;

    protected LivingEntity(UUID uuid) {
        super(uuid);
    }

    public LivingEntity getLastHurtMob() {
        return lastHurtMob;
    }

    public int getLastHurtMobTimestamp() {
        return lastHurtMobTimestamp;
    }

    /** Hits a mob: remembers it and the tick of the hit. */
    public void setLastHurtMob(LivingEntity mob) {
        lastHurtMob = mob;
        lastHurtMobTimestamp = tickCount;
    }

    public boolean isFallFlying() {
        return fallFlying;
    }

    @Override
    public void tick() {
        super.tick();
        if (hurtTime > 0) hurtTime--;
    }
}
