/*
 * Stand-in for Minecraft 26.x's MouseButtonEvent: a mouse button press, drag or release at a GUI
 * position.
 */
package net.minecraft.client.input;

/** A mouse button event at (x, y). */
public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) {
    /** 0 left, 1 right, 2 middle. */
    public int button() {
        return buttonInfo.button();
    }
}
