/*
 * Stand-in for Minecraft 26.x's Camera: sits at the player's eyes and turns with the player's yaw
 * and pitch, the way the game builds its rotation and its forward and up vectors.
 */
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/** The view into the level. */
public class Camera {
    private static final float DEG = (float) (Math.PI / 180.0);

    private Vec3 position = Vec3.ZERO;
    private float yRot;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0, 0, -1);
    private final Vector3f up = new Vector3f(0, 1, 0);

    /** Places the camera at the entity's eyes, looking where it looks. */
    public void setup(Entity entity) {
        position = new Vec3(entity.getX(), entity.getY() + entity.getEyeHeight(), entity.getZ());
        yRot = entity.getYRot();
        rotation.rotationYXZ((float) Math.PI - yRot * DEG, -entity.getXRot() * DEG, 0.0F);
        new Vector3f(0, 0, -1).rotate(rotation, forwards);
        new Vector3f(0, 1, 0).rotate(rotation, up);
    }

    public Vec3 position() {
        return position;
    }

    public Quaternionf rotation() {
        return rotation;
    }

    public float yRot() {
        return yRot;
    }

    public Vector3fc forwardVector() {
        return forwards;
    }

    public Vector3fc upVector() {
        return up;
    }
}
