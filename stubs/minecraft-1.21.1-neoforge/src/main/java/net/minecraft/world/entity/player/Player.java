/*
 * Stand-in for Minecraft's Player: experience and the player's name.
 */
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.LivingEntity;

/** A player with experience points, levels and progress into the next level. */
public abstract class Player extends LivingEntity {
    public int totalExperience;
    public int experienceLevel;
    /** Progress into the next level, 0..1. */
    public float experienceProgress;
    private final String name;

    protected Player(String name) {
        this.name = name;
    }

    public abstract boolean isSpectator();

    /** Adds points, levelling up as each level fills. */
    public void giveExperiencePoints(int points) {
        experienceProgress += (float) points / getXpNeededForNextLevel();
        totalExperience = Math.max(0, totalExperience + points);
        while (experienceProgress >= 1.0f) {
            experienceProgress = (experienceProgress - 1.0f) * getXpNeededForNextLevel();
            experienceLevel++;
            experienceProgress /= getXpNeededForNextLevel();
        }
    }

    public int getXpNeededForNextLevel() {
        if (experienceLevel >= 30) return 112 + (experienceLevel - 30) * 9;
        return experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }
}
