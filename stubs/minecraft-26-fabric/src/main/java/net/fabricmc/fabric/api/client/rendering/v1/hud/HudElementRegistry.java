/*
 * Stand-in for Fabric API's HudElementRegistry: the ordered HUD layers, the game's own first, which
 * mods add to, attach to and replace.
 */
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.resources.Identifier;

/** The HUD layers in drawing order. */
public final class HudElementRegistry {
    /** One layer and its id. */
    public record Layer(Identifier id, HudElement element) {
    }

    private static final List<Layer> LAYERS = new ArrayList<>();

    private HudElementRegistry() {
    }

    /** Draws {@code element} after every other layer. */
    public static void addLast(Identifier id, HudElement element) {
        checkNew(id);
        LAYERS.add(new Layer(id, element));
    }

    /** Draws {@code element} right after the layer {@code before}. */
    public static void attachElementAfter(Identifier before, Identifier id, HudElement element) {
        checkNew(id);
        LAYERS.add(indexOf(before) + 1, new Layer(id, element));
    }

    /** Puts the element {@code replacer} builds from the current one in its place. */
    public static void replaceElement(Identifier id, Function<HudElement, HudElement> replacer) {
        int i = indexOf(id);
        LAYERS.set(i, new Layer(id, replacer.apply(LAYERS.get(i).element())));
    }

    /** Launcher: the layers as they stand, in drawing order. */
    public static List<Layer> layers() {
        return List.copyOf(LAYERS);
    }

    /** Launcher: starts over with the game's own layers. */
    public static void reset(List<Layer> vanilla) {
        LAYERS.clear();
        LAYERS.addAll(vanilla);
    }

    private static int indexOf(Identifier id) {
        for (int i = 0; i < LAYERS.size(); i++) {
            if (LAYERS.get(i).id().equals(id)) return i;
        }
        throw new IllegalArgumentException("No HUD element " + id);
    }

    private static void checkNew(Identifier id) {
        for (Layer l : LAYERS) {
            if (l.id().equals(id)) throw new IllegalArgumentException("HUD element " + id + " already registered");
        }
    }
}
