/*
 * Stand-in for Fabric API's HudElementRegistry: the ordered list of HUD layers, the game's and
 * the mods', that the GUI draws each frame from first to last.
 */
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_9779;

/** HUD layers in drawing order. */
public final class HudElementRegistry {
    /** One layer under its id. */
    public record Entry(class_2960 id, HudElement element) {
    }

    /** The layers, first drawn first; the game's are added before any mod starts. */
    public static final List<Entry> ELEMENTS = new ArrayList<>();

    public static void addLast(class_2960 id, HudElement element) {
        ELEMENTS.add(new Entry(id, element));
    }

    public static void attachElementAfter(class_2960 afterThis, class_2960 id, HudElement element) {
        ELEMENTS.add(indexOf(afterThis) + 1, new Entry(id, element));
    }

    /** Puts what replacer returns in place of the layer; the replacer gets the old layer. */
    public static void replaceElement(class_2960 id, Function<HudElement, HudElement> replacer) {
        int i = indexOf(id);
        ELEMENTS.set(i, new Entry(id, replacer.apply(ELEMENTS.get(i).element())));
    }

    /** Draws every layer in order. */
    public static void render(class_332 context, class_9779 tickCounter) {
        for (Entry e : List.copyOf(ELEMENTS)) e.element().render(context, tickCounter);
    }

    private static int indexOf(class_2960 id) {
        for (int i = 0; i < ELEMENTS.size(); i++) if (ELEMENTS.get(i).id().equals(id)) return i;
        throw new IllegalArgumentException("no HUD element " + id);
    }

    private HudElementRegistry() {
    }
}
