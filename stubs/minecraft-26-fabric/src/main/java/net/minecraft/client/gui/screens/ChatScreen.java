/*
 * Stand-in for Minecraft 26.x's ChatScreen: the open chat box, during which the chat shows its
 * whole history. Escape closes it.
 */
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** The chat box. */
public class ChatScreen extends Screen {
    public ChatScreen(String initial) {
        super(Component.literal("Chat"));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** The world stays undimmed behind the chat box. */
    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
    }
}
