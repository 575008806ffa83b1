/*
 * Stand-in for Fabric Loader's FabricLoader: the config folder and the loaded mods. The launcher
 * builds the one instance from the metadata files it reads.
 */
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

/** The running loader: where configs live and which mods are loaded. */
public final class FabricLoader {
    private static FabricLoader instance;

    private final Path configDir;
    private final Map<String, ModContainer> mods;

    /** Made by the launcher once it has read every mod's metadata. */
    public FabricLoader(Path configDir, Map<String, ModContainer> mods) {
        this.configDir = configDir;
        this.mods = Map.copyOf(mods);
        instance = this;
    }

    public static FabricLoader getInstance() {
        return instance;
    }

    public Path getConfigDir() {
        return configDir;
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }
}
