// Stand-in for the host's net.minecraft.client.renderer.GameRenderer: owns the main camera and the light texture, and
// reloads the shaders (the mods' through RegisterShadersEvent on their buses).
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

public class GameRenderer {
    private final Camera mainCamera = new Camera();
    private final LightTexture lightTexture = new LightTexture();

    public Camera getMainCamera() {
        return mainCamera;
    }

    public LightTexture lightTexture() {
        return lightTexture;
    }

    /** Host side: loads the shaders from the resources; each mod loads its own on RegisterShadersEvent. */
    public void reloadShaders(ResourceProvider provider) {
        for (ModContainer mod : ModList.get().getMods()) {
            mod.getEventBus().post(new RegisterShadersEvent(provider));
        }
    }

    public void resize(int width, int height) {
    }
}
