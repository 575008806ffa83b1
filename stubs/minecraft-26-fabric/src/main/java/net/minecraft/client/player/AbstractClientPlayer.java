/*
 * Stand-in for Minecraft 26.x's AbstractClientPlayer: a player as the client knows it, in its
 * client level.
 */
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

/** A player seen by this client. */
public abstract class AbstractClientPlayer extends Player {
    private final ClientLevel level;

    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(profile);
        this.level = level;
    }
}
