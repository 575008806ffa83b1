/*
 * Stand-in for NeoForge's RegisterGuiLayersEvent: mods insert HUD layers among the vanilla ones.
 */
package net.neoforged.neoforge.client.event;

import java.util.List;

import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;

/** Posted on each mod bus with the ordered layer list, drawn first to last. */
public class RegisterGuiLayersEvent extends Event {
    private final List<NamedLayer> layers;

    public RegisterGuiLayersEvent(List<NamedLayer> layers) {
        this.layers = layers;
    }

    /** Adds the layer right after the named one. */
    public void registerAbove(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) {
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).name().equals(other)) {
                layers.add(i + 1, new NamedLayer(id, layer));
                return;
            }
        }
        throw new IllegalArgumentException("No layer " + other);
    }

    /** Adds the layer on top of all others. */
    public void registerAboveAll(ResourceLocation id, LayeredDraw.Layer layer) {
        layers.add(new NamedLayer(id, layer));
    }

    /** A layer with its id. */
    public record NamedLayer(ResourceLocation name, LayeredDraw.Layer layer) {
    }
}
