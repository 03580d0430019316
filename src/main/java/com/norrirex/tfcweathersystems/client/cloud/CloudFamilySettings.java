/*
 * Holds one cloud family's validated altitude band, cell size, density, coverage and motion
 * parameters, and turns the band fractions into world heights through a CloudHeightDomain. The
 * compact constructor rejects non-finite or out-of-range values when the record is built, so every
 * instance the evaluator reads already meets these bounds. The seven-argument constructor fills
 * the four vertical-motion fields with fixed defaults.
 */
package com.norrirex.tfcweathersystems.client.cloud;

/** Settings for one cloud family. Height fractions are scaled against the cloud height domain. */
public record CloudFamilySettings(
    boolean enabled, double bottomFraction, double topFraction,
    double sizeBlocks, double density, double coverage, double internalMotionBlocksPerDay,
    double altitudeVariationFraction, boolean verticalMotion,
    double verticalAmplitudeFraction, double verticalPeriodDays
) {
    public CloudFamilySettings(boolean enabled, double bottom, double top,
            double sizeBlocks, double density, double coverage, double internalMotion) {
        // Defaults are 0.60 altitude variation, vertical motion on, 0.08 amplitude and a 0.75-day
        // period; 0.5*0.60+0.08 = 0.38 passes the 0.45 limit checked below.
        this(enabled, bottom, top, sizeBlocks, density, coverage, internalMotion,
            0.60D, true, 0.08D, 0.75D);
    }

    public CloudFamilySettings {
        range(bottomFraction, 0.0D, 1.0D, "bottomFraction");
        range(topFraction, 0.0D, 1.0D, "topFraction");
        // Equal fractions are rejected too, so top(domain) minus bottom(domain) is always positive
        // and the evaluator's division by band thickness never divides by zero.
        if (bottomFraction >= topFraction) {
            throw new IllegalArgumentException("Cloud altitude bands must have positive thickness");
        }

        range(sizeBlocks, 64.0D, 1024.0D, "sizeBlocks");
        range(density, 0.0D, 2.0D, "density");
        range(coverage, 0.0D, 1.0D, "coverage");
        range(internalMotionBlocksPerDay, 0.0D, 128.0D, "internalMotionBlocksPerDay");

        range(altitudeVariationFraction, 0.0D, 0.90D, "altitudeVariationFraction");
        range(verticalAmplitudeFraction, 0.0D, 0.20D, "verticalAmplitudeFraction");
        range(verticalPeriodDays, 0.125D, 8.0D, "verticalPeriodDays");

        // Amplitude counts only while vertical motion is on: variation 0.80 with amplitude 0.08
        // gives 0.40+0.08 = 0.48 and throws, but the same values with verticalMotion false give
        // 0.40 and pass.
        double activeAmplitude = verticalMotion ? verticalAmplitudeFraction : 0.0D;
        if (0.5D * altitudeVariationFraction + activeAmplitude > 0.45D) {
            throw new IllegalArgumentException("Half the altitude variation plus active vertical amplitude must not exceed 0.45");
        }
    }

    public double bottom(CloudHeightDomain domain) {
        return domain.atFraction(bottomFraction);
    }

    public double top(CloudHeightDomain domain) {
        return domain.atFraction(topFraction);
    }

    /**
     * NaN and infinities fail through isFinite, because NaN would slip past both comparisons.
     */
    static void range(double value, double min, double max, String name) {
        if (!Double.isFinite(value) || value < min || value > max) {
            throw new IllegalArgumentException(
                name + " must be finite and in " + min + "–" + max
            );
        }
    }
}
