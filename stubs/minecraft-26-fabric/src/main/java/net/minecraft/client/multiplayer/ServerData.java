/*
 * Stand-in for Minecraft 26.x's ServerData: a server entry, its name and the address typed for it.
 */
package net.minecraft.client.multiplayer;

/** A server the client connects to. */
public class ServerData {
    public String name;
    public String ip;
    private final Type type;

    public ServerData(String name, String ip, Type type) {
        this.name = name;
        this.ip = ip;
        this.type = type;
    }

    public boolean isLan() {
        return type == Type.LAN;
    }

    /** Where the entry came from. */
    public enum Type {
        LAN, REALM, OTHER
    }
}
