/*
 * Stand-in for Minecraft 26.x's KeyboardHandler: here only the system clipboard, kept as a string.
 */
package net.minecraft.client;

/** Keyboard and clipboard access. */
public class KeyboardHandler {
    private String clipboard = "";

    public String getClipboard() {
        return clipboard;
    }

    public void setClipboard(String text) {
        clipboard = text;
    }
}
