/*
 * Stand-in for Minecraft 1.21.11's ServerData (intermediary class_642): a server entry: its name,
 * its address as typed, and whether it is a LAN world.
 */
package net.minecraft;

/** A server list entry. */
public final class class_642 {
    public String field_3752;
    public String field_3761;
    private final boolean lan;

    public class_642(String name, String ip, boolean lan) {
        this.field_3752 = name;
        this.field_3761 = ip;
        this.lan = lan;
    }

    /** Whether this is a LAN world. */
    public boolean method_2994() {
        return lan;
    }
}
