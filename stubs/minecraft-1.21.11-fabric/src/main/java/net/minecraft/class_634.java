/*
 * Stand-in for Minecraft 1.21.11's ClientPacketListener (intermediary class_634): the open
 * connection to a server.
 */
package net.minecraft;

/** A server connection. */
public final class class_634 {
    /** The address connected to. */
    public final String address;

    public class_634(String address) {
        this.address = address;
    }
}
