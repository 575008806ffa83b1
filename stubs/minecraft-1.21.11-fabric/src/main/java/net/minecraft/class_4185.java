/*
 * Stand-in for Minecraft 1.21.11's Button (intermediary class_4185): a widget that runs an action
 * when clicked, made through its builder.
 */
package net.minecraft;

/** A button. */
public class class_4185 extends class_339 {
    private final class_4241 onPress;

    protected class_4185(int x, int y, int w, int h, class_2561 message, class_4241 onPress) {
        super(x, y, w, h, message);
        this.onPress = onPress;
    }

    /** Starts a button with a label and an action. */
    public static class_7840 method_46430(class_2561 message, class_4241 onPress) {
        return new class_7840(message, onPress);
    }

    @Override
    protected void onClick(double mx, double my) {
        onPress.onPress(this);
    }

    @Override
    protected String sprite() {
        return "widget/button";
    }

    /** The action of a button. */
    @FunctionalInterface
    public interface class_4241 {
        void onPress(class_4185 button);
    }

    /** Builds a button, 150 x 20 at 0, 0 unless told otherwise. */
    public static final class class_7840 {
        private final class_2561 message;
        private final class_4241 onPress;

        class_7840(class_2561 message, class_4241 onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public class_4185 method_46431() {
            return new class_4185(0, 0, 150, 20, message, onPress);
        }
    }
}
