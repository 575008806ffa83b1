/*
 * Stand-in for Minecraft 26.x's GuiMessageTag: the marker shown beside a chat line.
 */
package net.minecraft.client.multiplayer.chat;

/** A chat line's side marker. */
public record GuiMessageTag(int indicatorColor, String text) {
    public static GuiMessageTag system() {
        return new GuiMessageTag(0xA0A0A0, "System");
    }
}
