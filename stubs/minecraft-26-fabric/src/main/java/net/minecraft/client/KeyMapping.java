/*
 * Stand-in for Minecraft 26.x's KeyMapping: a named action bound to a key, in a category. Every
 * press of the bound key counts a click, which the owner consumes during its tick.
 */
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** A key binding. */
public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();

    private final String name;
    private final InputConstants.Key key;
    private final Category category;
    private int clickCount;

    public KeyMapping(String name, int keyCode, Category category) {
        this.name = name;
        this.key = InputConstants.getKey(keyCode);
        this.category = category;
    }

    /** Takes one pending press; false when none is left. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** Counts one press, as the bound key would. */
    public void press() {
        clickCount++;
    }

    /** The bound key as a menu shows it. */
    public Component getTranslatedKeyMessage() {
        return Component.literal(key.displayName());
    }

    public String getName() {
        return name;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public Category getCategory() {
        return category;
    }

    /** Adds a mapping to the game's list. */
    public static void register(KeyMapping mapping) {
        ALL.add(mapping);
    }

    /** Counts a press for every mapping bound to {@code key}; true when one was. */
    public static boolean click(InputConstants.Key key) {
        boolean any = false;
        for (KeyMapping m : ALL) {
            if (m.key.equals(key) && !key.equals(InputConstants.UNKNOWN)) {
                m.press();
                any = true;
            }
        }
        return any;
    }

    /** The registered mappings. */
    public static List<KeyMapping> all() {
        return List.copyOf(ALL);
    }

    /** Launcher: forgets every mapping when a new client starts. */
    public static void resetAll() {
        ALL.clear();
    }

    /** A heading in the controls menu. */
    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }

        /** The translation key of its heading. */
        public String label() {
            return "key.category." + id.namespace() + "." + id.path();
        }
    }
}
