/*
 * Stand-in for Minecraft 26.x's Options: the settings the mod reads, at the game's defaults.
 */
package net.minecraft.client;

import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.ChatVisiblity;

/** Game settings. */
public class Options {
    /** F1: the HUD is hidden. */
    public boolean hideGui;
    /**
     * Values stay at these fixed defaults, since nothing here reads or writes the options file;
     * the game loads its settings from options.txt when it starts.
     */
    private final OptionInstance<HumanoidArm> mainHand = new OptionInstance<>(HumanoidArm.RIGHT);
    private final OptionInstance<ChatVisiblity> chatVisibility = new OptionInstance<>(ChatVisiblity.FULL);
    private final OptionInstance<Double> chatScale = new OptionInstance<>(1.0);
    private final OptionInstance<Double> chatWidth = new OptionInstance<>(1.0);
    private final OptionInstance<Double> chatLineSpacing = new OptionInstance<>(0.0);
    private final OptionInstance<Double> chatHeightFocused = new OptionInstance<>(1.0);
    private final OptionInstance<Double> chatHeightUnfocused = new OptionInstance<>(0.4375);

    public OptionInstance<HumanoidArm> mainHand() {
        return mainHand;
    }

    public OptionInstance<ChatVisiblity> chatVisibility() {
        return chatVisibility;
    }

    public OptionInstance<Double> chatScale() {
        return chatScale;
    }

    public OptionInstance<Double> chatWidth() {
        return chatWidth;
    }

    public OptionInstance<Double> chatLineSpacing() {
        return chatLineSpacing;
    }

    public OptionInstance<Double> chatHeightFocused() {
        return chatHeightFocused;
    }

    public OptionInstance<Double> chatHeightUnfocused() {
        return chatHeightUnfocused;
    }
}
