/*
 * Stand-in for Minecraft 1.21.11's LevelRenderer (intermediary class_761): the packed light at a
 * block, as entities and text are lit with. The stand-in world has sky light and no block light.
 */
package net.minecraft;

/** World rendering helpers. */
public final class class_761 {
    /** Packed light at a position. */
    public static int method_23794(class_1920 level, class_2338 pos) {
        int sky = level instanceof class_638 l ? l.skyLight(pos) : 15;
        return class_765.method_23687(0, sky);
    }

    private class_761() {
    }
}
