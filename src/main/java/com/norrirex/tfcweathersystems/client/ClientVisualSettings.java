/*
 * Holds the client weather settings as mutable static fields that ClientConfigBinding.reload
 * overwrites from config and the rest of the client reads. The initializers are the values in
 * effect until the first config load. Fields holding grouped setting objects are volatile, so a
 * reader on another thread sees each replaced object as soon as it is published, while the plain
 * fields carry no such visibility guarantee.
 */
package com.norrirex.tfcweathersystems.client;

import com.norrirex.tfcweathersystems.client.cloud.CloudDetailSettings;
import com.norrirex.tfcweathersystems.client.cloud.CloudRaySampling;
import com.norrirex.tfcweathersystems.client.cloud.CloudSettings;
import com.norrirex.tfcweathersystems.client.fog.AtmosphereWorkSettings;
import com.norrirex.tfcweathersystems.client.fog.FogPoolSettings;
import com.norrirex.tfcweathersystems.client.fog.PrecipitationFogSettings;
import com.norrirex.tfcweathersystems.client.fog.SnowFogTransition;
import com.norrirex.tfcweathersystems.config.ClientConfig;

public final class ClientVisualSettings {
	public static boolean visualsEnabled = true;
	public static boolean occludedSkySkipping = true;
	/**
	 * Grouped settings are swapped as whole objects, so a reader gets either the old or the new
	 * group, never a mix of both.
	 */
	public static volatile AtmosphereWorkSettings atmosphereWork = AtmosphereWorkSettings.DEFAULTS;
	public static ClientConfig.Quality visualQuality = ClientConfig.Quality.HIGH;
	/**
	 * Unset booleans, here and for the flash and debug flags below, start false until config is
	 * loaded.
	 */
	public static boolean customPrecipitationParticles;
	public static volatile boolean continuousSnowAnimation = true;
	public static ClientConfig.ShaderSafeMode shaderSafeMode = ClientConfig.ShaderSafeMode.AUTO;
	public static float particleDensity = 1.0F;
	public static int maximumWeatherParticles = 800;
	public static int maximumSpawnsPerTick = 40;
	public static boolean particleWindEnabled = true;
	public static boolean fogEnabled = true;
	public static boolean spatialFogEnabled = true;
	public static boolean fogPrefixAcceleration = true;
	public static volatile SnowFogTransition snowFogTransition = SnowFogTransition.DEFAULT;
	public static volatile PrecipitationFogSettings precipitationFog = PrecipitationFogSettings.DEFAULT;
	public static volatile FogPoolSettings fogPools = FogPoolSettings.DEFAULT;
	public static boolean fogEnclosureEnabled = true;
	public static int fogEntrancePenetration = 4;
	public static int fogEnclosureRadius = 24;
	/**
	 * Budgets and counts are plain ints that reload overwrites directly, without any range check
	 * in the binding.
	 */
	public static int fogBlockReadBudget = 8_192;
	public static int fogClimateSampleBudget = 128;
	public static float minimumFogVisibility = 2.0F;
	public static float indoorFogStrength = 0.15F;
	public static int exposureSampleInterval = 10;
	public static float fogColorBlendStrength = 0.2F;
	public static boolean audioEnabled = true;
	public static float windVolume = 1.0F;
	public static float blizzardVolume = 1.0F;
	public static float thunderVolume = 1.0F;
	public static float indoorMuffle = 0.35F;
	public static int maximumThunderSounds = 4;
	public static float flashIntensity = 1.0F;
	public static boolean reduceFrequentFlashes;
	public static boolean disableVisualFlashes;
	public static float minimumReducedFlashGapSeconds = 8.0F;
	public static boolean debugRenderFronts;
	public static volatile CloudDetailSettings cloudDetail = CloudDetailSettings.DEFAULTS;
	public static volatile CloudSettings clouds = CloudSettings.DEFAULTS;
	public static volatile CloudRaySampling.Settings cloudSampling = CloudRaySampling.Settings.DEFAULTS;

	/**
	 * Static holder only, so the constructor is private.
	 */
	private ClientVisualSettings() {
	}
}
