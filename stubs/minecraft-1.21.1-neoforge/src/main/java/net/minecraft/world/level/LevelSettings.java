/*
 * Stand-in for Minecraft's LevelSettings: how a new world is set up.
 */
package net.minecraft.world.level;

import net.minecraft.world.Difficulty;

/** Name, mode, hardcore, difficulty, cheats, rules and data packs of a new world. */
public record LevelSettings(String levelName, GameType gameType, boolean hardcore, Difficulty difficulty,
                            boolean allowCommands, GameRules gameRules, WorldDataConfiguration dataConfiguration) {
}
