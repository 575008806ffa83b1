/*
 * Stand-in for Minecraft 1.21.11's Entity (intermediary class_1297): position, rotation, age,
 * size and id of something in the world.
 */
package net.minecraft;

import java.util.UUID;

/** Something in the world. */
public class class_1297 {
    /** Ticks lived. */
    public int field_6012;

    private final UUID uuid;
    /** Stand-in state: the display name, position, rotation (degrees), height and visibility. */
    public String name;
    public double x, y, z;
    public float yRot, xRot;
    public float height = 1.8f;
    public boolean invisible;

    public class_1297(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public UUID method_5667() {
        return uuid;
    }

    public double method_23317() {
        return x;
    }

    public double method_23318() {
        return y;
    }

    public double method_23321() {
        return z;
    }

    /** Bounding box height. */
    public float method_17682() {
        return height;
    }

    public boolean method_5767() {
        return invisible;
    }
}
