/*
 * Stand-in for Minecraft 1.21.11's KeyboardHandler (intermediary class_309), for the clipboard.
 */
package net.minecraft;

/** Keyboard and clipboard. */
public final class class_309 {
    private String clipboard = "";

    /** The clipboard text. */
    public String method_1460() {
        return clipboard;
    }

    /** Sets the clipboard text. */
    public void method_1455(String text) {
        clipboard = text;
    }
}
