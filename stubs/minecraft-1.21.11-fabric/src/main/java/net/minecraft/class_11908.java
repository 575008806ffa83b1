/*
 * Stand-in for Minecraft 1.21.11's KeyEvent (intermediary class_11908): a key press sent to a
 * screen.
 */
package net.minecraft;

/** A key press: the GLFW key code. */
public record class_11908(int comp_4795) {
}
