/*
 * Stand-in for Minecraft 1.21.11's KeyMapping (intermediary class_304): a named action bound to a
 * key. Every mapping made is listed by name; a press of its key adds a click that the game's tick
 * consumes.
 */
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

/** A key mapping. */
public class class_304 {
    /** Every mapping by name. */
    public static final Map<String, class_304> ALL = new LinkedHashMap<>();

    private final String name;
    private final int key;
    private final class_11900 category;
    private int clickCount;

    public class_304(String name, int key, class_11900 category) {
        this.name = name;
        this.key = key;
        this.category = category;
        ALL.put(name, this);
    }

    /** Takes one pending click; false when none is left. */
    public boolean method_1436() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** The bound key's name. */
    public class_2561 method_16007() {
        return class_2561.method_43470(class_3675.name(key));
    }

    /** Stand-in: the mapping's name, bound key and category. */
    public String name() {
        return name;
    }

    public int key() {
        return key;
    }

    public class_11900 category() {
        return category;
    }

    /** One press of the bound key. */
    public void click() {
        clickCount++;
    }

    /** A group of mappings in the controls list. */
    public record class_11900(class_2960 id) {
        static final class_11900 MULTIPLAYER = new class_11900(class_2960.method_60656("multiplayer"));

        /** Makes a category. */
        public static class_11900 method_74698(class_2960 id) {
            return new class_11900(id);
        }
    }
}
