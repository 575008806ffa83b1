/*
 * Stand-in for Minecraft 26.x's Services: the account services the client talks to, here only the
 * session service.
 */
package net.minecraft.server;

import com.mojang.authlib.minecraft.MinecraftSessionService;

/** The game's online services. */
public record Services(MinecraftSessionService sessionService) {
}
