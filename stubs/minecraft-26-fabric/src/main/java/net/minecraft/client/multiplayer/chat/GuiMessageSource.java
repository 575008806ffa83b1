/*
 * Stand-in for Minecraft 26.x's GuiMessageSource: who a chat line came from.
 */
package net.minecraft.client.multiplayer.chat;

/** The origin of a chat line. */
public enum GuiMessageSource {
    SYSTEM, PLAYER
}
