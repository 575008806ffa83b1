/*
 * Stand-in for Minecraft 26.x's Button: a widget that runs its action when clicked.
 */
package net.minecraft.client.gui.components;

import net.minecraft.client.input.MouseButtonEvent;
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
    public void onClick(MouseButtonEvent e, boolean doubleClick) {
        onPress.onPress(this);
    }

    /** What a press does. */
    @FunctionalInterface
    public interface OnPress {
        void onPress(Button button);
    }

    /** Builds a 150x20 button at (0, 0); callers place it. */
    public static final class Builder {
        private final Component message;
        private final OnPress onPress;

        private Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Button build() {
            return new Button(0, 0, 150, 20, message, onPress);
        }
    }
}
