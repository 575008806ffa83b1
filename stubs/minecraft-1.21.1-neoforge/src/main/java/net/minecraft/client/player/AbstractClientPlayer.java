/*
 * Stand-in for Minecraft's AbstractClientPlayer: any player as the client sees it.
 */
package net.minecraft.client.player;

import net.minecraft.world.level.GameType;
import net.minecraft.world.entity.player.Player;

/** A player on the client, local or remote. */
public class AbstractClientPlayer extends Player {
    private GameType gameType = GameType.SURVIVAL;

    public AbstractClientPlayer(String name) {
        super(name);
    }

    public void setGameMode(GameType gameType) { this.gameType = gameType; }

    @Override
    public boolean isSpectator() { return gameType == GameType.SPECTATOR; }
}
