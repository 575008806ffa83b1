/*
 * Stand-in for Fabric Loader's ClientModInitializer: the "client" entry point a mod lists in its
 * fabric.mod.json.
 */
package net.fabricmc.api;

/** Called once when the client starts. */
@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
