/*
 * Stand-in for Minecraft 1.21.11's ChatComponent (intermediary class_338): the chat messages, and
 * the chat box size for the chat width and height settings.
 */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** The chat. */
public class class_338 {
    /** A message and the game time (ms) it arrived. */
    public record Line(class_2561 text, long at) {
    }

    public final List<Line> messages = new ArrayList<>();

    /** Adds a message. */
    public void method_44811(class_2561 message, class_7469 signature, class_7591 tag) {
        messages.add(new Line(message, System.currentTimeMillis()));
    }

    /** Clears the messages, and the sent history when asked. */
    public void method_1808(boolean clearSentMessageHistory) {
        messages.clear();
    }

    /** Chat width in pixels for the width setting. */
    public static int method_1806(double setting) {
        return (int) Math.floor(setting * 280.0 + 40.0);
    }

    /** Chat height in pixels for a height setting. */
    public static int method_1818(double setting) {
        return (int) Math.floor(setting * 160.0 + 20.0);
    }
}
