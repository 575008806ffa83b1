/*
 * Stand-in for Minecraft 26.x's OverlayTexture: the packed overlay value meaning no hurt or flash
 * tint.
 */
package net.minecraft.client.renderer.texture;

/** Overlay coordinates. */
public final class OverlayTexture {
    public static final int NO_OVERLAY = 10 << 16;

    private OverlayTexture() {
    }
}
