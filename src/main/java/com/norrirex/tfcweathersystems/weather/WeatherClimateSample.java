/*
 * Immutable climate inputs whose canonical constructor replaces each non-finite value with a
 * default and clamps the terrain wind multiplier to 0..4 and the season to spring..winter. Shorter
 * constructors fill in a multiplier of 1 and spring.
 */
package com.norrirex.tfcweathersystems.weather;

/** Immutable TFC-derived climate inputs consumed by the weather descriptor layer. */
public record WeatherClimateSample(
		float averageRainfall,
		float instantRainfall,
		float baseTemperature,
		float baseWindX,
		float baseWindZ,
		float baseFog,
		float terrainWindProbabilityMultiplier,
		int seasonIndex) {
	public static final int SPRING = 0;
	public static final int SUMMER = 1;
	public static final int AUTUMN = 2;
	public static final int WINTER = 3;

	/**
	 * Defaults matching the fallbacks used for non-finite input.
	 */
	public static final WeatherClimateSample NEUTRAL =
			new WeatherClimateSample(250.0F, 250.0F, 10.0F, 0.0F, 0.0F, 0.0F, 1.0F, SPRING);

	public WeatherClimateSample(float averageRainfall, float instantRainfall,
								float baseTemperature, float baseWindX, float baseWindZ,
								float baseFog) {
		this(averageRainfall, instantRainfall, baseTemperature, baseWindX, baseWindZ,
				baseFog, 1.0F, SPRING);
	}

	public WeatherClimateSample(float averageRainfall, float instantRainfall,
								float baseTemperature, float baseWindX, float baseWindZ,
								float baseFog, float terrainWindProbabilityMultiplier) {
		this(averageRainfall, instantRainfall, baseTemperature, baseWindX, baseWindZ,
				baseFog, terrainWindProbabilityMultiplier, SPRING);
	}

	public WeatherClimateSample {
		averageRainfall = finiteOr(averageRainfall, 250.0F);
		// Falls back to the already-sanitized average, so NaN in both gives 250.
		instantRainfall = finiteOr(instantRainfall, averageRainfall);
		baseTemperature = finiteOr(baseTemperature, 10.0F);
		baseWindX = finiteOr(baseWindX, 0.0F);
		baseWindZ = finiteOr(baseWindZ, 0.0F);
		baseFog = finiteOr(baseFog, 0.0F);
		terrainWindProbabilityMultiplier =
				Math.clamp(finiteOr(terrainWindProbabilityMultiplier, 1.0F), 0.0F, 4.0F);
		// Out-of-range seasons clamp, so 7 becomes winter and -1 spring.
		seasonIndex = Math.clamp(seasonIndex, SPRING, WINTER);
	}

	public float baseWindMagnitude() {
		// Euclidean length of the base wind, so (3, 4) gives 5.
		return (float) Math.sqrt(baseWindX * baseWindX + baseWindZ * baseWindZ);
	}

	private static float finiteOr(float value, float fallback) {
		return Float.isFinite(value) ? value : fallback;
	}
}
