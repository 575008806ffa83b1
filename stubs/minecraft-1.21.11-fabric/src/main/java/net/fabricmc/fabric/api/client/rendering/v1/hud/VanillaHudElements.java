/*
 * Stand-in for Fabric API's VanillaHudElements: the ids of the game's own HUD layers.
 */
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.class_2960;

/** Ids of the game's HUD layers. */
public final class VanillaHudElements {
    public static final class_2960 HOTBAR = class_2960.method_60656("hotbar");
    public static final class_2960 INFO_BAR = class_2960.method_60656("info_bar");
    public static final class_2960 EXPERIENCE_LEVEL = class_2960.method_60656("experience_level");

    private VanillaHudElements() {
    }
}
