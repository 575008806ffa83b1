/*
 * Stand-in for blaze3d's RenderPipeline: names the pipeline a GUI draw goes through.
 */
package com.mojang.blaze3d.pipeline;

import net.minecraft.class_2960;

/** A render pipeline, known by its id. */
public record RenderPipeline(class_2960 location) {
}
