/*
 * Stand-in for Minecraft 1.21.11's Options (intermediary class_315): the settings the mod reads,
 * at the game's defaults, and the F1 hidden-GUI flag.
 */
package net.minecraft;

/** Game settings. */
public final class class_315 {
    /** F1: HUD hidden. */
    public boolean field_1842;

    private final class_7172<class_1306> mainHand = new class_7172<>(class_1306.field_6183);
    private final class_7172<class_1659> chatVisibility = new class_7172<>(class_1659.field_7538);
    private final class_7172<Double> chatScale = new class_7172<>(1.0);
    private final class_7172<Double> chatWidth = new class_7172<>(1.0);
    private final class_7172<Double> chatHeightFocused = new class_7172<>(1.0);
    private final class_7172<Double> chatHeightUnfocused = new class_7172<>(0.4436619718309859);
    private final class_7172<Double> chatLineSpacing = new class_7172<>(0.0);

    /** The chat key mapping. */
    public final class_304 keyChat = new class_304("key.chat", 84, class_304.class_11900.MULTIPLAYER);

    public class_7172<class_1306> method_42552() {
        return mainHand;
    }

    public class_7172<class_1659> method_42539() {
        return chatVisibility;
    }

    public class_7172<Double> method_42554() {
        return chatScale;
    }

    public class_7172<Double> method_42556() {
        return chatWidth;
    }

    public class_7172<Double> method_41803() {
        return chatHeightFocused;
    }

    public class_7172<Double> method_41801() {
        return chatHeightUnfocused;
    }

    public class_7172<Double> method_42546() {
        return chatLineSpacing;
    }
}
