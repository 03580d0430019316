/*
 * Wires the client side of the weather mod into NeoForge. register installs the client weather and
 * temperature providers on WeatherApi, sets up the default wind particles and subscribes config,
 * shader and game-bus listeners. Each client tick drives the proof hooks, the shared weather state
 * and then the cloud, fog, particle, lightning and sound controllers in a fixed order. Logout and
 * client level unload reset all of them together. Fog events defer to the spatial fog renderer
 * whenever it is requested, and chunk load or unload notifies it of the affected chunk.
 */
package com.norrirex.tfcweathersystems.client;

import com.norrirex.tfcweathersystems.api.WeatherApi;
import com.norrirex.tfcweathersystems.client.audio.WeatherSoundController;
import com.norrirex.tfcweathersystems.client.cloud.CloudController;
import com.norrirex.tfcweathersystems.client.debug.CloudRenderProof;
import com.norrirex.tfcweathersystems.client.debug.FogRenderProof;
import com.norrirex.tfcweathersystems.client.debug.MultiplayerReleaseProof;
import com.norrirex.tfcweathersystems.client.debug.RenderPerformanceProof;
import com.norrirex.tfcweathersystems.client.debug.SettingsScreenProof;
import com.norrirex.tfcweathersystems.client.debug.TfcCloudWorldProof;
import com.norrirex.tfcweathersystems.client.debug.WeatherDebugRenderer;
import com.norrirex.tfcweathersystems.client.fog.ClientFogController;
import com.norrirex.tfcweathersystems.client.fog.ExposureSampler;
import com.norrirex.tfcweathersystems.client.fog.SpatialFogRenderer;
import com.norrirex.tfcweathersystems.client.particle.SevereWeatherParticleController;
import com.norrirex.tfcweathersystems.client.particle.TfcPrecipitationAnimation;
import com.norrirex.tfcweathersystems.client.particle.WindParticleController;
import com.norrirex.tfcweathersystems.client.thunder.LightningFlashController;
import com.norrirex.tfcweathersystems.config.ClientConfig;

import net.minecraft.client.multiplayer.ClientLevel;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

public final class ClientEvents {
	/**
	 * Makes register idempotent: a second call returns before installing providers or listeners
	 * again.
	 */
	private static boolean registered;

	private ClientEvents() {
	}

	public static void register(IEventBus modBus) {
		if (registered)
			return;
		registered = true;
		WeatherApi.installClientProvider(
				ClientWeatherState.QUERY_PROVIDER);
		WeatherApi.installClientNaturalTemperatureProvider(
				ClientWeatherState.TEMPERATURE_PROVIDER);
		WindParticleController.registerDefaults();
		modBus.addListener(ClientEvents::onConfigLoading);
		modBus.addListener(ClientEvents::onConfigReloading);
		modBus.addListener(SpatialFogRenderer::registerShader);
		// Registering the class subscribes its static @SubscribeEvent methods; the proof frame
		// listeners are added only when their proof mode is enabled.
		NeoForge.EVENT_BUS.register(ClientEvents.class);
		if (SettingsScreenProof.enabled())
			NeoForge.EVENT_BUS.addListener(SettingsScreenProof::onFrame);
		if (RenderPerformanceProof.enabled())
			NeoForge.EVENT_BUS.addListener(RenderPerformanceProof::onFrame);
	}

	private static void onConfigLoading(ModConfigEvent.Loading event) {
		// The spec identity check restricts reload to the client config, so events for any other
		// config are ignored.
		if (event.getConfig().getSpec() == ClientConfig.SPEC)
			ClientConfigBinding.reload();
	}

	private static void onConfigReloading(ModConfigEvent.Reloading event) {
		if (event.getConfig().getSpec() == ClientConfig.SPEC)
			ClientConfigBinding.reload();
	}

	@SubscribeEvent
	public static void onClientTick(ClientTickEvent.Post event) {
		SettingsScreenProof.tick();
		TfcCloudWorldProof.tick();
		FogRenderProof.tick();
		CloudRenderProof.tick();
		// The weather state ticks before the cloud, fog, particle, flash and sound controllers, so
		// those run after it has advanced for this tick.
		ClientWeatherState.INSTANCE.tick();
		CloudController.tickPolicy();
		MultiplayerReleaseProof.tick();
		SpatialFogRenderer.tick();
		TfcColorRefreshController.tick();
		ExposureSampler.INSTANCE.tick();
		ClientFogController.tick();
		SevereWeatherParticleController.tick();
		LightningFlashController.tick();
		WeatherSoundController.tick();
	}

	@SubscribeEvent
	public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
		// The world reset runs before the proof hook is told about the disconnect.
		resetWorldState();
		MultiplayerReleaseProof.disconnected();
	}

	@SubscribeEvent
	public static void onProofMessage(ClientChatReceivedEvent event) {
		MultiplayerReleaseProof.expect(event.getMessage().getString());
	}

	@SubscribeEvent
	public static void onClientLevelUnload(LevelEvent.Unload event) {
		// Level unload also fires for non-client levels, so only a client level triggers the
		// reset.
		if (event.getLevel() instanceof ClientLevel)
			resetWorldState();
	}

	/**
	 * Shared by logout and client level unload, so both paths clear the weather state and every
	 * controller in the same order.
	 */
	private static void resetWorldState() {
		ClientWeatherState.INSTANCE.clear();
		TfcColorRefreshController.reset();
		TfcPrecipitationAnimation.reset();
		ExposureSampler.INSTANCE.reset();
		ClientFogController.reset();
		WindParticleController.reset();
		SevereWeatherParticleController.reset();
		LightningFlashController.reset();
		WeatherSoundController.reset();
		SpatialFogRenderer.reset();
		CloudController.reset();
		CloudRenderProof.reset();
	}

	// The spatial fog renderer takes over fog entirely when it is active.
	@SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
	public static void onRenderFog(ViewportEvent.RenderFog event) {
		if (SpatialFogRenderer.requested())
			return;
		ClientFogController.onRenderFog(event);
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onFogColor(ViewportEvent.ComputeFogColor event) {
		// Like onRenderFog, this hands control to the spatial renderer whenever it is requested.
		if (SpatialFogRenderer.requested())
			return;
		ClientFogController.onFogColor(event);
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onRenderGui(RenderGuiEvent.Post event) {
		WeatherDebugRenderer.render(event);
		FogRenderProof.capture();
		TfcCloudWorldProof.capture();
		MultiplayerReleaseProof.capture();
	}

	@SubscribeEvent
	public static void onRenderLevel(RenderLevelStageEvent event) {
		SpatialFogRenderer.render(event);
	}

	@SubscribeEvent
	public static void onChunkLoad(ChunkEvent.Load event) {
		// Non-client levels are skipped here as in the level unload handler.
		if (!(event.getLevel() instanceof ClientLevel))
			return;
		var position = event.getChunk().getPos();
		// Load and unload both invalidate the chunk, so the renderer is told about a column
		// whether it appears or disappears.
		SpatialFogRenderer.invalidateChunk(
				position.x,
				position.z);
	}

	@SubscribeEvent
	public static void onChunkUnload(ChunkEvent.Unload event) {
		if (!(event.getLevel() instanceof ClientLevel))
			return;
		var position = event.getChunk().getPos();
		SpatialFogRenderer.invalidateChunk(
				position.x,
				position.z);
	}
}
