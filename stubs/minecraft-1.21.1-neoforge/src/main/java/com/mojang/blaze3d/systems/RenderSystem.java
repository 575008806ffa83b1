/*
 * Stand-in for Minecraft's RenderSystem: global render state; here only the blend switch.
 */
package com.mojang.blaze3d.systems;

/** Blend state; nothing is rasterised, so the state is only kept. */
public final class RenderSystem {
    private static boolean blend;

    public static void enableBlend() { blend = true; }
    public static void disableBlend() { blend = false; }
    public static void defaultBlendFunc() {}
    public static boolean isBlendEnabled() { return blend; }

    private RenderSystem() {}
}
