/*
 * Stand-in for Fabric API's Event: callbacks registered in order, called through one invoker that
 * runs them all.
 */
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** A list of callbacks of type {@code T}. */
public final class Event<T> {
    private final List<T> listeners = new ArrayList<>();
    private final Function<List<T>, T> combine;

    /** @param combine builds one callback that calls every registered one in turn */
    public Event(Function<List<T>, T> combine) {
        this.combine = combine;
    }

    public void register(T listener) {
        listeners.add(listener);
    }

    /** The callback that calls every registered listener. */
    public T invoker() {
        return combine.apply(List.copyOf(listeners));
    }

    /** Launcher: forgets every listener when a new client starts. */
    public void clear() {
        listeners.clear();
    }
}
