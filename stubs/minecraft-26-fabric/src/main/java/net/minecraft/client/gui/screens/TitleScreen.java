/*
 * Stand-in for Minecraft 26.x's TitleScreen: the main menu shown when no world is loaded.
 */
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** The main menu. */
public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.literal("Minecraft"));
    }

    /** Escape does not leave the main menu. */
    @Override
    public void onClose() {
    }
}
