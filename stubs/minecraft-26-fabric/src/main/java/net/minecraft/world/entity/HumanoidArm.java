/*
 * Stand-in for Minecraft 26.x's HumanoidArm: the player's main hand setting.
 */
package net.minecraft.world.entity;

/** Left or right. */
public enum HumanoidArm {
    LEFT, RIGHT
}
