/*
 * Stand-in for Minecraft 26.x's LocalPlayer: the player this client controls.
 */
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

/** The user's own player. */
public class LocalPlayer extends AbstractClientPlayer {
    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    /** The ridden entity that jumps (a horse), null on foot: the stand-in has no mounts. */
    public Entity jumpableVehicle() {
        return null;
    }
}
