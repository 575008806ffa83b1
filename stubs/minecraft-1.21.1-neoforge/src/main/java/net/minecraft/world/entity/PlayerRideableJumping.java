/*
 * Stand-in for Minecraft's PlayerRideableJumping: a mount whose jump bar replaces the XP bar.
 */
package net.minecraft.world.entity;

/** A vehicle the player can make jump; the stand-in world has none. */
public interface PlayerRideableJumping {
}
