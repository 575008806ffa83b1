/*
 * Stand-in for Minecraft's ChatComponent: the chat box's size rules.
 */
package net.minecraft.client.gui.components;

/** Chat sizes from the chat settings. */
public class ChatComponent {
    /** Pixel width for the chat width setting (0..1). */
    public static int getWidth(double width) {
        return (int) Math.floor(width * 280.0 + 40.0);
    }

    /** Pixel height for a chat height setting (0..1). */
    public static int getHeight(double height) {
        return (int) Math.floor(height * 160.0 + 20.0);
    }
}
