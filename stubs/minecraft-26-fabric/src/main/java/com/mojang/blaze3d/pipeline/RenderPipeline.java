/*
 * Stand-in for Minecraft 26.x's RenderPipeline: only its name, which recorded draws carry.
 */
package com.mojang.blaze3d.pipeline;

/** A named way of drawing (shader, blending), identified by name alone here. */
public final class RenderPipeline {
    private final String name;

    public RenderPipeline(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
