/*
 * Stand-in for Minecraft's AbstractTexture: anything the texture manager can hold.
 */
package net.minecraft.client.renderer.texture;

/** A texture; nothing is uploaded, so closing one frees nothing. */
public abstract class AbstractTexture implements AutoCloseable {
    @Override
    public void close() {}
}
