/*
 * Stand-in for Minecraft's HumanoidArm: the main-hand setting.
 */
package net.minecraft.world.entity;

/** Left or right arm. */
public enum HumanoidArm { LEFT, RIGHT }
