/*
 * Stand-in for Minecraft's AbstractSliderButton: a widget whose value 0..1 follows the mouse
 * across it.
 */
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** A slider; clicking or dragging sets the value from the mouse position, 4 px in from each end. */
public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    @Override
    public void onClick(double mx, double my) {
        setValueFromMouse(mx);
    }

    @Override
    protected void onDrag(double mx, double my, double dx, double dy) {
        setValueFromMouse(mx);
    }

    private void setValueFromMouse(double mx) {
        double old = value;
        value = Math.max(0, Math.min(1, (mx - (getX() + 4)) / (getWidth() - 8)));
        if (old != value) applyValue();
        updateMessage();
    }
}
