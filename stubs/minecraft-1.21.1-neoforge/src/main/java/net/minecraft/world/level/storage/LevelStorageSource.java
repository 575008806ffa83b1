/*
 * Stand-in for Minecraft's LevelStorageSource: the saves folder, one folder per world with its
 * level.dat (here a small properties file).
 */
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;

/** Saved worlds under one folder. */
public class LevelStorageSource {
    private final Path baseDir;

    public LevelStorageSource(Path baseDir) {
        this.baseDir = baseDir;
    }

    /**
     * This stub counts a world only when its level.dat is a regular file, while Minecraft asks
     * only whether the world's folder exists.
     */
    public boolean levelExists(String levelId) {
        return Files.isRegularFile(baseDir.resolve(levelId).resolve("level.dat"));
    }

    /** Writes a new world's level.dat. */
    public void createLevel(String levelId, LevelSettings settings, WorldOptions options, WorldDimensions dims) {
        Properties p = new Properties();
        p.setProperty("LevelName", settings.levelName());
        p.setProperty("GameType", settings.gameType().name());
        p.setProperty("Difficulty", settings.difficulty().name());
        p.setProperty("Seed", Long.toString(options.seed()));
        p.setProperty("Preset", dims.preset());
        try {
            Files.createDirectories(baseDir.resolve(levelId));
            try (Writer out = Files.newBufferedWriter(baseDir.resolve(levelId).resolve("level.dat"))) {
                p.store(out, null);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public GameType readGameType(String levelId) {
        Properties p = new Properties();
        try (Reader in = Files.newBufferedReader(baseDir.resolve(levelId).resolve("level.dat"))) {
            p.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return GameType.valueOf(p.getProperty("GameType", "SURVIVAL"));
    }
}
