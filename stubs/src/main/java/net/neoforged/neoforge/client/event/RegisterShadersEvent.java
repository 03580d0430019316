// Stand-in for the host's net.neoforged.neoforge.client.event.RegisterShadersEvent: mods hand the host the
// shaders they load.
package net.neoforged.neoforge.client.event;

import java.util.function.Consumer;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.neoforged.bus.api.Event;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegisterShadersEvent extends Event {
    private static final Logger LOGGER = LoggerFactory.getLogger(RegisterShadersEvent.class);

    private final ResourceProvider resourceProvider;

    public RegisterShadersEvent(ResourceProvider resourceProvider) {
        this.resourceProvider = resourceProvider;
    }

    public ResourceProvider getResourceProvider() {
        return resourceProvider;
    }

    /** The shader is already loaded, so it is handed to onLoaded at once. */
    public void registerShader(ShaderInstance shader, Consumer<ShaderInstance> onLoaded) {
        LOGGER.info("Shader registered: {}", shader.getName());
        onLoaded.accept(shader);
    }
}
