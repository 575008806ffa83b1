/*
 * Stand-in for NeoForge's ClientPlayerNetworkEvent: the client joining or leaving a world.
 */
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Connection events of the local player. */
public abstract class ClientPlayerNetworkEvent extends Event {
    /** The player is leaving the world or server. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
