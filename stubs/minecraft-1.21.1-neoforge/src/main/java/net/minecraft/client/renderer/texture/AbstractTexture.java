/*
 * Stand-in for Minecraft's AbstractTexture: anything the texture manager can hold.
 */
package net.minecraft.client.renderer.texture;

/** A texture; released textures are closed. */
public abstract class AbstractTexture implements AutoCloseable {
    private boolean closed;

    public boolean isClosed() { return closed; }

    @Override
    public void close() { closed = true; }
}
