/*
 * Helpers for marching rays through cloud layers: validated tuning settings, the scaled size of
 * the sky target, cubic interpolation weights, a band-overlap test and a light-depth cache.
 * Settings turns its profile into step and sample limits and gives the distance span over which a
 * light sample may be reused. LightCache asks Settings for that span on every sample and keeps one
 * span whose two end depths come from the supplied light-depth function. skySize and cubicWeights
 * keep no state, and they and the Settings checks throw IllegalArgumentException on out-of-range
 * input.
 */
package com.norrirex.tfcweathersystems.client.cloud;

import java.util.Objects;
import java.util.function.DoubleUnaryOperator;

public final class CloudRaySampling {
    private CloudRaySampling() {
    }

    public enum Profile {
        BALANCED,
        QUALITY
    }

    /** Cloud ray-marching optimization settings. */
    public record Settings(
        boolean lightReuse,
        double lightReuseDistanceBlocks,
        boolean adaptiveFogSamples,
        int fogOnlySamples,
        double skyResolutionScale,
        int surfaceVolumeWidth,
        boolean continuousDensity,
        Profile profile,
        boolean emptySpaceSkipping,
        boolean distantSmallCloudFiltering,
        int distantFadeStartBlocks,
        int distantFadeEndBlocks,
        CloudTemporalSettings temporal) {
        /**
         * Built through the four-argument constructor, so it gets sky scale 0.5, volume width 256,
         * continuous density, the BALANCED profile, skipping and distant filtering on, a 384..768
         * fade and the default temporal settings.
         */
        public static final Settings DEFAULTS = new Settings(true, 24.0, true, 4);

        /**
         * Each shorter constructor fills in defaults and chains to the canonical one, so every
         * path goes through the validation in the compact constructor.
         */
        public Settings(boolean lightReuse, double lightReuseDistanceBlocks, boolean adaptiveFogSamples, int fogOnlySamples,
            double skyResolutionScale, int surfaceVolumeWidth, boolean continuousDensity) {
            this(
                lightReuse,
                lightReuseDistanceBlocks,
                adaptiveFogSamples,
                fogOnlySamples,
                skyResolutionScale,
                surfaceVolumeWidth,
                continuousDensity,
                Profile.BALANCED,
                true,
                true,
                384,
                768
            );
        }

        public Settings(boolean lightReuse, double lightReuseDistanceBlocks, boolean adaptiveFogSamples, int fogOnlySamples) {
            this(lightReuse, lightReuseDistanceBlocks, adaptiveFogSamples, fogOnlySamples, 0.5, 256);
        }

        public Settings(boolean lightReuse, double lightReuseDistanceBlocks, boolean adaptiveFogSamples, int fogOnlySamples,
            double skyResolutionScale, int surfaceVolumeWidth) {
            this(lightReuse, lightReuseDistanceBlocks, adaptiveFogSamples, fogOnlySamples, skyResolutionScale, surfaceVolumeWidth, true);
        }

        public Settings(boolean lightReuse, double lightReuseDistanceBlocks, boolean adaptiveFogSamples, int fogOnlySamples,
            double skyResolutionScale, int surfaceVolumeWidth, boolean continuousDensity, Profile profile,
            boolean emptySpaceSkipping, boolean distantSmallCloudFiltering, int distantFadeStartBlocks, int distantFadeEndBlocks) {
            this(lightReuse, lightReuseDistanceBlocks, adaptiveFogSamples, fogOnlySamples, skyResolutionScale,
                surfaceVolumeWidth, continuousDensity, profile, emptySpaceSkipping, distantSmallCloudFiltering,
                distantFadeStartBlocks, distantFadeEndBlocks, CloudTemporalSettings.DEFAULTS);
        }

        /**
         * The fade start must be strictly below the fade end: 384/768 passes, but 512/512 throws.
         */
        public Settings {
            Objects.requireNonNull(profile, "cloud profile");
            Objects.requireNonNull(temporal, "cloud temporal settings");
            if (distantFadeStartBlocks < 64
                || distantFadeStartBlocks > 1_024
                || distantFadeEndBlocks < 128
                || distantFadeEndBlocks > 2_048
                || distantFadeStartBlocks >= distantFadeEndBlocks) {
                throw new IllegalArgumentException("Distant cloud fade distances must be ordered in 64..1024 / 128..2048");
            }
            if (!Double.isFinite(lightReuseDistanceBlocks)
                || lightReuseDistanceBlocks < 0.0
                || lightReuseDistanceBlocks > 64.0
                || fogOnlySamples < 1
                || fogOnlySamples > 24) {
                throw new IllegalArgumentException("Cloud light reuse must be0..64 blocks and fog samples1..24");
            }
            // The width must be one of 128, 136, ..., 512.
            if (!Double.isFinite(skyResolutionScale)
                || skyResolutionScale < 0.25
                || skyResolutionScale > 1.0
                || surfaceVolumeWidth < 128
                || surfaceVolumeWidth > 512
                || surfaceVolumeWidth % 8 != 0) {
                throw new IllegalArgumentException("Sky scale must be0.25..1 and volume width a multiple of8 in128..512");
            }
        }

        /**
         * NaN and negative distances are rejected even when reuse is off. With reuse on, the span
         * is 5% of the distance with a 2-block floor, then capped by the configured distance. With
         * the 24-block default, distance 100 gives max(2, 5) = 5, and distance 1000 gives 50,
         * which is cut to 24. A configured distance of 0 gives a span of 0, which LightCache
         * treats as no reuse.
         */
        public double lightSpan(double distance) {
            if (!Double.isFinite(distance) || distance < 0.0) {
                throw new IllegalArgumentException("Invalid ray distance");
            }
            if (!lightReuse) {
                return 0.0;
            }
            // Span grows with ray distance, capped by the configured reuse distance.
            return Math.min(lightReuseDistanceBlocks, Math.max(2.0, distance * 0.05));
        }

        /**
         * The limits below choose between only two values, because Profile has just BALANCED and
         * QUALITY.
         */
        public int skyStepLimit() {
            return profile == Profile.BALANCED ? 160 : 512;
        }

        public int intervalSampleLimit() {
            return profile == Profile.BALANCED ? 8 : 24;
        }

        public int lightSampleLimit() {
            return profile == Profile.BALANCED ? 3 : 6;
        }

        /**
         * Widens the plain light span to at least two primary steps, then caps it by the temporal
         * light spacing. It is 0 whenever reuse is off or that spacing is not positive. Example:
         * distance 100 gives span 5, primaryStep 4 raises it to 8, and the result is min(spacing,
         * 8).
         */
        public double temporalLightSpan(double distance, double primaryStep) {
            if (!Double.isFinite(primaryStep) || primaryStep < 0.0) {
                throw new IllegalArgumentException("Invalid primary ray step");
            }
            double lightSpan = lightSpan(distance);
            if (lightSpan <= 0.0 || temporal.lightSpacingBlocks() <= 0.0) {
                return 0.0;
            }
            return Math.min(temporal.lightSpacingBlocks(), Math.max(lightSpan, primaryStep * 2.0));
        }
    }

    /** Scaled sky texture size. */
    public record SkySize(int width, int height) {
        /**
         * Eight bytes per texel, computed in long. For example, 960x540 gives 4,147,200 bytes.
         */
        public long textureBytes() {
            return (long) width * height * 8L;
        }
    }

    public static SkySize skySize(int screenWidth, int screenHeight, double scale) {
        if (screenWidth < 1
            || screenHeight < 1
            || screenWidth > 32_768
            || screenHeight > 32_768
            || !Double.isFinite(scale)
            || scale < 0.25
            || scale > 1.0) {
            throw new IllegalArgumentException("Invalid cloud sky dimensions or scale");
        }
        // Each side is rounded up. For example, 1919 at scale 0.5 gives 959.5, which becomes 960.
        // The max(1, ...) keeps every side at least one texel.
        return new SkySize(
            Math.max(1, (int) Math.ceil(screenWidth * scale)),
            Math.max(1, (int) Math.ceil(screenHeight * scale))
        );
    }

    /**
     * These are Catmull-Rom weights for four samples p0..p3, with fraction measured from p1 to p2.
     * They always sum to 1. Fraction 0 gives (0, 1, 0, 0) and 1 gives (0, 0, 1, 0). Fraction 0.5
     * gives (-0.0625, 0.5625, 0.5625, -0.0625), so the outer weights can be negative.
     */
    public static double[] cubicWeights(double fraction) {
        if (!Double.isFinite(fraction) || fraction < 0.0 || fraction > 1.0) {
            throw new IllegalArgumentException("Invalid cubic fraction");
        }
        double fraction2 = fraction * fraction;
        double fraction3 = fraction2 * fraction;
        return new double[] {
            -0.5 * fraction + fraction2 - 0.5 * fraction3,
            1.0 - 2.5 * fraction2 + 1.5 * fraction3,
            0.5 * fraction + 2.0 * fraction2 - 1.5 * fraction3,
            -0.5 * fraction2 + 0.5 * fraction3
        };
    }

    /** Whether the ray interval crosses one horizontal cloud band. */
    public static boolean intersectsBand(double directionY, double near, double far,
        double bottom, double top, double density, double coverage) {
        if (!Double.isFinite(directionY)
            || !Double.isFinite(near)
            || !Double.isFinite(far)
            || !Double.isFinite(bottom)
            || !Double.isFinite(top)
            || !Double.isFinite(density)
            || !Double.isFinite(coverage)) {
            throw new IllegalArgumentException("Non-finite cloud band interval");
        }
        // An empty ray interval, an inverted band, or zero density or coverage is a miss before
        // any height is computed.
        if (far <= near || top <= bottom || density <= 0.0 || coverage <= 0.0) {
            return false;
        }
        // Heights are directionY times ray distance, so bottom and top are measured relative to
        // the ray origin. The test is strict: touching a band edge is a miss. Example: directionY
        // 0.5 over 100..200 spans heights 50..100, which crosses a band at 80..120. A level ray
        // (directionY 0) hits only when bottom < 0 < top.
        double firstY = directionY * near;
        double lastY = directionY * far;
        return Math.max(firstY, lastY) > bottom && Math.min(firstY, lastY) < top;
    }

    /** Reuses one light marcher across a short ray span. */
    public static final class LightCache {
        /**
         * -1 marks an empty cache. Distances reaching the cached branch are never negative,
         * because lightSpan rejects them, so the first such sample always misses.
         */
        private double start = -1.0;
        private double end = -1.0;
        /**
         * first and last hold the light depths at start and end.
         */
        private double first;
        private double last;

        /**
         * With reuse off, every call hits lightDepth. Otherwise a distance outside [start, end]
         * rebuilds the span, and the result is interpolated linearly between the end depths.
         */
        public double sample(Settings settings, double distance, DoubleUnaryOperator lightDepth) {
            double span = settings.lightSpan(distance);
            if (span <= 0.0) {
                return checked(lightDepth.applyAsDouble(distance));
            }
            if (distance < start || distance > end) {
                double nextStart;
                double nextFirst;
                // A forward step that lands within one span past the old end reuses the old end
                // depth, so a forward march pays one lightDepth call per span. Example: cached
                // 10..15 with span 5 and distance 17 gives a new span of 15..20, and only the
                // depth at 20 is computed.
                if (end >= 0.0 && distance >= end && distance <= end + span) {
                    // Reuse the already integrated endpoint as the next span's start.
                    nextStart = end;
                    nextFirst = last;
                } else {
                    // A backward jump or a larger forward jump pays two lightDepth calls.
                    nextStart = distance;
                    nextFirst = checked(lightDepth.applyAsDouble(nextStart));
                }
                double nextEnd = nextStart + span;
                double nextLast = checked(lightDepth.applyAsDouble(nextEnd));
                // The fields are written only after both depths are obtained and checked, so a
                // throwing callback leaves the previous span intact.
                start = nextStart;
                first = nextFirst;
                end = nextEnd;
                last = nextLast;
            }
            // end - start is the span, which is positive here, so the division is defined.
            // Example: depths 2 at 10 and 4 at 15 give 2.8 at distance 12.
            double fraction = Math.clamp((distance - start) / (end - start), 0.0, 1.0);
            return first + (last - first) * fraction;
        }

        /**
         * Rejects NaN, infinite and negative depths returned by the callback.
         */
        private static double checked(double value) {
            if (!Double.isFinite(value) || value < 0.0) {
                throw new IllegalArgumentException("Invalid cloud light depth");
            }
            return value;
        }
    }
}
