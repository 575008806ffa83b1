/*
 * Stand-in for Fabric API's ClientLifecycleEvents: a callback while the client shuts down.
 */
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

/** Client start and stop callbacks. */
public final class ClientLifecycleEvents {
    public static final Event<ClientStopping> CLIENT_STOPPING = new Event<>(all -> mc -> all.forEach(l -> l.onClientStopping(mc)));

    private ClientLifecycleEvents() {
    }

    /** Runs once as the client begins to stop. */
    @FunctionalInterface
    public interface ClientStopping {
        void onClientStopping(Minecraft client);
    }
}
