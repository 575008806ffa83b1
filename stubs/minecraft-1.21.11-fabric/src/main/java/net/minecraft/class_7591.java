/*
 * Stand-in for Minecraft 1.21.11's GuiMessageTag (intermediary class_7591): the marker shown
 * beside a chat message.
 */
package net.minecraft;

/** A chat message marker. */
public final class class_7591 {
}
