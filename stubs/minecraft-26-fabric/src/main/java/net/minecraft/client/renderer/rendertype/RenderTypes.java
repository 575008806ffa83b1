/*
 * Stand-in for Minecraft 26.x's RenderTypes: the render type factories the mod uses.
 */
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

/** Render type factories. */
public final class RenderTypes {
    private RenderTypes() {
    }

    /** Textured, lit, see-through entity geometry. */
    public static RenderType entityTranslucent(Identifier texture) {
        return new RenderType("entity_translucent", texture);
    }
}
