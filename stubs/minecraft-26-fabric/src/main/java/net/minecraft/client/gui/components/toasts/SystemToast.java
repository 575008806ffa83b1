/*
 * Stand-in for Minecraft 26.x's SystemToast: a notice with a title and a message, replaced in place
 * when another with the same id comes.
 */
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

/** A title-and-message notice. */
public record SystemToast(SystemToastId id, Component title, Component message, long shownAt) {
    /** Shows a notice, or replaces the one with the same id. */
    public static void addOrUpdate(ToastManager manager, SystemToastId id, Component title, Component message) {
        manager.show(new SystemToast(id, title, message, System.currentTimeMillis()));
    }

    /** A kind of notice and how long it stays. */
    public static final class SystemToastId {
        final long displayTime;

        public SystemToastId(long displayTime) {
            this.displayTime = displayTime;
        }
    }
}
