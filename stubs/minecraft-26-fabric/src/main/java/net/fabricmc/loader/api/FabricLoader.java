/*
 * Stand-in for Fabric Loader's FabricLoader: the loaded mods by id and the config folder. The
 * launcher fills it while it does the loader's part.
 */
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/** The running loader: mods and folders. */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private Path configDir = Path.of("config");

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getConfigDir() {
        return configDir;
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    /** Launcher: starts a fresh mod list with this config folder. */
    public void reset(Path configDir) {
        this.configDir = configDir;
        mods.clear();
    }

    /** Launcher: records a loaded mod. */
    public void addMod(String id, String version) {
        mods.put(id, () -> new net.fabricmc.loader.api.metadata.ModMetadata() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public Version getVersion() {
                return () -> version;
            }
        });
    }
}
