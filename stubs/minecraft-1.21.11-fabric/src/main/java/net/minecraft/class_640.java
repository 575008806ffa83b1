/*
 * Stand-in for Minecraft 1.21.11's PlayerInfo (intermediary class_640): one tab-list entry.
 */
package net.minecraft;

import com.mojang.authlib.GameProfile;

/** A tab-list entry. */
public final class class_640 {
    private final GameProfile profile;

    public class_640(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile method_2966() {
        return profile;
    }
}
