/*
 * Stand-in for Fabric API's ClientLifecycleEvents: CLIENT_STOPPING runs when the game shuts down.
 */
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;

/** Client lifecycle events. */
public final class ClientLifecycleEvents {
    public static final Event<ClientStopping> CLIENT_STOPPING =
            new Event<>(cbs -> client -> cbs.forEach(cb -> cb.onClientStopping(client)));

    /** Called when the client begins to shut down. */
    public interface ClientStopping {
        void onClientStopping(class_310 client);
    }

    private ClientLifecycleEvents() {
    }
}
