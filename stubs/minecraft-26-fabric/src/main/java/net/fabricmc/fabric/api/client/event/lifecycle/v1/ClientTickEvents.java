/*
 * Stand-in for Fabric API's ClientTickEvents: a callback at the end of every client tick.
 */
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

/** Client tick callbacks. */
public final class ClientTickEvents {
    public static final Event<EndTick> END_CLIENT_TICK = new Event<>(all -> mc -> all.forEach(l -> l.onEndTick(mc)));

    private ClientTickEvents() {
    }

    /** Runs after the game's own tick work. */
    @FunctionalInterface
    public interface EndTick {
        void onEndTick(Minecraft client);
    }
}
