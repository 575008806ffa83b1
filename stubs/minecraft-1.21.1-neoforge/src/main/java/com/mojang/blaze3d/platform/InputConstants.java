/*
 * Stand-in for Minecraft's InputConstants: GLFW key codes and the key handle type.
 */
package com.mojang.blaze3d.platform;

/** Key codes as GLFW numbers them. */
public final class InputConstants {
    public static final int KEY_COMMA = 44;
    public static final int KEY_PERIOD = 46;
    public static final int KEY_SEMICOLON = 59;
    public static final int KEY_T = 84;
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_F1 = 290;
    public static final Key UNKNOWN = new Key(-1);

    private InputConstants() {}

    /** One key by code. */
    public static final class Key {
        private final int value;

        public Key(int value) {
            this.value = value;
        }

        public int getValue() { return value; }

        /** How the key is shown: its character for printable keys. */
        public String getDisplayName() {
            if (value == -1) return "Not bound";
            if (value == KEY_ESCAPE) return "Escape";
            if (value >= KEY_F1 && value < KEY_F1 + 25) return "F" + (value - KEY_F1 + 1);
            return value > 32 && value < 127 ? String.valueOf((char) value) : "Key " + value;
        }
    }
}
