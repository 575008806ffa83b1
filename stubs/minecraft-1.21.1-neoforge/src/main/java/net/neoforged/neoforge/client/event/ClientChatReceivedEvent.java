/*
 * Stand-in for NeoForge's ClientChatReceivedEvent: a chat message arrived; cancelling it keeps
 * it out of the chat.
 */
package net.neoforged.neoforge.client.event;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** A received chat message and who sent it. */
public class ClientChatReceivedEvent extends Event implements ICancellableEvent {
    private final Component message;
    private final UUID sender;

    public ClientChatReceivedEvent(Component message, UUID sender) {
        this.message = message;
        this.sender = sender;
    }

    public Component getMessage() { return message; }
    public UUID getSender() { return sender; }

    /** A system message: server notices, or the action bar when it is an overlay. */
    public static class System extends ClientChatReceivedEvent {
        private final boolean overlay;

        public System(Component message, boolean overlay) {
            super(message, new UUID(0, 0));
            this.overlay = overlay;
        }

        /** True for action-bar messages, which do not go to the chat. */
        public boolean isOverlay() { return overlay; }
    }
}
