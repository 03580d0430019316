/*
 * Copies the client config into the static fields of ClientVisualSettings and rebuilds the set of
 * configured wind-affected particle types. reload is invoked from the client config loading and
 * reloading listeners. Each setting group held in a value object is built inside its own try
 * block, so a config read or constructor that throws only logs a warning and keeps that group's
 * previous object, while later groups still load. Plain scalar settings are assigned directly in
 * sequence.
 */
package com.norrirex.tfcweathersystems.client;

import com.norrirex.tfcweathersystems.TFCWeatherSystems;
import com.norrirex.tfcweathersystems.api.client.WindAffectedParticleRegistry;
import com.norrirex.tfcweathersystems.client.cloud.CloudDetailSettings;
import com.norrirex.tfcweathersystems.client.fog.AtmosphereWorkSettings;
import com.norrirex.tfcweathersystems.client.fog.FogPoolSettings;
import com.norrirex.tfcweathersystems.client.fog.PrecipitationFogSettings;
import com.norrirex.tfcweathersystems.client.fog.SnowFogTransition;
import com.norrirex.tfcweathersystems.config.ClientConfig;

import java.util.HashSet;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class ClientConfigBinding {
	/**
	 * Only static state and one static entry point, so instances are never needed.
	 */
	private ClientConfigBinding() {
	}

	public static void reload() {
		// Each guarded block writes the shared field only after the new value has been fully read
		// and built, so a RuntimeException leaves the last valid value in place rather than a
		// half-updated one.
		try {
			ClientVisualSettings.occludedSkySkipping = ClientConfig.OCCLUDED_SKY_SKIPPING.get();
		} catch (RuntimeException invalid) {
			TFCWeatherSystems.LOGGER.warn("Invalid sky occlusion reload; retaining previous setting", invalid);
		}
		try {
			ClientVisualSettings.atmosphereWork = new AtmosphereWorkSettings(
					ClientConfig.ATMOSPHERE_WORK_BUDGET_MILLIS.get(),
					ClientConfig.ATMOSPHERE_UPLOAD_KIB_PER_FRAME.get());
		} catch (RuntimeException invalid) {
			TFCWeatherSystems.LOGGER.warn("Invalid atmosphere work reload; retaining the last valid budgets", invalid);
		}
		try {
			ClientVisualSettings.snowFogTransition = new SnowFogTransition(
					ClientConfig.SNOW_FOG_TRANSITION_SECONDS.get());
		} catch (RuntimeException invalid) {
			TFCWeatherSystems.LOGGER.warn("Invalid snow fog response reload; retaining the last valid setting", invalid);
		}
		try {
			ClientVisualSettings.continuousSnowAnimation = ClientConfig.CONTINUOUS_SNOW_ANIMATION.get();
		} catch (RuntimeException invalid) {
			TFCWeatherSystems.LOGGER.warn("Invalid snow animation reload; retaining the last valid setting", invalid);
		}
		try {
			ClientVisualSettings.precipitationFog = new PrecipitationFogSettings(
					ClientConfig.FOG_PRECIPITATION_HEIGHT_LIMIT.get(),
					ClientConfig.FOG_PRECIPITATION_UPPER_FEATHER.get(),
					ClientConfig.FOG_OPACITY_SKIPPING.get());
		} catch (RuntimeException exception) {
			TFCWeatherSystems.LOGGER.warn("Invalid precipitation fog reload; retaining last valid settings", exception);
		}
		try {
			var pools = new FogPoolSettings(
					ClientConfig.FOG_POOLS_ENABLED.get(),
					ClientConfig.FOG_POOL_SCALE.get(),
					ClientConfig.FOG_POOL_UPPER_FEATHER.get());
			// The local is published only after the constructor returns, the same
			// publish-after-build order used by the other guarded groups.
			ClientVisualSettings.fogPools = pools;
		} catch (RuntimeException exception) {
			TFCWeatherSystems.LOGGER.warn("Invalid fog pool reload; retaining last valid pool settings", exception);
		}
		// These reads are not guarded: an exception from any of them leaves reload before the
		// cloud settings and the particle set are refreshed. They are written one by one, so most
		// of these non-volatile fields can briefly hold a mix of old and new values.
		ClientVisualSettings.visualsEnabled = ClientConfig.VISUALS_ENABLED.get();
		ClientVisualSettings.visualQuality = ClientConfig.VISUALS_QUALITY.get();
		ClientVisualSettings.customPrecipitationParticles = ClientConfig.CUSTOM_PRECIPITATION_PARTICLES.get();
		ClientVisualSettings.shaderSafeMode = ClientConfig.SHADER_SAFE_MODE.get();
		// Number config values are narrowed with floatValue to the float fields they feed.
		ClientVisualSettings.particleDensity = ClientConfig.PARTICLE_DENSITY.get().floatValue();
		ClientVisualSettings.maximumWeatherParticles = ClientConfig.MAXIMUM_WEATHER_PARTICLES.get();
		ClientVisualSettings.maximumSpawnsPerTick = ClientConfig.MAXIMUM_SPAWNS_PER_TICK.get();
		ClientVisualSettings.particleWindEnabled = ClientConfig.PARTICLE_WIND_ENABLED.get();
		ClientVisualSettings.fogEnabled = ClientConfig.FOG_ENABLED.get();
		ClientVisualSettings.spatialFogEnabled = ClientConfig.SPATIAL_FOG_ENABLED.get();
		ClientVisualSettings.fogPrefixAcceleration = ClientConfig.FOG_PREFIX_ACCELERATION.get();
		ClientVisualSettings.fogEnclosureEnabled = ClientConfig.FOG_ENCLOSURE_ENABLED.get();
		ClientVisualSettings.fogEntrancePenetration = ClientConfig.FOG_ENTRANCE_PENETRATION.get();
		ClientVisualSettings.fogEnclosureRadius = ClientConfig.FOG_ENCLOSURE_RADIUS.get();
		ClientVisualSettings.fogBlockReadBudget = ClientConfig.FOG_BLOCK_READ_BUDGET.get();
		ClientVisualSettings.fogClimateSampleBudget = ClientConfig.FOG_CLIMATE_SAMPLE_BUDGET.get();
		ClientVisualSettings.minimumFogVisibility = ClientConfig.MINIMUM_VISIBILITY.get().floatValue();
		ClientVisualSettings.indoorFogStrength = ClientConfig.INDOOR_FOG_STRENGTH.get().floatValue();
		ClientVisualSettings.exposureSampleInterval = ClientConfig.EXPOSURE_SAMPLE_INTERVAL.get();
		ClientVisualSettings.fogColorBlendStrength = ClientConfig.FOG_COLOR_BLEND.get().floatValue();
		ClientVisualSettings.audioEnabled = ClientConfig.AUDIO_ENABLED.get();
		ClientVisualSettings.windVolume = ClientConfig.WIND_VOLUME.get().floatValue();
		ClientVisualSettings.blizzardVolume = ClientConfig.BLIZZARD_VOLUME.get().floatValue();
		ClientVisualSettings.thunderVolume = ClientConfig.THUNDER_VOLUME.get().floatValue();
		ClientVisualSettings.indoorMuffle = ClientConfig.INDOOR_MUFFLE.get().floatValue();
		ClientVisualSettings.maximumThunderSounds = ClientConfig.MAXIMUM_THUNDER_SOUNDS.get();
		ClientVisualSettings.flashIntensity = ClientConfig.FLASH_INTENSITY.get().floatValue();
		ClientVisualSettings.reduceFrequentFlashes = ClientConfig.REDUCE_FREQUENT_FLASHES.get();
		ClientVisualSettings.disableVisualFlashes = ClientConfig.DISABLE_FLASHES.get();
		ClientVisualSettings.minimumReducedFlashGapSeconds = ClientConfig.REDUCED_FLASH_GAP.get().floatValue();
		ClientVisualSettings.debugRenderFronts = ClientConfig.DEBUG_RENDER_FRONTS.get();
		try {
			// fromConfig combines the three values into one object, so a throw there keeps the
			// enabled flag, strength and scale together at their last valid values.
			ClientVisualSettings.cloudDetail = CloudDetailSettings.fromConfig(
					ClientConfig.CLOUD_DETAIL_ENABLED.get(),
					ClientConfig.CLOUD_DETAIL_STRENGTH.get(),
					ClientConfig.CLOUD_DETAIL_SCALE.get());
		} catch (RuntimeException exception) {
			TFCWeatherSystems.LOGGER.warn("Invalid cloud detail reload; retaining last valid settings", exception);
		}
		try {
			// Both snapshots are taken before either is published, so a failure keeps the old pair intact.
			var clouds = ClientConfig.CLOUDS.snapshot();
			var sampling = ClientConfig.CLOUDS.samplingSnapshot();
			ClientVisualSettings.clouds = clouds;
			ClientVisualSettings.cloudSampling = sampling;
		} catch (RuntimeException exception) {
			TFCWeatherSystems.LOGGER.warn("Invalid cloud family reload; retaining all last valid cloud settings",
					exception);
		}
		// The set is built fresh on each reload and passed to the registry in a single call.
		var configuredParticles = new HashSet<ResourceLocation>();
		for (var value : ClientConfig.ADDITIONAL_WIND_PARTICLES.get()) {
			// tryParse yields null for a malformed identifier, and such entries are skipped
			// without a warning; well-formed ids that the particle registry does not contain are
			// skipped with one.
			var id = ResourceLocation.tryParse(value);
			if (id != null && BuiltInRegistries.PARTICLE_TYPE.containsKey(id))
				configuredParticles.add(id);
			else if (id != null)
				TFCWeatherSystems.LOGGER.warn(
						"Ignoring unknown client wind-affected particle type {}", id);
		}
		WindAffectedParticleRegistry.replaceConfiguredTypes(configuredParticles);
	}
}
