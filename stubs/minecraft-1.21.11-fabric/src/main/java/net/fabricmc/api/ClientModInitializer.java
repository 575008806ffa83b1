/*
 * Stand-in for Fabric Loader's ClientModInitializer: the client entry point a mod names in
 * fabric.mod.json.
 */
package net.fabricmc.api;

/** A mod's client entry point, called once while the game starts. */
public interface ClientModInitializer {
    void onInitializeClient();
}
