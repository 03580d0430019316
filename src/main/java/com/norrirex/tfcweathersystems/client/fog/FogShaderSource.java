/*
 * Rewrites terrain fog shader includes so spatial fog can be blended into the existing linear fog
 * function, and records when a fragment include has an unrecognised layout. Callers set a
 * per-thread fragment flag with setFragment, call adaptCurrentInclude, then may read compatible().
 * adapt renames the original fog function, then appends a marker, the bundled spatial fog GLSL and
 * a wrapper that keeps the original name.
 */
package com.norrirex.tfcweathersystems.client.fog;

import com.norrirex.tfcweathersystems.TFCWeatherSystems;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class FogShaderSource {
    /**
     * Per-thread, so one thread's fragment/vertex state does not leak into another's include
     * processing.
     */
    private static final ThreadLocal<Boolean> FRAGMENT = ThreadLocal.withInitial(() -> false);
    /**
     * Shared across threads and cleared at most once until resetCompatibility sets it back.
     */
    private static boolean compatible = true;
    /**
     * Appended to adapted output, so a second pass over the same text returns it unchanged.
     */
    private static final String MARKER = "// TFWS_SPATIAL_FOG_V1";
    private static final String VANILLA = "vec4 linear_fog(vec4 inColor, float vertexDistance, float fogStart, float fogEnd, vec4 fogColor)";
    private static final String SODIUM = "vec4 _linearFog(vec4 fragColor, float fragDistance, vec4 fogColor, float fogStart, float fogEnd)";

    private FogShaderSource() {
    }

    /**
     * Returns the old value so a caller can restore it after processing one include.
     */
    public static boolean setFragment(boolean value) {
        boolean previous = FRAGMENT.get();
        FRAGMENT.set(value);
        return previous;
    }

    public static String adaptCurrentInclude(String source, boolean sodium) {
        String adapted = adapt(source, FRAGMENT.get(), sodium);
        // An unchanged fragment include without the marker means the expected signature was
        // missing or repeated, so the fallback is chosen and the warning logs only once.
        if (FRAGMENT.get() && source != null && !source.contains(MARKER) && adapted.equals(source) && compatible) {
            compatible = false;
            TFCWeatherSystems.LOGGER.warn("Unknown terrain fog shader layout; spatial fog is using its simple fallback");
        }
        return adapted;
    }

    public static boolean compatible() {
        return compatible;
    }

    public static void resetCompatibility() {
        compatible = true;
    }

    public static String adapt(String source, boolean fragment, boolean sodium) {
        if (!fragment || source == null || source.contains(MARKER)) {
            return source;
        }
        String signature = sodium ? SODIUM : VANILLA;
        // An exact single match is required, because a missing or duplicated signature could not
        // be renamed safely.
        if (!source.contains(signature) || source.indexOf(signature) != source.lastIndexOf(signature)) {
            return source;
        }

        // Rename the original fog function and append a wrapper that mixes in the spatial fog.
        String originalName = sodium ? "_linearFog" : "linear_fog";
        // Only the signature text is renamed, so the old body becomes tfws_base_fog and the
        // wrapper below takes over the original name.
        String original = source.replace(signature, signature.replace(originalName, "tfws_base_fog"));
        // The weight rises from 0 at fogStart to 1 at fogEnd and is scaled by fog alpha: for start
        // 10, end 20, distance 15 and alpha 1, smoothstep gives 0.5; the Sodium variant leaves it
        // 0 unless USE_FOG is defined.
        String wrapper = sodium
                ? """
                vec4 _linearFog(vec4 fragColor, float fragDistance, vec4 fogColor, float fogStart, float fogEnd) {
                    vec4 base = tfws_base_fog(fragColor, fragDistance, fogColor, fogStart, fogEnd);
                    float baseWeight = 0.0;
                #ifdef USE_FOG
                    baseWeight = fragDistance <= fogStart ? 0.0
                        : (fragDistance < fogEnd ? smoothstep(fogStart, fogEnd, fragDistance) : 1.0) * fogColor.a;
                #endif
                    return tfws_spatial_fog(fragColor, base, baseWeight, fogColor.rgb);
                }
                """
                : """
                vec4 linear_fog(vec4 inColor, float vertexDistance, float fogStart, float fogEnd, vec4 fogColor) {
                    vec4 base = tfws_base_fog(inColor, vertexDistance, fogStart, fogEnd, fogColor);
                    float baseWeight = vertexDistance <= fogStart ? 0.0
                        : (vertexDistance < fogEnd ? smoothstep(fogStart, fogEnd, vertexDistance) : 1.0) * fogColor.a;
                    return tfws_spatial_fog(inColor, base, baseWeight, fogColor.rgb);
                }
                """;
        return original + "\n" + MARKER + "\n" + Shared.SOURCE + "\n" + wrapper;
    }

    private static final class Shared {
        /**
         * Loaded only when Shared is first used; a missing or unreadable resource throws from the
         * static initialiser, which fails that use.
         */
        private static final String SOURCE = load();

        private static String load() {
            try (InputStream input = FogShaderSource.class.getResourceAsStream(
                    "/assets/tfcweathersystems/shaders/include/spatial_fog.glsl"
            )) {
                if (input == null) {
                    throw new IllegalStateException("Missing spatial fog shader include");
                }
                return new String(input.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read spatial fog shader include", e);
            }
        }
    }
}
