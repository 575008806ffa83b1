/*
 * Stand-in for Minecraft 1.21.11's Avatar (intermediary class_11890), the living body players and
 * mannequins share: hurt time, the last attacker and flying with elytra.
 */
package net.minecraft;

import java.util.UUID;

/** A player-shaped living entity. */
public class class_11890 extends class_1297 {
    /** Ticks left of the hurt flash. */
    public int field_6235;
    /** Stand-in state: the last attacker and the tick it struck, and whether elytra flight is on. */
    public class_1297 lastHurtByMob;
    public int lastHurtByMobTimestamp;
    public boolean fallFlying;

    public class_11890(UUID uuid, String name) {
        super(uuid, name);
    }

    /** The last entity that hurt this one, or null. */
    public class_1297 method_6052() {
        return lastHurtByMob;
    }

    /** The tick at which method_6052's entity struck. */
    public int method_6083() {
        return lastHurtByMobTimestamp;
    }

    /** Whether flying with elytra. */
    public boolean method_6128() {
        return fallFlying;
    }
}
