/*
 * Stand-in for Minecraft 26.x's AbstractTexture: a texture the texture manager holds.
 */
package net.minecraft.client.renderer.texture;

/** A loaded texture. */
public abstract class AbstractTexture implements AutoCloseable {
    @Override
    public void close() {
    }
}
