/*
 * Stand-in for Minecraft's ChatVisiblity (spelled as the game spells it): the chat setting.
 */
package net.minecraft.world.entity.player;

/** Which chat messages are shown. */
public enum ChatVisiblity { FULL, SYSTEM, HIDDEN }
