/*
 * Stand-in for Minecraft 1.21.11's AbstractSliderButton (intermediary class_357): a slider whose
 * value (0..1) follows the mouse across it on click and drag; subclasses label and apply it.
 */
package net.minecraft;

/** A slider. */
public abstract class class_357 extends class_339 {
    /** The value, 0..1. */
    protected double field_22753;

    public class_357(int x, int y, int width, int height, class_2561 message, double value) {
        super(x, y, width, height, message);
        this.field_22753 = value;
    }

    /** Relabels from the value. */
    protected abstract void method_25346();

    /** Applies the value. */
    protected abstract void method_25344();

    @Override
    protected void onClick(double mx, double my) {
        setValueFromMouse(mx);
    }

    @Override
    protected void onDrag(double mx, double my) {
        setValueFromMouse(mx);
    }

    private void setValueFromMouse(double mx) {
        double old = field_22753;
        field_22753 = Math.max(0, Math.min(1, (mx - (x + 4)) / (width - 8)));
        if (old != field_22753) method_25344();
        method_25346();
    }

    @Override
    protected String sprite() {
        return "widget/slider";
    }
}
