/*
 * Stand-in for Minecraft's Button: a widget that runs an action when clicked.
 */
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** A push button. */
public class Button extends AbstractWidget {
    private final OnPress onPress;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public static Builder builder(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    @Override
    public void onClick(double mx, double my) {
        onPress.onPress(this);
    }

    /** The button's action. */
    public interface OnPress {
        void onPress(Button button);
    }

    /** Builds a 150 × 20 button at 0, 0 unless told otherwise. */
    public static class Builder {
        private final Component message;
        private final OnPress onPress;

        Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Button build() {
            return new Button(0, 0, 150, 20, message, onPress);
        }
    }
}
