/*
 * Stand-in for Minecraft's Difficulty.
 */
package net.minecraft.world;

/** The world difficulty. */
public enum Difficulty { PEACEFUL, EASY, NORMAL, HARD }
