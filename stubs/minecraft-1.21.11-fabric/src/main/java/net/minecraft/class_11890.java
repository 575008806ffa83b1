/*
 * Stand-in for Minecraft 1.21.11's Avatar (intermediary class_11890), the living body players and
 * mannequins share: hurt time, the last mob it hurt and flying with elytra.
 */
package net.minecraft;

import java.util.UUID;

/** A player-shaped living entity. */
public class class_11890 extends class_1297 {
    /** Ticks left of the hurt flash. */
    public int field_6235;
    /** Stand-in state: the last mob this one hurt and the tick of the hit, and whether elytra flight is on. */
    public class_1297 lastHurtMob;
    public int lastHurtMobTimestamp;
    public boolean fallFlying;

    public class_11890(UUID uuid, String name) {
        super(uuid, name);
    }

    /** The last entity this one hurt, or null. */
    public class_1297 method_6052() {
        return lastHurtMob;
    }

    /** The tick at which this one hurt method_6052's entity. */
    public int method_6083() {
        return lastHurtMobTimestamp;
    }

    /** Whether flying with elytra. */
    public boolean method_6128() {
        return fallFlying;
    }
}
