/*
 * Stand-in for Minecraft 26.x's PlayerInfo: one row of the server's player list.
 */
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

/** A listed player. */
public class PlayerInfo {
    private final GameProfile profile;

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile getProfile() {
        return profile;
    }
}
