/*
 * Stand-in for Minecraft 26.x's KeyEvent: a key press handed to a screen.
 */
package net.minecraft.client.input;

/** A key press: the GLFW key code, its scan code and modifier bits. */
public record KeyEvent(int key, int scancode, int modifiers) {
}
