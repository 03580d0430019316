package com.norrirex.tfcweathersystems.client.debug;

import com.norrirex.tfcweathersystems.TFCWeatherSystems;
import com.norrirex.tfcweathersystems.client.ClientVisualSettings;
import com.norrirex.tfcweathersystems.client.cloud.CloudDetailResources;
import com.norrirex.tfcweathersystems.client.fog.FogShaderBridge;
import com.norrirex.tfcweathersystems.client.fog.ShaderPackCompatibility;
import com.norrirex.tfcweathersystems.config.ClientConfig;

import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLEnvironment;

/** Development-only validation surface for detail-based cloud rendering; never enabled in production. */
public final class CloudRenderProof {
	/**
	 * Read once at class load: it is off in production builds and otherwise needs the system
	 * property set when the JVM starts.
	 */
	private static final boolean ENABLED = !FMLEnvironment.production
			&& Boolean.getBoolean("tfcweathersystems.cloudRenderProof");
	private static final Vec3 CENTER = new Vec3(0, 188, -36);

	/**
	 * Compound cloud mass made of ellipsoid puffs: local offset from the center (x, y, z),
	 * followed by the radii (x, y, z).
	 */
	private static final double[][] PUFFS = {{0, 0, 0, 48, 24, 42}, {-36, -7, 8, 38, 19, 32},
			{35, -5, 8, 39, 21, 36}, {-12, 8, -24, 33, 24, 29}, {20, 6, -17, 29, 23, 32},
			{0, -12, 25, 55, 15, 27}};

	private CloudRenderProof() {
	}

	public static boolean enabled() {
		return ENABLED;
	}

	public static Vec3 center() {
		return CENTER;
	}

	/** The proof scene is shown only with the fog proof, visuals enabled and no active shader pack. */
	public static boolean shown() {
		return ENABLED && FogRenderProof.showFog() && ClientVisualSettings.visualsEnabled
				&& !ShaderPackCompatibility.activePack();
	}

	/** Keeps cloud detail resources active only while the proof scene is shown with detail enabled. */
	public static void tick() {
		if (!ENABLED) {
			return;
		}
		// Passes false whenever the scene is hidden, cloud detail is off or quality is LOW, so
		// detail resources are kept only while the proof can display them.
		CloudDetailResources.tick(shown() && ClientVisualSettings.cloudDetail.active()
				&& ClientVisualSettings.visualQuality != ClientConfig.Quality.LOW);
	}

	public static boolean ownsNativeCloudPass() {
		// Needs visuals on and no shader pack. While the fog proof is showing, the fog shader
		// bridge must also be active.
		return ENABLED && !ShaderPackCompatibility.activePack() && ClientVisualSettings.visualsEnabled
				&& (!FogRenderProof.showFog() || FogShaderBridge.active());
	}

	/** Smallest normalized ellipsoid radius of the eye over all puffs; below 1 the eye is inside the mass. */
	public static double normalizedRadius(Vec3 eye) {
		// PUFFS is never empty, so this starting value is always replaced by a real distance.
		double shortest = Double.POSITIVE_INFINITY;
		for (double[] puff : PUFFS) {
			// Each axis is divided by that puff's radius, so the value is exactly 1 on the puff
			// surface. For example, an eye 24 blocks along x from the first puff's center gives 24
			// / 48 = 0.5.
			double x = (eye.x - CENTER.x - puff[0]) / puff[3];
			double y = (eye.y - CENTER.y - puff[1]) / puff[4];
			double z = (eye.z - CENTER.z - puff[2]) / puff[5];
			shortest = Math.min(shortest, Math.sqrt(x * x + y * y + z * z));
		}
		return shortest;
	}

	/** Releases the private cloud detail resources. */
	public static void reset() {
		// Resources are released even when the proof is disabled. Only the log line depends on
		// ENABLED.
		CloudDetailResources.reset();
		if (ENABLED) {
			TFCWeatherSystems.LOGGER.info("TFWS_CLOUD_CLEANUP private cloud resources released");
		}
	}
}
