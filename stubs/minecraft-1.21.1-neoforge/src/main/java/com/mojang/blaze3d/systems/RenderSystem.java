/*
 * Stand-in for Minecraft's RenderSystem: the blend switches the mod calls.
 */
package com.mojang.blaze3d.systems;

/** Blend state; nothing is rasterised, so the switches do nothing. */
public final class RenderSystem {
    public static void enableBlend() {}
    public static void disableBlend() {}
    public static void defaultBlendFunc() {}

    private RenderSystem() {}
}
