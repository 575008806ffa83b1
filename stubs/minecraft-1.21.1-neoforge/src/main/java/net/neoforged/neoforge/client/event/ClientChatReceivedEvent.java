/*
 * Stand-in for NeoForge's ClientChatReceivedEvent: a chat message arrived; cancelling it keeps
 * it out of the chat.
 */
package net.neoforged.neoforge.client.event;

import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** A received chat message and who sent it. */
public class ClientChatReceivedEvent extends Event implements ICancellableEvent {
    private final Component message;

    public ClientChatReceivedEvent(Component message) {
        this.message = message;
    }

    public Component getMessage() { return message; }

    /** A system message: server notices, or the action bar when it is an overlay. */
    public static class System extends ClientChatReceivedEvent {
        private final boolean overlay;

        public System(Component message, boolean overlay) {
            super(message);
            this.overlay = overlay;
        }

        /** True for action-bar messages, which do not go to the chat. */
        public boolean isOverlay() { return overlay; }
    }
}
