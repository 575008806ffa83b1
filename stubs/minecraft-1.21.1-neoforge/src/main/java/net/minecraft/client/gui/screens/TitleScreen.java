/*
 * Stand-in for Minecraft's TitleScreen: the main menu shown when no world is open.
 */
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** The main menu. */
public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.literal("Title Screen"));
    }
}
