/*
 * Stand-in for Minecraft 1.21.11's MessageSignature (intermediary class_7469): a chat message's
 * signature.
 */
package net.minecraft;

/** A chat message signature. */
public final class class_7469 {
}
