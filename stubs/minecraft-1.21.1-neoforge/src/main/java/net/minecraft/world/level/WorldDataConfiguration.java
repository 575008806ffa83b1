/*
 * Stand-in for Minecraft's WorldDataConfiguration: the data packs and features of a world.
 */
package net.minecraft.world.level;

/** The world's data configuration; only the default exists. */
public class WorldDataConfiguration {
    public static final WorldDataConfiguration DEFAULT = new WorldDataConfiguration();
}
