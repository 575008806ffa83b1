/*
 * Stand-in for Minecraft 26.x's PlayerTabOverlay: the player list shown while Tab is held, which
 * names each entry by its account name.
 */
package net.minecraft.client.gui.components;

import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

/** The Tab player list. */
public class PlayerTabOverlay {
    /** The name a list entry shows. */
    public Component getNameForDisplay(PlayerInfo info) {
        return Component.literal(info.getProfile().name());
    }
}
