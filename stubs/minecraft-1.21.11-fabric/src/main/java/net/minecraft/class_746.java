/*
 * Stand-in for Minecraft 1.21.11's LocalPlayer (intermediary class_746): the player this client
 * controls, with its experience (raised the way the game adds experience points), the mount
 * whose jump bar replaces the XP bar, and spectator mode.
 */
package net.minecraft;

import com.mojang.authlib.GameProfile;

/** The client's own player. */
public class class_746 extends class_742 {
    /** Experience level, total points and progress (0..1) into the level. */
    public int field_7520;
    public int field_7495;
    public float field_7510;
    /** Stand-in state: spectator mode. */
    public boolean spectator;

    public class_746(GameProfile profile) {
        super(profile);
    }

    /** The ridden mount that can jump, or null; the stand-in has no mounts. */
    public class_1297 method_45773() {
        return null;
    }

    public boolean method_7325() {
        return spectator;
    }

    /** Adds experience points, levelling up as the game does. */
    public void giveExperiencePoints(int points) {
        field_7510 += (float) points / xpNeeded();
        field_7495 = Math.max(0, field_7495 + points);
        while (field_7510 >= 1.0f) {
            field_7510 = (field_7510 - 1.0f) * xpNeeded();
            field_7520++;
            field_7510 /= xpNeeded();
        }
    }

    private int xpNeeded() {
        return field_7520 >= 30 ? 112 + (field_7520 - 30) * 9 : field_7520 >= 15 ? 37 + (field_7520 - 15) * 5 : 7 + field_7520 * 2;
    }
}
