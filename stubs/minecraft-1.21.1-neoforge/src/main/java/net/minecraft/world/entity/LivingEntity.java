/*
 * Stand-in for Minecraft's LivingEntity: hurt animation, the last mob it attacked, and elytra
 * flight.
 */
package net.minecraft.world.entity;

/** An entity that can be hurt and can attack. */
public abstract class LivingEntity extends Entity {
    /** Ticks left of the hurt animation; counts down from 10 after a hit. */
    public int hurtTime;
    private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;
    private boolean fallFlying;

    public LivingEntity getLastHurtMob() { return lastHurtMob; }
    public int getLastHurtMobTimestamp() { return lastHurtMobTimestamp; }
    public boolean isFallFlying() { return fallFlying; }

    /** Takes a hit: starts the hurt animation. */
    public void hurt() { hurtTime = 10; }

    @Override
    public void tick() {
        super.tick();
        if (hurtTime > 0) hurtTime--;
    }
}
