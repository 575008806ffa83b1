/*
 * Stand-in for NeoForge's NeoForge class: holder of the game event bus. The bus is the real one
 * from the bus library; the launcher builds a fresh one for each game it starts in a process.
 */
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

/** The main event bus for game events. */
public final class NeoForge {
    public static IEventBus EVENT_BUS = BusBuilder.builder().build();

    private NeoForge() {}
}
