// Stand-in for the host's net.minecraft.client.renderer.GameRenderer: owns the main camera.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private final Camera mainCamera = new Camera();

    public Camera getMainCamera() {
        return mainCamera;
    }

    public void resize(int width, int height) {
    }
}
