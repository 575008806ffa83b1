/*
 * Stand-in for Minecraft 1.21.11's OverlayTexture (intermediary class_4608): the overlay
 * coordinate for no hurt or flash tint.
 */
package net.minecraft;

/** Overlay coordinates. */
public final class class_4608 {
    /** No overlay. */
    public static final int field_21444 = 10 << 16;

    private class_4608() {
    }
}
