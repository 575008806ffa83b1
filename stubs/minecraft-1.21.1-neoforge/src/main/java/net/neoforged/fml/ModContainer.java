/*
 * Stand-in for FML's ModContainer: one loaded mod, with its mod bus and registered extensions.
 */
package net.neoforged.fml;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.neoforged.bus.api.IEventBus;

/** A loaded mod. */
public class ModContainer {
    private final String modId;
    private final String displayName;
    private final IEventBus eventBus;
    private final Map<Class<?>, Object> extensions = new HashMap<>();

    public ModContainer(String modId, String displayName, IEventBus eventBus) {
        this.modId = modId;
        this.displayName = displayName;
        this.eventBus = eventBus;
    }

    public String getModId() { return modId; }
    public String getDisplayName() { return displayName; }
    public IEventBus getEventBus() { return eventBus; }

    public <T extends IExtensionPoint> void registerExtensionPoint(Class<? extends T> point, T extension) {
        extensions.put(point, extension);
    }

    public <T extends IExtensionPoint> Optional<T> getCustomExtension(Class<T> point) {
        return Optional.ofNullable(point.cast(extensions.get(point)));
    }
}
