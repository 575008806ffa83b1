/*
 * Stand-in for Minecraft's Options: the player's settings, with the game's defaults.
 */
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.ChatVisiblity;

/** Settings the HUD reads, and the key mappings. */
public class Options {
    /** F1: hides the HUD. */
    public boolean hideGui;
    /**
     * The chat key is the only mapping here, and keyMappings is a growable list that starts with
     * it, while the game keeps an array holding all of its own key mappings.
     */
    public final KeyMapping keyChat = new KeyMapping("key.chat", InputConstants.KEY_T, "key.categories.multiplayer");
    /** Every key mapping, vanilla first, then those mods register. */
    public final List<KeyMapping> keyMappings = new ArrayList<>(List.of(keyChat));
    private final OptionInstance<Double> chatScale = new OptionInstance<>(1.0);
    private final OptionInstance<Double> chatWidth = new OptionInstance<>(1.0);
    private final OptionInstance<Double> chatLineSpacing = new OptionInstance<>(0.0);
    private final OptionInstance<Double> chatHeightFocused = new OptionInstance<>(1.0);
    private final OptionInstance<Double> chatHeightUnfocused = new OptionInstance<>(0.44366195797920227);
    private final OptionInstance<ChatVisiblity> chatVisibility = new OptionInstance<>(ChatVisiblity.FULL);
    private final OptionInstance<HumanoidArm> mainHand = new OptionInstance<>(HumanoidArm.RIGHT);

    public OptionInstance<Double> chatScale() { return chatScale; }
    public OptionInstance<Double> chatWidth() { return chatWidth; }
    public OptionInstance<Double> chatLineSpacing() { return chatLineSpacing; }
    public OptionInstance<Double> chatHeightFocused() { return chatHeightFocused; }
    public OptionInstance<Double> chatHeightUnfocused() { return chatHeightUnfocused; }
    public OptionInstance<ChatVisiblity> chatVisibility() { return chatVisibility; }
    public OptionInstance<HumanoidArm> mainHand() { return mainHand; }
}
