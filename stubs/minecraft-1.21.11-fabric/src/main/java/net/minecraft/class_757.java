/*
 * Stand-in for Minecraft 1.21.11's GameRenderer (intermediary class_757): owns the main camera.
 */
package net.minecraft;

/** Renders the game; holds the camera. */
public final class class_757 {
    private final class_4184 camera = new class_4184();

    public class_4184 method_19418() {
        return camera;
    }
}
