/*
 * Stand-in for Minecraft's PauseScreen: the game menu Escape opens in a world.
 */
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** The game menu. */
public class PauseScreen extends Screen {
    public PauseScreen(boolean showPauseMenu) {
        super(Component.literal("Game Menu"));
    }
}
