/*
 * Stand-in for Minecraft's LayeredDraw: the HUD drawn as an ordered list of layers.
 */
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;

/** Holder of the layer type. */
public class LayeredDraw {
    /** One HUD layer. */
    public interface Layer {
        void render(GuiGraphics guiGraphics, DeltaTracker deltaTracker);
    }
}
