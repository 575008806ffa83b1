/*
 * Keeps a bounded log of recent chat messages, each stamped with its arrival time and wrapped line
 * count, and turns it into an estimated chat rectangle. ChatComponentMixin drives onMessage and
 * clear. visibleRect reads the deque when chat is closed and the running line total when chat is
 * open, and all three methods share that state under the class lock.
 */
package dev.gabe.lyricshud.render;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.class_1659;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_315;
import net.minecraft.class_338;
import net.minecraft.class_408;

/**
 * Tracks chat messages (arrival time and wrapped line count) so the on-screen chat rect can be
 * estimated without querying the chat component's internals. Line counts are computed per message
 * at the chat's wrap width.
 *
 * Synchronized because onMessage is called from whatever thread adds the message.
 */
public final class ChatTracker {
    private ChatTracker() {}

    private record Msg(long nanos, int lines) {}

    /**
     * Messages beyond the newest 100 are dropped from the front, which bounds the closed-chat
     * scan; totalLines is capped separately at 1000.
     */
    private static final int MAX_MESSAGES = 100;
    private static final int MAX_LINES = 1000;
    /** How long a message counts as visible while the chat is closed. */
    private static final long VISIBLE_NANOS = 10_000_000_000L;

    private static final Deque<Msg> MESSAGES = new ArrayDeque<>();
    private static int totalLines;

    public static synchronized void onMessage(class_2561 message) {
        try {
            class_315 opts = class_310.method_1551().field_1690;
            double scale = opts.method_42554().method_41753();
            // The wrap width is the value from class_338.method_1806 divided by scale, with scale
            // floored at 0.01 to avoid dividing by zero; e.g. 320 at scale 0.5 gives 640, and text
            // then wraps at 628.
            int width = (int) Math.floor(class_338.method_1806(opts.method_42556().method_41753()) / Math.max(0.01, scale));
            // Every message counts as at least one line, and the wrap width never drops below 40.
            int lines = Math.max(1, class_310.method_1551().field_1772.method_1728(message, Math.max(40, width - 12)).size());
            MESSAGES.addLast(new Msg(System.nanoTime(), lines));
            totalLines = Math.min(MAX_LINES, totalLines + lines);
            while (MESSAGES.size() > MAX_MESSAGES) MESSAGES.removeFirst();
        } catch (Throwable ignored) {
            // A chrome tracker must never be able to crash the game thread — drop the sample.
        }
    }

    public static synchronized void clear() {
        MESSAGES.clear();
        totalLines = 0;
    }

    /**
     * The on-screen rect [x, top, right, bottom] of the chat in GUI px, or null when there isn't
     * one (chat hidden, or nothing is visible).
     *
     *  - OPEN: all tracked lines (at least one);
     *  - CLOSED: only lines of messages from the last 10 s.
     * The line count is capped at the configured chat height, and line heights scale by chatScale.
     */
    public static synchronized float[] visibleRect(int guiWidth, int guiHeight) {
        class_310 mc = class_310.method_1551();
        try {
            // Returns null at once when the chat visibility option equals class_1659.field_7536.
            if (mc.field_1690.method_42539().method_41753() == class_1659.field_7536) return null;
            double scale = mc.field_1690.method_42554().method_41753();
            double spacing = mc.field_1690.method_42546().method_41753();
            // Line height is 9 px scaled by spacing and chat scale; spacing 0 and scale 1 give 9
            // px.
            float lineH = (float) (9.0 * (spacing + 1.0) * scale);

            boolean focused = mc.field_1755 instanceof class_408;
            double max = focused ? mc.field_1690.method_41803().method_41753() : mc.field_1690.method_41801().method_41753();
            // maxLines uses the unscaled line height; e.g. 180 from method_1818 with spacing 0
            // gives 20 lines, and it never goes below 1.
            int maxLines = Math.max(1, (int) (class_338.method_1818(max) / (9.0 * (spacing + 1.0))));
            int lines;
            if (focused) {
                // Open chat uses the whole running total, so an empty tracker still yields one
                // line.
                lines = Math.min(maxLines, Math.max(1, totalLines));
            } else {
                long now = System.nanoTime();
                int shown = 0;
                for (Msg m : MESSAGES) {
                    if (now - m.nanos < VISIBLE_NANOS) shown += m.lines;
                }
                lines = Math.min(maxLines, shown);
            }
            if (lines <= 0) return null;

            // The game draws the chat scaled by chatScale from a width divided by it, so on screen
            // it keeps the unscaled width.
            float width = class_338.method_1806(mc.field_1690.method_42556().method_41753()) + 12;
            float bottom = guiHeight - 40 + (focused ? 26 : 0) - (focused ? 14 : 0);
            // Example: closed chat, guiHeight 240 and 3 lines of 9 px give bottom 200 and top 169,
            // the extra 4 px being padding.
            float top = bottom - lines * lineH - 4;
            return new float[] { 0, top, 4 + width, bottom };
        } catch (Throwable ignored) {
            return null;
        }
    }
}
