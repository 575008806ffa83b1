/*
 * Stand-in for NeoForge's GameShuttingDownEvent: posted once as the game closes.
 */
package net.neoforged.neoforge.event;

import net.neoforged.bus.api.Event;

/** The game is shutting down. */
public class GameShuttingDownEvent extends Event {
}
