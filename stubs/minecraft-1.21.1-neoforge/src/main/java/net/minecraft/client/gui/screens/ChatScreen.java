/*
 * Stand-in for Minecraft's ChatScreen: the open chat with its input line.
 */
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** The chat input; the world stays visible behind it. */
public class ChatScreen extends Screen {
    private final String initial;

    public ChatScreen(String initial) {
        super(Component.literal("Chat screen"));
        this.initial = initial;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(2, height - 14, width - 2, height - 2, 0x80000000);
        g.drawString(font, initial + "_", 4, height - 12, 0xFFE0E0E0, true);
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
