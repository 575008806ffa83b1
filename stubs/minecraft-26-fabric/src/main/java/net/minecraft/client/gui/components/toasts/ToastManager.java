/*
 * Stand-in for Minecraft 26.x's ToastManager: the pop-up notices at the top right. Each stays for
 * its display time and is drawn as a box with a title line and a message line.
 */
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** The notices on screen. */
public class ToastManager {
    private final List<SystemToast> toasts = new ArrayList<>();

    /** The notices still showing. */
    public List<SystemToast> toasts() {
        long now = System.currentTimeMillis();
        toasts.removeIf(t -> now - t.shownAt() > t.id().displayTime);
        return List.copyOf(toasts);
    }

    void show(SystemToast toast) {
        toasts.removeIf(t -> t.id() == toast.id());
        toasts.add(toast);
    }

    /** Draws each notice, stacked down from the top right. */
    public void extractRenderState(GuiGraphicsExtractor g, Font font) {
        int y = 0;
        for (SystemToast t : toasts()) {
            int x = g.guiWidth() - 160;
            g.fill(x, y, x + 160, y + 32, 0xE0202020);
            g.text(font, t.title().getString(), x + 18, y + 7, 0xFFFFFF00, false);
            g.text(font, t.message().getString(), x + 18, y + 18, 0xFFFFFFFF, false);
            y += 32;
        }
    }
}
