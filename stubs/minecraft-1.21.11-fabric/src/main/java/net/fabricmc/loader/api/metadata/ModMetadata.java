/*
 * Stand-in for Fabric Loader's ModMetadata: what a mod's fabric.mod.json says about it.
 */
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

/** A mod's metadata. */
public interface ModMetadata {
    Version getVersion();
}
