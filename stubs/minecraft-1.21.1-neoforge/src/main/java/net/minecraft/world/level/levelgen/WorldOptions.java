/*
 * Stand-in for Minecraft's WorldOptions: the seed of a new world.
 */
package net.minecraft.world.level.levelgen;

import java.util.concurrent.ThreadLocalRandom;

/** World generation options. */
public record WorldOptions(long seed) {
    public static WorldOptions defaultWithRandomSeed() {
        return new WorldOptions(ThreadLocalRandom.current().nextLong());
    }
}
