/*
 * Stand-in for Minecraft 26.x's AbstractSliderButton: a widget holding a value from 0 to 1 that a
 * click or drag sets from the mouse position across it; subclasses show and apply the value.
 */
package net.minecraft.client.gui.components;

import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** A slider. */
public abstract class AbstractSliderButton extends AbstractWidget {
    /** Position of the handle, 0 to 1. */
    protected double value;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    @Override
    public void onClick(MouseButtonEvent e, boolean doubleClick) {
        setValueFromMouse(e.x());
    }

    @Override
    protected void onDrag(MouseButtonEvent e, double dx, double dy) {
        setValueFromMouse(e.x());
    }

    private void setValueFromMouse(double mouseX) {
        double old = value;
        value = Math.max(0, Math.min(1, (mouseX - (getX() + 4)) / (width - 8)));
        if (old != value) applyValue();
        updateMessage();
    }
}
