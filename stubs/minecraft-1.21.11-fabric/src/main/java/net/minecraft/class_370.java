/*
 * Stand-in for Minecraft 1.21.11's SystemToast (intermediary class_370): a toast with a title and
 * a message; a second one with the same id updates the first while it is on screen.
 */
package net.minecraft;

/** System toasts. */
public final class class_370 {
    /** Shows a toast, or updates the one with this id. */
    public static void method_1990(class_374 manager, class_9037 id, class_2561 title, class_2561 message) {
        class_374.Toast t = manager.forId(id);
        t.title = title;
        t.message = message;
        t.until = System.currentTimeMillis() + id.displayTime;
    }

    /** Identifies a kind of toast and how long it shows (ms). */
    public static final class class_9037 {
        final long displayTime;

        public class_9037(long displayTime) {
            this.displayTime = displayTime;
        }
    }

    private class_370() {
    }
}
