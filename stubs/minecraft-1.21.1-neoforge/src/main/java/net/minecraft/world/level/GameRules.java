/*
 * Stand-in for Minecraft's GameRules: a world's rules, all at their defaults.
 */
package net.minecraft.world.level;

/** Default game rules. */
public class GameRules {
}
