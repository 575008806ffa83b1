/*
 * Stand-in for Minecraft 26.x's Player: an account's avatar with its experience (total points,
 * level and progress through the level), gained the way the game counts it.
 */
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.Avatar;

/** A player. */
public abstract class Player extends Avatar {
    public int totalExperience;
    public int experienceLevel;
    /** Progress through the current level, 0 to 1. */
    public float experienceProgress;
    private final GameProfile profile;

    protected Player(GameProfile profile) {
        super(profile.id());
        this.profile = profile;
    }

    @Override
    public String getScoreboardName() {
        return profile.name();
    }

    public boolean isSpectator() {
        return false;
    }

    /** Adds experience points, moving up levels as the bar fills. */
    public void giveExperiencePoints(int amount) {
        experienceProgress += (float) amount / getXpNeededForNextLevel();
        totalExperience = Math.max(0, totalExperience + amount);
        while (experienceProgress >= 1.0F) {
            experienceProgress = (experienceProgress - 1.0F) * getXpNeededForNextLevel();
            experienceLevel++;
            experienceProgress /= getXpNeededForNextLevel();
        }
    }

    /** Points from this level to the next. */
    public int getXpNeededForNextLevel() {
        if (experienceLevel >= 30) return 112 + (experienceLevel - 30) * 9;
        return experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }
}
