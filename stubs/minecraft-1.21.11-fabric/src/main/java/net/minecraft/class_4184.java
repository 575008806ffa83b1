/*
 * Stand-in for Minecraft 1.21.11's Camera (intermediary class_4184): set up each frame at the
 * player's eyes, facing where the player looks.
 */
package net.minecraft;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** The camera the world is seen through. */
public final class class_4184 {
    private class_243 position = class_243.field_1353;
    private float yRot;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forward = new Vector3f(0, 0, 1);
    private final Vector3f up = new Vector3f(0, 1, 0);

    /** Places the camera at an entity's eyes with its rotation. */
    public void setup(class_1297 entity) {
        position = new class_243(entity.x, entity.y + 1.62, entity.z);
        yRot = entity.yRot;
        rotation.rotationYXZ((float) Math.PI - (float) Math.toRadians(entity.yRot), -(float) Math.toRadians(entity.xRot), 0);
        new Vector3f(0, 0, -1).rotate(rotation, forward);
        new Vector3f(0, 1, 0).rotate(rotation, up);
    }

    /** Eye position. */
    public class_243 method_71156() {
        return position;
    }

    public Quaternionf method_23767() {
        return rotation;
    }

    /** Yaw in degrees. */
    public float method_19330() {
        return yRot;
    }

    public Vector3f method_19335() {
        return forward;
    }

    public Vector3f method_19336() {
        return up;
    }
}
