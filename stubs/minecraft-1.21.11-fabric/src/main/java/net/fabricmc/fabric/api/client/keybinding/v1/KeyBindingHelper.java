/*
 * Stand-in for Fabric API's KeyBindingHelper: adds a mod's key mapping to the game's options so it
 * is listed and pressed like the game's own.
 */
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_304;

/** Registers mod key mappings. */
public final class KeyBindingHelper {
    /** Every mapping mods registered, in order. */
    public static final List<class_304> REGISTERED = new ArrayList<>();

    public static class_304 registerKeyBinding(class_304 keyBinding) {
        REGISTERED.add(keyBinding);
        return keyBinding;
    }

    private KeyBindingHelper() {
    }
}
