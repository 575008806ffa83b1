/*
 * Stand-in for Fabric API's LevelRenderEvents: the point of the level render where mods add their
 * own submits next to those of entities and particles.
 */
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;

/** Level render callbacks. */
public final class LevelRenderEvents {
    public static final Event<CollectSubmits> COLLECT_SUBMITS = new Event<>(all -> ctx -> all.forEach(l -> l.collectSubmits(ctx)));

    private LevelRenderEvents() {
    }

    /** Runs once per frame while the level's submits are gathered. */
    @FunctionalInterface
    public interface CollectSubmits {
        void collectSubmits(LevelRenderContext context);
    }
}
