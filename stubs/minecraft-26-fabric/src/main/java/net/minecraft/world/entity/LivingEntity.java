/*
 * Stand-in for Minecraft 26.x's LivingEntity: an entity that can be hurt (and remembers by whom and
 * when) and can glide.
 */
package net.minecraft.world.entity;

import java.util.UUID;

/** A creature or player. */
public abstract class LivingEntity extends Entity {
    /** Ticks of the red hurt flash left. */
    public int hurtTime;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private boolean fallFlying;

    protected LivingEntity(UUID uuid) {
        super(uuid);
    }

    public LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    public int getLastHurtByMobTimestamp() {
        return lastHurtByMobTimestamp;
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
