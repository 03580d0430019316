/*
 * Converts a visibility distance into an extinction coefficient and gives a height falloff for
 * morning haze.
 */
package com.norrirex.tfcweathersystems.client.fog;

/** Beer-Lambert extinction and morning-haze height response. */
public final class FogDensityProfile {
	/**
	 * Extinction is set so that exp(-extinction * visibility) = 0.02, leaving 2% transmittance at
	 * the visibility distance.
	 */
	private static final double VISIBILITY_DEPTH = -Math.log(0.02);

	private FogDensityProfile() { }

	public static float extinction(float visibility, float accessibilityMinimum) {
		if (!Float.isFinite(visibility) || visibility <= 0) return 0f;
		// Visibility is floored at the larger of 1 and accessibilityMinimum; for example,
		// visibility 100 with a lower minimum gives about 3.912 / 100 = 0.039.
		return (float) (VISIBILITY_DEPTH / Math.max(Math.max(1f, accessibilityMinimum), visibility));
	}

	public static float morningHeight(float heightAboveGround, float denseHeight, float upperFeather) {
		if (heightAboveGround < 0) return 0f;
		// Full strength up to denseHeight, then a smoothstep falloff to zero at denseHeight +
		// upperFeather.
		float fraction = Math.clamp((heightAboveGround - denseHeight) / upperFeather, 0f, 1f);
		return 1f - fraction * fraction * (3f - 2f * fraction);
	}

	public static float fieldExtinction(float visibility, float accessibilityMinimum) {
		if (!Float.isFinite(visibility) || visibility <= 0) return 0f;
		// Extinction is full at visibility 256 or less and fades by smoothstep to zero at 512; at
		// 384, t = 0.5 gives half.
		float t = Math.clamp((512f - visibility) / 256f, 0f, 1f);
		return extinction(visibility, accessibilityMinimum) * t * t * (3f - 2f * t);
	}
}
