/*
 * Stand-in for Minecraft's GameType: the game modes.
 */
package net.minecraft.world.level;

/** Survival, creative, adventure or spectator. */
public enum GameType { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
