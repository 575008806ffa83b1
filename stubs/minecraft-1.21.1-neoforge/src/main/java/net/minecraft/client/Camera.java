/*
 * Stand-in for Minecraft's Camera: where the view is and which way it looks.
 */
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** The first-person camera at an entity's eyes. */
public class Camera {
    private Vec3 position = Vec3.ZERO;
    private float yRot, xRot;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0, 0, 1);
    private final Vector3f up = new Vector3f(0, 1, 0);

    /** Places the camera at the entity's eyes with its facing. */
    public void setup(BlockGetter level, Entity entity, boolean detached, boolean mirrored, float partialTick) {
        position = entity.getEyePosition();
        yRot = entity.getYRot();
        xRot = entity.getXRot();
        // Yaw 0 looks along +Z; the game builds the rotation from π − yaw and −pitch.
        rotation.rotationYXZ((float) Math.PI - (float) Math.toRadians(yRot), -(float) Math.toRadians(xRot), 0f);
        new Vector3f(0, 0, -1).rotate(rotation, forwards);
        new Vector3f(0, 1, 0).rotate(rotation, up);
    }

    public Vec3 getPosition() { return position; }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public Quaternionf rotation() { return rotation; }
    public Vector3f getLookVector() { return forwards; }
    public Vector3f getUpVector() { return up; }
}
