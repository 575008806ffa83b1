/*
 * Stand-in for Fabric API's RenderStateDataKey: a typed key for extra data a mod keeps on an
 * entity render state.
 */
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.function.Supplier;

/** A key for mod data on a render state. */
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
