/*
 * Stand-in for Fabric API's WorldRenderContext: what a world render callback draws with.
 */
package net.fabricmc.fabric.api.client.rendering.v1.world;

import net.minecraft.class_11659;
import net.minecraft.class_4587;

/** The pose stack and submit queue of the world being rendered. */
public interface WorldRenderContext {
    class_4587 matrices();

    class_11659 commandQueue();
}
