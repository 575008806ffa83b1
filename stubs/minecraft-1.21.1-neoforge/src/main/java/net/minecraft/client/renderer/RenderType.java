/*
 * Stand-in for Minecraft's RenderType: how a batch of vertices is drawn, with its texture.
 */
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

/** A named draw setup bound to a texture. */
public class RenderType {
    private final String name;
    private final ResourceLocation texture;

    private RenderType(String name, ResourceLocation texture) {
        this.name = name;
        this.texture = texture;
    }

    /** Translucent, lit, textured entity geometry. */
    public static RenderType entityTranslucent(ResourceLocation texture) {
        return new RenderType("entity_translucent", texture);
    }

    @Override
    public String toString() { return name + "[" + texture + "]"; }
}
