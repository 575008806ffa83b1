/*
 * Stand-in for Minecraft's OverlayTexture: the hurt/flash overlay coordinates.
 */
package net.minecraft.client.renderer.texture;

/** Overlay coordinates; NO_OVERLAY leaves colours untouched. */
public final class OverlayTexture {
    public static final int NO_OVERLAY = 10 << 16;

    private OverlayTexture() {}
}
