/*
 * Stand-in for Minecraft 26.x's ClientPacketListener: the client's live connection to a server,
 * here only its presence.
 */
package net.minecraft.client.multiplayer;

/** An open server connection. */
public class ClientPacketListener {
}
