package com.norrirex.tfcweathersystems;

import com.norrirex.tfcweathersystems.client.ClientEvents;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

/** Client-only entry point that registers the client event hooks. */
@Mod(value = TFCWeatherSystems.MOD_ID, dist = Dist.CLIENT)
public final class TFCWeatherSystemsClient {
    /**
     * Installs client-only event handlers on the physical client.
     *
     * @param modBus the mod's lifecycle event bus
     */
    public TFCWeatherSystemsClient(IEventBus modBus) {
        // Because of dist = Dist.CLIENT, this constructor runs only on the physical client, so
        // client-only classes never load on a dedicated server.
        ClientEvents.register(modBus);
    }
}
