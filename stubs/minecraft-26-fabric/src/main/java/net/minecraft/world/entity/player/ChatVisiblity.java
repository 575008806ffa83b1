/*
 * Stand-in for Minecraft 26.x's ChatVisiblity: the chat option that shows all, only system, or no
 * messages.
 */
package net.minecraft.world.entity.player;

/** What chat shows. */
public enum ChatVisiblity {
    FULL, SYSTEM, HIDDEN
}
