/*
 * Stand-in for Minecraft 1.21.11's TextureManager (intermediary class_1060): textures by id.
 */
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

/** Registered textures. */
public final class class_1060 {
    public final Map<class_2960, class_1043> textures = new LinkedHashMap<>();

    /** Registers a texture, closing any it replaces. */
    public void method_4616(class_2960 id, class_1043 texture) {
        class_1043 old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    /** Drops and closes a texture. */
    public void method_4615(class_2960 id) {
        class_1043 old = textures.remove(id);
        if (old != null) old.close();
    }
}
