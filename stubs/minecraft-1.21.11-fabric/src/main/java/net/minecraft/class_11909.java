/*
 * Stand-in for Minecraft 1.21.11's MouseButtonEvent (intermediary class_11909): a mouse button
 * event at a GUI position.
 */
package net.minecraft;

/** A mouse button event. */
public final class class_11909 {
    private final double x, y;
    private final int button;

    public class_11909(double x, double y, int button) {
        this.x = x;
        this.y = y;
        this.button = button;
    }

    public double comp_4798() {
        return x;
    }

    public double comp_4799() {
        return y;
    }

    /** The button: 0 left, 1 right. */
    public int method_74245() {
        return button;
    }
}
