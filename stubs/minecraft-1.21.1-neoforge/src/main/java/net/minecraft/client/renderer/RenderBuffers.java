/*
 * Stand-in for Minecraft's RenderBuffers: the shared buffer source of the frame.
 */
package net.minecraft.client.renderer;

/** Holds the frame's buffer source. */
public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();

    public MultiBufferSource.BufferSource bufferSource() { return bufferSource; }
}
