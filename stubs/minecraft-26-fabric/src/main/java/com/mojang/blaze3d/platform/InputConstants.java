/*
 * Stand-in for Minecraft 26.x's InputConstants: keyboard keys by GLFW code, with the name a key
 * shows in menus (the printed character for printable keys, a word for the others).
 */
package com.mojang.blaze3d.platform;

import java.util.Locale;
import java.util.Map;

import org.lwjgl.glfw.GLFW;

/** Keys as the game names them. */
public final class InputConstants {
    /** No key at all: an unbound mapping holds it. */
    public static final Key UNKNOWN = new Key(GLFW.GLFW_KEY_UNKNOWN);

    /** Names of the keys that print no character. */
    private static final Map<Integer, String> NAMED = Map.ofEntries(
            Map.entry(GLFW.GLFW_KEY_UNKNOWN, "Not bound"), Map.entry(GLFW.GLFW_KEY_SPACE, "Space"),
            Map.entry(GLFW.GLFW_KEY_ESCAPE, "Escape"), Map.entry(GLFW.GLFW_KEY_ENTER, "Enter"),
            Map.entry(GLFW.GLFW_KEY_TAB, "Tab"), Map.entry(GLFW.GLFW_KEY_BACKSPACE, "Backspace"),
            Map.entry(GLFW.GLFW_KEY_UP, "Up"), Map.entry(GLFW.GLFW_KEY_DOWN, "Down"),
            Map.entry(GLFW.GLFW_KEY_LEFT, "Left"), Map.entry(GLFW.GLFW_KEY_RIGHT, "Right"));

    private InputConstants() {
    }

    /** The key with this GLFW code. */
    public static Key getKey(int code) {
        return new Key(code);
    }

    /**
     * The key a user names: one printable character ("h", ";"), a function key ("F1") or a word
     * of {@link #NAMED} ("escape"); null for anything else.
     */
    public static Key parse(String name) {
        String n = name.strip();
        if (n.length() == 1 && n.charAt(0) > ' ' && n.charAt(0) < 127) {
            return new Key(Character.toUpperCase(n.charAt(0)));
        }
        if (n.matches("(?i)f([1-9]|1[0-2])")) {
            return new Key(GLFW.GLFW_KEY_F1 + Integer.parseInt(n.substring(1)) - 1);
        }
        for (Map.Entry<Integer, String> e : NAMED.entrySet()) {
            if (e.getValue().equalsIgnoreCase(n)) return new Key(e.getKey());
        }
        return null;
    }

    /** One key, by its GLFW code. */
    public record Key(int getValue) {
        /** What a menu prints for it: ";" for the semicolon key, "F1", "Escape". */
        public String displayName() {
            if (getValue >= GLFW.GLFW_KEY_F1 && getValue <= GLFW.GLFW_KEY_F12) {
                return "F" + (getValue - GLFW.GLFW_KEY_F1 + 1);
            }
            String named = NAMED.get(getValue);
            if (named != null) return named;
            return String.valueOf((char) getValue).toUpperCase(Locale.ROOT);
        }
    }
}
