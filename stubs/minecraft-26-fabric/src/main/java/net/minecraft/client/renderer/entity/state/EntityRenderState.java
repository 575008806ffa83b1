/*
 * Stand-in for Minecraft 26.x's EntityRenderState, with Fabric API's extra data slots: what a
 * renderer extracted from an entity for one frame (name tag, where it hangs, distance, light).
 */
package net.minecraft.client.renderer.entity.state;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.minecraft.network.chat.Component;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.phys.Vec3;

/** One entity's frame state. */
public class EntityRenderState {
    public Component nameTag;
    /** The name tag's anchor, relative to the entity's position. */
    public Vec3 nameTagAttachment;
    public double distanceToCameraSq;
    public int lightCoords = LightCoordsUtil.FULL_BRIGHT;
    /** Crouching: the name tag is drawn faint. */
    public boolean isDiscrete;
    private final Map<RenderStateDataKey<?>, Object> data = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T getData(RenderStateDataKey<T> key) {
        return (T) data.get(key);
    }

    public <T> void setData(RenderStateDataKey<T> key, T value) {
        data.put(key, value);
    }
}
