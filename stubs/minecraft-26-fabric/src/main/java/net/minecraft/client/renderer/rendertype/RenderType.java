/*
 * Stand-in for Minecraft 26.x's RenderType: how a piece of world geometry is drawn, known by its
 * name and texture.
 */
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

/** A way to draw geometry. */
public final class RenderType {
    private final String name;
    private final Identifier texture;

    public RenderType(String name, Identifier texture) {
        this.name = name;
        this.texture = texture;
    }

    @Override
    public String toString() {
        return name + "[" + texture + "]";
    }
}
