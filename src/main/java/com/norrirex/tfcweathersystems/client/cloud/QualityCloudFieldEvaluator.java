/*
 * Computes cloud density at one world point by adding up the contribution of every CloudFamily.
 * sample checks its inputs, returns EMPTY early when the point cannot hold cloud, and otherwise
 * calls density once per family. For each family, density places the point in that family's height
 * band and derives coverage from the weather. It then warps the point through the family's phase
 * and morphology macro, reads channels of the noise volume, thresholds them into a cloud body and
 * erodes it with finer noise. The summed result is clamped and scaled by exposure, and the
 * strongest family is reported as dominant.
 */
package com.norrirex.tfcweathersystems.client.cloud;

import java.util.Objects;

public final class QualityCloudFieldEvaluator {
    /**
     * Cached once so the loop in sample does not copy the enum's values on each call. Because the
     * comparison is strict, when two families contribute equally the one earlier in enum order
     * stays dominant.
     */
    private static final CloudFamily[] FAMILIES = CloudFamily.values();

    private QualityCloudFieldEvaluator() {
    }

    public static CloudSample sample(double x, double y, double z, long tick, long seed, CloudHeightDomain domain,
                                     CloudSettings settings, CloudWeatherInput weather, CloudNoiseVolume.Data noise,
                                     double detailStrength) {
        // noise is not checked here, so the early EMPTY return below also covers a null noise
        // volume.
        Objects.requireNonNull(domain);
        Objects.requireNonNull(settings);
        Objects.requireNonNull(weather);
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                || Math.abs(x) > 32_000_000.0D
                || Math.abs(z) > 32_000_000.0D) {
            throw new IllegalArgumentException("Invalid quality cloud coordinates");
        }
        CloudFamilySettings.range(detailStrength, 0.0D, 1.0D, "cloud detail strength");
        // No cloud exists when the settings are inactive, y is outside the domain, exposure is
        // zero, or y is at or below the solid top.
        if (!settings.active() || !domain.contains(y)
                || weather.exposure() <= 0.0D || y <= weather.solidTopHeight()) {
            return CloudSample.EMPTY;
        }
        Objects.requireNonNull(noise);
        double density = 0.0D;
        double brightest = 0.0D;
        CloudFamily dominant = null;
        for (CloudFamily family : FAMILIES) {
            double contribution = density(x, y, z, tick, seed, domain, settings, weather, noise,
                    detailStrength, family);
            density += contribution;
            if (contribution > brightest) {
                brightest = contribution;
                dominant = family;
            }
        }
        // The family contributions can add up past 1, so the sum is capped before exposure is
        // applied. For example, 0.7 + 0.5 becomes 1.0, and with exposure 0.8 the sample density is
        // 0.8. The colour is fixed.
        if (density <= 0.0D) {
            return CloudSample.EMPTY;
        }
        return new CloudSample((float) (Math.min(1.0D, density) * weather.exposure()),
                0.95F, 0.96F, 0.98F, dominant);
    }

    /**
     * Returns one family's density, clamped to 0..1. Zero means the family is disabled or the
     * point is out of band, out of coverage, or has been carved away by noise.
     */
    private static double density(double x, double y, double z, long tick, long seed, CloudHeightDomain domain,
                                  CloudSettings settings, CloudWeatherInput weather, CloudNoiseVolume.Data noise,
                                  double detailStrength, CloudFamily family) {
        CloudFamilySettings config = settings.family(family);
        if (!config.enabled() || config.density() <= 0.0D || config.coverage() <= 0.0D) {
            return 0.0D;
        }
        double bottom = config.bottom(domain);
        double top = config.top(domain);
        // The bounds are exclusive, so a point lying exactly on the bottom or top of the band gets
        // no cloud.
        if (y <= bottom || y >= top) {
            return 0.0D;
        }
        // The fair families use the fair coverage for the seed and tick, reduced by drought and
        // attenuated by precipitation cover. With full drought influence and a drought multiplier
        // of 0.4, that factor is 0.4. Nimbostratus thins to 65% under full severe development,
        // while cumulonimbus needs both precipitation and severe development. The switch must
        // cover every enum constant.
        double coverage = config.coverage() * switch (family) {
            case CUMULUS, ALTOCUMULUS -> settings.fairCoverageAt(seed, tick)
                    * (1.0D - weather.droughtInfluence() * (1.0D - settings.droughtMultiplier()))
                    * CloudFairWeather.fairFrontAttenuation(weather.precipitationCover());
            case CIRRUS -> settings.fairCoverageAt(seed, tick)
                    * (1.0D - weather.droughtInfluence() * (1.0D - settings.droughtMultiplier()))
                    * CloudFairWeather.fairFrontAttenuation(weather.precipitationCover());
            case NIMBOSTRATUS -> weather.precipitationCover() * (1.0D - weather.severeDevelopment() * 0.35D);
            case CUMULONIMBUS -> weather.precipitationCover() * weather.severeDevelopment();
        };
        if (coverage <= 0.0D) {
            return 0.0D;
        }
        // Banking raises coverage on windward slopes. With expansion 1.5 and banking 0.5, bank is
        // 1.25. Cirrus is exempt, as is every family when mountain interaction is off.
        double bank = family == CloudFamily.CIRRUS || !settings.mountainInteraction()
                ? 1.0D : 1.0D + weather.windwardBanking() * (settings.mountainExpansion() - 1.0D);
        double[] phase = CloudShaderParameters.phase(family, config, seed, tick);
        // x is divided by the stretch and z multiplied by it, so cirrus features become three
        // times wider in x and three times narrower in z.
        double stretch = family == CloudFamily.CIRRUS ? 3.0D : 1.0D;
        // Only the precipitation families move with the weather drift. The fair families move only
        // through their phase offsets.
        double localX = (x - phase[2] - (family.precipitation() ? weather.driftXBlocks() : 0.0D))
                / config.sizeBlocks() / stretch;
        double localZ = (z - phase[3] - (family.precipitation() ? weather.driftZBlocks() : 0.0D))
                / config.sizeBlocks() * stretch;
        int familySeed = CloudMorphology.seed(family, seed);
        CloudMorphology.Macro macro = CloudMorphology.sample(localX / 2.0D, localZ / 2.0D, familySeed);
        double coherent = Math.sin(CloudMorphology.verticalPhase(family, config, seed, tick)
                + macro.warpZ() * Math.PI * 2.0D);
        // Shifts the layer up or down according to how far warpX lies from 0.5.
        double layerVariation = (macro.warpX() - 0.5D) * config.altitudeVariationFraction() * 0.45D;
        double verticalDrift = config.verticalMotion()
                ? config.verticalAmplitudeFraction() * coherent : 0.0D;
        double normalized = (y - bottom) / (top - bottom);
        // Cloud exists only where this shifted height stays strictly inside 0..1.
        double shapeHeight = normalized - (layerVariation + verticalDrift);
        if (shapeHeight <= 0.0D || shapeHeight >= 1.0D) {
            return 0.0D;
        }
        double warpedX = localX + phase[0] + (macro.warpX() - 0.5D) * 0.7D;
        double warpedZ = localZ + phase[1] + (macro.warpZ() - 0.5D) * 0.7D;
        // Each family reads its own slice of the noise volume through a seed-derived height offset.
        double verticalLattice = family == CloudFamily.CUMULONIMBUS || family == CloudFamily.CUMULUS ? 0.5D : 0.7D;
        // The seed term is (low 16 bits + 0.5) / 65536, which always falls strictly between 0 and
        // 1.
        double warpedHeight = shapeHeight * verticalLattice
                + ((familySeed & 0xffff) + 0.5D) / 65536.0D;
        // Compresses cirrus's whole height coordinate, seed offset included.
        if (family == CloudFamily.CIRRUS) warpedHeight *= 0.4D;
        // Three channels are read at a single offset point to form a warp vector. Each channel
        // value moves its axis by (value − 0.5) × 0.24.
        double warpX = noise.sample(warpedX + 0.231D, warpedHeight + 0.593D, warpedZ + 0.741D, 1);
        double warpY = noise.sample(warpedX + 0.231D, warpedHeight + 0.593D, warpedZ + 0.741D, 2);
        double warpZ = noise.sample(warpedX + 0.231D, warpedHeight + 0.593D, warpedZ + 0.741D, 3);
        warpedX += (warpX - 0.5D) * 0.24D;
        warpedHeight += (warpY - 0.5D) * 0.24D;
        warpedZ += (warpZ - 0.5D) * 0.24D;
        double base = noise.sample(warpedX, warpedHeight, warpedZ, 0);
        double verticalCell = noise.sample(warpedX, warpedHeight, warpedZ, 1);
        // Example: with coverage 0.5, bank 1 and macro cover 0.5, hydrology is 0.5 × (0.55 + 0.45)
        // = 0.5.
        double hydrology = Math.clamp(coverage * bank * (0.55D + macro.cover() * 0.9D), 0.0D, 1.0D);
        // Precipitation families keep full support; fair families are gated by the macro cover.
        double support = family.precipitation() ? 1.0D
                : CloudFairWeather.support(hydrology, macro.cover());
        if (support <= 0.0D) return 0.0D;
        // The vertical profile ramps in over towerHeight above a noisy base, and below it fades
        // out between towerTop and 0.985.
        double baseHeight = 0.035D + verticalCell * 0.09D + macro.warpZ() * 0.035D;
        double towerHeight = family == CloudFamily.NIMBOSTRATUS ? 0.12D : 0.09D;
        double vertical = smooth(baseHeight, baseHeight + towerHeight, shapeHeight);
        double towerTop = family == CloudFamily.CUMULONIMBUS ? 0.78D
                : family == CloudFamily.NIMBOSTRATUS ? 0.7D : 0.55D;
        vertical *= 1.0D - smooth(towerTop, 0.985D, shapeHeight);
        // cloudSize is the threshold the base noise must beat, so higher hydrology lowers it and
        // fills in more cloud. A cumulus at hydrology 0.5 gets 0.775. The smooth term raises the
        // threshold toward the top, thinning cloud tops.
        double cloudSize = family == CloudFamily.CUMULUS ? 0.9D - hydrology * 0.25D : 0.85D - hydrology * 0.32D;
        cloudSize += smooth(0.3D, 0.98D, shapeHeight)
                * (family == CloudFamily.NIMBOSTRATUS ? 0.1D
                : family == CloudFamily.CUMULONIMBUS ? 0.04D : 0.06D);
        // base only needs to exceed cloudSize by 0.035 for cumulus and altocumulus to reach full
        // shape, which gives sharp edges. The other families need 0.12, which gives softer edges.
        double fairCores = (family == CloudFamily.CUMULUS || family == CloudFamily.ALTOCUMULUS) ? 0.035D : 0.12D;
        double shape = Math.clamp((base - cloudSize) / fairCores, 0.0D, 1.0D);
        if (shape <= 0.0D) return 0.0D;
        // Erode the body with higher-frequency noise, scaled by the detail strength.
        int erosion = erosionFrequency(family);
        double breakupX = noise.sample(warpedX * erosion + 0.13D, warpedHeight * erosion + 0.71D,
                warpedZ * erosion + 0.31D, 1);
        double breakupY = noise.sample(warpedX * erosion + 0.13D, warpedHeight * erosion + 0.71D,
                warpedZ * erosion + 0.31D, 2);
        double breakupZ = noise.sample(warpedX * erosion + 0.13D, warpedHeight * erosion + 0.71D,
                warpedZ * erosion + 0.31D, 3);
        double random = noise.sample(warpedX * erosion + 0.13D, warpedHeight * erosion + 0.71D,
                warpedZ * erosion + 0.31D, 0);
        // The weights add up to 1.
        double fine = breakupX * 0.625D + breakupY * 0.25D + breakupZ * 0.125D;
        // The random term is biased downward by 0.7, and low fine values erode more strongly
        // higher in the band. A detailStrength of 0 leaves shape untouched by both this step and
        // the next.
        shape = Math.max(0.0D, shape + 0.2D * detailStrength * (random - 0.7D)
                - (1.0D - fine) * (0.3D + shapeHeight * 0.15D) * detailStrength);
        shape *= 1.0D - detailStrength * 0.35D * (1.0D - fine);
        if (family == CloudFamily.CIRRUS) {
            // Tear cirrus into fibrous bands.
            double fibrous = smooth(0.28D, 0.76D, verticalCell * 0.65D + breakupY * 0.35D);
            shape *= fibrous;
        }
        // Fade density out at the bottom and top of the family's band.
        double slabMinimum = smooth(0.0D, 0.08D, normalized);
        double slabMaximum = 1.0D - smooth(0.9D, 1.0D, normalized);
        // The fair families reach full strength once hydrology is at least 0.125, because
        // hydrology × 8 is capped at 1. The precipitation families scale by coverage instead. The
        // 1.35 gain can push values past 1, and the final clamp removes that excess.
        return Math.clamp(shape * vertical * (slabMinimum * slabMaximum) * support * config.density()
                * 1.35D
                * (family.precipitation() ? coverage : Math.min(1.0D, hydrology * 8.0D)), 0.0D, 1.0D);
    }

    /**
     * A smoothstep that maps start..end onto 0..1 along the curve 3x² − 2x³, so the midpoint gives
     * 0.5. start and end must differ. Every caller here passes distinct constants.
     */
    private static double smooth(double start, double end, double value) {
        double x = Math.clamp((value - start) / (end - start), 0.0D, 1.0D);
        return x * x * (3.0D - 2.0D * x);
    }

    /**
     * Multiplies the warped coordinates for the erosion reads. Cirrus uses 4 and every other
     * family uses 3.
     */
    static int erosionFrequency(CloudFamily family) {
        return family == CloudFamily.CIRRUS ? 4 : 3;
    }
}
