/*
 * Stand-in for Fabric API's Event: callbacks registered by mods, called together through the
 * invoker the event's owner builds from them.
 */
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/** An event: register callbacks, and the game calls invoker() to run them all in order. */
public final class Event<T> {
    private final List<T> callbacks = new CopyOnWriteArrayList<>();
    private final Function<List<T>, T> invokerFactory;

    /** invokerFactory turns the registered callbacks into one callback that runs them all. */
    public Event(Function<List<T>, T> invokerFactory) {
        this.invokerFactory = invokerFactory;
    }

    public void register(T callback) {
        callbacks.add(callback);
    }

    /** Launcher: drops every callback, for a new game in the same process. */
    public void clear() {
        callbacks.clear();
    }

    public T invoker() {
        return invokerFactory.apply(callbacks);
    }
}
