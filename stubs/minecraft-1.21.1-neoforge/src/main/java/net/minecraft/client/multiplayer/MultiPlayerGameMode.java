/*
 * Stand-in for Minecraft's MultiPlayerGameMode: the client's view of its own game mode.
 */
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.GameType;

/** Holds the local player's game mode. */
public class MultiPlayerGameMode {
    private GameType gameType;

    public MultiPlayerGameMode(GameType gameType) {
        this.gameType = gameType;
    }

    public GameType getPlayerMode() { return gameType; }
    public void setLocalMode(GameType gameType) { this.gameType = gameType; }

    /** Survival and adventure show experience; creative and spectator do not. */
    public boolean hasExperience() {
        return gameType == GameType.SURVIVAL || gameType == GameType.ADVENTURE;
    }
}
