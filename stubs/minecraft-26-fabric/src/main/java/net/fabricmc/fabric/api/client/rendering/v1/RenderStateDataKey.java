/*
 * Stand-in for Fabric API's RenderStateDataKey: a typed slot for a mod's own data on a render
 * state.
 */
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.function.Supplier;

/** Names one piece of extra data a render state carries. */
public final class RenderStateDataKey<T> {
    private final Supplier<String> name;

    private RenderStateDataKey(Supplier<String> name) {
        this.name = name;
    }

    public static <T> RenderStateDataKey<T> create(Supplier<String> debugName) {
        return new RenderStateDataKey<>(debugName);
    }

    @Override
    public String toString() {
        return name.get();
    }
}
