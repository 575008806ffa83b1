/*
 * Stand-in for NeoForge's ClientTickEvent: posted around each client tick.
 */
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Before (Pre) and after (Post) each client tick. */
public abstract class ClientTickEvent extends Event {
    /** Before the tick. */
    public static class Pre extends ClientTickEvent {
    }

    /** After the tick. */
    public static class Post extends ClientTickEvent {
    }
}
