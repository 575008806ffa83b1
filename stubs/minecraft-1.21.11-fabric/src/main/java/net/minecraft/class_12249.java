/*
 * Stand-in for Minecraft 1.21.11's RenderTypes (intermediary class_12249): the render types for a
 * texture that the mod draws quads with.
 */
package net.minecraft;

/** Render type factories. */
public final class class_12249 {
    /** Translucent entity geometry with the given texture. */
    public static class_1921 method_76000(class_2960 texture) {
        return new class_1921("entity_translucent " + texture);
    }

    private class_12249() {
    }
}
