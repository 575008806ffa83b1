/*
 * Stand-in for Minecraft 26.x's GameRenderer: owns the main camera.
 */
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

/** The frame renderer. */
public class GameRenderer {
    private final Camera mainCamera = new Camera();

    public Camera getMainCamera() {
        return mainCamera;
    }
}
