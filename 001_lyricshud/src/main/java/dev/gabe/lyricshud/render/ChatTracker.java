/*
 * Keeps a bounded, timestamped log of how many wrapped lines each incoming chat message takes, and
 * turns it into an estimated bottom-left rectangle for the chat area. onMessage appends to this
 * shared static state and visibleRect reads it, both under the class lock. While the chat screen
 * is open, every line since the last clear counts; otherwise only lines from the last 10 seconds
 * count, capped by what the configured chat height holds. clear resets both the log and the
 * running total.
 */
package dev.gabe.lyricshud.render;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.ChatVisiblity;

/**
 * Tracks incoming chat to estimate the area vanilla chat currently occupies. Outside the
 * chat screen, a message counts as visible for 10 s. Counts wrapped lines (a long message
 * occupies several).
 *
 * No guarantee to match vanilla pixel-for-pixel.
 */
public final class ChatTracker {

    /**
     * Holds the message's arrival time from System.nanoTime and its wrapped line count.
     */
    private record Msg(long nanos, int lines) {}

    private static final Deque<Msg> MESSAGES = new ArrayDeque<>();
    /**
     * Running sum of lines since the last clear, capped at 1000. Dropping old deque entries does
     * not reduce it, so it can exceed what the deque holds.
     */
    private static int totalLines;
    private static final long VISIBLE_NANOS = 10L * 1_000_000_000L;

    private ChatTracker() {}

    /** Records an incoming chat message and how many wrapped lines it takes. */
    public static synchronized void onMessage(Component c) {
        // Any exception or error leaves the message unrecorded instead of propagating to the
        // caller.
        try {
            Minecraft mc = Minecraft.getInstance();
            double scale = mc.options.chatScale().get();
            // Divides the pixel chat width by the scale to get the width text wraps at, with the
            // scale floored at 0.01 so it never divides by zero; 320 px at scale 0.5 gives 640.
            int width = (int) Math.floor(ChatComponent.getWidth(mc.options.chatWidth().get())
                    / Math.max(0.01, scale));
            // Takes 12 px off the width for margin with a floor of 40, and counts at least one
            // line even if the split yields none.
            int lines = Math.max(1, mc.font.split(c, Math.max(40, width - 12)).size());
            MESSAGES.addLast(new Msg(System.nanoTime(), lines));
            // The total keeps counting, while the loop below trims the deque to the 100 newest
            // entries.
            totalLines = Math.min(1000, totalLines + lines);
            while (MESSAGES.size() > 100) MESSAGES.removeFirst();
        } catch (Throwable ignored) {
        }
    }

    public static synchronized void clear() {
        MESSAGES.clear();
        totalLines = 0;
    }

    /**
     * The bottom-left rect the chat history currently occupies, as
     * {@code [minX, minY, maxX, maxY]}, or {@code null} when nothing's visible.
     */
    public static synchronized float[] visibleRect(int guiWidth, int guiHeight) {
        Minecraft mc = Minecraft.getInstance();
        try {
            if (mc.options.chatVisibility().get() == ChatVisiblity.HIDDEN) return null;

            double scale = mc.options.chatScale().get();
            double spacing = mc.options.chatLineSpacing().get();
            // Uses a 9 px font row scaled by spacing and chat scale; spacing 0 at scale 1 gives 9.
            float lineH = (float) (9.0 * (spacing + 1.0) * scale);
            boolean focused = mc.screen instanceof ChatScreen;
            // Divides the focused or unfocused configured height by the unscaled row height, with
            // a minimum of 1 line.
            int maxLines = Math.max(1,
                    (int) (ChatComponent.getHeight(focused
                            ? mc.options.chatHeightFocused().get()
                            : mc.options.chatHeightUnfocused().get())
                            / (9.0 * (spacing + 1.0))));

            int lines;
            if (focused) {
                // Counts every line since clear, at least one, so the open chat screen always
                // reserves a row.
                lines = Math.min(maxLines, Math.max(1, totalLines));
            } else {
                long now = System.nanoTime();
                int count = 0;
                for (Msg m : MESSAGES) {
                    // Only messages younger than 10 s contribute, and older entries stay in the
                    // deque until the 100-entry trim removes them.
                    if (now - m.nanos < VISIBLE_NANOS) count += m.lines;
                }
                lines = Math.min(maxLines, count);
            }
            if (lines <= 0) return null;

            // The game draws the chat scaled by chatScale from a width divided by it, so on screen
            // it keeps the unscaled width.
            float width = ChatComponent.getWidth(mc.options.chatWidth().get()) + 12f;
            // Sits 40 px above the screen bottom, and a net 12 px lower when focused (26 − 14);
            // guiHeight 240 gives 200 unfocused and 212 focused.
            float bottom = guiHeight - 40 + (focused ? 26 : 0) - (focused ? 14 : 0);
            // Adds 4 px of padding; 3 lines at 9 px from bottom 200 gives top 169.
            float top = bottom - lines * lineH - 4f;
            return new float[]{0f, top, 4f + width, bottom};
        } catch (Throwable t) {
            return null;
        }
    }
}
