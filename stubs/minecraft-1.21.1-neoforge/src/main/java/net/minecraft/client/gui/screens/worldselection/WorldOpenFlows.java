/*
 * Stand-in for Minecraft's WorldOpenFlows: opening a saved world or creating a new one.
 */
package net.minecraft.client.gui.screens.worldselection;

import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.storage.LevelStorageSource;

/** Loads or creates singleplayer worlds in the saves folder and enters them. */
public class WorldOpenFlows {
    private final Minecraft minecraft;
    private final LevelStorageSource levelSource;

    public WorldOpenFlows(Minecraft minecraft, LevelStorageSource levelSource) {
        this.minecraft = minecraft;
        this.levelSource = levelSource;
    }

    /** Enters the saved world, or runs onFail when it cannot be read. */
    public void openWorld(String levelId, Runnable onFail) {
        if (!levelSource.levelExists(levelId)) {
            onFail.run();
            return;
        }
        minecraft.joinWorld(new ClientLevel(), levelSource.readGameType(levelId));
    }

    public void createFreshLevel(String levelName, LevelSettings settings, WorldOptions options,
                                 Function<HolderLookup.Provider, WorldDimensions> dimensions, Screen parent) {
        WorldDimensions dims = dimensions.apply(new HolderLookup.Provider() {});
        levelSource.createLevel(levelName, settings, options, dims);
        minecraft.joinWorld(new ClientLevel(), settings.gameType());
    }
}
