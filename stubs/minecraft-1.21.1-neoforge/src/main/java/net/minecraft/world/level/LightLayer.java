/*
 * Stand-in for Minecraft's LightLayer: sky light or block light.
 */
package net.minecraft.world.level;

/** The two light channels. */
public enum LightLayer { SKY, BLOCK }
