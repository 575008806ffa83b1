/*
 * Stand-in for Minecraft 1.21.11's AvatarRenderState (intermediary class_10055): what a player
 * renderer extracted from a player for one frame, plus the extra data mods keep on it.
 */
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;

/** A player's render state. */
public class class_10055 {
    /** Name tag text, or null for none. */
    public class_2561 field_53337;
    /** Where the name tag sits, relative to the entity. */
    public class_243 field_53338;
    /** Sneaking. */
    public boolean field_53334;
    /** Squared distance to the camera. */
    public double field_53332;
    /** Set for the extra-ears cosmetic, which moves the name tag. */
    public boolean field_62758;
    /** Packed light. */
    public int field_61820;

    private final Map<RenderStateDataKey<?>, Object> data = new HashMap<>();

    public <T> void setData(RenderStateDataKey<T> key, T value) {
        data.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getData(RenderStateDataKey<T> key) {
        return (T) data.get(key);
    }
}
