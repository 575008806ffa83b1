/*
 * Stand-in for Minecraft 26.x's CameraRenderState: the camera as this frame's renderers see it.
 */
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** Camera position and orientation for one frame. */
public class CameraRenderState {
    public Vec3 pos = Vec3.ZERO;
    public Quaternionf orientation = new Quaternionf();
}
