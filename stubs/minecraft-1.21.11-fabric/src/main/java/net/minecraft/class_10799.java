/*
 * Stand-in for Minecraft 1.21.11's RenderPipelines (intermediary class_10799): the pipeline GUI
 * textures are drawn with.
 */
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

/** Render pipelines. */
public final class class_10799 {
    /** Textured GUI quads. */
    public static final RenderPipeline field_56883 = new RenderPipeline(class_2960.method_60656("pipeline/gui_textured"));

    private class_10799() {
    }
}
