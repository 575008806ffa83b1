/*
 * Stand-in for Fabric Loader's Version: a mod's version as written in its metadata.
 */
package net.fabricmc.loader.api;

/** A mod version. */
public interface Version {
    String getFriendlyString();
}
