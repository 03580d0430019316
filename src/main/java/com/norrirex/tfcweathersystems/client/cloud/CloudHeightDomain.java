package com.norrirex.tfcweathersystems.client.cloud;

/** Build-height domain the cloud bands are anchored to; altitude fractions
 * span from sea level up to the maximum build height. */
public record CloudHeightDomain(int minimumBuildHeight, int maximumBuildHeight, int seaLevel) {
    /**
     * Sea level below the maximum makes atFraction strictly increasing, so ordered fractions give
     * ordered heights.
     */
    public CloudHeightDomain {
        if (maximumBuildHeight <= minimumBuildHeight
                || seaLevel < minimumBuildHeight
                || seaLevel >= maximumBuildHeight) {
            throw new IllegalArgumentException("Invalid cloud height domain");
        }
    }

    public double atFraction(double fraction) {
        if (!Double.isFinite(fraction) || fraction < 0.0D || fraction > 1.0D) {
            throw new IllegalArgumentException(
                "Cloud altitude fraction must be finite and in 0–1"
            );
        }
        // Example: sea level 63, maximum 320, fraction 0.5 gives 191.5.
        return seaLevel + ((double)maximumBuildHeight - seaLevel) * fraction;
    }

    /**
     * The range is half-open, so the maximum build height itself is outside.
     */
    public boolean contains(double y) {
        return Double.isFinite(y)
            && y >= minimumBuildHeight
            && y < maximumBuildHeight;
    }
}
