/*
 * Stand-in for Fabric API's WorldRenderEvents: BEFORE_ENTITIES runs in each world frame before the
 * entities are drawn.
 */
package net.fabricmc.fabric.api.client.rendering.v1.world;

import net.fabricmc.fabric.api.event.Event;

/** World render events. */
public final class WorldRenderEvents {
    public static final Event<BeforeEntities> BEFORE_ENTITIES =
            new Event<>(cbs -> ctx -> cbs.forEach(cb -> cb.beforeEntities(ctx)));

    /** Called before the entities of a world frame are drawn. */
    public interface BeforeEntities {
        void beforeEntities(WorldRenderContext context);
    }

    private WorldRenderEvents() {
    }
}
