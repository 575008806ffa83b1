/*
 * Stand-in for Minecraft 1.21.11's Component (intermediary class_2561): chat and GUI text.
 */
package net.minecraft;

/** A piece of text. */
public interface class_2561 {
    /** Plain text. */
    static class_5250 method_43470(String text) {
        return new class_5250(text);
    }

    /** Empty text. */
    static class_5250 method_43473() {
        return new class_5250("");
    }

    /** The text with its siblings, without styling. */
    String getString();

    /** The text ready to draw. */
    default class_5481 method_30937() {
        return new class_5481(getString());
    }
}
