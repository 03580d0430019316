/*
 * Pulls an RGB fog color toward the pale tint (0.65, 0.70, 0.75), scaled to the input's luminance,
 * by a blend clamped to 0–1.
 */
package com.norrirex.tfcweathersystems.client.fog;

/** Dense-mist color bias toward a fixed pale tint, preserving luminance. */
public final class FogColorTint {
	private FogColorTint() { }

	public static float[] apply(float red, float green, float blue, float blend) {
		float luminance = 0.2126f * red + 0.7152f * green + 0.0722f * blue;
		// The divisor is the same weighted sum taken over the tint, so at full blend the result
		// keeps the input's luminance; negative luminance counts as zero.
		float scale = Math.max(0.0f, luminance) / 0.69297993f;
		float amount = Math.clamp(blend, 0f, 1f);
		return new float[] {
				red + (0.65f * scale - red) * amount,
				green + (0.70f * scale - green) * amount,
				blue + (0.75f * scale - blue) * amount };
	}
}
