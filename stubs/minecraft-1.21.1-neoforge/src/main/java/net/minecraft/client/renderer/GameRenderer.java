/*
 * Stand-in for Minecraft's GameRenderer: owns the main camera.
 */
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

/** The renderer's camera. */
public class GameRenderer {
    private final Camera mainCamera = new Camera();

    public Camera getMainCamera() { return mainCamera; }
}
