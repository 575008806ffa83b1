/*
 * Stand-in for Minecraft 26.x's Hud: the in-game HUD, hidden while the F1 option is on.
 */
package net.minecraft.client.gui;

import net.minecraft.client.Options;

/** The in-game HUD. */
public class Hud {
    private final Options options;

    public Hud(Options options) {
        this.options = options;
    }

    public boolean isHidden() {
        return options.hideGui;
    }
}
