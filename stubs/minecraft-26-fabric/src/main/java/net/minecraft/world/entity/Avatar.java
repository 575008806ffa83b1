/*
 * Stand-in for Minecraft 26.x's Avatar: the player-shaped living entities (players and mannequins)
 * that the avatar renderer draws.
 */
package net.minecraft.world.entity;

import java.util.UUID;

/** A player-shaped entity. */
public abstract class Avatar extends LivingEntity {
    protected Avatar(UUID uuid) {
        super(uuid);
    }

    /** The name shown above its head. */
    public abstract String getScoreboardName();

    public boolean isCrouching() {
        return false;
    }
}
