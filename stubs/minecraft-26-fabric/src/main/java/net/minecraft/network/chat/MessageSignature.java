/*
 * Stand-in for Minecraft 26.x's MessageSignature: the signature bytes of a player chat message.
 */
package net.minecraft.network.chat;

/** A chat message's signature. */
public record MessageSignature(byte[] bytes) {
}
