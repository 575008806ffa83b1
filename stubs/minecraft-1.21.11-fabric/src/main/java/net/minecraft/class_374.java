/*
 * Stand-in for Minecraft 1.21.11's ToastManager (intermediary class_374): the pop-ups in the top
 * right corner, each shown for its display time.
 */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Shows toasts. */
public final class class_374 {
    /** A toast on screen: its id, texts and when it leaves. */
    public static final class Toast {
        final class_370.class_9037 id;
        public class_2561 title, message;
        long until;

        Toast(class_370.class_9037 id) {
            this.id = id;
        }
    }

    public final List<Toast> toasts = new ArrayList<>();

    /** The toast with this id still on screen, or a new one. */
    Toast forId(class_370.class_9037 id) {
        long now = System.currentTimeMillis();
        toasts.removeIf(t -> t.until < now);
        for (Toast t : toasts) if (t.id == id) return t;
        Toast t = new Toast(id);
        toasts.add(t);
        return t;
    }

    /** Draws the toasts still on screen, stacked from the top right. */
    public void render(class_332 g) {
        long now = System.currentTimeMillis();
        toasts.removeIf(t -> t.until < now);
        int y = 0;
        class_327 font = class_310.method_1551().field_1772;
        for (Toast t : toasts) {
            int x = g.method_51421() - 160;
            g.method_52706(class_10799.field_56883, class_2960.method_60656("toast/system"), x, y, 160, 32);
            g.method_51433(font, t.title.getString(), x + 18, y + 7, 0xFFFFFF00, false);
            g.method_51433(font, t.message.getString(), x + 18, y + 18, 0xFFFFFFFF, false);
            y += 32;
        }
    }
}
