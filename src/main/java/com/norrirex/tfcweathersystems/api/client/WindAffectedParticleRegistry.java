/*
 * Keeps two maps from particle type to wind coefficient and reports the larger of the two. One map
 * is changed entry by entry through register and unregister. The other is replaced as a whole from
 * a configured list. Registered values sit in a concurrent map. The configured set is an immutable
 * copy swapped in through a volatile field, so a reader sees either the old set or the new one in
 * full.
 */
package com.norrirex.tfcweathersystems.api.client;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public final class WindAffectedParticleRegistry {
    private static final Map<ResourceLocation, Float> COEFFICIENTS = new ConcurrentHashMap<>();
    private static volatile Map<ResourceLocation, Float> CONFIGURED_COEFFICIENTS = Map.of();

    private WindAffectedParticleRegistry() {
    }

    /**
     * @param coefficient positive finite wind coefficient, clamped to the range 0.01 to 4.0
     */
    public static void register(ResourceLocation particleType, float coefficient) {
        if (particleType == null || !Float.isFinite(coefficient) || coefficient <= 0.0F) {
            throw new IllegalArgumentException("Particle ID and a positive finite wind coefficient are required");
        }
        // The value is clamped only after it passes the check above, so 10.0 is stored as 4.0 and
        // 0.001 as 0.01.
        COEFFICIENTS.put(particleType, Mth.clamp(coefficient, 0.01F, 4.0F));
    }

    public static void unregister(ResourceLocation particleType) {
        if (particleType != null) {
            COEFFICIENTS.remove(particleType);
        }
    }

    /**
     * Returns zero for particles that are not explicitly registered or configured.
     */
    public static float coefficient(ResourceLocation particleType) {
        if (particleType == null) {
            return 0.0F;
        }
        // Taking the larger value means a configured type gets at least 1.0 even if it was
        // registered lower: registered 0.5 plus configured gives 1.0, while a type found in
        // neither map gives 0.
        return Math.max(COEFFICIENTS.getOrDefault(particleType, 0.0F),
                CONFIGURED_COEFFICIENTS.getOrDefault(particleType, 0.0F));
    }

    public static void replaceConfiguredTypes(Collection<ResourceLocation> particleTypes) {
        var replacement = new HashMap<ResourceLocation, Float>();
        for (ResourceLocation particleType : particleTypes) {
            if (particleType != null) {
                replacement.put(particleType, 1.0F);
            }
        }
        // Every configured type gets 1.0, and duplicates in the input collapse to one entry; the
        // map is built in full before the single assignment, so readers never see it half filled.
        CONFIGURED_COEFFICIENTS = Map.copyOf(replacement);
    }
}
