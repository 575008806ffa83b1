/*
 * Stand-in for Minecraft's LocalPlayer: the player this client controls.
 */
package net.minecraft.client.player;

import net.minecraft.world.entity.PlayerRideableJumping;

/** The client's own player. */
public class LocalPlayer extends AbstractClientPlayer {
    public LocalPlayer(String name) {
        super(name);
    }

    /** The mount whose jump bar is showing; the stand-in player rides nothing. */
    public PlayerRideableJumping jumpableVehicle() { return null; }
}
