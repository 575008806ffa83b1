/*
 * Stand-in for Minecraft 1.21.11's Services (intermediary class_7497): the account services the
 * client talks to, here just the session service.
 */
package net.minecraft;

import com.mojang.authlib.minecraft.MinecraftSessionService;

/** Account services. */
public record class_7497(MinecraftSessionService comp_837) {
}
