/*
 * Holds precipitation fog settings: whether fog height is limited with a soft top edge of
 * upperFeather blocks, and whether opacity skipping is on. It provides tests that gate a prepass
 * and a dense-volume path, and a height fade below the nimbostratus top.
 */
package com.norrirex.tfcweathersystems.client.fog;

import com.norrirex.tfcweathersystems.client.cloud.CloudFamily;
import com.norrirex.tfcweathersystems.client.cloud.CloudHeightDomain;
import com.norrirex.tfcweathersystems.client.cloud.CloudSettings;

public record PrecipitationFogSettings(
        boolean heightLimit,
        int upperFeather,
        boolean opacitySkipping
) {
    public static final PrecipitationFogSettings DEFAULT =
            new PrecipitationFogSettings(true, 32, true);

    public PrecipitationFogSettings {
        if (upperFeather < 1 || upperFeather > 128) {
            throw new IllegalArgumentException("Fog upper feather must be1..128blocks");
        }
    }

    public double ceiling(
            CloudSettings clouds,
            CloudHeightDomain domain
    ) {
        // Precipitation fog reaches up to the top of the nimbostratus layer.
        return clouds.family(CloudFamily.NIMBOSTRATUS).top(domain);
    }

    public boolean shouldPrepass(float localExtinction, float exposure) {
        // A non-finite input, or skipping turned off, always yields false.
        return opacitySkipping
                && Float.isFinite(localExtinction)
                && Float.isFinite(exposure)
                && localExtinction >= 0.04F
                && exposure >= 0.95F;
    }

    /** Dense volume applies at full exposure to high local extinction, with a lower threshold once active. */
    public boolean denseVolume(
            boolean previous,
            float localExtinction,
            float exposure
    ) {
        // The extinction limit drops from 0.50 to 0.40 once dense mode is on, so values near the
        // edge do not flicker.
        return opacitySkipping
                && Float.isFinite(localExtinction)
                && Float.isFinite(exposure)
                && localExtinction >= (previous ? 0.40F : 0.50F)
                && exposure >= 0.999F
                && exposure <= 1.0F;
    }

    public float heightFactor(
            double worldY,
            double ceiling
    ) {
        // Bad input gives 0 even when the height limit is off, because this check runs first.
        if (!Double.isFinite(worldY) || !Double.isFinite(ceiling)) {
            return 0.0F;
        }
        if (!heightLimit) {
            return 1.0F;
        }
        // Smoothstep from 0 at the ceiling to 1 at upperFeather blocks below it. With a feather of
        // 32, 16 blocks below gives t = 0.5 → 0.5, and 8 blocks below gives 0.25 → 0.15625.
        double t = Math.clamp((ceiling - worldY) / upperFeather, 0.0, 1.0);
        return (float) (t * t * (3.0 - 2.0 * t));
    }
}
