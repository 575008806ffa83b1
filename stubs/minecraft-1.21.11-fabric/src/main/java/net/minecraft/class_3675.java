/*
 * Stand-in for Minecraft 1.21.11's InputConstants (intermediary class_3675): keyboard key codes
 * (GLFW's) and their names.
 */
package net.minecraft;

import org.lwjgl.glfw.GLFW;

/** Key codes. */
public final class class_3675 {
    /** No key. */
    public static final class_306 field_16237 = new class_306(GLFW.GLFW_KEY_UNKNOWN);

    /** The name shown for a key code. */
    public static String name(int key) {
        if (key == GLFW.GLFW_KEY_UNKNOWN) return "Not bound";
        if (key >= GLFW.GLFW_KEY_F1 && key <= GLFW.GLFW_KEY_F25) return "F" + (key - GLFW.GLFW_KEY_F1 + 1);
        return switch (key) {
            case GLFW.GLFW_KEY_ESCAPE -> "Escape";
            case GLFW.GLFW_KEY_ENTER -> "Enter";
            case GLFW.GLFW_KEY_TAB -> "Tab";
            case GLFW.GLFW_KEY_SPACE -> "Space";
            default -> key > 32 && key < 127 ? String.valueOf((char) key) : "Key " + key;
        };
    }

    /** A key code. */
    public static final class class_306 {
        private final int value;

        class_306(int value) {
            this.value = value;
        }

        public int method_1444() {
            return value;
        }
    }

    private class_3675() {
    }
}
