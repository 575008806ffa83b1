/*
 * Stand-in for FML's FMLPaths: the game folder and the folders under it.
 */
package net.neoforged.fml.loading;

import java.nio.file.Path;

/** Well-known folders, resolved against the game folder once loading starts. */
public enum FMLPaths {
    GAMEDIR(""), CONFIGDIR("config"), MODSDIR("mods");

    private final String relative;
    private Path absolute;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    /** Resolves every folder against the game folder. */
    public static void loadAbsolutePaths(Path gameDir) {
        for (FMLPaths p : values()) p.absolute = gameDir.resolve(p.relative).toAbsolutePath().normalize();
    }

    public Path get() { return absolute; }
}
