/*
 * Stand-in for Minecraft 1.21.11's AbstractClientPlayer (intermediary class_742): a player as the
 * client sees it, with its account profile.
 */
package net.minecraft;

import com.mojang.authlib.GameProfile;

/** A player in the client's world. */
public class class_742 extends class_11890 {
    public final GameProfile profile;

    public class_742(GameProfile profile) {
        super(profile.id(), profile.name());
        this.profile = profile;
    }
}
