/*
 * Stand-in for Minecraft 26.x's RenderPipelines: the pipeline GUI textures and sprites are drawn
 * with.
 */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;

/** The game's render pipelines. */
public final class RenderPipelines {
    public static final RenderPipeline GUI_TEXTURED = new RenderPipeline("minecraft:pipeline/gui_textured");

    private RenderPipelines() {
    }
}
