/*
 * Stand-in for Fabric API's LevelRenderContext: what a level render event hands over, the pose
 * stack and the collector that takes this frame's world submits.
 */
package net.fabricmc.fabric.api.client.rendering.v1.level;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;

/** The level being rendered this frame. */
public interface LevelRenderContext {
    PoseStack poseStack();

    SubmitNodeCollector submitNodeCollector();
}
