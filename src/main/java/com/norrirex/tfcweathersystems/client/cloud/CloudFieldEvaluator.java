/*
 * Computes cloud opacity and a near-grey colour at one world point by adding up contributions from
 * each enabled cloud family whose altitude band contains the point. For each family, configured
 * coverage is scaled by fair-weather, precipitation or severe-weather inputs, then seeded offsets
 * and drift are derived, coordinates are warped with a CloudMorphology macro sample, three noise
 * channels are read and a body value is shaped through CloudMorphology.body. Colour is the
 * value-weighted mean of the family contributions, and the family with the largest single
 * contribution is reported. No state is kept between calls.
 */
package com.norrirex.tfcweathersystems.client.cloud;

import java.util.Objects;

/** Pure cloud density evaluator. */
public final class CloudFieldEvaluator {
    /**
     * Ticks per day, used to turn calendarTick into days of internal drift.
     */
    private static final double DAY = 24_000.0D;
    /**
     * Cached once so the loop does not copy the enum array on every sample; declaration order
     * decides ties for the dominant family, since only a strictly larger value replaces it.
     */
    private static final CloudFamily[] FAMILIES = CloudFamily.values();
    private CloudFieldEvaluator() { }

    public static CloudSample sample(
        double worldX, double worldY, double worldZ, long calendarTick, long visualSeed,
        CloudHeightDomain domain, CloudSettings settings, CloudWeatherInput weather,
        CloudNoiseVolume.Data noise
    ) {
        Objects.requireNonNull(domain);
        Objects.requireNonNull(settings);
        Objects.requireNonNull(weather);
        if (!Double.isFinite(worldX) || !Double.isFinite(worldY)
                || !Double.isFinite(worldZ)
                || Math.abs(worldX) > 32_000_000.0D
                || Math.abs(worldZ) > 32_000_000.0D) {
            throw new IllegalArgumentException("Cloud sample coordinates are invalid");
        }
        // These exits come before the noise null check, so inactive settings, points outside the
        // build range, zero exposure or points at or below the solid top return EMPTY even when
        // noise is null.
        if (!settings.active() || !domain.contains(worldY)
                || weather.exposure() == 0.0D
                || worldY <= weather.solidTopHeight()) return CloudSample.EMPTY;
        Objects.requireNonNull(noise);
        double opacity = 0.0D;
        double red = 0.0D;
        double green = 0.0D;
        double blue = 0.0D;
        double dominant = 0.0D;
        CloudFamily dominantFamily = null;

        for (CloudFamily family : FAMILIES) {
            CloudFamilySettings familySettings = settings.family(family);
            if (!familySettings.enabled() || familySettings.density() == 0.0D
                    || familySettings.coverage() == 0.0D) continue;
            double base = familySettings.bottom(domain);
            double top = familySettings.top(domain);
            // Strict bounds leave out the band edges, which keeps verticalFraction inside the open
            // interval 0 to 1.
            if (worldY <= base || worldY >= top) continue;
            double verticalFraction = (worldY - base) / (top - base);
            double coverage = familySettings.coverage();

            // Fair-weather families are thinned by drought and by frontal precipitation;
            // nimbostratus scales with precipitation but loses up to 35% as severe development
            // rises; cumulonimbus needs both, so either at zero removes it.
            switch (family) {
                case CUMULUS, ALTOCUMULUS, CIRRUS -> coverage *= settings.fairCoverageAt(visualSeed, calendarTick)
                    * (1.0D - weather.droughtInfluence() * (1.0D - settings.droughtMultiplier()))
                    * CloudFairWeather.fairFrontAttenuation(weather.precipitationCover());
                case NIMBOSTRATUS -> coverage *= weather.precipitationCover()
                    * (1.0D - 0.35D * weather.severeDevelopment());
                case CUMULONIMBUS -> coverage *= weather.precipitationCover()
                    * weather.severeDevelopment();
            }
            if (coverage <= 0.0D) continue;

            // Xoring in the family salt gives each family its own seed stream; the offsets fall in
            // [0,128) and the drift angle in [0, 2π).
            long seed = mix(visualSeed ^ family.salt());
            double offsetX = fraction(seed) * 128.0D;
            double offsetZ = fraction(mix(seed)) * 128.0D;
            double driftAngle = fraction(mix(seed ^ 0x2C1B3C6D1A2F59E7L)) * Math.PI * 2.0D;
            // Example: at tick 48,000 with 16 blocks per day the pattern has moved 2*16 = 32
            // blocks along driftAngle.
            double semanticDrift = (double)calendarTick / DAY
                * familySettings.internalMotionBlocksPerDay();
            // Only precipitation families take the weather input's drift; the rest move only by
            // their internal drift.
            double drifting = family.precipitation() ? weather.driftXBlocks() : 0.0D;
            double driftingZ = family.precipitation() ? weather.driftZBlocks() : 0.0D;
            // Example: with expansion 1.5 and windward banking 0.4, orographic = 1 + 0.4*0.5 =
            // 1.2; cirrus, or interaction switched off, stays at 1.
            double orographic = settings.mountainInteraction()
                && family != CloudFamily.CIRRUS
                ? 1.0D + weather.windwardBanking()
                    * (settings.mountainExpansion() - 1.0D)
                : 1.0D;

            double size = familySettings.sizeBlocks();
            // For cirrus, x is divided by 3 and z multiplied by 3, so its features come out nine
            // times longer along world x than along z.
            double columnStretch = family == CloudFamily.CIRRUS ? 3.0D : 1.0D;
            double meanderX = worldX - drifting - Math.cos(driftAngle) * semanticDrift;
            double meanderZ = worldZ - driftingZ - Math.sin(driftAngle) * semanticDrift;
            double archetypeX = meanderX / size / columnStretch;
            double archetypeZ = meanderZ / size * columnStretch;
            CloudMorphology.Macro large = CloudMorphology.sample(
                archetypeX / 0.75D, archetypeZ / 0.75D,
                CloudMorphology.seed(family, visualSeed)
            );
            double x = archetypeX + offsetX + (large.warpX() - 0.5D) * 0.85D;
            double z = archetypeZ + offsetZ + (large.warpZ() - 0.5D) * 0.85D;
            double billowWeight = family == CloudFamily.CIRRUS ? 0.50D : 0.25D;
            double broad = noise.sample(x, verticalFraction, z, 0);
            double edge = noise.sample(x, verticalFraction, z, 1);
            double billow = noise.sample(x, verticalFraction, z, 3);
            // Cirrus mixes broad and edge noise half and half; other families take a quarter broad
            // and three quarters billow.
            double billows = billowWeight * broad + (1.0D - billowWeight)
                * (family == CloudFamily.CIRRUS ? edge : billow);
            // For macro cover from 0 to 1 this factor spans 0.8 to 1.2 for precipitation families
            // but 0.4 to 1.6 for others; the product is capped at 1, and cumulonimbus gains up to
            // 40% toward its band top.
            double coverageScale = family.precipitation() ? 0.8D + 0.4D * large.cover()
                : 0.4D + 1.2D * large.cover();
            coverage = Math.min(
                1.0D,
                coverage * orographic * coverageScale
                    * (family == CloudFamily.CUMULONIMBUS
                        ? 1.0D + 0.40D * verticalFraction : 1.0D)
            );
            // The term 4v(1-v) is 0 at both band edges and 1 at mid-band, so billow noise bends
            // the vertical profile most in the middle and leaves the edges in place.
            double warpedVertical = verticalFraction
                + 0.25D * (billow - 0.5D) * 4.0D
                    * verticalFraction * (1.0D - verticalFraction);
            double body = CloudMorphology.body(
                archetypeX / 0.75D + (broad - 0.5D) * 0.45D,
                archetypeZ / 0.75D + (edge - 0.5D) * 0.45D,
                warpedVertical, family, familySettings,
                CloudMorphology.seed(family, visualSeed),
                CloudMorphology.verticalPhase(
                    family, familySettings, visualSeed, calendarTick
                ), coverage, orographic
            );
            // Smoothstep maps the billow-modulated body from 0.02..0.65 onto 0..1, so weak bodies
            // give exactly zero and are skipped.
            double value = smooth(
                0.02D, 0.65D, body * (0.45D + 0.80D * billows)
            ) * familySettings.density() * weather.exposure() * orographic;
            if (value <= 0.0D) continue;

            double dark = family.precipitation()
                ? 0.18D * weather.precipitationCover() : 0.0D;
            // Brightness rises toward the band top and falls with precipitation darkening;
            // verticalFraction 0.5, billows 0.5 and no rain give 0.64+0.12 = 0.76.
            double level = 0.64D + 0.24D * verticalFraction
                + 0.14D * (billows - 0.5D) - dark;
            level = Math.clamp(level, 0.36D, 0.96D);
            opacity += value;
            red += level * value;
            // Green and blue are lifted by 0.01 and 0.02 for a slight cool tint, capped at 1.
            green += Math.min(1.0D, level + 0.01D) * value;
            blue += Math.min(1.0D, level + 0.02D) * value;
            if (value > dominant) {
                dominant = value;
                dominantFamily = family;
            }
        }

        if (opacity <= 0.0D) return CloudSample.EMPTY;
        // Opacity is capped at 1, but colour divides by the uncapped sum, giving the
        // value-weighted mean of each family's level.
        return new CloudSample((float)Math.min(1.0D, opacity), (float)(red / opacity),
            (float)(green / opacity), (float)(blue / opacity), dominantFamily);
    }

    private static double smooth(double start, double end, double value) {
        double t = Math.clamp((value - start) / (end - start), 0.0D, 1.0D);
        return t * t * (3.0D - 2.0D * t);
    }

    /**
     * Rounds of xor-shift and multiply spread each input bit across the output, so adjacent seeds
     * give unrelated values.
     */
    static long mix(long value) {
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }

    /**
     * Keeps the top 53 bits and scales by 2^-53, giving a double in [0,1).
     */
    static double fraction(long value) {
        return (value >>> 11) * (1.0D / (1L << 53));
    }
}
